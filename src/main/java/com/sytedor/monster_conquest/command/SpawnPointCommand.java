/*
 * Adds a spawnpoints branch under the given monsterc node that reads or changes the global
 * disabled flag in SpawnPointGlobal, and only gamemaster-level sources can use it. With no
 * argument it reports the current state, while on, off and toggle set the flag and broadcast the
 * change to operators.
 */
package com.sytedor.monster_conquest.command;

import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.sytedor.monster_conquest.block.SpawnPointGlobal;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;

public class SpawnPointCommand {

    public static void attach(LiteralCommandNode<CommandSourceStack> root) {
        root.addChild(Commands.literal("spawnpoints")
                .requires(source -> source.hasPermission(Commands.LEVEL_GAMEMASTERS))
                .executes(SpawnPointCommand::report)
                .then(Commands.literal("on").executes(ctx -> apply(ctx, false)))
                .then(Commands.literal("off").executes(ctx -> apply(ctx, true)))
                .then(Commands.literal("toggle").executes(ctx -> apply(ctx, !SpawnPointGlobal.isDisabled())))
                .build());
    }

    private static int apply(CommandContext<CommandSourceStack> ctx, boolean disabled) {
        SpawnPointGlobal.setDisabled(ctx.getSource().getServer(), disabled);
        ctx.getSource().sendSuccess(() -> Component.translatable(
                disabled ? "command.monster_conquest.spawnpoints.disabled"
                        : "command.monster_conquest.spawnpoints.enabled"), true);
        // Returns 1 when spawn points end up enabled and 0 when disabled, so the result also shows
        // the state to command-block comparators.
        return disabled ? 0 : 1;
    }

    private static int report(CommandContext<CommandSourceStack> ctx) {
        boolean disabled = SpawnPointGlobal.isDisabled();
        ctx.getSource().sendSuccess(() -> Component.translatable(
                disabled ? "command.monster_conquest.spawnpoints.status_off"
                        : "command.monster_conquest.spawnpoints.status_on"), false);
        return disabled ? 0 : 1;
    }
}
