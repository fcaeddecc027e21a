/*
 * Validates the mute, unmute and warn POSTs for one player and hands them to
 * LocalPunishments.apply. Each request checks the server segment, parses the player UUID, reads
 * the reason and, for mutes only, the duration, then builds the actor from the session. Validation
 * failures answer 422; an error string returned by apply becomes 422 for "reason_required" and 409
 * otherwise, and success answers 204.
 */
package io.github.elvato.helmsman.local;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import io.github.elvato.helmsman.auth.Role;
import io.github.elvato.helmsman.auth.Sessions;
import io.github.elvato.helmsman.web.HttpError;
import io.github.elvato.helmsman.web.Request;
import io.github.elvato.helmsman.web.Router;
import io.github.elvato.helmsman.web.Web;
import io.github.elvato.helmsman.web.WebFeature;

import java.io.IOException;
import java.util.UUID;
import java.util.function.Function;

/** Web endpoints for mute, unmute and warn. The write goes through
 *  {@link LocalPunishments#apply}; these endpoints add only the web actor
 *  shape and the request validation. */
public final class PunishRoutes implements WebFeature {

    /**
     * Resolves the target's name, passed to apply next to the UUID.
     */
    private final Function<UUID, String> names; // player name lookup
    private final LocalPunishments punishments;
    /**
     * Kept as a string for comparison with the {server} path segment.
     */
    private final String serverId;

    public PunishRoutes(Function<UUID, String> names, LocalPunishments punishments,
                        UUID serverId) {
        this.names = names;
        this.punishments = punishments;
        this.serverId = serverId.toString();
    }

    @Override
    public void register(Router router, Web web) {
        // All three actions share one handler, told apart by the action string.
        router.add("POST", "/api/servers/{server}/players/{player}/mute", Role.MODERATOR,
                req -> punish(req, "mute"));
        router.add("POST", "/api/servers/{server}/players/{player}/unmute", Role.MODERATOR,
                req -> punish(req, "unmute"));
        router.add("POST", "/api/servers/{server}/players/{player}/warn", Role.MODERATOR,
                req -> punish(req, "warn"));
    }

    /** Shared body for the three punishment POSTs. duration_minutes applies to
     *  mutes only; omitted leaves it null. A console session has no UUID, so the
     *  actor id falls back to the literal "console". */
    private void punish(Request req, String action) throws IOException {
        OverviewRoutes.checkServer(req, serverId);
        UUID target;
        try {
            // A malformed player UUID answers 422 before the body is read.
            target = UUID.fromString(req.param("player"));
        } catch (IllegalArgumentException e) {
            throw new HttpError(422, "invalid_request");
        }
        JsonObject body = req.json();
        // Unmute never reads a reason; warn requires one, while mute accepts a missing one as
        // empty.
        String reason = "unmute".equals(action) ? "" : reason(body.get("reason"),
                "warn".equals(action));
        // Stays null for warn, unmute and a mute without duration_minutes.
        Integer minutes = null;
        try {
            if ("mute".equals(action)) minutes = minutes(body.get("duration_minutes"),
                    LocalPunishments.MAX_MUTE_MINUTES);
        } catch (IllegalArgumentException e) {
            throw new HttpError(422, "invalid_request");
        }

        Sessions.Session s = req.session();
        LocalPunishments.Actor actor = new LocalPunishments.Actor(
                s.playerUuid() == null ? "console" : s.playerUuid(), s.playerName(), req.clientIp());
        // The reason is stripped only here, after validation, so a warn reason of only spaces
        // passes reason() and reaches apply as an empty string.
        String error = punishments.apply(action, target, names.apply(target), reason.strip(),
                minutes, actor, false);
        if (error != null) {
            // "reason_required" answers 422; every other error string answers 409.
            throw new HttpError("reason_required".equals(error) ? 422 : 409, error);
        }
        req.noContent();
    }

    private static String reason(JsonElement value, boolean required) {
        // Any present, non-null value must be a string of at most 256 code points; numbers,
        // objects and longer strings answer 422.
        if (value != null && !value.isJsonNull()
                && !(value instanceof JsonPrimitive p
                && p.isString() && p.getAsString().codePointCount(0, p.getAsString().length())
                <= 256)) {
            throw new HttpError(422, "invalid_request");
        }
        if (value == null || value.isJsonNull()) {
            if (required) throw new HttpError(422, "invalid_request");
            return "";
        }
        String r = value.getAsString();
        // The length check runs on the unstripped text, so one space counts as present.
        if (required && r.codePointCount(0, r.length()) < 1) {
            throw new HttpError(422, "invalid_request");
        }
        return r;
    }

    /** Strict whole-number parse in [1, max]; null = field absent. */
    static Integer minutes(JsonElement value, int max) {
        // Absent or JSON null means no duration was given.
        if (value == null || value.isJsonNull()) return null;
        if (value instanceof JsonPrimitive p && p.isNumber()) {
            double d = p.getAsDouble();
            // A whole number in range passes: 30.0 gives 30, while 2.5, 0 and max + 1 fall through
            // to the exception.
            if (d == Math.rint(d) && d >= 1 && d <= max) return (int) d;
        }
        throw new IllegalArgumentException("minutes");
    }

}
