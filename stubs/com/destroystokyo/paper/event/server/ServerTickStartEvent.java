// Stand-in for Paper's API: fired on the main thread as each tick starts.
package com.destroystokyo.paper.event.server;

import org.bukkit.event.Event;

public class ServerTickStartEvent extends Event {}
