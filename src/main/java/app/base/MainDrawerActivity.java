/*
 * Hosts the navigation drawer shared by the conference screens and the main-thread plumbing behind
 * it. onCreate reads the feature flags from the current congress database under a read lock.
 * setupDrawer turns those flags into ordered menu entries, so it must run after onCreate.
 * Background work reports back as numbered messages to the handler, which runs on the main thread
 * and shows toasts, rate banners and the progress screen, and adds survey entries late. The chain
 * runs version check, then download, then install, with one result code for each step. A single
 * broadcast receiver reacts to update and alert actions, and onActivityResult turns scanned stand
 * codes into saved exhibition stands.
 */
package app.base;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import compat.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import queries.AgendaQueries;
import app.avatar.AvatarLoader;
import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;
import app.bcards.BcardsGateway;
import database.DatabaseHelper;
import app.exhibition.ChatNicknameDialog;
import app.exhibition.ExhibitionLoader;
import app.externalsurveys.ExternalSurveyNotifyTask;
import app.externalsurveys.ExternalSurveyStore;
import app.externalsurveys.ExternalSurveysListener;
import app.menu.DrawerMenuAdapter;
import app.menu.DrawerMenuItem;
import app.menu.SenderInfo;
import fc.CongressEntry;
import app.news.TweetStore;
import app.people.PersonDetailsFactory;
import id.CongressInfo;
import id.CongressPrefs;
import app.sponsors.SponsorQueries;
import app.streams.StreamQueries;
import app.survey.SurveyStore;
import app.sync.SyncManager;
import app.update.CongressDownloader;
import locks.DatabaseLocks;
import app.update.DownloadException;
import app.notification.NotificationHelper;
import app.update.UpdateCheckException;
import app.update.UpdateClient;
import app.update.VersionCheck;
import venue.VenueQueries;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import agenda.AgendaDayFragment;
import agenda.AgendaDaysPagerFragment;
import agenda.ExhibitionsFragment;
import agenda.MyAgendaFragment;
import agenda.InboxFragment;
import agenda.SocialFeedFragment;
import agenda.VenueInfoFragment;
import fragments.SpeakersListFragment;

import pl.bramevex.interspeech2022.R;
import pl.bramevex.myconf.activities.AgendaSherlockFragmentActivity;
import pl.bramevex.myconf.activities.BarcodeResultView;
import pl.bramevex.myconf.activities.BcardsFragmentActivity;
import pl.bramevex.myconf.activities.CongressDescriptionListView;
import pl.bramevex.myconf.activities.CongressManager;
import pl.bramevex.myconf.activities.ExhibitionSherlockFragmentActivity;
import pl.bramevex.myconf.activities.ExternalSurveysActivity;
import pl.bramevex.myconf.activities.FloorplansGalleryBrowserActivity;
import pl.bramevex.myconf.activities.HotelsFragmentActivity;
import pl.bramevex.myconf.activities.InboxSherlockFragmentActivity;
import pl.bramevex.myconf.activities.InfoFragmentActivity;
import pl.bramevex.myconf.activities.MyProgressDialog;
import pl.bramevex.myconf.activities.NewsSherlockFragmentActivity;
import pl.bramevex.myconf.activities.NotesFragmentActivity;
import pl.bramevex.myconf.activities.SearchSherlockFragmentActivity;
import pl.bramevex.myconf.activities.SpeakersSherlockFragmentActivity;
import pl.bramevex.myconf.activities.SocialsActivity;
import pl.bramevex.myconf.activities.SponsorsSherlockFragmentActivity;
import pl.bramevex.myconf.activities.StreamsSherlockFragmentActivity;
import pl.bramevex.myconf.activities.SurveysActivity;
import pl.bramevex.myconf.activities.VenueSherlockFragmentActivity;
import pl.bramevex.myconf.gson.model.surveys.Survey;

public class MainDrawerActivity extends androidx.appcompat.app.AppCompatActivity implements CongressInfoProvider, ExternalSurveysListener, ChatNicknameDialog.ChatListener {
    /**
     * Intent extra carrying the congress key. getCongressSettings reads it first, and every intent
     * started from here carries it forward, so the next screen keeps the same congress.
     */
    public static String congressKeyExtra = "CURRENT_CONGRESS_KEY";
    public static final String CONGRESS_KEY_INTEXTRA = "CURRENT_CONGRESS_KEY";
    /**
     * Intent extra read by getCongressSettings as the dedicated flag. When it is absent, the
     * stored preference value is used.
     */
    public static String congressCustomKeyExtra = "CURRENT_CONGRESS_CUSTOM_KEY";

    /**
     * The receiver turns this action into checkForUpdate. Handler code 10 also uses it as the
     * action of the update notification.
     */
    private static String updateNotificationAction = "pl.bramevex.myconf.UPDATE_NOTIFICATION";

    public static String surveysAlertAction = "pl.bramevex.myconf.SURVEYS_ALERT";

    public static String extSurveysAlertAction = "pl.bramevex.myconf.EXT_SURVEYS_ALERT";

    public static String socialMeetingsAlertAction = "pl.bramevex.myconf.SOCIAL_MEETINGS_ALERT";

    public static String generalInfoAction = "pl.bramevex.myconf.GENERAL_INFO";


    protected DrawerLayout drawerLayout;
    protected RelativeLayout drawerMenu;
    private ListView drawerList;
    private ArrayList<DrawerMenuItem> menuItems;
    private DrawerMenuAdapter menuAdapter;
    protected NotificationManager notificationManager;
    protected boolean notifyOnUpdate;
    private String updateNotificationTitle;
    private String updateNotificationMessage;
    protected boolean notificationSent = false;

