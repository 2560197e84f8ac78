package cl.cyravik.commons;

import cl.valrazo.sgw.entities.excepcions.GenericException;
import cl.valrazo.sgw.entities.responses.GenericResponse;
import cl.valrazo.sgw.webservices.rest.v1.Interpreter;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Manage a connection pool. 
 *
 */
public class DBConnectionManager {
    static public Logger log = LogManager.getLogger(DBConnectionManager.class);
	static private DBConnectionManager instance;
	
	/**
	 * Counts getInstance calls. Each call must be paired with one release, or the pools are never
	 * torn down.
	 */
	static private int clients;

	// NOTA; todo debe estar inicializado antes que se construya la clase
	// porque el constructor inicia los pool de conexiones
	// no se debe usar new aqui
	
	/**
	 * Lista de drivers 
	 */
	static private final List<Driver> drivers = new ArrayList<>();
	/**
	 * Diccionario con todos los pools de conexiones
	 */
	static private final HashMap<String, DBConnectionPool> pools = new HashMap<>();
	/**
	 * Diccionario de prepared statement
	 */
	static private final HashMap<String, PreparedStatement> stmts = new HashMap<>();
	
	/**
	 * Devuelve el singleton, construyéndolo la primera vez
	 * @return DBConnectionManager
	 */
	public static synchronized DBConnectionManager getInstance() {
		// The constructor reads GlobalConfig, so the configuration must be loaded before the first
		// call. Otherwise the pool gets a null name and url, and max 1.
		if (instance == null) {
			instance = new DBConnectionManager();
		}
		clients++;
		return instance;
	}
	
	/**
	 * Constructor privado inicia los pool de conexiones
	 */
	private DBConnectionManager() {
		init();
	}

	/**
	 * Nos devuelve un statement preparado o crea uno si no existe
	 * se usa como clave: conexion + sql sentencia
	 * @param cnx <code>Connection</code>
	 * @param sql <code>String</code> comando sql
	 * @return PrepareStatement
	 */
	public static synchronized PreparedStatement getPreparedStatement(Connection cnx, String sql) {
		// The key pairs the connection's hex hash with the SQL text, e.g. "1a2b@select 1". The
		// same connection and SQL get back the same statement object.
		String clave = Integer.toHexString(cnx.hashCode()) + "@" + sql;
		PreparedStatement ps = null;
		if (stmts.containsKey(clave)) {
			ps = stmts.get(clave);
			if (ps != null) {
				try {
					// getWarnings is used as a probe. On a closed statement it throws, and the
					// entry is dropped and prepared again below.
					ps.getWarnings();
				} catch (SQLException ex) {
					ps = null;
					stmts.remove(clave);
				}
			}
		}

		if (ps == null) {
			try {
				ps = cnx.prepareStatement(sql);
			} catch (SQLException ex) {
				// Nothing is cached when prepare fails, so the next call tries again.
				log.error("No se pudo preparar la sentencia " + sql + ". " + ex);
				return null;
			}
			stmts.put(clave, ps);
		}
		return ps;
	}

	/**
	 * Elimina todos los prepared statement de una conexion.<br>
	 * 
	 * Se debe llamar al cerrar una conexion
	 * @param cnx <code>COnnection</code>
	 */
	public static synchronized void removeAllPreparedStatement(Connection cnx) {
		// Entries are only removed from the map. The statements themselves are not closed here.
		if (!stmts.isEmpty()) {
			Iterator<String> e = stmts.keySet().iterator();
			String clave;

			while (e.hasNext()) {
				clave = e.next();
				if (clave.startsWith(Integer.toHexString(cnx.hashCode())
						+ "@")) {
					e.remove();
				}
			}
		}
	}

	/**
	 * class DBConnectionPool
	 * 
	 * A class that represents a connection pool.
	 *
	 */
	class DBConnectionPool {
		/**
		 * Counts connections handed out and not yet returned through freeConnection.
		 */
		private int checkedOut; // conexiones que se han sacado hasta el momento
		private final List<Connection> freeConnections = new ArrayList<>();
		private int maxConn; // max # de conexiones permitidas
		private final String name; // nombre el pool
		private final String password; // clave para la BD
		private final String URL; // url para conexion a la BD
		private final String user; // user para conexion a la BD

		/**
		 * class DBConnectionPool Constructor
		 * 
		 * @param name nombre del pool
		 * @param URL  base de datos
		 * @param user nombre de usuario de la base datos
		 * @param password clave de la base de datos
		 * @param maxConn max # de conexiones permitidas
		 */
		public DBConnectionPool(String name, String URL, String user,
				String password, int maxConn) {
			this.name = name;
			this.URL = URL;
			this.user = user;
			this.password = password;
			this.maxConn = maxConn;
		}

		/**
		 * Libera una conexion
		 * 
		 * @param con conexion a liberar para devolverla al pool
		 */
		public synchronized void freeConnection(Connection con) {
			freeConnections.add(con);
			checkedOut--;
			notifyAll();
		}

