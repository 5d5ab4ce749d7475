// Stand-in for Brigadier's ParseResults: the context and command a parse reached, or why it failed.
package com.mojang.brigadier;

import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public record ParseResults<S>(CommandContext<S> context, Command<S> command, CommandSyntaxException error) {}
