package io.github.elvato.helmsman.auth;

/**
 * An admitted member on its way to becoming a web session. {@code playerUuid} is null only for console.
 */
public record Grant(String playerUuid, String playerName, Role role) {}
