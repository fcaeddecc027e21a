// Stand-in for Paper's API: the base of all events.
package org.bukkit.event;

/**
 * Lacks the abstract getHandlers that Bukkit's Event declares.
 */
public abstract class Event {}
