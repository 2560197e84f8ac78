/*
 * Drives the REST GET and POST reception endpoints end to end in one SGW process, shared by all
 * tests and started before the first of them. Each test picks a calling address, which selects the
 * platform flags, and a destination number, which the remote side knows as migrated, not migrated
 * or unknown. It then checks the status, the response body and the log lines tagged with that
 * call's transaction id.
 */
package cl.valrazo.sgw.main;

import static cl.valrazo.sgw.main.SGWProcess.REST;
import static cl.valrazo.sgw.main.SGWProcess.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The gateway jobs, from the program's start, against the stand-in for the remote services
 * (stubs/, on 127.0.0.1:18090 as tbl_config says). Calls come from the loopback addresses that
 * sample-data.sql registers in tbl_platform.
 */
public class GatewayTest {
    /**
     * GET takes the message in a msg query parameter; POST takes it as the request body.
     */
    private static final String GET = REST + "/v1/reception/doSGWGet";
    private static final String POST = REST + "/v1/reception/doSGWPost";
    private static final String EMSG_PLATFORM = "127.0.0.1";
    private static final String MIGRATION_PLATFORM = "127.0.0.2";
    private static final String NOTIFICATION_PLATFORM = "127.0.0.3";
    private static final String UNREGISTERED = "127.0.0.9";
    private static final String MIGRATED = "56911111111";
    private static final String NOT_MIGRATED = "56922222222";
    private static final String UNKNOWN_NUMBER = "56933333333";
    /**
     * The exact body a successful POST returns.
     */
    private static final String OK = "<?xml version='1.0'?><response><code>200</code><description>OK</description></response>";

    private static SGWProcess sgw;

    @BeforeClass
    public static void start() throws Exception {
        sgw = SGWProcess.started(SGWProcess.SAMPLE_CONFIG);
    }

    @AfterClass
    public static void stop() throws Exception {
        sgw.stop();
    }

    /**
     * The text holds an escaped ampersand, which the logs show decoded as hola & chao.
     */
    private static String message(String to) {
        return "<message><user>u1</user><service>s1</service><passwd>p1</passwd><from>100</from><to>" + to
                + "</to><text>hola &amp; chao</text></message>";
    }

    /** What the program logged while it served the call. */
    private static String log(String[] response) throws InterruptedException {
        // Waits for the line marking the call as served, so all its lines are printed before
        // filtering. response[2] is the transaction id from the X-epcs-txid header.
        assertTrue(sgw.printed("[" + response[2] + "] FilterTxID - Peticion atendida"));
        StringBuilder sb = new StringBuilder();
        for (String line : sgw.output().split("\n")) {
            // Keeps only lines tagged with this call's id, so output from other calls to the
            // shared process stays out.
            if (line.contains("[" + response[2] + "]")) {
                sb.append(line).append('\n');
            }
        }
        return sb.toString();
    }

    /** Posts a message to the number from the platform, expects 200 OK and returns the log. */
    private static String postOk(String to, String from) throws InterruptedException {
        String[] r = call("POST", POST, message(to), from);
        assertEquals("200", r[0]);
        assertEquals(OK, r[1]);
        return log(r);
    }

    @Test
    public void getAnswersOkForRegisteredPlatform() throws Exception {
        // The message is URL-encoded into msg, and the GET answer differs from the POST one by its
        // OK GET description.
        String[] r = call("GET", GET + "?msg=" + URLEncoder.encode(message(MIGRATED), StandardCharsets.UTF_8), null, EMSG_PLATFORM);
        assertEquals("200", r[0]);
        assertEquals("<?xml version='1.0'?><response><code>200</code><description>OK GET</description></response>", r[1]);
        assertTrue(log(r).contains("u1,s1"));
    }

