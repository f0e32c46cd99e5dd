/*
 * Drives the material center's tab bar and pager. After the base controller refreshes, each tab
 * gets an inflated custom view whose title is tinted with a selected or a normal color, and a
 * selection listener re-tints all the titles. A page change, whether by swiping or through
 * setCurrentItem, enables only the fragment at the new position and disables the rest.
 * notifyAllFragments pushes a new catalog to every fragment.
 */
package meltenor.ui;

import android.app.Activity;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.tabs.TabLayout;
import com.renvozo.library.uxkit.util.divideUX.CentralController;
import com.renvozo.library.uxkit.widget.TabLayoutHelper;
import com.renvozo.meitupic.meltenor.core.baseentities.ModuleCatalog;
import com.renvozo.meitupic.modularmaterialcenter.R;
import com.renvozo.meitupic.modularmaterialcenter.manager.BaseMaterialManagerFragment;

import app.pager.TabPagerController;
import display.DensityUtils;

public class MaterialTabsController<ActivityAsCentralController extends Activity & CentralController> extends TabPagerController<BaseMaterialManagerFragment> {

    private Resources resources;


    public MaterialTabsController(@NonNull Activity activity, FragmentManager fragmentManager) {
        super(activity, fragmentManager, R.id.tl_tab,R.id.vp_content);
        // Kept for reading the two tab colors in refresh.
        resources = activity.getResources();
    }

    @Override
    protected void refresh() {
        super.refresh();
        // The count is taken after super.refresh, and each of those tabs gets a fresh custom view.
        final int TAB_COUNT = tabLayout.getTabCount();
        LayoutInflater inflater = getActivity().getLayoutInflater();
        final int NORMAL_COLOR = resources.getColor(R.color.meitu_material_center__top_bar_title_text);//未选中的颜色
        final int SELECTED_COLOR = resources.getColor(R.color.meitu_material_center__download_sticker_undownload_text);//选中的颜色

        for (int i = 0; i < TAB_COUNT; i++) {
            TabLayout.Tab tab = tabLayout.getTabAt(i);

            //将自定义的view设置到Tab上
            View customView = inflater.inflate(R.layout.meitu_material_center__tab, null);
            View view = customView.findViewById(R.id.v_material_center_tab_new);

            TextView tv = customView.findViewById(android.R.id.text1);

            // The new-item marker in each tab starts hidden; INVISIBLE keeps its space in the
            // layout.
            view.setVisibility(View.INVISIBLE);

            //第一个Tab默认为选中颜色
            if (i == 0) {
                tv.setTextColor(SELECTED_COLOR);
            } else {
                tv.setTextColor(NORMAL_COLOR);
            }
            // Replaces the tab's default view, so the title that the listener below recolors is
            // android.R.id.text1 inside this layout.
            tab.setCustomView(customView);
        }

        // Set on every refresh; this setter replaces the listener set earlier, so repeated
        // refreshes do not stack listeners.
        tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {

            @Override
            public void onTabSelected(final TabLayout.Tab tab) {
                // Recoloring is posted so it runs after the current selection change finishes;
                // every tab is recolored, not just the old and new ones, so the colors stay
                // consistent.
                tabLayout.post(new Runnable() {
                    @Override
                    public void run() {
                        for (int i = 0; i < tabLayout.getTabCount(); i++) {
                            TabLayout.Tab t = tabLayout.getTabAt(i);
                            if (t == tab) {
                                ((TextView)t.getCustomView().findViewById(android.R.id.text1)).setTextColor(SELECTED_COLOR);
                            } else {
                                ((TextView)t.getCustomView().findViewById(android.R.id.text1)).setTextColor(NORMAL_COLOR);
                            }
                        }
                    }
                });

            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

        TabLayoutHelper.configure(tabLayout, android.R.id.text1, DensityUtils.dpToPx(1.0f));
    }

    @Override
    public void onPageSelected(int position) {
        super.onPageSelected(position);
        // For example, with three fragments and position 1, fragment 1 is enabled and fragments 0
        // and 2 are disabled.
        for (int i=0;i<fragments.size();i++){
            if(i==position){
                fragments.get(i).setEnabled(true);
            }else{
                fragments.get(i).setEnabled(false);
            }
        }
    }

    public void notifyAllFragments(final ModuleCatalog catalog) {
        for (BaseMaterialManagerFragment fragment : getFragments()) {
            fragment.onDataChanged(catalog);
        }
    }

    @Override
    public void setCurrentItem(int item) {
        super.setCurrentItem(item);
        // Mirrors onPageSelected, so a programmatic move sets the enabled flags directly.
        for (int i=0;i<fragments.size();i++){
            if(i==item){
                fragments.get(i).setEnabled(true);
            }else{
                fragments.get(i).setEnabled(false);
            }
        }
    }
}
