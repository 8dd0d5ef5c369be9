package app.obnolix;

public class Label {
	private FilterMode text;
	private String category;
	public Label(FilterMode text, String category)
	{
		// Overwritten on the next line, so a null text stays null.
		this.text = FilterMode.none;
		this.text = text;
		this.category = category;
	}
	public String getText()
	{
		return this.category;
	}
	public FilterMode getCategory()
	{
		return this.text;
	}
}
