/*
 * Runs the gateway's two embedded Jetty servers. configure loads ports, thread limits and
 * connection limits into static fields, and startService, which must come after it, builds a SOAP
 * server hosting a CXF servlet and a REST server with maintenance, gateway and admin servlets,
 * both behind one transaction-id filter. Once both servers have started, startService publishes
 * the SOAP endpoint, registers this node in the database and then blocks joining the servers.
 * isAlive, stopService and getStatus read or act on the state that startService leaves behind.
 */
package cl.valrazo.sgw.main.service;

import cl.valrazo.sgw.data.DataAccess;
import cl.valrazo.sgw.main.SGW;
import cl.valrazo.sgw.webservices.FilterTxID;
import cl.valrazo.sgw.webservices.rest.MaintenanceHandler;
import cl.valrazo.sgw.webservices.rest.v1.AdminHandler;
import cl.valrazo.sgw.webservices.rest.v1.HttpHandler;
import cl.valrazo.sgw.webservices.soap.v1.SGWImpl;
import cl.valrazo.sgw.webservices.soap.v1.SGWInterface;
import cl.cyravik.commons.GlobalConfig;
import cl.cyravik.commons.Service;
import cl.cyravik.commons.utils.Utils;

import javax.xml.ws.Endpoint;

import org.apache.cxf.Bus;
import org.apache.cxf.BusFactory;
import org.apache.cxf.transport.servlet.CXFServlet;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.nio.SelectChannelConnector;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.util.thread.QueuedThreadPool;

public class SGWServer implements Service {
	/**
	 * Built once from SGW.VERSION_MAJOR and VERSION_MINOR, giving a string of the form
	 * "SGW/<major>.<minor>".
	 */
	public static final String SERVER_HEADER = "SGW/"+SGW.VERSION_MAJOR+"."+SGW.VERSION_MINOR;
	private static Logger log = LogManager.getLogger(SGWServer.class);

	/**
	 * Set true only after both servers, the SOAP endpoint and node registration have succeeded;
	 * cleared by stopService and when startService's joins return.
	 */
	private boolean isRunning = false;
	Server serverSoap;
	Server serverRest;

	/**
	 * Static, so every instance shares the values loaded by the last configure call; startService
	 * reads them and must run after a successful configure.
	 */
	private static int CFG_REST_PORT;
	private static int CFG_REST_RESTMAXTHREADS; //300
	private static int CFG_SOAP_PORT;
	private static int CFG_SOAP_SOAPMAXTHREADS; //300

	public static int SGW_MAXCONN;
	public static int SGW_DEFAULTCONN;

	@Override
	public boolean configure(GlobalConfig config) {
		log.info("Cargando configuraciones de SGW desde archivo de configuracion");
		try {
			CFG_REST_PORT = GlobalConfig.getIntegerValue("general.restport");
			if(CFG_REST_PORT== 0){
				log.error("Valor no configurado [general.restport]");
				return false;
			}
			CFG_REST_RESTMAXTHREADS= GlobalConfig.getIntegerValue("general.restmaxthreads");
			// Unlike the ports, a missing or negative count does not fail configuration: 0 or -5
			// becomes 300.
			if(CFG_REST_RESTMAXTHREADS<=0){
				log.warn("Valor no configurado [general.restmaxthreads]. Se asume 300");
				CFG_REST_RESTMAXTHREADS=300;
			}

			CFG_SOAP_PORT = GlobalConfig.getIntegerValue("general.soapport");
			if(CFG_SOAP_PORT== 0){
				log.error("Valor no configurado [general.soapport]");
				return false;
			}
			CFG_SOAP_SOAPMAXTHREADS= GlobalConfig.getIntegerValue("general.soapmaxthreads");
			if(CFG_SOAP_SOAPMAXTHREADS<=0){
				log.warn("Valor no configurado [general.soapmaxthreads]. Se asume 300");
				CFG_SOAP_SOAPMAXTHREADS=300;
			}

			SGW_MAXCONN = GlobalConfig.getIntegerValue("conections.sgw.DefaultMaxConnections");
			// Only 0 is treated as unset and replaced by 10; a negative value is kept as read.
			if (SGW_MAXCONN == 0) {
				log.warn("Valor no configurado [conections.sgw.DefaultMaxConnections]");
				SGW_MAXCONN = 10;
			}
			log.debug("DefaultMaxConnections = "+SGW_MAXCONN);

			SGW_DEFAULTCONN = GlobalConfig.getIntegerValue("conections.sgw.MaxTotalConnections");
			if (SGW_DEFAULTCONN == 0) {
				log.warn("Valor no configurado [conections.sgw.MaxTotalConnections]");
				SGW_DEFAULTCONN = 10;
			}
			log.debug("MaxTotalConnections = "+SGW_DEFAULTCONN);

			return true;
		} catch (Exception e) {
			log.error("Error al configurar SGWServer: " + e);
			return false;
		}
	}

	@Override
	public boolean isAlive() {
		return isRunning;
	}

