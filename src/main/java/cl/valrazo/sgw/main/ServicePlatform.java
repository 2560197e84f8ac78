/*
 * Runs a set of Service objects through their lifecycle from a command-line launch. configure
 * parses -c and -h, loads GlobalConfig from the file and then the database, configures each
 * registered service and installs a shutdown hook. start then runs each service on its own thread,
 * and stop marks GlobalConfig as not running and asks live services to stop. Services must be
 * added through addService before configure, since configuration, start, reload and status all
 * walk serviceList in insertion order.
 */
package cl.valrazo.sgw.main;

import cl.cyravik.commons.GlobalConfig;
import cl.cyravik.commons.Service;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.MissingOptionException;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.cli.PosixParser;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.LoggerContext;

public class ServicePlatform {

    static Logger log = LogManager.getLogger(ServicePlatform.class);
    private final List<Service> serviceList = new ArrayList<Service>();
    private Options options;
    private String syslogName="SVA_NONE";
    /**
     * Self-reference used by the anonymous shutdown hook to call stop on this instance.
     */
    ServicePlatform platform = this;

    public ServicePlatform() {
        Thread.currentThread().setName("ServicePlatform");

    }

    public void setSyslogName(String name) {
        this.syslogName = name;
    }

    public String getSyslogName() {
        return this.syslogName;
    }

    public void stop() throws IOException {
        // Cleared before any stopService call, so the flag already reads false while services shut
        // down.
        GlobalConfig.setRunning(false);
        for (Service service : serviceList) {
            if (service.isAlive()) {
                String className = service.getClass().getName();
                // Keeps the simple class name. For a.b.MyService the last dot is at index 3,
                // giving MyService; a name without dots stays whole because lastIndexOf returns
                // -1.
                String serviceName = className.substring(className.lastIndexOf(".") + 1);
                log.info("Finalizando servicio [" + serviceName + "]");
                // A failure in one service is swallowed so the remaining services are still asked
                // to stop.
                try{
                service.stopService();
                }catch(Exception t){
                	
                }
             
            }
        }
        log.info("Esperando finalizacion de servicios ....");
        try {
            // Fixed grace period of 650 ms; services are not joined, so this is the only wait
            // before stop returns.
            Thread.sleep(650);
        } catch (InterruptedException ex) {
        }
        log.info("Todo finalizado");

    }

    public void start() {
        log.info("Iniciando Servicios");

        GlobalConfig.setRunning(true);
        Iterator<Service> it = serviceList.iterator();
        while (it.hasNext()) {
            final Service service = it.next();
            try {

                String className = service.getClass().getName();
                final String serviceName = className.substring(className.lastIndexOf(".") + 1);
                log.info("Iniciando Servicio [" + serviceName + "]");
                // Each service runs on a new thread, so start returns without waiting. A failure
                // inside startService happens on that thread and is not caught by the surrounding
                // try.
                new Thread() {
                    @Override
                    public void run() {
                        // The thread name becomes the service name plus the default thread name,
                        // such as MyService-Thread-3.
                        setName(serviceName + "-" + getName());
                        service.startService();
                    }
                }.start();
            } catch (Throwable t) {
                log.error(t.getMessage());
            }

        }
    }

    public void addService(Service service) {
        if (service != null) {
            serviceList.add(service);
        }
    }

    private boolean configureServices() {
        log.info("Configurando Servicio");
        log.info("Configurando tareas, utilizando [" + GlobalConfig.getFileName() + "]");
        for (Service service : serviceList) {

            // Stops at the first service whose configure returns false, leaving the later services
            // unconfigured.
            if (!service.configure(GlobalConfig.getInstance())) {

                String serviceName = service.getClass().getName().substring(service.getClass().getName().lastIndexOf(".") + 1);
                log.fatal("No se puede iniciar servicio porque fallo configuracion de proceso [" + serviceName + "]");
                return false;
            }

        }
        log.info("Configuracion exitosa.");
        return true;
    }

