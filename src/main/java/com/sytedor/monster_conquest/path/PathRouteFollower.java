/*
 * Moves one soldier or commander per call along the route that PathRoutes resolves for it, on the
 * server only. tick first lets PathRoutes refresh any spawner route binding, then hands the unit
 * to tickSoldier or tickCommander, which mirror each other: soldiers get move-to-point orders and
 * commanders get manual march targets. Each unit keeps its last ordered waypoint as its
 * path-issued point, and the route is advanced only after that order has ended with the unit
 * standing near the point. A shared weak map records the route object and revision each unit last
 * saw, so a swapped or rewritten route cancels any outstanding order.
 */
package com.sytedor.monster_conquest.path;

import com.sytedor.monster_conquest.Monster_conquest;
import com.sytedor.monster_conquest.config.GeneralConfig;
import com.sytedor.monster_conquest.entity.AbstractArmyCommander;
import com.sytedor.monster_conquest.entity.AbstractArmySoldier;

import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * 逐只推进士兵与指挥官的路线巡守。
 *
 * <ul>
 *   <li><b>士兵</b>：通过 {@link AbstractArmySoldier#setManualMoveTarget(Vec3)} 下达"走到点"指令。</li>
 *   <li><b>指挥官</b>：通过 {@link AbstractArmyCommander#setManualMarchTarget(Vec3)} 下达手动行军指令。</li>
 * </ul>
 *
 * <p>仅在服务端生效；非士兵/指挥官实体直接跳过。
 */
public final class PathRouteFollower {

    /** 判断两个航点是否为同一点的平方容差。 */
    private static final double SAME_POINT_SQR = 0.01D;

    /**
     * 该实体上次跟随的路线及其 {@link PathRoute#revision()}。对象身份或版本任一变化即视为路线被改写，
     * 跟随者据此作废已下达的指令。弱引用，实体卸载后自行回收。
     */
    private record ObservedRoute(PathRoute route, long revision) {}

    /**
     * Shared by soldiers and commanders; entries are written only in noteRouteChange and removed
     * there once a unit has no route.
     */
    private static final Map<Entity, ObservedRoute> OBSERVED_ROUTES = new WeakHashMap<>();

    private PathRouteFollower() {
    }

    /** 对一只单位巡守其路线。 */
    public static void tick(Entity entity) {
        if (!(entity instanceof AbstractArmySoldier) && !(entity instanceof AbstractArmyCommander)) {
            return; // 非士兵/指挥官不走路线
        }
        if (!(entity.level() instanceof ServerLevel serverLevel)) {
            return; // 仅服务端
        }
        PathRoutes routes = PathRoutes.get(serverLevel);
        // 先结算发射器路线绑定，再进入跟随逻辑。
        boolean routeChanged = routes.refreshSpawnerRoute(entity);
        if (entity instanceof AbstractArmySoldier soldier) {
            tickSoldier(routes, soldier, routeChanged);
        } else if (entity instanceof AbstractArmyCommander commander) {
            tickCommander(routes, commander, routeChanged);
        }
    }

    /** 士兵：按路线下达"走到点"指令。 */
    private static void tickSoldier(PathRoutes routes, AbstractArmySoldier soldier, boolean routeChanged) {
        String key = routes.effectiveKey(soldier);
        PathRoute route = routes.route(key);

        // 路线被换掉或改写时，作废已下达的指令，重新从当前点开始下达。
        routeChanged |= noteRouteChange(soldier, route);
        // This runs before the null-route return, so a unit whose route disappeared still loses
        // its last order; because |= evaluates both sides, noteRouteChange is called even when
        // routeChanged is already true, keeping the recorded revision current.
        if (routeChanged) {
            soldier.cancelManualMoveOrder();
            soldier.setPathIssuedPoint(null);
        }

        if (route == null) {
            return;
        }

        if (soldier.isPlayerMoveOrderUnderway()) {
            // 玩家的移动指令优先；巡守暂停，之后重新下达。
            soldier.setPathIssuedPoint(null);
            return;
        }

        Vec3 point = route.point();
        if (point == null) {
            // 路线为空：清除路线并撤掉巡守指令。
            routes.clear(key);
            soldier.cancelManualMoveOrder();
            soldier.setPathIssuedPoint(null);
            return;
        }

        // 已有指向别处的手动移动指令时不覆盖它。
        Vec3 manual = soldier.getManualMoveTarget();
        // A squared distance above 1.0 means the order points more than one block from the current
        // waypoint, so it is left alone as another order; within one block it is treated as the
        // patrol's own.
        if (manual != null && manual.distanceToSqr(point) > 1.0D) {
            return;
        }

        // 有存活目标时：允许的目标交给战斗处理，暂停巡守；不允许的目标清掉并作废指令后继续巡守。
        LivingEntity target = soldier.getTarget();
        if (target != null && target.isAlive()) {
            if (soldier.isPatrolTargetAllowed(target)) {
                soldier.cancelManualMoveOrder();
                soldier.setPathIssuedPoint(null);
                return;
            }
            // Debug logging only: it reports the target's distance from the route against the
            // configured leash radius, with both UUIDs cut to eight characters.
            if (GeneralConfig.debugMovementLog) {
                Monster_conquest.LOGGER.info("[PATROL-LEASH] t={} unit={} target={} dist={} limit={}",
                        soldier.tickCount,
                        soldier.getUUID().toString().substring(0, 8),
                        target.getUUID().toString().substring(0, 8),
                        String.format(Locale.ROOT, "%.1f", PathRoutes.distanceToRoute(route, target.position())),
                        String.format(Locale.ROOT, "%.1f", GeneralConfig.patrolLeashRadius));
            }
            // There is no return after this reset, so with the issued point cleared the code falls
            // through and reissues the waypoint order in this same tick.
            soldier.setTarget(null);
            soldier.setLastHurtByMob(null);
            soldier.cancelManualMoveOrder();
            soldier.setPathIssuedPoint(null);
        }

        Vec3 issued = soldier.getPathIssuedPoint();
        // With SAME_POINT_SQR at 0.01, the issued point must lie within 0.1 blocks of the current
        // waypoint to count as already ordered.
        if (issued != null && issued.distanceToSqr(point) <= SAME_POINT_SQR) {
            // 已对当前点下达过指令：指令仍在则等待；指令丢失但未到达则重新下达；到达后推进到下一点。
            if (soldier.getManualMoveTarget() != null) {
                return;
            }
            // Example: standing dx=1, dz=1 from the point gives 2.0, within 2.25, so the unit
            // counts as arrived if its height is within 1.5; the order is resent only when it
            // vanished short of the point.
            if (!isAtIssuedPoint(soldier, point)) {
                soldier.setManualMoveTarget(point);
                return;
            }
            // advance() returning false ends the route; if it returns true but the next point is
            // the same spot, nothing is issued and the old issued point remains, so the next tick
            // finds the unit already there and advances again.
            if (route.advance()) {
                Vec3 next = route.point();
                if (next != null && next.distanceToSqr(point) > SAME_POINT_SQR) {
                    soldier.setPathIssuedPoint(next);
                    soldier.setManualMoveTarget(next);
                }
            } else {
                // 路线走完：清除路线并取消"走到点"。
                routes.clear(key);
                soldier.cancelManualMoveOrder();
                soldier.setPathIssuedPoint(null);
            }
            return;
        }

        // 当前目标点尚未下达指令：下达。
        soldier.setPathIssuedPoint(point);
        soldier.setManualMoveTarget(point);
    }

    /** 指挥官：按路线下达手动行军指令（{@link AbstractArmyCommander#setManualMarchTarget}）。 */
    private static void tickCommander(PathRoutes routes, AbstractArmyCommander commander, boolean routeChanged) {
        // Same flow as tickSoldier, using march targets instead of move orders, with no pause for
        // a player move order.
        String key = routes.effectiveKey(commander);
        PathRoute route = routes.route(key);

        // 同士兵：路线被换掉或改写时作废已下达的指令。
        routeChanged |= noteRouteChange(commander, route);
        if (routeChanged) {
            commander.setManualMarchTarget(null);
            commander.setPathIssuedPoint(null);
        }

        if (route == null) {
            return;
        }

        Vec3 point = route.point();
        Vec3 manual = commander.getManualMarchTarget();
        if (point == null) {
            routes.clear(key);
            // Unlike soldiers, a running march order is kept when the route is empty; the issued
            // point is reset only once no march target remains.
            if (manual == null) {
                commander.setPathIssuedPoint(null);
            }
            return;
        }

        // 已有指向别处的行军指令时不覆盖它。
        if (manual != null && manual.distanceToSqr(point) > 1.0D) {
            return;
        }

        // 同士兵：允许的目标暂停巡守；不允许的目标清掉并作废指令后继续巡守。
        LivingEntity target = commander.getTarget();
        if (target != null && target.isAlive()) {
            if (commander.isPatrolTargetAllowed(target)) {
                commander.setManualMarchTarget(null);
                commander.setPathIssuedPoint(null);
                return;
            }
            if (GeneralConfig.debugMovementLog) {
                Monster_conquest.LOGGER.info("[PATROL-LEASH] t={} commander={} target={} dist={} limit={}",
                        commander.tickCount,
                        commander.getUUID().toString().substring(0, 8),
                        target.getUUID().toString().substring(0, 8),
                        String.format(Locale.ROOT, "%.1f", PathRoutes.distanceToRoute(route, target.position())),
                        String.format(Locale.ROOT, "%.1f", GeneralConfig.patrolLeashRadius));
            }
            // As with soldiers, falls through so the march order is reissued this tick.
            commander.setTarget(null);
            commander.setLastHurtByMob(null);
            commander.setManualMarchTarget(null);
            commander.setPathIssuedPoint(null);
        }

        Vec3 issued = commander.getPathIssuedPoint();
        if (issued != null && issued.distanceToSqr(point) <= SAME_POINT_SQR) {
            // 同士兵：指令仍在则等待；指令丢失但未到达则重新下达；到达后推进到下一点。
            if (commander.getManualMarchTarget() != null) {
                return;
            }
            if (!isAtIssuedPoint(commander, point)) {
                commander.setManualMarchTarget(point);
                return;
            }
            if (route.advance()) {
                Vec3 next = route.point();
                if (next != null && next.distanceToSqr(point) > SAME_POINT_SQR) {
                    commander.setPathIssuedPoint(next);
                    commander.setManualMarchTarget(next);
                }
            } else {
                // 路线走完：清除路线与行军目标。
                routes.clear(key);
                commander.setManualMarchTarget(null);
                commander.setPathIssuedPoint(null);
            }
            return;
        }

        // 当前目标点尚未下达：发行军指令。
        commander.setPathIssuedPoint(point);
        commander.setManualMarchTarget(point);
    }

    /**
     * 记下该实体本次观察到的路线；路线相对上次被更换或改写时返回 {@code true}。
     *
     * <p>"路线变了"靠两个维度判断，任一变了就返回 {@code true}：
     * <ul>
     *   <li><b>对象身份</b>：路线整个换了，或上次有路线、这次没有；</li>
     *   <li><b>版本 {@code revision}</b>：路线航点/形态被改写。</li>
     * </ul>
     * 首次观察不算变化。
     */
    private static boolean noteRouteChange(Entity entity, @Nullable PathRoute route) {
        // Routes are compared with ==, so a route rebuilt as a new object with the same waypoints
        // still counts as changed.
        ObservedRoute previous = OBSERVED_ROUTES.get(entity);
        if (route == null) {
            OBSERVED_ROUTES.remove(entity);
            return previous != null; // 之前跟过才算变化
        }
        if (previous == null) {
            OBSERVED_ROUTES.put(entity, new ObservedRoute(route, route.revision()));
            return false; // 首次观察：不算"变了"。
        }
        if (previous.route() == route && previous.revision() == route.revision()) {
            return false; // 同一份路线、同一版本：没变。
        }
        // Storing the new route and revision reports each change once rather than on every later
        // tick.
        OBSERVED_ROUTES.put(entity, new ObservedRoute(route, route.revision()));
        return true;
    }

    /** 实体是否已接近指定航点（水平距离 ≤1.5 格且高度差 ≤1.5 格）。 */
    private static boolean isAtIssuedPoint(Entity entity, Vec3 point) {
        double dx = entity.getX() - point.x;
        double dz = entity.getZ() - point.z;
        // 2.25 is 1.5 squared, so the horizontal test needs no square root; dx=1.2, dz=1 gives
        // 2.44 and fails.
        return dx * dx + dz * dz <= 2.25D && Math.abs(entity.getY() - point.y) <= 1.5D;
    }
}
