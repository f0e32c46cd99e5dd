/*
 * Binds one sub-category entry into an already inflated item view and passes button taps on to a
 * FilterActionListener. The constructor looks up the child views once. In read-only mode the
 * download button, progress bar and use button are never looked up, so every path that touches
 * them checks isReadOnly first. bind fills the cover, count line, name, description and labels
 * from a SubCategoryEntity. updateActionButtons separately chooses which action control is
 * visible, so callers use both after creating the holder.
 */
package com.renvozo.meitupic.modularmaterialcenter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.renvozo.meitupic.meltenor.core.baseentities.Category;
import com.renvozo.meitupic.meltenor.core.baseentities.tables.SubCategoryEntity;
import com.renvozo.meitupic.meltenor.core.entities.SubCategoryFilter;
import com.renvozo.meitupic.modularmaterialcenter.widget.MultipleTextViewGroup;
import com.renvozo.mtxx.global.config.LocaleUtils;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import frame.GlideRequestsFactory;
import display.DensityUtils;

public class FilterViewHolder implements View.OnClickListener{
    private View itemView;
    private Context context;

    private TextView countView;
    private TextView nameView;
    private TextView descriptionView;
    private MultipleTextViewGroup labelGroup;

    private ImageView coverView;
    private ProgressBar progressBar;
    private Button batchDownloadButton;
    private TextView useButton;

    /**
     * When true, the three action views stay null and no click listener is ever set, so onClick
     * cannot fire.
     */
    private boolean isReadOnly;

    private FilterActionListener callback;

    /**
     * The view lookup runs here, so itemView must already be inflated with the expected ids before
     * construction.
     */
    public FilterViewHolder(Context context, View itemView, FilterActionListener callback, boolean readOnly) {
        this.context = context;
        this.itemView = itemView;
        this.callback = callback;
        isReadOnly = readOnly;
        bindViews();
    }

    private void bindViews() {
        coverView = (ImageView) itemView.findViewById(R.id.filter_cover);

        countView = (TextView) itemView.findViewById(R.id.filter_count);

        nameView = (TextView) itemView.findViewById(R.id.filter_name);

        descriptionView = (TextView) itemView.findViewById(R.id.filter_description);

        labelGroup = (MultipleTextViewGroup) itemView.findViewById(R.id.filter_label);

        if (!isReadOnly) {
            batchDownloadButton = (Button) itemView.findViewById(R.id.batch_download_filter_btn);
            batchDownloadButton.setOnClickListener(this);

            progressBar = (ProgressBar) itemView.findViewById(R.id.batch_download_filter_bar);

            useButton = (TextView) itemView.findViewById(R.id.use_filter_btn);
            useButton.setOnClickListener(this);
        }
    }

    public View getItemView() {
        return itemView;
    }

