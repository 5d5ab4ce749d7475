/*
 * Registers the /monsterc faction gui command when commands are registered, then passes the
 * monsterc root node to SpawnPointCommand so its subcommands share the same prefix. Running the
 * command sends the calling player a faction snapshot, then a payload asking the client to open
 * the faction screen.
 */
package com.sytedor.monster_conquest.command;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.sytedor.monster_conquest.network.FactionGuiNetwork;
import com.sytedor.monster_conquest.network.clientbound.faction.OpenFactionGuiPayload;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * /monsterc faction …（党派 UI 等）
 */
@EventBusSubscriber(modid = "monster_conquest")
public class FactionCommand {

    @SubscribeEvent
    public static void onRegister(RegisterCommandsEvent event) {
        CommandDispatcher<CommandSourceStack> d = event.getDispatcher();
        // register returns the built root node, which is what lets further children be attached
        // after this call.
        LiteralCommandNode<CommandSourceStack> root = d.register(Commands.literal("monsterc")
                .then(Commands.literal("faction")
                        .then(Commands.literal("gui")
                                .executes(FactionCommand::openGui))));
        SpawnPointCommand.attach(root);
    }

    private static int openGui(CommandContext<CommandSourceStack> ctx) {
        if (ctx.getSource().getEntity() instanceof ServerPlayer player) {
            // The snapshot is sent before the open request, so the client gets its data ahead of
            // opening the screen.
            FactionGuiNetwork.sendSnapshot(player);
            PacketDistributor.sendToPlayer(player, new OpenFactionGuiPayload());
            return 1;
        }
        // Sources that are not players, such as the console, get 0 and receive nothing.
        return 0;
    }
}
