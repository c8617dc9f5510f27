/*
 * Shows one person's profile: name, email and web-link buttons, social links drawn with icons, a
 * photo, and one button for each of the person's author, speaker and discussant events and
 * sessions. onCreate reads the arguments written by newInstance. onCreateView binds the views and
 * starts a plain Thread running loadRunnable. That runnable finds the person by contact id, email
 * or unique id while holding the conference read lock, fills the shared result fields and sends
 * message 1 to the handler. handleMessage then fills the views on the handler's thread. Event and
 * session buttons hold their id in the tag and, through a FragmentHost activity, open
 * DayAgendaFragment or SessionDetailFragment in containerId.
 */
package agenda;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.regex.Pattern;

import app.base.BaseDetailFragment;
import app.base.ImageLoader;
import app.base.ViewUtils;
import locks.DatabaseLocks;
import database.DatabaseHelper;
import schedule.Event;
import schedule.EventRepository;
import events.SessionLink;
import navigation.FragmentHost;
import network.NetworkUtils;
import persons.PersonDetails;
import app.people.PersonDetailsFactory;
import pl.bramevex.interspeech2022.R;
import pl.bramevex.myconf.common.ui.RobotoLightTextView;

public class PersonDetailFragment extends BaseDetailFragment {

    private final int mode = 1;

    private View.OnClickListener emailClickListener;
    private View.OnClickListener eventClickListener;
    private View.OnClickListener sessionClickListener;
    private View.OnClickListener linkClickListener;
    private Runnable loadRunnable;
    private Handler handler;

    private android.widget.TextView nameView;

    private  RobotoLightTextView affiliationView;

    private android.widget.TextView eventsLabel;

    private android.widget.TextView authorEventsLabel;

    private android.widget.TextView speakerEventsLabel;

    private android.widget.TextView discussantEventsLabel;

    private android.widget.TextView sessionsLabel;
    private ImageView photoView;
    private Button emailButton;
    private Button linkButton;
    private ScrollView scrollView;
    private ProgressBar loadingProgress;
    private android.widget.LinearLayout authorEventsContainer;
    private android.widget.LinearLayout speakerEventsContainer;
    private android.widget.LinearLayout discussantEventsContainer;
    private android.widget.LinearLayout sessionsContainer;

    private PersonDetails personDetails;

    private ArrayList<Event> events = null;
    private ArrayList<Event> authorEvents = null;
    private ArrayList<Event> speakerEvents = null;
    private ArrayList<Event> discussantEvents = null;
    private ArrayList<SessionLink> sessions = null;

    /**
     * This default is kept unless newInstance received a nonzero container id.
     */
    private int containerId = R.id.speakers_detail_fragment;
    /**
     * A value of zero or less means the person must be found by email or unique id. After loading,
     * it holds the found person's id.
     */
    private int contactInfoId;
    private String email;
    private String uniqueId;

