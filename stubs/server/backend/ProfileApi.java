/*
 * Stand-in for the app's backend: the api and media servers' calls on profiles and settings (the
 * member's own profile, avatar, preferences, push ids, analytics, other members, blocking,
 * flagged pictures).
 */
package backend;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

class ProfileApi {

    private static final String[] DISPLAY_SETTINGS = {
        "displayMyCommunities", "displayAboutMe", "displayAge", "displayHomeTown", "displaySearchable"
    };

    private final Store store;

    ProfileApi(Store store) {
        this.store = store;
    }

    Answer handle(String method, Call call) {
        if ("updateProfile".equals(method)) {
            return updateProfile(call);
        } else if ("uploadAvatar".equals(method)) {
            return uploadAvatar(call);
        } else if ("getPreferences".equals(method)) {
            return getPreferences(call);
        } else if ("setMessagingPreferences".equals(method)) {
            call.member().settings.put(call.required("name"), call.flag("value") ? "1" : "0");
            return new Answer();
        } else if ("updateContactSettings".equals(method)) {
            return updateContactSettings(call);
        } else if ("registerPushDevice".equals(method)) {
            call.member().settings.put("pushId", call.required("pushId"));
            return new Answer();
        } else if ("unregisterPushDevice".equals(method)) {
            call.member().settings.remove("pushId");
            return new Answer();
        } else if ("reportAnalytics".equals(method)) {
            store.analytics.add(call.required("data"));
            return new Answer();
        } else if ("logLocation".equals(method)) {
            return new Answer();
        } else if ("getMember".equals(method)) {
            return getMember(call);
        } else if ("updateFriend".equals(method)) {
            call.member().addressBook.put(other(call).id, call.param("addressBookId"));
            return new Answer();
        } else if ("setBlocked".equals(method)) {
            return setBlocked(call);
        } else if ("isBlockedBy".equals(method)) {
            return new Answer().value("blocked", other(call).blocked.contains(call.member().id));
        } else if ("flagPicture".equals(method)) {
            call.required("url");
            return new Answer();
        }
        return null;
    }

    private static Answer updateProfile(Call call) {
        Store.Member member = call.member();
        if (call.param("firstName") != null || call.param("lastName") != null) {
            String first = call.param("firstName") == null ? "" : call.param("firstName");
            String last = call.param("lastName") == null ? "" : call.param("lastName");
            member.nickname = (first + " " + last).trim();
        }
        if (call.param("gender") != null) {
            member.gender = call.param("gender");
        }
        if (call.param("dob") != null) {
            member.dob = call.number("dob", 0);
        }
        if (call.param("city") != null || call.param("zip") != null || call.param("country") != null) {
            member.city = call.param("city");
            member.zip = call.param("zip");
            member.country = call.param("country");
        }
        return new Answer();
    }

    private Answer uploadAvatar(Call call) {
        Store.Member member = call.member();
        if (call.file == null || call.file.length == 0) {
            throw new Answer.Refused(400, "NO_FILE");
        }
        member.avatarUrl = store.keepFile(call.fileType, call.file);
        return new Answer();
    }

    private static Answer getPreferences(Call call) {
        Store.Member member = call.member();
        Answer answer = new Answer().value("balance", member.balance);
        for (String name : DISPLAY_SETTINGS) {
            answer.value(name, member.setting(name, "1"));
        }
        return answer.value("autoNativeSync", member.setting("autoNativeSync", "1"))
                .value("newFriendNotification", member.setting("newFriendNotification", "1"));
    }

    private static Answer updateContactSettings(Call call) {
        Store.Member member = call.member();
        member.settings.put("autoNativeSync", call.flag("autoNativeSync") ? "1" : "0");
        if (call.param("newFriendNotification") != null) {
            member.settings.put("newFriendNotification", call.flag("newFriendNotification") ? "1" : "0");
        }
        return new Answer();
    }

    /** The member named by "memberId". */
    private Store.Member other(Call call) {
        Store.Member other = store.memberById(call.required("memberId"));
        if (other == null) {
            throw new Answer.Refused(404, "USER_NOT_FOUND");
        }
        return other;
    }

    private Answer setBlocked(Call call) {
        Store.Member member = call.member();
        Store.Member other = other(call);
        if (call.flag("blocked")) {
            member.blocked.add(other.id);
        } else {
            member.blocked.remove(other.id);
        }
        return new Answer();
    }

    /** "getMember" by "memberId", "username", "phone", "email", "tptn" or "alias". */
    private Answer getMember(Call call) {
        Store.Member viewer = call.member();
        Store.Member member = null;
        if (call.param("memberId") != null) {
            member = store.memberById(call.param("memberId"));
        } else if (call.param("username") != null) {
            member = store.memberByUsername(call.param("username"));
        } else if (call.param("tptn") != null) {
            member = store.memberByTptn(call.param("tptn"));
        } else {
            String alias = call.param("phone") != null ? call.param("phone")
                    : call.param("email") != null ? call.param("email") : call.required("alias");
            member = store.findMember(alias);
        }
        if (member == null) {
            throw new Answer.Refused(404, "USER_NOT_FOUND");
        }
        List<Map<String, Object>> aliases = new ArrayList<Map<String, Object>>();
        for (Store.Alias alias : member.aliases) {
            if (alias.verified || member == viewer) {
                aliases.add(Answer.fields("type", alias.type, "value", alias.value));
            }
        }
        return new Answer().record("member", profile(member, viewer)).list("aliases", "alias", aliases);
    }

    /** A member's profile as the viewer sees it (with "dob" for the member's own). */
    private static Map<String, Object> profile(Store.Member member, Store.Member viewer) {
        String addressBookId = viewer.addressBook.get(member.id);
        return Answer.fields("id", member.id,
                "username", member.username,
                "nickname", member.nickname,
                "phone", member.firstAlias("PHONE", true),
                "tptnPhoneNumber", member.tptn,
                "avatarUrl", member.avatarUrl,
                "email", member.firstAlias("EMAIL", member != viewer),
                "age", member.dob == 0 ? null : Store.age(member.dob),
                "gender", member.gender,
                "zip", member.zip,
                "country", member.country,
                "city", member.city,
                "TP", true,
                "VP", member.voiceEnabled,
                "isBlocked", viewer.blocked.contains(member.id),
                "addressBookId", addressBookId == null ? "-1" : addressBookId,
                "dob", member == viewer && member.dob != 0 ? member.dob : null);
    }
}
