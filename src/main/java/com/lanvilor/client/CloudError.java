/*
 * A read-only error record with a float code, a message and a cause, exposed only through getters.
 */
package com.lanvilor.client;

public class CloudError {
    private float code;
    private String message;
    private String cause;

    public float getCode(){
        return code;
    }

    public String getMessage(){
        return message;
    }

    public String getCause(){
        return cause;
    }
}
