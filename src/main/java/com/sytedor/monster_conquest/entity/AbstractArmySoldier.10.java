package com.sytedor.monster_conquest.entity;
import com.sytedor.monster_conquest.ai.nav.AiNavUtil;
import com.sytedor.monster_conquest.ai.nav.BallisticAim;
import com.sytedor.monster_conquest.ai.nav.GunAim;
import com.sytedor.monster_conquest.ai.nav.MeleeReach;
import com.sytedor.monster_conquest.army.ArmyAnchor;
import com.sytedor.monster_conquest.army.EquipmentTier;
import com.sytedor.monster_conquest.army.FactionShield;
import com.sytedor.monster_conquest.army.GuardAttributes;
import com.sytedor.monster_conquest.army.ShieldGuardUser;
import com.sytedor.monster_conquest.army.SoldierRole;
import com.sytedor.monster_conquest.army.threat.ThreatDispatcher;
import com.sytedor.monster_conquest.config.CombatConfig;
import com.sytedor.monster_conquest.entity.projectile.ArmyGunProjectile;
import com.sytedor.monster_conquest.gun.GunSpec;
import com.sytedor.monster_conquest.item.LanceItem;
import net.minecraft.core.HolderLookup;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.RangedAttackMob;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * 军队士兵实体基类。
 */
public abstract class AbstractArmySoldier extends PathfinderMob implements RangedAttackMob, ArmyAnchor.AnchoredUnit, ManagedUnit, ShieldGuardUser {
    protected double lastChargeSpeed = 0.0;

    // ── 属性配置：把 Tier 参数应用到 Attribute ──────────────────

    /** 应用 Tier 相关属性（生命/攻击/移速/护甲）。 */
    private void applyAttributesForTier(EquipmentTier tier) {
        AttributeInstance hp = getAttribute(Attributes.MAX_HEALTH);
        if (hp != null) hp.setBaseValue(getMaxHealthForTier(tier));
        AttributeInstance atk = getAttribute(Attributes.ATTACK_DAMAGE);
        if (atk != null) atk.setBaseValue(getMeleeDamageForTier(tier));
        AttributeInstance spd = getAttribute(Attributes.MOVEMENT_SPEED);
        if (spd != null) spd.setBaseValue(getMovementSpeed());
        AttributeInstance armor = getAttribute(Attributes.ARMOR);
        if (armor != null) armor.setBaseValue(getArmorForTier(tier));

        // 盾卫格挡的三个专属属性
        applyShieldGuardAttributes(tier);
    }

    /** 写入盾卫格挡专属属性的 baseValue（上限按 Tier 加成）。 */
    private void applyShieldGuardAttributes(EquipmentTier tier) {
        AttributeInstance c = getAttribute(GuardAttributes.SHIELD_GUARD_CHANCE);
        if (c != null) c.setBaseValue(getShieldGuardChanceBase());
        AttributeInstance r = getAttribute(GuardAttributes.SHIELD_GUARD_REDUCTION);
        if (r != null) r.setBaseValue(getShieldGuardReductionBase());
        AttributeInstance l = getAttribute(GuardAttributes.SHIELD_GUARD_LIMIT);
        if (l != null) l.setBaseValue(getShieldGuardLimitBase(tier));
    }

    /** 初始格挡概率（Attribute base）。兵种可 override。 */
    protected double getShieldGuardChanceBase() {
        return CombatConfig.shieldBlockChance;
    }

    /** 初始格挡减伤（Attribute base）。兵种可 override。 */
    protected double getShieldGuardReductionBase() {
        return CombatConfig.shieldBlockDamageReduction;
    }

    /** 初始上限（Attribute base）；随 Tier 升级。 */
    protected double getShieldGuardLimitBase(EquipmentTier tier) {
        return CombatConfig.shieldBlockMaxAbsorb + tier.ordinal() * CombatConfig.shieldBlockMaxAbsorbPerTier;
    }

    // ── 装备装配：Tier + 附魔 ──────────────────────────────────

