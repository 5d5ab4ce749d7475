/*
 * Holds one spawn point's settings, its persistent counters and its transient timers, and runs it
 * from the server ticker. serverTick counts down from intervalTicks; when the timer expires it
 * re-arms the timer and calls SpawnPointService.trySpawn, and every 20 ticks it refreshes
 * aliveCount through countAlive. Setters clamp their input and call setChanged only when the value
 * really changes. saveSettings and loadSettings form a settings snapshot that is reused for NBT
 * save and load and for the client update tag. getStatus reports one reason, chosen by a fixed
 * order of checks.
 */
package com.sytedor.monster_conquest.block;

import com.sytedor.monster_conquest.Monster_conquest;
import com.sytedor.monster_conquest.army.FactionIds;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/**
 * 召喚点 (BlockEntity)。
 * 兵種/陣営/台数/間隔/上限/青卵の設定を保持し、サーバ ticker で間隔ごとに湧きを試み、
 * 自湧きの生存数を定期的に数え直す。
 */
public class SpawnPointBlockEntity extends BlockEntity {

    /** 上限「無制限」。 */
    public static final int UNLIMITED = -1;

    /** unitIndex: 兵種未選択。 */
    public static final int NO_UNIT = -1;
    /**
     * Both timing defaults are 0, so a new point does not spawn until batch and interval are set.
     */
    public static final int DEFAULT_BATCH = 0;
    public static final int DEFAULT_INTERVAL_SECONDS = 0;
    public static final int MAX_BATCH = 64;
    public static final int MIN_INTERVAL_SECONDS = 0;
    /**
     * 600 seconds is 12000 ticks, the largest intervalTicks allowed by the setter and by
     * loadSettings.
     */
    public static final int MAX_INTERVAL_SECONDS = 600;
    public static final int MAX_TOTAL_LIMIT = 100000;
    public static final int MAX_CONCURRENT_LIMIT = 256;

    // ---- 状態コード ----
    public static final int STATUS_WAITING = 0;
    /**
     * Which code is reported depends on the order of the checks in getStatus, not on these
     * numbers.
     */
    public static final int STATUS_LIMIT_TOTAL = 1;
    public static final int STATUS_LIMIT_ALIVE = 2;
    public static final int STATUS_NO_UNIT = 3;
    public static final int STATUS_EGG = 4;
    public static final int STATUS_SWITCHED_OFF = 5;
    public static final int STATUS_GLOBAL_DISABLED = 6;
    /** 開いている画面が1つ以上ある編集中。 */
    public static final int STATUS_EDITING = 7;
    /** タイミング (台数・間隔) が未設定で湧けない。 */
    public static final int STATUS_NOT_READY = 8;

    /**
     * A new point starts switched off.
     */
    private boolean enabled = false;
    private int unitIndex = NO_UNIT;
    /**
     * setFaction and loadSettings fall back to UNDEAD when given null or an unparseable id.
     */
    private ResourceLocation faction = FactionIds.UNDEAD;
    private boolean mounted = false;
    /**
     * The tier is only clamped from below, at 0, by setTier and loadSettings.
     */
    private int tier = 0;
    /** 1回の生成で出す台数。0=タイミング未設定で湧けない。 */
    private int batch = DEFAULT_BATCH;
    /** 生成間隔 (tick, =秒×20)。0=タイミング未設定で湧けない。 */
    private int intervalTicks = DEFAULT_INTERVAL_SECONDS * 20;
    /** 累計上限 (この設置で出した自湧きの合計)。 */
    private int maxTotal = UNLIMITED;
    /** 同時上限 (生きている自湧き)。 */
    private int maxConcurrent = UNLIMITED;
    /** 青卵スロット: 差し込むと unitIndex より優先。 */
    private ItemStack egg = ItemStack.EMPTY;

    // ---- 実行状態 (永続) ----
    private int spawnedTotal = 0;
    /**
     * Saved under "Tracked", unlike aliveCount, which is rebuilt by the sweep.
     */
    private final List<UUID> tracked = new ArrayList<>();

    // ---- 実行状態 (揮発) ----
    private int aliveCount = 0;
    /**
     * The timer counts down to 0, and loadAdditional resets it to a full interval.
     */
    private int timer = 0;
    /**
     * The sweep timer counts up and wraps at 20 ticks.
     */
    private int sweepTimer = 0;
    /** この点を開いている画面数。0より大きい間は編集中 (揮発)。 */
    private int openEditors = 0;

