/*
 * Checks the HTTP helper against a local HttpServer, and the string, number and byte helpers with
 * fixed examples. The server lives for the whole class. The list of recorded Authorization headers
 * is shared, so the order of the requests in the credential test decides its indexes.
 */
package cl.cyravik.commons.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import cl.valrazo.sgw.main.service.SGWServer;

/**
 * Utils' text and number rules. Utils sizes its HTTP pool from SGWServer when it is first
 * touched, so the counts are set first, as SGWServer.configure does in the program.
 */
public class UtilsTest {
    private static HttpServer server;
    private static String url;
    private static final List<String> authorizations = new ArrayList<>();

    /** Also serves /auth, which notes each request's Authorization header, and /slow. */
    @BeforeClass
    public static void configure() throws Exception {
        SGWServer.SGW_MAXCONN = 1;
        SGWServer.SGW_DEFAULTCONN = 1;
        // Port 0 lets the system pick a free port; url is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/auth", ex -> {
            authorizations.add(ex.getRequestHeaders().getFirst("Authorization"));
            ex.sendResponseHeaders(200, -1);
            ex.close();
        });
        server.createContext("/slow", ex -> {
            try {
                // Takes longer than the 100 ms timeout used below, but finishes within the default
                // timeout, as the second call there shows.
                Thread.sleep(500);
            } catch (InterruptedException e) { }
            ex.sendResponseHeaders(200, -1);
            ex.close();
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @AfterClass
    public static void stop() {
        server.stop(0);
    }

    @Test
    public void credentialsGoWithTheirOwnRequestOnly() {
        // Only the first call passes a user and password; the second must arrive with no
        // Authorization header at all.
        assertEquals(200, Utils.executeHTTP("GET", url + "/auth", null, (byte[]) null, "u", "p").getStatusCode());
        assertEquals(200, Utils.executeHTTP("GET", url + "/auth").getStatusCode());
        assertEquals("Basic dTpw", authorizations.get(0));
        assertNull(authorizations.get(1));
    }

    @Test
    public void aTimeoutHoldsForItsOwnRequestOnly() {
        // A timed-out request reports status -1 instead of throwing, and the next call without a
        // timeout still gets 200.
        assertEquals(-1, Utils.executeHTTP("GET", url + "/slow", null, null, 100).getStatusCode());
        assertEquals(200, Utils.executeHTTP("GET", url + "/slow").getStatusCode());
    }

    @Test
    public void encodeXmlEscapesOnlyAmpersandAndAngles() {
        assertEquals("a&amp;b&lt;c&gt;\"'", Utils.encodeXml("a&b<c>\"'"));
        String plain = "plain";
        // A string with nothing to escape comes back as the same instance, and null stays null.
        assertSame(plain, Utils.encodeXml(plain));
        assertNull(Utils.encodeXml(null));
    }

    @Test
    public void getTagValueTakesTheFirstPairOrNull() {
        // Only the first matching pair counts. An empty element gives an empty string, and a
        // missing tag, an unclosed tag or null input give null.
        assertEquals("x", Utils.getTagValue("<a><b>x</b><b>y</b></a>", "b"));
        assertEquals("", Utils.getTagValue("<b></b>", "b"));
        assertNull(Utils.getTagValue("<a>x</a>", "b"));
        assertNull(Utils.getTagValue("<b>x", "b"));
        assertNull(Utils.getTagValue(null, "b"));
    }

    @Test
    public void formatMsisdnPadsShortAndDropsExtraLeadingDigits() {
        // Each x or X in the mask takes one digit. 1234 in the six slots of xx-xxxx is padded to
        // 001234, giving 00-1234, and the eleven digits of 56912345678 in nine slots lose the
        // leading 56.
        assertEquals("9 1234 5678", Utils.formatMsisdn("912345678", "x xxxx xxxx"));
        assertEquals("00-1234", Utils.formatMsisdn("1234", "xx-xxxx"));
        assertEquals("9 1234 5678", Utils.formatMsisdn("56912345678", "X xxxx xxxx"));
        assertNull(Utils.formatMsisdn(null, "xx"));
    }

    @Test
    public void msisdnIdReversesAndShiftsDigits() {
        // Fixed input and output pairs: each eleven-digit input yields nine digits, and the
        // six-digit one yields three.
        assertEquals("198765432", Utils.getMsisdnId("00012345678"));
        assertEquals("911111110", Utils.getMsisdnId("00090000000"));
        assertEquals("432", Utils.getMsisdnId("000123"));
    }

    @Test
    public void msgIdHoldsNineMsisdnDigitsAndACounter() {
        // Characters 8 to 16 hold nine digits of the number, zero-padded on the left when short
        // and the last nine when long. The last three are a counter that rises by one per call and
        // wraps from 999 to 100.
        String shortId = Utils.generateMsgId("1234567");
        String longId = Utils.generateMsgId("56912345678");
        assertEquals(23, shortId.length());
        assertEquals(23, longId.length());
        assertEquals("001234567", shortId.substring(8, 17));
        assertEquals("912345678", longId.substring(8, 17));
        int a = Integer.parseInt(shortId.substring(20));
        int b = Integer.parseInt(longId.substring(20));
        assertEquals(a == 999 ? 100 : a + 1, b);
    }

    @Test
    public void numberRules() {
        assertTrue(Utils.isNumber("0123"));
        assertFalse(Utils.isNumber(""));
        assertFalse(Utils.isNumber("12a"));
        assertFalse(Utils.isNumber(null));
        assertEquals(42, Utils.toInt("42"));
        assertEquals(0, Utils.toInt("4x"));
        assertEquals(0, Utils.toInt(null));
        // Each octet is padded to three digits: 127, 000, 000, 001.
        assertEquals("127000000001", Utils.getHostAddress12("127.0.0.1"));
    }

    @Test
    public void indexOfFindsBytesAndCountsAMatchRunningOffTheEnd() {
        byte[] data = "hello world".getBytes();
        assertEquals(6, Utils.indexOf(data, 0, "world"));
        assertEquals(-1, Utils.indexOf(data, 7, "world"));
        // A match that runs off the end counts: l and d match at 9 and 10, and the data ends
        // before X is compared, so 9 is returned.
        assertEquals(9, Utils.indexOf(data, 0, "ldX"));
        assertEquals(-1, Utils.indexOf(data, 0, "xyz"));
    }

    @Test
    public void randomUUIDIsVersion4() {
        UUID id = Utils.randomUUID();
        assertEquals(4, id.version());
        assertEquals(2, id.variant());
    }

    @Test
    public void appendTagWritesValueAsIsAndNullAsEmpty() {
        StringBuffer sb = new StringBuffer();
        // Values are written without escaping, and null gives an empty element.
        Utils.appendTag(sb, "a", "<b>");
        Utils.appendTag(sb, "c", null);
        assertEquals("<a><b></a><c></c>", sb.toString());
    }
}
