package me.telteno.playtimemanager.Customizations;

import me.telteno.playtimemanager.Configuration;

/** The commands' messages, from the "commands" section of config.yml. */
public class CommandsConfiguration {

    private static final CommandsConfiguration INSTANCE = new CommandsConfiguration();

    public static CommandsConfiguration getInstance() {
        return INSTANCE;
    }

    /** The message under commands.&lt;key&gt;, or the key itself when it is not set. */
    public String getString(String key) {
        return Configuration.getInstance().getString("commands." + key, key);
    }
}
