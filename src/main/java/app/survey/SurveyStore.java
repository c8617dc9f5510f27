package app.survey;

import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;

import app.base.Logger;
import app.base.MainDrawerActivity;
import network.NetworkUtils;
import app.notification.NotificationHelper;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import pl.bramevex.interspeech2022.R;
import pl.bramevex.myconf.gson.model.surveys.SurveyMetadataModel;

public class SurveyStore {
    private static final String[] serverUrls = {"http://myconf.example", "http://203.0.113.10"};
    private static final String surveyConfigKey = "pl.bramevex.myconf.surveys.CONFIG";
    private static final String surveyIntervalKey = "pl.bramevex.myconf.surveys.INTERVAL";
    /**
     * Stored key names must stay exactly as written, punctuation included, or lists saved earlier
     * are no longer found.
     */
    private static final String surveyNotifiedKey = "pl.bramevex,myconf.surveys.NOTIFIED";
    private static final String surveySubmittedKey = "pl.bramevex.myconf.surveys.SUBMITTED";

    /**
     * True only if the JSON parses and at least one entry has active equal to 1. An empty string,
     * unparsable JSON or an empty list all give false.
     */
    private static boolean hasActiveSurveys(String configListJson) {
        ArrayList<SurveyMetadataModel> configList;
        if (configListJson.equals("")) {
            return false;
        }
        Type collectionTypeSurvey = new TypeToken<List<SurveyMetadataModel>>() {
        }.getType();
        try {
            configList = new Gson().fromJson(configListJson, collectionTypeSurvey);
        } catch (Exception e) {
            configList = null;
            Logger.error(SurveyStore.class.getSimpleName(), e.getMessage());
        }
        if (configList != null && configList.size() > 0) {
            Iterator<SurveyMetadataModel> it = configList.iterator();
            while (it.hasNext()) {
                SurveyMetadataModel survey = it.next();
                if (survey.getActive() == 1) {
                    return true;
                }
            }
            return false;
        }
        return false;
    }

    /**
     * Offline, this answers from the cached config. Online, it replaces the cache with a fresh
     * download. If the download yields null it returns false, even when a cached config exists.
     */
    public static boolean updateSurveyConfig(Context context, int conferenceId) {
        if (!NetworkUtils.isOnline(context)) {
            // Mode 0 is MODE_PRIVATE.
            SharedPreferences prefs = context.getSharedPreferences(conferenceId + "_survey_config", 0);
            if (prefs.contains(surveyConfigKey)) {
                String configListJson = prefs.getString(surveyConfigKey, "");
                return hasActiveSurveys(configListJson);
            }
            return false;
        }
        String jsonSurveyConfig = NetworkUtils.downloadString("/SurveyProxy/resources/survey/" + conferenceId + "/config", serverUrls, null);
        if (jsonSurveyConfig != null) {
            SharedPreferences prefs = context.getSharedPreferences(conferenceId + "_survey_config", 0);
            SharedPreferences.Editor editor = prefs.edit();
            editor.remove(surveyConfigKey);
            editor.putString(surveyConfigKey, jsonSurveyConfig);
            editor.remove(surveyIntervalKey);
            // Saving the download time also restarts the interval checked by shouldRefreshConfig.
            editor.putLong(surveyIntervalKey, new Date().getTime());
            editor.commit();
            // Reads back what was just committed, so the answer reflects the stored copy.
            if (prefs.contains(surveyConfigKey)) {
                String configListJson = prefs.getString(surveyConfigKey, "");
                return hasActiveSurveys(configListJson);
            }
            return false;
        }
        return false;
    }

    public static boolean hasCachedActiveSurveys(Context context, int conferenceId) {
        SharedPreferences prefs = context.getSharedPreferences(conferenceId + "_survey_config", 0);
        if (prefs.contains(surveyConfigKey)) {
            String configListJson = prefs.getString(surveyConfigKey, "");
            return hasActiveSurveys(configListJson);
        }
        return false;
    }

    /**
     * Returns null when no config is stored or it cannot be parsed, and showSurveyNotification
     * treats both as nothing to show.
     */
    private static ArrayList<SurveyMetadataModel> getSurveyConfigList(Context context, int conferenceId) {
        SharedPreferences prefs = context.getSharedPreferences(conferenceId + "_survey_config", 0);
        if (prefs.contains(surveyConfigKey)) {
            String configListJson = prefs.getString(surveyConfigKey, null);
            ArrayList<SurveyMetadataModel> configList = null;
            if (configListJson != null) {
                Type collectionTypeSurvey = new TypeToken<List<SurveyMetadataModel>>() {
                }.getType();
                try {
                    configList = new Gson().fromJson(configListJson, collectionTypeSurvey);
                } catch (Exception e) {
                    // an unreadable config is treated as missing
                }
            }
            return configList;
        }
        return null;
    }

