// STAND-IN: a small local replacement for the four remote HTTP services that SGW calls (EMSG,
// GetMigrationInfo, AsIs and CreateNotification), which can't be had here. It is not part of SGW.
// Run: java stubs/RemoteServices.java <port>   (subscribers are read from stubs/subscribers.txt)
//   POST /emsg          message XML (message/user,service,passwd,from,to,text): 202 when it names
//                       a recipient (to), and the message is logged; 400 otherwise
//   POST /migration     SOAP request with the MSISDN in SN: answers the subscriber's BillingAccount
//                       type from the data file, or an answer without it for an unknown number
//   POST /asis, POST /notification: 200, the request is logged
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

public class RemoteServices {

    private static final Map<String, String> subscribers = new HashMap<>();

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        Path data = Path.of(args.length > 1 ? args[1] : "stubs/subscribers.txt");
        for (String line : Files.readAllLines(data)) {
            String[] f = line.trim().split("\\s+");
            if (f.length == 2 && !line.startsWith("#")) {
                subscribers.put(f[0], f[1]);
            }
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/emsg", RemoteServices::emsg);
        server.createContext("/migration", RemoteServices::migration);
        server.createContext("/asis", ex -> record(ex, "AsIs"));
        server.createContext("/notification", ex -> record(ex, "CreateNotification"));
        server.start();
        System.out.println("Stand-in listening on 127.0.0.1:" + port + ", " + subscribers.size() + " subscribers");
    }

    private static void emsg(HttpExchange ex) throws IOException {
        byte[] body = ex.getRequestBody().readAllBytes();
        String to = "";
        try {
            Document doc = parse(body);
            if (doc.getDocumentElement().getNodeName().equals("message")) {
                to = text(doc, "to");
            }
        } catch (Exception e) {
            to = "";
        }
        if (to.isEmpty()) {
            System.out.println("EMSG refused: " + new String(body, StandardCharsets.UTF_8));
            reply(ex, 400, "<result>no recipient</result>");
        } else {
            System.out.println("EMSG accepted for " + to + ": " + new String(body, StandardCharsets.UTF_8));
            reply(ex, 202, "<result>accepted</result>");
        }
    }

    private static void migration(HttpExchange ex) throws IOException {
        byte[] body = ex.getRequestBody().readAllBytes();
        String msisdn;
        try {
            msisdn = text(parse(body), "SN");
        } catch (Exception e) {
            reply(ex, 400, "<error>bad request</error>");
            return;
        }
        String type = subscribers.get(msisdn);
        System.out.println("GetMigrationInfo " + msisdn + ": " + (type == null ? "unknown" : type));
        StringBuilder sb = new StringBuilder();
        sb.append("<soap:Envelope xmlns:soap=\"http://www.w3.org/2003/05/soap-envelope\"><soap:Body>");
        sb.append("<Get_MigrationInfo_RSP><MSISDN>").append(msisdn).append("</MSISDN>");
        if (type != null) {
            sb.append("<BillingAccounts><BillingAccount><BillingAccountType>").append(type)
              .append("</BillingAccountType></BillingAccount></BillingAccounts>");
        } else {
            sb.append("<Result>NOT_FOUND</Result>");
        }
        sb.append("</Get_MigrationInfo_RSP></soap:Body></soap:Envelope>");
        reply(ex, 200, sb.toString());
    }

    private static void record(HttpExchange ex, String service) throws IOException {
        byte[] body = ex.getRequestBody().readAllBytes();
        System.out.println(service + " received: " + new String(body, StandardCharsets.UTF_8));
        reply(ex, 200, "<result>OK</result>");
    }

    private static Document parse(byte[] body) throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setNamespaceAware(true);
        return f.newDocumentBuilder().parse(new ByteArrayInputStream(body));
    }

    private static String text(Document doc, String localName) {
        NodeList nodes = doc.getElementsByTagNameNS("*", localName);
        return nodes.getLength() == 0 ? "" : nodes.item(0).getTextContent().trim();
    }

    private static void reply(HttpExchange ex, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/xml;charset=UTF-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
        System.out.flush();
    }
}
