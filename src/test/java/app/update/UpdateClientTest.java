/*
 * Checks that the update client of an installed congress refuses to start anything while the
 * device is offline. The congress is installed while online, and the server's request count is
 * taken. The active network is then removed, and each of the client's four entry points must throw
 * its own exception type. Every callback fails the test if it is called, and the final count must
 * equal the first one.
 */
package app.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import org.robolectric.RuntimeEnvironment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import fc.CongressEntry;
import pl.bramevex.interspeech2022.R;
import stub.StubServer;
import stub.StubSupport;
import update.ServerException;
import update.UpdateException;

/** The update client of the current congress's database, offline: it refuses before any request. */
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
        // The client gets its server list from the `delta3_servers` resource array.
        return new UpdateClient(congress, context.getResources().getStringArray(R.array.delta3_servers));
    }

    @Test
    public void withoutNetworkNothingStarts() throws Exception {
        CongressEntry congress = StubSupport.install(context, server, "interspeech2022");
        // The count is taken after the install, because the install itself makes requests.
        int before = server.requests().size();
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network is how Robolectric presents a device with no connection.
        shadowOf(cm).setActiveNetworkInfo(null);
        UpdateClient client = client(congress);
        try {
            // The call must throw; the `fail` right after it catches a return without an
            // exception, and the callback catches a result delivered anyway.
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
        // An unchanged count shows that none of the four calls reached the server.
        assertEquals(before, server.requests().size());
    }
}
