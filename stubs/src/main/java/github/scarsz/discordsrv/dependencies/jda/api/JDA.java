// Stand-in for DiscordSRV's bundled JDA: knows the users with a linked account that its bot has
// cached. The system property discordsrv.cached-users lists those ids (comma-separated); unset,
// every linked user is cached.
package github.scarsz.discordsrv.dependencies.jda.api;

import java.util.List;

import github.scarsz.discordsrv.dependencies.jda.api.entities.User;
import github.scarsz.discordsrv.objects.managers.AccountLinkManager;

public class JDA {
    private final AccountLinkManager links;

    public JDA(AccountLinkManager links) {
        this.links = links;
    }

    /** The linked and cached user with this id, or null. */
    public User getUserById(String id) {
        String cached = System.getProperty("discordsrv.cached-users");
        if (cached != null && !List.of(cached.split(",")).contains(id)) {
            return null;
        }
        return links.links().keySet().stream().anyMatch(k -> String.valueOf(k).equals(id)) ? new User(id) : null;
    }
}
