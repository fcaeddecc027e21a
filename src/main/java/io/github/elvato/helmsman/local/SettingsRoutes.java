/*
 * Serves GET and PUT on a server's settings, both limited to the ADMIN role. PUT runs the request
 * body through Settings.normalize and hands the result to LocalSettings.save together with an
 * audit entry, then announces the change only if save reports one. Both routes answer with the
 * same page built by page(), which bundles the current settings, the installed plugins and an
 * IP-forwarding check read from the store.
 */
package io.github.elvato.helmsman.local;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import io.github.elvato.helmsman.auth.Role;
import io.github.elvato.helmsman.auth.Sessions;
import io.github.elvato.helmsman.compat.BanPlugins;
import io.github.elvato.helmsman.net.Protocol;
import io.github.elvato.helmsman.store.Store;
import io.github.elvato.helmsman.web.EventStream;
import io.github.elvato.helmsman.web.HttpError;
import io.github.elvato.helmsman.web.Request;
import io.github.elvato.helmsman.web.Router;
import io.github.elvato.helmsman.web.Web;
import io.github.elvato.helmsman.web.WebFeature;

import java.sql.SQLException;
import java.util.List;
import java.util.UUID;

/**
 * The server feature switches family. The current values come with the installed plugins, those among
 * them that keep their bans in their own database, and whether IP forwarding looks switched off.
 */
public final class SettingsRoutes implements WebFeature {

    private final LocalHub hub;
    private final Store store;
    private final LocalSettings settings;
    private final String serverId;
    /**
     * Assigned in register; put dereferences it, so routes must not be served before register has
     * run.
     */
    private EventStream events;

    public SettingsRoutes(LocalHub hub, Store store, LocalSettings settings, UUID serverId) {
        this.hub = hub;
        this.store = store;
        this.settings = settings;
        this.serverId = serverId.toString();
    }

    @Override
    public void register(Router router, Web web) {
        events = web.events();
        router.add("GET", "/api/servers/{server}/settings", Role.ADMIN, this::get);
        router.add("PUT", "/api/servers/{server}/settings", Role.ADMIN, this::put);
    }

    private void get(Request req) throws Exception {
        OverviewRoutes.checkServer(req, serverId);
        req.json(200, page());
    }

    private void put(Request req) throws Exception {
        OverviewRoutes.checkServer(req, serverId);
        JsonObject features;
        try {
            // Any invalid field maps to a single 422 "invalid_settings"; the path carried by
            // Invalid is not sent back to the client.
            features = Settings.normalize(req.json());
        } catch (Settings.Invalid e) {
            throw new HttpError(422, "invalid_settings");
        }

        Sessions.Session s = req.session();
        // A session without a player UUID is recorded under the actor id "console".
        String actorId = s.playerUuid() == null ? "console" : s.playerUuid();
        AuditLog.Entry by =
            new AuditLog.Entry(actorId, s.playerName(), req.clientIp(), "settings.update", null, new JsonObject(), null);
        // Only an actual change is announced.
        if (!settings.save(features, by).isEmpty()) {
            // The envelope has an empty body and goes to sessions at VIEWER level; it says only
            // that a new audit entry exists.
            events.publish(Role.VIEWER, Protocol.envelope("audit.new", new JsonObject()));
        }
        // Answers with the same body as GET, so the caller sees the stored values.
        req.json(200, page());
    }

    /**
     * Every call reads the installed plugins from the hub, keeps those that BanPlugins reports as
     * having their own database, and runs PlayerRecords.looksProxied in a store read with the
     * hub's clock. An SQLException from that read propagates to the route.
     */
    private JsonObject page() throws SQLException {
        List<String> installed = hub.plugins();
        JsonArray plugins = new JsonArray();
        installed.forEach(plugins::add);
        JsonArray separate = new JsonArray();
        BanPlugins.withOwnDatabase(installed).forEach(separate::add);
        JsonObject body = new JsonObject();
        body.add("features", settings.current());
        body.add("plugins", plugins);
        body.add("separate_bans", separate);
        boolean proxied = store.read(c -> PlayerRecords.looksProxied(c, hub.now()));
        body.addProperty("ip_forwarding_off", proxied);
        return body;
    }
}
