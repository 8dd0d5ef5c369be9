/*
 * Enumerates three display themes: LIGHT, ORANGE_SHADOWS and DARK.
 */
package app.obnolix;

public enum Theme {
    LIGHT,
    ORANGE_SHADOWS,
    DARK
}
