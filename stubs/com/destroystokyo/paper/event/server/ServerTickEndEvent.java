// Stand-in for Paper's API: fired on the main thread as each tick ends.
package com.destroystokyo.paper.event.server;

import org.bukkit.event.Event;

public class ServerTickEndEvent extends Event {}
