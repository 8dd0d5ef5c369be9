/*
 * Places a Holiday applies to: ALL, ISRAEL_ONLY or ABOARD_ONLY.
 */
package app.obnolix;

public enum LocationFilter {
	ALL,ISRAEL_ONLY,ABOARD_ONLY
}
