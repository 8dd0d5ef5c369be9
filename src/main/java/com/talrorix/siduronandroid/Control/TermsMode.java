/*
 * Two modes, NORMAL and NO_TERMS, with no fields or behavior of their own.
 */
package com.talrorix.siduronandroid.Control;

public enum TermsMode {

	NORMAL,
	NO_TERMS;

}