    public static String buildSurveyUrl(Context context, int conferenceId) {
        if (NetworkUtils.isOnline(context)) {
            return NetworkUtils.getServerUrl("/SurveyProxy/resources/survey/" + conferenceId, serverUrls);
        }
        return null;
    }

    private static ArrayList<SurveyMetadataModel> getNotifiedList(Context context, int conferenceId) {
        SharedPreferences prefs = context.getSharedPreferences(conferenceId + "_survey_config", 0);
        if (prefs.contains(surveyNotifiedKey)) {
            String listJson = prefs.getString(surveyNotifiedKey, null);
            ArrayList<SurveyMetadataModel> notifiedList = null;
            if (listJson != null) {
                Type collectionTypeSurvey = new TypeToken<List<SurveyMetadataModel>>() {
                }.getType();
                notifiedList = new Gson().fromJson(listJson, collectionTypeSurvey);
            }
            return notifiedList;
        }
        return null;
    }

    /**
     * Returns null rather than an empty list when nothing has been submitted.
     */
    public static ArrayList<SurveyMetadataModel> getSubmittedSurveys(Context context, int conferenceId) {
        SharedPreferences prefs = context.getSharedPreferences(conferenceId + "_survey_config", 0);
        if (prefs.contains(surveySubmittedKey)) {
            String listJson = prefs.getString(surveySubmittedKey, null);
            ArrayList<SurveyMetadataModel> submittedList = null;
            if (listJson != null) {
                Type collectionTypeSurvey = new TypeToken<List<SurveyMetadataModel>>() {
                }.getType();
                submittedList = new Gson().fromJson(listJson, collectionTypeSurvey);
            }
            return submittedList;
        }
        return null;
    }

    private static boolean isNotified(Context context, int conferenceId, int surveyId) {
        boolean notified = false;
        SharedPreferences prefs = context.getSharedPreferences(conferenceId + "_survey_config", 0);
        if (prefs.contains(surveyNotifiedKey)) {
            String listJson = prefs.getString(surveyNotifiedKey, null);
            Type collectionTypeSurvey = new TypeToken<List<SurveyMetadataModel>>() {
            }.getType();
            ArrayList<SurveyMetadataModel> notifiedList = new Gson().fromJson(listJson, collectionTypeSurvey);
            // Binary search needs the stored list sorted by the model's natural order, which
            // addNotifiedSurvey keeps.
            int idx = Collections.binarySearch(notifiedList, new SurveyMetadataModel(surveyId));
            if (idx >= 0) {
                notified = true;
            }
        }
        return notified;
    }

    private static boolean isSubmitted(Context context, int conferenceId, int surveyId) {
        boolean submitted = false;
        SharedPreferences prefs = context.getSharedPreferences(conferenceId + "_survey_config", 0);
        if (prefs.contains(surveySubmittedKey)) {
            String listSubmittedJson = prefs.getString(surveySubmittedKey, null);
            if (listSubmittedJson != null) {
                Type collectionTypeSurvey = new TypeToken<List<SurveyMetadataModel>>() {
                }.getType();
                // This is a linear scan by id, so unlike isNotified it does not depend on the list
                // being sorted.
                List<SurveyMetadataModel> submittedList = new Gson().fromJson(listSubmittedJson, collectionTypeSurvey);
                Iterator<SurveyMetadataModel> it = submittedList.iterator();
                while (true) {
                    if (!it.hasNext()) {
                        break;
                    }
                    SurveyMetadataModel surveySubmitted = it.next();
                    if (surveyId == surveySubmitted.getId()) {
                        submitted = true;
                        break;
                    }
                }
            }
        }
        return submitted;
    }

