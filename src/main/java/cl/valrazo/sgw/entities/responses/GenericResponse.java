package cl.valrazo.sgw.entities.responses;

/**
 * Respuesta generica: codigo HTTP y descripcion. La devuelve doOUM por SOAP.
 */
public class GenericResponse {

    private int httpStatus;
    private String description;

    public int getHttpStatus() {
        return httpStatus;
    }

    public void setHttpStatus(int httpStatus) {
        this.httpStatus = httpStatus;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
