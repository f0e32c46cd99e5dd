/*
 * Shows the provinces of one country as a list and tells the host activity which province was
 * tapped. newInstance stores the country in the arguments, onCreate takes its province list, and
 * the inner ProvinceAdapter renders that list with an arrow that reflects whether a province has
 * cities. onItemClick maps a tapped position back to a province and passes it to the callback. The
 * host activity must implement OnProvinceSelectedListener. The index fields round-trip through the
 * saved-instance bundle.
 */
package city;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import account.config.DefaultSettings;

import com.renvozo.library.account.R;
import com.renvozo.library.account.city.util.AccountSdkPlace;

import java.util.ArrayList;

import display.DensityUtils;

public class ProvinceListFragment extends Fragment implements AdapterView.OnItemClickListener {
    public static String  className = ProvinceListFragment.class.getName();
    private static String ARG_COUNTRY = "COUNTRY";

    /**
     * The host activity implements this callback and receives the tapped Province object.
     */
    public interface OnProvinceSelectedListener {
        public void onProvinceSelected(AccountSdkPlace.Province province);
    }

    private OnProvinceSelectedListener      listener;
    ArrayList<AccountSdkPlace.Province>     provinces;

    /**
     * Puts the country into the arguments as a Serializable so the fragment can be recreated with
     * the same data; onCreate requires this argument.
     */
    public static ProvinceListFragment newInstance(AccountSdkPlace.Country country) {
        ProvinceListFragment fragment = new ProvinceListFragment();
        Bundle               args     = new Bundle();
        args.putSerializable(ARG_COUNTRY, country);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast checks that the host implements the callback; a failing cast is rethrown with
        // the activity's text in its message, so the attach stops there.
        try {
            listener = (OnProvinceSelectedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnItemClick");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The adapter and onItemClick both use this list, so its order maps list positions to
        // provinces.
        AccountSdkPlace.Country country = (AccountSdkPlace.Country) getArguments().getSerializable(ARG_COUNTRY);
        provinces = country.provinceArrayList;
    }

    /**
     * Saved under "curChoice" and "shownChoice" and restored in onCreateView; without saved state
     * they are 0 and -1.
     */
    int selectedIndex = 0;
    int shownIndex    = -1;

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View     view     = inflater.inflate(R.layout.accountsdk_city_select, container, false);
        ListView listView = view.findViewById(R.id.city_select_lv);
        listView.setAdapter(new ProvinceAdapter());
        listView.setOnItemClickListener(this);
        if (savedInstanceState != null) {
            selectedIndex = savedInstanceState.getInt("curChoice", 0);
            shownIndex = savedInstanceState.getInt("shownChoice", -1);
        }
        listView.setDivider(getActivity().getResources().getDrawable(R.drawable.accountsdk_list_divider));
        listView.setDividerHeight(DensityUtils.dpToPx(0.5f));
        return view;
    }

    /**
     * The position is not stored here, so selectedIndex keeps its restored value or its default 0,
     * and only positions inside the list reach the callback.
     */
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (position < provinces.size()) {
            AccountSdkPlace.Province province = provinces.get(position);

            if (listener != null) {
                listener.onProvinceSelected(province);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }


    class ProvinceAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            if (provinces != null) {
                return provinces.size();
            } else {
                return 0;
            }
        }

        /**
         * Returns null only when there is no province list; otherwise the position indexes the
         * list directly.
         */
        @Override
        public Object getItem(int position) {
            if (provinces != null) {
                return provinces.get(position);
            } else {
                return null;
            }
        }

        @Override
        public long getItemId(int position) {
            // Uses the province's id field; a position past the end or a null entry gives 0, so
            // position 4 in a three-province list returns 0.
            if (provinces != null && provinces.size() > position) {
                AccountSdkPlace.Province province = provinces.get(position);
                return province != null ? province.id : 0;
            }
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;

            // A row view and its ViewHolder are built only when no recycled view is supplied;
            // otherwise the holder cached in the tag is reused, so each call only updates text and
            // arrow.
            if (convertView == null) {
                viewHolder = new ViewHolder();

                convertView = LayoutInflater.from(getActivity()).inflate(R.layout.accountsdk_city_select_city_item, null);
                viewHolder.titleView = (TextView) convertView.findViewById(R.id.tvw_item_title);
                viewHolder.arrowView = (ImageView) convertView.findViewById(R.id.ivw_arrow);

                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            AccountSdkPlace.Province item = (AccountSdkPlace.Province) getItem(position);
            if (item != null) {
                viewHolder.titleView.setText(item.name);
            } else {
                viewHolder.titleView.setText("");
            }

            // With isLooping() the arrow is removed; with isLoopEnabled() it depends on the
            // province's cities; any other setting also removes it.
            if (DefaultSettings.isLooping()) {
                viewHolder.arrowView.setVisibility(View.GONE);
            } else if (DefaultSettings.isLoopEnabled()) {
                if (item != null && item.cityArrayList != null) {
                    // A province with two cities gets VISIBLE, one with none gets INVISIBLE,
                    // keeping the arrow's space so the row layout does not shift; a null item or
                    // null city list leaves visibility unchanged.
                    viewHolder.arrowView.setVisibility(item.cityArrayList.size() > 0 ? View.VISIBLE : View.INVISIBLE);
                }
            } else {
                viewHolder.arrowView.setVisibility(View.GONE);
            }
            return convertView;
        }


        class ViewHolder {
            TextView titleView;
            ImageView arrowView;
        }

    }

    /**
     * The keys match the ones onCreateView reads, so the indexes come back after the fragment is
     * recreated.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("curChoice", selectedIndex);
        outState.putInt("shownChoice", shownIndex);
    }
}
