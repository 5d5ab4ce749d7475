// Stand-in for Minecraft's MultiPlayerGameMode: client actions (use, attack, break, interact, slot clicks) done at once on the in-process server player.
package net.minecraft.client.multiplayer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.phys.BlockHitResult;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

public class MultiPlayerGameMode {
    private final Minecraft minecraft;

    public MultiPlayerGameMode(Minecraft minecraft) { this.minecraft = minecraft; }

    /**
     * Every action casts the player to LocalPlayer and runs on its server player at once, where
     * the real mode acts on the client and sends a packet to the server.
     */
    private static ServerPlayer server(Player player) { return ((LocalPlayer) player).serverPlayer(); }

    public void releaseUsingItem(Player player) { server(player).releaseUsingItem(); }

    public void handleInventoryMouseClick(int containerId, int slotId, int button, ClickType type, Player player) {
        ServerPlayer sp = server(player);
        if (sp.containerMenu.containerId != containerId) return;
        sp.containerMenu.clicked(slotId, button, type, sp);
        sp.containerMenu.broadcastChanges();
    }

    public void attack(Player player, Entity target) { server(player).attack(target); }

    public InteractionResult interact(Player player, Entity target, InteractionHand hand) {
        PlayerInteractEvent.EntityInteract client = NeoForge.EVENT_BUS.post(new PlayerInteractEvent.EntityInteract(player, hand, target));
        if (client.isCanceled()) return client.getCancellationResult();
        ServerPlayer sp = server(player);
        PlayerInteractEvent.EntityInteract e = NeoForge.EVENT_BUS.post(new PlayerInteractEvent.EntityInteract(sp, hand, target));
        if (e.isCanceled()) return e.getCancellationResult();
        return sp.interactOn(target, hand);
    }

    /** Left click on a block: a creative player breaks it at once on the server side (BreakEvent first); survival mining is not stood in. */
    public boolean startDestroyBlock(net.minecraft.core.BlockPos pos, net.minecraft.core.Direction face) {
        ServerPlayer sp = server(minecraft.player);
        net.minecraft.world.level.Level level = sp.level();
        net.minecraft.world.level.block.state.BlockState state = level.getBlockState(pos);
        if (!sp.isCreative() || state.isAir()) return false;
        if (NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.level.BlockEvent.BreakEvent(level, pos, state, sp)).isCanceled()) return false;
        return level.setBlock(pos, net.minecraft.world.level.block.Blocks.AIR.defaultBlockState(), 3);
    }

    /** Right click with the item in the hand: the client-side event first, then the server-side event and Item.use. */
    public InteractionResult useItem(Player player, InteractionHand hand) {
        PlayerInteractEvent.RightClickItem client = NeoForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickItem(player, hand));
        if (client.isCanceled()) return client.getCancellationResult();
        ServerPlayer sp = server(player);
        PlayerInteractEvent.RightClickItem e = NeoForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickItem(sp, hand));
        if (e.isCanceled()) return e.getCancellationResult();
        ItemStack stack = sp.getItemInHand(hand);
        if (stack.isEmpty() || sp.getCooldowns().isOnCooldown(stack.getItem())) return InteractionResult.PASS;
        InteractionResultHolder<ItemStack> result = stack.use(sp.level(), sp, hand);
        if (result.getObject() != stack) sp.setItemInHand(hand, result.getObject());
        return result.getResult();
    }

    /** Right click on a block: the block's own use (main hand, unless sneaking with an item held), then Item.useOn, on the server side. */
    public InteractionResult useItemOn(Player player, InteractionHand hand, BlockHitResult hit) {
        // No RightClickBlock event is posted, and the block's own use with the held item is
        // skipped; the real path posts the event and tries the item on the block before
        // useWithoutItem.
        ServerPlayer sp = server(player);
        ItemStack stack = sp.getItemInHand(hand);
        boolean holding = !sp.getMainHandItem().isEmpty() || !sp.getOffhandItem().isEmpty();
        if (hand == InteractionHand.MAIN_HAND && !(sp.isSecondaryUseActive() && holding)) {
            InteractionResult used = sp.level().getBlockState(hit.getBlockPos()).useWithoutItem(sp.level(), sp, hit);
            if (used.consumesAction()) return used;
        }
        if (stack.isEmpty() || sp.getCooldowns().isOnCooldown(stack.getItem())) return InteractionResult.PASS;
        return stack.useOn(new UseOnContext(sp, hand, hit));
    }
}
