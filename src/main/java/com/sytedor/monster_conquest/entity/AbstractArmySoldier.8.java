package com.sytedor.monster_conquest.entity;

import com.sytedor.monster_conquest.Monster_conquest;
import com.sytedor.monster_conquest.ai.nav.AiNavUtil;
import com.sytedor.monster_conquest.ai.nav.LancePierce;
import com.sytedor.monster_conquest.army.ArmyAnchor;
import com.sytedor.monster_conquest.army.EquipmentTier;
import com.sytedor.monster_conquest.army.ShieldGuardUser;
import com.sytedor.monster_conquest.config.CombatConfig;
import com.sytedor.monster_conquest.config.GeneralConfig;
import com.sytedor.monster_conquest.item.LanceItem;
import com.sytedor.monster_conquest.player.PlayerArmyManager;
import com.sytedor.monster_conquest.player.PlayerCommandState;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.RangedAttackMob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

public abstract class AbstractArmySoldier extends PathfinderMob implements RangedAttackMob, ArmyAnchor.AnchoredUnit, ManagedUnit, ShieldGuardUser {

    private final ArmyAnchor anchor = new ArmyAnchor();

    protected int armyAge = 0;
    protected int lastHurtTick = -10000;
    protected double lastChargeSpeed = 0.0;
    private double lastTargetDistSq = -1.0;

    private final Map<UUID, Integer> lanceHitCd = new HashMap<>();
    private ItemStack dualBowStack = ItemStack.EMPTY;
    private ItemStack dualMeleeSwordStack = ItemStack.EMPTY;
    private ItemStack dualMeleeLanceStack = ItemStack.EMPTY;

    private int drownedClimbTicks = 0;
    private int drownedHoverTicks = 0;
    private int drownedWanderCooldown = 0;
    private int drownedStuckTicks = 0;
    private int drownedStuckTotalTicks = 0;
    private double drownedStuckLastDist = -1.0;

