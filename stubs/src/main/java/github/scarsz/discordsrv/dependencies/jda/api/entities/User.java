// Stand-in for DiscordSRV's bundled JDA: a Discord user.
package github.scarsz.discordsrv.dependencies.jda.api.entities;

public class User {
    private final String id;

    public User(String id) {
        this.id = id;
    }

    public String getAsMention() {
        return "<@" + id + ">";
    }
}
