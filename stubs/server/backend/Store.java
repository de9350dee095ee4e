/*
 * Stand-in for the app's backend (the api, media, billing and TPTN servers): the state it keeps in
 * memory, its records and the look-ups that every handler shares.
 */
package backend;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

class Store {

    static final int MAX_CODE_FAILURES = 3;

    static class Alias {
        final String type;
        final String value;
        boolean verified;

        Alias(String type, String value, boolean verified) {
            this.type = type;
            this.value = value;
            this.verified = verified;
        }
    }

    static class Member {
        final String id;
        String username;
        String password;
        String nickname;
        long dob;
        String gender;
        String country;
        String city;
        String zip;
        String avatarUrl;
        String tptn;
        String tptnCountry;
        boolean voiceEnabled;
        float balance;
        String sipPassword;
        final List<Alias> aliases = new ArrayList<Alias>();
        final Set<String> blocked = new HashSet<String>();
        final Map<String, String> addressBook = new HashMap<String, String>();
        final Map<String, String> settings = new HashMap<String, String>();
        /** The ids of the features the member owns through purchases. */
        final Set<String> features = new HashSet<String>();

        Member(String id) {
            this.id = id;
        }

        Alias alias(String value) {
            for (Alias alias : aliases) {
                if (alias.value.equals(key(value))) {
                    return alias;
                }
            }
            return null;
        }

        /** The first alias of the type, verified ones first, or null. */
        String firstAlias(String type, boolean verifiedOnly) {
            String found = null;
            for (Alias alias : aliases) {
                if (alias.type.equals(type) && alias.verified) {
                    return alias.value;
                } else if (alias.type.equals(type) && found == null && !verifiedOnly) {
                    found = alias.value;
                }
            }
            return found;
        }

        /** The name others see: username, else phone, else own number, else nickname. */
        String handle() {
            String phone = firstAlias("PHONE", true);
            return username != null ? username : phone != null ? phone : tptn != null ? tptn : nickname;
        }

        String setting(String name, String fallback) {
            String value = settings.get(name);
            return value == null ? fallback : value;
        }
    }

    static class Session {
        final String token;
        final String udid;
        Member member;

        Session(String token, String udid, Member member) {
            this.token = token;
            this.udid = udid;
            this.member = member;
        }
    }

    /** One member (or a phone number outside the service) in a conversation. */
    static class Participant {
        final Member member;
        final String phone;
        String status;
        Member invitor;
        boolean kicked;
        boolean hidden;
        long lastRead;

        Participant(Member member, String phone, String status, Member invitor) {
            this.member = member;
            this.phone = phone;
            this.status = status;
            this.invitor = invitor;
        }

        String handle() {
            return member == null ? phone : member.handle();
        }
    }

    static class Post {
        final Member from;
        final String message;
        final String mediaType;
        final String thumbnailUrl;
        final long created;

        Post(Member from, String message, String mediaType, String thumbnailUrl, long created) {
            this.from = from;
            this.message = message;
            this.mediaType = mediaType;
            this.thumbnailUrl = thumbnailUrl;
            this.created = created;
        }
    }

    static class Convo {
        final String cid;
        final Member owner;
        final List<Participant> people = new ArrayList<Participant>();
        final List<Post> posts = new ArrayList<Post>();

        Convo(String cid, Member owner) {
            this.cid = cid;
            this.owner = owner;
        }

        Participant participant(Member member) {
            for (Participant person : people) {
                if (person.member == member) {
                    return person;
                }
            }
            return null;
        }

        /** The participant named by a username or phone, or null. */
        Participant participant(String handle) {
            for (Participant person : people) {
                if (person.member == null ? key(handle).equals(person.phone)
                        : person.member.username != null && person.member.username.equalsIgnoreCase(handle)
                        || person.member.alias(handle) != null) {
                    return person;
                }
            }
            return null;
        }

        int count(String status) {
            int count = 0;
            for (Participant person : people) {
                if (person.status.equals(status)) {
                    count++;
                }
            }
            return count;
        }

        /** The posts the member gets: none from members that the viewer blocked. */
        List<Post> visiblePosts(Member viewer) {
            List<Post> visible = new ArrayList<Post>();
            for (Post post : posts) {
                if (!viewer.blocked.contains(post.from.id)) {
                    visible.add(post);
                }
            }
            return visible;
        }
    }

    static class CallRecord {
        final String id;
        final Member owner;
        final String callType;
        final String phoneNumber;
        final long connectedTime;
        final int duration;
        final Member other;
        final String vmUrl;
        /** When the server recorded it. */
        final long added;
        boolean vmPlayed;

        CallRecord(String id, Member owner, String callType, String phoneNumber, long connectedTime, int duration,
                   Member other, String vmUrl, long added) {
            this.id = id;
            this.owner = owner;
            this.callType = callType;
            this.phoneNumber = phoneNumber;
            this.connectedTime = connectedTime;
            this.duration = duration;
            this.other = other;
            this.vmUrl = vmUrl;
            this.added = added;
        }
    }

    /** A validation code sent by SMS or email. */
    static class Code {
        final String value;
        int failures;

        Code(String value) {
            this.value = value;
        }
    }

    static class MediaFile {
        final String contentType;
        final byte[] data;

