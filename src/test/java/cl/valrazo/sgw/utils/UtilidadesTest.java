/*
 * Checks the two input validators in Utilidades by the GenericException code and description each
 * invalid value throws, and that valid values pass without one.
 */
package cl.valrazo.sgw.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

import cl.valrazo.sgw.entities.excepcions.GenericException;

public class UtilidadesTest {

    /**
     * Lets a method reference to either validator, which throws the checked GenericException, be
     * passed to assertInvalid.
     */
    private interface Check {
        void run(String dato) throws GenericException;
    }

    private static void assertInvalid(Check check, String dato, int code, String message) {
        try {
            check.run(dato);
            // fail throws an AssertionError, which the catch below does not take, so a validator
            // that accepts the value fails the test.
            fail(message);
        } catch (GenericException e) {
            assertEquals(code, e.getCode());
            assertEquals(message, e.getDescription());
        }
    }

    @Test
    public void textoValidoRejectsEmptyBlankQuestionMarkAndNullWith416() throws Exception {
        for (String dato : new String[] { "", " ", "?", null }) {
            assertInvalid(Utilidades::esTextoValido, dato, 416, "Campo de entrada en peticion invalido");
        }
        Utilidades.esTextoValido("hola");
        // Two spaces pass while a single space fails, so the check is not a plain blank test.
        Utilidades.esTextoValido("  ");
    }

    @Test
    public void suscriptorMustBeElevenDigits() throws Exception {
        // Each case gives 400 with its own description: blank, a non-digit, then ten digits
        // instead of eleven.
        assertInvalid(Utilidades::validarSuscriptor, "  ", 400, "Subscriptor esta vacio");
        assertInvalid(Utilidades::validarSuscriptor, "5691234567a", 400, "Subscriptor invalido");
        assertInvalid(Utilidades::validarSuscriptor, "5691234567", 400, "Subscriptor debe tener formato de 11 de numeros");
        Utilidades.validarSuscriptor("56912345678");
    }
}
