/*
 * Warns operators as they join whenever the plugin reports the dashboard API as offline.
 */
package eu.miretor.hoshstats.listener;

import eu.miretor.hoshstats.main.HoshStatsPlugin;
import eu.miretor.hoshstats.main.StatsConfig;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;

public class DashboardStatusJoinListener implements Listener {
    private final HoshStatsPlugin plugin;
    private final StatsConfig config;

    public DashboardStatusJoinListener(HoshStatsPlugin plugin, StatsConfig config) {
        this.plugin = plugin;
        this.config = config;
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        if (!event.getPlayer().isOp()) {
            return;
        }
        // The API state is read at each join, so operators are warned only while it is down and
        // the warning stops once it is back.
        if (plugin.isApiOnline()) {
            return;
        }
        event.getPlayer().sendMessage(config.message("dashboard-port-warning-op"));
    }
}
