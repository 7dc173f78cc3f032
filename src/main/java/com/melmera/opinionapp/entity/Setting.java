/*
 * Serializable labelled setting whose toString yields only its label, which is null while unset.
 */
package com.melmera.opinionapp.entity;

import java.io.Serializable;

public class Setting implements Serializable {

    private Integer id;
    private String label;
    private Integer icon;
    private String value;
    private Integer color;

    @Override
    public String toString() {
        return label;
    }
}
