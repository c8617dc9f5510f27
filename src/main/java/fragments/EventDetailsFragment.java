/*
 * Shows one picked search result from the JSON string kept in the fragment's arguments.
 * newInstance stores that string with a local-times flag and a millisecond offset; onCreateView
 * parses it, chooses between the plain and the shifted UTC times, and fills the text views, hiding
 * any that have no text. The options menu parses the same JSON again to open notes for the item's
 * kind and id. Nothing is kept in fields, so every step reads from the arguments and survives
 * recreation.
 */
package fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import pl.bramevex.myconf.activities.NotesFragmentActivity;
import pl.bramevex.interspeech2022.R;

/**
 * A picked search result (a session or an event, as the JSON the result list made): title, time,
 * place, people and abstract. With local times chosen, the time is the UTC one shifted by the
 * device's offset, when the congress has UTC times.
 */
public class EventDetailsFragment extends Fragment {

    /**
     * "tz" is a millisecond offset, since shift adds it straight to Date.getTime().
     * setHasOptionsMenu(true) is what makes onCreateOptionsMenu run for this fragment.
     */
    public static EventDetailsFragment newInstance(String data, boolean localTimes, int congressKey, String talkId, int javaTimeZoneOffset) {
        EventDetailsFragment fragment = new EventDetailsFragment();
        Bundle args = new Bundle();
        args.putString("data", data);
        args.putBoolean("local", localTimes);
        args.putInt("key", congressKey);
        args.putString("talk_id", talkId);
        args.putInt("tz", javaTimeZoneOffset);
        fragment.setArguments(args);
        fragment.setHasOptionsMenu(true);
        return fragment;
    }

    private JsonObject item() {
        return JsonParser.parseString(getArguments().getString("data")).getAsJsonObject();
    }

    /**
     * Missing keys and JSON nulls both give null instead of reaching getAsString, so set() can
     * hide the matching view.
     */
    private static String text(JsonObject item, String name) {
        JsonElement e = item.get(name);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.event_details_fragment, container, false);
        JsonObject item = item();
        // Local times apply only when the item carries startUtc. SearchListFragment stores null
        // UTC times for events, so events always show their plain times.
        boolean local = getArguments().getBoolean("local") && text(item, "startUtc") != null;
        // Both branches give "yyyy-MM-dd HH:mm:ss" text, and the time line depends on that layout:
        // characters 0–16 of start are the date and minute, and 11–16 of end are its hour and
        // minute. A start ending in 09:00:00 with an end ending in 10:30:00 shows the start's
        // date, then "09:00 - 10:30".
        String start = local ? shift(text(item, "startUtc")) : text(item, "start");
        String end = local ? shift(text(item, "endUtc")) : text(item, "end");
        set(root, R.id.event_details_title, text(item, "title"));
        set(root, R.id.event_details_time, start == null ? null : start.substring(0, 16) + (end == null ? "" : " - " + end.substring(11, 16)));
        set(root, R.id.event_details_location, text(item, "location"));
        set(root, R.id.event_details_people, text(item, "people"));
        set(root, R.id.event_details_abstract, text(item, "abstract"));
        return root;
    }

    /**
     * Parses the text as UTC, adds the offset, and formats it again in UTC, so the result is the
     * wall-clock time at that offset. For example, 07:00:00 with tz 7200000 becomes 09:00:00 on
     * the same day. Null stays null, and text that cannot be parsed is returned unchanged.
     */
    private String shift(String utc) {
        if (utc == null)
            return null;
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            Date date = format.parse(utc);
            return format.format(new Date(date.getTime() + getArguments().getInt("tz")));
        } catch (ParseException e) {
            return utc;
        }
    }

    /**
     * A null or empty text sets the view to GONE, so fields with no data take no space in the
     * layout.
     */
    private static void set(View root, int id, String text) {
        TextView view = root.findViewById(id);
        view.setText(text);
        view.setVisibility(text != null && text.length() > 0 ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.event_menu, menu);
        MenuItem notes = menu.findItem(R.id.event_menu_notes);
        notes.setVisible(true);
        notes.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem menuItem) {
                JsonObject item = item();
                Intent intent = new Intent(getContext(), NotesFragmentActivity.class);
                intent.putExtra("type", text(item, "kind"));
                // "id" is read as an int here; SearchListFragment.data always writes it, together
                // with "kind".
                intent.putExtra("id", item.get("id").getAsInt());
                intent.putExtra("fromDrawer", false);
                startActivity(intent);
                return true;
            }
        });
    }
}
