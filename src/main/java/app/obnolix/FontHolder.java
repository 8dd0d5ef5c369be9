/*
 * Keeps a typeface together with a display text. As an Observable, it flags a change and notifies
 * observers each time update replaces the pair; toString returns the text.
 */
package app.obnolix;

import android.graphics.Typeface;

import java.util.Observable;

/**
 * Holds a typeface with its description and notifies observers whenever they are set.
 */
public class FontHolder extends Observable
{
    Typeface typeface;
    String text = "";

    /**
     * Uses the typeface's own toString as the text, so a null typeface throws here; the
     * notification reaches no one, because a new Observable has no observers yet.
     */
    public FontHolder(Typeface typeface)
    {
        this.typeface = typeface;
        text = typeface.toString();
        setChanged();
        notifyObservers();
    }

    public FontHolder(Typeface typeface, String desc)
    {
        this.typeface = typeface;
        text = desc;
        setChanged();
        notifyObservers();
    }

    public String getText()
    {
        return text;
    }

    public Typeface getTypeface()
    {
        return typeface;
    }

    public void update(Typeface typeface, String desc)
    {
        this.typeface = typeface;
        text = desc;
        setChanged();
        notifyObservers();
    }

    @Override
    public String toString()
    {
        return  text;
    }
}
