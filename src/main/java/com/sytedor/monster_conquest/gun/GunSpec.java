package com.sytedor.monster_conquest.gun;

/**
 * 枪械数值规格：每把枪的弹药 / ADS / 瞄准 / 弹道 / 爆炸。
 */
public record GunSpec(
        GunCategory category,
        GunAmmoType ammoType,
        int magazineSize,            // 基础弹匣（服务端回退 / 新枪满弹量）
        int reloadTicks,
        int cooldownTicks,           // 单发冷却（tick）
        int adsCooldownTicks,        // ADS 状态下的冷却
        float damage,
        float headshotMultiplier,    // >1 启用爆头，1 等于无爆头
        float armorPenetration,      // 0~1：护甲穿透率
        double projectileSpeed,      // 出膛速度（方块/tick）
        double projectileGravity,    // 0 直线；大于 0 下坠
        int projectileLifeTicks,
        double hipSpreadDegrees,     // 腰射散布
        double adsSpreadDegrees,     // 瞄准镜散布
        int pellets,
        float explosionRadius,       // 0 不爆炸；>0 命中爆炸
        double rangeBlocks           // 最大射程（见 ArmyGunProjectile.setMaxRange）
) {
    public boolean hasExplosion() {
        return explosionRadius > 0.0F;
    }
}
