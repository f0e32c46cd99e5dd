package parser;

/** A size written "width x height" (or "width*height"); a text it cannot read is 0 by 0. */
public final class SizeParser {
    private final int width;
    private final int height;

    private SizeParser(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public static SizeParser parse(String size) {
        if (size != null) {
            String[] parts = size.trim().split("[x*X]");
            if (parts.length == 2) {
                try {
                    return new SizeParser(Math.round(Float.parseFloat(parts[0].trim())),
                            Math.round(Float.parseFloat(parts[1].trim())));
                } catch (NumberFormatException ignored) {
                    // falls through to the empty size
                }
            }
        }
        return new SizeParser(0, 0);
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    @Override
    public String toString() {
        return "SizeParser{" + width + "x" + height + "}";
    }
}
