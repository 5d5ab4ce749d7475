/*
 * Handles shield blocks for guard entities on the server only. It sets the shield's durability
 * damage to zero. It then asks the controller whether the guard may block this source. If the
 * event is not already blocked, it rolls the guard's chance and blocks a capped share of the
 * damage. On success it reports the block back to the controller.
 */
package com.sytedor.monster_conquest.event;

import com.sytedor.monster_conquest.army.ShieldGuardController;
import com.sytedor.monster_conquest.army.ShieldGuardUser;

import net.minecraft.world.damagesource.DamageSource;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingShieldBlockEvent;

@EventBusSubscriber(modid = "monster_conquest")
public final class ShieldGuardEvents {

    private ShieldGuardEvents() {
    }

    /**
     * LOWEST priority makes this listener run after higher-priority ones, so the getBlocked check
     * sees their result.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onLivingShieldBlock(LivingShieldBlockEvent event) {
        if (!(event.getEntity() instanceof ShieldGuardUser guard)) {
            return;
        }
        if (event.getEntity().level().isClientSide) {
            return;
        }
        // Guards' shields take no durability damage.
        event.setShieldDamage(0);

        DamageSource source = event.getDamageSource();
        if (!ShieldGuardController.canBlock(guard, source)) {
            return;
        }
        if (event.getBlocked()) {
            // Already blocked; avoid double blocking.
            return;
        }
        double chance = guard.getShieldGuardChance();
        // nextDouble returns a value in [0, 1), so a chance of 1.0 or more always passes and 0 or
        // less never does.
        if (chance <= 0.0 || event.getEntity().getRandom().nextDouble() >= chance) {
            return;
        }

        // Block a share of the damage, capped at the guard's limit.
        float incoming = event.getOriginalBlockedDamage();
        double reduction = guard.getShieldGuardReduction();
        double limit = guard.getShieldGuardLimit();
        // With incoming 10, reduction 0.5 and limit 3, min(5, 3) gives 3 blocked damage.
        float blocked = (float) Math.min(incoming * reduction, limit);
        // A zero or negative reduction or limit leaves the event unblocked.
        if (blocked <= 0.0F) {
            return;
        }

        event.setBlocked(true);
        event.setBlockedDamage(blocked);

        ShieldGuardController.onBlocked(guard, source);
    }
}
