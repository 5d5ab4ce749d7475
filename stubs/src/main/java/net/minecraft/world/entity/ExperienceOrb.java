// Stand-in for Minecraft's ExperienceOrb: experience lying in the world, given to a player that touches it.
package net.minecraft.world.entity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerXpEvent;

public class ExperienceOrb extends Entity {
    private int value;
    private int age;

    public ExperienceOrb(EntityType<? extends ExperienceOrb> type, Level level) {
        super(type, level);
    }

    public ExperienceOrb(Level level, double x, double y, double z, int value) {
        this(EntityType.EXPERIENCE_ORB, level);
        setPos(x, y, z);
        this.value = value;
    }

    public int getValue() { return value; }

    @Override
    protected double getDefaultGravity() { return 0.03; }

    @Override
    public void tick() {
        super.tick();
        if (!onGround()) applyGravity();
        move(MoverType.SELF, getDeltaMovement());
        if (!level().isClientSide) {
            for (Player p : level().getEntitiesOfClass(Player.class, getBoundingBox().inflate(0.5))) {
                playerTouch(p);
                if (isRemoved()) return;
            }
        }
        if (++age >= 6000) discard();
    }

    /**
     * Unlike the real orb, pickup ignores the player's pickup delay and repairs no mending gear,
     * and nearby orbs never merge or fly toward players here.
     */
    public void playerTouch(Player player) {
        if (level().isClientSide || player.isSpectator()) return;
        if (NeoForge.EVENT_BUS.post(new PlayerXpEvent.PickupXp(player, this)).isCanceled()) return;
        player.take(this, 1);
        player.giveExperiencePoints(value);
        discard();
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        tag.putInt("Value", value);
        tag.putInt("Age", age);
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        value = tag.getInt("Value");
        age = tag.getInt("Age");
    }
}
