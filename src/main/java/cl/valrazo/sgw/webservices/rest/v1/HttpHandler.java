/*
 * Receives gateway messages over HTTP on Jetty and answers each one with a small XML document.
 * service dispatches by verb, and doGET and doPOST act only when the path starts, ignoring case,
 * with /dosgwget or /dosgwpost. Both gateway methods first check the caller's remote address
 * against a platform table, then parse the XML message with GatewayXMLParser, then reply. The POST
 * path also picks a delivery route from per-platform flags, checking EMSG first and then
 * all-migration, and calls EMSGSender or the shared static BusinessSGW. Every reply, success or
 * error, is written by doResponse or doError.
 */
package cl.valrazo.sgw.webservices.rest.v1;

import cl.valrazo.sgw.business.BusinessSGW;
import cl.valrazo.sgw.data.tables.PlatformTable;
import cl.valrazo.sgw.entities.excepcions.GenericException;
import cl.valrazo.sgw.entities.requests.ParsedRequest;
import cl.valrazo.sgw.parsers.GatewayXMLParser;
import cl.valrazo.sgw.senders.EMSGSender;
import cl.valrazo.sgw.utils.Constants;
import cl.valrazo.sgw.webservices.rest.DefaultHandler;
import cl.cyravik.commons.GlobalConfig;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.jetty.server.Request;

public class HttpHandler extends DefaultHandler {
	private static final Logger log = LogManager.getLogger(HttpHandler.class);
	private static final BusinessSGW bSGW = new BusinessSGW();
	/**
	 * These texts become the description element of error XML bodies built by Interpreter.
	 */
	private static final String PARSE_ERROR = "Error parseando XML de entrada";
	private static final String PLATFORM_ERROR = "Plataforma no registrada";
	private static final String RESPONSE_PARSE_ERROR = "Error parseando XML de respuesta";
	private static final String METHOD_ERROR = "Error llamando metodo EMSGSender";

	protected void service(HttpServletRequest httpServletRequest, HttpServletResponse response) throws IOException, ServletException {
		Request request = (Request) httpServletRequest;
		request.setHandled(true);

		// The switch on a String compares with equals, so verbs are case-sensitive. Anything other
		// than these four verbs gets 405.
		switch (request.getMethod()) {
		case "GET":
			doGET(request, response);
			break;
		case "PUT":
			doPUT(request, response);
			break;
		case "POST":
			doPOST(request, response);
			break;
		case "DELETE":
			doDELETE(request, response);
			break;
		default:
			response.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
			log.warn("Peticion incorrecta: " + request.getMethod() + " " + request.getPathInfo());
			break;
		}
	}

	protected void doGET(Request request, HttpServletResponse response) {
		// The path is lowercased before the prefix test, so /doSGWget matches as well. Other paths
		// leave this method without writing a body.
		if (request.getPathInfo().toLowerCase().startsWith("/dosgwget"))
			doGatewayGet(request, response);
	}

	protected void doPOST(Request request, HttpServletResponse response) {
		if (request.getPathInfo().toLowerCase().startsWith("/dosgwpost"))
			doGatewayPost(request, response);
	}

	private void doGatewayGet(Request request, HttpServletResponse response) {
		// This provisional 200 is overwritten by whichever doResponse or doError call ends the
		// request.
		response.setStatus(HttpServletResponse.SC_OK);
		// Each GET builds and loads its own PlatformTable via cargaInicial, whereas the POST path
		// reads the shared GlobalConfig.platformTable.
		PlatformTable pt = new PlatformTable();
		pt.cargaInicial();
		String host = request.getRemoteAddr();
		// The caller is identified only by its remote IP. An address not found in the table ends
		// the request with 401 before the message is read.
		boolean platform = pt.existsPlatform(host);

		if (!platform) {
			log.error("la plataforma [" + host + "] no se encuentra registrada en la base de datos.");
			doError(HttpServletResponse.SC_UNAUTHORIZED, response, Constants.GATEWAY_SERVICE, PLATFORM_ERROR);
			return;
		}

		String msg = request.getParameter("msg");
		log.info(msg);
		// A missing msg query parameter is answered with 400 and the same text as a malformed XML
		// message.
		if (msg == null) {
			doError(HttpServletResponse.SC_BAD_REQUEST, response, Constants.GATEWAY_SERVICE, PARSE_ERROR);
			return;
		}
		// The query text is turned into UTF-8 bytes because the parser reads from an InputStream.
		InputStream stream = new ByteArrayInputStream(msg.getBytes(StandardCharsets.UTF_8));

		try {
			// The parsed request is only logged here. Any parse failure returns 400 and stops
			// before the OK body is written.
			ParsedRequest parsedRequest = new GatewayXMLParser().parse(stream);
			log.info(parsedRequest.getUser() + "," + parsedRequest.getService());
		} catch (Exception ex) {
			log.error("Error al parsear el XML de peticion: {}", ex.getMessage(), ex);
			doError(HttpServletResponse.SC_BAD_REQUEST, response, Constants.GATEWAY_SERVICE, PARSE_ERROR);
			return;
		}

		try {
			String xml = "<?xml version='1.0'?><response><code>" + HttpServletResponse.SC_OK + "</code><description>OK GET</description></response>";
			doResponse(HttpServletResponse.SC_OK, response, Constants.CHANGE_NUMBER_SERVICE, xml);
		} catch (Exception ex) {
			log.error(ex.getMessage(), ex);
			doError(HttpServletResponse.SC_CONFLICT, response, Constants.GATEWAY_SERVICE, RESPONSE_PARSE_ERROR);
		}
	}