    public PersonDetailFragment() {
        emailClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The tag is the address set in handleMessage. Anything not matching emailPattern
                // is ignored. A match is sent as ACTION_SEND text/plain with EXTRA_EMAIL, shown
                // through a titled chooser.
                String mail = (String) view.getTag();
                if (emailPattern.matcher(mail).matches()) {
                    Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { mail });
                    startActivity(Intent.createChooser(intent, getString(R.string.speaker_description_send_mail_intent_dialog)));
                }
            }
        };
        linkClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The tag holds personDetails.getLink(), set in handleMessage.
                String link = view.getTag().toString();
                NetworkUtils.openUrl(getActivity(), link);
            }
        };
        eventClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The tag holds the event id set in populateEvents. It goes through toString and
                // parseInt, so it must print as an integer. Only a FragmentHost activity
                // navigates; any other activity ignores the tap.
                int id = Integer.parseInt(view.getTag().toString());


                FragmentActivity activity = getActivity();
                if (activity instanceof FragmentHost) {
                    ((FragmentHost) activity).showFragment(containerId, DayAgendaFragment.newInstance(id), 0, "Child");
                }
            }
        };

        sessionClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The tag holds the session id set in handleMessage. containerId is passed on to
                // the session fragment as well as used here.
                int id = Integer.parseInt(view.getTag().toString());

                FragmentActivity activity = getActivity();
                if (activity instanceof FragmentHost) {
                    ((FragmentHost) activity).showFragment(containerId, SessionDetailFragment.newInstance(id, containerId), 0, "Child");
                }
            }
        };


        // Runs on the worker thread started in onCreateView and writes the result fields that
        // handleMessage later reads.
        loadRunnable = new Runnable() {

            @Override
            public void run() {
                Context context = getActivity();
                // A detached fragment returns before locking and sends no message, so nothing
                // further happens.
                if (context == null) {
                    return;
                }
                Context applicationContext = context.getApplicationContext();


                ReentrantReadWriteLock.ReadLock readLock = DatabaseLocks.getLock(dataProvider.getConference().getConferenceId()).readLock();
                readLock.lock();

                DatabaseHelper dbHelper = DatabaseHelper.getInstance(applicationContext, dataProvider.getConference().getConferenceId());
                SQLiteDatabase db = dbHelper.getReadableDatabase();

                // Lookup priority: a positive contact id, then a non-empty email, then any
                // non-null unique id. For example, id 0, email "" and unique id "u1" uses
                // forUniqueId. If no branch matches, personDetails stays null.
                if (contactInfoId > 0) {
                    personDetails = PersonDetailsFactory.forId(contactInfoId, db);
                } else if (contactInfoId <= 0 && email != null && !email.isEmpty()) {
                    personDetails = PersonDetailsFactory.forEmail(email, db);
                } else if (contactInfoId <= 0 && uniqueId != null) {
                    personDetails = PersonDetailsFactory.forUniqueId(uniqueId, db);
                }

                // The event and session queries use the found person's id.
                if (personDetails != null) contactInfoId = personDetails.getId();
                // These five queries run even when no person was found, using the contactInfoId
                // from the arguments.
                events = EventRepository.getEvents(applicationContext, contactInfoId, db);

                authorEvents = EventRepository.getAuthorEvents(applicationContext, contactInfoId, db);

                speakerEvents = EventRepository.getSpeakerEvents(applicationContext, contactInfoId, db);

                discussantEvents = EventRepository.getDiscussantEvents(applicationContext, contactInfoId, db);

                sessions = EventRepository.getSessions(applicationContext, contactInfoId, db);

                // The helper is closed before the read lock is released. Neither call is in a
                // finally block, so they run only when the queries complete.
                dbHelper.close();
                readLock.unlock();

                // Code 1 is the only message handleMessage acts on.
                Message msg = handler.obtainMessage();
                msg.what = 1;
                handler.sendMessage(msg);
            }
        };

        // The no-argument Handler binds to the looper of the thread that constructs the fragment.
        // Because handleMessage writes to views, the fragment must be constructed on the main
        // thread.
        handler = new Handler() {

            @Override
            public void handleMessage(Message message) {
                if (message.what == 1) {
                    // A null personDetails leaves the spinner visible and the scroll view hidden;
                    // nothing is shown once the fragment has left its activity.
                    if (personDetails != null && getActivity() != null) {

                        if (personDetails.getFirstName() != null && personDetails.getLastName() != null) {
                            // Both parts go through Html.fromHtml, so markup or entities in the
                            // name render as text.
                            nameView.setText(Html.fromHtml(personDetails.getFirstName() + " " + personDetails.getLastName()));
                            nameView.setVisibility(View.VISIBLE);
                        }
                        // The button stays in its layout state unless the email is non-empty; when
                        // shown, its tag holds the address.
                        if (personDetails.getEmail() != null && personDetails.getEmail().length() > 0) {
                            emailButton.setTag(personDetails.getEmail());
                            emailButton.setOnClickListener(emailClickListener);
                            emailButton.setVisibility(View.VISIBLE);
                            emailButton.setEnabled(true);
                        }

                        if (personDetails.getSocialLinks() != null && personDetails.getSocialLinks().length() > 0) {
                            // The HTML becomes spanned text, and its plain form is used to find
                            // labels such as "Facebook:" that addSocialIcons covers with icons.
                            String htmlString = personDetails.getSocialLinks();
                            Spanned spanned = Html.fromHtml(htmlString);
                            SpannableString spannableString = new SpannableString(spanned);
                            String text = spannableString.toString();

                            addSocialIcons(spannableString, text, htmlString);
                        }

                        if (personDetails.getLink() != null && personDetails.getLink().length() > 0) {
                            linkButton.setTag(personDetails.getLink());
                            linkButton.setOnClickListener(linkClickListener);
                            linkButton.setVisibility(View.VISIBLE);
                            linkButton.setEnabled(true);
                        }
                        // A bundled photo is looked up by name through the app's ImageLoader.
                        String photoName = personDetails.getPhotoName();
                        if (photoName != null && photoName.length() > 0) {
                            Drawable photo = ImageLoader.loadDrawable(photoName, getActivity());
                            photoView.setImageDrawable(photo);
                            photoView.setVisibility(View.VISIBLE);
                        } else {
                            photoView.setVisibility(View.GONE);
                        }

                        // A remote photo, when present, replaces the bundled one
                        String photoUrl = personDetails.getPhotoUrl();
                        if (photoUrl != null && !photoUrl.isEmpty()) {
                            com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage(photoUrl, photoView);
                            photoView.setVisibility(View.VISIBLE);
                        } else if (photoName == null || photoName.isEmpty()) {
                            photoView.setVisibility(View.GONE);
                        }

                        // The author, speaker and discussant sections are filled only when the
                        // combined events list is non-null. Each non-null sublist then gets its
                        // label shown and one button per event.
                        if (events != null) {
                            String newText = eventsLabel.getText().toString();
                            eventsLabel.setText(newText);
                            eventsLabel.setVisibility(View.VISIBLE);
                            FragmentActivity activity = getActivity();

                            if (authorEvents != null) {
                                populateEvents(activity, authorEventsLabel, authorEventsContainer, authorEvents);
                            }
                            if (speakerEvents != null) {
                                populateEvents(activity, speakerEventsLabel, speakerEventsContainer, speakerEvents);
                            }
                            if (discussantEvents != null) {
                                populateEvents(activity, discussantEventsLabel, discussantEventsContainer, discussantEvents);
                            }
                        }

                        if (sessions != null) {
                            String text = sessionsLabel.getText().toString();
                            sessionsLabel.setText(text);
                            sessionsLabel.setVisibility(View.VISIBLE);
                            FragmentActivity activity = getActivity();
                            for (SessionLink sess : sessions) {
                                // Stops adding buttons if the activity or container is gone.
                                if (activity == null || sessionsContainer == null) {
                                    break;
                                }
                                // Styled the same way as the event buttons in populateEvents, but
                                // with sessionClickListener and the session id as the tag.
                                Button button = new Button(activity);
                                button.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                                button.setText(sess.getTitle());
                                button.setBackgroundDrawable(getResources().getDrawable(R.drawable.tab_bottom_bg_white_selector));
                                button.setTag(sess.getId());
                                button.setTextColor(0xff444444);
                                button.setMinLines(2);
                                button.setPadding(15, 5, 5, 5);
                                button.setGravity(2);
                                button.setTransformationMethod(null);
                                button.setCompoundDrawablesWithIntrinsicBounds(0, 0, android.R.drawable.ic_menu_view, 0);
                                button.setOnClickListener(sessionClickListener);
                                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                                params.setMargins(0, 0, 0, 2);
                                sessionsContainer.addView(button, params);
                            }
                        }
                        // The spinner is swapped for the content only on this success path.
                        loadingProgress.setVisibility(View.GONE);
                        scrollView.setVisibility(View.VISIBLE);
                    }
                }
            }
        };

    }


    /**
     * The container is stored only when nonzero, so a zero keeps the speakers_detail_fragment
     * default. All four values are read back in onCreate.
     */
    public static PersonDetailFragment newInstance(int personId, String email, String uniqueId, int containerId) {
        PersonDetailFragment fragment = new PersonDetailFragment();
        Bundle arguments = new Bundle();
        arguments.putString("other_unique_id", uniqueId);
        arguments.putInt("contact_info_id", personId);
        arguments.putString("email", email);
        if (containerId != 0) {
            arguments.putInt("container", containerId);
        }
        fragment.setArguments(arguments);
        return fragment;
    }

    /**
     * Shows the label and appends one tappable button per event, with the event id in the tag. The
     * container is not cleared first, so each call adds more buttons.
     */
    private void populateEvents(Context context, android.widget.TextView label, android.widget.LinearLayout container, ArrayList<Event> events) {
        String text = label.getText().toString();
        label.setText(text);
        label.setVisibility(View.VISIBLE);
        for (Event event : events) {
            if (context == null || container == null) {
                break;
            }
            Button button = new Button(context);
            button.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            button.setText(event.getTitle());
            button.setBackgroundDrawable(getResources().getDrawable(R.drawable.tab_bottom_bg_white_selector));
            button.setTag(event.getId());
            button.setTextColor(0xff444444);
            button.setTransformationMethod(null);
            button.setMinLines(2);
            button.setGravity(2);
            button.setPadding(15, 5, 5, 5);
            button.setCompoundDrawablesWithIntrinsicBounds(0, 0, android.R.drawable.ic_menu_view, 0);
            button.setOnClickListener(eventClickListener);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            params.setMargins(0, 0, 0, 2);
            container.addView(button, params);
        }
    }

    // Replaces the first occurrence of key in the text with the given icon
    private void addSocialIcon(SpannableString spannableString, String text, String key, Drawable drawable) {
        // The part before the first match has the same length as the match's start index. For
        // example, with text "Web Facebook: x" and key "Facebook:", split[0] is "Web ", so pos is
        // 4 and end is 13 (≤ 15), and the span covers 4 to 13. A key that is absent leaves
        // split[0] as the whole text, so end exceeds the length and no icon is set.
        int pos = text.split(key)[0].length();
        int end = pos + key.length();
        if (end <= text.length()) {
            // The icon is a square one line high, taken from affiliationView, so it fits the line
            // of text.
            drawable.setBounds(0, 0, affiliationView.getLineHeight(), affiliationView.getLineHeight());
            spannableString.setSpan(new ImageSpan(drawable), pos, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }

    /**
     * Each known label is tried in a fixed order, and each one found gets its icon.
     * affiliationView shows the text and becomes visible even when no label matched.
     */
    private void addSocialIcons(SpannableString spannableString, String text, String htmlString) {
        Drawable fb = getResources().getDrawable(R.drawable.sociallogo_facebook75);
        addSocialIcon(spannableString, text, "Facebook:", fb);
        Drawable in = getResources().getDrawable(R.drawable.sociallogo_linkedin75);
        addSocialIcon(spannableString, text, "Linkedin:", in);

        Drawable tw = getResources().getDrawable(R.drawable.sociallogo_twitter75);
        addSocialIcon(spannableString, text, "Twitter:", tw);

        Drawable xi = getResources().getDrawable(R.drawable.sociallogo_xing75);
        addSocialIcon(spannableString, text, "Xing:", xi);

        Drawable insta = getResources().getDrawable(R.drawable.sociallogo_instagram75);
        addSocialIcon(spannableString, text, "Instagram:", insta);

        Drawable skype = getResources().getDrawable(R.drawable.sociallogo_skype75);
        addSocialIcon(spannableString, text, "Skype:", skype);

        affiliationView.setText(spannableString);
        affiliationView.setVisibility(View.VISIBLE);
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstance) {
        // All views are bound before the load thread starts, because handleMessage writes to them
        // once the result arrives.
        View root = layoutInflater.inflate(R.layout.person_description_fragment, container, false);


        this.photoView = (ImageView) root.findViewById(R.id.presenter_description_photo);
        this.nameView = (android.widget.TextView) root.findViewById(R.id.presenter_description_name);
        this.emailButton = (Button) root.findViewById(R.id.presenter_description_email);
        this.eventsLabel = (android.widget.TextView) root.findViewById(R.id.presenter_description_events_label);
        this.authorEventsLabel = (android.widget.TextView) root.findViewById(R.id.author_description_events_label);
        this.speakerEventsLabel = (android.widget.TextView) root.findViewById(R.id.speaker_description_events_label);
        this.discussantEventsLabel = (android.widget.TextView) root.findViewById(R.id.discussant_description_events_label);
        this.sessionsLabel = (android.widget.TextView) root.findViewById(R.id.person_description_sessions_label);
        this.affiliationView = (RobotoLightTextView) root.findViewById(R.id.presenter_description_aff);
        this.linkButton = (Button) root.findViewById(R.id.presenter_description_link);
        this.scrollView = (ScrollView) root.findViewById(R.id.presenter_description_scrollview);
        this.loadingProgress = (ProgressBar) root.findViewById(R.id.presenter_description_progress_large);

        authorEventsContainer = (android.widget.LinearLayout) root.findViewById(R.id.author_events_container);
        speakerEventsContainer = (android.widget.LinearLayout) root.findViewById(R.id.speaker_events_container);
        discussantEventsContainer = (android.widget.LinearLayout) root.findViewById(R.id.discussant_events_container);
        sessionsContainer = (android.widget.LinearLayout) root.findViewById(R.id.person_sessions_container);

        ViewUtils.setSizeLimits(this.scrollView, 1, 200);
        ViewUtils.setSizeLimits(this.loadingProgress , 2, 50);

        // A new thread starts every time the view is created, so a recreated view loads the person
        // again.
        Thread thread = new Thread(loadRunnable);
        thread.start();

        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        // onCreate runs before onCreateView, so these fields are set before the load thread reads
        // them.
        Bundle bundle = this.getArguments();
        if (bundle != null && !bundle.isEmpty()) {
            if (bundle.containsKey("contact_info_id")) {
                contactInfoId = bundle.getInt("contact_info_id");
            }
            if (bundle.containsKey("container")) {
                containerId = bundle.getInt("container");
            }
            if (bundle.containsKey("email")) {
                email = bundle.getString("email");
            }
            if (bundle.containsKey("other_unique_id")) {
                uniqueId = bundle.getString("other_unique_id");
            }
        }
    }

    private final Pattern emailPattern = Pattern.compile("[a-zA-Z0-9\\+\\.\\_\\%\\-\\+]{1,256}\\@[a-zA-Z0-9][a-zA-Z0-9\\-]{0,64}(\\.[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25})+");
}
