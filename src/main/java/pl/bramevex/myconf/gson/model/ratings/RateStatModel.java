package pl.bramevex.myconf.gson.model.ratings;

/** The rating statistics of a rated item as the server returns them: number of votes and average. */
public class RateStatModel {

    /**
     * These field names are the server's JSON keys. Gson needs them unchanged.
     */
    private int nov;
    private double avg;

    public RateStatModel(int nov, double avg) {
        this.nov = nov;
        this.avg = avg;
    }

    public int getNov() {
        return nov;
    }

    public double getAvg() {
        return avg;
    }
}
