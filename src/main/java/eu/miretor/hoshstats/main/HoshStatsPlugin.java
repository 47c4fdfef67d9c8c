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
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Level;

import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

/**
 * Opens stats.db, registers the listeners and /stats, and runs the dashboard heartbeat.
 */
public class HoshStatsPlugin extends JavaPlugin {
    private StatsConfig config;
    private PlayerStatsRepository repository;
    private ExternalDashboardClient dashboard;
    private BukkitTask heartbeatTask;
    private volatile boolean apiOnline;
    private volatile String lastJoinHostname = "";
    /** The hostname the plug-in is registered with; null while it is not registered. */
    private String registeredHostname;
    /** The players sent as online by the heartbeat's last run. */
    private Set<UUID> liveOnline = new HashSet<>();

    @Override
    public void onEnable() {
        saveDefaultConfig();
        config = new StatsConfig(getConfig());
        StatsDatabase database = new StatsDatabase(this);
        try {
            database.initialize();
        } catch (SQLException e) {
            getLogger().log(Level.SEVERE, "Could not open stats.db; disabling.", e);
            getServer().getPluginManager().disablePlugin(this);
            return;
        }
        repository = new PlayerStatsRepository(database);
        dashboard = new ExternalDashboardClient(config.apiBaseUrl(), config.sharedKey(), config.serverId());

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
        heartbeatTask = getServer().getScheduler().runTaskTimerAsynchronously(this, this::heartbeat, 0L, config.heartbeatSeconds() * 20L);
    }

    @Override
    public void onDisable() {
        if (heartbeatTask != null) {
            heartbeatTask.cancel();
        }
    }

    /**
     * Registers while not registered or after the login hostname changed, else says it is alive;
     * while that succeeds, sends each online player's live playtime, and once more for each player
     * who has left since the last run.
     */
    private void heartbeat() {
        String hostname = lastJoinHostname;
        apiOnline = hostname.equals(registeredHostname) ? dashboard.alive() : dashboard.register(hostname);
        registeredHostname = apiOnline ? hostname : null;
        if (!apiOnline) {
            getLogger().warning("Dashboard API call failed: status " + dashboard.lastStatusCode() + ", " + dashboard.lastFailureDetail());
            return;
        }
        long now = System.currentTimeMillis();
        Set<UUID> online = new HashSet<>();
        for (Player player : getServer().getOnlinePlayers()) {
            UUID uuid = player.getUniqueId();
            online.add(uuid);
            dashboard.sendLiveUpdate(uuid, repository.loadLiveTotalPlayMs(uuid, now), true, config.customLive());
        }
        liveOnline.removeAll(online);
        // A player who left has no running session, so an older row left open, as by a crash, must
        // not count as one.
        for (UUID uuid : liveOnline) {
            dashboard.sendLiveUpdate(uuid, repository.loadPlayerDashboard(uuid).totalPlayMs(), false, config.customLive());
        }
        liveOnline = online;
    }

    /**
     * For plug-ins that feed skins, economy, minigame stats or bans into the stored data.
     */
    public PlayerStatsRepository getRepository() {
        return repository;
    }

    public boolean isApiOnline() {
        return apiOnline;
    }

    public void setLastJoinHostname(String hostname) {
        lastJoinHostname = hostname;
    }
}
