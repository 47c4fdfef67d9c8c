/*
 * Sends the "hosh-loader-missing" message to every operator when they join. Players without
 * operator status get nothing.
 */
package eu.miretor.hoshstats.listener;

import eu.miretor.hoshstats.main.StatsConfig;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;

public class AdminDependencyListener implements Listener {
    private final StatsConfig config;

    public AdminDependencyListener(StatsConfig config) {
        this.config = config;
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        if (!event.getPlayer().isOp()) {
            return;
        }
        event.getPlayer().sendMessage(config.message("hosh-loader-missing"));
    }
}