		/**
		 * Nos devuelve una conexion.<br> Si hay conexiones libres se devuelve
		 * una de ellas; si no, se crea una nueva cuando <code>maxConn</code> es
		 * cero o aun no se alcanza el maximo. En otro caso devuelve <code>null</code>.
		 * 
		 * @return Connection
		 * @throws GenericException
		 */
		public synchronized Connection getConnection()
				throws GenericException {
			Connection con = null;
			// Snapshot for the check below. The recursive call already increments checkedOut when
			// it hands out a connection, and the outer call must not count it a second time.
			int currentCheckedOut = checkedOut;

			if (freeConnections.size() > 0) { // si se tiene una conexion libre
				// Pick the first Connection in the List
				// to get round-robin usage
				con = freeConnections.remove(0);
				// A dead free connection is closed and its cached statements are forgotten. The
				// retry walks the rest of the free list and may open a new connection once the
				// list is empty.
				if (isClosed(con)) {
					DBConnectionManager.removeAllPreparedStatement(con);
					if (con != null) {
						try {
							con.close();
						} catch (SQLException e) {
							// simplemente vuelvo a asignar null
						}
						con = null;
					}

					log.info("Se ha quitado una conexion de "
							+ name);
					con = getConnection();
				}
			} else if (maxConn == 0 || checkedOut < maxConn) { // se puede crear
				// una nueva conexion
				con = newConnection();
			}

			if (con != null && (currentCheckedOut == checkedOut ))
				checkedOut++;
			return con;
		}

		/**
		 * Nos devuelve una conexion o <code>null</code> si no se pudo
		 * despues del tiempo <code>timeout</code>
		 * 
		 * @param timeout
		 * @return Connection
		 * @throws GenericException
		 */
		public synchronized Connection getConnection(long timeout) throws GenericException {
			// Each wait lasts up to timeout ms, and freeConnection can end it early. An interrupt
			// ends the wait with null and keeps the thread's interrupt flag. With timeout 0 the
			// call blocks until the next notify, then returns null.
			long startTime = (new Date()).getTime();
			Connection con;
			while ((con = getConnection()) == null) {
				try {
					wait(timeout);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					return null;
				}
				if ((new Date()).getTime() - startTime >= timeout) {
					return null; // Timed out
				}
			}
			return con;
		}

		/**
		 * Cierra todas las conexiones en <code>freeConnections</code>.<br>
		 * Conexiones que se esten utilizando, se cierran cuando vuelven a
		 * este punto. 
		 */
		public synchronized void release() {
			// Only idle connections are closed. Checked-out connections stay open and are still
			// counted in checkedOut.
			Iterator<Connection> allConnections = freeConnections.iterator();
			while (allConnections.hasNext()) {
				Connection con = allConnections.next();
				try {
					con.close();
					log.info("Se ha cerrado una conexion de "
							+ name);
				} catch (SQLException e) {
					log.error(
							"No se puede cerrar una conexion de " + name, e);
				}
			}
			freeConnections.clear();
		}

		/**
		 * Crea una nueva conexion
		 * @return Connection
		 * @throws GenericException
		 */
		private Connection newConnection() throws GenericException {
			Connection con = null;
			try {
				if (user == null) {
					con = DriverManager.getConnection(URL);
				} else {
					con = DriverManager.getConnection(URL, user, password);
				}
				log.info("Se ha creado una nueva conexion en el pool "
						+ name);
			} catch (SQLException e) {
				log.error("No se pudo crear una nueva conexion en "
						+ URL + ". " + e);
				GenericException ex = new GenericException(502, "Error BD: No hay conexion con Base de Datos");
				GenericResponse errorResponse = new GenericResponse();
				errorResponse.setHttpStatus(500);
				errorResponse.setDescription(ex.getMessage());
				Interpreter.genericXML(errorResponse);
				throw ex;
			}
			return con;
		}

		/**
		 * Metodo para comprobar una conexion Utilizando operaciones
		 * estandar JDBC 
		 * @param con conexion a la bd
		 * @return boolean
		 */
		private boolean isClosed(Connection con) {
			// True when the connection is null, reports closed, or cannot run "select 1".
			boolean result = false;
			try {
				if (con ==null || con.isClosed()) return true;
				Statement statement = null;
				try {
					statement = con.createStatement();
					statement.executeQuery("select 1");    
				}
				catch (SQLException e) {
					result = true;
				}
				finally {
					if (statement != null) {
						try	{ statement.close(); }
						catch (SQLException e) { }
					}
				}

			}
			catch (SQLException sqle) {
				return true;
			}
			return result;
		}
	} // End of class DBConnectionPool

	/**
	 * Obtiene una conexion de un pool<br>
	 * 
	 * @param name <code>String</code> nombre del pool
	 * @return Connection
	 * @throws GenericException
	 */
	public Connection getConnection(String name) throws GenericException {
		DBConnectionPool pool = pools.get(name);
		if (pool != null) {
			return pool.getConnection();
		}
		return null;
	}

