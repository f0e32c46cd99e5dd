/*
 * Renders one list row per BucketInfo, showing its name, its directory path and a thumbnail loaded
 * from its URI. Inflated rows are reused through a holder stored as the view tag. When a bucket
 * has no path yet, getView derives one from the thumbnail file's parent directory. It writes that
 * path and the file's modification time back into the BucketInfo, so later binds find the path
 * already set.
 */
package app.album.adapter2;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.renvozo.album2.provider.BucketInfo;
import com.renvozo.album2.util.ImageUtils;
import com.renvozo.framework.R;

import java.io.File;

public class BucketListAdapter extends BaseListAdapter<BucketInfo> {

    @Override
    public boolean hasStableIds() {
        // The ids reported as stable are the bucket ids from getItemId, so each id follows its
        // bucket rather than its row position.
        return true;
    }

    @Override
    public long getItemId(int position) {
        return items.get(position).getBucketId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        BucketViewHolder holder;

        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.album_list_item, parent, false);
            holder = new BucketViewHolder();
            holder.thumbView = convertView.findViewById(R.id.album_dir_thumb);
            holder.nameView = convertView.findViewById(R.id.album_dir_name);
            holder.pathView = convertView.findViewById(R.id.album_dir_path);

            convertView.setTag(holder);
        } else {
            // A recycled row always carries the BucketViewHolder tag set in the inflate branch
            // above.
            holder = (BucketViewHolder) convertView.getTag();
        }

        BucketInfo info = items.get(position);
        // Formatting with %s turns a null bucket name into the text "null" instead of failing.
        holder.nameView.setText(String.format("%s", info.getBucketName()));
        String bucketPath = info.getBucketPath();
        // Example: a thumb path of dir/a.jpg gives a bucket path of dir, which is cached on the
        // info. If both the bucket path and the thumb path are null, the path view is given null
        // text.
        if (bucketPath == null) {
            if (info.getThumbPath() != null) {
                File file = new File(info.getThumbPath());
                info.setBucketPath(file.getParent());
                info.setLastModified(file.lastModified());
                bucketPath = file.getParent();
            }
        }
        holder.pathView.setText(bucketPath);
        ImageUtils.loadImageFromUri(parent.getContext(), info.getUri(), holder.thumbView);
        return convertView;
    }

    private class BucketViewHolder {
        ImageView thumbView;
        TextView nameView;
        TextView pathView;
    }
}