    private void travelDrowned() {
        if (drownedClimbTicks > 0) {
            drownedClimbTicks--;
        }
        double speed = getMovementSpeed();
        LivingEntity followRef = drownedFollowRef();
        Vec3 steer = null;
        boolean combatSteer = false;
        boolean routeSteer = false;
        boolean manualSteer = false;
        boolean orderSteer = false;
        boolean idleSteer = false;
        boolean holdPosition = false;
        boolean steerInWater = false;
        LivingEntity target = getTarget();
        if (target != null && target.isAlive()) {
            steer = target.position();
            combatSteer = true;
            steerInWater = target.isInWater();
        } else {
            Vec3 manual = getManualMoveTarget();
            if (manual != null) {
                steer = manual;
                manualSteer = true;
            } else {
                steer = drownedRoutePoint();
                if (steer != null) {
                    routeSteer = true;
                } else {
                    steer = liveMoveControlTarget();
                    if (steer != null) {
                        orderSteer = true;
                    } else {
                        steer = resolveCurrentGoal();
                        if (steer != null) {
                            orderSteer = true;
                        } else if (isAtFormationSlot() && !isFreeRoaming()) {
                            Vec3 station = drownedStationPoint();
                            if (station == null) {
                                holdPosition = true;
                            } else if (drownedPointWet(station)) {
                                if (station.y < getY() - 1.5) {
                                    steer = station;
                                    orderSteer = true;
                                    steerInWater = true;
                                } else {
                                    holdPosition = true;
                                }
                            } else {
                                steer = station;
                                orderSteer = true;
                            }
                        }
                    }
                }
                if (steer == null && !holdPosition) {
                    LivingEntity leader = getLeaderEntity();
                    boolean freeRoam = isFreeRoaming() || (isPlayerArmy() && !isPlayerCommanded());
                    if (leader != null && !freeRoam) {
                        steer = leader.position();
                        steerInWater = leader.isInWater();
                    } else {
                        steer = drownedIdleLandGoal();
                        idleSteer = steer != null;
                    }
                }
            }
        }
        double vx = 0.0;
        double vy = 0.0;
        double vz = 0.0;
        if (steer != null) {
            if (!steerInWater && drownedPointWet(steer)) {
                steerInWater = true;
            }
            double dx = steer.x - getX();
            double dz = steer.z - getZ();
            double horiz = Math.sqrt(dx * dx + dz * dz);
            double goalDist;
            if (target != null && target.isAlive()) {
                goalDist = Math.sqrt(target.distanceToSqr(this));
            } else if (manualSteer || orderSteer) {
                goalDist = steer != null ? Math.sqrt(steer.distanceToSqr(getX(), getY(), getZ())) : horiz;
            } else {
                LivingEntity leader = getLeaderEntity();
                goalDist = leader != null ? Math.sqrt(leader.distanceToSqr(this)) : horiz;
            }
            // Stuck detection: no progress towards a dry goal first backs off and heads for shore,
            // and after a longer time teleports out.
            if (steerInWater || goalDist <= 3.0) {
                drownedStuckTicks = 0;
                drownedStuckTotalTicks = 0;
                drownedStuckLastDist = -1.0;
            } else if (drownedStuckLastDist < 0.0 || goalDist < drownedStuckLastDist - 1.0) {
                drownedStuckLastDist = goalDist;
                drownedStuckTicks = 0;
                drownedStuckTotalTicks = 0;
            } else {
                if (++drownedStuckTicks > 40) {
                    drownedStuckTicks = 0;
                    double backX = getX() - (horiz > 0.01 ? dx / horiz : 0.0) * 0.45;
                    double backZ = getZ() - (horiz > 0.01 ? dz / horiz : 0.0) * 0.45;
                    AABB backBox = getBoundingBox().move(backX - getX(), 0.0, backZ - getZ());
                    if (level().noCollision(this, backBox)) {
                        setPos(backX, getY(), backZ);
                    }
                    drownedWanderCooldown = 0;
                    Vec3 shore = drownedIdleLandGoal();
                    if (shore != null) {
                        steer = shore;
                        combatSteer = false;
                        routeSteer = false;
                        idleSteer = true;
                        steerInWater = false;
                        dx = steer.x - getX();
                        dz = steer.z - getZ();
                        horiz = Math.sqrt(dx * dx + dz * dz);
                    }
                }
                if (++drownedStuckTotalTicks > 180) {
                    drownedStuckTotalTicks = 0;
                    drownedStuckLastDist = -1.0;
                    drownedStuckTicks = 0;
                    Vec3 shore = drownedIdleLandGoal();
                    if (shore != null) {
                        teleportWithMount(shore.x, shore.y, shore.z, true);
                    } else {
                        teleportToSafety();
                    }
                }
            }
            boolean moving = combatSteer ? horiz > 0.5
                : (routeSteer || idleSteer || manualSteer || orderSteer) ? horiz > 0.3
                : horiz > 2.0;
            double dirX = 0.0;
            double dirZ = 0.0;
            if (horiz > 0.01) {
                dirX = dx / horiz;
                dirZ = dz / horiz;
            }
            boolean wallAhead = false;
            boolean wallClimbable = false;
            int wallTopBlockY = -1;
            double wallSurfaceAirY = 0.0;
            if (horiz > 0.01) {
                double surfaceAirY = drownedSurfaceAirY();
                wallSurfaceAirY = surfaceAirY;
                // Probe ahead (and in all four directions when blocked) for a wall whose top lies below the water surface.
                List<double[]> probes = new ArrayList<>();
                probes.add(new double[] { dirX, dirZ });
                if (horizontalCollision) {
                    probes.add(new double[] { 0.0, 1.0 });
                    probes.add(new double[] { 0.0, -1.0 });
                    probes.add(new double[] { 1.0, 0.0 });
                    probes.add(new double[] { -1.0, 0.0 });
                }
                int scanLowY = Mth.floor(getY());
                int scanHighY = Mth.floor(getEyeY()) + 1;
                scan:
                for (double[] probe : probes) {
                    double px = probe[0];
                    double pz = probe[1];
                    if (Math.abs(px) + Math.abs(pz) < 0.01) {
                        continue;
                    }
                    for (double step = 0.4; step <= 1.0; step += 0.3) {
                        int wallX = Mth.floor(getX() + px * step);
                        int wallZ = Mth.floor(getZ() + pz * step);
                        for (int y = scanLowY; y <= scanHighY; y++) {
                            if (!level().getBlockState(new BlockPos(wallX, y, wallZ)).isSolid()) {
                                continue;
                            }
                            int baseY = Mth.floor(getY());
                            int topBlockY = -1;
                            for (int dy = 0; dy <= 8; dy++) {
                                if (level().getBlockState(new BlockPos(wallX, baseY + dy, wallZ)).isSolid()) {
                                    topBlockY = baseY + dy;
                                }
                            }
                            if (topBlockY >= 0 && topBlockY <= surfaceAirY) {
                                wallAhead = true;
                                wallClimbable = true;
                                wallTopBlockY = topBlockY;
                                dirX = px;
                                dirZ = pz;
                                break scan;
                            }
                            if (!wallAhead) {
                                wallAhead = true;
                                wallTopBlockY = topBlockY;
                            }
                            break;
                        }
                    }
                }
            }
            if (GeneralConfig.debugMovementLog && tickCount % 20 == 0) {
                Monster_conquest.LOGGER.info(
                        "[SWIM-DIAG] t={} pos=({},{},{}) steer=({},{},{}) combat={} route={} manual={} idle={} horiz={} goalDist={} stuck={} stuckTotal={} wallAhead={} climbable={} wallTopBlockY={} surfaceAirY={} climbTicks={} hover={} atSlot={} hold={} feetBlock={} inWater={} navPath={}",
                        tickCount, fmtDiag(getX()), fmtDiag(getY()), fmtDiag(getZ()),
                        fmtDiag(steer.x), fmtDiag(steer.y), fmtDiag(steer.z),
                        combatSteer, routeSteer, manualSteer, idleSteer, fmtDiag(horiz), fmtDiag(goalDist),
                        drownedStuckTicks, drownedStuckTotalTicks,
                        wallAhead, wallClimbable, wallTopBlockY, fmtDiag(wallSurfaceAirY),
                        drownedClimbTicks, drownedHoverTicks, isAtFormationSlot(), holdPosition,
                        level().getBlockState(blockPosition()).getBlock().getName().getString(), isInWater(),
                        getNavigation().getPath() == null ? "null" : getNavigation().getPath().getTarget().toString());
            }
            if (wallAhead && wallClimbable) {
                vx = dirX * speed;
                vz = dirZ * speed;
                vy = speed;
                drownedClimbTicks = 24;
                drownedHoverTicks = 6;
            } else if (drownedHoverTicks > 0) {
                drownedHoverTicks--;
                vx = dirX * speed;
                vz = dirZ * speed;
                vy = 0.0;
                if (!isInWater() && level().getBlockState(blockPosition().below()).isSolid()) {
                    drownedClimbTicks = 0;
                    drownedHoverTicks = 0;
                }
            } else {
                if (moving) {
                    vx = dirX * speed;
                    vz = dirZ * speed;
                }
                boolean followDive = followRef != null && followRef.isInWater();
                double aimY = (moving || steerInWater || followDive) ? drownedCruiseY() : drownedFloatY();
                if (steerInWater || followDive) {
                    double refY = steer.y;
                    if (followDive) {
                        refY = Math.min(refY, followRef.getY());
                    }
                    aimY = Math.min(aimY, refY + 0.5);
                }
                vy = Mth.clamp(aimY - getY(), -speed, speed);
            }
            if (horiz > 0.01) {
                float yaw = (float) Math.toDegrees(Math.atan2(-dirX, dirZ));
                setYRot(yaw);
                this.yBodyRot = yaw;
                setYHeadRot(yaw);
            }
        } else {
            vy = Mth.clamp(drownedFloatY() - getY(), -speed, speed);
        }
        if (vy < 0.0) {
            BlockPos below = blockPosition().below();
            if (level().getBlockState(below).isSolid()) {
                vy = 0.0;
            }
        }
        setDeltaMovement(vx, vy, vz);
        move(MoverType.SELF, getDeltaMovement());
        this.fallDistance = 0.0F;
    }

