package ec;

/** A partner of a congress (a row of congress_partner); info may hold web addresses. */
public class CongressPartner {

    private final String name;
    private final String info;

    public CongressPartner(String name, String info) {
        this.name = name;
        // info is kept as stored; any web addresses in it are not parsed here.
        this.info = info;
    }

    public String getName() {
        return name;
    }

    public String getInfo() {
        return info;
    }
}
