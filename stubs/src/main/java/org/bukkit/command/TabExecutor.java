// Stand-in for the Bukkit/Paper server API (called members only).
package org.bukkit.command;

public interface TabExecutor extends CommandExecutor, TabCompleter {
}
