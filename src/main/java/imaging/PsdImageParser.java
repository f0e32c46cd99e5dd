/*
 * Registers an image parser for PSD files. The constructor sets big-endian byte order on the base
 * parser, and the overrides report the ".psd" extension and the PSD format.
 */
package imaging;

import java.nio.ByteOrder;
import java.util.Map;

import org.apache.commons.imaging.ImageFormat;
import org.apache.commons.imaging.ImageFormats;
import org.apache.commons.imaging.common.ImageMetadata;
import org.apache.commons.imaging.common.bytesource.ByteSource;

import imagingbase.ImageParser;

public class PsdImageParser extends ImageParser {
    private static final String[] extensions;

    public PsdImageParser() {
        super.setByteOrder(ByteOrder.BIG_ENDIAN);
    }

    @Override
    protected String[] getExtensions() {
        // The clone keeps callers from changing the shared static array.
        return PsdImageParser.extensions.clone();
    }

    @Override
    protected ImageFormat[] getFormats() {
        return new ImageFormat[] { ImageFormats.PSD };
    }

    @Override
    public ImageMetadata getMetadata(final ByteSource byteSource, final Map<String, Object> map) {
	        return null;
	    }

    static {
        extensions = new String[] { ".psd" };
    }
}
