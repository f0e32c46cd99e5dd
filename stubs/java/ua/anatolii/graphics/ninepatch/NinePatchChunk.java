package ua.anatolii.graphics.ninepatch;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;

/**
 * Stand-in for the NinePatchChunk library (not served by Maven Central): reads the one-pixel black
 * border of a raw nine-patch picture into stretchable spans and padding, and writes or parses them
 * in the chunk layout that android.graphics.NinePatch takes.
 */
public class NinePatchChunk {
    private static final int NO_COLOR = 1;

    public ArrayList<Div> xDivs = new ArrayList<>();
    public ArrayList<Div> yDivs = new ArrayList<>();
    private Rect padding = new Rect();

    /** Reads the border of a raw nine-patch: the top and left edges mark the stretchable spans,
     *  the bottom and right edges the content area. */
    public static a_2 createChunkFromRawBitmap(Context context, Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        NinePatchChunk chunk = new NinePatchChunk();
        chunk.xDivs = spans(bitmap, width - 2, true, 0);
        chunk.yDivs = spans(bitmap, height - 2, false, 0);
        ArrayList<Div> contentX = spans(bitmap, width - 2, true, height - 1);
        ArrayList<Div> contentY = spans(bitmap, height - 2, false, width - 1);
        if (!contentX.isEmpty()) {
            chunk.padding.left = contentX.get(0).start;
            chunk.padding.right = width - 2 - contentX.get(contentX.size() - 1).stop;
        }
        if (!contentY.isEmpty()) {
            chunk.padding.top = contentY.get(0).start;
            chunk.padding.bottom = height - 2 - contentY.get(contentY.size() - 1).stop;
        }
        Bitmap content = Bitmap.createBitmap(bitmap, 1, 1, width - 2, height - 2);
        return new a_2(content, chunk);
    }

    /** Black runs along one border line (a row when horizontal, else a column), in content pixels. */
    private static ArrayList<Div> spans(Bitmap bitmap, int length, boolean horizontal, int line) {
        ArrayList<Div> divs = new ArrayList<>();
        int start = -1;
        for (int i = 0; i < length; i++) {
            int pixel = horizontal ? bitmap.getPixel(i + 1, line) : bitmap.getPixel(line, i + 1);
            boolean black = Color.alpha(pixel) == 255 && (pixel & 0xFFFFFF) == 0;
            if (black && start < 0) {
                start = i;
            } else if (!black && start >= 0) {
                divs.add(new Div(start, i));
                start = -1;
            }
        }
        if (start >= 0) {
            divs.add(new Div(start, length));
        }
        return divs;
    }

    /** The chunk as android.graphics.NinePatch reads it (Res_png_9patch, native byte order). */
    public byte[] toBytes() {
        int colors = (xDivs.size() + 1) * (yDivs.size() + 1);
        ByteBuffer buffer = ByteBuffer.allocate(32 + 8 * (xDivs.size() + yDivs.size()) + 4 * colors)
                .order(ByteOrder.nativeOrder());
        buffer.put((byte) 1);
        buffer.put((byte) (xDivs.size() * 2));
        buffer.put((byte) (yDivs.size() * 2));
        buffer.put((byte) colors);
        buffer.putInt(0);
        buffer.putInt(0);
        buffer.putInt(padding.left);
        buffer.putInt(padding.right);
        buffer.putInt(padding.top);
        buffer.putInt(padding.bottom);
        buffer.putInt(0);
        for (Div div : xDivs) {
            buffer.putInt(div.start);
            buffer.putInt(div.stop);
        }
        for (Div div : yDivs) {
            buffer.putInt(div.start);
            buffer.putInt(div.stop);
        }
        for (int i = 0; i < colors; i++) {
            buffer.putInt(NO_COLOR);
        }
        return buffer.array();
    }

    /** Reads a chunk written by toBytes. */
    public static NinePatchChunk parse(byte[] data) {
        ByteBuffer buffer = ByteBuffer.wrap(data).order(ByteOrder.nativeOrder());
        NinePatchChunk chunk = new NinePatchChunk();
        buffer.get();
        int xCount = buffer.get() / 2;
        int yCount = buffer.get() / 2;
        buffer.get();
        buffer.getInt();
        buffer.getInt();
        chunk.padding.left = buffer.getInt();
        chunk.padding.right = buffer.getInt();
        chunk.padding.top = buffer.getInt();
        chunk.padding.bottom = buffer.getInt();
        buffer.getInt();
        for (int i = 0; i < xCount; i++) {
            chunk.xDivs.add(new Div(buffer.getInt(), buffer.getInt()));
        }
        for (int i = 0; i < yCount; i++) {
            chunk.yDivs.add(new Div(buffer.getInt(), buffer.getInt()));
        }
        return chunk;
    }
}
