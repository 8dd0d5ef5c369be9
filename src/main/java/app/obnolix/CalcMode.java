/*
 * Lists two calculation modes, AUTO and CUSTOM, as plain constants without fields or methods.
 */
package app.obnolix;

public enum CalcMode {
    AUTO,
    CUSTOM
}
