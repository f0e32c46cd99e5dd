package app.material2;

/**
 * Posted on the event bus when a sticker panel asks for the user's customized stickers.
 */
public class StickerRequestEvent {
}
