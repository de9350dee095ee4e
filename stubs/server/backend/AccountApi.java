/*
 * Stand-in for the app's backend: the api server's account calls (connect, registration, logout,
 * passwords, usernames, aliases and their SMS/email validation codes).
 */
package backend;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

class AccountApi {

    private static final int MIN_AGE = 13;

    private final Store store;

    AccountApi(Store store) {
        this.store = store;
    }

    Answer handle(String method, Call call) {
        if ("logout".equals(method)) {
            return logout(call);
        } else if ("register".equals(method)) {
            return register(call);
        } else if ("forgotPassword".equals(method)) {
            return forgotPassword(call);
        } else if ("changePassword".equals(method)) {
            call.member().password = call.required("password");
            return new Answer();
        } else if ("checkUsername".equals(method)) {
            return checkUsername(call);
        } else if ("createAlias".equals(method)) {
            return createAlias(call);
        } else if ("transferAlias".equals(method)) {
            return transferAlias(call);
        } else if ("validateAlias".equals(method)) {
            return validateAlias(call);
        } else if ("checkSMSCode".equals(method)) {
            return checkCode(call.required("phone"), call.param("code"));
        } else if ("sendValidation".equals(method)) {
            return sendValidation(call);
        } else if ("deleteAlias".equals(method)) {
            return deleteAliases(call.member(), call.required("alias"));
        } else if ("deleteAllAliases".equals(method)) {
            return deleteAliases(call.member(), null);
        } else if ("getAliases".equals(method)) {
            return getAliases(call);
        }
        return null;
    }

    /**
     * The connect call ("eRegisterDevice", its parameters already decrypted): with "login" and
     * "password" it logs a member in; without, it gives the device a new token, logged in as the
     * member it was last logged in with.
     */
    Answer connect(Call call) {
        String login = call.param("login");
        Store.Member member;
        if (login != null) {
            member = store.findMember(login);
            if (member == null || !member.password.equals(call.param("password"))) {
                throw new Answer.Refused(401, "INVALID_LOGIN");
            }
        } else {
            member = store.devices.get(call.param("udid"));
        }
        return settings(store.newSession(call.param("udid"), member));
    }

    /**
     * The account's settings, as RemoteAPI.saveSettings reads them, with the member's aliases.
     * "tptnNotAssigned" tells a member who never had a number of the app's own from one whose
     * number was taken back (who keeps its country).
     */
    private static Answer settings(Store.Session session) {
        Store.Member member = session.member;
        Answer answer = new Answer().value("token", session.token);
        if (member == null) {
            return answer.value("memberType", "FOLLOWER");
        }
        return answer.value("memberId", member.id)
                .value("username", member.username)
                .value("nickname", member.nickname)
                .value("memberType", "MEMBER")
                .list("aliases", "alias", aliases(member))
                .value("tptnNotAssigned", member.tptn == null && member.tptnCountry == null)
                .value("email", member.firstAlias("EMAIL", false))
                .value("phone", member.firstAlias("PHONE", true))
                .value("city", member.city)
                .value("tptnPhoneNumber", member.tptn)
                .value("tptnCountryCode", member.tptn != null ? member.tptnCountry : member.country)
                .value("voiceEnabled", member.voiceEnabled)
                .value("smsNotificationSetting", "1".equals(member.settings.get("smsNotification")));
    }

    /** Ends the session; the device goes on with a new token and nobody logged in. */
    private Answer logout(Call call) {
        if (call.session == null) {
            throw new Answer.Refused(504, null);
        }
        store.sessions.remove(call.session.token);
        Store.Session session = store.newSession(call.session.udid, null);
        return new Answer().value("token", session.token).value("memberType", "FOLLOWER");
    }

    static Store.Member createMember(Store store, String username, String password, String nickname, String phone) {
        if (username != null && (!Store.isUsername(username) || store.memberByUsername(username) != null)) {
            throw new IllegalArgumentException("username not available: " + username);
        }
        Store.Member member = new Store.Member(store.newId());
        member.username = username;
        member.password = password;
        member.nickname = nickname;
        member.country = "US";
        if (phone != null) {
            takeAlias(store, member, "PHONE", phone);
        }
        store.members.add(member);
        return member;
    }

