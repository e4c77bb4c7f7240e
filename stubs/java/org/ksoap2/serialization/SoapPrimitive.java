/*
 * Stand-in for ksoap2's SoapPrimitive, which no registry serves: a simple-typed value read from a
 * SOAP response, as com.pribetro.Client hands it to the models' setProperty.
 */
package org.ksoap2.serialization;

public class SoapPrimitive {

    private final String value;

    public SoapPrimitive(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value;
    }
}
