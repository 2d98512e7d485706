// Stand-in for DiscordSRV's account links: linkedaccounts.json, Discord user id to Minecraft UUID.
package github.scarsz.discordsrv.objects.managers;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.util.Map;
import java.util.UUID;

import org.yaml.snakeyaml.Yaml;

public class AccountLinkManager {
    private final File file;

    public AccountLinkManager(File dataFolder) {
        file = new File(dataFolder, "linkedaccounts.json");
    }

    /** The links as they are in the file now (JSON read as YAML); empty without the file. */
    public Map<?, ?> links() {
        try (Reader r = Files.newBufferedReader(file.toPath())) {
            Map<?, ?> m = new Yaml().load(r);
            return m == null ? Map.of() : m;
        } catch (IOException e) {
            return Map.of();
        }
    }

    /** The Discord id linked to the player, or null. */
    public String getDiscordId(UUID uuid) {
        for (Map.Entry<?, ?> e : links().entrySet()) {
            if (uuid.toString().equalsIgnoreCase(String.valueOf(e.getValue()))) {
                return String.valueOf(e.getKey());
            }
        }
        return null;
    }
}
