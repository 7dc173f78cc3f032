package com.melmera.opinionapp.entity;

/**
 * Labelled item, not Serializable, whose toString returns its label, which is null if unset.
 */
public class SpinnerItem {

    private Integer id;
    private String label;
    private String value;
    private Integer icon;
    private Integer color;

    @Override
    public String toString() {
        return label;
    }
}
