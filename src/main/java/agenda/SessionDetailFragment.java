/*
 * Shows one conference session as a scrolling list, with an optional video player above it. Row 0
 * is a header with the title, times, chairs, location, an abstract/description toggle, a planner
 * button and rating controls, and each further row is one session event. onCreateView starts
 * loadTask on a background thread. That task fills the session, presenter, planner-status and
 * event fields from the congress database under a read lock, then posts refreshMessageWhat to
 * messageHandler. On the UI thread the handler builds the player, applies the saved seek position
 * and play state, and attaches EventListAdapter. Clicking an event row asks the hosting
 * FragmentHost to show that event in the detailId container.
 */
package agenda;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.view.ViewCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.google.android.exoplayer2.ui.PlayerView;

import com.google.android.exoplayer2.ExoPlayer;

import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import app.base.AuthorClickableSpan;
import app.base.AuthorLink;
import app.base.BaseDetailFragment;
import app.base.MainDrawerActivity;
import app.base.ViewUtils;
import app.exhibition.ChatNicknameDialog;
import app.exhibition.PlannerPromptDialog;
import app.exhibition.RatingDialog;
import people.PersonInfo;
import player.PlayerFactory;
import player.StreamType;
import stream.StreamInfo;
import fc.CongressEntry;
import locks.DatabaseLocks;
import id.CongressPrefs;
import settings.CongressSetting;
import database.DatabaseHelper;
import queries.AgendaQueries;
import planner.CalendarHelper;
import network.NetworkUtils;
import stats.StatsTask;
import navigation.FragmentHost;
import rating.RatingUtils;
import schedule.Event;
import schedule.EventRepository;
import schedule.Session;
import schedule.SessionEvent;

import pl.bramevex.interspeech2022.R;
import pl.bramevex.myconf.activities.NotesFragmentActivity;
import pl.bramevex.myconf.activities.Preferences;
import pl.bramevex.myconf.common.ui.RobotoLightTextView;
import pl.bramevex.myconf.common.ui.RobotoTextView;
import pl.bramevex.myconf.gson.model.ratings.RateStatModel;

