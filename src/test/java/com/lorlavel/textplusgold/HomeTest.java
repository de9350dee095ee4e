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
import java.util.Arrays;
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
        shadowOf(bob).clickMenuItem(R.id.menu_block_user);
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
        Activity edit = TestSupport.next(home);
        waitForText(edit, "Alice");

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
        while (shadowOf(app).getNextStartedService() != null) {
            // the services started before the push
        }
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

    @Test
    public void peopleListShowsFriendsUnderLettersAndSearchFindsAMember() {
        AddressBook.install().add("Dave Davis", "+15551230004").add("Erin Evans", "+15551230005");
        BackendServer.createMember("dave", "secret4", "Dave", "+15551230004");
        BackendServer.createMember("erin", "secret5", "Erin", "+15551230005");
        final Activity home = openHome();
        ((View) home.getActionBar().getTabAt(3).getCustomView().getParent()).performClick();
        click(waitForDialog(null), DialogInterface.BUTTON_POSITIVE);

        assertTrue(shadowOf(home).clickMenuItem(R.id.menu_search));
        Activity search = TestSupport.next(home);
        for (final String name : new String[] { "dave", "erin" }) {
            type(search, R.id.search_box, name + "\n");
            ListView results = (ListView) search.findViewById(R.id.people_search_results_list);
            waitUntilCount(results, 1);
            Activity details = openRow(search, results, 0);
            waitUntil(new Callable<Boolean>() {
                public Boolean call() {
                    return app.getTextPlusAPI().getCachedLorlavelMemberByLookup(AddressBook.lookup(name.equals("dave") ? "Dave Davis" : "Erin Evans")) != null;
                }
            });
            details.finish();
        }
        search.finish();
        View friends = home.findViewById(R.id.friend_list);
        waitForText(home, "Erin Evans");
        assertEquals(Arrays.asList("Dave Davis", "New friends", "Erin Evans"), texts(friends).subList(1, 4));

        ((View) home.getActionBar().getTabAt(0).getCustomView().getParent()).performClick();
        ((View) home.getActionBar().getTabAt(3).getCustomView().getParent()).performClick();
        idle();
        try { Thread.sleep(1000); } catch (Exception e) { }
        idle();
        System.out.println("AFTER SWITCH " + texts(friends) + " new=" + app.getContentResolver().query(com.lorlavel.tplib.provider.TextPlusContacts.Contacts.CONTENT_URI, new String[] {"display_name", "new", "lookup"}, null, null, null).getCount());
        android.database.Cursor c = app.getContentResolver().query(com.lorlavel.tplib.provider.TextPlusContacts.Contacts.CONTENT_URI, new String[] {"display_name", "new", "lookup"}, null, null, null);
        while (c.moveToNext()) System.out.println("ROW " + c.getString(0) + " " + c.getString(1) + " " + c.getString(2));
        dump(friends, "");
        waitForText(home, "D");
        assertEquals(Arrays.asList("Dave Davis", "D", "Erin Evans", "E"), texts(friends).subList(1, 5));

        type(home, R.id.friend_search_box, "Erin");
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return !texts(home.findViewById(R.id.friend_list)).contains("Dave Davis");
            }
        });
        assertTrue(texts(friends).contains("Erin Evans"));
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
                return dialog != null && dialog.isShowing() && (title == null || title.equals(String.valueOf(shadowOf(dialog).getTitle())));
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

    /** The phone's address book, which Robolectric lacks: contacts with a name and a phone number. */
    public static class AddressBook extends android.content.ContentProvider {

        private static final List<String[]> contacts = new ArrayList<String[]>();

        public static AddressBook install() {
            contacts.clear();
            android.content.pm.ProviderInfo info = new android.content.pm.ProviderInfo();
            info.authority = android.provider.ContactsContract.AUTHORITY;
            return org.robolectric.Robolectric.buildContentProvider(AddressBook.class).create(info).get();
        }

        public AddressBook add(String name, String phone) {
            contacts.add(new String[] { String.valueOf(contacts.size() + 1), name, phone, lookup(name) });
            return this;
        }

        public static String lookup(String name) {
            return "lookup-" + name.replace(' ', '-');
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        /** Filter Uris match a number's last ten digits or a name's start; "lookup=?" the key. */
        @Override
        public android.database.Cursor query(android.net.Uri uri, String[] projection, String selection, String[] args, String order) {
            String[] columns = projection != null ? projection : new String[] { "_id", "display_name", "data1", "lookup" };
            android.database.MatrixCursor cursor = new android.database.MatrixCursor(columns);
            String filter = uri.getPathSegments().contains("filter") ? uri.getLastPathSegment() : null;
            for (String[] contact : contacts) {
                String digits = contact[2].replaceAll("[^0-9]", "");
                boolean match = filter == null || digits.endsWith(tail(filter.replaceAll("[^0-9]", "")))
                        || contact[1].toLowerCase(java.util.Locale.US).startsWith(filter.toLowerCase(java.util.Locale.US));
                if (selection != null && selection.contains("lookup")) {
                    match &= args != null && contact[3].equals(args[0]);
                }
                if (match) {
                    Object[] row = new Object[columns.length];
                    for (int i = 0; i < columns.length; i++) {
                        String column = columns[i];
                        row[i] = column.equals("_id") || column.equals("contact_id") ? contact[0]
                                : column.equals("display_name") ? contact[1]
                                : column.equals("data1") || column.equals("number") ? contact[2]
                                : column.equals("lookup") ? contact[3]
                                : column.equals("data2") || column.equals("type") ? "2" : null;
                    }
                    cursor.addRow(row);
                }
            }
            return cursor;
        }

        private static String tail(String digits) {
            return digits.length() < 7 ? "\u0000" : digits.substring(Math.max(0, digits.length() - 10));
        }

        @Override
        public String getType(android.net.Uri uri) {
            return null;
        }

        @Override
        public android.net.Uri insert(android.net.Uri uri, android.content.ContentValues values) {
            return null;
        }

        @Override
        public int delete(android.net.Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(android.net.Uri uri, android.content.ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
