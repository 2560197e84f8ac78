/*
 * Starts the whole program once for the class on a temporary copy of the sample settings, then
 * drives it over HTTP through SGWProcess.call and checks both its answers and the rows it leaves
 * in tbl_sessions. Each call gives back a string array whose first element is the HTTP status as
 * text and whose second is the body. The REST tests cover the maintenance paths (ping, status,
 * version, config, reload, reset) and the admin path, and the SOAP tests post envelopes and fetch
 * the WSDL. The process, the settings file and the table are shared by every test, so tests that
 * change the file put it back and tests that add rows check that they were removed.
 */
package cl.valrazo.sgw.main;

import static cl.valrazo.sgw.main.SGWProcess.REST;
import static cl.valrazo.sgw.main.SGWProcess.SOAP;
import static cl.valrazo.sgw.main.SGWProcess.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The program started from its command line with a copy of the sample settings, against the real
 * database: the maintenance, admin and SOAP jobs.
 */
public class SGWTest {
    /**
     * Temporary copy that the running process reads its settings from; reloadWith rewrites it in
     * place, so any test that touches it must restore its content.
     */
    private static Path config;
    /**
     * Handle on the running program, started once in start and stopped once in stop.
     */
    private static SGWProcess sgw;

    @BeforeClass
    public static void start() throws Exception {
        config = Files.createTempFile("sgw", ".xml");
        // The copy, not the sample itself, goes to the process so that reloadWith can overwrite
        // it; REPLACE_EXISTING is required because createTempFile has already made an empty file
        // at that path, and Files.copy would otherwise throw FileAlreadyExistsException.
        Files.copy(Paths.get(SGWProcess.SAMPLE_CONFIG), config, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        sgw = SGWProcess.started(config.toString());
    }

    @AfterClass
    public static void stop() throws Exception {
        sgw.stop();
    }

    private static void insertNode(Connection db, String ip, String name) throws Exception {
        // replace into is MySQL's insert that first removes any row clashing on a unique key, so a
        // row left over from an earlier run does not make the insert fail; ports of 1 are where
        // the tests expect nothing to answer.
        PreparedStatement ps = db.prepareStatement("replace into tbl_sessions (IP, Rest_port, Soap_port, Name, Date) values (?, ?, ?, ?, now())");
        ps.setString(1, ip);
        ps.setInt(2, 1);
        ps.setInt(3, 1);
        ps.setString(4, name);
        ps.executeUpdate();
    }

    private static boolean nodeExists(Connection db, String ip) throws Exception {
        PreparedStatement ps = db.prepareStatement("select IP from tbl_sessions where IP=?");
        ps.setString(1, ip);
        // True when at least one row for the IP exists; the result set is only stepped once.
        return ps.executeQuery().next();
    }

    @Test
    public void startRegistersNodeInDatabase() throws Exception {
        try (Connection db = SGWProcess.database()) {
            PreparedStatement ps = db.prepareStatement("select Rest_port, Soap_port, Name from tbl_sessions where IP=?");
            ps.setString(1, "127.0.0.1");
            ResultSet rs = ps.executeQuery();
            assertTrue(rs.next());
            assertEquals(18080, rs.getInt(1));
            assertEquals(18081, rs.getInt(2));
            assertEquals(SGWProcess.hostName(), rs.getString(3));
        }
    }

    @Test
    public void pingAnswersRunning() {
        String[] r = call("GET", REST + "/ping", null, null);
        assertEquals("200", r[0]);
        // Compared exactly, so any change to the XML prolog or the estado text breaks this.
        assertEquals("<?xml version='1.0'?><estado>SGW running</estado>", r[1]);
    }

    @Test
    public void statusReportsUptimeMemoryAndServers() {
        String[] r = call("GET", REST + "/status", null, null);
        assertEquals("200", r[0]);
        // (?s) lets .* cross line breaks; uptime must read 0 days and 00 hours, so this holds only
        // within the first hour after start, and the blocks must come in this order: uptime,
        // memory, SOAP server, REST server.
        assertTrue(r[1], r[1].matches("(?s)SGW is Running\nUptime=\\[0 days, 00:\\d\\d:\\d\\d\\].*Memoria Usada: \\d+ MB.*"
                + "SoapServer Running\n  Threads: \\d+.*RestServer Running\n  Threads: \\d+.*"));
    }

    @Test
    public void versionGivesNumbersAndChangeLog() {
        String[] r = call("GET", REST + "/VERSION", null, null);
        assertEquals("200", r[0]);
        // Only the first change-log entry is checked, and it must follow the opening changelog tag
        // directly; the major number sits in an element spelled mayor.
        assertTrue(r[1], r[1].contains("<current><mayor>" + SGW.VERSION_MAJOR + "</mayor><minor>" + SGW.VERSION_MINOR
                + "</minor><patchlevel>" + SGW.VERSION_PATCH + "</patchlevel></current><changelog><change>" + SGW.CHANGE_LOG[0] + "</change>"));
    }

    @Test
    public void configListsTheFileSettings() {
        String[] r = call("GET", REST + "/config", null, null);
        assertEquals("200", r[0]);
        // Settings come back flattened as section.name elements: restport inside general gives
        // general.restport.
        assertTrue(r[1], r[1].contains("<general.restport>18080</general.restport>"));
        assertTrue(r[1], r[1].contains("<db.url>jdbc:mysql://127.0.0.1:3306/sgw?useSSL=false</db.url>"));
    }

    @Test
    public void unknownPathAnswers404() {
        String[] r = call("GET", REST + "/nothing", null, null);
        assertEquals("404", r[0]);
        // The unknown path is echoed in brackets inside the message.
        assertEquals("<msgresp>No existe opcion solicitada[/nothing]</msgresp>", r[1]);
    }

    /**
     * Writes the content into the settings file and calls /reloadConfigSelf; returns {its status,
     * its answer, /config's answer}, then puts the file back and reloads it.
     */
    private static String[] reloadWith(String content) throws Exception {
        String original = Files.readString(config);
        try {
            Files.writeString(config, content);
            String[] r = call("GET", REST + "/reloadConfigSelf", null, null);
            // /config is read while the written content is still in force, before finally restores
            // the file.
            return new String[] { r[0], r[1], call("GET", REST + "/config", null, null)[1] };
        } finally {
            // Restoring in finally and reloading again keeps later tests on the original settings
            // even when a call above throws.
            Files.writeString(config, original);
            call("GET", REST + "/reloadConfigSelf", null, null);
        }
    }

    @Test
    public void reloadConfigSelfReadsTheFileAgain() throws Exception {
        // Adding an element under general proves the reload read the new file: it shows up in
        // /config as general.added.
        String[] r = reloadWith(Files.readString(config).replace("<general>", "<general><added>nuevo</added>"));
        assertEquals("200", r[0]);
        assertEquals(SGWProcess.hostName() + " Reload OK", r[1]);
        assertTrue(r[2].contains("<general.added>nuevo</general.added>"));
    }

    @Test
    public void reloadConfigSelfReportsAnUnreadableFile() throws Exception {
        // An unclosed root makes the file unreadable; the old settings stay loaded, which the
        // check on general.restport shows.
        String[] r = reloadWith("<configuration>");
        assertEquals(SGWProcess.hostName() + " Reload Error", r[1]);
        assertTrue(r[2].contains("<general.restport>18080</general.restport>"));
    }

    @Test
    public void resetSelfAnswersHostName() throws Exception {
        String[] r = call("GET", REST + "/resetSelf", null, null);
        assertEquals("200", r[0]);
        // The answer is the host name followed by a single space and nothing more.
        assertEquals(SGWProcess.hostName() + " ", r[1]);
    }

    @Test
    public void reloadConfigAllCallsEachNodeAndRemovesOneThatDoesNotAnswer() throws Exception {
        try (Connection db = SGWProcess.database()) {
            // A node row with no server behind it; the broadcast must report it by its Name and
            // delete its row.
            insertNode(db, "127.0.0.5", "caido");
            String[] r = call("GET", REST + "/reloadConfigAll", null, null);
            assertEquals("200", r[0]);
            // The answer holds one mensaje element per node, including this node's own Reload OK.
            assertTrue(r[1], r[1].contains("<mensaje>" + SGWProcess.hostName() + " Reload OK</mensaje>"));
            assertTrue(r[1], r[1].contains("<mensaje>Nodo caido no se encuentra en linea."));
            assertFalse(nodeExists(db, "127.0.0.5"));
        }
    }

    @Test
    public void resetAllCallsEachNodeAndRemovesOneThatDoesNotAnswer() throws Exception {
        try (Connection db = SGWProcess.database()) {
            insertNode(db, "127.0.0.6", "apagado");
            String[] r = call("GET", REST + "/resetAll", null, null);
            assertEquals("200", r[0]);
            assertTrue(r[1], r[1].startsWith("<?xml version='1.0'?><resetAll>"));
            // This node's part is the same host name plus space that /resetSelf answers.
            assertTrue(r[1], r[1].contains("<mensaje>" + SGWProcess.hostName() + " </mensaje>"));
            assertTrue(r[1], r[1].contains("<mensaje>Nodo apagado no se encuentra en linea."));
            assertFalse(nodeExists(db, "127.0.0.6"));
        }
    }

    @Test
    public void adminAnswersGetEmptyAndOtherMethodsAsTheHandlerSays() {
        String[] r = call("GET", REST + "/v1/reception/admin/", null, null);
        assertEquals("200", r[0]);
        assertEquals("", r[1]);
        // One path, three methods: GET succeeds with an empty body, while PUT and OPTIONS get
        // whatever status the admin handler gives them.
        assertEquals("501", call("PUT", REST + "/v1/reception/admin/", "<x/>", null)[0]);
        assertEquals("405", call("OPTIONS", REST + "/v1/reception/admin/", null, null)[0]);
    }

    @Test
    public void soapDoOUMAnswersOk() {
        String envelope = "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:l=\"local\"><s:Body>"
                + "<l:OUMRequest><msisdn>56911111111</msisdn><platform>P1</platform></l:OUMRequest></s:Body></s:Envelope>";
        // SOAPAction carries its value in quotes, as SOAP 1.1 writes it.
        String[] r = call("POST", SOAP + "/v1/SGW", envelope, null, "SOAPAction", "\"doOUM\"");
        assertEquals("200", r[0]);
        assertTrue(r[1], r[1].contains("<description>OUM OK</description><httpStatus>200</httpStatus>"));
    }

    @Test
    public void soapChangeNumberAnswersAndWsdlIsPublished() {
        String envelope = "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Header/><s:Body/></s:Envelope>";
        // An envelope with an empty body is enough for changeNumber, and the answer's body is
        // empty too.
        String[] r = call("POST", SOAP + "/v1/SGW", envelope, null, "SOAPAction", "\"changeNumber\"");
        assertEquals("200", r[0]);
        assertTrue(r[1], r[1].contains("<soap:Body></soap:Body>"));
        // Adding ?wsdl to the same endpoint returns the service description, which names the
        // service SGW.
        String[] wsdl = call("GET", SOAP + "/v1/SGW?wsdl", null, null);
        assertEquals("200", wsdl[0]);
        assertTrue(wsdl[1], wsdl[1].contains("name=\"SGW\""));
    }
}
