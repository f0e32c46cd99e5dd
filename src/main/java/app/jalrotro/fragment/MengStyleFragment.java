/*
 * Shows a three-column grid of style cards, two selectable styles with ids 10 and 11 and a
 * placeholder with id -1 that ignores taps, and draws a pink border on the card at selectedIndex.
 * Tapping a card logs an event and, unless it is already selected, asks the JalroTroBottomFragment
 * listener to apply that style. On a network that is not Wi-Fi and without either stored tips flag
 * set, it first shows a confirmation dialog whose accept button applies the style, moves the
 * selection and replaces both flags with true. The host supplies the listener through setListener
 * and can move the selection through setSelectedIndex.
 */
package app.jalrotro.fragment;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.makeramen.roundedimageview.RoundedImageView;
import com.renvozo.analyticswrapper.EventReporter;
import com.renvozo.app.meitucamera.R;
import com.renvozo.app.meitucamera.widget.PreviewLayoutHelper;
import com.renvozo.meitupic.meltenor.core.baseentities.SubModule;
import com.renvozo.mtxx.global.config.AppConfig;

import app.util3.AppTools;
import frame.GlideRequestsFactory;
import material.config.TipsConfig;
import utils.NetworkUtils;
import app.material.observer.PrefOption;
import toast.ToastUtil;

import java.util.ArrayList;
import java.util.HashMap;

public class MengStyleFragment extends Fragment {
    /**
     * Position in the item list, not a style id: 0 is style 10, 1 is style 11, 2 the placeholder.
     */
    private int selectedIndex;

    JalroTroBottomFragment listener;

    StyleAdapter adapter;

    /**
     * Requires the root to have layout params, which inflate gives when a container is passed;
     * height becomes PreviewLayoutHelper.topOffset.
     */
    private void applyCardHeight(View parent) {
        ViewGroup.LayoutParams lp = parent.getLayoutParams();
        lp.height = PreviewLayoutHelper.topOffset;
        parent.setLayoutParams(lp);
    }

    public static MengStyleFragment newInstance() {
        MengStyleFragment fragment = new MengStyleFragment();
        // Created with an empty arguments bundle; no arguments are read.
        fragment.setArguments(new Bundle());
        return fragment;
    }

    public MengStyleFragment() {
        // Initial selection is index 0 when AppConfig.retryLimit equals 10, otherwise index 1.
        selectedIndex = AppConfig.retryLimit == 10 ? 0 : 1;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.meitu_camera__fragment_meng_style, container, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        RecyclerView recyclerView = view.findViewById(R.id.recyclerView);
        // Three columns, so the three items fill one row.
        recyclerView.setLayoutManager(new GridLayoutManager(getContext(),3));

        ArrayList<StyleItem> items = new ArrayList<>();

        StyleItem style1 = new StyleItem(10,R.drawable.meitu_mengqq__sytle_card_bg_1,getString(R.string.meitu_camera__jalrotro_classsical_tips));
        StyleItem style2 = new StyleItem(11,R.drawable.meitu_mengqq__sytle_card_bg_2,getString(R.string.meitu_camera__jalrotro_inset_style));
        // Style id -1 marks the card that gets a no-op click listener in the adapter.
        StyleItem style3 = new StyleItem(-1,R.drawable.meitu_camera__mqq_sytle_not_ready_bg,getString(R.string.meitu_camera__jalrotro_coming_soon));


        items.add(style1);
        items.add(style2);
        items.add(style3);


        // Kept in a field so setSelectedIndex can refresh the grid; before this runs the adapter
        // is null and setSelectedIndex only stores the index.
        recyclerView.setAdapter(adapter = new StyleAdapter(items));

        applyCardHeight(view);

    }

    class StyleItem {
        StyleItem(int styleId,int imageRes, String text) {
            this.imageRes = imageRes;
            this.text = text;
            this.styleId = styleId;
        }

        int imageRes;
        public String text;
        int styleId;
    }


