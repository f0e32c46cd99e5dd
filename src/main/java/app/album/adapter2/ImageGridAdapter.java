/*
 * Binds ImageInfo items to grid cells that show a thumbnail, a video badge with its duration, a
 * numbered selection checkbox, and a mask over videos. The constructor derives from the media type
 * and config flag whether the preview icon shows, whether checkboxes appear, and the starting
 * select mode. Selection state lives in the ImageListManager passed to setSelectionListener, and
 * getView reads it on every bind. Checkbox changes and preview-icon clicks go to the
 * ItemActionListener, with a position taken from the enclosing GridView minus the header rows.
 */
package app.album.adapter2;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.view.ViewCompat;

import app.datepicker.DateTimeUtils;
import app.gallery.ImageListManager;

import com.renvozo.album2.provider.ImageInfo;
import com.renvozo.album2.util.ImageUtils;
import com.renvozo.framework.R;
import com.renvozo.mtxx.global.config.AppConfig;

public class ImageGridAdapter extends BaseListAdapter<ImageInfo> {


    /**
     * Receives check and preview-click events; both are dropped while it is null.
     */
    private ItemActionListener actionListener;

    /**
     * 选取图片的接口
     */
    private ImageListManager selectionListener;

    /**
     * True for media types 10, 0, 15, 17 and 18; in that case the preview icon is hidden and
     * checkboxes may be enabled.
     */
    private boolean previewable;

    /**
     * 当前的媒体类型
     */
    private int mediaType;
    /**
     * Checkboxes appear only for previewable types, and only when AppConfig reports testing
     * enabled and configFlag is non-zero.
     */
    private boolean showCheckBoxes;
    /**
     * Starts as the inverse of showCheckBoxes. When it is false and no selection listener is set,
     * video cells get the mask.
     */
    private boolean selectMode;

    private int configFlag;

    private boolean isSelectMode() {
        return selectMode;
    }

    /** 判断是否是特殊媒体的类型
     * @return true or false
     */
    private boolean isSpecialType() {
        // For types 3 and 5, getView makes the select mask neither clickable nor focusable.
        return mediaType == 3 ||
                mediaType == 5;
    }

    public ImageGridAdapter(int mediaType, int configFlag) {
        super();
        this.mediaType = mediaType;
        this.configFlag = configFlag;
        previewable = mediaType == 10 ||
                mediaType == 0 ||
                mediaType == 15 ||
                mediaType == 17 ||
                mediaType == 18;
        showCheckBoxes = previewable && AppConfig.isTestingEnabled() && (configFlag != 0);
        selectMode = !showCheckBoxes;
    }

    /**
     * Number of header rows above the first adapter item. The listeners multiply it by the column
     * count to turn a GridView position into an item index.
     */
    private int headerCount = 1;

    public void setHeaderCount(int headerCount) {
        this.headerCount = headerCount;
    }

    public void setSelectionListener(@Nullable ImageListManager selectionListener) {
        this.selectionListener = selectionListener;
    }

