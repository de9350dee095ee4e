package com.lorlavel.textplusgold;

import static com.lorlavel.textplusgold.TestSupport.idle;
import static com.lorlavel.textplusgold.TestSupport.rowTexts;
import static com.lorlavel.textplusgold.TestSupport.texts;
import static com.lorlavel.textplusgold.TestSupport.type;
import static com.lorlavel.textplusgold.TestSupport.waitForRows;
import static com.lorlavel.textplusgold.TestSupport.waitForServerCalls;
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
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.lorlavel.textplusgold.TestSupport.Done;
import com.lorlavel.textplusgold.TestSupport.Got;
import com.lorlavel.textplusgold.view.home.HomeActivity;
import com.lorlavel.textplusgold.view.startup.InitActivity;
import com.lorlavel.tplib.R;
import com.lorlavel.tplib.data.Username;
import com.lorlavel.tplib.model.ChatMember;
import com.lorlavel.tplib.model.LorlavelMember;
import com.lorlavel.tplib.model.Post;
import com.lorlavel.tplib.provider.ChatLog;
import com.lorlavel.tplib.util.Pair;
import com.lorlavel.tplib.util.RefreshManager;
import com.lorlavel.tplib.view.convo.BaseConvoListFragment;
import com.lorlavel.tplib.view.convo.BaseConvoPostsFragment;
import com.lorlavel.tplib.widget.ScrollableTabWidget;
import com.lorlavel.tplib.widget.Workspace;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import backend.BackendServer;

