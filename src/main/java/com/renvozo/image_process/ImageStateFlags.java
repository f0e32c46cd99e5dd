/*
 * Holds a set of editing-state flags plus the path of the last save, and lets them travel through
 * an Android Parcel; writeToParcel and the Parcel constructor must use the same field order.
 */
package com.renvozo.image_process;

import android.os.Parcel;
import android.os.Parcelable;

class ImageStateFlags implements Parcelable {

    /**
     * Required by the Parcelable contract; builds instances through the protected Parcel
     * constructor.
     */
    public static final Parcelable.Creator<ImageStateFlags> CREATOR = new Parcelable.Creator<ImageStateFlags>() {
        @Override // android.os.Parcelable.Creator
        public ImageStateFlags createFromParcel(Parcel parcel) {
            return new ImageStateFlags(parcel);
        }

        @Override // android.os.Parcelable.Creator
        public ImageStateFlags[] newArray(int size) {
            return new ImageStateFlags[size];
        }
    };
    public boolean adjustProcessShouldPushUndoStack;
    public boolean fromThirdParty;
    public boolean imageChangedFromLastSave;
    public boolean imageProcessed;
    public String lastImageSaveFilePath;
    public boolean loadedFromFile;
    public boolean originalImageSaved;
    public boolean previewProcessed;

    @Override // android.os.Parcelable
    public int describeContents() {
        return 0;
    }

    /**
     * Fresh state: nothing processed, loaded, saved or received from a third party, while pushing
     * an undo entry on adjust and having changed since the last save both start true.
     */
    public ImageStateFlags() {
        this.imageProcessed = false;
        this.previewProcessed = false;
        this.adjustProcessShouldPushUndoStack = true;
        this.loadedFromFile = false;
        this.imageChangedFromLastSave = true;
        this.lastImageSaveFilePath = "";
        this.originalImageSaved = false;
        this.fromThirdParty = false;
    }

    /**
     * Starts from the same defaults as the no-argument constructor, then overwrites every field
     * with the parcel's values, so those defaults never reach the result.
     */
    protected ImageStateFlags(Parcel parcel) {
        this.imageProcessed = false;
        this.previewProcessed = false;
        this.adjustProcessShouldPushUndoStack = true;
        this.loadedFromFile = false;
        this.imageChangedFromLastSave = true;
        this.lastImageSaveFilePath = "";
        this.originalImageSaved = false;
        this.fromThirdParty = false;
        // Each boolean is stored as one byte and any non-zero byte reads as true; the string sits
        // between the fifth and sixth flags, matching writeToParcel.
        this.imageProcessed = parcel.readByte() != 0;
        this.previewProcessed = parcel.readByte() != 0;
        this.adjustProcessShouldPushUndoStack = parcel.readByte() != 0;
        this.loadedFromFile = parcel.readByte() != 0;
        this.imageChangedFromLastSave = parcel.readByte() != 0;
        this.lastImageSaveFilePath = parcel.readString();
        this.originalImageSaved = parcel.readByte() != 0;
        this.fromThirdParty = parcel.readByte() != 0;
    }

    @Override // android.os.Parcelable
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeByte(this.imageProcessed ? (byte) 1 : (byte) 0);
        parcel.writeByte(this.previewProcessed ? (byte) 1 : (byte) 0);
        parcel.writeByte(this.adjustProcessShouldPushUndoStack ? (byte) 1 : (byte) 0);
        parcel.writeByte(this.loadedFromFile ? (byte) 1 : (byte) 0);
        parcel.writeByte(this.imageChangedFromLastSave ? (byte) 1 : (byte) 0);
        parcel.writeString(this.lastImageSaveFilePath);
        parcel.writeByte(this.originalImageSaved ? (byte) 1 : (byte) 0);
        parcel.writeByte(this.fromThirdParty ? (byte) 1 : (byte) 0);
    }
}