	/**
	 * Obtiene una conexion de un pool.<br> Si esta ocupada se espera
	 * <code>timeout</code> milisegundos para obtenerla.
	 * 
	 * @param name <code>String</code> nombre del pool
	 * @param time <code>long</code> tiempo de espera maximo
	 * @return Connection
	 * @throws GenericException
	 */
	public Connection getConnection(String name, long time) throws GenericException {
		DBConnectionPool pool = pools.get(name);
		if (pool != null) {
			return pool.getConnection(time);
		}
		return null;
	}

	/**
	 * Libera una conexion
	 * 
	 * @param name  <code>String</code> nombre del pool
	 * @param con <code>Connection</code> conexion a liberar
	 */
	public void freeConnection(String name, Connection con) {
		DBConnectionPool pool = pools.get(name);
		if (pool != null) {
			pool.freeConnection(con);
		}
	}

	/**
	 * Cierra todas las conexiones, y descarga todos los drivers.<br> No se
	 * hace ninguna verificacion de que conexiones estan en uso.
	 * 
	 * @throws GenericException
	 */
	public synchronized void release() throws GenericException {
		// Returns early while other clients remain. Two getInstance calls need two release calls
		// before anything closes.
		// The counter shares getInstance's lock, the class's.
		synchronized (DBConnectionManager.class) {
			if (--clients != 0)
				return;
		}
		Iterator<String> allPools = pools.keySet().iterator();
		while (allPools.hasNext()) {
			// Pools are released but stay in the map.
			DBConnectionPool pool = pools.get(allPools.next());
			pool.release();
		}
		// Drivers deregistration
		Iterator<Driver> allDrivers = drivers.iterator();
		while (allDrivers.hasNext()) {
			Driver driver = allDrivers.next();
			try {
				DriverManager.deregisterDriver(driver);
				log.info("Driver JDBC descargado " + driver.getClass().getName());
			} catch (SQLException e) {
				log.error("No se puede descargar el driver JDBC: "
						+ driver.getClass().getName());
				// The first driver that fails to deregister aborts the loop, and the drivers after
				// it stay registered.
				throw new GenericException(502, "COD_ERROR_SIN_CONEXION_BD");
			}
		}
	}

	/**
	 * Crea los pool de conexiones basado en <code>GlobalConfig</code>.
	 */
	private void createPools() {
		int max;
		String poolName = GlobalConfig.getStringValue("db.poolname");
		String url = GlobalConfig.getStringValue("db.url");
		if (url == null) {
			log.info("No se ha especificado una url en db.url en ["
					+ GlobalConfig.getFileName() + "]");
		}
		String user = GlobalConfig.getStringValue("db.user");
		String password = GlobalConfig.getStringValue("db.password");
		String maxconn = GlobalConfig.getStringValue("db.maxconn");
		try {
			// A missing or non-numeric db.maxconn (parseInt of null throws) falls back to 1.
			max = Integer.parseInt(maxconn);
		} catch (NumberFormatException e) {
			log.info("Valor invalido para db.maxconn en ["
					+ GlobalConfig.getFileName() + "], se asume db.maxconn=1");
			max = 1;
		}
		DBConnectionPool pool = new DBConnectionPool(poolName, url, user,
				password, max);
		pools.put(poolName, pool);
		log.info("Se ha iniciado el pool " + poolName);
	}

	/**
	 * inicia el driver jdbc y luego inicia el pool de conexiones
	 */
	private void init() {
		loadDrivers();
		createPools();
	}

	/**
	 * Carga el driver configurado y lo registra con el drivermanager<br>
	 * {@see DriverManager}
	 */
	private void loadDrivers() {
		final String driverClasses = GlobalConfig
				.getStringValue("db.driver");
		Driver driver = null;
		// A failure here is only logged. Pools are still created, and connecting then depends on
		// whatever drivers DriverManager already has.
		try {
			driver = (Driver) Class.forName(driverClasses).newInstance();
			DriverManager.registerDriver(driver);
			// cargar el driver y almacenarlo en la  lista
			drivers.add(driver);
			log.info("Registered JDBC driver " + driverClasses);
		} catch (ClassNotFoundException | IllegalAccessException | InstantiationException | SQLException | NullPointerException e) {
			log.error("No se puede registrar el driver JDBC: "
					+ driverClasses + ", Exception: " + e);
		}
	}
	
	/**
	 * Este metodo debe usarse para confirmar que los pool de conexiones
	 * funcionan correctamente: abre y luego libera hasta <code>maxConn</code>
	 * conexiones (10 si no hay maximo).
	 * 
	 * @param name <code>String</code> nombre del pool
	 * @throws GenericException
	 */
	public void openConnections(String name) throws GenericException {
		// An unknown name gives a null pool and a NullPointerException on the next line.
		DBConnectionPool pool = pools.get(name);
		int max = pool.maxConn;

		if (max <= 0)
			max = 10;
		
		Connection cnx[] = new Connection[max];
		for (int i = 0; i < max; i++) {
			// Does not wait. Slots past the available capacity stay null and are skipped when
			// freeing.
			cnx[i] = pool.getConnection();
		}
		for (int i = 0; i < max; i++) {
			if (cnx[i] != null) {
				pool.freeConnection(cnx[i]);
			}
		}
	}

}
