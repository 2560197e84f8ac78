package cl.valrazo.sgw.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

import cl.valrazo.sgw.entities.excepcions.GenericException;

public class UtilidadesTest {

    private static void assertInvalid(Runnable check, int code, String message) {
        try {
            check.run();
            fail(message);
        } catch (IllegalStateException e) {
            GenericException g = (GenericException) e.getCause();
            assertEquals(code, g.getCode());
            assertEquals(message, g.getDescription());
        }
    }

    private static Runnable texto(String dato) {
        return () -> {
            try {
                Utilidades.esTextoValido(dato);
            } catch (GenericException e) {
                throw new IllegalStateException(e);
            }
        };
    }

    private static Runnable suscriptor(String dato) {
        return () -> {
            try {
                Utilidades.validarSuscriptor(dato);
            } catch (GenericException e) {
                throw new IllegalStateException(e);
            }
        };
    }

    @Test
    public void textoValidoRejectsEmptyBlankQuestionMarkAndNullWith416() {
        for (String dato : new String[] { "", " ", "?", null }) {
            assertInvalid(texto(dato), 416, "Campo de entrada en peticion invalido");
        }
        texto("hola").run();
        texto("  ").run();
    }

    @Test
    public void suscriptorMustBeElevenDigits() {
        assertInvalid(suscriptor("  "), 400, "Subscriptor esta vacio");
        assertInvalid(suscriptor("5691234567a"), 400, "Subscriptor invalido");
        assertInvalid(suscriptor("5691234567"), 400, "Subscriptor debe tener formato de 11 de numeros");
        suscriptor("56912345678").run();
    }
}
