/*
 * Lists three reading types as plain constants without fields or methods.
 */
package app.obnolix;

public enum ReadingType {
	NORMAL_TYPE,
	EXPANDER_TYPE,
	DIRECT_TYPE
}