    public SpawnPointBlockEntity(BlockPos pos, BlockState state) {
        super(Monster_conquest.SPAWN_POINT_BE.get(), pos, state);
    }

    // ======================================================================
    // 設定値アクセサ
    // ======================================================================

    public boolean isEnabled() { return enabled; }

    public void setEnabled(boolean value) {
        // This setter, like the others, skips setChanged when nothing changes, so the block is not
        // marked dirty for no reason.
        if (value == enabled) return;
        enabled = value;
        setChanged();
    }

    public int getUnitIndex() { return unitIndex; }

    public void setUnitIndex(int value) {
        if (value == unitIndex) return;
        unitIndex = value;
        setChanged();
    }

    public ResourceLocation getFaction() { return faction; }

    public void setFaction(@Nullable ResourceLocation value) {
        // A null value resets the faction to UNDEAD rather than storing null.
        ResourceLocation next = value == null ? FactionIds.UNDEAD : value;
        if (next.equals(faction)) return;
        faction = next;
        setChanged();
    }

    public boolean isMounted() { return mounted; }

    public void setMounted(boolean value) {
        if (value == mounted) return;
        mounted = value;
        setChanged();
    }

    public int getTier() { return tier; }

    public void setTier(int value) {
        // Negative values become 0.
        int clamped = Math.max(0, value);
        if (clamped == tier) return;
        tier = clamped;
        setChanged();
    }

    public int getBatch() { return batch; }

    public void setBatch(int value) {
        // The value is clamped to 0..64, so 100 is stored as 64 and -3 as 0.
        int clamped = Math.max(0, Math.min(MAX_BATCH, value));
        if (clamped == batch) return;
        batch = clamped;
        setChanged();
    }

    public int getIntervalTicks() { return intervalTicks; }

    /** 生成間隔を秒で読む (0 = 止める、負は 0 に丸め)。 */
    public int getIntervalSeconds() { return Math.max(0, intervalTicks / 20); }

    /** 生成間隔を秒で設定 (0-600)。 */
    public void setIntervalSeconds(int seconds) {
        int clamped = Math.max(MIN_INTERVAL_SECONDS, Math.min(MAX_INTERVAL_SECONDS, seconds));
        // The clamp works in seconds before converting to ticks: 30 gives 600 ticks, and 1000 is
        // capped at 600 seconds, giving 12000 ticks.
        int ticks = clamped * 20;
        if (ticks == intervalTicks) return;
        intervalTicks = ticks;
        // 途中で短くしたとき残タイマーが長いと「設定変えても暫く湧かない」になるので詰める
        timer = Math.min(timer, intervalTicks);
        setChanged();
    }

    public int getMaxTotal() { return maxTotal; }

    public void setMaxTotal(int value) {
        // Any negative value means unlimited. Otherwise the limit is clamped to 1..100000, so 0
        // becomes 1.
        int clamped = value < 0 ? UNLIMITED : Math.max(1, Math.min(MAX_TOTAL_LIMIT, value));
        if (clamped == maxTotal) return;
        maxTotal = clamped;
        setChanged();
    }

    public int getMaxConcurrent() { return maxConcurrent; }

    public void setMaxConcurrent(int value) {
        // Same rule as maxTotal, with an upper bound of 256.
        int clamped = value < 0 ? UNLIMITED : Math.max(1, Math.min(MAX_CONCURRENT_LIMIT, value));
        if (clamped == maxConcurrent) return;
        maxConcurrent = clamped;
        setChanged();
    }

    public ItemStack getEgg() { return egg; }

    /** 青卵を差す/外す。差したら兵種スロットを未選択に戻す (青卵が優先)。 */
    public void setEgg(ItemStack stack) {
        // The stack is copied so the slot does not share a stack with the caller; null is treated
        // as empty.
        ItemStack next = stack == null ? ItemStack.EMPTY : stack.copy();
        if (ItemStack.matches(next, this.egg)) return;
        this.egg = next;
        // Removing the egg leaves unitIndex as it was, which is NO_UNIT if an egg had been
        // inserted before.
        if (!this.egg.isEmpty()) {
            this.unitIndex = NO_UNIT;
        }
        setChanged();
    }

    /** 湧ける兵源があるか (青卵 or 有効な兵種)。 */
    public boolean hasSpawnSource() {
        if (!egg.isEmpty()) return true;
        // Without an egg, the point needs a non-null unit from unitAt.
        return SpawnPointService.unitAt(unitIndex) != null;
    }

