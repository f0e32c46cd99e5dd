/*
 * Extends a visual patch with two groove depths and a border position, built either from an
 * existing patch plus depths, from a BorderPatchBuilder, or from a Parcel. The builder collects
 * width, height, depths and position, then build() passes itself to the builder constructor, which
 * copies each value. Parcel writing and reading must keep the same order: superclass state first,
 * then X depth, Y depth, and finally the position as its integer code.
 */
package com.renvozo.meitupic.meltenor.core.frame.simple_frame;

import android.os.Parcel;
import android.os.Parcelable;

import com.renvozo.meitupic.meltenor.core.frame.patchedworld.VisualPatch;

public class BorderPatch extends VisualPatch {

    private int mGrooveDepthX, mGrooveDepthY;

    /**
     * Stays NOT_SPECIFIED when the patch is made with the base-and-depths constructor, which never
     * sets it.
     */
    public
    BorderPosition borderPosition = BorderPosition.NOT_SPECIFIED;

    public int getGrooveDepthX() { return mGrooveDepthX;}

    public int getGrooveDepthY() { return mGrooveDepthY;}

    public
    BorderPatch(VisualPatch base, int grooveDepthX, int grooveDepthY) {
        super(base);
        this.mGrooveDepthX = grooveDepthX;
        this.mGrooveDepthY = grooveDepthY;
    }

    public
    static class BorderPatchBuilder extends VisualPatchBuilder{

        /**
         * Both depths stay 0 if their setters are never called.
         */
        int grooveDepthX, grooveDepthY;
        BorderPosition borderPosition = BorderPosition.NOT_SPECIFIED;

        public
        BorderPatchBuilder(int width, int height) {
            super(width, height);
        }

        @Override
        public
        BorderPatch build() {
            return new BorderPatch(this);
        }

        public
        BorderPatchBuilder withBorderPosition(BorderPosition position) {
            this.borderPosition = position;
            return this;
        }

        public
        BorderPatchBuilder withGrooveDepthX(int depth) {
            this.grooveDepthX = depth;
            return this;
        }

        public
        BorderPatchBuilder withGrooveDepthY(int depth) {
            this.grooveDepthY = depth;
            return this;
        }
    }


    @Override
    public
    String toString() {
        return super.toString() + ", border: " + borderPosition.name();
    }

    @Override
    public
    int describeContents() {
        return 0;
    }

    @Override
    public
    void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);

        dest.writeInt(mGrooveDepthX);
        dest.writeInt(mGrooveDepthY);

        // Written as the integer code so the reading constructor can map it back with
        // BorderPosition.enumOf; an unknown code comes back as NOT_SPECIFIED.
        dest.writeInt(borderPosition.getPositionInt());
    }

    protected
    BorderPatch(Parcel in) {
        super(in);

        this.mGrooveDepthX = in.readInt();
        this.mGrooveDepthY = in.readInt();

        this.borderPosition = BorderPosition.enumOf(in.readInt());
    }

    public
    BorderPatch(BorderPatchBuilder builder) {
        super(builder);
        this.mGrooveDepthX = builder.grooveDepthX;
        this.mGrooveDepthY = builder.grooveDepthY;

        this.borderPosition = builder.borderPosition;
    }

    public static final Parcelable.Creator<BorderPatch> CREATOR = new Parcelable.Creator<BorderPatch>() {
        @Override
        public
        BorderPatch createFromParcel(Parcel in) {
            return new BorderPatch(in);
        }

        @Override
        public
        BorderPatch[] newArray(int size) {
            return new BorderPatch[size];
        }
    };
}
