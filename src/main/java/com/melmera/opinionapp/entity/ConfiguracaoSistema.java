/*
 * Serializable bundle of app settings flags. Only the audio and vibration notification switches
 * and the auto-ads switch have getters and setters. The tutorial flags and the vote date have no
 * accessors in this class.
 */
package com.melmera.opinionapp.entity;

import java.io.Serializable;

public class ConfiguracaoSistema implements Serializable {

    /**
     * Audio and vibration notifications start enabled, and every other flag starts false.
     */
    private boolean notificacaoAudio = true;
    private boolean notificacaoVibrar = true;
    private boolean autoAds = false;
    private boolean tutorialCreateRoutine = false;
    private boolean tutorialRemoveNotification = false;
    private boolean tutorialAddExercise = false;
    private boolean tutorialNewExercise = false;
    private boolean tutorialBodyData = false;
    private boolean tutorialBodyMeasurement = false;
    /**
     * Starts as an empty string, not null.
     */
    private String dataVoto = "";

    public boolean getAutoAds() {
        return autoAds;
    }
    public boolean getNotificacaoAudio() {
        return notificacaoAudio;
    }
    public boolean getNotificacaoVibrar() {
        return notificacaoVibrar;
    }

    public void setAutoAds(boolean autoAds) {
        this.autoAds = autoAds;
    }
    public void setNotificacaoAudio(boolean notificacaoAudio) {
        this.notificacaoAudio = notificacaoAudio;
    }
    public void setNotificacaoVibrar(boolean notificacaoVibrar) {
        this.notificacaoVibrar = notificacaoVibrar;
    }
}
