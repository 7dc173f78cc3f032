package com.melmera.opinionapp.entity;

import java.io.Serializable;

/**
 * One answered feedback question, sent to the server as JSON.
 */
public class Feedback implements Serializable {

    private int feedbackQuestionId;
    private int rating;
    private String text;

    public Feedback(int feedbackQuestionId, int rating, String text) {
        this.feedbackQuestionId = feedbackQuestionId;
        this.rating = rating;
        this.text = text;
    }
}
