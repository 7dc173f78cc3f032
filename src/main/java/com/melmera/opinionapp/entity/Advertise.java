/*
 * Serializable read-only record of an advertisement (id, title, description, image, image info and
 * office hours), each field exposed by a getter and assigned by no member of the class.
 */
package com.melmera.opinionapp.entity;

import java.io.Serializable;

public class Advertise implements Serializable {

    private int id;
    private String title;
    private String description;
    private String imageInfo;
    private String image;
    private String officeHour;


    public String getDescription() {
        return description;
    }

    public int getId() {
        return id;
    }

    public String getImage() {
        return image;
    }

    public String getImageInfo() {
        return imageInfo;
    }

    public String getTitle() {
        return title;
    }

    public String getOfficeHour() {
        return officeHour;
    }

}
