/*
 * Pairs a text with the FilterMode category it belongs to; both are fixed at construction.
 */
package app.obnolix;

public class Label {
	private FilterMode category;
	private String text;
	public Label(FilterMode category, String text)
	{
		this.category = category;
		this.text = text;
	}
	public String getText()
	{
		return this.text;
	}
	public FilterMode getCategory()
	{
		return this.category;
	}
}
