package cl.cyravik.commons;

import cl.valrazo.sgw.data.tables.ConfiguracionTable;
import cl.valrazo.sgw.data.tables.PlatformTable;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.ConfigurationUtils;
import org.apache.commons.configuration.XMLConfiguration;

/**
 * GlobalConfig clase usada como un singleton para manejar las configuraciones.<br>
 * 
 * todas las configuraciones puedes ser accedidas directamente.
 *
 */
public class GlobalConfig {
	
	// instancia unica del singleton
	private static final GlobalConfig instance = new GlobalConfig();
	
	/**
	 * Getters return defaults until loadFromFile succeeds.
	 */
	private static String configFileName; //nombre archivo de configuracion
	private static File configFile; //archivo de configuracion
	private static boolean loaded = false; //indica si se ha cargado o no
	private static XMLConfiguration config; //apachecommons configuration
	// razon por la cual no se puede cargar configuracion
	private static String errorReason = null;
	// para saber si se esta ejecutando el webservice o no
	private static boolean isRunning = false;

	// para el nombre del pool con que se sacaran las conexiones a BD, este nombre
	// debe ser unico
	private static String dbPool = null;

	public static ConfiguracionTable configuracionTable  = new ConfiguracionTable();//para obtener la configuracion
	public static PlatformTable platformTable = new PlatformTable();
	public final static String targetNamespaceProvision = "http://services.sgw.example/";

	public static String getDbPool() {
		return dbPool;
	}

	public static void setDbPool(String aDbPool) {
		dbPool = aDbPool;
	}

	// Devuelve la instancia unica
    public static GlobalConfig getInstance() {
    	return instance;
    }
    
    /**
     * Nos devuelve la configuracion completa 
     * @return Configuration
     */
    public static Configuration getConfig() {
    	return config;
    }

    /**
     * Cambia el estado del WebService SGW cuando esta en ejecucion de manera sincronizada.<br>
     * 
     * @param state <code>boolean</code> true si SGW está en ejecución
     */
    public synchronized static void setRunning(boolean state) {
    	isRunning = state;
    }

     /**
	 * Verifica el estado del SGW cuando está en ejecución 
	 * @return boolean
	 */
	public synchronized static boolean isRunning() { 
    	return isRunning;
    }
    
    public synchronized static void setDBPool(final String dbPoolName) {
		setDbPool(dbPoolName);
	}
    
    /**
     * setea el nombre del archivo para leer la configuracion.<br>
     * Luego se intenta leer el archivo indicado
     * @param filename <code>String</code> absolute file path
     * @return boolean
     */
    public static boolean loadFromFile(String filename) {
    	// Stored before loading, so reLoadFromFile reuses the same path even when this load fails.
    	configFileName = filename;
    	try {
			File file = new File(configFileName);
			XMLConfiguration newConfig = new XMLConfiguration();
			// With delimiter parsing off, a value with commas is read as one string instead of a
			// list.
			newConfig.setDelimiterParsingDisabled(true);
			newConfig.setEncoding("UTF-8");
			newConfig.load(file);
			// Replaced only once the file is read, so a failed load keeps the earlier configuration.
			configFile = file;
			config = newConfig;
		}
		catch (ConfigurationException cex) {
			errorReason = cex.getMessage();
			return false;
		}
		loaded = true;
		return true;
    }
    
    /**
     * reLoadFromFile del archivo
     * <p>
     */
    public static boolean reLoadFromFile () {
        try {
    		// loadFromFile must have run first. With a null file name, new File throws
    		// NullPointerException.
    		File file = new File(configFileName);
    		XMLConfiguration newConfig = new XMLConfiguration();
    		newConfig.setDelimiterParsingDisabled(true);
    		newConfig.setEncoding("UTF-8");
    		newConfig.load(file);
    		configFile = file;
    		config = newConfig;
    	} catch (ConfigurationException cex) {
    		errorReason = cex.getMessage();
    		return false;
    	}
        loaded= true;
        return true;
    }
    
    /**
     * Recarga configuraciones desde la BD
     * @return boolean
     */
    public static boolean reloadFromDB() {
    	//Obtener las configuraciones de BD
    	configuracionTable.cargaInicial();
    	// Always returns true.
    	platformTable.cargaInicial();
        return true;
    }
    
    /**
     * Devuelve la configuracion en formato <i>String</i>
     * @return <code>String</code>
     */
    @Override
    public String toString() {
  		if( ! loaded ) return "";
 		return ConfigurationUtils.toString( config );
  	}

	/**
	 * Devuelve un motivo del por qué por lo que no se pudo cargar el archivo una vez utilizado {@link #loadFromFile(String)}
	 * @return <code>String</code>
	 */
	public static String getError() {
		return errorReason;
	}
	
	/**
	 * Obteniene el contenido del archivo de configuracion.<br>
	 * 
	 * @return String
	 */
	public static String getConfigFileContent() {
    	// Reads the file again from disk, not the parsed config. Returns "" when not loaded and
    	// null on a read error, and every line ends with "\n".
    	if( ! loaded ) return "";
    	String content = new String();
    	try ( BufferedReader reader = new BufferedReader( new FileReader( configFile ) ) ) {
    		String linea;
        	while ( ( linea = reader.readLine() ) != null ) {
        	   content += linea + "\n";
        	}
        	return content;
    	} catch( IOException e ) {
    		return null;
    	}
	}
	
	/**
	 * Indica si se cargo la configuracion o no
	 * @return boolean
	 */
	public static boolean isLoaded() {
		return loaded;
	}
	
	public static String getFileName() {
		if( ! loaded ) return "";
		return configFile.getAbsolutePath();
	}
	
	/**
	 * Returns null both for a missing key and before loading, so callers cannot tell the two
	 * apart.
	 */
	public static String getStringValue( String key ) {
		if( ! loaded ) return null;
		return config.getString( key, null );
	}
	
	public static int getIntegerValue( String key ) {
		if( ! loaded ) return 0;
		// A missing key gives 0, which for db.maxconn would mean an unlimited pool.
		return config.getInt( key, 0 );
	}
	
	public static boolean getBooleanValue( String key ) {
		if( ! loaded ) return false;
		// A missing key and an unloaded configuration both give false.
		return config.getBoolean( key, false );
	}
}
