package cl.cyravik.commons;

import org.apache.commons.httpclient.methods.PostMethod;

/**
 * Metodo HTTP basado en PostMethod cuyo nombre de metodo se indica al construirlo
 *
 */
public class Metodo extends PostMethod {

    private String metodo = "GET";
    
    public Metodo(final String metodo, final String url) {
    	super(url);
        this.metodo = metodo;
    }

    /**
     * Devuelve el metodo http a usar
     */
    public String getName() {
        return metodo;
    }
}