    public boolean reloadConfig() {
        log.info("Recargando configuracion de servicios");
        if (GlobalConfig.reLoadFromFile()) {
            log.info("Configuracion leida correctamente del archivo");
            // Reconfigures log4j through the current context first and, if that throws, retries
            // with the non-current context. Either way the method goes on to the database step.
            LoggerContext ctx = (LoggerContext) LogManager.getContext(true);
            try {
                ctx.reconfigure();
            } catch (Throwable e) {
                System.err.println("Ocurrio un error recargando log4j. Se intentará nuevamente");
                e.printStackTrace(System.err);
                try {
                    ctx = (LoggerContext) LogManager.getContext(false);
                    ctx.reconfigure();
                } catch (Exception ex) {
                    System.err.println("No se pudo recargar la configuracion de log4j");
                    ex.printStackTrace(System.err);
                }
            }
            log.info("Configuracion de log4j leida correctamente del archivo");
            // The database reload runs only after the file loaded successfully; a false result
            // here ends the reload without touching any service.
            if (GlobalConfig.reloadFromDB()) {
                log.info("Configuracion desde Base de datos leida correctamente");

                for (Service service : serviceList) {
                    String serviceName = service.getClass().getName().substring(service.getClass().getName().lastIndexOf(".") + 1);
                    log.info("Recargando [" + serviceName + "]");
                    // The first failing service aborts the loop; services earlier in the list keep
                    // their new configuration.
                    if (!service.configure(GlobalConfig.getInstance())) {
                        log.error("No se puede recargar configuracion de proceso [" + serviceName + "]");
                        return false;
                    } else {
                        log.info("[" + serviceName + "] OK");
                    }
                }
                return true;
            } else {
                log.error("Ocurrio un error en lectura de datos desde BD");
                return false;
            }
        } else {
            log.error("Configuracion no pudo ser cargada desde el archivo!!");
            return false;
        }
    }

    public void configure(String args[]) {
        String configFilePath = null;
        CommandLine commandLine = null;

        try {
            // A missing option leads to finishWithHelp, which exits, and any other parse error
            // exits with -1, so commandLine is non-null past this point.
            commandLine = parseCommandLine(args);
        } catch (MissingOptionException exp) {
            System.err.print("ERROR: Falta un parametro en la linea de comandos: " + exp.getMessage());
            finishWithHelp();
        } catch (ParseException exp) {
            System.err.print("ERROR: problema desconocido al parsear linea de comandos: " + exp.getMessage());
            System.exit(-1);
        }

        if (commandLine.hasOption("h")) {
            finishWithHelp();
        }

        if (commandLine.hasOption("c")) {
            configFilePath = commandLine.getOptionValue("c");

        }

        // Runs when -c is absent; finishWithHelp exits, so loading never sees a null path.
        if (configFilePath == null) {
            System.err.print("ERROR: Debe especificar archivo de configuracion.");
            finishWithHelp();
        }

        log.info("Cargando configuracion desde archivo: " + configFilePath);
        if (!GlobalConfig.loadFromFile(configFilePath)) {
            System.err.print("Error al cargar archivo configuracion, desc:" + GlobalConfig.getError());
            System.exit(-1);
        }

        // Unlike the file step, a database read failure here is only logged, so services are
        // configured anyway.
        if (GlobalConfig.reloadFromDB()) {
            log.info("Configuracion desde Base de datos leida correctamente");

        } else {
            log.error("Ocurrio un error en lectura de datos desde BD");
        }

        if (!this.configureServices()) {
            System.err.print("No se puede iniciar el Servicio, revise logs.");
            System.exit(-1);
        }

        // Registered only after configuration succeeds, so the earlier exits do not run stop; from
        // then on, JVM shutdown triggers stop on this platform.
        Runtime.getRuntime().addShutdownHook(new Thread() {
            @Override
            public void run() {
                try {
                    setName("ServicePlatform");
                    log.info("Se recibio comando de termino");
                    platform.stop();
                } catch (IOException ex) {
                }

            }
        });

    }

    public String getStatus() {
        StringBuilder sb = new StringBuilder();
        // Produces one status line per service in list order, each ending in a newline; an empty
        // list yields an empty string.
        for (Service service : serviceList) {
            sb.append(service.getStatus());
            sb.append('\n');

        }
        return sb.toString();
    }

    private CommandLine parseCommandLine(String[] args) throws ParseException {
        Options opciones = new Options();
        opciones.addOption("h", "help", false, "Imprime este mensaje");
        opciones.addOption("c", true, "Ruta de archivo de configuracion XML");

        // Stored for finishWithHelp, which prints usage from these options and so relies on this
        // method having run first.
        this.options = opciones;
        CommandLineParser parser = new PosixParser();

        return parser.parse(opciones, args);
    }

    private void finishWithHelp() {
        HelpFormatter formatter = new HelpFormatter();
        formatter.printHelp("-c <path> [-d] [-h]", options);
        // Exits with status 1, so callers never continue past this call.
        System.exit(1);
    }

}
