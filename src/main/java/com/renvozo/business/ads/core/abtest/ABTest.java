/*
 * Defines the set of share/save banner layout variants used in A/B tests and how each one is built
 * and measured. Each constant gets a tag, and the constructor maps that tag to a layout resource,
 * which getView inflates. Each constant also finds its image and text views, measures its banner
 * height and reports a style number. getNext reads a shared static map to step from one variant to
 * the next, and setNextABTestMap replaces that map for every caller. getABTest turns a tag string
 * back into a constant.
 */
package com.renvozo.business.ads.core.abtest;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.renvozo.business.ads.core.R;

import java.util.HashMap;
import java.util.Map;

public enum ABTest {
    /**
     * FIRST inflates the first share/save layout and is the only variant whose useTitle returns
     * true.
     */
    FIRST("abtest_first") {
        @NonNull
        @Override
        public ImageView findImageView(View view) {
            return view.findViewById(R.id.mtb_share_save_image);
        }

        @Nullable
        @Override
        public TextView findTextView(View view) {
            return view.findViewById(R.id.mtb_share_save_title);
        }

        // The view must contain the title id, or the cast succeeds on null and measure throws
        // NullPointerException.
        @Override
        public int getBannerHeight(View view) {
            TextView bottomImageView = (TextView) view.findViewById(R.id.mtb_share_save_title);
            // With UNSPECIFIED mode the size 0 is ignored, so the title reports its natural height
            // whatever the parent would allow.
            int  widthSpec = View.MeasureSpec.makeMeasureSpec(0,View.MeasureSpec.UNSPECIFIED);
            int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            bottomImageView.measure(widthSpec, heightSpec);
            return bottomImageView.getMeasuredHeight();
        }

        @Override
        public int getHBStyle() {
            return 1;
        }
        @Override
        public boolean useTitle() {
            return true;
        }
    },
    SECOND("abtest_second") {
        @NonNull
        @Override
        public ImageView findImageView(View view) {
            return view.findViewById(R.id.mtb_second_share_save_image);
        }

        @Nullable
        @Override
        public TextView findTextView(View view) {
            return view.findViewById(R.id.mtb_second_share_save_title);
        }

        // Same method as FIRST, but it reads the second layout's title id.
        @Override
        public int getBannerHeight(View view) {
            TextView bottomImageView = (TextView) view.findViewById(R.id.mtb_second_share_save_title);
            int  widthSpec = View.MeasureSpec.makeMeasureSpec(0,View.MeasureSpec.UNSPECIFIED);
            int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            bottomImageView.measure(widthSpec, heightSpec);
            return bottomImageView.getMeasuredHeight();
        }

        @Override
        public int getHBStyle() {
            return 2;
        }
    },
    THIRD("abtest_third") {
        @NonNull
        @Override
        public ImageView findImageView(View view) {
            return view.findViewById(R.id.mtb_interstitial_img_large_picture);
        }

        @Nullable
        @Override
        public TextView findTextView(View view) {
            return view.findViewById(R.id.mtb_save_share_buy_text);
        }

        // Unlike FIRST and SECOND, this measures the whole banner_view container rather than only
        // its title.
        @Override
        public int getBannerHeight(View view) {
            View bottomImageView = view.findViewById(R.id.banner_view);
            int  widthSpec = View.MeasureSpec.makeMeasureSpec(0,View.MeasureSpec.UNSPECIFIED);
            int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            bottomImageView.measure(widthSpec, heightSpec);
            return bottomImageView.getMeasuredHeight();
        }

        @Override
        public int getHBStyle() {
            return 3;
        }
    },
    /**
     * 和THIRD样式相同
     */
    @Deprecated
    FORTH("abtest_forth") {
        // FORTH repeats THIRD's view ids, height measurement and style 3; only its layout resource
        // differs.
        @NonNull
        @Override
        public ImageView findImageView(View view) {
            return view.findViewById(R.id.mtb_interstitial_img_large_picture);
        }

        @Nullable
        @Override
        public TextView findTextView(View view) {
            return view.findViewById(R.id.mtb_save_share_buy_text);
        }

        @Override
        public int getBannerHeight(View view) {
            View bottomImageView = view.findViewById(R.id.banner_view);
            int widthSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            bottomImageView.measure(widthSpec, heightSpec);
            return bottomImageView.getMeasuredHeight();
        }

        @Override
        public int getHBStyle() {
            return 3;
        }
    },
    /**
     * NULL has no layout, so both finders and getView return null, and the inherited
     * getBannerHeight gives 0; callers must handle these nulls.
     */
    NULL("abtest_null") {
        @NonNull
        @Override
        public ImageView findImageView(View view) {
            return null;
        }

        @Nullable
        @Override
        public TextView findTextView(View view) {
            return null;
        }

        @Override
        public int getHBStyle() {
            return 0;
        }

        @Nullable
        @Override
        public View getView(ViewGroup parent) {
            return null;
        }
    };

