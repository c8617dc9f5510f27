/*
 * A yes/no dialog that sends the answer to the session detail fragment it was made for. Yes asks
 * that fragment to add the session to the calendar; no lets that fragment close the dialog.
 */
package app.exhibition;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import agenda.SessionDetailFragment;
import pl.bramevex.interspeech2022.R;

/** Asks, after a session went into the planner, whether to add it to the calendar too. */
public class PlannerPromptDialog extends DialogFragment {

    /**
     * Set only by newInstance and kept neither in the arguments nor in saved state. In a dialog
     * the system recreates it is null, and both buttons then just dismiss.
     */
    private SessionDetailFragment session;

    public static PlannerPromptDialog newInstance(SessionDetailFragment session) {
        PlannerPromptDialog dialog = new PlannerPromptDialog();
        dialog.session = session;
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.planner_prompt_title)
                .setMessage(R.string.planner_prompt_message)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int which) {
                        // Without the fragment the dialog only closes itself.
                        if (session != null) session.addToCalendar();
                        else dismiss();
                    }
                })
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int which) {
                        if (session != null) session.dismissDialog();
                        else dismiss();
                    }
                })
                .create();
    }
}
