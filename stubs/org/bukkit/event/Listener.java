// Stand-in for Paper's API: a class holding event handlers.
package org.bukkit.event;

public interface Listener {}
