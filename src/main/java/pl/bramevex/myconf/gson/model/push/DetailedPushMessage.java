package pl.bramevex.myconf.gson.model.push;

/** A push message as the server's inbox list delivers it for one user. */
public class DetailedPushMessage extends BasePushMessage {
}
