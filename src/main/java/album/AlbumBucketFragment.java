/*
 * Shows a vertical list of media buckets and reports the one the user taps. The newInstance
 * factory stores a bit mask in the arguments, onCreate reads it back, and onResume uses it to
 * choose how the shared view model loads buckets. onViewCreated builds the list and the
 * empty-state views, connects adapter clicks to the listener given through setListener, and
 * observes the view model's bucket list. Each emission refills the adapter and shows or hides the
 * empty placeholder.
 */
package album;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.renvozo.album2.provider.BucketInfo;
import com.renvozo.videoedit.R;
import com.renvozo.videoedit.album.fragment.BaseAlbumFragment;

import gallery.AlbumAdapter;

import iu.BucketSelectListener;

import java.util.List;

public class AlbumBucketFragment extends BaseAlbumFragment {

  private LinearLayout emptyLayout;
  private ImageView emptyIcon;
  private TextView emptyText;
  private AlbumAdapter adapter;
  /**
   * Bit mask of what to show, read through the helpers below: 1 for videos, 2 for photos, 4 for
   * albums. It defaults to the video bit when no arguments are present.
   */
  private int flags = 1;
  /**
   * Set by the host through setListener. It may stay null, in which case taps are ignored.
   */
  private BucketSelectListener listener2;

  public static AlbumBucketFragment newInstance(int flags) {
    Bundle args = new Bundle();
    args.putInt("ARG_SHOW_FLAGS", flags);
    AlbumBucketFragment fragment = new AlbumBucketFragment();
    // Also stored on the instance so the value is present before onCreate. onCreate then
    // overwrites it from the arguments, which survive fragment recreation.
    fragment.flags = flags;
    fragment.setArguments(args);
    return fragment;
  }

  public void setListener(BucketSelectListener listener) {
    this.listener2 = listener;
  }

  @Override
  public void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Bundle bundle = getArguments();
    if (bundle != null) {
      flags = bundle.getInt("ARG_SHOW_FLAGS", 1);
    }
  }

  @Nullable
  @Override
  public View onCreateView(
    @NonNull LayoutInflater inflater,
    @Nullable ViewGroup container,
    @Nullable Bundle savedInstanceState) {
    return inflater.inflate(R.layout.fragment_recycle_view, container, false);
  }

  @Override
  public void onResume() {
    super.onResume();
    // Loading is redone on every resume and is skipped while no context is attached. When the
    // video bit is set, the async bucket load runs and the other bits are not passed. Otherwise
    // loadBuckets gets the inverse of the photo bit and the album bit, so flags 6 gives
    // loadBuckets(context, false, true), while flags 3 takes the video path.
    if (getContext() != null) {
      if (showsVideos()) {
        getViewModel().loadBucketListAsync(getContext());
      } else {
        getViewModel().loadBuckets(getContext(), !showsPhotos(), showsAlbums());
      }
    }
  }

  private boolean showsAlbums() {
    return (flags & 4) == 4;
  }

  private boolean showsPhotos() {
    return (flags & 2) == 2;
  }

  private boolean showsVideos() {
    return (flags & 1) == 1;
  }

  @Override
  public void onViewCreated(
    @NonNull View view, @Nullable Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    // Order matters: initViews creates the adapter that setupListener and the observer's callback
    // both use.
    initViews(view);
    setupListener();
    observeData();
  }

  private void initViews(View view) {
    emptyLayout = view.findViewById(R.id.fl_empty);
    emptyIcon = view.findViewById(R.id.iv_empty_icon);
    emptyText = view.findViewById(R.id.tv_empty_desc);
    RecyclerView recyclerView = view.findViewById(R.id.recycle_view);
    recyclerView.setBackgroundColor(
      ContextCompat.getColor(view.getContext(), R.color.black));
    recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
    recyclerView.setAdapter(adapter = new AlbumAdapter());
  }

  private void observeData() {
    // Observation is tied to the view lifecycle, so updates stop when the view is destroyed and
    // start again for a new view.
    getViewModel().getBuckets().observe(getViewLifecycleOwner(), bucketInfoList -> updateEmptyState(bucketInfoList));
  }

  private void updateEmptyState(List<BucketInfo> bucketInfoList) {
    // The adapter always receives the list, including a null or empty one, before the placeholder
    // state is chosen.
    adapter.setBuckets(bucketInfoList);
    if (bucketInfoList != null && !bucketInfoList.isEmpty()) {
      emptyLayout.setVisibility(View.GONE);
    } else {
      // The video bit is tested first, so flags 3 shows the no-video message. Only a mask with
      // neither bit set gets the combined message.
      if (showsVideos()) {
        emptyIcon.setImageResource(R.drawable.meitu_video_album_no_video);
        emptyText.setText(R.string.meitu_app__video_edit_album_no_video);
      } else if (showsPhotos()) {
        emptyIcon.setImageResource(R.drawable.meitu_video_album_no_photo);
        emptyText.setText(R.string.meitu_app__video_edit_album_no_photo);
      } else {
        emptyIcon.setImageResource(R.drawable.meitu_video_album_no_photo);
        emptyText.setText(R.string.meitu_app__video_edit_album_no_video_or_photo);
      }

      emptyLayout.setVisibility(View.VISIBLE);
    }
  }

  private void setupListener() {
    adapter.setOnBucketClickListener(
      bucketInfo -> onBucketSelected(bucketInfo));
  }

  private void onBucketSelected(BucketInfo bucketInfo) {
    if (listener2 != null) {
      listener2.onBucketSelected(bucketInfo);
    }
  }
}
