// Stand-in for the DiscordSRV plugin: only its account links.
package github.scarsz.discordsrv;

import github.scarsz.discordsrv.objects.managers.AccountLinkManager;
import org.bukkit.plugin.java.JavaPlugin;

public class DiscordSRV extends JavaPlugin {
    private static DiscordSRV plugin;
    private AccountLinkManager links;

    public static DiscordSRV getPlugin() {
        return plugin;
    }

    public AccountLinkManager getAccountLinkManager() {
        return links;
    }

    @Override
    public void onEnable() {
        links = new AccountLinkManager(getDataFolder());
        plugin = this;
    }

    @Override
    public void onDisable() {
        if (plugin == this) {
            plugin = null;
        }
    }
}
