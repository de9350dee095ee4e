/*
 * Provides the people-search screen, with a search box and a list that shows the single member
 * returned. Enter, the IME search action or a trailing newline sends the trimmed text to
 * TextPlusAPI as a username, phone number and email at once. A settings panel lets the user pick a
 * gender, an age range and an avatar-only option, each written to UserPrefs as it changes, and
 * starting a search hides that panel. isSearching lets only one request run at a time and is
 * cleared when the callback arrives. getIntent asks the app for the concrete activity class.
 */
package com.lorlavel.tplib.view.search;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lorlavel.tplib.BaseApp;
import com.lorlavel.tplib.R;
import com.lorlavel.tplib.analytics.Analytics;
import com.lorlavel.tplib.data.EmailAddress;
import com.lorlavel.tplib.data.Username;
import com.lorlavel.tplib.model.LorlavelMember;
import com.lorlavel.tplib.model.TextPlusAPI;
import com.lorlavel.tplib.model.UserPrefs;
import com.lorlavel.tplib.util.PhoneUtils;
import com.lorlavel.tplib.view.BaseFragment;
import com.lorlavel.tplib.view.user.BaseUserDetailsFragment;
import com.lorlavel.tplib.widget.AgeRangePicker;
import com.lorlavel.tplib.widget.AgeRangePickerDialog;
import com.lorlavel.tplib.widget.LorlavelMemberAdapter;
import com.google.i18n.phonenumbers.Phonenumber;

import java.util.ArrayList;
import java.util.List;

public abstract class BasePeopleSearchFragment extends BaseFragment implements View.OnClickListener {

    private EditText searchBox;
    private ListView listView;
    private ProgressBar progressBar;

    /**
     * Backing list shared with lorlavelAdapter; searches change it in place and notify the
     * adapter, so it must exist from onCreate before onCreateView builds the adapter.
     */
    private List<LorlavelMember> members;
    private LorlavelMemberAdapter lorlavelAdapter;

    /**
     * Set when a request starts and cleared only in its callback; while it is set, further search
     * calls return at once.
     */
    private boolean isSearching;

    private View settingsView;
    private View searchGenderAll;
    private View searchGenderMale;
    private View searchGenderFemale;
    private TextView searchAgeText;
    private CheckBox avatarCheckBox;
    /**
     * Lowest age the user may search for: 18 for users aged 18 or more, else 13. It is also the
     * age picker's lower bound.
     */
    private int minAge;

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        members = new ArrayList<>();

