/*
 * Serializable poll with title, question, flags, date range, colour and options. Only the question
 * and the option list are exposed.
 */
package com.melmera.opinionapp.entity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Survey implements Serializable {

    private int id;
    private String title;
    private String question;
    private boolean ativo;
    private boolean multipleChoice;
    private boolean multipleAnswers;
    private String dateStart;
    private String dateEnd;
    private int color;
    private String createdAt;
    private String updatedAt;
    /**
     * Starts as an empty ArrayList, and the getter hands out this same list, so changes by callers
     * alter the survey.
     */
    private List<SurveyOption> surveyOptions = new ArrayList<>();

    public String getQuestion() {
        return question;
    }

    public List<SurveyOption> getSurveyOptions() {
        return surveyOptions;
    }

}
