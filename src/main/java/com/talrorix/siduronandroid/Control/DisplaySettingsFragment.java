/*
 * Binds a page of display preferences to string values in SettingsStore, reading each stored value
 * into its control and writing it back from a listener on every change. onResume drives setup once
 * per created view: it makes one store shared by the listeners, then runs the setup methods, which
 * find controls through the hosting activity and load them. Booleans are kept as "true"/"false"
 * strings and compared case-insensitively. The night-mode controls depend on one another: the
 * night switch enables the auto switch and radios, the auto switch swaps which radio group is
 * shown, and the custom radio reveals start and end times edited through TimePickerFragment.
 */
package com.talrorix.siduronandroid.Control;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import app.obnolix.FontLoader;
import app.obnolix.FontType;
import app.obnolix.SettingsStore;
import app.obnolix.TimePickerFragment;
import app.prayer.util.AppTools;

import com.talrorix.siduronandroid.R;

import java.util.Calendar;

/**
 * Settings page whose host activity must implement OnFragmentInteractionListener; its controls
 * come from fragment_display and are found through the activity's view tree, so each setup method
 * needs the inflated view already attached to the activity.
 */
public class DisplaySettingsFragment extends Fragment
{
    /**
     * Each control field stays null until its setup method runs from onResume; several listeners
     * test these fields for null before touching them.
     */
    Switch screenAliveSwitch;
    Switch nightModeSwitch;
    Switch autoNightModeSwitch;
    Switch sortNosachimSwitch;
    Switch showGodNamesSwitch;
    EditText sickListText;
    EditText customPasukText;
    RadioButton nightModeDarkRadio;
    RadioButton nightModeNoBlueRadio;
    RadioButton autoNightModeAutoRadio;
    RadioButton autoNightModeCustomRadio;
    TextView customStartTimeText;
    TextView customEndTimeText;
    Button resetGuidesButton;
    Button resetFreqButton;
    /**
     * Created in onResume and read by the page's listeners; setupNightModeRadios creates one
     * itself if it is still null.
     */
    SettingsStore settings;
    /**
     * Guards onResume so controls are loaded and listeners attached once per inflated view;
     * onCreateView clears it again.
     */
    boolean initialized = false;
    RadioGroup nightModeRadioGroup;
    RadioGroup autoNightModeRadioGroup;
    LinearLayout customTimesContainer;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        if (getArguments() != null)
        {
            String param1 = getArguments().getString("param1");
            String param2 = getArguments().getString("param2");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // A new view (the pager re-attaches this page) needs its controls set up again
        initialized = false;
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_display, container, false);
    }

    @Override
    public void onDetach() {
        super.onDetach();

    }

    @Override
    public void onResume() {
        super.onResume();
        SettingsActivity.getAppTypeface();

        // The controls are only set up the first time through
        if (!initialized)
        {
            // One store for all the setups and the listeners they attach, so their reads and
            // writes go through the same instance.
            settings = new SettingsStore(getActivity());

            // Order matters for the night-mode part: setupNightModeSwitches looks up the
            // custom-times container and the auto switch that setupNightModeRadios, called from
            // it, relies on. An exception in any step skips the steps after it, and only its
            // message is logged.
            try
            {
                setupScreenAliveSwitch();
                setupNightModeSwitches();
                setupSortNosachimSwitch();
                setupShowGodNamesSwitch();
                setupSickListText();
                setupCustomPasukText();
                setupResetGuidesButton();
                setupResetFreqButton();

            }catch (Exception ex)
            {
                Log.e("Display settings",ex.getMessage());
            }

            // Set even after a failed setup, so the skipped steps are not tried again until
            // onCreateView supplies a new view.
            initialized = true;
        }
    }

    /**
     * Wires the button that hands the activity to AppTools.saveAllPrayers and then confirms with a
     * short DoneText toast.
     */
    private void setupResetFreqButton()
    {
        resetFreqButton = (Button)getActivity().findViewById(R.id.ResetFreqButton);

        resetFreqButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                AppTools.saveAllPrayers(getActivity());
                Toast.makeText(getActivity(),getResources().getString(R.string.DoneText),Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Wires the reset button for the gesture guides; a click rewrites their stored flags and
     * confirms with a toast.
     */
    private void setupResetGuidesButton()
    {
        resetGuidesButton = (Button)getActivity().findViewById(R.id.ResetGuidesButton);
        resetGuidesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                // Uses its own store, independent of the shared settings field.
                SettingsStore store = new SettingsStore(getActivity());

                // Each key listed in SplashScreen.gestureGuideKeys is written as the string
                // "false", the same form the switches on this page use; an empty list writes
                // nothing but still shows the toast.
                for(String key : SplashScreen.gestureGuideKeys)
                {
                    store.putString(key, String.valueOf(false));
                }
                Toast.makeText(getActivity(),getResources().getString(R.string.DoneText),Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Loads the stored Custom_Pasuk text into its field and saves it back on every edit, styled
     * with the dragon font and the title size.
     */
    private void setupCustomPasukText()
    {
        customPasukText = (EditText) getActivity().findViewById(R.id.CustomPasukText);
        if (settings != null)
        {
            String pasukText = settings.getString("Custom_Pasuk");
            // The text is filled in before the watcher is attached, so loading it does not write
            // the same value back.
            customPasukText.setText(pasukText);
            customPasukText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count)
                {
                    // s holds the whole current text, so each keystroke stores the full string,
                    // and clearing the field stores an empty one.
                    settings.putString("Custom_Pasuk", s.toString());
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });
            Typeface dragon = new FontLoader(getActivity()).loadFont(FontType.DRAGON_FONT);
            customPasukText.setTypeface(dragon);
            customPasukText.setTextSize(getActivity().getResources().getDimension(R.dimen.SettingsLinearTitleFontsize));
        }
    }

    /**
     * Same pattern as setupCustomPasukText for the SickList key: load the text, then save it on
     * each change.
     */
    private void setupSickListText()
    {
        sickListText = (EditText) getActivity().findViewById(R.id.SickListText);
        if (settings != null)
        {
            String sickListString = settings.getString("SickList");
            sickListText.setText(sickListString);
            sickListText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count)
                {
                    // There is no separate commit step; every change is written to the store as
                    // soon as it is typed.
                    settings.putString("SickList", s.toString());
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });
            Typeface dragon = new FontLoader(getActivity()).loadFont(FontType.DRAGON_FONT);
            sickListText.setTypeface(dragon);
            sickListText.setTextSize(getActivity().getResources().getDimension(R.dimen.SettingsLinearTitleFontsize));
        }
    }

    /**
     * Loads ShowGodNames into its switch, writes "true" or "false" on each toggle, and styles the
     * switch with the dragon font.
     */
    private void setupShowGodNamesSwitch()
    {
        showGodNamesSwitch = (Switch)getActivity().findViewById(R.id.ShowGodNames);
        if (settings != null)
        {
            String showGodName = settings.getString("ShowGodNames");

            // Case-insensitive: a stored "TRUE" or "True" checks the switch, while any other text,
            // such as "yes", leaves it off.
            showGodNamesSwitch.setChecked(showGodName.toLowerCase().equals("true"));
            showGodNamesSwitch.setText(getActivity().getResources().getString(R.string.GodNameTitle));

            // Attached after setChecked, so the initial load does not trigger a write.
            showGodNamesSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                {
                    if (settings != null)
                    {
                        String godNamesString = isChecked? "true": "false";

                        settings.putString("ShowGodNames",godNamesString);
                    }
                }
            });
        }

        // Font and size are applied outside the store check, unlike in the two text-field setups.
        Typeface dragon = new FontLoader(getActivity()).loadFont(FontType.DRAGON_FONT);
        showGodNamesSwitch.setTypeface(dragon);
        showGodNamesSwitch.setTextSize(getActivity().getResources().getDimension(R.dimen.SettingsLinearTitleFontsize));
    }

    /**
     * Same load, toggle and save pattern for the SortAllNosachim key.
     */
    private void setupSortNosachimSwitch()
    {
        sortNosachimSwitch = (Switch)getActivity().findViewById(R.id.SortNosachimType);
        if (settings != null)
        {
            String sortNosachimTypeSetting = settings.getString("SortAllNosachim");

            sortNosachimSwitch.setChecked(sortNosachimTypeSetting.toLowerCase().equals("true"));
            sortNosachimSwitch.setText(getActivity().getResources().getString(R.string.SortAllNosachimOrTfilotTitle));

            sortNosachimSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (settings != null) {
                        String sortNosachimType = isChecked ? "true" : "false";

                        settings.putString("SortAllNosachim", sortNosachimType);
                    }
                }
            });
        }

        Typeface dragon = new FontLoader(getActivity()).loadFont(FontType.DRAGON_FONT);
        sortNosachimSwitch.setTypeface(dragon);
        sortNosachimSwitch.setTextSize(getActivity().getResources().getDimension(R.dimen.SettingsLinearTitleFontsize));

    }

    /**
     * Finds the night-mode switches, both radio groups and the custom-times container, then sets
     * up the radios before attaching the switch listeners and loading the stored switch states.
     */
    private void setupNightModeSwitches()
    {
        nightModeRadioGroup = (RadioGroup)getActivity().findViewById(R.id.NightModeRadioGroup);
        autoNightModeRadioGroup = (RadioGroup)getActivity().findViewById(R.id.AutoNightModeRadioGroup);
        customTimesContainer = (LinearLayout)getActivity().findViewById(R.id.CustomNightModeTimesContainer);
        nightModeSwitch = (Switch)getActivity().findViewById(R.id.NightMode);
        autoNightModeSwitch = (Switch)getActivity().findViewById(R.id.NightModeAuto);


        if (settings != null)
        {
            // Needs customTimesContainer and autoNightModeSwitch already found above, since
            // setupNightModeRadios reads both.
            setupNightModeRadios();

            nightModeSwitch.setText(getActivity().getResources().getString(R.string.NightModeTitle));

            nightModeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
            {
                // Turning night mode on or off stores it and enables or disables the Dark/NoBlue
                // radios and the auto switch; the auto radios are enabled only when both switches
                // are on.
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                {
                    if (settings != null)
                    {
                        String nightModeTypeSetting = isChecked ? "true" : "false";

                        settings.putString("NightMode", nightModeTypeSetting);

                        if (nightModeDarkRadio!=null)
                        {
                            nightModeDarkRadio.setEnabled(isChecked);
                        }
                        if (nightModeNoBlueRadio!=null)
                        {
                            nightModeNoBlueRadio.setEnabled(isChecked);
                        }
                        if (autoNightModeSwitch!=null)
                        {
                            autoNightModeSwitch.setEnabled(isChecked);

                            if (autoNightModeAutoRadio!=null)
                            {
                                // Example: night mode on with the auto switch off leaves both auto
                                // radios disabled; turning auto on afterwards enables them through
                                // the auto switch's own listener.
                                autoNightModeAutoRadio.setEnabled(isChecked && autoNightModeSwitch.isChecked());
                            }
                            if (autoNightModeCustomRadio!=null)
                            {
                                autoNightModeCustomRadio.setEnabled(isChecked && autoNightModeSwitch.isChecked());
                            }
                        }
                    }
                }
            });

            // Stores the auto state, enables the auto radios and times container only when night
            // mode is also on, and swaps the visible group: the Dark/NoBlue group when auto is
            // off, the auto/custom group when it is on.
            autoNightModeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
            {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                {
                    settings.putString("AutoNightModeEnabled", isChecked ? "true" : "false");
                    if (autoNightModeAutoRadio!=null)
                    {
                        autoNightModeAutoRadio.setEnabled(isChecked && nightModeSwitch.isChecked());
                    }
                    if (autoNightModeCustomRadio!=null)
                    {
                        autoNightModeCustomRadio.setEnabled(isChecked && nightModeSwitch.isChecked());
                    }
                    if (customTimesContainer!=null)
                    {
                        customTimesContainer.setEnabled(isChecked && nightModeSwitch.isChecked());
                    }
                    nightModeRadioGroup.setVisibility(autoNightModeSwitch.isChecked() ? View.GONE : View.VISIBLE);
                    autoNightModeRadioGroup.setVisibility(autoNightModeSwitch.isChecked() ? View.VISIBLE : View.GONE);
                    // The custom start and end times show only with auto on and the custom radio
                    // chosen.
                    customTimesContainer.setVisibility(autoNightModeSwitch.isChecked() && autoNightModeCustomRadio!=null && autoNightModeCustomRadio.isChecked() ? View.VISIBLE : View.GONE);
                }
            });

            // The listeners are attached before these setChecked calls, so a stored value that
            // differs from the switch's current state fires them, writing the same value back and
            // updating enabled states and visibility; an unchanged state fires nothing.
            nightModeSwitch.setChecked(settings.getString("NightMode").toLowerCase().equals("true"));
            // The auto switch can be toggled only while night mode is on.
            autoNightModeSwitch.setEnabled(nightModeSwitch.isChecked());
            autoNightModeSwitch.setChecked(settings.getString("AutoNightModeEnabled").toLowerCase().equals("true"));

            // Sets the group visibility directly because the auto listener does not run when the
            // loaded state equals the current one.
            nightModeRadioGroup.setVisibility(autoNightModeSwitch.isChecked() ? View.GONE : View.VISIBLE);
            autoNightModeRadioGroup.setVisibility(autoNightModeSwitch.isChecked() ? View.VISIBLE : View.GONE);

            // Only the night switch gets the dragon font here; the auto switch keeps its layout
            // style.
            Typeface dragon = new FontLoader(getActivity()).loadFont(FontType.DRAGON_FONT);
            nightModeSwitch.setTypeface(dragon);
            nightModeSwitch.setTextSize(getActivity().getResources().getDimension(R.dimen.SettingsLinearTitleFontsize));
        }
    }

    /**
     * Load, toggle and save pattern for the ScreenAlive key; this is the first setup onResume
     * runs.
     */
    private void setupScreenAliveSwitch()
    {
        screenAliveSwitch = (Switch)getActivity().findViewById(R.id.ScreenAlive);
        if (settings != null)
        {
            String keepAliveSetting = settings.getString("ScreenAlive");

            screenAliveSwitch.setChecked(keepAliveSetting.toLowerCase().equals("true"));
            screenAliveSwitch.setText(getActivity().getResources().getString(R.string.KeepScreenOnTitle));

            screenAliveSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                {
                    if (settings != null)
                    {
                        String keepAliveString = isChecked? "true": "false";

                        settings.putString("ScreenAlive",keepAliveString);
                    }
                }
            });

        }

        Typeface dragon = new FontLoader(getActivity()).loadFont(FontType.DRAGON_FONT);
        screenAliveSwitch.setTypeface(dragon);
        screenAliveSwitch.setTextSize(getActivity().getResources().getDimension(R.dimen.SettingsLinearTitleFontsize));
    }

    /**
     * Throws when the host does not implement the listener interface, so the fragment can only be
     * attached to activities that declare it.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof DisplaySettingsFragment.OnFragmentInteractionListener) {
            DisplaySettingsFragment.OnFragmentInteractionListener listener = (DisplaySettingsFragment.OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    /**
     * Empty marker interface; a host only has to declare it to pass the check in onAttach.
     */
    public interface OnFragmentInteractionListener {
    }
    /**
     * Finds the mode radios, the auto/custom radios and the time labels, attaches listeners that
     * store each choice, then loads the stored choices and enabled states and fills in the custom
     * times.
     */
    private void setupNightModeRadios()
    {
      nightModeDarkRadio = (RadioButton)getActivity().findViewById(R.id.NightModeDark);
      nightModeNoBlueRadio = (RadioButton)getActivity().findViewById(R.id.NightModeNoBlue);
      customStartTimeText = (TextView)getActivity().findViewById(R.id.CustomStartTimeText);
      customEndTimeText = (TextView)getActivity().findViewById(R.id.CustomEndTimeText);
      autoNightModeAutoRadio = (RadioButton)getActivity().findViewById((R.id.AutoNightModeAuto));
      autoNightModeCustomRadio = (RadioButton)getActivity().findViewById((R.id.AutoNightModeCustom));

        // Lets this method run even if the shared store has not been assigned yet.
        if (settings == null)
        {
            settings = new SettingsStore(getActivity());
        }
        // Both buttons of each pair write the same answer, so whichever fires last still stores a
        // consistent value: checking NoBlue stores "NoBlue", and Dark being unchecked also stores
        // "NoBlue".
        nightModeNoBlueRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                settings.putString("NightModeType",isChecked ? "NoBlue" : "Dark");
            }
        });
        nightModeDarkRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                settings.putString("NightModeType", !isChecked ? "NoBlue" : "Dark");
            }
        });
        autoNightModeAutoRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                settings.putString("AutoNightModeType",isChecked ? "auto" : "custom");
            }
        });
        autoNightModeCustomRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                settings.putString("AutoNightModeType", !isChecked ? "auto" : "custom");
                // Choosing custom shows the start and end times; choosing auto unchecks this
                // button and hides them.
                customTimesContainer.setVisibility(isChecked ? View.VISIBLE : View.GONE);
                
            }
        });
        

        // Only a stored "dark" in any case selects Dark; "NoBlue" or any other text selects
        // NoBlue.
        boolean nightModeIsDark = settings.getString("NightModeType").toLowerCase().equals("dark");

        // The listeners are already attached, so these calls can write the choice back through
        // them in the "NoBlue"/"Dark" form.
        nightModeNoBlueRadio.setChecked(!nightModeIsDark);
        nightModeDarkRadio.setChecked(nightModeIsDark);

        // Only "auto" in any case selects Auto and anything else selects Custom; for example a
        // stored "Auto" checks the auto radio, and its listener then stores "auto".
        boolean autoNightModeIsAuto = settings.getString("AutoNightModeType").toLowerCase().equals("auto");

        autoNightModeAutoRadio.setChecked(autoNightModeIsAuto);
        autoNightModeCustomRadio.setChecked(!autoNightModeIsAuto);
        
        boolean nightModeEnabled = settings.getString("NightMode").toLowerCase().equals("true");
        
        // Enabled here from NightMode alone; the auto switch listener narrows the auto radios once
        // the auto state is loaded.
        nightModeDarkRadio.setEnabled(nightModeEnabled);
        nightModeNoBlueRadio.setEnabled(nightModeEnabled);
        autoNightModeAutoRadio.setEnabled(nightModeEnabled);
        autoNightModeCustomRadio.setEnabled(nightModeEnabled);

       // autoNightModeSwitch has not been loaded from storage yet, so this uses its current state;
       // if loading changes it, the auto switch listener recomputes the container visibility.
       customTimesContainer.setVisibility(autoNightModeSwitch.isChecked() && autoNightModeCustomRadio.isChecked() ? View.VISIBLE : View.GONE);

       setupTimeDisplays();
    }
    /**
     * Fills the start label first, then the end label; neither depends on the other.
     */
    private void setupTimeDisplays()
    {
       setupCustomStartTime();
        setupCustomEndTime();
    }
    /**
     * Shows the stored AutoNightModeStop time as HH:MM and makes the label open a
     * TimePickerFragment for that key.
     */
    private void setupCustomEndTime()
    {
        try
        {
            String time = settings.getString("AutoNightModeStop");


            // Splits at the first colon: "7:5" gives hour 7 and minute 5, shown as "07:05". A
            // value without a colon makes substring(0, -1) throw, and a non-number makes parseInt
            // throw; both land in the catch.
            int hour = Integer.parseInt(time.substring(0, time.indexOf(':')));
            int minute = Integer.parseInt(time.substring(time.indexOf(':') + 1));

            // Pads single digits with a leading zero; values of 10 and up are shown as they are.
            customEndTimeText.setText((hour<10?"0"+hour:hour)+":"+(minute<10?"0"+minute:minute));
        }
        catch (Exception ex)
        {
            // No valid saved time, show the current time instead
            Calendar calendar = Calendar.getInstance();
            // The fallback time is only displayed, not written to the store.
            int hour = calendar.get(Calendar.HOUR_OF_DAY);
            int minute = calendar.get(Calendar.MINUTE);

            customEndTimeText.setText((hour<10?"0"+hour:hour)+":"+(minute<10?"0"+minute:minute));

        }
        customEndTimeText.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                TimePickerFragment picker = new TimePickerFragment();

                // The picker opens at the shown time: the stored one, or the current time when
                // none is stored yet.
                String time = customEndTimeText.getText().toString();
                if (!time.isEmpty() && time.contains(":"))
                {
                    // If the shown text does not parse, the picker is not opened and the click has
                    // no effect.
                    try
                    {
                        int hour = Integer.parseInt(time.substring(0, time.indexOf(':')));
                        int minute = Integer.parseInt(time.substring(time.indexOf(':') + 1));

                        picker.setHour(hour);
                        picker.setMinute(minute);
                        picker.setKey("AutoNightModeStop");
                        picker.setTimeView(customEndTimeText);
                        picker.show(getFragmentManager(), getActivity().getResources().getString(R.string.CustomEnd));
                    }
                    catch (Exception e)
                    {

                    }
                }

            }
        });
    }
    /**
     * Same as setupCustomEndTime, for the AutoNightModeStart key and the start label.
     */
    private void setupCustomStartTime()
    {
        try
        {
            String time = settings.getString("AutoNightModeStart");


            // For example "22:00" is shown as "22:00", while "22" has no colon and falls back to
            // the current time.
            int hour = Integer.parseInt(time.substring(0, time.indexOf(':')));
            int minute = Integer.parseInt(time.substring(time.indexOf(':') + 1));

            customStartTimeText.setText((hour<10?"0"+hour:hour)+":"+(minute<10?"0"+minute:minute));
        }
        catch (Exception ex)
        {
            // No valid saved time, show the current time instead
            Calendar calendar = Calendar.getInstance();
            // For example 9:07 is shown as "09:07"; as with the end time, this value is not
            // stored.
            int hour = calendar.get(Calendar.HOUR_OF_DAY);
            int minute = calendar.get(Calendar.MINUTE);

            customStartTimeText.setText((hour<10?"0"+hour:hour)+":"+(minute<10?"0"+minute:minute));

        }
        customStartTimeText.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                TimePickerFragment picker = new TimePickerFragment();

                String time = customStartTimeText.getText().toString();
                if (!time.isEmpty() && time.contains(":"))
                {
                    try
                    {
                        // Parses the label, not the store, so the picker starts at whatever was
                        // last displayed, including the current-time fallback.
                        int hour = Integer.parseInt(time.substring(0, time.indexOf(':')));
                        int minute = Integer.parseInt(time.substring(time.indexOf(':') + 1));

                        picker.setHour(hour);
                        picker.setMinute(minute);
                        picker.setKey("AutoNightModeStart");
                        picker.setTimeView(customStartTimeText);
                        picker.show(getFragmentManager(), getActivity().getResources().getString(R.string.CustomStart));
                    }
                    catch (Exception e)
                    {

                    }
                }

            }
        });
    }
}
