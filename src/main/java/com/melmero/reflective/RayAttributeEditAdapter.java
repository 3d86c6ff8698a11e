/*
 * Builds the edit screen for a Ray as one RecyclerView list: a header row for description, remark
 * and business category/type, one row per RayAttribute picked by its type code (text, phone,
 * email, web, address, hours), and a footer with an add-more button and two switches. Each row
 * holder writes edits straight into the shared RayAttribute objects or the Ray, packing compound
 * values into delimited strings, and unpacks them again when bound. Binding detaches a holder's
 * listeners, fills the widgets, then reattaches them, so filling a row is never taken as a user
 * edit. Actions that need the host go out through OnItemClickListener, and validate() checks
 * values against the rows currently on screen.
 */
package com.melmero.reflective;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.libraries.places.api.net.PlacesClient;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * View type codes come straight from RayAttribute.type: 100 and 101 are the header and footer, 0
 * to 5 are attribute rows, and validate() branches on the same codes.
 */
public class RayAttributeEditAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Passed to every address row's city autocomplete adapter.
     */
    private PlacesClient mPlacesClient;
    /**
     * Edited in place by the header and footer holders; no copy is kept.
     */
    private Ray mRay;
    /**
     * Row source for the whole list, header and footer included; holders overwrite each item's
     * value as the user types.
     */
    private List<RayAttribute> mList;
    private OnItemClickListener mListener;
    /**
     * Category choices with a placeholder of id 0 at index 0, so spinner position 0 means no
     * category chosen.
     */
    private ArrayList<BusinessCategory> mBusinessCategoryList;
    /**
     * Full, unfiltered type list; used to find a type's category and to refill
     * mCurrentBusinessTypeList.
     */
    private ArrayList<BusinessType> mBusinessTypeList;
    /**
     * Types of the selected category plus a placeholder at index 0; this same list object backs
     * mBusinessTypeAdapter, so it is cleared and refilled rather than replaced.
     */
    private ArrayList<BusinessType> mCurrentBusinessTypeList = new ArrayList<>();
    private BusinessCategoryAdapter mBusinessCategoryAdapter;
    private BusinessTypeAdapter mBusinessTypeAdapter;
    private PhonePrefixAdapter mPhonePrefixAdapter;

public RayAttributeEditAdapter(Context context, PlacesClient placesClient, Ray ray,
                               BusinessCategory[] businessCategories, BusinessType[] businessTypes,
                               ArrayList<RayAttribute> list, OnItemClickListener listener) {
    mPlacesClient = placesClient;
    mRay = ray;
    mList = list;
    mListener = listener;

    // Copies the array into a growable list so the placeholder can be inserted at the front.
    mBusinessCategoryList = new ArrayList<>(Arrays.asList(businessCategories));
    mBusinessCategoryList.add(0, new BusinessCategory(0, App.getAppContext().getString(R.string.text_select_business_category)));
    mBusinessCategoryAdapter = new BusinessCategoryAdapter(context, mBusinessCategoryList);
    mBusinessCategoryAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

    mBusinessTypeList = new ArrayList<>(Arrays.asList(businessTypes));
    // Starts empty; the category spinner's selection listener fills it on its first callback.
    mBusinessTypeAdapter = new BusinessTypeAdapter(context, mCurrentBusinessTypeList);
    // One shared prefix adapter is set on every phone row's spinner.
    mPhonePrefixAdapter = PhonePrefixAdapter.getInstance(context);
}

/**
 * Walks every item and stops at the first failing rule, showing a toast and returning false;
 * returns true only when no rule fails. Some checks read widgets, so they run only for rows whose
 * holder is attached to the RecyclerView.
 */
