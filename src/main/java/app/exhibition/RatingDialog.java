/*
 * A dialog that collects a star rating and a comment of up to 300 characters for one entity,
 * identified by an id, a type string and a congress id. newInstance packs these into the
 * arguments, and onCreate reads them back. onCreateView binds the widgets, and onViewCreated wires
 * the listeners: the rating bar toggles the rate button, the text watcher keeps a length counter,
 * and the rate button starts a RatingSubmitTask. The task reports through resultHandler, which
 * clears the shared submitting flag and notifies the parent fragment on success.
 */
package app.exhibition;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import network.NetworkUtils;

import pl.bramevex.interspeech2022.R;

import rating.RatingSubmitTask;

public class RatingDialog extends DialogFragment {

	/** Result handler interface */
	public interface OnRatedListener {
		/**
		 * Called when the rating submit task reports back
		 *
		 * @param dialog
		 *            rating dialog
		 */
		void onRatingSubmitted(DialogFragment dialog);
	}

	private EditText commentField;
	private TextView commentLengthView;
	private RatingBar ratingBar;
	private Button cancelButton;

	private Button rateButton;
	private int entityId;
	private int congressId;
	private String entityType;
	/**
	 * Set to true by the rate button just before the task starts and reset to false by
	 * resultHandler on any reply, so only one submission runs at a time.
	 */
	public boolean submitting = false;

	/**
	 * The keys "id", "congressId" and "type" must match those read in onCreate, which reads them
	 * only when all three are present.
	 */
	public static RatingDialog newInstance(final int entityId,
			final String entityType, final int congressId) {
		final RatingDialog d = new RatingDialog();
		final Bundle args = new Bundle();
		args.putInt("id", entityId);
		args.putInt("congressId", congressId);
		args.putString("type", entityType);
		d.setArguments(args);
		return d;
	}

	@Override
	public View onCreateView(final LayoutInflater inflater,
			final ViewGroup container, final Bundle savedInstanceState) {
		// show an edit icon next to the title
		getDialog().requestWindowFeature(Window.FEATURE_LEFT_ICON);
		getDialog().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON,
				android.R.drawable.ic_menu_edit);
		final View v = inflater.inflate(R.layout.rate_dialog, container);
		cancelButton = (Button) v.findViewById(R.id.rate_dialog_cancel_button);
		rateButton = (Button) v.findViewById(R.id.rate_dialog_rate_button);
		ratingBar = (RatingBar) v.findViewById(R.id.rate_dialog_ratingbar);
		commentField = (EditText) v.findViewById(R.id.rate_dialog_comment);
		commentLengthView = (TextView) v.findViewById(R.id.rate_dialog_comment_length);
		return v;
	}

	@Override
	public void onViewCreated(final View view, final Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		getDialog().setTitle(R.string.rating_dialog_rating_and_comment);

		ratingBar
				.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {

					@Override
					public void onRatingChanged(final RatingBar ratingBar,
							final float rating, final boolean fromUser) {
						// Any positive rating enables submitting, so a cleared bar (0) cannot be
						// sent.
						if (rating > 0) {
							rateButton.setEnabled(true);
						} else {
							rateButton.setEnabled(false);
						}
					}
				});

		cancelButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dismiss();
			}
		});

		commentField.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Empty text clears the counter; otherwise it shows the length, e.g. 12 characters
				// gives "12/300".
				if (s != null && s.toString().length() == 0) {
					commentLengthView.setText("");
				} else {
					commentLengthView.setText(s.toString().length() + "/300");
				}

				// The counter turns red only past the same 300 limit that the rate button
				// enforces, e.g. at 301 characters.
				if (s != null && s.toString().length() > 300) {
					commentLengthView.setTextColor(Color.RED);
				} else {
					commentLengthView.setTextColor(getResources().getColor(R.color.abs__primary_text_holo_light));
				}
			}

			@Override
			public void afterTextChanged(Editable s) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
		});

		rateButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				if (submitting) {
					return;
				}

				// The offline check comes before the flag is set, so an offline tap leaves
				// submitting false and the user can retry.
				if (!NetworkUtils.isOnline(getActivity().getApplicationContext())) {
					Toast.makeText(getActivity().getApplicationContext(),
							getString(R.string.session_event_list_view_offline_mode), Toast.LENGTH_SHORT)
							.show();
					return;
				}

				// The cast truncates any fractional rating, e.g. 3.5 stars is sent as 3.
				final int rate = (int) ratingBar.getRating();
				final String comment = commentField.getText().toString();

				// check input fields
				if (comment == null || comment.length() > 300) {
					Toast.makeText(getActivity().getApplicationContext(),
							getString(R.string.rating_dialog_edit_comment_too_long),
							Toast.LENGTH_SHORT).show();
					return;
				}
				// This flag is set before the task starts and cleared when its result arrives, so
				// taps are ignored while a submission runs.
				submitting = true;
				// The task receives resultHandler and reports its outcome through it, which is
				// what resets the submitting flag.
				final RatingSubmitTask s = new RatingSubmitTask(getActivity(),
						entityId, congressId, comment, entityType, rate,
						null, resultHandler);
				s.start();
			}
		});
	}

	/** Result handler */
	private Handler resultHandler = new Handler() {

		/** {@inheritDoc} */
		@Override
		public void handleMessage(Message msg) {
			// Any result ends the submission; only result code 1111 is forwarded to the listener.
			submitting = false;
			if (msg.what == RatingSubmitTask.RATING_SUBMITTED) {
				final Fragment p = getParentFragment();
				// The listener is the parent fragment, and it is called only when that
				// fragment implements OnRatedListener.
				if (p != null && p instanceof OnRatedListener) {
					((OnRatedListener) p).onRatingSubmitted(getSelf());
				}
			}
		}

	};

	/**
	 * Inside the anonymous Handler, "this" refers to the handler, so this accessor supplies the
	 * dialog itself to the listener.
	 */
	private RatingDialog getSelf() {
		return this;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Style 0 is STYLE_NORMAL; setStyle must run before the dialog is created, which is why it
		// is in onCreate.
		setStyle(0, R.style.DialogPlatformDependent);
		final Bundle args = getArguments();
		// If any of the three keys is missing, entityId and congressId stay 0 and entityType stays
		// null.
		if (args != null && !args.isEmpty() && args.containsKey("id")
				&& args.containsKey("type") && args.containsKey("congressId")) {
			entityId = args.getInt("id");
			entityType = args.getString("type");
			congressId = args.getInt("congressId");
		}
	}
}
