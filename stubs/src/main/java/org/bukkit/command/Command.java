// Stand-in for Paper's org.bukkit.command.Command; HoshStats only passes it on.
package org.bukkit.command;

public abstract class Command {
}
