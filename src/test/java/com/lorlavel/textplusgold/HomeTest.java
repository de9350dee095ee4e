package com.lorlavel.textplusgold;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.lorlavel.textplusgold.view.PopupActivity;
import com.lorlavel.textplusgold.view.startup.InitActivity;
import com.lorlavel.tplib.BaseApp;
import com.lorlavel.tplib.R;
import com.lorlavel.tplib.model.TextPlusAPI;
import com.lorlavel.tplib.provider.ChatLog;
import com.lorlavel.tplib.util.RefreshManager;
import com.lorlavel.tplib.view.convo.BaseConvoListFragment;
import com.lorlavel.tplib.view.convo.BaseConvoPostsFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import backend.BackendServer;

/**
 * Home, conversations and people, run from the app's start against the backend stand-in, logged
 * in as alice; bobby and carol are the other members.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    private TextPlusApp app;
    private BackendServer server;

    @Before
    public void setUp() throws Exception {
        app = TestSupport.app();
        app.getUserPrefs().edit().setTextPlusServer(BaseApp.TextPlusServer.LOCAL).commit();
        server = BackendServer.start(8480);
        BackendServer.createMember("alice", "secret1", "Alice", null);
        BackendServer.createMember("bobby", "secret2", "Bob", null);
        BackendServer.createMember("carol", "secret3", "Carol", null);
        login("alice", "secret1");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void homeOpensOnConversationsAndSwitchesTabs() {
        Activity home = openHome();
        ViewPager pager = (ViewPager) home.findViewById(R.id.home_pager);
        assertEquals(4, home.getActionBar().getTabCount());
        assertEquals(0, pager.getCurrentItem());
        assertTrue(shadowOf(home).getOptionsMenu().findItem(R.id.menu_new_convo).isVisible());

        ((View) home.getActionBar().getTabAt(3).getCustomView().getParent()).performClick();
        idle();
        assertEquals(3, pager.getCurrentItem());
        assertEquals(3, home.getActionBar().getSelectedNavigationIndex());
        assertFalse(shadowOf(home).getOptionsMenu().findItem(R.id.menu_new_convo).isVisible());
        assertTrue(shadowOf(home).getOptionsMenu().findItem(R.id.menu_search).isVisible());

        pager.setCurrentItem(0);
        idle();
        assertEquals(0, home.getActionBar().getSelectedNavigationIndex());
    }

    @Test
    public void conversationListShowsTheMembersConversations() {
        String cid = BackendServer.inviteAs("bobby", "hello alice", "alice");
        BackendServer.acceptAs("alice", cid);
        BackendServer.inviteAs("carol", "join us", "alice");

        Activity home = openHome();
        ListView list = (ListView) home.findViewById(R.id.convo_list);
        waitUntilCount(list, 2);
        assertTrue(rowTexts(list, 0).toString(), rowTexts(list, 0).contains("Conversation invitation"));
        assertTrue(rowTexts(list, 0).contains("From Carol"));
        assertTrue(rowTexts(list, 1).toString(), rowTexts(list, 1).contains("Bob"));
        assertTrue(rowTexts(list, 1).contains("hello alice"));
    }

    @Test
    public void composedMessageMakesConversationAndShowsAfterReopening() {
        Activity home = openHome();
        Activity posts = compose(home, "bobby", "hi bob");
        waitForText(posts, "hi bob");
        posts.finish();
        home.finish();

        Activity again = openHome();
        ListView list = (ListView) again.findViewById(R.id.convo_list);
        waitUntilCount(list, 1);
        assertTrue(rowTexts(list, 0).toString(), rowTexts(list, 0).contains("bobby"));
        Activity reopened = openRow(again, list, 0);
        waitForText(reopened, "hi bob");
    }

    @Test
    public void replyShowsAfterRefreshAsUnreadUntilOpened() {
        Activity home = openHome();
        Activity posts = compose(home, "bobby", "hi bob");
        waitForText(posts, "hi bob");
        String cid = posts.getIntent().getStringExtra("convoId");
        posts.finish();
        BackendServer.acceptAs("bobby", cid);
        BackendServer.postAs("bobby", cid, "hey alice");

        refresh(home, BaseConvoListFragment.class, "getConversations");
        ListView list = (ListView) home.findViewById(R.id.convo_list);
        waitForText(home, "hey alice");
        assertEquals("1", badge(list, 0));

        Activity opened = openRow(home, list, 0);
        waitForText(opened, "hey alice");
        opened.finish();
        refresh(home, BaseConvoListFragment.class, "getConversations");
        idle();
        waitForText(home, "hey alice");
        assertNull(badge(list, 0));
    }

    @Test
    public void invitingAThirdMemberSendsAnInvitationTheyAccept() {
        String cid = BackendServer.inviteAs("bobby", "hello alice", "alice");
        BackendServer.acceptAs("alice", cid);
        Activity home = openHome();
        ListView list = (ListView) home.findViewById(R.id.convo_list);
        waitUntilCount(list, 1);
        Activity posts = openRow(home, list, 0);
        waitForText(posts, "hello alice");

        assertTrue(shadowOf(posts).clickMenuItem(R.id.menu_add_member));
        Activity members = TestSupport.next(posts);
        type(members, R.id.choose_superbox, "carol\n");
        click(waitForDialog("Is this the right person?"), DialogInterface.BUTTON_POSITIVE);
        final View done = members.findViewById(R.id.done);
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return done.isEnabled();
            }
        });
        done.performClick();
        AlertDialog sent = waitForDialog(app.getString(R.string.invite_success_title));
        System.out.println("SENT " + shadowOf(sent).getMessage());
        click(sent, DialogInterface.BUTTON_POSITIVE);
        assertTrue(members.isFinishing());

        switchTo("carol", "secret3");
        Activity carolHome = openHome();
        ListView carolList = (ListView) carolHome.findViewById(R.id.convo_list);
        waitUntilCount(carolList, 1);
        assertTrue(rowTexts(carolList, 0).toString(), rowTexts(carolList, 0).contains("From Alice"));
        Activity invitation = openRow(carolHome, carolList, 0);
        waitForText(invitation, "hello alice");
        invitation.findViewById(R.id.accept).performClick();
        waitForNextActivity(invitation);
        Activity joined = TestSupport.next(invitation);
        waitForText(joined, "hello alice");
        dump(joined.getWindow().getDecorView(), "");
    }

    @Test
    public void leavingAndHidingRemoveConversations() {
        String group = BackendServer.inviteAs("bobby", "hi all", "alice", "carol");
        BackendServer.acceptAs("alice", group);
        String solo = BackendServer.inviteAs("carol", "just us", "alice");
        BackendServer.acceptAs("alice", solo);
        Activity home = openHome();
        ListView list = (ListView) home.findViewById(R.id.convo_list);
        waitUntilCount(list, 2);

        assertTrue(rowTexts(list, 0).contains("just us"));
        assertTrue(list.getChildAt(0).performLongClick());
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(menu).clickOnItem(0);
        click(waitForDialog(app.getString(R.string.detail_delete_title)), DialogInterface.BUTTON_POSITIVE);
        waitUntilCount(list, 1);

        Activity posts = openRow(home, list, 0);
        waitForText(posts, "hi all");
        assertTrue(shadowOf(posts).clickMenuItem(R.id.menu_delete_convo));
        click(waitForDialog(app.getString(R.string.detail_leave_title)), DialogInterface.BUTTON_POSITIVE);
        waitForNextActivity(posts);
        assertTrue(posts.isFinishing());
        waitUntilCount(list, 0);

        refresh(home, BaseConvoListFragment.class, "getConversations");
        assertTrue(app.getTextPlusAPI().getCachedConversationsSync(ChatLog.ConvoType.CONVO).isEmpty());
    }

    @Test
    public void blockingAMemberStopsTheirPosts() {
        String cid = BackendServer.inviteAs("bobby", "hello alice", "alice");
        BackendServer.acceptAs("alice", cid);
        Activity home = openHome();
        ListView list = (ListView) home.findViewById(R.id.convo_list);
        waitUntilCount(list, 1);
        Activity posts = openRow(home, list, 0);
        waitForText(posts, "hello alice");

        posts.findViewById(R.id.avatar).performClick();
        Activity bob = TestSupport.next(posts);
        waitForText(bob, "Bob");
        assertTrue(shadowOf(bob).clickMenuItem(R.id.menu_block_user));
        click(waitForDialog(app.getString(R.string.user_block_title)), DialogInterface.BUTTON_POSITIVE);
        waitForMenuItem(bob, R.id.menu_unblock_user);
        bob.finish();

        BackendServer.postAs("bobby", cid, "buy my stuff");
        refresh(posts, BaseConvoPostsFragment.class, "getPosts");
        idle();
        dump(posts.getWindow().getDecorView(), "");
        assertFalse(texts(posts.getWindow().getDecorView()).contains("buy my stuff"));
    }

    @Test
    public void editedProfileIsKeptOnTheServer() {
        Activity home = openHome();
        assertTrue(shadowOf(home).clickMenuItem(R.id.menu_profile));
        Activity profile = TestSupport.next(home);
        assertTrue(shadowOf(profile).clickMenuItem(R.id.menu_edit));
        Activity edit = TestSupport.next(profile);

        edit.findViewById(R.id.userProfile_table_row_gender).performClick();
        idle();
        AlertDialog genders = waitForDialog(app.getString(R.string.user_information_gender_dialog_title));
        shadowOf(genders).clickOnItem(1);
        waitForText(edit, app.getResources().getStringArray(R.array.gender)[1]);

        edit.findViewById(R.id.userProfile_table_row_birthday).performClick();
        idle();
        android.app.DatePickerDialog date = (android.app.DatePickerDialog) ShadowAlertDialog.getLatestDialog();
        date.updateDate(1990, 4, 20);
        click(date, DialogInterface.BUTTON_POSITIVE);

        edit.findViewById(R.id.userProfile_table_row_location).performClick();
        Activity location = TestSupport.next(edit);
        type(location, R.id.user_details_city, "Springfield");
        type(location, R.id.user_details_zip, "12345");
        location.findViewById(R.id.edit_text_done).performClick();
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return "Springfield".equals(app.getUserPrefs().getCity());
            }
        });

        type(edit, R.id.userProfile_table_firstName_value, "Alicia");
        type(edit, R.id.userProfile_table_lastName_value, "Smith");
        assertTrue(shadowOf(edit).clickMenuItem(R.id.menu_done));
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return "Alicia Smith".equals(app.getUserPrefs().getNickname());
            }
        });

        app.getUserPrefs().edit().setDOB(null).setCity(null).setGender(null).commit();
        final com.lorlavel.tplib.model.LorlavelMember[] me = new com.lorlavel.tplib.model.LorlavelMember[1];
        app.getTextPlusAPI().getLorlavelMember(app.getUserPrefs().getMemberId(), new TextPlusAPI.DataCallback<com.lorlavel.tplib.model.LorlavelMember>() {
            public void callback(com.lorlavel.tplib.model.LorlavelMember member) {
                me[0] = member;
            }
        });
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return me[0] != null;
            }
        });
        assertEquals("Alicia Smith", me[0].getNickname());
        assertEquals(app.getResources().getStringArray(R.array.gender)[1], me[0].getGender());
        assertEquals("Springfield", me[0].getCity());
        assertEquals("12345", me[0].getZip());
        assertEquals(1990, app.getUserPrefs().getDOB().getYear());
        assertEquals(5, app.getUserPrefs().getDOB().getMonth());
        assertEquals(20, app.getUserPrefs().getDOB().getDay());
    }

    @Test
    public void popupQuickReplySendsAReply() {
        app.getUserPrefs().edit().setTPPopup(true).commit();
        String cid = BackendServer.inviteAs("bobby", "hello alice", "alice");
        BackendServer.acceptAs("alice", cid);
        BackendServer.postAs("bobby", cid, "are you there?");

        android.os.Bundle push = new android.os.Bundle();
        push.putString("message", "{\"rid\":\"" + app.getUserPrefs().getMemberId() + "\",\"t\":\"c\",\"cid\":\"" + cid
                + "\",\"body\":\"are you there?\",\"un\":\"bobby\",\"rname\":\"Bob\",\"ac\":2,\"pc\":0}");
        com.google.android.gcm.GCMRegistrar.deliverMessage(app, push);
        Intent pushed = shadowOf(app).getNextStartedService();
        org.robolectric.Robolectric.buildIntentService(GCMIntentService.class, pushed).create().get().onStart(pushed, 0);
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(app).peekNextStartedActivity() != null;
            }
        });
        Intent shown = shadowOf(app).getNextStartedActivity();
        Activity popup = TestSupport.start(PopupActivity.class, shown);
        dump(popup.getWindow().getDecorView(), "");
        type(popup, R.id.edit_text_view, "yes I am");
        popup.findViewById(R.id.popup_reply).performClick();
        idle();
        assertTrue(popup.isFinishing());

        Activity home = openHome();
        ListView list = (ListView) home.findViewById(R.id.convo_list);
        waitUntilCount(list, 1);
        Activity posts = openRow(home, list, 0);
        waitForText(posts, "are you there?");
        waitForText(posts, "yes I am");
    }

    // ------------------------------------------------------------------------------------------

    /**
     * Refreshes the screen's fragment of the class, as its refresh timer does each minute, and
     * waits for the server's answer to the method it calls.
     */
    private void refresh(Activity activity, Class<?> fragmentClass, final String method) {
        final boolean[] answered = new boolean[1];
        app.getRequestQueue().addRequestFinishedListener(new RequestQueue.RequestFinishedListener<Object>() {
            public void onRequestFinished(Request<Object> request) {
                answered[0] |= request.getUrl().contains("/" + method);
            }
        });
        for (Fragment fragment : ((FragmentActivity) activity).getSupportFragmentManager().getFragments()) {
            if (fragmentClass.isInstance(fragment)) {
                ((RefreshManager.RefreshListener) fragment).refresh();
            }
        }
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return answered[0];
            }
        });
    }

    /** The unread count the row's badge shows, or null when it shows none. */
    private static String badge(ListView list, int position) {
        View row = list.getAdapter().getView(position + list.getHeaderViewsCount(), null, list);
        TextView badge = (TextView) row.findViewById(R.id.badge);
        return badge.getVisibility() == View.VISIBLE ? badge.getText().toString() : null;
    }

    private void login(String username, String password) {
        final Boolean[] ok = new Boolean[1];
        app.getTextPlusAPI().login(username, password, new TextPlusAPI.SimpleCallback() {
            public void callback(Boolean result) {
                ok[0] = result;
            }
        });
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return ok[0] != null;
            }
        });
        assertTrue(ok[0]);
    }

    /** Logs out and in as another member. */
    private void switchTo(String username, String password) {
        final Boolean[] out = new Boolean[1];
        app.getTextPlusAPI().logout(new TextPlusAPI.SimpleCallback() {
            public void callback(Boolean result) {
                out[0] = result;
            }
        });
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return out[0] != null;
            }
        });
        assertTrue(out[0]);
        login(username, password);
    }

    /** Starts the app as the launcher does and opens the screen it routes to. */
    private Activity openHome() {
        Activity init = TestSupport.start(InitActivity.class, new Intent(app, InitActivity.class));
        return TestSupport.next(init);
    }

    /** New message from home: the recipient typed and confirmed, the text typed and sent. */
    private Activity compose(Activity home, String recipient, String message) {
        assertTrue(shadowOf(home).clickMenuItem(R.id.menu_new_convo));
        Activity compose = TestSupport.next(home);
        type(compose, R.id.choose_superbox, recipient + "\n");
        click(waitForDialog("Is this the right person?"), DialogInterface.BUTTON_POSITIVE);
        type(compose, R.id.input_bar_text, message);
        final View send = compose.findViewById(R.id.input_bar_send);
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return send.isEnabled();
            }
        });
        send.performClick();
        waitForNextActivity(compose);
        return TestSupport.next(compose);
    }

    private Activity openRow(Activity activity, ListView list, int position) {
        View row = list.getChildAt(position + list.getHeaderViewsCount() - list.getFirstVisiblePosition());
        assertTrue(list.performItemClick(row, position + list.getHeaderViewsCount(), 0));
        idle();
        return TestSupport.next(activity);
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void waitUntil(Callable<Boolean> condition) {
        TestSupport.waitFor(condition);
    }

    private static void click(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        idle();
    }

    private static AlertDialog waitForDialog(final String title) {
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
                return dialog != null && dialog.isShowing() && title.equals(String.valueOf(shadowOf(dialog).getTitle()));
            }
        });
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void waitForNextActivity(final Activity activity) {
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(activity).peekNextStartedActivity() != null;
            }
        });
    }

    private static void waitForMenuItem(final Activity activity, final int id) {
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(activity).getOptionsMenu().findItem(id).isVisible();
            }
        });
    }

    private static void waitUntilCount(final ListView list, final int count) {
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return list.getAdapter() != null && list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount() == count;
            }
        });
    }

    private static void waitForText(final Activity activity, final String text) {
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return texts(activity.getWindow().getDecorView()).contains(text);
            }
        });
    }

    /** Whether the view is on screen: it and all its parents are visible. */
    private static boolean shown(Activity activity, int id) {
        View view = activity.findViewById(id);
        return view != null && view.isShown() && view.getGlobalVisibleRect(new android.graphics.Rect());
    }

    private static List<String> rowTexts(ListView list, int position) {
        int index = position + list.getHeaderViewsCount();
        View row = list.getAdapter().getView(index, null, list);
        return texts(row);
    }

    /** The texts of the shown text views under the view. */
    private static List<String> texts(View view) {
        List<String> texts = new ArrayList<String>();
        collect(view, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    static void dump(View v, String ind) { String t = v instanceof TextView ? " \"" + ((TextView) v).getText() + "\"" : ""; if (v.getVisibility()==View.VISIBLE) System.out.println(ind + v.getClass().getSimpleName() + " " + (v.getId() > 0 ? v.getResources().getResourceEntryName(v.getId()) : "") + t); if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) dump(((ViewGroup) v).getChildAt(i), ind + "  "); }
}
