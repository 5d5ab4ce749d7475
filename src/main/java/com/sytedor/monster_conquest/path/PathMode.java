/*
 * Defines the two walking modes a route can carry, each holding a translation key for its display
 * name and cycling to the other through next().
 */
package com.sytedor.monster_conquest.path;

import net.minecraft.network.chat.Component;

/**
 * 路线的行走形态（挂在 {@link PathRoute} 上）：
 * <ul>
 *   <li>{@link #PATROL}（巡逻）：走到终点后回到第一个航点重新开始，无限循环。</li>
 *   <li>{@link #ROUTE}（路线）：走到终点即结束。</li>
 * </ul>
 */
public enum PathMode {

    PATROL("msg.monster_conquest.path_tool.mode.patrol"),
    ROUTE("msg.monster_conquest.path_tool.mode.route");

    private final String translationKey;

    PathMode(String translationKey) {
        this.translationKey = translationKey;
    }

    /** 当前形态的显示名。 */
    public Component getDisplayName() {
        return Component.translatable(translationKey);
    }

    /** 轮转到下一形态（巡逻 ↔ 路线）。 */
    public PathMode next() {
        PathMode[] all = values();
        // Wraps past the last constant: PATROL (0) gives (0+1)%2=1, which is ROUTE, and ROUTE
        // gives (1+1)%2=0, which is PATROL.
        return all[(ordinal() + 1) % all.length];
    }
}
