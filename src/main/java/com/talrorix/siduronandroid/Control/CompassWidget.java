/*
 * Shows a compass card built on WidgetBase, with a header, a note and a CompassView placed in the
 * content area. The expander button toggles the content by fading its alpha and rotating the
 * arrow, and it starts or stops compass listening so sensors run only while the card is expanded.
 * collapse and expand reuse that toggle through performClick. The pin state is stored as the
 * string "true" or "false" under CompassWidgetPinned and mirrored into the inherited pinned flag.
 */
package com.talrorix.siduronandroid.Control;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.view.View;

import app.obnolix.SettingsStore;

import com.talrorix.siduronandroid.R;

import java.util.Locale;

public class CompassWidget extends WidgetBase {
    /**
     * Created in initViews; it is null only if construction failed before that point.
     */
    CompassView compassView;
    public CompassWidget(Context context) {
        super(context);
        initViews();
    }

    private void initViews(){
        updateBackground();
        // Card setup runs in this order: header and note text, then the compass view, then the
        // toggle, then the pin button.
        progressBar.setVisibility(View.GONE);
        bottomNoteText.setText("");
        headIcon.setImageDrawable(activity.getResources().getDrawable(R.drawable.compass_icon));
        headerTitle.setText(activity.getResources().getString(R.string.CompassTitle));
        bottomNoteText.setText(activity.getResources().getString(R.string.CompassNote));
        compassView = new CompassView(activity);
        baseContent.addView(compassView);
        // The compass starts listening here, but the collapse click below may stop it straight
        // away.
        compassView.start(activity);
        // toggleClickListener is an instance field initializer, so it already exists when the
        // constructor body calls initViews.
        expanderButton.setOnClickListener(toggleClickListener);
        headerSubTitle.setVisibility(View.GONE);
        headerText.setVisibility(View.GONE);
        // If the frame starts visible, a synthetic click collapses it, so the card always starts
        // collapsed. The arrow is then forced to 0 without waiting for the 100 ms rotation.
        if(contentFrame.getAlpha() > 0){
            expanderButton.performClick();
        }
        expanderButton.setRotation(0);
        setupPinButton();
    }

    private void updateBackground(){
        boolean rtl = false;
        // Right to left applies for display language setting 1, or for setting 3 when the default
        // locale's ISO3 code contains "he" (for example "heb").
        if(SplashScreen.getDisplayLanguage() == 1 || (SplashScreen.getDisplayLanguage() == 3 && Locale.getDefault().getISO3Language().contains("he")))
            rtl = true;
        headIconBackground.setBackground(rtl ? activity.getResources().getDrawable(R.drawable.widget_yellow_transparent_rtl_circle_background) : activity.getResources().getDrawable(R.drawable.widget_yellow_transparent_circle_background));
    }


    View.OnClickListener toggleClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Alpha above 0 counts as expanded. Visibility only becomes GONE after the 100 ms
            // fade, while collapse and expand test visibility, so the two can disagree during an
            // animation.
            if(contentFrame.getAlpha() > 0){
                contentFrame.animate().alpha(0).setDuration(100).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        contentFrame.setVisibility(View.GONE);
                    }
                });
                expanderButton.animate().rotation(0).setDuration(100);
                compassView.stopListening();
            }
            else{
                // The frame is made visible before the fade-in, because a GONE view would not show
                // the animation.
                contentFrame.setVisibility(View.VISIBLE);
                contentFrame.animate().alpha(1).setDuration(100).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        contentFrame.setVisibility(View.VISIBLE);
                    }
                });
                expanderButton.animate().rotation(180).setDuration(100);
                compassView.startListening();
            }


        }
    };

    private void setupPinButton(){
        final SettingsStore store  = new SettingsStore(activity);
        // Any stored value other than "true" counts as unpinned.
        boolean isPinned = store.getString("CompassWidgetPinned").equals("true");
        pinButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the stored value on each click instead of the captured isPinned, so
                // repeated clicks alternate correctly.
                if (store.getString("CompassWidgetPinned").equals("true")){
                    store.putString("CompassWidgetPinned", "false");
                    pinButton.setText(Character.toString('\ue718'));
                    pinned = false;
                }
                else{
                    store.putString("CompassWidgetPinned", "true");
                    pinButton.setText(Character.toString('\ue77a'));
                    pinned = true;
                }
            }
        });

        pinButton.setText(Character.toString(isPinned ? '\ue77a' : '\ue718'));
        pinned = isPinned;
    }

    /**
     * Clicks only when the frame is visible, so calling it twice never expands again. Listening is
     * stopped even when the card was already collapsed.
     */
    public void collapse() {
        if (contentFrame != null && expanderButton != null && contentFrame.getVisibility() == View.VISIBLE)
            expanderButton.performClick();

        if (compassView != null){
            compassView.stopListening();
        }
    }


    public void expand() {
        if (contentFrame != null && expanderButton != null && contentFrame.getVisibility() == View.GONE)
            expanderButton.performClick();
        if (compassView != null){
            compassView.startListening();
        }
    }

    /**
     * Stops the sensors without changing the frame, so the card can remain expanded while the
     * compass is idle.
     */
    public void hideCompassView(){
        compassView.stopListening();
    }

}
