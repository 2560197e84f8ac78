package cl.valrazo.sgw.main;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.concurrent.TimeUnit;

import org.apache.commons.httpclient.HostConfiguration;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.StringRequestEntity;

import cl.cyravik.commons.utils.HttpMethod;

/**
 * Runs "SGW args..." in a JVM of its own, as a user starts it, and collects what it prints. Its
 * host name resolves to 127.0.0.1 through a hosts file, so that every call stays on loopback.
 */
public class SGWProcess {
    public static final String SAMPLE_CONFIG = "src/main/config/sgw.xml";
    public static final String REST = "http://127.0.0.1:18080";
    public static final String SOAP = "http://127.0.0.1:18081";

    public final Process process;
    private final StringBuffer output = new StringBuffer();

    public SGWProcess(String... args) throws Exception {
        Path hosts = Files.createTempFile("hosts", "");
        Files.writeString(hosts, "127.0.0.1 localhost " + hostName() + "\n");
        String[] command = new String[args.length + 5];
        command[0] = System.getProperty("java.home") + "/bin/java";
        command[1] = "-Djdk.net.hosts.file=" + hosts;
        command[2] = "-cp";
        command[3] = System.getProperty("java.class.path");
        command[4] = SGW.class.getName();
        System.arraycopy(args, 0, command, 5, args.length);
        process = new ProcessBuilder(command).redirectErrorStream(true).start();
        Thread reader = new Thread(() -> {
            try (BufferedReader r = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                for (String line; (line = r.readLine()) != null;) {
                    output.append(line).append('\n');
                }
            } catch (Exception e) {
            }
        });
        reader.setDaemon(true);
        reader.start();
    }

    /** Starts the program with the given settings file and waits until /ping answers. */
    public static SGWProcess started(String config) throws Exception {
        SGWProcess sgw = new SGWProcess("-c", config);
        for (int i = 0; i < 120; i++) {
            if (sgw.output().contains("esperando conexiones") && call("GET", REST + "/ping", null, null)[0].equals("200")) {
                return sgw;
            }
            if (!sgw.process.isAlive()) {
                break;
            }
            Thread.sleep(500);
        }
        sgw.stop();
        throw new IllegalStateException("SGW did not start:\n" + sgw.output());
    }

    public String output() {
        return output.toString();
    }

    /** Sends TERM and returns the exit code. */
    public int stop() throws Exception {
        process.toHandle().destroy();
        if (!process.waitFor(30, TimeUnit.SECONDS)) {
            process.destroyForcibly();
        }
        return process.waitFor();
    }

    /** Waits until the program has printed the text, for up to ten seconds. */
    public boolean printed(String text) throws InterruptedException {
        for (int i = 0; i < 100 && !output().contains(text); i++) {
            Thread.sleep(100);
        }
        return output().contains(text);
    }

    /**
     * Sends a request from the given loopback address (null for the default one) and returns
     * {status, body, X-epcs-txid}; status "0" when the call fails. Headers come as name, value.
     */
    public static String[] call(String method, String url, String body, String from, String... headers) {
        HttpMethod request = new HttpMethod(method, url);
        for (int i = 0; i + 1 < headers.length; i += 2) {
            request.setRequestHeader(headers[i], headers[i + 1]);
        }
        try {
            HostConfiguration host = new HostConfiguration();
            if (from != null) {
                host.setLocalAddress(InetAddress.getByName(from));
            }
            if (body != null) {
                request.setRequestEntity(new StringRequestEntity(body, "text/xml", "UTF-8"));
            }
            int status = new HttpClient().executeMethod(host, request);
            String txid = request.getResponseHeader("X-epcs-txid") == null ? "" : request.getResponseHeader("X-epcs-txid").getValue();
            return new String[] { String.valueOf(status), request.getResponseBodyAsString(), txid };
        } catch (Exception e) {
            return new String[] { "0", e.toString(), "" };
        } finally {
            request.releaseConnection();
        }
    }

    public static Connection database() throws SQLException {
        return DriverManager.getConnection("jdbc:mysql://127.0.0.1:3306/sgw?useSSL=false", "sgw", "sgw");
    }

    public static String hostName() throws Exception {
        return new String(Files.readAllBytes(new File("/proc/sys/kernel/hostname").toPath()), StandardCharsets.UTF_8).trim();
    }
}
