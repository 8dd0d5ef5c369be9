/*
 * Limits a Holiday to ALL years, SIMPLE_ONLY or LEAP_ONLY.
 */
package app.obnolix;

public enum YearFilter {
	ALL,SIMPLE_ONLY,LEAP_ONLY
}
