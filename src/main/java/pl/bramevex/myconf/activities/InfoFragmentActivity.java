/*
 * Shows the congress info screen inside the drawer activity and also acts as a FragmentHost that
 * child fragments call to change what is shown. onCreate starts loader 1, which builds a
 * ContentLoader over the congress settings, and installs an InfoFragment under the "retained" tag
 * only if none is found. showFragment has two paths. When fragmentStacks is set, it keeps a
 * per-tab stack of UUID tags, detaching the current fragment and adding the new one, and the back
 * key pops that stack. Otherwise it does a plain replace with an optional transition and
 * back-stack name. Back with an empty fragment back stack closes an open drawer or leaves for the
 * agenda screen.
 */
package pl.bramevex.myconf.activities;

import android.app.LoaderManager;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.Loader;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.base.Logger;
import app.base.MainDrawerActivity;

import java.util.HashMap;
import java.util.Stack;
import java.util.UUID;

import agenda.InfoFragment;

import pc.ContentLoader;

import pl.bramevex.interspeech2022.R;

import navigation.FragmentHost;

public class InfoFragmentActivity extends
        MainDrawerActivity implements LoaderManager.LoaderCallbacks<Boolean>,
        FragmentHost {

    private HashMap<Object, Stack<String>> fragmentStacks;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.info_fragment_activity);

        super.setupDrawer(getString(R.string.main_app_tabs_view_button_info), R.drawable.info_toolbar_icon_merge);

        FragmentManager fm = getSupportFragmentManager();

        // initLoader with id 1 calls onCreateLoader only when no loader with that id exists yet,
        // so a recreated activity reconnects to the existing one; the Boolean it delivers is
        // ignored in onLoadFinished.
        getLoaderManager().initLoader(1, null, this);

        // This fragment is not marked retained, so after recreation findFragmentByTag returns the
        // instance the FragmentManager restored from saved state, and a new one is built only when
        // nothing was restored.
        InfoFragment retainedFragment = (InfoFragment) fm.findFragmentByTag("retained");

        if (retainedFragment == null) {

            retainedFragment = new InfoFragment();

            fm
                    .beginTransaction()
                    .replace(R.id.venue_other_fragment, retainedFragment, "retained")
                    .commit();

            // Forces the add to happen before onCreate returns instead of on a later main-loop
            // pass.
            fm.executePendingTransactions();
        }

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notifyOnUpdate = true;
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        super.onCreateOptionsMenu(menu);
        MenuInflater inflater = getMenuInflater();
        if (!getCongressSettings().isCustom()) {
            inflater.inflate(R.menu.main_app_menu, menu);
        } else {
            inflater.inflate(R.menu.custom_app_menu, menu);
        }
        return true;
    }

    @Override
    protected void onDestroy() {
        Logger.log(InfoFragmentActivity.class.getName(), ": onDestroy");
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {

        // Only back with an empty fragment back stack is handled here. Any other key, or back
        // while transactions remain, goes to super.onKeyDown.
        if (keyCode == KeyEvent.KEYCODE_BACK
                && getSupportFragmentManager().getBackStackEntryCount() == 0) {

            // An open drawer takes priority: it is closed and the event consumed before either the
            // tab stacks or the agenda switch are considered.
            if (drawerLayout != null) {
                // the drawer is queried even when the menu view is missing
                if (drawerLayout.isDrawerOpen(drawerMenu) & drawerMenu != null) {
                    drawerLayout.closeDrawer(drawerMenu);
                    return true;
                }
            }

            // The stack is picked by the tag of the selected action-bar tab, so each tab keeps its
            // own history and its bottom entry is never popped.
            if (fragmentStacks != null) {

                ActionBar.Tab tab = getSupportActionBar().getSelectedTab();

                Stack<String> fragmentStack = fragmentStacks.get(tab.getTag());

                // For example, with stack [a] (size 1), back leaves for the agenda. With [a, b],
                // back pops b, removes that fragment, and re-attaches a, which replaceFragment had
                // detached. Both cases return true.
                if (fragmentStack.size() < 2) {
                    Intent agendaSherlockFragmentActivityIntent = new Intent(getApplicationContext(), AgendaSherlockFragmentActivity.class);

                    agendaSherlockFragmentActivityIntent.putExtra(MainDrawerActivity.congressKeyExtra, getCongressSettings().getCongressKey());

                    agendaSherlockFragmentActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

                    startActivity(agendaSherlockFragmentActivityIntent);

                    finish();
                } else {
                    String tag = fragmentStack.pop();

                    FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();

                    Fragment fragmentToRemove = getSupportFragmentManager().findFragmentByTag(tag);

                    // The popped tag may match no fragment, in which case the transaction carries
                    // only the re-attach of the new top.
                    if (null != fragmentToRemove) {
                        fragmentTransaction.remove(fragmentToRemove);
                    }

                    attachTopFragment(fragmentStack, fragmentTransaction);

                    fragmentTransaction.commit();
                }

                return true;
            }

            // Without tab stacks, back always leaves for the agenda with the congress key and
            // consumes the event.
            Intent agendaSherlockFragmentActivityIntent = new Intent(getApplicationContext(), AgendaSherlockFragmentActivity.class);

            agendaSherlockFragmentActivityIntent.putExtra(MainDrawerActivity.congressKeyExtra, getCongressSettings().getCongressKey());

            agendaSherlockFragmentActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

            startActivity(agendaSherlockFragmentActivityIntent);

            finish();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {

        // The base handler runs first, but this method returns true for every item regardless of
        // its result.
        super.onOptionsItemSelected(menuItem);

        switch (menuItem.getItemId()) {
            case R.id.menuCongresses:
                Intent congressManagerIntent =
                        new Intent(
                                getApplicationContext(),
                                CongressManager.class);

                startActivity(congressManagerIntent);
                // notificationSent is set and all notifications are cancelled before finishing, so
                // back from the congress manager does not come here.
                notificationSent = true;
                notificationManager.cancelAll();
                finish();
                break;
            case R.id.menuAbout:
                Intent aboutViewIntent = new Intent(
                        getApplicationContext(),
                        AboutView.class);

                startActivity(aboutViewIntent);
                break;
            case R.id.menuCongressInfo:
                Intent congressDescriptionIntent = new Intent(
                        getApplicationContext(),
                        CongressDescriptionListView.class);

                congressDescriptionIntent
                        .putExtra(
                                MainDrawerActivity.congressKeyExtra,
                                getCongressSettings().getCongressKey());

                startActivity(congressDescriptionIntent);
                break;
            case R.id.menuCheckUpdate:
                Toast.makeText(getApplicationContext(), getString(R.string.update_checking_updates), Toast.LENGTH_SHORT).show();
                checkForUpdate();
                break;
            case R.id.menuSettings:
                Intent preferencesIntent = new Intent(
                        getApplicationContext(),
                        Preferences.class);

                preferencesIntent
                        .putExtra(
                                MainDrawerActivity.congressKeyExtra,
                                getCongressSettings().getCongressKey());

                startActivity(preferencesIntent);
                break;
            case R.id.menuRateApp:
                try {
                    // If no app can open the store URL, the ActivityNotFoundException is caught
                    // and only printed.
                    startActivity(new Intent("android.intent.action.VIEW",
                            Uri.parse(getString(R.string.google_play_store_c4me_url))));
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }

                break;
            case R.id.menuLicences:
                // The public fields of R.string are given to LibsBuilder, which reads library
                // details from those string resources.
                new com.mikepenz.aboutlibraries.LibsBuilder()
                        .withAboutIconShown(true)
                        .withAboutVersionShown(true)
                        .withActivityStyle(com.mikepenz.aboutlibraries.Libs.ActivityStyle.LIGHT_DARK_TOOLBAR)
                        .withFields(pl.bramevex.interspeech2022.R.string.class.getFields())
                        .start(this);

                break;
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // notifyOnUpdate is false from onPause until the next onResume sets it again.
        notifyOnUpdate = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        notifyOnUpdate = true;
    }

    @Override
    public void showFragment(final int viewId, final Fragment fragment, final Integer transition, final String backStack) {

        // viewId, transition and backStack apply only to the plain path. The stack path always
        // adds into R.id.venue_other_fragment and records no back-stack entry, leaving back
        // handling to the tag stacks in onKeyDown.
        if (fragmentStacks != null) {
            replaceFragment(fragment);
        } else {
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();

            fragmentTransaction.replace(viewId, fragment);

            if (transition != null) {
                fragmentTransaction.setTransition(transition);
            }

            if (backStack != null) {
                fragmentTransaction.addToBackStack(backStack);
            }

            fragmentTransaction.commit();

            // The plain path commits synchronously, while the stack path's commit runs on a later
            // pass.
            getSupportFragmentManager().executePendingTransactions();
        }

    }

    /**
     * Detach rather than remove keeps the current fragment registered under its tag, so
     * attachTopFragment can bring it back when back pops the new one. The selected tab's stack
     * must hold at least one tag, since Stack.peek throws EmptyStackException when empty.
     */
    private void replaceFragment(final Fragment fragment) {

        ActionBar.Tab tab =
                getSupportActionBar().getSelectedTab();

        Stack<String> fragmentStack = fragmentStacks.get(tab.getTag());

        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();

        Fragment currentFragment = getSupportFragmentManager().findFragmentByTag(fragmentStack.peek());

        if (currentFragment != null) {
            fragmentTransaction.detach(currentFragment);
        }

        addFragmentToStack(fragment, fragmentStack, fragmentTransaction);

        fragmentTransaction.commit();
    }

    private void addFragmentToStack(final Fragment fragment, final Stack<String> fragmentStack, final FragmentTransaction transaction) {
        // A random UUID gives each pushed fragment its own tag, so findFragmentByTag resolves a
        // single entry even when the same fragment class is shown twice. The add and the push must
        // stay paired so the stack matches the fragments in the container.
        String tag = UUID.randomUUID().toString();

        transaction.add(R.id.venue_other_fragment, fragment, tag);

        fragmentStack.push(tag);
    }

    private void attachTopFragment(final Stack<String> fragmentStack, final FragmentTransaction transaction) {
        // peek needs a non-empty stack. onKeyDown calls this only after popping from a stack of
        // two or more tags, so at least one remains. If no fragment has that tag, nothing is
        // attached.
        String tag = fragmentStack.peek();

        Fragment fragment = getSupportFragmentManager().findFragmentByTag(tag);

        if (fragment != null) {
            transaction.attach(fragment);
        }
    }

    /**
     * The loader's Boolean result is ignored here.
     */
    @Override
    public void onLoadFinished(final Loader<Boolean> loader, final Boolean aBoolean) {

    }

    @Override
    public Loader<Boolean> onCreateLoader(final int id, final Bundle bundle) {
        // id and bundle are unused; the single loader started with id 1 is a ContentLoader over
        // the current congress settings.
        return new ContentLoader(this, getCongressSettings());
    }

    @Override
    public void onLoaderReset(final Loader<Boolean> loader) {

    }

    @Override
    protected void onRestoreInstanceState(final Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    protected void onSaveInstanceState(final Bundle state) {
        super.onSaveInstanceState(state);
    }
}
