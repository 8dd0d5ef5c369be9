/*
 * Settings page where the user picks the prayer text font, the prayer font size, the text margin
 * width and the button font, and sees a sample prayer that updates as they change. onResume builds
 * every control once per inflated view: it creates the SettingsStore, loads the typefaces through
 * FontLoader, fills the spinner, wires the two seek bars and adds a PrayerView sample to its
 * container. Each control's listener writes its own preference key and then calls refreshExample,
 * which reloads the sample only once it exists and has loaded. The host activity must implement
 * FragmentInteractionListener or attaching fails.
 */
package com.talrorix.siduronandroid.Control;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import app.obnolix.FontHolder;
import app.obnolix.FontLoader;
import app.obnolix.FontPickerView;
import app.obnolix.FontType;
import app.obnolix.Nusach;
import app.obnolix.Prayer;
import app.obnolix.PrayerList;
import app.obnolix.SettingsStore;

import com.talrorix.siduronandroid.R;

import java.util.ArrayList;
import java.util.List;

public class PrayerFontFragment extends android.support.v4.app.Fragment implements PrayerView.LoadCallback {

    // Interface Listeners
    public interface FragmentInteractionListener {

    }

    /**
     * Host context, kept only after onAttach has checked that it implements
     * FragmentInteractionListener.
     */
    Context context;
    SettingsStore prefs;
    PrayerView exampleView;
    LinearLayout exampleContainer;

    public PrayerFontFragment() {
        // Required empty public constructor
    }

    Spinner fontSpinner;
    List<FontHolder> fonts;
    ArrayAdapter<FontHolder> fontAdapter;

    /**
     * Typefaces loaded once in setupFontSpinner; selectCurrentFont reuses them, so they are null
     * until the spinner is set up.
     */
    Typeface stamFont;
    Typeface stamSfardFont;
    Typeface shifraFont;
    Typeface shmuelFont;
    Typeface alefFont;
    Typeface shofarFont;
    Typeface frankFont;
    Typeface trashimFont;
    Typeface wonderlandFont;
    Typeface avigailFont;
    SeekBar fontSizeBar;
    TextView fontSizeResult;
    SeekBar marginBar;
    TextView marginResult;

    /**
     * Fixed sample prayer and list that setupExample hands to the PrayerView.
     */
    Prayer examplePrayer = new Prayer("דוגמה", "Example", 0, "", "");
    PrayerList examplePrayerList = new PrayerList("דוגמה", "Example", "Example", Nusach.NONE);
    /**
     * Set at the end of onResume so the views below are built and added only once per page view, even when
     * onResume runs again.
     */
    boolean initialized=false;

    /**
     * Creates the PrayerView only when none exists, adds it to exampleContainer and loads the
     * sample into it. Any failure is shown as a long toast with the exception's message instead of
     * being thrown, so exampleContainer must already be looked up.
     */
    private void setupExample() {
        try {
            if (exampleView == null)
            {
                exampleView = new PrayerView(getActivity(), null, R.style.settingsLinearLayout, false);
                exampleContainer.addView(exampleView);
            }
            exampleView.loadPrayer(examplePrayerList, examplePrayer, false);
        } catch (Exception e) {
            Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
            e.printStackTrace();
        }
    }

    /**
     * Reloads only a sample that exists and reports itself loaded. Listeners that fire during
     * setup, before setupExample runs, therefore do nothing here.
     */
    private void refreshExample(){
        // Refresh the Example
        if (exampleView != null && exampleView.getIsLoaded()) {
            exampleView.reloadPrayer();
        }
    }

