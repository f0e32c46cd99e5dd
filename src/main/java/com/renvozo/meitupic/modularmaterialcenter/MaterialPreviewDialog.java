/*
 * Shows a list of materials in a dialog as a horizontally paged, scale-animated carousel, with a
 * download button and an "index/total" label for the current page. The dialog keeps its own copy
 * of the materials. currentIndex names the page the buttons refer to, and lastSelectedPosition the
 * page selectPosition handled last. Page changes arrive both through the pager callback a and
 * through the idle scroll listener. Both go through selectPosition, which rebinds the old page and
 * refreshes the buttons. Callers open the dialog with showPosition or showMaterial and push
 * download changes through onMaterialDownloadUpdated.
 */
package com.renvozo.meitupic.modularmaterialcenter;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import recycler.FadeItemAnimator;

import com.lsjwzh.widget.recyclerviewpager.RecyclerViewPager;
import com.renvozo.library.uxkit.dialog.SecureDialog;
import com.renvozo.meitupic.meltenor.core.baseentities.tables.DownloadEntity;
import com.renvozo.meitupic.meltenor.core.baseentities.tables.MaterialEntity;
import com.renvozo.meitupic.modularmaterialcenter.widget.recycleview.PagerScaleEffect;
import com.renvozo.pug.core.PugLog;

import java.util.ArrayList;
import java.util.List;

import logging.Logger2;

public class MaterialPreviewDialog extends com.renvozo.library.uxkit.dialog.SecureDialog implements RecyclerViewPager.c_2 {

    // 素材列表
    private ArrayList<MaterialEntity> materials;
    private MaterialPreviewAdapter previewAdapter;

    private Button downloadButton;
    private TextView positionText;
    private RecyclerViewPager pager;

    /**
     * 当前界面index
     */
    private int currentIndex;
    /**
     * -1 means no page has been selected yet, so the first selection has no previous item to
     * rebind.
     */
    private int lastSelectedPosition = -1;

    private DownloadListener2 downloadListener;

    public MaterialPreviewDialog(Activity owner, List<MaterialEntity> materials, DownloadListener2 listener) {
        this(owner, materials, listener, 0, 0);
    }

