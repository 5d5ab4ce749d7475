/*
 * Defines a lance whose damage scales with how fast the wielder's mount moves horizontally, and
 * whose look switches through a custom model data flag. getChargeDamage returns the base damage
 * unless the holder rides a vehicle moving at least 0.05 blocks per tick; above that, five times
 * the excess speed is added to a multiplier of 1. hasChargingModel and setChargingModel only read
 * and write that model flag, and the tier is stored and returned by its getter.
 */
package com.sytedor.monster_conquest.item;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Tier;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.CustomModelData;
import net.minecraft.world.phys.Vec3;

/**
 * 骑兵长矛（Lance）。
 *
 * <p>骑乘状态下可进行冲锋，攻击力取决于坐骑水平移动速度。
 *
 * <p>伤害公式：
 * <pre>
 *   speed         = sqrt(vx² + vz²)          // 坐骑的水平移动速度（格/tick）
 *   threshold     = 0.05                      // 速度阈值，低于此值按基础伤害
 *   multiplier    = 1 + (speed - threshold) × 5
 *   finalDamage   = baseDamage × multiplier
 * </pre>
 *
 * <p>CustomModelData 为 1 时表示处于冲刺姿势，仅用于外观。
 */
public class LanceItem extends Item {

    /**
     * 冲刺姿势对应的 CustomModelData 值。
     */
    public static final int CHARGING_MODEL_DATA = 1;

    /**
     * Both are fixed at construction; baseDamage is the result whenever no charge applies.
     */
    private final Tier tier;
    private final float baseDamage;

    public LanceItem(Tier tier, float baseDamage, Item.Properties props) {
        super(props);
        this.tier = tier;
        this.baseDamage = baseDamage;
    }

    public Tier getTier() { return tier; }
    public float getBaseDamage() { return baseDamage; }

    // ── 冲刺模型切换 ─────────────────────────────────────────────────────────

    /** 当前物品是否处于冲刺姿势（存储在 CustomModelData）。*/
    public static boolean hasChargingModel(ItemStack stack) {
        // True only when the component exists and holds exactly 1; any other value counts as not
        // charging.
        var data = stack.get(DataComponents.CUSTOM_MODEL_DATA);
        return data != null && data.value() == CHARGING_MODEL_DATA;
    }

    /**
     * 设置或清除冲刺姿势模型标记。
     * <ul>
     *   <li>{@code charging=true}  — 设置冲刺姿势</li>
     *   <li>{@code charging=false} — 取消冲刺标记，恢复普通模型</li>
     * </ul>
     */
    public static void setChargingModel(ItemStack stack, boolean charging) {
        // Clearing removes the component rather than storing another value, so the stack goes back
        // to its default model.
        if (charging) stack.set(DataComponents.CUSTOM_MODEL_DATA,
                new CustomModelData(CHARGING_MODEL_DATA));
        else          stack.remove(DataComponents.CUSTOM_MODEL_DATA);
    }

    /**
     * 计算骑乘状态下的攻击伤害。
     *
     * @param attacker 持矛的生物
     * @return 冲刺伤害值（非骑乘或速度不足时返回基础攻击力）
     */
    public float getChargeDamage(LivingEntity attacker) {
        // Not riding, or riding with no vehicle found, gives the plain base damage.
        if (!attacker.isPassenger()) return baseDamage;

        Entity vehicle = attacker.getVehicle();
        if (vehicle == null) return baseDamage;

        Vec3 motion = vehicle.getDeltaMovement();
        // Vertical motion is ignored, so falling or jumping does not raise the damage.
        double speed = Math.sqrt(motion.x * motion.x + motion.z * motion.z);

        double threshold = 0.05;  // 速度阈值（格/tick）
        // At the threshold the multiplier is exactly 1, so damage rises smoothly from the base
        // value.
        if (speed < threshold) return baseDamage;

        // Example: motion (0.3, 0.4) gives speed 0.5 and multiplier 1 + 0.45 × 5 = 3.25, so base
        // damage 6 becomes 19.5; there is no upper cap.
        float multiplier = 1f + (float) ((speed - threshold) * 5.0);
        return baseDamage * multiplier;
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext ctx,
                                List<Component> tooltip, TooltipFlag flag) {
        // The int cast truncates the shown base damage, e.g. 6.5 displays as 6. These lines are
        // fixed text, not translation keys.
        tooltip.add(Component.literal("\u57fa\u7840\u4f24\u5bb3\uff1a" + (int) baseDamage).withStyle(ChatFormatting.DARK_GREEN));
        tooltip.add(Component.literal("\u51b2\u950b\u65f6\u4f24\u5bb3 = \u57fa\u7840\u4f24\u5bb3 \u00d7 (1 + (\u901f\u5ea6-0.05)\u00d75)")
                .withStyle(ChatFormatting.GRAY));
        tooltip.add(Component.literal("  \u901f\u5ea6 = \u5750\u9a91\u6c34\u5e73\u901f\u5ea6\uff08\u683c/tick\uff09").withStyle(ChatFormatting.DARK_GRAY));
        tooltip.add(Component.literal("  \u4f8b\uff1a\u901f\u5ea6 0.35 \u2192 \u00d72.5 \u500d").withStyle(ChatFormatting.DARK_GRAY));
        tooltip.add(Component.literal("\u975e\u9a91\u4e58/\u9759\u6b62\u65f6\u6309\u57fa\u7840\u4f24\u5bb3\u8ba1\u7b97").withStyle(ChatFormatting.DARK_GRAY));
        super.appendHoverText(stack, ctx, tooltip, flag);
    }
}
