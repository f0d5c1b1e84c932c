/*
 * Builds a SOAP 1.1 request whose body holds one element named by the caller, with a text child
 * per parameter plus Check and QueryDate children, all in the ws_namespace resource's namespace.
 */
package de.alvitix.codebase.model.api;

import com.alexgilleran.icesoap.envelope.impl.BaseSOAP11Envelope;
import com.alexgilleran.icesoap.xml.XMLParentNode;

import de.alvitix.codebase.AppContext;
import de.alvitix.codebase.R;
import de.alvitix.codebase.utils.DateUtils;
import de.alvitix.codebase.utils.DicoUtils;

import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

public class BaseEnvelope extends BaseSOAP11Envelope {

    private static String namespace;

    public BaseEnvelope(String elementName, Hashtable<String, String> parameters) {
        super();
        namespace = AppContext.getContext().getString(R.string.ws_namespace);
        XMLParentNode rootElement = getBody().addNode(namespace, elementName);

        // Hashtable gives no key order, so parameter elements may appear in any order.
        Enumeration<String> keys = parameters.keys();

        while (keys.hasMoreElements()) {
            String key = keys.nextElement();
            String content = parameters.get(key);
            rootElement.addTextNode(namespace, key, content);
        }

        // One Date feeds both the token and QueryDate, so both describe the same instant.
        Date now = new Date();
        String checkToken = DicoUtils.getApiSecurityToken(now);
        rootElement.addTextNode(namespace, "Check", checkToken);

        rootElement.addTextNode(namespace, "QueryDate", DateUtils.getInstance().getDateString(now, "yyyy-MM-dd HH:mm:ss"));
    }
}
