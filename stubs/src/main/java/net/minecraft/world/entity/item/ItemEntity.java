// Stand-in for Minecraft's ItemEntity: an item stack lying in the world (falls onto the ground, despawns after 5 minutes).
package net.minecraft.world.entity.item;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class ItemEntity extends Entity {
    private ItemStack item = ItemStack.EMPTY;
    private int age;
    private int pickupDelay;

    public ItemEntity(EntityType<? extends ItemEntity> type, Level level) {
        super(type, level);
    }

    public ItemEntity(Level level, double x, double y, double z, ItemStack stack) {
        this(EntityType.ITEM, level);
        setPos(x, y, z);
        item = stack;
    }

    public ItemStack getItem() { return item; }

    public void setItem(ItemStack stack) { item = stack; }

    public void setPickUpDelay(int ticks) { pickupDelay = ticks; }


    @Override
    protected double getDefaultGravity() { return 0.04; }

    @Override
    public void tick() {
        super.tick();
        if (pickupDelay > 0) pickupDelay--;
        if (!onGround()) applyGravity();
        move(MoverType.SELF, getDeltaMovement());
        setDeltaMovement(getDeltaMovement().scale(onGround() ? 0.5 : 0.98));
        if (item.isEmpty() || ++age >= 6000) discard();
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        // Only Age and Item are saved here; the game's item entity also saves PickupDelay, Health
        // and its owner and thrower, so a reloaded stack here has no pickup delay.
        tag.putInt("Age", age);
        if (!item.isEmpty()) tag.put("Item", item.save(registryAccess()));
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        age = tag.getInt("Age");
        if (tag.contains("Item")) item = ItemStack.parseOptional(registryAccess(), tag.getCompound("Item"));
        if (item.isEmpty()) discard();
    }
}
