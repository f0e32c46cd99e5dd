/*
 * Shows a vertical list of flow tips loaded as JSON from ConfigUrls.flowTipsUrl. onCreate sets the
 * layout and runs initView, which builds the toolbar and attaches a FlowTipsAdapter backed by
 * mDataList. It then runs initData, whose fetch callback refills mDataList and asks the adapter to
 * redraw. Rows use the item_tips_home_magic layout with an image, title and description, plus a
 * bottom spacer on the final row only.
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

public class FlowTipsActivity extends AppCompatActivity {

    /**
     * Taken from the runtime class, so log output names this activity.
     */
    private final String TAG = this.getClass().getSimpleName();
    public static final int DEFAULT_INDEX = 0;

    /**
     * The adapter holds this same list object, so changes made here by initData are what the
     * adapter counts and binds.
     */
    private List<MagicTipsBean.DataListBean> mDataList = new ArrayList<>();
    private FlowTipsAdapter adapter;

    private void initView() {
        findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // This screen uses just the back button and title; GONE takes the right button out of the
        // layout entirely.
        findViewById(R.id.btn_toolbar_right_navi).setVisibility(View.GONE);
        TextView tvToolbarTitle = findViewById(R.id.tv_toolbar_title);
        tvToolbarTitle.setText(getString(R.string.title_flow_tips));


        RecyclerView recycleView = findViewById(R.id.recycle_view);

        LinearLayoutManager manager = new LinearLayoutManager(this);
        manager.setOrientation(RecyclerView.VERTICAL);
        recycleView.setLayoutManager(manager);

        // The adapter must exist before initData runs, since the success callback calls
        // adapter.setData.
        adapter = new FlowTipsAdapter(this, mDataList);
        recycleView.setAdapter(adapter);
    }

    private void initData() {
        HttpFetcher.fetch(ConfigUrls.flowTipsUrl, new DownloadCallback() {

            @Override
            public void onSuccess(String data) {
                // The response is parsed with GsonUtils; a null bean stops here with the current
                // rows unchanged.
                MagicTipsBean magicTipsBean = GsonUtils
                        .fromJson(data, MagicTipsBean.class);
                if (magicTipsBean == null) return;
                List<MagicTipsBean.DataListBean> data_list = magicTipsBean.data_list;
                // A null or empty list is logged and ignored, so an empty reply never clears rows
                // that are already displayed.
                if (data_list == null || data_list.size() <= 0) {
                    Log.d(TAG, "success: data_list == null || data_list.size() <= 0");
                    return;
                }
                // Clear, then addAll, so a new response replaces the rows; 4 old rows plus a reply
                // of 6 gives 6, not 10.
                mDataList.clear();
                mDataList.addAll(data_list);
                // Same list reference as before; what matters is the full notifyDataSetChanged
                // that makes every row rebind.
                adapter.setData(mDataList);
            }

            @Override
            public void onFailure() {
                // On failure the user only sees a long toast; the list is not changed and nothing
                // retries.
                Toast.makeText(FlowTipsActivity.this,
                        "Network error, Please try it later!", Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Opens the screen with a plain intent and no extras.
     */
    public static void startActivity(Context context) {
        Intent intent = new Intent(context, FlowTipsActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_folw_tips);
        initView();
        initData();
    }

    static class FlowTipsViewHolder extends RecyclerView.ViewHolder {

        public ImageView imageView;
        public TextView descriptionView;
        public TextView titleView;
        public View spaceView;
        public View cardView;

        public FlowTipsViewHolder(@NonNull View itemView) {
            super(itemView);
            imageView = itemView.findViewById(R.id.iv_tips_home);
            titleView = itemView.findViewById(R.id.tv_tips_home);
            cardView = itemView.findViewById(R.id.cardView);
            spaceView = itemView.findViewById(R.id.space);
            descriptionView = itemView.findViewById(R.id.tv_tips_home_des);
        }
    }

    static class FlowTipsAdapter extends RecyclerView.Adapter<FlowTipsViewHolder> {

        private Context context;
        private List<MagicTipsBean.DataListBean> dataList;

        private FlowTipsAdapter(Context context, List<MagicTipsBean.DataListBean> dataList) {
            this.context = context;
            this.dataList = dataList;
        }

        @NonNull
        @Override
        public FlowTipsViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View inflate = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_tips_home_magic, parent, false);
            return new FlowTipsViewHolder(inflate);
        }

        @Override
        public void onBindViewHolder(@NonNull FlowTipsViewHolder holder, int position) {
            ImageView imageView = holder.imageView;
            TextView titleView = holder.titleView;
            TextView descriptionView = holder.descriptionView;

            // RecyclerView asks only for positions below getItemCount, so this lookup stays inside
            // dataList.
            MagicTipsBean.DataListBean bean = dataList.get(position);
            // The image loads asynchronously through Glide. The transparent drawable is shown
            // while it loads and if it fails, so a reused row never keeps a stale request's empty
            // wait.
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
                // Needed because holders are reused: one that showed the spacer at the end must
                // hide it when bound to an earlier row. With 3 rows, only position 2 keeps it.
                holder.spaceView.setVisibility(View.GONE);
            }

        }

        @Override
        public int getItemCount() {
            return dataList.size();
        }

        /**
         * Takes the new list reference and redraws all rows; the coarse notification also means no
         * per-item animations.
         */
        public void setData(List<MagicTipsBean.DataListBean> dataList) {
            this.dataList = dataList;
            notifyDataSetChanged();
        }
    }

}
