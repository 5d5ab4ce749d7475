/*
 * Runs player gunfire on the server: firing, the magazine count kept in each gun stack's custom
 * data, reloads fed from tactical reserve ammo, and the gun's model state. tryFire handles a shot,
 * and serverTick, called once per player tick, advances a reload, tops up an idle partial magazine
 * and sets CUSTOM_MODEL_DATA. Two static maps keyed by player UUID hold the shared state: RELOADS
 * for reloads in progress and LAST_SHOT for the game tick of the last shot, and clearPlayer drops
 * both. The client hears of reload start, finish and cancel through GunStatusPayload.
 */
package com.sytedor.monster_conquest.gun;

import com.sytedor.monster_conquest.ModSounds;
import com.sytedor.monster_conquest.config.CombatConfig;
import com.sytedor.monster_conquest.entity.AbstractArmySoldier;
import com.sytedor.monster_conquest.entity.ModEntities;
import com.sytedor.monster_conquest.entity.projectile.ArmyBullet;
import com.sytedor.monster_conquest.entity.projectile.ArmyGunProjectile;
import com.sytedor.monster_conquest.entity.projectile.ArmyRocket;
import com.sytedor.monster_conquest.equipment.TacticalEquipmentSlotsData;
import com.sytedor.monster_conquest.network.clientbound.gun.GunStatusPayload;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.CustomModelData;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * 枪械服务端逻辑：开火、弹药、换弹流程。GunItem 只作为标识和动画载体，
 * 真正的换弹时长、空仓判定、备弹扣除都由本类在服务端管控。
 */
public final class GunCombat {
    /** 枪械当前装填量的持久化 key（挂在枪械物品的 CustomData 上）。 */
    private static final String AMMO_KEY = "MCAmmo";
    /** 枪械动画 state（CustomModelData 值）。 */
    private static final int MODEL_IDLE = 0;
    /**
     * These values go into the held stack's CUSTOM_MODEL_DATA through tickModelState; a stack
     * without that component reads as 0, the idle value.
     */
    private static final int MODEL_RELOAD = 1;
    private static final int MODEL_FIRE = 2;
    /** 手持但未开火超过该 tick 数后，从备弹自动补满弹匣。 */
    private static final int TOP_UP_IDLE_TICKS = 25;

    private GunCombat() {}

    /**
     * Holds the gun's item type, not its stack, so tickReload only checks that the main hand still
     * holds the same kind of gun; total and left both start at reloadTicks.
     */
    private record ReloadState(Item gun, int total, int left) {}

    /** 正在换弹的玩家 → 剩余 / 总换弹 tick。 */
    private static final Map<UUID, ReloadState> RELOADS = new HashMap<>();
    /** 上次射击的服务端 tick，用于「射击时保持 fire 模型 / 闲置时自动补弹」。 */
    private static final Map<UUID, Long> LAST_SHOT = new HashMap<>();

    /** 枪械当前装填量；首次未初始化时回退到满弹（兼容 creative 取出的新枪）。 */
    public static int getAmmo(ItemStack stack, GunSpec spec) {
        // With ammo not required, the stored count is ignored and the magazine always reads full,
        // so tryFire never reaches its empty branch in that mode.
        if (!CombatConfig.gunRequireAmmo) {
            return spec.magazineSize();
        }
        CompoundTag tag = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        if (!tag.contains(AMMO_KEY)) {
            return spec.magazineSize();
        }
        // Clamps the stored value into 0..magazineSize: a stored 50 reads as 30 for a 30-round
        // magazine, and a stored -3 reads as 0.
        return Math.max(0, Math.min(spec.magazineSize(), tag.getInt(AMMO_KEY)));
    }

    public static void setAmmo(ItemStack stack, int ammo) {
        // The tag is edited as a copy and stored back with set; only the lower bound is clamped
        // here, and getAmmo clamps the upper bound when it reads.
        CompoundTag tag = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        tag.putInt(AMMO_KEY, Math.max(0, ammo));
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
    }

    /** 未开启弹药需求或处于创造模式时备弹无限。 */
    private static boolean infiniteReserve(ServerPlayer player) {
        return !CombatConfig.gunRequireAmmo || player.isCreative();
    }

    private static boolean hasReserve(ServerPlayer player, GunSpec spec) {
        return infiniteReserve(player) || TacticalEquipmentSlotsData.countReserve(player, spec.ammoType()) > 0;
    }

