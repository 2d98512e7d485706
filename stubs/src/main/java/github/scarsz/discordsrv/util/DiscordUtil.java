// Stand-in for DiscordSRV's DiscordUtil: its bot connection.
package github.scarsz.discordsrv.util;

import github.scarsz.discordsrv.DiscordSRV;
import github.scarsz.discordsrv.dependencies.jda.api.JDA;

public class DiscordUtil {
    public static JDA getJda() {
        DiscordSRV plugin = DiscordSRV.getPlugin();
        // A new JDA on each call, unlike DiscordSRV, which returns its one bot connection.
        return plugin == null ? null : new JDA(plugin.getAccountLinkManager());
    }
}