    /**
     * Shows exactly one of the download button, the progress bar or the use button, chosen by the
     * first true flag in argument order. For example, (false, true, true, false) shows the
     * progress bar because isDownloading is checked before enableUse. The flags are unboxed, so
     * none may be null. In read-only mode the method does nothing.
     */
    public void updateActionButtons(Boolean enableDownload, Boolean isDownloading, Boolean enableUse, Boolean downloadImageIsShown) {
        if (isReadOnly) {
            return;
        }
        if (enableDownload) {
            batchDownloadButton.setBackgroundResource(R.drawable.meitu_material_center__filter_batch_download_btn_bg);
            batchDownloadButton.setVisibility(View.VISIBLE);
            batchDownloadButton.setClickable(true);
            progressBar.setVisibility(View.GONE);
            useButton.setVisibility(View.GONE);
        } else if (isDownloading) {
            batchDownloadButton.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
            useButton.setVisibility(View.GONE);
        } else if (enableUse) {
            batchDownloadButton.setVisibility(View.GONE);
            useButton.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
        } else if (downloadImageIsShown) {
            batchDownloadButton.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
            useButton.setVisibility(View.GONE);
        } else {
            batchDownloadButton.setBackgroundResource(R.drawable.meitu_material_center__filter_btn_download_disabled);
            batchDownloadButton.setVisibility(View.VISIBLE);
            batchDownloadButton.setClickable(false);
            useButton.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * A null entity leaves every view untouched.
     */
    public void bind(SubCategoryEntity subCategoryEntity) {
        if (subCategoryEntity == null) {
            return;
        }
        // Only an editable holder showing a SubCategoryFilter gets the detail image and the plain
        // count. Read-only holders always take the list-style branch below, even for a
        // SubCategoryFilter.
        if (!isReadOnly && subCategoryEntity instanceof SubCategoryFilter) {
            GlideRequestsFactory.with(context).load(((SubCategoryFilter) subCategoryEntity).getDetailImageUrl())
                                .placeholder(R.drawable.meitu_material_center__material_preview_item_bg_transparent_one_column)
                                .error(R.drawable.meitu_material_center__material_preview_item_bg_transparent_one_column)
                    .into(coverView);
            countView.setText(context.getString(R.string.meitu_material_center__filter_material_total_count, subCategoryEntity.getMaterials().size()));
        } else {
            // Sizes the cover to a 284:160 ratio of the screen width; for example, a 1080 px wide
            // screen gives 1080 / 284 * 160 ≈ 608 px height.
            int height = (int)((DensityUtils.getScreenWidth() / 284f) * 160);
            ViewGroup.LayoutParams layoutParams = coverView.getLayoutParams();
            layoutParams.height = height;
            coverView.setLayoutParams(layoutParams);
            GlideRequestsFactory.with(context).load(subCategoryEntity.getListImageUrl())
                                .placeholder(R.drawable.meitu_material_center__material_preview_item_bg_transparent_one_column)
                                .error(R.drawable.meitu_material_center__material_preview_item_bg_transparent_one_column).into(coverView);

            Category category = Category.getCategory(subCategoryEntity.getCategoryId());

            String timeStr;
            // The entity's end time is in seconds and is converted here to milliseconds; zero
            // selects the no-limit text instead of a date.
            long endTime = subCategoryEntity.getEndTime() * 1000L;
            if ( endTime!= 0) {
                Locale locale = LocaleUtils.getLocale();
                SimpleDateFormat format;
                // Locale.equals compares every field, so only a locale equal to plain English uses
                // day-first order, and any other locale uses year-first order.
                if (Locale.ENGLISH.equals(locale)) {
                    format = new SimpleDateFormat("dd.MM.yyyy");
                } else {
                    format = new SimpleDateFormat("yyyy.MM.dd");
                }
                Date date = new Date(endTime);
                // The leading spaces separate the end-time text from the count text it is appended
                // to.
                timeStr = "      " + context.getString(R.string.meitu_material_center__material_use_end_time)
                            + context.getString(R.string.meitu_material_center__material_use_to)
                        + format.format(date);
            } else {
                timeStr = "      " + context.getString(R.string.meitu_material_center__material_use_end_time)
                            + context.getString(R.string.meitu_material_center__material_use_no_limit);
            }
            Locale locale = LocaleUtils.getLocale();
            String material;
            // English joins count, category name and suffix with spaces. Other locales pass the
            // count into a format string and append the category name with no space.
            if (Locale.ENGLISH.equals(locale)) {
                material = subCategoryEntity.getMaterials().size() + " "
                        + context.getString(category.getCategoryNameResId()) + " "
                        + context.getString(R.string.meitu_material_center__member_material_total_count);
            } else {
                material = context.getString(R.string.meitu_material_center__member_material_total_count, subCategoryEntity.getMaterials().size())
                        + context.getString(category.getCategoryNameResId());
            }

            countView.setText(material + timeStr);
        }

        nameView.setText(subCategoryEntity.getName());

        // An empty or null description or label hides its view instead of showing empty text.
        String description = subCategoryEntity.getDetailDescription();
        if (!TextUtils.isEmpty(description)) {
            descriptionView.setText(description);
        } else {
            descriptionView.setVisibility(View.GONE);
        }

        String label = subCategoryEntity.getDetailLabel();
        if (!TextUtils.isEmpty(label)) {
            // A comma list such as "a,b,c" becomes three label entries.
            String[] labels = label.split(",");
            if (labels != null) {
                List<String> labelList = Arrays.asList(labels);
                labelGroup.setTextViews(labelList);
            }
        } else {
            labelGroup.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        // Dispatches by view id; a tap is dropped when no callback was given.
        int id = v.getId();
        if (id == R.id.batch_download_filter_btn) {
            if (callback != null) {
                callback.onBatchDownload();
            }
        } else if (id == R.id.use_filter_btn) {
            if (callback != null) {
                callback.onUse();
            }
        }
    }

    public interface FilterActionListener {

        void onBatchDownload();

        void onUse();
    }
}
