/*
 * Five ordered equipment tiers, each fixing a full armour set and sword, a pair of enchant bounds,
 * base max health, attack damage, and the cumulative tick count at which a unit reaches the tier.
 * Declaration order matters: getNext steps by ordinal, so progression follows the order of the
 * constants and TIER_4 has no successor. Horse armour and the lance weapon are picked per tier by
 * exhaustive switches.
 */
package com.sytedor.monster_conquest.army;

import com.sytedor.monster_conquest.Monster_conquest;

import javax.annotation.Nullable;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;

/**
 * 装备等阶：TIER_0（皮革套装+木剑）→TIER_4（下界合金套装+下界合金剑）；
 * 马铠：0~1=铁马铠，2=金马铠，3~4=钻石马铠。
 */
public enum EquipmentTier {
    /** 等级 0：皮革头盔+皮革胸甲+皮革护腿+皮革靴子+木剑 */
    TIER_0(Items.LEATHER_HELMET, Items.LEATHER_CHESTPLATE,
            Items.LEATHER_LEGGINGS, Items.LEATHER_BOOTS, Items.WOODEN_SWORD,
            0, 0, 20.0, 3.0, 0),
    /** 等级 1（6000 tick）：锁链头盔+锁链胸甲+锁链护腿+锁链靴子+石剑 */
    TIER_1(Items.CHAINMAIL_HELMET, Items.CHAINMAIL_CHESTPLATE,
            Items.CHAINMAIL_LEGGINGS, Items.CHAINMAIL_BOOTS, Items.STONE_SWORD,
            1, 3, 30.0, 4.5, 6000),
    /** 等级 2（18000 tick）：铁头盔+铁胸甲+铁护腿+铁靴子+铁剑 */
    TIER_2(Items.IRON_HELMET, Items.IRON_CHESTPLATE,
            Items.IRON_LEGGINGS, Items.IRON_BOOTS, Items.IRON_SWORD,
            2, 8, 40.0, 6.0, 18000),
    /** 等级 3（36000 tick）：钻石头盔+钻石胸甲+钻石护腿+钻石靴子+钻石剑 */
    TIER_3(Items.DIAMOND_HELMET, Items.DIAMOND_CHESTPLATE,
            Items.DIAMOND_LEGGINGS, Items.DIAMOND_BOOTS, Items.DIAMOND_SWORD,
            5, 14, 55.0, 8.0, 36000),
    /** 等级 4（60000 tick）：下界合金套装+下界合金剑 */
    TIER_4(Items.NETHERITE_HELMET, Items.NETHERITE_CHESTPLATE,
            Items.NETHERITE_LEGGINGS, Items.NETHERITE_BOOTS, Items.NETHERITE_SWORD,
            8, 20, 80.0, 11.0, 60000);

    private final Item helmet;
    private final Item chestplate;
    private final Item leggings;
    private final Item boots;
    private final Item weapon;
    /**
     * The enchant bounds are stored as given per tier, for example 5 and 14 for TIER_3.
     */
    private final int minEnchant;
    private final int maxEnchant;
    private final double maxHealth;
    private final double attackDamage;
    /** 达到此等阶所需的总 tick（从 0 起算） */
    private final int upgradeAtTick;

    EquipmentTier(Item helmet, Item chestplate, Item leggings, Item boots, Item weapon,
                  int minEnchant, int maxEnchant, double maxHealth, double attackDamage,
                  int upgradeAtTick) {
        this.helmet = helmet;
        this.chestplate = chestplate;
        this.leggings = leggings;
        this.boots = boots;
        this.weapon = weapon;
        this.minEnchant = minEnchant;
        this.maxEnchant = maxEnchant;
        this.maxHealth = maxHealth;
        this.attackDamage = attackDamage;
        this.upgradeAtTick = upgradeAtTick;
    }

    public Item getHelmet() { return helmet; }
    public Item getChestplate() { return chestplate; }
    public Item getLeggings() { return leggings; }
    public Item getBoots() { return boots; }
    public Item getWeapon() { return weapon; }
    public int getMinEnchant() { return minEnchant; }
    public int getMaxEnchant() { return maxEnchant; }
    public double getMaxHealth() { return maxHealth; }
    public double getAttackDamage() { return attackDamage; }
    public int getUpgradeAtTick() { return upgradeAtTick; }

    @javax.annotation.Nullable
    public EquipmentTier getNext() {
        int next = ordinal() + 1;
        // TIER_3 (ordinal 3) gives TIER_4; TIER_4 gives index 5, which equals the number of tiers,
        // so the result is null.
        return next < values().length ? values()[next] : null;
    }

    /** 马铠：等阶0~1=铁马铠，2=金马铠，3~4=钻石马铠 */
    public Item getHorseArmor() {
        // The switch has no default, so adding a tier fails to compile until it gets a case here
        // and in getLanceWeapon.
        return switch (this) {
            case TIER_0, TIER_1 -> Items.IRON_HORSE_ARMOR;
            case TIER_2 -> Items.GOLDEN_HORSE_ARMOR;
            case TIER_3, TIER_4 -> Items.DIAMOND_HORSE_ARMOR;
        };
    }

    /** 各等阶骑兵主武器：0~2=铁骑枪，3=钻石骑枪，4=下界合金骑枪 */
    public net.minecraft.world.item.Item getLanceWeapon() {
        return switch (this) {
            // Lance items are fetched through get() on each call rather than held in a field.
            case TIER_0, TIER_1, TIER_2 -> Monster_conquest.IRON_LANCE.get();
            case TIER_3 -> Monster_conquest.DIAMOND_LANCE.get();
            case TIER_4 -> Monster_conquest.NETHERITE_LANCE.get();
        };
    }
}