    /**
     * Redraws every card so the border moves to the new index; no listener is called.
     */
    public void setSelectedIndex(int index) {
        this.selectedIndex = index;
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    class StyleViewHolder extends RecyclerView.ViewHolder {

        private RoundedImageView image;
        private TextView title;


        StyleViewHolder(View itemView) {
            super(itemView);
            image = itemView.findViewById(R.id.imageView5);
            title = itemView.findViewById(R.id.textView7);
        }
    }


    class StyleAdapter extends RecyclerView.Adapter<StyleViewHolder> {

        ArrayList<StyleItem> items;

        StyleAdapter(ArrayList<StyleItem> items) {
            this.items = items;
        }


        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public void onBindViewHolder(@androidx.annotation.NonNull StyleViewHolder holder, int position) {

            StyleItem styleItem = items.get(position);

            // A null item leaves the holder with whatever title, listener and image it had before.
            if (styleItem == null) return;

            holder.title.setText(styleItem.text);

            if (styleItem.styleId == -1) {
                // Every bind sets a listener, so a recycled holder never keeps the previous card's
                // action.
                holder.itemView.setOnClickListener((view) -> {
                });
            } else {
                // The bound position is captured and later becomes the new selectedIndex.
                holder.itemView.setOnClickListener((view) ->  onItemClick(styleItem, position, view));
            }
            // With selectedIndex 1, position 1 gets rgb(255,157,171) and positions 0 and 2 get
            // white; all cards are white while the fragment has no context.
            final int selectColor = getContext() == null || selectedIndex != position ? Color.WHITE : Color.rgb(255, 157, 171);
            holder.image.setBorderColor(selectColor);
            GlideRequestsFactory
                    .with(getContext())
                    .load(styleItem.imageRes)
                    .into(holder.image);
        }

        private void onItemClick(StyleItem styleItem, int position, View view) {
            HashMap<String, String> param = new HashMap<>(1);
            // The style id is sent as text, for example "10".
            param.put("风格", "" + styleItem.styleId);
            // Logged before the selected check, so tapping the already selected card still sends
            // the event.
            EventReporter.onEvent("zaldemex_animestyletry", param);

            if (selectedIndex == position) return;
            if (NetworkUtils.isNetworkAvailable(getContext())) {
                PrefOption<Boolean> prefOption1 = TipsConfig.tipsByModule.get(SubModule.MQQ_MATERIAL);
                PrefOption<Boolean> prefOption2 = TipsConfig.tipsByModule.get(SubModule.MQQ_MUSIC);
                // Wi-Fi or either flag being true applies the style at once; this path does not
                // change selectedIndex, which is left to the host.
                if (NetworkUtils.isWifi(getContext())
                        || (prefOption1 != null && prefOption1.getBoolean())
                        || (prefOption2 != null && prefOption2.getBoolean())) {
                    if (listener != null) {
                        listener.applyJalroTroItem(styleItem.styleId, position);
                    }
                } else {
                    Context context = getContext();
                    // Without a context no dialog is shown and nothing is applied.
                    if (context == null) {
                        return;
                    }
                    Dialog dialog = AppTools.showTwoButtonDialog(
                            context,
                            context.getString(com.renvozo.framework.R.string.network_alert),
                            context.getString(com.renvozo.framework.R.string.non_wifi_alert),
                            context.getString(com.renvozo.framework.R.string.continue_download),
                            (dialog2, which) -> {
                                dialog2.dismiss();
                                if (listener != null) {
                                    listener.applyJalroTroItem(styleItem.styleId, position);
                                }
                                // On accept the selection is moved here, even when no listener is
                                // set.
                                selectedIndex = position;
                                notifyDataSetChanged();
                                // Both flags are replaced with new PrefOption objects built with
                                // true, keyed by the prefix plus the module name.
                                TipsConfig.tipsByModule.put(SubModule.MQQ_MATERIAL, new PrefOption("key_non_wifi_download_prefix" + SubModule.MQQ_MATERIAL.name(), true));
                                TipsConfig.tipsByModule.put(SubModule.MQQ_MUSIC, new PrefOption("key_non_wifi_download_prefix" + SubModule.MQQ_MUSIC.name(), true));
                            },
                            context.getString(com.renvozo.framework.R.string.meitu_cancel),
                            (dialog2, which) -> dialog2.dismiss() );
                    // Not cancelable, so the user must pick one of the two buttons.
                    dialog.setCancelable(false);
                }
            } else {
                // With no network nothing is applied and only a toast is shown.
                ToastUtil.showResToast(R.string.material_center_feedback_error_network);
            }
        }
        @androidx.annotation.NonNull
        @Override
        public StyleViewHolder onCreateViewHolder(@androidx.annotation.NonNull ViewGroup parent, int viewType) {
            View view = getLayoutInflater().inflate(R.layout.meitu_camera__fragment_meng_style_item, parent, false);
            return new StyleViewHolder(view);
        }
    }

    /**
     * Without a listener, taps still log events and the dialog path still moves the selection, but
     * no style is applied.
     */
    public void setListener(JalroTroBottomFragment listener) {
        this.listener = listener;
    }


}
