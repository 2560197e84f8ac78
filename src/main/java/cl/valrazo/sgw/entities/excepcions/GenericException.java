/*
 * Checked exception that carries a numeric code and a message, mirrored into a FaultInfo so JAX-WS
 * can expose it as a SOAP fault named faultInfo. getCode and getDescription read their values back
 * through that FaultInfo object.
 */
package cl.valrazo.sgw.entities.excepcions;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.ws.WebFault;

@WebFault(name = "faultInfo")
@XmlAccessorType(XmlAccessType.PROPERTY)
public class GenericException extends Exception {

    private FaultInfo faultInfo;

    public GenericException(int code, String mensajeError) {
        super(mensajeError);
        faultInfo = new FaultInfo(code, mensajeError);
    }

    public FaultInfo getFaultInfo() {
        return faultInfo;
    }

    public int getCode() {
        return faultInfo.getCode();
    }

    public String getDescription() {
        return faultInfo.getErrorMessage();
    }

    public void setFaultInfo(FaultInfo faultInfo) {
        this.faultInfo = faultInfo;
    }
}
