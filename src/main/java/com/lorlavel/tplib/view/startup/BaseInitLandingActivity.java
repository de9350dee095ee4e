/*
 * Runs the landing screen, which shows three swipeable background slides with matching captions
 * and dot indicators, and sends the user on to sign up or log in. onCreate wires up the views and
 * attaches a GestureDetector to the background. Flings move backgroundIndex around a ring and call
 * changeBackground, which decodes soft-referenced bitmaps only when needed and cross-fades them
 * in. Signup starts a registration step chosen from stored phones and emails and waits for its
 * result. onActivityResult then either pops this screen or runs a callback chain: MTU creation,
 * voice enrollment, device registration and currency conversion, ending on the home screen or on
 * the intent passed through getIntent.
 */
package com.lorlavel.tplib.view.startup;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Bundle;
import android.view.Display;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.TextSwitcher;
import android.widget.TextView;

import com.lorlavel.tplib.BaseApp;
import com.lorlavel.tplib.R;
import com.lorlavel.tplib.analytics.Analytics;
import com.lorlavel.tplib.model.TextPlusAPI;
import com.lorlavel.tplib.util.ActivityHelper;
import com.lorlavel.tplib.util.BitmapUtil;
import com.lorlavel.tplib.view.BaseActivity;
import com.lorlavel.tplib.view.alias.BaseAliasEmailFragment;
import com.lorlavel.tplib.view.alias.BaseSMSCodeFragment;
import com.lorlavel.tplib.view.settings.BaseProfileRegistrationFragment;
import com.lorlavel.tplib.view.settings.BaseSettingsActivity;

import java.lang.ref.SoftReference;
import java.util.List;

/**
 * Abstract; getIntent resolves the concrete class through BaseApp's getInitLandingActivityClass,
 * so the application decides which subclass is launched.
 */
public abstract class BaseInitLandingActivity extends BaseActivity implements View.OnClickListener {
    
    /**
     * Extra key that getIntent writes and onCreate reads back; both sides must use this same
     * constant.
     */
    private static final String INTENT_NEXT_INTENT = "nextIntent";

    /**
     * onActivityResult tells results apart by these codes. ALIAS_REQUEST_CODE is passed when
     * onClick starts the signup flow.
     */
    private static final int ALIAS_REQUEST_CODE = 1235;
    private static final int TPTN_REQUEST_CODE = 1234;

    /**
     * Slide indices run from 0 to NUM_BACKGROUNDS - 1 and must match the cases handled in
     * changeBackground, which covers only 0, 1 and 2.
     */
    private static final int NUM_BACKGROUNDS = 3;

    /**
     * onFling compares these against MotionEvent coordinates and GestureDetector velocities. More
     * than 120 of horizontal travel at a speed over 200 counts as a swipe, and more than 250 of
     * vertical drift rejects the gesture.
     */
    private static final int SWIPE_MIN_DISTANCE = 120;
    private static final int SWIPE_MAX_OFF_PATH = 250;
    private static final int SWIPE_THRESHOLD_VELOCITY = 200;

    /**
     * Stays null when the activity is started without the extra; gotoNextActivity then falls back
     * to the home intent.
     */
    private Intent nextIntent;
    private ImageView background;

    private ImageView indicator1;
    private ImageView indicator2;
    private ImageView indicator3;

    private View logoView;

    /**
     * Index of the slide on screen, kept in the range 0..2 by the wrapping in onFling, and reused
     * by onConfigurationChanged to redraw the same slide.
     */
    private int backgroundIndex;
    /**
     * Soft references let the system reclaim decoded bitmaps under memory pressure;
     * changeBackground decodes again whenever get() returns null.
     */
    private SoftReference<Bitmap> background1;
    private SoftReference<Bitmap> background2;
    private SoftReference<Bitmap> background3;

    private GestureDetector gestureDetector;
    private View.OnTouchListener gestureListener;

    /**
     * onRestart does not pop this screen while this is true; it is reset in onCreate and when a
     * TPTN result arrives.
     */
    private boolean showingDialog;

    private TextSwitcher textSwitcher;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The base class builds the menu first and the share item is then removed; its return
        // value is passed through unchanged.
        boolean isDisplay = super.onCreateOptionsMenu(menu);
        menu.removeItem(R.id.menu_share);
        
        return isDisplay;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        
        // Settings is handled here; any other item goes to BaseActivity, and that answer is
        // returned as handled.
        switch (item.getItemId()) {
        case R.id.menu_settings:
            pushActivity(BaseSettingsActivity.getIntent(this, false, false, true));
            break;
        default:
            handled = super.onOptionsItemSelected(item);
        }
        
