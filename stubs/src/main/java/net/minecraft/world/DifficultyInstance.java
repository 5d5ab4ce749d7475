// Stand-in for Minecraft's DifficultyInstance: the local difficulty (plain: the world difficulty's level, no regional growth).
package net.minecraft.world;

public class DifficultyInstance {
    private final Difficulty base;

    public DifficultyInstance(Difficulty base) { this.base = base; }

    public Difficulty getDifficulty() { return base; }
}
