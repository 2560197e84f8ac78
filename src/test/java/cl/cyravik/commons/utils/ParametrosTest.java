/*
 * Checks how Parametros splits a pipe-separated string into servicio, balance, cuota, amount and
 * bycicle, and which inputs make its constructor throw.
 */
package cl.cyravik.commons.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

public class ParametrosTest {

    @Test
    public void parsesFiveFieldsWithNullOrEmptyNumbersAsZero() throws Exception {
        Parametros p = new Parametros("svc|bal|cuota|1500|2");
        assertEquals("svc", p.getServicio());
        assertEquals("bal", p.getBalance());
        assertEquals("cuota", p.getCuota());
        assertEquals(1500L, p.getAmount());
        assertEquals(2, p.getBycicle());
        // The literal text null gives zero for either numeric field, and so does an empty amount.
        p = new Parametros("svc|bal|cuota|null|null");
        assertEquals(0L, p.getAmount());
        assertEquals(0, p.getBycicle());
        assertEquals(0L, new Parametros("svc|bal|cuota||3").getAmount());
    }

    @Test
    public void rejectsMissingFieldsAndNonNumericNumbers() {
        // An empty or blank last field is rejected even though an empty amount is accepted; too
        // few fields and letters in a number are rejected too.
        for (String bad : new String[] { "svc|bal|cuota", "svc|bal|cuota|1|", "svc|bal|cuota|abc|1", "svc|bal|cuota|1| " }) {
            try {
                new Parametros(bad);
                fail(bad);
            } catch (Exception e) {
            }
        }
    }
}
