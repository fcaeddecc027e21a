/*
 * Checks the dashboard staff list at /members, the rules for removing members, and the
 * staff-activity report. staff joins a player with one helmsman.web node, takes the last message
 * after /hm login and signs in, which gives one Session per role. Removals are tried across ranks.
 * Each is confirmed by the removed member's session turning 401 and by member.remove audit rows
 * read through SettingsSwitchTest.query.
 */
package io.github.elvato.helmsman;

import static io.github.elvato.helmsman.SettingsSwitchTest.query;
import static io.github.elvato.helmsman.SettingsSwitchTest.serverId;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInPlayer;

class StaffTest {

    /** A player with the given web node joins, types /hm login and signs in through the link. */
    private static Running.Session staff(Running run, String name, String role) throws Exception {
        StandInPlayer p = run.server.join(name, "127.0.0.1", false, "helmsman.web." + role);
        run.server.playerCommand(name, "/hm login");
        // await waits until a message has arrived, and the last one received is taken as the login
        // link.
        return run.signIn(Running.await(() -> p.received().isEmpty() ? null : p.received().getLast()));
    }

    @Test
    void membersAreListedRemovedByHigherRanksAndTheirActivityCounted(@TempDir Path dir) throws Exception {
        try (Running run = Running.start(dir)) {
            Running.Session owner = run.owner();
            String server = "/api/servers/" + serverId(owner);
            Running.Session ada = staff(run, "Ada", "admin");
            Running.Session adi = staff(run, "Adi", "admin");
            Running.Session max = staff(run, "Max", "moderator");
            String adiId = run.server.player("Adi").getUniqueId().toString();
            String maxId = run.server.player("Max").getUniqueId().toString();

            // A moderator may read the member list; the owner's grant is listed as Console, first.
            JsonArray members = max.get(server + "/members").getAsJsonObject().getAsJsonArray("members");
            assertEquals(List.of("Console owner", "Ada admin", "Adi admin", "Max moderator"), names(members));

            // Only a strictly higher role removes a member; an unknown one is 404 before that.
            assertEquals(403, max.send("DELETE", server + "/members/" + adiId, null).statusCode());
            // Equal rank, admin against admin, is refused.
            assertEquals(403, ada.send("DELETE", server + "/members/" + adiId, null).statusCode());
            // console is the owner's member id; it exists, so the answer is 403 rather than 404.
            assertEquals(403, ada.send("DELETE", server + "/members/console", null).statusCode());
            assertEquals(404, ada.send("DELETE", server + "/members/nobody", null).statusCode());
            // An admin removes a moderator, which ends the moderator's session at once.
            assertEquals(204, ada.send("DELETE", server + "/members/" + maxId, null).statusCode());
            assertEquals(401, max.send("GET", "/api/auth/me", null).statusCode());
            // The owner outranks an admin and may remove one.
            assertEquals(204, owner.send("DELETE", server + "/members/" + adiId, null).statusCode());
            assertEquals(401, adi.send("GET", "/api/auth/me", null).statusCode());
            assertEquals(List.of("Console owner", "Ada admin"),
                    names(owner.get(server + "/members").getAsJsonObject().getAsJsonArray("members")));
            // Each member.remove row records the remover as actor_name and the removed member's
            // role in params.
            assertEquals(List.of("Ada moderator", "Console admin"), query(dir,
                    "SELECT actor_name || ' ' || json_extract(params, '$.role') FROM audit_logs WHERE action = 'member.remove' ORDER BY id"));

            String bea = run.server.join("Bea", "127.0.0.1", false).getUniqueId().toString();
            // A single warning from Ada should appear under warn in the activity report.
            ada.json(204, "POST", server + "/players/" + bea + "/warn", "{\"reason\":\"be nice\"}");
            JsonObject report = ada.get(server + "/staff-activity?days=1").getAsJsonObject();
            // Ada's row is the second entry in the report's members.
            JsonObject adaRow = report.getAsJsonArray("members").get(1).getAsJsonObject();
            assertEquals("Ada", adaRow.get("name").getAsString());
            // actions lists kick, ban, mute and warn, with 0 for kinds that were not used.
            assertEquals("{\"kick\":0,\"ban\":0,\"mute\":0,\"warn\":1}", adaRow.get("actions").toString());
            // days=91 is out of range and answers 422, while days=1 above is accepted.
            assertEquals(422, ada.send("GET", server + "/staff-activity?days=91", null).statusCode());
            // A viewer is refused the report with 403.
            assertEquals(403, staff(run, "Vic", "viewer").send("GET", server + "/staff-activity", null).statusCode());
        }
    }

    /**
     * Flattens members into name and role strings for list comparison.
     */
    private static List<String> names(JsonArray members) {
        List<String> out = new ArrayList<>();
        members.forEach(m -> out.add(m.getAsJsonObject().get("name").getAsString() + " " + m.getAsJsonObject().get("role").getAsString()));
        return out;
    }
}
