/*
 * Shows the rates for calling one destination number or, when the number is not valid, for its
 * whole destination country, along with the user's balance and an estimate of talk minutes.
 * onCreate turns the arguments into a parsed number and a display string, and onCreateView builds
 * the list with its header and account footers. onActivityCreated asks the API isTptn for a valid
 * number and starts the cursor loader only after the answer arrives, because RatesAdapter's
 * filtering and counting depend on that flag. onLoadFinished hands the cursor to RatesAdapter,
 * which hides rate rows whose termPrefix does not fit the number, and uses the cheapest visible
 * rate to fill the footers.
 */
package com.lorlavel.tplib.view.billing;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.lorlavel.tplib.BaseApp;
import com.lorlavel.tplib.R;
import com.lorlavel.tplib.model.RateCard;
import com.lorlavel.tplib.model.TextPlusAPI;
import com.lorlavel.tplib.provider.RatePlan;
import com.lorlavel.tplib.util.ActivityHelper;
import com.lorlavel.tplib.util.PhoneUtils;
import com.lorlavel.tplib.view.BaseFragment;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.util.Set;
import java.util.TreeSet;

public abstract class BaseRateDetailsFragment extends BaseFragment implements
        LoaderManager.LoaderCallbacks<Cursor>, View.OnClickListener
{
    /**
     * getIntent writes these keys as intent extras and onCreate reads the same keys from
     * getArguments(), so both sides must use them unchanged.
     */
    private static final String EXTRA_NUMBER = "number";
    private static final String EXTRA_REGION_CODE = "regionCode";

    private ListView mListView;
    private RatesAdapter mAdapter;

    /**
     * Talk-time footer text views, filled in onLoadFinished from the cheapest visible rate.
     */
    private TextView minutesView;
    private TextView minuteSourceView;
    /**
     * Kept so onLoadFinished can remove these footers for an unsupported destination; each is set
     * to null after removal, so it is removed at most once.
     */
    private View getCreditsFooter;
    private View callFrame;

    /**
     * Parsed destination; when the number is missing or invalid it carries only a country code and
     * a national number of 0, and isValidNumber on it then picks the country-wide branch in
     * onCreateView, onActivityCreated and onCreateLoader.
     */
    private Phonenumber.PhoneNumber number;
    /**
     * Region code of the destination, used as the termination filter of the rate query and for the
     * action bar's country name.
     */
    private String terminationCountry;
    private String formattedNumber;
    private PhoneNumberUtil phoneNumberUtil;
    /**
     * Set only in the isTptn callback, so it stays false for invalid numbers, where that call is
     * never made.
     */
    private boolean isTptn;

    @Override
    public void onClick(View v)
    {
        // Handles the call button, the get-credits button and the custom action bar view set in
        // onResume, which acts as a back button.
        int id = v.getId();
        if (id == R.id.call)
        {
            pushActivity(ActivityHelper.getDialIntent(getActivity(), PhoneUtils.getPhoneNumberString(phoneNumberUtil, number, app.getUserPrefs().getAddressBookCountryCode())));
        }
        else if (id == R.id.get_credits)
        {
            popToActivity(app.getPurchaseActivityClass());
        }
        else if (id == R.id.action_bar_two_titles)
        {
            getActivity().onBackPressed();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        phoneNumberUtil = PhoneNumberUtil.getInstance();
        Bundle args = getArguments();

        if (args != null)
        {
            number = PhoneUtils.parsePhoneNumber(phoneNumberUtil, args.getString(EXTRA_NUMBER), app.getUserPrefs().getAddressBookCountryCode());
            terminationCountry = args.getString(EXTRA_REGION_CODE);

            // A number that cannot be parsed falls back to one holding only the calling code of
            // the region argument.
            if (number == null)
            {
                number = new Phonenumber.PhoneNumber().setCountryCode(phoneNumberUtil.getCountryCodeForRegion(terminationCountry));
            }

            if (!phoneNumberUtil.isValidNumber(number))
            {
                // Zeroing the national part reduces an invalid number to its country, so the
                // screen lists country-wide rates instead.
                number.setNationalNumber(0);
            }

            formattedNumber = phoneNumberUtil.format(number, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);

            // Formatting a zero national number leaves a trailing " 0"; dropping those two
            // characters turns e.g. "+44 0" into "+44", both for the title and for the adapter's
            // prefix matching.
            if (formattedNumber.endsWith(" 0"))
            {
                formattedNumber = formattedNumber.substring(0,
                        formattedNumber.length() - 2);
            }

            setTitle(formattedNumber);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        ViewGroup root = (ViewGroup) inflater.inflate(R.layout.rate_details, container, false);

        mListView = (ListView) root.findViewById(R.id.rates_list);
        // Header and footers are added as non-selectable, so only rate rows respond to taps; the
        // footers appear below the rates in the order they are added here.
        TextView header = (TextView) inflater.inflate(R.layout.list_section_divider, mListView, false);
        header.setText(getString(R.string.rates));
        mListView.addHeaderView(header, null, false);

        header = (TextView) inflater.inflate(R.layout.list_section_divider, mListView, false);
        header.setText(getString(R.string.your_account));
        mListView.addFooterView(header, null, false);

        View talkTimeFooter = inflater.inflate(R.layout.talk_time_cell, mListView, false);
        minutesView = (TextView) talkTimeFooter.findViewById(R.id.minutes);
        minuteSourceView = (TextView) talkTimeFooter.findViewById(R.id.minute_source);
        mListView.addFooterView(talkTimeFooter, null, false);

        View divider = inflater.inflate(R.layout.divider_horizontal, mListView, false);
        mListView.addFooterView(divider, null, false);

        View creditsFooter = inflater.inflate(R.layout.rate_details_credits, mListView, false);
        TextView creditsView = (TextView) creditsFooter.findViewById(R.id.credits);
        // The balance is read once, when the view is built; loader results do not refresh it.
        creditsView.setText(getString(R.string.credit_currency, app.getUserPrefs().getBalance()));
        mListView.addFooterView(creditsFooter, null, false);

        getCreditsFooter = inflater.inflate(R.layout.get_credits_footer, mListView, false);
        View button = getCreditsFooter.findViewById(R.id.get_credits);
        button.setOnClickListener(this);
        mListView.addFooterView(getCreditsFooter, null, false);

        callFrame = inflater.inflate(R.layout.rates_call_frame, mListView, false);
        mListView.addFooterView(callFrame, null, false);

        // The call button gets a listener only for a valid number; otherwise the whole call frame
        // is hidden.
        if (phoneNumberUtil.isValidNumber(number))
        {
            button = (Button) root.findViewById(R.id.call);
            button.setOnClickListener(this);
        }
        else
        {
            root.findViewById(R.id.call_frame).setVisibility(View.GONE);
        }

        return root;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        // The adapter is created once per fragment instance and reused when the view is recreated,
        // so it keeps its isTptn flag.
        if (mAdapter == null)
        {
            mAdapter = new RatesAdapter(getActivity(), PhoneNumberUtil.getInstance(), number, formattedNumber, terminationCountry);
        }

        mListView.setAdapter(mAdapter);

        if (phoneNumberUtil.isValidNumber(number))
        {
            // The loader starts only inside this callback, because the adapter's count, row
            // mapping and indexer all read the flag set here; the isAdded check drops answers that
            // come back after the fragment has left its activity.
            app.getTextPlusAPI().isTptn(phoneNumberUtil, number,  new TextPlusAPI.SimpleCallback()
            {
                @Override
                public void callback(Boolean result)
                {
                    if (!isAdded())
                    {
                        return;
                    }
                    isTptn = result;
                    mAdapter.setTptn(isTptn);
                    getLoaderManager().initLoader(0, null, BaseRateDetailsFragment.this);
                }
            });
        }
        else
        {
            // Invalid numbers skip the lookup and load country-wide rates at once.
            getLoaderManager().initLoader(0, null, BaseRateDetailsFragment.this);
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // The action bar view is rebuilt on every resume; tapping it goes through onClick and
        // backs out of the screen.
        View v = getActivity().getLayoutInflater().inflate(R.layout.action_bar_two_titles, null);
        ((TextView) v.findViewById(R.id.country_name)).setText(PhoneUtils.getCountryNameForRegionCode(getActivity(), terminationCountry));
        ((TextView) v.findViewById(R.id.phone_number)).setText(formattedNumber);
        v.setOnClickListener(this);
        setCustomActionBarView(v);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args)
    {
        Loader<Cursor> loader;

        // Both queries select rows with tpParty "O", consumptionType "C", origination equal to
        // getTptnCountryCode() and the destination region. A valid number reads full rate rows
        // ordered by termPrefix so the adapter can find the longest matching prefix, while a
        // country-only view reads the label projection, drops negative amounts and orders by label
        // and price.
        if (phoneNumberUtil.isValidNumber(number))
        {
            // load direct rates for valid numbers
            loader = new CursorLoader(getActivity(),
                    RatePlan.Rates.CONTENT_URI,
                    null,
                    "tpParty=? AND consumptionType=? AND origination=? AND termination=?",
                    new String[] { "O", "C", app.getUserPrefs().getTptnCountryCode(), terminationCountry },
                    "termPrefix asc, termination asc");
        }
        else
        {
            // load all rates based on termination country
            loader = new CursorLoader(getActivity(),
                    RatePlan.Rates.CONTENT_URI_LABELS,
                    RatePlan.Rates.LABELS_PROJECTION,
                    "tpParty=? AND consumptionType=? AND origination=? AND termination=? AND amount>=?",
                    new String[] { "O", "C", app.getUserPrefs().getTptnCountryCode(), terminationCountry, "0" },
                    "label asc, amount asc, termPrefix asc, termination asc");
        }

        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data)
    {
        // swapCursor rebuilds the adapter's hidden-row set before the lowest rate is read, so
        // getLowestRate sees only visible rows.
        mAdapter.swapCursor(data);

        RateCard lowestRate = mAdapter.getLowestRate();

        if (lowestRate != null)
        {
            minuteSourceView.setVisibility(View.VISIBLE);
            minuteSourceView.setText(getString(R.string.line_type_format, PhoneUtils.getLineTypeFromLabel(lowestRate.getLabel())));
            if (lowestRate.getAmount() > 0)
            {
                // Talk time is the balance divided by the cheapest amount, truncated to whole
                // minutes; e.g. a balance of 5.00 at 0.02 gives 250.
                minutesView.setText(getString(R.string.num_minutes, (int)(app.getUserPrefs().getBalance() / lowestRate.getAmount())));
            }
            else
            {
                minutesView.setText(R.string.unlimited);
            }
        }
        else if (isTptn)
        {
            // No usable rate, but the destination is a TPTN, so talk time is shown as unlimited.
            minuteSourceView.setVisibility(View.GONE);
            minutesView.setText(R.string.unlimited);
        }
        else
        {
            // No rate and not a TPTN: the destination is marked as not supported, and the purchase
            // and call footers are removed.
            minuteSourceView.setVisibility(View.GONE);
            minutesView.setText(R.string.not_supported);

            if (getCreditsFooter != null)
            {
                mListView.removeFooterView(getCreditsFooter);
                getCreditsFooter = null;
            }

            if (callFrame != null)
            {
                mListView.removeFooterView(callFrame);
                callFrame = null;
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader)
    {
        // Releases the cursor from the adapter when the loader is reset.
        mAdapter.swapCursor(null);
    }

    public static Intent getIntent(Context context, String number, String regionCode)
    {
        // Targets the activity class the application returns for rate details, carrying the raw
        // number and the region code under the keys onCreate reads.
        Intent intent = new Intent(context, BaseApp.getBaseApplication().getRateDetailsActivityClass());
        intent.putExtra(EXTRA_NUMBER, number);
        intent.putExtra(EXTRA_REGION_CODE, regionCode);
        return intent;
    }

    /**
     * Hides rows through a sorted set of ignored cursor positions: getCount subtracts them and
     * getItem maps each list position past them. For a TPTN destination it shows a single free row
     * labelled with R.string.textplus instead.
     */
    static class RatesAdapter extends CursorAdapter
    {
        private LayoutInflater mLayoutInflater;
        /**
         * Digits of the formatted number with separators and "+" removed, e.g. "+44 20 7946 0000"
         * becomes "442079460000"; compared against each row's termPrefix.
         */
        private String numberString;
        /**
         * Cursor positions to hide; the TreeSet keeps them in ascending order, which getItem's
         * offset walk relies on.
         */
        private Set<Integer> ignoredPrefixIndex;
        private boolean isTptn;

        public RatesAdapter(Context context, PhoneNumberUtil phoneNumberUtil, Phonenumber.PhoneNumber number,
                String formattedNumber, String terminationRegion)
        {
            super(context, null, 0);
            mLayoutInflater = LayoutInflater.from(context);
            numberString = PhoneNumberUtils.stripSeparators(formattedNumber);
            numberString = numberString.replace("+", "");
            ignoredPrefixIndex = new TreeSet<Integer>();
        }

        public void setTptn(boolean isTptn)
        {
            this.isTptn = isTptn;
        }

        /**
         * Scans the visible rows for the smallest non-negative amount, keeping the first on ties;
         * returns null for a TPTN destination, for an empty list, or when every amount is
         * negative.
         */
        public RateCard getLowestRate()
        {
            RateCard lowestRate = null;

            if (!isTptn)
            {
                for (int i = 0, count = getCount(); i < count; i++)
                {
                    RateCard rate = RateCard.fromCursor(getItem(i));
                    if ((lowestRate == null || rate.getAmount() < lowestRate.getAmount()) && rate.getAmount() >= 0)
                    {
                        lowestRate = rate;
                    }
                }
            }

            return lowestRate;
        }

        @Override
        public void notifyDataSetChanged()
        {
            // The ignored set is rebuilt before listeners hear of the change, so getCount and
            // getItem never mix old and new positions.
            setupIndexer(getCursor());
            super.notifyDataSetChanged();
        }

        @Override
        public Cursor swapCursor(Cursor cursor)
        {
            // Rebuilt before the swap for the same reason; a null cursor just clears the set.
            setupIndexer(cursor);
            return super.swapCursor(cursor);
        }

        private void setupIndexer(Cursor cursor)
        {
            // With isTptn set the set is left untouched, since getCount and getItem do not read it
            // then.
            if (!isTptn)
            {
                ignoredPrefixIndex.clear();

                // Filtering needs a number and at least two rows; with a single row nothing is
                // hidden.
                if (!TextUtils.isEmpty(numberString) && cursor != null && cursor.getCount() > 1 && cursor.moveToFirst())
                {
                    int currentLongestPrefixIndex = -1;
                    int currentLongestPrefixWidth = -1;

                    // In termPrefix order, a prefix that the number starts with and that is longer
                    // than the best so far becomes the new best, and the old best is hidden. For
                    // "4479" with prefixes "44", "447" and "448": "44" is first best, "447"
                    // replaces it and hides row 0, and "448" is hidden, leaving only "447".
                    do
                    {
                        String termPrefix = cursor.getString(cursor.getColumnIndex("termPrefix"));
                        if ((numberString.startsWith(termPrefix) || numberString.equals(termPrefix))
                                && termPrefix.length() > currentLongestPrefixWidth)
                        {
                            int position = cursor.getPosition();

                            if (currentLongestPrefixIndex >= 0)
                            {
                                ignoredPrefixIndex.add(currentLongestPrefixIndex);
                            }

                            currentLongestPrefixIndex = position;
                            currentLongestPrefixWidth = termPrefix.length();
                        }
                        else
                        {
                            // Rows whose prefix continues the number stay visible; this is how a
                            // country-only number such as "44" keeps longer prefixes like "447".
                            if (!termPrefix.startsWith(numberString))
                            {
                                ignoredPrefixIndex.add(cursor.getPosition());
                            }
                        }
                    }
                    while (cursor.moveToNext());
                }
            }
        }

        @Override
        public Cursor getItem(int position)
        {
            Cursor cursor = getCursor();

            if (!isTptn)
            {
                // Each hidden position at or before the shifted target pushes the target one row
                // further. With hidden {0, 2}, list position 1 passes 0 (offset 1), then 2 at 1+1
                // (offset 2), and lands on row 3.
                int offset = 0;

                for (int ignoreIndex : ignoredPrefixIndex)
                {
                    if (position + offset >= ignoreIndex)
                    {
                        offset++;
                    }
                }

                cursor.moveToPosition(position + offset);
            }

            // The adapter's single cursor is returned after being moved, so callers must read it
            // before the next getItem; for a TPTN destination it is returned without moving.
            return cursor;
        }

        @Override
        public int getCount()
        {
            // A TPTN destination always shows exactly one row, whether or not the cursor has any.
            int count = 1;

            if (!isTptn)
            {
                count = super.getCount();
                if (count > 0 && ignoredPrefixIndex != null)
                {
                    count -= ignoredPrefixIndex.size();
                }
            }

            return count;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            // Overrides CursorAdapter's getView so the row is bound through getItem's position
            // mapping rather than the raw list position; the holder is created only when a new row
            // is inflated.
            if (convertView == null)
            {
                convertView = newView(mContext, getItem(position), parent);

                ViewHolder holder = new ViewHolder();
                holder.prefixView = (TextView) convertView.findViewById(R.id.prefix);
                holder.ratesFromView = (TextView) convertView.findViewById(R.id.rates_from);
                holder.rateView = (TextView) convertView.findViewById(R.id.rate);

                convertView.setTag(holder);
            }

            bindView(convertView, mContext, getItem(position));

            return convertView;
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent)
        {
            return mLayoutInflater.inflate(R.layout.rate_details_cell, parent, false);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor)
        {
            ViewHolder holder = (ViewHolder) view.getTag();

            RateCard rateCard = RateCard.fromCursor(cursor);

            // TPTN rows show the R.string.textplus label; other rows show the line type derived
            // from the rate's label.
            holder.prefixView.setText(isTptn ? context.getString(R.string.textplus)
                    : PhoneUtils.getLineTypeFromLabel(rateCard.getLabel()));

            holder.ratesFromView.setVisibility(!isTptn && rateCard.getAmount() > 0 ? View.VISIBLE : View.GONE);

            // A TPTN destination or a zero amount shows free, a positive amount shows the
            // formatted rate with the "rates from" label visible, and a negative amount shows not
            // supported.
            holder.rateView.setText(isTptn || rateCard.getAmount() == 0 ? context.getString(R.string.free)
                    : (rateCard.getAmount() > 0 ? context.getString(R.string.rate_format, rateCard.getAmount()) : context.getString(R.string.not_supported)));
        }

        /**
         * Row subviews cached in each inflated row's tag, so bindView does not look them up again.
         */
        static class ViewHolder
        {
            TextView prefixView;
            TextView ratesFromView;
            TextView rateView;
        }
    }
}