public class SessionDetailFragment extends BaseDetailFragment
    implements RatingDialog.OnRatedListener {
  /**
   * Message code that loadTask sends when loading is done; messageHandler answers it by building
   * the player and attaching the adapter.
   */
  private final int refreshMessageWhat = 5;
  /**
   * Message code for which messageHandler shows the offline-mode toast.
   */
  private final int offlineMessageWhat = 6;
  /**
   * Read from Preferences in onCreate. When true, and the matching table exists, header and event
   * times are converted from the UTC columns instead of shown as stored.
   */
  private Boolean useLocalTimePref;

  /**
   * Builds the fragment with its arguments. A detailFragmentId of 0 is not stored, so onCreate
   * keeps the default detailId of R.id.agenda_days_fragment.
   */
  public static SessionDetailFragment newInstance(final int sessionId, final int detailFragmentId) {
    SessionDetailFragment fragment = new SessionDetailFragment();
    Bundle args = new Bundle();
    args.putInt("session_id", sessionId);
    if (detailFragmentId != 0) args.putInt("detail_id", detailFragmentId);
    fragment.setArguments(args);
    return fragment;
  }

  /** return date and time formatted to localtime */
  private String toLocalTime(final String utcTime, final long timeZoneOffset) {
    DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    long utcInMilli = 0;
    try {
      utcInMilli = df.parse(utcTime).getTime() + timeZoneOffset;
    } catch (final ParseException e) {
      e.printStackTrace();
    }
    return df.format(utcInMilli);
  }

  /**
   * Planner state of the session, set by loadTask. ALLOWED means the session can be added, ADDED
   * means it is already in the planner, and DENIED means no plan entry was found. The header's
   * plan button label and click behaviour depend on it.
   */
  public static enum PlannerStatus {
    ALLOWED,
    DENIED,
    ADDED
  };

  private int sessionId;

  /**
   * First visible row to restore once the list is filled, with -1 meaning none. It is updated when
   * scrolling settles and is restored from "last_index".
   */
  private int lastVisiblePosition = -1;

  /**
   * Set by loadTask when the session_videostream table exists; only then is streamInfo queried.
   */
  private boolean streamAvailable = false;

  /**
   * Container id passed to FragmentHost.showFragment when an event row is clicked.
   */
  private int detailId = R.id.agenda_days_fragment;

  protected boolean enabled = true;

  /**
   * statsLayout, novText, rateText and rateButton are reassigned on every header bind in
   * getInfoView, and onRatingSubmitted writes to the most recently bound header views.
   */
  @SuppressWarnings("unused")
  private LinearLayout statsLayout;

  @SuppressWarnings("unused")
  private TextView novText;

  @SuppressWarnings("unused")
  private TextView rateText;

  @SuppressWarnings("unused")
  private ImageButton rateButton;

  private PlannerStatus planStatus;
  private ListView eventsListView;
  private PlayerView playerView;
  private RelativeLayout placeholderLayout;
  private ProgressBar progressBar;
  private EventListAdapter adapter;
  private ArrayList<SessionEvent> sessionEvents;
  private ArrayList<Event> eventDetails;
  private Session sessionInfo;
  private List<PersonInfo> presenters;
  private Context context;
  private StreamInfo streamInfo;
  /**
   * Holds the player made by PlayerFactory during the refresh; onPause, onSaveInstanceState and
   * onDestroyView read it only when both the reference and its target are non-null.
   */
  private WeakReference<ExoPlayer> playerRef;
  private String startTime;
  private String endTime;
  /**
   * Default time-zone offset in milliseconds at the moment onCreate ran, so a daylight-saving
   * change after that is not reflected.
   */
  private long timeZoneOffset;
  private DateFormat dateFormat;
  /**
   * Set by loadTask. hasTsessionTable gates UTC conversion of the header times and in
   * addToCalendar, and hasEventTable gates it for event rows.
   */
  private boolean hasTsessionTable;
  private boolean hasEventTable;
  /**
   * Applied to the player when the refresh message builds it; filled by onPause or
   * onViewStateRestored.
   */
  private boolean playWhenReady = false;
  private boolean waitingForData = false;
  private long seekPosition = 0;

  @Override
  public void onActivityCreated(final Bundle savedInstanceState) {
    // Restores the row index written under "last_index" by onSaveInstanceState; the refresh
    // handler later selects that row.
    super.onActivityCreated(savedInstanceState);
    if (savedInstanceState != null && savedInstanceState.containsKey("last_index"))
      lastVisiblePosition = savedInstanceState.getInt("last_index");
  }

  /**
   * Caches the activity as context and creates the adapter before any view exists. It also
   * computes the time-zone offset once and reads the session id and optional detail container id
   * from the arguments.
   */
  @Override
  public void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    context = getActivity();
    adapter = new EventListAdapter(getActivity());
    final TimeZone tz = TimeZone.getDefault();
    // Offset for the current instant; for a zone two hours ahead of UTC this is 7200000.
    timeZoneOffset = tz.getOffset(new Date().getTime());
    useLocalTimePref = Preferences.isChangeTimeZone(getContext());
    Bundle args = getArguments();
    if (args != null && !args.isEmpty()) {
      if (args.containsKey("session_id")) sessionId = args.getInt("session_id");
      if (args.containsKey("detail_id")) detailId = getArguments().getInt("detail_id");
    }
  }

  @Override
  public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
    getActivity().getApplicationContext();

    inflater.inflate(R.menu.event_menu, menu);
    final MenuItem noteItem = menu.findItem(R.id.event_menu_notes);
    noteItem.setVisible(true);
    noteItem.setOnMenuItemClickListener(
        new MenuItem.OnMenuItemClickListener() {
          public boolean onMenuItemClick(final MenuItem item) {
            final Intent notesIntent = new Intent(getContext(), NotesFragmentActivity.class);
            notesIntent.putExtra("type", "session");
            notesIntent.putExtra("id", sessionId);
            notesIntent.putExtra("fromDrawer", false);
            startActivity(notesIntent);
            return true;
          }
        });
    // Chat is enabled only when extras hold "s_chat" with the value "true" in any letter case;
    // otherwise the chat item keeps the visibility set in the menu resource.
    final CongressEntry ce = congressInfoProvider.getCongressEntry();
    if (ce.getExtras() != null
        && ce.getExtras().containsKey("s_chat")
        && ((String) ce.getExtras().get("s_chat")).equalsIgnoreCase("true")) {
      final MenuItem chatItem = menu.findItem(R.id.event_menu_chat);
      chatItem.setVisible(true);
      chatItem.setOnMenuItemClickListener(
          new MenuItem.OnMenuItemClickListener() {
            public boolean onMenuItemClick(final MenuItem item) {
              // Offline shows a toast. Online without a stored nickname or chat key opens
              // ChatNicknameDialog for this session. With both stored, the host activity opens the
              // chat if it implements ChatListener.
              if (NetworkUtils.isOnline(getActivity().getApplicationContext())) {
                final SharedPreferences prefs =
                    CongressPrefs.getPreferences(getActivity().getApplicationContext());
                final String nickname = CongressPrefs.getNickname(prefs);
                final String chatKey = CongressPrefs.getChatKey(prefs);
                if (nickname == null || chatKey == null) {
                  final FragmentManager fm = getParentFragmentManager();
                  final ChatNicknameDialog chatNicknameDialog =
                      ChatNicknameDialog.newInstance(
                          congressInfoProvider.getCongressKey(), "session", sessionId);
                  chatNicknameDialog.show(fm, "fragment_chat_nickname");
                } else {
                  final FragmentActivity activity = getActivity();
                  if (activity != null && activity instanceof ChatNicknameDialog.ChatListener)
                    ((ChatNicknameDialog.ChatListener) activity)
                        .openChat(
                            nickname, congressInfoProvider.getCongressKey(), "session", sessionId);
                }
              } else
                Toast.makeText(
                        getActivity().getApplicationContext(),
                        R.string.chat_requires_internet_connection,
                        Toast.LENGTH_LONG)
                    .show();
              return true;
            }
          });
    }
    super.onCreateOptionsMenu(menu, inflater);
  }

  @Override
  public View onCreateView(
      final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
    View rootView = inflater.inflate(R.layout.session_events_view, container, false);
    setHasOptionsMenu(true);

    playerView = rootView.findViewById(R.id.session_stream_player);
    playerView.setControllerAutoShow(true);
    placeholderLayout = rootView.findViewById(R.id.session_stream_placeholder);
    (eventsListView = (ListView) rootView.findViewById(R.id.sessioneventslist))
        .setOnScrollListener(
            new AbsListView.OnScrollListener() {
              public void onScroll(
                  final AbsListView view,
                  final int firstVisibleItem,
                  final int visibleItemCount,
                  final int totalItemCount) {}

              // Records the first visible row only when scrolling stops, so a saved index is a
              // settled position and not one taken mid-fling.
              public void onScrollStateChanged(final AbsListView view, final int scrollState) {
                if (scrollState == SCROLL_STATE_IDLE)
                  lastVisiblePosition = view.getFirstVisiblePosition();
              }
            });
    ViewCompat.setNestedScrollingEnabled(eventsListView, true);
    progressBar = (ProgressBar) rootView.findViewById(R.id.session_events_progress_large);
    // Applies ViewUtils styles to the list and progress bar; the progress bar stays until the
    // refresh message hides it.
    ViewUtils.setViewStyle(eventsListView, 1, 100);
    ViewUtils.setViewStyle(progressBar, 2, 50);
    new Thread(loadTask).start();
    return rootView;
  }

  @Override
  public void onStop() {
    super.onStop();
  }

  @Override
  public void onDestroyView() {
    // Stops and releases the player when the view is destroyed and clears the reference, so a
    // later refresh starts from a fresh player.
    if (playerRef != null && playerRef.get() != null) {
      playerRef.get().stop();
      playerRef.get().release();
      playerRef = new WeakReference<ExoPlayer>(null);
    }
    super.onDestroyView();
  }

  @Override
  public boolean onOptionsItemSelected(final MenuItem item) {
    item.getItemId();

    return super.onOptionsItemSelected(item);
  }

  @Override
  public void onPause() {
    if (playerRef != null && playerRef.get() != null) {
      playerRef.get().setPlayWhenReady(false);
      seekPosition = playerRef.get().getCurrentPosition();
    }

    super.onPause();
  }

  @Override
  public void onSaveInstanceState(final Bundle outState) {
    if (eventsListView != null && eventsListView.getAdapter() != null)
      outState.putInt("last_index", eventsListView.getFirstVisiblePosition());
    outState.putBoolean(
        "playWhenReady",
        playerRef != null && playerRef.get() != null && playerRef.get().getPlayWhenReady());
    outState.putLong(
        "seekTo", playerRef != null && playerRef.get() != null ? playerRef.get().getCurrentPosition() : 0);
    super.onSaveInstanceState(outState);
  }

  @Override
  public void onViewStateRestored(final Bundle savedInstanceState) {
    super.onViewStateRestored(savedInstanceState);
    if (savedInstanceState != null) {
      playWhenReady = savedInstanceState.getBoolean("playWhenReady", false);
      seekPosition = savedInstanceState.getLong("seekTo", 0);
    }
  }

  @Override
  public void onRatingSubmitted(DialogFragment dialog) {
    RateStatModel ratingModel = RatingUtils.getRatingStat(getActivity(), congressInfoProvider.getCongressKey(), sessionId);
    if(ratingModel != null) {
      
      if (RatingUtils.hasVoted(getActivity(), congressInfoProvider)) {
        novText.setText("Thank you!");
        rateText.setText("Voted");
      } else {
        novText.setText(String.valueOf(ratingModel.getNov()));
        // Average with two decimals in the default locale, for example 4.333 becomes "4.33".
        rateText.setText(String.format("%1$.2f", ratingModel.getAvg()));
      }
      rateButton.setVisibility(View.GONE);
      statsLayout.setVisibility(View.VISIBLE);
      if (dialog instanceof RatingDialog) {
        ((RatingDialog) dialog).submitting = false;
      }
      if (adapter != null) {
        adapter.notifyDataSetChanged();
      }
      dialog.dismiss();
    }
  }

  /**
   * Backs the list. Position 0 is the session header, and position p ≥ 1 maps to sessionEvents
   * index p - 1. View type 0 is the header, 1 an event row and 2 a block row, so recycled views
   * always match their row kind.
   */
  private class EventListAdapter extends BaseAdapter {
    // whether the full description is shown instead of the abstract
    boolean descriptionExpanded = false;
    private LayoutInflater inflater;

    public EventListAdapter(final Context context) {
      inflater = LayoutInflater.from(context);
    }

    /**
     * Both checks delegate to AgendaQueries for this congress and session; the plan button changes
     * planStatus only when the matching check returns true.
     */
    private boolean canAddToPlanner() {
      return AgendaQueries.canAddSession(
          congressInfoProvider.getCongressKey(), sessionId, context);
    }

    private boolean canRemoveFromPlanner() {
      return AgendaQueries.canRemoveSession(
          congressInfoProvider.getCongressKey(), sessionId, context);
    }

    @Override
    public int getCount() {
      if (sessionInfo == null) return 0;
      else if (sessionEvents == null) return 1;
      else return sessionEvents.size() + 1;
    }

    /**
     * Parses "yyyy-MM-dd" and reformats it as abbreviated weekday, month and day in the default
     * locale, using the "EEE, MMM d" pattern.
     */
    public String formatDate(final String date) {
      String dateString = date;
      Date parsedDate = null;
      DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
      try {
        parsedDate = df.parse(date);
      } catch (ParseException e) {
        e.printStackTrace();
      }
      SimpleDateFormat sm = new SimpleDateFormat("EEE, MMM d");
      dateString = sm.format(parsedDate);
      return dateString;
    }

    /**
     * True for null, empty or whitespace-only strings.
     */
    private boolean isBlank(String in) {
      return (in == null || in.trim().equals(""));
    }

    public int getEventId(final int position) {
      // Subtracts 1 for the header row, so it is valid only for positions 1 through
      // sessionEvents.size().
      return sessionEvents.get(position - 1).getId();
    }

    private View getInfoView(View convertView) {
      // Binds the header row from sessionInfo. Tags link the views: abstractText carries its label
      // and moreButton carries abstractText, so the toggle listener reaches both through the
      // clicked view. Time, chairs, location and title views are made visible only when there is
      // data for them.
      final View infoView = (convertView == null) ? (convertView = inflater.inflate(R.layout.session_info_list_elem, null)) : convertView;
      final TextView abstractLabel = (TextView) infoView.findViewById(R.id.session_info_abstract_label);
      final TextView nameText = (RobotoTextView) infoView.findViewById(R.id.session_info_name);
      rateButton = (ImageButton) infoView.findViewById(R.id.session_info_rate_button);
      final TextView startDateText = (RobotoTextView) infoView.findViewById(R.id.session_info_start_date);
      final TextView endDateText = (RobotoTextView) infoView.findViewById(R.id.session_info_end_date);
      final TextView chairsText = (RobotoTextView) infoView.findViewById(R.id.session_info_chairs);
      final TextView chairsTitle = (RobotoTextView) infoView.findViewById(R.id.session_info_chairs_title);
      final TextView placeText = (RobotoTextView) infoView.findViewById(R.id.session_info_place);
      final TextView abstractText = (RobotoLightTextView) infoView.findViewById(R.id.session_info_abstract);
      abstractText.setAutoLinkMask(Linkify.WEB_URLS);
      abstractText.setTag(abstractLabel);
      final TextView descriptionText = (RobotoLightTextView) infoView.findViewById(R.id.session_info_description);
      statsLayout = (LinearLayout) infoView.findViewById(R.id.session_info_stats_view);
      novText = (TextView) infoView.findViewById(R.id.session_info_stats_nov);
      rateText = (TextView) infoView.findViewById(R.id.session_info_stats_rate);

      abstractText.setTag(abstractLabel);
      final LinearLayout moreView = (LinearLayout) infoView.findViewById(R.id.session_info_more_view);
      final Button moreButton = (Button) infoView.findViewById(R.id.session_info_moreless);
      moreButton.setTag(abstractText);
      final Button planButton = (Button) infoView.findViewById(R.id.session_info_add_del_planner);
      planButton.setOnClickListener(planButtonClickListener);
      // DENIED shows the not-registered text and disables the button, so clicks do nothing for
      // sessions without a plan entry.
      switch (planStatus) {
        case ALLOWED:
          planButton.setText(getString(R.string.session_event_list_view_add_to_planner));
          planButton.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.add_to_planer), null, null, null);
          break;
        case ADDED: 
          planButton.setText(getString(R.string.session_event_list_view_del_from_planner));
          planButton.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.del_from_planer), null, null, null);
          break;
        case DENIED:
          planButton.setText(getString(R.string.session_event_list_view_not_registered));
          planButton.setEnabled(false);
          break;
        default: break;
      }
      // The more/less toggle is disabled when there is no description, or when it equals the
      // abstract, since expanding would show the same text.
      if (sessionInfo.getDescription() == null || sessionInfo.getDescription().length() == 0) moreButton.setEnabled(false);
      else if (sessionInfo.getAbstract() != null 
        && sessionInfo.getDescription() != null 
        && sessionInfo.getAbstract().equals(sessionInfo.getDescription())) 
      { 
        moreButton.setEnabled(false);
      } else {
        moreButton.setFocusable(true);
        moreButton.setOnClickListener(
            new View.OnClickListener() {
              public void onClick(final View clicked) {
                if (clicked.getTag() instanceof RobotoLightTextView) {
                  // descriptionExpanded belongs to the adapter, not to the view, so a later rebind
                  // of the header in getInfoView reproduces the same expanded or collapsed state.
                  descriptionExpanded = !descriptionExpanded;
                  final RobotoLightTextView abstractTextView = (RobotoLightTextView) clicked.getTag();
                  if (descriptionExpanded) {
                    abstractTextView.setText(sessionInfo.getDescription());
                    ((Button) clicked).setText(getString(R.string.session_event_list_view_less_button));
                    ((TextView) abstractTextView.getTag()).setVisibility(View.VISIBLE);
                  } else {
                    final String abstractStr = sessionInfo.getAbstract();
                    // Collapsing restores the trimmed abstract. With no abstract, the text is
                    // cleared and its label hidden.
                    if (abstractStr != null && abstractStr.length() > 0) {
                      abstractTextView.setText(abstractStr.trim());
                      ((TextView) abstractTextView.getTag()).setVisibility(View.VISIBLE);
                    }
                    else {
                      abstractTextView.setText("");
                      ((TextView) abstractTextView.getTag()).setVisibility(View.GONE);
                    }
                    ((Button) clicked).setText(getString(R.string.session_event_list_view_more_button));
                    // After collapsing, the list scrolls back to the header row 200 ms later.
                    new Handler()
                        .postDelayed(
                            new Runnable() {
                              public void run() {
                                eventsListView.smoothScrollToPosition(0);
                              }
                            },
                            200);
                  }
                  abstractTextView.setVisibility(View.GONE);
                  abstractTextView.setVisibility(View.VISIBLE);
                }
              }
            });
      }
      String startDate = sessionInfo.getStartTime();
      String endDate = sessionInfo.getEndTime();
      // Converted times are used only when the tsession table exists and the local-time preference
      // is on; otherwise the stored start and end strings are shown.
      if (hasTsessionTable && useLocalTimePref) {
        startDate = toLocalTime(sessionInfo.getStartTimeUtc(), timeZoneOffset);
        endDate = toLocalTime(sessionInfo.getEndTimeUtc(), timeZoneOffset);
      }
      final String sessLocation = sessionInfo.getLocation();
      if (!isBlank(startDate)) {
        // startTime
        String date = startDate.substring(0, startDate.lastIndexOf(' '));
        String time = "<b>" + startDate.substring(startDate.lastIndexOf(' '), startDate.length() - 1);
        time = time.substring(0, time.lastIndexOf(":")) + "</b> -";
        date = formatDate(date) + ", ";
        date = date + time;
        startDateText.setText(Html.fromHtml(date));
        startDateText.setVisibility(View.VISIBLE);
      }
      // endDate
      if (!isBlank(endDate)) {
        // Same trimming for the end, so "… 11:00:00" becomes "<b> 11:00</b>" and follows the start
        // text's trailing dash.
        endDate = endDate.substring(endDate.lastIndexOf(' '), endDate.length() - 1);
        endDate = "<b>" + endDate.substring(0, endDate.lastIndexOf(":")) + "</b>";
        endDateText.setText(Html.fromHtml(endDate));
        endDateText.setVisibility(View.VISIBLE);
      }
      ArrayList<AuthorLink> authors = null;
      // Each presenter becomes an AuthorLink whose clickable span covers the whole trimmed name. A
      // presenter whose names give only a space trims to an empty string and is skipped. The span
      // needs the host activity to be a MainDrawerActivity.
      if (presenters != null) {
        authors = new ArrayList<AuthorLink>();
        for (final PersonInfo p : presenters) {
          String author = p.getFirstName() + " " + p.getLastName();
          if (author != null && author.length() != 0) {
            final AuthorLink authorLink = new AuthorLink();
            authorLink.text = author.trim();
            authorLink.span = new AuthorClickableSpan(
              p.getId(), (MainDrawerActivity) getActivity(), authorLink.text.toString());
            authorLink.start = 0;
            authorLink.end = authorLink.text.length();
            final SpannableString ss = new SpannableString(authorLink.text);
            ss.setSpan(authorLink.span, authorLink.start, authorLink.end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);            
            if (authorLink.text.length() > 0) authors.add(authorLink);
          }
        }
      }
      if (authors != null) {
        SpannableString finishedStr = null;
        // Joins the names with ", " using TextUtils.concat, which keeps each name's span.
        // LinkMovementMethod makes those spans respond to taps.
        for (final AuthorLink authorLink : authors) {
          final SpannableString ss = new SpannableString(authorLink.text);
          ss.setSpan(authorLink.span, authorLink.start, authorLink.end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
          if (finishedStr == null) finishedStr = new SpannableString(ss);
          else {
            finishedStr = new SpannableString(TextUtils.concat(finishedStr, ", ", ss));
          }
        }
        chairsText.setLinkTextColor(getResources().getColor(R.color.new_holo_background));
        chairsText.setText(finishedStr);
        chairsText.setMovementMethod(LinkMovementMethod.getInstance());
        chairsTitle.setVisibility(View.VISIBLE);
        chairsText.setVisibility(View.VISIBLE);
      }
      if (!isBlank(sessLocation)) {
        // Location is appended in bold after the localized label and rendered through
        // Html.fromHtml.
        final String place = getString(R.string.my_agenda_location_string) + " <b>" + sessLocation + "</b>";
        placeText.setText(Html.fromHtml(place));
        placeText.setVisibility(View.VISIBLE);
      }
      final String sessTitle = sessionInfo.getTitle();
      if (sessTitle != null && sessTitle.length() > 0) {
        nameText.setVisibility(View.VISIBLE);
        nameText.setText(sessionInfo.getTitle().trim());
      }
      // If the session was rated and stats exist, the stats are shown (or the thank-you text once
      // hasVoted is true). If it was not rated, the rate button is shown instead. If it was rated
      // but no stats are found, neither branch runs and both views keep their current visibility.
      if (RatingUtils.ratingsEnabled) {
        RateStatModel ratingModel = RatingUtils.getRatingStat(getActivity(), congressInfoProvider.getCongressKey(), sessionId);
        if (RatingUtils.hasRated(getActivity(), congressInfoProvider.getCongressKey(), sessionId, RatingUtils.sessionRatingType)
            && ratingModel != null) {
          if (RatingUtils.hasVoted(getActivity(), congressInfoProvider)) {
            novText.setText("Thank you!");
            rateText.setText("Voted");
          } else {
            novText.setText(String.valueOf(ratingModel.getNov()));
            rateText.setText(String.format("%1$.2f", ratingModel.getAvg()));
          }
          statsLayout.setVisibility(LinearLayout.VISIBLE);
        } else if (!RatingUtils.hasRated(getActivity(), congressInfoProvider.getCongressKey(), sessionId, RatingUtils.sessionRatingType)) {
          rateButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                  // Rating needs a connection. Online, RatingDialog is shown in the child fragment
                  // manager for this session and the session rating type.
                  if(!NetworkUtils.isOnline(getActivity().getApplicationContext())) {
                    Toast.makeText(getActivity().getApplicationContext(), getString(R.string.session_event_list_view_offline_mode), Toast.LENGTH_SHORT).show();
                  } else {
                    RatingDialog ratingDialog = RatingDialog.newInstance(sessionId, RatingUtils.sessionRatingType, congressInfoProvider.getCongressKey());
                    ratingDialog.show(getChildFragmentManager(), "rateDialog");
                  }
                }
              });
          statsLayout.setVisibility(View.GONE);
          rateButton.setVisibility(View.VISIBLE);
        }
      }

      // Reapplies the text that matches descriptionExpanded, so every bind of the header shows the
      // state the toggle last set.
      if (descriptionExpanded) {
        abstractLabel.setVisibility(View.VISIBLE);
        abstractText.setVisibility(View.VISIBLE);
        abstractText.setText(sessionInfo.getDescription());
        moreButton.setText(getString(R.string.session_event_list_view_less_button));
      } else {
        final String abstractStr = sessionInfo.getAbstract();
        if (abstractStr != null && abstractStr.length() > 0) {
          abstractLabel.setVisibility(View.VISIBLE);
          abstractText.setVisibility(View.VISIBLE);
          abstractText.setText(abstractStr.trim());
        } else {
          abstractLabel.setVisibility(View.GONE);
          abstractText.setVisibility(View.GONE);
          abstractText.setText("");
        }
        moreButton.setText(getString(R.string.session_event_list_view_more_button));
      }
      // descriptionText always receives the full description, whatever the toggle state.
      descriptionText.setText(sessionInfo.getDescription());
      return infoView;
    }

    private View getBlockView(final int position, View convertView) {
      // Binds a block row, used when the event's rating is above 1: only the time range and the
      // title. With start "… 14:05:00" and end "… 14:45:00", the text after the first space, cut
      // at the last colon, gives "14:05\n14:45". An empty start leaves the time blank, and the end
      // is added only when it is non-null.
      final SessionEvent event = sessionEvents.get(position - 1);
      if (convertView == null) convertView = inflater.inflate(R.layout.session_block_list_elem, null);
      final TextView startTimeText = (TextView) convertView.findViewById(R.id.session_event_start_time);

      final TextView titleText = (TextView) convertView.findViewById(R.id.session_event_elem_title);
      String start = event.getStartTime();
      String end = event.getEndTime();
      String startText = "";
      if (start != null && start.length() > 0) {
        if (hasEventTable && useLocalTimePref) start = toLocalTime(event.getStartTimeUtc(), timeZoneOffset);
        start = start.substring(start.indexOf(" ") + 1);
        start = start.substring(0, start.lastIndexOf(":"));
        startText = startText + start;
        if (end != null) {
          if (hasEventTable && useLocalTimePref) end = toLocalTime(event.getEndTimeUtc(), timeZoneOffset);
          end = end.substring(end.indexOf(" ") + 1);
          end = end.substring(0, end.lastIndexOf(":"));
          startText = startText + "\n" + end;
        }
      }
      startTimeText.setText(startText);
      titleText.setText(event.getTitle());
      return convertView;
    }

    private View getEventView(final int dataIndex, View convertView) {
      // Binds a normal event row with the same time formatting as getBlockView, plus a stream icon
      // and optional speaker and author lines. eventDetails is filled by loadTask with one Event
      // per SessionEvent in the same order, so eventIndex indexes both lists.
      final int eventIndex = dataIndex - 1;
      final SessionEvent curEvent = sessionEvents.get(eventIndex);
      if (convertView == null) convertView = inflater.inflate(R.layout.session_event_list_elem, null);
      TextView startTimeText = (TextView) convertView.findViewById(R.id.session_event_start_time);
      TextView titleText = (RobotoTextView) convertView.findViewById(R.id.session_event_elem_title);
      TextView authorsText = (RobotoTextView) convertView.findViewById(R.id.session_event_elem_authors);
      TextView speakerText = (RobotoTextView) convertView.findViewById(R.id.session_event_elem_speakers);
      LinearLayout authorsView = (LinearLayout) convertView.findViewById(R.id.session_event_elem_authors_container);
      LinearLayout speakersView = (LinearLayout) convertView.findViewById(R.id.session_event_elem_speakers_container);
      ImageView streamAvailableIcon = convertView.findViewById(R.id.session_event_elem_stream_available);
      String start = curEvent.getStartTime();
      String end = curEvent.getEndTime();
      String startText = "";
      if (start != null && start.length() > 0) {
        if (hasEventTable && useLocalTimePref) start = toLocalTime(curEvent.getStartTimeUtc(), timeZoneOffset);
        start = start.substring(start.indexOf(" ") + 1);
        start = start.substring(0, start.lastIndexOf(":"));
        startText = startText + start;
        if (end != null) {
          if (hasEventTable && useLocalTimePref) end = toLocalTime(curEvent.getEndTimeUtc(), timeZoneOffset);
          end = end.substring(end.indexOf(" ") + 1);
          end = end.substring(0, end.lastIndexOf(":"));
          startText = startText + "\n" + end;
        }
      }
      if(congressInfoProvider != null) {
        final CongressEntry ce = congressInfoProvider.getCongressEntry();
        boolean showSpeakers = false;
        boolean showAuthors = false;
        // Speaker and author lines are controlled by congress extras parsed with
        // Boolean.parseBoolean, so only "true" in any letter case turns them on and a missing key
        // leaves them off.
        if(ce.getExtras() != null && ce.getExtras().containsKey("presentationSpeakersInSession")) {
          showSpeakers = Boolean.parseBoolean((String) ce.getExtras().get("presentationSpeakersInSession"));
        }
        if(ce.getExtras() != null && ce.getExtras().containsKey("presentationAuthorsInSession")) {
          showAuthors = Boolean.parseBoolean((String) ce.getExtras().get("presentationAuthorsInSession"));
        }
        if(eventDetails != null && eventDetails.get(eventIndex) != null) {
          // The stream icon follows the event's isStreamAvailable flag; when the detail entry is
          // null, the recycled view keeps its previous icon visibility.
          if(eventDetails.get(eventIndex).isStreamAvailable()) {
            streamAvailableIcon.setVisibility(View.VISIBLE);
          } else {
            streamAvailableIcon.setVisibility(View.GONE);
          }          
        }    

        if(eventDetails != null && eventDetails.size() > eventIndex) {
          // Names are joined as "First Last, ", so two speakers give "F1 L1, F2 L2" once the
          // trailing separator is cut. A null or empty list, or the flag being off, hides the
          // whole container.
          StringBuilder speaker = new StringBuilder();
          StringBuilder authors = new StringBuilder();
          Event details = eventDetails.get(eventIndex);
          if (showSpeakers && details != null && details.getSpeakers() != null && details.getSpeakers().size() > 0) {
            for (PersonInfo speakerInfo : details.getSpeakers()) {
              speaker.append(speakerInfo.getFirstName());
              speaker.append(" ");
              speaker.append(speakerInfo.getLastName());
              speaker.append(", ");
            }
            // drop the trailing ", "
            speaker.setLength(speaker.length() - 2);
            speakerText.setText(speaker.toString());
            speakersView.setVisibility(View.VISIBLE);
          } else {
            speakersView.setVisibility(View.GONE);
          }
          if (showAuthors && details != null && details.getAuthors() != null && details.getAuthors().size() > 0) {
            for (PersonInfo authorInfo : details.getAuthors()) {
              authors.append(authorInfo.getFirstName());
              authors.append(" ");
              authors.append(authorInfo.getLastName());
              authors.append(", ");
            }
            // Removes the trailing ", " from the author list, as is done for speakers.
            authors.setLength(authors.length() - 2);
            authorsText.setText(authors.toString());
            authorsView.setVisibility(View.VISIBLE);
          } else {
            authorsView.setVisibility(View.GONE);
          }          
        }
      }
     
      startTimeText.setText(startText);
      titleText.setText(curEvent.getTitle());
      return convertView;
    }

    @Override
    public Object getItem(final int position) {
      return position;
    }

    @Override
    public long getItemId(final int position) {
      return position;
    }

    @Override
    public int getItemViewType(int position) {
      if (position > 0) {
        final SessionEvent event = sessionEvents.get(position - 1);
        if (event.getRating() > 1) return 2;
        else return 1;
      }
      return 0;
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
      final int viewType = getItemViewType(position);
      switch (viewType) {
        case 2:
          convertView = getBlockView(position, convertView);
          break;
        case 1:
          convertView = getEventView(position, convertView);
          break;
        case 0:
          convertView = getInfoView(convertView);
          break;
      }
      return convertView;
    }

    @Override
    public int getViewTypeCount() {
      return 3;
    }

    /**
     * ALLOWED: when canAddToPlanner is true, it optionally sends a stats record and switches to
     * ADDED. It then follows the add-to-calendar preference: the R.string.zero value opens
     * PlannerPromptDialog, the R.string.one value adds at once, and any other value does nothing.
     * ADDED: when canRemoveFromPlanner is true, it optionally sends a stats record and switches
     * back to ALLOWED. The button is updated directly, without notifying the adapter.
     */
    View.OnClickListener planButtonClickListener = new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        final Context appContext = getActivity().getApplicationContext();
        switch (planStatus) {
          case ALLOWED:
            if (canAddToPlanner()) {
              CongressEntry ce = congressInfoProvider.getCongressEntry();
              // Stats are sent only when congress extras hold "stats" equal to "on", with the
              // congress key and parameters built for this session and user.
              if(ce.getExtras() != null && ce.getExtras().containsKey("stats") && ((String)ce.getExtras().get("stats")).equals("on")) {        
                final String[] statsParams = { 
                  String.valueOf(ce.getKey()), StatsTask.buildStatsParams(ce.getId(), sessionId, "ses", 1, CongressPrefs.getUserId(appContext, ce.getKey())) 
                };
                final StatsTask savePlannerTask = new StatsTask(appContext);
                savePlannerTask.execute(statsParams);
              }
              planStatus = PlannerStatus.ADDED;
              ((Button) v).setText(getString(R.string.session_event_list_view_del_from_planner));
              ((Button) v).setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.del_from_planer), null, null, null);
              final String addCal = Preferences.getAddToCalendar(getActivity());
              if (addCal.equals(getString(R.string.zero)))
                PlannerPromptDialog.newInstance(SessionDetailFragment.this).show(getActivity().getSupportFragmentManager(), "Dialog"); 
              else if (addCal.equals(getString(R.string.one))) addToCalendar();
              // When a details fragment is present and the host is a FragmentHost, the details
              // empty-state text is hidden after an add.
              if (getActivity().getSupportFragmentManager().findFragmentById(R.id.agenda_details_fragment) != null
                  && getActivity() instanceof FragmentHost) {
                final TextView emptyText = (TextView) (getActivity().findViewById(R.id.detailsemptytext));
                emptyText.setVisibility(View.INVISIBLE);
              }
            }
            break;
          case ADDED:
            if (canRemoveFromPlanner()) {
              CongressEntry ce = congressInfoProvider.getCongressEntry();
              if(ce.getExtras() != null && ce.getExtras().containsKey("stats") && ((String)ce.getExtras().get("stats")).equals("on")) {        
                final String[] statsParams = { 
                  String.valueOf(ce.getKey()), StatsTask.buildStatsParams(ce.getId(), sessionId, "ses", 2, CongressPrefs.getUserId(appContext, ce.getKey())) 
                };
                final StatsTask removePlannerTask = new StatsTask(appContext);
                removePlannerTask.execute(statsParams);
              }
              planStatus = PlannerStatus.ALLOWED;
              ((Button) v).setText(getString(R.string.session_event_list_view_add_to_planner));
              ((Button) v).setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.add_to_planer), null, null, null);              
            }
            break;
          default: break;
        }
      }
    };    
  }

  /**
   * Row 0 is the header: a click on it opens nothing.
   */
  private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
    // Maps the row to an event id through the adapter, then asks the host to show
    // DayAgendaFragment for it in the detailId container under the tag "Child". Hosts that are not
    // a FragmentHost ignore the click.
    public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
      if (position == 0) return;
      int eventId = adapter.getEventId(position);
      FragmentActivity host = getActivity();
      if (host instanceof FragmentHost) {
        ((FragmentHost) host)
            .showFragment(
                detailId, DayAgendaFragment.newInstance(eventId), 0, "Child");
      }
    }
  };

  /**
   * Runs on a plain background thread started from onCreateView, so every field it fills is read
   * by the UI only after the refresh message is handled. The read lock is taken before any query
   * and released after dbHelper.close(), also when a query fails.
   */
  private Runnable loadTask = new Runnable() {
    public void run() {
      Context ctx = getActivity();
      // Returns without any refresh message when the fragment is no longer attached at the time
      // the thread runs.
      if (ctx == null) return;
      ctx = ctx.getApplicationContext();
      // The lock is keyed by database name, so this read can run alongside other readers of the
      // same database but not while its write lock is held.
      final ReentrantReadWriteLock.ReadLock lock =
          DatabaseLocks.getLock(congressInfoProvider.getCongressEntry().getDatabaseName()).readLock();
      lock.lock();
      final DatabaseHelper dbHelper =
          DatabaseHelper.getInstance(ctx, congressInfoProvider.getCongressEntry().getDatabaseName());
      final SQLiteDatabase db = dbHelper.getDatabase();
      try {
      streamAvailable = AgendaQueries.tableExists("session_videostream", ctx, db);
      if (streamAvailable)
        streamInfo = EventRepository.getStream(ctx, sessionId, db);
      Log.i("SessionEventListView", "sess id " + sessionId);
      sessionInfo = EventRepository.getSession(ctx, sessionId, db);
      // Turns "<br />" into newlines because the abstract and description are shown as plain text
      // in TextViews.
      if (sessionInfo.getAbstract() != null) sessionInfo.setAbstract(sessionInfo.getAbstract().replaceAll("<br />", "\n"));
      if (sessionInfo.getDescription() != null) sessionInfo.setDescription(sessionInfo.getDescription().replaceAll("<br />", "\n"));
      presenters = EventRepository.getPresenters(ctx, sessionId, db);
      final ArrayList<CongressSetting> settings =
          CongressPrefs.getSettings(ctx, congressInfoProvider.getCongressKey());
      // With no plan entry (-1) the session is DENIED. Otherwise it is ADDED when already in the
      // planner, else ALLOWED.
      if (AgendaQueries.findPlanEntry(ctx, sessionId, settings, db) != -1)
        if (AgendaQueries.isInPlanner(ctx, sessionId, congressInfoProvider.getCongressKey()))
          planStatus =
              PlannerStatus.ADDED;
        else planStatus = PlannerStatus.ALLOWED;
      else planStatus = PlannerStatus.DENIED;

      sessionEvents = EventRepository.getSessionEvents(ctx, sessionId, db);
      // Loads one Event per SessionEvent in list order, keeping eventDetails parallel to
      // sessionEvents for getEventView.
      if (sessionEvents != null && sessionEvents.size() > 0) {
        for (final SessionEvent event : sessionEvents) {
          if (eventDetails == null)
            eventDetails = new ArrayList<Event>(sessionEvents.size());
          Event detail = EventRepository.getEvent(ctx, event.getId(), db);
          eventDetails.add(detail);
        }
      }

      hasTsessionTable = EventRepository.hasTable(ctx, db, "tsession");
      hasEventTable = EventRepository.hasTable(ctx, db, "event");
      } finally {
      dbHelper.close();
      lock.unlock();
      }
      // Sent only when every query in the try block completed; an exception there skips the
      // message and the progress bar keeps showing.
      final Message message = messageHandler.obtainMessage();
      message.what = refreshMessageWhat;
      messageHandler.sendMessage(message);
    }
  };

  /**
   * Dismisses the fragment tagged "Dialog" in the parent fragment manager, if there is one.
   */
  public void dismissDialog() {
    final DialogFragment dialog = (DialogFragment) getParentFragmentManager().findFragmentByTag("Dialog");
    if (dialog != null) dialog.dismiss();
  }

  public void addToCalendar() {
    // Builds the calendar entry. The description holds the event-time-zone line from the stored
    // times, a local-time line when the tsession table exists, the stream URL when known, and the
    // session description. When that table exists, the start and end passed as milliseconds come
    // from the converted local times, whatever the local-time preference; otherwise they come from
    // the stored strings.
    startTime = sessionInfo.getStartTime();
    endTime = sessionInfo.getEndTime();
    String utcTimeInfo = "";
    String localTimeInfo = "";
    if (startTime != null) utcTimeInfo = getString(R.string.add_to_cal_eventtz) + startTime;
    if (endTime != null) {
      utcTimeInfo += " - " + endTime + "\n";
    }
    if (hasTsessionTable) {
      startTime = toLocalTime(sessionInfo.getStartTimeUtc(), timeZoneOffset);
      endTime = toLocalTime(sessionInfo.getEndTimeUtc(), timeZoneOffset);
      localTimeInfo = getString(R.string.add_to_cal_localtz) + startTime + " - " + endTime + "\n";
    }
    String streamUri = "";
    if(streamInfo != null) streamUri = streamInfo.getUrl() + "\n";
    Long start = null;
    Long end = null;
    // A parse failure leaves start and/or end null, and they are passed to CalendarHelper.addEvent
    // as they are.
    try {
      start = dateFormat.parse(startTime).getTime();
      end = dateFormat.parse(endTime).getTime();
    } catch (final ParseException e) {
      e.printStackTrace();
    }
    CalendarHelper.addEvent(
            sessionInfo.getTitle(),
            utcTimeInfo + localTimeInfo + streamUri + sessionInfo.getDescription(),
            sessionInfo.getLocation(),
            start,
            end,
            getActivity());
    // Closes the planner prompt, if one is shown under the tag "Dialog", once the event has been
    // handed to the calendar.
    final DialogFragment dialog =
        (DialogFragment) getParentFragmentManager().findFragmentByTag("Dialog");
    if (dialog != null) dialog.dismiss();
  }

  /**
   * Created without an explicit looper, so it handles messages on the thread that constructed the
   * fragment. Every case first returns if the fragment is detached, since the views and getString
   * need an activity.
   */
  private Handler messageHandler = new Handler() {
    public void handleMessage(final Message msg) {
      if (getActivity() == null) return;
      switch (msg.what) {
        case 0:
          final Bundle data = msg.getData();
          final String action = data.getString("action");
          // Message 0 carries an "action" of "add" or "delete". It sets planStatus only when the
          // matching AgendaQueries check passes, then rebinds the rows so the plan button shows
          // the new state.
          if (action.equals("add")) {
            if (AgendaQueries.canAddSession(
                congressInfoProvider.getCongressKey(), sessionId, context))
              planStatus = PlannerStatus.ADDED;
          } else if (action.equals("delete")
              && AgendaQueries.canRemoveSession(
                  congressInfoProvider.getCongressKey(), sessionId, context))
            planStatus = PlannerStatus.ALLOWED;
          adapter.notifyDataSetChanged();
          break;
        // Set up the player before the adapter is attached so the stream area is sized before the
        // list appears. seekPosition and playWhenReady come from onPause or the saved state, so
        // playback resumes where it stopped.
        case refreshMessageWhat:
          if (streamInfo != null) {
            playerRef = new WeakReference<ExoPlayer>(PlayerFactory.create(getContext(), streamInfo));
            // When the factory gives no player, the placeholder is shown instead. Tapping it opens
            // the stream URL with ACTION_VIEW, and a toast appears when no app can handle it.
            if (playerRef.get() == null) {
              placeholderLayout.setVisibility(View.VISIBLE);
              playerView.setVisibility(View.GONE);
              placeholderLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                  try {
                    Uri uri = Uri.parse(streamInfo.getUrl());
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(intent);
                  } catch (ActivityNotFoundException e) {
                    Toast.makeText(getContext(), "No application can handle this request." + " Please install a webbrowser", Toast.LENGTH_LONG).show();
                    e.printStackTrace();
                  }
                }
              });
            } else if (playerRef.get() != null) {
                playerRef.get().seekTo(seekPosition);
                playerRef.get().setPlayWhenReady(playWhenReady);
                playerView.setPlayer(playerRef.get());
                placeholderLayout.setVisibility(View.GONE);
                playerView.setVisibility(View.VISIBLE);
              }
          } else {
            placeholderLayout.setVisibility(View.GONE);
            playerView.setVisibility(View.GONE);
          }
          eventsListView.setAdapter(adapter);
          adapter.notifyDataSetChanged();
          // Restores the saved row only when one was saved and it is not beyond the row count.
          if (lastVisiblePosition >= 0 && adapter.getCount() >= lastVisiblePosition)
            eventsListView.setSelection(lastVisiblePosition);
          eventsListView.setOnItemClickListener(itemClickListener);
          progressBar.setVisibility(View.GONE);
          eventsListView.setVisibility(View.VISIBLE);
          // For a native stream in landscape, the player is set to fill its parent and the list is
          // hidden. Other stream types, and portrait, keep the list visible.
          if(streamInfo != null && streamInfo.getType() == StreamType.NATIVE) {
            if (getActivity() != null
                && getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
              final RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(-1, -1);
              playerView.setLayoutParams(lp);
              eventsListView.setVisibility(View.GONE);
            }
            else {
              eventsListView.setVisibility(View.VISIBLE);
            }
          } else {
            eventsListView.setVisibility(View.VISIBLE);
          }
          break;
        case offlineMessageWhat:
          Toast.makeText(getActivity(), getString(R.string.session_event_list_view_offline_mode), Toast.LENGTH_SHORT).show();
          break;
        // Messages 1 to 4 only show toasts: 1 a credentials notice, 3 a connection error followed
        // by the registration notice, 2 the registration notice, and 4 an already-scheduled
        // notice.
        case 1:
          Toast.makeText(
                  getActivity(),
                  "Fill out credentials form in application settings"
                      + "or incorrect credentials was entered.",
                  Toast.LENGTH_SHORT)
              .show();
          break;
        case 3:
          Toast.makeText(getActivity(), "Please try again, server connection error!", Toast.LENGTH_SHORT).show();
          // falls through to the registration notice
        case 2:
          Toast.makeText(
            getActivity(), "You are not registered for this conference.\n" + "You cannot add to planner.", Toast.LENGTH_SHORT).show();
          break;
        case 4:
          Toast.makeText(getActivity(), "You have scheduled this conference earlier.", Toast.LENGTH_SHORT).show();
          break;
      }
    }
  };
}
