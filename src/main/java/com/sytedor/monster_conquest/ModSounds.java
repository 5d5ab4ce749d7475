/*
 * Registers the mod's gun sound events through a NeoForge deferred register under the
 * monster_conquest namespace. The holders resolve only after SOUND_EVENTS has been registered with
 * the mod event bus.
 */
package com.sytedor.monster_conquest;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ModSounds {

    private ModSounds() {}

    /**
     * The namespace here must match the one in register(), so that each registry name and sound id
     * agree.
     */
    public static final DeferredRegister<SoundEvent> SOUND_EVENTS =
            DeferredRegister.create(Registries.SOUND_EVENT, "monster_conquest");

    /**
     * SOUND_EVENTS has to stay declared above these fields, because static initializers run in
     * source order and register() reads it. The name becomes the path, for example
     * monster_conquest:gun.rifle_shoot.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> RIFLE_SHOOT    = register("gun.rifle_shoot");
    public static final DeferredHolder<SoundEvent, SoundEvent> SHOTGUN_SHOOT  = register("gun.shotgun_shoot");
    public static final DeferredHolder<SoundEvent, SoundEvent> ROCKET_LAUNCH  = register("gun.rocket_launch");
    public static final DeferredHolder<SoundEvent, SoundEvent> SNIPER_SHOOT   = register("gun.sniper_shoot");
    public static final DeferredHolder<SoundEvent, SoundEvent> BULLET_FLYBY   = register("gun.bullet_flyby");
    public static final DeferredHolder<SoundEvent, SoundEvent> BULLET_HIT     = register("gun.bullet_hit");
    public static final DeferredHolder<SoundEvent, SoundEvent> ROCKET_EXPLODE = register("gun.rocket_explode");

    /**
     * 按名称注册一个可变距离（createVariableRangeEvent）的音效事件。
     */
    private static DeferredHolder<SoundEvent, SoundEvent> register(String name) {
        // The supplier runs lazily at registration time. A variable-range event makes the audible
        // distance scale with the volume it is played at.
        return SOUND_EVENTS.register(name, () -> SoundEvent.createVariableRangeEvent(
                ResourceLocation.fromNamespaceAndPath("monster_conquest", name)));
    }
}