	private void doGatewayPost(Request request, HttpServletResponse response) {
		// Provisional status, replaced by the final doResponse or doError.
		response.setStatus(HttpServletResponse.SC_OK);
		ParsedRequest parsedRequest = null;
		EMSGSender es = new EMSGSender();
		// This request's own flags; the handler instance serves every request.
		Boolean isEMSG = false;
		Boolean isGetMigration = false;

		String host = request.getRemoteAddr();
		// The platform check must pass before the body is read; an unregistered address gets 401.
		boolean platform = GlobalConfig.platformTable.existsPlatform(host);

		if (!platform) {
			log.error("La plataforma [" + host + "] no se encuentra registrada en la base de datos.");
			doError(HttpServletResponse.SC_UNAUTHORIZED, response, Constants.GATEWAY_SERVICE, PLATFORM_ERROR);
			return;
		}

		log.info("Validando Plataforma. Plataforma [" + host + "] valida");

		// Preparar estructura objeto a partir de XML
		try {
			// The XML comes straight from the request body stream. An IOException is logged in
			// full, while other exceptions log only a fixed line plus the message at debug level.
			// Both cases end in 400 with PARSE_ERROR.
			parsedRequest = new GatewayXMLParser().parse(request.getInputStream());

			log.info("Datos Notificacion user[{}] service[{}] from[{}] to[{}] text[{}] ", parsedRequest.getUser(), parsedRequest.getService(),
					parsedRequest.getFrom(), parsedRequest.getTo(), parsedRequest.getText());

		} catch (IOException ex) {
			log.error(ex);
			doError(HttpServletResponse.SC_BAD_REQUEST, response, Constants.GATEWAY_SERVICE, PARSE_ERROR);
			return;
		} catch (Exception ex) {

			log.error("Error al parsear el XML de peticion");
			log.debug(ex.getMessage());
			doError(HttpServletResponse.SC_BAD_REQUEST, response, Constants.GATEWAY_SERVICE, PARSE_ERROR);
			return;
		}

		// Validacion flag EMSG TRUE o FALSE
		try {
			// Flags are looked up by the same remote address used in the registration check above.
			// A lookup failure ends the request here.
			isEMSG = GlobalConfig.platformTable.getIsEMSG(host);
		} catch (Exception e) {
			log.error(e.getMessage());
			doError(HttpServletResponse.SC_BAD_REQUEST, response, "isEMSG", "Error al obtener flag EMSG");
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			return;
		}
		log.info("Validando configuracion flujo EMSG. Flujo EMSG Activo = " + isEMSG);
		// The EMSG flag takes precedence, and the migration flag is read only when EMSG is off.
		if (isEMSG) {
			// Bloque try llamada a metodo EMSG
			try {
				// El metodo entrega un String[] code; code[0] = HTTPStatusCode;
				// code[1] = description;
				String[] emsg = es.send2EMSG(parsedRequest, request, response);
				// Only the code string "202" from EMSG counts as success and yields a 200 OK body;
				// any other code, for example "500", gives 400 with "Error al llamar a EMSG".
				if (emsg[0].equals("202")) {
					try {
						String xml = "<?xml version='1.0'?><response><code>" + HttpServletResponse.SC_OK + "</code><description>OK</description></response>";
						doResponse(HttpServletResponse.SC_OK, response, Constants.GATEWAY_SERVICE, xml);
					} catch (Exception ex) {
						log.error(ex.getMessage(), ex);
						doError(HttpServletResponse.SC_CONFLICT, response, Constants.GATEWAY_SERVICE, RESPONSE_PARSE_ERROR);
					}
				} else {
					doError(HttpServletResponse.SC_BAD_REQUEST, response, Constants.GATEWAY_SERVICE, "Error al llamar a EMSG");
				}
			} catch (Exception e) {
				log.error(e.getMessage());
				doError(HttpServletResponse.SC_BAD_REQUEST, response, "EMSGSender", "Error al llamar metodo");
				response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
				return;
			}
		} else {
			// Validacion flag GetMigrationInfo TRUE o FALSE
			try {
				// If this lookup throws, the request ends before any BusinessSGW call.
				isGetMigration = GlobalConfig.platformTable.getIsAllMigration(host);
			} catch (Exception e) {
				log.error(e.getMessage());
				doError(HttpServletResponse.SC_BAD_REQUEST, response, "isGetMigration", "Error al obtener flag ");
				response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
				return;
			}

			log.info("Validando configuracion flujo GetMigrationInfo. Flujo GetMigrationInfo Activo = " + isGetMigration);

			if (isGetMigration) {
				// El metodo getMigrationInfo() recibe como valor msisdn y
				// entrega como respuesta un int
				// Retorna isMigrated = 1 si efectivamente fue migrado a TDE
				// Retorna isMigrated = 0 si el movil no fue migrado
				// Retorna isMigrated = -1 si hubo error al consultar a
				// GetMigrationInfo
				log.debug("Enviando peticion a BusinessSGW.getMigrationInfo()");

				// The lookup key is the message's destination number.
				int isMigrated = bSGW.getMigrationInfo(parsedRequest.getTo());

				// Only an exact 1 sets ism. For example, 0 routes to asIsService, -1 ends the
				// request with the service-unavailable error, and any other value, such as 2, ends
				// it with the not-registered error.
				boolean ism = false;
				if (isMigrated == 1) {
					ism = true;
				}

				log.info("Validando migracion a TDE. Movil migrado a TDE = " + ism);

				if (ism) { // Esta migrado a TDE
					// Llamada a metodo TdE
					log.debug("Enviando peticion a BusinessSGW.createNotification()");
					bSGW.createNotification();
				} else {
					if (isMigrated == 0) {
						// Llamada a metodo AIS
						log.debug("Enviando peticion a BusinessSGW.asIsService()");
						bSGW.asIsService();
					} else if (isMigrated == -1) {
						log.error("Servicio [GetMigrationInfo] no disponible");
						doError(HttpServletResponse.SC_BAD_REQUEST, response, "GetMigrationInfo", "Servicio [GetMigrationInfo] no disponible ");
						response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
						return;
					} else {
						log.error("[GetMigrationInfo] El numero no esta registrado");
						doError(HttpServletResponse.SC_BAD_REQUEST, response, "GetMigrationInfo", "El numero no esta registrado ");
						response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
						return;
					}
				}
				// Only the 1 and 0 outcomes reach this point, because the other branches return
				// early.
				try {
					String xml = "<?xml version='1.0'?><response><code>" + HttpServletResponse.SC_OK + "</code><description>OK</description></response>";
					doResponse(HttpServletResponse.SC_OK, response, Constants.GATEWAY_SERVICE, xml);
				} catch (Exception ex) {
					log.error(ex.getMessage(), ex);
					doError(HttpServletResponse.SC_CONFLICT, response, Constants.GATEWAY_SERVICE, RESPONSE_PARSE_ERROR);
				}
			} else {
				// Llamada a metodo TdE
				log.debug("Enviando peticion a BusinessSGW.createNotification()");
				// With the migration flag off, every message goes to createNotification without a
				// migration lookup, then gets 200 OK.
				bSGW.createNotification();
				try {
					String xml = "<?xml version='1.0'?><response><code>" + HttpServletResponse.SC_OK + "</code><description>OK</description></response>";
					doResponse(HttpServletResponse.SC_OK, response, Constants.GATEWAY_SERVICE, xml);
				} catch (Exception ex) {
					log.error(ex.getMessage(), ex);
					doError(HttpServletResponse.SC_CONFLICT, response, Constants.GATEWAY_SERVICE, RESPONSE_PARSE_ERROR);
				}
			}
		}
	}

