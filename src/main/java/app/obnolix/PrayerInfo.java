package app.obnolix;

public class PrayerInfo {
    private String title;
    private String description;
    private int id;

    /**
     * The title comes from title2 and the description from base; title1 and description are not
     * stored.
     */
    public PrayerInfo(String title1, int id1, String title2, String base, String description)
    {
        id = id1;
        title = title2;
        this.description = base;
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
