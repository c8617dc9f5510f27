package adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import pl.bramevex.interspeech2022.R;

/** The rows of a result list (sessions, events, people): a title and a line under it. */
public class EventListAdapter extends BaseAdapter {

    /** The host of a result list, told which session or event the user picked. */
    public interface OnEventSelectedListener {
        /**
         * @param data               the picked item as JSON (kind, id, title, times, location, abstract, people)
         * @param position           its row
         * @param talkId             its id
         * @param javaTimeZoneOffset the device's offset from UTC in ms
         */
        void onEventSelected(String data, int position, String talkId, int javaTimeZoneOffset);
    }

    /** One row: kind "session", "event" or "person", the item's id, texts and its JSON. */
    public static class Entry {
        /**
         * Sessions, events and people share this row type; kind tells which table id belongs to.
         */
        public final String kind;
        public final int id;
        public final String title;
        public final String subtitle;
        public final String data;

        public Entry(String kind, int id, String title, String subtitle, String data) {
            this.kind = kind;
            this.id = id;
            this.title = title;
            this.subtitle = subtitle;
            this.data = data;
        }
    }

    private final LayoutInflater inflater;
    private final List<Entry> entries = new ArrayList<Entry>();

    public EventListAdapter(Context context) {
        inflater = LayoutInflater.from(context);
    }

    /**
     * Copies into the adapter's own list, so later changes to newEntries don't reach the rows;
     * null just empties the list.
     */
    public void setEntries(List<Entry> newEntries) {
        entries.clear();
        if (newEntries != null)
            entries.addAll(newEntries);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return entries.size();
    }

    @Override
    public Entry getItem(int position) {
        // Throws IndexOutOfBoundsException outside 0..getCount()-1.
        return entries.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row's item id, widened from int.
        return entries.get(position).id;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        // Recycled rows are reused as they come. Every call sets the title, the subtitle and its
        // visibility, so no text from an earlier entry stays.
        if (view == null)
            view = inflater.inflate(R.layout.event_list_row, parent, false);
        Entry entry = entries.get(position);
        ((TextView) view.findViewById(R.id.event_list_row_title)).setText(entry.title);
        TextView subtitle = view.findViewById(R.id.event_list_row_subtitle);
        subtitle.setText(entry.subtitle);
        // A null or empty subtitle hides the line, so the row shows only its title with no blank
        // gap.
        subtitle.setVisibility(entry.subtitle != null && entry.subtitle.length() > 0 ? View.VISIBLE : View.GONE);
        return view;
    }
}
