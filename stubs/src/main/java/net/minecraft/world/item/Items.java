// Stand-in for Minecraft's Items: the vanilla items Monster Conquest names, registered in BuiltInRegistries.ITEM (vanilla durability, damage, armor values).
package net.minecraft.world.item;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.level.block.Blocks;

public class Items {
    public static final Item AIR = register("air", new Item(new Item.Properties()));
    public static final Item STICK = plain("stick");
    public static final Item IRON_INGOT = plain("iron_ingot");
    public static final Item COPPER_INGOT = plain("copper_ingot");
    public static final Item NETHERITE_INGOT = register("netherite_ingot", new Item(new Item.Properties().fireResistant()));
    public static final Item DIAMOND = plain("diamond");
    public static final Item EMERALD = plain("emerald");
    public static final Item GUNPOWDER = plain("gunpowder");
    public static final Item LEATHER = plain("leather");
    public static final Item BOOK = plain("book");
    public static final Item BLAZE_ROD = plain("blaze_rod");
    public static final Item ARROW = plain("arrow");
    /**
     * Dyes here are plain items, unlike Minecraft's DyeItem, so using one on a sheep or sign does
     * nothing.
     */
    public static final Item YELLOW_DYE = plain("yellow_dye");
    public static final Item LIME_DYE = plain("lime_dye");
    public static final Item BLUE_DYE = plain("blue_dye");
    /**
     * Saddle, bundle and splash potion are plain items here, so they lack the use behaviour of
     * Minecraft's SaddleItem, BundleItem and SplashPotionItem.
     */
    public static final Item SADDLE = register("saddle", new Item(new Item.Properties().stacksTo(1)));
    public static final Item BUNDLE = register("bundle", new Item(new Item.Properties().stacksTo(1)));
    public static final Item SPLASH_POTION = register("splash_potion", new Item(new Item.Properties().stacksTo(1)));
    public static final Item CHEST = register("chest", new BlockItem(Blocks.CHEST, new Item.Properties()));

    public static final Item WOODEN_SWORD = sword("wooden_sword", Tiers.WOOD);
    public static final Item STONE_SWORD = sword("stone_sword", Tiers.STONE);
    public static final Item IRON_SWORD = sword("iron_sword", Tiers.IRON);
    public static final Item DIAMOND_SWORD = sword("diamond_sword", Tiers.DIAMOND);
    public static final Item NETHERITE_SWORD = sword("netherite_sword", Tiers.NETHERITE);
    public static final Item WOODEN_AXE = register("wooden_axe", new AxeItem(Tiers.WOOD, 6.0F, -3.2F, new Item.Properties()));
    public static final Item STONE_AXE = register("stone_axe", new AxeItem(Tiers.STONE, 7.0F, -3.2F, new Item.Properties()));
    public static final Item IRON_AXE = register("iron_axe", new AxeItem(Tiers.IRON, 6.0F, -3.1F, new Item.Properties()));
    public static final Item DIAMOND_AXE = register("diamond_axe", new AxeItem(Tiers.DIAMOND, 5.0F, -3.0F, new Item.Properties()));
    public static final Item NETHERITE_AXE = register("netherite_axe", new AxeItem(Tiers.NETHERITE, 5.0F, -3.0F, new Item.Properties().fireResistant()));
    public static final Item BOW = register("bow", new BowItem(new Item.Properties().durability(384)));
    /**
     * This is a plain item here rather than Minecraft's CrossbowItem, so it cannot be charged or
     * fired.
     */
    public static final Item CROSSBOW = register("crossbow", new Item(new Item.Properties().durability(465)));
    public static final Item SHIELD = register("shield", new ShieldItem(new Item.Properties().durability(336)));
    public static final Item TRIDENT = register("trident", new TridentItem(new Item.Properties().durability(250)
            .attributes(SwordItem.createAttributes(Tiers.WOOD, 8.0F, -2.9F))));
    public static final Item MACE = register("mace", new MaceItem(new Item.Properties().rarity(Rarity.EPIC).durability(500)
            .attributes(SwordItem.createAttributes(Tiers.WOOD, 5.0F, -3.4F))));

