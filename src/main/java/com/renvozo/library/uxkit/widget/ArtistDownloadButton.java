/*
 * A text button whose look depends on two pieces of state, status and locked. Every change to
 * either goes through refresh(), which picks the label string and the background colour. The
 * public state methods map onto the three statuses: four names set not downloaded, three set
 * downloading and three set downloaded. Each of them only calls setStatus with that constant. The
 * constructor calls refresh() so the button shows its download or unlock label before any other
 * call.
 */
package com.renvozo.library.uxkit.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;

import androidx.appcompat.widget.AppCompatTextView;

import com.renvozo.framework.R;

/**
 * The download button of a material album: "Download" (or "Share to unlock" while the album is
 * locked), "Downloading", then "Apply". getStatus() tells which: {@link #STATUS_NOT_DOWNLOADED},
 * {@link #STATUS_DOWNLOADING} or {@link #STATUS_DOWNLOADED}.
 */
public class ArtistDownloadButton extends AppCompatTextView {

    public static final int STATUS_NOT_DOWNLOADED = 0;
    public static final int STATUS_DOWNLOADING = 1;
    public static final int STATUS_DOWNLOADED = 2;

    /**
     * Only setStatus changes this field, and every caller passes one of the three constants.
     */
    private int status = STATUS_NOT_DOWNLOADED;
    private boolean locked;

    public ArtistDownloadButton(Context context) {
        this(context, null);
    }

    public ArtistDownloadButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
        setTextColor(Color.WHITE);
        refresh();
    }

    public int getStatus() {
        return status;
    }

    /** A locked album asks to be unlocked before its download. */
    public void setUnlockStatus(boolean locked) {
        // The flag only affects the not-downloaded label, so a downloading or downloaded button
        // keeps its text. The flag still shows once the status returns to not downloaded.
        this.locked = locked;
        refresh();
    }

    public void setNotDownloadedState() {
        setStatus(STATUS_NOT_DOWNLOADED);
    }

    public void showDownloadable() {
        setStatus(STATUS_NOT_DOWNLOADED);
    }

    public void showDownloadState() {
        setStatus(STATUS_NOT_DOWNLOADED);
    }

    public void showInitial() {
        setStatus(STATUS_NOT_DOWNLOADED);
    }

    public void setDownloadingState() {
        setStatus(STATUS_DOWNLOADING);
    }

    public void showDownloading() {
        setStatus(STATUS_DOWNLOADING);
    }

    public void showDownloadingState() {
        setStatus(STATUS_DOWNLOADING);
    }

    public void setDownloadedState() {
        setStatus(STATUS_DOWNLOADED);
    }

    public void showDownloaded() {
        setStatus(STATUS_DOWNLOADED);
    }

    public void showDownloadedState() {
        setStatus(STATUS_DOWNLOADED);
    }

    private void setStatus(int status) {
        this.status = status;
        refresh();
    }

    private void refresh() {
        switch (status) {
            case STATUS_DOWNLOADING:
                setText(R.string.meitu_material_center__action_downloading);
                setBackgroundColor(Color.GRAY);
                break;
            case STATUS_DOWNLOADED:
                setText(R.string.meitu_material_center__material_apply);
                setBackgroundColor(Color.parseColor("#FD4965"));
                break;
            // Any status other than downloading or downloaded lands here, including the initial
            // one. It uses the same background as the downloaded state, and locked chooses the
            // label.
            default:
                setText(locked ? R.string.meitu_community_unlock : R.string.meitu_material_center__material_download);
                setBackgroundColor(Color.parseColor("#FD4965"));
                break;
        }
    }
}
