/*
 * Gives a command sender a clickable link to a player's dashboard page. onCommand checks
 * permission, the argument and dashboard availability in that order. It then resolves the name to
 * a player who has played before, calls the render function, and sends two messages plus a
 * clickable component. Every branch returns true, so the server never shows the command's usage
 * text. Tab completion offers up to 20 known player names that start with the typed text, ignoring
 * case.
 */
package eu.miretor.hoshstats.command;

import eu.miretor.hoshstats.main.StatsConfig;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.event.HoverEvent;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;

public class StatsCommand implements CommandExecutor, TabCompleter {
    /**
     * Parses config text that uses &-style colour codes into Adventure components.
     */
    private static final LegacyComponentSerializer LEGACY = LegacyComponentSerializer.legacyAmpersand();

    private final StatsConfig config;
    /**
     * Maps a player UUID to a page URL. A null or blank result is reported as the dashboard being
     * offline.
     */
    private final Function<UUID, String> renderPageAction;
    private final Supplier<Boolean> apiOnlineSupplier;

    public StatsCommand(StatsConfig config, Function<UUID, String> renderPageAction, Supplier<Boolean> apiOnlineSupplier) {
        this.config = config;
        this.renderPageAction = renderPageAction;
        this.apiOnlineSupplier = apiOnlineSupplier;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!sender.hasPermission("hoshstats.view")) {
            sender.sendMessage(config.message("no-permission"));
            return true;
        }
        if (args.length < 1) {
            // A missing argument reuses the not-found message, with "?" as the name.
            sender.sendMessage(config.message("player-not-found", Map.of("name", "?")));
            return true;
        }
        // Checked before the name lookup, so an offline dashboard wins even for unknown names.
        if (!apiOnlineSupplier.get()) {
            sender.sendMessage(config.message("dashboard-offline"));
            return true;
        }

        // This lookup returns an object, carrying the typed name, even for unknown names. The
        // target counts as found only with earlier play.
        OfflinePlayer player = Bukkit.getOfflinePlayer(args[0]);
        if (player.getUniqueId() == null || !player.hasPlayedBefore()) {
            sender.sendMessage(config.message("player-not-found", Map.of("name", args[0])));
            return true;
        }

        String pageUrl = renderPageAction.apply(player.getUniqueId());
        if (pageUrl == null || pageUrl.isBlank()) {
            sender.sendMessage(config.message("dashboard-offline"));
            return true;
        }

        // Falls back to the typed argument when the stored name is null.
        sender.sendMessage(config.message("dashboard-link", Map.of("name", player.getName() == null ? args[0] : player.getName())));
        sender.sendMessage(config.message("dashboard-link-note"));
        // The click text uses &-codes, and hovering shows the URL in yellow.
        TextComponent linkComponent = LEGACY.deserialize(config.dashboardClickText())
                .clickEvent(ClickEvent.openUrl(pageUrl))
                .hoverEvent(HoverEvent.showText(Component.text(pageUrl, NamedTextColor.YELLOW)));
        sender.sendMessage(linkComponent);
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // Only the first argument is completed; later positions get an empty list.
        if (args.length != 1) {
            return Collections.emptyList();
        }
        // Both sides are lowercased, so "Ab" matches "abby" and "ABEL".
        String prefix = args[0].toLowerCase();
        return Arrays.stream(Bukkit.getOfflinePlayers())
                .map(OfflinePlayer::getName)
                .filter(n -> n != null && n.toLowerCase().startsWith(prefix))
                .limit(20)
                .collect(Collectors.toList());
    }
}
