// Stand-in for Minecraft's ItemStack: only what Monster Conquest calls; plain working behaviour.
package net.minecraft.world.item;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.UnaryOperator;

import com.mojang.serialization.Codec;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.CustomModelData;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.item.component.ItemContainerContents;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.ItemEnchantments;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.ItemAbility;
import org.jetbrains.annotations.Nullable;

public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack((Item) null, 0);
    /** Empty stacks save as an empty tag; everything else as {id, count, components}. */
    public static final Codec<ItemStack> OPTIONAL_CODEC = CompoundTag.CODEC.xmap(ItemStack::load, ItemStack::toTag);
    /**
     * Each stack is written as an NBT tag after a count, unlike Minecraft, which sends the item
     * id, count and component patch directly.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, List<ItemStack>> OPTIONAL_LIST_STREAM_CODEC = new StreamCodec<>() {
        @Override public List<ItemStack> decode(RegistryFriendlyByteBuf buf) {
            int n = buf.readVarInt();
            List<ItemStack> list = new ArrayList<>(n);
            for (int i = 0; i < n; i++) list.add(load(buf.readNbt()));
            return list;
        }
        @Override public void encode(RegistryFriendlyByteBuf buf, List<ItemStack> list) {
            buf.writeVarInt(list.size());
            for (ItemStack s : list) buf.writeNbt(s.toTag());
        }
    };

    private final Item item;
    private int count;
    private final Map<DataComponentType<?>, Object> components = new LinkedHashMap<>();

    public ItemStack(ItemLike item) { this(item, 1); }

    public ItemStack(ItemLike item, int count) {
        this.item = item == null ? null : item.asItem();
        this.count = count;
    }

    public Item getItem() { return isEmpty() ? Items.AIR : item; }
    public int getCount() { return isEmpty() ? 0 : count; }
    public void setCount(int count) { this.count = count; }
    public boolean isEmpty() { return item == null || item == Items.AIR || count <= 0; }
    public void shrink(int n) { setCount(count - n); }
    public void grow(int n) { setCount(count + n); }

    public ItemStack copy() { return copyWithCount(getCount()); }

    public ItemStack copyWithCount(int n) {
        if (isEmpty()) return EMPTY;
        ItemStack c = new ItemStack(item, n);
        components.forEach((k, v) -> c.components.put(k, v));
        return c;
    }

    public ItemStack split(int n) {
        int take = Math.min(n, getCount());
        ItemStack out = copyWithCount(take);
        shrink(take);
        return out;
    }

    public boolean is(Item other) { return getItem() == other; }
    public boolean is(TagKey<Item> tag) { return BuiltInRegistries.ITEM.wrapAsHolder(getItem()).is(tag); }

    public static boolean isSameItem(ItemStack a, ItemStack b) { return a.getItem() == b.getItem(); }

    public static boolean isSameItemSameComponents(ItemStack a, ItemStack b) {
        if (!a.is(b.getItem())) return false;
        return a.isEmpty() && b.isEmpty() || a.components.equals(b.components);
    }

    public static boolean matches(ItemStack a, ItemStack b) {
        return a == b || a.getCount() == b.getCount() && isSameItemSameComponents(a, b);
    }

    // ---- data components ----
    @SuppressWarnings("unchecked")
    public <T> T get(DataComponentType<? extends T> type) { return (T) components.get(type); }

    public <T> T getOrDefault(DataComponentType<? extends T> type, T fallback) {
        T v = get(type);
        return v != null ? v : fallback;
    }

    public boolean has(DataComponentType<?> type) { return components.containsKey(type); }

    @SuppressWarnings("unchecked")
    public <T> T set(DataComponentType<? super T> type, T value) {
        if (isEmpty()) return null;
        return (T) (value == null ? components.remove(type) : components.put(type, value));
    }

    @SuppressWarnings("unchecked")
    public <T> T remove(DataComponentType<? extends T> type) { return (T) components.remove(type); }

    public <T> T update(DataComponentType<T> type, T fallback, UnaryOperator<T> f) {
        return set(type, f.apply(getOrDefault(type, fallback)));
    }

    // ---- stack size, damage ----
    public int getMaxStackSize() { return getItem().maxStackSize; }
    /**
     * Any damageable item counts as unstackable here, while Minecraft still lets an undamaged
     * damageable item stack when its max size allows.
     */
    public boolean isStackable() { return getMaxStackSize() > 1 && !isDamageableItem(); }
    /**
     * This reads the item's field and ignores components, so an unbreakable component does not
     * stop damage here, unlike Minecraft, where max damage comes from the stack and unbreakable
     * stacks are not damageable.
     */
    public int getMaxDamage() { return getItem().maxDamage; }
    public boolean isDamageableItem() { return getMaxDamage() > 0; }
    public int getDamageValue() { return Math.max(0, Math.min(getOrDefault(DataComponents.DAMAGE, 0), getMaxDamage())); }
    public void setDamageValue(int d) { set(DataComponents.DAMAGE, Math.max(0, Math.min(d, getMaxDamage()))); }
    public boolean isDamaged() { return isDamageableItem() && getDamageValue() > 0; }
    public float getXpRepairRatio() { return getItem().getXpRepairRatio(this); }

    // ---- enchantments, attributes, abilities ----
    public ItemEnchantments getEnchantments() { return getOrDefault(DataComponents.ENCHANTMENTS, ItemEnchantments.EMPTY); }
    public boolean isEnchanted() { return !getEnchantments().isEmpty(); }

    /**
     * This replaces any existing level and removes the enchantment at level 0 or less, unlike
     * Minecraft, which keeps the higher of the old and new level.
     */
    public void enchant(Holder<Enchantment> enchantment, int level) {
        update(DataComponents.ENCHANTMENTS, ItemEnchantments.EMPTY, e -> e.with(enchantment, level));
    }

    /**
     * This gives the item's own modifiers and ignores any attribute modifier component set on this
     * stack, unlike Minecraft, which reads that component first.
     */
    public ItemAttributeModifiers getAttributeModifiers() { return getItem().attributes; }
    public boolean canPerformAction(ItemAbility ability) { return getItem().canPerformAction(this, ability); }

    public Component getHoverName() {
        Component custom = get(DataComponents.CUSTOM_NAME);
        return custom != null ? custom : getItem().getName(this);
    }

    // ---- use ----
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) { return getItem().use(level, player, hand); }
    public InteractionResult useOn(UseOnContext ctx) { return getItem().useOn(ctx); }
    public void releaseUsing(Level level, LivingEntity living, int remaining) { getItem().releaseUsing(this, level, living, remaining); }
    public int getUseDuration(LivingEntity entity) { return getItem().getUseDuration(this, entity); }
    public UseAnim getUseAnimation() { return getItem().getUseAnimation(this); }
    public ItemStack finishUsingItem(Level level, LivingEntity living) { return getItem().finishUsingItem(this, level, living); }
    @Nullable public EquipmentSlot getEquipmentSlot() { return getItem().getEquipmentSlot(this); }

    /** True when the item reacts to hits (weapons); the attacker then calls postHurtEnemy. */
    public boolean hurtEnemy(LivingEntity target, LivingEntity attacker) { return getItem().hurtEnemy(this, target, attacker); }
    public void postHurtEnemy(LivingEntity target, LivingEntity attacker) { getItem().postHurtEnemy(this, target, attacker); }

    // ---- NBT ----
    /** A non-empty stack as {id, count, components}. */
    public Tag save(HolderLookup.Provider registries) {
        if (isEmpty()) throw new IllegalStateException("Cannot encode empty ItemStack");
        return toTag();
    }


    public static ItemStack parseOptional(HolderLookup.Provider registries, CompoundTag tag) { return load(tag); }

    private CompoundTag toTag() {
        CompoundTag tag = new CompoundTag();
        if (isEmpty()) return tag;
        tag.putString("id", BuiltInRegistries.ITEM.getKey(getItem()).toString());
        tag.putInt("count", getCount());
        CompoundTag comps = new CompoundTag();
        components.forEach((type, value) -> ComponentNbt.write(type, value, comps));
        if (!comps.isEmpty()) tag.put("components", comps);
        return tag;
    }

    private static ItemStack load(CompoundTag tag) {
        if (tag == null || !tag.contains("id")) return EMPTY;
        Item item = BuiltInRegistries.ITEM.get(ResourceLocation.parse(tag.getString("id")));
        if (item == null || item == Items.AIR) return EMPTY;
        ItemStack stack = new ItemStack(item, tag.contains("count") ? tag.getInt("count") : 1);
        CompoundTag comps = tag.getCompound("components");
        for (String key : comps.getAllKeys()) ComponentNbt.read(key, comps, stack.components);
        return stack;
    }

    /** NBT form of the component types the mod stores on stacks; other components live in memory only. */
    private static final class ComponentNbt {
        static void write(DataComponentType<?> type, Object v, CompoundTag out) {
            String key = BuiltInRegistries.DATA_COMPONENT_TYPE.getKey(type).toString();
            if (v instanceof CustomData d) out.put(key, d.copyTag());
            else if (v instanceof Integer i) out.putInt(key, i);
            else if (v instanceof CustomModelData d) out.putInt(key, d.value());
            else if (v instanceof DyeColor c) out.putString(key, c.getName());
            else if (v instanceof ItemEnchantments e) out.put(key, e.save());
            else if (v instanceof ItemContainerContents c) {
                ListTag list = new ListTag();
                for (int i = 0; i < c.getSlots(); i++) list.add(c.getStackInSlot(i).toTag());
                out.put(key, list);
            }
        }

        static void read(String key, CompoundTag in, Map<DataComponentType<?>, Object> into) {
            DataComponentType<?> type = BuiltInRegistries.DATA_COMPONENT_TYPE.get(ResourceLocation.parse(key));
            if (type == DataComponents.CUSTOM_DATA || type == DataComponents.BLOCK_ENTITY_DATA) into.put(type, CustomData.of(in.getCompound(key)));
            else if (type == DataComponents.DAMAGE) into.put(type, in.getInt(key));
            else if (type == DataComponents.CUSTOM_MODEL_DATA) into.put(type, new CustomModelData(in.getInt(key)));
            else if (type == DataComponents.BASE_COLOR) into.put(type, DyeColor.byName(in.getString(key), DyeColor.WHITE));
            else if (type == DataComponents.ENCHANTMENTS) into.put(type, ItemEnchantments.load(in.getCompound(key)));
            else if (type == DataComponents.CONTAINER) {
                List<ItemStack> items = new ArrayList<>();
                ListTag list = in.getList(key, Tag.TAG_COMPOUND);
                for (int i = 0; i < list.size(); i++) items.add(load(list.getCompound(i)));
                into.put(type, ItemContainerContents.fromItems(items));
            }
        }
    }

    @Override public boolean equals(Object o) { return this == o; }
    @Override public int hashCode() { return System.identityHashCode(this); }
    @Override public String toString() { return getCount() + " " + getItem(); }
}
