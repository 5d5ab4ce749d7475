/*
 * Declares the mod's twelve rebindable key mappings, all in one Controls category, each with a
 * default GLFW key. ClientInputEvents polls five of them: the faction GUI, equipment, backpack,
 * command wheel and RTS toggle keys. The others are RTS ride and formation keys. register adds
 * each mapping when the client fires RegisterKeyMappingsEvent. A new field must also be added
 * there to show up in the Controls screen.
 */
package com.sytedor.monster_conquest.client.input;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.KeyMapping;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import org.lwjgl.glfw.GLFW;

/**
 * 注册游戏内可自定义的按键（Controls 中可改键）。
 */
@EventBusSubscriber(modid = "monster_conquest", value = Dist.CLIENT)
public class ModKeyMappings {

    /**
     * The first string is the translation key shown in Controls, and the last is the shared
     * category key. N is only the default, so players may rebind it.
     */
    public static final KeyMapping OPEN_FACTION_GUI = new KeyMapping(
            "key.monster_conquest.open_faction_gui",
            InputConstants.Type.KEYSYM,
            GLFW.GLFW_KEY_N,
            "key.categories.monster_conquest"
    );

    /**
     * Read by its bound key code in ClientInputEvents rather than through consumeClick, so only
     * the first press opens the wheel.
     */
    public static final KeyMapping COMMAND_WHEEL = new KeyMapping(
            "key.monster_conquest.command_wheel",
            InputConstants.Type.KEYSYM,
            GLFW.GLFW_KEY_R,
            "key.categories.monster_conquest"
    );

    /**
     * Default H. Each press with no screen open asks the server to open the tactical equipment
     * slots.
     */
    public static final KeyMapping OPEN_EQUIPMENT = new KeyMapping(
            "key.monster_conquest.open_tactical_equipment_slots",
            InputConstants.Type.KEYSYM,
            GLFW.GLFW_KEY_H,
            "key.categories.monster_conquest"
    );

    /**
     * Default B. Each press with no screen open asks the server to open the equipped backpack.
     */
    public static final KeyMapping OPEN_BACKPACK = new KeyMapping(
            "key.monster_conquest.open_backpack",
            InputConstants.Type.KEYSYM,
            GLFW.GLFW_KEY_B,
            "key.categories.monster_conquest"
    );

    /** RTS 模式：骑兵 */
    public static final KeyMapping RTS_RIDE_CAVALRY = new KeyMapping(
            "key.monster_conquest.rts.ride_cavalry",
            InputConstants.Type.KEYSYM,
            GLFW.GLFW_KEY_Z,
            "key.categories.monster_conquest"
    );

    /** RTS 模式：步兵 */
    public static final KeyMapping RTS_RIDE_INFANTRY = new KeyMapping(
            "key.monster_conquest.rts.ride_infantry",
            InputConstants.Type.KEYSYM,
            GLFW.GLFW_KEY_X,
            "key.categories.monster_conquest"
    );

    /** RTS 模式：阵型快捷键 1-5 */
    public static final KeyMapping RTS_FORMATION_1 = new KeyMapping(
            "key.monster_conquest.rts.formation_1",
            InputConstants.Type.KEYSYM,
            GLFW.GLFW_KEY_1,
            "key.categories.monster_conquest"
    );
    /**
     * The formation keys default to the number row 1 to 5, one key per formation slot.
     */
    public static final KeyMapping RTS_FORMATION_2 = new KeyMapping(
            "key.monster_conquest.rts.formation_2",
            InputConstants.Type.KEYSYM,
            GLFW.GLFW_KEY_2,
            "key.categories.monster_conquest"
    );
    public static final KeyMapping RTS_FORMATION_3 = new KeyMapping(
            "key.monster_conquest.rts.formation_3",
            InputConstants.Type.KEYSYM,
            GLFW.GLFW_KEY_3,
            "key.categories.monster_conquest"
    );
    public static final KeyMapping RTS_FORMATION_4 = new KeyMapping(
            "key.monster_conquest.rts.formation_4",
            InputConstants.Type.KEYSYM,
            GLFW.GLFW_KEY_4,
            "key.categories.monster_conquest"
    );
    public static final KeyMapping RTS_FORMATION_5 = new KeyMapping(
            "key.monster_conquest.rts.formation_5",
            InputConstants.Type.KEYSYM,
            GLFW.GLFW_KEY_5,
            "key.categories.monster_conquest"
    );

    /** 切换 RTS 模式 */
    public static final KeyMapping RTS_TOGGLE = new KeyMapping(
            "key.monster_conquest.rts.toggle",
            InputConstants.Type.KEYSYM,
            GLFW.GLFW_KEY_V,
            "key.categories.monster_conquest"
    );

    /**
     * Registers every field declared above, so all twelve mappings appear in the Controls screen.
     * Registration order sets only the listing order there, not how input is handled.
     */
    @SubscribeEvent
    public static void register(RegisterKeyMappingsEvent event) {
        event.register(OPEN_FACTION_GUI);
        event.register(COMMAND_WHEEL);
        event.register(OPEN_EQUIPMENT);
        event.register(OPEN_BACKPACK);
        event.register(RTS_RIDE_CAVALRY);
        event.register(RTS_RIDE_INFANTRY);
        event.register(RTS_FORMATION_1);
        event.register(RTS_FORMATION_2);
        event.register(RTS_FORMATION_3);
        event.register(RTS_FORMATION_4);
        event.register(RTS_FORMATION_5);
        event.register(RTS_TOGGLE);
    }
}
