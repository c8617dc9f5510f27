package app.update;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import org.robolectric.RuntimeEnvironment;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import fc.CongressEntry;
import id.CongressPrefs;
import pl.bramevex.interspeech2022.R;
import stub.CongressDatabaseEndpoint;
import stub.StubServer;
import stub.StubSupport;
import stub.VersionEndpoint;
import update.ConfigUpdater;
import update.ServerClient;
import update.ServerException;
import update.SurveyUpdater;
import update.UpdateException;

/** The update check and download of the current congress's database, against the stub server. */
@RunWith(RobolectricTestRunner.class)
public class UpdateClientTest {

    private Context context;
    private StubServer server;

    @Before
    public void startServer() throws Exception {
        context = RuntimeEnvironment.getApplication();
        server = StubSupport.start(context);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private UpdateClient client(CongressEntry congress) {
        return new UpdateClient(congress, context.getResources().getStringArray(R.array.delta3_servers));
    }

    private static boolean check(UpdateClient client, Context context) throws Exception {
        BlockingQueue<VersionCheck.Result> results = new LinkedBlockingQueue<>();
        client.checkVersion(context, results::add);
        return results.poll(20, SECONDS).isUpdateAvailable();
    }

    /** Result codes of a download, up to the final one. */
    private static List<Integer> codes(BlockingQueue<Integer> queue) throws Exception {
        List<Integer> codes = new ArrayList<>();
        do {
            codes.add(queue.poll(20, SECONDS));
        } while (codes.get(codes.size() - 1) == CongressDownloader.RESULT_STARTED);
        return codes;
    }

    @Test
    public void installedCopyAsNewAsTheServersIsNothingNew() throws Exception {
        CongressEntry congress = StubSupport.install(context, server, "interspeech2022");
        UpdateClient client = client(congress);

        assertFalse(check(client, context));
        assertEquals(1, server.requests(VersionEndpoint.PATH + "1/").size());

        BlockingQueue<Integer> results = new LinkedBlockingQueue<>();
        client.download(context, (code, entry) -> results.add(code), new CongressDownloader.DownloadCallback() {
            public void onError(CongressEntry entry) {
                results.add(0);
            }

            public void onUpdateInfo(boolean updated, java.util.Date date, CongressEntry entry) {
            }
        }, null, false);
        assertEquals(Arrays.asList(-1, -2), codes(results));
        assertEquals(1, server.requests(CongressDatabaseEndpoint.PATH).size());
    }

    @Test
    public void newerDatabaseOnTheServerIsInstalled() throws Exception {
        CongressEntry congress = StubSupport.install(context, server, "interspeech2022");
        JsonObject older = server.data().congress(1);
        older.addProperty("updated", "2020-01-01 00:00:00");
        CongressPrefs.addCongress(context, CongressEntry.fromJson(older.toString()));
        UpdateClient client = client(congress);
        assertTrue(check(client, context));

        // the agenda's automatic update uses the same client as a ServerClient
        ServerClient auto = client;
        BlockingQueue<ConfigUpdater.Result> checked = new LinkedBlockingQueue<>();
        auto.autoUpdate(context, checked::add);
        assertTrue(checked.poll(20, SECONDS).isSuccess());

        BlockingQueue<Integer> results = new LinkedBlockingQueue<>();
        auto.syncSurveys(context, (code, entry) -> results.add(code), new SurveyUpdater.Listener() {
            public void onEmpty(CongressEntry entry) {
                results.add(0);
            }

            public void onLoaded(boolean updated, java.util.Date date, CongressEntry entry) {
            }
        }, null, false);
        assertEquals(Arrays.asList(-1, -3), codes(results));
        assertEquals(StubSupport.congress(server, "interspeech2022").getUpdated(),
                CongressPrefs.getCongresses(context).get(1).getUpdated());
        assertFalse(check(client, context));
    }

    @Test
    public void withoutNetworkNothingStarts() throws Exception {
        CongressEntry congress = StubSupport.install(context, server, "interspeech2022");
        int before = server.requests().size();
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        UpdateClient client = client(congress);
        try {
            client.checkVersion(context, result -> fail("checked offline"));
            fail("check started offline");
        } catch (UpdateCheckException expected) {
        }
        try {
            client.download(context, (code, entry) -> fail("downloading offline"), null, null, false);
            fail("download started offline");
        } catch (DownloadException expected) {
        }
        try {
            client.autoUpdate(context, result -> fail("checked offline"));
            fail("auto update started offline");
        } catch (UpdateException expected) {
        }
        try {
            client.syncSurveys(context, (code, entry) -> fail("downloading offline"), null, null, false);
            fail("auto download started offline");
        } catch (ServerException expected) {
        }
        assertEquals(before, server.requests().size());
    }
}