public boolean validate(RecyclerView recyclerView) {
    for (RayAttribute item : mList) {
        if (item.type == 1) {
            // An empty phone value means updateItemValue found the prefix, code or number missing,
            // so the widgets are checked to tell which.
            if (TextUtils.isEmpty(item.value)) {
                // findViewHolderForItemId yields null for rows not currently laid out; such rows
                // skip this check.
                PhoneViewHolder holder = (PhoneViewHolder) recyclerView.findViewHolderForItemId(item.getItemId());
                if (holder != null) {
                    // Number typed but spinner left on position 0 means no prefix was chosen.
                    if ((holder.phonePrefix.getSelectedItemPosition() == 0) && !TextUtils.isEmpty(holder.value.getText().toString().trim())) {
                        Utils.showToast(App.getAppContext().getString(R.string.error_not_selected_phone_prefix));
                        return false;
                    }
                }
            }
        } else if (item.type == 2) {
            // Email and web values are checked only against the platform patterns; no holder is
            // needed since the item holds the whole value.
            if (!Patterns.EMAIL_ADDRESS.matcher(item.value).matches()) {
                Utils.showToast(App.getAppContext().getString(R.string.error_invalid_email));
                return false;
            }
        } else if (item.type == 3) {
            if (!Patterns.WEB_URL.matcher(item.value).matches()) {
                Utils.showToast(App.getAppContext().getString(R.string.error_invalid_url));
                return false;
            }
        } else if (item.type == 4) {
            // Address rules need the holder because the chosen city's place id is kept only in
            // holder fields, not parsed back from the item here.
            AddressViewHolder holder = (AddressViewHolder) recyclerView.findViewHolderForItemId(item.getItemId());
            if (holder != null) {
                // City text present but no place id means the text was typed or edited without
                // picking a suggestion, since the city watcher clears the id on any other change.
                if (!TextUtils.isEmpty(holder.cityCountry.getText().toString().trim()) && TextUtils.isEmpty(holder.city_place_id)) {
                    Utils.showToast(App.getAppContext().getString(R.string.error_not_selected_city_country));
                    return false;
                }
                // A suite or apartment entry without a street is rejected.
                if (!TextUtils.isEmpty(holder.suite.getText().toString().trim()) && TextUtils.isEmpty(holder.address.getText().toString().trim())) {
                    Utils.showToast(App.getAppContext().getString(R.string.error_street_name_number_required));
                    return false;
                }
                // A street needs a city picked from suggestions.
                if (!TextUtils.isEmpty(holder.address.getText().toString().trim()) && TextUtils.isEmpty(holder.city_place_id)) {
                    Utils.showToast(App.getAppContext().getString(R.string.error_city_country_required));
                    return false;
                }
            }
        }
    }
    return true;
}

@Override
public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
    // Picks the layout and holder for each code; text, email and web share BaseViewHolder and
    // differ only in layout.
    switch (viewType) {
        case 100: // header
            return new HeaderViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.ray_attribute_edit_header_list_item, parent, false));
        case 101: // footer
            return new FooterViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.ray_attribute_edit_footer_list_item, parent, false));
        case 0: // text
            return new BaseViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.ray_attribute_edit_text_list_item, parent, false));
        case 1: // phone
            return new PhoneViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.ray_attribute_edit_phone_list_item, parent, false));
        case 2: // email
            return new BaseViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.ray_attribute_edit_email_list_item, parent, false));
        case 3: // web
            return new BaseViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.ray_attribute_edit_web_list_item, parent, false));
        case 4: // address
            return new AddressViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.ray_attribute_edit_address_list_item, parent, false));
        case 5: // hours
            return new HoursViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.ray_attribute_edit_hours_list_item, parent, false));
        default:
            break;
    }
    return null;
}

@Override
public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
    // Header and footer rows are items too, so position maps straight into mList.
    RayAttribute item = mList.get(position);
    if (holder instanceof BaseViewHolder) {
        BaseViewHolder baseViewHolder = ((BaseViewHolder) holder);
        baseViewHolder.item = item;
        // Watchers come off first so that updateUI setting text or spinner selection does not fire
        // updateItemValue and overwrite the item being shown.
        baseViewHolder.removeWatcher();
        try {
            baseViewHolder.updateUI();
        } finally {
            // In finally so the row keeps reacting to edits even if updateUI throws.
            baseViewHolder.addWatcher();
        }
    } else if (holder instanceof HeaderViewHolder) {
        HeaderViewHolder headerViewHolder = (HeaderViewHolder) holder;
        // Detaches the text watchers and the business-type listener while values are pushed in, so
        // mRay is not rewritten from its own data.
        headerViewHolder.removeWatcher();
        try {
            headerViewHolder.editDescription.setText(mRay.description);
            headerViewHolder.editRemark.setText(mRay.remark);
            // The Ray stores only a business type; its category is found by looking that type up
            // in the full list, and stays 0 if not found.
            int businessCategoryId = 0;
            if (mRay.business_type_id != 0) {
                for (BusinessType businessType : mBusinessTypeList) {
                    if (businessType.id == mRay.business_type_id) {
                        businessCategoryId = businessType.category_id;
                        break;
                    }
                }
            }
            // Falls back to 0, the placeholder, when the category id is unknown.
            int selection = 0;
            if (businessCategoryId != 0) {
                for (int i = 0; i < mBusinessCategoryList.size(); i++) {
                    if (mBusinessCategoryList.get(i).id == businessCategoryId) {
                        selection = i;
                        break;
                    }
                }
            }
            // The category spinner's listener stays attached during bind, so a changed position
            // here rebuilds mCurrentBusinessTypeList.
            headerViewHolder.businessCategory.setSelection(selection);
            selection = 0;
            if (mRay.business_type_id != 0) {
                // Searches the filtered list as it is at this moment; a miss leaves the
                // placeholder selected.
                for (int i = 0; i < mCurrentBusinessTypeList.size(); i++) {
                    if (mCurrentBusinessTypeList.get(i).id == mRay.business_type_id) {
                        selection = i;
                        break;
                    }
                }
            }
            headerViewHolder.businessType.setSelection(selection);
        } finally {
            headerViewHolder.addWatcher();
        }
        // Clear buttons show only when there is text, matching what the text watchers do on later
        // edits.
        headerViewHolder.btnClearDescription.setVisibility(TextUtils.isEmpty(mRay.description) ? View.GONE : View.VISIBLE);
        headerViewHolder.btnClearRemark.setVisibility(TextUtils.isEmpty(mRay.remark) ? View.GONE : View.VISIBLE);
        // A Ray with no id is treated as new; category and type can only be chosen then and are
        // hidden when editing an existing Ray.
        final boolean add = TextUtils.isEmpty(mRay.id);
        headerViewHolder.businessCategory.setVisibility(add ? View.VISIBLE : View.GONE);
        headerViewHolder.businessType.setVisibility(add ? View.VISIBLE : View.GONE);
    } else if (holder instanceof FooterViewHolder) {
        FooterViewHolder footerViewHolder = (FooterViewHolder) holder;
        // setChecked does not fire the footer's click listeners, so no detach step is needed here.
        footerViewHolder.chatEnabled.setChecked(mRay.chat_enabled);
        footerViewHolder.canComment.setChecked(!mRay.no_comment);
    }
}

