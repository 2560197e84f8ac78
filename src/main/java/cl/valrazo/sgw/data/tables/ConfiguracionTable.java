/*
 * Holds configuration records in memory, keyed by name. cargaInicial fills them from DataAccess,
 * and the lookups throw a GenericException with code 421 when the name is absent.
 */
package cl.valrazo.sgw.data.tables;

import cl.valrazo.sgw.data.DataAccess;
import cl.valrazo.sgw.data.dto.DTOConfiguracion;
import cl.valrazo.sgw.entities.excepcions.GenericException;

import java.util.HashMap;

public class ConfiguracionTable extends Table{

            //INDICE DE CONFIGURACION
    HashMap<String,DTOConfiguracion> registros = new HashMap<String,DTOConfiguracion>();

    @Override
    public void cargaInicial(){
        // Clearing first also empties any map previously returned by getRegistros. The field then
        // points at the map DataAccess returns, so lookups see only that new content.
        registros.clear();

        registros = DataAccess.getConfiguracion();
    }

    public boolean existeValorConfiguracion(String valor){
        return registros.containsKey(valor);
    }

    public DTOConfiguracion getRegistro(String nombre) throws GenericException{

        if(registros.containsKey(nombre)){
            return registros.get(nombre);
        }else{
            throw new GenericException(421,"La configuracion especificada no se encuentra registrada en BD.");
        }

    }

    public String getValor(String nombre) throws GenericException{

        if(registros.containsKey(nombre)){
            return registros.get(nombre).getValor();
        }else{
            throw new GenericException(421,"La configuracion especificada no se encuentra registrada en BD.");
        }

    }

    public HashMap<String,DTOConfiguracion> getRegistros(){
        return registros;
    }

}