    /** 服务端尝试开火：校验 → 生成子弹 → 消耗装填 → 进入冷却。 */
    public static boolean tryFire(ServerPlayer player, ItemStack stack) {
        return tryFire(player, stack, player.getLookAngle());
    }

    /**
     * 用客户端上报的瞄准方向开火：方向必须落在服务端朝向的合理锥角内，
     * 否则以服务端朝向为准。
     */
    public static boolean tryFire(ServerPlayer player, ItemStack stack, Vec3 aim) {
        // Checks run in order: the item is not a gun, the gun is on cooldown, or a reload is
        // running; each returns false without firing or touching ammo.
        if (!(stack.getItem() instanceof GunItem gun)) {
            return false;
        }
        GunSpec spec = gun.spec();
        if (player.getCooldowns().isOnCooldown(gun)) {
            return false;
        }
        if (RELOADS.containsKey(player.getUUID())) {
            return false;
        }
        // An empty magazine clicks, starts a reload and adds an 8-tick cooldown so a held trigger
        // does not click every tick; the call still returns false.
        if (getAmmo(stack, spec) <= 0) {
            dryFire(player, spec);
            startReload(player, stack, spec);
            player.getCooldowns().addCooldown(gun, 8);
            return false;
        }
        fire(player, stack, spec, resolveAim(player, aim));
        // The count is read again and reduced by one for the whole shot, so one round pays for
        // every pellet.
        setAmmo(stack, getAmmo(stack, spec) - 1);
        LAST_SHOT.put(player.getUUID(), player.level().getGameTime());
        boolean ads = isAds(player, gun, stack);
        int cooldown = ads ? spec.adsCooldownTicks() : spec.cooldownTicks();
        // Math.max keeps the cooldown at one tick or more even when a spec gives 0.
        player.getCooldowns().addCooldown(gun, Math.max(1, cooldown));
        return true;
    }

    /** 客户端上报方向必须与服务端朝向夹角不超过约 41°，否则以服务端朝向为准。 */
    private static Vec3 resolveAim(ServerPlayer player, Vec3 clientAim) {
        Vec3 serverLook = player.getLookAngle();
        // A null or near-zero vector (length under 0.001) has no usable direction, so the server
        // look is used.
        if (clientAim == null || clientAim.lengthSqr() < 1.0E-6) {
            return serverLook;
        }
        Vec3 dir = clientAim.normalize();
        // serverLook is a unit vector, so the dot product is the cosine of the angle. Example:
        // client (0,0,2) normalizes to (0,0,1); against a server look of (0,0,1) the dot is 1 and
        // the client direction is kept, while against (1,0,0) it is 0, below 0.75, and the server
        // look is used.
        return dir.dot(serverLook) < 0.75 ? serverLook : dir;
    }

    private static boolean isAds(ServerPlayer player, GunItem gun, ItemStack stack) {
        // Sneaking counts as aiming for every category; scoping only applies to snipers.
        return player.isShiftKeyDown() || gun.isScoping(player, stack);
    }

    /** 按枪型弹道参数生成一枚或多枚子弹（霰弹多弹丸）/火箭。 */
    private static void fire(ServerPlayer player, ItemStack stack, GunSpec spec, Vec3 look) {
        ServerLevel level = player.serverLevel();
        Vec3 eye = player.getEyePosition();
        boolean ads = isAds(player, (GunItem) stack.getItem(), stack);
        double spread = ads ? spec.adsSpreadDegrees() : spec.hipSpreadDegrees();
        float headshot = CombatConfig.gunHeadshot ? spec.headshotMultiplier() : 1.0F;
        for (int i = 0; i < spec.pellets(); i++) {
            // Each pellet gets its own perturbed direction, so a multi-pellet spec fans out within
            // the spread.
            Vec3 dir = AbstractArmySoldier.perturbDirection(look, spread, player.getRandom());
            ArmyGunProjectile proj = spec.category() == GunCategory.LAUNCHER
                    ? new ArmyRocket(ModEntities.ARMY_ROCKET.get(), player, level)
                    : new ArmyBullet(ModEntities.ARMY_BULLET.get(), player, level);
            // shoot gets zero inaccuracy because the spread has already been applied to dir.
            proj.setPos(eye.x, eye.y, eye.z);
            proj.shoot(dir.x, dir.y, dir.z, (float) spec.projectileSpeed(), 0.0F);
            proj.setBaseDamage(spec.damage());
            proj.setHeadshotMultiplier(headshot);
            proj.setArmorPenetration(spec.armorPenetration());
            proj.setGravity(spec.projectileGravity());
            proj.setMaxLifeTicks(spec.projectileLifeTicks());
            proj.setMaxRange(spec.rangeBlocks());
            // 飞行音与拖尾仅首弹丸启用，避免多弹丸叠加
            proj.setFlightSoundEnabled(i == 0);
            proj.setTrailEnabled(i == 0);
            // The radius is set only for specs that have an explosion; other projectiles keep
            // their default.
            if (spec.hasExplosion()) {
                proj.setExplosionRadius(spec.explosionRadius());
            }
            level.addFreshEntity(proj);
        }
        // The sound plays once per shot, after all pellets have spawned.
        playShootSound(level, player, spec);
    }

