/*
 * Shows a dimmed splash window with an animated logo and a progress bar while app preferences
 * load, then opens a congress agenda or the congress manager and closes itself. onCreate records
 * the start time and then starts loading, either directly or after a keyword screen returns with
 * request code 4298. LoadDataTask runs loadData on a worker thread, which reports progress through
 * updateProgress to the handler, pads the wait to minDisplayTime and may post an update
 * notification. onPostExecute then reads the stored CongressInfo on the UI thread and picks the
 * next screen.
 */
package pl.bramevex.myconf.activities;

import com.google.gson.Gson;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;

import app.base.AppUpdateUtils;
import app.base.BaseActivity;

import agenda.AgendaUtils;

import network.NetworkUtils;

import cd.CongressStatsTask;
import cd.ServerSyncTask;

import fc.CongressEntry;

import hd.CongressDownloadTask;

import id.CongressInfo;
import id.CongressPrefs;

import kc.CongressSession;

import uc.KeywordManager;

import java.util.Calendar;
import java.util.Date;

import pl.bramevex.interspeech2022.R;
import pl.bramevex.myconf.gson.model.stats.DownloadStatsEntry;

public class SplashScreenView extends BaseActivity {
    private Date startDate;
    private Date endDate;
    private long startTime;
    private long endTime;
    /**
     * Minimum splash time in milliseconds, compared with differences of Date.getTime values
     * counted from startTime set in onCreate.
     */
    private long minDisplayTime = 2000;
    private int progress;
    private ProgressBar progressBar;
    private NotificationManager notificationManager;
    private ImageView logoView;
    private Animation logoAnimation, shrinkAnimation, growAnimation;
    /**
     * Created in the constructor, so it is bound to the looper of the thread that builds the
     * activity; updateProgress uses it to reach the views from the worker thread.
     */
    private Handler handler;
    public SplashScreenView() {
        handler = new Handler();
    }

