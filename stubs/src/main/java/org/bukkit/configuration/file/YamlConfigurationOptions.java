// Stand-in for the Paper server API: options of a YamlConfiguration.
package org.bukkit.configuration.file;

public class YamlConfigurationOptions {
    String header;
    boolean copyDefaults;

    /** Comment written at the top of the file on save. */
    public YamlConfigurationOptions header(String value) {
        header = value;
        return this;
    }

    /** Whether save writes the defaults for keys not set. */
    public YamlConfigurationOptions copyDefaults(boolean value) {
        copyDefaults = value;
        return this;
    }
}
