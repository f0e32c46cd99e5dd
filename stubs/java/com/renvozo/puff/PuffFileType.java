// Stand-in for the upload SDK's file type (outside SDK, no registry serves it): a named kind of
// upload with the file suffix its token is asked for.
package com.renvozo.puff;

public class PuffFileType {
    public static final PuffFileType PHOTO = new PuffFileType("photo", "jpg");
    public static final PuffFileType VIDEO = new PuffFileType("video", "mp4");

    private final String name;
    private final String suffix;

    public PuffFileType(String name, String suffix) {
        this.name = name;
        this.suffix = suffix;
    }

    public String getName() {
        return name;
    }

    public String getSuffix() {
        return suffix;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof PuffFileType && name.equals(((PuffFileType) o).name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    @Override
    public String toString() {
        return name;
    }
}
