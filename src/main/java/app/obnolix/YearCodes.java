/*
 * Fixed table of fourteen YearCode entries: seven simple years of 353 to 355 days and seven leap
 * years of 383 to 385 days, looked up by code.
 */
package app.obnolix;

public class YearCodes {
	private static final YearCode[] codes=new YearCode[] {
			//simple year codes
			new YearCode("בחג",YearKind.SIMPLE_SIGN,353),
			new YearCode("בשה",YearKind.SIMPLE_SIGN,355),
			new YearCode("גכה",YearKind.SIMPLE_SIGN,354),
			new YearCode("הכז",YearKind.SIMPLE_SIGN,354),
			new YearCode("השא",YearKind.SIMPLE_SIGN,355),
			new YearCode("זחא",YearKind.SIMPLE_SIGN,353),
			new YearCode("זשג",YearKind.SIMPLE_SIGN,355),
			//leap year codes
			new YearCode("בחה",YearKind.LEAP_SIGN,383),
			new YearCode("בשז",YearKind.LEAP_SIGN,385),
			new YearCode("גכז",YearKind.LEAP_SIGN,384),
			new YearCode("החא",YearKind.LEAP_SIGN,383),
			new YearCode("השג",YearKind.LEAP_SIGN,385),
			new YearCode("זחג",YearKind.LEAP_SIGN,383),
			new YearCode("זשה",YearKind.LEAP_SIGN,385)
	};
	/**
	 * Exact string match over the table in order. Returns null when no code matches, including for
	 * a null argument.
	 */
	public static YearCode findByCode(String code) {
		for(YearCode yc : codes) {
			if (yc.getCode().equals(code)) {
				return yc;
			}
		}
		return null;
	}
	/**
	 * Returns the table array itself, so writing into it changes what findByCode sees.
	 */
	public static YearCode[] getCodes() {
		return codes;
	}
}
