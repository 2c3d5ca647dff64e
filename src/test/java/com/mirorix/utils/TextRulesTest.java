/*
 * Checks the text helpers. Hashes are compared with published digests of "abc", and colour strings
 * are reordered from RGBA to ARGB. URLs are classified and Google Play links are converted between
 * market and web forms. Redirects are followed against a local HTTP server, and the JSON getters'
 * coercions and defaults are checked through an anonymous JSONParser.
 */
package com.mirorix.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TextRulesTest {

    @Test
    public void hashesMatchKnownDigests() {
        assertEquals("900150983cd24fb0d6963f7d28e17f72", HashHelper.MD5("abc"));
        assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", HashHelper.SHA1("abc"));
    }

    @Test
    public void colorMovesAlphaToFrontAndRejectsOtherShapes() {
        // The last byte pair, 80, is the alpha and moves to the front: "#FF000080" becomes
        // "#80FF0000". A 0x prefix is accepted the same way and gives a # result.
        assertEquals("#80FF0000", Color.rgbaToArgb("#FF000080"));
        assertEquals("#44112233", Color.rgbaToArgb("0x11223344"));
        // Six digits (no alpha) and non-hex digits must both throw; fail runs only if no exception
        // came, with the bad input as its message.
        for (String bad : new String[]{"#FF0000", "#GG000000"}) {
            try {
                Color.rgbaToArgb(bad);
                fail(bad);
            } catch (RuntimeException expected) {
            }
        }
    }

    @Test
    public void urlKindsAndGooglePlayForms() {
        assertTrue(UrlHelper.isWebUrl("https://example.com"));
        assertFalse(UrlHelper.isWebUrl("ftp://example.com"));
        assertFalse(UrlHelper.isWebUrl("example.com/path"));
        assertTrue(UrlHelper.isMarketUrl("market://details?id=a.b"));
        assertTrue(UrlHelper.isMarketUrl("https://play.google.com/store/apps/details?id=a.b"));
        assertFalse(UrlHelper.isMarketUrl("https://example.com/store"));

        // The two forms of a details link turn into the same market/web pair, whichever form is
        // given.
        String web = "http://play.google.com/store/apps/details?id=a.b";
        assertArrayEquals(new String[]{"market://details?id=a.b", web}, UrlHelper.GooglePlay.parseUrl("market://details?id=a.b"));
        assertArrayEquals(new String[]{"market://details?id=a.b", web}, UrlHelper.GooglePlay.parseUrl(web));
        assertArrayEquals(new String[]{"market://search?q=x", "http://play.google.com/store/search?q=x"},
                UrlHelper.GooglePlay.parseUrl("market://search?q=x"));
        // For a developer page, the web form comes back with https, while the details and search
        // forms above come back with http.
        assertArrayEquals(new String[]{"market://apps/dev?id=1", "https://play.google.com/store/apps/dev?id=1"},
                UrlHelper.GooglePlay.parseUrl("https://play.google.com/store/apps/dev?id=1"));
        // A matching path on a host other than Google Play gives null.
        assertNull(UrlHelper.GooglePlay.parseUrl("https://example.com/store/apps/details?id=a.b"));
    }

    @Test
    public void finalUrlResolvesRelativeRedirectsAndStopsOnLoops() throws Exception {
        // Port 0 lets the system pick a free port, which is read back for the base URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Status by path: /end answers 200, /cached answers 304, and every other path answers
            // 302. /loop points back to itself, and every other path gets the relative Location
            // "/end".
            int status = path.equals("/end") ? 200 : path.equals("/cached") ? 304 : 302;
            if (status == 302) {
                exchange.getResponseHeaders().set("Location", path.equals("/loop") ? base + "/loop" : "/end");
            }
            exchange.sendResponseHeaders(status, -1);
            exchange.close();
        });
        server.start();
        try {
            // /start redirects with a relative "/end", which must be resolved against the base to
            // give a full URL.
            assertEquals(base + "/end", UrlHelper.getFinalUrl(base + "/start"));
            // A 304 is not followed as a redirect, so the URL given comes back unchanged.
            assertEquals(base + "/cached", UrlHelper.getFinalUrl(base + "/cached"));
            // A redirect to itself ends the walk and returns the looping URL, not an endless
            // chain.
            assertEquals(base + "/loop", UrlHelper.getFinalUrl(base + "/loop"));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void jsonGettersCoerceOrFallBack() throws Exception {
        // parse is overridden only so that the abstract class can be created; the getters are used
        // without parsing any data.
        JSONParser p = new JSONParser() {
            @Override
            public boolean parse(String data) {
                return true;
            }
        };
        JSONObject o = new JSONObject("{\"n\":\"5\",\"d\":2.9,\"b\":true,\"s\":3,\"a\":[1,\"x\"]}");
        // The string "5" is coerced to the int 5, and the double 2.9 is cut down to 2.
        assertEquals(5, p.getInt(o, "n"));
        assertEquals(2, p.getInt(o, "d"));
        // A null object gives the default passed, 7.
        assertEquals(7, p.getInt(null, "n", 7));
        assertTrue(p.getBoolean(o, "b"));
        // getBoolean on the number 3 with default true returns true.
        assertTrue(p.getBoolean(o, "s", true));
        assertEquals("3", p.getString(o, "s"));
        assertEquals("", p.getString(o, "missing"));
        // "a" holds an array, so asking for an object gives null.
        assertNull(p.getJSONObject(o, "a"));
        JSONArray a = p.getJSONArray(o, "a");
        assertEquals(1, p.getInt(a, 0));
        assertEquals("x", p.getString(a, 1));
        // Index 5 is past the two-element array, so the default "z" comes back.
        assertEquals("z", p.getString(a, 5, "z"));
    }
}
