// Stand-in for the Paper server API: a plugin's plugin.yml (name, version, main, commands).
package org.bukkit.plugin;

import java.io.InputStream;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

public final class PluginDescriptionFile {
    private final String name;
    private final String version;
    private final String main;
    private final Map<String, Map<String, Object>> commands;

    @SuppressWarnings("unchecked")
    public PluginDescriptionFile(InputStream in) {
        Map<String, Object> y = new Yaml().load(in);
        // A missing name, version or main becomes the string "null" here, unlike Bukkit, which
        // throws InvalidDescriptionException.
        name = String.valueOf(y.get("name"));
        version = String.valueOf(y.get("version"));
        main = String.valueOf(y.get("main"));
        Map<String, Map<String, Object>> c = (Map<String, Map<String, Object>>) y.get("commands");
        commands = c == null ? Map.of() : c;
    }

    public PluginDescriptionFile(String name, String version, String main) {
        this.name = name;
        this.version = version;
        this.main = main;
        this.commands = Map.of();
    }

    public String getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }

    public String getMain() {
        return main;
    }

    /** Command name to its properties (usage, ...); a property map may be null. */
    public Map<String, Map<String, Object>> getCommands() {
        return commands;
    }
}
