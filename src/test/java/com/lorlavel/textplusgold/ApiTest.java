package com.lorlavel.textplusgold;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import com.lorlavel.textplusgold.TestSupport.Done;
import com.lorlavel.textplusgold.TestSupport.Got;
import com.lorlavel.tplib.data.TimeInterval;
import com.lorlavel.tplib.model.ChatMember;
import com.lorlavel.tplib.model.Group;
import com.lorlavel.tplib.model.LorlavelMember;
import com.lorlavel.tplib.model.Post;
import com.lorlavel.tplib.model.TextPlusAPI;
import com.lorlavel.tplib.model.UserPrefs;
import com.lorlavel.tplib.provider.ChatLog;
import com.lorlavel.tplib.util.Pair;
import com.google.i18n.phonenumbers.PhoneNumberUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import backend.BackendServer;

/**
 * The server calls of TextPlusAPI against the backend stand-in, as the app's screens make them:
 * registration, logging out and in, members, conversations, posts, reading and blocking.
 */
@RunWith(RobolectricTestRunner.class)
public class ApiTest {

    private static final long BORN_1990 = 631152000000L;

    private TextPlusApp app;
    private TextPlusAPI api;
    private UserPrefs prefs;

    @Before
    public void setUp() throws Exception {
        app = TestSupport.app();
        api = app.getTextPlusAPI();
        prefs = app.getUserPrefs();
        TestSupport.startBackend();
    }

    @After
    public void tearDown() {
        TestSupport.tearDown();
    }

    @Test
    public void registersANewMember() {
        Got<TextPlusAPI.RegistrationResult> result = new Got<TextPlusAPI.RegistrationResult>();
        api.fullRegistration("carol", "USERNAME", null, "secret1", new TimeInterval(BORN_1990), "f", "US", "Carol Lee",
                true, false, false, result);

        assertEquals(TextPlusAPI.RegistrationResult.SUCCESS, result.await());
        assertTrue(prefs.isLoggedIn());
        assertEquals("CAROL", prefs.getUsername().getUsername());
        assertEquals("Carol Lee", prefs.getNickname());
        assertEquals(prefs.getMemberId(), memberByAlias("carol").getMemberId());
    }

    @Test
    public void logsOutAndBackIn() {
        String aliceId = TestSupport.signIn("alice", "Alice", null);

        TestSupport.logout();
        assertFalse(prefs.isLoggedIn());
        assertNull(prefs.getMemberId());

        assertFalse(TestSupport.login("alice", "wrong1"));
        assertFalse(prefs.isLoggedIn());
        assertTrue(TestSupport.login("alice", "secret1"));
        assertTrue(prefs.isLoggedIn());
        assertEquals(aliceId, prefs.getMemberId());
    }

    @Test
    public void looksUpAMemberByAlias() {
        String bobId = BackendServer.createMember("bobby", "secret2", "Bob Ray", "+14155550100");
        TestSupport.signIn("alice", "Alice", null);

        LorlavelMember byPhone = memberByAlias("+14155550100");
        assertEquals(bobId, byPhone.getMemberId());
        assertEquals("BOBBY", byPhone.getUsername().getUsername());
        assertEquals("Bob Ray", byPhone.getNickname());
        assertEquals(bobId, memberByAlias("bobby").getMemberId());
        assertNull(memberByAlias("+14155550199"));
    }

    @Test
    public void createsAChatWithTwoMembers() {
        BackendServer.createMember("bobby", "secret2", "Bob", null);
        BackendServer.createMember("davey", "secret3", "Dave", null);
        TestSupport.signIn("alice", "Alice", null);

        String cid = createChat("hello both", "bobby", "davey");

        assertNotNull(cid);
        List<String> invited = new ArrayList<String>();
        for (ChatMember member : api.getCachedMembers(cid)) {
            invited.add(member.getUsername().getUsername() + ":" + member.getStatus());
        }
        assertTrue(invited.toString(), invited.containsAll(Arrays.asList("ALICE:a", "BOBBY:i", "DAVEY:i")));
        assertEquals(3, invited.size());
    }