    private androidx.appcompat.app.ActionBarDrawerToggle drawerToggle;

    protected boolean backPressedOnce = false;

    private androidx.appcompat.app.ActionBar actionBar;

    /**
     * Static, so it is shared by all instances. onActivityResult stores the raw scan text here,
     * and onPrepareDialog parses it again for dialog 111.
     */
    private static String lastScanResult = "";

    private Crouton rateCrouton;

    public boolean updatePending = false;

    /**
     * Map from congress key to entry. getCongressSettings loads it on first use and keeps it for
     * the life of the activity, so congresses added later are not seen until a new instance is
     * created.
     */
    private Hashtable<Integer, CongressEntry> congressMap;


    private ActionReceiver actionReceiver;

    /**
     * One instance is registered for several actions. It remembers the concrete activity class it
     * was created in, so an alert does not restart the screen that is already showing. For survey
     * and social alerts it forwards the notifiedList extra and the current congress key to the
     * target screen, then finishes this one, so drawer screens replace each other instead of
     * stacking up.
     */
    private class ActionReceiver extends BroadcastReceiver {
        private Class activityClass;

        public ActionReceiver(Class activityClass) {
            this.activityClass = activityClass;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action != null) {
                if (action.equals(updateNotificationAction)) {
                    // An update broadcast starts the same version check chain as a manual check.
                    checkForUpdate();
                } else if (action.equals(surveysAlertAction)) {
                    // start another activity
                    if (!activityClass.equals(SurveysActivity.class)) {
                        Intent serviceIntent = new Intent(getApplicationContext(), SurveysActivity.class);
                        ArrayList<Survey> notifiedList = intent.getParcelableArrayListExtra("notifiedList");
                        serviceIntent.putParcelableArrayListExtra("notifiedList", notifiedList);
                        serviceIntent.putExtra(congressKeyExtra, getCongressSettings().getCongressKey());
                        serviceIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                        startActivity(serviceIntent);
                        finish();
                    }
                } else if (action.equals(extSurveysAlertAction)) {
                    // start another activity
                    if (!activityClass.equals(ExternalSurveysActivity.class)) {
                        Intent serviceIntent = new Intent(getApplicationContext(), ExternalSurveysActivity.class);
                        ArrayList<Survey> notifiedList = intent.getParcelableArrayListExtra("notifiedList");
                        serviceIntent.putParcelableArrayListExtra("notifiedList", notifiedList);
                        serviceIntent.putExtra(congressKeyExtra, getCongressSettings().getCongressKey());
                        serviceIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                        startActivity(serviceIntent);
                        finish();
                    }
                } else if (action.equals(socialMeetingsAlertAction) && !activityClass.equals(SocialsActivity.class)) {
                    Intent serviceIntent = new Intent(getApplicationContext(), SocialsActivity.class);
                    serviceIntent.putParcelableArrayListExtra("notifiedList", intent.getParcelableArrayListExtra("notifiedList"));
                    serviceIntent.putExtra(congressKeyExtra, getCongressSettings().getCongressKey());
                    serviceIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    startActivity(serviceIntent);
                    finish();
                }
            }
        }
    }

    /**
     * Codes for the handler's switch. Literal codes 10, 11, 12, 13 and 16 are handled there as
     * well, so a new constant must not reuse those values.
     */
    private final int checkUpdateMessage = 1;
    private final int upToDateMessage = 2;
    private final int updateErrorMessage = 3;
    private final int updateFailedMessage = 4;
    private final int progressMessage = 5;
    private final int busyServerMessage = 6;
    protected final int menuStatusMessage = 7;
    private final int noInternetMessage = 8;
    /**
     * Result of parseScanResult. info stays null when the scan has no info tag.
     */
    public class StandInfo {
        public int congressId;
        public int standId;
        public String info;
    }

    /**
     * These defaults hold until onCreate replaces them from the database. hasSurveys and
     * hasExternalSurveys can change again later, from dataUpdateTask and from the external survey
     * callbacks.
     */
    protected boolean refreshPending = false;
    protected boolean hasCamera = true;
    private boolean hasSurveys = true;
    private boolean hasExternalSurveys = false;
    private boolean updatesEnabled = true;
    private boolean hasStreams;
    private boolean hasExhibition;
    private boolean hasHotels = false;
    private boolean hasNews = true;
    private boolean hasPartners = true;
    private boolean hasSpeakers = true;
    private boolean hasFloorplans = true;
    private boolean hasInfo = true;
    protected boolean hasBcards = false;
    protected boolean scanEnabled;
    protected boolean scanFeatureEnabled;

    /**
     * Runs on a worker thread started by startDataUpdate. It refreshes the survey configuration
     * and, when surveys exist, posts code 16. The handler then adds the drawer entry on the main
     * thread, because the list and its adapter must not be changed from a worker thread.
     * hasSurveys is written here and read on the main thread.
     */
    private Runnable dataUpdateTask = new Runnable() {
        @Override
        public void run() {
            hasSurveys = SurveyStore.updateSurveyConfig(getApplicationContext(), getCongressSettings().getCongressKey());
            if (hasSurveys) {
                try {
                    Message.obtain(handler, 16).sendToTarget();
                } catch (NullPointerException e) {
                    Logger.error(getClass().getSimpleName(), e.getMessage());
                }
                SurveyStore.showSurveyNotification(getApplicationContext(), notificationManager, getCongressSettings().getCongressKey());
            }
        }
    };

    /**
     * First step of the update chain. checkCallback turns the answer into checkUpdateMessage or
     * upToDateMessage. A check that cannot start is reported as updateErrorMessage.
     */
    protected void checkForUpdate() {
        UpdateClient updateClient = createServerClient();
        try {
            updateClient.checkVersion(getApplicationContext(), checkCallback);
        } catch (UpdateCheckException e) {
            e.printStackTrace();
            Message msg = handler.obtainMessage();
            msg.what = updateErrorMessage;
            handler.sendMessage(msg);
        }
    }

    /**
     * Builds a new client on each call from the current congress entry and the server list in the
     * resources. Callers do not share client state.
     */
    protected UpdateClient createServerClient() {
        Context context = getApplicationContext();
        String[] mirrors = context.getResources().getStringArray(R.array.delta3_servers);
        return new UpdateClient(getCongressSettings().getEntry(), mirrors);
    }


    private Runnable syncTask = new Runnable() {
        @Override
        public void run() {
            SyncManager.sync(getApplicationContext(), getCongressSettings());
        }
    };

    /**
     * Each call starts another unmanaged thread. No handle is kept, so two calls can sync at the
     * same time.
     */
    protected void startSyncTask() {
        new Thread(syncTask).start();
    }


    protected void startDataUpdate() {
        new Thread(dataUpdateTask).start();
    }

    /**
     * binarySearch is only correct when menuItems is sorted by the ordering of DrawerMenuItem.
     * Handler code 16 sorts again after each insert to keep the list sorted. An unsorted list can
     * miss an entry that is present and lead to a duplicate.
     */
    private boolean containsMenuItem(DrawerMenuItem menuItem) {
        return Collections.binarySearch(menuItems, menuItem) >= 0;
    }

    /**
     * Builds the drawer from the flags set in onCreate. page is the drawable used as the action
     * bar icon. Entries get fixed order numbers from 0 to 17, and 16 is not used. Entries are
     * skipped when their flag is off, so a list index is not the order number. For example, with
     * hasInfo false, Venue (order 3) sits at index 2.
     */
    protected void setupDrawer(String title, int page){
        try {
            drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
            drawerList = (ListView) findViewById(R.id.left_drawer);
            drawerMenu = (RelativeLayout) findViewById(R.id.drawer_menu);

            drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.START);
            menuItems = new ArrayList<DrawerMenuItem>();
            menuItems.add(new DrawerMenuItem(getString(R.string.main_app_tabs_view_button_search), R.drawable.search_toolbar_icon_merge,
                    SearchSherlockFragmentActivity.class, 0));
            menuItems.add(new DrawerMenuItem(getString(R.string.main_app_tabs_view_button_agenda), R.drawable.agenda_toolbar_icon_merge, AgendaSherlockFragmentActivity.class,
                    1));

            if(hasInfo)
                menuItems.add(new DrawerMenuItem(getString(R.string.main_app_tabs_view_button_info), R.drawable.info_toolbar_icon_merge,
                        InfoFragmentActivity.class, 2));

            menuItems.add(new DrawerMenuItem(getString(R.string.main_app_tabs_view_button_venue), R.drawable.venue_toolbar_icon_merge,
                    VenueSherlockFragmentActivity.class, 3));

            if (hasFloorplans) {
                menuItems.add(new DrawerMenuItem(getString(R.string.main_app_tabs_view_button_floorplans), R.drawable.ic_floorplans,
                        FloorplansGalleryBrowserActivity.class, 4));
            }
            if (hasHotels)
                menuItems.add(new DrawerMenuItem(getString(R.string.main_app_tabs_view_button_hotels), R.drawable.accommodation_toolbar_icon_merge,
                        HotelsFragmentActivity.class, 5));

            menuItems.add(new DrawerMenuItem(getString(R.string.agenda_tabs_view_button_inbox), R.drawable.inbox_toolbar_icon_merge,
                    InboxSherlockFragmentActivity.class, 6));

            menuItems.add(new DrawerMenuItem(getString(R.string.agenda_tabs_view_button_notes), R.drawable.ic_notes,
                    NotesFragmentActivity.class, 7));


            if (hasSpeakers)
                menuItems.add(new DrawerMenuItem(getString(R.string.agenda_tabs_view_button_speakers), R.drawable.people_toolbar_icon_merge,
                        SpeakersSherlockFragmentActivity.class, 8));

            if (hasPartners)
                menuItems.add(new DrawerMenuItem(getString(R.string.main_app_tabs_view_button_partners), R.drawable.partners_toolbar_icon_merge,
                        SponsorsSherlockFragmentActivity.class, 9));

            if (hasNews)
                menuItems.add(new DrawerMenuItem(getString(R.string.main_app_tabs_view_button_news), R.drawable.news_toolbar_icon_merge,
                        NewsSherlockFragmentActivity.class, 10));

            if (hasStreams)
                menuItems.add(new DrawerMenuItem(getString(R.string.main_app_tabs_view_button_streams), R.drawable.livestreams_toolbar_icon_merge,
                        StreamsSherlockFragmentActivity.class, 11));

            if (hasExhibition) {
                menuItems.add(new DrawerMenuItem(getString(R.string.main_app_tabs_view_button_exhibition), R.drawable.exhibition_toolbar_icon_merge,
                        ExhibitionSherlockFragmentActivity.class, 12));
            }

            // Unlike the other flags, the business card flag is computed here and not in onCreate.
            hasBcards = BcardsGateway.isEnabled(getApplicationContext(), getCongressSettings());
            if (hasBcards) {
                menuItems.add(new DrawerMenuItem(getString(R.string.main_app_tabs_view_button_bcards), R.drawable.ic_business_cards, BcardsFragmentActivity.class,
                        13));
            }


            if (hasSurveys) {
                menuItems.add(new DrawerMenuItem(getString(R.string.main_app_tabs_view_button_surveys), R.drawable.survey_toolbar_icon_merge,
                        SurveysActivity.class, 14));
            }

            if (hasExternalSurveys) {
                menuItems.add(new DrawerMenuItem(getString(R.string.main_app_tabs_view_button_surveys), R.drawable.survey_toolbar_icon_merge,
                        ExternalSurveysActivity.class, 15));
            }

            
            // The conference switcher appears only for a congress that is not dedicated, as
            // resolved by getCongressSettings.
            if (!getCongressSettings().isDedicated()) {
                menuItems.add(new DrawerMenuItem(getString(R.string.conferences), R.drawable.conferences_toolbar_icon_merge,
                        CongressManager.class, 17));
            }

            // Reads the sender avatar under the database read lock before the adapter is built,
            // because the adapter receives it in its constructor.
            SenderInfo sender = loadMenuSettings();
            menuAdapter = new DrawerMenuAdapter(getLayoutInflater(), menuItems, sender, getApplicationContext());
            drawerList.setAdapter(menuAdapter);
            drawerList.setOnItemClickListener(new DrawerItemClickListener());

            drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.START);

            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
            // page is passed as the icon resource id, so callers must pass a drawable id.
            getSupportActionBar().setIcon(page);

            setTitle(title);

            drawerToggle = new DrawerToggle(this, drawerLayout,
                    R.drawable.ic_drawer, R.string.drawer_toggle_open,
                    R.string.drawer_toggle_close);

            // Without this listener, the toggle's indicator and its crouton clearing would not
            // follow drawer movement.
            drawerLayout.setDrawerListener(drawerToggle);
        } catch (Exception e) {
        }
    }

    /**
     * Drawer toggle that also clears every crouton of its activity whenever the drawer changes
     * state, so a rate banner does not stay on screen while the user drags or opens the drawer.
     */
    public static class DrawerToggle extends androidx.appcompat.app.ActionBarDrawerToggle {
        Activity activity;

        public DrawerToggle(Activity activity, DrawerLayout drawerLayout, int drawerImageRes, int openDrawerContentDescRes, int closeDrawerContentDescRes) {
            super(activity, drawerLayout, openDrawerContentDescRes, closeDrawerContentDescRes);
            this.activity = activity;
        }

        @Override
        public void onDrawerStateChanged(int newState) {
            if (activity != null)
                Crouton.clearCroutonsForActivity(activity);
        }

    }


    /**
     * Adds the stand to the current congress's agenda. onActivityResult treats false as the stand
     * already being present.
     */
    private boolean addBarcodeStand(int standId) {
        return AgendaQueries.addStand(getCongressSettings().getCongressKey(), standId, getApplicationContext());
    }

    /**
     * Only failures matter here; they become updateFailedMessage on the main thread. Update info
     * events are ignored.
     */
    private CongressDownloader.DownloadCallback downloadCallback = new CongressDownloader.DownloadCallback() {
        @Override
        public void onError(CongressEntry congressEntry) {
            Message msg = handler.obtainMessage();
            msg.what = updateFailedMessage;
            handler.sendMessage(msg);
        }

        @Override
        public void onUpdateInfo(boolean flagLocation, Date latestUpdate, CongressEntry congressEntry) {
        }

    };


    /**
     * Converts downloader results into handler codes: started gives 11, installed gives 12 and
     * nothing new gives 13. Any other result leaves the obtained message unsent.
     */
    private CongressDownloader.ResultListener downloadResultListener = new CongressDownloader.ResultListener() {
        @Override
        public void onResult(int result, CongressEntry centry) {
            Message msg = handler.obtainMessage();

            // result codes -3, -2 and -1 come from the downloader
            switch (result) {
                case CongressDownloader.RESULT_INSTALLED:
                    msg.what = 12;
                    handler.sendMessage(msg);
                    break;
                case CongressDownloader.RESULT_NOTHING_NEW:
                    msg.what = 13;
                    handler.sendMessage(msg);
                    break;
                case CongressDownloader.RESULT_STARTED:
                    msg.what = 11;
                    handler.sendMessage(msg);
                    break;

            }
        }
    };

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        try {
            // The toggle exists only after setupDrawer, so the call sits in a try.
            drawerToggle.onConfigurationChanged(newConfig);
        } catch (Exception e) {

        }

    }


    /**
     * Created with the no-argument constructor, so it binds to the looper of the thread that
     * builds the activity, which is the main thread. Every case therefore runs on the UI thread,
     * even when the message was sent from a downloader or worker callback.
     */
    protected Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // An available update is downloaded at once, with no prompt. A download that
                // cannot start is reported back through this handler as updateFailedMessage.
                case checkUpdateMessage:
                    UpdateClient updateClient = createServerClient();

                    try {
                        updateClient.download(getApplicationContext(), downloadResultListener, downloadCallback, null, false);
                    } catch (DownloadException e) {
                        e.printStackTrace();
                        Message failedMsg = handler.obtainMessage();
                        failedMsg.what = updateFailedMessage;
                        handler.sendMessage(failedMsg);
                    }
                    break;
                case upToDateMessage:
                    Toast.makeText(getApplicationContext(), getString(R.string.update_got_newest),
                            Toast.LENGTH_SHORT).show();
                    // The rate prompt appears only when the app has not been rated and the
                    // congress is not dedicated. The banner is kept in rateCrouton so its close
                    // button can hide it. 3000 is the duration in milliseconds.
                    if (!CongressPrefs.isAppRated(getApplicationContext()) && !(getCongressSettings().isDedicated())) {
                        de.keyboardsurfer.android.widget.crouton.Configuration conf = new de.keyboardsurfer.android.widget.crouton.Configuration.Builder().setDuration(3000).build();
                        Crouton crouton = Crouton.make(MainDrawerActivity.this, createRateCrouton());
                        crouton.setConfiguration(conf);
                        crouton.setOnClickListener(rateClickListener);

                        rateCrouton = crouton;
                        rateCrouton.show();
                    }
                    break;
                case updateErrorMessage:
                    Toast.makeText(getApplicationContext(), getString(R.string.update_error),
                            Toast.LENGTH_SHORT).show();
                    break;
                case updateFailedMessage:
                    Toast.makeText(getApplicationContext(), getString(R.string.update_error),
                            Toast.LENGTH_SHORT).show();
                    break;
                case progressMessage:
                // A started download and progressMessage both open the progress screen. Codes 12
                // and 13 later broadcast dismiss_my_dialog once the download has finished either
                // way.
                case 11:
                    Intent intent;
                    intent = new Intent(getApplicationContext(), MyProgressDialog.class);
                    intent.putExtra("message", getString(R.string.congress_updating_db));
                    startActivity(intent);
                    break;
                case busyServerMessage:
                    Toast.makeText(getApplicationContext(),
                            getString(R.string.update_busy_server), Toast.LENGTH_SHORT).show();
                    break;
                case 12:

                    Context context = getApplicationContext();

                    // Sets the static dataChanged flag on each listed fragment class after new
                    // data is installed. A new fragment class that shows congress data needs its
                    // flag set here too.
                    AgendaDayFragment.dataChanged = true;
                    SocialFeedFragment.dataChanged = true;
                    VenueInfoFragment.dataChanged = true;
                    SpeakersListFragment.dataChanged = true;
                    InboxFragment.dataChanged = true;
                    ExhibitionsFragment.dataChanged = true;
                    AgendaDaysPagerFragment.dataChanged = true;
                    MyAgendaFragment.dataChanged = true;
                    Intent dismissOnUpdate = new Intent();
                    dismissOnUpdate.setAction("dismiss_my_dialog");
                    sendBroadcast(dismissOnUpdate);
                    Toast.makeText(context,
                            getString(R.string.update_downloaded), Toast.LENGTH_SHORT).show();

                    // This banner is a plain text crouton and is not stored in rateCrouton.
                    // Tapping it anywhere runs rateClickListener.
                    if (!CongressPrefs.isAppRated(getApplicationContext()) && !(getCongressSettings().isDedicated())) {
                        de.keyboardsurfer.android.widget.crouton.Configuration conf = new de.keyboardsurfer.android.widget.crouton.Configuration.Builder().setDuration(3000).build();
                        Crouton.makeText(MainDrawerActivity.this, getString(R.string.crouton_rate_app), Style.INFO)
                                .setConfiguration(conf).setOnClickListener(rateClickListener).show();
                    }
                    break;
                case 13:

                    Intent dismissOnNothingNew = new Intent();
                    dismissOnNothingNew.setAction("dismiss_my_dialog");
                    sendBroadcast(dismissOnNothingNew);
                    break;
                case noInternetMessage:
                    Toast.makeText(getApplicationContext(),
                            getString(R.string.update_no_internet_conn),
                            Toast.LENGTH_SHORT).show();
                    break;
                case 10:
                    // Posts the update notification with id 10 only when notifyOnUpdate is set and
                    // notificationSent is still false.
                    if (!notificationSent && notifyOnUpdate) {
                        NotificationHelper.show(updateNotificationMessage, updateNotificationTitle, updateNotificationMessage,
                                R.drawable.c4me_512, MainDrawerActivity.class, 10, getApplicationContext(),
                                notificationManager, updateNotificationAction, null, null, null, null);
                    }
                    break;
                case 16:
                    // menuAdapter and menuItems stay null until setupDrawer runs, and this code
                    // can arrive first. In that case nothing is added, and setupDrawer later reads
                    // the same flags. For example, when dataUpdateTask turns hasSurveys true,
                    // entry 14 is added and sorted in before 15 and 17.
                    if (menuAdapter != null && menuItems != null) {
                        if (hasSurveys) {
                            DrawerMenuItem tempMenuItem = new DrawerMenuItem(getString(R.string.main_app_tabs_view_button_surveys), R.drawable.survey_toolbar_icon_merge,
                                    SurveysActivity.class, 14);
                            if (!containsMenuItem(tempMenuItem)) {
                                menuItems.add(tempMenuItem);
                                Collections.sort(menuItems);
                                menuAdapter.notifyDataSetChanged();
                            }
                        }
                    }

                    if (menuAdapter != null && menuItems != null) {
                        if (hasExternalSurveys) {
                            // Built with the same order 15 as in setupDrawer, so an item already
                            // added there is found and not added twice.
                            DrawerMenuItem tempMenuItem = new DrawerMenuItem(getString(R.string.main_app_tabs_view_button_surveys), R.drawable.survey_toolbar_icon_merge,
                                    ExternalSurveysActivity.class, 15);
                            if (!containsMenuItem(tempMenuItem)) {
                                menuItems.add(tempMenuItem);
                                Collections.sort(menuItems);
                                menuAdapter.notifyDataSetChanged();
                            }
                        }
                    }

                    break;
            }
        }
    };

    /**
     * The app is marked as rated before the store page opens. The prompt therefore stays hidden
     * afterwards, even when no activity can handle the URL and the exception is only logged.
     */
    private View.OnClickListener rateClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                CongressPrefs.setAppRated(getApplicationContext());
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.google_play_store_c4me_url)));
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Second step of the update chain. It runs on whichever thread VersionCheck uses and only
     * posts the result to the handler.
     */
    private VersionCheck.Callback checkCallback = new VersionCheck.Callback() {
        @Override
        public void onChecked(VersionCheck.Result result) {
            Message msg = handler.obtainMessage();
            if (result.isUpdateAvailable()) {
                msg.what = checkUpdateMessage;
            } else {
                msg.what = upToDateMessage;
            }
            handler.sendMessage(msg);
        }
    };

    /**
     * Inflated without a parent. Tapping the text rates the app. Tapping the close icon marks the
     * app as rated and hides the stored banner, so the prompt does not return.
     */
    private View createRateCrouton() {
        LayoutInflater layoutInflater = getLayoutInflater();
        View layout = layoutInflater.inflate(R.layout.rate_crouton, null);

        ImageView close = (ImageView) layout.findViewById(R.id.rate_crouton_close);
        TextView rateButton = (TextView) layout.findViewById(R.id.rate_crouton_text);

        rateButton.setOnClickListener(rateClickListener);

        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CongressPrefs.setAppRated(getApplicationContext());
                if (rateCrouton != null) {
                    Crouton.hide(rateCrouton);
                }
            }
        });
        return layout;
    }

    /**
     * Takes the read lock for this congress database before getting the helper, then releases the
     * helper before unlocking. Writers holding the write lock are blocked while the avatar is
     * read.
     */
    private SenderInfo loadMenuSettings() {
        Context context = getApplicationContext();

        int congressId = getCongressSettings().getEntry().getCongressId();
        // read avatar
        ReentrantReadWriteLock readWriteLock = DatabaseLocks.getLock(getCongressSettings().getEntry().getDatabaseName());
        Lock readLock = readWriteLock.readLock();
        readLock.lock();

        DatabaseHelper mHelper = DatabaseHelper.getInstance(this, getCongressSettings().getEntry().getDatabaseName());
        SQLiteDatabase mDatabase = mHelper.getDatabase();

        SenderInfo sender = AvatarLoader.load(context, congressId, mDatabase);

        mHelper.release();

        readLock.unlock();
        return sender;
    }

    /**
     * Row 0 is handled as a separate row that opens the congress description list. Every other row
     * n maps to menuItems index n-1.
     */
    private class DrawerItemClickListener implements
            AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                                long id) {

            try {
                if (position == 0) {
                    Intent intent = new Intent(getApplicationContext(), CongressDescriptionListView.class);
                    intent.putExtra(congressKeyExtra, getCongressSettings().getCongressKey());
                    startActivity(intent);
                } else {
                    selectMenuItem(position - 1);
                }
            } catch (Exception e) {
                Logger.error(getClass().getCanonicalName(), e.getMessage());
            }
        }


    }

    /**
     * position is a menuItems index. The checked row is position+1 to make up for row 0. For
     * example, tapping row 3 selects menuItems[2] and checks row 3. A different activity is
     * started with listElemId set to the index and no animation, and this screen finishes.
     * Choosing the current screen only updates the title and icon and closes the drawer.
     */
    private void selectMenuItem(int position) {
        // Highlight the selected item, update the title, and close the drawer
        drawerList.setItemChecked(position + 1, true);
        getSupportActionBar().setIcon(menuItems.get(position).getIcon());
        setTitle(menuItems.get(position).getTitle());
        drawerLayout.closeDrawer(drawerMenu);

        if (getClass() != menuItems.get(position).getActivityClass()) {
            Intent intent = new Intent(getApplicationContext(),
                    menuItems.get(position).getActivityClass());
            intent.putExtra("listElemId", position);
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(intent);
            finish();
        }

    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        try {
            // Lets the toggle handle the home button. Before setupDrawer the toggle is null and
            // the result is false.
            return drawerToggle.onOptionsItemSelected(item);
        } catch (Exception e) {
            return false;
        }

    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        try {
            // Brings the indicator in line with the drawer state after a restore. It is skipped
            // while the toggle does not exist yet.
            drawerToggle.syncState();
        } catch (Exception e) {

        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Same value as getCongressSettings, offered through the CongressInfoProvider name.
     */
    public CongressInfo getCongress() {
        return getCongressSettings();
    }

    /** A session screen's chat: opens the chat page of the item. */
    @Override
    public void openChat(String nick, int key, String type, int id) {
        // Forwards the chat request to ChatNicknameDialog with this activity as the host.
        ChatNicknameDialog.open(this, nick, key, type, id);
    }

    /**
     * Resolves the current congress on each call. An intent extra wins over the stored
     * current_congress preference, and -1 is used when neither exists. For example, with no extra
     * and congressId 42 stored, entry 42 is looked up in congressMap. A key that is not in the map
     * yields null and throws NullPointerException on the next step. Each call reads preferences
     * and returns a new CongressInfo, and many methods here call it repeatedly.
     */
    @Override
    public CongressInfo getCongressSettings() {
        Context context = getApplicationContext();
        SharedPreferences prefs = context.getSharedPreferences("current_congress", 0);

        int congressId = -1;
        boolean dedicated = false;

        if (prefs != null) {
            congressId = prefs.getInt("congressId", -1);
            dedicated = prefs.getBoolean("dedicated", false);
        }

        if (congressMap == null)
            congressMap = CongressPrefs.loadCongresses(getApplicationContext());

        int currentCongressKey = getIntent().getIntExtra(congressKeyExtra,
                congressId);

        boolean currentCongressCustomKey = getIntent()
                .getBooleanExtra(congressCustomKeyExtra, dedicated);

        CongressEntry centry = congressMap.get(currentCongressKey);

        CongressInfo congressInfo = new CongressInfo();

        congressInfo.setCongressKey(centry.getKey());
        congressInfo.setEntry(centry);
        congressInfo.setDedicated(currentCongressCustomKey);

        return congressInfo;
    }

    @Override
    protected void onDestroy() {
        Crouton.clearCroutonsForActivity(this);

        // The one receiver instance covers all five registrations made in onCreate, and a single
        // unregisterReceiver call removes them all.
        if (actionReceiver != null)
            this.unregisterReceiver(actionReceiver);

        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Window window = getWindow();
        // The status bar color only takes effect while the window draws the system bar
        // backgrounds, so the flag is added before the color is set.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(getResources().getColor(R.color.actionbar_primaryDark));

        actionBar = getSupportActionBar();

        Context context = getApplicationContext();
        PackageManager pm = context.getPackageManager();

        // The same receiver is registered once for each action, with one filter each. All
        // registrations are not exported, so only broadcasts from this app's package reach it.
        ActionReceiver actionReceiver = new ActionReceiver(this.getClass());
        this.actionReceiver = actionReceiver;
        ContextCompat.registerReceiver(this, actionReceiver,
                new IntentFilter(updateNotificationAction), ContextCompat.RECEIVER_NOT_EXPORTED);

        ContextCompat.registerReceiver(this, actionReceiver,
                new IntentFilter(generalInfoAction), ContextCompat.RECEIVER_NOT_EXPORTED);



        ContextCompat.registerReceiver(this, actionReceiver,
                new IntentFilter(surveysAlertAction), ContextCompat.RECEIVER_NOT_EXPORTED);

        ContextCompat.registerReceiver(this, actionReceiver,
                new IntentFilter(extSurveysAlertAction), ContextCompat.RECEIVER_NOT_EXPORTED);

        ContextCompat.registerReceiver(this, actionReceiver,
                new IntentFilter(socialMeetingsAlertAction), ContextCompat.RECEIVER_NOT_EXPORTED);

        updateNotificationTitle = getString(R.string.update_notification_title);

        updateNotificationMessage = getString(R.string.update_notification_message);


        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Every feature query below runs under the congress database read lock. The helper is
        // released before the lock is unlocked.
        ReentrantReadWriteLock readWriteLock = DatabaseLocks.getLock(getCongressSettings().getEntry().getDatabaseName());
        Lock readLock = readWriteLock.readLock();
        readLock.lock();

        DatabaseHelper mHelper = DatabaseHelper.getInstance(context, getCongressSettings().getEntry().getDatabaseName());
        SQLiteDatabase mDatabase = mHelper.getDatabase();
        hasStreams = StreamQueries.hasStreams(context, mDatabase);
        hasExhibition = ExhibitionLoader.hasExhibition(context, getCongressSettings().getEntry().getCongressId(), mDatabase);

        hasFloorplans = VenueQueries.hasFloorplans(context, getCongressSettings().getEntry().getCongressId(), mDatabase);
        hasPartners = SponsorQueries.hasPartners(context, getCongressSettings().getEntry().getCongressId(), mDatabase);

        hasSpeakers = PersonDetailsFactory.hasSpeakers(context, getCongressSettings().getEntry().getCongressId(), mDatabase);
        // News is shown when the congress has stored tweets or when any feed exists for it.
        hasNews = TweetStore.hasTweets(context, getCongressSettings().getEntry().getCongressId(), mDatabase)
                || (TweetStore.getInstance().getFeed(context, getCongressSettings().getEntry().getCongressId(), mDatabase) != null);

        hasInfo = VenueQueries.hasInfo(context, getCongressSettings().getEntry().getCongressId(), mDatabase);

        hasHotels = VenueQueries.hasCategory(context, "hotel", getCongressSettings().getEntry().getCongressId(), mDatabase);

        hasCamera = pm.hasSystemFeature(PackageManager.FEATURE_CAMERA);
        // Both scan flags follow the exhibition flag. hasCamera is stored on its own.
        scanEnabled = scanFeatureEnabled = hasExhibition;

        int congressId = getCongressSettings().getCongressKey();

        // Only cached active surveys count at startup. dataUpdateTask can turn the flag on later.
        hasSurveys = SurveyStore.hasCachedActiveSurveys(getApplicationContext(), congressId);

        List<Survey> surveys = ExternalSurveyStore.getInstance().getSurveys(getApplicationContext(), congressId);
        hasExternalSurveys = surveys != null && !surveys.isEmpty();

        mHelper.release();

        readLock.unlock();

    }

    /**
     * Three request codes are chained here. 112 returns a scan, which is parsed and sent to
     * BarcodeResultView under 113. 113 returns a confirmed stand, which is added to the agenda.
     * 114 starts a download when the result is OK.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 112) {
            if (resultCode == RESULT_OK) {
                lastScanResult = data.getStringExtra("SCAN_RESULT");
                String resultCode1 = data.getStringExtra("SCAN_RESULT_FORMAT");

                // An unparseable scan gives a toast instead of the confirmation screen.
                StandInfo standInfo = parseScanResult(lastScanResult);
                if (standInfo != null) {
                    Intent intent = new Intent(getApplicationContext(), BarcodeResultView.class);
                    intent.putExtra("stand_id", standInfo.standId);
                    intent.putExtra(congressKeyExtra, getCongressSettings().getCongressKey());
                    startActivityForResult(intent, 113);
                } else
                    Toast.makeText(MainDrawerActivity.this,
                            getString(R.string.qr_unsupported), Toast.LENGTH_SHORT).show();

                // Handle successful scan
            } else if (resultCode == RESULT_CANCELED) {
                // Handle cancel
                Logger.debug(AgendaSherlockFragmentActivity.class.getSimpleName(), "Handle cancel");
            }
        }
        if (requestCode == 113) {
            if (resultCode == RESULT_OK) {
                int standId = data.getIntExtra("stand_id", -1);
                // -1 is the default for a missing extra, so results without a stand id are
                // ignored.
                if (standId != -1) {
                    if (addBarcodeStand(standId)) {
                        Toast.makeText(MainDrawerActivity.this,
                                getString(R.string.barcode_added), Toast.LENGTH_SHORT).show();
                    } else
                        Toast.makeText(MainDrawerActivity.this,
                                getString(R.string.barcode_already_added), Toast.LENGTH_SHORT).show();


                }
            }
        }

        if (requestCode == 114) {
            if (resultCode == RESULT_OK) {
                // Starts the same download as handler code checkUpdateMessage, with the same
                // failure reporting.
                UpdateClient updateClient = createServerClient();

                try {
                    updateClient.download(getApplicationContext(), downloadResultListener, downloadCallback, null, false);
                } catch (DownloadException e) {
                    e.printStackTrace();
                    Message msg = handler.obtainMessage();
                    msg.what = updateFailedMessage;
                    handler.sendMessage(msg);
                }
            }
        }


    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Dialog 111 shows the last scan, either as congress id, stand id and info separated by
        // spaces, or as the unsupported message.
        if (id == 111) {
            StandInfo standInfo = parseScanResult(lastScanResult);

            if (standInfo != null)
                ((AlertDialog) dialog)
                        .setMessage(standInfo.congressId + " "
                                + standInfo.standId + " " + standInfo.info);
            else
                ((AlertDialog) dialog).setMessage(getString(R.string.qr_unsupported));

        }

    }


    /**
     * The whole text must match each pattern, and DOTALL lets the text span lines. For example,
     * <congressId>12</congressId><standId>34</standId><info>A</info> gives congress 12, stand 34
     * and info A. A missing congress or stand tag returns null, while a missing info tag leaves
     * info null. When a tag repeats, the leading greedy .* makes the last occurrence win.
     */
    private StandInfo parseScanResult(String scanResult) {
        StandInfo standInfo = new StandInfo();
        Pattern pCongress = Pattern.compile(
                ".*<congressId>([0-9]+)</congressId>.*", Pattern.DOTALL);
        Matcher mCongress = pCongress.matcher(scanResult);
        try {
            if (mCongress.matches()) {
                // Digit runs longer than int allows make parseInt throw NumberFormatException,
                // caught below as an unsupported code.
                standInfo.congressId = Integer.parseInt(scanResult.substring(
                        mCongress.start(1), mCongress.end(1)));
                Pattern pStand = Pattern.compile(".*<standId>([0-9]+)</standId>.*", Pattern.DOTALL);
                Matcher mStand = pStand.matcher(scanResult);
                if (mStand.matches()) {
                    standInfo.standId = Integer.parseInt(scanResult.substring(
                            mStand.start(1), mStand.end(1)));

                    Pattern pInfo = Pattern.compile(".*<info>(.+)</info>.*", Pattern.DOTALL);
                    Matcher mInfo = pInfo.matcher(scanResult);
                    if (mInfo.matches()) {
                        standInfo.info = scanResult.substring(
                                mInfo.start(1), mInfo.end(1));
                    }
                } else
                    return null;

            } else
                return null;
        } catch (NumberFormatException e) {
            return null;
        }
        return standInfo;
    }

    /**
     * Only clears the flag. An external survey entry already in the drawer stays until setupDrawer
     * builds the list again.
     */
    @Override
    public void onExternalSurveysEmpty() {
        Logger.debug("SherlockFragmentActivityMy", "There are no ext-surveys for this conference");

        hasExternalSurveys = false;

    }

    /**
     * Saves the surveys for the current congress and runs the notification task. It then posts
     * code 16 so the drawer gains the external survey entry. When the drawer is not built yet,
     * setupDrawer picks up the flag later.
     */
    @Override
    public void onExternalSurveysLoaded(List<Survey> externalSurveys) {
        hasExternalSurveys = true;

        int congressId = getCongressSettings().getCongressKey();

        ExternalSurveyStore.getInstance().saveSurveys(getApplicationContext(), congressId, externalSurveys);

        ExternalSurveyNotifyTask.create(congressId, getApplicationContext(), notificationManager).execute();


        if (menuItems != null && menuAdapter != null) {
            try {
                Message.obtain(handler, 16).sendToTarget();
            } catch (NullPointerException e) {
                Logger.error(getClass().getSimpleName(), e.getMessage());
            }
        }
    }

    /**
     * Returns the action bar captured in onCreate. It is null before onCreate runs.
     */
    public androidx.appcompat.app.ActionBar getActionBarHelper() {
        return actionBar;
    }
}