    private void teleportToSafety() {
        LivingEntity target = getTarget();
        if (target != null && target.isAlive()
                && (!hasPathToTarget(target) || Math.abs(target.getY() - getY()) > 2.0)) {
            markTargetUnreachable(target);
            setTarget(null);
            target = null;
        }
        LivingEntity leader = getLeaderEntity();
        boolean inCombat = target != null && target.isAlive();
        if (isPlayerArmy()) {
            Player owner = getCommanderPlayer();
            if (owner != null) {
                PlayerCommandState ps = PlayerArmyManager.getIfPresent(owner.getUUID());
                if (ps != null) {
                    PlayerCommandState.SquadState ss = PlayerCommandState.stateForCommand(this, ps);
                    if (ss.isSoftStation()) {
                        lastTargetDistSq = -1.0;
                        return;
                    }
                    if (ss.getMovement() == PlayerCommandState.MovementMode.STATION) {
                        if (ss.getFormationAnchor() != null) {
                            if (ss.hasMoveOrder()) {
                                Vec3 escape = findEscapeSpot();
                                if (escape == null) {
                                    escape = findSafeSpotNear(getX(), getY(), getZ());
                                }
                                if (escape != null && escape.distanceToSqr(position()) <= 6.25) {
                                    teleportWithMount(escape.x, escape.y, escape.z, true);
                                }
                            } else {
                                Vec3 anchor = ss.getFormationAnchor();
                                Vec3 safe = findSafeSpotNear(anchor.x, anchor.y, anchor.z);
                                teleportWithMount(safe.x, safe.y, safe.z, true);
                            }
                        }
                        lastTargetDistSq = -1.0;
                        return;
                    }
                    if (!inCombat) {
                        if (isPlayerCommanded()) {
                            teleportNearSafely(owner, 3.0);
                        } else {
                            Vec3 safe = findSafeSpotNear(getX(), getY(), getZ());
                            teleportWithMount(safe.x, safe.y, safe.z, false);
                        }
                        lastTargetDistSq = -1.0;
                        return;
                    }
                }
            }
        }
        double cx;
        double cy;
        double cz;
        boolean nearEnemy = target != null && target.isAlive() && CombatConfig.enableStuckTeleportNearEnemy
                && getAnchor().contains(target.position());
        if (nearEnemy) {
            cx = target.getX();
            cy = target.getY();
            cz = target.getZ();
        } else if (leader == null) {
            Vec3 escape = findEscapeSpot();
            if (escape != null) {
                teleportWithMount(escape.x, escape.y, escape.z, true);
            } else {
                Vec3 local = findSafeSpotNear(getX(), getY(), getZ());
                teleportWithMount(local.x, local.y, local.z, true);
            }
            lastTargetDistSq = -1.0;
            return;
        } else {
            cx = leader.getX();
            cy = leader.getY();
            cz = leader.getZ();
        }
        Vec3 safe = findSafeSpotNear(cx, cy, cz);
        teleportWithMount(safe.x, safe.y, safe.z, true);
        lastTargetDistSq = -1.0;
    }

