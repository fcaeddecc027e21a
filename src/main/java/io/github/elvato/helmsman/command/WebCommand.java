package io.github.elvato.helmsman.command;

import io.github.elvato.helmsman.auth.Grant;
import io.github.elvato.helmsman.auth.Role;
import io.github.elvato.helmsman.text.Lang;
import io.github.elvato.helmsman.web.Web;

import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.Executor;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextDecoration;

/**
 * The dashboard side of {@code /helmsman}: {@code login} hands out a
 * short-lived sign-in link for the asker's own grant, {@code web} shows
 * where the dashboard listens and {@code web revoke} ends sessions.
 *
 * <p>The asker's rank is resolved from the {@code helmsman.web.<role>}
 * permission nodes.
 */
public final class WebCommand {

    /** Grant name used for console sign-ins. */
    static final String CONSOLE_NAME = "Console";

    /** Highest first: a sender holding several nodes gets the top grant. */
    private static final List<Role> HIGHEST_FIRST = List.of(Role.OWNER, Role.ADMIN, Role.MODERATOR, Role.VIEWER);

    private final Web web;
    private final String publicUrl;
    private final Executor mainThread;
    private final Executor background;

    public WebCommand(final Web web, final String publicUrl, final Executor mainThread, final Executor background) {
        this.web = web;
        this.publicUrl = publicUrl;
        this.mainThread = mainThread;
        this.background = background;
    }

    /** Whether a first argument selects the dashboard side (else /helmsman serves punishments). */
    public static boolean handles(final String sub) {
        return sub.equalsIgnoreCase("login") || sub.equalsIgnoreCase("web");
    }

    /** Runs on the server's main thread. */
    public void execute(final Asker asker, final String[] args) {
        final String sub = args[0].toLowerCase(Locale.ROOT);
        if (sub.equals("login") && args.length == 1) {
            login(asker);
        } else if (sub.equals("web") && args.length == 1) {
            status(asker);
        } else if (sub.equals("web") && args.length == 3 && args[1].equalsIgnoreCase("revoke")) {
            revoke(asker, args[2]);
        } else {
            asker.tell(Component.text(Lang.t("web.usage"), NamedTextColor.GRAY));
        }
    }

    /** The rank the asker's permissions grant, or null: no player grants without a uuid. */
    static Role role(final Asker asker) {
        // The console always signs in as owner, without any permission check.
        if (asker.isConsole()) return Role.OWNER;
        // Senders that are neither players nor the console get no role.
        if (asker.playerId() == null) return null;
        for (final Role role : HIGHEST_FIRST) {
            // The first node found wins, so a holder of several nodes gets the highest.
            if (asker.hasPermission("helmsman.web." + role.wire())) return role;
        }
        return null;
    }

    private void login(final Asker asker) {
        if (asker.playerId() == null && !asker.isConsole()) {
            asker.tell(Component.text(Lang.t("cmd.players_console_only"), NamedTextColor.RED));
            return;
        }
        final Role role = role(asker);
        if (role == null) {
            asker.tell(Component.text(Lang.t("web.no_access"), NamedTextColor.RED));
            return;
        }
        // The console grant carries no player id.
        final var grant = asker.isConsole()
                ? new Grant(null, CONSOLE_NAME, role)
                : new Grant(asker.playerId().toString(), asker.playerName(), role);
        // The token is created before the address is known, so it is issued even when no full link
        // can be built.
        final String token = web.links().create(grant);

        final String base = address(publicUrl, asker.joinedHost(), web.port(), web.https());
        // The console always gets the text link, with a port-only form when no address is known.
        if (asker.isConsole()) {
            asker.tell(Component.text(consoleLink(base, web.port(), token)));
            return;
        }
        if (base == null) {
            // Without an address, the player gets only the path and port to complete themselves.
            asker.tell(Component.text(
                    Lang.t("web.no_address", "/login#" + token, web.port()),
                    NamedTextColor.YELLOW));
            return;
        }
        // The token sits in the URL fragment, which browsers do not send to the server in the
        // request.
        final String url = base + "/login#" + token;
        asker.tell(Component.text(Lang.t("web.link"), NamedTextColor.GREEN)
                .decorate(TextDecoration.UNDERLINED)
                .clickEvent(ClickEvent.openUrl(url))
                .append(Component.text(Lang.t("web.link_note"), NamedTextColor.GRAY)
                        .decoration(TextDecoration.UNDERLINED, false)));
    }

