/*
 * Runs the same two reads, configuration rows and platforms, from two threads over a pool of one
 * connection. Any read whose size differs from the single-threaded baseline counts as cut, and the
 * test expects none.
 */
package cl.valrazo.sgw.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

import cl.cyravik.commons.GlobalConfig;

/**
 * Reads against the real database through a pool of one connection.
 */
public class DataAccessTest {

    @Test
    public void rowsStayWholeWhileAnotherThreadUsesTheConnection() throws Exception {
        Path config = Files.createTempFile("sgw", ".xml");
        Files.writeString(config, Files.readString(Paths.get("src/main/config/sgw.xml"))
                .replace("<maxconn>10</maxconn>", "<maxconn>1</maxconn>"));
        assertTrue(GlobalConfig.loadFromFile(config.toString()));
        int rows = DataAccess.getConfiguracion().size();
        assertTrue(rows > 0);
        AtomicInteger cut = new AtomicInteger();
        Runnable reader = () -> {
            for (int i = 0; i < 200; i++) {
                // Both lists must come back at full size on each of the 200 rounds; any shorter or
                // longer result is counted.
                if (DataAccess.getConfiguracion().size() != rows || DataAccess.getPlatforms().size() != 3) {
                    cut.incrementAndGet();
                }
            }
        };
        Thread other = new Thread(reader);
        other.start();
        // The current thread runs the same loop meanwhile, so both threads compete for the single
        // connection.
        reader.run();
        other.join();
        assertEquals(0, cut.get());
    }
}