    public static final Item LEATHER_HELMET = armor("leather_helmet", EquipmentSlot.HEAD, 1, 0, 5);
    public static final Item LEATHER_CHESTPLATE = armor("leather_chestplate", EquipmentSlot.CHEST, 3, 0, 5);
    public static final Item LEATHER_LEGGINGS = armor("leather_leggings", EquipmentSlot.LEGS, 2, 0, 5);
    public static final Item LEATHER_BOOTS = armor("leather_boots", EquipmentSlot.FEET, 1, 0, 5);
    public static final Item CHAINMAIL_HELMET = armor("chainmail_helmet", EquipmentSlot.HEAD, 2, 0, 15);
    public static final Item CHAINMAIL_CHESTPLATE = armor("chainmail_chestplate", EquipmentSlot.CHEST, 5, 0, 15);
    public static final Item CHAINMAIL_LEGGINGS = armor("chainmail_leggings", EquipmentSlot.LEGS, 4, 0, 15);
    public static final Item CHAINMAIL_BOOTS = armor("chainmail_boots", EquipmentSlot.FEET, 1, 0, 15);
    public static final Item IRON_HELMET = armor("iron_helmet", EquipmentSlot.HEAD, 2, 0, 15);
    public static final Item IRON_CHESTPLATE = armor("iron_chestplate", EquipmentSlot.CHEST, 6, 0, 15);
    public static final Item IRON_LEGGINGS = armor("iron_leggings", EquipmentSlot.LEGS, 5, 0, 15);
    public static final Item IRON_BOOTS = armor("iron_boots", EquipmentSlot.FEET, 2, 0, 15);
    public static final Item DIAMOND_HELMET = armor("diamond_helmet", EquipmentSlot.HEAD, 3, 2, 33);
    public static final Item DIAMOND_CHESTPLATE = armor("diamond_chestplate", EquipmentSlot.CHEST, 8, 2, 33);
    public static final Item DIAMOND_LEGGINGS = armor("diamond_leggings", EquipmentSlot.LEGS, 6, 2, 33);
    public static final Item DIAMOND_BOOTS = armor("diamond_boots", EquipmentSlot.FEET, 3, 2, 33);
    public static final Item NETHERITE_HELMET = armor("netherite_helmet", EquipmentSlot.HEAD, 3, 3, 37);
    public static final Item NETHERITE_CHESTPLATE = armor("netherite_chestplate", EquipmentSlot.CHEST, 8, 3, 37);
    public static final Item NETHERITE_LEGGINGS = armor("netherite_leggings", EquipmentSlot.LEGS, 6, 3, 37);
    public static final Item NETHERITE_BOOTS = armor("netherite_boots", EquipmentSlot.FEET, 3, 3, 37);
    /**
     * Horse armor is an ArmorItem for the body slot here, where Minecraft uses AnimalArmorItem.
     */
    public static final Item IRON_HORSE_ARMOR = horseArmor("iron_horse_armor", 5);
    public static final Item GOLDEN_HORSE_ARMOR = horseArmor("golden_horse_armor", 7);
    public static final Item DIAMOND_HORSE_ARMOR = horseArmor("diamond_horse_armor", 11);

    private static Item plain(String name) { return register(name, new Item(new Item.Properties())); }

    private static Item sword(String name, Tier tier) {
        Item.Properties p = new Item.Properties().attributes(SwordItem.createAttributes(tier, 3.0F, -2.4F));
        return register(name, new SwordItem(tier, tier == Tiers.NETHERITE ? p.fireResistant() : p));
    }

    /** Durability = the slot's base (helmet 11, chest 16, legs 15, boots 13) x the material multiplier. */
    private static Item armor(String name, EquipmentSlot slot, int defense, float toughness, int durabilityMultiplier) {
        int base = switch (slot) { case HEAD -> 11; case CHEST -> 16; case LEGS -> 15; default -> 13; };
        Item.Properties p = new Item.Properties().durability(base * durabilityMultiplier);
        boolean netherite = durabilityMultiplier == 37;
        return register(name, new ArmorItem(slot, defense, toughness, netherite ? 0.1F : 0.0F, netherite ? p.fireResistant() : p));
    }

    private static Item horseArmor(String name, int defense) {
        return register(name, new ArmorItem(EquipmentSlot.BODY, defense, 0, 0, new Item.Properties().stacksTo(1)));
    }

    private static Item register(String name, Item item) { return Registry.register(BuiltInRegistries.ITEM, name, item); }
}
