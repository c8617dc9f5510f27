package agenda;

import android.content.Context;
import android.content.Intent;

import app.base.MainDrawerActivity;
import base.BusProvider;
import events.StartMainAppEvent;
import id.CongressInfo;
import id.CongressPrefs;
import pl.bramevex.myconf.activities.AgendaSherlockFragmentActivity;

public class AgendaUtils {

    /**
     * Makes the congress the current one (stored, so "current_congress"/"congressId" names it) and
     * opens its agenda in a new task; the congress screens still open finish on StartMainAppEvent.
     * Call on the main thread (the event bus requires it).
     */
    public static void openCongressAgenda(CongressInfo congressInfo, Context context) {
        // Saved before the activity starts so the new screen reads this congress as current.
        CongressPrefs.saveCongressInfo(context, congressInfo);
        Intent intent = new Intent(context, AgendaSherlockFragmentActivity.class);
        intent.putExtra(MainDrawerActivity.congressKeyExtra, congressInfo.getCongressId());
        intent.putExtra(MainDrawerActivity.congressCustomKeyExtra, congressInfo.isDedicated());
        // Required because the context need not be an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
        // Posted after the start so the old congress screens finish once the agenda is on its way.
        BusProvider.getBus().post(new StartMainAppEvent());
    }
}
