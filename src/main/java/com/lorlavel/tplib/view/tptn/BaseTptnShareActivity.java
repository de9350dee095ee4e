/*
 * Loads phone contacts off the UI thread into a searchable list of checkable rows, then sends the
 * user's TPTN number to the checked contacts through the API. The boolean array checked holds the
 * selection by index into allContacts. The adapter maps each visible row back to that index
 * through getItemId, so selections survive filtering. OK either shares at once or, when no TPTN
 * number is stored yet, first opens the change-TPTN screen; a successful result from it shows a
 * success dialog, and closing that dialog shares. Search, Select All and OK stay disabled until
 * the contacts have loaded.
 */
package com.lorlavel.tplib.view.tptn;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SectionIndexer;
import android.widget.TextView;
import android.widget.Toast;

import com.lorlavel.tplib.R;
import com.lorlavel.tplib.analytics.Analytics.AnalyticsEvent;
import com.lorlavel.tplib.model.TextPlusAPI.SimpleCallback;
import com.lorlavel.tplib.model.sms.SMSContacts.SMSContact;
import com.lorlavel.tplib.util.PhoneUtils;
import com.lorlavel.tplib.view.BaseActivity;
import com.lorlavel.tplib.view.settings.BaseChangeTptnFragment;
import com.google.i18n.phonenumbers.PhoneNumberUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Display a contact-selection interface to share the user's TPTN number.
 */
public abstract class BaseTptnShareActivity extends BaseActivity implements OnClickListener {
		
	public static final int GROUP_CONTACTS_LIMIT =  40;
	private static final int TPTN_REQUEST_CODE =  1234;	
	private static final int DIALOG_GET_NUMBER_SUCCESS = 1;

	private ArrayList<SMSContact> allContacts;
	private SMSContactAdapter smsGroupAdapter;
	/**
	 * checked[i] is the selection state of allContacts.get(i). It is null until loading finishes
	 * and is sized once from the loaded list.
	 */
	private boolean[] checked;
	/**
	 * Toggled by the Select All button; it sets both the button label and the value written to
	 * every entry of checked.
	 */
	private boolean isSelectAll;
	private ProgressBar progressBar;
	private Button selectAllButton,
	   okButton,
	   cancelButton;

	@Override
	public Dialog onCreateDialog(int id) {
        Dialog dialog;
        
		switch (id) {
        case DIALOG_GET_NUMBER_SUCCESS: {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            
            builder.setTitle(R.string.success);
            builder.setMessage(getString(R.string.get_number_share_success_message, 
            		PhoneUtils.formatPhoneNumber(app.getUserPrefs().getTptnPhoneNumber(), app.getUserPrefs().getTptnCountryCode())));
            // The neutral button and cancel both run doShare, so sharing goes ahead however the
            // success dialog is closed.
            builder.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
 				
 				@Override
 				public void onClick(DialogInterface dialog, int which) {
 					doShare();
 				}
 			});
            builder.setOnCancelListener(new OnCancelListener() {
				
				@Override
				public void onCancel(DialogInterface dialog) {
					doShare();
				}
			});
            
            dialog = builder.create();
            break;
        } 
            