    /**
     * Maps the stored "PrayerFont" value to a FontHolder, falling back to the alef font for any
     * unknown value. It then searches the adapter for an entry with the same text and selects that
     * index.
     */
    private void selectCurrentFont()
    {
        FontHolder font = null;
        String storedFont = prefs.getString("PrayerFont");
        switch (storedFont)
        {
            case "סת\"ם":
                font = new FontHolder(stamFont, FontType.STAM_FONT.toString());
                break;
            case "סת\"ם ספרד":
                font = new FontHolder(stamSfardFont, FontType.STAM_SFARD.toString());
                break;
            case "שפרה":
                font = new FontHolder(shifraFont, FontType.SHIFRA_FONT.toString());
                break;
            case "שמואל":
                font = new FontHolder(shmuelFont, FontType.SHMUEL_FONT.toString());
                break;
            case "שופר":
                font = new FontHolder(shofarFont, FontType.SHOFAR_FONT.toString());
                break;
            case "טרשים":
                font = new FontHolder(trashimFont, FontType.TRASHIM_FONT.toString());
                break;
            case "אלף":
                font = new FontHolder(alefFont, FontType.ALEF_FONT.toString());
                break;
            case "פלאי":
                font = new FontHolder(wonderlandFont, FontType.WONDERLAND_FONT.toString());
                break;
            case "אביגיל":
                font = new FontHolder(avigailFont, FontType.AVIGAIL_FONT.toString());
                break;
            case "פרנק":
                font = new FontHolder(frankFont, FontType.FRANK_FONT.toString());
                break;
            default:
                font = new FontHolder(alefFont, FontType.ALEF_FONT.toString());
                break;

        }
        // Stays -1 when no adapter entry's text matches the chosen font's text.
        int selected = -1;

        for (int i = 0; i < fontAdapter.getCount(); i++) {
            if (fontAdapter.getItem(i).getText().equals(font.getText())) {
                selected = i;
                break;
            }
        }

        fontSpinner.setSelection(selected);
    }

