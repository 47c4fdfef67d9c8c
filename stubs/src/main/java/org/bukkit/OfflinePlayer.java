// Stand-in for Paper's org.bukkit.OfflinePlayer: only the members HoshStats calls.
package org.bukkit;

import java.util.UUID;

public interface OfflinePlayer {
    String getName();

    UUID getUniqueId();

    boolean hasPlayedBefore();
}