    /** 空仓时触发换弹。未开启弹药需求时直接满弹，不进入换弹流程。 */
    private static void startReload(ServerPlayer player, ItemStack stack, GunSpec spec) {
        // In no-ammo mode the magazine is simply refilled, and no reload state or status is
        // created.
        if (!CombatConfig.gunRequireAmmo) {
            setAmmo(stack, spec.magazineSize());
            return;
        }
        // Both tryFire and tickAutoReload call this, so a reload already running is not restarted.
        if (RELOADS.containsKey(player.getUUID())) {
            return;
        }
        // With no reserve nothing starts and the client is not told, so the gun stays empty and
        // clicks again at each trigger pull once the cooldown ends.
        if (!hasReserve(player, spec)) {
            return;
        }
        RELOADS.put(player.getUUID(), new ReloadState(stack.getItem(), spec.reloadTicks(), spec.reloadTicks()));
        player.level().playSound(null, player, SoundEvents.PISTON_EXTEND, SoundSource.PLAYERS, 0.8F, 1.6F);
        sendStatus(player, true, spec.reloadTicks(), spec.reloadTicks());
    }

    private static void finishReload(ServerPlayer player, ItemStack stack, GunSpec spec) {
        int want = spec.magazineSize();
        // The amount consumeReserve returns replaces the magazine count rather than adding to it;
        // both callers of startReload saw a count of 0 or less. When 0 comes back, the stack keeps
        // its current count.
        int loaded = infiniteReserve(player) ? want : TacticalEquipmentSlotsData.consumeReserve(player, spec.ammoType(), want);
        if (loaded > 0) {
            setAmmo(stack, loaded);
        }
        player.level().playSound(null, player, SoundEvents.IRON_DOOR_CLOSE, SoundSource.PLAYERS, 0.8F, 1.6F);
        sendStatus(player, false, 0, 0);
    }

    /** 空仓点击：短促原版按钮音 + 枪口冒烟。 */
    private static void dryFire(ServerPlayer player, GunSpec spec) {
        Vec3 eye = player.getEyePosition();
        Vec3 look = player.getLookAngle();
        // The click and the smoke sit 0.7 blocks along the look direction and 0.15 below eye
        // height.
        double x = eye.x + look.x * 0.7;
        double y = eye.y + look.y * 0.7 - 0.15;
        double z = eye.z + look.z * 0.7;
        player.level().playSound(null, x, y, z, SoundEvents.STONE_BUTTON_CLICK_ON, SoundSource.PLAYERS, 0.7F, 1.1F);
        if (player.level() instanceof ServerLevel sl) {
            sl.sendParticles(ParticleTypes.SMOKE, x, y, z, 3, 0.02, 0.02, 0.02, 0.01);
        }
    }

    /** 每 tick 调用（本类兼管换弹计时、自动补弹与模型状态）。 */
    public static void serverTick(ServerPlayer player) {
        // Order matters: a reload that tickReload finishes is removed before tickAutoReload reads
        // the magazine, and a reload that tickAutoReload starts shows as the reload model in the
        // same tick.
        tickReload(player);
        tickAutoReload(player);
        tickModelState(player);
    }

    private static void tickReload(ServerPlayer player) {
        ReloadState state = RELOADS.get(player.getUUID());
        if (state == null) {
            return;
        }
        ItemStack held = player.getMainHandItem();
        // Switching to a different item cancels the reload without loading any ammo and tells the
        // client.
        if (!held.is(state.gun())) {
            RELOADS.remove(player.getUUID());
            sendStatus(player, false, 0, 0);
            return;
        }
        // Example: with reloadTicks 40, left starts at 40, this call makes it 39, and the reload
        // finishes on the 40th call. The record is immutable, so the new state is put back into
        // the map.
        int left = state.left() - 1;
        if (left > 0) {
            RELOADS.put(player.getUUID(), new ReloadState(state.gun(), state.total(), left));
            return;
        }
        RELOADS.remove(player.getUUID());
        if (held.getItem() instanceof GunItem gun) {
            finishReload(player, held, gun.spec());
        }
    }