    @Test
    public void getRejectsMissingMessageOrOneWithoutMessageElement() {
        assertEquals("400", call("GET", GET, null, EMSG_PLATFORM)[0]);
        // A well-formed document whose root is not message is still reported as a parse error.
        String[] r = call("GET", GET + "?msg=%3Cother%3Ex%3C%2Fother%3E", null, EMSG_PLATFORM);
        assertEquals("400", r[0]);
        assertTrue(r[1], r[1].contains("<description>Error parseando XML de entrada</description>"));
    }

    @Test
    public void getRejectsUnregisteredAddress() throws Exception {
        String[] r = call("GET", GET + "?msg=" + URLEncoder.encode(message(MIGRATED), StandardCharsets.UTF_8), null, UNREGISTERED);
        assertEquals("401", r[0]);
        assertTrue(r[1], r[1].contains("<description>Plataforma no registrada</description>"));
    }

    @Test
    public void postFromEmsgPlatformDeliversTheMessageToEmsg() throws Exception {
        // From the EMSG platform the message goes to the EMSG URL taken from tbl_config, and 202
        // is the code the remote side answers.
        String log = postOk(MIGRATED, EMSG_PLATFORM);
        assertTrue(log, log.contains("Conectando a EMSG: http://127.0.0.1:18090/emsg"));
        assertTrue(log, log.contains("text[hola & chao]"));
        assertTrue(log, log.contains("code[202]"));
    }

    @Test
    public void postThatEmsgRefusesGetsTheErrorAnswer() throws Exception {
        // An empty destination makes the EMSG side answer 400, which the gateway passes on with
        // its own error description.
        String[] r = call("POST", POST, message(""), EMSG_PLATFORM);
        assertEquals("400", r[0]);
        assertTrue(r[1], r[1].contains("<description>Error al llamar a EMSG</description>"));
        assertTrue(log(r).contains("code[400]"));
    }

    @Test
    public void postOfMigratedNumberGoesToCreateNotification() throws Exception {
        // From the migration platform the remote migration status decides the route: MIG sends the
        // message to CreateNotification and never to AsIs.
        String log = postOk(MIGRATED, MIGRATION_PLATFORM);
        assertTrue(log, log.contains("is migrated = MIG"));
        assertTrue(log, log.contains("Llamando a Servicio CreateNotification url[http://127.0.0.1:18090/notification]"));
        assertFalse(log, log.contains("AsIs"));
    }

    @Test
    public void postOfNumberNotMigratedGoesToAsIs() throws Exception {
        String log = postOk(NOT_MIGRATED, MIGRATION_PLATFORM);
        assertTrue(log, log.contains("Llamando a AsIs url[http://127.0.0.1:18090/asis]"));
        assertFalse(log, log.contains("CreateNotification"));
    }

    @Test
    public void postOfUnknownNumberIsNotRegistered() throws Exception {
        // The description keeps its trailing space; the status is not checked, only that neither
        // service was called.
        String[] r = call("POST", POST, message(UNKNOWN_NUMBER), MIGRATION_PLATFORM);
        assertTrue(r[1], r[1].contains("<description>El numero no esta registrado </description>"));
        String log = log(r);
        assertFalse(log, log.contains("AsIs"));
        assertFalse(log, log.contains("CreateNotification"));
    }

    @Test
    public void postWithBothFlagsOffGoesToCreateNotification() throws Exception {
        // With EMSG and all-migration both off, the gateway skips the migration lookup and goes
        // straight to CreateNotification.
        String log = postOk(NOT_MIGRATED, NOTIFICATION_PLATFORM);
        assertTrue(log, log.contains("Llamando a Servicio CreateNotification"));
        assertFalse(log, log.contains("Llamando a Servicio GetMigrationInfo"));
    }

    @Test
    public void postOfBodyWithoutMessageAnswers400() {
        String[] r = call("POST", POST, "<other>x</other>", EMSG_PLATFORM);
        assertEquals("400", r[0]);
        assertTrue(r[1], r[1].contains("<description>Error parseando XML de entrada</description>"));
    }

    @Test
    public void postFromUnregisteredAddressAnswers401() {
        assertEquals("401", call("POST", POST, message(MIGRATED), UNREGISTERED)[0]);
    }
}
