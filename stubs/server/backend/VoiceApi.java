/*
 * Stand-in for the app's backend: the api server's voice calls (call records and voicemail, the
 * SIP account, voice settings, call ratings) and the messages about the member's own number.
 */
package backend;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

class VoiceApi {

    private static final String[] VOICE_SETTINGS = {
        "incomingCallsDisabled", "voicemailEnabled", "calliopeEnabled", "callForwardingEnabled", "callForwardingNumber",
        "callWaitingEnabled", "callerIdEnabled", "ringTimeout", "voicemailGreeting"
    };

    private final Store store;

    VoiceApi(Store store) {
        this.store = store;
    }

    Answer handle(String method, Call call) {
        if ("getCallRecords".equals(method)) {
            return getCallRecords(call);
        } else if ("deleteCallRecord".equals(method) || "deleteVoicemail".equals(method)) {
            store.calls.remove(callRecord(call));
            return new Answer();
        } else if ("setVoicemailPlayed".equals(method)) {
            callRecord(call).vmPlayed = true;
            return new Answer();
        } else if ("storeVoiceQualityScore".equals(method)) {
            store.qualityScores.add(call.member().username + " " + call.required("rating") + " " + call.param("problem")
                    + " " + call.param("incoming") + " " + call.param("number") + " " + call.param("duration") + " "
                    + call.param("wifi"));
            return new Answer();
        } else if ("registerVoiceDevice".equals(method)) {
            return registerVoiceDevice(call);
        } else if ("saveSipAccount".equals(method)) {
            call.member().settings.put("sipAuthUsername", call.param("sipAuthUsername"));
            return new Answer();
        } else if ("enrollVoiceCallService".equals(method)) {
            call.member().voiceEnabled = true;
            return new Answer();
        } else if ("updateVoiceCallServiceSetting".equals(method)) {
            Store.Member member = call.member();
            for (String name : VOICE_SETTINGS) {
                if (call.param(name) != null) {
                    member.settings.put(name, call.param(name));
                }
            }
            return new Answer();
        } else if ("createMtu".equals(method)) {
            return createMtu(call);
        } else if ("shareTptn".equals(method)) {
            call.member();
            if (call.list("numbers").isEmpty()) {
                throw new Answer.Refused(400, "NO_NUMBERS");
            }
            return new Answer();
        }
        return null;
    }

    static Store.CallRecord addCallRecord(Store store, Store.Member owner, String callType, String phoneNumber,
                                          Store.Member other, long connectedTime, int duration) {
        String id = store.newId();
        Store.CallRecord record = new Store.CallRecord(id, owner, callType, Store.key(phoneNumber), connectedTime,
                duration, other, "VM".equals(callType) ? store.host + "/vm/" + id : null, store.now());
        store.calls.add(record);
        return record;
    }

    private Store.CallRecord callRecord(Call call) {
        Store.Member member = call.member();
        String id = call.required("callLogId");
        for (Store.CallRecord record : store.calls) {
            if (record.id.equals(id) && record.owner == member) {
                return record;
            }
        }
        throw new Answer.Refused(404, "CALL_NOT_FOUND");
    }

    /**
     * "getCallRecords": the member's calls recorded after "since", newest first, at most "count";
     * "type" all, or one callType.
     */
    private Answer getCallRecords(Call call) {
        Store.Member member = call.member();
        long since = call.number("since", 0);
        String type = call.param("type");
        long count = call.number("count", Long.MAX_VALUE);
        List<Map<String, Object>> records = new ArrayList<Map<String, Object>>();
        for (int i = store.calls.size() - 1; i >= 0 && records.size() < count; i--) {
            Store.CallRecord record = store.calls.get(i);
            if (record.owner == member && record.added > since && (type == null || "all".equals(type) || type.equals(record.callType))) {
                Store.Member other = record.other;
                records.add(Answer.fields("callType", record.callType,
                        "phoneNumber", record.phoneNumber,
                        "connectedTime", record.connectedTime,
                        "duration", record.duration,
                        "memberId", other == null ? null : other.id,
                        "otherUsername", other == null ? null : other.username,
                        "displayName", other == null ? null : other.nickname,
                        "otherAvatarUrl", other == null ? null : other.avatarUrl,
                        "callLogId", record.id,
                        "vmUrl", record.vmUrl,
                        "isVmPlayed", record.vmPlayed));
            }
        }
        return new Answer().list("callRecords", "callRecord", records);
    }

    /** The member's SIP account on this host; its password is made once. */
    private Answer registerVoiceDevice(Call call) {
        Store.Member member = call.member();
        if (member.sipPassword == null) {
            member.sipPassword = store.newToken();
        }
        String host = store.host.substring(0, store.host.indexOf(':'));
        return new Answer().value("sipAccountUri", "sip:" + member.id + "@" + host)
                .value("sipRegistrationUri", "sip:" + host)
                .value("voiceProxyUrl", "sip:" + host)
                .value("voiceShardedProxyUrl", "sip:" + host)
                .value("sipRealm", host)
                .value("sipAuthUsername", member.id)
                .value("sipAuthData", member.sipPassword)
                .value("sipProxies", host);
    }

    private static Answer createMtu(Call call) {
        call.member();
        String type = call.required("type");
        if (!"TPTN_UPGRADE".equals(type) && !"TPTN_NEW_REGISTRATION".equals(type)) {
            throw new Answer.Refused(400, "INVALID_TYPE");
        }
        return new Answer();
    }
}
