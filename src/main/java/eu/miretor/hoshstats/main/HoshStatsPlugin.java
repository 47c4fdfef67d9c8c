package eu.miretor.hoshstats.main;

import eu.miretor.hoshstats.api.ExternalDashboardClient;
import eu.miretor.hoshstats.command.StatsCommand;
import eu.miretor.hoshstats.listener.AdminDependencyListener;
import eu.miretor.hoshstats.listener.ChatTrackListener;
import eu.miretor.hoshstats.listener.DashboardStatusJoinListener;
import eu.miretor.hoshstats.listener.PlayerHostnameListener;
import eu.miretor.hoshstats.listener.PlayerSessionListener;
import eu.miretor.hoshstats.storage.PlayerStatsRepository;
import eu.miretor.hoshstats.storage.StatsDatabase;

import java.sql.SQLException;
import java.util.logging.Level;

import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Opens stats.db, registers the listeners and /stats, and keeps the dashboard API's state.
 */
public class HoshStatsPlugin extends JavaPlugin {
    private volatile boolean apiOnline;
    private volatile String lastJoinHostname = "";

    @Override
    public void onEnable() {
        saveDefaultConfig();
        StatsConfig config = new StatsConfig(getConfig());
        StatsDatabase database = new StatsDatabase(this);
        try {
            database.initialize();
        } catch (SQLException e) {
            getLogger().log(Level.SEVERE, "Could not open stats.db; disabling.", e);
            getServer().getPluginManager().disablePlugin(this);
            return;
        }
        PlayerStatsRepository repository = new PlayerStatsRepository(database);
        ExternalDashboardClient dashboard = new ExternalDashboardClient(config.apiBaseUrl(), config.sharedKey(), config.serverId());

        PluginManager plugins = getServer().getPluginManager();
        plugins.registerEvents(new PlayerSessionListener(repository), this);
        plugins.registerEvents(new ChatTrackListener(repository), this);
        plugins.registerEvents(new PlayerHostnameListener(this), this);
        plugins.registerEvents(new DashboardStatusJoinListener(this, config), this);
        if (plugins.getPlugin("HoshLoader") == null) {
            plugins.registerEvents(new AdminDependencyListener(config), this);
        }

        StatsCommand stats = new StatsCommand(config,
                uuid -> dashboard.renderPage(uuid, repository.loadPlayerDashboard(uuid), config.customStatic(), config.customLive()),
                this::isApiOnline);
        PluginCommand command = getCommand("stats");
        command.setExecutor(stats);
        command.setTabCompleter(stats);
    }

    public boolean isApiOnline() {
        return apiOnline;
    }

    public void setLastJoinHostname(String hostname) {
        lastJoinHostname = hostname;
    }
}
