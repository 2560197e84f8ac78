/*
 * Answers monitoring and administration requests over REST: ping, status, version, config,
 * configuration reload and a reset reply, with the last two offered for this node or for every
 * node. service accepts only eight fixed paths, compared case-insensitively, and dispatches each
 * to its own private method; any HTTP method is accepted. The All variants read the node list from
 * DataAccess and call the matching Self path on each node in turn over HTTP. They gather the
 * replies into one XML document and delete from the database any node whose call returns status
 * -1.
 */
package cl.valrazo.sgw.webservices.rest;

import cl.valrazo.sgw.data.DataAccess;
import cl.valrazo.sgw.main.SGW;
import cl.cyravik.commons.GlobalConfig;
import cl.cyravik.commons.utils.HttpResponse;
import cl.cyravik.commons.utils.Utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.jetty.server.Request;

/**
 * Focus de esta clase es monitoreo.
 *
 */
public class MaintenanceHandler extends DefaultHandler {

    /**
     * Objeto para utilizar LOG
     */
    private static Logger log=LogManager.getLogger(MaintenanceHandler.class);

    /**
     * Servicio HTTP utilizado para atender las peticiones REST
     * @param request
     * @param response
     * @throws IOException
     * @throws ServletException
     */
    @Override
    protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        // The cast assumes the servlet runs under Jetty, and the request is marked handled before
        // any branch, so even the 404 path counts as handled.
        Request peticion = (Request) request;
        peticion.setHandled(true);
        // Whitelist check on the lower-cased path, so the /reloadConfigSelf and /resetSelf URLs
        // built by the All methods match the lower-case entries here.
        if (request.getPathInfo().toLowerCase().equals("/ping")
                || request.getPathInfo().toLowerCase().equals("/status")
                || request.getPathInfo().toLowerCase().equals("/version")
                || request.getPathInfo().toLowerCase().equals("/config")
                || request.getPathInfo().toLowerCase().equals("/reloadconfigself")
                || request.getPathInfo().toLowerCase().equals("/reloadconfigall")
                || request.getPathInfo().toLowerCase().equals("/resetself")
                || request.getPathInfo().toLowerCase().equals("/resetall")
                ) {
        } else {
            //NOK
            response.setStatus(HttpServletResponse.SC_NOT_FOUND);
            try {
                // The body echoes the lower-cased path, so /Foo is shown as /foo; a writer failure
                // is only logged because the 404 status is already set.
                response.getWriter().print("<msgresp>No existe opcion solicitada[" + request.getPathInfo().toLowerCase() + "]</msgresp>");
            } catch (IOException ioe) {
                log.error("Error al revisar contenido de peticion: " + ioe);
            }
            log.warn("Peticion incorrecta: " + request.getMethod() + " " + request.getPathInfo());
            // Stops here so that no handler runs for an unknown path.
            return;
        }        
        //Agregamos HEADER a respuesta
        response.setContentType("text/xml;charset=UTF-8");
        //Identificamos que tipo de operacion se esta pidiendo
        if (request.getPathInfo().toLowerCase().equals("/ping")) {
            doPing(peticion, response);
        } else if (request.getPathInfo().toLowerCase().equals("/status")) {
            doStatus(peticion, response);
        } else if (request.getPathInfo().toLowerCase().equals("/version")) {
            doVersion(peticion, response);
        } else if (request.getPathInfo().toLowerCase().equals("/config")) {
            doConfig(peticion, response);
        } else if (request.getPathInfo().toLowerCase().equals("/reloadconfigself")) {
            doReloadConfigSelf(peticion, response);
        } else if (request.getPathInfo().toLowerCase().equals("/reloadconfigall")) {
            doReloadConfigAll(peticion, response);
        }else if (request.getPathInfo().toLowerCase().equals("/resetself")) {
            doResetSelf(peticion, response);
        }else if (request.getPathInfo().toLowerCase().equals("/resetall")) {
            doResetAll(peticion, response);
        }else {
            //NOK
            response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
            // The whitelist above and this dispatch chain must list the same paths; a path added
            // only to the whitelist ends here with 400 and an empty body.
            log.warn("Peticion incorrecta: " + request.getMethod() + " " + request.getPathInfo());
            return;
        }
    }

    /* Metodos para PING/STATUS/CONFIG  */
    /* ------------------------------------------------------------  */
    /* Contestamos a PING con HTTP 200 y el estado como body          */
    /* ------------------------------------------------------------  */
    private void doPing(Request request, HttpServletResponse response) {
        // Fixed body that does not depend on any service state, so a 200 only shows that the
        // process accepts HTTP.
        response.setStatus(HttpServletResponse.SC_OK);
        response.setContentType("text/xml");
        try {
            String respuestaString = "<?xml version='1.0'?>";
            respuestaString = respuestaString + "<estado>"+"SGW running"+"</estado>";
            response.getWriter().write(respuestaString);
            log.info("Respondiendo PING");
        } catch (IOException ioe) {
            log.warn("No se puede responder a ping: " + ioe.getMessage());
        	// The status is set after a failed write, so it takes effect only if the response was
        	// not yet committed.
        	response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }
    }

    /* ------------------------------------ */
    /* Contestamos a STATUS y el estado actual del servicio */
    /* ------------------------------------ */
    private void doStatus(Request request, HttpServletResponse response) {
        response.setStatus(HttpServletResponse.SC_OK);
        // Overrides the text/xml type set in service, because the status report is plain lines.
        response.setContentType("text/plain");
        try {
            // Uptime in ms since SGW.timeStart, broken down by repeated division and subtraction.
            // Example: 90061000 ms gives 1 day, leaving 3661000; then 1 hour, leaving 61000; then
            // 1 minute, leaving 1000; then 1 second, printed as "1 days, 01:01:01".
            long timeRunning = System.currentTimeMillis() - SGW.timeStart;

            //sacamos los dias de ejecucion
            long days = timeRunning / (1000 * 60 * 60 * 24);
            timeRunning = timeRunning - days * (1000 * 60 * 60 * 24);

            //sacamos las horas de ejecucion
            int hours = (int) (timeRunning / (1000 * 60 * 60));
            // After whole days are removed, hours is at most 23, so the int product stays within
            // int range.
            timeRunning -= hours * (1000 * 60 * 60);

            //y calculamos los minutos y segundos de ejecucion..
            int minutes = (int) (timeRunning / (1000 * 60));
            timeRunning -= minutes * (1000 * 60);
            int seconds = (int) (timeRunning / (1000));

            Runtime runtime = Runtime.getRuntime();
            StringBuilder sb = new StringBuilder();

            String uptime = String.format("%d days, %02d:%02d:%02d", days, hours, minutes, seconds);
            sb.append("SGW is Running\nUptime=[").append(uptime).append("]\n\n");

            // Memory figures are whole megabytes; integer division drops the remainder, so 1.9 MB
            // shows as 1.
            sb.append("Memoria Usada: ").append((runtime.totalMemory() - runtime.freeMemory()) / (1024 * 1024)).append(" MB\n");
            sb.append("Memoria Total: ").append(runtime.totalMemory() / (1024 * 1024)).append(" MB\n");
            sb.append("Memoria Libre: ").append(runtime.freeMemory() / (1024 * 1024)).append(" MB\n");
            sb.append("Memoria Máxima: ").append(runtime.maxMemory() / (1024 * 1024)).append(" MB\n\n");
            sb.append("Service Status:\n--------------\n");

            // Service-specific lines come from SGW.getStatus and are appended as given.
            sb.append(SGW.getStatus());

            response.getWriter().write(sb.toString());
            log.info("Respondiendo STATUS");
        } catch (IOException ioe) {
            log.warn("No se puede responder a status: " + ioe.getMessage());
            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }
    }

    /* ----------------------------------------------- */
    /* Nos pidieron el numero de version del servicio */
    /* ----------------------------------------------- */
    private void doVersion(Request request, HttpServletResponse response) {
        response.setStatus(HttpServletResponse.SC_OK);
        response.setContentType("text/xml");
        try {
            // The version numbers and each CHANGE_LOG entry are concatenated into the XML without
            // encoding, so they must not contain markup characters.
            String respuestaString = "<?xml version='1.0'?><version>";
            respuestaString = respuestaString + "<service>SGW</service>";
            respuestaString = respuestaString + "<provider>Valrazo</provider>";
            respuestaString = respuestaString + "<current><mayor>" + SGW.VERSION_MAJOR + "</mayor>";
            respuestaString = respuestaString + "<minor>" + SGW.VERSION_MINOR + "</minor>";
            respuestaString = respuestaString + "<patchlevel>" + SGW.VERSION_PATCH + "</patchlevel></current>";
            respuestaString = respuestaString + "<changelog>";
            for (String change : SGW.CHANGE_LOG) {
                respuestaString = respuestaString + "<change>" + change + "</change>";
            }
            respuestaString = respuestaString + "</changelog></version>";
            response.getWriter().write(respuestaString);
        } catch (IOException ioe) {
            log.warn("No se puede responder con el numero de version: " + ioe.getMessage());
            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }

    }

    /* ----------------------------------------------- */
    /* Nos pidieron la configuracion del servicio      */
    /* ----------------------------------------------- */
    private void doConfig(Request request, HttpServletResponse response) {
        // The content type stays the text/xml;charset=UTF-8 set in service, since this method does
        // not override it.
        response.setStatus(HttpServletResponse.SC_OK);
        try {
            // Each config key becomes an element name and its value goes through encodeXml. Keys
            // are inserted as they are, so they must already be valid element names.
            String config = "<?xml version='1.0'?><config>";

            Iterator<String> keys = GlobalConfig.getConfig().getKeys();
            while (keys.hasNext()) {
                String param = keys.next();
                String value = GlobalConfig.getStringValue(param);
                config += "<" + param + ">" + encodeXml(value) + "</" + param + ">";
            }
            config += "</config>";
            response.getWriter().write(config);
            // Logs the whole config document at info level on each request.
            log.info("Respondiendo CONFIG:"+config);
        } catch (IOException ioe) {
            log.warn("No se puede responder con informacion de configuracion: " + ioe.getMessage());
            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }
    }

    private void doReloadConfigSelf(Request request, HttpServletResponse response) {
        response.setStatus(HttpServletResponse.SC_OK);
        response.setContentType("text/plain");
        try {
            String config = Utils.getHostName() +" ";
            
            // The status stays 200 whether the reload succeeds or not; only the body, the host
            // name followed by Reload OK or Reload Error, tells the outcome.
            if (SGW.reloadConfig()) {
                config = config + "Reload OK";
            }else {
                config = config + "Reload Error";
            }
            response.getWriter().write(config);
            log.info("Respondiendo CONFIG:" + config);
        } catch (IOException ioe) {
            log.warn("No se puede responder con informacion de configuracion: " + ioe.getMessage());
        	response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }
    }

    private void doReloadConfigAll(Request request, HttpServletResponse response) {
        response.setStatus(HttpServletResponse.SC_OK);
        String config = "<?xml version='1.0'?><reloadAll>";
        try {
            // Each node entry is read by index: [0] is the host, [1] the port and [2] the name
            // used in messages; [0] is also the key passed when deleting the node.
            ArrayList<String[]> nodos = DataAccess.getNodes();
            String url;
            String mensaje;
            // Fixed 10-second timeout per node, unlike doResetAll, which reads its timeout from
            // configuration. The calls run one after another, so the total wait can reach the node
            // count times 10 s.
            int timeout = 10000;

            for (String[] nodo : nodos) {
                url = "http://" + nodo[0] + ":" + nodo[1] + "/reloadConfigSelf";
                mensaje = "";
                HttpResponse resp = Utils.executeHTTP("GET", url, null, null, timeout);
                // Three outcomes: 200 copies the node's body into the message, -1 is treated as
                // the node being offline and removes it from the database, and any other code
                // reports that status.
                if (resp.getStatusCode() == HttpServletResponse.SC_OK) {
                    mensaje = resp.getBody();
                    log.info(resp.getBody());
                } else if (resp.getStatusCode() == -1) {
                    //No existe una maquina cliente en el servidor. Se eliminan los datos de esta maquina de la BD
                    mensaje = "Nodo " + nodo[2] + " no se encuentra en linea. Se procede a eliminar el nodo de la base de datos.";
                    log.warn("Nodo " + nodo[2] + " no se encuentra en linea. Se procede a eliminar el nodo de la base de datos.");
                    DataAccess.eliminarNodoEnBD(nodo[0]);
                } else {
                    mensaje = "Error al reiniciar nodo " + nodo[2] + ". httpcode: " + resp.getStatusCode();
                    log.error("Error al reiniciar nodo " + nodo[2] + ". httpcode=[" + resp.getStatusCode() + "] Body=[" + resp.getBody() + "]");
                }

                // Node replies are inserted without encoding; in this handler, /reloadConfigSelf
                // answers with plain text giving the host name and the result.
                config += "<mensaje>" + mensaje + "</mensaje>";
            }
            config += "</reloadAll>";
            
            // The document is written only after every node has answered or timed out, so the
            // caller sees nothing until the whole loop ends.
            response.getWriter().write(config);
            log.info("Respondiendo ReloadAll:" + config);
        } catch (IOException ioe) {
            log.warn("No se puede responder con informacion de configuracion: " + ioe.getMessage());
        	response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }
    }
    
    /**
     * Replies with only the host name followed by a space; doResetAll collects this text from each
     * node as its success message.
     */
    private void doResetSelf(Request request, HttpServletResponse response) {
        response.setStatus(HttpServletResponse.SC_OK);
        response.setContentType("text/plain");
        try {
            String config = Utils.getHostName() +" ";
            response.getWriter().write(config);
            log.info("Respondiendo Reset:" + config);
        } catch (IOException ioe) {
            log.warn("No se puede responder con informacion de configuracion: " + ioe.getMessage());
        	response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }
    }

    private void doResetAll(Request request, HttpServletResponse response) {
        response.setStatus(HttpServletResponse.SC_OK);
        String config = "<?xml version='1.0'?><resetAll>";
        // Unlike in doReloadConfigAll, the node loop sits outside the try, so only the final write
        // is guarded against IOException.
        ArrayList<String[]> nodos = DataAccess.getNodes();
        String url;
        // The per-node timeout is read from the conections.httpClient.timeout key and passed to
        // Utils.executeHTTP in the same place as the 10000 used by doReloadConfigAll.
        int timeout = GlobalConfig.getIntegerValue("conections.httpClient.timeout");
        for (String[] nodo : nodos) {
            url = "http://" + nodo[0] + ":" + nodo[1] + "/resetSelf";
            HttpResponse responseClientRest = Utils.executeHTTP("GET", url, null, null, timeout);
            if (responseClientRest.getStatusCode() == HttpServletResponse.SC_OK) {
                config += "<mensaje>" + responseClientRest.getBody() + "</mensaje>";
                log.info(responseClientRest.getBody());
            } else if (responseClientRest.getStatusCode() == -1) {
                //No existe una maquina cliente en el servidor. Se eliminan los datos de esta maquina de la BD
                config += "<mensaje>Nodo " + nodo[2] + " no se encuentra en linea. Se procede a eliminar el nodo de la base de datos." + "</mensaje>";
                log.warn("Nodo " + nodo[2] + " no se encuentra en linea. Se procede a eliminar el nodo de la base de datos.");
                // Same -1 rule as doReloadConfigAll: the node is removed by its host value before
                // the loop moves on.
                DataAccess.eliminarNodoEnBD(nodo[0]);
            } else {
                config += "<mensaje>Error al reiniciar nodo " + nodo[2] + ". httpcode: " + responseClientRest.getStatusCode() + "</mensaje>";
                log.error("Error al reiniciar nodo " + nodo[2] + ". httpcode=[" + responseClientRest.getStatusCode() + "] Body=[" + responseClientRest.getBody() + "]");
            }
        }
        config += "</resetAll>";
        

        try {
            response.getWriter().write(config);
            log.info("Respondiendo ResetAll:" + config);        	
        } catch (IOException ioe) {
            log.warn("No se puede hacer reset al pool: " + ioe.getMessage());
        	response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }
    }    
}
