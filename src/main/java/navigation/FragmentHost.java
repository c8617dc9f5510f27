package navigation;

import androidx.fragment.app.Fragment;

/**
 * An activity that shows fragments on behalf of the fragments it hosts: detail screens ask their
 * host to put the next fragment into one of its containers.
 */
public interface FragmentHost {

    /**
     * Shows the fragment in the container with the given view id.
     *
     * @param containerId   id of the container view the fragment goes into
     * @param fragment      the fragment to show
     * @param transition    a FragmentTransaction transition, or null/0 for none
     * @param backStackName name of the back-stack entry, or null
     */
    void showFragment(int containerId, Fragment fragment, Integer transition, String backStackName);
}
