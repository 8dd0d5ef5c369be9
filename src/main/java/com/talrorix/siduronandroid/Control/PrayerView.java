/*
 * Shows one prayer as a scrollable screen of styled text lines that are chosen for the current
 * Jewish calendar day and time of day. Either loadPrayer or loadPrayerWithObnolix calls
 * buildPrayerViews, which binds the template widgets, picks the font and gestures, and starts
 * PrayerLoadTask. That task reads the prayer text file and the files it includes on a worker
 * thread, keeping a line only when isDayActive accepts its terms. buildViews then turns the tagged
 * lines into views, expanders and marker entries, and onPostExecute adds them to the container.
 * Every scalable line view observes the shared TextSizeModel, and most also observe mainFont, so
 * pinch resizing and the tikun korim font switch restyle text that is already shown. The volatile
 * autoScrollStopped flag lets the play button stop the AutoScrollTask loop running on its
 * background thread.
 */
package com.talrorix.siduronandroid.Control;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.AssetManager;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.FloatingActionButton;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.talrorix.siduronandroid.R;

import app.prayer.util.AppTools;
import app.obnolix.FilterMode;
import app.obnolix.FontHolder;
import app.obnolix.FontLoader;
import app.obnolix.FontType;
import app.obnolix.HebrewDate;
import app.obnolix.DateInfo;
import app.obnolix.JewishCalendarDay;
import app.obnolix.Label;
import app.obnolix.Nusach;
import app.obnolix.OmerCounter;
import app.obnolix.Prayer;
import app.obnolix.PrayerBookType;
import app.obnolix.PrayerList;
import app.obnolix.ReadingType;
import app.obnolix.SettingsStore;
import app.obnolix.ThemeMode;
import app.obnolix.TimeOfDay;
import app.obnolix.Token;
import app.obnolix.ZmanEntry;
import app.obnolix.ZmanType;
import app.obnolix.ObnolixCalendar;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Observable;
import java.util.Stack;

/*
    The PrayerView Class is a custom View that shows a prayer customized view.
    It's used to show a specific prayer in different formats according to the functionality of the PrayerView Control Task.
    The Control Task is PrayerLoadTask - It loads the source txt file of the selected prayer and parses it into a customized Views collection.
 */
public class PrayerView extends RelativeLayout {
    /**
     * Assigned by buildPrayerViews. reloadPrayer restarts only when both this and prayerInfo are
     * non-null. Its category decides whether the tikun korim button is shown, and its code is part
     * of every expander's pin key.
     */
    private PrayerList prayer; //the prayer sub-category for PrayerLoadTask
    private Prayer prayerInfo; //the prayer parent category
    /**
     * Null until buildPrayerViews calls setFontSizes, which replaces it on every load. Pinch
     * resizing and setTextSize therefore need a load to have started. Views built in a later load
     * register with the new model.
     */
    private TextSizeModel textSizeModel = null; //observable Text-Size view model

    /**
     * Created by startLoadTask. It is cleared in onPostExecute after a successful load and in
     * onCancelled, and stopTasks cancels it.
     */
    PrayerLoadTask loadTask = null; //the file loader task
    /**
     * When this is null, isDayActive uses fixed clock times instead of real sunset and dawn, and a
     * "[TIMES ...]" line turns into an empty line.
     */
    ObnolixCalendar dayTimes = null; //the day's prayer times, if given
    /**
     * Built once in initViews for the moment of construction, so "today" in isDayActive means the
     * construction day. isDayActive builds a fresh DateInfo for tomorrow on every call.
     * loadPrayerWithObnolix moves its evening hour to the given sunset hour.
     */
    DateInfo calendar; //today's Hebrew date info
    private ScrollView scroller; //the prayer text container ScrollView widget
    private TextView titleView; //the Prayer title view
    private LinearLayout prayerContainer; //the template's prayer container View
    private TextView subtitleView;  // a label on the center top of the screen that shows the prayer title & sub headline if any.
    RelativeLayout titleContainer; //the navigation layout
    private TextView scrollLevelView; //indicator for the scroll level.
    LinearLayout scrollButtonsContainer; //Play/FAB buttons container LinearLayout

    private Button hamburgerButton; //the settings collapsing hamburger button
    private Button backButton; //the prayer navigation back page button
    private RelativeLayout menuContainer; //Prayer menu wrapping container.
    private ListView markersList; //a wrapping list that holds all markers options

    private RelativeLayout loadingCover; //the loading cover container
    protected ProgressBar loadingRing; //the loading progress ring widget
    protected TextView percentsView; //the loading progress percents text widget
    protected TextView processView; //the loading text widget
    FloatingActionButton playFab; //the play/pause autoscroll FAB.
    FloatingActionButton downFab; //slowing down autoscrolling FAB.
    FloatingActionButton upFab; //speeding autoscrolling FAB.

    private FloatingActionButton saveTextSizeFab; //the save text size button
    Button tikunKorimButton; //the tikun korim set button.
    /**
     * setTikunKorimButton runs from initViews before buildPrayerViews assigns mainFont, so this is
     * null at first. The first activation then copies the current typeface and name into a new
     * holder.
     */
    private FontHolder tikunKorimBackupFont = null; //holds the regular prayer font if tikun korim set is loaded
    private boolean tikunKorimActive = false; //is the tikun korim font active.
    private LinearLayout pageCover; //a transparent grey cover behind the menu

    //colors for the style
    int tealColor = Color.parseColor("#008080");
    int textColor = Color.parseColor("#000000");
    int orangeColor = Color.parseColor("#FFA500");
    int redColor = Color.parseColor("#EF0000");
    int blueColor = Color.parseColor("#0000FF");
    int grayColor = Color.parseColor("#555555");
    int greenColor = Color.parseColor("#008800");
    int darkRedColor = Color.parseColor("#8B0000");
    int darkBlueColor = Color.parseColor("#00008B");
    int goldColor = Color.parseColor("#EEBC1D");
    /**
     * These three are set only in initLoadingCover and are used only for the progress ring tint.
     */
    int accentColor;
    int darkGreenColor;
    int lightRedColor;
    int scrollBackgroundColor = Color.WHITE;
    int titleBackgroundColor = Color.WHITE;
    int prayerBackgroundColor = Color.WHITE;
    int menuBackgroundColor = Color.WHITE;
    int pageCoverColor = Color.parseColor("#95000000");


    /**
     * Starting values only: setFontSizes recomputes them from the saved font size. With 26 it
     * gives large 44.2, small and medium 17.992, and title 26.
     */
    float largeTextSize = 34f;
    float baseTextSize = 20f;
    float smallTextSize = 15f;
    float titleTextSize = 20f;
    float mediumTextSize = 15f;

    /**
     * Relative span sizes: boldFactor is used by buildBoldSpan, subFactor and commentFactor by
     * buildStyledText, and hebrewFactor by buildSmallSpan.
     */
    float boldFactor = 1.1f;
    float subFactor = 0.85f;
    float commentFactor = 0.75f;
    float hebrewFactor = 0.67f;

    /**
     * Read only when buildPrayerViews runs with loaded false. It reaches PrayerLoadTask as its
     * showHidden argument, which is stored as includeHidden.
     */
    private boolean fastLoading = false; //the "FastPrayerLoading" setting
    boolean useStamFont = false; //a STAM font is selected; on old API levels the text is stripped for it.
    boolean showGodRealName = false; //a flag to decide how to see the Lord in prayer. as his real given name or as nickname
    ReadingType blockType = ReadingType.NORMAL_TYPE; //the current prayer text parsing type

    //auto-scroll related vars
    AutoScrollTask autoScrollTask = null; //an autoscrolling async task
    /**
     * The AutoScrollTask loop reads this on its worker thread while the play button, stopTasks and
     * the task's own callbacks write it on the UI thread. volatile makes each write visible to the
     * loop on its next check.
     */
    volatile boolean autoScrollStopped = true; //indicator for user cancelation of the autoscrolling async task
    /**
     * Changes in steps of 1.5 starting from 1, so its values are 1, 2.5, 4 … 25, 26.5. The level
     * shown is round(speed / 1.5): 1 shows 1, 4 shows 3, and 26.5 shows 18.
     */
    double scrollSpeed = 1.0; //holds the scrolling level
    private double scrollMultiplier = 1.0; //a static factor for the scrolling level. it's not being changed.
    private boolean hideTitleOnScroll = true; //hide the Navigation bar when scrolling
    /**
     * scrollChangedListener uses these two to compare each scroll position with the last anchor
     * and with the direction it last acted on.
     */
    private int lastScrollY = 0; //last scrolling metrics
    private int scrollDirection = 0; //scrolling direction, up/donw

    private boolean showNavigation = true;

    boolean loaded = false; //a flag to indicate if text file has been loaded and parsed into view successfuly
    boolean loadingInProgress = false; //a flag to indicate if text file is currently loaded/in process.

    // The background drawables for navigation expanders.
    LayerDrawable expanderBackground = null;
    StateListDrawable expanderHeadBackground = null;

    SettingsStore settings; //the Siduron app. settings store


