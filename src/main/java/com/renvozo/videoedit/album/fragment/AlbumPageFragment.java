/*
 * Builds the main album page from a tabbed ViewPager, a selected-items fragment in the bottom bar,
 * and a gallery preview child. The pager holds three media grid pages at keys 0–2, plus a draft
 * page at key 3 when showDraft is set. onCreate reads the arguments and creates or restores the
 * pages; onViewCreated wires the pager and tabs, then the listeners, then the one-time draft tip.
 * Picks from the grids or the gallery go to the selected-items fragment, while a preview request
 * hides the tabs and pager behind the gallery. Children are saved and restored through the child
 * FragmentManager under fixed keys.
 */
package com.renvozo.videoedit.album.fragment;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.os.Bundle;
import android.support.design.widget.TabLayoutFix;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.renvozo.album2.provider.BucketInfo;
import com.renvozo.album2.provider.ImageInfo;
import com.renvozo.album2.util.SpUtils;
import com.renvozo.analyticswrapper.EventReporter;
import com.renvozo.util.ViewAnimUtils;
import com.renvozo.videoedit.R;
import com.renvozo.videoedit.album.DraftTipsPopWindow;
import com.renvozo.community.album.base.preview.widget.ViewPagerFix;

import app.file.FileUtils;
import toast.ToastUtil;
import gallery.TabPagerAdapter;

import album.AlbumSelectedFragment;
import album.DraftFragment;
import album.MediaGridFragment;
import selection.ImageSelectListener;

import java.util.List;

public class AlbumPageFragment extends BaseAlbumFragment {
    private TabLayoutFix tabLayout;
    private ViewPagerFix viewPager;
    private FrameLayout bottomSelectLayout;

    private GalleryAlbumFragment galleryFragment;
    private AlbumSelectedFragment selectedFragment;
    /**
     * Pages keyed by tab position: after initPageFragments, keys 0–2 always hold grids, and key 3
     * holds a page only when showDraft is set.
     */
    private SparseArray<Fragment> pageFragments;
    private boolean showDraft;
    private boolean fromHome;
    private String activityFrom;
    private ImageSelectListener imageSelectListener;

    private long retainDuration = 0;
    /**
     * True when the arguments carry a type id other than -1, which newFunctionInstance stores. It
     * picks which selected-items factory is used.
     */
    private boolean functionMode;
    private int functionTypeId;
    private long functionModuleId;
    private long[] functionMaterialIds;

    /**
     * Needs showDraft, fromHome and the function fields already read, so onCreate calls it after
     * parsing the arguments. On recreation each page is looked up under the key
     * onSaveInstanceState wrote. A page missing from the bundle, or every page on a first start,
     * is created fresh.
     */
    private void initPageFragments(Bundle savedInstanceState) {
        pageFragments = new SparseArray<>();

        FragmentManager fragmentManager = getChildFragmentManager();
        if (savedInstanceState != null) {
            pageFragments.put(0, fragmentManager.getFragment(savedInstanceState, "PageThumbnailFragment0"));
            pageFragments.put(2, fragmentManager.getFragment(savedInstanceState, "PageThumbnailFragment2"));
            pageFragments.put(1, fragmentManager.getFragment(savedInstanceState, "PageThumbnailFragment1"));
            if (showDraft) {
                pageFragments.put(3, fragmentManager.getFragment(savedInstanceState, "PageThumbnailFragment3"));
            }

            //恢复创建的已选择 Fragment
            Fragment selectFragment = fragmentManager.getFragment(savedInstanceState, "AlbumSelectedFragment");
            if (selectFragment instanceof AlbumSelectedFragment) {
                selectedFragment = (AlbumSelectedFragment) selectFragment;
            }
        }
        if (pageFragments.get(0) == null) {
            pageFragments.put(0, MediaGridFragment.newInstance(0));
        }
        if (pageFragments.get(1) == null) {
            pageFragments.put(1, MediaGridFragment.newInstance(1));
        }
        if (pageFragments.get(2) == null) {
            pageFragments.put(2, MediaGridFragment.newInstance(2));
        }
        if (showDraft && pageFragments.get(3) == null) {
            pageFragments.put(3, DraftFragment.newInstance(fromHome, false));
        }

        //创建已选择 Fragment
        if (selectedFragment == null) {
            if (functionMode) {
                selectedFragment = AlbumSelectedFragment.newInstanceForFunction(showDraft, functionTypeId, functionModuleId, functionMaterialIds);
            } else {
                selectedFragment = AlbumSelectedFragment.newInstance(showDraft, fromHome, activityFrom, retainDuration);
            }
        }
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // isAdded keeps a restored fragment from being added a second time, and show makes it
        // visible either way.
        if (!selectedFragment.isAdded()) {
            transaction.add(R.id.bottom_select_layout, selectedFragment);
        }
        transaction.show(selectedFragment).commitAllowingStateLoss();
        //子页面共用同一个 ViewModel
        ((BaseAlbumFragment) pageFragments.get(0)).setViewModel(getViewModel());
        ((BaseAlbumFragment) pageFragments.get(1)).setViewModel(getViewModel());
        ((BaseAlbumFragment) pageFragments.get(2)).setViewModel(getViewModel());
    }

