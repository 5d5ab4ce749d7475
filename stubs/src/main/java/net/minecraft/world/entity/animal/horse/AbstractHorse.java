// Stand-in for Minecraft's AbstractHorse: a tameable, saddleable mount with an inventory (slot 0 = saddle).
package net.minecraft.world.entity.animal.horse;

import java.util.UUID;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import org.jetbrains.annotations.Nullable;

public abstract class AbstractHorse extends Animal {
    protected SimpleContainer inventory;
    private boolean tamed;
    @Nullable private UUID ownerUUID;

    protected AbstractHorse(EntityType<? extends AbstractHorse> type, Level level) {
        super(type, level);
        inventory = new SimpleContainer(1 + 3 * getInventoryColumns());
    }

    public static AttributeSupplier.Builder createBaseHorseAttributes() {
        return Mob.createMobAttributes().add(Attributes.JUMP_STRENGTH, 0.7).add(Attributes.MAX_HEALTH, 53.0)
                .add(Attributes.MOVEMENT_SPEED, 0.225).add(Attributes.STEP_HEIGHT, 1.0);
    }

    public int getInventoryColumns() { return 0; }

    public SimpleContainer getInventory() { return inventory; }


    public void setTamed(boolean tamed) { this.tamed = tamed; }


    public void setOwnerUUID(@Nullable UUID owner) { ownerUUID = owner; }

    public boolean isSaddled() { return !inventory.getItem(0).isEmpty(); }

    /** A saddled horse is steered by a player rider, else by a mob rider (Mob's rule). */
    @Nullable
    @Override
    public LivingEntity getControllingPassenger() {
        if (isSaddled() && getFirstPassenger() instanceof Player p) return p;
        return super.getControllingPassenger();
    }

    /**
     * Writes only Tame, Owner and SaddleItem; Minecraft's horse also saves Temper, Bred and
     * EatingHaystack.
     */
    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putBoolean("Tame", tamed);
        if (ownerUUID != null) tag.putUUID("Owner", ownerUUID);
        if (!inventory.getItem(0).isEmpty()) tag.put("SaddleItem", inventory.getItem(0).save(registryAccess()));
    }

    /**
     * Reads back only those three keys, so temper and breeding state are not restored as they are
     * in Minecraft.
     */
    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        tamed = tag.getBoolean("Tame");
        if (tag.hasUUID("Owner")) ownerUUID = tag.getUUID("Owner");
        if (tag.contains("SaddleItem")) inventory.setItem(0, ItemStack.parseOptional(registryAccess(), tag.getCompound("SaddleItem")));
    }
}