    /**
     * Runs on the LoadDataTask worker thread. Both branches initialise and load CongressPrefs and
     * report progress 20, 40 and 80. Only the branch without a finished session setup also checks
     * for a newer app version. Progress 100 is reported last, after the settings migration.
     */
    private void loadData(){
        Context context = this.getApplicationContext();
        updateProgress(20);
        if(CongressSession.getInstance().hasSetup(context)){
            CongressPrefs.initPreferences(context);
            updateProgress(40);
            CongressPrefs.loadSettings(context);
            updateProgress(80);

            endDate = new Date();
            endTime = endDate.getTime();
            // Pads the splash to minDisplayTime: if loading took 500 ms, the worker sleeps 2000 -
            // 500 = 1500 ms; if it took 2500 ms, there is no sleep. Only the worker thread blocks,
            // not the UI.
            if (endTime - startTime < minDisplayTime) {
                try {
                    Thread.sleep(minDisplayTime - (endTime - startTime));
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        } else {
            CongressPrefs.initPreferences(context);
            updateProgress(40);
            CongressPrefs.loadSettings(context);
            updateProgress(80);

            endDate = new Date();
            endTime = endDate.getTime();
            if (endTime - startTime < minDisplayTime) {
                try {
                    Thread.sleep(minDisplayTime - (endTime - startTime));
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            // The update check needs a connection. The master server comes from the master_servers
            // array and is compared with the stored server. A notification is shown only when both
            // are non-null and isNewerVersion reports a newer one.
            if (NetworkUtils.isConnected(context)) {
                Resources resources = context.getResources();
                String masterServer = AppUpdateUtils.getMasterServer(resources.getStringArray(R.array.master_servers));
                String currentServer = AppUpdateUtils.getStoredServer(context);
                if (currentServer != null &&
                        masterServer != null &&
                        currentServer != null &&
                        AppUpdateUtils.isNewerVersion(context, currentServer, masterServer)) {

                    AppUpdateUtils.showUpdateNotification(
                            getString(R.string.new_app_notify_message),
                            getString(R.string.new_app_notify_title),
                            getString(R.string.new_app_notify_flow_message),
                            R.drawable.c4me_512,
                            2,
                            context,
                            this.notificationManager);
                }
            }
        }

        // Runs on every load, whichever branch was taken, and moves values from the chat_settings
        // preference file into CongressPrefs before the final progress step.
        SharedPreferences oldChatSettings = context.getSharedPreferences("chat_settings", Context.MODE_PRIVATE);
        CongressPrefs.migrateSettings(oldChatSettings);

        updateProgress(100);
    }

    /**
     * doInBackground reads CongressInfo only after loadData, so the result reflects the freshly
     * loaded settings. onPostExecute runs on the UI thread; if no CongressInfo is stored, it does
     * nothing and the splash stays open.
     */
    private class LoadDataTask extends AsyncTask<Void,Void, CongressInfo> {
        @Override
        protected CongressInfo doInBackground(Void... voids) {
            loadData();
            return CongressPrefs.getCongressInfo(getApplicationContext());
        }

        @Override
        protected void onPostExecute(CongressInfo congressInfo) {
            if(congressInfo != null) {
                //open downloaded agenda
                if(congressInfo.isDownloaded()) {
                    // Starts CongressDownloadTask and opens the agenda right away, without waiting
                    // for the task to finish.
                    CongressDownloadTask task = new CongressDownloadTask(getApplicationContext(), congressInfo);
                    task.execute();
                    AgendaUtils.openCongressAgenda(congressInfo, SplashScreenView.this.getApplicationContext());
                    //Send statistics
                    if (!congressInfo.isStatsSent()) {
                        DownloadStatsEntry downloadStats = new DownloadStatsEntry.StatsBuilder(getApplicationContext(),congressInfo)
                                .action("download")
                                .congress(congressInfo.getCongressId())
                                .server("unknown")
                                .build();

                        CongressStatsTask statsTask = new CongressStatsTask(getApplicationContext(), downloadStats.getCongress());
                        String statsString = new Gson().toJson(downloadStats);
                        statsTask.execute(statsString);

                        // The sent flag is set and saved as soon as the stats task is queued,
                        // without waiting for its result, so later launches skip this block for
                        // this congress.
                        congressInfo.setStatsSent(true);
                        CongressPrefs.saveCongressInfo(getApplicationContext(), congressInfo);
                    }
                    finish();
                } else { //open last congress
                    //open agenda unless congress has ended more than a week ago
                    Calendar c = Calendar.getInstance();
                    c.add(Calendar.HOUR_OF_DAY, -(24 * 7));
                    // The cutoff is now minus 168 hours. A congress that ended 3 days ago ends
                    // after the cutoff, so its agenda opens. One that ended 8 days ago, or an id
                    // of -1, leads to CongressManager instead. Because && short-circuits,
                    // getCongressEntry is not called when the id is -1.
                    if (congressInfo.getCongressId() != -1 && congressInfo.getCongressEntry().getEndDate().after(c.getTime())) {
                        AgendaUtils.openCongressAgenda(congressInfo, SplashScreenView.this.getApplicationContext());
                    } else {
                        Intent managerIntent = new Intent(getApplicationContext(), CongressManager.class);
                        startActivity(managerIntent);
                    }
                    finish();
                }
            }
        }
    }

    /**
     * Called from the UI thread, either from onCreate or after the keyword screen returns OK; it
     * queues the data load and a server sync.
     */
    private void startBackgroundTasks(){
        LoadDataTask task = new LoadDataTask();
        task.execute();

        ServerSyncTask syncTask = new ServerSyncTask(getApplicationContext());
        syncTask.execute();
    }

    /**
     * Only request code 4298 from the keyword screen opened in onCreate is handled: OK continues
     * loading, and any other result closes the splash. Other request codes are ignored.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch(requestCode){
            case 4298:
                if(resultCode == RESULT_OK)
                    startBackgroundTasks();
                else
                    finish();
                break;
        }
    }

    /**
     * Called from the worker thread. postAtFrontOfQueue runs the UI update ahead of other queued
     * messages. The runnable reads the parameter, not the field, so each post shows its own value.
     * At 40, for a stored congress that is not downloaded, the logo shrinks, swaps drawable and
     * grows back.
     */
    private void updateProgress(int progress){

        this.progress = progress;
        handler.postAtFrontOfQueue(new Runnable() {
            @Override
            public void run() {
                progressBar.setProgress(progress);
                CongressInfo congressInfo = CongressPrefs.getCongressInfo(SplashScreenView.this.getApplicationContext());
                if (congressInfo != null && !congressInfo.isDownloaded() && progress == 40) {
                    logoView.startAnimation(shrinkAnimation);
                    shrinkAnimation.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            logoView.setVisibility(View.GONE);
                            logoView.setImageResource(R.drawable.pcss_new_white_logo);
                            logoView.startAnimation(growAnimation);
                            logoView.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });
                }
            }
        });

    }

    /**
     * Sets a 0.7 dim behind the window, loads the three logo animations and starts the first.
     * startTime is recorded before any loading, so minDisplayTime counts from here.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.dimAmount = 0.7f;
        getWindow().setAttributes(params);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        setContentView(R.layout.splash_screen);
        logoView = (ImageView)findViewById(R.id.SplashMainImage);
        logoAnimation = AnimationUtils.loadAnimation(SplashScreenView.this, R.anim.logo_anim);
        shrinkAnimation = AnimationUtils.loadAnimation(SplashScreenView.this, R.anim.shrink_to_middle);
        growAnimation = AnimationUtils.loadAnimation(SplashScreenView.this, R.anim.grow_from_middle);
        logoView.startAnimation(logoAnimation);

        progressBar = (ProgressBar)findViewById(R.id.splash_screen_progress_bar);

        startDate = new Date();
        startTime = startDate.getTime();
        this.notificationManager =
                (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

        CongressEntry currentCongress = CongressSession.getInstance().getActiveCongress(getApplicationContext());

        // With no active congress there is no keyword to check, so loading starts at once. With
        // one, a missing keyword opens GetKeywordActivity, and loading waits for onActivityResult.
        if(currentCongress != null){
            KeywordManager manager = KeywordManager.getInstance();
            if(! manager.hasKeywordFor(getApplicationContext(), currentCongress.getCongressId())){
                Intent intent = new Intent(getApplicationContext(), GetKeywordActivity.class);
                intent.putExtra("congressId", currentCongress.getCongressId());
                startActivityForResult(intent, 4298);
            } else {
                startBackgroundTasks();
            }
        } else {
            startBackgroundTasks();
        }
    }

}
