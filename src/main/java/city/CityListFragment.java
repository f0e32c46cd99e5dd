/*
 * Shows the cities of one province as a list and reports a tapped city to the host activity.
 * newInstance packs the province into the fragment arguments, onCreate unpacks its city list into
 * the cities field, and the inner CityAdapter renders that same list row by row. The host activity
 * must implement OnCitySelectedListener, which onAttach enforces with a cast. The two index fields
 * are written to the saved-instance bundle and read back when the view is rebuilt.
 */
package city;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import account.config.DefaultSettings;

import com.renvozo.library.account.R;
import com.renvozo.library.account.city.util.AccountSdkPlace;

import java.util.ArrayList;

import display.DensityUtils;

public class CityListFragment extends Fragment implements AdapterView.OnItemClickListener {
    public static String  className = CityListFragment.class.getName();
    private static String ARG_PROVINCE = "PROVINCE";

    /**
     * The host activity implements this callback; it receives the City object itself, not the list
     * position.
     */
    public interface OnCitySelectedListener {
        public void onCitySelected(AccountSdkPlace.City city);
    }

    private OnCitySelectedListener      listener;
    ArrayList<AccountSdkPlace.City>     cities;

    /**
     * Stores the province as a Serializable argument so the framework can recreate the fragment
     * with the same province; onCreate reads this argument back and needs it to be present.
     */
    public static CityListFragment newInstance(AccountSdkPlace.Province province) {
        CityListFragment fragment = new CityListFragment();
        Bundle           args     = new Bundle();
        args.putSerializable(ARG_PROVINCE, province);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast is the only check that the host implements the callback; a failing cast is
        // rethrown with the activity's text in the message, so attaching to any other activity
        // fails at once.
        try {
            listener = (OnCitySelectedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnItemClick");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AccountSdkPlace.Province province = (AccountSdkPlace.Province) getArguments().getSerializable(ARG_PROVINCE);
        // The adapter reads this same list object, so its size and order decide both which rows
        // appear and which city a tapped position maps to.
        cities = province.cityArrayList;
    }

    /**
     * Saved as "curChoice" and "shownChoice" in onSaveInstanceState and restored in onCreateView;
     * 0 and -1 are the values used when there is no saved state.
     */
    int selectedIndex = 0;
    int shownIndex    = -1;

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View     view     = inflater.inflate(R.layout.accountsdk_city_select, container, false);
        ListView listView = view.findViewById(R.id.city_select_lv);
        listView.setAdapter(new CityAdapter());
        listView.setOnItemClickListener(this);
        if (savedInstanceState != null) {
            selectedIndex = savedInstanceState.getInt("curChoice", 0);
            shownIndex = savedInstanceState.getInt("shownChoice", -1);
        }
        listView.setDivider(getActivity().getResources().getDrawable(R.drawable.accountsdk_list_divider));
        // The divider thickness is given as half a density-independent pixel and converted to
        // pixels for the current screen.
        listView.setDividerHeight(DensityUtils.dpToPx(0.5f));
        return view;
    }

    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        selectedIndex = position;

        // The index is recorded first, but only positions inside the list trigger the callback;
        // with three cities, position 3 updates selectedIndex and sends nothing.
        if (position < cities.size()) {
            AccountSdkPlace.City city = cities.get(position);
            if (listener != null) {
                listener.onCitySelected(city);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }


    class CityAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            if (cities != null) {
                return cities.size();
            } else {
                return 0;
            }
        }

        @Override
        public Object getItem(int position) {
            if (cities != null) {
                return cities.get(position);
            } else {
                return null;
            }
        }

        /**
         * Row ids come from the city's id field; a position past the end or a null entry yields 0,
         * so position 5 in a two-city list returns 0.
         */
        @Override
        public long getItemId(int position) {
            if (cities != null && cities.size() > position) {
                AccountSdkPlace.City city = cities.get(position);
                return city != null ? city.id : 0;
            }
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;

            // Rows are recycled: a row is inflated and its views cached in a ViewHolder tag only
            // when no old row is supplied, so each later call only sets the text and arrow for the
            // new position.
            if (convertView == null) {
                viewHolder = new ViewHolder();

                convertView = LayoutInflater.from(getActivity()).inflate(R.layout.accountsdk_city_select_city_item, null);
                viewHolder.titleView = (TextView) convertView.findViewById(R.id.tvw_item_title);
                viewHolder.arrowView = convertView.findViewById(R.id.ivw_arrow);

                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            AccountSdkPlace.City item = (AccountSdkPlace.City) getItem(position);
            if (item != null) {
                viewHolder.titleView.setText(item.name);
            } else {
                viewHolder.titleView.setText("");
            }

            // When DefaultSettings.isLooping() is true the arrow is removed from the layout;
            // otherwise it keeps the visibility the item layout gives it.
            if (DefaultSettings.isLooping()) {
                viewHolder.arrowView.setVisibility(View.GONE);
            }
            return convertView;
        }


        class ViewHolder {
            TextView titleView;
            View     arrowView;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("curChoice", selectedIndex);
        outState.putInt("shownChoice", shownIndex);
    }
}
