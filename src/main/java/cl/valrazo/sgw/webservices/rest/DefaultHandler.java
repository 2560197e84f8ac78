/*
 * Base servlet for REST handlers, giving subclasses helpers that set a status code and write an
 * XML body to the response. Each send helper sets the status first and then writes. Write failures
 * are only logged, so the status stays set and no exception reaches the caller. The doGET, doPOST,
 * doPUT and doDELETE hooks take a Jetty Request and answer 501 unless a subclass supplies its own.
 */
package cl.valrazo.sgw.webservices.rest;

import cl.cyravik.commons.utils.Utils;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.jetty.server.Request;

public class DefaultHandler extends HttpServlet {

    /**
     * Objeto para utilizar LOG
     */
    private Logger log=LogManager.getLogger(DefaultHandler.class);

    
    //Metodos genericos que usan a Utils (lo puede usar cualquier servicio REST).
    protected static String encodeXml(String s) {
        return Utils.encodeXml(s);
    }

    /**
     * This is separate from HttpServlet.doGet, with a different name and parameter type, so it
     * runs only when a subclass calls it.
     */
    protected void doGET(Request request, HttpServletResponse response) {
        response.setStatus(HttpServletResponse.SC_NOT_IMPLEMENTED);
    }

    protected void doDELETE(Request request, HttpServletResponse response) {
        response.setStatus(HttpServletResponse.SC_NOT_IMPLEMENTED);
    }

    protected void doPOST(Request request, HttpServletResponse response) {
        response.setStatus(HttpServletResponse.SC_NOT_IMPLEMENTED);
    }

    protected void doPUT(Request request, HttpServletResponse response) {
        response.setStatus(HttpServletResponse.SC_NOT_IMPLEMENTED);
    }

    protected void sendBadRequestResponse(String text, HttpServletResponse response) {
        try {
            log.warn("Se ha rechazado una peticion incorrecta. " + text);
            response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
            // The body is the text wrapped by getMsgAsXml, so the message is XML-encoded.
            response.getWriter().write(getMsgAsXml(text));
        } catch (Exception e) {
            log.error("Ocurrio un error al responder peticion: " + e);
        }
    }

    protected void sendInternalErrorResponse(String text, HttpServletResponse response) {
        try {
            log.warn("Se ha rechazado una peticion por error interno. " + text);
            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            response.getWriter().write(getMsgAsXml(text));
        } catch (Exception e) {
            log.error("Ocurrio un error al responder peticion: " + e);
        }
    }

    protected void sendOkResponse(String text, HttpServletResponse response) {
        try {
            response.setStatus(HttpServletResponse.SC_OK);
            response.getWriter().write(getMsgAsXml(text));
        } catch (Exception e) {
            log.error("Ocurrio un error al responder peticion: " + e);
        }
    }

    protected void sendResponse(String text, HttpServletResponse response, int status) {
        try {
            response.setStatus(status);
            // Unlike the other helpers, the text goes in unencoded and without an XML declaration,
            // so the caller must pass well-formed XML content.
            response.getWriter().write("<entel>" + text+"</entel>");
        } catch (Exception e) {
            log.error("Ocurrio un error al responder peticion: " + e);
        }
    }

    /**
     * Builds the document by concatenation: the declaration, then msgresp, then info holding the
     * text run through Utils.encodeXml, each part on its own line.
     */
    protected String getMsgAsXml(String error) {
        //Retorna el mensaje codificado dentro de <msgresp><info>
        String s = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<msgresp>";
        s = s + "\n<info>";
        s = s + Utils.encodeXml(error);
        s = s + "</info>\n";
        s = s + "</msgresp>\n";
        return s;
    }

}
