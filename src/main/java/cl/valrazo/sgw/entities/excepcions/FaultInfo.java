/*
 * Carries an integer error code and a message for a fault detail; the no-argument constructor
 * leaves the code at zero and the message null until the setters run, while the other constructor
 * sets both at once.
 */
package cl.valrazo.sgw.entities.excepcions;

/**
 * Detalle del SOAP fault de GenericException: codigo y mensaje de error.
 */
public class FaultInfo {

    private int code;
    private String errorMessage;

    public FaultInfo() {
    }

    public FaultInfo(int code, String errorMessage) {
        this.code = code;
        this.errorMessage = errorMessage;
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }
}
