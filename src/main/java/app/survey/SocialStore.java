/*
 * Keeps per-conference lists of social survey metadata in private SharedPreferences named from the
 * conference id plus "_social_config", each stored as a JSON array under its own key. The add
 * methods read a list, binary-search it for the item, and only when it is absent append, re-sort
 * and commit, so the lists they write stay sorted without duplicates by the model's ordering.
 * getSubmittedSocials reads back the submitted list, and buildSocialUrl forms a server address
 * when the device is online.
 */
package app.survey;

import android.content.Context;
import android.content.SharedPreferences;

import network.NetworkUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import pl.bramevex.myconf.gson.model.surveys.SurveyMetadataModel;

public class SocialStore {

    private static final String socialNotifiedKey = "pl.bramevex,myconf.socials.NOTIFIED";
    private static final String surveySubmittedKey = "pl.bramevex.myconf.socials.SUBMITTED";

    private static final String[] serverUrls = {"http://myconf.example", "http://203.0.113.10"};

    /**
     * Returns null when offline, so callers must check before use; otherwise the path with this
     * conference id goes to NetworkUtils.getServerUrl along with both base addresses.
     */
    public static String buildSocialUrl(Context context, int conferenceId) {
        if (NetworkUtils.isOnline(context)) {
            return NetworkUtils.getServerUrl("/SocialProxy/resources/social/" + conferenceId, serverUrls);
        }
        return null;
    }

    /**
     * Gives null, not an empty list, when nothing has been submitted for this conference; the
     * notified list under the other key is never read here.
     */
    public static ArrayList<SurveyMetadataModel> getSubmittedSocials(Context context, int conferenceId) {
        SharedPreferences prefs = context.getSharedPreferences(conferenceId + "_social_config", Context.MODE_PRIVATE);

        ArrayList<SurveyMetadataModel> socials = null;
        if (prefs.contains(surveySubmittedKey)) {
            String listJson = prefs.getString(surveySubmittedKey, null);
            if (listJson != null) {
                Type collectionTypeSurvey = new TypeToken<List<SurveyMetadataModel>>() {
                }.getType();
                socials = new Gson().fromJson(listJson, collectionTypeSurvey);
            }
        }
        return socials;
    }

    public static void addNotifiedSocial(Context context, int conferenceId, SurveyMetadataModel social) {
        Type collectionTypeSurvey = new TypeToken<List<SurveyMetadataModel>>() {
        }.getType();
        SharedPreferences prefs = context.getSharedPreferences(conferenceId + "_social_config", Context.MODE_PRIVATE);

        String listJson = prefs.getString(socialNotifiedKey, null);

        ArrayList<SurveyMetadataModel> notifiedList = listJson == null ? new ArrayList<SurveyMetadataModel>() : new Gson().fromJson(listJson, collectionTypeSurvey);

        // The binary search is valid only because each write here stores the list sorted; a
        // negative result means no equal entry exists.
        if (Collections.binarySearch(notifiedList, social) < 0) {
            notifiedList.add(social);
            Collections.sort(notifiedList);

            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(socialNotifiedKey, new GsonBuilder().serializeNulls().create().toJson(notifiedList));
            // commit writes synchronously, blocking the calling thread until the list is stored.
            editor.commit();
        }
    }

    public static void addSubmittedSocial(Context context, int conferenceId, int socialId) {
        Type collectionTypeSurvey = new TypeToken<List<SurveyMetadataModel>>() {
        }.getType();
        SharedPreferences prefs = context.getSharedPreferences(conferenceId + "_social_config", Context.MODE_PRIVATE);

        String listJson = prefs.getString(surveySubmittedKey, null);

        ArrayList<SurveyMetadataModel> submittedList = listJson == null ? new ArrayList<SurveyMetadataModel>() : new Gson().fromJson(listJson, collectionTypeSurvey);

        // Only the id is known here, so the stored and searched entry holds just what this
        // constructor sets.
        SurveyMetadataModel social = new SurveyMetadataModel(socialId);

        if (Collections.binarySearch(submittedList, social) < 0) {
            submittedList.add(social);
            Collections.sort(submittedList);

            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(surveySubmittedKey, new GsonBuilder().serializeNulls().create().toJson(submittedList));
            editor.commit();
        }
    }

}
