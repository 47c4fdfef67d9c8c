// Stand-in for Paper's org.bukkit.plugin.Plugin; HoshStats only passes itself as one.
package org.bukkit.plugin;

public interface Plugin {
}
