/*
 * Keeps platform records in memory, keyed by the string callers pass as platform or IP, and
 * reloads them from DataAccess in cargaInicial. Checked lookups throw code 421: a
 * PlatformValidationException from getPlatform and a GenericException from the flag getters.
 */
package cl.valrazo.sgw.data.tables;

import cl.valrazo.sgw.data.DataAccess;
import cl.valrazo.sgw.data.dto.DTOPlatform;
import cl.valrazo.sgw.entities.excepcions.GenericException;
import cl.valrazo.sgw.entities.excepcions.PlatformValidationException;

import java.util.HashMap;

public class PlatformTable extends Table {

    HashMap<String, DTOPlatform> registros = new HashMap<String, DTOPlatform>();

    @Override
    public void cargaInicial() {
        // Clearing before the reassignment also empties any map obtained earlier from
        // getRegistros, because that caller holds the same object.
        registros.clear();

        registros = DataAccess.getPlatforms();
    }

    public boolean existsPlatform(String platform) {
        return registros.containsKey(platform);
    }

    public DTOPlatform getPlatform(String platform) throws PlatformValidationException {

        if (registros.containsKey(platform)) {
            return registros.get(platform);
        } else {
            throw new PlatformValidationException(421, "la plataforma [" + platform + "] no se encuentra registrada en la base de datos.");
        }

    }

    /**
     * Looks up the same key that getPlatform uses and returns the record's migrated flag, boxed.
     */
    public Boolean getIsAllMigration(String IP) throws GenericException {

        if (registros.containsKey(IP)) {
            return registros.get(IP).getMigrated();
        } else {
            throw new GenericException(421, "la IP [" + IP + "] no se encuentra registrada en la base de datos.");
        }

    }

    public Boolean getIsEMSG(String IP) throws GenericException {

        if (registros.containsKey(IP)) {
            return registros.get(IP).getEMSG();
        } else {
            throw new GenericException(421, "la IP [" + IP + "] no se encuentra registrada en la base de datos.");
        }

    }

    public HashMap<String, DTOPlatform> getRegistros() {
        return registros;
    }

    /**
     * Reads the migrated flag without the containment check, so the key must be present; get
     * returns null for an unknown key.
     */
    public  boolean getMigration(String platform){
        DTOPlatform dtop = registros.get(platform);
        return dtop.getMigrated();
    }


}