    /**
     * Runs after onCreate, so pageFragments is ready for the adapter. The offscreen limit equals
     * the page count (3 or 4), so the pager keeps every page alive.
     */
    private void initViews(@NonNull View view) {
        tabLayout = view.findViewById(R.id.tabLayout);
        viewPager = view.findViewById(R.id.viewPager);
        bottomSelectLayout = view.findViewById(R.id.bottom_select_layout);
        TabPagerAdapter tabPagerAdapter = new TabPagerAdapter(getChildFragmentManager(), pageFragments, getContext());
        viewPager.setAdapter(tabPagerAdapter);
        tabLayout.setupWithViewPager(viewPager);
        viewPager.setOffscreenPageLimit(pageFragments.size());
        galleryFragment = (GalleryAlbumFragment) getChildFragmentManager().findFragmentById(R.id.gallery_fragment);
        if (galleryFragment != null) {
            galleryFragment.setEmptyListener(this::hideGalleryIfShown);
            // The gallery starts hidden, with the tabs and pager visible.
            switchToGallery(false);
        }
    }

    private void showDraftTips(Activity activity) {
        DraftTipsPopWindow draftTipsPopWindow = new DraftTipsPopWindow(activity, false, null);
        draftTipsPopWindow.showAt(tabLayout);
    }

