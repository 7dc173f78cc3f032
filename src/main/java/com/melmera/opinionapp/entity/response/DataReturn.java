/*
 * Serializable response payload carrying the user, paging numbers, institutional info, surveys,
 * advertisements and feedback questions. The paging numbers page, totalPages and totalItems have
 * no getters.
 */
package com.melmera.opinionapp.entity.response;

import com.melmera.opinionapp.entity.Advertise;
import com.melmera.opinionapp.entity.FeedbackQuestion;
import com.melmera.opinionapp.entity.Institutional;
import com.melmera.opinionapp.entity.Survey;
import com.melmera.opinionapp.entity.User;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class DataReturn implements Serializable {

    /**
     * Each object field is created eagerly and each list starts empty. As a result, a freshly
     * constructed DataReturn returns non-null from every getter.
     */
    private User user = new User();
    private int page;
    private int totalPages;
    private int totalItems;
    private Institutional institutional = new Institutional();
    private Survey lastSurvey = new Survey();
    private List<Advertise> advertisements = new ArrayList<>();
    private List<FeedbackQuestion> feedbackQuestions = new ArrayList<>();
    /**
     * surveys holds a list, while survey and lastSurvey each hold a single Survey.
     */
    private List<Survey> surveys = new ArrayList<>();
    private Survey survey = new Survey();

    public List<Advertise> getAdvertisements() {
        return advertisements;
    }

    public List<FeedbackQuestion> getFeedbackQuestions() {
        return feedbackQuestions;
    }

    public Institutional getInstitutional() {
        return institutional;
    }

    public Survey getLastSurvey() {
        return lastSurvey;
    }

    public Survey getSurvey() {
        return survey;
    }

    public List<Survey> getSurveys() {
        return surveys;
    }

    public User getUser() {
        return user;
    }
}
