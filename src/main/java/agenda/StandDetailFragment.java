/*
 * Shows one exhibition stand loaded by id: its name with an optional prefix, description, persons,
 * contact and logo. onCreateView hides the content behind a progress bar and starts a thread. The
 * thread loads the stand under the congress database's read lock into a shared field, then posts
 * to a main-thread handler. The handler fills the views from that field and reveals the content,
 * using show to render HTML text and hide fields that are blank.
 */
package agenda;

import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import java.util.concurrent.locks.ReentrantReadWriteLock;

import app.base.BaseFragment;
import app.base.ImageLoader;
import database.DatabaseHelper;
import details.ContactInfo;
import locks.DatabaseLocks;
import people.PersonInfo;
import pl.bramevex.interspeech2022.R;
import stands.Stand;
import stands.StandLoader;

/**
 * One exhibition stand in full (name, description, persons, contact, logo), opened from the stands
 * list of the exhibition screen; Back returns to the list.
 */
public class StandDetailFragment extends BaseFragment {

    private static final String STAND_ID = "stand_id";
    private static final String GROUP_KEY = "group_key";

    private int standId;
    private Stand stand;
    private View content;
    private ProgressBar progressBar;
    private TextView nameView;
    private TextView descriptionView;
    private TextView personsView;
    private TextView contactView;
    private ImageView logoView;

    /** @param groupKey the key of the stand group the stand was picked from */
    public static StandDetailFragment newInstance(int standId, int groupKey) {
        StandDetailFragment fragment = new StandDetailFragment();
        Bundle args = new Bundle();
        args.putInt(STAND_ID, standId);
        args.putInt(GROUP_KEY, groupKey);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Read here, before the thread below starts, because the thread uses it to load the stand.
        standId = getArguments().getInt(STAND_ID);
        View view = inflater.inflate(R.layout.stand_detail_view, container, false);
        content = view.findViewById(R.id.stand_detail_content);
        progressBar = (ProgressBar) view.findViewById(R.id.stand_detail_progress);
        nameView = (TextView) view.findViewById(R.id.stand_detail_name);
        descriptionView = (TextView) view.findViewById(R.id.stand_detail_description);
        personsView = (TextView) view.findViewById(R.id.stand_detail_persons);
        contactView = (TextView) view.findViewById(R.id.stand_detail_contact);
        logoView = (ImageView) view.findViewById(R.id.stand_detail_logo);
        new Thread(loadRunnable).start();
        return view;
    }

    private final Runnable loadRunnable = new Runnable() {
        @Override
        public void run() {
            // If the fragment is already detached, nothing is loaded and no message is posted.
            FragmentActivity activity = getActivity();
            if (activity == null)
                return;
            String dbName = congressInfo.getEntry().getDatabaseName();
            // The read lock covers the stand query, keeping it from overlapping any holder of the
            // write lock for this database name.
            ReentrantReadWriteLock.ReadLock lock = DatabaseLocks.getLock(dbName).readLock();
            lock.lock();
            DatabaseHelper helper = DatabaseHelper.getInstance(activity, dbName);
            SQLiteDatabase db = helper.getDatabase();
            stand = StandLoader.load(standId, activity, db);
            helper.close();
            lock.unlock();
            // The stand field may be null. The handler reads it on the main thread once this
            // message arrives.
            handler.sendEmptyMessage(1);
        }
    };

    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // Drops the update when the fragment has lost its activity.
            if (getActivity() == null || nameView == null)
                return;
            // When no stand was loaded, the fields stay as inflated, but the progress bar is still
            // replaced by the content.
            if (stand != null) {
                // A non-empty prefix is joined to the name with a colon, so prefix A12 and name
                // Robotics give "A12: Robotics". A null name leaves just the prefix part.
                String prefix = stand.getPrefix() == null || stand.getPrefix().isEmpty() ? "" : stand.getPrefix() + ": ";
                nameView.setText(prefix + (stand.getName() == null ? "" : stand.getName()));
                show(descriptionView, stand.getDescription());
                StringBuilder persons = new StringBuilder();
                if (stand.getPersons() != null) {
                    // Person names are separated by a comma and a space. With no persons, the
                    // string stays empty and show hides the view.
                    for (PersonInfo person : stand.getPersons())
                        persons.append(persons.length() > 0 ? ", " : "").append(person.getFirstName()).append(' ')
                                .append(person.getLastName());
                }
                show(personsView, persons.toString());
                ContactInfo contact = stand.getContactInfo();
                // The contact lines are joined with HTML line breaks because show renders its text
                // through Html.fromHtml. A null contact hides the view.
                show(contactView, contact == null ? null : contact.getFirstName() + " " + contact.getLastName()
                        + "<br/>" + contact.getTitle() + "<br/>" + contact.getEmail() + "<br/>"
                        + contact.getPhone());
                // A null logo hides the image view.
                Drawable logo = ImageLoader.load(stand.getLogoId(), getActivity());
                logoView.setImageDrawable(logo);
                logoView.setVisibility(logo == null ? View.GONE : View.VISIBLE);
            }
            progressBar.setVisibility(View.GONE);
            content.setVisibility(View.VISIBLE);
        }
    };

    /**
     * Blank means null, empty or whitespace only. Blank text is cleared and its view hidden;
     * anything else is parsed as HTML and shown.
     */
    private static void show(TextView view, String html) {
        boolean blank = html == null || html.trim().isEmpty();
        view.setText(blank ? "" : Html.fromHtml(html));
        view.setVisibility(blank ? View.GONE : View.VISIBLE);
    }
}
