package app.exhibition;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

import java.util.UUID;

import id.CongressPrefs;
import network.NetworkUtils;
import pl.bramevex.interspeech2022.R;

/**
 * Asks for the nickname shown in chats before the first chat opens. The nickname is stored with
 * a chat key made for this installation; then the activity (a ChatListener) opens the chat.
 */
public class ChatNicknameDialog extends DialogFragment {

    /** Opens the chat of an item (e.g. type "session" and its id) in a congress. */
    public interface ChatListener {
        /**
         * key is the congress key, and type with id names the chatted item.
         */
        void openChat(String nick, int key, String type, int id);
    }

    /**
     * What a ChatListener does: opens the item's chat page on the congress server (the configured
     * one, else the first of the fixed servers) in the browser.
     */
    public static void open(Context context, String nick, int key, String type, int id) {
        // A null server setting falls back to the first entry of master_servers.
        String base = NetworkUtils.getServerBase(context);
        if (base == null)
            base = context.getResources().getStringArray(R.array.master_servers)[0];
        // The nickname is URL-encoded, so spaces, '&' or '#' in it cannot break the query string.
        NetworkUtils.openUrl(context, base + "/chat/" + key + "/" + type + "/" + id + "?nick=" + Uri.encode(nick));
    }

    public static ChatNicknameDialog newInstance(int key, String type, int id) {
        ChatNicknameDialog dialog = new ChatNicknameDialog();
        Bundle args = new Bundle();
        // The values go in arguments, not fields, so they survive the dialog being recreated.
        args.putInt("key", key);
        args.putString("type", type);
        args.putInt("id", id);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final EditText nickname = new EditText(getActivity());
        nickname.setId(R.id.chat_nickname_edit);
        nickname.setSingleLine(true);
        nickname.setHint(R.string.chat_nickname_hint);
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.chat_nickname_title)
                .setView(nickname)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int which) {
                        // Surrounding whitespace is dropped before the emptiness check.
                        String nick = nickname.getText().toString().trim();
                        // A blank nickname closes the dialog without storing or opening anything.
                        if (nick.isEmpty())
                            return;
                        String chatKey = CongressPrefs.getChatKey(CongressPrefs.getPreferences(getActivity()));
                        // An existing chat key is reused. A new random key is made only when none
                        // is stored yet.
                        CongressPrefs.setNickname(getActivity(), nick, chatKey != null ? chatKey : UUID.randomUUID().toString());
                        // Without a ChatListener host the nickname is still stored, but no chat
                        // opens.
                        if (getActivity() instanceof ChatListener)
                            ((ChatListener) getActivity()).openChat(nick, getArguments().getInt("key"),
                                    getArguments().getString("type"), getArguments().getInt("id"));
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }
}
