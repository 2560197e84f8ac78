/*
 * JAXB-bound request with a mandatory msisdn and an optional platform, both mapped straight from
 * the fields because the access type is FIELD.
 */
package cl.valrazo.sgw.entities.requests;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

@XmlAccessorType(XmlAccessType.FIELD)
public class GetRequest {
 
    @XmlElement(required = true)
    private String msisdn;
    @XmlElement(required = false)
    private String platform;

    /**
     * JAXB needs this no-argument constructor to create the object while unmarshalling.
     */
    public GetRequest(){}
    
    public GetRequest(String msisdn)
    {
        this.msisdn = msisdn;
    }
    
    /**
     * Used when the caller names a target platform; the one-argument form leaves platform null,
     * which the optional element allows.
     */
    public GetRequest(String msisdn, String platform) {
        this.msisdn = msisdn;
        this.platform = platform;
    }

    public String getMsisdn() {
        return msisdn;
    }

    public void setMsisdn(String msisdn) {
        this.msisdn = msisdn;
    }

    public String getPlatform() {
        return platform;
    }

    public void setPlatform(String platform) {
        this.platform = platform;
    }

}
