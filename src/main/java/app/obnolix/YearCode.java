/*
 * Immutable pairing of a three-letter year code with its YearKind and its length in days. The
 * constructor sets all three, overriding the field defaults.
 */
package app.obnolix;

public class YearCode {
	private String code="";
	private int yearLength = 353;
	private YearKind kind = YearKind.SIMPLE_SIGN;

	public YearCode(String code, YearKind kind, int yearLength) {
		this.code = code;
		this.kind = kind;
		this.yearLength = yearLength;
	}

	public int getYearLength() {
		return yearLength;
	}

	public String getCode() {
		return code;
	}

	public YearKind getKind() {
		return kind;
	}
}
