// Stand-in for the Bukkit/Paper server API (called members only).
package org.bukkit.event;

public abstract class Event {
}
