/*
 * Robolectric tests of the unattended kiosk loop, which runs rating, then survey vote, then
 * results bars, then advertisements. The tests cover the timers that move the loop on without a
 * tap. Every test calls signIn first, so the stored questions, surveys, ads and institution
 * colours are in place. Tests then set widgets directly and check the next started activity, the
 * feedback posts the server received, storage read through AppStorage, and values pushed to the
 * Firebase database. idle() advances the main looper by whole seconds, so each timer can be
 * checked just before and just after it fires.
 */
package com.melmera.opinionapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RatingBar;
import android.widget.TextView;

import com.daimajia.numberprogressbar.NumberProgressBar;
import com.google.firebase.database.FirebaseDatabase;
import com.google.gson.JsonObject;
import com.melmera.opinionapp.ads.AdsActivity;
import com.melmera.opinionapp.entity.Advertise;
import com.melmera.opinionapp.entity.ConfiguracaoSistema;
import com.melmera.opinionapp.entity.Feedback;
import com.melmera.opinionapp.entity.Institutional;
import com.melmera.opinionapp.entity.Survey;
import com.melmera.opinionapp.rating.RatingActivity;
import com.melmera.opinionapp.survey.SurveyActivity;
import com.melmera.opinionapp.survey.SurveyResultActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** The kiosk loop: rate, vote, results, ads. */
public class KioskTest extends AppTest {

    /**
     * Rows sit in question order inside linearLayoutFeedbacks. A text-only row keeps its rating
     * bar with visibility GONE, so stars() still finds a view there.
     */
    private static View row(Activity rating, int index) {
        return ((ViewGroup) rating.findViewById(R.id.linearLayoutFeedbacks)).getChildAt(index);
    }

    private static RatingBar stars(Activity rating, int index) {
        return row(rating, index).findViewById(R.id.ratingBar);
    }