	@Override
	public void startService() {

		/* ******************************************************************* */
		// Iniciar servidor SOAP
		log.info("Iniciando SOAP en puerto[" + CFG_SOAP_PORT + "]");

		// Forzar CXFBusFactory mientras se levanta el servicio; se restaura al final
		String busFactory = System.getProperty("org.apache.cxf.bus.factory");
		// The previous value, possibly null, is restored in the finally block, so the override
		// lasts only while the servers and the endpoint are built.
		System.setProperty("org.apache.cxf.bus.factory",
				"org.apache.cxf.bus.CXFBusFactory");

		serverSoap = new Server(CFG_SOAP_PORT); //Puerto para SOAP
		QueuedThreadPool qtpSOAP = new QueuedThreadPool();
		qtpSOAP.setMaxThreads(CFG_SOAP_SOAPMAXTHREADS);
		serverSoap.setThreadPool(qtpSOAP);

		ServletContextHandler servletSOAPContextV1 = new ServletContextHandler(
				ServletContextHandler.NO_SESSIONS);
		servletSOAPContextV1.setContextPath("/");
		serverSoap.setHandler(servletSOAPContextV1);
		CXFServlet cxf = new CXFServlet();
		ServletHolder servletSOAPHolder = new ServletHolder(cxf);
		// CXF services are served under /v1/, so the endpoint later published as "/SGW" is reached
		// at /v1/SGW on the SOAP port.
		servletSOAPContextV1.addServlet(servletSOAPHolder, "/v1/*");

		// Filtro compartido con REST
		FilterHolder txIDFilter = new FilterHolder(new FilterTxID());
		// One FilterTxID instance is registered on both the SOAP and REST contexts, so any state
		// it keeps is shared by both servers.
		servletSOAPContextV1.addFilter(txIDFilter, "/*", null);
		/* ******************************************************************* */
		// Iniciar servidor REST
		log.info("Iniciando REST en puerto[" + CFG_REST_PORT + "]");

		SelectChannelConnector connector = new SelectChannelConnector();
		connector.setPort(CFG_REST_PORT);

		// El numero de acceptors depende del numero de CPU
		connector.setAcceptors(Math.max(Runtime.getRuntime().availableProcessors() - 1, 1));		
		serverRest = new Server();
		serverRest.addConnector(connector);
		
		QueuedThreadPool qtpREST = new QueuedThreadPool();
		qtpREST.setMaxThreads(CFG_REST_RESTMAXTHREADS);
		serverRest.setThreadPool(qtpREST);
		
		ServletContextHandler servletRESTContextV1 = new ServletContextHandler(
				ServletContextHandler.NO_SESSIONS);
		servletRESTContextV1.setContextPath("/");
		
		serverRest.setHandler(servletRESTContextV1);

		// Resource HTTP Maintenance
		MaintenanceHandler httpHandlerMantencion = new MaintenanceHandler();
		// Jetty picks the longest matching path, so /v1/reception/admin/x goes to AdminHandler,
		// /v1/reception/x to HttpHandler, and everything else to MaintenanceHandler.
		servletRESTContextV1.addServlet(new ServletHolder(httpHandlerMantencion), "/*");

		// Resource HTTP v1
		HttpHandler httpHandlerGateway = new HttpHandler();
		servletRESTContextV1.addServlet(new ServletHolder(httpHandlerGateway), "/v1/reception/*");

		// Resource HTTP Administracion
		AdminHandler httpHandlerAdmin = new AdminHandler();
		servletRESTContextV1.addServlet(new ServletHolder(httpHandlerAdmin), "/v1/reception/admin/*");

		// Filtro compartido con SOAP
		servletRESTContextV1.addFilter(txIDFilter, "/*", null);
		/* ******************************************************************* */
			try {
				log.info("levantando server");
				// SOAP starts first; if it throws, REST is never started, and the catch still
				// calls stopService.
				serverSoap.start();
			log.info("soap");
				serverRest.start();
			log.info("rest");

				// The servlet's bus is read after the SOAP server has started and is made the
				// default, so Endpoint.publish with a relative address attaches to this servlet
				// instead of opening its own listener.
				Bus bus = cxf.getBus();
				BusFactory.setDefaultBus(bus);

				SGWInterface wsSGW = new SGWImpl();
				Endpoint.publish("/SGW", wsSGW);

				// Runs only after both servers and the endpoint are up. If it throws, the catch
				// stops the servers and reports the service as not running.
				DataAccess.registrarNodoEnBD(Utils.getHostAddress(),CFG_REST_PORT, CFG_SOAP_PORT, Utils.getHostName());

			} catch (Exception e) {
				log.fatal("No se pudo iniciar el servicio: " + e);
				// Returns without setting isRunning, so isAlive keeps reporting false after a
				// failed start.
				stopService();
				return;
			} finally {
				if (busFactory != null) {
					System.setProperty("org.apache.cxf.bus.factory", busFactory);
				}else{
					System.clearProperty("org.apache.cxf.bus.factory");
				}
			}

		isRunning = true;

		log.info("Jetty iniciado, esperando conexiones...");
		try {
			// Blocks the calling thread until the SOAP server stops and then until the REST server
			// stops, so startService does not return while the service is up.
			serverSoap.join();
			serverRest.join();

		} catch (Exception e) {
		}

		log.info("Finalizado!");
		isRunning = false;

	}

	@Override
	public void stopService() {
		// Cleared before stopping so that isAlive reports false at once; stopping the servers also
		// lets the joins in startService return.
		isRunning = false;
		try {
			serverSoap.stop();
			serverRest.stop();
		} catch (Exception e) {
		}
	}

	@Override
	public String getStatus() {
		StringBuilder sb = new StringBuilder();

		sb.append((serverSoap.isRunning() ? "SoapServer Running\n"
				: "SoapServer Stopped\n"));
		sb.append("  Threads: " + serverSoap.getThreadPool().getThreads() + "\n");
		sb.append("  Threads Inactivos: " + serverSoap.getThreadPool().getIdleThreads()
				+ "\n\n");

		sb.append((serverRest.isRunning() ? "RestServer Running\n"
				: "RestServer Stopped\n"));
		sb.append("  Threads: " + serverRest.getThreadPool().getThreads() + "\n");
		sb.append("  Threads Inactivos: " + serverRest.getThreadPool().getIdleThreads()
				+ "\n\n");

		return sb.toString();
	}
}
