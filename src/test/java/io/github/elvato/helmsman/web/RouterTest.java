/*
 * Checks that Router matches a method and a whole path of literal segments and {name} parameters,
 * and returns the parameters decoded. It also checks that a path known only under another method
 * (wrongMethod, for a 405) is told apart from no match at all.
 */
package io.github.elvato.helmsman.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.Test;

class RouterTest {

    @Test
    void matchesWholePathsByMethodAndDecodesParameters() {
        Router.Handler first = req -> {};
        Router.Handler second = req -> {};
        Router router = new Router();
        router.add("POST", "/api/auth/login", null, first);
        router.add("GET", "/api/servers/{server}/players/{player}", null, first);
        // This registers the same method and pattern again; the assertSame on first shows that the
        // earlier registration wins.
        router.add("GET", "/api/servers/{server}/players/{player}", null, second);
        Router.Lookup found = router.find("GET", "/api/servers/s%201/players/a+b%2Fc");
        assertSame(first, found.route().handler());
        // Segments are split before they are decoded, so %2F stays inside the player value, and +
        // is kept rather than turned into a space.
        assertEquals(Map.of("server", "s 1", "player", "a+b/c"), found.params());
        // A segment more or less, an empty parameter or a malformed escape: no match, and no 405.
        for (String path : new String[] {"/api/servers/s/players", "/api/servers/s/players/p/", "/api/servers//players/p",
            "/api/servers/%zz/players/p", "/api/auth/nothing"}) {
            assertNull(router.find("GET", path).route(), path);
            assertFalse(router.find("GET", path).wrongMethod(), path);
        }
        assertNull(router.find("GET", "/api/auth/login").route());
        // The path exists for POST only, so GET finds no route but reports a wrong method.
        assertTrue(router.find("GET", "/api/auth/login").wrongMethod());
    }
}