@Override
public int getItemViewType(int position) {
    // The stored type code doubles as the view type, so onCreateViewHolder's cases must cover
    // every code present in mList.
    return mList.get(position).type;
}

@Override
public int getItemCount() {
    return mList.size();
}

@Override
public long getItemId(int position) {
    // Ids come from the items; validate() relies on them to find holders by id.
    return mList.get(position).getItemId();
}

/**
 * Holder for single-field rows, and base of phone, address and hours rows which override how the
 * value is shown and built.
 */
public class BaseViewHolder extends RecyclerView.ViewHolder {
    public EditText value;
    public ImageButton clear;
    public RayAttribute item;
    /**
     * Private to this class; subclasses that declare a field of the same name get a separate
     * watcher.
     */
    private TextWatcher mTextWatcher;

    public BaseViewHolder(View view) {
        super(view);
        value = (EditText) view.findViewById(R.id.value);
        clear = (ImageButton) view.findViewById(R.id.clear);

        // Copies the field into item.value on every text change, so the item is always current
        // without a save step.
        mTextWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                updateItemValue();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        };
        // Guarded because a subclass layout may not contain a view with this id.
        if (value != null) {
            value.addTextChangedListener(mTextWatcher);
        }
        clear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ignored when no listener was given or no item has been bound yet.
                if (mListener != null) {
                    if (item != null) {
                        mListener.onClearClick(item);
                    }
                }
            }
        });
    }

    protected void updateUI() {
        // Both guards matter: the view may be absent and item is null until the first bind.
        if ((value != null) && (item != null)) {
            value.setText(item.value);
        }
    }

    protected void updateItemValue() {
        if ((value != null) && (item != null)) {
            // Stored trimmed, so leading or trailing spaces never reach the item.
            item.value = value.getText().toString().trim();
        }
    }

    public void addWatcher() {
        if (value != null) {
            value.addTextChangedListener(mTextWatcher);
        }
    }

    public void removeWatcher() {
        if (value != null) {
            value.removeTextChangedListener(mTextWatcher);
        }
    }
}

/**
 * Phone row: a prefix spinner plus the number field, stored together as "code prefix number" in
 * one string.
 */
public class PhoneViewHolder extends BaseViewHolder {
    public Spinner phonePrefix;
    private AdapterView.OnItemSelectedListener mItemSelectedListener;

    public PhoneViewHolder(View view) {
        super(view);
        phonePrefix = (Spinner) view.findViewById(R.id.phone_prefix);
        // All phone rows share the single PhonePrefixAdapter instance.
        phonePrefix.setAdapter(mPhonePrefixAdapter);
        mItemSelectedListener = new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // A prefix change rebuilds the stored value just as a number edit does.
                updateItemValue();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        };
        phonePrefix.setOnItemSelectedListener(mItemSelectedListener);
    }

    @Override
    protected void updateUI() {
        // Splits at the first space for the code, then at the next space for the number. For "C P
        // 555 0100" this gives code "C" and number "555 0100"; the middle token is skipped because
        // the spinner is chosen by code. After the swap below, prefix holds the code and phone the
        // number.
        if (item != null) {
            String code = "";
            String prefix = "";
            String phone = "";
            if (!TextUtils.isEmpty(item.value)) {
                int index = item.value.indexOf(" ");
                if (index != -1) {
                    String temp = item.value.substring(index + 1).trim();
                    code = item.value.substring(0, index);
                    index = temp.indexOf(" ");
                    if (index != -1) {
                        prefix = temp.substring(index + 1).trim();
                    }
                    phone = prefix;
                    prefix = code;
                }
            }
            // No stored code, as in a new empty phone item, falls back to the current user's
            // country code.
            if (TextUtils.isEmpty(prefix)) {
                User user = Utils.getUser();
                prefix = user.phone_country_code;
            }
            Utils.setPhonePrefixSpinner(phonePrefix, prefix);
            // value is set directly; removeWatcher in bind keeps this from writing back.
            value.setText(phone);
        }
    }

    @Override
    protected void updateItemValue() {
        if (item != null) {
            String phone = "";
            // The selected PhonePrefix supplies both the code and prefix parts.
            PhonePrefix phonePrefix = (PhonePrefix) this.phonePrefix.getSelectedItem();
            String value = this.value.getText().toString().trim();
            // All three parts must be non-empty, otherwise the item is set to "", which validate()
            // reads as incomplete. Code "C", prefix "P" and number "5550100" give "C P 5550100".
            if (!TextUtils.isEmpty(phonePrefix.code) && !TextUtils.isEmpty(phonePrefix.prefix) && !TextUtils.isEmpty(value)) {
                phone = phonePrefix.code + " " + phonePrefix.prefix + " " + value;
            }
            item.value = phone;
        }
    }

    /**
     * Extends the base watcher handling to the spinner, which takes a selection listener instead
     * of a text watcher.
     */
    @Override
    public void addWatcher() {
        super.addWatcher();
        phonePrefix.setOnItemSelectedListener(mItemSelectedListener);
    }

    @Override
    public void removeWatcher() {
        super.removeWatcher();
        // Setting null is how the spinner listener is detached while updateUI moves the selection.
        phonePrefix.setOnItemSelectedListener(null);
    }
}

