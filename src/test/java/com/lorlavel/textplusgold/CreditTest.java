package com.lorlavel.textplusgold;

import static com.lorlavel.textplusgold.TestSupport.idle;
import static com.lorlavel.textplusgold.TestSupport.tapPreference;
import static com.lorlavel.textplusgold.TestSupport.texts;
import static com.lorlavel.textplusgold.TestSupport.waitForNext;
import static com.lorlavel.textplusgold.TestSupport.waitForText;
import static com.lorlavel.textplusgold.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.preference.PreferenceActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import com.android.vending.billing.StandInInAppBillingService;
import com.lorlavel.textplusgold.view.TpLinkActivity;
import com.lorlavel.textplusgold.view.billing.PurchaseActivity;
import com.lorlavel.textplusgold.view.billing.RateDetailsActivity;
import com.lorlavel.textplusgold.view.billing.RatesActivity;
import com.lorlavel.textplusgold.view.billing.SponsorPayActivity;
import com.lorlavel.textplusgold.view.billing.SubscriptionActivity;
import com.lorlavel.textplusgold.view.help.HelpActivity;
import com.lorlavel.textplusgold.view.multimedia.FullscreenImageActivity;
import com.lorlavel.textplusgold.view.multimedia.VideoPlayerActivity;
import com.lorlavel.tplib.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import backend.BackendServer;

/**
 * Credit and purchases (store, subscriptions, rates, free-credit offers), help, pictures and video
 * in a conversation, and the app's tp:// links, run from the app's start against the backend
 * stand-in and the store's billing stand-ins, logged in as annlee (who chose the US at sign-up).
 */
@RunWith(RobolectricTestRunner.class)
public class CreditTest {
    private TextPlusApp app;
    private BackendServer server;

    @Before
    public void setUp() throws Exception {
        app = TestSupport.app();
        server = TestSupport.startBackend();
        logIn();
        BackendServer.createMember("bobby", "secret2", "Bob", null);
    }

    @After
    public void tearDown() {
        TestSupport.unbindStore();
        TestSupport.tearDown();
    }

    /*-------------------------------------------------------------------------------------------
     * The jobs
     *-----------------------------------------------------------------------------------------*/

