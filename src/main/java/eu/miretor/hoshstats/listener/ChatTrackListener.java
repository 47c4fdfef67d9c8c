/*
 * Stores every chat message with the sender's UUID and the current time in milliseconds through
 * the repository.
 */
package eu.miretor.hoshstats.listener;

import eu.miretor.hoshstats.storage.PlayerStatsRepository;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;

public class ChatTrackListener implements Listener {
    private final PlayerStatsRepository repository;

    public ChatTrackListener(PlayerStatsRepository repository) {
        this.repository = repository;
    }

    @EventHandler
    public void onChat(AsyncPlayerChatEvent event) {
        // This event can fire off the main server thread, so saveChat may run concurrently with
        // other repository calls.
        repository.saveChat(event.getPlayer().getUniqueId(), event.getMessage(), System.currentTimeMillis());
    }
}
