package cl.cyravik.commons;

/**
 * Service interface usada en entregar funcionalidad para probar y monitorear un servicio
 *
 */
public interface Service {
	/**
	 * Indica si esta vivo o no el SGW
	 * @return boolean
	 */
	public boolean isAlive();
	/**
	 * Empieza el SGW
	 */
	public void startService();
	/**
	 * Detiene el SGW
	 */
	public void stopService();
	/**
	 * Configura el SGW
	 * @param cfg <code>Global Config</code> configuracion atributos SGW
	 * @return boolean
	 */
	public boolean configure(GlobalConfig cfg);
	/**
	 * Indica el estado en que se encuentra el SGW
	 * @return String
	 */
	public String getStatus();
}
