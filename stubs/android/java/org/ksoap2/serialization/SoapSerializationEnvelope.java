// Stand-in for the ksoap2 library, written for this project: only the members the app calls.
package org.ksoap2.serialization;

import org.ksoap2.SoapEnvelope;

public class SoapSerializationEnvelope extends SoapEnvelope {
    public boolean dotNet, implicitTypes;
    public boolean addAdornments = true;

    public SoapSerializationEnvelope(int version) { super(version); }

    public void setAddAdornments(boolean addAdornments) { this.addAdornments = addAdornments; }
}
