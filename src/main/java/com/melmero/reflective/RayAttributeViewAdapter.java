/*
 * Shows a list of RayAttribute entries in a RecyclerView and picks one of six row layouts from
 * each attribute's type. Types 0 to 4 share BaseViewHolder and show one line of text. Types 1
 * (phone) and 4 (address) rewrite the stored value first, and the address row may later gain a
 * city name from an asynchronous Geocoding lookup. Type 5 uses HoursViewHolder, which holds seven
 * Weekday rows ordered from the locale's first day of the week and fills them from a
 * comma-separated weekly schedule. The expanded or collapsed state of hours rows is kept in
 * mExpanded by adapter position, so it survives view recycling.
 */
package com.melmero.reflective;

import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class RayAttributeViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * One day row of the hours block. day holds a Calendar day-of-week constant, where Sunday is
     * 1, and the three views are found inside that day's included layout.
     */
    public class Weekday {
        public int day;
        public TextView workTime;
        public View breakLayout;
        public TextView breakTime;

        private boolean workday;
        private TimeInterval interval = new TimeInterval();
        private ArrayList<String> breaks = new ArrayList<String>();

        /**
         * Parses one day's entry of the form flag~interval~breaks, where a nonzero flag marks a
         * workday and the breaks are joined with ^. A closed day shows the closed text and hides
         * the break row even when breaks are listed. Empty input returns at once and leaves the
         * views as they are.
         */
        public void setValue(String value) {
            if (TextUtils.isEmpty(value))
                return;

            String[] values = TextUtils.split(value, "~");
            // A missing part comes back from getPart as an empty string instead of throwing, so a
            // short entry still reaches every step.
            workday  = (Utils.stringToInt(getPart(values, 0)) != 0);
            interval.setValue(getPart(values, 1));
            workTime.setText(workday ? App.getAppContext().getString(R.string.text_time_interval, Utils.timeToString(interval.hourBegin, interval.minuteBegin), Utils.timeToString(interval.hourEnd, interval.minuteEnd)) : App.getAppContext().getString(R.string.text_closed));

            // Cleared first because the holder, and so this list, is reused for every bind.
            breaks.clear();
            // TextUtils.split takes a regular expression, so ^ must be escaped to split on the
            // literal character. An empty break part yields no entries, so the break row stays
            // hidden.
            String[] mBreaks = TextUtils.split(getPart(values, 2), "\\^");
            for (String mBreak : mBreaks) {
                TimeInterval mInterval = new TimeInterval();
                mInterval.setValue(mBreak);
                breaks.add(App.getAppContext().getString(R.string.text_time_interval, Utils.timeToString(mInterval.hourBegin, mInterval.minuteBegin), Utils.timeToString(mInterval.hourEnd, mInterval.minuteEnd)));
            }
            breakTime.setText(TextUtils.join(", ", breaks));
            breakLayout.setVisibility(workday && breaks.size() > 0 ? View.VISIBLE : View.GONE);
        }
    }

    public class BaseViewHolder extends RecyclerView.ViewHolder {
        public TextView value;

        public BaseViewHolder(View view) {
            super(view);

            value = view.findViewById(R.id.value);
        }
    }

    public class HoursViewHolder extends RecyclerView.ViewHolder {
        public ExpandableLayout expandableLayout;
        public TextView value;
        public TextView breakTime;
        public Weekday[] weekdays = new Weekday[7];

        /**
         * The seven included day layouts in screen order; index i is paired with weekdays[i].
         */
        private final int[] layoutIds = {
                R.id.weekday_1,
                R.id.weekday_2,
                R.id.weekday_3,
                R.id.weekday_4,
                R.id.weekday_5,
                R.id.weekday_6,
                R.id.weekday_7
        };

        public HoursViewHolder(View view) {
            super(view);

            expandableLayout = view.findViewById(R.id.expandable_layout);
            value = view.findViewById(R.id.value);
            breakTime = view.findViewById(R.id.break_time);

            int startDayOfWeek = Calendar.getInstance().getFirstDayOfWeek();
            String[] weekdayNames = DateFormatSymbols.getInstance().getWeekdays();

            for (int i = 0; i < weekdays.length; i++) {
                View layout = view.findViewById(layoutIds[i]);
                Weekday weekday = new Weekday();
                // Maps screen slot i to a day-of-week constant, starting at the locale's first
                // day. With Monday (2) first, i=0 gives (2+0-1)%7+1 = 2 and i=6 gives (2+6-1)%7+1
                // = 1 (Sunday), so the week wraps around.
                weekday.day = (startDayOfWeek + i - 1) % 7 + 1;

                weekday.workTime = layout.findViewById(R.id.work_time);
                weekday.breakLayout = layout.findViewById(R.id.break_layout);
                weekday.breakTime = layout.findViewById(R.id.break_time);

                TextView name = layout.findViewById(R.id.name);
                // getWeekdays is indexed by the same Calendar constants, with index 0 unused, so
                // day can index it directly.
                name.setText(weekdayNames[weekday.day]);
                if (Utils.isWeekend(weekday.day))
                    name.setTextColor(ContextCompat.getColor(App.getAppContext(), R.color.red));

                weekdays[i] = weekday;
            }

            expandableLayout.setOnExpandStateChangeListener(new ExpandableLayout.OnExpandStateChangeListener() {
                @Override
                public void onExpandStateChanged(boolean expanded) {
                    // The position is read when the event fires, not captured here, because the
                    // holder is rebound to other rows. Events with no bound position are dropped.
                    final int position = getBindingAdapterPosition();
                    if (position != RecyclerView.NO_POSITION)
                        mExpanded.put(position, expanded);
                }
            });
        }
    }

    private List<RayAttribute> mList;
    /**
     * Expanded state by adapter position; a position that was never toggled reads back as false.
     */
    private SparseBooleanArray mExpanded = new SparseBooleanArray();

    public RayAttributeViewAdapter(List<RayAttribute> objects) {
        mList = objects;
    }

    @Override
    public long getItemId(int position) {
        return mList.get(position).getItemId();
    }

    @Override
    public int getItemViewType(int position) {
        return mList.get(position).type;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        switch (viewType) {
            case 0:
                return new BaseViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.ray_attribute_view_text_list_item, parent, false));
            case 1:
                return new BaseViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.ray_attribute_view_phone_list_item, parent, false));
            case 2:
                return new BaseViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.ray_attribute_view_email_list_item, parent, false));
            case 3:
                return new BaseViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.ray_attribute_view_web_list_item, parent, false));
            case 4:
                return new BaseViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.ray_attribute_view_address_list_item, parent, false));
            case 5:
                return new HoursViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.ray_attribute_view_hours_list_item, parent, false));
            default:
                return null;
        }
    }

    @Override
    public int getItemCount() {
        return mList.size();
    }

    /**
     * Returns an empty string for any index outside the array, so callers can read optional
     * ~-separated parts without length checks.
     */
    private String getPart(String[] values, int index) {
        return (index >= 0 && index < values.length) ? values[index] : "";
    }

    /**
     * Adds only non-empty parts, so a missing address field leaves no stray ", " in the joined
     * text.
     */
    private void addPart(ArrayList<String> list, String[] values, int index) {
        final String value = getPart(values, index);
        if (!TextUtils.isEmpty(value))
            list.add(value);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final RayAttribute attribute = mList.get(position);
        if (holder instanceof BaseViewHolder) {
            final BaseViewHolder h = ((BaseViewHolder) holder);

            String value = attribute.value;
            switch (attribute.type) {
                case 1:
                    if (!TextUtils.isEmpty(attribute.value)) {
                        // Phone: everything after the first space is kept, with inner spaces
                        // removed, and placed into the phone prefix string. For example, "7 123 45
                        // 67" yields "1234567" inside that text. A value with no space, or an
                        // empty value, shows empty text.
                        int i = attribute.value.indexOf(" ");
                        value = i != -1 ? App.getAppContext().getString(R.string.text_phone_prefix, attribute.value.substring(i + 1).trim().replace(" ", "")) : "";
                    } else {
                        value = "";
                    }
                    break;
                case 4:
                    final ArrayList<String> address = new ArrayList<String>();

                    // The street parts are shown at once. The city is appended only when its
                    // lookup finishes.
                    String[] values = TextUtils.split(attribute.value.trim(), "~");
                    // parts 0-2 are shown as they are, part 4 is looked up as a city
                    addPart(address, values, 0);
                    addPart(address, values, 1);
                    addPart(address, values, 2);

                    final String cityId = getPart(values, 4);
                    h.value.setText(TextUtils.join(", ", address));
                    if (!TextUtils.isEmpty(cityId)) {
                        Geocoding.getPlace(h.value.getContext(), cityId, new Geocoding.OnResultListener() {
                            @Override
                            public void onFinish(City result) {
                                // The holder may have been recycled, or the list changed, while
                                // the lookup ran. The city is therefore added only if this holder
                                // still shows the very same attribute object; otherwise it would
                                // overwrite another row's text. address is a new list for each
                                // bind, so a late result cannot add to another bind's list.
                                final int pos = h.getBindingAdapterPosition();
                                if (pos == RecyclerView.NO_POSITION || pos >= mList.size() || mList.get(pos) != attribute)
                                    return;
                                address.add(result.toString());
                                h.value.setText(TextUtils.join(", ", address));
                            }
                        });
                    }
                    // Returns instead of breaking, so the shared setText below does not overwrite
                    // the address text already set.
                    return;
            }

            h.value.setText(value);
        }
        else if (holder instanceof  HoursViewHolder) {
            final HoursViewHolder h = ((HoursViewHolder) holder);
            // Restores the state that the expand listener saved for this position.
            h.expandableLayout.setExpanded(mExpanded.get(position));

            Calendar c = Calendar.getInstance();
            // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, matching Weekday.day.
            final int today = c.get(Calendar.DAY_OF_WEEK);

            // The schedule lists comma-separated entries starting with Sunday. Each row takes
            // entry day-1, whatever its place on screen. A row with no matching entry is not
            // updated.
            String[] values = TextUtils.split(attribute.value.trim(), ",");

            Weekday today_weekday = null;
            for (Weekday weekday : h.weekdays) {
                int index = weekday.day - 1;
                if (index >= 0 && index < values.length)
                    weekday.setValue(values[index]);

                if (weekday.day == today)
                    today_weekday = weekday;
            }

            // Runs after the loop because the summary copies today's already-filled work and break
            // text, and the visibility of its break row.
            if (today_weekday != null) {
                h.value.setText(App.getAppContext().getString(R.string.text_today_hours, today_weekday.workTime.getText()));
                h.breakTime.setText(App.getAppContext().getString(R.string.text_today_hours_break, today_weekday.breakTime.getText()));
                h.breakTime.setVisibility(today_weekday.breakLayout.getVisibility());
            }
        }
    }
}