/**
 * Address row: street, suite, ZIP and a city chosen from Places autocomplete, stored as one
 * "~"-joined string of six parts.
 */
public class AddressViewHolder extends BaseViewHolder {
    public EditText address;
    public EditText suite;
    public AutoCompleteTextView cityCountry;
    public EditText zipCode;
    private CityAutocompleteAdapter mCityAutocompleteAdapter;
    /**
     * Separate from BaseViewHolder's private watcher; watches the street, suite and ZIP fields.
     */
    private TextWatcher mTextWatcher;
    private TextWatcher mCityCountryTextWatcher;
    /**
     * Text of the last picked city; the city watcher compares against it to tell a real pick from
     * free typing.
     */
    public String city_country;
    /**
     * Non-empty only while the city text still equals a picked suggestion; validate() depends on
     * this.
     */
    public String city_place_id;
    public String country_code;

    public AddressViewHolder(View view) {
        super(view);

        address = (EditText) view.findViewById(R.id.address);
        suite = (EditText) view.findViewById(R.id.suite);
        cityCountry = (AutoCompleteTextView) view.findViewById(R.id.city_country);
        zipCode = (EditText) view.findViewById(R.id.zip_code);

        mCityAutocompleteAdapter = new CityAutocompleteAdapter(view.getContext(), mPlacesClient);
        cityCountry.setAdapter(mCityAutocompleteAdapter);
        cityCountry.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                performAutoCompleteClick(position);
            }
        });
        // On the keyboard's Done action, an open suggestion list with entries picks its first
        // entry. Done is consumed either way, and any other action is left to the default
        // handling.
        cityCountry.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    if (cityCountry.isPopupShowing() && (mCityAutocompleteAdapter.getCount() > 0)) {
                        cityCountry.dismissDropDown();
                        performAutoCompleteClick(0);
                    }
                    return true;
                }
                return false;
            }
        });

        mTextWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                updateItemValue();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        };
        mCityCountryTextWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Any text other than the last picked city drops the place id and country code, so
                // a city must be reselected after editing the text.
                if (!TextUtils.equals(s, city_country)) {
                    city_country = "";
                    city_place_id = "";
                    country_code = "";

                    updateItemValue();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        };
        // Attaches the address watchers right away; later binds detach and reattach them around
        // updateUI.
        addWatcher();
    }

    private void performAutoCompleteClick(int position) {
        // position indexes the adapter's current suggestions.
        City city = mCityAutocompleteAdapter.getItem(position);
        // setText runs first and fires the city watcher, which clears the fields because the text
        // differs from the old city; the fields are then filled, so this order must be kept.
        cityCountry.setText(city.toString());
        city_country = city.toString();
        city_place_id = city.place_id;
        country_code = city.country_code;
        // Rebuilds the stored string now that the place id is known.
        updateItemValue();
        Utils.hideKeyboard(cityCountry);
    }

    /**
     * Missing parts read as "", so a value with fewer than six parts still loads.
     */
    private String getPart(String[] arr, int index) {
        return ((index >= 0) && (index < arr.length)) ? arr[index] : "";
    }

    @Override
    protected void updateUI() {
        if (item != null) {
            // An empty address starts from the user's own city, place id and country code;
            // item.value stays empty until an edit triggers updateItemValue.
            if (TextUtils.isEmpty(item.value)) {
                User user = Utils.getUser();
                city_country = user.city_country;
                city_place_id = Utils.checkNull(user.city_place_id);
                country_code = Utils.checkNull(user.country_code);
            } else {
                // Parts are read positionally, e.g. "1 Main St~Apt 2~12345~Springfield~pid~cc"
                // gives street, suite, ZIP, city text, place id and country code in that order.
                String[] temp = TextUtils.split(item.value.trim(), "~");
                address.setText(getPart(temp, 0));
                suite.setText(getPart(temp, 1));
                zipCode.setText(getPart(temp, 2));
                city_country = getPart(temp, 3);
                city_place_id = getPart(temp, 4);
                country_code = getPart(temp, 5);
            }
            // Runs with watchers detached, so the fields just set are not cleared by the city
            // watcher.
            cityCountry.setText(city_country);
        }
    }

    private void addPart(ArrayList<String> list, String part) {
        // Null becomes "" and any "~" is removed, so no part can add an extra delimiter and shift
        // the later parts.
        list.add(Utils.checkNull(part).trim().replace("~", ""));
    }

    @Override
    protected void updateItemValue() {
        if (item != null) {
            ArrayList<String> list = new ArrayList<String>();
            addPart(list, address.getText().toString());
            addPart(list, suite.getText().toString());
            addPart(list, zipCode.getText().toString());
            addPart(list, city_country);
            addPart(list, city_place_id);
            addPart(list, country_code);
            // If all six parts are empty the value is "" rather than "~~~~~", so an untouched
            // address stays empty.
            boolean empty = true;
            for (String value : list) {
                if (!TextUtils.isEmpty(value)) {
                    empty = false;
                    break;
                }
            }
            item.value = empty ? "" : TextUtils.join("~", list);
        }
    }

    /**
     * Replaces the base method without calling it; these four listeners are the ones bind toggles.
     */
    @Override
    public void addWatcher() {
        address.addTextChangedListener(mTextWatcher);
        suite.addTextChangedListener(mTextWatcher);
        cityCountry.addTextChangedListener(mCityCountryTextWatcher);
        zipCode.addTextChangedListener(mTextWatcher);
    }

    @Override
    public void removeWatcher() {
        address.removeTextChangedListener(mTextWatcher);
        suite.removeTextChangedListener(mTextWatcher);
        cityCountry.removeTextChangedListener(mCityCountryTextWatcher);
        zipCode.removeTextChangedListener(mTextWatcher);
    }
}