	/**
	 * Unlike the admin handler's copy, this writer catches only IOException. On a write failure it
	 * sets status 500 and logs at error level.
	 */
	private void doResponse(int status, HttpServletResponse response, String method, String xmlString) {
		try {
			response.setStatus(status);
			response.setContentLength(xmlString.getBytes().length);
			response.getWriter().write(xmlString);
		} catch (IOException ex) {
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			log.error("No se puede responder a: [" + method + "] Error:" + ex.getMessage());
		}
	}

	/**
	 * The status and body code are taken from the exception, so they always agree.
	 */
	private void doError(HttpServletResponse response, String method, GenericException e) {
		try {
			String xmlString = Interpreter.genericError(e);
			response.setStatus(e.getCode());
			response.setContentLength(xmlString.getBytes().length);
			response.getWriter().write(xmlString);
		} catch (IOException ex) {
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			log.error("No se puede responder a: [" + method + "] Error:" + ex.getMessage());
		}
	}

	/**
	 * The XML body is built through Interpreter from status and message, and then written with its
	 * byte length as Content-Length.
	 */
	private void doError(int status, HttpServletResponse response, String method, String message) {
		try {
			String xmlString = Interpreter.genericError(status, message);
			response.setStatus(status);
			response.setContentLength(xmlString.getBytes().length);
			response.getWriter().write(xmlString);
		} catch (IOException ex) {
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			log.error("No se puede responder a: [" + method + "] Error:" + ex.getMessage());
		}
	}
}