        isSearching = false;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.people_search, container, false);
        searchBox = (EditText) view.findViewById(R.id.search_box);
        searchBox.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // Returning false lets the EditText handle the touch normally, so this listener
                // only adds focus and an analytics record.
                searchBox.requestFocusFromTouch();
                app.getAnalytics().record(Analytics.AnalyticsEvent.SEARCH_VIEW_PEOPLE_SEARCH_TEXTFIELD_SELECTED, null);
                return false;
            }
        });
        searchBox.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    // Hides the keyboard before searching, and the action is reported as handled
                    // so the editor does not act on it as well.
                    setSoftKeyboardVisible(view, false);
                    String term = view.getText().toString().trim();
                    search(term);
                    handled = true;
                }
                return handled;
            }
        });
        searchBox.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                String s = charSequence.toString();
                // Covers input that inserts a newline instead of sending a key event or an IME
                // action.
                if(s.endsWith("\n")) {
                    search(s.trim());
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {}
        });
        searchBox.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean handled = false;
                // Only ACTION_DOWN is matched, so one Enter press searches once rather than on
                // both down and up.
                if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    search(((EditText)v).getText().toString().trim());
                    handled = true;
                }
                return handled;
            }
        });

        lorlavelAdapter = new LorlavelMemberAdapter(getActivity(), members);
        listView = (ListView) view.findViewById(R.id.people_search_results_list);
        listView.setAdapter(lorlavelAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions at or past members.size() are ignored.
                if(members != null && position < members.size()) {
                    app.getAnalytics().record(Analytics.AnalyticsEvent.SEARCH_VIEW_PEOPLE_SELECT_SEARCH_RESULT, null);
                    app.logEvent("People/SearchPerfomed/ResultTapped");

                    LorlavelMember member = members.get(position);
                    // Support accounts are listed, but tapping them opens no details screen.
                    if(!member.isTextPlusSupportAccount()) {
                        pushActivity(BaseUserDetailsFragment.getIntent(getActivity(), member));
                    }
                }
            }
        });

        settingsView = view.findViewById(R.id.people_search_settings);
        progressBar = (ProgressBar) view.findViewById(R.id.search_progress);

        searchGenderAll = view.findViewById(R.id.search_gender_all);
        searchGenderMale = view.findViewById(R.id.search_gender_male);
        searchGenderFemale = view.findViewById(R.id.search_gender_female);
        UserPrefs.Gender currentGenderPref = app.getUserPrefs().getSearchGender();
        // Any value other than ALL or MALE, FEMALE included, selects the female view.
        switch (currentGenderPref) {
            case ALL:
                searchGenderAll.setSelected(true);
                break;
            case MALE:
                searchGenderMale.setSelected(true);
                break;
            case FEMALE:
            default:
                searchGenderFemale.setSelected(true);
        }
        searchGenderAll.setOnClickListener(this);
        searchGenderMale.setOnClickListener(this);
        searchGenderFemale.setOnClickListener(this);

        searchAgeText = (TextView) view.findViewById(R.id.search_age_text);
        // Stored bounds below minAge are raised to it and saved; for example, a 15-year-old with a
        // stored range of 10-12 ends with 13-13.
        minAge = app.getUserPrefs().getAge() >= 18 ? 18 : 13;
        if (app.getUserPrefs().getSearchMinAge() < minAge) {
            app.getUserPrefs().edit().setSearchMinAge(minAge).commit();
        }
        if (app.getUserPrefs().getSearchMaxAge() < minAge) {
            app.getUserPrefs().edit().setSearchMaxAge(minAge).commit();
        }
        // The text is replaced only when the range differs from the default of minAge to 99, so a
        // minor's 13-99 range keeps the layout's own text.
        if (app.getUserPrefs().getSearchMinAge() != minAge || app.getUserPrefs().getSearchMaxAge() != 99) {
            searchAgeText.setText(String.format("%1$d-%2$d",
                    app.getUserPrefs().getSearchMinAge(), app.getUserPrefs().getSearchMaxAge()));
        }
        View searchAgeLayout = view.findViewById(R.id.search_age_layout);
        searchAgeText.setOnClickListener(this);
        searchAgeLayout.setOnClickListener(this);

        avatarCheckBox = (CheckBox) view.findViewById(R.id.avatar_only);
        avatarCheckBox.setChecked(app.getUserPrefs().getSearchAvatars());
        // Saved on every change, including toggles made through onClick when avatarCheckLayout is
        // tapped.
        avatarCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                app.getUserPrefs().edit().setSearchAvatars(checked).commit();
            }
        });
        View avatarCheckLayout = view.findViewById(R.id.avatar_only_layout);
        avatarCheckLayout.setOnClickListener(this);

        return view;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Each gender branch writes the pref only when it changes, then marks exactly one of the
        // three views as selected.
        if (id == R.id.search_gender_all) {
            if (app.getUserPrefs().getSearchGender() != UserPrefs.Gender.ALL) {
                app.getUserPrefs().edit().setSearchGender(UserPrefs.Gender.ALL).commit();
                searchGenderAll.setSelected(true);
                searchGenderMale.setSelected(false);
                searchGenderFemale.setSelected(false);
            }
        } else if (id == R.id.search_gender_male) {
            if (app.getUserPrefs().getSearchGender() != UserPrefs.Gender.MALE) {
                app.getUserPrefs().edit().setSearchGender(UserPrefs.Gender.MALE).commit();
                searchGenderAll.setSelected(false);
                searchGenderMale.setSelected(true);
                searchGenderFemale.setSelected(false);
            }
        } else if (id == R.id.search_gender_female) {
            if (app.getUserPrefs().getSearchGender() != UserPrefs.Gender.FEMALE) {
                app.getUserPrefs().edit().setSearchGender(UserPrefs.Gender.FEMALE).commit();
                searchGenderAll.setSelected(false);
                searchGenderMale.setSelected(false);
                searchGenderFemale.setSelected(true);
            }
        } else if (id == R.id.search_age_layout || id == R.id.search_age_text) {
            // The picker's limits are minAge and 99; the listener's minAge parameter shadows the
            // field and holds the chosen lower end.
            AgeRangePickerDialog picker = new AgeRangePickerDialog(getActivity(),
                    new AgeRangePickerDialog.OnAgeRangeSetListener() {
                        @Override
                        public void onAgeRangeSet(AgeRangePicker view, int minAge, int maxAge) {
                            app.getUserPrefs().edit().setSearchMinAge(minAge)
                                    .setSearchMaxAge(maxAge).commit();
                            searchAgeText.setText(String.format("%1$d-%2$d", minAge, maxAge));
                        }
                    }, minAge, 99);
            // Preloads the stored range so the dialog opens on the current choice.
            picker.updateAgeRange(app.getUserPrefs().getSearchMinAge(), app.getUserPrefs().getSearchMaxAge());
            picker.show();
        } else if (id == R.id.avatar_only_layout) {
            // Flipping the checkbox fires its change listener, which saves the new value.
            avatarCheckBox.setChecked(!avatarCheckBox.isChecked());
        }
    }

    public void search(final String searchText) {
        app.getAnalytics().record(Analytics.AnalyticsEvent.SEARCH_VIEW_PEOPLE_SEARCH_PERFORMED, null);
        // Every search started from the box begins at index 0.
        search(searchText, 0);
    }

    public void search(final String searchText, int startIndex) {
        // Repeated triggers for the same entry, such as a key event and a text change, are dropped
        // here while a request is running.
        if (isSearching) {
            return;
        }
        isSearching = true;

        listView.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.VISIBLE);

        // Only this line changes settingsView's visibility, so the panel stays hidden after the
        // first search.
        settingsView.setVisibility(View.GONE);

        // The search text is tried as username, phone number and email address at once
        Phonenumber.PhoneNumber number = PhoneUtils.parsePhoneNumber(searchText, app.getUserPrefs().getAddressBookCountryCode());
        app.getTextPlusAPI().getLorlavelMember(null, Username.parse(searchText), number, EmailAddress.parse(searchText), number, new TextPlusAPI.DataCallback<LorlavelMember>() {
            @Override
            public void callback(LorlavelMember data) {
                // The flag and spinner are reset before the result is checked, so an empty lookup
                // still allows a new search.
                isSearching = false;
                progressBar.setVisibility(View.GONE);

                // A found member replaces any earlier result, so the list holds at most one entry;
                // a null result shows the search_no_users_found alert instead.
                if(data != null) {
                    members.clear();
                    members.add(data);
                    lorlavelAdapter.notifyDataSetChanged();
                } else {
                    showAlert(0, R.string.search_no_users_found);
                }
            }
        });
    }

    public static Intent getIntent(Context context) {
        // Targets whichever activity class the application object reports for people search.
        return new Intent(context, BaseApp.getBaseApplication().getPeopleSearchActivityClass());
    }
}
