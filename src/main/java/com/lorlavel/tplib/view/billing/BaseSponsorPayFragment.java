/*
 * Shows a paged list of offers fetched through SponsorPayAPI and opens a tapped offer's link in a
 * browser. Each resume, and each tap on the retry button, resets to page 1 and requests offers;
 * the result comes back to callback. callback adds the parsed offers to the list and raises
 * pageCount. It also adds a "load more" footer while pages remain, and tapping that footer
 * requests the next page. pageCount, the adapter and the footer are shared state across these
 * steps, and only a successful response advances the page.
 */
package com.lorlavel.tplib.view.billing;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.lorlavel.tplib.R;
import com.lorlavel.tplib.model.SponsorPayAPI;
import com.lorlavel.tplib.model.internal.net.RemoteAPI;
import com.lorlavel.tplib.model.internal.net.RemoteResult;
import com.lorlavel.tplib.view.BaseFragment;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class BaseSponsorPayFragment extends BaseFragment implements RemoteAPI.Callback {

	private ListView listView;

	private ProgressDialog progressDialog;

	private ArrayAdapter<SponsorPayOffer> offersAdapter;

	private Button retryButton;

	private View loadMoreFooter;

	/**
	 * Next page number to request: set to 1 by loadInitialOffers and raised only after a
	 * successful response, so a failed page is requested again on the next tap.
	 */
	private int pageCount = 1;

	private SponsorPayAPI api;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		progressDialog = new ProgressDialog(getActivity());
		progressDialog.setMessage(getString(R.string.loading_offers));
		// The dialog can't be dismissed by the user, so it stays up until callback or the
		// exception branch in loadMoreOffers cancels it.
		progressDialog.setCancelable(false);

		api = new SponsorPayAPI(getApp());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.sponsor_pay_offerwall, container, false);

		listView = (ListView) view.findViewById(R.id.item_list);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The footer is a row of the list, so its clicks arrive here too; it is told apart
				// by view identity, not by position.
				if (view == loadMoreFooter) {
					loadMoreOffers();
				} else {
					SponsorPayOffer offer = (SponsorPayOffer) parent.getItemAtPosition(position);

					String url = offer.link;

					Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					startActivity(browserIntent);
				}
			}
		});

		retryButton = (Button) view.findViewById(R.id.try_again_button);
		retryButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				loadInitialOffers();
			}
		});

		// Inflated with the list as parent only for layout params and not attached; callback adds
		// it when more pages exist.
		loadMoreFooter = inflater.inflate(R.layout.load_more_button, listView, false);

		return view;
	}

	@Override
	public void onResume() {
		super.onResume();

		// Every resume throws away loaded pages and starts again from page 1.
		loadInitialOffers();
	}

	private void loadInitialOffers() {
		pageCount = 1;

		// The adapter stays null until the first successful response.
		if (offersAdapter != null) {
			offersAdapter.clear();
		}

		if (loadMoreFooter != null) {
			listView.removeFooterView(loadMoreFooter);
		}

		loadMoreOffers();
	}

	private void loadMoreOffers() {
		progressDialog.show();

		// Undoes the GONE set by a failed callback so a retry shows the list again.
		listView.setVisibility(View.VISIBLE);

		try {
			// The response is delivered to callback on this fragment; hashing or encoding failures
			// while the request is built only close the dialog.
			api.getOfferwallData(this, pageCount);

		} catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
			progressDialog.cancel();
		}
	}

	@Override
	public void callback(RemoteResult result) {
		// A null result or any status other than 200 hides the list and leaves pageCount
		// unchanged.
		if (result != null && result.getHttpResponseCode() == 200) {
			progressDialog.cancel();

			// Page count
			int numPages = result.intValueForKey("pages");
			// Example: pages = 3. After page 1 (pageCount 1) the footer is added; after page 3
			// (pageCount 3) it is removed. The footer-count checks stop it being added twice.
			if (numPages > pageCount && listView.getFooterViewsCount() == 0) {
				listView.addFooterView(loadMoreFooter);

			} else if (numPages <= pageCount && listView.getFooterViewsCount() > 0) {
				listView.removeFooterView(loadMoreFooter);
			}

			// Support URL
			Map<String, Object> informationGroup = result.pairsForKey("information");
			String supportUrl = RemoteResult.valueForKey(informationGroup, "support_url");
			SponsorPayAPI.setSupportURL(supportUrl);

			List<Map<String, Object>> array = result.groupForKey("offers");

			List<SponsorPayOffer> offers = new ArrayList<>();
			for (Map<String, Object> offer : array) {
				offers.add(new SponsorPayOffer(offer));
			}

			// After loadInitialOffers clears the adapter it is empty, so a fresh adapter replaces
			// it; otherwise later pages are appended.
			if (offersAdapter == null || offersAdapter.isEmpty()) {
				offersAdapter = new OfferArrayAdapter(getActivity(), offers);
				listView.setAdapter(offersAdapter);

			} else {
				for (SponsorPayOffer offer : offers) {
					offersAdapter.add(offer);
				}
			}

			pageCount++;

		} else {
			progressDialog.cancel();

			listView.setVisibility(View.GONE);
		}
	}

	/**
	 * One offer, read from a single map of the "offers" array in the response.
	 */
	private class SponsorPayOffer {

		public final String title;
		public final String teaser;
		public final String link;
		public final String lowResThumbnail;
		public final int payout;
		public final String[] offerTypes;

		public SponsorPayOffer(Map<String, Object> offer) {
			title = RemoteResult.valueForKey(offer, "title");
			teaser = RemoteResult.valueForKey(offer, "teaser");
			link = RemoteResult.valueForKey(offer, "link");

			Map<String, Object> thumbnailGroup = RemoteResult.pairsForKey(offer, "thumbnail");
			lowResThumbnail = RemoteResult.valueForKey(thumbnailGroup, "lowres");

			payout = RemoteResult.intValueForKey(offer, "payout");

			List<Map<String, Object>> offerTypeGroup = RemoteResult.groupForKey(offer, "offer_types");
			int size = offerTypeGroup.size();
			offerTypes = new String[size];

			String type;
			for (int k = 0; k < size; k++) {
				type = RemoteResult.valueForKey(offerTypeGroup.get(k), "readable");
				// Readable names longer than 40 characters are stored as an empty string.
				offerTypes[k] = type.length() > 40 ? "" : type;

				// Move a "free" offer type to the front, if it exists
				if (type.equalsIgnoreCase("free") && k > 0) {
					String s = offerTypes[0];
					offerTypes[0] = type;
					offerTypes[k] = s;
				}
			}
		}
	}

	private class OfferArrayAdapter extends ArrayAdapter<SponsorPayOffer> {

		private LayoutInflater inflater;

		public OfferArrayAdapter(Context context, List<SponsorPayOffer> offers) {
			super(context, 0, offers);

			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;

			final ViewHolder holder;

			if (view == null) {
				final int resource = R.layout.sponsor_pay_item;
				view = inflater.inflate(resource, parent, false);

				holder = new ViewHolder();
				holder.titleView = (TextView) view.findViewById(R.id.title);
				holder.teaserView = (TextView) view.findViewById(R.id.offer_teaser);
				holder.payoutView = (TextView) view.findViewById(R.id.offer_reward);
				holder.offerTypeView = (TextView) view.findViewById(R.id.offer_type);
				holder.imageView = (NetworkImageView) view.findViewById(R.id.offer_image);
				holder.imageView.setDefaultImageResId(R.drawable.sponsor_pay_icon);
				holder.imageView.setErrorImageResId(R.drawable.sponsor_pay_icon);

				view.setTag(holder);

			} else {
				holder = (ViewHolder) view.getTag();
			}

			SponsorPayOffer offer = getItem(position);
			holder.titleView.setText(offer.title);
			holder.teaserView.setText(offer.teaser);
			holder.payoutView.setText(String.valueOf(offer.payout));
			holder.position = position;

			// Shows at most the first two types, one per line, which is why "free" is moved to the
			// front.
			if (offer.offerTypes.length == 1) {
				holder.offerTypeView.setText(offer.offerTypes[0]);
			} else if (offer.offerTypes.length > 1) {
				holder.offerTypeView.setText(offer.offerTypes[0] + "\n" + offer.offerTypes[1]);
			}

			// Loads the thumbnail through the app's shared image loader; the sponsor icon shows
			// while it loads and if it fails.
			holder.imageView.setImageUrl(offer.lowResThumbnail, app.getImageLoader());

			return view;
		}
	}

	static class ViewHolder {
		TextView titleView;
		TextView teaserView;
		TextView payoutView;
		TextView offerTypeView;
		NetworkImageView imageView;
		int position;
	}

}