    @Override
    public long getItemId(int position) {

        // A position outside the list is caught, its stack trace printed, and -1 returned instead
        // of throwing.
        try {
            return items.get(position).getImageId();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -1;
    }


    private CompoundButton.OnCheckedChangeListener checkChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            View parentView = (View) buttonView.getParent();
            if (parentView != null && parentView.getParent() instanceof GridView) {
                // Example: with one header row and 4 columns, the cell at GridView position 9 maps
                // to item 9 - 1*4 = 5. The checkbox's parent must be the cell root and that root's
                // parent the GridView; otherwise nothing is reported.
                final int position = ((GridView) parentView.getParent()).getPositionForView(parentView) - (headerCount * ((GridView) parentView.getParent()).getNumColumns());
                if (actionListener!=null) {
                    actionListener.onItemChecked(ImageGridAdapter.this, isChecked, position);
                }
            }
        }
    };

    private class GridViewHolder {
        CheckBox checkBox;
        ImageView videoIcon;
        TextView durationText;
        ImageView previewIcon;
        ImageView thumb;
        ImageView selectMask;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        GridViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.album_grid_item, parent, false);

            ViewCompat.setBackground(convertView, null);

            holder = new GridViewHolder();
            holder.thumb = convertView.findViewById(R.id.album_thumb);
            holder.thumb.setScaleType(ImageView.ScaleType.CENTER_CROP);
            holder.previewIcon = convertView.findViewById(R.id.icon_preview);
            holder.videoIcon = convertView.findViewById(R.id.image_video);
            holder.durationText = convertView.findViewById(R.id.video_duration);
            holder.checkBox = convertView.findViewById(R.id.tv_select_thumb);
            holder.selectMask = convertView.findViewById(R.id.iv_video_not_selectable_mask);

            // This is set up once at inflate time, because mediaType is fixed for the adapter's
            // lifetime.
            if (isSpecialType()) {
                holder.selectMask.setClickable(false);
                holder.selectMask.setFocusable(false);
            }
            if (previewable) {
                holder.previewIcon.setVisibility(View.GONE);
            } else {
                holder.previewIcon.setVisibility(View.VISIBLE);
            }

            convertView.setTag(holder);
        } else {
            holder = (GridViewHolder) convertView.getTag();
        }

        // Recycled cells keep the visibility left by their previous item, so the mask and checkbox
        // are hidden on every bind and the branches below turn on only what this item needs.
        holder.selectMask.setVisibility(View.GONE);
        holder.checkBox.setVisibility(View.GONE);

        holder.previewIcon.setOnClickListener(thumbClickListener);
        // The listener is detached before setChecked runs below, so rebinding a recycled cell does
        // not report a check change; it is reattached at the end of getView.
        holder.checkBox.setOnCheckedChangeListener(null);

        // For a position past the list, the cell keeps the rest of its previous content, with only
        // the mask and checkbox hidden.
        if (position < items.size()) {
            ImageInfo info = items.get(position);
            ImageUtils.loadImageFromPath(parent.getContext(), info.getImagePath(), holder.thumb);
            if (info.getType() == 1) { // 视频item
                convertView.findViewById(R.id.video_time_bg).setVisibility(View.VISIBLE);
                holder.videoIcon.setVisibility(View.VISIBLE);
                holder.durationText.setText(DateTimeUtils.formatDuration(info.getDuration()));
                holder.durationText.setVisibility(View.VISIBLE);

                // With a selection listener, video cells are masked whenever anything is already
                // selected. Without one, they are masked only outside select mode.
                if (selectionListener != null) {
                    if (selectionListener.isEmpty()) {
                        holder.selectMask.setVisibility(View.GONE);
                    } else {
                        holder.selectMask.setVisibility(View.VISIBLE);
                    }
                } else if (!isSelectMode()) {
                    holder.checkBox.setVisibility(View.GONE);
                    holder.selectMask.setVisibility(View.VISIBLE);
                    holder.checkBox.setVisibility(View.GONE);
                }

            } else {
                convertView.findViewById(R.id.video_time_bg).setVisibility(View.GONE);
                holder.videoIcon.setVisibility(View.INVISIBLE);
                holder.durationText.setVisibility(View.INVISIBLE);

                // Only non-video items can show checkboxes. The text is the 1-based selection
                // order: an item at index 2 in the manager shows "3", and an unselected item shows
                // empty text.
                if (showCheckBoxes) {
                    if (selectionListener != null) {
                        holder.checkBox.setVisibility(View.VISIBLE);
                        int index = selectionListener.indexOf(info);
                        if (index >= 0) {
                            holder.checkBox.setChecked(true);
                            holder.checkBox.setText(String.valueOf(index+1));
                        } else {
                            holder.checkBox.setChecked(false);
                            holder.checkBox.setText("");
                        }
                    } else { // 没有设置selectionListener就不能使用checkBox
                        holder.checkBox.setVisibility(View.GONE);
                    }
                }
            }

        }
        holder.checkBox.setOnCheckedChangeListener(checkChangeListener);
        return convertView;
    }

    public void setActionListener(ItemActionListener actionListener) {
        this.actionListener = actionListener;
    }

    /** 预览点击，调用ItemActionListener的onItemClicked
     */
    private View.OnClickListener thumbClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            View parentView = (View) v.getParent();
            if (parentView != null && parentView.getParent() instanceof GridView) {
                // Uses the same header-adjusted mapping as the checkbox listener, but reports
                // onItemClicked instead of a check change.
                final int position = ((GridView) parentView.getParent()).getPositionForView(parentView) - (headerCount * ((GridView) parentView.getParent()).getNumColumns());
                if (actionListener!=null) {
                    actionListener.onItemClicked(position);
                }
            }
        }
    };

    public void setSelectMode(boolean selectMode) {
        // Redraws only on an actual change, because getView reads selectMode when deciding video
        // masks.
        if (this.selectMode != selectMode) {
            this.selectMode = selectMode;
            this.notifyDataSetChanged();
        }
    }

    /**
     * Both callbacks receive the header-adjusted item index; onItemChecked also passes this
     * adapter.
     */
    public interface ItemActionListener {
        void onItemChecked(BaseAdapter adapter, boolean isChecked, int position);
        void onItemClicked(int position);
    }
}
