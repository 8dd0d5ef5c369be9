/*
 * Builds the About settings page: it shows the app version and wires buttons for rating, release
 * notes, email, the website and donation. The views are looked up from the host activity in
 * onResume, so all wiring happens on every resume rather than at inflation. The rating bar, its
 * click and the rate button all lead to openMarket, and the website and donation buttons lead to
 * openLink. Both fire an ACTION_VIEW intent and fall back to a toast when no app can handle it.
 * Attaching fails unless the host implements OnFragmentInteractionListener.
 */
package com.talrorix.siduronandroid.Control;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import app.obnolix.FontLoader;
import app.obnolix.FontType;
import app.obnolix.SettingsStore;
import app.prayer.util.AppTools;

import com.talrorix.siduronandroid.R;

/**
 * A simple fragment subclass.
 * Activities that contain this fragment must implement the
 * {@link AboutFragment.OnFragmentInteractionListener} interface.
 */
public class AboutFragment extends android.support.v4.app.Fragment {
    // the fragment initialization parameters
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    /**
     * These view fields stay null until the first onResume, because they are found through the
     * activity and not in onCreateView.
     */
    private RatingBar ratingBar;
    private Button rateButton, siteButton;
    private ImageButton donationButton;

    private TextView versionText, whatsNewText;
    private Button emailButton;

    public AboutFragment() {
        // Required empty public constructor
    }

    // Attach: the host must implement OnFragmentInteractionListener
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Fails at attach time, so a host missing the empty marker interface crashes at once
        // instead of later.
        if (!(context instanceof OnFragmentInteractionListener)) {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            getArguments().getString(ARG_PARAM1);
            getArguments().getString(ARG_PARAM2);
        }
    }
    /**
     * Reassigned on every resume; the click listeners below read this field when clicked, not when
     * they were created.
     */
    android.support.v4.app.FragmentActivity activity;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_about, container, false);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onResume() {
        super.onResume();
        activity = getActivity();
        // Looking up through the activity works because the inflated fragment layout is already
        // part of the activity's view hierarchy by the time the fragment resumes.
        ratingBar = (RatingBar)activity.findViewById(R.id.AppRatingBar);
        rateButton = (Button)activity.findViewById(R.id.RatingButton);
        versionText = (TextView)activity.findViewById(R.id.AppVersionText);
        whatsNewText = (TextView)activity.findViewById(R.id.WhatsIsNew);
        emailButton = (Button)activity.findViewById(R.id.EmailButton);
        siteButton = (Button)activity.findViewById(R.id.SiteButton);
        donationButton = (ImageButton)activity.findViewById(R.id.DonationButton);
        // A single listener is shared by a click on the bar and the rate button, so both open the
        // same store page.
        View.OnClickListener goToMarketListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openMarket(activity);
            }
        };
        ratingBar.setOnClickListener(goToMarketListener);

        // When the user rates the app, open the market (google play)
        ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                openMarket(activity);

                // manually reset bar to 5 stars when user clicks and goes to market
                RatingBar.OnRatingBarChangeListener ratingChangeListener = ratingBar.getOnRatingBarChangeListener();
                ratingBar.setOnRatingBarChangeListener(null);
                ratingBar.setRating(5.f);
                ratingBar.setOnRatingBarChangeListener(ratingChangeListener);
            }
        });

        //when pressing the rate button, go to Google play
        rateButton.setOnClickListener(goToMarketListener);

        // Looks up the app's own package; on NameNotFoundException the trace is printed and
        // packageInfo stays null.
        PackageInfo packageInfo = null;
        try {
            packageInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        String version = packageInfo.versionName;

        // For example, a versionName of 2.3 is shown as V2.3.
        versionText.setText("V" + version);
        whatsNewText.setClickable(true);
        whatsNewText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The cast requires the host to be an AppCompatActivity, which
                // SettingsActivity is.
                SplashScreen.showReleaseInfo((android.support.v7.app.AppCompatActivity) activity, new SettingsStore(activity), true);
            }
        });
        // Each button gets its own FontLoader, and both load the same Segoe font.
        emailButton.setTypeface(new FontLoader(activity).loadFont(FontType.SEGOE_FONT));
        siteButton.setTypeface(new FontLoader(activity).loadFont(FontType.SEGOE_FONT));
        emailButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openEmail(activity);
            }
        });
        siteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The address is read from string resources at click time, so it follows the
                // current resource configuration.
                Uri webpage = Uri.parse(activity.getResources().getString(R.string.website));
                openLink(activity, webpage);
            }
        });

        donationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Uri webpage = Uri.parse("https://www.paypal.com/cgi-bin/webscr?cmd=_s-xclick&hosted_button_id=YOUR_HOSTED_BUTTON_ID");
                openLink(activity, webpage);
            }
        });




    }

    /**
     * Does nothing when context is null; otherwise AppTools builds and sends the email intent.
     */
    private void openEmail(Context context){
        if (context != null){
            AppTools.sendEmail(context);
        }
    }

    private void openMarket(Context context){
        if (context != null){
            Uri uri = Uri.parse("market://details?id=" + context.getPackageName());
            Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);

            try
            {
                // Uses the fragment's startActivity; the context only supplies the package name
                // and the toast.
                startActivity(goToMarket);
            }
            catch (ActivityNotFoundException e)
            {

                // ActivityNotFoundException means no installed app handles the market scheme, so
                // the user gets a long toast instead of a crash.
                Toast.makeText(context, " unable to find market app", Toast.LENGTH_LONG).show();
            }
        }
    }



    /**
     * Follows the same pattern as openMarket but for any URI, with the same null guard and the
     * same toast on failure.
     */
    private void openLink(Context context, Uri webpage){
        if (context != null){
            Intent intent = new Intent(Intent.ACTION_VIEW, webpage);

            try
            {
                startActivity(intent);
            }
            catch (ActivityNotFoundException e)
            {

                Toast.makeText(context, " unable to find market app", Toast.LENGTH_LONG).show();
            }
        }
    }




    /**
     * This interface must be implemented by activities that contain this
     * fragment.
     */
    public interface OnFragmentInteractionListener {
    }
}
