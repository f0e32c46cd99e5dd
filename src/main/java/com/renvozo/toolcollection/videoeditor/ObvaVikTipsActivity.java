/*
 * Shows the magic tips list from ConfigUrls.magicTipsUrl and scrolls it to a tip chosen by the
 * caller. startActivity puts TipsIndexBean.index into the intent, and initData reads it into
 * mIndex before starting the fetch. After a non-empty response the rows are refilled and the list
 * is scrolled to that position through ThreadDispatcher.runOnMainThread. Rows show a Glide-loaded
 * image, a title and a description, and the last row also shows a bottom spacer.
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
import app.download2.ThreadDispatcher;
import utils.GsonUtils;
import com.renvozo.toolcollection.videoeditor.bean.MagicTipsBean;
import com.mt.util.TipsIndexBean;
import frame.GlideRequestsFactory;

import java.util.ArrayList;
import java.util.List;

public class ObvaVikTipsActivity extends AppCompatActivity {

    private final String TAG = this.getClass().getSimpleName();
    /**
     * Extra key written by startActivity and read back by initData.
     */
    private static String KEY_INDEX = "key_index";
    public static final int DEFAULT_INDEX = 0;

    private List<MagicTipsBean.DataListBean> mDataList = new ArrayList<>();
    private ObvaVikTipsAdapter adapter;
    /**
     * Row to scroll to once data arrives; 0 when the intent lacks the extra.
     */
    private int mIndex;
    /**
     * Kept as a field because scrollToIndex needs the layout manager long after initView has
     * returned.
     */
    private LinearLayoutManager mLinearLayoutManager;

    private void initView() {
        findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        findViewById(R.id.btn_toolbar_right_navi).setVisibility(View.GONE);
        TextView tvToolbarTitle = findViewById(R.id.tv_toolbar_title);
        tvToolbarTitle.setText(getString(R.string.edit_beauty_tips_title));


        RecyclerView recycleView = findViewById(R.id.recycle_view);

        mLinearLayoutManager = new LinearLayoutManager(this);
        mLinearLayoutManager.setOrientation(RecyclerView.VERTICAL);
        recycleView.setLayoutManager(mLinearLayoutManager);

        // The adapter must exist before initData, since its callback calls adapter.setData.
        adapter = new ObvaVikTipsAdapter(this, mDataList);
        recycleView.setAdapter(adapter);
    }

    private void initData() {
        Intent intent = getIntent();
        if (intent != null) {
            // Read before the fetch starts, so mIndex is already set when the callback scrolls.
            mIndex = intent.getIntExtra(KEY_INDEX, DEFAULT_INDEX);
        }
        HttpFetcher.fetch(ConfigUrls.magicTipsUrl, new DownloadCallback() {

            @Override
            public void onSuccess(String data) {
                // GsonUtils parses the reply; a null bean returns early with no refill and no
                // scroll.
                MagicTipsBean magicTipsBean = GsonUtils
                        .fromJson(data, MagicTipsBean.class);
                if (magicTipsBean == null) return;
                List<MagicTipsBean.DataListBean> data_list = magicTipsBean.data_list;
                // A missing or empty list is only logged. Existing rows stay, and the scroll is
                // skipped too.
                if (data_list == null || data_list.size() <= 0) {
                    Log.d(TAG, "success: data_list == null || data_list.size() <= 0");
                    return;
                }
                // Clearing first makes the new reply replace the rows instead of being appended to
                // them.
                mDataList.clear();
                mDataList.addAll(data_list);
                // The adapter already holds mDataList; the full notifyDataSetChanged is what makes
                // every row rebind.
                adapter.setData(mDataList);
                // The scroll comes after setData, so the adapter already reports the new row
                // count. For example, with 8 tips and mIndex 5, the sixth tip is brought into
                // view.
                ThreadDispatcher.runOnMainThread(() -> {
                    scrollToIndex();
                });
            }

            @Override
            public void onFailure() {
                // A failure shows a long toast only; the list is not refilled and no scroll
                // happens.
                Toast.makeText(ObvaVikTipsActivity.this,
                        "Network error, Please try it later!", Toast.LENGTH_LONG).show();
            }
        });
    }

    private void scrollToIndex() {
        // scrollToPosition jumps without animation and scrolls only as far as needed to make the
        // row visible, so it may not end up at the top.
        mLinearLayoutManager.scrollToPosition(mIndex);

    }

    /**
     * tipsIndexBean must not be null; its index field becomes the scroll target.
     */
    public static void startActivity(Context context, TipsIndexBean tipsIndexBean) {
        Intent intent = new Intent(context, ObvaVikTipsActivity.class);
        intent.putExtra(KEY_INDEX, tipsIndexBean.index);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_magic_pen_tips);
        initView();
        initData();
    }

    static class ObvaVikTipsViewHolder extends RecyclerView.ViewHolder {

        public ImageView imageView;
        public TextView descriptionView;
        public TextView titleView;
        public View spaceView;
        public View cardView;

        public ObvaVikTipsViewHolder(@NonNull View itemView) {
            super(itemView);
            imageView = itemView.findViewById(R.id.iv_tips_home);
            titleView = itemView.findViewById(R.id.tv_tips_home);
            cardView = itemView.findViewById(R.id.cardView);
            spaceView = itemView.findViewById(R.id.space);
            descriptionView = itemView.findViewById(R.id.tv_tips_home_des);
        }
    }

    static class ObvaVikTipsAdapter extends RecyclerView.Adapter<ObvaVikTipsViewHolder> {

        private Context context;
        private List<MagicTipsBean.DataListBean> dataList;

        private ObvaVikTipsAdapter(Context context, List<MagicTipsBean.DataListBean> dataList) {
            this.context = context;
            this.dataList = dataList;
        }

        @NonNull
        @Override
        public ObvaVikTipsViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View inflate = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_tips_home_magic, parent, false);
            return new ObvaVikTipsViewHolder(inflate);
        }

        @Override
        public void onBindViewHolder(@NonNull ObvaVikTipsViewHolder holder, int position) {
            ImageView imageView = holder.imageView;
            TextView titleView = holder.titleView;
            TextView descriptionView = holder.descriptionView;

            // RecyclerView binds only positions below getItemCount, so this get stays inside
            // dataList.
            MagicTipsBean.DataListBean bean = dataList.get(position);
            // Glide loads bean.img asynchronously, showing the transparent drawable while loading
            // and on error.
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
                // Holders are reused, so a holder that showed the spacer at the end must hide it
                // when bound earlier. With 8 rows, only position 7 shows it.
                holder.spaceView.setVisibility(View.GONE);
            }

        }

        @Override
        public int getItemCount() {
            return dataList.size();
        }

        /**
         * Replaces the list reference and redraws all rows; the coarse notification runs no item
         * animations.
         */
        public void setData(List<MagicTipsBean.DataListBean> dataList) {
            this.dataList = dataList;
            notifyDataSetChanged();
        }
    }

}
