// Stand-in for the ksoap2 library, written for this project: a non-2xx HTTP reply without a SOAP Fault.
package org.ksoap2.transport;

import java.io.IOException;

public class HttpResponseException extends IOException {
    public final int statusCode;

    public HttpResponseException(String message, int statusCode) { super(message); this.statusCode = statusCode; }

    public int getStatusCode() { return statusCode; }
}