    private Vec3 findSafeSpotNear(double cx, double cy, double cz) {
        Vec3 safe = findSafeSpotNear(cx, cy, cz, 0.0);
        if (safe != null) {
            return safe;
        }
        Vec3 local = findSafeSpotNear(getX(), getY(), getZ(), 0.0);
        return local != null ? local : this.position();
    }

    // Searches square rings of growing radius around the centre for a standing spot in clear line of sight.
    @Nullable
    private Vec3 findSafeSpotNear(double cx, double cy, double cz, double minDistance) {
        int baseX = (int) Math.floor(cx);
        int baseY = (int) Math.floor(cy);
        int baseZ = (int) Math.floor(cz);
        double minSq = minDistance * minDistance;
        int maxRadius = minDistance > 0.0 ? 12 : 8;
        for (int radius = 1; radius <= maxRadius; radius++) {
            for (int dx = -radius; dx <= radius; dx++) {
                for (int dz = -radius; dz <= radius; dz++) {
                    if (Math.abs(dx) != radius && Math.abs(dz) != radius) {
                        continue;
                    }
                    if ((double) dx * dx + (double) dz * dz <= minSq) {
                        continue;
                    }
                    int x = baseX + dx;
                    int z = baseZ + dz;
                    for (int y = baseY + 3; y >= baseY - 3; y--) {
                        BlockPos pos = new BlockPos(x, y, z);
                        if (!isSafeStandingSpot(pos)) {
                            continue;
                        }
                        Vec3 candidate = new Vec3(x + 0.5, y, z + 0.5);
                        if (AiNavUtil.hasClearLine(level(), this.position().add(0.0, getBbHeight() * 0.5, 0.0), candidate)) {
                            return candidate;
                        }
                    }
                }
            }
        }
        return null;
    }

