package app.base;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.widget.FrameLayout;

import androidx.fragment.app.FragmentActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import id.CongressInfo;

@RunWith(RobolectricTestRunner.class)
public class BaseFragmentTest {

    public static class HostActivity extends FragmentActivity implements CongressInfoProvider {
        static final CongressInfo INFO = new CongressInfo();

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            FrameLayout frame = new FrameLayout(this);
            frame.setId(1);
            setContentView(frame);
        }

        @Override
        public CongressInfo getCongressSettings() {
            return INFO;
        }
    }

    /** Checks whether to load where the app's fragments do: in onResume. */
    public static class ListFragment extends BaseFragment {
        boolean loadedOnResume;

        @Override
        public void onResume() {
            super.onResume();
            loadedOnResume = !shouldSkipLoading();
        }
    }

    @After
    public void resetFlag() {
        BaseFragment.dataChanged = false;
    }

    @Test
    public void fragmentsCarryTheHostsCongressAndKeptOnesSkipTheReload() {
        ActivityController<HostActivity> controller = Robolectric.buildActivity(HostActivity.class).setup();
        ListFragment kept = new ListFragment();
        kept.setRetainInstance(true);
        ListFragment plain = new ListFragment();
        controller.get().getSupportFragmentManager().beginTransaction()
                .add(1, kept, "kept").add(plain, "plain").commitNow();
        assertSame(HostActivity.INFO, kept.host);
        assertSame(HostActivity.INFO, kept.congressInfo);
        assertTrue(kept.loadedOnResume);

        controller.recreate();
        ListFragment again = (ListFragment) controller.get().getSupportFragmentManager().findFragmentByTag("kept");
        assertSame(kept, again);
        assertFalse(again.loadedOnResume);
        assertTrue(((ListFragment) controller.get().getSupportFragmentManager().findFragmentByTag("plain")).loadedOnResume);
        assertFalse(again.isDataLoaded());

        controller.pause().resume();
        assertTrue(again.loadedOnResume);
        BaseFragment.dataChanged = true;
        controller.recreate();
        assertTrue(again.loadedOnResume);
    }
}
