/*
 * Wraps the loaded config.yml and answers each setting by looking up its dotted path on every
 * call, so nothing is cached here. Messages get their placeholders filled and are then turned into
 * Adventure components using &-style colour codes, and the two custom-value lists become
 * CustomValue records.
 */
package eu.miretor.hoshstats.main;

import eu.miretor.hoshstats.api.ExternalDashboardClient.CustomValue;

import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.configuration.file.FileConfiguration;

/**
 * Reads config.yml: the messages sent to players, the dashboard settings and the custom values.
 */
public class StatsConfig {
    /**
     * Reads & as the colour-code prefix, so "&aHi" becomes a green "Hi".
     */
    private static final LegacyComponentSerializer LEGACY = LegacyComponentSerializer.legacyAmpersand();

    private final FileConfiguration config;

    public StatsConfig(FileConfiguration config) {
        this.config = config;
    }

    public Component message(String key) {
        return message(key, Map.of());
    }

    /**
     * The text under messages.KEY with each {placeholder} filled in, then its &-codes applied.
     */
    public Component message(String key, Map<String, String> placeholders) {
        String text = config.getString("messages." + key);
        for (Map.Entry<String, String> placeholder : placeholders.entrySet()) {
            // Replacement is literal, so with player=Alice the text "Hi {player}" becomes "Hi
            // Alice", and a placeholder the text does not contain is simply skipped.
            text = text.replace("{" + placeholder.getKey() + "}", placeholder.getValue());
        }
        return LEGACY.deserialize(text);
    }

    public String dashboardClickText() {
        return config.getString("dashboard.click-text");
    }

    public String apiBaseUrl() {
        return config.getString("dashboard.api-base-url");
    }

    public String sharedKey() {
        return config.getString("dashboard.shared-key");
    }

    public String serverId() {
        return config.getString("dashboard.server-id");
    }

    public int heartbeatSeconds() {
        // Whole seconds; the plug-in multiplies this by 20 to get scheduler ticks, so 10 gives a
        // period of 200 ticks.
        return config.getInt("dashboard.heartbeat-seconds");
    }

    public List<CustomValue> customStatic() {
        return customValues("custom-values.static");
    }

    public List<CustomValue> customLive() {
        return customValues("custom-values.live");
    }

    private List<CustomValue> customValues(String path) {
        return config.getMapList(path).stream()
                .map(v -> new CustomValue(Objects.toString(v.get("label"), ""), Objects.toString(v.get("value"), ""), Objects.toString(v.get("mode"), "")))
                .toList();
    }
}
