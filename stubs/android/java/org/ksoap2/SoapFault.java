// Stand-in for the ksoap2 library, written for this project: a SOAP Fault reply, carrying its faultstring.
package org.ksoap2;

import java.io.IOException;

public class SoapFault extends IOException {
    public final String faultstring;

    public SoapFault(String faultstring) { super(faultstring); this.faultstring = faultstring; }
}
