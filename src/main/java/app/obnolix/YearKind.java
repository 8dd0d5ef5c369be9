/*
 * Whether a YearCode is a SIMPLE_SIGN or LEAP_SIGN year.
 */
package app.obnolix;

public enum YearKind {
	SIMPLE_SIGN, LEAP_SIGN;
}