    @Test
    public void postsAndReadsThePostsBackFromTheCache() {
        BackendServer.createMember("bobby", "secret2", "Bob", null);
        TestSupport.signIn("alice", "Alice", null);
        String cid = createChat("first", "bobby");
        BackendServer.acceptAs("bobby", cid);
        BackendServer.postAs("bobby", cid, "second");

        assertEquals(TextPlusAPI.PostResult.SUCCESS, post(cid, "third"));
        Pair<List<Post>, List<ChatMember>> page = posts(cid);

        assertEquals(3, page.getFirst().size());
        assertEquals(Arrays.asList("first", "second", "third"), cachedMessages(cid));
    }

    @Test
    public void marksAConvoRead() {
        BackendServer.createMember("bobby", "secret2", "Bob", null);
        TestSupport.signIn("alice", "Alice", null);
        String cid = createChat("hi", "bobby");
        BackendServer.acceptAs("bobby", cid);
        BackendServer.postAs("bobby", cid, "one");
        BackendServer.postAs("bobby", cid, "two");
        refreshConversations();
        assertEquals(2, cachedGroup(cid).getPostCount());

        Done read = new Done();
        api.markConvoRead(cid, read);
        assertTrue(read.await());

        assertEquals(0, cachedGroup(cid).getPostCount());
        refreshConversations();
        assertEquals(0, cachedGroup(cid).getPostCount());
    }

    @Test
    public void blocksAMember() {
        String bobId = BackendServer.createMember("bobby", "secret2", "Bob", null);
        TestSupport.signIn("alice", "Alice", null);
        String cid = createChat("hi", "bobby");
        BackendServer.acceptAs("bobby", cid);
        BackendServer.postAs("bobby", cid, "before");

        assertTrue(block(bobId, true));
        assertTrue(api.isMemberBlocked(bobId));
        BackendServer.postAs("bobby", cid, "after");

        assertEquals(Arrays.asList("hi"), messages(posts(cid).getFirst()));
    }

    @Test
    public void refusalsReachTheCallersAsTheValuesTheyCheck() {
        BackendServer.createMember("bobby", "secret2", "Bob", null);
        TimeInterval born = new TimeInterval(BORN_1990);
        assertEquals(TextPlusAPI.RegistrationResult.USERNAME_NOT_AVAILABLE, register("bobby", born));
        assertEquals(TextPlusAPI.RegistrationResult.AGE_INVALID, register("carol", new TimeInterval().dateYearsAgo(10)));
        assertFalse(prefs.isLoggedIn());

        TestSupport.signIn("alice", "Alice", null);
        String cid = createChat("hi", "bobby");
        assertNull(createChat(" ", "bobby"));
        assertEquals(TextPlusAPI.PostResult.FAILURE, post(cid, ""));
        assertEquals(Arrays.asList("hi"), messages(posts(cid).getFirst()));
        assertEquals(Arrays.asList(ChatLog.PostStatus.FETCHED.ordinal(), ChatLog.PostStatus.FAILED.ordinal()),
                cachedStatuses(cid));
    }