    /**
     * Over 200 ms, moves the bottom bar down by its own height when show is true and back to 0
     * when false. The early return skips a call that matches the current state, since a
     * translation above 0 counts as already moved.
     */
    private void animateBottomBar(boolean show) {
        if ((bottomSelectLayout.getTranslationY() > 0.0f) == show) return;

        // Only page 2's list is resized, and its height is captured before animating.
        RecyclerView recyclerView = ((BaseAlbumFragment) pageFragments.get(2)).getRecyclerView();
        int height = recyclerView.getHeight();
        ValueAnimator valueAnimator = ValueAnimator.ofFloat(0, 1).setDuration(200);
        valueAnimator.setInterpolator(new DecelerateInterpolator());
        int bottomSelectHeight = getResources().getDimensionPixelOffset(R.dimen.meitu_app__video_edit_album_bottom_select_height);
        valueAnimator.addUpdateListener(animation -> updateBottomBar(
                bottomSelectHeight, show, height, recyclerView, animation));
        // When moving down, page 2's list grows by the bar height 100 ms after the animation ends.
        // When moving back, updateBottomBar shrinks it frame by frame.
        if (show) {
            valueAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    //延后恢复列表高度
                    recyclerView.postDelayed(() -> applyHeight(recyclerView, height, bottomSelectHeight), 100);
                }

                private void applyHeight(RecyclerView recyclerView, int height, int bottomSelectHeight) {
                    ViewAnimUtils.setHeight(recyclerView, height + bottomSelectHeight);
                }
            });
        }
        valueAnimator.start();
    }

    /**
     * Translation runs from 0 to bottomSelectHeight when show is true, and back to 0 when false.
     * Example with a 120 bar and a captured height of 1000 while moving back: at v = 0.25,
     * moveProcess = 90 and the list height is 1000 - 120 + 90 = 970; at v = 1 it reaches 880.
     */
    private void updateBottomBar(int bottomSelectHeight, boolean show, int height, RecyclerView recyclerView, ValueAnimator animation) {
        float v = (float) animation.getAnimatedValue();
        float moveProcess = bottomSelectHeight * (show ? v : 1 - v);
        bottomSelectLayout.setTranslationY(moveProcess);
        if (!show) {
            ViewAnimUtils.setHeight(recyclerView, (int) (height - bottomSelectHeight + moveProcess));
        }
    }

    @NonNull
    public static AlbumPageFragment newInstance(boolean showDraft, boolean fromHome, String activityFrom, long retainDuration) {
        Bundle args = new Bundle();
        args.putBoolean("SHOW_DRAFT", showDraft);
        args.putLong("RETAIN_DURATION", retainDuration);
        args.putBoolean("KEY_FROM_HOME", fromHome);
        args.putString("KEY_ACTIVITY_FROM", activityFrom);
        AlbumPageFragment fragment = new AlbumPageFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * fromHome, activityFrom and retainDuration are not stored here, so onCreate falls back to
     * their defaults.
     */
    @NonNull
    public static AlbumPageFragment newFunctionInstance(boolean showDraft, int functionTypeId, long functionModuleId, long[] functionMaterialIds) {
        Bundle args = new Bundle();
        args.putBoolean("SHOW_DRAFT", showDraft);
        args.putInt("extra_function_on_type_id", functionTypeId);
        args.putLongArray("extra_function_material_ids", functionMaterialIds);
        args.putLong("extra_function_on_module_id", functionModuleId);
        AlbumPageFragment fragment = new AlbumPageFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Shows the draft tip at most once per preference flag. The flag is written before the tip is
     * posted, so a second call finds it set. Needs an attached activity, the tab layout and
     * showDraft.
     */
    private void showDraftTipsIfNeeded() {
        Activity activity = getActivity();
        if (activity == null) return;
        if (tabLayout == null) return;
        if (!showDraft) return;
        if (!SpUtils.getBoolean2(activity, "video_edit_draft_tips_show", false)) {
            SpUtils.putBooleanValue(activity, "video_edit_draft_tips_show", true);
            // Posted so the popup is anchored to the tab layout after the current pass finishes.
            tabLayout.post(() -> showDraftTips(activity));
        }
    }

    private void bindListeners() {
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // The bar moves only while the draft tab is current. Any other position, or any
                // position when there is no draft page, moves it back.
                animateBottomBar(showDraft && position == 3);
                // Picks the tab label for positions 0–3 from the fixed array; the pager never has
                // more than four pages.
                EventReporter.onEvent("sp_pic_tab", "分类",
                        new String[]{"全部", "视频", "图片", "草稿箱"}[position]);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        // One listener shared by the grids and the gallery. It is created here, so it stays null
        // until onViewCreated has run.
        imageSelectListener = new ImageSelectListener() {
            @Override
            public void onImageSelected(@NonNull ImageInfo imageInfo, String path) {
                // A picked file that no longer exists is rejected with a toast instead of being
                // added.
                if (!FileUtils.fileExists(imageInfo.getImagePath())) {
                    ToastUtil.showResToast(R.string.choosen_pic_del_retry);
                    return;
                }
                selectedFragment.addImage(imageInfo, path);
            }

            @Override
            public void onPreviewRequested(@NonNull List<ImageInfo> imageInfoList, int previewPosition, int chooseType) {
                // The gallery opens at the requested item with the given filter, then takes the
                // place of the tabs and pager.
                galleryFragment.setCurrentPosition(previewPosition);
                galleryFragment.setFilterType(chooseType);
                galleryFragment.redispatchResource();
                switchToGallery(true);
            }
        };

        ((BaseAlbumFragment) pageFragments.get(0)).setListener(imageSelectListener);
        ((BaseAlbumFragment) pageFragments.get(1)).setListener(imageSelectListener);
        ((BaseAlbumFragment) pageFragments.get(2)).setListener(imageSelectListener);
        galleryFragment.setListener(imageSelectListener);
    }

    /**
     * Showing the gallery hides both the tabs and the pager. Hiding it brings them back and
     * restores the current bucket's name as the title.
     */
    private void switchToGallery(boolean show) {
        if (show) {
            getChildFragmentManager().beginTransaction().show(galleryFragment).commitAllowingStateLoss();
            tabLayout.setVisibility(View.GONE);
            viewPager.setVisibility(View.GONE);
        } else {
            getChildFragmentManager().beginTransaction().hide(galleryFragment).commitAllowingStateLoss();
            tabLayout.setVisibility(View.VISIBLE);
            viewPager.setVisibility(View.VISIBLE);
            //恢复显示当前相册标题
            BucketInfo selectedBucket = getViewModel().getSelectedBucket().getValue();
            if (selectedBucket != null) {
                getViewModel().bucketNameData.setValue(selectedBucket.getBucketName());
            }
        }
    }

    /**
     * The tab layout's visibility stands for the gallery's state: a shown tab layout means the
     * gallery is hidden, so nothing happens and false is returned. Otherwise the gallery is
     * hidden, and the current page's list, if it has one, scrolls to the gallery's position.
     */
    public boolean hideGalleryIfShown() {
        if (tabLayout.isShown()) {
            return false;
        }
        switchToGallery(false);
        Fragment currentFragment = pageFragments.get(viewPager.getCurrentItem());
        if (currentFragment instanceof BaseAlbumFragment
                && ((BaseAlbumFragment) currentFragment).getRecyclerView() != null) {
            ((BaseAlbumFragment) currentFragment).getRecyclerView().scrollToPosition(galleryFragment.getCurrentPosition());
        }
        return true;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without arguments every field keeps its Java default, so functionTypeId stays 0 and
        // functionMode stays false.
        if (getArguments() != null) {
            showDraft = getArguments().getBoolean("SHOW_DRAFT", false);
            retainDuration = getArguments().getLong("RETAIN_DURATION", 0);
            fromHome = getArguments().getBoolean("KEY_FROM_HOME", false);
            activityFrom = getArguments().getString("KEY_ACTIVITY_FROM");

            functionTypeId = getArguments().getInt("extra_function_on_type_id", -1);
            functionModuleId = getArguments().getLong("extra_function_on_module_id", 0);
            functionMaterialIds = getArguments().getLongArray("extra_function_material_ids");

            // Example: newInstance stores no type id, so the lookup yields -1 and functionMode is
            // false. newFunctionInstance with type 5 sets it to true.
            functionMode = functionTypeId != -1;
        }
        initPageFragments(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_page_thumbnail, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getContext() != null) {
            getViewModel().refreshSelectedBucket(getContext(), true);
        }
    }

    /**
     * The keys match those read in initPageFragments. Only added fragments are stored, because
     * putFragment accepts only fragments held by this manager. A page skipped here is recreated
     * fresh on restore.
     */
    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        FragmentManager fragmentManager = getChildFragmentManager();
        Fragment pageFragment0 = pageFragments.get(0);
        if (pageFragment0 != null && pageFragment0.isAdded()) {
            fragmentManager.putFragment(outState, "PageThumbnailFragment0",
                    pageFragment0);
        }
        Fragment pageFragment2 = pageFragments.get(2);
        if (pageFragment2 != null && pageFragment2.isAdded()) {
            fragmentManager.putFragment(outState, "PageThumbnailFragment2",
                    pageFragment2);
        }
        Fragment pageFragment1 = pageFragments.get(1);
        if (pageFragment1 != null && pageFragment1.isAdded()) {
            fragmentManager.putFragment(outState, "PageThumbnailFragment1",
                    pageFragment1);
        }
        if (showDraft) {
            Fragment pageFragment3 = pageFragments.get(3);
            if (pageFragment3 != null && pageFragment3.isAdded()) {
                fragmentManager.putFragment(outState, "PageThumbnailFragment3",
                        pageFragment3);
            }
        }

        //保存当前已选择 Fragment
        if (selectedFragment != null && selectedFragment.isAdded()) {
            fragmentManager.putFragment(outState, "AlbumSelectedFragment", selectedFragment);
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Order matters: bindListeners uses the pager and gallery that initViews looks up.
        initViews(view);
        bindListeners();
        showDraftTipsIfNeeded();
        // The pager does not call onPageSelected for the page shown at start, so the first tab's
        // event is sent here.
        EventReporter.onEvent("sp_pic_tab", "分类", "全部");
    }
}
