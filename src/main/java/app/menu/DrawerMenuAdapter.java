/*
 * Feeds a ListView the drawer rows: the adapter counts one extra row for the header, so a position
 * p above 0 maps to items index p - 1. Header and item rows are two view types, so the list hands
 * getView only recycled views of the matching layout, and getView fills either kind from the
 * sender or the item.
 */
package app.menu;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import pl.bramevex.interspeech2022.R;

/**
 * The drawer list: row 0 is the header with the congress organiser (avatar and name), the other
 * rows are the menu items in their order.
 */
public class DrawerMenuAdapter extends BaseAdapter {
    private final LayoutInflater inflater;
    private final ArrayList<DrawerMenuItem> items;
    private final SenderInfo sender;
    private final Context context;

    public DrawerMenuAdapter(LayoutInflater inflater, ArrayList<DrawerMenuItem> items, SenderInfo sender, Context context) {
        this.inflater = inflater;
        this.items = items;
        this.sender = sender;
        this.context = context;
    }

    @Override
    public int getCount() {
        // One more than the items, for the header; with an empty items list the drawer still shows
        // the header alone.
        return items.size() + 1;
    }

    @Override
    public Object getItem(int position) {
        // Position 0 yields the sender, which can be null; every other position shifts down by
        // one, e.g. position 3 gives items.get(2).
        return position == 0 ? sender : items.get(position - 1);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // Type 0 is the header and 1 any menu item; getViewTypeCount must stay 2 to match, or a
        // recycled header view could be handed in for an item row.
        return position == 0 ? 0 : 1;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        if (position == 0) {
            if (view == null)
                view = inflater.inflate(R.layout.drawer_menu_header, parent, false);
            ImageView avatar = (ImageView) view.findViewById(R.id.drawer_header_avatar);
            TextView name = (TextView) view.findViewById(R.id.drawer_header_name);
            // A missing sender or avatar falls back to the bundled drawable, and a missing name to
            // the app's name.
            if (sender != null && sender.getAvatar() != null)
                avatar.setImageDrawable(sender.getAvatar());
            else
                avatar.setImageResource(R.drawable.c4me_512);
            name.setText(sender != null && sender.getScreenName() != null
                    ? sender.getScreenName() : context.getString(R.string.app_name));
            return view;
        }
        if (view == null)
            view = inflater.inflate(R.layout.drawer_menu_item, parent, false);
        DrawerMenuItem item = items.get(position - 1);
        ((ImageView) view.findViewById(R.id.drawer_item_icon)).setImageResource(item.getIcon());
        ((TextView) view.findViewById(R.id.drawer_item_title)).setText(item.getTitle());
        return view;
    }
}