        return handled;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The title flag is set before super.onCreate runs, so it is already in place while the
        // base activity sets itself up.
        getActivityHelper().setHasTitle(false);
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.init_landing);

        gestureDetector = new GestureDetector(this, 
                new MyGestureDetector());
        
        // Every touch is forwarded to the detector. ACTION_DOWN returns true because
        // MyGestureDetector.onDown does, so the view keeps receiving the gesture and onFling can
        // fire.
        gestureListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return gestureDetector.onTouchEvent(event);
            }
        };

        logoView = findViewById(R.id.logo);

        background = (ImageView) findViewById(R.id.landing_background);
        background.setOnTouchListener(gestureListener);

        indicator1 = (ImageView) findViewById(R.id.dot_1);
        indicator2 = (ImageView) findViewById(R.id.dot_2);
        indicator3 = (ImageView) findViewById(R.id.dot_3);
        
        textSwitcher = (TextSwitcher) this.findViewById(R.id.text_switcher);

        showingDialog = false;

        // Extras may be null when the activity is launched without getIntent, and nextIntent then
        // stays null.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            nextIntent = (Intent) extras.getParcelable(INTENT_NEXT_INTENT);
        }
        
        TextView signupButton = (TextView) findViewById(R.id.signup_button);
        signupButton.setOnClickListener(this);
        
        TextView loginButton = (TextView) findViewById(R.id.login_button);
        loginButton.setOnClickListener(this);

        // Shows the first slide. On this first call the ImageView has no drawable yet, so
        // setImageWithFade sets the image directly with no cross-fade.
        changeBackground(0);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        
        if (id == R.id.signup_button) {
            app.getAnalytics().record(Analytics.AnalyticsEvent.LANDING_PAGE_SIGNUP, null);
            app.logEvent("BranchPageSignupPressed");
            app.logEvent("Registration", true);

            // The first unvalidated phone goes to SMS code entry. Otherwise the first validated
            // email goes to profile registration with the stored validation token. With neither,
            // the flow starts at email alias entry. If both lists have entries, the phone wins.
            List<String> phones = app.getUserPrefs().getNonValidatedPhones();
            List<String> emails = app.getUserPrefs().getValidatedEmails();
            app.getUserPrefs().getNonValidatedEmails();
            Intent intent;
            if (phones != null && !phones.isEmpty()) {
                String phone = phones.get(0);
                intent = BaseSMSCodeFragment.getIntent(BaseInitLandingActivity.this, app, phone, true, false);
            } else if (emails != null && !emails.isEmpty()) {
                String email = emails.get(0);
                intent = BaseProfileRegistrationFragment.getIntent(this, app, email, "EMAIL", app.getUserPrefs().getEmailValidationToken());
            } else {
                intent = BaseAliasEmailFragment.getIntent(BaseInitLandingActivity.this, true);
            }

            // The launch extras, including nextIntent under INTENT_NEXT_INTENT, are copied onto
            // the signup intent so the flow carries them along.
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                intent.putExtras(extras);
            }

            // Started for a result, so a RESULT_OK return under ALIAS_REQUEST_CODE makes
            // onActivityResult pop this landing screen.
            pushActivity(intent, ALIAS_REQUEST_CODE);
            overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
        } else if (id == R.id.login_button) {
            app.getAnalytics().record(Analytics.AnalyticsEvent.LANDING_PAGE_LOGIN, null);
            app.logEvent("BranchPageLoginPressed");

            // Login is pushed without a request code; when the user comes back logged in,
            // onRestart closes this screen.
            pushActivity(app.getInitLoginActivityClass());
            overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        
        getActivityHelper().setupHomeActivity();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Cached bitmaps were sized to the old display width and height. They are recycled and
        // their references cleared so changeBackground decodes them again at the new size.
        if (background1 != null && background1.get() != null) {
            background1.get().recycle();
            background1 = null;
        }
        if (background2 != null && background2.get() != null) {
            background2.get().recycle();
            background2 = null;
        }
        if (background3 != null && background3.get() != null) {
            background3.get().recycle();
            background3 = null;
        }

        // Clearing the drawable first makes setImageWithFade set the new bitmap directly, rather
        // than cross-fading from a bitmap that was just recycled.
        background.setImageDrawable(null);
        changeBackground(backgroundIndex);
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Returning here after a login elsewhere closes the landing screen, unless a TPTN flow is
        // marked as showing.
        if (app.getUserPrefs().isLoggedIn() && !showingDialog) {
            popActivity();
        }

        // Keeps the soft keyboard hidden whenever the screen comes back.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    /**
     * Turns horizontal flings on the background into slide changes that wrap around at both ends.
     */
    class MyGestureDetector extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2,
                float velocityX, float velocityY) {
            try {
                // Example: a drag from x=400 to x=200 at velocityX -900 gives 400-200=200, which
                // is over 120, and a speed of 900, which is over 200. It counts as a left swipe,
                // so index 1 becomes 2 and index 2 wraps to 0.
                if (Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH)
                    return false;
                if(e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE && 
                        Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                    //left
                    if (backgroundIndex < NUM_BACKGROUNDS - 1) {
                        // Increase the background index for the next one to the left.
                        backgroundIndex++;
                        changeBackground(backgroundIndex);
                    } else if (backgroundIndex == NUM_BACKGROUNDS - 1) {
                        // Cycle around, if necessary, to the first background.
                        backgroundIndex = 0;
                        changeBackground(backgroundIndex);
                    }

                }  else if(e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE && 
                        Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                    // right
                    if (backgroundIndex > 0) {
                        // Decrease the background index for the next one to the right.
                        backgroundIndex--;
                        changeBackground(backgroundIndex);
                    } else if (backgroundIndex == 0) {
                        // Cycle around, if necessary, to the last background.
                        backgroundIndex = NUM_BACKGROUNDS - 1;
                        changeBackground(backgroundIndex);
                    }
                }
            }  catch (Exception e) {
                // nothing
            }
            // Returns false even after a slide change, so the fling is never reported as consumed.
            return false;
        }

        @Override
        public boolean onDown(MotionEvent e) {
            // Claiming the down event is what lets the detector see the rest of the gesture and
            // call onFling.
            return true;
        }
    }

    @Override
    public void onBackPressed() {
        // With telephony and either SMS integration or a login, back returns to the home screen;
        // otherwise this activity just finishes.
        if (app.hasTelephony() && (app.getUserPrefs().getIntegrateSms() || app.getUserPrefs().isLoggedIn())) {
            popToActivity(ActivityHelper.getHomeIntent(this, false));
        } else {
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        // With RESULT_OK and a true "resultKey" extra, the createMtu chain starts. Every other
        // outcome logs out, and data is read only on RESULT_OK.
        if (requestCode == TPTN_REQUEST_CODE) {
            showingDialog = false;
            if (resultCode == RESULT_OK) {
                boolean success = data.getBooleanExtra("resultKey", false);

                if (success) {
                    createMtu();
                } else {
                    logout();
                }
            } else {
                logout();
            }
        } else if (requestCode == ALIAS_REQUEST_CODE) {
            if (resultCode == RESULT_OK) { 
                popActivity();
            }
        }

        // The base class still receives every result after the local handling.
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void logout() {
        // An indeterminate, cancelable progress dialog stays up until the logout callback cancels
        // it, whether or not logout succeeded.
        final ProgressDialog dialog = ProgressDialog.show(this, null, getString(R.string.settings_logging_out), true, true);
        app.getTextPlusAPI().logout(new TextPlusAPI.SimpleCallback() {
            @Override
            public void callback(Boolean success) {
                dialog.cancel();
            }
        });
    }

    private void createMtu() {
        // The callback ignores success and always moves on to voice enrollment with newTptn set to
        // true.
        app.getTextPlusAPI().createMtu(TextPlusAPI.MtuType.TPTN_UPGRADE, false, true, false, new TextPlusAPI.SimpleCallback() {
            @Override
            public void callback(Boolean success) {
                enrollVoiceCallService(true);
            }
        });
    }

    private void enrollVoiceCallService(final boolean newTptn) {
        // Enrollment is skipped when voice is already enabled. A failed enrollment skips device
        // registration but still goes on to preGotoNextActivity.
        if (app.getUserPrefs().getVoiceEnabled()) {
            registerVoiceDevice(newTptn);
        } else {
            app.getTextPlusAPI().enrollVoiceCallService(new TextPlusAPI.SimpleCallback() {
                @Override
                public void callback(Boolean success) {
                    if (success) {
                        registerVoiceDevice(newTptn);
                    } else {
                        preGotoNextActivity(newTptn);
                    }
                }
            });
        }
    }
    
    private void registerVoiceDevice(final boolean newTptn) {
        // Whatever the registration result, the chain continues.
        app.getTextPlusAPI().registerVoiceDevice(new TextPlusAPI.SimpleCallback() {
            @Override
            public void callback(Boolean success) {
                preGotoNextActivity(newTptn);
            }
        });
    }
    
    private void preGotoNextActivity(final boolean newTptn) {
        // Currency is converted only when a TPTN number exists and conversion has not been done
        // yet; otherwise the chain continues with false.
        if (app.getUserPrefs().getTptnPhoneNumber() != null && !app.getUserPrefs().getCurrencyConverted()) {
            // Call to convert currency
            app.getTextPlusAPI().currencyConvert(new TextPlusAPI.SimpleCallback() {    
                @Override
                public void callback(Boolean success) {
                    gotoNextActivity(success, newTptn);
                }
            });
        } else {
            gotoNextActivity(false, newTptn);
        }
    }

    private void gotoNextActivity(boolean currencyConverted, boolean newTptn) {
        if (currencyConverted) {
            // After a successful conversion the home screen opens with different flags and
            // nextIntent is ignored. Otherwise nextIntent is used, or the plain home intent when
            // it is null.
            popToActivity(ActivityHelper.getHomeIntent(this, null, null, false, false, true));
        } else {
            if (nextIntent == null) {
                popToActivity(ActivityHelper.getHomeIntent(this, false));
            } else {
                popToActivity(nextIntent);
            }
        }
    }

    private void changeBackground(int index) {
        // The display size is the target for both the sampled decode and the crop, so each bitmap
        // fills the screen.
        Display display = getWindowManager().getDefaultDisplay();
        int width = display.getWidth();
        int height = display.getHeight();

        Animation in = new AlphaAnimation(0.0f, 1.0f);
        in.setDuration(500);
        Animation out = new AlphaAnimation(1.0f, 0.0f);
        out.setDuration(1000);

        switch (index) {
        case 0:
            // Decodes only when nothing is cached or the soft reference has been cleared. The
            // resource is sampled down near the display size, then scaled and cropped to it
            // exactly.
            if (background1 == null || background1.get() == null) {
                background1 = new SoftReference<Bitmap>(BitmapUtil.scaleAndCrop(BitmapUtil.decodeSampledBitmapFromResource(
                        getResources(), R.drawable.landing1, width, height), width, height));
            }

            textSwitcher.startAnimation(out);
            textSwitcher.setText(getString(R.string.landing_message_1));
            textSwitcher.startAnimation(in);
            setImageWithFade(background, background1.get());

            // Exactly one dot is marked selected for each slide.
            indicator3.setImageResource(R.drawable.landing_dot_unselected);
            indicator1.setImageResource(R.drawable.landing_dot_selected);
            indicator2.setImageResource(R.drawable.landing_dot_unselected);
            break;
        case 1:
            if (background2 == null || background2.get() == null) {
                background2 = new SoftReference<Bitmap>(BitmapUtil.scaleAndCrop(BitmapUtil.decodeSampledBitmapFromResource(
                        getResources(), R.drawable.landing3, width, height), width, height));
            }

            textSwitcher.startAnimation(out);
            textSwitcher.setCurrentText(getString(R.string.landing_message_3));
            textSwitcher.startAnimation(in);
            setImageWithFade(background, background2.get());

            indicator1.setImageResource(R.drawable.landing_dot_unselected);
            indicator2.setImageResource(R.drawable.landing_dot_selected);
            indicator3.setImageResource(R.drawable.landing_dot_unselected);
            break;
        case 2:
            if (background3 == null || background3.get() == null) {
                background3 = new SoftReference<Bitmap>(BitmapUtil.scaleAndCrop(BitmapUtil.decodeSampledBitmapFromResource(
                        getResources(), R.drawable.landing2, width, height), width, height));
            }

            textSwitcher.startAnimation(out);
            textSwitcher.setText(getString(R.string.landing_message_2));
            textSwitcher.startAnimation(in);
            setImageWithFade(background, background3.get());

            indicator3.setImageResource(R.drawable.landing_dot_selected);
            indicator2.setImageResource(R.drawable.landing_dot_unselected);
            indicator1.setImageResource(R.drawable.landing_dot_unselected);
            break;
        }
    }

    /**
     * Wraps the bitmap in a BitmapDrawable built with the view's Resources, so it uses the view's
     * display density.
     */
    public static void setImageWithFade(ImageView imageView, Bitmap bmp)
    {
        Resources res = imageView.getResources();
        BitmapDrawable bd = new BitmapDrawable(res, bmp);
        setImageWithFade(imageView, bd);
    }

    public static void setImageWithFade(ImageView imageView, Drawable drawable)
    {
        // With a drawable already showing, it cross-fades from the old drawable to the new one
        // over 500 ms. With none, the new drawable is set at once.
        Drawable current = imageView.getDrawable();
        if (current != null) {
            Drawable[] arrayDrawable = new Drawable[2];
            arrayDrawable[0] = current;
            arrayDrawable[1] = drawable;

            TransitionDrawable transitionDrawable = new TransitionDrawable(arrayDrawable);
            transitionDrawable.setCrossFadeEnabled(true);
            imageView.setImageDrawable(transitionDrawable);
            transitionDrawable.startTransition(500);
        } else {
            imageView.setImageDrawable(drawable);
        }
    }

    /**
     * Builds an intent for the application's landing class and stores the destination under
     * INTENT_NEXT_INTENT; onCreate reads it back into nextIntent.
     */
    public static Intent getIntent(Context packageContext, Intent intent) {
        Intent landingIntent = new Intent(packageContext, BaseApp.getBaseApplication().getInitLandingActivityClass());
        landingIntent.putExtra(INTENT_NEXT_INTENT, intent);

        return landingIntent;
    }

}
