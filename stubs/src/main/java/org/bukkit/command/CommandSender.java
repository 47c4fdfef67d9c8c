// Stand-in for Paper's org.bukkit.command.CommandSender, an Adventure Audience as in Paper.
package org.bukkit.command;

import net.kyori.adventure.audience.Audience;

public interface CommandSender extends Audience {
    boolean isOp();

    boolean hasPermission(String name);
}
