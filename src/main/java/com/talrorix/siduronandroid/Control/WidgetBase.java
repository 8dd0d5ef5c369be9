/*
 * A header-and-content card that later code fills in through its protected view fields.
 * Construction inflates a shared layout into the card itself, but only when the context is an
 * AppCompatActivity. Tapping the expander fades the content frame in or out and turns the expander
 * arrow. Tapping share shows the logo text, captures the card's root layout as an image on a
 * worker thread, and then hides the logo again on the main thread. readBooleanSetting turns a
 * stored setting string into a flag.
 */
package com.talrorix.siduronandroid.Control;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.obnolix.FontLoader;
import app.obnolix.FontType;
import app.obnolix.SettingsStore;
import app.prayer.util.AppTools;

import com.talrorix.siduronandroid.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class WidgetBase extends LinearLayout {

    //region Properties

    protected LinearLayout baseContent;
    /**
     * Root of the inflated layout; it is the view captured as an image when sharing.
     */
    protected RelativeLayout widgetBase;
    protected RelativeLayout headIconBackground;
    protected ImageView headIcon;
    protected LinearLayout headIconText;
    /**
     * Its alpha is the open/closed state: getIsOpen and the expander listener both read it.
     */
    protected RelativeLayout contentFrame;
    protected ImageButton expanderButton;
    protected Button pinButton;
    protected ImageButton shareButton;
    protected TextView headerTitle;
    protected TextView headerSubTitle;
    protected TextView headerText;
    protected TextView bottomNoteText;
    protected TextView logoText;
    /**
     * Stays null when the context is not an AppCompatActivity; then nothing is inflated and every
     * view field stays null too.
     */
    protected AppCompatActivity activity;
    protected ProgressBar progressBar;
    /**
     * Starts false; in this class only getIsPinned reads it.
     */
    protected boolean pinned = false;

    //endregion

    public WidgetBase(Context context)
    {
        super(context);

        // Runs during construction, so an override of initViews runs before the subclass's own
        // field initializers.
        initViews(context);
    }

    protected void initViews(final Context context) {
        if (context instanceof AppCompatActivity) {
            activity = (AppCompatActivity)context;

            LayoutInflater li = activity.getLayoutInflater();
            // Passing this as the root attaches the layout's children to this widget, and inflate
            // then returns this widget, so every later lookup searches the card itself.
            View view = li.inflate(R.layout.widget_base_layout, this);

            //Core Layouts
            widgetBase = view.findViewById(R.id.WidgetBase);
            headIconBackground = view.findViewById(R.id.WidgetHeadIconBackground);

            contentFrame = view.findViewById(R.id.WidgetContentFrame);
            headIconText = view.findViewById(R.id.WidgetHeadIconText);

            //region getting views

            baseContent = view.findViewById(R.id.WidgetBaseContent);
            // Shown no matter what the layout declares.
            baseContent.setVisibility(VISIBLE);

            headIcon = view.findViewById(R.id.WidgetHeadIcon);
            pinButton = view.findViewById(R.id.WidgetPinButton);
            Typeface tf = new FontLoader(context).loadFont(FontType.SEGOE_FONT);
            pinButton.setTypeface(tf);

            expanderButton = view.findViewById(R.id.WidgetExpander);
            // The expander is the only control wired to open and close the content frame.
            expanderButton.setOnClickListener(expandListener);

            shareButton = view.findViewById(R.id.WidgetShareButton);

            progressBar = view.findViewById(R.id.WidgetProgress);

            headerTitle = view.findViewById(R.id.WidgetHeaderTitle);
            headerSubTitle = view.findViewById(R.id.WidgetHeaderSubTitle);
            headerText = view.findViewById(R.id.WidgetHeadertext);

            bottomNoteText = view.findViewById(R.id.WidgetBottomNoteTextView);
            logoText = view.findViewById(R.id.WidgetLogoText);
            //Logo text font
            logoText.setTypeface(new FontLoader(activity).loadFont(FontType.DRAGON_FONT));

            //endregion

            shareButton.setClickable(true);
            shareButton.setEnabled(true);
            shareButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Posting to the main looper makes the visibility change run on the UI thread.
                    final Handler handler = new Handler(activity.getMainLooper());
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // The logo is shown only while the widget is captured for sharing
                                logoText.setVisibility(VISIBLE);

                                // The capture runs on a worker thread so the 10 ms pause does not
                                // hold the UI thread while the posted logo change takes effect.
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            Thread.sleep(10);
                                            DateFormat dateFormat = new SimpleDateFormat("ddMMyyyy_HHmmss");

                                            // The title is "Siduron_" followed by two-digit day
                                            // and month, a four-digit year, an underscore, and the
                                            // 24-hour hour, minutes and seconds.
                                            String imgTitle = "Siduron_" + dateFormat.format(new Date());
                                            AppTools.shareViewAsImage(activity, widgetBase, imgTitle);
                                        }
                                        catch (Exception ex1)
                                        {
                                            Log.e("Share button error", "Sharing the widget failed", ex1);
                                        }
                                        finally {
                                            // The finally block hides the logo again whether
                                            // sharing succeeded or threw. It posts the change back
                                            // to the main looper because this code runs on the
                                            // worker thread.
                                            try {
                                                Handler handler = new Handler(activity.getMainLooper());
                                                handler.post(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        try {
                                                            logoText.setVisibility(GONE);
                                                        } catch (Exception ex1) {
                                                        }
                                                    }
                                                });
                                            } catch (Exception ex2) {

                                            }
                                        }
                                    }
                                }).start();
                            }
                            catch (Exception ex1)
                            {
                                Log.e("Share button error", ex1.getMessage());
                            }
                        }
                    });
                }
            });
        }
    }

    /**
     * Returns true only when the stored string equals "true" in any letter case. Without an
     * activity it returns true for every key.
     */
    protected boolean readBooleanSetting(String key) {
        if (activity != null) {
            return new SettingsStore(activity).getString(key).toLowerCase().equals("true");
        } else {
            return true;
        }
    }

    //region Getters

    public boolean getIsOpen() {
        // Only full opacity counts as open, so a frame that is partway through a fade in either
        // direction reports closed.
        return contentFrame.getAlpha() == 1.0f;
    }

    public boolean getIsPinned() {
        return pinned;
    }

    //endregion

    //region Expander Listener

    View.OnClickListener expandListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // Any alpha above zero counts as open, including partway through a fade-in, so a
            // second tap during an opening fade starts a collapse instead.
            float openAlpha = contentFrame.getAlpha();

            if (openAlpha > 0.0f)
            {
                if (contentFrame == null) return;
                // The frame fades out over 100 ms and is then set to GONE, so the collapsed frame
                // takes no layout space.
                contentFrame.animate().alpha(0.0f).setDuration(100).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        contentFrame.setVisibility(View.GONE);
                    }
                });

                if (expanderButton == null) return;
                // Rotation 0 marks the closed state and 180 marks the open state.
                expanderButton.animate().rotation(0.0f).setDuration(100);
            }
            else
            {
                if (contentFrame == null) return;
                // The frame is made visible before the fade starts, so the fade-in can be seen.
                contentFrame.setVisibility(VISIBLE);
                contentFrame.animate().alpha(1.0f).setDuration(100).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        contentFrame.setVisibility(VISIBLE);
                    }
                });
                if (expanderButton == null) return;
                expanderButton.animate().rotation(180.0f).setDuration(100);
            }


        }
    };

    //endregion
}
