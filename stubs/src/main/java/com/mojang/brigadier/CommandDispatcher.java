// Stand-in for Brigadier's CommandDispatcher: walks space-separated literals/arguments down the tree (honouring requires) and runs the last node's command.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CommandDispatcher<S> {
    private final RootCommandNode<S> root = new RootCommandNode<>();


    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> node = command.build();
        root.addChild(node);
        return node;
    }

    public ParseResults<S> parse(String input, S source) {
        StringReader reader = new StringReader(input);
        Map<String, Object> args = new LinkedHashMap<>();
        CommandNode<S> node = root;
        CommandSyntaxException error = null;
        while (true) {
            reader.skipWhitespace();
            if (!reader.canRead()) break;
            CommandNode<S> next = null;
            List<CommandNode<S>> children = node.getChildren().stream()
                    .sorted(Comparator.comparingInt(c -> c instanceof LiteralCommandNode ? 0 : 1)).toList();
            // Children are tried literals first, and the first one that parses wins, with no
            // backtracking into other branches. Brigadier instead parses every relevant child and
            // keeps the best result.
            for (CommandNode<S> child : children) {
                if (!child.canUse(source)) continue;
                int start = reader.getCursor();
                try {
                    if (child.parse(reader, args)) { next = child; break; }
                } catch (CommandSyntaxException e) {
                    error = e;
                }
                reader.setCursor(start);
            }
            if (next == null) {
                if (error == null) error = new CommandSyntaxException("Unknown or incomplete command", input, reader.getCursor());
                break;
            }
            error = null;
            node = next;
        }
        if (error == null && node.getCommand() == null)
            error = new CommandSyntaxException("Unknown or incomplete command", input, reader.getCursor());
        return new ParseResults<>(new CommandContext<>(source, args), node.getCommand(), error);
    }

    public int execute(ParseResults<S> parse) throws CommandSyntaxException {
        if (parse.error() != null) throw parse.error();
        return parse.command().run(parse.context());
    }

    public int execute(String input, S source) throws CommandSyntaxException { return execute(parse(input, source)); }
}
