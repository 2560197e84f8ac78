/*
 * Holds the six fields of one inbound gateway message and writes them back out as an XML document.
 * Each field is set on its own and may stay null. The password has a setter but no getter, so
 * toXML is the only way it leaves the object. toXML writes user, service, passwd, from, to and
 * text in that fixed order inside a message root.
 */
package cl.valrazo.sgw.entities.requests;

import cl.cyravik.commons.utils.Utils;

/**
 * Mensaje de entrada del gateway, llenado por GatewayXMLParser.
 */
public class ParsedRequest {

    private String user;
    private String service;
    private String password;
    private String from;
    private String to;
    private String text;

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getService() {
        return service;
    }

    public void setService(String service) {
        this.service = service;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public String getTo() {
        return to;
    }

    public void setTo(String to) {
        this.to = to;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    /**
     * El mensaje en la forma que lee GatewayXMLParser, con los valores escapados.
     */
    public String toXML() {
        // Each value passes through encodeXml, which escapes only ampersand and angle brackets, so
        // a text of hola & chao is written with the ampersand as its entity. A null field becomes
        // an empty element because appendTag writes null as nothing. The password goes out under
        // the element name passwd.
        StringBuffer sb = new StringBuffer();
        sb.append("<?xml version='1.0'?>");
        sb.append("<message>");
        Utils.appendTag(sb, "user", Utils.encodeXml(user));
        Utils.appendTag(sb, "service", Utils.encodeXml(service));
        Utils.appendTag(sb, "passwd", Utils.encodeXml(password));
        Utils.appendTag(sb, "from", Utils.encodeXml(from));
        Utils.appendTag(sb, "to", Utils.encodeXml(to));
        Utils.appendTag(sb, "text", Utils.encodeXml(text));
        sb.append("</message>");
        return sb.toString();
    }
}