    /** 双持兵的备用装备栈（弓/剑/长矛）。 */
    private ItemStack dualBowStack = ItemStack.EMPTY;
    private ItemStack dualMeleeSwordStack = ItemStack.EMPTY;
    private ItemStack dualMeleeLanceStack = ItemStack.EMPTY;

    /**
     * 非附魔装备阶段：设置装备但不做附魔。
     */
    private void applyWeaponWithoutEnchant(EquipmentTier tier) {
        SoldierRole role = getRole();

        // 双持兵：准备备用装备栈，主手先拿默认武器
        if (isDualWeapon()) {
            if (usesTridentForDual()) {
                // 三叉戟双持：三个备用栈共用同一把三叉戟
                ItemStack trident = new ItemStack(Items.TRIDENT);
                dualBowStack = trident;
                dualMeleeSwordStack = trident;
                dualMeleeLanceStack = trident;
                setItemSlot(EquipmentSlot.MAINHAND, trident.copy());
                setItemSlot(EquipmentSlot.OFFHAND, new ItemStack(Items.AIR));
            } else {
                // 普通双持兵：默认持弓
                dualBowStack = new ItemStack(Items.BOW);
                dualMeleeSwordStack = new ItemStack(tier.getWeapon());
                dualMeleeLanceStack = new ItemStack(tier.getLanceWeapon());
                setItemSlot(EquipmentSlot.MAINHAND, dualBowStack.copy());
                setItemSlot(EquipmentSlot.OFFHAND, new ItemStack(Items.AIR));
            }
            return;
        }
        if (role.isThrower()) {
            setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.STICK));
            setItemSlot(EquipmentSlot.OFFHAND, new ItemStack(Items.AIR));
        } else if (role.isMage()) {
            // 法师：持木棍作为施法道具，无护盾
            setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.STICK));
            setItemSlot(EquipmentSlot.OFFHAND, new ItemStack(Items.AIR));
        } else if (role.isGunner()) {
            // 枪手：主手枪械（无枪械物品时用弩代替）、副手空
            Item gun = getGunItem();
            setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(gun != null ? gun : Items.CROSSBOW));
            setItemSlot(EquipmentSlot.OFFHAND, new ItemStack(Items.AIR));
        } else if (role.isArcher()) {
            setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.BOW));
            setItemSlot(EquipmentSlot.OFFHAND, new ItemStack(Items.AIR));
        } else {
            // 骑兵仅在骑乘时持长矛
            boolean useLance = getSoldierType().isCavalry() && isPassenger() && usesLanceInCavalry();
            Item weaponItem = useLance ? tier.getLanceWeapon() : getMeleeWeaponForTier(tier);
            setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(weaponItem));
            setItemSlot(EquipmentSlot.OFFHAND, FactionShield.create(this.level(), getFactionId()));
        }
    }

    /**
     * 为近战武器加附魔；子类可 override。
     */
    protected ItemStack buildMeleeWeapon(ItemStack base, EquipmentTier tier,
                                                   HolderLookup.RegistryLookup<Enchantment> enchants,
                                                   RandomSource rand) {
        // 默认：直接附魔基础武器
        return buildEnchantedMelee(base, tier, enchants, rand);
    }

    private ItemStack buildEnchantedBow(EquipmentTier tier,
                                                      HolderLookup.RegistryLookup<Enchantment> enchants,
                                                      RandomSource rand) {
        ItemStack bow = new ItemStack(Items.BOW);
        int minE = tier.getMinEnchant();
        tier.getMaxEnchant();
        int idx  = tier.ordinal();

        if (minE <= 0) return bow;

        // 力量至少 I 级
        int power = Math.max(1, minE + idx);
        power = Math.min(power, 5);   // 上限 V
        bow.enchant(enchants.getOrThrow(Enchantments.POWER), power);

        // 火矢：序号 ≥3 必带，序号 2 时 50% 概率
        if (idx >= 3) {
            bow.enchant(enchants.getOrThrow(Enchantments.FLAME), 1);
        } else if (idx >= 2 && rand.nextFloat() < 0.5f) {
            bow.enchant(enchants.getOrThrow(Enchantments.FLAME), 1);
        }
        // 序号 ≥2 时 50% 概率带冲击
        if (idx >= 2 && rand.nextFloat() < 0.5f) {
            bow.enchant(enchants.getOrThrow(Enchantments.PUNCH), 1 + rand.nextInt(2));
        }
        return bow;
    }

    private ItemStack buildEnchantedMelee(ItemStack base, EquipmentTier tier,
                                                        HolderLookup.RegistryLookup<Enchantment> enchants,
                                                        RandomSource rand) {
        ItemStack sword = base;
        int minE = tier.getMinEnchant();
        int maxE = tier.getMaxEnchant();
        int idx  = tier.ordinal();

        if (minE <= 0) return sword; // 无附魔

        // 锋利：minE~maxE 随机
        int sharp = minE + rand.nextInt(Math.max(1, maxE - minE + 1));
        sharp = Math.min(sharp, 5);  // 上限 V
        sword.enchant(enchants.getOrThrow(Enchantments.SHARPNESS), Math.max(1, sharp));

        // 火焰附加：每级序号 20% 概率
        if (rand.nextFloat() < 0.2f * idx) {
            sword.enchant(enchants.getOrThrow(Enchantments.FIRE_ASPECT), 1 + rand.nextInt(2));
        }
        // 击退：每级序号 15% 概率
        if (rand.nextFloat() < 0.15f * idx) {
            sword.enchant(enchants.getOrThrow(Enchantments.KNOCKBACK), 1 + rand.nextInt(2));
        }
        return sword;
    }

    /** 给指定槽位的护甲加附魔，等级在 minE~maxE 间随机并截到 maxLevel。 */
    private void enchantArmorPiece(EquipmentSlot slot,
                                              HolderLookup.RegistryLookup<Enchantment> enchants,
                                              int minE,
                                              int maxE,
                                              RandomSource rand,
                                              ResourceKey<Enchantment> enchant,
                                              int maxLevel) {
        ItemStack item = getItemBySlot(slot);
        if (item.isEmpty()) return;
        int level = minE + rand.nextInt(Math.max(1, maxE - minE + 1));
        level = Math.max(1, Math.min(level, maxLevel));
        item.enchant(enchants.getOrThrow(enchant), level);
    }

    @Override
    public boolean doHurtTarget(Entity target) {
        if (isAttackStopped()) return false;
        setShieldGuardAttackLockTicks(10);  // 出招后锁定格挡 10 刻
        if (target instanceof LivingEntity living) {
            double requiredHeight = this.getMainHandItem().getItem() instanceof LanceItem ? 2.0 : 1.5;
            if (!MeleeReach.canReachVertically(this, living, requiredHeight)) return false;
        }
        if (target instanceof LivingEntity living && !hasMeleeLineOfSight(living)) {
            return false;
        }
        ItemStack main = this.getMainHandItem();
        if (main.getItem() instanceof LanceItem lance && (this.isPassenger() && target instanceof LivingEntity livingTarget)) {
            double speed = this.lastChargeSpeed;
            if (speed >= 0.05) {
                // 冲锋突刺伤害：基础攻击 * (1 + (speed - 0.05) * 5)
                float multiplier = 1.0f + (float) ((speed - 0.05) * 5.0);
                float damage = lance.getBaseDamage() * multiplier;

                boolean flag = livingTarget.hurt(this.damageSources().mobAttack(this), damage);
                if (flag) {
                    this.markAttackSuccess();
                    // 击退效果
                    double dx = target.getX() - this.getX();
                    double dz = target.getZ() - this.getZ();
                    double magnitude = Math.max(0.001, Math.sqrt(dx * dx + dz * dz));
                    double knockbackStrength = 0.8;
                    livingTarget.knockback(knockbackStrength, -dx / magnitude, -dz / magnitude);

                    if (this.getVehicle() instanceof WarHorseEntity warhorse) {
                        warhorse.startPassThrough(new Vec3(dx / magnitude, 0, dz / magnitude));
                    }
                    if (!level().isClientSide()) {
                        ThreatDispatcher.propagate(livingTarget, this);
                    }
                }
                return flag;
            }
        }

        boolean hit = super.doHurtTarget(target);
        if (hit && target instanceof LivingEntity livingTarget) {
            this.markAttackSuccess();
            applyMeleeEffects(livingTarget);
            // 传播威胁
            if (!level().isClientSide()) {
                ThreatDispatcher.propagate(livingTarget, this);
            }
        }
        return hit;
    }

    // ── 视线与近战站位 ────────────────────────────────────────

    public boolean hasBodyLineOfSight(LivingEntity target) {
        Vec3 from = position().add(0, getBbHeight() * 0.5, 0);
        Vec3 to = target.position().add(0, target.getBbHeight() * 0.5, 0);
        return level().clip(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this))
                .getType() == HitResult.Type.MISS;
    }

    public boolean hasMeleeLineOfSight(LivingEntity target) {
        Vec3 eye = position().add(0, getBbHeight() * 0.5, 0);
        return hasMeleeLineFrom(eye, target);
    }

    @Nullable
    public Vec3 findMeleeApproachSpot(LivingEntity target) {
        if (target == null || !target.isAlive()) return null;
        double ariaRadius = getVehicle() instanceof WarHorseEntity ? getMountedMeleeReach() : 2.4;
        double baseRadius = ariaRadius * 0.72;
        double baseAngle = Math.atan2(getZ() - target.getZ(), getX() - target.getX());
        double eyeLift = getBbHeight() * 0.5;

        for (int i = 0; i < 16; i++) {
            int ring = (i + 1) / 2;
            int sign = (i & 1) == 1 ? -1 : 1;
            double angle = baseAngle + sign * ring * (Math.PI / 8.0);
            double x = target.getX() + Math.cos(angle) * baseRadius;
            double z = target.getZ() + Math.sin(angle) * baseRadius;
            double y = AiNavUtil.groundNear(level(), x, target.getY(), z);
            if (Double.isNaN(y)) continue;
            if (!MeleeReach.canReachVertically(this, y, target, 1.5)) continue;
            if (!AiNavUtil.isSafeStandingSpot(level(), x, y, z)) continue;
            Vec3 eye = new Vec3(x, y + eyeLift, z);
            if (hasMeleeLineFrom(eye, target)) {
                return new Vec3(x, y, z);
            }
        }
        // 找不到有视线的站位时，退而接受任一安全站位
        for (int i = 0; i < 16; i++) {
            int ring = (i + 1) / 2;
            int sign = (i & 1) == 1 ? -1 : 1;
            double angle = baseAngle + sign * ring * (Math.PI / 8.0);
            double x = target.getX() + Math.cos(angle) * baseRadius;
            double z = target.getZ() + Math.sin(angle) * baseRadius;
            double y = AiNavUtil.groundNear(level(), x, target.getY(), z);
            if (Double.isNaN(y)) continue;
            if (!MeleeReach.canReachVertically(this, y, target, 1.5)) continue;
            if (AiNavUtil.isSafeStandingSpot(level(), x, y, z)) {
                return new Vec3(x, y, z);
            }
        }
        return null;
    }

    public boolean hasMeleeLineFrom(Vec3 from, LivingEntity target) {
        AABB box = target.getBoundingBox();
        double midX = (box.minX + box.maxX) * 0.5;
        double midZ = (box.minZ + box.maxZ) * 0.5;
        double body = (box.minY + box.maxY) * 0.5;

        // 不只测身体中心；左右/前后偏移点任一可见即算可视
        double marginX = Math.max(0.08, box.getXsize() * 0.3);
        double marginZ = Math.max(0.08, box.getZsize() * 0.3);
        double[][] lateral = {
                {midX, midZ},
                {box.minX + marginX, midZ},
                {box.maxX - marginX, midZ},
                {midX, box.minZ + marginZ},
                {midX, box.maxZ - marginZ},
        };
        for (double[] point : lateral) {
            Vec3 to = new Vec3(point[0], body, point[1]);
            if (level().clip(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this))
                    .getType() == HitResult.Type.MISS) {
                return true;
            }
        }
        double height = box.getYsize();
        for (double f : new double[] { 0.25, 0.75 }) {
            Vec3 to = new Vec3(midX, box.minY + height * f, midZ);
            if (level().clip(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this))
                    .getType() == HitResult.Type.MISS) {
                return true;
            }
        }
        return false;
    }

    public boolean hasClearShot(LivingEntity target) {
        Vec3 eye = getEyePosition();
        Vec3 center = target.getBoundingBox().getCenter();
        return level().clip(new ClipContext(eye, center, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this))
                .getType() == HitResult.Type.MISS;
    }

    // ── 远程攻击 (RangedAttackMob) ─────────────────────────────

    public void performRangedAttack(LivingEntity target, float power) {
        tryPerformRangedAttack(target);
    }

    /**
     * 远程射击。
     *
     * @return 是否实际发射了弹体（超出射程、视线被挡、无弹道解或客户端侧时返回 false）
     */
    public boolean tryPerformRangedAttack(LivingEntity target) {
        if (!(level() instanceof ServerLevel)) return false;

        // 直射武器：超出射程或视线被挡则不射
        if (usesDirectFire()) {
            double maxRange = getMaxAttackRange(getSoldierType().isCavalry());
            if (target.distanceTo(this) > maxRange + 2.0) return false;
            if (!hasClearShot(target)) return false;
        }

        // 初速 ±15% 随机扰动
        double baseSpeed = getProjectileSpeed();
        double scatter = 0.85 + getRandom().nextDouble() * 0.30;  // 85%~115%

        // 近距离直射武器直接瞄准，否则解算弹道
        Vec3 launchDir;
        double launchSpeed;
        double dist = target.distanceTo(this);
        boolean useCustomGunSniper = usesDirectFire() && dist <= 3.0;

        if (useCustomGunSniper) {
            Vec3 shooterEye = getEyePosition();
            Vec3 targetAim = target.position().add(0, target.getBbHeight() * 0.6, 0);
            Vec3 diff = targetAim.subtract(shooterEye);
            if (diff.lengthSqr() < 1.0e-6) return false;
            launchDir = diff.normalize();
            launchSpeed = baseSpeed * scatter;
        } else if (usesDirectFire()) {
            GunAim.Solution sol = GunAim.solve(level(), this, target, baseSpeed * scatter, getProjectileGravity());
            if (sol == null) return false;
            launchDir = new Vec3(sol.dirX(), sol.dirY(), sol.dirZ());
            launchSpeed = sol.speed();
        } else {
            BallisticAim.Solution sol = BallisticAim.solve(level(), this, target, baseSpeed * scatter);
            if (sol == null) return false;
            launchDir = new Vec3(sol.dirX(), sol.dirY(), sol.dirZ());
            launchSpeed = sol.speed();
        }

        // 多弹模式：以 launchDir 为中心在锥角内随机散射
        int shots = Math.max(1, getProjectilesPerShot());
        double coneDeg = getShotSpreadDegrees();
        boolean fired = false;

        for (int i = 0; i < shots; i++) {
            Projectile proj = createProjectile();
            if (proj == null) continue;
            if (proj instanceof ArmyGunProjectile gun) {
                // 多发弹只有第 1 发播飞行音效，其余静音（防堆声）
                gun.setFlightSoundEnabled(i == 0);
            }

            Vec3 dir = launchDir;
            if (shots > 1 && coneDeg > 0) {
                dir = perturbDirection(launchDir, coneDeg, getRandom());
            }

            proj.shoot(dir.x, dir.y, dir.z, (float) launchSpeed, (float) getShotInaccuracy());
            applyProjectileDamage(proj);
            level().addFreshEntity(proj);
            fired = true;
        }

        // 只有实际出弹才记成功并播音效
        if (fired) {
            markAttackSuccess();
            SoundEvent shootSound = getShootSound();
            if (shootSound != null) {
                level().playSound(null, this, shootSound, getSoundSource(), 1.0F,
                        1.0F / (getRandom().nextFloat() * 0.4F + 0.8F) * getShootSoundPitch());
            }
        }
        return fired;
    }

    /**
     * 齐射：向指定坐标发射。
     * 无视线检查；直射武器沿直线瞄准，其余武器按 solveVolleyPitch 解算仰角（无解时取 30°）。
     */
    public void performVolleyShot(Vec3 groundTarget) {
        if (!(level() instanceof ServerLevel)) return;

        double sx = this.getX(), sy = this.getEyeY() - 0.1, sz = this.getZ();
        double dx = groundTarget.x - sx;
        double dy = groundTarget.y - sy;
        double dz = groundTarget.z - sz;
        double distGround = Math.sqrt(dx * dx + dz * dz);
        if (distGround < 0.01) return;

        double nx = dx / distGround, nz = dz / distGround;
        int shots = Math.max(1, getProjectilesPerShot());
        double coneDeg = getShotSpreadDegrees();
        boolean fired = false;

        if (usesDirectFire()) {
            double baseSpeed = getProjectileSpeed();
            double scatter = 0.99 + getRandom().nextDouble() * 0.02; // 99%~101% 极窄散射
            double launchSpeed = baseSpeed * scatter;
            
            double distance = Math.sqrt(dx * dx + dy * dy + dz * dz);
            Vec3 launchDir = new Vec3(dx / distance, dy / distance, dz / distance);

            for (int i = 0; i < shots; i++) {
                Projectile proj = createProjectile();
                if (proj == null) continue;
                if (proj instanceof ArmyGunProjectile gun) {
                    gun.setFlightSoundEnabled(i == 0);
                }

                Vec3 dir = launchDir;
                if (shots > 1 && coneDeg > 0) {
                    dir = perturbDirection(launchDir, coneDeg, getRandom());
                }
                proj.shoot(dir.x, dir.y, dir.z, (float) launchSpeed, 0.1f);
                applyProjectileDamage(proj);
                level().addFreshEntity(proj);
                fired = true;
            }
            if (fired) {
                SoundEvent shootSound = getShootSound();
                if (shootSound != null) {
                    level().playSound(null, this, shootSound, getSoundSource(), 1.0F,
                            1.0F / (getRandom().nextFloat() * 0.4F + 0.8F) * getShootSoundPitch());
                }
            }
            if (!getRole().isGunner()) this.swing(InteractionHand.MAIN_HAND, true);
            return;
        }

        double baseSpeed = getProjectileSpeed();
        double scatter = 0.99 + getRandom().nextDouble() * 0.02;
        double launchSpeed = baseSpeed * scatter;

        // 抛射弹：解算仰角，无解时退回 30°
        Double pitch = solveVolleyPitch(dy, distGround, launchSpeed);
        double pitchRad = pitch != null ? pitch.doubleValue() : Math.toRadians(30.0);
        double cosP = Math.cos(pitchRad);

        Projectile proj = createProjectile();
        if (proj != null) {
            proj.shoot(nx * cosP, Math.sin(pitchRad), nz * cosP, (float) launchSpeed, 0.1f);
            applyProjectileDamage(proj);
            level().addFreshEntity(proj);
            fired = true;
        }

        if (fired) {
            SoundEvent shootSound = getShootSound();
            if (shootSound != null) {
                level().playSound(null, this, shootSound, getSoundSource(), 1.0F,
                        1.0F / (getRandom().nextFloat() * 0.4F + 0.8F) * getShootSoundPitch());
            }
        }

        if (!getRole().isGunner()) this.swing(InteractionHand.MAIN_HAND, true);
    }

    /**
     * 给已生成的弹体应用伤害：有 GunSpec 时用其数值（枪弹另设穿甲/爆头/射程），否则按 Tier 远程伤害。
     */
    private void applyProjectileDamage(Projectile proj) {
        GunSpec spec = getGunSpec();
        if (proj instanceof AbstractArrow arrow) {
            arrow.setBaseDamage(spec != null ? spec.damage() : getRangedDamageForTier(getTier()));
        } else if (proj instanceof ArmyGunProjectile gun) {
            gun.setBaseDamage(spec != null ? spec.damage() : getRangedDamageForTier(getTier()));
            if (spec != null) {
                gun.setArmorPenetration(spec.armorPenetration());
                gun.setHeadshotMultiplier(spec.headshotMultiplier());
                gun.setMaxRange(spec.rangeBlocks() * 1.2D); // 射程留 20% 余量
            }
        }
    }

}
