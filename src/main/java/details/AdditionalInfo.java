package details;

/** Up to three lines of additional information about a stand; a missing line is "". */
public class AdditionalInfo {

    private final String firstLine;
    private final String secondLine;
    private final String thirdLine;

    public AdditionalInfo(String firstLine, String secondLine, String thirdLine) {
        // Nulls become "", so the getters never return null and callers can show the lines as they
        // are.
        this.firstLine = firstLine == null ? "" : firstLine;
        this.secondLine = secondLine == null ? "" : secondLine;
        this.thirdLine = thirdLine == null ? "" : thirdLine;
    }

    public String getFirstLine() {
        return firstLine;
    }

    public String getSecondLine() {
        return secondLine;
    }

    public String getThirdLine() {
        return thirdLine;
    }
}
