/*
 * Lists photo-editing tips, fetched as JSON from a config URL, in a vertical RecyclerView.
 * onCreate builds the list on the empty mDataList first, then initData fetches the tips. On
 * success the parsed data_list replaces the contents of mDataList and the adapter redraws. Tapping
 * a row opens TipsDetailActivity with that tip and its position. On failure a toast appears and
 * the list stays as it was.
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
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import frame.GlideRequestsFactory;
import app.download2.ConfigUrls;
import app.download2.DownloadCallback;
import app.download2.HttpFetcher;
import utils.GsonUtils;
import com.renvozo.toolcollection.videoeditor.bean.TipsBean;

import java.util.ArrayList;
import java.util.List;

public class TipsActivity extends AppCompatActivity {

    private final String TAG = getClass().getSimpleName();
    /**
     * Created in initView. The fetch callback in initData uses it, so initView must run first.
     */
    private TipsAdapter adapter;

    public static void startActivity(Context context) {
        Intent intent = new Intent(context, TipsActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tips);
        initView();
        initData();
    }

    private void initData() {
        HttpFetcher.fetch(ConfigUrls.TIPS_URL, new DownloadCallback() {
            @Override
            public void onSuccess(String json) {
                // GsonUtils returns null for an empty body or text that doesn't parse. In that case
                // the list keeps what it shows now.
                TipsBean tipsBean = GsonUtils.fromJson(json, TipsBean.class);
                if (tipsBean == null) {
                    return;
                }
                List<TipsBean.DataListBean> data_list = tipsBean.data_list;
                // A missing or empty list only logs and returns, so the current rows stay.
                if (data_list == null || data_list.size() <= 0) {
                    Log.d(TAG, "success: data_list == null || data_list.size() <= 0");
                    return;
                }
                // The shared list is refilled in place. The adapter already holds this same list,
                // and setData hands it over again to trigger a full redraw.
                mDataList.clear();
                mDataList.addAll(data_list);
                adapter.setData(mDataList);
            }

            @Override
            public void onFailure() {
                // The toast is the only response to a failure; the list keeps its current rows.
                Toast.makeText(TipsActivity.this, "Network error, Please try it later!", Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * A field initializer runs during construction, before onCreate, so the adapter always
     * receives a non-null list.
     */
    private List<TipsBean.DataListBean> mDataList = new ArrayList<>();

    private void initView() {
        findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.btn_toolbar_right_navi).setVisibility(View.GONE);
        TextView tv_toolbar_title = findViewById(R.id.tv_toolbar_title);
        tv_toolbar_title.setText(getString(R.string.meitu_app__photo_edit_tip));
        RecyclerView recycle_view = findViewById(R.id.recycle_view);
        // Vertical and not reversed, so the first tip is at the top.
        LinearLayoutManager manager = new LinearLayoutManager(this, RecyclerView.VERTICAL, false);
        recycle_view.setLayoutManager(manager);
        adapter = new TipsAdapter(this, mDataList);
        recycle_view.setAdapter(adapter);
    }

    /**
     * The adapter keeps a reference to the list it is given rather than a copy, so it shows later
     * changes once notified.
     */
    static class TipsAdapter extends RecyclerView.Adapter<TipsViewHolder> {

        private Context context;
        private List<TipsBean.DataListBean> dataList;

        @Override
        public int getItemCount() {
            return dataList.size();
        }

        @Override
        public void onBindViewHolder(@NonNull TipsViewHolder holder, int position) {
            ImageView coverImage = holder.coverImage;
            TextView coverDesc = holder.coverDesc;
            TipsBean.DataListBean dataBean = dataList.get(position);
            // The placeholder and the error image are the same, so a cover that is missing or
            // fails to load leaves a blank card.
            GlideRequestsFactory.with(context)
                    .load(dataBean.cover_img)
                    .placeholder(R.drawable.transparent_white)
                    .error(R.drawable.transparent_white)
                    .into(coverImage);

            coverDesc.setText(dataBean.cover_des);
            // The listener is set again on each bind because holders are recycled. Each listener
            // keeps the dataBean and position of its own bind.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    TipsDetailActivity.startActivity(context, dataBean, position);
                }
            });
            // Only the last row shows its spacer. With 5 tips, only position 4 shows it. The else
            // branch clears the spacer on a recycled holder that showed it before.
            if (position == dataList.size() - 1) {
                holder.spaceView.setVisibility(View.VISIBLE);
            } else {
                holder.spaceView.setVisibility(View.GONE);
            }
        }

        @NonNull
        @Override
        public TipsViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // attachToRoot is false because the RecyclerView adds the row itself.
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_tips_home, parent, false);
            return new TipsViewHolder(view);
        }

        public void setData(List<TipsBean.DataListBean> dataList) {
            this.dataList = dataList;
            notifyDataSetChanged();
        }

        private TipsAdapter(Context context, List<TipsBean.DataListBean> dataList) {
            this.context = context;
            this.dataList = dataList;
        }
    }

    /**
     * Looks up each row's views once, so binding does not search the row again.
     */
    static class TipsViewHolder extends RecyclerView.ViewHolder {

        public ImageView coverImage;
        public TextView coverDesc;
        public View cardView;
        public View spaceView;

        public TipsViewHolder(@NonNull View itemView) {
            super(itemView);
            coverImage = itemView.findViewById(R.id.iv_tips_home);
            coverDesc = itemView.findViewById(R.id.tv_tips_home);
            cardView = itemView.findViewById(R.id.cardView);
            spaceView = itemView.findViewById(R.id.space);
        }

    }
}
