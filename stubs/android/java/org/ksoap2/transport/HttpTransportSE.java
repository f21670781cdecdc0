// Stand-in for the ksoap2 library, written for this project: posts a SOAP 1.1 envelope over HttpURLConnection.
package org.ksoap2.transport;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.ksoap2.serialization.SoapObject;
import org.xmlpull.v1.XmlPullParserException;

public class HttpTransportSE {
    private static final Pattern FAULT = Pattern.compile("<(\\w+:)?Fault[\\s/>]");
    private static final Pattern TEXT = Pattern.compile("<(?:\\w+:)?(?:faultstring|Text)\\b[^>]*>(.*?)</", Pattern.DOTALL);
    public final String url;
    public final int timeout;
    /**
     * debug is never read here, and the dumps below are always filled. ksoap2 keeps requestDump
     * and responseDump only when debug is true.
     */
    public boolean debug;
    public String requestDump, responseDump;
    private String xmlVersionTag = "";

    public HttpTransportSE(String url, int timeout) { this.url = url; this.timeout = timeout; }

    public void setXmlVersionTag(String tag) { xmlVersionTag = tag == null ? "" : tag; }

    /** Sends envelope.bodyOut; the reply text is kept in responseDump (requestDump holds the request).
     *  Declares XmlPullParserException only because callers catch it; it is never thrown. */
    public void call(String soapAction, SoapEnvelope envelope) throws IOException, XmlPullParserException {
        StringBuilder sb = new StringBuilder(xmlVersionTag).append("<v:Envelope"
                + " xmlns:i=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:d=\"http://www.w3.org/2001/XMLSchema\""
                + " xmlns:c=\"http://schemas.xmlsoap.org/soap/encoding/\" xmlns:v=\"http://schemas.xmlsoap.org/soap/envelope/\">"
                + "<v:Header/><v:Body>");
        if (envelope.bodyOut instanceof SoapObject) ((SoapObject) envelope.bodyOut).write(sb);
        requestDump = sb.append("</v:Body></v:Envelope>").toString();
        responseDump = null;
        byte[] body = requestDump.getBytes("UTF-8");
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        try {
            c.setConnectTimeout(timeout);
            c.setReadTimeout(timeout);
            c.setDoOutput(true);
            c.setRequestMethod("POST");
            c.setRequestProperty("SOAPAction", "\"" + soapAction + "\"");
            c.setRequestProperty("Content-Type", "text/xml;charset=utf-8");
            c.setFixedLengthStreamingMode(body.length);
            OutputStream os = c.getOutputStream();
            os.write(body);
            os.close();
            int code = c.getResponseCode();
            InputStream in = code >= 400 ? c.getErrorStream() : c.getInputStream();
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            if (in != null) {
                byte[] buf = new byte[8192];
                for (int n; (n = in.read(buf)) > 0; ) bo.write(buf, 0, n);
                in.close();
            }
            // Unlike ksoap2, which parses a 2xx reply into the envelope's bodyIn, this stub leaves
            // the envelope untouched and keeps only the raw text.
            String resp = responseDump = bo.toString("UTF-8");
            if (code / 100 == 2) return;
            if (FAULT.matcher(resp).find()) {
                Matcher m = TEXT.matcher(resp);
                throw new SoapFault(m.find() ? m.group(1).trim().replace("&lt;", "<").replace("&gt;", ">")
                        .replace("&quot;", "\"").replace("&apos;", "'").replace("&amp;", "&") : "");
            }
            throw new HttpResponseException("HTTP request failed, HTTP status: " + code, code);
        } finally {
            c.disconnect();
        }
    }
}