    /**
     * "register": a new account named by its alias (USERNAME, EMAIL or PHONE). An email becomes the
     * member's own, to log in with (the app keeps it as verified). A phone comes with
     * the code that was sent to it ("aliasCode"), which verifies it (and moves it from any member
     * who had it); without, a phone that is malformed or belongs to another member is left out and
     * said so in "status".
     */
    private Answer register(Call call) {
        String alias = call.required("alias");
        String type = call.required("aliasType");
        String password = call.required("password");
        long dob = call.number("dob", 0);
        if (dob == 0 || Store.age(dob) < MIN_AGE) {
            throw new Answer.Refused(400, "AGE_INVALID");
        }
        if ("USERNAME".equals(type) && !Store.isUsername(alias)) {
            throw new Answer.Refused(400, "USERNAME_INVALID");
        } else if ("USERNAME".equals(type) && store.memberByUsername(alias) != null) {
            throw new Answer.Refused(409, "USERNAME_NOT_AVAILABLE");
        } else if ("EMAIL".equals(type) && !Store.isEmail(alias)) {
            throw new Answer.Refused(400, "MALFORMED_EMAIL");
        } else if ("EMAIL".equals(type) && store.memberByAlias(alias) != null) {
            throw new Answer.Refused(409, "EMAIL_IN_USE");
        } else if (!"USERNAME".equals(type) && !"EMAIL".equals(type) && !"PHONE".equals(type)) {
            throw new Answer.Refused(400, "INVALID_ALIAS_TYPE");
        }

        Store.Member member = createMember(store, "USERNAME".equals(type) ? alias : null, password,
                call.param("nickname"), null);
        member.dob = dob;
        member.gender = call.param("gender");
        member.country = call.param("country") == null ? "US" : call.param("country");
        member.settings.put("newFriendNotification", call.flag("newFriendNotification") ? "1" : "0");
        String status = null;
        if ("EMAIL".equals(type)) {
            takeAlias(store, member, "EMAIL", alias);
        } else if ("PHONE".equals(type) && !Store.isPhone(alias)) {
            status = "SUCCESS_MALFORMED_PHONE";
        } else if ("PHONE".equals(type)) {
            Store.Code code = store.codes.get(Store.key(alias));
            if (code != null && code.value.equals(call.param("aliasCode"))) {
                takeAlias(store, member, "PHONE", alias);
            } else if (store.memberByAlias(alias) != null) {
                status = "SUCCESS_PHONE_ALREADY_EXISTS";
            } else {
                member.aliases.add(new Store.Alias("PHONE", Store.key(alias), false));
                store.sendCode(alias);
            }
        }
        if (call.flag("getTptn")) {
            String number = TptnApi.freeNumber(store, member.country, null);
            if (number == null) {
                status = status == null ? "NO_TPTN" : status;
            } else {
                TptnApi.assign(member, number, member.country);
            }
        }
        member.voiceEnabled = call.flag("enrollVoice");
        return settings(store.newSession(call.param("udid"), member)).value("status", status);
    }

    /** Sends the member's email a code to reset the password with. */
    private Answer forgotPassword(Call call) {
        Store.Member member = store.findMember(call.required("login"));
        if (member == null) {
            throw new Answer.Refused(404, "USER_NOT_FOUND");
        }
        String email = member.firstAlias("EMAIL", true);
        if (email == null) {
            throw new Answer.Refused(400, "USER_HAS_NO_EMAIL");
        }
        store.sendCode(email);
        return new Answer();
    }

    private Answer checkUsername(Call call) {
        String username = call.required("username");
        if (!Store.isUsername(username)) {
            throw new Answer.Refused(400, "USERNAME_INVALID");
        }
        return new Answer().value("available", store.memberByUsername(username) == null);
    }

    private static void checkAliasFormat(String alias, String type) {
        if ("EMAIL".equals(type) && !Store.isEmail(alias)) {
            throw new Answer.Refused(400, "MALFORMED_EMAIL");
        } else if ("PHONE".equals(type) && !Store.isPhone(alias)) {
            throw new Answer.Refused(400, "MALFORMED_PHONE");
        } else if (!"EMAIL".equals(type) && !"PHONE".equals(type)) {
            throw new Answer.Refused(400, "INVALID_ALIAS_TYPE");
        }
    }

