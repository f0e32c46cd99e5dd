/*
 * Lists the countries returned by PlaceUtils and tells the host activity which one was tapped. The
 * list is loaded in onAttach, the inner CountryAdapter turns each country into a row whose arrow
 * reflects whether it has provinces, and onItemClick maps the tapped position back to a country
 * for the callback. The host activity must implement OnCountrySelectedListener. Selection indexes
 * are kept across recreation through the saved-instance bundle.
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
import com.renvozo.library.account.city.util.PlaceUtils;

import java.util.List;

import display.DensityUtils;

public class CountryListFragment extends Fragment implements AdapterView.OnItemClickListener {
    public static String className = CountryListFragment.class.getName();

    /**
     * The host activity implements this callback and receives the tapped Country object.
     */
    public interface OnCountrySelectedListener {
        public void onCountrySelected(AccountSdkPlace.Country country);
    }

    private OnCountrySelectedListener     listener;
    List<AccountSdkPlace.Country>         countries;

    /**
     * No arguments are stored because the country list is fetched from PlaceUtils when the
     * fragment attaches.
     */
    public static CountryListFragment newInstance() {
        return new CountryListFragment();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Loaded before the listener cast, so the list is in place by the time onCreateView sets
        // the adapter; it is fetched again every time the fragment attaches.
        countries = PlaceUtils.getCountries(getActivity());
        try {
            // A host that does not implement the callback makes the cast fail, and the exception
            // is rethrown with the activity's text in its message, stopping the attach.
            listener = (OnCountrySelectedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnItemClick");
        }
    }

    /**
     * Written as "curChoice" and "shownChoice" when state is saved and read back in onCreateView;
     * they start at 0 and -1 when nothing was saved.
     */
    int selectedIndex = 0;
    int shownIndex    = -1;

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View     view     = inflater.inflate(R.layout.accountsdk_city_select, container, false);
        ListView listView = view.findViewById(R.id.city_select_lv);
        listView.setAdapter(new CountryAdapter());
        listView.setOnItemClickListener(this);
        if (savedInstanceState != null) {
            selectedIndex = savedInstanceState.getInt("curChoice", 0);
            shownIndex = savedInstanceState.getInt("shownChoice", -1);
        }
        listView.setDivider(getActivity().getResources().getDrawable(R.drawable.accountsdk_list_divider));
        listView.setDividerHeight(DensityUtils.dpToPx(0.5f));
        return view;
    }

    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        selectedIndex = position;

        // Only in-range positions reach the listener; the index is recorded even when the position
        // is past the end of the list.
        if (position < countries.size()) {
            AccountSdkPlace.Country country = countries.get(position);

            if (listener != null) {
                listener.onCountrySelected(country);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }


    class CountryAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            if (countries != null) {
                return countries.size();
            } else {
                return 0;
            }
        }

        /**
         * Returns null only when no list was loaded; with a list loaded, the position is used as a
         * direct index.
         */
        @Override
        public Object getItem(int position) {
            if (countries != null) {
                return countries.get(position);
            } else {
                return null;
            }
        }

        /**
         * Uses the country's id field; a position past the end or a null entry yields 0.
         */
        @Override
        public long getItemId(int position) {
            if (countries != null && countries.size() > position) {
                AccountSdkPlace.Country country = countries.get(position);
                return country != null ? country.id : 0;
            }
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;

            // A row view and its ViewHolder are created only when no recycled row is supplied;
            // otherwise the cached holder is taken from the view's tag, so the lookups happen once
            // per row view.
            if (convertView == null) {
                viewHolder = new ViewHolder();

                convertView = LayoutInflater.from(getActivity()).inflate(R.layout.accountsdk_city_select_city_item, null);
                viewHolder.titleView = (TextView) convertView.findViewById(R.id.tvw_item_title);
                viewHolder.arrowView = (ImageView) convertView.findViewById(R.id.ivw_arrow);

                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            AccountSdkPlace.Country item = (AccountSdkPlace.Country) getItem(position);
            if (item != null) {
                viewHolder.titleView.setText(item.name);
            } else {
                viewHolder.titleView.setText("");
            }

            // The arrow decision has three cases: isLooping() removes it, isLoopEnabled() shows it
            // according to the country's provinces, and any other setting removes it as well.
            if (DefaultSettings.isLooping()) {
                viewHolder.arrowView.setVisibility(View.GONE);
            } else if (DefaultSettings.isLoopEnabled()) {
                if (item != null && item.provinceArrayList != null) {
                    // A country with four provinces gets VISIBLE, one with none gets INVISIBLE,
                    // which keeps the arrow's space so row text stays aligned; when the item or
                    // its province list is null the visibility is not changed.
                    viewHolder.arrowView.setVisibility(item.provinceArrayList.size() > 0 ? View.VISIBLE : View.INVISIBLE);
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
     * These keys match the ones onCreateView reads, so the restored values come back as the same
     * fields.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("curChoice", selectedIndex);
        outState.putInt("shownChoice", shownIndex);
    }
}
