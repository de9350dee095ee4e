/*
 * Stand-in for the app's backend: the billing server (OAuth tokens, balance, rates, products and
 * purchases). It holds no app-store key, so it verifies no purchase itself: it registers only those
 * the store confirmed (BackendServer.storeConfirms) and refuses the rest; the balance changes only
 * by what the server itself grants.
 */
package backend;

import com.fasterxml.jackson.jr.ob.JSON;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

class BillingApi {

    private static final int TOKEN_SECONDS = 3600;

    /** Origination regions of the rate plan. */
    private static final String[] ORIGINATIONS = { "US", "CA" };

    /** Termination region, prefix (country code and digits), label, call and text rate per minute. */
    private static final String[][] RATES = {
        { "US", "1", "United States", "0.00", "0.00" },
        { "CA", "1", "Canada", "0.00", "0.00" },
        { "GB", "44", "United Kingdom", "0.02", "0.05" },
        { "GB", "447", "United Kingdom Mobile", "0.10", "0.05" },
        { "MX", "52", "Mexico", "0.05", "0.05" },
        { "IN", "91", "India", "0.03", "0.05" },
    };

    /** Product id, name, price in dollars, calling credit in dollars, description. */
    private static final String[][] PRODUCTS = {
        { "credit_100", "$1 credit", "0.99", "1.00", "Calling credit worth $1" },
        { "credit_500", "$5 credit", "3.99", "5.00", "Calling credit worth $5" },
        { "credit_1200", "$12 credit", "8.99", "12.00", "Calling credit worth $12" },
    };

    /** Subscription plans (non-consumable): product id, name, price in dollars, description. */
    private static final String[][] PLANS = {
        { "unlimited_month", "Unlimited calling", "9.99", "Unlimited calls and texts for a month" },
        { "no_ads", "No ads", "1.99", "No banners on the app's screens" },
    };

    /** The features that products give their owner: product id, feature id (42: no ads). */
    private static final String[][] FEATURES = {
        { "no_ads", "42" },
    };

    private final Store store;

    BillingApi(Store store) {
        this.store = store;
    }

    Answer handle(String method, Call call) throws IOException {
        if ("oauth/token".equals(method)) {
            return token(call);
        }
        Store.Member member = call.bearer;
        if (member == null) {
            throw new Answer.Refused(401, "invalid_token");
        }
        if ("getBalance".equals(method) || "currencyConvert".equals(method)) {
            return new Answer().value("balance", member.balance);
        } else if ("getRatePlan".equals(method)) {
            return getRatePlan(call.param("country"));
        } else if ("getProductList".equals(method)) {
            return getProductList();
        } else if ("registerPurchase".equals(method)) {
            return registerPurchase(member, call.param("purchaseData"));
        }
        return null;
    }

    /**
     * "oauth/token": grant "exchange_token" trades the session "token" of a member for an access
     * token; grant "refresh_token" trades a refresh token for a new pair.
     */
    private Answer token(Call call) {
        Store.Member member = null;
        if ("exchange_token".equals(call.param("grant_type"))) {
            Store.Session session = store.sessions.get(call.param("token"));
            member = session == null ? null : session.member;
        } else if ("refresh_token".equals(call.param("grant_type"))) {
            member = store.refreshTokens.remove(call.param("refresh_token"));
        }
        if (member == null) {
            throw new Answer.Refused(401, "invalid_grant");
        }
        String access = store.newToken();
        String refresh = store.newToken();
        store.accessTokens.put(access, member);
        store.refreshTokens.put(refresh, member);
        return new Answer().value("access_token", access)
                .value("token_type", "bearer")
                .value("refresh_token", refresh)
                .value("expires_in", TOKEN_SECONDS);
    }

    /**
     * "registerPurchase" with "purchaseData", the store's order (JSON): an order whose purchaseToken
     * the store confirmed for its productId is registered once; the member then owns the product's
     * features, and the answer lists the order and every feature the member owns.
     */
    private Answer registerPurchase(Store.Member member, String purchaseData) throws IOException {
        Map<String, Object> order = JSON.std.mapFrom(purchaseData == null ? "{}" : purchaseData);
        String product = (String) order.get("productId");
        String token = (String) order.get("purchaseToken");
        if (product == null || !product.equals(store.confirmedPurchases.remove(token))) {
            throw new Answer.Refused(400, "PURCHASE_NOT_VERIFIED");
        }
        List<Map<String, Object>> features = new ArrayList<Map<String, Object>>();
        for (String[] feature : FEATURES) {
            if (feature[0].equals(product)) {
                member.features.add(feature[1]);
            }
            if (member.features.contains(feature[1])) {
                features.add(Answer.fields("featureId", feature[1]));
            }
        }
        return new Answer().value("balance", member.balance)
                .list("orders", "order", Collections.singletonList(Answer.fields("orderId", order.get("orderId"),
                        "productId", product, "purchaseToken", token, "lorlavelState", "SUCCESS")))
                .list("memberFeatures", "memberFeature", features);
    }

    /** The rates from and to the country (all with none). */
    private static Answer getRatePlan(String country) {
        List<Map<String, Object>> rates = new ArrayList<Map<String, Object>>();
        for (String origination : ORIGINATIONS) {
            for (String[] rate : RATES) {
                if (country == null || country.equals(origination) || country.equals(rate[0])) {
                    rates.add(rate(origination, rate, "C", "O", rate[3]));
                    rates.add(rate(origination, rate, "T", "O", rate[4]));
                    rates.add(rate(origination, rate, "C", "T", "0.00"));
                }
            }
        }
        return new Answer().list("rates", "rate", rates);
    }

    private static Map<String, Object> rate(String origination, String[] rate, String consumption, String party, String amount) {
        return Answer.fields("ori", origination, "trm", rate[0], "tmp", rate[1], "cty", consumption, "tpy", party,
                "lbl", rate[2], "amt", amount);
    }

    private static Answer getProductList() {
        List<Map<String, Object>> products = new ArrayList<Map<String, Object>>();
        for (String[] product : PRODUCTS) {
            products.add(Answer.fields("externalProductId", product[0], "name", product[1], "displayPrice", product[2],
                    "quantity", product[3], "nonConsumable", false, "purchased", false, "description", product[4],
                    "currency", "USD"));
        }
        for (String[] plan : PLANS) {
            products.add(Answer.fields("externalProductId", plan[0], "name", plan[1], "displayPrice", plan[2],
                    "quantity", "0", "nonConsumable", true, "purchased", false, "description", plan[3],
                    "currency", "USD"));
        }
        return new Answer().list("products", "product", products);
    }
}
