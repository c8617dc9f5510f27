package model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One list of congresses a CongressListFragment shows: its label, and where the congresses come
 * from, either a path of the congress server's lists or, when offline, the congresses downloaded
 * to the device (path null).
 */
public class CongressFilter implements Parcelable {

    private final String label;
    private final boolean offline;
    private final String path;

    public CongressFilter(String label, boolean offline, String path) {
        this.label = label;
        this.offline = offline;
        this.path = path;
    }

    /**
     * Reads the fields in the order writeToParcel writes them, so change both together.
     */
    protected CongressFilter(Parcel in) {
        label = in.readString();
        offline = in.readByte() != 0;
        // Path is null for offline lists; writeString and readString carry null through.
        path = in.readString();
    }

    public String getLabel() {
        return label;
    }

    public boolean isOffline() {
        return offline;
    }

    public String getPath() {
        return path;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(label);
        // The flag goes as one byte, 1 or 0, and is read back as "not 0".
        dest.writeByte((byte) (offline ? 1 : 0));
        dest.writeString(path);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<CongressFilter> CREATOR = new Creator<CongressFilter>() {
        @Override
        public CongressFilter createFromParcel(Parcel in) {
            return new CongressFilter(in);
        }

        @Override
        public CongressFilter[] newArray(int size) {
            return new CongressFilter[size];
        }
    };
}
