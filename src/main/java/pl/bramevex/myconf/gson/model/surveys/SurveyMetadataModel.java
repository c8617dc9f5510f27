/*
 * Carries one survey entry across Android components as a Parcel and sorts entries by id.
 * writeToParcel writes id, active and notify_s in that order, the Parcel constructor reads them
 * back in the same order, and CREATOR calls that constructor to rebuild single entries and arrays.
 */
package pl.bramevex.myconf.gson.model.surveys;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One entry of a congress's survey config: the survey id, whether it is active and the day
 * (yyyy-MM-dd) from which its notification may be shown. Ordered by id only.
 */
public class SurveyMetadataModel implements Parcelable, Comparable<SurveyMetadataModel> {
    private int id;
    private int active;
    private String notify_s;

    public SurveyMetadataModel() {
    }

    public SurveyMetadataModel(int id) {
        this.id = id;
    }

    /**
     * Must read in exactly the order writeToParcel writes; a field added to one side and not the
     * other shifts every later read.
     */
    protected SurveyMetadataModel(Parcel in) {
        id = in.readInt();
        active = in.readInt();
        notify_s = in.readString();
    }

    public int getId() {
        return id;
    }

    public int getActive() {
        return active;
    }

    public String getNotify_s() {
        return notify_s;
    }

    @Override
    public int compareTo(SurveyMetadataModel other) {
        // Equal ids compare as 0 even when active or notify_s differ.
        return Integer.compare(id, other.id);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeInt(active);
        dest.writeString(notify_s);
    }

    public static final Creator<SurveyMetadataModel> CREATOR = new Creator<SurveyMetadataModel>() {
        @Override
        public SurveyMetadataModel createFromParcel(Parcel in) {
            return new SurveyMetadataModel(in);
        }

        @Override
        public SurveyMetadataModel[] newArray(int size) {
            return new SurveyMetadataModel[size];
        }
    };
}
