package app.externalsurveys;

import java.util.List;

import pl.bramevex.myconf.gson.model.surveys.Survey;

/** Told the result of fetching a congress's external surveys. */
public interface ExternalSurveysListener {
    /**
     * The fetch produced no external surveys.
     */
    void onExternalSurveysEmpty();

    void onExternalSurveysLoaded(List<Survey> externalSurveys);
}