    /** 生成タイミングが設定されているか (台数・間隔の両方が正)。 */
    public boolean hasSpawnTiming() {
        return batch > 0 && intervalTicks > 0;
    }

    /** 開いている画面が1つ以上あるか。 */
    public boolean isBeingEdited() { return openEditors > 0; }

    /** 画面を開いた (編集ロック加算)。 */
    public void addEditor() { openEditors++; }

    /**
     * 画面を閉じた (編集ロック解除)。開いている画面が無くなったら
     * タイマーをこの瞬間からインターバル満時間にする。
     */
    public void removeEditor() {
        // The count never drops below 0, even if removals outnumber additions.
        if (openEditors > 0) openEditors--;
        if (openEditors == 0) {
            // The timer is re-armed to at least 1, so spawning resumes a full interval after the
            // last editor closes.
            timer = Math.max(1, intervalTicks);
        }
    }

    public int getSpawnedTotal() { return spawnedTotal; }

    /** 累計カウンタをリセット。 */
    public void resetSpawnedTotal() {
        if (spawnedTotal == 0) return;
        spawnedTotal = 0;
        setChanged();
    }

    /**
     * Counts of zero or less are ignored.
     */
    public void addSpawned(int count) {
        if (count <= 0) return;
        spawnedTotal += count;
        setChanged();
    }

    /** 生きている自湧きの数 (揮発)。 */
    public int getAliveCount() { return aliveCount; }

    /**
     * Transient, so setChanged is not called; negative values are floored at 0.
     */
    public void setAliveCount(int value) { this.aliveCount = Math.max(0, value); }

    /** 把握中の自湧き (永続)。 */
    public List<UUID> getTracked() { return tracked; }

    // ======================================================================
    // 状態
    // ======================================================================

    /** 現在の状態コード (GUI/ステータスライン用)。判定順 = 意味の優先順。 */
    public int getStatus() {
        // The checks run from the broadest cause down. For example, a switched-off point that
        // holds an egg reports SWITCHED_OFF, not EGG.
        if (SpawnPointGlobal.isDisabled()) return STATUS_GLOBAL_DISABLED;
        if (!enabled) return STATUS_SWITCHED_OFF;
        if (isBeingEdited()) return STATUS_EDITING;
        if (!hasSpawnSource()) return STATUS_NO_UNIT;
        if (!hasSpawnTiming()) return STATUS_NOT_READY;
        // With maxTotal 10 and spawnedTotal 10, the point reports LIMIT_TOTAL.
        if (maxTotal != UNLIMITED && spawnedTotal >= maxTotal) return STATUS_LIMIT_TOTAL;
        if (maxConcurrent != UNLIMITED && aliveCount >= maxConcurrent) return STATUS_LIMIT_ALIVE;
        // EGG is reported only when no earlier check has blocked spawning.
        if (!egg.isEmpty()) return STATUS_EGG;
        return STATUS_WAITING;
    }

    // ======================================================================
    // 湧きサイクル + 掃引 (サーバ ticker)
    // ======================================================================

    public static void serverTick(Level level, BlockPos pos, BlockState state,
                                  SpawnPointBlockEntity be) {
        // 生成タイマー: 間隔が 0 なら進めない
        if (be.intervalTicks > 0) {
            // When intervalTicks is 0 the timer is frozen.
            if (be.timer > 0) be.timer--;
            // 満了したらタイマーを掛け直して湧きを試みる
            if (be.timer <= 0) {
                // The timer is re-armed before trySpawn, so with 100 interval ticks an attempt
                // happens every 100 ticks.
                be.timer = Math.max(1, be.intervalTicks);
                // On a non-server level the timer still runs, but no spawn attempt is made.
                if (level instanceof ServerLevel sl) {
                    SpawnPointService.trySpawn(sl, pos, state, be);
                }
            }
        }
        // 生存掃引: 20tick 毎に生きている自湧きを数え直す
        be.sweepTimer++;
        // aliveCount can be up to 20 ticks stale between sweeps.
        if (be.sweepTimer >= 20) {
            be.sweepTimer = 0;
            if (level instanceof ServerLevel sl) {
                be.aliveCount = SpawnPointService.countAlive(sl, be);
            }
        }
    }