    /**
     * Reports where the dashboard can be reached, and warns when that
     * address is not encrypted.
     */
    private void status(final Asker asker) {
        // isAdmin has already told the asker why when it returns false.
        if (!isAdmin(asker)) return;
        final String base = address(publicUrl, asker.joinedHost(), web.port(), web.https());
        asker.tell(Component.text(
                Lang.t("web.status", base == null ? Lang.t("web.port_only", web.port()) : base),
                NamedTextColor.GRAY));
        // With an address, encryption is judged from its scheme, so an http: public-url warns even
        // when the dashboard serves https.
        if (base == null ? !web.https() : base.startsWith("http:")) {
            asker.tell(Component.text(Lang.t("web.not_encrypted"), NamedTextColor.YELLOW));
        }
    }

    /**
     * Ends the dashboard sessions under the given name. The work runs off
     * the main thread; the reply goes back there.
     */
    private void revoke(final Asker asker, final String name) {
        if (!isAdmin(asker)) return;
        // revokeNamed runs on the background executor; its result or failure is sent back on the
        // main thread.
        background.execute(() -> {
            Component result;
            try {
                result = Component.text(
                        Lang.t("web.revoked", name, web.revokeNamed(name)),
                        NamedTextColor.GREEN);
            } catch (final RuntimeException e) { // a failure is reported to the asker instead of thrown
                result = Component.text(Lang.t("web.revoke_failed", name), NamedTextColor.RED);
            }
            // The reply is copied to a final local so the lambda can capture it.
            final Component told = result;
            mainThread.execute(() -> asker.tell(told));
        });
    }

    private static boolean isAdmin(final Asker asker) {
        final Role role = role(asker);
        // Owner passes too when it ranks at least as high as admin under atLeast.
        if (role != null && role.atLeast(Role.ADMIN)) return true;
        asker.tell(Component.text(Lang.t("web.admin_only"), NamedTextColor.RED));
        return false;
    }

    /**
     * The dashboard address the sender would reach: the configured
     * public-url verbatim when set, otherwise scheme and the address they
     * joined through (with the default port left out), otherwise null.
     */
    static String address(final String publicUrl, final String joinedHost, final int port, final boolean https) {
        // A configured public-url wins and is used exactly as written, including its scheme and
        // port.
        if (publicUrl != null) return publicUrl;
        if (joinedHost == null || joinedHost.isBlank()) return null;
        // Anything after the first NUL character is dropped and a trailing dot is removed, e.g.
        // "play.example.net." becomes "play.example.net".
        String host = joinedHost.split("\0", 2)[0].trim().replaceAll("\\.$", "");
        // IPv6 literals need brackets in a URL, e.g. "::1" becomes "[::1]".
        if (host.contains(":")) host = "[" + host + "]";
        final boolean defaultPort = https ? port == 443 : port == 80;
        return (https ? "https://" : "http://") + host + (defaultPort ? "" : ":" + port);
    }

    /** The console variant: plain text without a click event. */
    static String consoleLink(final String base, final int port, final String token) {
        return base != null
                ? "Dashboard sign-in link for the owner (works once, for 5 minutes; do not share it): "
                + base + "/login#" + token
                : "Dashboard sign-in link for the owner (works once, for 5 minutes; do not share it): "
                + "http://<this server's address>:" + port + "/login#" + token
                + "  Set web.public-url in config.yml to get a complete link.";
    }

    /** What a check on the server says about the sender. */
    public interface Asker {
        /** Replies with a rendered message. */
        void tell(Component message);

        /** The calling player's uuid, null for the console or plugin sources. */
        UUID playerId();

        /** The calling player's name, null for the console or plugin sources. */
        String playerName();

        boolean isConsole();

        boolean hasPermission(String permission);

        /** The host as the sender joined, null when unknown or not a player. */
        String joinedHost();
    }
}
