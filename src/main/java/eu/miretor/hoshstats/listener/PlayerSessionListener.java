/*
 * Forwards each join and quit, with the player and the current time in milliseconds, to the
 * repository so it can track sessions.
 */
package eu.miretor.hoshstats.listener;

import eu.miretor.hoshstats.storage.PlayerStatsRepository;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

public class PlayerSessionListener implements Listener {
    private final PlayerStatsRepository repository;

    public PlayerSessionListener(PlayerStatsRepository repository) {
        this.repository = repository;
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        // The timestamp is taken when the event fires and is paired with the one passed on quit.
        repository.onJoin(event.getPlayer(), System.currentTimeMillis());
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        repository.onQuit(event.getPlayer(), System.currentTimeMillis());
    }
}
