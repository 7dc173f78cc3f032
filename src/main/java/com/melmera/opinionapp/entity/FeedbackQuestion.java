/*
 * Read-only feedback question that exposes its id, question text, maximum rating and a text-answer
 * flag. Order, name, active and timestamps are stored without getters.
 */
package com.melmera.opinionapp.entity;

import java.io.Serializable;

public class FeedbackQuestion implements Serializable {

    private int id;
    private int order;
    private String question;
    private boolean isText;
    private String name;
    private int maxRating;
    private boolean active;
    private String createdAt;
    private String updatedAt;

    public int getId() {
        return id;
    }

    public int getMaxRating() {
        return maxRating;
    }

    public String getQuestion() {
        return question;
    }

    public boolean isText() {
        return isText;
    }


}
