/*
 * Holds a name, index and value. A default token has an empty name, index -1 and null value, and
 * the four-argument constructor discards its first argument.
 */
package app.obnolix;

public class Token {
	
	private String name;
	private int index;
	private Object value;

	public Token() {
		this.name = "";
		this.index = -1;
	}

	public Token(String ignored, String name, int index, Object value) {
		this.name = name;
		this.index = index;
		this.value = value;
	}

	public int getIndex() {
		return index;
	}

	public String getName() {
		return name;
	}

	public Object getValue() {
		return value;
	}
}