    private boolean isSafeStandingSpot(BlockPos pos) {
        BlockState below = level().getBlockState(pos.below());
        if (!below.isSolid()) {
            return false;
        }
        if (AiNavUtil.isDangerousBlock(below)) {
            return false;
        }
        BlockState here = level().getBlockState(pos);
        if (!here.isAir()) {
            return false;
        }
        if (!here.getFluidState().isEmpty()) {
            return false;
        }
        if (AiNavUtil.isDangerousBlock(here)) {
            return false;
        }
        for (int i = 1; i <= 2; i++) {
            BlockState s = level().getBlockState(pos.above(i));
            if (s.isSolid()) {
                return false;
            }
            if (!s.getFluidState().isEmpty()) {
                return false;
            }
            if (AiNavUtil.isDangerousBlock(s)) {
                return false;
            }
        }
        return true;
    }

    private void tickLancePierce() {
        if (!usesLanceInCavalry()) {
            return;
        }
        if (LancePierce.tick(this, getTarget(), lastChargeSpeed, armyAge, lanceHitCd, this::canAttack) > 0) {
            markAttackSuccess();
        }
    }

    private void tickLanceModel() {
        ItemStack held = getMainHandItem();
        if (!(held.getItem() instanceof LanceItem)) {
            return;
        }
        boolean charging = getVehicle() instanceof WarHorseEntity horse
            && (horse.isCharging() || horse.isPassingThrough());
        if (LanceItem.hasChargingModel(held) == charging) {
            return;
        }
        ItemStack visual = held.copy();
        LanceItem.setChargingModel(visual, charging);
        setItemSlot(EquipmentSlot.MAINHAND, visual);
    }

    private void tickDualWeapon() {
        if (!isDualWeapon()) {
            return;
        }
        if (usesTridentForDual()) {
            return;
        }
        LivingEntity t = getTarget();
        boolean lowHp = getHealth() < getMaxHealth() * 0.5F;
        boolean nearTarget = !lowHp && t != null && t.isAlive()
            && this.distanceTo(t) <= 5.0;
        ItemStack desired;
        if (nearTarget) {
            desired = isPassenger() ? dualMeleeLanceStack : dualMeleeSwordStack;
        } else {
            desired = dualBowStack;
        }
        if (desired.isEmpty()) {
            return;
        }
        ItemStack current = getMainHandItem();
        if (!ItemStack.isSameItem(current, desired)) {
            setItemSlot(EquipmentSlot.MAINHAND, desired.copy());
        }
    }

    private void updateChargeSpeed() {
        if (isPassenger() && getVehicle() != null) {
            Vec3 m = getVehicle().getDeltaMovement();
            double s = Math.sqrt(m.x * m.x + m.z * m.z);
            if (s > lastChargeSpeed) {
                lastChargeSpeed = s;
            } else {
                lastChargeSpeed *= 0.92;
            }
            if (lastChargeSpeed < 0.05) {
                lastChargeSpeed = 0.0;
            }
        } else {
            lastChargeSpeed = 0.0;
        }
    }

    private void tickRegen() {
        if (!CombatConfig.enableOutOfCombatRegen) {
            return;
        }
        if (getHealth() >= getMaxHealth()) {
            return;
        }
        if (this.tickCount - lastHurtTick < CombatConfig.outOfCombatRegenDelay) {
            return;
        }
        LivingEntity target = getTarget();
        if (target != null && target.isAlive()) {
            return;
        }
        AbstractArmyCommander commander = getCommander();
        if (commander != null && commander.getCurrentThreat() != null) {
            return;
        }
        if (this.tickCount % CombatConfig.outOfCombatRegenInterval == 0) {
            heal(Math.max(1.0F, getMaxHealth() * 0.05F));
        }
    }

    private int tierUpgradeTicks(EquipmentTier tier) {
        int idx = tier.ordinal();
        return idx <= 0 ? 0 : GeneralConfig.tierUpgradeBaseTicks * idx;
    }

    private void upgradeTo(EquipmentTier tier) {
        setTier(tier);
        applyEquipment(tier);
        heal(getMaxHealth());
        if (getVehicle() instanceof WarHorseEntity horse) {
            horse.setItemSlot(EquipmentSlot.BODY, new ItemStack(getCavalryHorseArmor()));
            AttributeInstance hp = horse.getAttribute(Attributes.MAX_HEALTH);
            if (hp != null) {
                double hm = getCavalryHorseMaxHealth();
                hp.setBaseValue(hm);
                horse.setHealth((float) hm);
            }
        }
    }

    private boolean mountFitsAt(double x, double y, double z) {
        return AiNavUtil.mountFitsAt(level(), this, x, y, z);
    }
}
