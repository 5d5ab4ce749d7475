// Stand-in for Minecraft's ThrownTrident: a thrown trident doing trident damage.
package net.minecraft.world.entity.projectile;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;

public class ThrownTrident extends AbstractArrow {
    public ThrownTrident(EntityType<? extends ThrownTrident> type, Level level) {
        super(type, level);
        // The game's trident keeps the arrow's base damage and deals a fixed 8 in its own hit
        // handling.
        setBaseDamage(8.0);
    }

    public ThrownTrident(Level level, LivingEntity owner, ItemStack stack) {
        super(EntityType.TRIDENT, owner, level, stack, null);
        setBaseDamage(8.0);
    }

    @Override
    protected SoundEvent getHitGroundSoundEvent() { return SoundEvents.TRIDENT_HIT; }

    @Override
    protected ItemStack getDefaultPickupItem() { return new ItemStack(Items.TRIDENT); }
}