    public static boolean shouldRefreshConfig(Context context, int conferenceId) {
        boolean needsUpdate;
        SharedPreferences prefs = context.getSharedPreferences(conferenceId + "_survey_config", 0);
        long now = new Date().getTime();
        // refresh at most once a minute
        if (prefs.contains(surveyIntervalKey)) {
            long savedTime = prefs.getLong(surveyIntervalKey, 0L);
            // For example, with the time saved at t, a call at t + 59999 ms returns false and one
            // at t + 60000 returns true. If the clock moves back, the difference goes negative and
            // no refresh happens until a minute past the saved time.
            needsUpdate = now - savedTime >= 60000;
        } else {
            needsUpdate = true;
        }
        // The timestamp is recorded as soon as a refresh is due, so a second caller within the
        // minute gets false even if the first has not finished downloading.
        if (needsUpdate) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.remove(surveyIntervalKey);
            editor.putLong(surveyIntervalKey, now);
            editor.commit();
        }
        return needsUpdate;
    }

    public static void showSurveyNotification(Context context, NotificationManager mNotifyMgr, int conferenceId) {
        boolean surveyFound = false;
        Date today = new Date();
        // 432000000 ms is five days (5 × 24 × 3600 × 1000). This value keeps the current time of
        // day.
        long diff = today.getTime() - 432000000;
        Date fiveDaysBefore = new Date(diff);
        // Parsing and formatting use the device's default time zone.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        ArrayList<SurveyMetadataModel> surveys = getSurveyConfigList(context, conferenceId);
        if (surveys == null) {
            return;
        }
        ArrayList<SurveyMetadataModel> notifiedList = getNotifiedList(context, conferenceId);
        if (notifiedList == null) {
            // Starting from the surveys already notified means the notification carries them as
            // well as the new ones.
            notifiedList = new ArrayList<>();
        }
        for (SurveyMetadataModel survey : surveys) {
            // Skips surveys already submitted or notified and those with active equal to 0. Any
            // other active value passes here, unlike hasActiveSurveys, which counts only 1.
            if (!isSubmitted(context, conferenceId, survey.getId()) && !isNotified(context, conferenceId, survey.getId()) && survey.getActive() != 0) {
                Date dateNotify = null;
                Date dateNow = null;
                try {
                    dateNotify = dateFormat.parse(survey.getNotify_s());
                    // Formatting and reparsing today drops the time of day, leaving midnight so it
                    // can equal the notify date.
                    Date dateNow2 = dateFormat.parse(dateFormat.format(today));
                    dateNow = dateNow2;
                } catch (ParseException e) {
                    e.printStackTrace();
                    // A survey with a malformed notify date is skipped without stopping the loop.
                    continue;
                }
                // Matches from the notify date onward while that date's midnight is still within
                // five days of now. For example, a notify date of day D matches on days D to D+4,
                // and from midnight of D+5 it no longer matches.
                if (!dateNow.before(dateNotify) && (dateNow.equals(dateNotify) || fiveDaysBefore.before(dateNotify))) {
                    // The survey is added to the list for the notification only. Nothing is saved
                    // to preferences here.
                    notifiedList.add(survey);
                    Collections.sort(notifiedList);
                    surveyFound = true;
                }
            }
        }
        // One notification covers all matching surveys, and it is posted only if at least one new
        // survey matched.
        if (surveyFound) {
            NotificationHelper.showNotification(context.getString(R.string.notification_surveys_content_text), context.getString(R.string.notification_surveys_title), context.getString(R.string.notification_surveys_content_text), R.drawable.notification_lollipop, MainDrawerActivity.class, 7879397, context, mNotifyMgr, MainDrawerActivity.surveysAlertAction, "notifiedList", notifiedList, context.getString(R.string.notification_surveys_action_text), R.drawable.ic_drawer);
        }
    }

    public static void addNotifiedSurvey(Context context, int conferenceId, SurveyMetadataModel survey) {
        Type collectionTypeSurvey = new TypeToken<List<SurveyMetadataModel>>() {
        }.getType();
        SharedPreferences prefs = context.getSharedPreferences(conferenceId + "_survey_config", 0);
        String listJson = prefs.getString(surveyNotifiedKey, null);
        ArrayList<SurveyMetadataModel> notifiedList = listJson == null ? new ArrayList<>() : new Gson().fromJson(listJson, collectionTypeSurvey);
        // The list must be sorted for this lookup. The sort after adding keeps it sorted for later
        // calls.
        int idx = Collections.binarySearch(notifiedList, survey);
        if (idx < 0) {
            notifiedList.add(survey);
            Collections.sort(notifiedList);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(surveyNotifiedKey, new GsonBuilder().serializeNulls().create().toJson(notifiedList));
            // commit writes synchronously before returning.
            editor.commit();
        }
    }

    public static void addSubmittedSurvey(Context context, int conferenceId, int surveyId) {
        Type collectionTypeSurvey = new TypeToken<List<SurveyMetadataModel>>() {
        }.getType();
        SharedPreferences prefs = context.getSharedPreferences(conferenceId + "_survey_config", 0);
        String listJson = prefs.getString(surveySubmittedKey, null);
        ArrayList<SurveyMetadataModel> submittedList = listJson == null ? new ArrayList<>() : new Gson().fromJson(listJson, collectionTypeSurvey);
        // Submitted entries are stored as fresh models built from the id alone.
        SurveyMetadataModel survey = new SurveyMetadataModel(surveyId);
        int idx = Collections.binarySearch(submittedList, survey);
        if (idx < 0) {
            submittedList.add(survey);
            Collections.sort(submittedList);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(surveySubmittedKey, new GsonBuilder().serializeNulls().create().toJson(submittedList));
            editor.commit();
        }
    }
}
