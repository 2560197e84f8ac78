/*
 * Checks that Interpreter wraps a GenericResponse and an error given as a code and text in the
 * same response XML, code first and then description, and that an error built from a
 * GenericException matches one built from its code and description.
 */
package cl.valrazo.sgw.webservices.rest.v1;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import cl.valrazo.sgw.entities.excepcions.GenericException;
import cl.valrazo.sgw.entities.responses.GenericResponse;

public class InterpreterTest {

    @Test
    public void responsesAndErrorsShareTheEnvelope() {
        GenericResponse response = new GenericResponse();
        response.setHttpStatus(500);
        response.setDescription("Error BD");
        // The response's httpStatus is written as the code element.
        assertEquals("<?xml version='1.0'?><response><code>500</code><description>Error BD</description></response>",
                Interpreter.genericXML(response));
        assertEquals("<?xml version='1.0'?><response><code>401</code><description>No</description></response>",
                Interpreter.genericError(401, "No"));
        assertEquals(Interpreter.genericError(421, "x"), Interpreter.genericError(new GenericException(421, "x")));
    }
}
