package app.obnolix;

/**
 * PrayerList is Serializable and enums serialize by name, so renaming breaks stored lists.
 */
public enum Nusach {
    TEIMAN, // תימן
    ASHKENAZ, // אשכנז
    SFARD, // ספרד
    EDOT, // עדות מזרח
    ADDITIONAL,
    TEHILIM,
    HUMASH, // חומש
    NONE
}