/**
 * State and views for one day in the hours row: an on/off checkbox, the working interval and up to
 * two breaks, packed into one "~" string.
 */
public class Weekday {
    /**
     * Uses Calendar day constants, 1 for Sunday through 7 for Saturday.
     */
    public int day;
    public CheckBox check;
    public View timeLayout;
    public TextView timeBegin;
    public TextView timeEnd;
    public ImageButton btnAddBreak;
    public RecyclerView breakList;
    private RayAttributeEditHoursBreakAdapter breakAdapter;
    private TimeInterval interval = new TimeInterval();
    /**
     * Backs breakAdapter directly; add, remove and setValue change this list and then notify the
     * adapter.
     */
    private ArrayList<TimeInterval> breaks = new ArrayList<>();

    /**
     * Builds "flag~interval~breaks", with breaks joined by "^". A checked day with one break gives
     * flag~interval~break, and with no breaks the last part is "".
     */
    public String getValue() {
        ArrayList<String> temp1 = new ArrayList<>();
        temp1.add(Utils.boolToStr(check.isChecked()));
        temp1.add(interval.getValue());
        // Sorts a copy by begin time, so the stored order is chronological while the on-screen
        // list keeps its own order.
        ArrayList<TimeInterval> temp2 = new ArrayList<>(breaks);
        Collections.sort(temp2, new Comparator<TimeInterval>() {
            @Override
            public int compare(TimeInterval lhs, TimeInterval rhs) {
                return lhs.getTimeBegin() - rhs.getTimeBegin();
            }
        });
        ArrayList<String> temp3 = new ArrayList<String>();
        for (TimeInterval item : temp2) {
            temp3.add(item.getValue());
        }
        temp1.add(TextUtils.join("^", temp3));
        return TextUtils.join("~", temp1);
    }

    /**
     * Times and breaks are hidden for days that are switched off.
     */
    public void updateTimeLayout() {
        timeLayout.setVisibility(check.isChecked() ? View.VISIBLE : View.GONE);
    }

    private String getPart(String[] arr, int index) {
        return ((index >= 0) && (index < arr.length)) ? arr[index] : "";
    }

    /**
     * An empty entry returns at once and leaves the day's current state unchanged.
     */
    public void setValue(String value) {
        if (TextUtils.isEmpty(value)) {
            return;
        }
        String[] temp = TextUtils.split(value, "~");
        // Any non-zero number in the first part means the day is on.
        check.setChecked(Utils.stringToInt(getPart(temp, 0)) != 0);
        updateTimeLayout();
        interval.setValue(getPart(temp, 1));
        breaks.clear();
        // TextUtils.split takes a regular expression, so "^" is escaped; an empty breaks part
        // gives an empty array and so no breaks.
        String[] temp2 = TextUtils.split(getPart(temp, 2), "\\^");
        for (String item : temp2) {
            TimeInterval temp3 = new TimeInterval();
            temp3.setValue(item);
            breaks.add(temp3);
        }
        breakAdapter.notifyDataSetChanged();
    }
}

