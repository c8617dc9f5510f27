/*
 * A Gson model of a meeting with a nested partner's name and organisation. The constructor builds
 * an instance directly, while Gson fills the fields by their names. Begin and end stay unparsed
 * strings.
 */
package pl.bramevex.myconf.gson.model.b2match;

/**
 * A B2Match meeting (Gson model). Begin and end are ISO times such as "2022-09-19T10:30:00Z".
 */
public class Meeting {
    private int id;
    private String begin;
    private String end;
    private String table;
    private String location;
    private String type;
    private Partner partner;

    public Meeting(int id, String begin, String end, String table, String location, String type,
                   String partnerName, String partnerOrganisation) {
        this.id = id;
        this.begin = begin;
        this.end = end;
        this.table = table;
        this.location = location;
        this.type = type;
        // The constructor always creates a Partner, so getPartner is non-null for meetings built
        // here. A meeting Gson builds from JSON without a partner has a null one.
        this.partner = new Partner();
        // The outer class may write Partner's private fields because Java lets an enclosing class
        // reach a nested class's private members.
        this.partner.name = partnerName;
        this.partner.organisation = partnerOrganisation;
    }

    public static class Partner {
        private String name;
        private String organisation;

        public String getName() {
            return name;
        }

        public String getOrganisation() {
            return organisation;
        }
    }

    public int getId() {
        return id;
    }

    public String getBegin() {
        return begin;
    }

    public String getEnd() {
        return end;
    }

    public String getTable() {
        return table;
    }

    public String getLocation() {
        return location;
    }

    public String getType() {
        return type;
    }

    public Partner getPartner() {
        return partner;
    }
}
