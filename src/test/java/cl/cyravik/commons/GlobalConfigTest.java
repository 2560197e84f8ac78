/*
 * Checks that loadFromFile returns false for a file it cannot parse and leaves the settings from
 * the last successful load in place.
 */
package cl.cyravik.commons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;

/**
 * Loading the settings file.
 */
public class GlobalConfigTest {

    @Test
    public void aFailedLoadKeepsTheEarlierSettings() throws Exception {
        assertTrue(GlobalConfig.loadFromFile("src/main/config/sgw.xml"));
        Path broken = Files.createTempFile("sgw", ".xml");
        Files.writeString(broken, "<configuration>");
        assertFalse(GlobalConfig.loadFromFile(broken.toString()));
        // 18080 is the REST port from the sample file, still readable after the failed load.
        assertEquals("18080", GlobalConfig.getConfig().getString("general.restport"));
    }
}