/**
 * Opening-hours row: seven Weekday sections stored as seven comma-joined day strings, ordered
 * Sunday first regardless of display order. It has no text watchers; every change is written by
 * the click handlers and update().
 */
public class HoursViewHolder extends BaseViewHolder {
    public Weekday[] weekdays = new Weekday[7];
    /**
     * Display slots in layout order; which day fills each slot depends on the locale's first day
     * of the week.
     */
    private final int[] layoutIds = new int[] {
        R.id.weekday_1,
        R.id.weekday_2,
        R.id.weekday_3,
        R.id.weekday_4,
        R.id.weekday_5,
        R.id.weekday_6,
        R.id.weekday_7 };

    public HoursViewHolder(final View view) {
        super(view);

        Calendar calendar = Calendar.getInstance();
        // Calendar uses 1 for Sunday through 7 for Saturday.
        int first = calendar.getFirstDayOfWeek();
        // The weekday names array is indexed by those same Calendar constants, so day values index
        // it directly.
        String weekdayNames[] = DateFormatSymbols.getInstance().getWeekdays();

        for (int i = 0; i < weekdays.length; i++) {
            final View weekdayView = view.findViewById(layoutIds[i]);

            final Weekday weekday = new Weekday();
            // Rotates from the first day of the week and wraps past 7: with Monday (2) first, slot
            // 0 gets (2+0-1)%7+1 = 2 and slot 6 gets (2+6-1)%7+1 = 1, Sunday. Seven slots cover
            // each day once.
            weekday.day = (first + i - 1) % 7 + 1;
            weekday.check = (CheckBox) weekdayView.findViewById(R.id.check);
            weekday.timeLayout = (View) weekdayView.findViewById(R.id.time_layout);
            weekday.timeBegin = (TextView) weekdayView.findViewById(R.id.time_begin);
            weekday.timeEnd = (TextView) weekdayView.findViewById(R.id.time_end);
            weekday.btnAddBreak = (ImageButton) weekdayView.findViewById(R.id.add_break);
            weekday.breakList = (RecyclerView) weekdayView.findViewById(R.id.break_list);
            weekday.check.setText(weekdayNames[weekday.day]);
            // Weekend day labels are shown in red.
            if (Utils.isWeekend(weekday.day)) {
                weekday.check.setTextColor(ContextCompat.getColor(App.getAppContext(), R.color.red));
            }
            weekday.check.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Showing or hiding the times and saving happen on each checkbox click.
                    weekday.updateTimeLayout();
                    updateItemValue();
                }
            });
            weekday.btnAddBreak.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // At most two breaks per day; a third is refused with a toast.
                    if (weekday.breaks.size() >= 2) {
                        Utils.showToast(App.getAppContext().getString(R.string.text_max_hours_breaks, 2));
                        return;
                    }
                    TimeInterval interval = new TimeInterval();
                    // A new break starts at 13:00 to 14:00 and is not checked against the day's
                    // hours until one of its times is edited through update().
                    interval.setTimeBegin(13, 0);
                    interval.setTimeEnd(14, 0);
                    weekday.breaks.add(interval);
                    weekday.breakAdapter.notifyDataSetChanged();
                    updateItemValue();
                }
            });
            // Shared by both time labels; the clicked view's id tells the host whether the begin
            // or the end time is being picked.
            View.OnClickListener listener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mListener != null) {
                        if (item != null) {
                            mListener.onTimeClick(item, weekday.day, weekday.interval, false, v.getId() == R.id.time_begin);
                        }
                    }
                }
            };
            weekday.timeBegin.setOnClickListener(listener);
            weekday.timeEnd.setOnClickListener(listener);
            // Keeps the labels in step with the interval whenever its begin or end is set,
            // including from setValue and update().
            weekday.interval.setOnChangeListener(new TimeInterval.OnChangeListener() {
                @Override
                public void onTimeBeginChange() {
                    weekday.timeBegin.setText(Utils.timeToString(weekday.interval.hourBegin, weekday.interval.minuteBegin));
                }

                @Override
                public void onTimeEndChange() {
                    weekday.timeEnd.setText(Utils.timeToString(weekday.interval.hourEnd, weekday.interval.minuteEnd));
                }
            });
            weekday.breakList.setLayoutManager(new LinearLayoutManager(view.getContext(), RecyclerView.VERTICAL, false));
            // Break rows report time clicks with isBreak true so the host can tell them from the
            // working interval.
            weekday.breakAdapter = new RayAttributeEditHoursBreakAdapter(weekday.breaks, new RayAttributeEditHoursBreakAdapter.OnItemClickListener() {
                @Override
                public void onTimeClick(TimeInterval interval, boolean begin) {
                    if (mListener != null) {
                        if (item != null) {
                            mListener.onTimeClick(item, weekday.day, interval, true, begin);
                        }
                    }
                }

                @Override
                public void onRemoveClick(TimeInterval interval) {
                    // Removing a break updates both the list and the stored value.
                    weekday.breaks.remove(interval);
                    weekday.breakAdapter.notifyDataSetChanged();
                    updateItemValue();
                }
            });
            weekday.breakAdapter.setHasStableIds(true);
            weekday.breakList.setAdapter(weekday.breakAdapter);

            weekdays[i] = weekday;
        }
    }

    @Override
    protected void updateUI() {
        if (item != null) {
            // An empty value gets defaults: weekdays on, weekend off, 9:00 to 18:00, with the item
            // rebuilt after each day so it holds all seven days once the loop ends.
            if (TextUtils.isEmpty(item.value)) {
                for (Weekday weekday : weekdays) {
                    weekday.check.setChecked(!Utils.isWeekend(weekday.day));
                    weekday.updateTimeLayout();
                    weekday.interval.setTimeBegin(9, 0);
                    weekday.interval.setTimeEnd(18, 0);
                    updateItemValue();
                }
            } else {
                // Each comma entry is looked up by Calendar day minus one, so entry 0 is Sunday
                // whatever the display order.
                String[] temp = TextUtils.split(item.value.trim(), ",");
                for (Weekday weekday : weekdays) {
                    int index = weekday.day - 1;
                    if ((index >= 0) && (index < temp.length)) {
                        weekday.setValue(temp[index]);
                    }
                }
            }
        }
    }

    @Override
    protected void updateItemValue() {
        if (item != null) {
            // Seven slots filled by day minus one; because the days cover 1 to 7 once, every slot
            // gets a value before joining.
            String[] temp = new String[7];
            for (Weekday weekday : weekdays) {
                int index = weekday.day - 1;
                if ((index >= 0) && (index < temp.length)) {
                    temp[index] = weekday.getValue();
                }
            }
            item.value = TextUtils.join(",", temp);
        }
    }

    /**
     * Applies a time picked by the host to a working interval or break. The new time replaces one
     * end; the candidate interval must still run forward, and a break must also sit inside the
     * day's hours and clear the other breaks. On any failure a toast is shown and nothing changes.
     */
    public void update(int day, TimeInterval interval, boolean isBreak, boolean isBegin, int hour, int minute) {
        // Only the edited end takes the new time; the other end keeps its stored value.
        int timeBegin = isBegin ? TimeInterval.getTime(hour, minute) : interval.getTimeBegin();
        int timeEnd = isBegin ? interval.getTimeEnd() : TimeInterval.getTime(hour, minute);
        // Equal or reversed times are rejected: with begin 9:00, a new end of 8:30 or 9:00 fails.
        if (timeBegin >= timeEnd) {
            Utils.showToast(App.getAppContext().getString(isBreak ? R.string.error_invalid_hours_break : R.string.error_invalid_hours));
            return;
        }
        if (isBreak) {
            Weekday weekday = null;
            for (Weekday temp : weekdays) {
                if (temp.day == day) {
                    weekday = temp;
                    break;
                }
            }
            if (weekday != null) {
                // a break must lie inside the working hours and not overlap other breaks
                if ((timeBegin <= weekday.interval.getTimeBegin()) || (timeEnd >= weekday.interval.getTimeEnd())) {
                    Utils.showToast(App.getAppContext().getString(R.string.error_invalid_hours_break));
                    return;
                }
                for (TimeInterval item : weekday.breaks) {
                    // The break being edited is skipped by id so it is not compared with itself.
                    if (!TextUtils.equals(item.id, interval.id)) {
                        // Touching counts as overlap: moving one break to 14:00 to 15:00 while
                        // another runs 13:00 to 14:00 fails because 14:00 <= 14:00 and 15:00 >=
                        // 13:00.
                        if ((timeBegin <= item.getTimeEnd()) && (timeEnd >= item.getTimeBegin())) {
                            Utils.showToast(App.getAppContext().getString(R.string.error_invalid_hours_break));
                            return;
                        }
                    }
                }
            }
        }
        // Only after all checks pass is the interval changed, which also refreshes its label
        // through the change listener.
        if (isBegin) {
            interval.setTimeBegin(hour, minute);
        } else {
            interval.setTimeEnd(hour, minute);
        }
        updateItemValue();
    }

    /**
     * Empty because the row has no text watchers; its handlers write the value on each click, and
     * updateUI runs unguarded.
     */
    @Override
    public void addWatcher() {
    }

    @Override
    public void removeWatcher() {
    }
}