    /**
     * 定时系统：空仓即重载；手持但装填不满、且超过 {@link #TOP_UP_IDLE_TICKS} 未开火，
     * 则从备弹自动补到满。
     */
    private static void tickAutoReload(ServerPlayer player) {
        if (!CombatConfig.gunRequireAmmo) {
            return;
        }
        if (RELOADS.containsKey(player.getUUID())) {
            return;
        }
        ItemStack held = player.getMainHandItem();
        if (!(held.getItem() instanceof GunItem gun)) {
            return;
        }
        GunSpec spec = gun.spec();
        int ammo = getAmmo(held, spec);
        // An empty gun in hand starts reloading even without a trigger pull.
        if (ammo <= 0) {
            startReload(player, held, spec);
            return;
        }
        if (ammo >= spec.magazineSize()) {
            return;
        }
        long now = player.level().getGameTime();
        // A player with no recorded shot defaults to -1000 and counts as idle. Example: with a
        // shot at tick 100, tick 124 gives 24, which is too soon, and tick 125 lets the top-up
        // run.
        if (now - LAST_SHOT.getOrDefault(player.getUUID(), -1000L) < TOP_UP_IDLE_TICKS) {
            return;
        }
        // Example: a 30-round magazine holding 12 asks for 18; if consumeReserve returns 5, the
        // magazine becomes 17. In creative the full 18 is added.
        int need = spec.magazineSize() - ammo;
        int got = infiniteReserve(player) ? need : TacticalEquipmentSlotsData.consumeReserve(player, spec.ammoType(), need);
        if (got <= 0) {
            return;
        }
        setAmmo(held, ammo + got);
        player.level().playSound(null, player, SoundEvents.CROSSBOW_LOADING_END.value(), SoundSource.PLAYERS, 0.7F, 1.7F);
    }

    /** 枪械动画 state 驱动：换弹 → fire（刚开火瞬间）→ idle。 */
    private static void tickModelState(ServerPlayer player) {
        ItemStack held = player.getMainHandItem();
        if (!(held.getItem() instanceof GunItem gun)) {
            return;
        }
        int state;
        if (RELOADS.containsKey(player.getUUID())) {
            state = MODEL_RELOAD;
        } else if (player.level().getGameTime() - LAST_SHOT.getOrDefault(player.getUUID(), -1000L) <= 4) {
            state = MODEL_FIRE;
        } else {
            state = MODEL_IDLE;
        }
        CustomModelData current = held.get(DataComponents.CUSTOM_MODEL_DATA);
        int currentValue = current == null ? 0 : current.value();
        // The component is written only when the state changes, not every tick.
        if (currentValue != state) {
            held.set(DataComponents.CUSTOM_MODEL_DATA, new CustomModelData(state));
        }
    }

    /**
     * Called on logout; a player who logs back in starts with no reload and counts as idle.
     */
    public static void clearPlayer(UUID uuid) {
        RELOADS.remove(uuid);
        LAST_SHOT.remove(uuid);
    }

    private static void sendStatus(ServerPlayer player, boolean reloading, int total, int left) {
        // Sent only at reload start, finish and cancel, not on each countdown tick.
        PacketDistributor.sendToPlayer(player, new GunStatusPayload(reloading, total, left));
    }

    private static void playShootSound(ServerLevel level, ServerPlayer player, GunSpec spec) {
        SoundEvent sound = switch (spec.category()) {
            case RIFLE -> ModSounds.RIFLE_SHOOT.get();
            case SHOTGUN -> ModSounds.SHOTGUN_SHOOT.get();
            case SNIPER -> ModSounds.SNIPER_SHOOT.get();
            case LAUNCHER -> ModSounds.ROCKET_LAUNCH.get();
        };
        float volume = spec.category() == GunCategory.LAUNCHER ? 1.3F : 1.0F;
        // Pitch varies randomly between 0.95 and 1.05, and the sniper factor brings it to about
        // 0.81–0.89; launchers play at volume 1.3, the others at 1.0.
        float pitch = 0.95F + player.getRandom().nextFloat() * 0.1F;
        if (spec.category() == GunCategory.SNIPER) {
            pitch *= 0.85F;
        }
        level.playSound(null, player, sound, SoundSource.PLAYERS, volume, pitch);
    }
}
