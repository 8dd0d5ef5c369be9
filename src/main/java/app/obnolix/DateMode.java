/*
 * Enumerates three date modes: DEFAULT, OMER and FIXED_DATE, in that ordinal order.
 */
package app.obnolix;

public enum DateMode {
    DEFAULT,
    OMER,
    FIXED_DATE;
}
