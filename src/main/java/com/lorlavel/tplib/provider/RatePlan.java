package com.lorlavel.tplib.provider;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Contract for the rate plan provider under authority tpgold_rate_plan.
 */
public class RatePlan {
    public static final String AUTHORITY = "tpgold_rate_plan";

    /**
     * The content:// style URL for this provider
     */
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY);

    /**
     * Rates of a rate plan.
     */
    public static class Rates implements BaseColumns {
        /**
         * The content:// style URL for this table.
         */
        public static final Uri CONTENT_URI = RatePlan.CONTENT_URI.buildUpon().appendEncodedPath("rates").build();

        public static final Uri CONTENT_URI_THREADED = Rates.CONTENT_URI.buildUpon().appendEncodedPath("thread").build();

        /**
         * Resolves to .../rates/labels. LABELS_PROJECTION collapses a label to its lowest amount.
         */
        public static final Uri CONTENT_URI_LABELS = Rates.CONTENT_URI.buildUpon().appendEncodedPath("labels").build();

        /**
         * Holds CREDIT_TYPE or MINUTE_TYPE.
         */
        public static final String CONSUMPTION_TYPE = "consumptionType";

        public static final String CREDIT_TYPE = "CREDIT";

        public static final String MINUTE_TYPE = "MINUTE";

        /**
         * TEXT_TYPE and TERMINATION_PARTY are both "T". They are distinguished only by the column
         * they are compared against.
         */
        public static final String TEXT_TYPE = "T";

        public static final String CALL_TYPE = "C";

        public static final String RATE_PLAN_ID = "ratePlanId";

        public static final String ORIGINATION = "origination";

        /**
         * Party code paired with ORIGINATION. TERMINATION_PARTY is its counterpart.
         */
        public static final String ORIGINATION_PARTY = "O";

        public static final String TERMINATION = "termination";

        public static final String TERMINATION_PARTY = "T";

        public static final String TERM_CODE = "termCode";

        public static final String TERM_PREFIX = "termPrefix";

        public static final String LABEL = "label";

        public static final String TP_PARTY = "tpParty";

        public static final String AMOUNT = "amount";

        /**
         * The MIME type of {@link #CONTENT_URI} providing a directory of rate cards.
         */
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/tprates";
        /**
         * The MIME type of a {@link #CONTENT_URI} sub-directory of a single rate.
         */
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/rates";

        /**
         * The default sort order for this table
         */
        public static final String DEFAULT_SORT_ORDER = "label asc, termination asc, termPrefix asc";

        /**
         * Sorts by prefix first, then by termination.
         */
        public static final String PREFIX_SORT_ORDER = "termPrefix asc, termination asc";

        /**
         * Within each label, the cheapest amount comes first. Prefix and termination break ties.
         */
        public static final String RATE_SORT_ORDER = "label asc, amount asc, termPrefix asc, termination asc";

        /**
         * Projection for label queries, taking the lowest amount
         */
        public static final String[] LABELS_PROJECTION = {_ID, RATE_PLAN_ID, ORIGINATION, TERMINATION, TERM_CODE, TERM_PREFIX, CONSUMPTION_TYPE, TP_PARTY, LABEL, "Min(" + AMOUNT
                + ") AS " + AMOUNT };

    }

}
