package com.renvozo.library.uxkit.widget.mbp;

/** An indeterminate bar that may draw its track under the moving segments. */
public interface IndeterminateIndicator {

    boolean getShowTrack();

    void setShowTrack(boolean showTrack);
}
