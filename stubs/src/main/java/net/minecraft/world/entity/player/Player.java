// Stand-in for Minecraft's Player: profile, inventory, abilities, menus, chat messages, experience, cooldowns.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;
import java.util.ArrayList;
import java.util.List;
import java.util.OptionalInt;
import java.util.function.Consumer;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.ItemCooldowns;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.entity.player.PlayerXpEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import org.jetbrains.annotations.Nullable;

public abstract class Player extends LivingEntity {
    private final GameProfile gameProfile;
    private final Inventory inventory = new Inventory(this);
    private final Abilities abilities = new Abilities();
    private final ItemCooldowns cooldowns = new ItemCooldowns();
    public final InventoryMenu inventoryMenu;
    public AbstractContainerMenu containerMenu;
    public int experienceLevel, totalExperience;
    public float experienceProgress;
    protected int permissionLevel;
    /** The chat/overlay messages shown to this player, oldest first (the stand-in also prints them). */
    public final List<Component> receivedMessages = new ArrayList<>();

    public Player(Level level, BlockPos pos, float yRot, GameProfile profile) {
        super(EntityType.PLAYER, level);
        this.gameProfile = profile;
        setUUID(profile.getId());
        moveTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, yRot, 0.0F);
        inventoryMenu = new InventoryMenu(inventory, !level.isClientSide, this);
        containerMenu = inventoryMenu;
    }

    public static AttributeSupplier.Builder createAttributes() {
        return LivingEntity.createLivingAttributes().add(Attributes.ATTACK_DAMAGE, 1.0).add(Attributes.MOVEMENT_SPEED, 0.1)
                .add(Attributes.ATTACK_SPEED).add(Attributes.ATTACK_KNOCKBACK);
    }

    public GameProfile getGameProfile() { return gameProfile; }

    public Inventory getInventory() { return inventory; }

    public Abilities getAbilities() { return abilities; }

    public ItemCooldowns getCooldowns() { return cooldowns; }

    public boolean isCreative() { return abilities.instabuild; }

    @Override
    public boolean isSpectator() { return false; }

    public boolean hasPermissions(int level) { return permissionLevel >= level; }

    public boolean isSecondaryUseActive() { return isShiftKeyDown(); }

    public boolean isLocalPlayer() { return false; }

    @Override
    public Component getName() { return Component.literal(gameProfile.getName()); }


    public void displayClientMessage(Component message, boolean overlay) {
        receivedMessages.add(message);
        System.out.println("[" + (overlay ? "overlay" : "chat") + " to " + gameProfile.getName() + "] " + message.getString());
    }

    // ---- equipment lives in the inventory, like the game ----
    @Override
    public ItemStack getItemBySlot(EquipmentSlot slot) {
        return switch (slot) {
            case MAINHAND -> inventory.getSelected();
            case OFFHAND -> inventory.offhand.get(0);
            case FEET, LEGS, CHEST, HEAD -> inventory.armor.get(slot.getIndex());
            case BODY -> ItemStack.EMPTY;
        };
    }

    @Override
    public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
        switch (slot) {
            case MAINHAND -> inventory.items.set(inventory.selected, stack);
            case OFFHAND -> inventory.offhand.set(0, stack);
            case FEET, LEGS, CHEST, HEAD -> inventory.armor.set(slot.getIndex(), stack);
            case BODY -> { }
        }
        detectEquipmentUpdates();
    }

    // ---- menus ----
    public OptionalInt openMenu(@Nullable MenuProvider provider) { return openMenu(provider, buf -> { }); }

    public OptionalInt openMenu(@Nullable MenuProvider provider, Consumer<RegistryFriendlyByteBuf> extraData) { return OptionalInt.empty(); }

    public void closeContainer() { containerMenu = inventoryMenu; }

    @Nullable
    public ItemEntity drop(ItemStack stack, boolean includeThrowerName) {
        if (stack.isEmpty()) return null;
        ItemEntity e = new ItemEntity(level(), getX(), getEyeY() - 0.3, getZ(), stack);
        e.setPickUpDelay(40);
        float yaw = getYRot() * ((float) Math.PI / 180F);
        e.setDeltaMovement(-Math.sin(yaw) * 0.3, 0.1, Math.cos(yaw) * 0.3);
        level().addFreshEntity(e);
        return e;
    }

    // ---- experience ----
    public void take(Entity entity, int amount) {
    }

    public void giveExperiencePoints(int amount) {
        PlayerXpEvent.XpChange ev = new PlayerXpEvent.XpChange(this, amount);
        // Unlike the game, no score is added, and levels change directly rather than through
        // giveExperienceLevels, so no level-change event or level-up sound follows.
        if (NeoForge.EVENT_BUS.post(ev).isCanceled()) return;
        amount = ev.getAmount();
        experienceProgress += (float) amount / getXpNeededForNextLevel();
        totalExperience = Math.max(0, totalExperience + amount);
        while (experienceProgress < 0.0F && experienceLevel > 0) {
            experienceLevel--;
            experienceProgress += 1.0F;
        }
        if (experienceProgress < 0.0F) experienceProgress = 0.0F;
        while (experienceProgress >= 1.0F) {
            experienceProgress = (experienceProgress - 1.0F) * getXpNeededForNextLevel();
            experienceLevel++;
            experienceProgress /= getXpNeededForNextLevel();
        }
    }

    public int getXpNeededForNextLevel() {
        return experienceLevel >= 30 ? 112 + (experienceLevel - 30) * 9 : experienceLevel >= 15 ? 37 + (experienceLevel - 15) * 5 : 7 + experienceLevel * 2;
    }

    // ---- fighting and interacting ----
    public void attack(Entity target) {
        // Only the attack-damage attribute is dealt; the game also scales it by the attack
        // cooldown and adds crits, sweeping, knockback and enchantment damage.
        if (!target.isAttackable()) return;
        float damage = (float) getAttributeValue(Attributes.ATTACK_DAMAGE);
        DamageSource source = damageSources().playerAttack(this);
        ItemStack weapon = getMainHandItem();
        if (target.hurt(source, damage)) {
            setLastHurtMob(target);
            if (target instanceof LivingEntity le && weapon.hurtEnemy(le, this)) weapon.postHurtEnemy(le, this);
        }
    }

    public InteractionResult interactOn(Entity target, InteractionHand hand) {
        PlayerInteractEvent.EntityInteract ev = new PlayerInteractEvent.EntityInteract(this, hand, target);
        if (NeoForge.EVENT_BUS.post(ev).isCanceled()) return ev.getCancellationResult();
        // When the target does not take the interaction, the game then tries the held item's own
        // use on a living target; this stub stops here.
        return target.interact(this, hand);
    }

    @Override
    public void tick() {
        NeoForge.EVENT_BUS.post(new PlayerTickEvent.Pre(this));
        super.tick();
        cooldowns.tick();
        NeoForge.EVENT_BUS.post(new PlayerTickEvent.Post(this));
    }

    /** The head turns with the player's yaw, as the game's player does each tick. */
    @Override
    protected void serverAiStep() {
        super.serverAiStep();
        yHeadRot = getYRot();
    }

    // ---- saving: the inventory goes with the player's data ----
    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        // Only the inventory and the selected slot are added; the game also saves experience,
        // abilities, food and score, which are lost on reload here.
        super.addAdditionalSaveData(tag);
        tag.put("Inventory", inventory.save(new ListTag()));
        tag.putInt("SelectedItemSlot", inventory.selected);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        inventory.load(tag.getList("Inventory", Tag.TAG_COMPOUND));
        inventory.selected = tag.getInt("SelectedItemSlot");
    }

    @Override
    public boolean isPushable() { return !abilities.flying && super.isPushable(); }
}
