/*
 * A title-less dialog that shows one exhibition stand's name, description, extra info, people,
 * contact and logo. newInstance stores the stand and exhibition ids, and onCreate reads them.
 * onCreateView binds the views and then starts a worker thread running loadRunnable. That runnable
 * holds the congress database read lock while it loads the stand and the user's vote state into
 * fields, then sends message 1 to loadHandler. loadHandler reads those fields on the dialog's
 * thread, fills each section that has data, and swaps the progress bar for the scroll view.
 */
package app.exhibition;

import android.database.sqlite.SQLiteDatabase;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import people.PersonInfo;
import stands.Stand;
import stands.StandLoader;

import app.base.BaseDialogFragment;
import app.base.ImageLoader;

import locks.DatabaseLocks;

import id.CongressPrefs;

import database.DatabaseHelper;

import details.AdditionalInfo;
import details.ContactInfo;

import java.util.ArrayList;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import pl.bramevex.interspeech2022.R;

public class StandDescriptionDialog extends BaseDialogFragment {

	/**
	 * The loader sets VOTED_THIS when the stored voted stand equals this stand and VOTED_OTHER
	 * when it is a different one; NON_VOTED remains when nothing is stored.
	 */
	public enum VoteState {
		VOTED_THIS, VOTED_OTHER, NON_VOTED
	}

	private final int pageSize = 1;

	// layout elements
	private ImageView logoView;
	private RelativeLayout nameContainer;
	private Button voteButton;
	private TextView nameView;
	private TextView descriptionView;
	private TextView additionalInfoView;
	private TextView personsValue;
	private TextView personsLabel;
	private TextView contactPersonsValue;
	private TextView contactPersonsLabel;
	private ScrollView scrollView;
	private ProgressBar progressBar;

	private int standId;

	private Stand stand;
	/**
	 * Stays null unless "exhibition_id" was supplied, and null skips the whole voting lookup in
	 * the loader.
	 */
	private Integer exhibitionId = null;
	private VoteState voteState = VoteState.NON_VOTED;
	/**
	 * The loader sets this to false whenever isVotingOpen reports true for the exhibition.
	 */
	private boolean canVote = true;

	ArrayList<Point> points = null;

	public static StandDescriptionDialog newInstance(final int standId,
			final int exhibitionId) {
		final StandDescriptionDialog f = new StandDescriptionDialog();
		final Bundle b = new Bundle();
		// If either id is zero or negative, neither is stored, so onCreate leaves standId at 0 and
		// exhibitionId null.
		if (standId > 0 && exhibitionId > 0) {
			b.putInt("stand_id", standId);
			b.putInt("exhibition_id", exhibitionId);
		}
		f.setArguments(b);
		return f;
	}

	@Override
	public View onCreateView(final LayoutInflater inflater,
			final ViewGroup container, final Bundle savedInstanceState) {
		final View v = inflater.inflate(
				R.layout.new_stand_dialog_description_view, container, false);
		logoView = (ImageView) v.findViewById(R.id.new_stand_descripiton_logo);
		nameContainer = (RelativeLayout) v.findViewById(R.id.new_stand_description_name_cont);
		voteButton = (Button) v.findViewById(R.id.new_stand_description_vote);
		voteButton.setVisibility(View.GONE);
		nameView = (TextView) v.findViewById(R.id.new_stand_description_name);
		descriptionView = (TextView) v.findViewById(R.id.new_stand_description_description);
		additionalInfoView = (TextView) v.findViewById(R.id.new_stand_description_additional_info);
		personsValue = (TextView) v.findViewById(R.id.new_stand_persons_value);
		personsLabel = (TextView) v.findViewById(R.id.new_stand_persons_label);
		contactPersonsLabel = (TextView) v.findViewById(R.id.new_contact_persons_label);
		contactPersonsValue = (TextView) v.findViewById(R.id.new_contact_persons_value);
		scrollView = (ScrollView) v.findViewById(R.id.stand_description_scrollview);
		progressBar = (ProgressBar) v.findViewById(R.id.stand_description_progress_large);

		// The thread starts only after every view field is assigned, because loadHandler writes to
		// all of them.
		new Thread(loadRunnable).start();

		return v;
	}

	
	/**
	 * Load description from database
	 * 
	 */
	private Runnable loadRunnable = new Runnable() {

		@Override
		public void run() {

			// Acquire lock for reading
			final ReentrantReadWriteLock rwl = DatabaseLocks.getLock(session
					.getCongress().getId());
			final ReentrantReadWriteLock.ReadLock rl = rwl.readLock();
			rl.lock();

			final DatabaseHelper dbh = DatabaseHelper.getInstance(getActivity(), session
					.getCongress().getId());
			SQLiteDatabase db = dbh.getDatabase();

			final FragmentActivity a = getActivity();

			stand = StandLoader.load(standId, a, db);
			
			if (exhibitionId != null
					&& StandLoader.isVotingOpen(exhibitionId, a, db)) {

				canVote = false;
				Integer votedStandId = CongressPrefs.getVotedStand(a,
						session.getUserId(), exhibitionId);

				if (votedStandId != null) {

					// votedStandId is an Integer and is unboxed here, so the ids are compared by
					// number, not by reference.
					if (votedStandId == standId) {
						voteState = VoteState.VOTED_THIS;

					} else {
						voteState = VoteState.VOTED_OTHER;
					}
				}
			}
			dbh.close();

			rl.unlock();

			// The message is sent after the lock is released, and its what value of 1 is the only
			// one loadHandler acts on.
			Message msg = loadHandler.obtainMessage();
			msg.what = 1;
			loadHandler.sendMessage(msg);

		};
	};