    /**
     * Binds the prayer font size bar, keeping it within 14 to 50. Each change is saved as
     * "PrayerFontSize", shown as "n/50" and applied to the TextExample view.
     */
    private void setupFontSizeBar()
    {
        fontSizeBar = (SeekBar) getActivity().findViewById(R.id.PrayerFontSizeBar);
        fontSizeResult = (TextView) getActivity().findViewById(R.id.PrayerFontSizeResult);
        fontSizeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                // setProgress here calls onProgressChanged again with the clamped value. For
                // example, dragging to 10 becomes 14, then "14" is stored and "14/50" is shown.
                if (progress<14)
                {
                    fontSizeBar.setProgress(14);
                    progress=14;
                }

                if (progress>50)
                {
                    fontSizeBar.setProgress(50);
                    progress=50;
                }

                // Sizes are stored as decimal strings; the read-back below depends on that format.
                prefs.putString("PrayerFontSize",String.valueOf(progress));

                // Set the Textbox result
                fontSizeResult.setText(progress+"/50");

                // Refresh the example as well
                TextView exampleTextView = (TextView)getActivity().findViewById(R.id.TextExample);
                // The size is applied to the TextExample view directly, so that view must exist in
                // the activity's layout.
                exampleTextView.setTextSize(progress);
                try {
                    refreshExample();
                } catch (Exception e) {
                    Toast.makeText(getActivity(), "Failed to load the example",Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        // Default is 26 when nothing is stored. A stored value that is not a number makes
        // Integer.parseInt throw NumberFormatException.
        int pos = 26;
        if (!prefs.getString("PrayerFontSize").isEmpty())
            pos = Integer.parseInt(prefs.getString("PrayerFontSize"));
        // Setting the progress runs the listener when the value differs from the current one. That
        // writes the preference back and resizes the example text.
        fontSizeBar.setProgress(pos);
        fontSizeResult.setText(pos + "/50");
    }

    /**
     * Same pattern as the font size bar, for the text margin: the range is 5 to 80 and the value
     * is saved as "PrayerTextMarginWidth".
     */
    private void setupMarginBar()
    {
        marginBar = (SeekBar) getActivity().findViewById(R.id.PrayerTextMarginBar);
        marginResult = (TextView) getActivity().findViewById(R.id.PrayerTextMarginResult);
        // The step is set before the maximum. Clamping below still enforces the 5 to 80 range
        // whatever the bar reports.
        marginBar.incrementProgressBy(5);
        marginBar.setMax(80);

        marginBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                // Clamping re-enters this listener through setProgress. For example, progress 0
                // becomes 5 and is stored as "5".
                if (progress<5)
                {
                    marginBar.setProgress(5);
                    progress=5;
                }

                if (progress>80)
                {
                    marginBar.setProgress(80);
                    progress=80;
                }

                // The margin is only saved here; the sample picks it up when refreshExample
                // reloads it.
                prefs.putString("PrayerTextMarginWidth",String.valueOf(progress));

                // Set the Textbox result
                marginResult.setText(progress+"/80");

                try {
                    refreshExample();
                } catch (Exception e) {
                    Toast.makeText(getActivity(), "Failed to load the example",Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        // Default margin is 40 when nothing is stored; a non-numeric stored string makes parseInt
        // throw.
        int pos = 40;
        if (!prefs.getString("PrayerTextMarginWidth").isEmpty())
            pos = Integer.parseInt(prefs.getString("PrayerTextMarginWidth"));
        marginBar.setProgress(pos);
        marginResult.setText(pos + "/80");
    }

    /**
     * Runs only when the spinner is found in the activity's layout. It loads the ten prayer
     * typefaces, lists them in a fixed order and restores the saved choice.
     */
    private void setupFontSpinner()
    {
        fontSpinner = (Spinner) getActivity().findViewById(R.id.PrayerChooserSpinner);
        if (fontSpinner != null) {
            fonts = new ArrayList<>();

            // The typeface fields must be filled before the list is built and before
            // selectCurrentFont runs, since both read them.
            FontLoader loader = new FontLoader(getActivity());
            stamFont = loader.loadFont(FontType.STAM_FONT);
            stamSfardFont = loader.loadFont(FontType.STAM_SFARD);
            shifraFont = loader.loadFont(FontType.SHIFRA_FONT);
            shmuelFont = loader.loadFont(FontType.SHMUEL_FONT);
            shofarFont = loader.loadFont(FontType.SHOFAR_FONT);
            trashimFont = loader.loadFont(FontType.TRASHIM_FONT);
            alefFont = loader.loadFont(FontType.ALEF_FONT);
            wonderlandFont = loader.loadFont(FontType.WONDERLAND_FONT);
            avigailFont = loader.loadFont(FontType.AVIGAIL_FONT);
            frankFont = loader.loadFont(FontType.FRANK_FONT);
            fonts.add(new FontHolder(stamFont, FontType.STAM_FONT.toString()));
            fonts.add(new FontHolder(stamSfardFont, FontType.STAM_SFARD.toString()));
            fonts.add(new FontHolder(shifraFont, FontType.SHIFRA_FONT.toString()));
            fonts.add(new FontHolder(shmuelFont, FontType.SHMUEL_FONT.toString()));
            fonts.add(new FontHolder(shofarFont, FontType.SHOFAR_FONT.toString()));
            fonts.add(new FontHolder(trashimFont, FontType.TRASHIM_FONT.toString()));
            fonts.add(new FontHolder(alefFont, FontType.ALEF_FONT.toString()));
            fonts.add(new FontHolder(wonderlandFont, FontType.WONDERLAND_FONT.toString()));
            fonts.add(new FontHolder(avigailFont, FontType.AVIGAIL_FONT.toString()));
            fonts.add(new FontHolder(frankFont, FontType.FRANK_FONT.toString()));
            // The same layout is used for the closed spinner and its drop-down rows.
            fontAdapter = new ArrayAdapter<>(getActivity(), R.layout.font_display, fonts);
            fontAdapter.setDropDownViewResource(R.layout.font_display);
            selectCurrentFont();
            fontSpinner.setAdapter(fontAdapter);

            fontSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                    // Saves the chosen entry's text and applies its typeface to the TextExample
                    // view before refreshing the sample.
                    prefs.putString("PrayerFont",fonts.get(position).getText());
                    TextView exampleTextView = (TextView)getActivity().findViewById(R.id.TextExample);
                    exampleTextView.setTypeface(fonts.get(position).getTypeface());
                    try {
                        refreshExample();
                    } catch (Exception e) {
                        Toast.makeText(getActivity(), "Failed to load the example",Toast.LENGTH_LONG).show();
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parentView) {
                }
            });
            // Called again now that the adapter and listener are attached, so the saved font is
            // selected on the populated spinner.
            selectCurrentFont();
        }
    }

    // The host has to implement FragmentInteractionListener
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Hosts that do not implement the listener interface cause a RuntimeException at attach
        // time.
        if (context instanceof FragmentInteractionListener) {
            this.context = context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            getArguments().getString("param1");
            getArguments().getString("param2");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A new view (the pager re-attaches this page) needs its controls and example built again
        initialized = false;
        // Clearing the reference makes setupExample build and add a fresh PrayerView into the
        // newly inflated container.
        exampleView = null;
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_font, container, false);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onLoadResult(boolean success, String errorMessage) {

    }

    /**
     * Forwards the typeface picked in the button font picker to SettingsActivity's static setter.
     */
    class ButtonFontListener implements FontPickerView.FontChangeListener
    {
        @Override
        public void onFontChanged(Typeface newFont) {
            SettingsActivity.setButtonTypeface(newFont);
        }
    }

    // Builds the font settings views only the first time
    @Override
    public void onResume() {
        super.onResume();

        SettingsActivity.getAppTypeface();

        if (!initialized)
        {
            exampleContainer = (LinearLayout)getActivity().findViewById(R.id.ExampleContainer);
            // prefs must exist before the setup methods below, because each one reads a stored
            // value and its listeners write to it.
            prefs = new SettingsStore(getActivity());
            // Setup the Button Font Styler's
            LinearLayout linearLayout = (LinearLayout)getActivity().findViewById(R.id.ButtonsFontChooserContainer);
            FontPickerView fontPicker = new FontPickerView(getActivity());
            fontPicker.setup(getActivity(), "ButtonsFont");
            fontPicker.listener = new ButtonFontListener();
            linearLayout.addView(fontPicker);
            if (prefs!=null) {
                // Order matters: the spinner and size bar listeners look up TextExample, and
                // setupExample comes last. Listener calls fired during setup therefore reach
                // refreshExample while exampleView is still null and skip the reload.
                setupFontSpinner();
                setupFontSizeBar();
                setupMarginBar();
                TextView buttonsTitle = (TextView) getActivity().findViewById(R.id.ButtonsChooserTitle);
                buttonsTitle.setTypeface(new FontLoader(getActivity()).loadFont(FontType.DRAGON_FONT));
                TextView fontSizeTitle = (TextView) getActivity().findViewById(R.id.PrayerFontSizeTitle);
                fontSizeTitle.setTypeface(new FontLoader(getActivity()).loadFont(FontType.DRAGON_FONT));
                TextView marginTitle = (TextView) getActivity().findViewById(R.id.PrayerTextMarginTitle);
                marginTitle.setTypeface(new FontLoader(getActivity()).loadFont(FontType.DRAGON_FONT));
                TextView fontChooserTitle = (TextView) getActivity().findViewById(R.id.PrayerChooserTitle);
                fontChooserTitle.setTypeface(new FontLoader(getActivity()).loadFont(FontType.DRAGON_FONT));
                try {
                    // setupExample already catches its own exceptions. This handler only covers
                    // anything thrown outside its try block.
                    setupExample();
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(getActivity(), "Failed to load the example",Toast.LENGTH_LONG).show();
                }
            }
        }
        // Set on every pass, so later onResume calls skip all the building above until
        // onCreateView resets it.
        initialized = true;
    }
}
