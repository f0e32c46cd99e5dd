/*
 * Shows a three-column grid of media thumbnails from the shared album view model, filtered by a
 * page type read from the arguments: 1 keeps only videos, 2 keeps only non-videos, and any other
 * value keeps everything. onViewCreated builds the grid, hands the base fragment's listener to the
 * adapter and observes the image resource. Each successful emission refills the adapter, scrolls
 * to the selected item or restores a saved layout state, then updates the empty placeholder. Hosts
 * can capture state with saveLayoutState, give it back through setSavedState before the next load,
 * and push a selection with updateItem.
 */
package album;

import android.graphics.Rect;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.renvozo.album2.provider.ImageInfo;
import com.renvozo.analyticswrapper.EventReporter;
import com.renvozo.meitupic.meltenor.data.Resource;
import com.renvozo.util.ViewAnimUtils;
import com.renvozo.videoedit.R;
import com.renvozo.videoedit.album.fragment.BaseAlbumFragment;

import gallery.AlbumThumbnailAdapter;

import java.util.ArrayList;
import java.util.List;

import dorroria.RecyclerViewNotifier;

import display.DensityUtils;

public class MediaGridFragment extends BaseAlbumFragment {

  /**
   * Page filter. The value 3 also selects the layout without fast scroll.
   */
  private int pageType = 0;
  /**
   * When false, the grid's height is reduced after layout by the bottom select height dimension.
   */
  private boolean fullHeight = false;
  private boolean singleSelect = false;
  private boolean enlarge = true;

  private RecyclerView recyclerView;
  private LinearLayout emptyLayout;
  private ImageView emptyIcon;
  private TextView emptyText;
  private AlbumThumbnailAdapter adapter;

  /**
   * Layout state to restore on the next successful load that has no selected index. It is cleared
   * after that one use.
   */
  private Parcelable savedState = null;
  /**
   * Limits the video-count event to one report per fragment instance.
   */
  private boolean analyticsReported = false;

  public static MediaGridFragment newInstance(int pageType) {
    // Defaults are not full height, multi-select, and enlarge enabled.
    return newInstanceWithOptions(pageType, false, false, true);
  }

  public static MediaGridFragment newInstanceWithOptions(int pageType, boolean fullHeight,
      boolean singleSelect,
      boolean enlarge) {
    Bundle bundle = new Bundle();
    bundle.putInt("PAGE_TYPE", pageType);
    bundle.putBoolean("KEY_FULL_HEIGHT_RECYCLERVIEW", fullHeight);
    bundle.putBoolean("KEY_SINGLE_SELECT_MODE", singleSelect);
    bundle.putBoolean("KEY_ENABLE_ENLARGE", enlarge);
    MediaGridFragment fragment = new MediaGridFragment();
    fragment.setArguments(bundle);
    return fragment;
  }

