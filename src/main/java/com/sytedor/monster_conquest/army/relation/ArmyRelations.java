/*
 * Keeps hostility between armies, keyed by army UUID, and passes each call on to the
 * ArmyRelationsData fetched from the server that setServer stored. Until a server is set, writes
 * do nothing and isHostile answers false.
 */
package com.sytedor.monster_conquest.army.relation;

import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.Difficulty;

import org.jetbrains.annotations.Nullable;

/**
 * 军队敌对关系门面。内部委托 {@link ArmyRelationsData}（SavedData 持久化）。
 * 入口键统一使用军队 UUID：
 *  - AbstractArmyCommander → 自己 UUID
 *  - AbstractArmySoldier → commanderUuid（无指挥官时为自身 UUID）
 *  - 玩家 → 自身 UUID
 *
 * 未设置 server 前所有调用都会静默忽略。和平难度下不会建立新的敌对关系。
 */
public final class ArmyRelations {

    @Nullable
    private static MinecraftServer SERVER;

    private ArmyRelations() {
    }

    public static void setServer(@Nullable MinecraftServer server) {
        SERVER = server;
    }

    @Nullable
    public static MinecraftServer getServer() {
        return SERVER;
    }

    /**
     * The data is looked up again on every call rather than cached, so it follows whatever server
     * setServer last stored.
     */
    @Nullable
    private static ArmyRelationsData data() {
        return SERVER == null ? null : ArmyRelationsData.get(SERVER);
    }

    public static void setHostile(UUID a, UUID b) {
        // The difficulty is read on each call, so pairs recorded before switching to peaceful stay
        // in place; only new entries are blocked.
        if (SERVER != null && SERVER.getWorldData().getDifficulty() == Difficulty.PEACEFUL) return;
        ArmyRelationsData d = data();
        if (d != null) d.setHostile(a, b);
    }

    public static void clearHostile(UUID a, UUID b) {
        ArmyRelationsData d = data();
        if (d != null) d.clearHostile(a, b);
    }

    public static boolean isHostile(UUID a, UUID b) {
        ArmyRelationsData d = data();
        return d != null && d.isHostile(a, b);
    }

    /**
     * Drops every pair that involves a, unlike clearHostile, which drops one pair.
     */
    public static void clear(UUID a) {
        ArmyRelationsData d = data();
        if (d != null) d.clearAll(a);
    }

    public static void clearAll() {
        ArmyRelationsData d = data();
        if (d != null) d.clearAll();
    }
}
