/*
 * Runs an in-process HTTP server on a free port whose handler records the request body and replies
 * with the status and body the current test has stored, then checks the number send2migration
 * returns: 1 for a type starting with MIG, 0 for any other type, 2 when the account elements are
 * missing, and -1 for a status other than 200 or a failed connection.
 */
package cl.valrazo.sgw.senders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import cl.valrazo.sgw.main.service.SGWServer;

/**
 * How MigrationSender reads GetMigrationInfo's answer, against a local server that answers what
 * each test sets.
 */
public class MigrationSenderTest {
    private static HttpServer server;
    private static String url;
    /**
     * send sets status and answer before each call and the handler thread reads them; received
     * keeps the last request body.
     */
    private static int status;
    private static String answer;
    private static String received;

    @BeforeClass
    public static void start() throws Exception {
        // Set before the first request because the gateway sizes its HTTP pool from these.
        SGWServer.SGW_MAXCONN = 2;
        SGWServer.SGW_DEFAULTCONN = 2;
        // Port 0 lets the system pick a free port, read back below to build the URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            received = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            byte[] body = answer.getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(status, body.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(body);
            }
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/migration";
    }

    @AfterClass
    public static void stop() {
        server.stop(0);
    }

    private static int send(int code, String body) {
        status = code;
        answer = body;
        // The MSISDN holds < and > so the request body can be checked for escaping.
        return new MigrationSender().send2migration(url, "POST", "569<1>");
    }

    private static String account(String type) {
        return "<BillingAccounts><BillingAccount><BillingAccountType>" + type + "</BillingAccountType></BillingAccount></BillingAccounts>";
    }

    @Test
    public void migratedWhenTheTypeAfterTheThirdMarkerStartsWithMIG() {
        assertEquals(1, send(200, account("MIGRATED")));
        // The number lands in the SN element of the SOAP request with its markup escaped.
        assertTrue(received, received.contains("<v13:SN>569&lt;1&gt;</v13:SN>"));
    }

    @Test
    public void notMigratedForAnyOtherType() {
        assertEquals(0, send(200, account("LEGACY")));
    }

    @Test
    public void tooFewMarkersGiveTwo() {
        // Neither body has the BillingAccounts, BillingAccount and BillingAccountType elements in
        // turn, so no type is found and the result is 2.
        assertEquals(2, send(200, "<BillingAccount><Type>MIG</Type></BillingAccount>"));
        assertEquals(2, send(200, "<Result>NOT_FOUND</Result>"));
    }

    @Test
    public void statusOtherThan200GivesMinusOne() {
        assertEquals(-1, send(500, account("MIGRATED")));
        // Nothing is expected to listen on port 1, so the connection fails, which also gives -1.
        assertEquals(-1, new MigrationSender().send2migration("http://127.0.0.1:1/migration", "POST", "1"));
    }
}
