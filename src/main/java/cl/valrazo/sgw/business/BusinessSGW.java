package cl.valrazo.sgw.business;

import cl.valrazo.sgw.entities.excepcions.GenericException;
import cl.valrazo.sgw.senders.AsIsSender;
import cl.valrazo.sgw.senders.MigrationSender;
import cl.valrazo.sgw.senders.NotificationSender;
import cl.cyravik.commons.GlobalConfig;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Entry point for the remote services. It reads the three service URLs once, when it is built, and
 * hands each call to a new sender.
 */
public class BusinessSGW {

  /**
   * Mensaje de error, cuando la plataforma no tiene permisos para usar el servicio
   */
  private static final String platformErrorMsg = "La plataforma no tiene permisos para usar este servicio";

  /**
   * Mensaje de error, cuando los datos de entrada son incorrectos
   */
  private static final String XMLErrorMsg = "Los datos de entrada son incorrectos";

  private static final Logger log = LogManager.getLogger(BusinessSGW.class);

  private String url_getMigrationInfo;
  private String url_asis;
  private String url_createNotification;

  /**
   * The keys are read in order, so a GenericException on one leaves that URL and all later ones
   * null. The error is only logged, and later calls then pass a null URL to their sender.
   */
  public BusinessSGW() {
    try {
      this.url_getMigrationInfo = GlobalConfig.configuracionTable.getValor("urlMigration");
      this.url_asis = GlobalConfig.configuracionTable.getValor("urlAsIs");
      this.url_createNotification = GlobalConfig.configuracionTable.getValor("urlCreateNotification");
    } catch (GenericException ex) {
      log.error(ex.getMessage());
    }
  }

  /**
   * Sends the msisdn to the migration service to get its migration information.
   * 
   * @return the migration value returned by the migration sender.
   */
  public int getMigrationInfo(String msisdn) {
    // A new sender is created on every call, so no sender state is carried from one call to the
    // next.
    MigrationSender ms = new MigrationSender();
    return ms.send2migration(this.url_getMigrationInfo, "POST", msisdn);
  }

  /**
   * Sends a POST request to the as-is service
   */
	public void asIsService() {
    AsIsSender as = new AsIsSender();
    as.send2asis(this.url_asis, "POST");
  }

  public void createNotification() {
    NotificationSender ns = new NotificationSender();
    ns.send2notification(this.url_createNotification, "POST");
  }

}