    @Test
    public void storeShowsBalanceAndPacksAndBuyingEndsUnpaid() {
        BackendServer.grantCredit("annlee", 2.5f);
        final PurchaseActivity store = openStore(TestSupport.openApp());
        // the balance kept from before shows until the server's answer comes
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return rowTexts(store).contains("$2.50");
            }
        });

        assertTrue(rowTexts(store).contains("$1.00 in calling credits"));
        assertTrue(rowTexts(store).contains("$3.99"));
        assertTrue(rowTexts(store).contains("$12.00 in calling credits"));

        tapPreference(store, "credit_500");

        assertEquals(app.getString(R.string.c2dm_unknown_error_title), dialogTitle());
        assertNull("no buy page", shadowOf(store).getLastIntentSenderRequest());
        assertEquals(2.5f, app.getUserPrefs().getBalance(), 0f);
        assertTrue(rowTexts(store).contains("$2.50"));
    }

    @Test
    public void subscriptionScreenListsPlansAndBuyingEndsUnpaid() {
        bindStore();
        Activity home = TestSupport.openApp();
        assertTrue(shadowOf(home).clickMenuItem(R.id.menu_settings));
        PreferenceActivity settings = (PreferenceActivity) TestSupport.next(home);
        tapPreference(settings, app.getString(R.string.settings_subscriptions));
        final SubscriptionActivity plans = (SubscriptionActivity) TestSupport.next(settings);
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return plans.findPreference("unlimited_month") != null;
            }
        });

        assertTrue(rowTexts(plans).toString(), rowTexts(plans).contains("Unlimited calling"));
        assertTrue(rowTexts(plans).contains("$9.99"));
        assertFalse("no credit packs", rowTexts(plans).contains("$0.99"));

        idle(); // the store's billing service connects
        assertNull(shadowOf(plans).getLastShownDialogId());
        tapPreference(plans, "unlimited_month");

        // The screen says so in a dialog made from a bundle, which Robolectric's showDialog does not
        // build (it asks onCreateDialog(int)): that the screen asked for it is what shows here.
        assertNotNull(shadowOf(plans).getLastShownDialogId());
        assertNull(shadowOf(plans).getLastIntentSenderRequest());
        assertNotNull(plans.findPreference("unlimited_month"));
    }

    @Test
    public void ratesShowRateForPickedCountryAndItsDetails() {
        PurchaseActivity store = openStore(TestSupport.openApp());
        tapPreference(store, app.getString(R.string.check_textplus_rates));
        Activity rates = TestSupport.next(store);
        // the first visit fetches the rates and says there are none yet
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return app.getUserPrefs().getRatePlanSyncDate() > 0;
            }
        });
        assertEquals(app.getString(R.string.no_rates_title), dialogTitle());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(rates.isFinishing());

        tapPreference(store, app.getString(R.string.check_textplus_rates));
        rates = TestSupport.next(store);
        rates.findViewById(R.id.country_picker).performClick();
        Activity picker = TestSupport.next(rates);
        ((EditText) picker.findViewById(android.R.id.input)).setText("united k");
        idle();
        ListView countries = (ListView) picker.findViewById(android.R.id.list);
        View first = countries.getChildAt(countries.getHeaderViewsCount());
        assertEquals("United Kingdom", ((TextView) first.findViewById(R.id.country)).getText().toString());
        shadowOf(countries).performItemClick(countries.getHeaderViewsCount());
        assertTrue(picker.isFinishing());
        shadowOf(rates).receiveResult(shadowOf(rates).getNextStartedActivityForResult().intent,
                shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        idle();
        assertEquals("+44", ((TextView) rates.findViewById(R.id.country_picker)).getText().toString());

        ((EditText) rates.findViewById(R.id.phone_number)).setText("20 7946 0000");
        rates.findViewById(R.id.check_rate).performClick();
        final Activity details = waitForNext(rates);

        assertTrue(details instanceof RateDetailsActivity);
        waitForText(details, "$0.020/min");
        List<String> shown = texts(details);
        assertTrue(shown.toString(), shown.contains("United Kingdom"));
        assertTrue(shown.contains("+44 20 7946 0000"));
    }

    @Test
    public void viewOffersOpensFreeCreditOfferScreen() {
        // the offer wall the server chose earlier
        app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE).edit().putString("adDisplay", "SP").commit();
        PurchaseActivity store = openStore(TestSupport.openApp());

        tapPreference(store, app.getString(R.string.view_offers));
        final Activity offers = TestSupport.next(store);

        assertTrue(offers instanceof SponsorPayActivity);
        assertNotNull(offers.findViewById(R.id.item_list));
        // the offer wall is out of reach here: its list gives way to the retry button
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return offers.findViewById(R.id.item_list).getVisibility() == View.GONE;
            }
        });
        assertTrue(offers.findViewById(R.id.try_again_button).isShown());
    }

    @Test
    public void helpSendsSupportRequestByEmail() {
        installEmailApp();
        Activity help = TestSupport.start(HelpActivity.class, new Intent(app, HelpActivity.class));

        ((EditText) help.findViewById(R.id.contact_support_message)).setText("  My calls drop.  ");
        help.findViewById(R.id.contact_support_send).performClick();

        Intent email = shadowOf(help).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, email.getAction());
        assertEquals("mailto", email.getData().getScheme());
        assertEquals(app.getString(R.string.contact_support_email), email.getData().getSchemeSpecificPart());
        assertEquals(app.getString(R.string.contact_support_subject, app.getVersionName()),
                email.getStringExtra(Intent.EXTRA_SUBJECT));
        String text = email.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.startsWith("My calls drop.\n\n--\n"));
        assertTrue(text, text.contains("Username: " + app.getUserPrefs().getUsername()));
        assertTrue(text, text.contains("Member ID: " + app.getUserPrefs().getMemberId() + "\n"));
        assertTrue(text, text.contains("App version: " + app.getVersionName()));
    }

    @Test
    public void pictureInConversationOpensFullScreen() throws Exception {
        String cid = BackendServer.inviteAs("bobby", "hello ann", "annlee");
        BackendServer.acceptAs("annlee", cid);
        BackendServer.postMediaAs("bobby", cid, "p", "image/png", png());
        Activity posts = openConversation();
        final ImageView picture = (ImageView) findShown(posts, R.id.imagepost);
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return picture.getDrawable() instanceof BitmapDrawable;
            }
        });

        picture.performClick();
        Activity full = TestSupport.next(posts);

        assertTrue(full instanceof FullscreenImageActivity);
        final ImageView shown = (ImageView) full.findViewById(R.id.fullscreen_image);
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return shown.getDrawable() instanceof BitmapDrawable;
            }
        });
        assertEquals(40, ((BitmapDrawable) shown.getDrawable()).getBitmap().getWidth());
    }

    @Test
    public void videoMessagePlaysInPlayer() throws Exception {
        String cid = BackendServer.inviteAs("bobby", "hello ann", "annlee");
        BackendServer.acceptAs("annlee", cid);
        BackendServer.postMediaAs("bobby", cid, "v", "video/mp4", new byte[] { 0, 0, 0, 8, 'f', 't', 'y', 'p' });
        Activity posts = openConversation();

        findShown(posts, R.id.imagepost).performClick();
        Intent view = shadowOf(posts).getNextStartedActivity();
        assertEquals("video/*", view.getType());
        assertEquals(VideoPlayerActivity.class.getName(),
                app.getPackageManager().resolveActivity(view, PackageManager.MATCH_DEFAULT_ONLY).activityInfo.name);
        Activity player = TestSupport.start(VideoPlayerActivity.class,
                new Intent(view).setClass(app, VideoPlayerActivity.class));

        VideoView video = (VideoView) player.findViewById(R.id.video_view);
        assertTrue(video.isPlaying());
        Uri playing = Uri.parse(shadowOf(video).getVideoURIString());
        assertEquals("localhost:8480", playing.getAuthority());
        assertEquals(app.getUserPrefs().getToken(), playing.getQueryParameter("token"));
    }

    @Test
    public void tpLinkOpensItsScreen() {
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("tp://page/GetRates")).addCategory(Intent.CATEGORY_BROWSABLE);
        assertEquals(TpLinkActivity.class.getName(),
                app.getPackageManager().resolveActivity(view, PackageManager.MATCH_DEFAULT_ONLY).activityInfo.name);

        Activity link = TestSupport.start(TpLinkActivity.class, view.setClass(app, TpLinkActivity.class));

        assertTrue(link.isFinishing());
        assertTrue(TestSupport.next(link) instanceof RatesActivity);
    }

    /*-------------------------------------------------------------------------------------------
     * The rules they rest on
     *-----------------------------------------------------------------------------------------*/

    @Test
    public void storeLoadsPacksAgainWhenFirstLoadFailed() throws Exception {
        server.stop();
        bindStore();
        final PurchaseActivity store = TestSupport.start(PurchaseActivity.class, new Intent(app, PurchaseActivity.class));
        final String retry = app.getString(R.string.unable_to_load_deals);
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return rowTexts(store).contains(retry);
            }
        });

        server = TestSupport.startBackend();
        logIn();
        tapPreference(store, retry);

        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return store.findPreference("credit_100") != null;
            }
        });
        assertFalse(rowTexts(store).contains(retry));
    }

    @Test
    public void ratesRefuseNumbersTheyCannotRate() {
        app.getTextPlusAPI().ratePlanSync();
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return app.getUserPrefs().getRatePlanSyncDate() > 0;
            }
        });
        Activity rates = TestSupport.start(RatesActivity.class, new Intent(app, RatesActivity.class));
        EditText number = (EditText) rates.findViewById(R.id.phone_number);

        number.setText("+44 20 7946 0000");
        rates.findViewById(R.id.check_rate).performClick();
        assertEquals(app.getString(R.string.invalid_country_title), dialogTitle());

        number.setText("123");
        rates.findViewById(R.id.check_rate).performClick();
        assertEquals(app.getString(R.string.invalid_number_title), dialogTitle());

        number.setText("12345678901234567890");
        rates.findViewById(R.id.check_rate).performClick();
        assertEquals(app.getString(R.string.invalid_number_title), dialogTitle());
        assertNull(shadowOf(rates).getNextStartedActivity());

        // with no number the country's rates are shown
        number.setText("");
        rates.findViewById(R.id.check_rate).performClick();
        Activity details = waitForNext(rates);
        waitForText(details, "Free");
    }

    @Test
    public void supportRequestNeedsMessageAndEmailApp() {
        Activity help = TestSupport.start(HelpActivity.class, new Intent(app, HelpActivity.class));
        EditText message = (EditText) help.findViewById(R.id.contact_support_message);

        message.setText("   ");
        help.findViewById(R.id.contact_support_send).performClick();
        assertEquals(app.getString(R.string.contact_support_enter_message), message.getError().toString());
        assertNull(shadowOf(help).getNextStartedActivity());

        message.setText("Help");
        help.findViewById(R.id.contact_support_send).performClick();
        idle();
        assertNull(shadowOf(help).getNextStartedActivity());
        assertEquals(app.getString(R.string.contact_support_no_email_title), dialogTitle());
    }

    @Test
    public void tpLinksOpenNothingUnlessKnownAndAllowed() {
        String[] ignored = { "tp://page/unknownPage", "http://page/GetRates", "tp://page", "tp://nowhere/GetRates" };
        for (String uri : ignored) {
            Activity link = TestSupport.start(TpLinkActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
            assertTrue(uri, link.isFinishing());
            assertNull(uri, shadowOf(link).getNextStartedActivity());
        }

        // case does not matter in the page names
        Activity link = TestSupport.start(TpLinkActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("TP://PAGE/getcredits")));
        assertEquals(PurchaseActivity.class.getName(), shadowOf(link).getNextStartedActivity().getComponent().getClassName());

        // the store and the rates are for members only
        app.getUserPrefs().edit().setMemberType("FOLLOWER").commit();
        for (String uri : new String[] { "tp://page/getCredits", "tp://page/buyMinutes", "tp://page/GetRates" }) {
            link = TestSupport.start(TpLinkActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
            assertNull(uri, shadowOf(link).getNextStartedActivity());
        }
    }

    @Test
    public void videoPlayerClosesWhenVideoEndsFailsOrIsMissing() {
        Intent play = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse("http://localhost:8480/pic/1"), "video/*")
                .setClass(app, VideoPlayerActivity.class);

        Activity player = TestSupport.start(VideoPlayerActivity.class, play);
        VideoView video = (VideoView) player.findViewById(R.id.video_view);
        shadowOf(video).getOnCompletionListener().onCompletion(null);
        assertTrue(player.isFinishing());

        player = TestSupport.start(VideoPlayerActivity.class, play);
        video = (VideoView) player.findViewById(R.id.video_view);
        assertTrue(shadowOf(video).getOnErrorListener().onError(null, 1, 0));
        assertTrue(player.isFinishing());
        assertEquals(app.getString(R.string.video_cannot_play), ShadowToast.getTextOfLatestToast());

        player = TestSupport.start(VideoPlayerActivity.class, new Intent(app, VideoPlayerActivity.class));
        assertTrue(player.isFinishing());
    }

    /*-------------------------------------------------------------------------------------------
     * Helpers
     *-----------------------------------------------------------------------------------------*/

    /** annlee, a member of the US without a number of her own, signs up on the server and logs in (the app takes her country from the server). */
    private void logIn() {
        TestSupport.signIn("annlee", "Ann Lee", null);
    }

    /** The store's billing services, bound as the system binds them (both answer unpaid). */
    private static void bindStore() {
        TestSupport.bindStore(new StandInInAppBillingService());
    }

    /** The store from the home screen's Get credits, once its packs are listed. */
    private PurchaseActivity openStore(Activity home) {
        bindStore();
        assertTrue(shadowOf(home).clickMenuItem(R.id.menu_get_credits));
        final PurchaseActivity store = (PurchaseActivity) TestSupport.next(home);
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return store.findPreference("credit_100") != null;
            }
        });
        ShadowDialog.reset();
        return store;
    }

    /** The only conversation, opened from the home screen's list. */
    private Activity openConversation() {
        Activity home = TestSupport.openApp();
        final ListView list = (ListView) home.findViewById(R.id.convo_list);
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return list.getChildCount() > list.getHeaderViewsCount();
            }
        });
        TestSupport.clickRow(list, 0);
        return TestSupport.next(home);
    }

    /** A mail app that takes mailto: links. */
    private void installEmailApp() {
        ComponentName mail = new ComponentName("mail.example", "mail.example.Compose");
        IntentFilter filter = new IntentFilter(Intent.ACTION_SENDTO);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("mailto");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(mail);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(mail, filter);
    }

    /** The texts of all the screen's preference rows. */
    private static List<String> rowTexts(PreferenceActivity activity) {
        List<String> texts = new ArrayList<String>();
        ListView list = activity.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            texts.addAll(texts(list.getAdapter().getView(i, null, list)));
        }
        return texts;
    }

    /** The first view with the id that is on screen. */
    private static View findShown(Activity activity, final int id) {
        final List<View> found = new ArrayList<View>();
        final View root = activity.getWindow().getDecorView();
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                found.clear();
                find(root, id, found);
                return !found.isEmpty();
            }
        });
        return found.get(0);
    }

    private static void find(View view, int id, List<View> found) {
        if (view.getId() == id && view.isShown()) {
            found.add(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                find(((ViewGroup) view).getChildAt(i), id, found);
            }
        }
    }

    private static String dialogTitle() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull("no dialog", dialog);
        assertTrue(dialog.isShowing());
        return shadowOf((AlertDialog) dialog).getTitle().toString();
    }

    private static byte[] png() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }
}
