/*
 * Reads and writes the MySQL tables behind the service through connections borrowed from a named
 * pool: the node sessions table, the configuration parameters and the platform flags. Each method
 * that touches the database takes the pool name from the GlobalConfig key db.poolname and borrows
 * a connection. It switches the connection's zero-date handling to convertToNull for the
 * statement, then in a finally block switches it back to exception and frees the connection to the
 * pool. Row-returning queries that use getResultset get their rows copied into an in-memory
 * CachedRowSet before the connection is released. The public methods log errors and return null,
 * false or a possibly partial map instead of throwing.
 */
package cl.valrazo.sgw.data;

import cl.valrazo.sgw.data.dto.DTOConfiguracion;
import cl.valrazo.sgw.data.dto.DTOPlatform;
import cl.cyravik.commons.DBConnectionManager;
import cl.cyravik.commons.GlobalConfig;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;

import javax.sql.rowset.CachedRowSet;
import javax.sql.rowset.RowSetProvider;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DataAccess {
  static Logger log = LogManager.getLogger(DBConnectionManager.class);
  private static final Object dummyObject = new Object();

  /**
   * Passed as the second argument of every pool getConnection call in this class.
   */
  public static final int TIMEOUT_BD = 10000;

  private static final String SQL_SELECT_NODES = "select * from "
      + "tbl_sessions order by nombre";

  /**
   * When the insert hits a duplicate key, the existing row's ports, name and date are overwritten
   * instead. Date is set from the database server's clock through now(), not from a bound
   * parameter.
   */
  private static final String SQL_INSERT_UPDATE_NODE = "insert into tbl_sessions "
      + "(IP, Rest_port, Soap_port, Name, Date) values(?, ?, ?, ?, now()) "
      + "on duplicate key update Rest_port=values(Rest_port), "
      + "Soap_port=values(Soap_port), Name=values(Name), Date=values(Date)";

  private static final String SQL_DELETE_NODE = "delete from tbl_sessions where IP=?";

  private static final String SQL_SELECT_TBL_CONFIGURACION = "SELECT Param, Value FROM tbl_config";

  private static final String SQL_SELECT_TBL_PLATFORM = "SELECT Platform, IP, isGetMigration, IsEMSG FROM tbl_platform";

  /**
   * The constructor is private because every member of the class is static.
   */
  private DataAccess() {    
  }

  /**
   * Copies the rows while the connection is still held, so the caller reads them after the
   * connection is back in the pool.
   */
  private static ResultSet copiarFilas(ResultSet rs) throws SQLException {
      // populate reads every row of rs into memory, so the returned CachedRowSet stays readable
      // after the connection that produced it has gone back to the pool. The source rs is closed
      // here because nothing reads it afterwards.
      CachedRowSet filas = RowSetProvider.newFactory().createCachedRowSet();
      filas.populate(rs);
      rs.close();
      return filas;
  }

  /**
   * Runs a query with one string placeholder and returns its rows detached from the connection.
   * Any failure, including a null connection from the pool, propagates to the caller after the
   * finally block has run.
   */
  private static ResultSet getResultset(String sqlQuery, String productoId) throws Exception {
      Connection conexion = null;
      String poolName = GlobalConfig.getStringValue("db.poolname");

      try {        
          conexion = DBConnectionManager.getInstance().getConnection(poolName, TIMEOUT_BD);
          if (conexion == null) {
              throw new Exception("Error conexion del pool");
          }
          
          ((com.mysql.jdbc.Connection) conexion).setZeroDateTimeBehavior("convertToNull");
          PreparedStatement psSel = DBConnectionManager.getPreparedStatement(conexion, sqlQuery);            
          psSel.setString(1, productoId);
          
          return copiarFilas(psSel.executeQuery());
          
      } catch (Exception e) {
          throw e;
      } finally {
          // The zero-date setting is restored to exception before the connection returns to the
          // pool, so the next borrower does not inherit convertToNull. This happens on success and
          // failure alike, and on success the rows have already been copied by then.
          if (conexion != null) {
            ((com.mysql.jdbc.Connection) conexion).setZeroDateTimeBehavior("exception");
              DBConnectionManager.getInstance().freeConnection(poolName, conexion);
          }
      }

  }

  /**
   * Same sequence as the one-parameter overload, binding param1 and param2 to the first and second
   * placeholders in that order.
   */
  private static ResultSet getResultset(String sqlQuery, String param1,
          String param2) throws Exception {

      Connection conexion = null;
      String poolName = GlobalConfig.getStringValue("db.poolname");

      try {        
          conexion = DBConnectionManager.getInstance().getConnection(poolName, TIMEOUT_BD);
          if (conexion == null) {
              throw new Exception("Error conexion del pool");
          }
          
          ((com.mysql.jdbc.Connection) conexion).setZeroDateTimeBehavior("convertToNull");
          PreparedStatement psSel = DBConnectionManager.getPreparedStatement(conexion, sqlQuery);            
          psSel.setString(1, param1);
          psSel.setString(2, param2);
          
          return copiarFilas(psSel.executeQuery());
          
      } catch (Exception e) {
          throw e;
      } finally {
          if (conexion != null) {
            ((com.mysql.jdbc.Connection) conexion).setZeroDateTimeBehavior("exception");
              DBConnectionManager.getInstance().freeConnection(poolName, conexion);
          }
      }

  }

  /**
   * Same sequence again, binding param1, param2 and param3 to placeholders one to three in that
   * order.
   */
  private static ResultSet getResultset(String sqlQuery, String param1,
          String param2, String param3) throws Exception {

      Connection conexion = null;
      String poolName = GlobalConfig.getStringValue("db.poolname");

      try {        
          conexion = DBConnectionManager.getInstance().getConnection(poolName, TIMEOUT_BD);
          if (conexion == null) {
              throw new Exception("Error conexion del pool");
          }
          
          ((com.mysql.jdbc.Connection) conexion).setZeroDateTimeBehavior("convertToNull");
          PreparedStatement psSel = DBConnectionManager.getPreparedStatement(conexion, sqlQuery);            
          psSel.setString(1, param1);
          psSel.setString(2, param2);
          psSel.setString(3, param3);
          
          return copiarFilas(psSel.executeQuery());
          
      } catch (Exception e) {
          throw e;
      } finally {
          if (conexion != null) {
            ((com.mysql.jdbc.Connection) conexion).setZeroDateTimeBehavior("exception");
              DBConnectionManager.getInstance().freeConnection(poolName, conexion);
          }
      }

  }

  /**
   * Lists the registered nodes as three-element string arrays in the order ip, REST port, name. An
   * empty list means the query ran but returned no rows; null means it failed, so callers must
   * check for null separately from empty.
   */
  public static ArrayList<String[]> getNodes() {
      Connection conexion = null;
      ArrayList<String[]> results = new ArrayList<>();
      String poolName = GlobalConfig.getStringValue("db.poolname");

      try {                
          conexion = DBConnectionManager.getInstance().getConnection(poolName, TIMEOUT_BD);
          if (conexion == null) {
              throw new Exception("error conexion del pool");
          }
          
          ((com.mysql.jdbc.Connection) conexion).setZeroDateTimeBehavior("convertToNull");
          PreparedStatement psSel = DBConnectionManager.getPreparedStatement(conexion, SQL_SELECT_NODES);  
          ResultSet rs = psSel.executeQuery();
          while (rs.next()){
              results.add(new String[] {
                      rs.getString("ip"),
                      rs.getString("puerto_rest"),
                      rs.getString("nombre")
              });
          }
          // The rows are read inside the try block while the connection is still held, so no copy
          // into a CachedRowSet is needed here.
          rs.close();
          
      } catch (Exception e) {
          log.error("Error al obtener datos de nodos: {} ", e);
          return null;          
      } finally {
          if (conexion != null) {
							((com.mysql.jdbc.Connection) conexion).setZeroDateTimeBehavior("exception");
              DBConnectionManager.getInstance().freeConnection(poolName, conexion);
          }
      }

      return results;
  }
  
  /**
   * Inserts or updates the session row for this IP and reports whether MySQL counted any affected
   * rows. Any exception is logged and turned into false.
   */
  public static boolean registrarNodoEnBD(String ip, int puerto_rest, int puerto_soap, String nombre) {
      Connection conexion = null;
      String poolName = GlobalConfig.getStringValue("db.poolname");

      try {        
          conexion = DBConnectionManager.getInstance().getConnection(poolName, TIMEOUT_BD);
          if (conexion == null) {
              throw new Exception("error conexion del pool");
          }
          
          ((com.mysql.jdbc.Connection) conexion).setZeroDateTimeBehavior("convertToNull");
          PreparedStatement psSel = DBConnectionManager.getPreparedStatement(conexion, SQL_INSERT_UPDATE_NODE);
          // i counts placeholders from 1 as JDBC requires. The order IP, REST port, SOAP port,
          // name must match the column list in SQL_INSERT_UPDATE_NODE.
          int i = 1;
          psSel.setString(i++, ip);
          psSel.setInt(i++, puerto_rest);
          psSel.setInt(i++, puerto_soap);
          psSel.setString(i++, nombre);

          int resultado = psSel.executeUpdate();
          
          // MySQL counts 1 for a new row and 2 for an updated one, so both give true. An existing
          // row whose values all stay the same counts 0 and gives false.
          return resultado > 0;
          
      } catch (Exception e) {
          log.error("Error al obtener datos de nodos: {}", e);
          return false;
      } finally {          
          if (conexion != null) {
							((com.mysql.jdbc.Connection) conexion).setZeroDateTimeBehavior("exception");
              DBConnectionManager.getInstance().freeConnection(poolName, conexion);
          }
      }

  }
  
  /**
   * Deletes the session row whose IP matches exactly and reports whether one was removed.
   */
  public static boolean eliminarNodoEnBD(String ip) {
      Connection conexion = null;
      String poolName = GlobalConfig.getStringValue("db.poolname");

      try {        
          conexion = DBConnectionManager.getInstance().getConnection(poolName, TIMEOUT_BD);
          if (conexion == null) {
              throw new Exception("error conexion del pool");
          }
          
          ((com.mysql.jdbc.Connection) conexion).setZeroDateTimeBehavior("convertToNull");
          PreparedStatement psSel = DBConnectionManager.getPreparedStatement(conexion, SQL_DELETE_NODE);
          int i = 1;
          psSel.setString(i++, ip);

          int resultado = psSel.executeUpdate();
          
          // Zero deleted rows, for example an IP that is not in the table, also yields false, the
          // same result as a failure.
          return resultado > 0;
          
      } catch (Exception e) {
          log.error("Error al eliminar nodo: {}", e);
          return false;
      } finally {          
          if (conexion != null) {
							((com.mysql.jdbc.Connection) conexion).setZeroDateTimeBehavior("exception");
              DBConnectionManager.getInstance().freeConnection(poolName, conexion);
          }
      }

  }

  /**
   * Consulta la tabla tbl_config y devuelve el hash de configuracion de la aplicacion
   */
  public static HashMap<String, DTOConfiguracion> getConfiguracion() {
      // Entries are added as rows are read. If an exception occurs, the caller gets the rows read
      // before it, or an empty map if the query itself failed.
      HashMap<String, DTOConfiguracion> registros = new HashMap<>();
      try {
          ResultSet rs = DataAccess.getResultset(SQL_SELECT_TBL_CONFIGURACION);
          while (rs.next()) {
              DTOConfiguracion config = new DTOConfiguracion();
              // The key is the trimmed Param, so " urlAsIs " becomes "urlAsIs". The value is kept
              // untrimmed, and a later row with the same trimmed name replaces the earlier entry.
              config.setNombre(rs.getString("Param").trim());
              config.setValor(rs.getString("value"));
              registros.put(config.getNombre(), config);
          }
          rs.close();
          return registros;
      } catch (Exception e) {
          log.error("Error al obtener datos de TBL_CONFIGURACION: {}", e);
          return registros;
      }
  }

  /**
   * Builds a map of platform settings keyed by IP from tbl_platform. As with getConfiguracion, a
   * failure returns the entries collected so far.
   */
  public static HashMap<String, DTOPlatform> getPlatforms() {
    HashMap<String, DTOPlatform> registros = new HashMap<>();
    try {
        ResultSet rs = DataAccess.getResultset(SQL_SELECT_TBL_PLATFORM);
        while (rs.next()) {
            DTOPlatform dtoPlatform = new DTOPlatform();
            dtoPlatform.setIp(rs.getString("IP"));
            dtoPlatform.setName(rs.getString("Platform").trim());
            // Both flags are parsed as integers. A null or non-numeric value throws, which ends
            // the loop and returns the map built so far from the catch block.
            int isMigrated = Integer.parseInt(rs.getString("IsGetMigration"));
            int isEMSG = Integer.parseInt(rs.getString("IsEMSG"));
            boolean ism = true;
            boolean is_msg = true;
            // Any value other than 0 counts as true: 1 or 2 give true, and only 0 gives false. The
            // same rule applies to the EMSG flag below.
            if (isMigrated == 0) {
              ism = false;
            }
            dtoPlatform.setMigrated(ism);
            if (isEMSG == 0) {
              is_msg = false;
            }
            dtoPlatform.setEMSG(is_msg);

            // The map is keyed by the untrimmed IP, so when an IP repeats, only the last row read
            // is kept.
            registros.put(dtoPlatform.getIp(), dtoPlatform);
        }
        rs.close();
        return registros;
    } catch (Exception e) {
        log.error("Error al obtener datos de tabla PLATFORM: {}", e);
        return registros;
    }
}

  /**
   * Parameterless variant used by getConfiguracion and getPlatforms. It follows the same borrow,
   * copy, restore and free sequence as the other overloads.
   */
  private static ResultSet getResultset(String sqlQuery) throws Exception {        
    Connection conexion = null;
    String poolName = GlobalConfig.getStringValue("db.poolname");

    try {        
        conexion = DBConnectionManager.getInstance().getConnection(poolName, TIMEOUT_BD);
        if (conexion == null) {
            throw new Exception("Error conexion del pool");
        }
        
        ((com.mysql.jdbc.Connection) conexion).setZeroDateTimeBehavior("convertToNull");
        PreparedStatement psSel = DBConnectionManager.getPreparedStatement(conexion, sqlQuery);            
        
        return copiarFilas(psSel.executeQuery());
        
    } catch (Exception e) {
        throw e;
    } finally {
        if (conexion != null) {
          ((com.mysql.jdbc.Connection) conexion).setZeroDateTimeBehavior("exception");
            DBConnectionManager.getInstance().freeConnection(poolName, conexion);
        }
    }
  }
}
