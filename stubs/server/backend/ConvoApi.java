/*
 * Stand-in for the app's backend: the api and media servers' conversation calls (conversations,
 * posts, media posts, invitations and the members of a conversation). A member starting a
 * conversation or adding members invites the other members ("i" until they accept); a phone
 * number of no member takes part at once ("a"). A member gets no posts of the members they
 * blocked.
 */
package backend;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

class ConvoApi {

    private final Store store;

    ConvoApi(Store store) {
        this.store = store;
    }

    Answer handle(String method, Call call) {
        if ("getConversations".equals(method)) {
            return getConversations(call.member());
        } else if ("getPosts".equals(method)) {
            return getPosts(call);
        } else if ("postToConvo".equals(method)) {
            Store.Post post = post(store, call.member(), call.required("cid"), call.param("message"), null, null);
            return new Answer().value("created", post.created);
        } else if ("postMediaMessage".equals(method)) {
            return postMediaMessage(call);
        } else if ("createChat".equals(method)) {
            return chatAnswer(createChat(store, call.member(), call.param("message"), call.list("recipients"), null, null));
        } else if ("createMediaMessage".equals(method)) {
            return createMediaMessage(call);
        } else if ("markConvoRead".equals(method)) {
            participant(call).lastRead = store.now();
            return new Answer();
        } else if ("addMembers".equals(method)) {
            return addMembers(call);
        } else if ("kickUser".equals(method)) {
            return kickUser(call);
        } else if ("leaveChat".equals(method)) {
            participant(call).status = "l";
            return new Answer();
        } else if ("hideChat".equals(method)) {
            participant(call).hidden = true;
            return new Answer();
        } else if ("getInvitation".equals(method)) {
            return getInvitation(call);
        } else if ("acceptInvitation".equals(method)) {
            accept(store, call.member(), call.required("cid"));
            return new Answer();
        } else if ("declineInvitation".equals(method)) {
            Store.Convo convo = convo(store, call.required("cid"));
            convo.people.remove(invited(convo, call.member()));
            return new Answer();
        } else if ("getMembers".equals(method)) {
            Store.Convo convo = convo(store, call.required("cid"));
            participant(call);
            return new Answer().list("members", "member", members(convo));
        }
        return null;
    }

    static Store.Convo convo(Store store, String cid) {
        Store.Convo convo = store.convos.get(cid);
        if (convo == null) {
            throw new Answer.Refused(404, "CONVO_NOT_FOUND");
        }
        return convo;
    }

    /** The caller in the call's conversation, taking part ("a") or invited ("i"). */
    private Store.Participant participant(Call call) {
        Store.Participant person = convo(store, call.required("cid")).participant(call.member());
        if (person == null || "l".equals(person.status)) {
            throw new Answer.Refused(403, person != null && person.kicked ? "KICKED" : "NO_LONGER_IN_CHAT");
        }
        return person;
    }

    private static Store.Participant invited(Store.Convo convo, Store.Member member) {
        Store.Participant person = convo.participant(member);
        if (person == null || "l".equals(person.status)) {
            throw new Answer.Refused(404, "NO_INVITATION");
        } else if ("a".equals(person.status)) {
            throw new Answer.Refused(409, "ALREADY_ACCEPTED");
        }
        return person;
    }

    static void accept(Store store, Store.Member member, String cid) {
        invited(convo(store, cid), member).status = "a";
    }

    /** Adds a username or phone to the conversation; false when it names nobody or is in already. */
    private static boolean addPerson(Store store, Store.Convo convo, Store.Member invitor, String handle) {
        Store.Member member = store.findMember(handle);
        if (member == null && !Store.isPhone(handle) || member == invitor) {
            return false;
        }
        Store.Participant person = member != null ? convo.participant(member) : convo.participant(handle);
        if (person == null) {
            convo.people.add(new Store.Participant(member, member == null ? Store.key(handle) : null,
                    member == null ? "a" : "i", invitor));
        } else if ("l".equals(person.status)) {
            person.status = member == null ? "a" : "i";
            person.invitor = invitor;
            person.kicked = false;
        } else {
            return false;
        }
        return true;
    }

