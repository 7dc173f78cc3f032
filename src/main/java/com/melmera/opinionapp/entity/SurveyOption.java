/*
 * Serializable poll answer that exposes its id, answer text and count. Active and colour are
 * stored without getters.
 */
package com.melmera.opinionapp.entity;

import java.io.Serializable;

public class SurveyOption implements Serializable {

    private int id;
    private String answer;
    private boolean active;
    private int color;
    private int count;

    public String getAnswer() {
        return answer;
    }

    public int getCount() {
        return count;
    }

    public int getId() {
        return id;
    }
}
