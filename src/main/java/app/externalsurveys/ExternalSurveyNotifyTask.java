/*
 * Picks the due external surveys for one congress key off the main thread. Back on the main thread
 * it posts one notification for all of them through NotificationHelper. Instances are built only
 * through create. The context and the notification manager are held for the whole run.
 */
package app.externalsurveys;

import android.app.NotificationManager;
import android.content.Context;
import android.os.AsyncTask;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import app.base.MainDrawerActivity;
import app.notification.NotificationHelper;
import pl.bramevex.interspeech2022.R;
import pl.bramevex.myconf.gson.model.surveys.Survey;

/**
 * Notifies the user of a congress's kept external surveys that were not notified yet and whose
 * notify day lies between five days ago and today (the same window as the congress surveys). The
 * notification sends the EXT_SURVEYS_ALERT broadcast with those surveys.
 */
public class ExternalSurveyNotifyTask extends AsyncTask<Void, Void, ArrayList<Survey>> {
    private final int congressKey;
    private final Context context;
    private final NotificationManager notificationManager;

    private ExternalSurveyNotifyTask(int congressKey, Context context, NotificationManager notificationManager) {
        this.congressKey = congressKey;
        this.context = context;
        this.notificationManager = notificationManager;
    }

    public static ExternalSurveyNotifyTask create(int congressKey, Context context, NotificationManager notificationManager) {
        return new ExternalSurveyNotifyTask(congressKey, context, notificationManager);
    }

    @Override
    protected ArrayList<Survey> doInBackground(Void... params) {
        ArrayList<Survey> due = new ArrayList<>();
        // A null list from the store means nothing is due; the empty list still goes to
        // onPostExecute.
        List<Survey> surveys = ExternalSurveyStore.getInstance().getSurveys(context, congressKey);
        if (surveys == null) {
            return due;
        }
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        Date today = new Date();
        // 432000000 ms is five days (5 × 24 × 3600 × 1000). This cut-off keeps today's time of
        // day, unlike the day-only dates compared with it below.
        Date fiveDaysBefore = new Date(today.getTime() - 432000000L);
        for (Survey survey : surveys) {
            // Notified surveys are skipped; this task itself never marks a survey as notified.
            if (survey.isNotified()) {
                continue;
            }
            try {
                Date dateNotify = dateFormat.parse(survey.getNotify_s());
                // Formatting today and parsing it back drops the time, so today and the notify day
                // are both compared at midnight.
                Date dateNow = dateFormat.parse(dateFormat.format(today));
                // A survey is due when its notify day is not after today and is either today or
                // later than the cut-off. Example at 10:00 on the 10th: the cut-off is the 5th at
                // 10:00. A notify day of the 5th (00:00) is not later than it and is skipped,
                // while the 6th is taken.
                if (!dateNow.before(dateNotify) && (dateNow.equals(dateNotify) || fiveDaysBefore.before(dateNotify))) {
                    due.add(survey);
                }
            } catch (ParseException | NullPointerException e) {
                // a survey without a readable notify day is not notified
            }
        }
        return due;
    }

    @Override
    protected void onPostExecute(ArrayList<Survey> due) {
        // Nothing due means no notification.
        if (due.isEmpty()) {
            return;
        }
        // The content text is passed twice. The due list goes along under the key "notifiedList"
        // with MainDrawerActivity's extSurveysAlertAction.
        NotificationHelper.showNotification(context.getString(R.string.notification_surveys_content_text), context.getString(R.string.notification_surveys_title),
                context.getString(R.string.notification_surveys_content_text), R.drawable.notification_lollipop, MainDrawerActivity.class, 7879397, context,
                notificationManager, MainDrawerActivity.extSurveysAlertAction, "notifiedList", due, context.getString(R.string.notification_surveys_action_text), R.drawable.ic_drawer);
    }
}