    @Test
    public void serverReadsFillTheCacheThatScreensReadLater() {
        String bobId = BackendServer.createMember("bobby", "secret2", "Bob", "+14155550100");
        TestSupport.signIn("alice", "Alice", null);
        String cid = createChat("p1", "bobby");
        BackendServer.acceptAs("bobby", cid);
        for (int i = 2; i <= 5; i++) {
            BackendServer.postAs("bobby", cid, "p" + i);
        }

        Got<Pair<List<Post>, List<ChatMember>>> older = new Got<Pair<List<Post>, List<ChatMember>>>();
        api.getPostsAndMembers(cid, ChatLog.ConvoType.CONVO, 3, 0, null, older);
        older.await();
        older = new Got<Pair<List<Post>, List<ChatMember>>>();
        api.getPostAndGroup(ChatLog.ConvoType.CONVO, cid, 3, 1, null, older, 0, 0L);
        assertEquals(Arrays.asList("p1", "p2"), messages(older.await().getFirst()));
        posts(cid);
        assertEquals(Arrays.asList("p1", "p2", "p3", "p4", "p5"), cachedMessages(cid));
        assertEquals(2, api.getCachedMembers(cid).size());

        memberByAlias("bobby");
        assertEquals("Bob", api.getCachedLorlavelMember(bobId).getNickname());
        assertTrue(block(bobId, true));
        assertTrue(new TextPlusAPI(app).isMemberBlocked(bobId));
        assertTrue(block(bobId, false));
        assertFalse(new TextPlusAPI(app).isMemberBlocked(bobId));
        assertEquals("Bob", api.getCachedLorlavelMember(bobId).getNickname());
    }

    // ------------------------------------------------------------------------------------------

    private LorlavelMember memberByAlias(String alias) {
        Got<LorlavelMember> member = new Got<LorlavelMember>();
        api.getLorlavelMemberByAlias(alias, member);
        return member.await();
    }

    private TextPlusAPI.RegistrationResult register(String username, TimeInterval born) {
        Got<TextPlusAPI.RegistrationResult> result = new Got<TextPlusAPI.RegistrationResult>();
        api.fullRegistration(username, "USERNAME", null, "secret1", born, "f", "US", "Carol Lee", true, false, false, result);
        return result.await();
    }

    private String createChat(String message, String... recipients) {
        Got<String> cid = new Got<String>();
        api.createChat(message, Arrays.asList(recipients), cid);
        return cid.await();
    }

    private TextPlusAPI.PostResult post(String cid, String message) {
        Got<TextPlusAPI.PostResult> result = new Got<TextPlusAPI.PostResult>();
        api.postToConvo(cid, message, result);
        return result.await();
    }

    private Pair<List<Post>, List<ChatMember>> posts(String cid) {
        Got<Pair<List<Post>, List<ChatMember>>> page = new Got<Pair<List<Post>, List<ChatMember>>>();
        api.getPostsAndMembers(cid, ChatLog.ConvoType.CONVO, 20, 0, null, page);
        return page.await();
    }

    private static List<String> messages(List<Post> posts) {
        List<String> messages = new ArrayList<String>();
        for (Post post : posts) {
            messages.add(post.getMessage());
        }
        return messages;
    }

    /** The posts as the posts screen's loader reads them. */
    private List<String> cachedMessages(String cid) {
        List<Post> posts = new ArrayList<Post>();
        Cursor cursor = app.getContentResolver().query(ChatLog.Posts.buildChatUri(ChatLog.ConvoType.CONVO, cid),
                null, null, null, "date asc");
        while (cursor.moveToNext()) {
            posts.add(Post.fromCursor(app, PhoneNumberUtil.getInstance(), cursor));
        }
        cursor.close();
        return messages(posts);
    }

    private List<Integer> cachedStatuses(String cid) {
        List<Integer> statuses = new ArrayList<Integer>();
        Cursor cursor = app.getContentResolver().query(ChatLog.Posts.buildChatUri(ChatLog.ConvoType.CONVO, cid),
                new String[] { ChatLog.Posts.STATUS }, null, null, "date asc");
        while (cursor.moveToNext()) {
            statuses.add(cursor.getInt(0));
        }
        cursor.close();
        return statuses;
    }

    private void refreshConversations() {
        Done done = new Done();
        api.getConversations(done);
        assertTrue(done.await());
    }

    private Group cachedGroup(String cid) {
        for (Group group : api.getCachedConversationsSync(ChatLog.ConvoType.CONVO)) {
            if (cid.equals(group.getConvoId())) {
                return group;
            }
        }
        return null;
    }

    private boolean block(String memberId, boolean blocked) {
        Done done = new Done();
        api.setMemberBlocked(memberId, blocked, done);
        return done.await();
    }
}
