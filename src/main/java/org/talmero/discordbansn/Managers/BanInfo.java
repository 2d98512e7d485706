package org.talmero.discordbansn.Managers;

/**
 * A ban or mute as read from the database: its reason, the admin who gave it and the time left,
 * already formatted for messages.
 */
public class BanInfo {
    private final String reason;
    private final String admin;
    /**
     * This is kept as display text rather than a number, so callers insert it into messages
     * unchanged.
     */
    private final String timeLeft;

    public BanInfo(String reason, String admin, String timeLeft) {
        this.reason = reason;
        this.admin = admin;
        this.timeLeft = timeLeft;
    }

    public String getReason() {
        return reason;
    }

    public String getAdmin() {
        return admin;
    }

    public String getTimeLeft() {
        return timeLeft;
    }
}
