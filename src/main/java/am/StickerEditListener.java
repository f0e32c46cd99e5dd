package am;

/**
 * A sticker screen that opens the category that a redirect names.
 */
public interface StickerEditListener {

    void onRedirectCategory(long categoryId);
}
