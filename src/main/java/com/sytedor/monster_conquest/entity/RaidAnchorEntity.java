/*
 * A Pillager subclass that enforceAnchorState makes invisible, invulnerable, silent, AI-less,
 * gravity-free and persistent. Separately, it is never pickable or pushable.
 */
package com.sytedor.monster_conquest.entity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Pillager;
import net.minecraft.world.level.Level;

/**
 * 袭击代理锚点：一个不可见、无 AI、无敌的掠夺者，由 {@link com.sytedor.monster_conquest.world.RaidSpawner}
 * 放在参与袭击的灾厄单位身上，替该单位加入原版袭击（波次计数与 Boss 栏血量），客户端不渲染。
 */
public class RaidAnchorEntity extends Pillager {

    public RaidAnchorEntity(EntityType<? extends Pillager> type, Level level) {
        super(type, level);
    }

    /** 重新套上锚点状态（袭击加入或载入后可能被改动）。 */
    public void enforceAnchorState() {
        setInvisible(true);
        setInvulnerable(true);
        setSilent(true);
        setNoAi(true);
        setNoGravity(true);
        // Persistence required keeps it from despawning.
        setPersistenceRequired();
    }

    @Override
    public boolean isPickable() {
        // Crosshair and hit tests pass through it.
        return false;
    }

    @Override
    public boolean isPushable() {
        return false;
    }
}
