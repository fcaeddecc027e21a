// Stand-in for Paper's API: a player's connection.
package io.papermc.paper.connection;

public interface PlayerConnection {}
