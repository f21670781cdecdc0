// Stand-in for the ksoap2 library, written for this project: only the members the app calls.
package org.ksoap2;

public class SoapEnvelope {
    public static final int VER11 = 110;
    public int version;
    public Object bodyOut;
    public String encodingStyle;

    public SoapEnvelope(int version) { this.version = version; }

    public void setOutputSoapObject(Object soapObject) { bodyOut = soapObject; }
}
