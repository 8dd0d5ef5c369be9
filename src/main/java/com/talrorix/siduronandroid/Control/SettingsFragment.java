/*
 * Shows a settings screen whose widgets live in the host activity's layout and are bound to
 * string-valued entries in a SettingsStore. All wiring happens in onResume: it builds the store
 * and a shared typeface, looks up views through the activity, then runs setup steps that restore
 * each widget from storage and attach a listener that writes changes back as strings such as
 * "true"/"false", enum names or position digits. Some listeners reach across widgets: the
 * default-nosach switch enables the nosach spinners and checkbox, and the silent switch enables
 * the ringer radios. The date-notification switch also starts and stops DateNotificationService,
 * and picking a language changes the resources' locale.
 */
package com.talrorix.siduronandroid.Control;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import app.obnolix.FontLoader;
import app.obnolix.FontType;
import app.obnolix.Nusach;
import app.obnolix.RingerMode;
import app.obnolix.SettingsStore;

import com.talrorix.siduronandroid.Model.Services.DateNotificationService;
import com.talrorix.siduronandroid.R;

import java.util.Locale;

/**
 * Holds references into the activity's view tree plus the store and typeface that the setup steps
 * and listeners share; every field is reassigned on each resume.
 */
public class SettingsFragment extends Fragment {

    FontLoader fontLoader;
    /**
     * Loaded once per resume and used for the language and default-nosach titles; the switch setup
     * methods load their own local copy of the same font instead.
     */
    Typeface dragonTypeface;
    /**
     * Shared by most setup steps and listeners; several listeners recreate it if it is null rather
     * than assume onResume has run.
     */
    SettingsStore prefs;
    TextView languageTitle;
    TextView defaultNosachTitle;
    Spinner languageSpinner;
    Spinner myNosachSpinner;
    Spinner nowNosachSpinner;
    Spinner humashNosachSpinner;
    Switch fastPrayerSwitch;
    Switch silentSwitch;
    Switch defaultNosachSwitch;
    Switch sfiratOmerSwitch;
    Switch showDateNotificationSwitch;
    /**
     * Its enabled state follows the default-nosach switch, both on restore and on every toggle.
     */
    CheckBox useNowCheckBox;
    /**
     * Enabled only while the prayer-silent switch is on; which one is checked is restored from
     * "PrayerInSilentType".
     */
    RadioButton silentRadio, vibrateRadio, airplaneRadio;
    Button resetOmerButton;

    public SettingsFragment() {
        // Required empty public constructor
    }

    /**
     * The listener interface has no methods, so this is purely a type check on the host; a host
     * that does not implement it fails at attach time, before any view is created.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (!(context instanceof OnFragmentInteractionListener)) {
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

    /**
     * The inflated view is not kept; onResume later finds these views through the activity, which
     * works because by then this layout is attached to the activity's hierarchy.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_general, container, false);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Runs on every resume, so widgets are re-read from storage and fresh listeners replace the
     * old ones each time the screen returns to the foreground.
     */
    @Override
    public void onResume() {
        super.onResume();

        fontLoader = new FontLoader(getActivity());
        dragonTypeface = fontLoader.loadFont(FontType.DRAGON_FONT);
        prefs = new SettingsStore(getActivity());
        // View lookups must come before the setup calls that use them; setupNosachSettings, for
        // example, touches useNowCheckBox and both spinners found below.
        languageTitle = getActivity().findViewById(R.id.LanguageTitle);
        languageSpinner = getActivity().findViewById(R.id.LanguageSpinner);
        setupLanguageSpinner();

        defaultNosachTitle = getActivity().findViewById(R.id.DefaultNosachTitle);
        myNosachSpinner = getActivity().findViewById(R.id.DefaultNosachSpinner);
        nowNosachSpinner = getActivity().findViewById(R.id.DefaultNowNosachSpinner);
        humashNosachSpinner = getActivity().findViewById(R.id.DefaultHumashNosachSpinner);
        defaultNosachSwitch = getActivity().findViewById(R.id.DefaultNosachSwitch);
        useNowCheckBox = getActivity().findViewById(R.id.UseNowCheckBox);

        setupFastPrayerSwitch();
        setupNosachSettings();
        setupNowNosachCheckBox();
        setupTfilotNosachSpinner();
        setupPrayerSilentSwitch();
        setupDateNotificationSwitch();
        setupOmerControls();
        // Set only after every setup call above has returned, so selections the spinners report
        // during setup can be told apart from later ones.
        ready = true;
    }

