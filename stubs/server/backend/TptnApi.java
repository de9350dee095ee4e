/*
 * Stand-in for the app's backend: the TPTN server, which gives members a phone number of their
 * own in a region and area of their country. Its numbers are the fictional 555-01xx of each area.
 */
package backend;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

class TptnApi {

    /** Country, region code, region name, areas ("code" or "code:name", comma separated). */
    private static final String[][] REGIONS = {
        { "US", "CA", "California", "415:San Francisco,510:Oakland,650" },
        { "US", "NY", "New York", "212:Manhattan,718:Brooklyn" },
        { "US", "TX", "Texas", "512:Austin,713:Houston" },
        { "CA", "ON", "Ontario", "416:Toronto,613:Ottawa" },
        { "CA", "BC", "British Columbia", "604:Vancouver" },
    };

    private final Store store;

    TptnApi(Store store) {
        this.store = store;
    }

    Answer handle(String method, Call call) {
        if ("isTptn".equals(method)) {
            return new Answer().value("isTptn", store.memberByTptn(call.required("phone")) != null);
        } else if ("getTptnRegions".equals(method)) {
            return getTptnRegions(call.required("country"));
        } else if ("ownTptn".equals(method)) {
            return own(call, freeNumber(store, call.required("country"), call.required("areaCode")));
        } else if ("confirmTptn".equals(method)) {
            String phone = call.param("phone");
            if (phone != null && (!Store.isPhone(phone) || store.memberByAlias(phone) != null)) {
                throw new Answer.Refused(409, "NUMBER_NOT_AVAILABLE");
            }
            return own(call, phone != null ? Store.key(phone) : freeNumber(store, call.required("country"), null));
        }
        return null;
    }

    private static Answer getTptnRegions(String country) {
        List<Map<String, Object>> regions = new ArrayList<Map<String, Object>>();
        for (String[] region : REGIONS) {
            if (region[0].equals(country)) {
                regions.add(Answer.fields("code", region[1], "name", region[2], "npas", region[3]));
            }
        }
        return new Answer().value("regionLabel", "US".equals(country) ? "State" : "Province")
                .value("areaLabel", "Area code")
                .list("regions", "region", regions);
    }

    private Answer own(Call call, String number) {
        Store.Member member = call.member();
        if (number == null) {
            throw new Answer.Refused(404, "NO_NUMBER_AVAILABLE");
        }
        assign(member, number, call.required("country"));
        return new Answer().value("tptnPhoneNumber", member.tptn).value("tptnCountryCode", member.tptnCountry);
    }

    static void assign(Store.Member member, String number, String country) {
        member.tptn = number;
        member.tptnCountry = country;
    }

    /** A free number of the country, in the area when given, or null. */
    static String freeNumber(Store store, String country, String areaCode) {
        for (String[] region : REGIONS) {
            for (String area : region[3].split(",")) {
                String code = area.split(":")[0];
                if (region[0].equals(country) && (areaCode == null || areaCode.equals(code))) {
                    for (int i = 0; i < 100; i++) {
                        String number = String.format("+1%s55501%02d", code, i);
                        if (store.memberByAlias(number) == null) {
                            return number;
                        }
                    }
                }
            }
        }
        return null;
    }
}
