/*
 * Loads the sample settings, fills the tables from the database, then checks lookups in the
 * configuration and platform tables. There an unknown key raises a GenericException with code 421;
 * the expected values come from the sample data.
 */
package cl.valrazo.sgw.data.tables;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.BeforeClass;
import org.junit.Test;

import cl.cyravik.commons.GlobalConfig;
import cl.valrazo.sgw.entities.excepcions.GenericException;
import cl.valrazo.sgw.entities.excepcions.PlatformValidationException;

/**
 * The tables loaded from the database (schema.sql with sample-data.sql) and their lookups.
 */
public class TablesTest {

    @BeforeClass
    public static void load() {
        assertTrue(GlobalConfig.loadFromFile("src/main/config/sgw.xml"));
        assertTrue(GlobalConfig.reloadFromDB());
    }

    /**
     * Supplier cannot throw the checked GenericException, so the lambdas below use this interface
     * instead.
     */
    private interface Lookup {
        Object get() throws GenericException;
    }

    /** The lookup must fail with code 421; returns its exception. */
    private static GenericException assert421(Lookup lookup) {
        try {
            lookup.get();
        } catch (GenericException e) {
            assertEquals(421, e.getCode());
            return e;
        }
        // Reached only if the lookup returned normally; the return after fail is there for the
        // compiler.
        fail();
        return null;
    }

    @Test
    public void configuracionTableGivesValuesAndRejectsUnknownNamesWith421() throws Exception {
        ConfiguracionTable table = GlobalConfig.configuracionTable;
        assertEquals("http://127.0.0.1:18090/emsg", table.getValor("urlEMSG"));
        assertEquals("urlMigration", table.getRegistro("urlMigration").getNombre());
        // The existence check answers false instead of throwing.
        assertFalse(table.existeValorConfiguracion("urlNada"));
        assert421(() -> table.getValor("urlNada"));
        assert421(() -> table.getRegistro("urlNada"));
    }

    @Test
    public void platformTableGivesFlagsByAddressAndRejectsUnknownWith421() throws Exception {
        PlatformTable table = GlobalConfig.platformTable;
        assertEquals("LOCAL_EMSG", table.getPlatform("127.0.0.1").getName());
        assertTrue(table.getIsEMSG("127.0.0.1"));
        assertFalse(table.getIsAllMigration("127.0.0.1"));
        assertTrue(table.getIsAllMigration("127.0.0.2"));
        assertFalse(table.getIsEMSG("127.0.0.2"));
        assertTrue(table.getMigration("127.0.0.2"));
        // For platforms the 421 comes as the PlatformValidationException subclass.
        assertTrue(assert421(() -> table.getPlatform("127.0.0.9")) instanceof PlatformValidationException);
        assert421(() -> table.getIsEMSG("127.0.0.9"));
        assert421(() -> table.getIsAllMigration("127.0.0.9"));
    }
}
