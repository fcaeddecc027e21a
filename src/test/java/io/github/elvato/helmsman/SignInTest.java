package io.github.elvato.helmsman;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.gson.JsonObject;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SignInTest {

    @Test
    void consoleLinkSignsInTheOwnerOnce(@TempDir Path dir) throws Exception {
        try (Running run = Running.start(dir)) {
            String link = run.console("helmsman login");
            JsonObject me = run.signIn(link).get("/api/auth/me").getAsJsonObject();
            assertEquals("owner", me.get("role").getAsString());
            assertEquals("Console", me.get("name").getAsString());
        }
    }
}