    /**
     * Hides the title bar after a large downward scroll and shows it again after a small upward
     * scroll or a return near the top. Scrolling away from the top leaves lastScrollY unchanged
     * until the bar moves. Example: anchor 0 and direction 0, a scroll to 500 returns without
     * updating, and the hide branch fires only once scrollY goes past 900 while staying above 100.
     */
    ViewTreeObserver.OnScrollChangedListener scrollChangedListener = new ViewTreeObserver.OnScrollChangedListener() {
        //show/hide the nav. bar on scrolling
        @Override
        public void onScrollChanged() {
            if (hideTitleOnScroll) {
                int scrollY = scroller.getScrollY();
                double pixels = titleContainer.getHeight();
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) titleContainer.getLayoutParams();

                // The topMargin test skips hiding when the bar already sits at its full negative
                // height. After the fade the margin is set to minus the bar height so the bar
                // stops taking space, not just turns transparent.
                if (scrollY - lastScrollY > 900 && params.topMargin > pixels * -1 && scrollY > 100) {
                    scrollDirection = 1;
                    // Scrolling down
                    titleContainer.animate().alpha(0.0f).setDuration(350).setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) titleContainer.getLayoutParams();
                            params.setMargins(0, titleContainer.getHeight() * -1, 0, 0);
                            titleContainer.setLayoutParams(params);
                        }
                    });
                } else if ((scrollY - lastScrollY < -20 && params.topMargin <= 0) || (lastScrollY > 20 && scrollY < 20)) {
                    scrollDirection = -1;
                    // Scrolling up
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            titleContainer.animate().alpha(1.0f).setDuration(400).setListener(new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationStart(Animator animation) {
                                    super.onAnimationStart(animation);
                                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) titleContainer.getLayoutParams();
                                    params.setMargins(0, 0, 0, 0);
                                    titleContainer.setLayoutParams(params);

                                }
                            });
                        }
                    }, 0);
                } else if ((scrollY - lastScrollY <= 0 || scrollDirection != 1) && (scrollY - lastScrollY >= 0 || scrollDirection != -1)) {
                    return;
                }
                // Updated only after a hide or show, or when the movement continues in the
                // recorded direction.
                lastScrollY = scrollY;
            }

        }
    };

    boolean notInIsrael = false; //an indicator that the user is not located within Israel
    private boolean twoFingerGesture = false; //an indicator for a pinch gesture is uses for font size change
    private float pinchDistance = 0f; //the size itself of the pinch gesture that indicate the font size change

    int tapCount = 0;
    /**
     * -1 means no gesture is being tracked. Swipe detection on the line views uses swipeStartX and
     * swipeStartY. The scroller's own listener uses swipeStartX and pointerStartY when vertical
     * scrolling is off.
     */
    float swipeStartY = -1; //for side swipe detection
    float swipeStartX = -1; //for side swipe detection
    float pointerStartY = -1; //for side swipe detection
    boolean swiping = false; //a flag for side swipeing
    boolean scrollEnabled = true; //if vertical scrolling is enabled
    /**
     * Set to true by PrayerLoadTask when its worker thread had no Looper and it called
     * Looper.prepare.
     */
    private boolean looperOwner = false; //the load task prepared its own looper

    /**
     * setupTouchListeners creates these three only when scrollEnabled is true. Otherwise they stay
     * null, and the line views receive null listeners.
     */
    View.OnTouchListener touchListener = null; //side swipe listener for the text lines
    View.OnClickListener clickListener = null; //click listener for the text lines
    View.OnLongClickListener longClickListener = null; //long click listener that shows/hides the scroll buttons

    /**
     * The pinch handling on the scroller records the last positions of the two pointers here and
     * sets the second pair to -1 when the gesture ends.
     */
    private float firstPointerX;
    private float firstPointerY;
    private float secondPointerX;
    private float secondPointerY;

    android.support.v7.app.AppCompatActivity activity; //the parent activity that creates this view

    ViewConfiguration viewConfig; //view configuration container, used in multitouch gestures
    int touchSlop; //touch helper for pinch gesture, used for font size change

    /**
     * initViews casts the hosting activity to this interface, so an activity that does not
     * implement LoadCallback makes construction throw ClassCastException.
     */
    LoadCallback listener; //the parent activity callback, called when the text loading failed

    /**
     * A FontHolder that line views register with. The tikun korim button calls update on this same
     * instance, which lets already built lines change font. buildPrayerViews replaces it with a
     * new holder on each full rebind.
     */
    FontHolder mainFont; //the regular prayer text's font

    /**
     * initViews sets activity only when the context is an AppCompatActivity and then uses it, so
     * this constructor needs such a context. Colors keep their field defaults here, because
     * neither theme reading path runs.
     */
    public PrayerView(Context context, AttributeSet attributeSet, int defStyleAttr, boolean placeHolder) {
        super(context, attributeSet, defStyleAttr);
        initViews(context);
    }
    /**
     * The colors are set before initViews, because initViews and the views built later read the
     * color fields. On API 21 and up they come from the theme's styled attributes, and on older
     * levels from loadThemeColors.
     */
    public PrayerView(android.support.v7.app.AppCompatActivity context) {
        super(context);
        activity = context;
        if (Build.VERSION.SDK_INT >= 21) {
            TypedValue typedValue = new TypedValue();
            context.getTheme().resolveAttribute(android.R.attr.textColorPrimary, typedValue, true);

            // The indexes below must match the attribute order in R.styleable.CTAppTheme. A
            // missing attribute keeps the field's default color.
            final TypedArray styledAttributes = context.obtainStyledAttributes(R.styleable.CTAppTheme);

            try {
                textColor = styledAttributes.getColor(11, textColor);
                blueColor = styledAttributes.getColor(8, blueColor);
                orangeColor = styledAttributes.getColor(4, orangeColor);
                tealColor = styledAttributes.getColor(7, tealColor);
                redColor = styledAttributes.getColor(0, redColor);
                greenColor = styledAttributes.getColor(13, greenColor);
                darkBlueColor = styledAttributes.getColor(6, darkBlueColor);
                darkRedColor = styledAttributes.getColor(5, darkRedColor);
                goldColor = styledAttributes.getColor(10, goldColor);
                scrollBackgroundColor = styledAttributes.getColor(1, scrollBackgroundColor);
                prayerBackgroundColor = styledAttributes.getColor(2, prayerBackgroundColor);
                menuBackgroundColor = styledAttributes.getColor(3, menuBackgroundColor);
                titleBackgroundColor = styledAttributes.getColor(14, titleBackgroundColor);
                pageCoverColor = styledAttributes.getColor(9, pageCoverColor);
                grayColor = styledAttributes.getColor(12, grayColor);
            }
            catch (Exception e)
            { e.printStackTrace(); }
        } else {
            // settings is still null here, so loadThemeColors creates the SettingsStore itself.
            // initViews then replaces it with a new one.
            loadThemeColors();
        }

        initViews(context);
    }
    //this method enables or disables the navigation buttons.
    private void setNavButtonsEnabled(boolean enabled){
        if (playFab != null)
            playFab.setEnabled(enabled);
        if (downFab != null)
            downFab.setEnabled(enabled);
        if (upFab != null)
            upFab.setEnabled(enabled);
    }
    //initialialize the components
    private void initViews(Context context)
    {
        if (context instanceof  android.support.v7.app.AppCompatActivity)
            activity = (android.support.v7.app.AppCompatActivity)context;

        Calendar today = Calendar.getInstance();
        // API 24 and up use JewishCalendarDay; older versions use HebrewDate. The same split
        // appears wherever a DateInfo is built.
        calendar = Build.VERSION.SDK_INT >= 24 ?
                new JewishCalendarDay(today, activity, SplashScreen.isInIsrael(activity)) :
                new HebrewDate(today, activity, SplashScreen.isInIsrael(activity));
//prepare the correct location (prayer activity) layout to parse and infalte into view.
        int layoutId = Build.VERSION.SDK_INT >= 21 ? R.layout.prayer_template : R.layout.prayer_template44;
        // A LoadCallback that the load task calls with false and "Error" when the text cannot be
        // read or parsed.
        listener = (LoadCallback)activity;
        // Inflating with this as the root attaches the template's children directly to this
        // RelativeLayout.
        View content = activity.getLayoutInflater().inflate(layoutId, this);

        // mainFont is still null at this point, which is why the tikun korim backup font starts as
        // null.
        setTikunKorimButton(content);
        settings = new SettingsStore(activity);
//decide if vertical auto-scrolling is active
        scrollEnabled = settings.getString("EnableScroll").toLowerCase().equals("true");
        //set the layout params.
        LinearLayout.LayoutParams layoutParams = new AppBarLayout.LayoutParams
                (ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        layoutParams.setMargins(0, 0, 0, 0);
        setLayoutParams(layoutParams);
//prepare the navigation scrolling buttons container, according to scroll setting state.
        scrollButtonsContainer = (LinearLayout) content.findViewById(R.id.ScrollButtonsContainerLayout);
        // The alpha is set together with the visibility because the long-click handler decides
        // which way to toggle from alpha > 0. The HideScrollButtons value it saves is restored
        // here on the next construction.
        if (settings.getString("EnableScroll").equals(String.valueOf(false)) ||
                settings.getString("HideScrollButtons").equals(String.valueOf(true))){
            scrollButtonsContainer.setVisibility(GONE);
            scrollButtonsContainer.setAlpha(0.0f);
        }
        else{
            scrollButtonsContainer.setVisibility(VISIBLE);
            scrollButtonsContainer.setAlpha(0.9f);
        }

        scrollLevelView = (TextView) content.findViewById(R.id.ScrollLevelIndicator);
//refresh settings and set text-size if needed
        readSettings();
        initPlaceholder();


        // The optional header in the template gets the theme text and background colors. If the
        // layout has no header, this part is skipped.
        LinearLayout prayerHeader = (LinearLayout) content.findViewById(R.id.PrayerMemory);
        if (prayerHeader != null){
            TextView str1 = (TextView) prayerHeader.findViewById(R.id.MemortText1);
            TextView str2 = (TextView) prayerHeader.findViewById(R.id.MemortText2);
            if (str1 != null )str1.setTextColor(textColor);
            if (str2 != null )str2.setTextColor(textColor);
            prayerHeader.setBackgroundColor(prayerBackgroundColor);

        }
    }
    /**
     * Returns false and starts nothing when any of the views bound by buildPrayerViews is still
     * missing. Its result becomes loaded, so getIsLoaded is true as soon as the task has been
     * launched, before the text has arrived.
     */
    private boolean startLoadTask(){
        //if Prayer and text are fine, launch the text loader async task
        if (prayer != null && prayerInfo != null && prayerContainer != null && titleView != null && subtitleView != null) {
            titleView.setText(prayerInfo.getTitle());
            subtitleView.setText(prayer.getTitle());
            titleView.setTypeface(new FontLoader(activity).loadFont(FontType.STAM_FONT));
            subtitleView.setTypeface(new FontLoader(activity).loadFont(FontType.DRAGON_FONT));
            hamburgerButton.setTypeface(new FontLoader(activity).loadFont(FontType.SEGOE_FONT));
            // The hamburger listener is set again on every load. The menu is toggled only when
            // menuContainer was found.
            hamburgerButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (menuContainer != null)
                        toggleMenu();
                }
            });

            // The PrayerLoadTask constructor reads loadingRing, settings and activity.
            // buildPrayerViews calls initLoadingCover first, so the ring is already bound.
            loadTask = new PrayerLoadTask(prayer,prayerInfo, prayerContainer,fastLoading);
            loadTask.execute((Void) null);
            return true;
        }
        return false;
    }
    /**
     * false means start. A new AutoScrollTask is started each time, so callers launch one only
     * when none is running. The up button appears only above the minimum speed of 1, and the down
     * button only while the speed is still 25 or less.
     */
    private void updatePlayState(boolean stopped){
        if (!stopped){
            autoScrollTask = new AutoScrollTask(scroller, autoScrollStopped,scrollMultiplier,scrollSpeed);
            autoScrollTask.execute((Void) null);
            if (scrollLevelView != null)
                scrollLevelView.setVisibility(View.VISIBLE);
            if (upFab != null){
                if ( scrollSpeed != 1)
                    upFab.setVisibility(View.VISIBLE);
                else
                    upFab.setVisibility(View.GONE);
            }
            if (downFab != null){
                if (scrollSpeed <= 25)
                    downFab.setVisibility(View.VISIBLE);
                else
                    downFab.setVisibility(View.GONE);
            }
            playFab.setImageDrawable(activity.getResources().getDrawable(R.drawable.pause_icon));
        }
        else{
            playFab.setImageDrawable(getResources().getDrawable(R.drawable.play_icon));
            if (upFab != null)
                upFab.setVisibility(View.GONE);
            if (scrollLevelView != null)
                scrollLevelView.setVisibility(View.GONE);
            if (downFab != null)
                downFab.setVisibility(View.GONE);
        }
    }
    /**
     * The menu's visibility decides which way to go. Closing fades the menu over 200 ms and the
     * cover over 50 ms, then sets both GONE and removes the cover's click listener. Opening sets
     * VISIBLE first, so the alpha animation can be seen, and a tap on the grey cover closes the
     * menu again.
     */
    private void toggleMenu(){

        if (menuContainer.getVisibility() == VISIBLE) {
            menuContainer.animate().alpha(0.0f).setDuration(200).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    menuContainer.setVisibility(View.GONE);
                }
            });
            pageCover.animate().alpha(0.0f).setDuration(50).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    pageCover.setVisibility(View.GONE);
                    pageCover.setOnClickListener(null);
                }
            });

        }
        else{
            menuContainer.setVisibility(VISIBLE);
            menuContainer.animate().alpha(1.0f).setDuration(50).setListener(null);
            pageCover.setVisibility(menuContainer.getVisibility());
            pageCover.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggleMenu();
                }
            });

            pageCover.animate().alpha(1.0f).setDuration(150).setListener(null);
        }

    }

    /**
     * Color path for API levels below 21. The NightMode and NightModeType settings pick the pre-21
     * expander drawables and the ThemeMode. Any exception while loading or casting the drawables
     * is swallowed and leaves them null.
     */
    private void loadThemeColors(){
        if (settings == null) {
            settings = new SettingsStore(activity);
        }
        scrollEnabled = settings.getString("EnableScroll").equals(String.valueOf(true));

        boolean nightMode = settings.getString("NightMode").toLowerCase().equals("true");
        boolean darkTheme = settings.getString("NightModeType").toLowerCase().equals("dark");

        try {
            if (nightMode) {
                if (darkTheme) {
                    expanderHeadBackground = (StateListDrawable) activity.getResources().getDrawable(R.drawable.expander_head_background44_night);
                    expanderBackground = (LayerDrawable) activity.getResources().getDrawable(R.drawable.expander_background44_night);
                } else {
                    expanderHeadBackground = (StateListDrawable) activity.getResources().getDrawable(R.drawable.expander_head_background44_night_noblue);
                    expanderBackground = (LayerDrawable) activity.getResources().getDrawable(R.drawable.expander_background44_night_noblue);
                }
            } else {
                expanderHeadBackground = (StateListDrawable) activity.getResources().getDrawable(R.drawable.expander_head_background44);
                expanderBackground = (LayerDrawable) activity.getResources().getDrawable(R.drawable.expander_background44);
            }
        } catch (Exception ex) {
        }

        // Example: NightMode "true" with NightModeType "dark" gives DARK. Night mode with any
        // other type gives NO_BLUE, and no night mode gives LIGHT.
        ThemeMode mode = !nightMode ? ThemeMode.LIGHT : (darkTheme ? ThemeMode.DARK : ThemeMode.NO_BLUE);
        int[] colors = AppTools.colorsForTheme(mode);

        // The array from AppTools.colorsForTheme is read as color resource ids in the fixed order
        // 0 to 14 shown here. A null array leaves every color at its earlier value.
        if (colors != null) {
            textColor = activity.getResources().getColor(colors[0]);
            blueColor = activity.getResources().getColor(colors[1]);
            orangeColor = activity.getResources().getColor(colors[2]);
            tealColor = activity.getResources().getColor(colors[3]);
            redColor = activity.getResources().getColor(colors[4]);
            greenColor = activity.getResources().getColor(colors[5]);
            darkBlueColor = activity.getResources().getColor(colors[6]);
            darkRedColor = activity.getResources().getColor(colors[7]);
            goldColor = activity.getResources().getColor(colors[8]);
            scrollBackgroundColor = activity.getResources().getColor(colors[9]);
            prayerBackgroundColor = activity.getResources().getColor(colors[10]);
            menuBackgroundColor = activity.getResources().getColor(colors[11]);
            titleBackgroundColor = activity.getResources().getColor(colors[12]);
            pageCoverColor = activity.getResources().getColor(colors[13]);
            grayColor = activity.getResources().getColor(colors[14]);
        }
    }

    /**
     * Finds the loading widgets through the activity and makes the cover visible. buildPrayerViews
     * calls it on every load before the task starts.
     */
    private void initLoadingCover(){
        loadingCover = (RelativeLayout) activity.findViewById(R.id.LoadingCoverContainer);
        loadingRing = (ProgressBar)activity.findViewById(R.id.LoadingCoverProgressRing);
        percentsView = (TextView)activity.findViewById(R.id.LoadingCoverProgressPercents);
        processView = (TextView) activity.findViewById(R.id.LoadingCoverProcessText);

        loadingCover.setVisibility(VISIBLE);

        lightRedColor = activity.getResources().getColor(R.color.lightRed);
        accentColor = activity.getResources().getColor(R.color.colorAccent);
        darkGreenColor = activity.getResources().getColor(R.color.darkGreen);
        final int[][] states = new int[2][2];
        states[0] = new int[]{0, 35, 75};
        states[1] = new int[]{35,75, 100};

        // setProgressTintList exists only from API 21, so older devices keep the ring's default
        // tint.
        if (android.os.Build.VERSION.SDK_INT >= 21){
            loadingRing.setProgressTintList(
                    new ColorStateList(
                            states,
                            new int[]{
                                    lightRedColor,
                                    accentColor,
                                    darkGreenColor
                            }
                    )
            );
        }
        setLoadingCoverPercents(3);
        processView.setText( activity.getResources().getString(R.string.PreparingText));
    }

    private void initPlaceholder(){
    }

    /**
     * Each flag is true only when the stored text equals "true" ignoring case. Any other value,
     * including an empty one, counts as false.
     */
    private void readSettings(){
        if (settings != null){
            setScrollButtonsSide(settings.getString("ScrollButtonsLeft").toLowerCase().equals("true"));
            hideTitleOnScroll = settings.getString("HideTitleByScrolling").toLowerCase().equals("true");
            showGodRealName = settings.getString("ShowGodNames").toLowerCase().equals("true");
        }
    }

    /**
     * The scroll-change listener needs API 23. On older devices the buttons are never switched off
     * while the user scrolls by hand, only when autoscroll reaches the bottom.
     */
    private void setupScrollAndTouch() {
        if (Build.VERSION.SDK_INT >= 23) {
            scroller.setOnScrollChangeListener(new OnScrollChangeListener() {
                @Override
                public void onScrollChange(View v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                    setNavButtonsEnabled(scroller.canScrollVertically(130));
                }
            });
        }

        setupTouchListeners();
    }

    /**
     * Builds the three listeners that buildViews attaches to every line, and only when vertical
     * scrolling is enabled. A move counts as a side swipe once the horizontal distance beats the
     * vertical by more than 200 px. Example: a touch from (500, 800) to (250, 820) gives a
     * horizontal distance of 250 against 20 + 200, so a leftward swipe opens a closed menu. Only
     * one toggle happens per touch, because swiping is cleared after it.
     */
    private void setupTouchListeners() {
        if (scrollEnabled) {
            touchListener = new OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    switch (motionEvent.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            swipeStartY = motionEvent.getY();
                            swipeStartX = motionEvent.getX();
                            swiping = true;
                            break;
                        case MotionEvent.ACTION_MOVE:
                            float diffX = motionEvent.getX() - swipeStartX;
                            float deltaX = Math.abs(motionEvent.getX() - swipeStartX);
                            float deltaY = Math.abs(motionEvent.getY() - swipeStartY);
                            if (swiping) {
                                if (deltaX > deltaY + 200) {
                                    // The menu's alpha tells whether it is open: 0 means closed. A
                                    // leftward swipe opens only a closed menu, and a rightward
                                    // swipe closes only an open one.
                                    if (diffX < 0 && menuContainer.getAlpha() == 0
                                            || diffX > 0 && menuContainer.getAlpha() > 0) {
                                        toggleMenu();
                                    }
                                    swiping = false;
                                }
                            }
                            break;
                        case MotionEvent.ACTION_UP:
                            swiping = false;
                            swipeStartX = -1;
                    }

                    // Returning false leaves the event unconsumed, so clicks, long clicks and
                    // scrolling still reach the line and the scroller.
                    return false;
                }
            };
            clickListener = new ScrollClickHandler(this);

            // Does nothing during a two-finger pinch, so resizing does not also toggle the
            // buttons. Otherwise it toggles the scroll buttons and saves HideScrollButtons, which
            // initViews reads on the next construction. It returns false, leaving the long press
            // unconsumed.
            longClickListener = new OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if (twoFingerGesture || scrollButtonsContainer == null)
                        return false;
                    if (scrollButtonsContainer.getAlpha() > 0) {
                        scrollButtonsContainer.animate().alpha(0.0f).setDuration(1).setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                super.onAnimationEnd(animation);
                                scrollButtonsContainer.setVisibility(View.GONE);
                                settings.putString("HideScrollButtons", String.valueOf(true));
                            }
                        });
                    } else {
                        // The container is made VISIBLE when the fade starts, so the 0.9 alpha
                        // animation can be seen.
                        scrollButtonsContainer.animate().alpha(0.9f).setDuration(1).setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationStart(Animator animation) {
                                super.onAnimationEnd(animation);
                                scrollButtonsContainer.setVisibility(View.VISIBLE);
                                settings.putString("HideScrollButtons", String.valueOf(false));
                            }
                        });
                    }
                    return false;
                }
            };
        }
    }

    // Set up clicks for scroll FABs
    private void setupScrollFabs(final FloatingActionButton downFab, final FloatingActionButton upFab) {
        if (downFab != null) {
            downFab.setVisibility(View.GONE);
            downFab.setImageDrawable(activity.getResources().getDrawable(R.drawable.down_arrow));
            downFab.setOnClickListener(new OnClickListener() {
                public void onClick(View view) {
                    // Example: at 25 a tap gives 26.5, which is above 25, so the button hides and
                    // the level shown becomes round(26.5 / 1.5) = 18.
                    if (scrollSpeed <= 25)
                        scrollSpeed += 1.5;
                    if (scrollSpeed > 25)
                        downFab.setVisibility(View.GONE);
                    if (scrollSpeed > 1) {
                        upFab.setVisibility(View.VISIBLE);
                    } else {
                        upFab.setVisibility(View.GONE);
                    }
                    if (scrollLevelView != null)
                        scrollLevelView.setText(String.valueOf((int) Math.round(scrollSpeed / 1.5)));
                }
            });
        }
        if (upFab != null) {
            upFab.setVisibility(View.GONE);
            upFab.setImageDrawable(activity.getResources().getDrawable(R.drawable.up_arrow));
            upFab.setOnClickListener(new OnClickListener() {
                public void onClick(View view) {
                    // 1.5 is exact in binary floating point, so stepping down from 2.5 lands on
                    // exactly 1.0, and the == 1 test hides the button at the minimum.
                    if (scrollSpeed > 1)
                        scrollSpeed -= 1.5;
                    if (scrollSpeed == 1) {
                        upFab.setVisibility(View.GONE);
                    }
                    if (scrollSpeed <= 25) {
                        downFab.setVisibility(View.VISIBLE);
                    }

                    if (scrollLevelView != null)
                        scrollLevelView.setText(String.valueOf((int) Math.round(scrollSpeed / 1.5)));
                }
            });
        }
    }

    // Prepares the prayer screen and starts loading the prayer text
    private void buildPrayerViews(PrayerList prayerList, Prayer prayerInfo, boolean showNavigation)
    {
        this.showNavigation = showNavigation;   //first we keep user preferance on navigation view.
        loadingInProgress = true;
        prayer = prayerList;
        this.prayerInfo = prayerInfo;
        if (tikunKorimButton != null) {
            if (prayerList != null && prayerList.getCategory() == PrayerBookType.HUMASH)
                tikunKorimButton.setVisibility(View.VISIBLE);
            else
                tikunKorimButton.setVisibility(View.GONE);
        }
        if (!loaded) {
            //no need to reload, text is loaded.
            fastLoading = settings.getString("FastPrayerLoading").toLowerCase().equals("true");
            notInIsrael = settings.getString("ImInIsrael").toLowerCase().equals("false");
            FontLoader loader = new FontLoader(activity);
            useStamFont = false;
            FontType font = FontType.ALEF_FONT; //default
            //font detection
            switch (settings.getString("PrayerFont").toLowerCase()) {
                case "סת\"ם":
                    font = FontType.STAM_FONT;
                    useStamFont = true;
                    break;
                case "סת\"ם ספרד":
                    font = FontType.STAM_SFARD;
                    useStamFont = true;
                    break;
                case "שפרה":
                    font = FontType.SHIFRA_FONT;
                    break;
                case "אביגיל":
                    font = FontType.AVIGAIL_FONT;
                    break;
                case "פלאי":
                    font = FontType.WONDERLAND_FONT;
                    break;
                case "אלף":
                    font = FontType.ALEF_FONT;
                    break;
                case "שופר":
                    font = FontType.SHOFAR_FONT;
                    break;
                case "שמואל":
                    font = FontType.SHMUEL_FONT;
                    break;
                case "טרשים":
                    font = FontType.TRASHIM_FONT;
                    break;
                case "פרנק":
                    font = FontType.FRANK_FONT;
                    break;
            }
            // A new holder each time this block runs. Views from earlier loads stay registered
            // with the old holder.
            mainFont = new FontHolder(loader.loadFont(font), font.name());
            //End of font detection
            //load settings.
            titleContainer = (RelativeLayout) activity.findViewById(R.id.PrayerTitleContainer);
            prayerContainer = (LinearLayout) activity.findViewById(R.id.PrayerContainer);
            titleView = (TextView) activity.findViewById(R.id.PrayerTitle);
            // Only below API 21 does the title bar get titleBackgroundColor set here in code.
            if (Build.VERSION.SDK_INT < 21)
                titleContainer.setBackgroundColor(titleBackgroundColor);
            subtitleView = (TextView) activity.findViewById(R.id.PrayerSubTitle);
            subtitleView.setTextColor(textColor);
            hamburgerButton = (Button) activity.findViewById(R.id.HamburgerButton);
            hamburgerButton.setTextColor(textColor);
            backButton = (Button) activity.findViewById(R.id.PrayerBackButton);
            backButton.setTextColor(textColor);
            menuContainer = (RelativeLayout) activity.findViewById(R.id.MenuContainer);
            menuContainer.setBackgroundColor(menuBackgroundColor);
            // The menu starts transparent, because the swipe handlers treat alpha 0 as closed.
            menuContainer.setAlpha(0.0f);
            pageCover = (LinearLayout) activity.findViewById(R.id.PageCover);
            pageCover.setBackgroundColor(pageCoverColor);
            markersList = (ListView) activity.findViewById(R.id.MarkersListView);
            scroller = (ScrollView) activity.findViewById(R.id.Scroller);
            scroller.setBackgroundColor(scrollBackgroundColor);
            // Hiding the navigation bar also removes the container's padding, so the text starts
            // at the top edge.
            titleContainer.setVisibility(this.showNavigation ? VISIBLE : GONE);
            if (!this.showNavigation)
                prayerContainer.setPadding(0, 0, 0, 0);

            // The touch listener below removes this listener on ACTION_DOWN and adds it back on
            // ACTION_UP. The title bar therefore reacts only to scrolling that continues after the
            // finger lifts.
            scroller.getViewTreeObserver().addOnScrollChangedListener(scrollChangedListener);
            // Handles pinch resizing for the whole scroller. Every move with exactly two pointers
            // changes the text size by one step: +1 if the pointers moved apart since the last
            // event, otherwise -1. Example: size 26 and five moves apart give 31. TextSizeModel
            // ignores sizes outside 14 to 50. It also handles side swipes when scrolling is
            // disabled, because the lines then have no touch listener.
            scroller.setOnTouchListener(new OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    viewConfig = ViewConfiguration.get(activity);
                    touchSlop = viewConfig.getScaledTouchSlop();
                    twoFingerGesture = event.getPointerCount() == 2;

                    switch (event.getActionMasked()) {
                        case MotionEvent.ACTION_MOVE:
                            // This duplicates the line-view swipe logic and runs only when
                            // scrolling is disabled. It measures vertical movement from
                            // pointerStartY instead of swipeStartY.
                            if (!scrollEnabled) {
                                float diffX = event.getX() - swipeStartX;
                                float deltaX = Math.abs(event.getX() - swipeStartX);
                                float deltaY = Math.abs(event.getY() - pointerStartY);

                                if (swiping) {
                                    if (deltaX > deltaY + 200) {
                                        if (diffX < 0 && menuContainer.getAlpha() == 0
                                                || diffX > 0 && menuContainer.getAlpha() > 0) {
                                            toggleMenu();
                                        }
                                        swiping = false;
                                    }
                                }
                            }

                            if (twoFingerGesture) {
                                /** Calculate the distance between the two pointers **/
                                float distance = pointerDistance(event, 0, 1);

                                // No change in distance also counts as -1. Example: distances 200
                                // then 210 give +1, and 210 then 210 give -1.
                                float sizeStep = (distance - pinchDistance) > 0 ? 1 : -1;

                                textSizeModel.setSize(textSizeModel.getSize() + sizeStep);

                                // The save button appears after any pinch step, so the new size
                                // can be stored as the default.
                                saveTextSizeFab.setVisibility(View.VISIBLE);

                                firstPointerX = event.getX(0);
                                firstPointerY = event.getY(0);
                                secondPointerX = event.getX(1);
                                secondPointerY = event.getY(1);
                                pinchDistance = distance;
                            }

                            break;
                        // Recording the starting distance on the second finger's down event gives
                        // the first move a baseline for comparison.
                        case MotionEvent.ACTION_DOWN:
                        case MotionEvent.ACTION_POINTER_DOWN:
                            if (twoFingerGesture) {
                                scroller.setVerticalScrollBarEnabled(false);
                                twoFingerGesture = true;
                                firstPointerX = event.getX(0);
                                firstPointerY = event.getY(0);
                                secondPointerX = event.getX(1);
                                secondPointerY = event.getY(1);
                                pinchDistance = pointerDistance(event, 0, 1);
                            }
                            if (!scrollEnabled) {
                                swipeStartX = event.getX();
                                pointerStartY = event.getY();
                                swiping = true;
                            }
                            break;
                        // getPointerCount still counts the pointer being lifted. With two fingers,
                        // the second pointer's coordinates are therefore cleared only on the final
                        // ACTION_UP, when the count is 1.
                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_POINTER_UP:
                            scroller.setVerticalScrollBarEnabled(true);
                            if (event.getPointerCount() < 2) {
                                twoFingerGesture = false;
                                secondPointerX = -1;
                                secondPointerY = -1;
                            }
                            if (event.getPointerCount() < 1) {
                                firstPointerX = -1;
                                firstPointerY = -1;
                            }
                            if (!scrollEnabled) {
                                swiping = false;
                                swipeStartX = -1;
                                pointerStartY = -1;
                            }
                            break;
                        default:
                            break;
                    }

                    if (event.getAction() == MotionEvent.ACTION_DOWN)
                        scroller.getViewTreeObserver().removeOnScrollChangedListener(scrollChangedListener);
                    else if (event.getAction() == MotionEvent.ACTION_UP)
                        scroller.getViewTreeObserver().addOnScrollChangedListener(scrollChangedListener);
                    // false lets the ScrollView handle the touch itself, so scrolling still works
                    // during these gestures.
                    return false;
                }
            });

            // Any exception in this block ends it silently, and the remaining steps after the
            // failing call, up to setupScrollAndTouch, are skipped.
            try {
                saveTextSizeFab = (FloatingActionButton) activity.findViewById(R.id.save_text_size_fab);
                saveTextSizeFab.setVisibility(View.GONE);
                saveTextSizeFab.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (settings == null && activity != null) {
                            settings = new SettingsStore(activity);
                        }

                        // The float size is truncated to an int. Only sizes from 14 to 50 are
                        // saved. The button is hidden either way.
                        int size = (int) textSizeModel.getSize();
                        if (textSizeModel != null && size >= 14 && size <= 50) {
                            settings.putString("PrayerFontSize", String.valueOf(size));
                            Toast.makeText(activity, size +" "+activity.getResources().getString(R.string.SAVED), Toast.LENGTH_SHORT).show();
                        }

                        saveTextSizeFab.setVisibility(View.GONE);
                    }
                });


                playFab = (FloatingActionButton) activity.findViewById(R.id.fab);
                downFab = (FloatingActionButton) activity.findViewById(R.id.down_factor_fab);
                upFab = (FloatingActionButton) activity.findViewById(R.id.up_factor_fab);
                setFabAction(playFab);
                setupScrollFabs(downFab, upFab);
                backButton.setVisibility(this.showNavigation ? VISIBLE : GONE);
                backButton.setTypeface(new FontLoader(activity).loadFont(FontType.SEGOE_FONT));
                // Ends the hosting activity and also pops the activity's fragment back stack.
                backButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        activity.finish();
                        activity.getFragmentManager().popBackStack();
                    }
                });
                setupScrollAndTouch();
            } catch (Exception ex) {
            }
        }

        // A missing or non-numeric PrayerFontSize falls back to 26, and 26 is written back to
        // settings, so later loads read a valid value.
        initLoadingCover();
        int textSize;
        try
        {
            textSize = Integer.parseInt(settings.getString("PrayerFontSize"));
        }
        catch (Exception ex)
        {
            textSize = 26;
            settings.putString("PrayerFontSize", "26");
        }

        setFontSizes(textSize);
        // startLoadTask returns false when the prayer or a required view is missing. loaded then
        // stays false, and the next call rebinds everything.
        loaded = startLoadTask();
    }

    private boolean checkPending(){

        return false;
    }

    //sets the play/pause action of the auto-scrolling button
    private void setFabAction(FloatingActionButton button) {
        if (button != null) {
            scrollLevelView.setVisibility(View.GONE);
            playFab.setImageDrawable(getResources().getDrawable(R.drawable.play_icon));
            button.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    AutoScrollTask task = autoScrollTask;
                    // An exception while starting marks the button "paused" and leaves the state
                    // already set by updatePlayState.
                    if (task == null) {
                        try {
                            autoScrollStopped = false;
                            updatePlayState(autoScrollStopped);
                            playFab.setTag("running");
                            if (scrollLevelView != null) {
                                scrollLevelView.setVisibility(View.VISIBLE);
                                scrollLevelView.setText(String.valueOf((int) Math.round(scrollSpeed / 1.5)));
                            }
                        } catch (Exception ex) {
                            playFab.setTag("paused");
                        }
                    } else {
                        autoScrollStopped = true;
                        scrollLevelView.setVisibility(View.GONE);
                        playFab.setTag("paused");
                        updatePlayState(autoScrollStopped);
                    }
                }
            });
            // The play button follows the navigation setting, like the title bar and the back
            // button.
            button.setVisibility(showNavigation ? VISIBLE : GONE);
        }
    }

    /**
     * Derives every size from the saved base size. Example: 20 gives large 34, small and medium
     * 13.84, and title 20. The new TextSizeModel clamps the base into 14 to 50: 10 becomes 14, and
     * 60 becomes 50.
     */
    private void setFontSizes(int size) {
        baseTextSize = size;
        double value = size;
        largeTextSize = (float) (1.7 * value);
        smallTextSize = mediumTextSize = (float) (0.692 * value);
        titleTextSize = (float) (value * 1.0);
        textSizeModel = new TextSizeModel(baseTextSize);
    }

    /**
     * Replaces the container's layout params with new ones pinned to the bottom and to the chosen
     * side. Any exception, such as a missing container, leaves the params unchanged.
     */
    private void setScrollButtonsSide(boolean left) {
        try {
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            if (left) {
                params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            } else {
                params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            }
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            scrollButtonsContainer.setLayoutParams(params);
        } catch (Exception ex) {}
    }

    //switches the prayer font between the STAM font and the regular font
    private void setTikunKorimButton(View view) {
        if (Build.VERSION.SDK_INT >= 21) {
            Button button = (Button) view.findViewById(R.id.TikunKorim);
            tikunKorimButton = button;
            if (button != null) {
                tikunKorimBackupFont = mainFont;
                button.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!tikunKorimActive) {
                            if (mainFont != null) {
                                if (tikunKorimBackupFont == null) {
                                    tikunKorimBackupFont = new FontHolder(mainFont.getTypeface(), mainFont.getText());
                                }
                                mainFont.update(new FontLoader(activity).loadFont(FontType.STAM_FONT), FontType.STAM_FONT.name());
                            } else {
                                mainFont = new FontHolder(new FontLoader(activity).loadFont(FontType.STAM_FONT),
                                        FontType.STAM_FONT.name());
                            }
                            tikunKorimActive = true;
                            tikunKorimButton.setBackgroundColor(orangeColor);
                        } else {
                            if (tikunKorimBackupFont != null) {
                                mainFont.update(tikunKorimBackupFont.getTypeface(), tikunKorimBackupFont.getText());
                                tikunKorimButton.setBackgroundColor(scrollBackgroundColor);
                            }
                            tikunKorimActive = false;
                        }
                    }
                });
            }
        }
    }

    //the distance between two pointers of a touch event
    public float pointerDistance(MotionEvent event, int first, int second) {
        if (event.getPointerCount() >= 2) {
            float dx = event.getX(first) - event.getX(second);
            float dy = event.getY(first) - event.getY(second);
            return (float) Math.sqrt(dx * dx + dy * dy);
        }
        return 0f;
    }

    protected void hideLoadingCover() {
        setLoadingCoverPercents(100);
        loadingCover.setVisibility(GONE);
    }

    /**
     * The "nusach" argument is the prayer description in lower case. These helpers test it for a
     * substring, ignoring case, so any description that contains "arvit" anywhere counts as Arvit.
     */
    protected boolean isArvit(String nusach) {
        return nusach.toLowerCase().contains("arvit");
    }

    protected boolean isNotArvit(String nusach) {
        return !nusach.toLowerCase().contains("arvit");
    }

    protected boolean isMinha(String nusach) {
        return nusach.toLowerCase().contains("minha");
    }

    protected boolean isMusaf(String nusach) {
        return nusach.toLowerCase().contains("musaf");
    }

    protected boolean isShaharit(String nusach) {
        return nusach.toLowerCase().contains("shaharit");
    }

    //stops the running tasks and loads the current prayer again
    public void reloadPrayer() {
        if (prayer != null && prayerInfo != null) {
            try {
                stopTasks();
                if (prayerContainer != null && prayerContainer.getChildCount() > 0) {
                    prayerContainer.removeAllViews();
                }
                loaded = false;
                if (loadTask != null) {
                    loadTask.cancel(true);
                }
                if (autoScrollTask != null) {
                    autoScrollTask.cancel(true);
                }
                loadPrayer(prayer, prayerInfo, showNavigation);
            } catch (Exception ex) {}
        }
    }

    /**
     * True from the moment startLoadTask launches the load task, not only after the text has been
     * added.
     */
    public boolean getIsLoaded() {
        return loaded;
    }

    public boolean getIsLoadingInProgress() {
        return loadingInProgress;
    }

    /**
     * prayerList must not be null, because onOpened is called on it even though buildPrayerViews
     * accepts null.
     */
    public void loadPrayer(PrayerList prayerList, Prayer info, boolean showNavigation) {
        buildPrayerViews(prayerList, info, showNavigation);
        // onOpened is called after the load task has started. loadPrayerWithObnolix does not call
        // it.
        prayerList.onOpened();
    }

    /**
     * Returns true for every key, so this view consumes all key-down events. Only the menu keys
     * toggle the menu, and that needs menuContainer to be bound.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_MENU || keyCode == KeyEvent.KEYCODE_MEDIA_TOP_MENU) {
            toggleMenu();
        }
        return true;
    }

    /**
     * dayTimes is set before buildPrayerViews, so the load task starts with real sunset and dawn
     * times. The calendar's evening hour moves to the sunset hour.
     */
    public void loadPrayerWithObnolix(PrayerList prayerList, Prayer info, boolean showNavigation, ObnolixCalendar times) {
        dayTimes = times;
        if (times != null) {
            if (calendar != null) {
                calendar.setEveningHour(times.getSunset().hours);
            }
        }
        buildPrayerViews(prayerList, info, showNavigation);
    }

    /**
     * The load task is cancelled directly. The autoscroll task is only told to stop through the
     * flag, and its loop exits on its next check.
     */
    public void stopTasks() {
        AsyncTask task = loadTask;
        if (task != null && !task.isCancelled()) {
            loadTask.cancel(true);
        }
        AsyncTask scrollTask = autoScrollTask;
        if (scrollTask != null && !scrollTask.isCancelled()) {
            autoScrollStopped = true;
        }
    }

    public void setIsLoaded(boolean loaded) {
        this.loaded = loaded;
    }

    protected void setLoadingCoverPercents(int percents) {
        percentsView.setText("");
    }

    /**
     * Goes through setSize, so values outside 14 to 50 are ignored. Needs textSizeModel, which
     * exists only once a load has started.
     */
    public void setTextSize(int size) {
        textSizeModel.setSize(size);
    }


    // *****************************************************************************//
    //  Async task for loading + parsing the prayer file into fragment's views.      //
    //  Output attribute: views = a List of View objects, built according           //
    //  to the text markups from the prayer file.
    // ****************************************************************************//


    public class PrayerLoadTask extends AsyncTask<Void, Integer, Boolean> {
        /**
         * views holds the result of buildViews. markers stays null until a marker line or an
         * active mark span adds one. onPostExecute builds the marker menu only when it is
         * non-null.
         */
        List<View> views = null;
        List<Token> markers = null;
        PrayerList prayer = null;
        Prayer info = null;
        /**
         * Lower-cased prayer description. Prayer kind checks and the "file_c:" tag look for
         * substrings in it.
         */
        String nusach = ""; //prayer's specific nusach type
        List<String> lines = null;
        private Looper looper = null;
        /**
         * Side margin in pixels for each line. It is used unless PrayerTextMarginWidth parses as
         * an integer.
         */
        int margin = 40;
        boolean focusable = true;
        boolean includeHidden = false;
        String textFolder = "TextFiles";
        /**
         * Buttons built from DIRECT blocks. showMarkers wires each one to the marker whose name
         * equals the button's tag.
         */
        List<Button> sectionButtons = new ArrayList<>();

        Handler handler;


        /**
         * showHidden receives PrayerView's fastLoading flag. A margin setting that does not parse
         * keeps the default of 40.
         */
        public PrayerLoadTask(PrayerList prayer, Prayer prayInfo, LinearLayout container, boolean showHidden) {
            this.prayer = prayer;
            info = prayInfo;
            textFolder = prayInfo.getFolder();
            nusach = info.getDescription().toLowerCase();
            loadingRing.getProgress();
            lines = null;
            handler = new Handler(activity.getMainLooper());

            includeHidden = showHidden;
            try {
                margin = Integer.parseInt(settings.getString("PrayerTextMarginWidth"));
            }
            catch (Exception ex){} //in case of exp, use defult value.
        }
        /**
         * Splits a tag's parameters on single spaces into name=text pairs. Example: "type=note
         * term=aseret" gives the labels (type, "note") and (term, "aseret"). Pieces without '=' or
         * with an empty name are skipped. A name that is not a FilterMode constant makes
         * Enum.valueOf throw IllegalArgumentException. That exception reaches the try block around
         * parseSpans, which leaves the line empty.
         */
        private ArrayList<Label> parseTags(String tagsString){
            String trimmed = tagsString.trim();
            String[] tagsArray;
            if (trimmed != null && !trimmed.isEmpty() && trimmed.contains(" ") ){
                tagsArray = trimmed.split(" ");
            }
            else{
                tagsArray = new String[]{trimmed};
            }
            ArrayList<Label> labels = new ArrayList<>();
            if (tagsArray != null){
                for (String tag : tagsArray){
                    if (!tag.trim().isEmpty() && tag.trim().contains("=")){
                        String name = tag.trim().substring(0, tag.trim().indexOf('='));
                        String text = tag.trim().substring(tag.trim().indexOf('=') + 1);
                        if (!name.isEmpty()){
                            FilterMode mode = Enum.valueOf(FilterMode.class, name);
                            Label label = new Label(mode, text);
                            labels.add(label);
                        }
                    }
                }
            }
            return labels;
        }

        /**
         * In a normal block, the index is the view's position in prayerContainer and no section is
         * stored. Inside an expander or DIRECT block, the index is the position within the
         * section, and the section view is stored too. showMarkers uses both to find the
         * paragraph.
         */
        private void addMarker(int viewIndex, String name, int sectionIndex, View section){
            markers.add(new Token(String.valueOf(viewIndex), name,
                    blockType == ReadingType.NORMAL_TYPE ? viewIndex : sectionIndex, blockType == ReadingType.NORMAL_TYPE ? null : section));
        }

        //checks if a term line ("#term1-term2..." or a named term) is active at the current date and time
        private boolean isDayActive(String termLine){
            if (termLine.contains("#")){
                String[] tagsArray = termLine.substring(termLine.indexOf('#') + 1).split("-");
                Calendar nextDayCalendar = Calendar.getInstance();
                nextDayCalendar.getTime();
                // nextDay is built for tomorrow's date, and the Arvit checks below read it. Calendar
                // is lenient by default, so day 31 + 1 rolls into the next month.
                nextDayCalendar.set(Calendar.DAY_OF_MONTH, nextDayCalendar.get(Calendar.DAY_OF_MONTH) + 1);
                DateInfo nextDay = Build.VERSION.SDK_INT >= 24 ?
                        new JewishCalendarDay(nextDayCalendar, activity, SplashScreen.isInIsrael(activity)) :
                        new HebrewDate(nextDayCalendar, activity, SplashScreen.isInIsrael(activity));
                // When no ObnolixCalendar was given, sunset is taken as 19:00 and dawn as 05:00.
                TimeOfDay sunset = dayTimes != null ?
                        dayTimes.getSunset() : new TimeOfDay(19,0,0);
                TimeOfDay dawn = dayTimes != null ?
                        dayTimes.getAlot72() : new TimeOfDay(5,0,0);
                TimeOfDay now = new TimeOfDay(Calendar.getInstance().getTime().getHours(), Calendar.getInstance().getTime().getMinutes(),0);
                boolean active = false;
                for (String tag : tagsArray){
                    if (tag.isEmpty())
                        continue;
                    boolean isValidRange = false;
                    // The switch matches the trimmed, lower-cased tag. The default branch tests
                    // the raw tag, so "file_c:", "inmonth" and "night" must appear exactly as
                    // written.
                    switch (tag.trim().toLowerCase()){
                        case "shnaim_mikra":
                            isValidRange = nusach.toLowerCase().contains("shnaimmikra");
                            break;
                        case "shnaim_mikra_only":
                            isValidRange = nusach.toLowerCase().equals("shnaimmikra");
                            break;
                        // The two DateInfo classes number Hebrew months differently, so the
                        // expected month index depends on the API level. The day must be the 24th.
                        case "erev_hanuka":
                            isValidRange = calendar.getHebrewMonth() == (Build.VERSION.SDK_INT >= 24 ? 2 : 9) && calendar.getHebrewDay() == 24;
                            break;
                        // && binds before ||. This is true when today is Chanukah. It is also true
                        // when tomorrow is Chanukah, the prayer is Arvit or outside BASE_PRAYERS,
                        // and sunset is still later than now.
                        case "hanuka":
                            isValidRange = calendar.isChanukah() || nextDay.isChanukah() && (isArvit(nusach) || info.getCategory() != Prayer.PrayerGroup.BASE_PRAYERS) && sunset.compareTo(now) > 0;
                            break;
                        case "purim":
                            isValidRange = calendar.isPurim() || isArvit(nusach) && nextDay.isPurim();
                            break;
                        // This case sets active directly for day 30, for Arvit on day 29 before
                        // sunset, for day 29 outside Shaharit and Minha, and for day 1 outside
                        // Arvit. For Arvit on day 1 it waits until after alot90, or 04:40 without
                        // day times. Example: day 1, Arvit, 05:10 with no times: 05:10 is later
                        // than 04:40, so the tag is valid.
                        case "roshhodesh": {
                            TimeOfDay nowTime = new TimeOfDay(Calendar.getInstance());
                            if (calendar.getHebrewDay() == 30 && calendar.isRoshChodesh() ||
                                    calendar.getHebrewDay() == 29 && isArvit(nusach) && nowTime.compareTo(sunset) < 0 ||
                                    calendar.isRoshChodesh() && calendar.getHebrewDay() == 29 && !isShaharit(nusach) && !isMinha(nusach) ||
                                    calendar.isRoshChodesh() && calendar.getHebrewDay() == 1 && !isArvit(nusach))
                                active = true;
                            if (calendar.isRoshChodesh() && calendar.getHebrewDay() == 1 && isArvit(nusach)) {
                                int hours;
                                int minutes;
                                if (dayTimes != null) {
                                    hours = dayTimes.getAlot90().hours;
                                    minutes = dayTimes.getAlot90().minutes;
                                } else {
                                    hours = 4;
                                    minutes = 40;
                                }
                                if (nowTime.compareTo(new TimeOfDay(hours, minutes, 0)) > 0) {
                                    isValidRange = true;
                                }
                            }
                            break;
                        }
                        case "pesah":
                            isValidRange = calendar.isPesach();
                            break;
                        case "hoshana":
                            isValidRange = calendar.isHoshanaRabba();
                            break;
                        // Veto: on Hoshana Rabba the whole line is inactive, whatever the other
                        // tags say.
                        case "nohoshana":
                            if (calendar.isHoshanaRabba())
                                return false;
                            isValidRange = true;
                            break;
                        case "sukot":
                            isValidRange = calendar.isSukkot();
                            break;
                        // Compares the month name text with a fixed Hebrew month name and accepts
                        // days up to 22.
                        case "tishreitoshminiatzeret":
                            isValidRange = calendar.getHebrewMonthText().equals("תשרי") && calendar.getHebrewDay() <= 22;
                            break;
                        case "aseret":
                            isValidRange = calendar.isAseretYemeiTeshuva();
                            break;
                        case "noaseret":
                            isValidRange = !calendar.isAseretYemeiTeshuva();
                            break;
                        case "slihot":
                            isValidRange = calendar.isSelichotSeason();
                            break;
                        case "atzmaoot":
                            isValidRange = calendar.isYomHaatzmaut();
                            break;
                        case "yomyerushalaim":
                            isValidRange = !isArvit(nusach) && calendar.isYomYerushalayim() || isArvit(nusach) && nextDay.isYomYerushalayim();
                            break;
                        case "tzomnogdalia":
                            isValidRange = calendar.isFastDay() && !calendar.isTzomGedalia();
                            break;
                        // Arvit looks at tomorrow through isTishaBav, not isFastDay, so for Arvit
                        // only an upcoming Tisha B'Av matches.
                        case "tzom":
                            isValidRange = !isArvit(nusach) && calendar.isFastDay() || isArvit(nusach) && nextDay.isTishaBav();
                            break;
                        case "tishaa":
                            isValidRange = !isArvit(nusach) && calendar.isTishaBav() || isArvit(nusach) && nextDay.isTishaBav();
                            break;
                        // Veto. The line stays possible only for a non-Arvit prayer when today is
                        // not Tisha B'Av, or for Arvit when tomorrow is not Tisha B'Av. Example:
                        // Shaharit on Tisha B'Av returns false at once.
                        case "notishaa":
                            if (!(!isArvit(nusach) && !calendar.isTishaBav() || isArvit(nusach) && !nextDay.isTishaBav()))
                                return false;
                            isValidRange = true;
                            break;
                        case "musaf":
                            isValidRange = calendar.isFestivalWeekOrRoshChodesh();
                            break;
                        case "nomusaf":
                            isValidRange = !calendar.isFestivalWeekOrRoshChodesh();
                            break;
                        case "tzomtamuz":
                            isValidRange = calendar.isSeventeenthTammuz();
                            break;
                        case "motzash":
                            // Saturday by the device clock.
                            isValidRange = Calendar.getInstance().get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY;
                            break;
                        case "endkipur":
                            isValidRange = calendar.getHebrewMonth() == 0 && calendar.getHebrewDay() == 10;
                            break;
                        case "ester":
                            isValidRange = calendar.isTaanitEsther() && !isArvit(nusach);
                            break;
                        // Unlike the vetoes, this clears active and moves on, so a later tag in
                        // the same line can still make it active.
                        case "noerevkipur":
                            if (calendar.isErevYomKippur()) {
                                active = false;
                                continue;
                            }
                            isValidRange = true;
                            break;
                        case "noerevpesah":
                            if (calendar.isErevPesach()) {
                                active = false;
                                continue;
                            }
                            isValidRange = true;
                            break;
                        case "nopesah":
                            // Veto: the whole line is inactive on the days calendar.isPesach()
                            // reports.
                            if (calendar.isPesach())
                                return false;
                            isValidRange = true;
                            break;
                        case "gedalia":
                            isValidRange = calendar.isTzomGedalia();
                            break;
                        case "asiribetevet":
                            isValidRange = calendar.isAsaraBeTevet();
                            break;
                        // Needs a Tachanun day. For Minha it also needs tomorrow to be free of
                        // every listed exception, and today's weekday name must differ from a
                        // fixed Hebrew name. When today or tomorrow is Tisha B'Av, the description
                        // must contain "tm".
                        case "tahanun":
                            isValidRange = calendar.isTachanunDay() && (!isMinha(nusach) || !nextDay.isRoshChodesh() && !nextDay.isChanukah() && !nextDay.isPurim()
                                    && !nextDay.isPurimKatan() && !nextDay.isYomHaatzmaut() && !nextDay.isTuBav() && !nextDay.isYomYerushalayim()
                                    && nextDay.calculateOmerDay() != 32 && !nextDay.isPesachSheni()
                                    && !calendar.getWeekdayName().equals("שישי")
                                    && (!nextDay.isOmerPeriod() || nextDay.getOmerDay() != 33))
                                    && (!calendar.isTishaBav() && !nextDay.isTishaBav() || nusach.toLowerCase().contains("tm"));
                            break;
                        // Requires a Tachanun day outside the Ten Days of Repentance, and either a
                        // non-Shmita year or a user who set that they are not in Israel.
                        case "tikunrachel":
                            isValidRange = !calendar.isAseretYemeiTeshuva() && calendar.isTachanunDay() && (!calendar.isShmitaYear() || notInIsrael);
                            break;
                        case "erech_apaim":
                            isValidRange = calendar.isTachanunDay() && !calendar.isTishaBav() && !calendar.isErevPesach() && !calendar.isPurimKatan() &&
                                    !calendar.isPurim() && !calendar.isChanukah();
                            break;
                        case "lamnatzeah":
                            isValidRange = calendar.isLamnatzeachDay();
                            break;
                        case "lamnatzeah_ash":
                            isValidRange = calendar.isLamnatzeachAshkenazDay();
                            break;
                        // Recursive call in the '#' form, so the tahanun rules above, including a
                        // new tomorrow calculation, are applied and inverted.
                        case "notahanun":
                            isValidRange = !isDayActive("#tahanun");
                            break;
                        case "summertal":
                            isValidRange = !calendar.isMashivHaruachSeason();
                            break;
                        case "summermatar":
                            isValidRange = !calendar.isRainRequestSeason(nusach);
                            break;
                        case "wintertal":
                            isValidRange = calendar.isMashivHaruachSeason();
                            break;
                        case "wintermatar":
                            isValidRange = calendar.isRainRequestSeason(nusach);
                            break;
                        // These tags test the prayer kind only, from substrings of the
                        // description, without any date check.
                        case "shaharit":
                            isValidRange = isShaharit(nusach);
                            break;
                        case "minha":
                            isValidRange = isMinha(nusach);
                            break;
                        case "minhatzom":
                            isValidRange = isMinha(nusach) && calendar.isFastDay();
                            break;
                        case "minhanottzom":
                            isValidRange = isMinha(nusach) && !calendar.isFastDay();
                            break;
                        case "arvit":
                            isValidRange = isArvit(nusach);
                            break;
                        case "musafprayer":
                            isValidRange = isMusaf(nusach);
                            break;
                        case "yom1":
                            // yom1..yom7 number the days from 1 = Sunday to 7 = Saturday, read
                            // from calendar.getCalendar().
                            isValidRange = calendar.getCalendar().get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY;
                            break;
                        case "yom2":
                            isValidRange = calendar.getCalendar().get(Calendar.DAY_OF_WEEK) == Calendar.MONDAY;
                            break;
                        case "yom3":
                            isValidRange = calendar.getCalendar().get(Calendar.DAY_OF_WEEK) == Calendar.TUESDAY;
                            break;
                        case "yom4":
                            isValidRange = calendar.getCalendar().get(Calendar.DAY_OF_WEEK) == Calendar.WEDNESDAY;
                            break;
                        case "yom5":
                            isValidRange = calendar.getCalendar().get(Calendar.DAY_OF_WEEK) == Calendar.THURSDAY;
                            break;
                        case "yom6":
                            isValidRange = calendar.getCalendar().get(Calendar.DAY_OF_WEEK) == Calendar.FRIDAY;
                            break;
                        case "yom7":
                            isValidRange = calendar.getCalendar().get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY;
                            break;
                        default:
                            // Example: "file_c:sf" matches when the description contains "sf". An
                            // empty code never matches.
                            if (tag.startsWith("file_c:")){
                                String code = tag.replace("file_c:","");
                                isValidRange = (!code.isEmpty() && nusach.toLowerCase().contains(code));
                            }
                            else if (tag.contains("inmonth")){
                                try{
                                    String extracted = "";
                                    int index = 0;
                                    while(index < tag.length() &&
                                            tag.charAt(index) >= '0' && tag.charAt(index) <= '9'){
                                        extracted += tag.charAt(index);
                                        index++;
                                    }
                                    int month = Integer.parseInt(extracted);
                                    //if the prayer is set to be valid on the 30th day, but the month has only 29 days,
                                    //the 29th day is used instead.
                                    if (month == 30 && calendar.getMonthLength() == 29)
                                        month = 29;

                                    // Compared with calendar.getHebrewDay(). After the 29-day
                                    // adjustment above, "30inmonth" also matches the 29th in a
                                    // month whose getMonthLength() is 29.
                                    if (calendar.getHebrewDay() == month)
                                        isValidRange = true;
                                }
                                catch (Exception ex2){
                                    //error
                                }
                            }
                            else if (tag.startsWith("night") && tag.length() >= 6){
                                int dayId = Integer.parseInt(tag.substring(5));
                                int today = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);

                                isValidRange = dayId == today && now.compareTo(dawn) <0 ||
                                        dayId == today - 1 && now.compareTo(dawn) >=0 ||
                                        dayId == 7 && today == Calendar.SATURDAY && now.compareTo(dawn) <0 ||
                                        dayId == 7 && today == Calendar.SUNDAY && now.compareTo(dawn) >=0;
                            }
                            break;
                    }

                    if (isValidRange)
                        active = true;
                }

                // The tags are OR-ed: one valid tag is enough, unless a veto returned earlier or a
                // "no…" tag cleared active after the last match.
                return active;

            }
            else{
                if (termLine.contains("Omer")){
                    if (calendar.isOmerPeriod() ){
                        // The "Omer_D_M" form needs two underscores. With only one, firstIndex
                        // equals lastIndex, parseInt("") throws, and that is not caught here.
                        // Example: "Omer_3_10" gives monthDay 3 and monthId 10.
                        if (termLine.contains("_"))
                        {
                            int firstIndex = termLine.indexOf("_");
                            int lastIndex = termLine.lastIndexOf("_");
                            int monthId = Integer.parseInt(termLine.substring(lastIndex + 1));
                            int monthDay = Integer.parseInt(termLine.substring(firstIndex + 1, lastIndex));
                            int dayOfMonth = calendar.getHebrewDay();
                            int month = calendar.getHebrewMonth();
                            int currentHour = Calendar.getInstance().getTime().getHours();
                            int currentMinute = Calendar.getInstance().getTime().getMinutes();
                            // Before API 24 the HebrewDate path is used, and the match below uses
                            // a different offset from monthId.
                            boolean addOneDay = Build.VERSION.SDK_INT < 24;
                            try {
                                // The current month's length comes from a new DateInfo. The sunset
                                // fallback here is 19:05, not the 19:00 used in the '#' form. Any
                                // exception leaves dayOfMonth and month unadjusted.
                                int monthDayLimit = (Build.VERSION.SDK_INT >= 24 ?
                                        new JewishCalendarDay(Calendar.getInstance(Locale.getDefault()), activity, SplashScreen.isInIsrael(activity)) :
                                        new HebrewDate(Calendar.getInstance(Locale.getDefault()), activity, SplashScreen.isInIsrael(activity))).getMonthLength();
                                int sunsetHour = dayTimes != null ? dayTimes.getSunset().hours : 19;
                                int sunsetMinute = dayTimes != null ? dayTimes.getSunset().minutes : 5;

                                //after sunset the next day is counted
                                if ((sunsetHour < currentHour || ((sunsetHour == currentHour) && sunsetMinute < currentMinute))
                                        && ++dayOfMonth > monthDayLimit) {
                                    // After sunset dayOfMonth moves to the next value. When it
                                    // passes monthDayLimit it wraps and month advances.
                                    // Example: limit 30, value 30 after sunset → 31 → 1, and
                                    // month + 1.
                                    dayOfMonth -= monthDayLimit;
                                    month++;
                                }

                            }catch (Exception ex){ }


                            // API 24 and up: matches when month == monthId - 2. For "Omer_3_10"
                            // that needs month 8 and dayOfMonth 3.
                            if (!addOneDay &&  month == monthId - 2 && dayOfMonth == monthDay)
                                return true;
                            // Below API 24 the offset is 8: "Omer_3_10" needs month 2 and
                            // dayOfMonth 3.
                            return addOneDay && month == monthId - 8 && dayOfMonth == monthDay;

                        }
                        // An "Omer" line without '_' is active whenever calendar.isOmerPeriod() is
                        // true.
                        return true;
                    }
                    return false;
                }
                else if (termLine.contains("Normal")){
                    // Inside "Normal", "Rachem" is tested before "Kedusha". A line with neither
                    // falls back to !calendar.isAseretYemeiTeshuva().
                    if (termLine.contains("Rachem"))
                    {
                        return !calendar.isTishaBav();
                    }
                    else if (termLine.contains("Kedusha")){
                        return isNotArvit(nusach);
                    }

                    return !calendar.isAseretYemeiTeshuva();
                }
                else if (termLine.contains("Motzash")){
                    return calendar.getCalendar().get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY;
                }
                else if (termLine.contains("SheniHamishi")){
                    return calendar.isMondayOrThursday();
                }
                else if (termLine.contains("Tamuz")){
                    return calendar.getHebrewMonth() == 10;
                }
                else if (termLine.contains("Yom")){
                    try {
                        if (termLine.toLowerCase().contains("yom1") && calendar.getCalendar().get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY)
                            return true;
                        else if (termLine.contains("Yom2") && calendar.getCalendar().get(Calendar.DAY_OF_WEEK) == Calendar.MONDAY)
                            return true;
                        else if (termLine.contains("Yom3") && calendar.getCalendar().get(Calendar.DAY_OF_WEEK) == Calendar.TUESDAY)
                            return true;
                        else if (termLine.contains("Yom4") && calendar.getCalendar().get(Calendar.DAY_OF_WEEK) == Calendar.WEDNESDAY)
                            return true;
                        else if (termLine.contains("Yom5") && calendar.getCalendar().get(Calendar.DAY_OF_WEEK) == Calendar.THURSDAY)
                            return true;
                        else if (termLine.contains("Yom6") && calendar.getCalendar().get(Calendar.DAY_OF_WEEK) == Calendar.FRIDAY)
                            return true;
                    }
                    catch (Exception ex){}

                        return false;
                }
                else if (termLine.contains("Tora")){
                    return calendar.isMondayOrThursday() || calendar.isRoshChodesh() || calendar.isChanukah() || calendar.isPurim() || calendar.isSukkot() ||
                            calendar.isPesach() || calendar.isTishaBav() || calendar.isFastDay();
                }
            }
            // Lines that contain none of the named forms are always active.
            return true;

        }

        /**
         * Decides whether readPrayerLines treats a line as the name of a file to include. The line
         * must be longer than 2, contain no '[' and not start with '@'. The first Latin or Hebrew
         * letter decides: Latin gives true, Hebrew gives false. A line with neither gives false.
         */
        private boolean isEnglishLine(String line){
            if (line.length() > 2 && !line.contains("[") && !line.startsWith("@")){
                for(char c: line.toLowerCase().toCharArray()){
                    if (c >= 'a' && c <= 'z'){
                        return true;
                    }
                    else if (c >= 'א' && c <= 'ת'){
                        return false;
                    }
                }
            }
            return false;
        }
        /**
         * Prefixing '#' makes isDayActive read the label text as a tag list, not as a named form.
         */
        private boolean isTermActive(Label label){
            return isDayActive("#" + label.getText());
        }

        /**
         * Splits the line's text on '&' into cells for a two-column RTL row. The first cell is
         * aligned to the right edge, and the last one used is aligned to the left. Only two text
         * views exist, so cells after the second are dropped. Example: "A & B" puts "A" on the
         * right and "B" on the left. Each cell registers with textSizeModel and mainFont, and a
         * cell containing '[' is parsed into spans.
         */
        private View buildWideRow(TextView textView,View section, Boolean isFocusable){

            RelativeLayout rowLayout = new RelativeLayout(activity);
            RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            if (android.os.Build.VERSION.SDK_INT >= 17)
                rlp.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
            rlp.setMargins(margin, 0, margin, 0);
            rowLayout.setLayoutParams(rlp);
            ScalableTextView textView1 =  new ScalableTextView(activity);
            ScalableTextView textView2 =  new ScalableTextView(activity);
            textSizeModel.addObserver(textView1);
            textSizeModel.addObserver(textView2);
            List<ScalableTextView> textViews = new ArrayList<>();
            textViews.add(textView1);
            textViews.add(textView2);
            String text = textView.getText().toString();
            String[] cells = text.split("&");

            if (cells != null && cells.length >= 0){
                int k = 0;
                for (ScalableTextView newrow : textViews){
                    if (k < cells.length){
                        newrow.setTextColor(textColor);
                        newrow.setGravity(textView.getGravity());
                        newrow.setSizeFactor(1.0);
                        newrow.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSizeModel.getSize());
                        newrow.setTypeface(textView.getTypeface(), Typeface.NORMAL);
                        if (isFocusable){
                            newrow.setFocusable(true);
                            newrow.setOnLongClickListener(longClickListener);
                            newrow.setClickable(true);
                            newrow.setOnClickListener(clickListener);
                        }

                        String content = cells[k].trim();
                        if (content.contains("[")){
                            try {
                                newrow.setText("");
                                List<SpannableString> list = parseSpans(newrow, section, content);
                                for (SpannableString span : list){
                                    newrow.append(span);
                                }
                            }
                            catch (Exception ex){

                            }
                        }
                        else
                            newrow.setText(content);

                        // The layout params are read after addView, because RelativeLayout
                        // supplies them when the child is added.
                        mainFont.addObserver(newrow);
                        rowLayout.addView(newrow);
                        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) newrow.getLayoutParams();
                        if (k == 0)
                            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                        else if (k != cells.length -1)
                            params.addRule(RelativeLayout.LEFT_OF, rowLayout.getChildAt(k - 1).getId());
                        else
                            params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                        k++;
                    }
                    else{
                        break;
                    }
                }

            }
            return rowLayout;
        }

        /**
         * When several labels share a category, the last one wins. An inactive term returns null,
         * so the caller drops the span. Each INLINE tag needs a type= label; without one the
         * switch throws, and the try block around parseSpans leaves the line empty.
         */
        private SpannableString buildStyledText(View prayerParagraph, View mainSection, String builtText, ArrayList<Label> labels){
            SpannableString spannedText = new SpannableString(builtText);
            Label typeLabel = null;
            Label termLabel = null;
            Label activeTerm = null;
            for (Label label : labels) {
                if (label.getCategory() == FilterMode.type) {
                    typeLabel = new Label(label.getCategory(), label.getText());
                }
                if (label.getCategory() == FilterMode.term) {
                    termLabel = new Label(label.getCategory(), label.getText());

                }
                if (label.getCategory() == FilterMode.active_term) {
                    activeTerm = new Label(label.getCategory(), label.getText());

                }
            }
            if (termLabel != null && !isDayActive("#" + termLabel.getText())) {
                spannedText = null;
            } else {
                switch (typeLabel.getText()) {
                    case "regular":
                        break;
                    case "note":
                        spannedText.setSpan(new ForegroundColorSpan(blueColor), 0, spannedText.length(), 0);
                        spannedText.setSpan(new RelativeSizeSpan(commentFactor), 0, spannedText.length(), 0);
                        break;
                    case "fix":
                        spannedText.setSpan(new ForegroundColorSpan(darkRedColor), 0, spannedText.length(), 0);
                        break;
                    case "sub":
                        spannedText.setSpan(new ForegroundColorSpan(grayColor), 0, spannedText.length(), 0);
                        spannedText.setSpan(new RelativeSizeSpan(subFactor), 0, spannedText.length(), 0);
                        break;
                    // A mark span becomes a menu marker only when its active_term is active today.
                    // Inside an expander, the index stored is the section view's id, or the
                    // paragraph id when there is no section.
                    case "mark":
                        spannedText.setSpan(new ForegroundColorSpan(blueColor), 0, spannedText.length(), 0);
                        spannedText.setSpan(new RelativeSizeSpan(commentFactor), 0, spannedText.length(), 0);
                        if (activeTerm != null && isDayActive("#" + activeTerm.getText())) {
                            if (markers == null)
                                markers = new ArrayList<>();
                            int viewId = prayerParagraph.getId();
                            int sectionId = mainSection != null ? mainSection.getId() : viewId;
                            addMarker(prayerParagraph.getId(), builtText, sectionId, mainSection);
                        }
                        break;
                    // With an empty SickList a fixed placeholder is shown. A value with neither
                    // ',' nor ';' is shown as it is. Otherwise the names are split on ',' only,
                    // trimmed, empty ones dropped, and joined with newlines. Example: "A, B,,C"
                    // gives "A\nB\nC".
                    case "sicklist": {
                        String value = settings.getString("SickList");
                        if (value.isEmpty())
                            spannedText = new SpannableString("(פב\"פ)");
                        else if (!value.contains(",") && !value.contains(";")){
                            spannedText = new SpannableString(value);
                        }
                        else{
                            String[] names = value.split(",");
                            String nameList = "";
                            for (int i2 = 0; i2 < names.length; i2++){
                                if (!names[i2].trim().isEmpty()){
                                    nameList += names[i2].trim() + (i2 < names.length - 1 ? "\n" : "");
                                }
                            }
                            spannedText = new SpannableString(nameList);
                        }
                        spannedText.setSpan(new ForegroundColorSpan(darkRedColor), 0, spannedText.length(), 0);
                        break;
                    }
                    default:
                        break;
                }

            }
            return spannedText;
        }

        /**
         * Style for LINEHEAD spans: dark blue text at hebrewFactor size.
         */
        private SpannableString buildSmallSpan(String builtText){
            SpannableString spannedText = new SpannableString(builtText);
            spannedText.setSpan(new RelativeSizeSpan(hebrewFactor), 0, spannedText.length(), 0);
            spannedText.setSpan(new ForegroundColorSpan(darkBlueColor), 0, spannedText.length(), 0);
            return spannedText;
        }
        /**
         * Style for PHEAD spans: bold, gold, and enlarged by boldFactor.
         */
        private SpannableString buildBoldSpan(String builtText){
            SpannableString spannedText = new SpannableString(builtText);
            spannedText.setSpan(new StyleSpan(Typeface.BOLD), 0, spannedText.length(), 0);
            spannedText.setSpan(new ForegroundColorSpan(goldColor), 0, spannedText.length(), 0);
            spannedText.setSpan(new RelativeSizeSpan(boldFactor), 0, spannedText.length(), 0);
            return spannedText;
        }

        /**
         * The file name comes from the outer prayerInfo's description. The folder listing is only
         * passed through the recursion. An IOException from the listing returns null, and
         * loadLines then reports failure.
         */
        private List<String> readPrayerFile(boolean includeHidden){

            try {
                if (prayer != null && info != null) {
                    String[] files = activity.getAssets().list(textFolder);
                    return readPrayerLines(PrayerView.this.prayerInfo.description, files, includeHidden);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;

        }
        /**
         * Succeeds only when buildViews returns a list. A null or empty file result (a missing
         * file reads as no lines) counts as failure.
         */
        private boolean loadLines(List<String> dataLines){

            if (dataLines != null && !dataLines.isEmpty()) {
                if ((views = buildViews(dataLines)) != null) {
                    return true;
                }
            }
            return false;

        }

        //reads the lines of a prayer file, resolving the file includes and the '@' directives
        private List<String> readPrayerLines(String prayerTitle, String[] files, boolean includeHidden) throws IOException{
            InputStream inputStream;
            try {
                inputStream = activity.getAssets().open(textFolder + "/" + prayerTitle.replace("\u200f", "").trim() + ".txt");
            }catch (IOException ioex){
                Log.e("File read error::::", ioex.getMessage() + "\n" + ioex.getCause());
                inputStream = null;
            }

            List<String> textLines = new ArrayList<>();
            if (inputStream != null) {
                BufferedReader bfr = new BufferedReader(new InputStreamReader(inputStream,"utf-8"));

                // Reading stops when the reader has no more data ready or readLine returns null.
                while (bfr.ready()) {
                    String scanned = bfr.readLine();
                    if (scanned == null) break;

                    // Character 65279 is removed before the line is classified, so the '@' and '~'
                    // tests see the first visible character.
                    if (scanned.contains(Character.toString((char)65279)))
                        scanned = scanned.replace(Character.toString((char)65279), "").trim();
                    String forwardText = "";
                    boolean englishLine = isEnglishLine(scanned.trim());
                    String trimmedLine = scanned.trim();

                    // The '#...' suffix is kept, including the '#', and appended to each included
                    // name, so the term check runs in the tag-list form. Example:
                    // "@PARASHA#shaharit" gives the directive PARASHA and the suffix "#shaharit".
                    // Unknown directives add nothing.
                    if (trimmedLine.length() > 1 && trimmedLine.charAt(0) == '@') {
                        if (trimmedLine.contains("#")){
                            forwardText = trimmedLine.substring(trimmedLine.indexOf("#"));
                            trimmedLine = trimmedLine.substring(0, trimmedLine.indexOf("#"));
                        }
                        String directive = trimmedLine.substring(1);
                        if (!directive.isEmpty()) {
                            switch (directive.toUpperCase()) {
                                case "PARASHA":
                                    try {
                                        Calendar cal = Calendar.getInstance();
                                        DateInfo dateToday = Build.VERSION.SDK_INT >= 24 ?
                                                new JewishCalendarDay(cal, activity, SplashScreen.isInIsrael(activity)) :
                                                new HebrewDate(cal, activity, SplashScreen.isInIsrael(activity));
                                        // For each portion other than NONE, the base name is
                                        // "Parasha" plus the enum ordinal. A file for the prayer's
                                        // nusach is preferred when it exists. Each included
                                        // portion is followed by a line holding one space.
                                        List<TorahPortion> parshiot = dateToday.getParashiot(prayer.getNusach(),
                                                PrayerView.this.prayerInfo != null ? PrayerView.this.prayerInfo.description : "");
                                        for (TorahPortion parasha : parshiot) {
                                            if (parasha != TorahPortion.NONE) {
                                                String name = "Parasha" + String.valueOf(parasha.ordinal());
                                                try {
                                                    String fileTail;
                                                    switch(PrayerView.this.prayer.getNusach()){
                                                        case SFARD:
                                                            fileTail = "sf";
                                                            break;
                                                        case ASHKENAZ:
                                                            fileTail = "ash";
                                                            break;
                                                        case TEIMAN:
                                                            fileTail = "tm";
                                                            break;
                                                        default:
                                                            //no specific nusach file cover
                                                            fileTail = "";
                                                            break;
                                                    }
                                                    String folder = textFolder;
                                                    AssetManager assetManager = getResources().getAssets();
                                                    // AssetManager.open throws when the file is missing,
                                                    // so the catch keeps the base name without the
                                                    // nusach ending.
                                                    InputStream inputEdahFile = assetManager.open(folder + "/" + name.trim() + fileTail + ".txt");
                                                    if (inputEdahFile == null)
                                                        throw new Exception("No Edah parasha file exist..");
                                                    name = name.trim() + fileTail;
                                                    inputEdahFile.close();
                                                } catch (Exception ex) {
                                                    Log.e("Load Edah parash failed", ex.getMessage());
                                                }
                                                if (!name.isEmpty() && isDayActive(name + forwardText)) {
                                                    textLines.addAll(readPrayerLines(name, files, includeHidden));
                                                    textLines.add(" ");
                                                }
                                            }
                                        }
                                    } catch (Exception ex) {
                                    }
                                    break;
                                case "HUMASHTARGUM":
                                    try {
                                        // An empty HumashDefaultNosach falls back to EDOT. A
                                        // stored name that is not a Nusach constant makes
                                        // Enum.valueOf throw, and this directive then adds
                                        // nothing.
                                        String key = new SettingsStore(activity).getString("HumashDefaultNosach");
                                        if (key.equals(""))
                                            key = Nusach.EDOT.name();
                                        List<TorahPortion> toras = calendar.getWeeklyParashiot(Enum.valueOf(Nusach.class, key),
                                                PrayerView.this.prayerInfo != null ? PrayerView.this.prayerInfo.description : "");
                                        for (TorahPortion parasha : toras) {
                                            if (parasha != TorahPortion.NONE) {
                                                String name = "HumashTargum" + String.valueOf(parasha.ordinal());
                                                if (!name.isEmpty() && isDayActive(name + forwardText)) {
                                                    textLines.addAll(readPrayerLines(name, files, includeHidden));
                                                    textLines.add(" ");
                                                }
                                            }
                                        }
                                    } catch (Exception ex2) {

                                    }
                                    break;
                                case "OMER_KABALA":
                                    try {
                                        // omerDay is taken from getOmerDay(). Before sunset, and
                                        // only when the day's times are known, tomorrow's value is used
                                        // instead.
                                        int omerDay = calendar.getOmerDay();
                                        TimeOfDay nowTime = new TimeOfDay(Calendar.getInstance());
                                        if (dayTimes != null && nowTime.compareTo(dayTimes.getSunset()) < 0){
                                            Calendar nextDayCalendar = Calendar.getInstance();
                                            nextDayCalendar.add(Calendar.DAY_OF_MONTH, 1);
                                            DateInfo nextDay = Build.VERSION.SDK_INT >= 24 ?
                                                    new JewishCalendarDay(nextDayCalendar, activity, SplashScreen.isInIsrael(activity)) :
                                                    new HebrewDate(nextDayCalendar, activity, SplashScreen.isInIsrael(activity));
                                            omerDay = nextDay.getOmerDay();
                                        }

                                        // Only days 1 to 49 add a line. It is wrapped as an INLINE
                                        // span with type=fix, so buildStyledText later colors it
                                        // dark red.
                                        if (omerDay >= 1 && omerDay <= 49)
                                            textLines.add("[" + "INLINE type=fix" + "]" +
                                                    OmerCounter.describeOmerDay(omerDay) +
                                                    "[" + "/" + "]");
                                    } catch (Exception ex4) {
                                    }
                                    break;
                            }
                        }
                    }
                    else if (englishLine || trimmedLine.startsWith("~")) {
                        String fileName = trimmedLine;
                        if (trimmedLine.startsWith("~")) {
                            trimmedLine = trimmedLine.substring(1);
                            fileName = trimmedLine.substring(0, trimmedLine.indexOf("#"));
                        }
                        if (isDayActive(trimmedLine))
                            //now includes files includes
                            textLines.addAll(readPrayerLines(fileName, files, includeHidden));

                    }
                    else
                        textLines.add(scanned);
                }
                bfr.close();
                inputStream.close();
            }
            return textLines;

        }
        //This method will parse a line of code snippet to spans according to
//code tags, e.g. "[TAGNAME A=1 B=2 X=12]text[/]" -> "text"
        private List<SpannableString> parseSpans(View prayerParagraph, View mainSection, String cell) {
            List<SpannableString> result = new ArrayList<>();
            cell = cell.replace("[/]", "&/&");
            String[] tokens = cell.split("&/&");
            for (String token : tokens) {
                if (!token.contains("[")) {
                    result.add(new SpannableString(token));
                    continue;
                }
                if (token.indexOf('[') > 0) {
                    result.add(new SpannableString(token.substring(0, token.indexOf('['))));
                    token = token.substring(token.indexOf('['));
                }
                if (token.contains("[") && token.contains("]")) {
                    String tagName = token.substring(1, token.substring(0, token.indexOf("]")).contains(" ") ?
                            token.indexOf(' ') : token.indexOf(']'));
                    boolean hasParameters = token.substring(0, token.indexOf("]")).contains(" ");
                    String tagsString = hasParameters ? token.substring(
                            token.indexOf(" ") + 1, token.indexOf(']')) : "";

                    SpannableString span = null;
                    String data = (!tagName.equals("GOD") ?
                            token.substring(token.indexOf(']') + 1) : "");
                    //builds the sub-span label list
                    ArrayList<Label> labels = parseTags(tagsString);
                    Label termLabel = null;
                    if (labels != null && labels.size() > 0) {
                        for (Label label : labels) {
                            if (label.getCategory() == FilterMode.term) {
                                termLabel = new Label(label.getCategory(), label.getText());

                            }
                        }
                        //if there is a term that is not active today, don't create the span
                        if (termLabel != null && !isTermActive(termLabel)) {
                            continue;
                        }
                    }
                    switch (tagName) {
                        case "PHEAD":
                            result.add(buildBoldSpan(data));
                            break;
                        case "LINEHEAD":
                            result.add(buildSmallSpan(data));
                            break;
                        case "INLINE":
                            span = buildStyledText(prayerParagraph, mainSection, data, labels);
                            if (span != null) {
                                result.add(span);
                            }
                            break;
                    }
                }
            }
            return result;
        }

        /**
         * Walks the lines with a stack of block kinds. A line holding a single tag such as [NOTE]
         * opens a block, and [/] closes it. Other lines become ScalableTextViews styled by the
         * stack's top. An expander collects its lines into its own content. A DIRECT block with a
         * target becomes one button. viewIndex counts views in prayerContainer and sectionIndex
         * counts views inside the current section; markers use these counts as positions.
         */
        private List<View> buildViews(List<String> dataLines) {
            //the current tags stack
            Stack<String> stack = new Stack<>();
            List<View> views = new ArrayList<>();
            if (settings == null)
                settings = new SettingsStore(activity);

            //standard layout parameters for every text view
            LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams
                    (LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            llp.setMargins(margin, 0, margin, 0);
            LinearLayout section = new LinearLayout(activity);
            section.setOrientation(LinearLayout.VERTICAL);
            View currentExpander=null;
            int sectionIndex = 0;
            int viewIndex = 0;
            ScalableButton subheader= null;
            for (String line: dataLines) //for every line in the file
            {
                ScalableTextView lineView = new ScalableTextView(activity); //the master view for the line
                textSizeModel.addObserver(lineView);
                //determine the tag
                if (line == null) continue; //don't need empty lines
                String lineText = line.trim();
                String action = "";
                ZmanEntry timesEntry = null;
                boolean activeAfter = false;
                // Only lines that start with '[' and end with ']' are checked for block tags.
                // Plain text lines go straight to styling.
                if (!lineText.isEmpty() && lineText.charAt(0) == '[' && lineText.charAt(lineText.length() - 1) == ']') { //special bars
                    String name = lineText.substring(lineText.indexOf('['), lineText.lastIndexOf(']')+1).trim();
                    if (!name.isEmpty()) {
                        // A single-tag line with term= is reduced to its bare tag name. When the
                        // term is inactive, INVISIBLE is pushed so the matching [/] still pops one
                        // entry, and the block's lines become GONE. Example: "[NOTE term=aseret]"
                        // outside the Ten Days pushes INVISIBLE. For an expander the term is also
                        // removed from lineText, so its caption after '=' can be read.
                        if (name.indexOf(']') == name.lastIndexOf(']')
                                && name.lastIndexOf(']') == name.length() - 1){
                            if (name.indexOf('[') == name.lastIndexOf('[')){
                                if (name.contains("term=")){
                                    String termName = name.substring(name.indexOf("term=") + "term=".length(),
                                            lineText.lastIndexOf(']')).trim();
                                    if (!termName.isEmpty() && termName.contains(" "))
                                        termName = termName.substring(0, termName.indexOf(" ")).trim();
                                    if (!termName.isEmpty()){ //extract the rest of the normal tag name
                                        name = name.substring(0, name.indexOf(" ") + 1).trim() + "]";
                                        if (name.contains("EXPANDER")){ //remove the term expression from expander, for parsing
                                            lineText = lineText.replace(" term=" + termName, "");
                                        }
                                        if (!isDayActive("#" + termName)) {
                                            stack.push("INVISIBLE");
                                            continue; //don't parse this line at all.
                                        }
                                    }
                                }
                            }
                        }
                    }
                    switch (name) {
                        case "[MARK]":
                            stack.push("MARK");
                            continue;
                        case "[NOTE]":
                            stack.push("NOTE");
                            continue;
                        case "[SUBTEXT]":
                            stack.push("SUBTEXT");
                            continue;
                        case "[ADD]":
                            stack.push("ADD");
                            continue;
                        case "[WIDE]":
                            stack.push("WIDE");
                            continue;
                        // Closing a DIRECT block adds its button as one view and records it for
                        // showMarkers. The subheader is added only here, after its lines have set
                        // the text.
                        case "[/]":
                            if (stack.size() > 0) {
                                stack.pop();
                                if (blockType == ReadingType.DIRECT_TYPE) {
                                    views.add(subheader);
                                    viewIndex++;
                                    sectionButtons.add(subheader);
                                    blockType = ReadingType.NORMAL_TYPE;
                                }
                            }
                            continue;
                        // The whole expander, whose section layout wraps the inflated control, is
                        // added as one view. The next section starts counting from 0 again.
                        case "[/EXPANDER]": {
                            if (stack.size() > 0) {
                                stack.pop();
                            }
                            blockType = ReadingType.NORMAL_TYPE;
                            //add the compelete Exapander to the main layout
                            if (currentExpander != null){
                                views.add(section);
                                viewIndex++;
                            }

                            currentExpander = null;
                            sectionIndex = 0;

                            continue;
                        }

                        default:
                            while(lineText.startsWith(" ")){ lineText = lineText.substring(1); }
                            while(lineText.endsWith(" ")){ lineText = lineText.substring(0, lineText.length()-1); }
                            // The whole line is replaced by the Custom_Pasuk setting, wrapped in
                            // quotes if needed. CUSTOMPASUK is popped by the styling switch on
                            // this same line. An empty setting makes the line "@@@", which is
                            // dropped further down.
                            if (lineText.contains("[CUSTOMPASUK")){
                                if (settings != null && !(lineText = settings.getString("Custom_Pasuk")).isEmpty()) {
                                    if (!lineText.trim().startsWith("\"")){
                                        lineText = "\"" + lineText;
                                    }
                                    if (!lineText.trim().endsWith("\"")){
                                        lineText = lineText + "\"";
                                    }
                                    stack.push("CUSTOMPASUK");
                                }
                                else{
                                    lineText = "@@@";
                                }
                            }
                            else if (lineText.contains("[TIMES")) {
                                // "[TIMES name=KEY]" or "[TIMES name=KEY after]" looks KEY up
                                // case-insensitively among dayTimes's entries. If several entries
                                // match, the last one wins.
                                try {
                                    if (lineText.contains("name=")) {
                                        String text = lineText.substring(lineText.indexOf("name=") + "name=".length());
                                        String entryName = "";
                                        for (int i = 0; i < text.length() && text.charAt(i) != ' ' &&
                                                text.charAt(i) != ']'; i++) {
                                            entryName += text.charAt(i);
                                        }

                                        // With no day times or no name, the line becomes empty
                                        // text and nothing is pushed. A name with no matching
                                        // entry skips the line. The state pushed is popped by the
                                        // styling switch on this line. Without "after", the line
                                        // is green while the entry's time is still ahead; with
                                        // "after", it is green once that time has passed. Example:
                                        // entry 18:30 at 17:00 without "after" is active.
                                        if (!entryName.isEmpty() && dayTimes != null) {
                                            for (ZmanEntry entry : dayTimes.getEntries()) {
                                                if (entry.key.toLowerCase().equals(entryName.toLowerCase())) { //found entry
                                                    timesEntry = entry;
                                                }
                                            }
                                            //no such time entry, skip the line
                                            if (timesEntry == null)
                                                continue;
                                            activeAfter = lineText.contains("after");
                                            String sequenceTextValue = getResources().getString(timesEntry.titleId);
                                            lineText = sequenceTextValue + " - " + timesEntry.getTimeText();
                                            String state;
                                            Calendar cal = Calendar.getInstance();
                                            ZmanEntry currentEntry = new ZmanEntry("", ZmanType.None,
                                                    new TimeOfDay(cal.getTime().getHours(), cal.getTime().getMinutes(), 0), cal, "", 0, "");
                                            if (!activeAfter) {
                                                if (timesEntry.compareTo(currentEntry) >= 0)
                                                    state = "TIMES_ACTIVE";
                                                else
                                                    state = "TIMES_INACTIVE";
                                            } else {
                                                if (timesEntry.compareTo(currentEntry) <= 0)
                                                    state = "TIMES_ACTIVE";
                                                else
                                                    state = "TIMES_INACTIVE";
                                            }

                                            stack.push(state);
                                        }
                                        else
                                            lineText = "";
                                    }
                                    else
                                        lineText = "";
                                } catch (Exception ex) {
                                    continue;
                                }
                            }
                            else if (lineText.contains("[NOTE")) {
                                if (lineText.contains("terms=")) {
                                    String noteTerm = "";
                                    String terms = lineText.substring(lineText.indexOf("terms=") + "terms=".length());
                                    for (int i = 0; i < terms.length(); i++) {
                                        if (terms.charAt(i) != ' ' && terms.charAt(i) != ']')
                                            noteTerm += terms.charAt(i);
                                        else
                                            break;
                                    }
                                    if (noteTerm.isEmpty() || isDayActive("#" + noteTerm)){
                                        stack.push("NOTE");
                                    }
                                    else
                                        stack.push("HIDE");
                                }
                                continue;
                            }
                            else if (lineText.contains("[EXPANDER")) {
                                stack.push("EXPANDER");
                                section = new LinearLayout(activity);
                                section.setOrientation(LinearLayout.VERTICAL);
                                LayoutInflater inflater = activity.getLayoutInflater();
                                int expanderLayout = android.os.Build.VERSION.SDK_INT >= 21 ?
                                        R.layout.expander_control : R.layout.expander_control44;
                                final View expander = inflater.inflate(expanderLayout, section);

                                TextView head = (TextView)expander.findViewById(R.id.ExpanderHeaderText);
                                ImageButton expanderButton = (ImageButton)expander.findViewById(R.id.ExpanderButton);
                                final Button pinButton = (Button) expander.findViewById(R.id.ExpanderPinButton);
                                ImageButton closeButton = (ImageButton)expander.findViewById(R.id.ExpanderCloseButton);
                                final LinearLayout content = (LinearLayout) expander.findViewById(R.id.ExpanderContent);
                                RelativeLayout panelHeader = (RelativeLayout) expander.findViewById(R.id.ExpanderHeader);
                                //to avoid collision with similar keys in filesystem
                                String trackedSection = lineText.substring(lineText.indexOf("=") + 1, lineText.indexOf(']'));
                                final String settingsKey = PrayerView.this.prayer.getCode() + prayerInfo.description + trackedSection;
                                if ( android.os.Build.VERSION.SDK_INT < 21) {
                                    panelHeader.setBackground(expanderHeadBackground);
                                    content.setBackground(expanderBackground);
                                }
                                if (settings.getString(settingsKey).toLowerCase().equals("true")){
                                    pinButton.setText(Character.toString((char)59258));
                                    pinButton.setTextColor(textColor);
                                    if (android.os.Build.VERSION.SDK_INT <= 18) {
                                        pinButton.setText("unpin");
                                        pinButton.setTextColor(Color.BLACK);
                                        pinButton.setTextSize(9);
                                    }
                                    content.setVisibility(VISIBLE);
                                    closeButton.setVisibility(VISIBLE);
                                    pinButton.setVisibility(VISIBLE);
                                }
                                else{
                                    pinButton.setText(Character.toString((char)59160));
                                    pinButton.setTextColor(textColor);
                                    if (android.os.Build.VERSION.SDK_INT <= 18) {
                                        pinButton.setText("pin");
                                        pinButton.setTextSize(9);
                                        pinButton.setTextColor(Color.BLACK);
                                    }
                                    content.setVisibility(GONE);
                                    closeButton.setVisibility(GONE);
                                    pinButton.setVisibility(GONE);
                                }
                                pinButton.setTypeface(new FontLoader(activity).loadFont(FontType.SEGOE_FONT));
                                pinButton.setTextColor(textColor);
                                RelativeLayout panelClickView = (RelativeLayout)expander.findViewById(R.id.ExpanderHeader);
                                // The arrow points one way when the content is hidden and is
                                // turned 180 degrees when it is open.
                                expanderButton.setRotation(content.getVisibility() == GONE? 0 : 180);

                                final RelativeLayout banner = panelClickView;
                                // Collapses an open panel through its header's click handler, then
                                // scrolls back to the expander's top so the reader stays near it.
                                closeButton.setOnClickListener(new OnClickListener(){
                                    @Override
                                    public void onClick(View v) {
                                        if (content.getVisibility() == VISIBLE){
                                            banner.performClick();
                                            scroller.scrollTo(0, expander.getTop());
                                        }
                                    }
                                });

                                panelClickView.setOnClickListener(new PanelToggleListener(this, content, closeButton, pinButton, head, expanderButton));
                                blockType = ReadingType.EXPANDER_TYPE;
                                sectionIndex = 0;
                                if (expander != null) {
                                    TextView txt = (TextView) expander.findViewById(R.id.ExpanderHeaderText);
                                    txt.setText(trackedSection);
                                    expander.setFocusable(true);

                                }
                                // Flips the stored pin flag. Unpinning collapses an open panel and
                                // scrolls back to its top. Pinning opens a closed one.
                                pinButton.setOnClickListener(new OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        if (settings.getString(settingsKey).toLowerCase().equals("true")){
                                            pinButton.setText(Character.toString((char)59160));
                                            if (Build.VERSION.SDK_INT <= 18) {
                                                pinButton.setText("unpin");
                                                pinButton.setTextSize(9);
                                                pinButton.setTypeface(Typeface.DEFAULT);
                                            }
                                            settings.putString(settingsKey, "false");
                                            if (content.getVisibility() == VISIBLE){
                                                banner.performClick();
                                                scroller.scrollTo(0, expander.getTop());
                                            }
                                        }
                                        else{
                                            pinButton.setText(Character.toString((char)59258));
                                            if (Build.VERSION.SDK_INT <= 18) {
                                                pinButton.setText("pin");
                                                pinButton.setTextSize(9);
                                                pinButton.setTypeface(Typeface.DEFAULT);
                                            }
                                            settings.putString(settingsKey, "true");
                                            if (content.getVisibility() == GONE){
                                                banner.performClick();
                                            }
                                        }
                                    }
                                });
                                // currentExpander now points at this expander, and blockType is EXPANDER_TYPE.
                                // Following lines are placed inside its ExpanderContent.
                                currentExpander = expander;
                                continue;
                            }
                            else if (lineText.contains("[DIRECT")) {
                                boolean extracted = true;
                                // Example: "[DIRECT term=AAA target=caption]". The term is
                                // checked as "direct#AAA" (isDayActive ignores case). The
                                // " term=..." part is then removed, so the target can be read.
                                if (lineText.toLowerCase().contains("term")){ //[DIRECT term=AAA target=caption]bbbbb
                                    String text = lineText.substring(lineText.toLowerCase().indexOf("term=") + "term=".length());
                                    String caption = text.substring(0, text.contains(" ") ? text.indexOf(" ") : text.indexOf(']'));
                                    extracted = isDayActive("direct#" + caption);
                                    lineText = lineText.replace(" term=" + caption, "").trim();
                                    caption += "**" + lineText;
                                }

                                if (!extracted) continue;

                                stack.push("DIRECT");
                                // After the term is removed, the target is the text after the
                                // first '=' up to ']'. Example: "[DIRECT target=caption]" gives
                                // "caption". A non-empty target makes the following lines set this
                                // button's text until [/]. Without a target, the lines are shown
                                // as small orange text.
                                if (lineText.contains("target")){
                                    action = lineText.substring(lineText.indexOf("=")+1, lineText.indexOf("]"));
                                }
                                if (!action.isEmpty()) {
                                    blockType = ReadingType.DIRECT_TYPE;
                                    subheader = new ScalableButton(activity);
                                    textSizeModel.addObserver(subheader);
                                    subheader.setTag(action);
                                    subheader.setBackgroundColor(Color.WHITE);
                                    subheader.setTextColor(Color.YELLOW);
                                }
                                continue;
                            }
                            else if (!stack.empty() && (stack.peek().equals("MARK") || stack.peek().equals("HIDE")) && lineText.startsWith("[") && lineText.endsWith("]") && !lineText.substring(1, lineText.length() - 2).contains("[")) { //markers, and it's not an inline
                                if (markers == null)
                                    markers = new ArrayList<>();
                                lineText = lineText.substring(lineText.indexOf('[') + 1, lineText.lastIndexOf(']'));
                                //save the marker and the corresponding view's index
                                addMarker(viewIndex, lineText, sectionIndex, currentExpander);
                            }
                            break;
                    }

                }
                //add the current view to the prayer, if it's not flaged as header
                //calcualte size
                String kind = stack.size() > 0 ? stack.peek() : "";
                // The id is the normal-block index. Inside an expander or DIRECT block viewIndex
                // does not advance, so those lines share one id.
                lineView.setId(viewIndex);

                lineView.setTypeface(mainFont != null ? mainFont.getTypeface() :
                        new FontLoader(activity).loadFont(FontType.ALEF_FONT));
                //here is how we set stack-based text styling.
                switch (kind) {
                    case "MARK":
                        lineView.setTextColor(tealColor);
                        lineView.setGravity(Gravity.CENTER);
                        lineView.setTypeface(new FontLoader(activity).loadFont(FontType.SHIFRA_FONT));
                        lineView.setSizeFactor(1.7);
                        lineView.setTextSize(TypedValue.COMPLEX_UNIT_SP, largeTextSize);
                        break;
                    case "ADD":
                        lineView.setTextColor(redColor);
                        lineView.setLayoutParams(llp);
                        lineView.setSizeFactor(1.0);
                        lineView.setTextSize(TypedValue.COMPLEX_UNIT_SP, titleTextSize);
                        mainFont.addObserver(lineView);
                        break;
                    case "NOTE":
                        lineView.setTextColor(blueColor);
                        lineView.setLayoutParams(llp);
                        lineView.setSizeFactor(0.692);
                        lineView.setTextSize(TypedValue.COMPLEX_UNIT_SP, mediumTextSize);
                        mainFont.addObserver(lineView);
                        break;
                    case "SUBTEXT":
                        lineView.setTextColor(darkRedColor);
                        lineView.setLayoutParams(llp);
                        lineView.setSizeFactor(0.692);
                        lineView.setTextSize(TypedValue.COMPLEX_UNIT_SP, mediumTextSize);
                        break;
                    // Single-line blocks: CUSTOMPASUK and the TIMES states are popped here, so
                    // only the line that pushed them gets this style.
                    case "CUSTOMPASUK":
                        stack.pop();
                        lineView.setTextColor(redColor);
                        if (android.os.Build.VERSION.SDK_INT >= 18) {
                            lineView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                        }
                        lineView.setLayoutParams(llp);
                        lineView.setSizeFactor(0.692);
                        lineView.setTextSize(TypedValue.COMPLEX_UNIT_SP, mediumTextSize);
                        mainFont.addObserver(lineView);

                        break;
                    case "TIMES": {
                        if (dayTimes != null){
                            if (timesEntry != null){
                                int diff = timesEntry.compareTo(dayTimes.getCurrentEntry());
                                boolean pending = activeAfter ? diff > 0 : diff < 0;
                                lineView.setTextColor(pending ? redColor : greenColor);
                                lineView.setLayoutParams(llp);
                                lineView.setGravity(Gravity.CENTER);
                                lineView.setSizeFactor(0.692);
                                lineView.setTextSize(TypedValue.COMPLEX_UNIT_SP, mediumTextSize);
                                mainFont.addObserver(lineView);
                            }
                        }
                        stack.pop();
                        break;
                    }
                    case "TIMES_INACTIVE": {
                        if (dayTimes != null){
                            if (timesEntry != null){
                                lineView.setTextColor(redColor);
                                lineView.setLayoutParams(llp);
                                lineView.setGravity(Gravity.CENTER);
                                lineView.setSizeFactor(0.692);
                                lineView.setTextSize(TypedValue.COMPLEX_UNIT_SP, mediumTextSize);
                                mainFont.addObserver(lineView);
                            }
                        }
                        stack.pop();
                        break;
                    }
                    case "TIMES_ACTIVE": {
                        if (dayTimes != null){
                            if (timesEntry != null){
                                lineView.setTextColor(greenColor);
                                lineView.setLayoutParams(llp);
                                lineView.setGravity(Gravity.CENTER);
                                lineView.setSizeFactor(0.692);
                                lineView.setTextSize(TypedValue.COMPLEX_UNIT_SP, mediumTextSize);
                                mainFont.addObserver(lineView);
                            }
                        }
                        stack.pop();
                        break;
                    }
                    // Hidden lines are still built and added, so the indexes of the views after
                    // them keep matching the container's children for marker lookups.
                    case "INVISIBLE":
                        lineView.setVisibility(GONE);
                        break;
                    case "HIDE":
                        lineView.setVisibility(GONE);
                        break;
                    case "WIDE":
                        lineView.setTypeface(lineView.getTypeface(), Typeface.BOLD);
                        break;
                    case "DIRECT":
                        if (subheader == null) {
                            lineView.setTextColor(orangeColor);
                            lineView.setLayoutParams(llp);
                            lineView.setSizeFactor(0.692);
                            lineView.setTextSize(TypedValue.COMPLEX_UNIT_SP, smallTextSize);
                            mainFont.addObserver(lineView);
                        }
                        else{
                            subheader.setSizeFactor(0.692);
                            subheader.setTextSize(TypedValue.COMPLEX_UNIT_SP, smallTextSize);
                            subheader.setTextColor(orangeColor);
                        }
                        break;
                    default:
                        lineView.setTextColor(textColor);
                        lineView.setLayoutParams(llp);
                        lineView.setSizeFactor(1.0);
                        lineView.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSizeModel.getSize());
                        mainFont.addObserver(lineView);
                        break;
                }

                if (android.os.Build.VERSION.SDK_INT <= 19) {
                    if (useStamFont)
                        lineText = AppTools.stripHebrew(lineText);
                }

                //if the god name type choosen in setting differnet that set then
                // replace the inputted text.
                String godName = activity.getResources().getString(showGodRealName ? R.string.GodRealName : R.string.GodNickname);

                while (lineText.contains("[GOD]")){
                    Log.i("ReadyLine before name:",lineText);
                    lineText = lineText.replace("[GOD]", godName);
                    Log.i("ReadyLine after!! name:", lineText);

                }
                View wideLineView = null;
                // For WIDE lines the text is stored on lineView first, because buildWideRow splits
                // that text into cells.
                if (kind != null && kind.equals("WIDE")){
                    try {
                        lineView.setText(lineText);
                        wideLineView = buildWideRow(lineView,blockType == ReadingType.NORMAL_TYPE ? null : currentExpander, focusable);
                    }
                    catch (Exception ex){

                    }
                }
                else if (lineText.contains("[")) {
                    try {
                        lineView.setText("");
                        List<SpannableString> list = parseSpans(lineView, blockType == ReadingType.NORMAL_TYPE ? null : currentExpander, lineText);
                        for (SpannableString span : list){
                            lineView.append(span);
                        }
                    }
                    catch (Exception ex){

                    }
                }
                else {
                    lineView.setText(lineText);
                }

                // Click and touch listeners are attached only when scrolling was enabled when the
                // task started, because they are null otherwise.
                if (focusable) {
                    lineView.setFocusable(true);
                    lineView.setOnLongClickListener(longClickListener);
                    lineView.setClickable(true);
                    lineView.setOnTouchListener(touchListener);
                    lineView.setOnClickListener(clickListener);
                }
                // The "@@@" sentinel from an empty custom pasuk skips the line without adding a
                // view or advancing an index.
                if (lineText.equals("@@@"))
                    continue;
                // Where the line goes: inside an open expander it joins the expander's content. In
                // a DIRECT block with a button it only sets the button's text, so the last line
                // wins. Otherwise it joins the list for prayerContainer.
                if (currentExpander != null && blockType == ReadingType.EXPANDER_TYPE) {
                    LinearLayout expanderText = (LinearLayout) currentExpander.findViewById(R.id.ExpanderContent);
                    if (kind != null && wideLineView != null && kind.equals("WIDE")){
                        expanderText.addView(wideLineView);
                    }
                    else
                        expanderText.addView(lineView);
                }
                else if (subheader != null && blockType == ReadingType.DIRECT_TYPE){
                    subheader.setText(lineText);
                    subheader.setBackgroundColor(prayerBackgroundColor);
                }
                else{
                    if (kind != null && wideLineView != null && kind.equals("WIDE")){
                        views.add(wideLineView);
                    }else
                        views.add(lineView);
                }

                if (blockType == ReadingType.NORMAL_TYPE)
                    viewIndex++;
                else
                    sectionIndex++;


            }
            //returns a list of the build views, in their correct order
            return views;
        }

        //a local method that shows all marked paragraphs in the prayer
        private void showMarkers() {
            int layoutId = android.os.Build.VERSION.SDK_INT >= 21 ? R.layout.markers_layout : R.layout.markers_layout44;
            final ArrayAdapter adapter = new ArrayAdapter<Token>(activity, layoutId,markers) {

                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    if (convertView == null)
                        convertView = View.inflate(activity, android.os.Build.VERSION.SDK_INT >= 21 ? R.layout.markers_layout : R.layout.markers_layout44, null);
                    TextView label = ((TextView) convertView.findViewById(R.id.markerText));
                    label.setText(markers.get(position).getName());
                    label.setTypeface(mainFont.getTypeface());
                    label.setTextColor(android.os.Build.VERSION.SDK_INT >= 21 ? textColor : Color.BLACK);
                    label.setGravity(Gravity.CENTER);
                    return convertView;
                }
            };
            markersList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> adapterView, final View view, final int x, final long id) {
                    final Token token = (Token) adapter.getItem(x);

                    // A null section means the marker came from a normal block, so its index
                    // counts children of prayerContainer.
                    final LinearLayout prayerLayout = (LinearLayout) (token.getValue() == null ? prayerContainer : token.getValue()); //prayer's content container (whole block)
                    RelativeLayout sectionRLayout = null;

                    if (token.getValue() != null){
                        sectionRLayout = (RelativeLayout) prayerLayout.findViewById(R.id.Expander);
                    }
                    final LinearLayout section = sectionRLayout != null ? (LinearLayout)sectionRLayout.findViewById(R.id.ExpanderContent) : prayerLayout;
                    final View textView = section.getChildAt(token.getIndex()); //the corresponding paragraph

                    try {
                        if (sectionRLayout != null) {
                            RelativeLayout expanderReadingHeader = (RelativeLayout)((RelativeLayout)textView.getParent().getParent()).findViewById(R.id.ExpanderHeader);
                            LinearLayout expanderReadingBody = (LinearLayout)((RelativeLayout)textView.getParent().getParent()).findViewById(R.id.ExpanderContent);
                            if (expanderReadingHeader != null && expanderReadingBody != null && expanderReadingBody.getVisibility() == GONE)
                            {
                                expanderReadingHeader.performClick(); //self click the panel itself.
                            }
                        }
                        scroller.scrollTo(0, sectionRLayout == null ? ((ViewGroup) textView.getParent()).getBottom() : ((ViewGroup)textView.getParent().getParent().getParent()).getBottom());
                        textView.getParent().requestChildFocus(textView, textView);

                        if (id != -2) //when marker is chosen from list
                            toggleMenu();
                    }
                    catch (Exception ex){}

                }
            });
            markersList.setAdapter(adapter);

            //Section buttons actions, implementation after we have markers list created and attached to marker items.
            for(final Button button : sectionButtons){
                try{
                    final String text = (String)button.getTag();
                    for(final Token token: markers){
                        if (token.getName().equals(text)){
                            final int index = markers.indexOf(token);
                            // The click listener is attached through the main-looper handler, so
                            // it runs after this method returns.
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    button.setOnClickListener(new OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            try{
                                                markersList.performItemClick(markersList, index, -2);
                                            }
                                            catch (Exception ixx){}

                                        }
                                    });

                                }
                            });

                            break;
                        }
                    }
                }
                catch (Exception ex){}
            }
            // The hamburger button appears only here, when there is at least one marker and
            // navigation is shown.
            hamburgerButton.setVisibility(showNavigation ? VISIBLE : GONE);
            loadingInProgress = false;
        }
        private void setLooperOwner(boolean flag) { PrayerView.this.looperOwner =  flag; }
        @Override
        protected Boolean doInBackground(Void... params)
        {
            try {
                if (Looper.myLooper() == null) {
                    Looper.prepare();
                    looper = Looper.myLooper();
                    setLooperOwner(true);
                }
                lines = readPrayerFile(includeHidden);
                return loadLines(lines);
            }
            catch (Exception ex){
                return false;
            }

        }

        @Override
        protected void onPostExecute(final Boolean success) {
            if (Build.VERSION.SDK_INT >= 18 && looper != null){

                looper.quitSafely();
            }
            else if (looper != null) {
                looper.quit();
            }

            if (success) //when everything is done and prayer is loaded
            {
                for (View v : views) {
                    prayerContainer.addView(v);
                }
                if (markers != null) {
                    showMarkers();
                }

                boolean showAutoScrollGuide, showFontSizeScreen;
                if (settings == null)
                    settings = new SettingsStore(activity);
                // A guide is shown until its settings key holds "true".
                showAutoScrollGuide =
                        !settings.getString("AutoScrollGestureGuide496").equals(String.valueOf(true));
                showFontSizeScreen =
                        !settings.getString("TextSizeGestureGuide473").equals(String.valueOf(true));

                Dialog dialog = null;
                if (showAutoScrollGuide && activity.getClass() != SettingsActivity.class) {
                    dialog = SplashScreen.createAutoScrollGestureGuide(activity);
                    if (dialog != null) {
                        if (showFontSizeScreen)
                            dialog.setOnDismissListener(new Dialog.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                    Dialog fontSizeDialog = SplashScreen.createTextSizeGestureGuide(activity);
                                    fontSizeDialog.show();
                                }
                            });
                        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                Dialog fontSizeDialog = SplashScreen.createTextSizeGestureGuide(activity);
                                fontSizeDialog.show();
                            }
                        });
                        dialog.show();
                    }
                }
                else if (!showAutoScrollGuide && showFontSizeScreen && activity.getClass() != SettingsActivity.class) {
                    dialog = SplashScreen.createTextSizeGestureGuide (activity);
                    if (dialog != null) {
                        dialog.show();
                    }
                }

                loadTask = null;
                loaded = true;

                checkPending();
            }
            else {
                if (listener != null)
                    listener.onLoadResult(false, "Error");

                loaded = false;
            }

            hideLoadingCover();
            loadingInProgress = false;

        }

        @Override
        protected void onProgressUpdate(Integer... value) {
            if (value.length >= 1){
                setLoadingCoverPercents(value[0]);
            }
        }

        /**
         * A cancelled load adds no views, but it still hides the cover and clears the task state.
         */
        @Override
        protected void onCancelled() {
            hideLoadingCover();
            loadTask = null;
            loadingInProgress = false;
        }

        @Override
        protected void onPreExecute()
        {
            // Called directly here with 3. focusable copies scrollEnabled as it is when the task
            // starts.
            onProgressUpdate(3);
            focusable = scrollEnabled;
        }
    }
    /**
     * Only the scroll view argument is stored. The loop reads scrollSpeed and scrollMultiplier
     * from PrayerView on every pass, so speed taps take effect while scrolling.
     */
    public class AutoScrollTask extends AsyncTask<Void, Void, Boolean> {
        ScrollView scrollView = null;

        public AutoScrollTask(ScrollView scrollView, boolean flag,double multiplier, double speed) {
            this.scrollView = scrollView;
        }

        private boolean autoScrollLoop(){
            // SlowScrollingLevel scales each pause to ceil(level / speed) ms. Example: level 20 at
            // speed 2.5 sleeps 8 ms, and at 26.5 it sleeps 1 ms. The loop stops when
            // autoScrollStopped is set or the view can no longer scroll down. It returns false
            // when stopped at the bottom.
            boolean slowScreen = settings.getString("SlowScrolling").toLowerCase().equals("true");
            // Without SlowScrolling, level is 1, the quickest level, and each pass sleeps
            // ceil(1 / speed) = 1 ms.
            int level = AppTools.toInt(slowScreen ? settings.getString("SlowScrollingLevel") : "1");
            while(!autoScrollStopped && scrollView.canScrollVertically(130)){
                // The step is (multiplier × speed + 1) px, truncated. Speed 1 gives 2 px, 2.5
                // gives 3 px, and 4 gives 5 px. It is posted to the main thread, which owns the
                // view.
                scrollView.post(new Runnable() {
                    @Override
                    public void run() {
                        scrollView.scrollBy(0,(int)(scrollMultiplier * scrollSpeed + 1));
                    }
                });

                try {
                    Thread.sleep((long)Math.ceil(level/scrollSpeed));

                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            return scrollView.canScrollVertically(130);
        }
        @Override
        protected Boolean doInBackground(Void... params)
        {
            try{
                return  autoScrollLoop();
            }
            catch (Exception ex){
            }
            return false;
        }

        /**
         * Restores the play icon and hides the speed controls. When the end was reached, the
         * buttons are turned off and the speed returns to 1. Clearing autoScrollTask lets the next
         * tap start a new task.
         */
        @Override
        protected void onPostExecute(final Boolean success) {

            autoScrollStopped = true;
            updatePlayState(autoScrollStopped);
            if (!success){
                setNavButtonsEnabled(false);
                scrollSpeed = 1;
            }
            autoScrollTask = null;

        }

        @Override
        protected void onCancelled() {
            autoScrollTask = null;
            autoScrollStopped = true;
        }

        @Override
        protected void onPreExecute()
        {
            // A missing scroll view cancels the task before doInBackground runs.
            if (scrollView == null)
                cancel(true);
            playFab.setImageDrawable(activity.getResources().getDrawable(R.drawable.pause_icon));
        }
    }
    /**
     * The hosting activity implements this. The load task calls it only on failure, with false and
     * "Error".
     */
    public interface LoadCallback
    {
        void onLoadResult(boolean success, String message);
    }
    /**
     * Holds the shared text size that every scalable line observes. The constructor clamps into 14
     * to 50: 10 becomes 14, and 60 becomes 50. setSize ignores values outside that range without
     * notifying. It notifies all observers on every accepted value, even an unchanged one.
     */
    public class TextSizeModel extends Observable {
        private float size = 20f;

        public TextSizeModel(float size){

            if (size >= 14 && size <= 50)
                this.size = size;
            else
                this.size = size > 14 ? 50 : 14;
        }
        public float getSize(){
            return size;
        }
        public void setSize(float size){
            if (size >= 14 && size <= 50) {
                this.size = size;
                setChanged();
                notifyObservers();
            }
        }
    }
}
