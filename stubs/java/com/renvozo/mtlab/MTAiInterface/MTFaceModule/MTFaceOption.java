/*
 * Stand-in for the maker's AI detection engine (native, not served by any registry): the face
 * module's option types; MTFdFaFaceData is a face handed in from another detector.
 */
package com.renvozo.mtlab.MTAiInterface.MTFaceModule;

public class MTFaceOption {
    public static class MTFdFaFaceData {
    }
}
