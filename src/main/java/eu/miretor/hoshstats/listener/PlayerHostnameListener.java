/*
 * Keeps, on the plugin, the hostname that the most recent logging-in player used to connect.
 */
package eu.miretor.hoshstats.listener;

import eu.miretor.hoshstats.main.HoshStatsPlugin;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerLoginEvent;

public class PlayerHostnameListener implements Listener {
    private final HoshStatsPlugin plugin;

    public PlayerHostnameListener(HoshStatsPlugin plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onLogin(PlayerLoginEvent event) {
        String host = event.getHostname();
        // A null or blank hostname is skipped, so the earlier stored value stays in place.
        if (host == null || host.isBlank()) {
            return;
        }
        plugin.setLastJoinHostname(host);
    }
}
