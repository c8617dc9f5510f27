package pl.bramevex.myconf.gson.model.surveys;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * An external survey of a congress: a title, the address of its form and the day (yyyy-MM-dd)
 * from which the user may be notified. {@code notified} is kept on the device only.
 */
public class Survey implements Parcelable {
    private int id;
    private String title;
    private String url;
    private String notify_s;
    private boolean notified;

    protected Survey(Parcel in) {
        id = in.readInt();
        title = in.readString();
        url = in.readString();
        notify_s = in.readString();
        // Must read fields in exactly the order writeToParcel writes them.
        notified = in.readByte() != 0;
    }

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }

    public String getNotify_s() {
        return notify_s;
    }

    public boolean isNotified() {
        return notified;
    }

    public void setNotified(boolean notified) {
        this.notified = notified;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(title);
        dest.writeString(url);
        dest.writeString(notify_s);
        // Written as 1 or 0. The reader treats any non-zero byte as true.
        dest.writeByte((byte) (notified ? 1 : 0));
    }

    /**
     * The framework finds this field by the name CREATOR to rebuild parcelled surveys.
     */
    public static final Creator<Survey> CREATOR = new Creator<Survey>() {
        @Override
        public Survey createFromParcel(Parcel in) {
            return new Survey(in);
        }

        @Override
        public Survey[] newArray(int size) {
            return new Survey[size];
        }
    };
}