    static Store.Convo createChat(Store store, Store.Member member, String message, List<String> recipients,
                                  String mediaType, String thumbnailUrl) {
        if (message == null || message.trim().isEmpty()) {
            throw new Answer.Refused(400, "EMPTY_MESSAGE");
        }
        Store.Convo convo = new Store.Convo(store.newId(), member);
        convo.people.add(new Store.Participant(member, null, "a", null));
        for (String recipient : recipients) {
            addPerson(store, convo, member, recipient);
        }
        if (convo.people.size() < 2) {
            throw new Answer.Refused(400, "NO_VALID_RECIPIENTS");
        }
        store.convos.put(convo.cid, convo);
        addPost(store, convo, member, message, mediaType, thumbnailUrl);
        return convo;
    }

    static Store.Post post(Store store, Store.Member member, String cid, String message, String mediaType,
                           String thumbnailUrl) {
        Store.Convo convo = convo(store, cid);
        Store.Participant person = convo.participant(member);
        if (person == null || !"a".equals(person.status)) {
            throw new Answer.Refused(403, person != null && person.kicked ? "KICKED" : "NO_LONGER_IN_CHAT");
        }
        if (message == null || message.trim().isEmpty()) {
            throw new Answer.Refused(400, "EMPTY_MESSAGE");
        }
        return addPost(store, convo, member, message, mediaType, thumbnailUrl);
    }

    /** A new post brings the conversation back to those who hid it. */
    private static Store.Post addPost(Store store, Store.Convo convo, Store.Member member, String message,
                                      String mediaType, String thumbnailUrl) {
        Store.Post post = new Store.Post(member, message, mediaType, thumbnailUrl, store.now());
        convo.posts.add(post);
        for (Store.Participant person : convo.people) {
            person.hidden = false;
        }
        convo.participant(member).lastRead = post.created;
        return post;
    }

    /** Keeps the uploaded file; the post's text gets its link on a line of its own. */
    private String mediaMessage(Call call) {
        if (call.file == null || call.file.length == 0) {
            throw new Answer.Refused(400, "NO_FILE");
        }
        String message = call.param("message");
        String link = store.keepFile(call.fileType, call.file);
        return message == null || message.trim().isEmpty() ? link : message + "\n" + link;
    }

    private Answer postMediaMessage(Call call) {
        Store.Member member = call.member();
        String mediaType = call.required("mediaType");
        String message = mediaMessage(call);
        String link = message.substring(message.lastIndexOf('\n') + 1);
        Store.Post post = post(store, member, call.required("cid"), message, mediaType, "p".equals(mediaType) ? link : null);
        return new Answer().value("created", post.created).value("message", post.message).value("thumbnailUrl", post.thumbnailUrl);
    }

    private Answer createMediaMessage(Call call) {
        Store.Member member = call.member();
        String mediaType = call.required("mediaType");
        String message = mediaMessage(call);
        String link = message.substring(message.lastIndexOf('\n') + 1);
        return chatAnswer(createChat(store, member, message, call.list("recipients"), mediaType,
                "p".equals(mediaType) ? link : null));
    }

    private static Answer chatAnswer(Store.Convo convo) {
        return new Answer().value("cid", convo.cid).list("members", "member", members(convo));
    }

    private Answer addMembers(Call call) {
        Store.Member member = call.member();
        Store.Convo convo = convo(store, call.required("cid"));
        Store.Participant person = convo.participant(member);
        if (person == null || !"a".equals(person.status)) {
            throw new Answer.Refused(403, "NO_LONGER_IN_CHAT");
        }
        int added = 0;
        List<Map<String, Object>> invalids = new ArrayList<Map<String, Object>>();
        for (String handle : call.list("members")) {
            if (addPerson(store, convo, member, handle)) {
                added++;
            } else {
                invalids.add(Answer.fields("value", handle));
            }
        }
        return new Answer().value("numSuccessful", added).list("invalids", "invalid", invalids)
                .list("members", "member", members(convo));
    }

    /** Only the conversation's owner removes others. */
    private Answer kickUser(Call call) {
        Store.Convo convo = convo(store, call.required("cid"));
        if (convo.owner != call.member()) {
            throw new Answer.Refused(403, "NOT_OWNER");
        }
        Store.Participant person = convo.participant(call.required("member"));
        if (person == null || person.member == convo.owner) {
            throw new Answer.Refused(404, "USER_NOT_FOUND");
        }
        person.status = "l";
        person.kicked = true;
        return new Answer();
    }

    private Answer getInvitation(Call call) {
        Store.Member member = call.member();
        Store.Convo convo = convo(store, call.required("cid"));
        Store.Participant person = convo.participant(member);
        if (person == null || !"i".equals(person.status)) {
            throw new Answer.Refused(404, "NO_INVITATION");
        }
        return new Answer().record("invitation", group(convo, person)).list("members", "member", members(convo));
    }

