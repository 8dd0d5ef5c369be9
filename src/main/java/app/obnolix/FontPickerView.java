/*
 * A spinner that lists eleven fonts, shows the one saved under a preference key and saves a new
 * choice when the user picks one. The constructor only sets the layout and opens the
 * SettingsStore. setup must be called next with the activity and key, because it loads each
 * typeface through FontLoader, fills the adapter and attaches the selection listener. Fonts are
 * matched and stored by their FontType display text, and FontResolver turns that text back into a
 * FontHolder. Each selection is written to prefs and then passed to listener, if one is set.
 */
package app.obnolix;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.talrorix.siduronandroid.R;

import app.font.select.FontResolver;

import java.util.ArrayList;
import java.util.List;

public class FontPickerView extends android.support.v7.widget.AppCompatSpinner {
	/**
	 * Built in setup in the same order as the adapter, so a spinner position indexes it directly.
	 */
	List<FontHolder> fontItems;
	String key = "";
	private Typeface selectedFont = null;
	Spinner sp;
	SettingsStore prefs;

	Activity activity;
	public interface FontChangeListener {
		void onFontChanged(Typeface newFont);
	}
	public FontChangeListener listener;

    ArrayAdapter<FontHolder> adapter;

	Typeface frankFont,stamFont,stamSfardFont,shifraFont,shmuelFont,shofarFont,trashimFont,alefFont,wonderlandFont,
			avigailFont,dragonFont;

    public FontPickerView(Context context) {
        super(context);
		setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.WRAP_CONTENT));
		if (context instanceof android.support.v7.app.AppCompatActivity) {
			activity = (android.support.v7.app.AppCompatActivity)context;
		}

		this.prefs = new SettingsStore(context);
    }
	/**
	 * Needs setup to have built the adapter first. It resolves the text saved under key, finds the
	 * adapter item whose display text is the same and selects it; pos stays -1 when no item
	 * matches. selectedFont comes from the resolved FontHolder, not from the matched item.
	 */
	protected void selectCurrentFont() {
		FontHolder h = FontResolver.pickFont(activity, prefs.getString(key));

		int pos = -1;
		for(int i= 0; i < adapter.getCount(); i++) {
			FontHolder aFont = adapter.getItem(i);
			if (aFont.getText().equals(h.getText())) {
				pos = i;
				break;
			}
		}

		sp.setSelection(pos);
		selectedFont = h.getTypeface();
	}
	public Typeface getSelectedFont() {
		return selectedFont;
	}

	public void setup(Activity act, String key) {
		this.activity = act;
		this.key = key;
		sp=this;
		if (sp != null) {
			fontItems = new ArrayList<FontHolder>();

			FontLoader fontLoader = new FontLoader(activity);
			stamFont = fontLoader.loadFont(FontType.STAM_FONT);
			stamSfardFont = fontLoader.loadFont(FontType.STAM_SFARD);
			shifraFont = fontLoader.loadFont(FontType.SHIFRA_FONT);
			shmuelFont = fontLoader.loadFont(FontType.SHMUEL_FONT);
			shofarFont = fontLoader.loadFont(FontType.SHOFAR_FONT);
			trashimFont=fontLoader.loadFont(FontType.TRASHIM_FONT);
			alefFont=fontLoader.loadFont(FontType.ALEF_FONT);
			wonderlandFont = fontLoader.loadFont(FontType.WONDERLAND_FONT);
			avigailFont = fontLoader.loadFont(FontType.AVIGAIL_FONT);
			frankFont = fontLoader.loadFont(FontType.FRANK_FONT);
			dragonFont= fontLoader.loadFont(FontType.DRAGON_FONT);

			fontItems.add(new FontHolder(stamFont, FontType.STAM_FONT.toString()));
			fontItems.add(new FontHolder(stamSfardFont, FontType.STAM_SFARD.toString()));
			fontItems.add(new FontHolder(shifraFont, FontType.SHIFRA_FONT.toString()));
			fontItems.add(new FontHolder(shmuelFont, FontType.SHMUEL_FONT.toString()));
			fontItems.add(new FontHolder(shofarFont, FontType.SHOFAR_FONT.toString()));
			fontItems.add(new FontHolder(trashimFont, FontType.TRASHIM_FONT.toString()));
			fontItems.add(new FontHolder(alefFont, FontType.ALEF_FONT.toString()));
			fontItems.add(new FontHolder(wonderlandFont, FontType.WONDERLAND_FONT.toString()));
			fontItems.add(new FontHolder(avigailFont, FontType.AVIGAIL_FONT.toString()));
			fontItems.add(new FontHolder(frankFont, FontType.FRANK_FONT.toString()));
			fontItems.add(new FontHolder(dragonFont, FontType.DRAGON_FONT.toString()));

			// The same font_display layout serves both the closed spinner and its drop-down rows.
			adapter = new ArrayAdapter<FontHolder>(activity, R.layout.font_display, fontItems);
			adapter.setDropDownViewResource(R.layout.font_display);
			selectCurrentFont();

			sp.setAdapter(adapter);
			sp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					// Stores the item's display text and then reads it back through FontResolver,
					// so selectedFont and the listener get whatever typeface the resolver maps
					// that text to.
					String value = fontItems.get(position).getText();
					prefs.putString(key, value);
					selectedFont = FontResolver.pickFont(activity, prefs.getString(key)).getTypeface();
					if (listener != null) {
						listener.onFontChanged(selectedFont);
					}
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {
				}

			});
			// Runs again now that the adapter and listener are attached, so the stored font is
			// selected in the filled spinner.
			selectCurrentFont();
		}
	}
}
