/*
 * Holds one configuration row as a name and a value, set and read through plain accessors; both
 * start null and any string, null included, is accepted.
 */
package cl.valrazo.sgw.data.dto;

import java.io.Serializable;

/**
 * Registro de tbl_config: nombre (Param) y valor (Value).
 */
public class DTOConfiguracion implements Serializable {

    private String nombre;
    private String valor;

    public String getNombre() {
        return nombre;
    }

    public void setNombre(String nombre) {
        this.nombre = nombre;
    }

    public String getValor() {
        return valor;
    }

    public void setValor(String valor) {
        this.valor = valor;
    }
}
