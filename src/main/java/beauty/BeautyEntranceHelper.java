package beauty;

/**
 * Where the photo of the beauty screens came from: set by the album when the user picks one.
 */
public class BeautyEntranceHelper {
    private static boolean fromAlbum;

    public static void setFromAlbum(boolean fromAlbum) {
        BeautyEntranceHelper.fromAlbum = fromAlbum;
    }
}