    /** The member logged in, or null on a device that nobody is logged in on (registration). */
    private static Store.Member memberOrNone(Call call) {
        return call.session == null ? null : call.session.member;
    }

    /**
     * "createAlias": adds an unverified phone or email to the member (before registration only a
     * code is sent).
     */
    private Answer createAlias(Call call) {
        String alias = call.required("alias");
        String type = call.required("type");
        checkAliasFormat(alias, type);
        Store.Member member = memberOrNone(call);
        Store.Member holder = store.memberByAlias(alias);
        if ("PHONE".equals(type) && store.memberByTptn(alias) != null) {
            throw new Answer.Refused(409, "PHONE_IS_TPTN");
        } else if (holder != null && holder != member) {
            throw new Answer.Refused(409, "ALIAS_BELONGS_TO_OTHER");
        } else if (member != null && member.alias(alias) != null) {
            throw new Answer.Refused(409, "DUPLICATE_ALIAS");
        }
        if (member != null) {
            member.aliases.add(new Store.Alias(type, Store.key(alias), false));
        }
        if (call.flag("sendVerification")) {
            store.sendCode(alias);
        }
        return new Answer();
    }

    /** "transferAlias": as createAlias for an alias of another member; it moves on validation. */
    private Answer transferAlias(Call call) {
        String alias = call.required("alias");
        String type = call.required("type");
        checkAliasFormat(alias, type);
        Store.Member member = memberOrNone(call);
        if (member != null && member.alias(alias) == null) {
            member.aliases.add(new Store.Alias(type, Store.key(alias), false));
        }
        if (call.flag("sendVerification")) {
            store.sendCode(alias);
        }
        return new Answer();
    }

    private Answer checkCode(String alias, String code) {
        String error = store.checkCode(alias, code);
        if (error != null) {
            throw new Answer.Refused(400, error);
        }
        return new Answer();
    }

    /** "validateAlias": the right code verifies the alias for the member, and no one else keeps it. */
    private Answer validateAlias(Call call) {
        Store.Member member = call.member();
        String alias = call.required("alias");
        String type = call.required("type");
        checkAliasFormat(alias, type);
        checkCode(alias, call.param("code"));
        takeAlias(store, member, type, alias);
        return new Answer();
    }

    private static void takeAlias(Store store, Store.Member member, String type, String alias) {
        for (Store.Member other : store.members) {
            if (other != member && other.alias(alias) != null) {
                other.aliases.remove(other.alias(alias));
            }
        }
        if (member.alias(alias) == null) {
            member.aliases.add(new Store.Alias(type, Store.key(alias), true));
        }
        member.alias(alias).verified = true;
    }

    /**
     * The web page that the link in a verification email opens, with the code it carries: the
     * right code verifies the address for the member who added it. Returns the app link the page
     * then opens.
     */
    static String openEmailLink(Store store, String email, String code) {
        for (Store.Member member : store.members) {
            if (member.alias(email) != null && store.checkCode(email, code) == null) {
                takeAlias(store, member, "EMAIL", email);
                return "tp://alias/verifyEmail?memberId=" + member.id;
            }
        }
        return "tp://alias/verifyEmail?invalid=true";
    }

    private Answer sendValidation(Call call) {
        String alias = call.required("alias");
        checkAliasFormat(alias, call.required("type"));
        store.sendCode(alias);
        return new Answer();
    }

    /** Deletes the member's phone or email alias, or all of them when alias is null. */
    private static Answer deleteAliases(Store.Member member, String alias) {
        for (Iterator<Store.Alias> i = member.aliases.iterator(); i.hasNext(); ) {
            Store.Alias each = i.next();
            if (alias == null ? "PHONE".equals(each.type) || "EMAIL".equals(each.type) : each.value.equals(Store.key(alias))) {
                i.remove();
            }
        }
        return new Answer();
    }

    private static Answer getAliases(Call call) {
        return new Answer().list("aliases", "alias", aliases(call.member()));
    }

    /** The member's aliases, as getAliases and the account's settings give them. */
    private static List<Map<String, Object>> aliases(Store.Member member) {
        List<Map<String, Object>> aliases = new ArrayList<Map<String, Object>>();
        for (Store.Alias alias : member.aliases) {
            aliases.add(Answer.fields("type", alias.type, "value", alias.value, "verified", alias.verified));
        }
        return aliases;
    }
}
