package cl.valrazo.sgw.entities.excepcions;

/**
 * La plataforma indicada no esta registrada.
 */
public class PlatformValidationException extends GenericException {

    public PlatformValidationException(int code, String mensajeError) {
        super(code, mensajeError);
    }
}
