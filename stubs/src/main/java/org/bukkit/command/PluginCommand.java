// Stand-in for the Bukkit/Paper server API (called members only).
package org.bukkit.command;

import java.util.List;

public class PluginCommand extends Command {
    private CommandExecutor executor;
    private TabCompleter completer;

    /** Host-only: built from plugin.yml. */
    public PluginCommand(String name) {
        super(name);
    }

    public void setExecutor(CommandExecutor executor) {
        this.executor = executor;
    }

    public void setTabCompleter(TabCompleter completer) {
        this.completer = completer;
    }

    /** Host-only. */
    public void execute(CommandSender sender, String label, String[] args) {
        // Unlike Bukkit, skips the permission check and sends no usage message on false.
        executor.onCommand(sender, this, label, args);
    }

    /** Host-only. */
    public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
        List<String> list = completer == null ? null : completer.onTabComplete(sender, this, alias, args);
        return list == null ? List.of() : list;
    }
}
