// Stand-in for Minecraft's Arrow: an arrow that may carry potion effects (its custom effects, given whole) for what it hits.
package net.minecraft.world.entity.projectile;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import org.jetbrains.annotations.Nullable;

public class Arrow extends AbstractArrow {
    /**
     * These effects are not saved, so an arrow reloaded here hits with none; the game keeps them
     * in the arrow's saved data.
     */
    private final List<MobEffectInstance> effects = new ArrayList<>();

    public Arrow(EntityType<? extends Arrow> type, Level level) {
        super(type, level);
    }

    public Arrow(Level level, LivingEntity owner, ItemStack pickup, @Nullable ItemStack weapon) {
        super(EntityType.ARROW, owner, level, pickup, weapon);
    }

    public void addEffect(MobEffectInstance effect) { effects.add(effect); }

    @Override
    protected void doPostHurtEffects(LivingEntity target) {
        super.doPostHurtEffects(target);
        for (MobEffectInstance e : effects) target.addEffect(new MobEffectInstance(e.getEffect(), e.getDuration(), e.getAmplifier()), getOwner());
    }

    @Override
    protected ItemStack getDefaultPickupItem() { return new ItemStack(Items.ARROW); }
}
