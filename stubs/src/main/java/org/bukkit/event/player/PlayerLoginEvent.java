// Stand-in for Paper's org.bukkit.event.player.PlayerLoginEvent, with the hostname the player
// connected to.
package org.bukkit.event.player;

import org.bukkit.entity.Player;

public class PlayerLoginEvent extends PlayerEvent {
    private final String hostname;

    public PlayerLoginEvent(Player player, String hostname) {
        super(player);
        this.hostname = hostname;
    }

    public String getHostname() {
        return hostname;
    }
}
