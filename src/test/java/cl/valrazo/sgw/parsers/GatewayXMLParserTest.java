/*
 * Feeds XML strings through GatewayXMLParser and checks the ParsedRequest it builds, the
 * SAXException it throws on bad input, and that ParsedRequest.toXML writes XML the parser reads
 * back into the same values.
 */
package cl.valrazo.sgw.parsers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.BeforeClass;
import org.junit.Test;
import org.xml.sax.SAXException;

import cl.valrazo.sgw.entities.requests.ParsedRequest;
import cl.valrazo.sgw.main.service.SGWServer;

public class GatewayXMLParserTest {

    @BeforeClass
    public static void configure() {
        // ParsedRequest.toXML goes through Utils, which sizes its HTTP pool from these.
        SGWServer.SGW_MAXCONN = 1;
        SGWServer.SGW_DEFAULTCONN = 1;
    }

    private static ParsedRequest parse(String xml) throws Exception {
        return new GatewayXMLParser().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * Passes only when parsing throws a SAXException; fail throws an AssertionError, which is not
     * an Exception, so a parse that returns is not swallowed by the catch.
     */
    private static void assertFails(String xml) {
        try {
            parse(xml);
            fail(xml);
        } catch (Exception e) {
            assertTrue(e.toString(), e instanceof SAXException);
        }
    }

    @Test
    public void failsWithoutMessageElementOrOnBadXml() throws Exception {
        try {
            // Well-formed XML whose root is not message gives this exact message; broken, empty or
            // non-XML input must give a SAXException as well.
            parse("<other><to>1</to></other>");
            fail();
        } catch (SAXException e) {
            assertEquals("Tag message no encontrado", e.getMessage());
        }
        assertFails("<message><to>1</message>");
        assertFails("");
        assertFails("not xml");
    }

    @Test
    public void externalEntitiesAreNotRead() throws Exception {
        // The DOCTYPE declares an entity that points at a local file; the to field must come out
        // empty, so the parser neither reads the file nor fails on the declaration.
        assertEquals("", parse("<!DOCTYPE message [<!ENTITY x SYSTEM \"file:///etc/hostname\">]><message><to>&x;</to></message>").getTo());
    }

    @Test
    public void readsEachFieldWholeAndEmptyFieldsEmpty() throws Exception {
        // The spaces around u1 are trimmed, the empty to element gives an empty string rather than
        // null, and entity references in text are decoded.
        ParsedRequest r = parse("<message>\n <user> u1 </user><service>s</service><passwd>p</passwd><from>100</from>"
                + "<to></to><text>a &amp; b &lt;c&gt;</text></message>");
        assertEquals("u1", r.getUser());
        assertEquals("s", r.getService());
        // The password is checked through toXML's output.
        assertTrue(r.toXML(), r.toXML().contains("<passwd>p</passwd>"));
        assertEquals("100", r.getFrom());
        assertEquals("", r.getTo());
        assertEquals("a & b <c>", r.getText());
    }

    @Test
    public void toXMLIsReadBackWithItsValuesEscaped() throws Exception {
        ParsedRequest r = new ParsedRequest();
        r.setUser("u&1");
        r.setService("s");
        r.setPassword("<p>");
        r.setFrom("100");
        r.setTo("56911111111");
        r.setText("hola & chao");
        String xml = r.toXML();
        // toXML escapes &, < and > in each value and writes the elements in a fixed order: user,
        // service, passwd, from, to, text.
        assertEquals("<?xml version='1.0'?><message><user>u&amp;1</user><service>s</service><passwd>&lt;p&gt;</passwd>"
                + "<from>100</from><to>56911111111</to><text>hola &amp; chao</text></message>", xml);
        ParsedRequest back = parse(xml);
        assertEquals("u&1", back.getUser());
        // Writing the parsed result again gives the same string, so parser and writer stay in
        // step.
        assertEquals(xml, back.toXML());
        assertEquals("hola & chao", back.getText());
        assertEquals("56911111111", back.getTo());
    }
}
