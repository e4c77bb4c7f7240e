/*
 * Base for objects built from SOAP responses one property at a time through setProperty. It offers
 * helpers that turn loosely typed property values into a boolean, a String or a Date.
 */
package com.pribetro;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public abstract class SoapSerializable {
    private static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss'Z'";
    private static final String DATE_FORMAT_FALLBACK = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";

    public abstract void setProperty(String name, Object value);

    protected boolean convertBoolean(Object val) {
        // True only for text equal to "true" ignoring case; null or any other text gives false.
        return val != null && val.toString().toLowerCase().equals("true");
    }

    protected String convertString(Object value) {
        // Non-String input yields null, and the literal text "String{}" is mapped to an empty
        // string.
        return !(value instanceof String) ? null 
                : ( value.equals("String{}") ? "" : ( String ) value );
    }

    protected Date convertDateFromString( Object value ) {
        // Tries the pattern without milliseconds first, then the one with milliseconds, and
        // returns null if both fail or the value is null. The quoted 'Z' is matched as a literal
        // character, so the time is read in the device's default time zone.
        if(null != value ) {
            SimpleDateFormat dateFormat = new SimpleDateFormat(DATE_FORMAT);
            try {
                return dateFormat.parse((String)value);
            } catch (ParseException e) {
                SimpleDateFormat dateFormatWithMilliseconds = new SimpleDateFormat(DATE_FORMAT_FALLBACK);
                try {
                    return dateFormatWithMilliseconds.parse((String)value);
                } catch (ParseException e1) {
                }
            }
        }
        return null;
    }
}