  @Override
  public void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Bundle arguments = getArguments();
    if (arguments != null) {
      pageType = arguments.getInt("PAGE_TYPE");
      fullHeight = arguments.getBoolean("KEY_FULL_HEIGHT_RECYCLERVIEW", false);
      singleSelect = arguments.getBoolean("KEY_SINGLE_SELECT_MODE", false);
      enlarge = arguments.getBoolean("KEY_ENABLE_ENLARGE", true);
    }
  }

  @Nullable
  @Override
  public View onCreateView(
    @NonNull LayoutInflater inflater,
    @Nullable ViewGroup container,
    @Nullable Bundle savedInstanceState) {
    // 图片，视频都不分页
    if (pageType == 3) {
      return inflater.inflate(R.layout.fragment_recycle_view, container, false);
    } else {
      return inflater.inflate(R.layout.fragment_recycle_view_fast_scroll, container, false);
    }
  }

  @Override
  public void onViewCreated(
    @NonNull View view, @Nullable Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    initViews(view);
    applySelection();
    observeData();
  }

  @Override
  public RecyclerView getRecyclerView() {
    return recyclerView;
  }

  private void initViews(View view) {
    recyclerView = view.findViewById(R.id.recycle_view);
    emptyLayout = view.findViewById(R.id.fl_empty);
    emptyIcon = view.findViewById(R.id.iv_empty_icon);
    emptyText = view.findViewById(R.id.tv_empty_desc);
    if (!fullHeight) {
      // Posted so it runs after layout, when getHeight returns the measured height rather than 0.
      recyclerView.post(() -> {
        this.adjustBottomPadding();
      });
    }
    GridLayoutManager layoutManager = new GridLayoutManager(getContext(), 3);
    recyclerView.setLayoutManager(layoutManager);
    adapter = new AlbumThumbnailAdapter(pageType, singleSelect, enlarge);
    recyclerView.setAdapter(adapter);

    recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
      // About 0.7 dp converted to pixels, computed once per decoration.
      final int spacing = DensityUtils.dp2px(0.7f);

      @Override
      public void getItemOffsets(@NonNull Rect outRect, @NonNull View view,
          @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);
        int position = parent.getChildAdapterPosition(view);
        // Column index within the three-column grid set above. With a spacing of 2 px, the left
        // column gets right 2, the middle column gets left and right 2, the right column gets left
        // 2, and every cell gets a bottom gap of 4 px. A child with no adapter position (-1) gives
        // -1 % 3 == -1 and takes the last branch.
        int i = position % 3;
        if (i == 0) {
          outRect.left = 0;
          outRect.right = spacing;
          outRect.top = 0;
          outRect.bottom = spacing << 1;
        } else if (i == 1) {
          outRect.left = spacing;
          outRect.right = spacing;
          outRect.top = 0;
          outRect.bottom = spacing << 1;
        } else {
          outRect.left = spacing;
          outRect.right = 0;
          outRect.top = 0;
          outRect.bottom = spacing << 1;
        }
      }
    });
  }

  private void adjustBottomPadding() {
    // The posted runnable can run after the fragment is detached, when getResources would throw.
    if (!isAdded()) {
      return;
    }
    // Runs once per view creation, so the height is reduced by the dimension only once for each
    // new view.
    ViewAnimUtils.setHeight(recyclerView, recyclerView.getHeight() - getResources()
      .getDimensionPixelSize(R.dimen.meitu_app__video_edit_album_bottom_select_height));
  }

  private void observeData() {
    getViewModel().getImages().observe(getViewLifecycleOwner(),
        mediaResource -> this.handleResource(mediaResource));
  }

  private void handleResource(Resource<List<ImageInfo>> resource) {
    if (resource == null) {
      return;
    }
    switch (resource.status) {
      case SUCCESS:
        if (resource.data != null) {
          List<ImageInfo> list = resource.data;
          List<ImageInfo> dataList = new ArrayList<>();
          if (pageType == 1) {
            for (ImageInfo item : list) {
              // 筛除图片
              if (item.isVideo()) {
                dataList.add(item);
              }
            }
            // The reported count is taken after filtering. For example, 12 items of which 5 are
            // videos report "5".
            if (!analyticsReported) {
              analyticsReported = true;
              EventReporter.onEvent(
                  "camera_default_video",
                  "视频数",
                  String.valueOf(dataList.size()));
            }
          } else if (pageType == 2) {
            for (ImageInfo item : list) {
              // 筛除视频
              if (!item.isVideo()) {
                dataList.add(item);
              }
            }
          } else {
            // 图片，视频都展示
            dataList.addAll(list);
          }

          // A non-negative result is treated as the position of the selected item to bring into
          // view. Otherwise the saved or initial scroll position applies.
          int index = adapter.updateItems(dataList);
          if (index > -1) {
            // 如果选中的视频/图片超出当前屏幕可视范围，将列表自动滚动到选中项的视频/图片
            GridLayoutManager layoutManager = (GridLayoutManager) recyclerView
              .getLayoutManager();
            // Scrolls only when the item is not fully visible. For example, with items 3 to 11
            // fully visible, index 15 scrolls and index 7 does not.
            if (layoutManager != null
              && (layoutManager.findFirstCompletelyVisibleItemPosition() > index
              || layoutManager.findLastCompletelyVisibleItemPosition() < index)) {
              recyclerView.scrollToPosition(index);
            }
          } else {
            // 否则恢复上次记录的位置
            if (savedState != null) {
              // Restore failures are printed and otherwise ignored. The state is dropped either
              // way, so it is applied at most once.
              try {
                if (recyclerView.getLayoutManager() != null) {
                  recyclerView.getLayoutManager().onRestoreInstanceState(savedState);
                }
              } catch (Exception e) {
                e.printStackTrace();
              }
              savedState = null;
            } else {
              // 恢复到首位
              recyclerView.scrollToPosition(0);
            }
          }
          // Runs after every adapter update in this branch, whatever the scroll outcome.
          refreshRecycler();
          if (dataList.isEmpty()) {
            if (pageType == 1) {
              emptyIcon.setImageResource(R.drawable.meitu_video_album_no_video);
              emptyText.setText(R.string.meitu_app__video_edit_album_no_video);
            } else if (pageType == 2) {
              emptyIcon.setImageResource(R.drawable.meitu_video_album_no_photo);
              emptyText.setText(R.string.meitu_app__video_edit_album_no_photo);
            } else {
              emptyIcon.setImageResource(R.drawable.meitu_video_album_no_photo);
              emptyText.setText(R.string.meitu_app__video_edit_album_no_video_or_photo);
            }
            emptyLayout.setVisibility(View.VISIBLE);
          } else {
            emptyLayout.setVisibility(View.GONE);
          }
        }
        break;
      case LOADING:
        // Loading clears the grid by passing null. The empty placeholder keeps its previous
        // visibility.
        adapter.updateItems(null);
        refreshRecycler();
        break;
      // Other statuses leave the grid and placeholder unchanged.
      default:
        break;
    }
  }

  private void applySelection() {
    adapter.setListener(getListener());
  }

  private void refreshRecycler() {
    RecyclerViewNotifier.INSTANCE.notifyAdapterLater(recyclerView, adapter);
  }

  public Parcelable saveLayoutState() {
    Parcelable layoutState = null;
    // Returns null before the view and its layout manager exist.
    if (recyclerView != null && recyclerView.getLayoutManager() != null) {
      layoutState = recyclerView.getLayoutManager().onSaveInstanceState();
    }
    return layoutState;
  }

  public void updateItem(ImageInfo imageInfo) {
    if (adapter != null) {
      // Ignored before the view is created, since the adapter is built in initViews.
      adapter.setSelectedItem(imageInfo);
    }
  }

  public void setSavedState(Parcelable savedState) {
    this.savedState = savedState;
  }
}
