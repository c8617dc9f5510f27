/*
 * Shows one row per survey with its title, and opens the survey's url in an ACTION_VIEW intent
 * when the row is tapped.
 */
package surveys;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import app.base.Logger;
import pl.bramevex.interspeech2022.R;
import pl.bramevex.myconf.gson.model.surveys.Survey;

/** Rows of external surveys; a tap opens the survey's form in the browser. */
public class SurveyAdapter extends RecyclerView.Adapter<SurveyAdapter.SurveyHolder> {
    private final Context context;
    private List<Survey> surveys;

    public SurveyAdapter(Context context, List<Survey> surveys) {
        this.context = context;
        this.surveys = surveys;
    }

    /**
     * Only replaces the reference and does not notify the view, so refresh() must follow for the
     * rows to be redrawn.
     */
    public void setSurveys(List<Survey> surveys) {
        this.surveys = surveys;
    }

    public void refresh() {
        notifyDataSetChanged();
    }

    @Override
    public SurveyHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new SurveyHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.external_survey_item, parent, false));
    }

    @Override
    public void onBindViewHolder(SurveyHolder holder, int position) {
        // survey is final so that the listener captures this row's own survey rather than a
        // position that could change after rebinding.
        final Survey survey = surveys.get(position);
        holder.title.setText(survey.getTitle());
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // FLAG_ACTIVITY_NEW_TASK lets the start work when context is not an Activity,
                    // such as an application context.
                    context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(survey.getUrl())).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                } catch (ActivityNotFoundException e) {
                    Logger.error(SurveyAdapter.class.getSimpleName(), e.getMessage());
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        // A null list shows as empty instead of throwing.
        return surveys != null ? surveys.size() : 0;
    }

    static class SurveyHolder extends RecyclerView.ViewHolder {
        final TextView title;

        SurveyHolder(View view) {
            super(view);
            title = (TextView) view.findViewById(R.id.extsurvey_title);
        }
    }
}