        default: 
        	dialog = super.onCreateDialog(id);
            break;
        } 
        
        return dialog;
    }
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tptn_share);
		allContacts = new ArrayList<SMSContact>();
		isSelectAll = false;
		
		final EditText searchBox = (EditText) findViewById(R.id.search_box);
		
		searchBox.setEnabled(false);
		searchBox.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// The adapter is created only in onPostExecute, the same step that enables the
				// box, so this check keeps filtering from reaching a null adapter before the
				// contacts arrive.
				if(searchBox.isEnabled())
					smsGroupAdapter.getFilter().filter(s);
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				
			}
		});
		
		selectAllButton = (Button) findViewById(R.id.select_all);
		selectAllButton.setEnabled(false);
		selectAllButton.setOnClickListener(this);
		
		okButton	 	= (Button) findViewById(R.id.ok);
		okButton.setEnabled(false);
		okButton.setOnClickListener(this);
		
		cancelButton 	= (Button) findViewById(R.id.cancel);
		cancelButton.setOnClickListener(this);
		
		progressBar = (ProgressBar) findViewById(R.id.progress);	
		
		new AsyncTask<Void, Void, List<SMSContact>>() {
			
			@Override
			protected void onPreExecute() {
				progressBar.setVisibility(View.VISIBLE);
			}
			
			@Override
			protected List<SMSContact> doInBackground(Void... params) {
				// Runs on a background thread; the other methods of this task run on the UI
				// thread, where the views and fields are touched.
				return app.getSMSContacts().getPhoneContacts(false);
			}
			
			protected void onPostExecute(List<SMSContact> result) {
	            allContacts.clear();
	            allContacts.addAll(result);
	            
	            // A fresh all-false array sized to the loaded list, allocated before the adapter
	            // so getView can index it at once.
	            checked = new boolean[allContacts.size()];
	            smsGroupAdapter = new SMSContactAdapter(BaseTptnShareActivity.this, allContacts);
	            updateDisplay();
	            searchBox.setEnabled(true);
	            selectAllButton.setEnabled(true);
	            okButton.setEnabled(true);
	            
	            progressBar.setVisibility(View.INVISIBLE);
	        }
		}.execute();
	}

	@Override
	public void onClick(View v) {
		final int id = v.getId();
		
		if(id == R.id.select_all) {
			// checked is non-null here because this button is enabled only after loading
			// completes.
			int length = checked.length;
			isSelectAll = !isSelectAll;
			
			if(isSelectAll) {
				app.getAnalytics().record(AnalyticsEvent.SHARE_WITH_CONTACTS_SELECT_ALL, null);
				app.logEvent("ShareView/ShareWithContacts/SelectAll");
				selectAllButton.setText(getResources().getString(R.string.deselect_all));
				
			} else {
				app.getAnalytics().record(AnalyticsEvent.SHARE_WITH_CONTACTS_UNSELECT_ALL, null);
				app.logEvent("ShareView/ShareWithContacts/UnselectAll");
				selectAllButton.setText(getResources().getString(R.string.select_all));
			}
			
			// Every contact is set, not just those visible under the current filter, since checked
			// covers the full list.
			for (int i=0; i<length; i++) {
				checked[i] = isSelectAll;
			}
	
			smsGroupAdapter.notifyDataSetChanged();
			
		} else if(id == R.id.ok) {
			// With no TPTN number stored, the share is put off: the change-TPTN screen is opened
			// with TPTN_REQUEST_CODE and onActivityResult carries on from there. The boolean
			// passed tells whether the stored country code equals the United States code string.
			if(app.getUserPrefs().getTptnPhoneNumber() == null)          		
        		pushActivity(BaseChangeTptnFragment.getIntent(this, getApp().getUserPrefs().getTptnCountryCode(),
						getString(R.string.country_code_united_states).equals(app.getUserPrefs().getTptnCountryCode()), true), TPTN_REQUEST_CODE);
        	else 
        		doShare();
			
		} else if(id == R.id.cancel) {
			app.logEvent("ShareView/ShareWithContacts/Cancel");
			app.getAnalytics().record(AnalyticsEvent.SHARE_WITH_CONTACTS_CANCEL, null);
			popActivity();
		}
	}

	protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        getActivityHelper().setupSubActivity();
    }
	
	private void updateDisplay() {
        final ListView list = (ListView) findViewById(R.id.contact_list);

        // The adapter and item listener are attached only once; later calls just refresh the rows.
        if (list.getAdapter() == null) {
            list.setAdapter(smsGroupAdapter);
            list.setOnItemClickListener(new OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// id comes from getItemId(position), the index in the full list, so the toggle
					// hits the right entry even when the list is filtered. For example, if the
					// filter leaves only the contact at full index 7, in row 0, then id is 7 and
					// checked[7] flips.
					checked[(int) id] = !checked[(int) id];
					
					if(checked[(int) id]) {
						app.getAnalytics().record(AnalyticsEvent.SHARE_WITH_CONTACTS_CONTACT_CELL_SELECTED, null);
					}
					
					smsGroupAdapter.notifyDataSetChanged();
				}
				
			});
            
        } else {
            smsGroupAdapter.notifyDataSetChanged();
        }
    }
	
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a RESULT_OK reply to the change-TPTN request carrying resultKey true shows the
        // success dialog. Any other reply leaves the screen open without sharing.
        if (resultCode == RESULT_OK && requestCode == TPTN_REQUEST_CODE) {
        	boolean success = data.getBooleanExtra("resultKey", false);
            if (success) {
            	showDialog(DIALOG_GET_NUMBER_SUCCESS);
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }
	
	private void doShare() {
		app.getAnalytics().record(AnalyticsEvent.SHARE_WITH_CONTACTS_SHARE, null);
		app.getAnalytics().record(AnalyticsEvent.SHARE_WITH_CONTACT_SHARE_SENT, null);
		app.getAnalytics().record(AnalyticsEvent.SHARE_WITH_CONTACT_SHARE_SENT_TO_X, null);
		app.logEvent("ShareView/ShareWithContacts/ShareSent");
        
        // Addresses of the checked contacts in full-list order, whatever the current filter.
        final ArrayList<String> result = new ArrayList<String>();
        int size = allContacts.size();
        
        for (int i = 0; i < size; i++) {
			if (checked[i]) {
				result.add(allContacts.get(i).getAddress());
			}
		}
        
        // With nothing selected, the screen closes with RESULT_OK and no request is sent.
        if (result.isEmpty()) {
            popActivity(RESULT_OK);
            
        } else {
        	// setViewsEnabled(false) is called while the request is in flight and true again only
        	// on failure; on success the screen is popped instead.
        	setViewsEnabled(false);
        	
        	Toast.makeText(this, R.string.tptn_contacts_sending, Toast.LENGTH_SHORT).show();
        	
        	app.getTextPlusAPI().shareTPTNWithFriendsAutosplit(
        			PhoneUtils.getApiPhoneNumberString(app.getUserPrefs().getTptnPhoneNumber(), app.getUserPrefs().getAddressBookCountryCode()),
        			result,
                    new SimpleCallback() {
    					
    					@Override
    					public void callback(Boolean success) {
    						// A false result leaves the selection in checked untouched, so
    						// pressing OK again resends to the same contacts.
    						if (success) {
    							Toast.makeText(BaseTptnShareActivity.this, R.string.tptn_contacts_sent, Toast.LENGTH_SHORT).show();
    							popActivity(RESULT_OK);
    						    
    						} else {
    							setViewsEnabled(true);
    						}
    					}
    				});
        }
	}
	
	/**
	 * Adapter over two lists: staticItems is the full contact list, the same list object as
	 * allContacts, and items holds the rows now shown, which the filter replaces. Positions refer
	 * to items and ids to staticItems. It also indexes sections by initial letter.
	 */
	private class SMSContactAdapter extends ArrayAdapter<SMSContact> implements SectionIndexer{
        private ArrayList<SMSContact> items;
        private ArrayList<SMSContact> staticItems;
        private LayoutInflater mLayoutInflater;
        private PhoneNumberUtil phoneNumberUtil;
        /**
         * setupIndexer fills this with each upper-cased first letter and the position of the first
         * contact in items starting with it.
         */
        private HashMap<String, Integer> alphaIndexer;
        private String[] sections;
        private SMSContactFilter mFilter;
        
        public SMSContactAdapter(Context context, ArrayList<SMSContact> items) {
        	super(context, 0, items);
            
        	this.items = items;
            staticItems = items;
            mLayoutInflater = LayoutInflater.from(context);
            phoneNumberUtil = PhoneNumberUtil.getInstance();
            alphaIndexer = new HashMap<String, Integer>();
            setupIndexer();
        }
        
        private void setupIndexer() {
            int size = items.size();
            
            // Walking backwards lets earlier positions overwrite later ones, so each letter keeps
            // its first position. For names Ann, Bob, Amy at 0, 1, 2, the loop sets A→2, then B→1,
            // then A→0.
            for (int i = size - 1; i >= 0; i--) {
            	alphaIndexer.put(items.get(i).getName().substring(0, 1).toUpperCase(), i);
            }
            
            Set<String> keys = alphaIndexer.keySet(); // set of letters e.g.: K,L,M
            
            Iterator<String> it = keys.iterator();
            ArrayList<String> keyList = new ArrayList<String>();
            
            while (it.hasNext()) {
                String key = it.next();
                keyList.add(key);
            }
            
            // sections is the sorted set of letters; getPositionForSection looks up a section's
            // letter in alphaIndexer.
            Collections.sort(keyList); // sorting the list alphabetically
            sections = new String[keyList.size()]; // simple conversion to string array
            keyList.toArray(sections);
        }
        
        public int getCount() {
            return items.size();
        }

        public SMSContact getItem(int position) {
            return items.get(position);
        }

        public int getPosition(SMSContact item) {
            return items.indexOf(item);
        }

        public long getItemId(int position) {
            // Maps a row in the filtered list back to its index in the full list through indexOf,
            // which returns the first equal element. This index is the key used for checked.
            return staticItems.indexOf(items.get(position));
        }

        public boolean isEnabled(int position) {
            return true;        
        }

        public Filter getFilter() {
            // Created lazily and reused, so one filter instance serves every search.
            if (mFilter == null) {
                mFilter = new SMSContactFilter();
            }
            return mFilter;
        }	
        
        public int getPositionForSection(int section) {
            return alphaIndexer.get(sections[section]);
        }

        public int getSectionForPosition(int position) {
            return 0;
        }

        public Object[] getSections() {
            return sections;
        }
        
        public View getView(int position, View convertView, ViewGroup parent) {
            final SMSContact contact = getItem(position);
            
            final ViewHolder holder;
            
            // Rows are recycled: a cell is inflated and its views cached in a ViewHolder tag only
            // when no convertView is given.
            if (convertView == null) {
                convertView = mLayoutInflater.inflate(R.layout.sms_group_cell, parent, false);
                
                holder = new ViewHolder();
                holder.name = (TextView) convertView.findViewById(R.id.sms_group_cell_name);
                holder.address = (TextView) convertView.findViewById(R.id.sms_group_cell_count);
                holder.checkBox = (CheckBox) convertView.findViewById(R.id.sms_group_checkbox);
                
                convertView.setTag(holder);
                
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            
            updateData(holder, contact, position);
    
            return convertView;
        }
        
        // Binds the contact to the cell and keeps the checkbox in sync with the checked state
        public void updateData(ViewHolder holder, SMSContact contact, int position) {
        	
    		holder.address.setText(PhoneUtils.formatPhoneNumber(phoneNumberUtil, contact.getAddress(), app.getUserPrefs().getAddressBookCountryCode()));
    		holder.name.setText(contact.getName());
    		// The checked state is read through getItemId, so a recycled cell shows the state of
    		// the contact it now holds, not of the row it showed before.
    		holder.checkBox.setChecked(checked[(int) getItemId(position)]);
    		// A new click listener is installed on each bind so that it captures the current
    		// position. Because it is a click listener, the setChecked call above does not fire
    		// it.
    		holder.checkBox.setOnClickListener(new OnClickListener() {
    			
    			@Override
    			public void onClick(View v) {
    				// The checkbox has already toggled itself when onClick runs, so its state is
    				// copied into checked rather than flipped.
    				checked[(int) getItemId(position)] = ((CheckBox) v).isChecked();
    				
    				if(checked[(int) getItemId(position)]) {
    					app.logEvent("ShareView/ShareWithContacts/ContactsCellSelected");
    					app.getAnalytics().record(AnalyticsEvent.SHARE_WITH_CONTACTS_CONTACT_CELL_SELECTED, null);
    				}
    			}
    		});
		}
        
        class ViewHolder {
        	TextView name, address;
        	CheckBox checkBox;
        }
        
        private class SMSContactFilter extends Filter {
            // Lock used while copying staticItems during filtering.
            private Object mLock;
            
            public SMSContactFilter() {
                mLock = new Object();
            }

            /**
             * Runs on the filter's worker thread. A null or empty query returns a copy of the full
             * list. Otherwise a contact is kept when its lowercase name or address contains the
             * lowercase query; "an" keeps names Ann and Dana.
             */
            protected FilterResults performFiltering(CharSequence prefix) {
                FilterResults results = new FilterResults();

                if (prefix == null || prefix.length() == 0) {
                    // We are creating a copy of the list and returning this
                    // copy.
                    synchronized (mLock) {
                        ArrayList<SMSContact> list = new ArrayList<SMSContact>(staticItems);
                        results.values = list;
                        results.count = list.size();
                    }
                    
                } else {
                    String prefixString = prefix.toString().toLowerCase();

                    // Reads staticItems directly, which stays the full list because publishResults
                    // replaces only items.
                    final ArrayList<SMSContact> values = staticItems;
                    
                    final int count = values.size();
                    final ArrayList<SMSContact> newValues = new ArrayList<SMSContact>();

                    for (int i = 0; i < count; i++) {
                        final SMSContact value = values.get(i);
                        final String valueText = value.getName().toLowerCase();
                        final String valueAddress = value.getAddress().toLowerCase();
                        
                        // Match against the name or the address
                        if (valueText.contains(prefixString) || valueAddress.contains(prefixString)) {
                            newValues.add(value);
                        }
                    }

                    results.values = newValues;
                    results.count = newValues.size();
                }

                return results;
            }

            @SuppressWarnings("unchecked")
			@Override
            protected void publishResults(CharSequence constraint,
                    FilterResults results) {
                // Runs on the UI thread: the filtered list becomes the visible rows and the letter
                // index is rebuilt from it. An empty result invalidates the list instead of
                // reporting a change.
                items = (ArrayList<SMSContact>) results.values;
                setupIndexer();
                if (results.count > 0) {
                    notifyDataSetChanged();

                } else {
                    notifyDataSetInvalidated();
                }
            }
        }
    }
}
