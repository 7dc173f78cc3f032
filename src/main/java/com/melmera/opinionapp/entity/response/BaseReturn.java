/*
 * Serializable response envelope holding a status code, a message, an error list and a DataReturn
 * payload. errors has no getter, and data starts null.
 */
package com.melmera.opinionapp.entity.response;

import java.io.Serializable;
import java.util.List;

public class BaseReturn implements Serializable {

    private int statusCode;
    private List<String> errors;
    private String message;
    private DataReturn data;

    public DataReturn getData() {
        return data;
    }

    public String getMessage() {
        return message;
    }

    public int getStatusCode() {
        return statusCode;
    }

}
