// Stand-in for the ksoap2 library, written for this project: a SOAP call element with ordered properties.
package org.ksoap2.serialization;

import java.util.ArrayList;
import java.util.List;

public class SoapObject {
    public final String namespace, name;
    private final List<Object[]> props = new ArrayList<Object[]>();

    public SoapObject(String namespace, String name) { this.namespace = namespace; this.name = name; }

    public SoapObject addProperty(String name, Object value) {
        props.add(new Object[] {name, value});
        return this;
    }

    /** Appends this object as XML: the element in its namespace, one child element per property. */
    public void write(StringBuilder sb) {
        sb.append('<').append(name).append(" xmlns=\"").append(esc(namespace)).append("\">");
        for (Object[] p : props) {
            sb.append('<').append(p[0]).append('>');
            if (p[1] != null) sb.append(esc(String.valueOf(p[1])));
            sb.append("</").append(p[0]).append('>');
        }
        sb.append("</").append(name).append('>');
    }

    static String esc(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&apos;");
    }
}
