/*
 * Enumerates four prayer book kinds, which PrayerList stores as its category.
 */
package app.obnolix;

public enum PrayerBookType {
    Tfila,
    TEHILIM,
    Additional,
    HUMASH
}
