/*
 * Shows the steps of one tip as swipeable pages with a dot indicator, a title and a description,
 * plus a try button that sends the user to the tool or material the current step names.
 * startActivity packs the tip and its list position into a bundle. onCreate unpacks it in initData
 * before initView builds the pager, the dots and the text for the first step. mSelectIndex holds
 * the visible page and is shared by two parts: the page listener, which moves the dot highlight
 * and the text, and the try button, which reads that step's jump.
 */
package com.renvozo.toolcollection.videoeditor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import frame.GlideRequestsFactory;
import app.bridge.ModuleBridge;
import app.router.model.RedirectInfo;
import com.renvozo.meitupic.meltenor.core.baseentities.Category;
import com.renvozo.meitupic.meltenor.core.redirect.RedirectMaterialControl;
import com.renvozo.toolcollection.videoeditor.bean.TipsBean;

import java.util.ArrayList;
import java.util.List;

public class TipsDetailActivity extends AppCompatActivity {

    private final String TAG = getClass().getSimpleName();
    /**
     * Read from the bundle. This class only stores it.
     */
    private int position;

    public static void startActivity(Context context, TipsBean.DataListBean dataBean, int position) {
        Bundle bundle = new Bundle();
        // The tip travels as a Serializable inside a nested bundle under "key_bundle". initData
        // reads back the same keys.
        bundle.putSerializable("key", dataBean);
        bundle.putInt("position", position);
        Intent intent = new Intent(context, TipsDetailActivity.class);
        intent.putExtra("key_bundle", bundle);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tips_detail);
        // initData must fill mDetailList before initView, which makes one dot per step and reads
        // step 0.
        initData();
        initView();
    }

    /**
     * Index of the visible page. It starts at 0 to match the first dot and the first page.
     */
    private int mSelectIndex = 0;
    private List<TipsBean.DataListBean.DetailListBean> mDetailList = new ArrayList<>();
    private List<View> potViewList = new ArrayList<>();

    private void initData() {
        Intent intent = getIntent();
        if (intent != null) {
            Bundle bundle = intent.getBundleExtra("key_bundle");
            if (bundle != null) {
                TipsBean.DataListBean dataListBean = (TipsBean.DataListBean) bundle.getSerializable("key");
                // Falls back to 0 when the key is absent.
                position = bundle.getInt("position", 0);
                List<TipsBean.DataListBean.DetailListBean> detail_list = dataListBean.detail_list;
                // mDetailList is the one list that the pager adapter, the page listener and the
                // try button all read.
                mDetailList.addAll(detail_list);
            }
        }
    }

    /**
     * These are assigned after the page listener is registered, which is why the listener checks
     * them for null.
     */
    private TextView tvTitle;
    private TextView tvDesc;

    private void initView() {
        ViewPager viewPager = findViewById(R.id.view_pager);
        findViewById(R.id.btn_toolbar_right_navi).setVisibility(View.GONE);
        TextView tv_toolbar_title = findViewById(R.id.tv_toolbar_title);
        tv_toolbar_title.setText(getString(R.string.meitu_app__photo_edit_tip));
        findViewById(R.id.btn_try).setOnClickListener(v -> {
            // Uses the jump of the page now visible.
            TipsBean.DataListBean.DetailListBean.JumpBean jumpBean = mDetailList.get(mSelectIndex).jump;
            // Only the first material id is kept, in a one-element array. For ids [12, 40], value
            // is {12}. With no ids it stays {0}.
            long[] value = new long[1];
            List<Long> materialIds = jumpBean.materialIds;
            if (materialIds != null && materialIds.size() >= 0) {
                for (int i = 0; i < materialIds.size(); i++) {
                    if (i == 0) {
                        value[i] = materialIds.get(i);
                    }
                }
            }
            // The named material goes the way a page's module link sends it: a sticker without an
            // album names the stickers' default one, and the tool waits for the material to be
            // prepared (downloaded when it is not yet).
            RedirectInfo jump = new RedirectInfo();
            // A missing protocol becomes "tip:" plus the first id, for example "tip:12".
            jump.protocol = jumpBean.protocol != null ? jumpBean.protocol : "tip:" + value[0];
            jump.subModuleId = jumpBean.subModuleId;
            jump.categoryId = jumpBean.categoryId;
            // A sticker jump with sub-category 0 or below gets the stickers' default sub-category.
            // Any other jump keeps its own value.
            jump.subCategoryId = jumpBean.categoryId == Category.STICKER.getCategoryId() && jumpBean.subCategoryId <= 0
                    ? Category.STICKER.getDefaultSubCategoryId() : jumpBean.subCategoryId;
            jump.materialIds = value;
            // This call receives jumpBean.protocol, not the fallback built above. Validation is
            // requested when the jump asks for it or when a material id is present.
            ModuleBridge.applyMaterial(
                    TipsDetailActivity.this,
                    null,
                    jumpBean.protocol,
                    jumpBean.moduleId,
                    jumpBean.subModuleId,
                    jumpBean.categoryId,
                    jumpBean.typeId,
                    jump.subCategoryId,
                    value,
                    jumpBean.isNeedValidation || value[0] > 0,
                    jumpBean.isExternalRedirect,
                    jumpBean.isFromScheme);
            // The redirect runs only when a positive material id was found, so a jump without ids
            // only calls applyMaterial.
            if (value[0] > 0) {
                RedirectMaterialControl.getInstance().redirect(jump);
            }
        });
        final LinearLayout llPot = findViewById(R.id.ll_pot);
        for (int i = 0; i < mDetailList.size(); i++) {
            ImageView potView = new ImageView(this);
            potView.setLayoutParams(new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            // Every dot uses the same drawable. Which dot stands out depends only on its selected
            // state.
            Drawable sDrawable = getDrawable(R.drawable.meitu_textual_tab_video_icon);
            potView.setImageDrawable(sDrawable);
            llPot.addView(potView);
            // The first dot starts selected to match the first page.
            if (i == 0) {
                potView.setSelected(true);
            }
            potViewList.add(potView);
        }
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Storing the index lets the try button act on this step.
                mSelectIndex = position;
                for (int i = 0; i < potViewList.size(); i++) {
                    View potView = potViewList.get(i);
                    if (i == position) {
                        potView.setSelected(true);
                    } else {
                        potView.setSelected(false);
                    }
                }
                Log.d(TAG, "onPageSelected: ");
                if (tvTitle != null) {
                    tvTitle.setText(mDetailList.get(position).title);
                }
                if (tvDesc != null) {
                    tvDesc.setText(mDetailList.get(position).des);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        // The adapter reads mDetailList directly, so pages and dots come from the same list.
        viewPager.setAdapter(new DetailPagerAdapter(this, mDetailList));
        tvTitle = findViewById(R.id.tv_title);
        tvDesc = findViewById(R.id.tv_desc);
        findViewById(R.id.btn_back).setOnClickListener(v -> finish());
        // The code expects at least one step. The first page's text is set directly here because
        // the listener above only updates the text when the selection changes.
        TipsBean.DataListBean.DetailListBean DetailListBean = mDetailList.get(0);
        tvTitle.setText(DetailListBean.title);
        tvDesc.setText(DetailListBean.des);
    }

    /**
     * Inflates one page per step and loads that step's image into it.
     */
    static class DetailPagerAdapter extends PagerAdapter {

        private Activity activity;
        private List<TipsBean.DataListBean.DetailListBean> details;

        public DetailPagerAdapter(Activity activity, List<TipsBean.DataListBean.DetailListBean> details) {
            this.activity = activity;
            this.details = details;
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            // object is the view that instantiateItem returned, so removing it drops that page.
            container.removeView(((View) object));
        }

        @Override
        public int getCount() {
            return details.size();
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            // attachToRoot is false because the page is added explicitly below.
            View view = LayoutInflater.from(activity).inflate(R.layout.item_view_pager_tips, container, false);
            ImageView tvTop = view.findViewById(R.id.tv_top);

            TipsBean.DataListBean.DetailListBean detailsBean = details.get(position);

            GlideRequestsFactory.with(activity)
                    .load(detailsBean.img)
                    .placeholder(R.drawable.transparent_white)
                    .error(R.drawable.transparent_white)
                    .into(tvTop);

            // The view is both added and returned as the page key, which lets isViewFromObject
            // compare by identity.
            container.addView(view);
            return view;
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
            return view == object;
        }
    }

}