/**
 * Home, conversations and people, run from the app's start against the backend stand-in, signed
 * up through the app as alice; bobby and carol are members on other devices (the stand-in's hooks).
 */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    private TextPlusApp app;
    private BackendServer server;
    private final Map<Activity, ActivityController<Activity>> screens = new HashMap<Activity, ActivityController<Activity>>();

    @Before
    public void setUp() throws Exception {
        app = TestSupport.app();
        server = TestSupport.startBackend();
        BackendServer.createMember("bobby", "secret2", "Bob", null);
        BackendServer.createMember("carol", "secret3", "Carol", null);
        TestSupport.signUp("alice", "USERNAME", "secret1", "Alice");
    }

    @After
    public void tearDown() {
        for (ActivityController<Activity> screen : screens.values()) {
            if (!screen.get().isDestroyed()) {
                screen.pause().stop().destroy();
            }
        }
        TestSupport.tearDown();
    }

    @Test
    public void homeOpensOnConversationsAndSwitchesTabs() {
        Activity home = openHome();
        ViewPager pager = (ViewPager) home.findViewById(R.id.home_pager);
        assertEquals(4, home.getActionBar().getTabCount());
        assertEquals(0, pager.getCurrentItem());
        assertTrue(menuItem(home, R.id.menu_new_convo).isVisible());

        tab(home, 3).performClick();
        idle();
        assertEquals(3, pager.getCurrentItem());
        assertFalse(menuItem(home, R.id.menu_new_convo).isVisible());
        assertTrue(menuItem(home, R.id.menu_search).isVisible());

        pager.setCurrentItem(1);
        idle();
        assertEquals(1, home.getActionBar().getSelectedNavigationIndex());
        tab(home, 0).performClick();
        idle();
        assertEquals(0, pager.getCurrentItem());
        assertTrue(menuItem(home, R.id.menu_new_convo).isVisible());
    }

    @Test
    public void conversationListShowsTheMembersConversations() {
        String cid = BackendServer.inviteAs("bobby", "hello alice", "alice");
        BackendServer.acceptAs("alice", cid);
        BackendServer.inviteAs("carol", "join us", "alice");

        Activity home = openHome();
        ListView list = (ListView) home.findViewById(R.id.convo_list);
        waitForRows(list, 2);
        assertEquals(Arrays.asList("Conversation invitation", "From Carol"), rowTexts(list, 0).subList(0, 2));
        assertEquals(Arrays.asList("1", "Bob", "hello alice"), rowTexts(list, 1).subList(0, 3));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertFalse(home.findViewById(R.id.blank_slate).isShown());
    }

    @Test
    public void composedMessageMakesAConversationThatShowsAtOnceAndAfterReopening() {
        Activity home = openHome();
        Activity posts = compose(home, "bobby", "hi bob");
        waitForText(posts, "hi bob");
        back(posts, home);
        ListView list = (ListView) home.findViewById(R.id.convo_list);
        waitForRows(list, 1);
        assertEquals(Arrays.asList("bobby", "Alice: hi bob"), rowTexts(list, 0).subList(0, 2));
        back(home, null);

        Activity again = openHome();
        list = (ListView) again.findViewById(R.id.convo_list);
        waitForRows(list, 1);
        assertEquals(Arrays.asList("bobby", "Alice: hi bob"), rowTexts(list, 0).subList(0, 2));
        waitForText(openRow(again, list, 0), "hi bob");
    }

    @Test
    public void replyShowsAfterARefreshAsUnreadUntilOpened() {
        Activity home = openHome();
        Activity posts = compose(home, "bobby", "hi bob");
        String cid = posts.getIntent().getStringExtra("convoId");
        back(posts, home);
        BackendServer.acceptAs("bobby", cid);
        BackendServer.postAs("bobby", cid, "hey alice");

        refresh(home, BaseConvoListFragment.class, "getConversations");
        waitForText(home, "hey alice");
        ListView list = (ListView) home.findViewById(R.id.convo_list);
        assertEquals("1", badge(list, 0));

        Activity opened = openRow(home, list, 0);
        waitForText(opened, "hey alice");
        back(opened, home);
        refresh(home, BaseConvoListFragment.class, "getConversations");
        assertEquals(0, app.getTextPlusAPI().getCachedConversationsSync(ChatLog.ConvoType.CONVO).get(0).getPostCount());
        assertNull(badge(list, 0));
    }

    @Test
    public void invitingAThirdMemberSendsAnInvitationTheyAccept() {
        String cid = BackendServer.inviteAs("bobby", "hello alice", "alice");
        BackendServer.acceptAs("alice", cid);
        Activity home = openHome();
        Activity posts = openOnlyConvo(home, "hello alice");

        shadowOf(posts).clickMenuItem(R.id.menu_add_member);
        Activity members = open(posts);
        type(members, R.id.choose_superbox, "carol\n");
        click(waitForDialog(app.getString(R.string.correct_user)), DialogInterface.BUTTON_POSITIVE);
        waitUntilEnabled(members.findViewById(R.id.done)).performClick();
        click(waitForDialog(app.getString(R.string.invite_success_title)), DialogInterface.BUTTON_POSITIVE);
        assertTrue(members.isFinishing());
        back(members, posts);
        back(posts, home);
        back(home, null);

        TestSupport.logout();
        assertTrue(TestSupport.login("carol", "secret3"));
        Activity carolHome = openHome();
        ListView carolList = (ListView) carolHome.findViewById(R.id.convo_list);
        waitForRows(carolList, 1);
        assertEquals(Arrays.asList("Conversation invitation", "From Alice"), rowTexts(carolList, 0).subList(0, 2));
        Activity invitation = openRow(carolHome, carolList, 0);
        waitForText(invitation, "hello alice");
        invitation.findViewById(R.id.accept).performClick();
        waitForNextActivity(invitation);
        Activity joined = open(invitation);
        waitForText(joined, "hello alice");
        assertEquals("Bob, Alice", joined.getActionBar().getTitle());
    }

    @Test
    public void leavingAndHidingRemoveConversations() {
        String group = BackendServer.inviteAs("bobby", "hi all", "alice", "carol");
        BackendServer.acceptAs("alice", group);
        String solo = BackendServer.inviteAs("carol", "just us", "alice");
        BackendServer.acceptAs("alice", solo);
        Activity home = openHome();
        ListView list = (ListView) home.findViewById(R.id.convo_list);
        waitForRows(list, 2);

        assertTrue(rowTexts(list, 0).contains("just us"));
        assertTrue(list.getChildAt(0).performLongClick());
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        click(waitForDialog(app.getString(R.string.detail_delete_title)), DialogInterface.BUTTON_POSITIVE);
        waitForRows(list, 1);

        Activity posts = openRow(home, list, 0);
        waitForText(posts, "hi all");
        shadowOf(posts).clickMenuItem(R.id.menu_delete_convo);
        click(waitForDialog(app.getString(R.string.detail_leave_title)), DialogInterface.BUTTON_POSITIVE);
        waitForNextActivity(posts);
        assertTrue(posts.isFinishing());
        back(posts, home);
        waitForRows(list, 0);

        refresh(home, BaseConvoListFragment.class, "getConversations");
        assertTrue(app.getTextPlusAPI().getCachedConversationsSync(ChatLog.ConvoType.CONVO).isEmpty());
    }

    @Test
    public void peopleListShowsFriendsUnderLettersAndSearchFindsAMember() {
        BackendServer.createMember("dave", "secret4", "Dave", "+15551230004");
        BackendServer.createMember("erin", "secret5", "Erin", "+15551230005");
        // erin is in the address book under her own number (TPTN), not under her phone
        TestSupport.logout();
        assertTrue(TestSupport.login("erin", "secret5"));
        Done owned = new Done();
        app.getTextPlusAPI().ownTPTNByAreaCode("US", "650", owned);
        assertTrue(owned.await());
        TestSupport.logout();
        assertTrue(TestSupport.login("alice", "secret1"));
        FakeContacts.install().add("Dave Davis", "+15551230004").add("Erin Evans", "+16505550100");
        final Activity home = openHome();
        tab(home, 3).performClick();
        click(waitForDialog(null), DialogInterface.BUTTON_POSITIVE);

        shadowOf(home).clickMenuItem(R.id.menu_search);
        Activity search = open(home);
        final ListView results = (ListView) search.findViewById(R.id.people_search_results_list);
        for (final String username : new String[] { "dave", "erin" }) {
            type(search, R.id.search_box, username + "\n");
            waitUntil(new Callable<Boolean>() {
                public Boolean call() {
                    return results.getCount() == 1 && rowTexts(results, 0).contains(username.toUpperCase());
                }
            });
            Activity details = openRow(search, results, 0);
            waitUntil(new Callable<Boolean>() {
                public Boolean call() {
                    return app.getTextPlusAPI().getCachedLorlavelMember(Username.parse(username), null, null).getLookupKey() != null;
                }
            });
            if (username.equals("dave")) {
                waitForText(details, "5551230004");
                ListView info = (ListView) details.findViewById(R.id.user_details_list);
                assertEquals(Arrays.asList("MOBILE", "5551230004"), rowTexts(info, 1));
            }
            back(details, search);
        }
        back(search, home);
        View friends = home.findViewById(R.id.friend_list);
        waitForText(friends, "Erin Evans");
        assertEquals(Arrays.asList("Dave Davis", "New friends", "Erin Evans"), texts(friends).subList(1, 4));

        tab(home, 0).performClick();
        tab(home, 3).performClick();
        friends = home.findViewById(R.id.friend_list);
        waitForText(friends, "E");
        assertEquals(Arrays.asList("Dave Davis", "D", "Erin Evans", "E"), texts(friends).subList(1, 5));

        type(home, R.id.friend_search_box, "Erin");
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return !texts(home.findViewById(R.id.friend_list)).contains("Dave Davis");
            }
        });
        assertTrue(texts(friends).contains("Erin Evans"));
    }

    @Test
    public void blockingAMemberStopsTheirPosts() {
        String cid = BackendServer.inviteAs("bobby", "hello alice", "alice");
        BackendServer.acceptAs("alice", cid);
        Activity home = openHome();
        final ListView list = (ListView) home.findViewById(R.id.convo_list);
        Activity posts = openOnlyConvo(home, "hello alice");
        BackendServer.postMediaAs("bobby", cid, "a", "audio/amr", "#!AMR\n".getBytes());
        refresh(posts, BaseConvoPostsFragment.class, "getPosts");

        posts.findViewById(R.id.avatar).performClick();
        Activity bob = open(posts);
        // both screens look bob up: an answer the server gave before the block must not land after it
        waitForServerCalls();
        waitForText(bob, "Bob");
        shadowOf(bob).clickMenuItem(R.id.menu_block_user);
        click(waitForDialog(app.getString(R.string.user_block_title)), DialogInterface.BUTTON_POSITIVE);
        waitForMenuItem(bob, R.id.menu_unblock_user);
        back(bob, posts);
        back(posts, home);

        BackendServer.postAs("bobby", cid, "buy my stuff");
        refresh(home, BaseConvoListFragment.class, "getConversations");
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return !texts(list).contains("hello alice");
            }
        });
        assertFalse(texts(list).contains("buy my stuff"));
        posts = openRow(home, list, 0);
        refresh(posts, BaseConvoPostsFragment.class, "getPosts");
        waitForText(posts, app.getString(R.string.user_message_blocked));
        assertFalse(texts(posts).contains("buy my stuff"));
        ListView shown = (ListView) posts.findViewById(R.id.convo_detail_posts_list);
        waitForRows(shown, 3);
        assertTrue(rowTexts(shown, 2).toString(), rowTexts(shown, 2).containsAll(Arrays.asList("Bob", "0:00")));
    }

    @Test
    public void editedProfileIsKeptOnTheServer() {
        Activity home = openHome();
        shadowOf(home).clickMenuItem(R.id.menu_profile);
        Activity edit = open(home);
        waitForText(edit, "Alice");

        edit.findViewById(R.id.userProfile_table_row_gender).performClick();
        shadowOf(waitForDialog(app.getString(R.string.user_information_gender_dialog_title))).clickOnItem(0);
        waitForText(edit, app.getString(R.string.gender_male));

        edit.findViewById(R.id.userProfile_table_row_birthday).performClick();
        idle();
        DatePickerDialog date = (DatePickerDialog) ShadowAlertDialog.getLatestDialog();
        date.updateDate(1990, 4, 20);
        click(date, DialogInterface.BUTTON_POSITIVE);

        edit.findViewById(R.id.userProfile_table_row_location).performClick();
        Activity location = open(edit);
        type(location, R.id.user_details_city, "Springfield");
        type(location, R.id.user_details_zip, "12345");
        location.findViewById(R.id.edit_text_done).performClick();
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return "Springfield".equals(app.getUserPrefs().getCity());
            }
        });
        back(location, edit);

        type(edit, R.id.userProfile_table_firstName_value, "Alicia");
        type(edit, R.id.userProfile_table_lastName_value, "Smith");
        shadowOf(edit).clickMenuItem(R.id.menu_done);
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return "Alicia Smith".equals(app.getUserPrefs().getNickname());
            }
        });

        app.getUserPrefs().edit().setDOB(null).setCity(null).setGender(null).commit();
        LorlavelMember me = fetchMember(app.getUserPrefs().getMemberId());
        assertEquals("Alicia Smith", me.getNickname());
        assertEquals(app.getString(R.string.gender_male), me.getGender());
        assertEquals("Springfield", me.getCity());
        assertEquals("12345", me.getZip());
        assertEquals("1990-5-20", app.getUserPrefs().getDOB().getYear() + "-" + app.getUserPrefs().getDOB().getMonth()
                + "-" + app.getUserPrefs().getDOB().getDay());
    }

    @Test
    public void popupQuickReplySendsAReply() {
        app.getUserPrefs().edit().setTPPopup(true).commit();
        String cid = BackendServer.inviteAs("bobby", "hello alice", "alice");
        BackendServer.acceptAs("alice", cid);
        pushPost(cid, "bobby", "are you there?");
        Activity popup = start(shadowOf(app).getNextStartedActivity());
        assertTrue(texts(popup).contains("are you there?"));
        type(popup, R.id.edit_text_view, "yes I am");
        boolean[] posted = answerTo("postToConvo");
        popup.findViewById(R.id.popup_reply).performClick();
        idle();
        assertTrue(popup.isFinishing());
        waitFor(posted);
        assertEquals(Arrays.asList("hello alice", "are you there?", "yes I am"), serverPosts(cid));
    }

    @Test
    public void popupReplyOnTheLastOfTwoPagesLeavesTheOtherToView() {
        app.getUserPrefs().edit().setTPPopup(true).commit();
        String cid = BackendServer.inviteAs("bobby", "hello alice", "alice");
        BackendServer.acceptAs("alice", cid);
        pushPost(cid, "bobby", "are you there?");
        Intent first = shadowOf(app).getNextStartedActivity();
        pushPost(cid, "bobby", "hello?");
        Activity popup = start(first);
        // the second message comes to the popup already shown, as a second page
        screens.get(popup).newIntent(shadowOf(app).getNextStartedActivity());
        Workspace pages = (Workspace) popup.findViewById(R.id.popup_workspace);
        assertEquals(2, pages.getChildCount());
        // swiped to the second page, where the person replies
        pages.setCurrentScreenNow(1);
        View last = pages.getChildAt(1);
        ((TextView) last.findViewById(R.id.edit_text_view)).setText("yes I am");
        last.findViewById(R.id.popup_reply).performClick();
        idle();
        assertEquals(1, pages.getChildCount());
        assertFalse(popup.isFinishing());

        popup.findViewById(R.id.popup_view).performClick();
        assertTrue(popup.isFinishing());
        assertEquals(InitActivity.class.getName(), shadowOf(popup).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void emptyMessageIsRefused() {
        Activity home = openHome();
        shadowOf(home).clickMenuItem(R.id.menu_new_convo);
        Activity compose = open(home);
        type(compose, R.id.choose_superbox, "bobby\n");
        click(waitForDialog(app.getString(R.string.correct_user)), DialogInterface.BUTTON_POSITIVE);
        waitForText(compose.findViewById(R.id.contacts_list_view), "Bob");
        View send = compose.findViewById(R.id.input_bar_send);
        assertFalse(send.isEnabled());

        type(compose, R.id.input_bar_text, "   ");
        waitUntilEnabled(send).performClick();
        waitForDialog(app.getString(R.string.error_sending_message_title));
        assertNull(shadowOf(compose).getNextStartedActivity());
        refresh(home, BaseConvoListFragment.class, "getConversations");
        assertTrue(app.getTextPlusAPI().getCachedConversationsSync(ChatLog.ConvoType.CONVO).isEmpty());
    }

    @Test
    @Config(qualifiers = "xlarge-land")
    public void tabletHomeShowsTheListBesideTheFirstConversation() {
        String cid = BackendServer.inviteAs("bobby", "hello alice", "alice");
        BackendServer.acceptAs("alice", cid);
        Activity home = openHome();
        assertTrue(home instanceof HomeActivity);
        waitForText(home.findViewById(R.id.fragment_details_container), "hello alice");
        assertEquals(Arrays.asList("Bob", "hello alice"), texts(home.findViewById(R.id.convo_list)).subList(0, 2));

        ScrollableTabWidget tabs = (ScrollableTabWidget) home.findViewById(android.R.id.tabs);
        assertEquals(4, tabs.getTabCount());
        tabs.getChildTabViewAt(3).performClick();
        idle();
        assertTrue(tabs.getChildTabViewAt(3).isSelected());
        assertNotNull(home.findViewById(R.id.fragment_list_container).findViewById(R.id.friend_list));
        assertNull(home.findViewById(R.id.fragment_list_container).findViewById(R.id.convo_list));
    }

    // Rules and error paths the jobs rest on

    @Test
    public void composeRefusesSelfUnknownBlockedAndRepeatedRecipients() {
        setBlocked(memberId("bobby"), true);
        Activity home = openHome();
        shadowOf(home).clickMenuItem(R.id.menu_new_convo);
        Activity compose = open(home);

        type(compose, R.id.choose_superbox, "alice\n");
        click(waitForDialog(app.getString(R.string.correct_user)), DialogInterface.BUTTON_POSITIVE);
        dismiss(waitForAlert(app.getString(R.string.error_invite_self_convo)));
        type(compose, R.id.choose_superbox, "nobody1\n");
        dismiss(waitForAlert(app.getString(R.string.choose_no_such_username_title)));
        type(compose, R.id.choose_superbox, "bobby\n");
        dismiss(waitForAlert(app.getString(R.string.user_blocked_cannot_message_title)));
        type(compose, R.id.choose_superbox, "carol\n");
        click(waitForDialog(app.getString(R.string.correct_user)), DialogInterface.BUTTON_POSITIVE);
        final ListView recipients = (ListView) compose.findViewById(R.id.contacts_list_view);
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return recipients.getCount() > 0;
            }
        });
        type(compose, R.id.choose_superbox, "carol\n");
        dismiss(waitForAlert(app.getString(R.string.invite_error)));
        assertEquals(1, recipients.getCount());
    }

    @Test
    public void recipientRowShowsWhileTheServerLooksTheAddressUp() throws Exception {
        Activity home = openHome();
        shadowOf(home).clickMenuItem(R.id.menu_new_convo);
        Activity compose = open(home);
        server.stop();
        // a server that never answers
        HttpServer silent = TestSupport.serve(new HttpHandler() {
            public void handle(HttpExchange exchange) {
            }
        });
        try {
            type(compose, R.id.choose_superbox, "dave@example.com\n");
            final ListView recipients = (ListView) compose.findViewById(R.id.contacts_list_view);
            waitUntil(new Callable<Boolean>() {
                public Boolean call() {
                    return recipients.getCount() > 0;
                }
            });
            List<String> row = rowTexts(recipients, 0);
            assertEquals(row.toString(), 1, row.size());
            assertEquals("dave@example.com", row.get(0).trim());
        } finally {
            silent.stop(0);
        }
    }

    @Test
    public void unreachableServerKeepsTheListOffersTryAgainAndKeepsTheUnsentText() {
        String cid = BackendServer.inviteAs("bobby", "hello alice", "alice");
        BackendServer.acceptAs("alice", cid);
        Activity home = openHome();
        ListView list = (ListView) home.findViewById(R.id.convo_list);
        Activity posts = openOnlyConvo(home, "hello alice");
        back(posts, home);
        server.stop();

        refresh(home, BaseConvoListFragment.class, "getConversations");
        waitUntilShown(home.findViewById(R.id.refresh_button));
        assertEquals(1, list.getCount());

        posts = openRow(home, list, 0);
        type(posts, R.id.input_bar_text, "anyone?");
        posts.findViewById(R.id.input_bar_send).performClick();
        waitForAlert(app.getString(R.string.error_sending_message_title));
        assertEquals("anyone?", ((TextView) posts.findViewById(R.id.input_bar_text)).getText().toString());
    }

    @Test
    public void declinedInvitationLeavesTheList() {
        BackendServer.inviteAs("bobby", "join me", "alice");
        Activity home = openHome();
        ListView list = (ListView) home.findViewById(R.id.convo_list);
        Activity invitation = openOnlyConvo(home, "join me");
        invitation.findViewById(R.id.decline).performClick();
        click(waitForDialog(app.getString(R.string.invite_posts_decline_title)), DialogInterface.BUTTON_POSITIVE);
        waitForNextActivity(invitation);
        back(invitation, home);
        waitForRows(list, 0);

        refresh(home, BaseConvoListFragment.class, "getConversations");
        assertTrue(app.getTextPlusAPI().getCachedConversationsSync(ChatLog.ConvoType.CONVO).isEmpty());
    }

    @Test
    public void blankRepliesAreNotSent() {
        app.getUserPrefs().edit().setTPPopup(true).commit();
        String cid = BackendServer.inviteAs("bobby", "hello alice", "alice");
        BackendServer.acceptAs("alice", cid);
        pushPost(cid, "bobby", "are you there?");
        Activity popup = start(shadowOf(app).getNextStartedActivity());
        type(popup, R.id.edit_text_view, "");
        assertFalse(popup.findViewById(R.id.popup_reply).isEnabled());
        back(popup, null);

        Activity home = openHome();
        Activity posts = openOnlyConvo(home, "are you there?");
        type(posts, R.id.input_bar_text, "   ");
        posts.findViewById(R.id.input_bar_send).performClick();
        idle();
        assertEquals(Arrays.asList("hello alice", "are you there?"), serverPosts(cid));
        assertEquals("   ", ((TextView) posts.findViewById(R.id.input_bar_text)).getText().toString());
    }

    @Test
    public void profileEditRefusesAMissingNameAndTooYoungABirthDate() {
        Activity home = openHome();
        shadowOf(home).clickMenuItem(R.id.menu_profile);
        Activity edit = open(home);
        waitForText(edit, "Alice");

        edit.findViewById(R.id.userProfile_table_row_birthday).performClick();
        idle();
        DatePickerDialog date = (DatePickerDialog) ShadowAlertDialog.getLatestDialog();
        Calendar child = Calendar.getInstance();
        child.add(Calendar.YEAR, -10);
        date.updateDate(child.get(Calendar.YEAR), child.get(Calendar.MONTH), child.get(Calendar.DAY_OF_MONTH));
        click(date, DialogInterface.BUTTON_POSITIVE);
        assertEquals(app.getString(R.string.user_details_under_13_error), ShadowToast.getTextOfLatestToast());

        type(edit, R.id.userProfile_table_firstName_value, "Alicia");
        shadowOf(edit).clickMenuItem(R.id.menu_done);
        waitForAlert(app.getString(R.string.onboard_err_nick_title));
        assertFalse(edit.isFinishing());

        app.getUserPrefs().edit().setDOB(null).commit();
        assertEquals("Alice", fetchMember(app.getUserPrefs().getMemberId()).getNickname());
        assertEquals(1985, app.getUserPrefs().getDOB().getYear());
    }

    @Test
    public void searchWithoutAMatchSaysNobodyWasFound() {
        Activity home = openHome();
        tab(home, 3).performClick();
        click(waitForDialog(null), DialogInterface.BUTTON_NEGATIVE);
        shadowOf(home).clickMenuItem(R.id.menu_search);
        Activity search = open(home);
        type(search, R.id.search_box, "nobody1\n");
        waitForAlert(app.getString(R.string.search_no_users_found));
        assertEquals(0, ((ListView) search.findViewById(R.id.people_search_results_list)).getCount());
    }

    // ------------------------------------------------------------------------------------------

    private String memberId(String username) {
        Got<LorlavelMember> member = new Got<LorlavelMember>();
        app.getTextPlusAPI().getLorlavelMember(null, Username.parse(username), null, null, null, member);
        return member.await().getMemberId();
    }

    private void setBlocked(String memberId, boolean blocked) {
        Done done = new Done();
        app.getTextPlusAPI().setMemberBlocked(memberId, blocked, done);
        assertTrue(done.await());
    }

    private LorlavelMember fetchMember(String memberId) {
        Got<LorlavelMember> member = new Got<LorlavelMember>();
        app.getTextPlusAPI().getLorlavelMember(memberId, member);
        return member.await();
    }

    /** The member posts to the conversation and the server pushes the post to this device, which shows it in a popup. */
    private void pushPost(String cid, String username, String message) {
        long created = BackendServer.postAs(username, cid, message);
        TestSupport.pushByGcm("{\"rid\":\"" + app.getUserPrefs().getMemberId() + "\",\"t\":\"c\",\"cid\":\"" + cid
                + "\",\"ts\":" + created + ",\"body\":\"" + message + "\",\"mid\":\"" + memberId(username)
                + "\",\"un\":\"" + username + "\",\"badge\":1,\"ac\":2,\"pc\":0}");
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(app).peekNextStartedActivity() != null;
            }
        });
    }

    /** The conversation's posts on the server, oldest first. */
    private List<String> serverPosts(String cid) {
        Got<Pair<List<Post>, List<ChatMember>>> page = new Got<Pair<List<Post>, List<ChatMember>>>();
        app.getTextPlusAPI().getPostsAndMembers(cid, ChatLog.ConvoType.CONVO, 25, 0, null, page);
        List<String> messages = new ArrayList<String>();
        for (Post post : page.await().getFirst()) {
            messages.add(post.getMessage());
        }
        return messages;
    }

    /** Notes the server's first answer to the method from now on. */
    private boolean[] answerTo(final String method) {
        final boolean[] answered = new boolean[1];
        app.getRequestQueue().addRequestFinishedListener(new RequestQueue.RequestFinishedListener<Object>() {
            public void onRequestFinished(Request<Object> request) {
                answered[0] |= request.getUrl().contains("/" + method);
            }
        });
        return answered;
    }

    private static void waitFor(final boolean[] answered) {
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return answered[0];
            }
        });
    }

    /**
     * Refreshes the screen's fragment of the class, as its refresh timer does each minute, and
     * waits for the server's answer to the method it calls.
     */
    private void refresh(Activity activity, Class<?> fragmentClass, String method) {
        boolean[] answered = answerTo(method);
        for (Fragment fragment : ((FragmentActivity) activity).getSupportFragmentManager().getFragments()) {
            if (fragmentClass.isInstance(fragment)) {
                ((RefreshManager.RefreshListener) fragment).refresh();
            }
        }
        waitFor(answered);
    }

    /** Starts the app as the launcher does and opens the screen it routes to. */
    private Activity openHome() {
        return open(start(new Intent(app, InitActivity.class)));
    }

    private Activity start(Intent intent) {
        ActivityController<Activity> controller = TestSupport.open(intent);
        screens.put(controller.get(), controller);
        return controller.get();
    }

    /** Opens the screen that the activity started, which goes to the background as on a phone. */
    private Activity open(Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("no screen started from " + from.getClass().getSimpleName(), intent);
        screens.get(from).pause();
        Activity next = start(intent);
        screens.get(from).stop();
        return next;
    }

    /** Leaves the screen as the back key does, bringing back the one below it (if any). */
    private void back(Activity screen, Activity below) {
        if (!screen.isFinishing()) {
            screen.finish();
        }
        screens.get(screen).pause();
        if (below != null) {
            screens.get(below).restart().resume();
        }
        screens.get(screen).stop().destroy();
        idle();
    }

    /** New message from home: the recipient typed and confirmed, the text typed and sent. */
    private Activity compose(Activity home, String recipient, String message) {
        shadowOf(home).clickMenuItem(R.id.menu_new_convo);
        Activity compose = open(home);
        type(compose, R.id.choose_superbox, recipient + "\n");
        click(waitForDialog(app.getString(R.string.correct_user)), DialogInterface.BUTTON_POSITIVE);
        type(compose, R.id.input_bar_text, message);
        waitUntilEnabled(compose.findViewById(R.id.input_bar_send)).performClick();
        waitForNextActivity(compose);
        Activity posts = open(compose);
        back(compose, null);
        waitForText(posts, message);
        return posts;
    }

    /** Opens the list's only conversation and waits for it to show the text. */
    private Activity openOnlyConvo(Activity home, String text) {
        ListView list = (ListView) home.findViewById(R.id.convo_list);
        waitForRows(list, 1);
        Activity posts = openRow(home, list, 0);
        waitForText(posts, text);
        return posts;
    }

    private Activity openRow(Activity activity, ListView list, int position) {
        TestSupport.clickRow(list, position);
        return open(activity);
    }

    private static View tab(Activity home, int index) {
        return (View) home.getActionBar().getTabAt(index).getCustomView().getParent();
    }

    private static MenuItem menuItem(Activity activity, int id) {
        return shadowOf(activity).getOptionsMenu().findItem(id);
    }

    /** The unread count the row's badge shows, or null when it shows none. */
    private static String badge(ListView list, int position) {
        View row = list.getAdapter().getView(position + list.getHeaderViewsCount(), null, list);
        TextView badge = (TextView) row.findViewById(R.id.badge);
        return badge.getVisibility() == View.VISIBLE ? badge.getText().toString() : null;
    }

    private static void click(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        idle();
    }

    /** The dialog with the title (any title when null) once it shows. */
    private static AlertDialog waitForDialog(final String title) {
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
                return dialog != null && dialog.isShowing()
                        && (title == null || title.equals(String.valueOf(shadowOf(dialog).getTitle())));
            }
        });
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** The alert whose title or message is the text, once it shows. */
    private static AlertDialog waitForAlert(final String text) {
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
                return dialog != null && dialog.isShowing() && (text.equals(String.valueOf(shadowOf(dialog).getTitle()))
                        || text.equals(String.valueOf(shadowOf(dialog).getMessage())));
            }
        });
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void dismiss(AlertDialog dialog) {
        dialog.dismiss();
        idle();
    }

    private static void waitUntilShown(final View view) {
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return view.isShown();
            }
        });
    }

    private static View waitUntilEnabled(final View view) {
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return view.isEnabled();
            }
        });
        return view;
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
                return menuItem(activity, id).isVisible();
            }
        });
    }
}
