// Stand-in for the Paper server API: legacy colour codes ("§" + code).
package org.bukkit;

public enum ChatColor {
    /**
     * Only five of Bukkit's colours exist here.
     */
    GOLD('6'), GREEN('a'), RED('c'), YELLOW('e'), WHITE('f');

    private final String code;

    ChatColor(char c) {
        code = "\u00a7" + c;
    }

    @Override
    public String toString() {
        return code;
    }
}
