/*
 * Starts the gateway process: one static ServicePlatform is given the SGWServer service, reads the
 * command-line arguments and is started, and the static getStatus and reloadConfig forward to that
 * same instance.
 */
package cl.valrazo.sgw.main;

import cl.valrazo.sgw.main.service.SGWServer;

/**
 * Inicio del programa: SGW -c &lt;archivo de configuracion XML&gt;
 */
public class SGW {

    public static final int VERSION_MAJOR = 1;
    public static final int VERSION_MINOR = 0;
    public static final int VERSION_PATCH = 0;
    public static final String[] CHANGE_LOG = {
        "1.0.0: Servidores SOAP y REST, mantencion, gateway EMSG/GetMigrationInfo/AsIs/CreateNotification"
    };

    /**
     * Captured once when SGW is first loaded, before main runs, and never reassigned.
     */
    public static final long timeStart = System.currentTimeMillis();

    private static final ServicePlatform platform = new ServicePlatform();

    public static void main(String[] args) {
        platform.addService(new SGWServer());
        platform.configure(args);
        platform.start();
    }

    public static String getStatus() {
        return platform.getStatus();
    }

    public static boolean reloadConfig() {
        return platform.reloadConfig();
    }
}