	/** Handles message for data loader Runnable */
	private Handler loadHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// Show loaded data
			if (msg.what == 1) {
				if (stand != null) {
					nameContainer.setVisibility(View.VISIBLE);

					String name = "";

					if (stand.getName() != null) {

						// Builds the title, e.g. prefix "A12" and name "Acme" give "A12: Acme"; a
						// null or empty prefix gives just "Acme".
						if (stand.getPrefix() == null
								|| stand.getPrefix().length() < 1) {

							name = "";
						} else {

							name = stand.getPrefix() + ": ";
						}
						
						name = name + stand.getName();
						nameView.setText(name);
						nameView.setVisibility(View.VISIBLE);
					}
					
					if (!isBlank(stand.getDescription())) {

						descriptionView.setText(Html.fromHtml(stand.getDescription()));

						descriptionView.setVisibility(View.VISIBLE);
					}

					if (stand.getAdditionalInfo() != null) {

						// Each non-empty line is followed by "<br />", e.g. lines "Hall 2", "" and
						// "Booth 5" give "<b>Additional info:</b><br />Hall 2<br />Booth 5<br />".
						String info = "<b>Additional info:</b><br />";
						for (final AdditionalInfo ai : stand.getAdditionalInfo()) {
							final String firstLine = ai.getFirstLine();
							info = info
									+ ((firstLine.length() > 0) ? (firstLine + "<br />")
											: "");
							final String secondLine = ai.getSecondLine();
							info = info
									+ ((secondLine.length() > 0) ? (secondLine + "<br />")
											: "");
							final String thirdLine = ai.getThirdLine();
							info = info
									+ ((thirdLine.length() > 0) ? (thirdLine + "<br />")
											: "");
						}
						
						// Removes the last six characters, which is the length of the trailing
						// "<br />".
						info = info.substring(0, info.length()-6);

						additionalInfoView.setText(Html.fromHtml(info));
						additionalInfoView.setVisibility(View.VISIBLE);
						
					}

					if (stand.getPersons() != null) {

						personsLabel.setVisibility(View.VISIBLE);
						String persons = "";
						// Full names are joined with ", ", and names that are blank after trimming
						// are skipped, e.g. "Ann Lee, Bo Kim, ".
						for (final PersonInfo pi : stand.getPersons()) {
							String person = pi.getFirstName() + " "
									+ pi.getLastName();
							persons = persons
									+ ((person.trim().length() > 0) ? (person + ", ")
											: "");
						}
						// Drops the trailing separator, turning "Ann Lee, Bo Kim, " into "Ann Lee,
						// Bo Kim".
						if (persons.endsWith(", ")) {
							persons = persons.substring(0,
									persons.length() - 2);
						}

						personsValue.setText(Html.fromHtml(persons));
						personsValue.setVisibility(View.VISIBLE);
					}

					final ContactInfo contactInfo = stand.getContactInfo();
					if (contactInfo != null) {

						contactPersonsLabel.setVisibility(View.VISIBLE);

						String contactText = "";
						// Name, title and email each get their own line only when non-empty, while
						// the phone is appended last with no check.
						String contactLine = contactInfo.getFirstName() + " "
								+ contactInfo.getLastName();
						contactText = contactText
								+ ((contactLine.trim().length() > 0) ? (contactLine + "<br />")
										: "");
						contactLine = contactInfo.getTitle();
						contactText = contactText
								+ ((contactLine.length() > 0) ? (contactLine + "<br />") : "");
						contactLine = contactInfo.getEmail();
						contactText = contactText
								+ ((contactLine.length() > 0) ? (contactLine + "<br />") : "");
						contactText = contactText + contactInfo.getPhone();

						contactPersonsValue.setText(Html.fromHtml(contactText));
						contactPersonsValue.setVisibility(View.VISIBLE);
					}

					// The logo is loaded on the handler's thread and shown only when a drawable
					// comes back.
					final Drawable logo = ImageLoader.load(stand.getLogoId(), getActivity());
					if (logo != null) {
						logoView.setImageDrawable(logo);
						logoView.setVisibility(View.VISIBLE);
					}
				}

				// Runs whether or not a stand was found, so a missing stand shows an empty scroll
				// view instead of a lasting spinner.
				progressBar.setVisibility(View.GONE);
				scrollView.setVisibility(View.VISIBLE);
				
			}
		};
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// dialog without a title
		setStyle(DialogFragment.STYLE_NO_TITLE, R.style.Theme_CustomDialog);
		final Bundle args = getArguments();
		if (args != null && !args.isEmpty()) {
			if (args.containsKey("stand_id")) {
				standId = args.getInt("stand_id");
			}
			if (args.containsKey("exhibition_id")) {
				exhibitionId = args.getInt("exhibition_id");
			}
		}
	}
	
	private static boolean isBlank(final String s) {
		return s == null || s.trim().equals("");
	}
}
