/*
 * Shows a scrolling list of enhancement tips fetched as JSON from ConfigUrls.enhancementTipsUrl.
 * onCreate sets the layout and calls initView, which wires the toolbar and binds an
 * EnhancementTipsAdapter to mDataList. Only then does it call initData to start the fetch. The
 * success callback refills that same list and tells the adapter to redraw. Each row gets a
 * Glide-loaded image, a title and a description, and only the last row also shows a bottom spacer.
 */
package com.renvozo.toolcollection.videoeditor;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.download2.ConfigUrls;
import app.download2.DownloadCallback;
import app.download2.HttpFetcher;
import utils.GsonUtils;
import com.renvozo.toolcollection.videoeditor.bean.MagicTipsBean;
import frame.GlideRequestsFactory;

import java.util.ArrayList;
import java.util.List;

public class EnhancementTipsActivity extends AppCompatActivity {

    /**
     * Built from the runtime class, so log lines carry this activity's simple name.
     */
    private final String TAG = getClass().getSimpleName();

    /**
     * Shared with the adapter by reference. initData clears and refills this list in place, so the
     * adapter reads the new rows without being handed a different list.
     */
    private List<MagicTipsBean.DataListBean> mDataList = new ArrayList<>();
    private EnhancementTipsAdapter adapter;

    private void initView() {
        findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Only the back button and the title are used on this toolbar; View.GONE also removes the
        // right button from the layout.
        findViewById(R.id.btn_toolbar_right_navi).setVisibility(View.GONE);
        TextView tvToolbarTitle = findViewById(R.id.tv_toolbar_title);
        tvToolbarTitle.setText(getString(R.string.edit_beauty_tips_title));


        RecyclerView recycleView = findViewById(R.id.recycle_view);

        LinearLayoutManager manager = new LinearLayoutManager(this);
        manager.setOrientation(RecyclerView.VERTICAL);
        recycleView.setLayoutManager(manager);

        // initView must run before initData, because the fetch callback calls adapter.setData and
        // needs the adapter to exist.
        adapter = new EnhancementTipsAdapter(this, mDataList);
        recycleView.setAdapter(adapter);
    }

    private void initData() {
        HttpFetcher.fetch(ConfigUrls.enhancementTipsUrl, new DownloadCallback() {

            @Override
            public void onSuccess(String data) {
                // GsonUtils turns the response into a MagicTipsBean; a null result ends the
                // callback and leaves the list untouched.
                MagicTipsBean magicTipsBean = GsonUtils.fromJson
                        (data, MagicTipsBean.class);
                if (magicTipsBean == null) return;
                List<MagicTipsBean.DataListBean> data_list = magicTipsBean.data_list;
                // A missing or empty data_list is only logged. Whatever rows are already shown
                // stay on screen instead of being wiped.
                if (data_list == null
                        || data_list.size() <= 0) {
                    Log.d(TAG, "success: data_list == null || data_list.size() <= 0");
                    return;
                }
                // Clearing before addAll replaces the rows rather than appending. A later response
                // of 3 items leaves 3 rows, not the old count plus 3.
                mDataList.clear();
                mDataList.addAll(data_list);
                // The reference passed in is the one the adapter already holds. The real effect is
                // notifyDataSetChanged, which makes the RecyclerView rebind every row.
                adapter.setData(mDataList);
            }

            @Override
            public void onFailure() {
                // A failure only raises a long toast; the list keeps its current contents and no
                // retry is made.
                Toast.makeText(EnhancementTipsActivity.this,
                        "Network error, Please try it later!", Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Entry point for other screens; the intent carries no extras.
     */
    public static void startActivity(Context context) {
        Intent intent = new Intent(context, EnhancementTipsActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_enhancement_tips);
        initView();
        initData();
    }

    static class EnhancementTipsViewHolder extends RecyclerView.ViewHolder {

        public ImageView imageView;
        public TextView descriptionView;
        public TextView titleView;
        public View spaceView;
        public View cardView;

        public EnhancementTipsViewHolder(@NonNull View itemView) {
            super(itemView);
            imageView = itemView.findViewById(R.id.iv_tips_home);
            titleView = itemView.findViewById(R.id.tv_tips_home);
            cardView = itemView.findViewById(R.id.cardView);
            spaceView = itemView.findViewById(R.id.space);
            descriptionView = itemView.findViewById(R.id.tv_tips_home_des);
        }
    }

    static class EnhancementTipsAdapter extends RecyclerView.Adapter<EnhancementTipsViewHolder> {

        private Context context;
        private List<MagicTipsBean.DataListBean> dataList;

        private EnhancementTipsAdapter(Context context, List<MagicTipsBean.DataListBean> dataList) {
            this.context = context;
            this.dataList = dataList;
        }

        @NonNull
        @Override
        public EnhancementTipsViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View inflate = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_tips_home_enhancement, parent, false);
            return new EnhancementTipsViewHolder(inflate);
        }

        @Override
        public void onBindViewHolder(@NonNull EnhancementTipsViewHolder holder, int position) {
            ImageView imageView = holder.imageView;
            TextView titleView = holder.titleView;
            TextView descriptionView = holder.descriptionView;
            // position is always below getItemCount, which is dataList.size(), so this get stays
            // in range.
            MagicTipsBean.DataListBean bean = dataList.get(position);
            // Glide loads bean.img asynchronously. The transparent drawable fills the view while
            // loading and when loading fails, so a reused row shows blank instead of waiting with
            // an empty request.
            GlideRequestsFactory.with(context)
                    .load(bean.img)
                    .placeholder(R.drawable.transparent_white)
                    .error(R.drawable.transparent_white)
                    .into(imageView);
            titleView.setText(bean.title);
            descriptionView.setText(bean.des);

            // only the last item shows the bottom space
            if (position == dataList.size() - 1) {
                holder.spaceView.setVisibility(View.VISIBLE);
            } else {
                // Holders are recycled, so a holder that showed the spacer at the last position
                // must hide it again when rebound elsewhere. For example, with 5 rows only
                // position 4 shows it.
                holder.spaceView.setVisibility(View.GONE);
            }

        }

        @Override
        public int getItemCount() {
            return dataList.size();
        }

        /**
         * Swaps the list reference and redraws everything at once; notifyDataSetChanged gives
         * RecyclerView no per-item changes, so no item animations run.
         */
        public void setData(List<MagicTipsBean.DataListBean> dataList) {
            this.dataList = dataList;
            notifyDataSetChanged();
        }
    }

}