/**
 * Header row: description and remark fields with clear buttons, plus the business category and
 * type spinners shown only for a new Ray.
 */
public class HeaderViewHolder extends RecyclerView.ViewHolder {
    public CustomEditText editDescription;
    public ImageButton btnClearDescription;
    public CustomEditText editRemark;
    public ImageButton btnClearRemark;
    public Spinner businessCategory;
    /**
     * Starts at -1 so the first category selection callback, even for position 0, always builds
     * the type list.
     */
    private int mBusinessCategoryPosition = -1;
    public Spinner businessType;
    private TextWatcher mDescriptionTextWatcher;
    private TextWatcher mRemarkTextWatcher;
    private AdapterView.OnItemSelectedListener mBusinessTypeItemSelectedListener;

    public HeaderViewHolder(View view) {
        super(view);

        editDescription = (CustomEditText) view.findViewById(R.id.edit_description);
        btnClearDescription = (ImageButton) view.findViewById(R.id.clear_description_button);
        editRemark = (CustomEditText) view.findViewById(R.id.edit_remark);
        btnClearRemark = (ImageButton) view.findViewById(R.id.clear_remark_button);
        businessCategory = (Spinner) view.findViewById(R.id.business_category);
        businessType = (Spinner) view.findViewById(R.id.business_type);

        editDescription.setTypes(0);
        editRemark.setTypes(0);

        // Writes the field's full text into mRay on each change and shows the clear button only
        // when text is present.
        mDescriptionTextWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                btnClearDescription.setVisibility(s.toString().isEmpty() ? View.GONE : View.VISIBLE);
                mRay.description = editDescription.getFullText().toString();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        };
        mRemarkTextWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                btnClearRemark.setVisibility(s.toString().isEmpty() ? View.GONE : View.VISIBLE);
                mRay.remark = editRemark.getFullText().toString();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        };
        btnClearDescription.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Setting "" fires the description watcher, which clears mRay.description and
                // hides this button.
                editDescription.setText("");
            }
        });
        btnClearRemark.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editRemark.setText("");
            }
        });
        businessCategory.setAdapter(mBusinessCategoryAdapter);
        businessCategory.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Only a change of category refills the types, so repeated callbacks for the same
                // position keep the current type choice.
                if (mBusinessCategoryPosition != position) {
                    mBusinessCategoryPosition = position;
                    mCurrentBusinessTypeList.clear();
                    // Position 0 is the category placeholder, so it gets no real types, only the
                    // type placeholder.
                    if (position > 0) {
                        BusinessCategory category = mBusinessCategoryList.get(position);
                        for (BusinessType type : mBusinessTypeList) {
                            if (type.category_id == category.id) {
                                mCurrentBusinessTypeList.add(type);
                            }
                        }
                    }
                    // The type placeholder carries id 0, so choosing it sets the Ray's business
                    // type to 0.
                    mCurrentBusinessTypeList.add(0, new BusinessType(0, 0, App.getAppContext().getString(R.string.text_select_business_type)));
                    mBusinessTypeAdapter.notifyDataSetChanged();
                    // Resets to the placeholder since the old position may point at a type from
                    // another category.
                    businessType.setSelection(0);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        businessType.setAdapter(mBusinessTypeAdapter);
        mBusinessTypeItemSelectedListener = new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Position indexes mCurrentBusinessTypeList, the list the type spinner's adapter
                // shows.
                mRay.business_type_id = mCurrentBusinessTypeList.get(position).id;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        };
        // Unlike the category listener, which is set once above, the business-type listener is
        // attached and detached here with the text watchers.
        addWatcher();
    }

    public void addWatcher() {
        editDescription.addTextChangedListener(mDescriptionTextWatcher);
        editRemark.addTextChangedListener(mRemarkTextWatcher);
        businessType.setOnItemSelectedListener(mBusinessTypeItemSelectedListener);
    }

    public void removeWatcher() {
        editDescription.removeTextChangedListener(mDescriptionTextWatcher);
        editRemark.removeTextChangedListener(mRemarkTextWatcher);
        businessType.setOnItemSelectedListener(null);
    }
}

