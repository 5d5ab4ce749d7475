package com.sytedor.monster_conquest.entity;

import com.sytedor.monster_conquest.Monster_conquest;
import com.sytedor.monster_conquest.ai.nav.AiNavUtil;
import com.sytedor.monster_conquest.ai.nav.MarchRouteFollower;
import com.sytedor.monster_conquest.army.ArmyAnchor;
import com.sytedor.monster_conquest.army.EquipmentTier;
import com.sytedor.monster_conquest.army.ShieldGuardUser;
import com.sytedor.monster_conquest.army.SoldierRole;
import com.sytedor.monster_conquest.config.GeneralConfig;
import com.sytedor.monster_conquest.item.LanceItem;
import com.sytedor.monster_conquest.player.PlayerArmyManager;
import com.sytedor.monster_conquest.player.PlayerCommandState;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.RangedAttackMob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

public abstract class AbstractArmySoldier extends PathfinderMob
        implements RangedAttackMob, ArmyAnchor.AnchoredUnit, ManagedUnit, ShieldGuardUser {

    protected double lastChargeSpeed = 0;
    private int terrainDismountCooldown = 0;
    private int lastRoutePlanTick = -10000;
    private final MarchRouteFollower marchRoute = new MarchRouteFollower();
    private ItemStack dualBowStack = ItemStack.EMPTY;
    private ItemStack dualMeleeSwordStack = ItemStack.EMPTY;
    private ItemStack dualMeleeLanceStack = ItemStack.EMPTY;

    private boolean cachedOpenTerrain = false;
    private int openTerrainCacheTick = -1000;

    private final ItemStack[] manualGear = emptyStacks(6);
    private final ItemStack[] defaultGear = emptyStacks(6);
    private final ItemStack[] manualTactical = emptyStacks(18);
    private boolean recruitStandby = false;

    public boolean tryDismountForMountTerrain(Vec3 reference) {
        if (!(getVehicle() instanceof WarHorseEntity)) return false;
        if (isForcedCavalry()) return false;
        if (isMarchRoutePlanning() || isFollowingMarchRoute()) return false;
        if (reference == null) return false;
        double dx = reference.x - getX();
        double dz = reference.z - getZ();
        double len = Math.sqrt(dx * dx + dz * dz);
        if (len < 0.5) return false;
        double nx = dx / len;
        double nz = dz / len;
        boolean fitNear = mountFitsAt(getX() + nx * 1.5, getY(), getZ() + nz * 1.5);
        boolean fitFar = mountFitsAt(getX() + nx * 2.5, getY(), getZ() + nz * 2.5);
        if (fitNear && fitFar) return false;
        switchToInfantry();
        terrainDismountCooldown = 120;
        resetStuckTracking();
        return true;
    }

    private boolean isForcedCavalry() {
        if (!isPlayerArmy()) return false;
        Player owner = getCommanderPlayer();
        if (owner == null) return false;
        PlayerCommandState st = PlayerArmyManager.getIfPresent(owner.getUUID());
        if (st == null) return false;
        return PlayerCommandState.stateForCommand(this, st).getRideMode()
                == PlayerCommandState.RideMode.FORCED_CAVALRY;
    }

    public void tryMountForOpenTravel() {
        if (!canRide()) return;
        if (!GeneralConfig.enableFormSwitch || isPassenger()) return;
        if (isDrowned() && isInWater()) return;
        if (!isPlayerArmy()) return;
        Player owner = getCommanderPlayer();
        if (owner == null) return;
        PlayerCommandState st = PlayerArmyManager.getIfPresent(owner.getUUID());
        if (st == null) return;
        var ride = PlayerCommandState.stateForCommand(this, st).getRideMode();
        if (ride != PlayerCommandState.RideMode.AUTO) return;
        if (!mountFitsAt(getX(), getY(), getZ())) return;
        terrainDismountCooldown = 0;
        switchToCavalry();
    }

    private void evaluateFormSwitch() {
        if (!canRide()) {
            if (isPassenger()) {
                switchToInfantry();
            }
            return;
        }
        if (AiNavUtil.isOnClimbable(this)) return;

        // ================================================================
        //  Forced ride modes set by the commander take priority.
        // ================================================================
        if (isPlayerArmy()) {
            Player owner = getCommanderPlayer();
            if (owner != null) {
                PlayerCommandState st = PlayerArmyManager.getIfPresent(owner.getUUID());
                if (st != null) {
                    var ss = PlayerCommandState.stateForCommand(this, st);
                    var ride = ss.getRideMode();
                    if (ride == PlayerCommandState.RideMode.FORCED_CAVALRY) {
                        if (isDrowned() && isInWater()) return; // don't mount in water
                        terrainDismountCooldown = 0;
                        if (!isPassenger()) switchToCavalry();
                        return;
                    }
                    if (ride == PlayerCommandState.RideMode.FORCED_INFANTRY) {
                        if (isPassenger()) switchToInfantry();
                        return;
                    }
                }
            }
        }

        // ================================================================
        //  Planning a march route blocks all form switches; while
        //  following one, only remounting is considered.
        // ================================================================
        if (isMarchRoutePlanning()) return;

        if (isFollowingMarchRoute()) {
            // Remount mid-route only when the rest of the route suits a horse.
            if (isPassenger()) return;
            if (!GeneralConfig.enableFormSwitch) return;
            if (isDrowned() && isInWater()) return;
            if (!allowsAutoMount()) return;
            if (!marchRoute.canMountRemaining(this)) return;
            terrainDismountCooldown = 0;
            if (switchToCavalryPreservingMarchRoute()) {
                marchRoute.rebindMounted(this);
            }
            return;
        }

        if (!GeneralConfig.enableFormSwitch) return;
        if (isDrowned() && isInWater()) return;

        boolean open = mountFitsAt(getX(), getY(), getZ());
        if (open) {
            terrainDismountCooldown = 0;
        }
        if (terrainDismountCooldown > 0) return;
        boolean mounted = isPassenger();
        LivingEntity target = getTarget();
        boolean hasTarget = target != null && target.isAlive();

        if (!hasTarget) {
            if (open && !mounted) {
                switchToCavalry();
            } else if (!open && mounted) {
                switchToInfantry();
                terrainDismountCooldown = 120;
            }
            return;
        }

        if (!mounted && open) {
            switchToCavalry();
        } else if (mounted && !open) {
            switchToInfantry();
            terrainDismountCooldown = 120;
        }
    }

    private boolean allowsAutoMount() {
        if (!isPlayerArmy()) return true;
        Player owner = getCommanderPlayer();
        if (owner == null) return false;
        PlayerCommandState st = PlayerArmyManager.getIfPresent(owner.getUUID());
        if (st == null) return false;
        var ride = PlayerCommandState.stateForCommand(this, st).getRideMode();
        return ride == PlayerCommandState.RideMode.AUTO;
    }

    public boolean isOpenTerrainCached() {
        if (tickCount - openTerrainCacheTick > 100) {
            cachedOpenTerrain = isOpenTerrain();
            openTerrainCacheTick = tickCount;
        }
        return cachedOpenTerrain;
    }

    public int getTerrainDismountCooldown() {
        return terrainDismountCooldown;
    }

    public boolean isOpenTerrain() {
        BlockPos center = blockPosition();
        int solidCount = 0;

        for (int dx = -2; dx <= 2; dx++) {
            for (int dz = -2; dz <= 2; dz++) {
                if (dx == 0 && dz == 0) continue;
                BlockPos check = center.offset(dx, 0, dz);
                BlockState state = level().getBlockState(check);
                if (state.isSolid()) {
                    solidCount++;
                }
            }
        }

        boolean hasCeiling = false;
        for (int dy = 1; dy <= 3; dy++) {
            BlockPos above = center.above(dy);
            if (level().getBlockState(above).isSolid()) {
                hasCeiling = true;
                break;
            }
        }

        return !hasCeiling && solidCount < 6;
    }

    public void switchToCavalry() {
        switchToCavalryInternal(false);
    }

    public boolean switchToCavalryPreservingMarchRoute() {
        return switchToCavalryInternal(true);
    }

    private boolean switchToCavalryInternal(boolean preserveMarchRoute) {
        if (!canRide() || !isAlive() || isPassenger()) return false;
        if (!preserveMarchRoute && (marchRoute.isPlanning() || marchRoute.isFollowing())) return false;
        if (recruitStandby) return false;
        if (isDrowned() && isInWater()) return false;

        if (level() instanceof ServerLevel sl) {
            if (terrainDismountCooldown > 0) return false;

            // Compute mount Y before spawning
            double mountY = AiNavUtil.resolveMountY(level(), this, getX(), getY(), getZ());
            if (Double.isNaN(mountY)) return false;

            EntityType<WarHorseEntity> type =
                    (EntityType<WarHorseEntity>) ModEntities.WAR_HORSE.get();
            WarHorseEntity horse = type.create(sl);
            if (horse == null) return false;

            horse.moveTo(getX(), mountY, getZ(), getYRot(), 0.0F);
            horse.setOwner(this);
            horse.getInventory().setItem(0, new ItemStack(Items.SADDLE));
            horse.setItemSlot(EquipmentSlot.BODY, new ItemStack(getCavalryHorseArmor()));

            AttributeInstance spd = horse.getAttribute(Attributes.MOVEMENT_SPEED);
            if (spd != null) spd.setBaseValue(getMountedRideSpeed());
            double horseMaxHp = getCavalryHorseMaxHealth();
            AttributeInstance hp = horse.getAttribute(Attributes.MAX_HEALTH);
            if (hp != null) {
                hp.setBaseValue(horseMaxHp);
                horse.setHealth((float) horseMaxHp);
            }
            AttributeInstance horseArmor = horse.getAttribute(Attributes.ARMOR);
            if (horseArmor != null) {
                horseArmor.setBaseValue(getCavalryHorseArmorBonus());
            }

            sl.addFreshEntity(horse);
            if (!startRiding(horse, true)) {
                horse.discard();
                return false;
            }

            if (!getSoldierType().isCavalry()) {
                setSoldierType(getSoldierType().toggleMounted());
            }
            applyEquipment(getTier());
            logFormSwitch(true);
            if (!preserveMarchRoute) {
                clearMarchRoute();
            }
            return true;
        }
        return false;
    }

    public void dismountForClimb() {
        if (getVehicle() instanceof WarHorseEntity) {
            switchToInfantry();
            resetStuckTracking();
        }
        terrainDismountCooldown = Math.max(terrainDismountCooldown, 120);
    }

    public void dismountForTerrain() {
        if (isForcedCavalry()) return;
        if (getVehicle() instanceof WarHorseEntity) {
            switchToInfantry();
            terrainDismountCooldown = Math.max(terrainDismountCooldown, 120);
        }
    }

    public void switchToInfantry() {
        boolean wasMounted = isPassenger();
        Entity vehicle = getVehicle();

        if (wasMounted) {
            stopRiding();
            if (vehicle != null) {
                vehicle.discard();
            }
        }

        if (getSoldierType().isCavalry()) {
            setSoldierType(getSoldierType().toggleMounted());
        }
        applyEquipment(getTier());
        clearMarchRoute();
        getNavigation().stop();
        setDeltaMovement(Vec3.ZERO);
        fallDistance = 0.0F;
        lastChargeSpeed = 0.0;
        hasImpulse = true;
        clearRoute();
        clearMarchRoute();
        lastRoutePlanTick = -10000;
        resetStuckTracking();
        if (wasMounted) {
            logFormSwitch(false);
        }
    }

    private void logFormSwitch(boolean mounted) {
        if (!GeneralConfig.debugMovementLog) {
            return;
        }
        Monster_conquest.LOGGER.info("[FORM-SWITCH] id={} mounted={} planning={} route={} dimension={}",
                getUUID().toString().substring(0, 8), mounted,
                isMarchRoutePlanning(), isFollowingMarchRoute(), level().dimension().location());
    }

    private void controlMount() {
        if (!(getVehicle() instanceof WarHorseEntity horse)) return;
        if (horse.isPassingThrough()) return;
        LivingEntity target = getTarget();
        if (target == null || !target.isAlive()) {
            horse.setCharging(false);
            horse.clearPursuitDirection();
            return;
        }
        if (isMarchRoutePlanning() || isFollowingMarchRoute() || isFollowingRoute()) {
            horse.setCharging(false);
            horse.clearPursuitDirection();
            return;
        }
        SoldierRole role = getRole();
        if (role.isRanged() && !role.isDual()) {
            horse.setCharging(false);
            horse.clearPursuitDirection();
            return;
        }
        if (role.isDual() && !(getMainHandItem().getItem() instanceof LanceItem)) {
            horse.setCharging(false);
            horse.clearPursuitDirection();
            return;
        }
        if (!usesLanceInCavalry()) {
            horse.setCharging(false);
            guideNonLanceMountPursuit(horse, target);
            return;
        }
        horse.clearPursuitDirection();

        Vec3 toTarget = target.position().subtract(horse.position());
        double horizDist = Math.sqrt(toTarget.x * toTarget.x + toTarget.z * toTarget.z);
        double dirX, dirZ;
        if (horizDist < 0.1) {
            float yaw = horse.getYRot() * (float) Math.PI / 180f;
            dirX = -Math.sin(yaw);
            dirZ = Math.cos(yaw);
        } else {
            dirX = toTarget.x / horizDist;
            dirZ = toTarget.z / horizDist;
        }
        if (!AiNavUtil.hasClearChargeLine(level(), horse, target)) {
            horse.setCharging(false);
            horse.getNavigation().moveTo(target, 1.0);
            return;
        }

        if (horizDist < 2.5) {
            // Close range: pass through target
            horse.startPassThrough(new Vec3(dirX, 0, dirZ));
            horse.setCharging(true);
            double charge = Math.max(getCavalryChargeSpeed(), 0.6);
            Vec3 dm = horse.getDeltaMovement();
            horse.setDeltaMovement(dirX * charge, dm.y, dirZ * charge);
            horse.hasImpulse = true;
            return;
        }

        // Long range: charge nose-first, limited turn rate
        double charge = getCavalryChargeSpeed();
        Vec3 current = horse.getDeltaMovement();
        horse.setDeltaMovement(dirX * charge, current.y, dirZ * charge);
        horse.hasImpulse = true;
        horse.setCharging(true);

        float desiredYaw = (float)(Math.toDegrees(Math.atan2(-dirX, dirZ)));
        applyLimitedYaw(horse, desiredYaw, 12.0F);
        setYRot(horse.getYRot());
        yBodyRot = horse.getYRot();
        setYHeadRot(horse.getYRot());
    }

    private void guideNonLanceMountPursuit(WarHorseEntity horse, LivingEntity target) {
        Vec3 toTarget = target.position().subtract(horse.position());
        double horizontal = Math.sqrt(toTarget.x * toTarget.x + toTarget.z * toTarget.z);
        if (horizontal < 0.1) {
            horse.clearPursuitDirection();
            return;
        }
        Vec3 targetMotion = AiNavUtil.observedHorizontalMovement(target);
        boolean retreating = (targetMotion.x * toTarget.x + targetMotion.z * toTarget.z) / horizontal > 0.01;

        if (horizontal <= 2.0 && !retreating) {
            horse.clearPursuitDirection();
            return;
        }
        if (!AiNavUtil.hasClearChargeLine(level(), horse, target)) {
            horse.clearPursuitDirection();
            return;
        }
        horse.setPursuitDirection(new Vec3(toTarget.x / horizontal, 0.0, toTarget.z / horizontal));
    }

    private static void applyLimitedYaw(WarHorseEntity horse, float desiredYaw, float maxDelta) {
        float current = horse.getYRot();
        float delta = net.minecraft.util.Mth.wrapDegrees(desiredYaw - current);
        if (delta > maxDelta) delta = maxDelta;
        if (delta < -maxDelta) delta = -maxDelta;
        float result = current + delta;
        horse.setYRot(result);
        horse.yBodyRot = result;
        horse.setYHeadRot(result);
        horse.yRotO = result;
        horse.yBodyRotO = result;
        horse.yHeadRotO = result;
    }

    // ================================================================
    //  Army equipment
    // ================================================================

    public void applyEquipment(EquipmentTier tier) {
        if (!usesArmyEquipment()) {
            for (EquipmentSlot slot : EquipmentSlot.values()) {
                setItemSlot(slot, ItemStack.EMPTY);
                setDropChance(slot, 0.0F);
            }
            for (int i = 0; i < manualGear.length; i++) {
                manualGear[i] = ItemStack.EMPTY;
                defaultGear[i] = ItemStack.EMPTY;
            }
            for (int i = 0; i < manualTactical.length; i++) manualTactical[i] = ItemStack.EMPTY;
            applyAttributesForTier(tier);
            refreshManualGearMask();
            return;
        }

        setItemSlot(EquipmentSlot.HEAD, new ItemStack(tier.getHelmet()));
        setItemSlot(EquipmentSlot.CHEST, new ItemStack(tier.getChestplate()));
        setItemSlot(EquipmentSlot.LEGS, new ItemStack(tier.getLeggings()));
        setItemSlot(EquipmentSlot.FEET, new ItemStack(tier.getBoots()));
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            setDropChance(slot, 0.0F);
        }
        applyAttributesForTier(tier);

        if (level() instanceof ServerLevel sl) {
            var enchants = sl.registryAccess().lookupOrThrow(Registries.ENCHANTMENT);
            var rand = getRandom();
            applyWeaponWithoutEnchant(tier);
            if (tier.getMinEnchant() > 0) {
                if (isDualWeapon()) {
                    if (usesTridentForDual()) {
                        ItemStack trident = new ItemStack(Items.TRIDENT);
                        int min = tier.getMinEnchant(), max = tier.getMaxEnchant();
                        if (min > 0) {
                            int sharpLvl = Math.min(min + rand.nextInt(Math.max(1, max - min + 1)), 5);
                            trident.enchant(enchants.getOrThrow(Enchantments.SHARPNESS), Math.max(1, sharpLvl));
                            if (tier.ordinal() >= 2) {
                                int impaling = Math.min(tier.ordinal(), 5);
                                trident.enchant(enchants.getOrThrow(Enchantments.IMPALING), impaling);
                            }
                        }
                        dualBowStack = trident;
                        dualMeleeSwordStack = trident;
                        dualMeleeLanceStack = trident;
                        setItemSlot(EquipmentSlot.MAINHAND, trident.copy());
                    } else {
                        dualBowStack = buildEnchantedBow(tier, enchants, rand);
                        dualMeleeSwordStack = buildEnchantedMelee(new ItemStack(tier.getWeapon()), tier, enchants, rand);
                        dualMeleeLanceStack = buildEnchantedMelee(new ItemStack(tier.getLanceWeapon()), tier, enchants, rand);
                        setItemSlot(EquipmentSlot.MAINHAND, dualBowStack.copy());
                    }
                } else if (getRole().isThrower()) {
                    setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.STICK));
                } else if (getRole().isMage()) {
                    setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.STICK));
                } else if (getRole().isArcher()) {
                    setItemSlot(EquipmentSlot.MAINHAND, buildEnchantedBow(tier, enchants, rand));
                } else if (getRole().isGunner()) {
                    Item gun = getGunItem();
                    setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(gun != null ? gun : Items.CROSSBOW));
                } else {
                    boolean useLance = getSoldierType().isCavalry() && isPassenger() && usesLanceInCavalry();
                    ItemStack base = new ItemStack(useLance ? tier.getLanceWeapon() : getMeleeWeaponForTier(tier));
                    setItemSlot(EquipmentSlot.MAINHAND, buildMeleeWeapon(base, tier, enchants, rand));
                }
                enchantArmorPiece(EquipmentSlot.HEAD, enchants, tier.getMinEnchant(), tier.getMaxEnchant(), rand, Enchantments.PROTECTION, 4);
                enchantArmorPiece(EquipmentSlot.CHEST, enchants, tier.getMinEnchant(), tier.getMaxEnchant(), rand, Enchantments.PROTECTION, 4);
                enchantArmorPiece(EquipmentSlot.LEGS, enchants, tier.getMinEnchant(), tier.getMaxEnchant(), rand, Enchantments.PROTECTION, 4);
                enchantArmorPiece(EquipmentSlot.FEET, enchants, tier.getMinEnchant(), tier.getMaxEnchant(), rand, Enchantments.PROTECTION, 4);
                enchantArmorPiece(EquipmentSlot.FEET, enchants, tier.getMinEnchant(), tier.getMaxEnchant(), rand, Enchantments.FEATHER_FALLING, 4);
            }
            refreshDefaultGear();
        } else {
            applyWeaponWithoutEnchant(tier);
            refreshDefaultGear();
        }
    }

}