    /** The member's conversations and invitations (none from members they blocked), less the hidden ones. */
    private Answer getConversations(Store.Member member) {
        List<Map<String, Object>> groups = new ArrayList<Map<String, Object>>();
        for (Store.Convo convo : store.convos.values()) {
            Store.Participant person = convo.participant(member);
            if (person != null && !person.hidden && ("a".equals(person.status)
                    || "i".equals(person.status) && !member.blocked.contains(person.invitor.id))) {
                groups.add(group(convo, person));
            }
        }
        return new Answer().list("groups", "group", groups);
    }

    /**
     * A conversation as its participant sees it: an invitation ("n") shows the invitor and the
     * first post, a conversation ("c") its last post and poster.
     */
    private static Map<String, Object> group(Store.Convo convo, Store.Participant viewer) {
        boolean invitation = "i".equals(viewer.status);
        List<Store.Post> posts = convo.visiblePosts(viewer.member);
        Store.Post shown = posts.isEmpty() ? null : posts.get(invitation ? 0 : posts.size() - 1);
        Store.Member poster = invitation ? viewer.invitor : shown == null ? null : shown.from;
        int unread = 0;
        for (Store.Post post : posts) {
            if (post.created > viewer.lastRead && post.from != viewer.member) {
                unread++;
            }
        }
        StringBuilder handles = new StringBuilder();
        for (Store.Participant person : convo.people) {
            if (person != viewer && !"l".equals(person.status)) {
                handles.append(handles.length() == 0 ? "" : ",").append(person.handle());
            }
        }
        return Answer.fields("cid", convo.cid,
                "status", invitation ? "n" : "c",
                "from", poster == null ? null : poster.nickname != null ? poster.nickname : poster.handle(),
                "handle", handles.toString(),
                "message", shown == null ? null : shown.message,
                "memberCount", convo.count("a"),
                "pendingMemberCount", convo.count("i"),
                "postCount", unread,
                invitation ? "invitorMemberId" : "memberId", poster == null ? null : poster.id,
                "isOwner", convo.owner == viewer.member,
                "avatarURL", poster == null ? null : poster.avatarUrl,
                "nickname", poster == null ? null : poster.nickname,
                "username", poster == null ? null : poster.username,
                "date", shown == null ? null : shown.created);
    }

    private static List<Map<String, Object>> members(Store.Convo convo) {
        List<Map<String, Object>> members = new ArrayList<Map<String, Object>>();
        for (Store.Participant person : convo.people) {
            Store.Member member = person.member;
            members.add(member == null ? Answer.fields("status", person.status, "name", person.phone)
                    : Answer.fields("memberId", member.id,
                            "username", member.username,
                            "nickname", member.nickname,
                            "avatarURL", member.avatarUrl,
                            "status", person.status,
                            "name", member.username == null ? member.firstAlias("PHONE", true) : null));
        }
        return members;
    }

    /**
     * "getPosts": pages of "pageSize" posts counted from the newest ("page" 0), after skipping
     * "offset" more and those not older than "before"; each page oldest first.
     */
    private Answer getPosts(Call call) {
        Store.Member member = call.member();
        Store.Convo convo = convo(store, call.required("cid"));
        participant(call);
        List<Store.Post> posts = new ArrayList<Store.Post>();
        long before = call.number("before", 0);
        for (Store.Post post : convo.visiblePosts(member)) {
            if (before <= 0 || post.created < before) {
                posts.add(post);
            }
        }
        int pageSize = (int) call.number("pageSize", posts.size());
        int end = Math.max(0, posts.size() - (int) call.number("page", 0) * pageSize - (int) call.number("offset", 0));
        List<Map<String, Object>> page = new ArrayList<Map<String, Object>>();
        for (Store.Post post : posts.subList(Math.max(0, end - pageSize), end)) {
            Store.Member from = post.from;
            page.add(Answer.fields("message", post.message,
                    "avatarURL", from.avatarUrl,
                    "username", from.username,
                    "fromHandle", from.handle(),
                    "fromPhoneNumber", from.username == null ? from.firstAlias("PHONE", true) : null,
                    "fromNickName", from.nickname,
                    "myPost", from == member,
                    "memberId", from.id,
                    "mediaType", post.mediaType,
                    "thumbnailUrl", post.thumbnailUrl,
                    "created", post.created));
        }
        return new Answer().value("totalPostCount", posts.size()).list("posts", "post", page)
                .list("members", "member", members(convo));
    }
}