    /**
     * mTag is set once in the constructor; resourceId is picked from the tag there but can later
     * be replaced through setCustomResourceId.
     */
    private String mTag;
    private int resourceId;

    /**
     * Maps each variant to the one that follows it, shared across the process; the static block
     * runs after all constants exist, so every key and value is already built.
     */
    private static final Map<ABTest, ABTest> AB_TEST_HASH_MAP = new HashMap<>();

    static {
        // Default chain: FIRST goes to SECOND, SECOND stays on SECOND, and THIRD and FORTH end at
        // NULL.
        AB_TEST_HASH_MAP.put(FIRST, SECOND);
        AB_TEST_HASH_MAP.put(SECOND, SECOND);
        AB_TEST_HASH_MAP.put(THIRD, NULL);
        AB_TEST_HASH_MAP.put(FORTH, NULL);
        AB_TEST_HASH_MAP.put(NULL, NULL);
    }

    /**
     * A variant missing from the map yields NULL; for example FIRST gives SECOND and SECOND gives
     * SECOND, while after a cleared map every call returns NULL.
     */
    public ABTest getNext() {
        return !AB_TEST_HASH_MAP.containsKey(this) ? NULL : AB_TEST_HASH_MAP.get(this);
    }

    /**
     * attachToRoot is false, so the parent's layout params apply to the inflated view but the
     * caller still has to add it.
     */
    public View getView(ViewGroup parent) {
        return LayoutInflater.from(parent.getContext()).inflate(resourceId, parent, false);
    }

    public String getTag() {
        return mTag;
    }

    /**
     * 自定义abtest分支时，设置getView使用的布局
     * 注意，由于自定义style，可能会找不到某个布局控件，所以还需要扩展getHBStyle和getBannerHeight
     */
    public void setCustomResourceId(int resourceId) {
        // Enum constants are singletons, so this changes the layout for every later getView call
        // on that constant in the process.
        this.resourceId = resourceId;
    }

    /**
     * "abtest_null" falls to default and leaves resourceId at 0, which is harmless only because
     * NULL overrides getView.
     */
    ABTest(String tag) {
        mTag = tag;
        switch (mTag) {
            case "abtest_first":
                resourceId =  R.layout.mtb_main_first_share_save_layout;
                break;
            case "abtest_second":
                resourceId = R.layout.mtb_main_second_share_save_layout;
                break;
            case "abtest_third":
                resourceId =  R.layout.mtb_main_third_share_save_layout;
                break;
            case "abtest_forth":
                resourceId =   R.layout.mtb_main_forth_share_save_layout;
                break;
            default:
                break;
        }
    }

    /**
     * Both "abtest_null" and any unknown tag give NULL; a null tag throws NullPointerException
     * because the switch is on a String.
     */
    public static ABTest getABTest(String tag) {
        ABTest abTest = null;
        switch (tag) {
            case "abtest_first":
                abTest = FIRST;
                break;
            case "abtest_second":
                abTest = SECOND;
                break;
            case "abtest_third":
                abTest = THIRD;
                break;
            case "abtest_forth":
                abTest = FORTH;
                break;
            case "abtest_null":
                abTest = NULL;
                break;
            default:
                abTest = NULL;
                break;
        }
        return abTest;
    }

    @NonNull
    public abstract ImageView findImageView(View view);

    @Nullable
    public abstract TextView findTextView(View view);

    /**
     * Only FIRST overrides this to return true.
     */
    public boolean useTitle() {
        return false;
    }

    /**
     * The default of 0 is what NULL reports, since NULL does not override this method.
     */
    public int getBannerHeight(View view) {
        return 0;
    }

    /**
     * Values used: FIRST 1, SECOND 2, THIRD and FORTH 3, NULL 0.
     */
    public abstract int getHBStyle();

    /**
     * Entries are copied into the existing map and not referenced. A null or empty argument just
     * clears the map, after which getNext returns NULL for every variant, as do keys left out of a
     * new map.
     */
    public static void setNextABTestMap(Map<ABTest, ABTest> nextABTestsMap) {
        if (nextABTestsMap != null && !nextABTestsMap.isEmpty()) {
            AB_TEST_HASH_MAP.clear();
            for (Map.Entry<ABTest, ABTest> entry : nextABTestsMap.entrySet()) {
                AB_TEST_HASH_MAP.put(entry.getKey(), entry.getValue());
            }
        } else {
            AB_TEST_HASH_MAP.clear();
        }
    }
}
