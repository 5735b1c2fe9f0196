/*
 * Plain holder for one calendar's identity and display data: an int id, the owning account's name
 * and type, the calendar's internal and display names, and its color as an int. Values are only
 * stored and returned; nothing is validated or derived.
 */
package tf.charles.droid.alarme.data;

public class Calendrier {
    private String accountName;
    private String accountType;
    /**
     * Kept as a plain int with no conversion in either direction.
     */
    private int calendarColor;
    private String calendarDisplayName;
    private String calendarName;
    private int id;

    /**
     * Leaves the strings null and id and color at 0 until setters fill them.
     */
    public Calendrier() {
    }

    /**
     * Argument order differs from field order: account type comes before account name.
     */
    public Calendrier(int id, String accountType, String accountName, String calendarName, String calendarDisplayName, int calendarColor) {
        this.id = id;
        this.accountType = accountType;
        this.accountName = accountName;
        this.calendarName = calendarName;
        this.calendarDisplayName = calendarDisplayName;
        this.calendarColor = calendarColor;
    }

    public String getAccountName() {
        return this.accountName;
    }

    public String getAccountType() {
        return this.accountType;
    }

    public int getCalendarColor() {
        return this.calendarColor;
    }

    public String getCalendarDisplayName() {
        return this.calendarDisplayName;
    }

    public String getCalendarName() {
        return this.calendarName;
    }

    public int getId() {
        return this.id;
    }

    public void setAccountName(String accountName) {
        this.accountName = accountName;
    }

    public void setAccountType(String accountType) {
        this.accountType = accountType;
    }

    public void setCalendarColor(int calendarColor) {
        this.calendarColor = calendarColor;
    }

    public void setCalendarDisplayName(String calendarDisplayName) {
        this.calendarDisplayName = calendarDisplayName;
    }

    public void setCalendarName(String calendarName) {
        this.calendarName = calendarName;
    }

    public void setId(int id) {
        this.id = id;
    }
}