/**
 * Footer row: the add-more button and the chat and comment switches, which write straight into
 * mRay.
 */
public class FooterViewHolder extends RecyclerView.ViewHolder {
    public Button btnAddMore;
    public SwitchCompat chatEnabled;
    public SwitchCompat canComment;

    public FooterViewHolder(View view) {
        super(view);

        btnAddMore = (Button) view.findViewById(R.id.add_more_button);
        chatEnabled = (SwitchCompat) view.findViewById(R.id.chat_enabled);
        canComment = (SwitchCompat) view.findViewById(R.id.can_comment);

        btnAddMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onAddMoreClick(v);
                }
            }
        });
        // Click listeners, not checked-change listeners, so setChecked during bind does not write
        // back into mRay.
        chatEnabled.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mRay.chat_enabled = chatEnabled.isChecked();
            }
        });
        canComment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The switch shows "can comment", the inverse of the stored no_comment flag.
                mRay.no_comment = !canComment.isChecked();
            }
        });
    }
}

/**
 * Callbacks for actions the adapter leaves to its host.
 */
public interface OnItemClickListener {
    void onClearClick(RayAttribute item);
    void onAddMoreClick(View view);
    /**
     * isBreak tells a break from the day's working interval and isBegin which end was clicked;
     * interval is the object whose time is to be changed.
     */
    void onTimeClick(RayAttribute item, int day, TimeInterval interval, boolean isBreak, boolean isBegin);
}
}
