// Stand-in for Minecraft's ProjectileDeflection: what happens to a projectile turned away by what it hit.
package net.minecraft.world.entity.projectile;

import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import org.jetbrains.annotations.Nullable;

@FunctionalInterface
public interface ProjectileDeflection {
    ProjectileDeflection NONE = (projectile, deflector, random) -> { };
    ProjectileDeflection REVERSE = (projectile, deflector, random) -> {
        projectile.setDeltaMovement(projectile.getDeltaMovement().scale(-0.5));
        projectile.setYRot(projectile.getYRot() + 180.0F);
    };

    void deflect(Projectile projectile, @Nullable Entity deflector, RandomSource random);
}