        MediaFile(String contentType, byte[] data) {
            this.contentType = contentType;
            this.data = data;
        }
    }

    /** Host and port of this server as the app writes picture links: "localhost:8480". */
    final String host;
    final List<Member> members = new ArrayList<Member>();
    final Map<String, Session> sessions = new HashMap<String, Session>();
    final Map<String, Member> devices = new HashMap<String, Member>();
    final Map<String, Convo> convos = new LinkedHashMap<String, Convo>();
    final List<CallRecord> calls = new ArrayList<CallRecord>();
    final Map<String, Code> codes = new HashMap<String, Code>();
    final Map<String, MediaFile> files = new HashMap<String, MediaFile>();
    final Map<String, Member> accessTokens = new HashMap<String, Member>();
    final Map<String, Member> refreshTokens = new HashMap<String, Member>();
    /** Purchases the app store confirmed and the server has not registered yet: token to product id. */
    final Map<String, String> confirmedPurchases = new HashMap<String, String>();
    /** The analytics logs the app reported, oldest first. */
    final List<String> analytics = new ArrayList<String>();
    /** The call quality scores members gave, oldest first: "username rating problem incoming number duration wifi". */
    final List<String> qualityScores = new ArrayList<String>();
    private final SecureRandom random = new SecureRandom();
    private int lastId = 1000;
    private long lastTime;

    Store(String host) {
        this.host = host;
    }

    String newId() {
        return String.valueOf(++lastId);
    }

    String newToken() {
        return Long.toHexString(random.nextLong()) + Long.toHexString(random.nextLong());
    }

    /** The time now, later than any time given before, so that no two posts share one. */
    long now() {
        lastTime = Math.max(System.currentTimeMillis(), lastTime + 1);
        return lastTime;
    }

    Session newSession(String udid, Member member) {
        Session session = new Session(newToken(), udid, member);
        sessions.put(session.token, session);
        if (udid != null) {
            devices.put(udid, member);
        }
        return session;
    }

    /** Makes and keeps a new four-digit code for the alias, as sent by SMS or email. */
    void sendCode(String alias) {
        codes.put(key(alias), new Code(String.format(Locale.US, "%04d", random.nextInt(10000))));
    }

    /** Checks a code; null when right, else INVALID_CODE or TOO_MANY_ATTEMPTS. */
    String checkCode(String alias, String value) {
        Code code = codes.get(key(alias));
        if (code == null) {
            return "INVALID_CODE";
        } else if (code.failures >= MAX_CODE_FAILURES) {
            return "TOO_MANY_ATTEMPTS";
        } else if (!code.value.equals(value)) {
            code.failures++;
            return code.failures >= MAX_CODE_FAILURES ? "TOO_MANY_ATTEMPTS" : "INVALID_CODE";
        }
        return null;
    }

    /** Keeps an uploaded file and returns its link as the app shows it: "localhost:8480/pic/1001". */
    String keepFile(String contentType, byte[] data) {
        String name = newId();
        files.put(name, new MediaFile(contentType, data));
        return host + "/pic/" + name;
    }

    static int age(long dob) {
        Calendar born = Calendar.getInstance();
        born.setTimeInMillis(dob);
        Calendar today = Calendar.getInstance();
        int age = today.get(Calendar.YEAR) - born.get(Calendar.YEAR);
        return today.get(Calendar.DAY_OF_YEAR) < born.get(Calendar.DAY_OF_YEAR) ? age - 1 : age;
    }

    Member memberById(String id) {
        for (Member member : members) {
            if (member.id.equals(id)) {
                return member;
            }
        }
        return null;
    }

    Member memberByUsername(String username) {
        for (Member member : members) {
            if (member.username != null && member.username.equalsIgnoreCase(username)) {
                return member;
            }
        }
        return null;
    }

    /** The member whose verified alias (phone or email) or own number this is. */
    Member memberByAlias(String value) {
        for (Member member : members) {
            Alias alias = member.alias(value);
            if (alias != null && alias.verified || key(value).equals(member.tptn)) {
                return member;
            }
        }
        return null;
    }

    /** The member named by a login: username, email, phone or own number. */
    Member findMember(String login) {
        if (login == null) {
            return null;
        }
        Member member = memberByUsername(login);
        return member != null ? member : memberByAlias(login);
    }

    Member memberByTptn(String number) {
        for (Member member : members) {
            if (key(number).equals(member.tptn)) {
                return member;
            }
        }
        return null;
    }

    /** An alias as kept: phones as "+" and digits, emails in lower case. */
    static String key(String alias) {
        if (alias == null) {
            return "";
        }
        String value = alias.trim();
        if (value.matches("[+0-9 ().-]+")) {
            return (value.startsWith("+") ? "+" : "") + value.replaceAll("[^0-9]", "");
        }
        return value.toLowerCase(Locale.US);
    }

    static boolean isPhone(String value) {
        return value != null && key(value).matches("\\+?[0-9]{7,15}");
    }

    static boolean isEmail(String value) {
        return value != null && value.trim().matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
    }

    static boolean isUsername(String value) {
        return value != null && value.matches("[A-Za-z][A-Za-z0-9]{3,19}");
    }
}
