package cl.valrazo.sgw.webservices;

import cl.valrazo.sgw.main.service.SGWServer;
import cl.cyravik.commons.utils.Timer;
import cl.cyravik.commons.utils.Utils;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.ThreadContext;

/**
 *
 * Filtro para revisar el TXID de la peticion entrante. Si existe se usa, si
 * no, se crea uno :D. Se incluye en Log y en respuesta.
 *
 */
public class FilterTxID implements Filter {

    private static Logger log = LogManager.getLogger(FilterTxID.class);

    /**
     * Inicia el filtro
     * @param filterConfig
     * @throws ServletException
     */
    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
    }

    /**
     * En caso de usar "X-epcs-txid" en la peticion, se debe utilizar. Si no se usa, se crea uno a partir de un UUID aleatorio
     * @param servletRequest
     * @param servletResponse
     * @param filterChain
     * @throws IOException
     * @throws ServletException
     */
    @Override
    public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain) throws IOException, ServletException {
        try {
            Timer.start("Peticion atendida en");
            String txID = ((HttpServletRequest) servletRequest).getHeader("X-epcs-txid");
            if (txID==null) {
                txID= Utils.randomUUID().toString();
            }
            ThreadContext.put("txid", txID);

            //Mostramos el tipo de peticion
            HttpServletRequest request = ((HttpServletRequest) servletRequest);
            if (request.getHeader("SOAPAction")!=null){
                log.info("Peticion recibida: protocolo=[SOAP] action=[{}] desde=[{}]", request.getHeader("SoapAction"),request.getRemoteAddr());
            } else {
                log.info("Peticion recibida: protocolo=[REST] metodo=[{}] url=[{}] desde=[{}]", request.getMethod(), request.getPathInfo(),request.getRemoteAddr());
            }
            //HEADERS
            HttpServletResponse response = (HttpServletResponse) servletResponse;
            response.setHeader("Server", SGWServer.SERVER_HEADER);
            response.setHeader("X-epcs-txid", txID);
            response.setContentType("text/xml");
            response.setCharacterEncoding("UTF-8");

            filterChain.doFilter(servletRequest, servletResponse);
        } finally {
            Timer.stop("Peticion atendida en");
            log.info(Timer.getTimer());
            ThreadContext.remove("txid");
            Timer.clear();
        }
    }

    /**
     * Destruye el filtro
     */
    @Override
    public void destroy() {
    }
}