    /**
     * Restores the switch from "ShowDateNotifications" and, on toggle, stores the new value and
     * starts or stops the notification service and its date thread.
     */
    private void setupDateNotificationSwitch() {
        final SettingsStore store = new SettingsStore(getActivity());
        showDateNotificationSwitch = getActivity().findViewById(R.id.ShowDateNotificationSwitch);
        // The comparison is case-sensitive, so only the exact string "true" restores the switch as
        // on.
        showDateNotificationSwitch.setChecked(store.getString("ShowDateNotifications")
                .equals(String.valueOf(true)));
        // The listener is attached after setChecked above, so restoring the saved state never
        // starts or stops the service by itself.
        showDateNotificationSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, final boolean isChecked) {
                if (store != null) store.putString("ShowDateNotifications", String.valueOf(isChecked));

                final DateNotificationService service = DateNotificationService.getInstance();
                if (isChecked) {
                    // The service is started only when no instance exists or the instance reports
                    // it is not running, so toggling on while it already runs does not send a
                    // second start intent.
                    if (service == null || !DateNotificationService.isRunning()) {
                        getActivity().startService(new Intent(getActivity(), DateNotificationService.class));
                    }
                    // startedService is read once, before the 100 ms wait. If no service instance exists yet,
                    // the thread shows nothing. Any exception thrown while showing the
                    // notification is swallowed.
                    final DateNotificationService startedService = DateNotificationService.getInstance();
                    // The short sleep runs off the UI thread to give a just-started service time
                    // before startDateThread is called on the instance captured above.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Thread.sleep(100);
                                if (startedService != null) startedService.startDateThread(getActivity());
                            } catch (Exception ignored) {
                            }
                        }
                    }).start();
                } else {
                    // Turning off stops the date thread before stopping the service, and does
                    // nothing when no instance exists.
                    if (service != null) {
                        service.stopDateThread(getActivity());
                        service.stopSelf();
                    }
                }
            }
        });
        // The container is looked up optionally; if the layout has no such view, nothing else in
        // this method depends on it.
        View dateNotificationContainer = getActivity().findViewById(R.id.ShowDateNotificationContainer);
        if (dateNotificationContainer != null) {
            dateNotificationContainer.setVisibility(View.VISIBLE);
        }
    }

    // region NOSACH
    private void setupNosachSettings() {
        // The switch is set up first because its restored state sets the enabled state of the
        // checkbox and spinners configured after it.
        setupDefaultNosachSwitch();
        setupMyNosachSpinner();
        setupHumashNosachSpinner();
        defaultNosachTitle.setTypeface(dragonTypeface);
        defaultNosachTitle.setTextSize(20.0f);
    }

    /**
     * The stored "MyDefaultNosach" holds a Nusach constant name, and its ordinal is used as the
     * spinner position, so NosachimNamesArray must list names in Nusach declaration order.
     */
    private void setupMyNosachSpinner() {
        Resources res = getActivity().getResources();
        String[] nosachimArray = res.getStringArray(R.array.NosachimNamesArray);

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), R.layout.font_display, nosachimArray);

        int selectedItemId = 0;
        try {
            // Any failure here, such as a stored name that matches no constant, leaves the
            // selection at position 0.
            selectedItemId = Nusach.valueOf(prefs.getString("MyDefaultNosach")).ordinal();
        } catch (Exception e) {
            e.printStackTrace();
        }
        myNosachSpinner.setAdapter(adapter);
        myNosachSpinner.setSelection(selectedItemId);
        myNosachSpinner.setOnItemSelectedListener(myNosachListener);
        myNosachSpinner.setOnFocusChangeListener(SettingsActivity.focusFadeListener);
    }

    private void setupDefaultNosachSwitch() {
        if (prefs == null) {
            prefs = new SettingsStore(getActivity());
        }
        // Only the exact string "true" counts as on; anything else, including an empty value,
        // leaves the dependent controls disabled.
        boolean useDefaultNosach = prefs.getString("UseMyDefaultNosach").equals(String.valueOf(true));
        // The listener is attached before setChecked below, so when the stored state differs from
        // the switch's current one, restoring it fires the listener, which writes the same value
        // back and also stores "IsDefaultNosachUsed" as true.
        defaultNosachSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                prefs.putString("UseMyDefaultNosach", String.valueOf(isChecked));
                // Every toggle, on or off, marks the default nosach as used.
                prefs.putString("IsDefaultNosachUsed", String.valueOf(true));
                useNowCheckBox.setEnabled(isChecked);
                myNosachSpinner.setEnabled(isChecked);
                nowNosachSpinner.setEnabled(isChecked);
            }
        });
        defaultNosachSwitch.setChecked(useDefaultNosach);
        useNowCheckBox.setEnabled(useDefaultNosach);
        myNosachSpinner.setEnabled(useDefaultNosach);
        nowNosachSpinner.setEnabled(useDefaultNosach);

        defaultNosachSwitch.setOnFocusChangeListener(SettingsActivity.focusFadeListener);
        FontLoader f = new FontLoader(getActivity());
        Typeface dragonTypeface = f.loadFont(FontType.DRAGON_FONT);
        defaultNosachSwitch.setTypeface(dragonTypeface);
        defaultNosachSwitch.setTextSize(getActivity().getResources()
                .getDimension(R.dimen.SettingsLinearTitleFontsize));
    }

    /**
     * Uses NosachimNowNamesArray rather than the array of the first spinner, but still maps
     * positions through Nusach ordinals, so this array must follow the enum order too.
     */
    private void setupTfilotNosachSpinner() {
        Resources res = getActivity().getResources();
        String[] nosachimArray = res.getStringArray(R.array.NosachimNowNamesArray);

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), R.layout.font_display, nosachimArray);

        int selectedItemId = 0;
        try {
            // For example, a stored "TfilotDefaultNosach" that names the third Nusach constant
            // selects position 2; an unknown or missing name selects 0.
            selectedItemId = Nusach.valueOf(prefs.getString("TfilotDefaultNosach")).ordinal();
        } catch (Exception e) {
            e.printStackTrace();
        }
        nowNosachSpinner.setAdapter(adapter);
        nowNosachSpinner.setSelection(selectedItemId);
        nowNosachSpinner.setOnItemSelectedListener(tfilotNosachListener);
        nowNosachSpinner.setOnFocusChangeListener(SettingsActivity.focusFadeListener);
    }

    /**
     * Same mapping as the prayer spinner but keyed on "HumashDefaultNosach" and sharing its names
     * array.
     */
    private void setupHumashNosachSpinner() {
        Resources res = getActivity().getResources();
        String[] nosachimArray = res.getStringArray(R.array.NosachimNowNamesArray);

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), R.layout.font_display, nosachimArray);

        int selectedItemId = 0;
        try {
            selectedItemId = Nusach.valueOf(prefs.getString("HumashDefaultNosach")).ordinal();
        } catch (Exception e) {
            e.printStackTrace();
        }
        humashNosachSpinner.setAdapter(adapter);
        humashNosachSpinner.setSelection(selectedItemId);
        humashNosachSpinner.setOnItemSelectedListener(humashNosachListener);
        humashNosachSpinner.setOnFocusChangeListener(SettingsActivity.focusFadeListener);
    }

    /**
     * Writes the Nusach whose ordinal equals the picked position; the spinner also reports its
     * restored selection after layout, which writes the same name back and sets
     * "IsDefaultNosachUsed" to true.
     */
    private AdapterView.OnItemSelectedListener myNosachListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            // Positions past the last Nusach constant are ignored, so an array with more entries
            // than the enum can show items that never get stored.
            if (position < 0 || position >= Nusach.values().length)
                return;
            // A null view is treated as no real selection and nothing is stored.
            if (parent == null || view == null)
                return;
            Nusach selectedNosach = Nusach.values()[position];
            if (prefs == null)
                prefs = new SettingsStore(getActivity());
            prefs.putString("MyDefaultNosach", selectedNosach.name());
            prefs.putString("IsDefaultNosachUsed", String.valueOf(true));
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    };

    /**
     * Same rules as myNosachListener, storing under "TfilotDefaultNosach" and also marking the
     * default nosach as used.
     */
    private AdapterView.OnItemSelectedListener tfilotNosachListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            if (position < 0 || position >= Nusach.values().length)
                return;
            if (parent == null || view == null)
                return;
            Nusach selectedNosach = Nusach.values()[position];
            if (prefs == null)
                prefs = new SettingsStore(getActivity());
            prefs.putString("TfilotDefaultNosach", selectedNosach.name());
            prefs.putString("IsDefaultNosachUsed", String.valueOf(true));
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    };

    /**
     * Same rules as the other nosach listeners, but it stores only "HumashDefaultNosach" and
     * leaves "IsDefaultNosachUsed" untouched.
     */
    private AdapterView.OnItemSelectedListener humashNosachListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            if (position < 0 || position >= Nusach.values().length)
                return;
            if (parent == null || view == null)
                return;
            Nusach selectedNosach = Nusach.values()[position];
            if (prefs == null)
                prefs = new SettingsStore(getActivity());
            prefs.putString("HumashDefaultNosach", selectedNosach.name());
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    };
    // endregion

    private void setupFastPrayerSwitch() {
        fastPrayerSwitch = getActivity().findViewById(R.id.FastPrayerLoadingSwitch);
        if (prefs != null) {
            // The stored value is lowercased first, so "True" and "TRUE" also count as on; the
            // listener always writes lowercase literals back.
            fastPrayerSwitch.setChecked(prefs.getString("FastPrayerLoading").toLowerCase().equals("true"));
            fastPrayerSwitch.setText(getActivity().getResources().getString(R.string.FastPrayerTitle));
            // Attached after setChecked, so restoring the state does not rewrite the preference.
            fastPrayerSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (prefs != null)
                        prefs.putString("FastPrayerLoading", isChecked ? "true" : "false");
                }
            });
        }
        // Font and size are applied even when prefs is null, so the switch is always styled even
        // if it is left unbound.
        FontLoader f = new FontLoader(getActivity());
        Typeface dragonTypeface = f.loadFont(FontType.DRAGON_FONT);
        fastPrayerSwitch.setTypeface(dragonTypeface);
        fastPrayerSwitch.setTextSize(getActivity().getResources()
                .getDimension(R.dimen.SettingsLinearTitleFontsize));
    }

    // region LANGUAGE
    private AdapterView.OnItemSelectedListener languageListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            // Starts as the device locale's language so position 0 and the default branch reapply
            // it.
            String lang = Locale.getDefault().getLanguage();
            if (position == AdapterView.INVALID_POSITION)
                return;
            if (parent == null || view == null)
                return;
            // The spinner also reports the restored selection once it is laid out; only a change
            // is stored, applied and noted.
            if (String.valueOf(position).equals(prefs.getString("DisplayLanguage")))
                return;

            switch (position) {
                case 0:
                    prefs.putString("DisplayLanguage", "0");
                    break;
                case 1:
                    prefs.putString("DisplayLanguage", "1");
                    lang = "he";
                    break;
                case 2:
                    prefs.putString("DisplayLanguage", "2");
                    lang = Locale.ENGLISH.getLanguage();
                    break;
                default:
                    prefs.putString("DisplayLanguage", "0");
                    break;
            }
            applyLanguage(lang);
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    };

    /**
     * Restores the spinner from "DisplayLanguage", which holds the position as a decimal string.
     */
    private void setupLanguageSpinner() {
        languageTitle.setTypeface(dragonTypeface);

        Resources res = getActivity().getResources();
        String[] languagesArray = res.getStringArray(R.array.languages);

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), R.layout.font_display, languagesArray);

        int selectedItemId = 0;
        try {
            // A missing or non-numeric value, such as an empty string, throws and leaves position
            // 0 selected.
            selectedItemId = Integer.parseInt(prefs.getString("DisplayLanguage"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        languageSpinner.setAdapter(adapter);
        languageSpinner.setSelection(selectedItemId);
        // The listener is set after setSelection, but the spinner still reports the restored
        // position once laid out; languageListener filters that out by comparing with the stored
        // value.
        languageSpinner.setOnItemSelectedListener(languageListener);
    }

    /**
     * Read by applyLanguage to decide whether to show the language note; set at the end of
     * onResume.
     */
    boolean ready = false;

    // Apply requested language
    public void applyLanguage(String languageId) {
        // Builds a locale from the language code and pushes it into this fragment's resources
        // configuration together with the current display metrics.
        final Locale locale = new Locale(languageId);
        Resources res = getResources();
        DisplayMetrics dm = res.getDisplayMetrics();
        Configuration conf = res.getConfiguration();


        // Only API 17 and later set the locale; on older versions the configuration is passed back
        // unchanged, the title gets a half-size "not supported" suffix and the spinner is
        // disabled.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
            conf.setLocale(locale);
        else {
            languageTitle.setText(languageTitle.getText() + " ");

            SpannableString s = new SpannableString(getActivity().getResources().getString(R.string.not_supported_this_version));
            // The span covers the whole appended string, so the entire suffix is drawn at half the
            // title's size.
            s.setSpan(new RelativeSizeSpan(.5f), 0,
                    getActivity().getResources().getString(R.string.not_supported_this_version).length(), 0);
            languageTitle.append(s);
            languageSpinner.setEnabled(false);
        }
        res.updateConfiguration(conf, dm);

        // ready turns true only after every setup step in onResume has run, so the language note is
        // shown only for selections handled after setup.
        if (ready)
            ((TextView) getActivity().findViewById(R.id.DisplayLanguageNote)).setVisibility(View.VISIBLE);
    }
    // endregion

    private void setupNowNosachCheckBox() {
        if (prefs == null) {
            prefs = new SettingsStore(getActivity());
        }
        // As with the other flags, only the exact string "true" restores the box as checked.
        boolean useNowDefaultNosach = prefs.getString("IsNowDefaultNosachUsed").equals(String.valueOf(true));
        useNowCheckBox.setChecked(useNowDefaultNosach);

        useNowCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (prefs == null) {
                    prefs = new SettingsStore(getActivity());
                }
                prefs.putString("IsNowDefaultNosachUsed", String.valueOf(isChecked));
            }
        });
    }

    /**
     * Binds the Omer notification switch to "ShowOmerNotifications" and lets the reset button
     * clear "ShowOmerNotificationsLastShowTime".
     */
    private void setupOmerControls() {
        final SettingsStore store = new SettingsStore(getActivity());
        sfiratOmerSwitch = getActivity().findViewById(R.id.SfiratOmerSwitch);
        resetOmerButton = getActivity().findViewById(R.id.ResetOmerButton);
        // Attached before setChecked, so a restored state that differs from the switch's current
        // one writes the same value back to the store.
        sfiratOmerSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (store != null) store.putString("ShowOmerNotifications", String.valueOf(isChecked));
            }
        });
        sfiratOmerSwitch.setChecked(store.getString("ShowOmerNotifications")
                .equals(String.valueOf(true)));
        resetOmerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (store != null) {
                    // Stores an empty string as the last show time and confirms with a short
                    // toast.
                    store.putString("ShowOmerNotificationsLastShowTime", "");
                    Toast.makeText(getActivity(), getResources().getString(R.string.DoneText), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Each radio's listener stores its RingerMode name only when that radio becomes checked, so
     * unchecking the others writes nothing.
     */
    private void setupPrayerSilentRadios() {
        silentRadio = getActivity().findViewById(R.id.PrayerSilentRadio);
        vibrateRadio = getActivity().findViewById(R.id.PrayerVibrateRadio);
        airplaneRadio = getActivity().findViewById(R.id.PrayerAirplaneRadio);
        // With prefs null, the radios are found but get no listeners and no restored state.
        if (prefs != null) {
            vibrateRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked)
                        prefs.putString("PrayerInSilentType", RingerMode.VIBRATION.toString());
                }
            });
            silentRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked)
                        prefs.putString("PrayerInSilentType", RingerMode.SILENT.toString());
                }
            });
            airplaneRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked)
                        prefs.putString("PrayerInSilentType", RingerMode.AIRPLANE.toString());
                }
            });
            (prefs.getString("PrayerInSilentType").equals(RingerMode.SILENT.toString()) ? silentRadio : prefs.getString("PrayerInSilentType").equals(RingerMode.AIRPLANE.toString()) ? airplaneRadio : vibrateRadio).setChecked(true);
            // The radios are enabled only when "PrayerInSilent" is "true" in any letter case.
            boolean shouldUseSilent = prefs.getString("PrayerInSilent").toLowerCase().equals(String.valueOf(true));
            vibrateRadio.setEnabled(shouldUseSilent);
            silentRadio.setEnabled(shouldUseSilent);
            airplaneRadio.setEnabled(shouldUseSilent);
        }
    }

    /**
     * The radios are set up first so the switch listener below can enable or disable them.
     */
    private void setupPrayerSilentSwitch() {
        silentSwitch = getActivity().findViewById(R.id.PrayerSilentSwitch);
        if (prefs != null) {
            setupPrayerSilentRadios();
            silentSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (prefs != null) {
                        prefs.putString("PrayerInSilent", String.valueOf(isChecked));

                        // Only turning the switch on shows the notification-policy prompt; turning
                        // it off just stores the value and disables the radios.
                        if (isChecked)
                            SplashScreen.showNotificationPolicyPrompt(getActivity());

                        if (vibrateRadio != null)
                            vibrateRadio.setEnabled(isChecked);

                        if (silentRadio != null)
                            silentRadio.setEnabled(isChecked);

                        if (airplaneRadio != null)
                            airplaneRadio.setEnabled(isChecked);
                    }
                }
            });
            // Attached listener comes first, so restoring an "on" state over an unchecked switch
            // fires it: the value is written back, the prompt is shown and the radios are enabled.
            silentSwitch.setChecked(prefs.getString("PrayerInSilent").toLowerCase().equals("true"));
        }
        FontLoader f = new FontLoader(getActivity());
        Typeface dragonTypeface = f.loadFont(FontType.DRAGON_FONT);
        silentSwitch.setTypeface(dragonTypeface);
        silentSwitch.setTextSize(getActivity().getResources()
                .getDimension(R.dimen.SettingsLinearTitleFontsize));
    }

    /**
     * Has no methods; onAttach only checks that the host implements it.
     */
    public interface OnFragmentInteractionListener {
    }
}
