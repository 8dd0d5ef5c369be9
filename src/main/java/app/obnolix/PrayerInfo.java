/*
 * Read-only record of a prayer's id, title and description, each set once by the constructor.
 */
package app.obnolix;

public class PrayerInfo {
    private String title;
    private String description;
    /**
     * No setters exist, so all three values stay as constructed.
     */
    private int id;

    /**
     * The first title and the header are not stored.
     */
    public PrayerInfo(String firstTitle, int id, String title, String description, String header)
    {
        this.id = id;
        this.title = title;
        this.description = description;
    }

    public int getId()
    {
        return id;
    }

    public String getDescription()
    {
        return description;
    }

    public String getTitle()
    {
        return title;
    }

}
