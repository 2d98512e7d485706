// Stand-in for DiscordSRV's bundled JDA: knows the users with a linked account.
package github.scarsz.discordsrv.dependencies.jda.api;

import github.scarsz.discordsrv.dependencies.jda.api.entities.User;
import github.scarsz.discordsrv.objects.managers.AccountLinkManager;

public class JDA {
    private final AccountLinkManager links;

    public JDA(AccountLinkManager links) {
        this.links = links;
    }

    /** The linked user with this id, or null. */
    public User getUserById(String id) {
        return links.links().keySet().stream().anyMatch(k -> String.valueOf(k).equals(id)) ? new User(id) : null;
    }
}
