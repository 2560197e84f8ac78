/*
 * Runs the program in its own JVM with several command lines and checks exit codes and printed
 * text. It also checks that a TERM signal shuts the services down and that the REST port stops
 * answering afterwards.
 */
package cl.valrazo.sgw.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * The program's command line: help, missing or unreadable settings, and the TERM signal.
 */
public class SGWCommandLineTest {

    /**
     * Waits up to 60 seconds for the program to end on its own and fails if it is still running.
     */
    private static SGWProcess ended(String... args) throws Exception {
        SGWProcess sgw = new SGWProcess(args);
        assertTrue(sgw.process.waitFor(60, TimeUnit.SECONDS));
        return sgw;
    }

    @Test
    public void helpPrintsOptions() throws Exception {
        SGWProcess sgw = ended("-h");
        assertEquals(1, sgw.process.exitValue());
        assertTrue(sgw.printed("usage: -c <path> [-d] [-h]"));
        assertTrue(sgw.printed("Ruta de archivo de configuracion XML"));
    }

    @Test
    public void missingConfigOptionEndsWithItsError() throws Exception {
        SGWProcess sgw = ended();
        assertEquals(1, sgw.process.exitValue());
        assertTrue(sgw.printed("ERROR: Debe especificar archivo de configuracion."));
    }

    @Test
    public void unreadableConfigFileEndsWithItsError() throws Exception {
        SGWProcess sgw = ended("-c", "/nonexistent/sgw.xml");
        // An unreadable file ends with exit code 255, unlike the 1 for help or for a missing
        // option.
        assertEquals(255, sgw.process.exitValue());
        assertTrue(sgw.printed("Error al cargar archivo configuracion, desc:"));
    }

    @Test
    public void termSignalStopsTheServices() throws Exception {
        SGWProcess sgw = SGWProcess.started(SGWProcess.SAMPLE_CONFIG);
        sgw.stop();
        assertTrue(sgw.printed("Se recibio comando de termino"));
        assertTrue(sgw.printed("Finalizando servicio [SGWServer]"));
        assertTrue(sgw.printed("Todo finalizado"));
        // After shutdown /ping must not answer 200; a refused connection gives status 0.
        assertFalse(SGWProcess.call("GET", SGWProcess.REST + "/ping", null, null)[0].equals("200"));
    }
}
