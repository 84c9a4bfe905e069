/*
 * Shows a searchable country picker and reports the chosen country back to the fragment that
 * opened it. On creation it loads the country list from a string resource, parses the JSON, sorts
 * it by name and copies it into a filtered list. getAdapterData turns the filtered list into
 * header-plus-row items and rebuilds the alphabet table that the adapter uses for section lookup.
 * Each edit to the search box filters and redraws the list. Picking a row sends RESULT_OK with the
 * country's text and dial code, the close button sends RESULT_CANCELED, and both close the picker.
 */
package com.alneza.smartliving.ui.main.more;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.alneza.smartliving.commonui.activity.BaseActivity;
import com.alneza.smartliving.commonui.fragment.BaseFragment;
import com.alneza.smartliving.commonui.view.AppBar;
import com.alneza.smartliving.commonui.view.ExEditText;
import com.alneza.smartliving3.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class SelectCountryFragment extends BaseFragment {
    private SelectCountryAdapter mAdptCountryList;
    private List<Object[]> alphabet = new ArrayList<Object[]>();
    private HashMap<String, Integer> sections = new HashMap<String, Integer>();
    private List<SelectCountryAdapter.Country> allCountriesList;
    private List<SelectCountryAdapter.Country> selectedCountriesList;
    private ListView mLvCountryList;
    private ExEditText mEtSearch;

    /**
     * Sets the parent activity, the fragment that receives the result and its request code on the
     * new instance before it is shown, because the result callbacks read all three.
     */
    public static void showFragment(BaseActivity parent, int actionbarselect, BaseFragment source, int requestcode) {
        SelectCountryFragment f = new SelectCountryFragment();
        f.mParentActivity = parent;
        f.mParentFragment = source;
        f.mRequestCode = requestcode;
        BaseFragment.showFragment(parent, actionbarselect, f, false, 1);

    }

    @Override
    protected View getContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        initAppBar();

        View view = inflater.inflate(R.layout.fragment_select_country, container, false);
        mEtSearch = (ExEditText) view.findViewById(R.id.country_picker_search);
        mEtSearch.addTextChangeListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Filters again on every edit. An empty box matches every country, because any
                // string contains the empty string.
                String word = mEtSearch.getInputText();
                search(word);
            }
        });

        mLvCountryList = (ListView) view.findViewById(R.id.country_picker_listview);
        mAdptCountryList = new SelectCountryAdapter(mParentActivity);

        mAdptCountryList.setOnSelectedCountryListener(new SelectCountryAdapter.OnSelectedCountryListener() {
            @Override
            public void onSelectedCountry(SelectCountryAdapter.Country country) {
                Intent intent = new Intent();
                // selString carries the toString form (code, dial code and name), and selDial
                // carries the dial code alone.
                intent.putExtra("selString", country.toString());
                intent.putExtra("selDial", country.getDialCode());
                mParentFragment.onFragmentResult(mRequestCode, Activity.RESULT_OK, intent);
                closeFragment();
                mEtSearch.hideKeyboard();
            }
        });
        // Must run before getAdapterData, which reads the selectedCountriesList created here; the
        // return value is not needed.
        getAllCountries();
        List<SelectCountryAdapter.CountryBase> sectionedItems = getAdapterData();
        mAdptCountryList.setData(sectionedItems, alphabet);

        mLvCountryList.setAdapter(mAdptCountryList);

        AlphabetIndexer indexer = (AlphabetIndexer) view.findViewById(R.id.country_list_indexer);
        indexer.setListView(mLvCountryList);


        return view;
    }

    private void initAppBar() {

        setVisibleAppBar(true);
        setVisibleAppBarShadow(true);
        setAppBarTheme(AppBar.AppBarTheme.LIGHT);
        setAppBarType(AppBar.AppBarType.L1_BUTTON_TITLE);
        setAppBarLeftImage(AppBar.LeftImageType.CLOSE, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mParentFragment.onFragmentResult(mRequestCode, Activity.RESULT_CANCELED, null);
                closeFragment();
                mEtSearch.hideKeyboard();
            }
        });

        setAppBarTitle(getResources().getString(R.string.COMPONENT_TITLE_9_3));

    }

    /**
     * Matching ignores case using English locale rules, so results do not change with the device
     * locale. Every name must be non-null here, or toLowerCase throws.
     */
    private void search(String query) {
        selectedCountriesList.clear();
        for (SelectCountryAdapter.Country country : allCountriesList) {
            if (country.getName().toLowerCase(Locale.ENGLISH).contains(query.toLowerCase(Locale.ENGLISH))) {
                selectedCountriesList.add(country);
            }
        }
        List<SelectCountryAdapter.CountryBase> sectionedItems = getAdapterData();
        mAdptCountryList.setData(sectionedItems, alphabet);
        // This call is needed because setData only swaps the lists.
        mAdptCountryList.notifyDataSetChanged();
    }

    // Builds the list with a section header before each first letter; alphabet gets {letter, first index, last index}
    private List<SelectCountryAdapter.CountryBase> getAdapterData() {
        List<SelectCountryAdapter.Country> countries = selectedCountriesList;
        List<SelectCountryAdapter.CountryBase> sectionedItems = new ArrayList<SelectCountryAdapter.CountryBase>();
        alphabet.clear();
        sections.clear();
        int alphabetlength = 0;
        String previousAlphabet = null;

        Pattern numberPattern = Pattern.compile("[0-9]");

        for (SelectCountryAdapter.Country country : countries) {
            // Grouping uses the first character of the name, so every name must be non-empty, and
            // any digit becomes "#". Since the input stays in name order, each first character
            // forms a single run.
            String firstChar = country.getName().substring(0, 1);
            if(numberPattern.matcher(firstChar).matches()){
                firstChar = "#";
            }

            if(previousAlphabet != null && !firstChar.equals(previousAlphabet)){
                Object[] temp = new Object[3];
                temp[0] = previousAlphabet.toUpperCase(Locale.UK);
                temp[1] = alphabetlength;
                // Example with Albania, Algeria and Belgium: header A goes to 0 and the two
                // countries to 1 and 2. On Belgium the A entry closes as {A, 0, 2}, alphabetlength
                // becomes 3, header B goes to 3 and Belgium to 4, and the final step adds {B, 3,
                // 4}.
                alphabetlength = sectionedItems.size() - 1;

                temp[2] = alphabetlength;
                alphabetlength = alphabetlength + 1;

                alphabet.add(temp);

            }

            if(!firstChar.equals(previousAlphabet)){
                SelectCountryAdapter.CountryBase section = new SelectCountryAdapter.Section(firstChar);
                sectionedItems.add(section);
                // The key is the raw first character, without upper-casing, and the value is its
                // header position.
                sections.put(firstChar, alphabetlength);
            }
            sectionedItems.add(country);
            previousAlphabet = firstChar;

        }

        // Closes the last run, which the loop never closes itself. An empty list skips this step
        // and leaves alphabet empty.
        if (previousAlphabet != null) {
            Object[] temp = new Object[3];
            temp[0] = previousAlphabet.toUpperCase(Locale.UK);
            temp[1] = alphabetlength;
            temp[2] = sectionedItems.size() - 1;

            alphabet.add(temp);
        }

        return sectionedItems;


    }

    private List<SelectCountryAdapter.Country> getAllCountries() {
        // Loads only once per instance. Later calls return null, and so does a failed load.
        if (allCountriesList == null) {
            try {
                allCountriesList  = new ArrayList<SelectCountryAdapter.Country>();
                String json = readFileAsString(getActivity());
                JSONArray ja = new JSONArray(json);

                for (int i = 0; i < ja.length(); i++) {
                    JSONObject jo = (JSONObject) ja.getJSONObject(i);
                    SelectCountryAdapter.Country c = new SelectCountryAdapter.Country();

                    Object codeObj = jo.get("code");
                    Object dialCodeObj = jo.get("dial_code");
                    Object nameObj = jo.get("name");

                    // A value that is not a JSON string, such as a number or JSON null, becomes a
                    // null field. A missing key throws JSONException, which the catch below
                    // prints.
                    c.setCode(codeObj instanceof String ? (String)codeObj : null);
                    c.setDialCode(dialCodeObj instanceof String ? (String)dialCodeObj : null);
                    c.setName(nameObj instanceof String ? (String)nameObj : null);


                    allCountriesList.add(c);
                }
                Collections.sort(allCountriesList, new Comparator<SelectCountryAdapter.Country>() {
                    @Override
                    public int compare(SelectCountryAdapter.Country o1, SelectCountryAdapter.Country o2) {
                        // String.compareTo orders by UTF-16 code unit, so the sort is
                        // case-sensitive and upper-case letters come before lower-case ones.
                        return o1.getName().compareTo(o2.getName());
                    }
                });
                // The filtered list starts as a full copy, so clearing it in search never empties
                // allCountriesList.
                selectedCountriesList = new ArrayList<SelectCountryAdapter.Country>();
                selectedCountriesList.addAll(allCountriesList);
                return allCountriesList;
            } catch(Exception e) {
                e.printStackTrace();
                return null;
            }
        }
        return null;
    }


    // The country list is stored as a Base64-encoded JSON string resource
    private static String readFileAsString(Context context)
            throws IOException {
        // Base64.decode throws IllegalArgumentException on malformed input. The declared
        // IOException covers the UnsupportedEncodingException that decoding the bytes by charset
        // name can raise.
        byte[] buffer = Base64.decode(context.getResources().getString(R.string.countries), Base64.DEFAULT);

        return new String(buffer, "UTF-8");
    }
}
