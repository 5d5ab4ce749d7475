// Stand-in for NeoForge's LivingShieldBlockEvent: fired when damage may be blocked by a shield; the mod sets whether and how much.
package net.neoforged.neoforge.event.entity.living;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.ICancellableEvent;

public class LivingShieldBlockEvent extends LivingEvent implements ICancellableEvent {
    private final DamageSource source;
    private final float originalBlockedDamage;
    private boolean blocked;
    private float blockedDamage;
    private float shieldDamage;

    public LivingShieldBlockEvent(LivingEntity entity, DamageSource source, float originalBlockedDamage, boolean originalBlocked) {
        super(entity);
        this.source = source;
        this.originalBlockedDamage = originalBlockedDamage;
        this.blocked = originalBlocked;
        this.blockedDamage = originalBlockedDamage;
        this.shieldDamage = originalBlockedDamage;
    }

    public DamageSource getDamageSource() { return source; }

    public float getOriginalBlockedDamage() { return originalBlockedDamage; }

    public boolean getBlocked() { return blocked; }

    public void setBlocked(boolean blocked) { this.blocked = blocked; }

    public float getBlockedDamage() { return blockedDamage; }

    /**
     * Stores any value here; NeoForge clamps it to between 0 and getOriginalBlockedDamage().
     */
    public void setBlockedDamage(float damage) { blockedDamage = damage; }

    public float getShieldDamage() { return shieldDamage; }

    public void setShieldDamage(float damage) { shieldDamage = damage; }
}
