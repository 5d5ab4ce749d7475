/*
 * Boots a test game, hands the player the guide book and checks, through rendered frames, that
 * only a main-hand right-click opens it and that its chapters show the expected text. Every check
 * renders a fresh frame and reads the strings it drew. Sidebar rows are found by their translated
 * title and clicked, and the next frame shows the chosen chapter. The game is stopped in a finally
 * block, so a failed assertion still shuts it down.
 */
package com.sytedor.monster_conquest.client;

import static org.junit.jupiter.api.Assertions.*;

import com.sytedor.monster_conquest.Monster_conquest;
import com.sytedor.monster_conquest.TestGame;
import com.sytedor.monster_conquest.army.FactionRegistry;
import com.sytedor.monster_conquest.client.gui.GuideBookScreen;
import com.sytedor.monster_conquest.entity.ModEntities;
import com.sytedor.monster_conquest.util.FactionDisplay;

import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.main.Main;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

/** The guide book opens on right-click in the main hand; its chapters show their static or generated text. */
class GuideBookJobsTest {

    private static List<String> texts(Main game) {
        // Renders one frame and returns just the strings it drew, without their positions or
        // colours, so assertions test only whether a text is present.
        return game.client.renderFrame(null).texts.stream().map(GuiGraphics.Text::text).toList();
    }

    private static void rightClick(Main game) {
        // A full press and release followed by one tick, so the click has been handled before the
        // caller inspects the screen.
        game.client.pressMouse(GLFW.GLFW_MOUSE_BUTTON_RIGHT);
        game.client.releaseMouse(GLFW.GLFW_MOUSE_BUTTON_RIGHT);
        game.tick(1);
    }

    /** Clicks the sidebar row with the chapter's title. */
    private static void chapter(Main game, String id) {
        // Resolves the translation key to the same string the sidebar draws, so the lookup follows
        // the lang file rather than a hard-coded title.
        String title = Component.translatable("guide.monster_conquest.chapter." + id).getString();
        // orElseThrow fails the test when no drawn text matches, for example when the chapter id
        // is misspelled.
        GuiGraphics.Text row = game.client.renderFrame(null).texts.stream().filter(t -> t.text().equals(title)).findFirst().orElseThrow();
        // Clicks with button 0 (left), 2 pixels inside the text's top-left corner, so the click
        // lands on the row and not on its edge.
        game.client.click(row.x() + 2, row.y() + 2, 0);
    }

    @Test
    void rightClickInTheMainHandOpensTheBookAndItsChaptersTurnAndScroll() {
        Main game = TestGame.boot();
        try {
            ItemStack book = new ItemStack(Monster_conquest.GUIDE_BOOK.get());
            // The off hand comes first as the negative case: the book is held there but must not
            // open.
            game.player.setItemInHand(InteractionHand.OFF_HAND, book);
            game.tick(1);
            rightClick(game);
            assertNull(game.client.screen); // only the main hand opens it
            // Empties the off hand so the next right-click can only come from the main hand.
            game.player.setItemInHand(InteractionHand.OFF_HAND, ItemStack.EMPTY);
            game.player.setItemInHand(InteractionHand.MAIN_HAND, book);
            game.tick(1);
            rightClick(game);
            assertInstanceOf(GuideBookScreen.class, game.client.screen);

            // first chapter: the lang file's body, "#" lines as headings, {key.rts} replaced by the bound key
            List<String> rts = texts(game);
            assertTrue(rts.contains(Component.translatable("gui.monster_conquest.guide.title").getString()));
            // Putting every drawn string in the failure message shows what the chapter rendered
            // instead.
            assertTrue(rts.contains("RTS view") && rts.contains("Camera"), rts.toString());
            // Only the prefix is matched, so the rest of the sentence after the key name may
            // change.
            assertTrue(rts.stream().anyMatch(t -> t.startsWith("Press V ")));
            game.client.moveMouse(300, 100);
            // A negative amount scrolls the body down: afterwards the first heading has left the
            // view while the later Camera heading is still drawn.
            game.client.scroll(-3);
            List<String> scrolled = texts(game);
            assertFalse(scrolled.contains("RTS view"));
            assertTrue(scrolled.contains("Camera"));

            chapter(game, "factions"); // generated from FactionRegistry: one heading per NPC faction
            // Player factions are excluded, matching the chapter's one heading per NPC faction.
            List<String> npc = FactionRegistry.all().stream().filter(f -> !f.isPlayerFaction())
                    .map(f -> FactionDisplay.displayName(f.getId()).getString()).toList();
            // subList(0, 2) requires at least two NPC factions; with fewer it throws instead of
            // failing the assertion.
            assertTrue(texts(game).containsAll(npc.subList(0, 2))); // the rest are below the fold

            chapter(game, "commanders"); // generated from entity samples: name and stats
            List<String> commanders = texts(game);
            assertTrue(commanders.contains(ModEntities.UNDEAD_COMMANDER.get().getDescription().getString()), commanders.toString());
            // A stat line is the translated label, a space and then the value, so only the label
            // and the space are matched.
            assertTrue(commanders.stream().anyMatch(t -> t.startsWith(Component.translatable("guide.monster_conquest.stat.health").getString() + " ")));

            chapter(game, "soldiers");
            assertTrue(texts(game).contains(ModEntities.ZOMBIE_SOLDIER.get().getDescription().getString()));
        } finally {
            game.stop();
        }
    }
}
