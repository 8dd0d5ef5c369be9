/*
 * Three theme choices; their ordinals follow declaration order, with LIGHT as 0.
 */
package app.obnolix;

public enum ThemeMode {
	LIGHT, NO_BLUE, DARK
}
