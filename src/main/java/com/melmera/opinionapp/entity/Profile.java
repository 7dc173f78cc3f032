/*
 * Serializable user profile with id, name and slug, where only name and slug have getters.
 */
package com.melmera.opinionapp.entity;

import java.io.Serializable;

public class Profile implements Serializable {

    private int id;
    private String name;
    private String slug;

    public String getName() {
        return name;
    }

    public String getSlug() {
        return slug;
    }

}
