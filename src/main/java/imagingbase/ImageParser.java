package imagingbase;

import java.util.Map;

import org.apache.commons.imaging.ImageFormat;
import org.apache.commons.imaging.common.BinaryFileParser;
import org.apache.commons.imaging.common.ImageMetadata;
import org.apache.commons.imaging.common.bytesource.ByteSource;

/**
 * Base of the image format parsers: the byte order comes from Commons Imaging's binary parser; a
 * parser names its file extensions and formats and reads a file's metadata.
 */
public abstract class ImageParser extends BinaryFileParser {

    protected abstract String[] getExtensions();

    protected abstract ImageFormat[] getFormats();

    public abstract ImageMetadata getMetadata(ByteSource byteSource, Map<String, Object> map);
}
