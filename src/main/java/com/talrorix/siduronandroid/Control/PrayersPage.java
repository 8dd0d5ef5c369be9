/*
 * Lists the prayers of one prayer list, chosen by the "SelectedNosach" extra, as buttons and opens
 * PrayerContainer for the one tapped. onCreate applies the stored locale, sets today's Hebrew date
 * as the title and loads fonts. It then looks up the list in AppTools.getPrayers() and fills the
 * ListView, or finishes if nothing matches. Each tap raises the list's offset by one, stores it in
 * SettingsStore under the list's code, and passes the code and the prayer title to
 * PrayerContainer. onResume reapplies the locale and refreshes the date in the toolbar text.
 */
package com.talrorix.siduronandroid.Control;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import app.prayer.util.AppTools;
import app.obnolix.FontLoader;
import app.obnolix.FontType;
import app.obnolix.HebrewDate;
import app.obnolix.JewishCalendarDay;
import app.obnolix.Prayer;
import app.obnolix.PrayerList;
import app.obnolix.SettingsStore;

import com.talrorix.siduronandroid.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class PrayersPage extends AppCompatActivity {

    FontLoader fontProvider;
    Typeface stamFont, segoeFont, dragonFont;
    Button backButton;
    TextView pageTitle;
    TextView nosachNameTitle;
    TextView toolbarText;
    PrayerList nosach;
    ListView prayersView;
    ArrayAdapter<Prayer> prayersAdapter;
    Context context;


    /**
     * Returns the first list whose code equals the extra, or null when the extra is missing or
     * matches nothing.
     */
    private PrayerList findSelectedNosach() {
        String selectedCode = getIntent().getStringExtra("SelectedNosach");
        for (PrayerList prayerList : AppTools.getPrayers()
        ) {
            if (prayerList.getCode().equals(selectedCode)) {
                return prayerList;
            }
        }
        return null;
    }

    private void setupPrayersList() {
        List<Prayer> prayers = new ArrayList<Prayer>();
        // Prayers whose listener exists and is inactive are left out, and an exception while
        // checking a prayer drops it silently.
        for (Prayer prayer : nosach.getItems()
        ) {
            try {
                if (prayer.listener != null && !prayer.getListener().isActive()) {
                    continue;
                }
                prayers.add(prayer);
            } catch (Exception e) {

            }

        }
        // The adapter and the click listener both index this filtered list, so each position maps
        // to the row shown.
        prayersAdapter = new ArrayAdapter<Prayer>(this, R.layout.nosachim_prayers_button, prayers) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = convertView;
                if (view == null) {
                    view = View.inflate(PrayersPage.this, R.layout.nosachim_prayers_button, null);
                }

                TextView buttonText = (TextView) view.findViewById(R.id.ButtonText);
                LinearLayout buttonContainer = (LinearLayout) view.findViewById(R.id.ButtonContainer);
                buttonText.setTypeface(SettingsActivity.getButtonTypeface());
                buttonText.setText(prayers.get(position).getTitle());
                // Checks the listener again at bind time, hiding a row whose listener became
                // inactive after the list was built.
                view.setVisibility(prayers.get(position).listener != null && !prayers.get(position).listener.isActive() ? View.GONE : View.VISIBLE);
                buttonContainer.setBackground(getResources().getDrawable(R.drawable.siduron_buttons));
                return view;
            }
        };

        prayersView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> av, View v, int pos, long id) {
                Prayer selectedPrayer = prayers.get(pos);
                if (selectedPrayer != null) {
                    // Example: offset 4 becomes 5 and is saved as the string "5" under the list's
                    // code before PrayerContainer starts.
                    nosach.setOffset(nosach.getOffset() + 1);
                    SettingsStore settingsStore = new SettingsStore(context);
                    settingsStore.putString(nosach.getCode(), String.valueOf(nosach.getOffset()));
                    Intent i = new Intent(context, PrayerContainer.class);
                    i.putExtra("selectedNosach", nosach.getCode());
                    i.putExtra("selectedPrayer", selectedPrayer.getTitle());
                    startActivity(i);
                }
            }
        });
        prayersView.setAdapter(prayersAdapter);
    }

    /**
     * Called in onCreate and again in onResume, so a locale changed elsewhere takes effect when
     * the user returns; failures are only logged.
     */
    private void applyStoredLocale() {
        try {
            SplashScreen.applyLocale(SplashScreen.loadLocale(this), this);
        } catch (Exception ex) {
            Log.e("PrayersPage", String.valueOf(ex.getMessage()));
            ex.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_prayers_page);
        context = this;
        applyStoredLocale();
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // From API 24 the date comes from JewishCalendarDay, and on older versions from
        // HebrewDate.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            setTitle(new JewishCalendarDay(Calendar.getInstance(), context, SplashScreen.isInIsrael(context)).toString());
        } else {
            setTitle(new HebrewDate(Calendar.getInstance(), context, SplashScreen.isInIsrael(context)).toString());
        }

        fontProvider = new FontLoader(this);
        stamFont = fontProvider.loadFont(FontType.STAM_FONT);
        segoeFont = fontProvider.loadFont(FontType.SEGOE_FONT);
        dragonFont = fontProvider.loadFont(FontType.DRAGON_FONT);
        fontProvider.loadFont(FontType.SHOFAR_FONT);
        backButton = (Button) findViewById(R.id.backButton);
        backButton.setTypeface(segoeFont);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        toolbarText = (TextView) findViewById(R.id.Prayer_toolbar_text);
        toolbarText.setTypeface(stamFont);
        pageTitle = (TextView) findViewById(R.id.PrayerPageTitle);
        pageTitle.setTypeface(dragonFont);
        nosachNameTitle = (TextView) findViewById(R.id.NosachNameTitle);
        nosachNameTitle.setTypeface(dragonFont);
        prayersView = (ListView) findViewById(R.id.PrayersView);

        nosach = findSelectedNosach();
        // Without a matching list the activity closes before any rows or the list title are set.
        if (nosach == null) {
            finish();
        } else {
            setupPrayersList();
            nosachNameTitle.setText(nosach.getTitle());

        }
    }

    @Override
    public void onResume() {
        super.onResume();
        applyStoredLocale();
        // Rebuilt on each resume so the shown date follows the current day.
        toolbarText.setText(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? new JewishCalendarDay(Calendar.getInstance(), context, SplashScreen.isInIsrael(context)).toString() : new HebrewDate(Calendar.getInstance(), context, SplashScreen.isInIsrael(context)).toString());
    }
}
