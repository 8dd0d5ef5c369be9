/*
 * Serializable list of Prayer items with a code, title, subtitle, nusach, category and a usage
 * offset that onOpened raises by one. addItem filters each item and then re-sorts the whole list
 * by Prayer's natural order, so the items stay sorted after every add.
 */
package app.obnolix;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PrayerList implements Serializable
{
    private int offset;
    private String code;
    private String title;
    private String subtitle;
    private Nusach nusach;

    private PrayerBookType category;
    private List<Prayer> items;

    /**
     * Copies fields by reference, so the copy shares the same items list and an add through either
     * one shows up in both.
     */
    public PrayerList(PrayerList l)
    {
        code = l.code;
        title = l.getTitle();
        subtitle = l.subtitle;

        items = l.getItems();
        category = l.getCategory();
        offset = l.getOffset();

        nusach = l.getNusach();
    }

    /**
     * Starts with an empty item list and offset 0; category stays null until setCategory is
     * called.
     */
    public PrayerList(String title, String code, String subtitle, Nusach nusach)
    {
        this.code = code;
        this.title = title;
        this.subtitle = subtitle;
        items = new ArrayList<Prayer>();
        offset = 0;
        this.nusach = nusach;
    }

    public void addItem(Prayer item)
    {
        // Rejects null items and items whose description or title is empty; a null title or
        // description still passes. The sort below runs on every call, whether or not the item was
        // added.
        if (item != null && !"".equals(item.description) && !"".equals(item.title))
            items.add(item);
            sortItems();
    }

    public void addItems(List<Prayer> items)
    {
        for (Prayer p : items)
            addItem(p);
    }

    public String getCode()
    {
        return code;
    }

    public int getOffset()
    {
        return offset;
    }

    public String getSubtitle()
    {
        return subtitle;
    }

    public String getTitle()
    {
        return title;
    }

    public Nusach getNusach()
    {
        return nusach;
    }

    public PrayerBookType getCategory()
    {
        return category;
    }

    public List<Prayer> getItems()
    {
        return items;
    }

    public void setOffset(int offset)
    {
        // Negative offsets are clamped, so setOffset(-3) stores 0.
        if (offset < 0) offset = 0;
        this.offset = offset;
    }

    public void setCategory(PrayerBookType category)
    {
        this.category = category;
    }

    public void sortItems()
    {
        Collections.sort(items);
    }

    /** Counts one more use of this list, as its usage offset. */
    public void onOpened()
    {
        offset++;
    }
}