    /**
     * idleFor runs every task due within the span, so idle(19) followed by idle(2) tests a 20 s
     * timer from both sides.
     */
    private static void idle(long seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /**
     * Reads the stored config, changes one flag and saves it back, so audio and vibrate keep their
     * stored values.
     */
    private void autoAds(boolean on) {
        ConfiguracaoSistema config = AppStorage.getNotificationConfig(app);
        config.setAutoAds(on);
        AppStorage.saveNotificationConfig(app, config);
    }

    /** The newest value the Firebase database stand-in keeps under the path. */
    private Object newestUpload(String path) {
        Object newest = null;
        // Walks all stored values and keeps the last one visited; the result is null when nothing
        // was written under the path.
        for (Object value : FirebaseDatabase.getInstance().getReference(path).storedValues().values()) {
            newest = value;
        }
        return newest;
    }

    @Test
    public void ratingShowsOneRowPerQuestionInTheInstitutionsColours() {
        signIn();
        RatingActivity rating = open(RatingActivity.class);
        // Three seeded questions: rows 0 and 1 take stars, and row 2 is a text question that hides
        // its stars and shows its text field.
        assertEquals(3, ((ViewGroup) rating.findViewById(R.id.linearLayoutFeedbacks)).getChildCount());
        assertEquals(5, stars(rating, 0).getNumStars());
        assertEquals(View.VISIBLE, stars(rating, 1).getVisibility());
        assertEquals(View.GONE, stars(rating, 2).getVisibility());
        assertEquals(View.VISIBLE, row(rating, 2).findViewById(R.id.textViewInfo).getVisibility());
        assertEquals("Deixe um comentário", ((TextView) row(rating, 2).findViewById(R.id.textViewPergunta)).getText().toString());
        TextView title = rating.findViewById(R.id.textViewTitle);
        assertEquals("Sua opinião nos ajuda a melhorar o atendimento.", title.getText().toString());
        // The title text and the send button take the institution's configured colours instead of
        // the layout defaults.
        assertEquals(Color.parseColor("#3158A3"), title.getCurrentTextColor());
        Button send = rating.findViewById(R.id.btnSendRating);
        assertEquals(Color.parseColor("#F44336"), ((ColorDrawable) send.getBackground()).getColor());
        // The button reads next question until some row has stars, then reads send.
        assertEquals(app.getString(R.string.btn_next_question), send.getText().toString());
        stars(rating, 1).setRating(3);
        assertEquals(app.getString(R.string.btn_send), send.getText().toString());
    }

    @Test
    public void sendPostsRowsWithStarsOrTextUnderTheirRowIndexAndOpensSurvey() {
        signIn();
        RatingActivity rating = open(RatingActivity.class);
        // Row 0 gets 4 stars, row 1 stays unrated and row 2 gets text, so exactly two feedbacks
        // must be posted.
        stars(rating, 0).setRating(4);
        ((TextView) row(rating, 2).findViewById(R.id.textViewInfo)).setText("Ótimo");
        click(rating, R.id.btnSendRating);
        assertEquals(SurveyActivity.class.getName(), next());
        assertEquals(2, server.feedbacks.size());
        JsonObject first = server.feedbacks.get(0);
        JsonObject second = server.feedbacks.get(1);
        // The two posts may reach the server in either order, so they are matched by their index
        // field before checking.
        if (first.get("index").getAsInt() != 0) {
            first = server.feedbacks.get(1);
            second = server.feedbacks.get(0);
        }
        assertEquals(0, first.get("index").getAsInt());
        assertEquals(1, first.get("feedbackQuestionId").getAsInt());
        assertEquals(4, first.get("rating").getAsInt());
        assertEquals(2, second.get("index").getAsInt());
        assertEquals(3, second.get("feedbackQuestionId").getAsInt());
        // The text answer is sent with rating 0 under question id 3 and index 2. Unrated row 1 is
        // skipped, not sent.
        assertEquals(0, second.get("rating").getAsInt());
        assertEquals("Ótimo", second.get("text").getAsString());
        List<?> uploaded = (List<?>) newestUpload("feedbacks");
        assertEquals(2, uploaded.size());
        // The same two answers are also pushed to the "feedbacks" path as a list of Feedback
        // objects.
        assertTrue(uploaded.get(0) instanceof Feedback);
    }

    @Test
    public void sendWithNothingRatedOpensAdsTextAloneIsSentAndOfflineSendSaysSo() {
        signIn();
        RatingActivity rating = open(RatingActivity.class);
        // Setting 3, then 4, then 0 shows the button follows the current value: back at zero, the
        // button returns to next question.
        stars(rating, 0).setRating(3);
        stars(rating, 0).setRating(4);
        stars(rating, 0).setRating(0);
        assertEquals(app.getString(R.string.btn_next_question), text(rating, R.id.btnSendRating));
        click(rating, R.id.btnSendRating);
        // With nothing rated, the screen opens ads directly, skipping the survey. It finishes and
        // sends no API call, and the null from next() shows it started only one screen.
        assertEquals(AdsActivity.class.getName(), next());
        assertNull(next());
        assertTrue(rating.isFinishing());
        assertTrue(apiCalls().isEmpty());

        rating = open(RatingActivity.class);
        ((TextView) row(rating, 2).findViewById(R.id.textViewInfo)).setText("Só texto");
        click(rating, R.id.btnSendRating);
        assertEquals(SurveyActivity.class.getName(), next());
        assertEquals("Só texto", server.feedbacks.get(0).get("text").getAsString());
        server.log.clear();

        rating = open(RatingActivity.class);
        stars(rating, 0).setRating(5);
        // Offline, the send is refused with the no-connection snackbar before any request is made,
        // and nothing new opens.
        offline();
        click(rating, R.id.btnSendRating);
        assertEquals(app.getString(R.string.no_internet_connection), snackbarText(rating));
        assertNull(next());
        assertTrue(apiCalls().isEmpty());
    }

    @Test
    public void blankInstitutionColoursKeepTheLayoutsOnRatingAndSurvey() {
        signIn();
        Institutional institutional = AppStorage.getInstitutional(app);
        // Blank colour strings must not stop the rows or the survey options from being built; the
        // child counts show both layouts still fill.
        institutional.setColorText("");
        institutional.setColorAccent("");
        AppStorage.saveInstitutional(app, institutional);
        RatingActivity rating = open(RatingActivity.class);
        assertEquals(3, ((ViewGroup) rating.findViewById(R.id.linearLayoutFeedbacks)).getChildCount());
        SurveyActivity survey = open(SurveyActivity.class);
        assertEquals(3, ((ViewGroup) survey.findViewById(R.id.radioGroupSurvey)).getChildCount());
    }

    @Test
    public void ratingOpensSurveyAfterTwentyIdleSecondsOnlyWithAutoAds() {
        signIn();
        // Auto ads is off by default, so 30 s of idling on the rating screen starts nothing.
        open(RatingActivity.class);
        idle(30);
        assertNull(next());

        autoAds(true);
        RatingActivity rating = open(RatingActivity.class);
        idle(15);
        // The rating given at 15 s restarts the 20 s countdown: nothing has started 19 s later,
        // and the survey has started 21 s later.
        stars(rating, 0).setRating(2);
        idle(19);
        assertNull(next());
        idle(2);
        assertEquals(SurveyActivity.class.getName(), next());
    }

    @Test
    public void ratingLeavesOnTheFifthBack() {
        signIn();
        RatingActivity rating = open(RatingActivity.class);
        for (int i = 0; i < 4; i++) {
            // Back presses are counted; the first four are ignored and the fifth finishes the
            // screen.
            rating.onBackPressed();
        }
        assertFalse(rating.isFinishing());
        rating.onBackPressed();
        assertTrue(rating.isFinishing());
    }

    @Test
    public void voteSendsThePickedOptionStoresTheAnswerAndOpensAds() {
        signIn();
        SurveyActivity survey = open(SurveyActivity.class);
        assertEquals("Qual serviço você mais usa?", text(survey, R.id.textViewPergunta));
        ViewGroup options = survey.findViewById(R.id.radioGroupSurvey);
        assertEquals(3, options.getChildCount());
        RadioButton exams = (RadioButton) options.getChildAt(1);
        assertEquals("Exames", exams.getText().toString());
        // Survey options are radio buttons drawn in the institution's text colour; picking one
        // switches the button text to send.
        assertEquals(Color.parseColor("#3158A3"), exams.getCurrentTextColor());
        exams.performClick();
        assertEquals(app.getString(R.string.btn_send), text(survey, R.id.btnSendRating));
        click(survey, R.id.btnSendRating);
        assertEquals(AdsActivity.class.getName(), next());
        // After the vote, the single stored survey shows a count of 4 for option 12. The pushed
        // map carries the option id as the string "12" and the Android ID that AppTest set up as
        // deviceId.
        assertEquals(4, countOf(AppStorage.getSurveys(app).get(0), 12));
        assertEquals(1, AppStorage.getSurveys(app).size());
        Map<?, ?> uploaded = (Map<?, ?>) newestUpload("surveys");
        assertEquals("12", uploaded.get("surveyOptionId"));
        assertEquals("0123456789abcdef", uploaded.get("deviceId"));
    }

    /**
     * Returns -1 when no option has the id, so a missing option fails the count assertion instead
     * of throwing.
     */
    private static int countOf(Survey survey, int optionId) {
        for (com.melmera.opinionapp.entity.SurveyOption option : survey.getSurveyOptions()) {
            if (option.getId() == optionId) {
                return option.getCount();
            }
        }
        return -1;
    }

    @Test
    public void voteWithoutPickOpensResultsAndWithoutSurveyOpensRating() {
        signIn();
        SurveyActivity survey = open(SurveyActivity.class);
        // Sending with no option picked makes no request and goes to the results screen.
        click(survey, R.id.btnSendRating);
        assertEquals(SurveyResultActivity.class.getName(), next());
        assertTrue(apiCalls().isEmpty());

        // With an empty survey list there is nothing to ask, so the vote screen hands over to
        // rating.
        AppStorage.saveSurveys(app, new ArrayList<Survey>());
        open(SurveyActivity.class);
        assertEquals(RatingActivity.class.getName(), next());
    }

    @Test
    public void voteOpensAdsAfterTwentyIdleSecondsWithAutoAds() {
        signIn();
        autoAds(true);
        open(SurveyActivity.class);
        // The vote screen runs its own 20 s auto-ads timer: nothing has started at 19 s, and ads
        // have started by 21 s.
        idle(19);
        assertNull(next());
        idle(2);
        assertEquals(AdsActivity.class.getName(), next());
    }

    @Test
    public void resultsShowEachCountOutOfTheTotalThenAds() {
        signIn();
        AppStorage.saveLastAdvertise(app, AppStorage.getAds(app).get(1));
        // The counts 150, 30 and 20 sum to 200. Each bar's max must be that total and its progress
        // the raw count, for example 150 of 200, which shows as 75%.
        int[] counts = {150, 30, 20};
        JsonObject last = gson.toJsonTree(AppStorage.getLastSurvey(app)).getAsJsonObject();
        for (int i = 0; i < counts.length; i++) {
            last.getAsJsonArray("surveyOptions").get(i).getAsJsonObject().addProperty("count", counts[i]);
        }
        AppStorage.saveLastSurvey(app, gson.fromJson(last, Survey.class));
        SurveyResultActivity results = open(SurveyResultActivity.class);
        assertEquals("Como você soube de nós?", text(results, R.id.textViewPergunta));
        assertEquals("Exames em 24 horas", text(results, R.id.textViewTitle));
        ViewGroup bars = results.findViewById(R.id.linearLayoutFeedbacks);
        for (int i = 0; i < counts.length; i++) {
            NumberProgressBar bar = bars.getChildAt(i).findViewById(R.id.numberProgressBarSurveyResult);
            assertEquals(counts[i], bar.getProgress());
            assertEquals(200, bar.getMax());
        }
        assertEquals("Internet", ((TextView) bars.getChildAt(1).findViewById(R.id.textViewPergunta)).getText().toString());
        // Ads follow about 7 s after the results open: nothing has started at 6 s, and ads have
        // started by 8 s.
        idle(6);
        assertNull(next());
        idle(2);
        assertEquals(AdsActivity.class.getName(), next());

        // A results screen destroyed before its 7 s opens nothing.
        Robolectric.buildActivity(SurveyResultActivity.class).setup().pause().stop().destroy();
        // The destroyed screen's pending timer must not start ads during these 8 s.
        idle(8);
        assertNull(next());

        // With no last survey stored, the results screen has nothing to show and hands over to
        // rating.
        AppStorage.saveLastSurvey(app, null);
        open(SurveyResultActivity.class);
        assertEquals(RatingActivity.class.getName(), next());
    }

    @Test
    public void adsShowTheAdAfterTheLastShownWrappingAround() {
        signIn();
        // The stored ads have ids 3, 7 and 12. Each open shows the ad after the last one shown and
        // saves it as the new last, so the fourth open wraps back to 3.
        int[] expected = {3, 7, 12, 3};
        for (int id : expected) {
            AdsActivity ads = open(AdsActivity.class);
            Advertise shown = AppStorage.getLastAdvertise(app);
            assertEquals(id, shown.getId());
            assertEquals(shown.getTitle(), text(ads, R.id.textViewTitle));
            assertEquals(shown.getImageInfo(), text(ads, R.id.textViewInfo));
            assertEquals(shown.getOfficeHour(), text(ads, R.id.textViewHour));
        }
    }

    @Test
    public void adsOpenRatingAfterFiveSecondsOrATapAndCloseWithoutAds() {
        signIn();
        AdsActivity ads = open(AdsActivity.class);
        // An ad stays 5 s: nothing has started at 4 s, rating has started by 6 s, and the ad
        // screen finishes.
        idle(4);
        assertNull(next());
        idle(2);
        assertEquals(RatingActivity.class.getName(), next());
        assertTrue(ads.isFinishing());

        ads = open(AdsActivity.class);
        // A tap on the picture skips the wait and opens rating at once.
        ads.findViewById(R.id.imageViewProduct).performClick();
        assertEquals(RatingActivity.class.getName(), next());

        // With an empty ad list, the screen finishes at once.
        AppStorage.saveAds(app, new ArrayList<Advertise>());
        assertTrue(open(AdsActivity.class).isFinishing());
    }
}
