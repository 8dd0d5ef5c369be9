/*
 * Pairs a display name and an integer code with a value of any type, and exposes all three through
 * read-only getters. The fields are package-private, so other classes in app.obnolix can still
 * change them directly.
 */
package app.obnolix;

public class LabeledValue {
	String name = "";
	int code = 0;
	Object value;

	public LabeledValue(String name, int code, Object value, int viewId) {
		this.name = name;
		this.code = code;
		this.value = value;
	}

	public Object getValue() {
		return this.value;
	}

	public String getName() {
		return this.name;
	}

	public int getCode() {
		return this.code;
	}
}
