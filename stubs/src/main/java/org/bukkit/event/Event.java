// Stand-in for the Paper server API: base of all events.
package org.bukkit.event;

public abstract class Event {
}
