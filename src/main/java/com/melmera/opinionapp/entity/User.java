/*
 * Serializable account record with id, name, photo, username, phone, token and profile. Name,
 * phone and username also have setters. Active, lastAccess and the timestamps have no accessors.
 */
package com.melmera.opinionapp.entity;

import java.io.Serializable;

public class User implements Serializable {

    private int id;
    private String name;
    private String photo;
    private String username;
    private String phone;
    private boolean active;
    private String lastAccess;
    private String token;
    private String createdAt;
    private String updatedAt;
    /**
     * Created eagerly, so getProfile on a fresh User returns an empty Profile instead of null.
     */
    private Profile profile = new Profile();

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getPhone() {
        return phone;
    }

    public String getPhoto() {
        return photo;
    }

    public Profile getProfile() {
        return profile;
    }

    public String getToken() {
        return token;
    }

    public String getUsername() {
        return username;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setUsername(String username) {
        this.username = username;
    }
}
