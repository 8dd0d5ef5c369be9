/*
 * Fourteen kinds of mark; each constant's ordinal follows this declaration order.
 */
package app.obnolix;

public enum MarkType {
	NONE, MARK, DIRECT, NOTE, INLINE, PHEAD, LINEHEAD, HIDE, SUBTEXT, ADD, TIMES, TIMES_ACTIVE, TIMES_INACTIVE,
	CUSTOMPASUK
}