    /**
     * listType and apiType are accepted but never stored or read.
     */
    public MaterialPreviewDialog(Activity owner, List<MaterialEntity> materials, DownloadListener2 downloadListener, int listType, int apiType/*listType 和apiType参数 暂时没用*/) {
        super(owner, R.style.meitu_material_center__style_material_sticker_previewdialog);

        setOwnerActivity(owner);
        // Runs before the adapter is created so the adapter receives the copied list; with a null
        // or empty argument, materials stays null.
        setMaterials(materials);
        setContentView(R.layout.meitu_material_center__preview_dialog);
        setCanceledOnTouchOutside(true);

        this.downloadListener = downloadListener;

        previewAdapter = new MaterialPreviewAdapter(getContext());
        previewAdapter.setMaterials(this.materials);

        pager = (RecyclerViewPager) this.findViewById(R.id.rvp_material_content);
        LinearLayoutManager lm = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
        pager.setLayoutManager(lm);
        pager.setHasFixedSize(true);
        pager.setLongClickable(true);
        pager.setAdapter(previewAdapter);
        pager.setItemAnimator(new FadeItemAnimator());
        PagerScaleEffect scaleEffect = new PagerScaleEffect();
        scaleEffect.attachToPager(pager);
        pager.g(this);
        pager.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                // Once scrolling stops, the page under the pager is selected unless it was already
                // handled, so the same page is not processed twice.
                Boolean isIdle = newState == RecyclerView.SCROLL_STATE_IDLE;
                if(isIdle){
                    int firstIndex = pager.getCurrentPosition();
                    if (firstIndex != lastSelectedPosition) {
                        selectPosition(firstIndex);
                    }
                }
            }
        });

        downloadButton = (Button) findViewById(R.id.btn_material_preview_download);

        downloadButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Reads the current page and lets the listener decide what the click means; the
                // buttons are then redrawn from that material's possibly changed status.
                MaterialEntity material = MaterialPreviewDialog.this.materials.get(currentIndex);

                if (downloadListener != null && material != null) {
                    downloadListener.onDownloadClick(material);
                }
                updateButtons(material, isShowing());
            }
        });

        findViewById(R.id.btn_close).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (isShowing()) {
                    dismiss();
                }
            }
        });

        findViewById(R.id.click_area).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (isShowing()) {
                    dismiss();
                }
            }
        });

        positionText = (TextView) findViewById(R.id.material_position);

    }

    /**
     * Rebinds the previously selected page, if it is still in range, so its item reflects changes
     * made while it was selected, such as the cleared new flag. The new position then becomes both
     * the selected and the current page. An out-of-range position throws inside the try and is
     * only printed, and the indices stay updated.
     */
    private void selectPosition(int position) {
        if (lastSelectedPosition >= 0 && lastSelectedPosition < materials.size()) {
            refreshItemAt(lastSelectedPosition);
            PugLog.i("MaterialPreviewDialog", "mLastSelectedPosition:" + lastSelectedPosition);
        }
        lastSelectedPosition = position;
        currentIndex = position;
        try {
            MaterialEntity material = materials.get(position);
            if (material.isMelteNorNew()) {
                material.setMelteNorNew(false);
            }
            updateButtons(material, isShowing());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Rebinds a page only if it lies within one item of the visible range. For example, with pages
     * 3 to 5 visible, positions 2 to 6 are rebound and any other page is left for normal binding
     * when it scrolls in. Other layout managers skip the range check.
     */
    private void refreshItemAt(int position) {
        RecyclerView.LayoutManager lm = pager.getLayoutManager();
        if (lm instanceof LinearLayoutManager) {
            try {
                LinearLayoutManager linearLM = (LinearLayoutManager) lm;

                int start = linearLM.findFirstVisibleItemPosition() - 1;
                int end = linearLM.findLastVisibleItemPosition() + 1;

                if (position >= start && position <= end) {
                    bindItemAt(lm, position);
                }
            } catch (Throwable e) {
                Logger2.logThrowable("MaterialPreviewDialog", e);
            }
        } else {
            bindItemAt(lm, position);
        }
    }

    /**
     * Does nothing when the layout manager has no view laid out for the position.
     */
    private void bindItemAt(RecyclerView.LayoutManager lm, int position) {
        View itemView = lm.findViewByPosition(position);
        if (itemView != null) {
            RecyclerView.ViewHolder viewHolder = pager.getChildViewHolder(itemView);
            if (viewHolder != null) {
                previewAdapter.bindItem((MaterialPreviewAdapter.PreviewViewHolder) viewHolder, position);
            }
        }
    }

    /**
     * Pager page-change callback; it ignores a page the scroll listener has already handled.
     */
    @Override
    public void a(int oldPosition, int newPosition) {
        if (lastSelectedPosition != newPosition) {
            selectPosition(newPosition);
        }
    }

    /**
     * 设置当前素材列表
     */
    public void setMaterials(List<MaterialEntity> materials) {
        // Copies the entries into the dialog's own list and replaces earlier contents; a null or
        // empty argument leaves the current list unchanged.
        if (materials != null && materials.size() > 0) {
            if (this.materials == null) {
                this.materials = new ArrayList<>();
            } else {
                this.materials.clear();
            }
            this.materials.addAll(materials);
        }
    }

    /**
     * Out-of-range indices are ignored. The buttons are updated with isShowing passed as true
     * because the dialog may not be visible yet and updateButtons would otherwise skip; show is
     * called afterwards.
     */
    public void showPosition(int index) {
        if (materials != null && index >= 0 && index < materials.size()) {
            currentIndex = index;
            MaterialEntity material = materials.get(index);
            // Scrolls only when the adapter already holds that many items.
            if (index < previewAdapter.getItemCount()) {
                pager.scrollToPosition(index);
            }
            downloadButton.setTag(R.id.tag_material_show_materialid, material.getMaterialId());

            refreshItemAt(currentIndex);

            updateButtons(material, true);
            if (!isShowing()) {
                show();
            }
        }
    }


    /**
     * Finds the first entry with the same material id; a material not in the list shows nothing.
     */
    public void showMaterial(MaterialEntity material) {
        if (materials == null || material == null) {
            return;
        }

        int index = -1;
        for (int i = 0; i < materials.size(); i++) {
            MaterialEntity item = materials.get(i);
            if (item != null && item.getMaterialId() == material.getMaterialId()) {
                index = i;
                break;
            }
        }
        if (index != -1) {
            showPosition(index);
        }

    }

    /**
     * Redraws only when the dialog is showing and the given material has the same id as the
     * current page, so updates for other pages are ignored. The text comes from the dialog's own
     * copy of the current material, while the unlock check uses the passed material.
     */
    public void updateButtons(MaterialEntity material, boolean isShowing) {
        if (materials == null) {
            return;
        }
        if (currentIndex < 0 || currentIndex >= materials.size() || !isShowing) {
            return;
        }
        final MaterialEntity currentMaterial = materials.get(currentIndex);
        if (currentMaterial == null || currentMaterial.getMaterialId() != material.getMaterialId()) {
            return;
        }

        // 1.下载按钮
        if (downloadButton != null) {
            int status = currentMaterial.getDownloadStatus();

            // Status 2 shows the apply text and status 1 shows the downloading text with the
            // button disabled. Any other value shows the unlock or download text.
            switch (status) {
                case 2: {
                    downloadButton.setText(R.string.meitu_material_center__material_apply);
                    downloadButton.setEnabled(true);
                }
                break;

                case 1: {
                    downloadButton.setText(R.string.downloading_progress);
                    downloadButton.setEnabled(false);
                }
                break;
                default:
                    if(material.isUnlockStatus()){
                        downloadButton.setText(R.string.meitu_community_unlock);
                    }else{
                        downloadButton.setText(R.string.meitu_material_center__material_download);
                    }
                    downloadButton.setEnabled(true);
                    break;
            }
        }
        if (positionText != null) {
            // Pages are shown counting from one: currentIndex 0 of 5 reads "1/5".
            positionText.setText((currentIndex + 1) + "/" + materials.size());
        }
    }

    /**
     * Matches by material id and ignores a material that is not in the list. When the list holds a
     * different instance, its download time, status and progress are copied over so the list stays
     * current. Only status 2 rebinds the page, but the buttons are refreshed for every update.
     */
    public void onMaterialDownloadUpdated(MaterialEntity material) {
        if (material == null || materials == null) {
            return;
        }

        final int size = materials.size();

        // The starting 0 is never used on its own, because a missing match returns before position
        // is read.
        int position = 0;

        DownloadEntity target = null;

        for (int i = 0; i < size; i++) {
            MaterialEntity m = materials.get(i);

            if (m.getMaterialId() == material.getMaterialId()) {
                position = i;
                target = m;
                break;
            }
        }

        if (target == null) {
            return;
        }
        if (target != material) {
            target.setDownloadedTime(material.getDownloadedTime());
            target.setDownloadStatus(material.getDownloadStatus());
            target.setDownloadProgress(material.getDownloadProgress());
        }
        if (material.getDownloadStatus() == 2) {
            refreshItemAt(position);
        }


        updateButtons(material, isShowing());

    }

    public interface DownloadListener2 {
        void onDownloadClick(@NonNull MaterialEntity materialEntity);
    }
}
