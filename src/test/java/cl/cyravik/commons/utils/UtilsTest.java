package cl.cyravik.commons.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.UUID;

import org.junit.BeforeClass;
import org.junit.Test;

import cl.valrazo.sgw.main.service.SGWServer;

/**
 * Utils' text and number rules. Utils sizes its HTTP pool from SGWServer when it is first
 * touched, so the counts are set first, as SGWServer.configure does in the program.
 */
public class UtilsTest {

    @BeforeClass
    public static void configure() {
        SGWServer.SGW_MAXCONN = 1;
        SGWServer.SGW_DEFAULTCONN = 1;
    }

    @Test
    public void encodeXmlEscapesOnlyAmpersandAndAngles() {
        assertEquals("a&amp;b&lt;c&gt;\"'", Utils.encodeXml("a&b<c>\"'"));
        String plain = "plain";
        assertSame(plain, Utils.encodeXml(plain));
        assertNull(Utils.encodeXml(null));
    }

    @Test
    public void getTagValueTakesTheFirstPairOrNull() {
        assertEquals("x", Utils.getTagValue("<a><b>x</b><b>y</b></a>", "b"));
        assertEquals("", Utils.getTagValue("<b></b>", "b"));
        assertNull(Utils.getTagValue("<a>x</a>", "b"));
        assertNull(Utils.getTagValue("<b>x", "b"));
        assertNull(Utils.getTagValue(null, "b"));
    }

    @Test
    public void formatMsisdnPadsShortAndDropsExtraLeadingDigits() {
        assertEquals("9 1234 5678", Utils.formatMsisdn("912345678", "x xxxx xxxx"));
        assertEquals("00-1234", Utils.formatMsisdn("1234", "xx-xxxx"));
        assertEquals("9 1234 5678", Utils.formatMsisdn("56912345678", "X xxxx xxxx"));
        assertNull(Utils.formatMsisdn(null, "xx"));
    }

    @Test
    public void msisdnIdReversesAndShiftsDigits() {
        assertEquals("198765432", Utils.getMsisdnId("00012345678"));
        assertEquals("911111110", Utils.getMsisdnId("00090000000"));
        assertEquals("432", Utils.getMsisdnId("000123"));
    }

    @Test
    public void msgIdHoldsNineMsisdnDigitsAndACounter() {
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
        assertEquals("127000000001", Utils.getHostAddress12("127.0.0.1"));
    }

    @Test
    public void indexOfFindsBytesAndCountsAMatchRunningOffTheEnd() {
        byte[] data = "hello world".getBytes();
        assertEquals(6, Utils.indexOf(data, 0, "world"));
        assertEquals(-1, Utils.indexOf(data, 7, "world"));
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
        Utils.appendTag(sb, "a", "<b>");
        Utils.appendTag(sb, "c", null);
        assertEquals("<a><b></a><c></c>", sb.toString());
    }
}