    // ======================================================================
    // 永続化
    // ======================================================================

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        // The settings are merged at the top level, so the saved tag and the snapshot use the same
        // keys.
        tag.merge(saveSettings());
        tag.putInt("SpawnedTotal", spawnedTotal);
        ListTag ids = new ListTag();
        // Each UUID is stored as an int array, which matches the TAG_INT_ARRAY filter used in
        // loadAdditional.
        for (UUID id : tracked) ids.add(NbtUtils.createUUID(id));
        tag.put("Tracked", ids);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        loadSettings(tag);
        // Negative stored totals are raised to 0.
        spawnedTotal = Math.max(0, tag.getInt("SpawnedTotal"));
        tracked.clear();
        // Entries of another tag type yield an empty list, so no UUIDs are restored.
        ListTag ids = tag.getList("Tracked", Tag.TAG_INT_ARRAY);
        for (int i = 0; i < ids.size(); i++) {
            tracked.add(NbtUtils.loadUUID(ids.get(i)));
        }
        // After loading, the first spawn waits for a full interval.
        timer = intervalTicks;
    }

    /** 設定スナップショット (青卵込み)。 */
    public CompoundTag saveSettings() {
        return saveSettings(true);
    }

    /**
     * 設定スナップショット。withEgg=false は青卵スロットを除外する。
     */
    public CompoundTag saveSettings(boolean withEgg) {
        CompoundTag tag = new CompoundTag();
        // ブロックエンティティ型 id を含める
        ResourceLocation beId = BuiltInRegistries.BLOCK_ENTITY_TYPE.getKey(this.getType());
        // The type id is written only when the registry has a key for this block entity's type.
        if (beId != null) {
            tag.putString("id", beId.toString());
        }
        tag.putBoolean("Enabled", enabled);
        tag.putInt("UnitIndex", unitIndex);
        tag.putString("Faction", faction.toString());
        tag.putBoolean("Mounted", mounted);
        tag.putInt("Tier", tier);
        tag.putInt("Batch", batch);
        tag.putInt("Interval", intervalTicks);
        tag.putInt("MaxTotal", maxTotal);
        tag.putInt("MaxConcurrent", maxConcurrent);
        if (withEgg && !egg.isEmpty()) {
            // If encoding fails, an empty compound is stored instead.
            tag.put("Egg", ItemStack.OPTIONAL_CODEC.encodeStart(NbtOps.INSTANCE, egg).result()
                    .orElseGet(CompoundTag::new));
        }
        return tag;
    }

    /** 設定スナップショットから復元。 */
    public void loadSettings(CompoundTag tag) {
        enabled = tag.getBoolean("Enabled");
        // A missing key gives NO_UNIT, and values below -1 are raised to -1.
        unitIndex = tag.contains("UnitIndex") ? Math.max(NO_UNIT, tag.getInt("UnitIndex")) : NO_UNIT;
        ResourceLocation parsed = ResourceLocation.tryParse(tag.getString("Faction"));
        faction = parsed == null ? FactionIds.UNDEAD : parsed;
        mounted = tag.getBoolean("Mounted");
        tier = Math.max(0, tag.getInt("Tier"));
        // タイミング既定は 0 (湧かない)
        batch = tag.contains("Batch") ? Math.max(0, Math.min(MAX_BATCH, tag.getInt("Batch"))) : DEFAULT_BATCH;
        // 間隔は上限で丸めてロード
        intervalTicks = tag.contains("Interval") ? Math.max(0, Math.min(MAX_INTERVAL_SECONDS * 20, tag.getInt("Interval"))) : DEFAULT_INTERVAL_SECONDS * 20;
        // Unlike the setters, the limits are loaded as stored, without clamping.
        maxTotal = tag.contains("MaxTotal") ? tag.getInt("MaxTotal") : UNLIMITED;
        maxConcurrent = tag.contains("MaxConcurrent") ? tag.getInt("MaxConcurrent") : UNLIMITED;
        egg = tag.contains("Egg")
                ? ItemStack.OPTIONAL_CODEC.parse(NbtOps.INSTANCE, tag.get("Egg")).result().orElse(ItemStack.EMPTY)
                : ItemStack.EMPTY;
        // As in setEgg, an egg takes priority over the unit index.
        if (!egg.isEmpty()) {
            unitIndex = NO_UNIT;
        }
    }

    // クライアントへは設定だけを送る
    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        // Clients receive only the settings, including the egg, and not spawnedTotal or the
        // tracked UUIDs.
        return saveSettings();
    }
}
