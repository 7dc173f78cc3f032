/*
 * Serializable institutional profile made of text fields, a coordinate pair, colour strings and
 * image references. Getters cover about, address, contact, title, coordinates, accent and text
 * colours, and the header and logo images. Setters cover about, title and three colour fields, so
 * colorPrimary can be written but not read here. imageBackground, active and the timestamps have
 * neither.
 */
package com.melmera.opinionapp.entity;

import java.io.Serializable;

public class Institutional implements Serializable {

    private int id;
    private String title;
    private String about;
    private String address;
    private String contact;
    /**
     * Latitude and longitude stay 0.0 until assigned.
     */
    private double latitude;
    private double longitude;
    /**
     * Colours are held as strings, and any parsing is left to callers.
     */
    private String colorPrimary;
    private String colorAccent;
    private String colorText;
    private String imageHeader;
    private String imageBackground;
    private String imageLogo;
    private boolean active;
    private String createdAt;
    private String updatedAt;


    public String getAbout() {
        return about;
    }

    public String getAddress() {
        return address;
    }

    public String getColorText() {
        return colorText;
    }

    public String getContact() {
        return contact;
    }

    public String getColorAccent() {
        return colorAccent;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public String getTitle() {
        return title;
    }

    public String getImageHeader() {
        return imageHeader;
    }

    public String getImageLogo() {
        return imageLogo;
    }

    public void setAbout(String about) {
        this.about = about;
    }

    public void setColorAccent(String colorAccent) {
        this.colorAccent = colorAccent;
    }

    public void setColorPrimary(String colorPrimary) {
        this.colorPrimary = colorPrimary;
    }

    public void setColorText(String colorText) {
        this.colorText = colorText;
    }

    public void setTitle(String title) {
        this.title = title;
    }

}
