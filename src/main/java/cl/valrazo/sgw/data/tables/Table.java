/*
 * Base for in-memory tables; each subclass reloads its contents through cargaInicial.
 */
package cl.valrazo.sgw.data.tables;

abstract class Table {

    abstract void cargaInicial();

}
