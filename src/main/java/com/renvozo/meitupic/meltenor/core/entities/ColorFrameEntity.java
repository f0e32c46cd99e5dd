/*
 * Turns a frame config XML stream into a SimpleFrame and stores it in the inherited patchedWorld
 * field, which isFullyInitialized then checks for null. parsePatchedWorld reads the whole stream
 * into a string and pull-parses the children of a root frame element. It builds the frame when the
 * height tag arrives, so width must come before height, and filterMaterialId, filterPath and
 * supportRotate must come after it. A non-null stream is closed even on failure, and any failure
 * is rethrown unchecked through sneakyThrow.
 */
package com.renvozo.meitupic.meltenor.core.entities;

import android.text.TextUtils;
import android.util.Xml;

import com.renvozo.meitupic.meltenor.core.frame.patchedworld.ImagePatch;
import com.renvozo.meitupic.meltenor.core.frame.simple_frame.SimpleFrame;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;

import app.xml.XmlAttrs;
import org.xmlpull.v1.XmlPullParser;

public class ColorFrameEntity extends PatchedWorldEntity {

    //<editor-fold desc="文件名">
    public static final String CONFIG_FILE_NAME = "ColorFrameInfo.xml";
    private static final String MATERIAL_FILE_NAME = "material";
    private static final String CONFIG_TAG__ROOT = "frame";
    private static final String CONFIG_TAG__WIDTH = "width";
    private static final String CONFIG_TAG__HEIGHT = "height";
    private static final String CONFIG_TAG__SUPPORT_ROTATE = "supportRotate";
    private static final String CONFIG_TAG__FILTER_MATERIAL_ID = "filterMaterialId";
    private static final String CONFIG_TAG__FILTER_PATH = "filterPath";

    //</editor-fold>

    private static final String TAG = ColorFrameEntity.class.getSimpleName();

    //图片素材（multiply等素材）是否允许根据设置来旋转
    public static final int ROTATE_IF_NEED = 1;
    /**
     * Parsing compares only against ROTATE_IF_NEED, so DO_NOT_ROTATE or any other value turns
     * rotation off.
     */
    public static final int DO_NOT_ROTATE = 2;


    @Override
    public boolean isFullyInitialized() {
        // True only after a height tag has been parsed, because that is the only place
        // patchedWorld is assigned.
        return patchedWorld != null;
    }

    @Override
    protected void parsePatchedWorld(InputStream inputStream) {
        try {
            try {
                if (inputStream != null) {

                    XmlPullParser parser = Xml.newPullParser();

                    // readLine drops line terminators, so the lines are joined with no newline
                    // between them; text that spans lines in the file reaches the parser glued
                    // together.
                    BufferedReader streamReader = new BufferedReader(new InputStreamReader(inputStream));
                    StringBuilder responseStrBuilder = new StringBuilder();

                    String inputStr = null;
                    while ((inputStr = streamReader.readLine()) != null) {
                        responseStrBuilder.append(inputStr);
                    }

                    StringReader reader = new StringReader(responseStrBuilder.toString());

                    parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                    parser.setInput(reader);
                    // nextTag moves past the prolog and whitespace to the first start tag, and
                    // require throws if that tag is not frame; the exception escapes through
                    // sneakyThrow.
                    parser.nextTag();
                    parser.require(XmlPullParser.START_TAG, null, CONFIG_TAG__ROOT);

                    SimpleFrame.SimpleFrameBuilder frameBuilder = new SimpleFrame.SimpleFrameBuilder();
                    // The loop stops at the first END_TAG event that next() returns, and text or
                    // other non-start events are skipped.
                    while (parser.next() != XmlPullParser.END_TAG) {
                        if (parser.getEventType() != XmlPullParser.START_TAG) {
                            continue;
                        }
                        String name = parser.getName();
                        if (name.equals(CONFIG_TAG__WIDTH)) {
                            // Width is only kept in the builder until height triggers build, so a
                            // width tag after height has no effect on the built frame.
                            frameBuilder.setWorldWidth2(XmlAttrs.readInt(parser, CONFIG_TAG__WIDTH));
                        } else if (name.equals(CONFIG_TAG__HEIGHT)) {
                            frameBuilder.setWorldHeight2(XmlAttrs.readInt(parser, CONFIG_TAG__HEIGHT));
                            // Building happens here, so patchedWorld exists only from this point
                            // on; the multiply image path is fixed to the content dir plus
                            // material.
                            SimpleFrame colorFrame = frameBuilder.build();
                            patchedWorld = colorFrame;
                            //ColorFrame的图片素材名是写死的
                            colorFrame.getImagePatch().setMultiplyImagePath(getContentDir() + MATERIAL_FILE_NAME);
                        } else if (name.equals(CONFIG_TAG__FILTER_MATERIAL_ID)) {
                            long filterId = XmlAttrs.readLong(parser, CONFIG_TAG__FILTER_MATERIAL_ID);
                            // A filter id of 0 is ignored. This branch needs height to have been
                            // parsed already, otherwise patchedWorld is still null.
                            if (filterId != 0L) {
                                SimpleFrame colorFrame = (SimpleFrame) patchedWorld;
                                colorFrame.setPhotoId(filterId);
                            }
                        } else if (name.equals(CONFIG_TAG__FILTER_PATH)) {
                            String filterName = XmlAttrs.readText(parser, CONFIG_TAG__FILTER_PATH);
                            // A null or empty filterPath is ignored; otherwise, for example, fx
                            // becomes getContentDir() + "fx" and is stored as the frame title.
                            if (!TextUtils.isEmpty(filterName)) {
                                SimpleFrame colorFrame = (SimpleFrame) patchedWorld;
                                colorFrame.setTitle(getContentDir() + filterName);
                            }
                        } else if (name.equals(CONFIG_TAG__SUPPORT_ROTATE)) {
                            ImagePatch imagePatch = ((SimpleFrame) patchedWorld).getImagePatch();
                            // For example, supportRotate 1 gives true and 2 gives false.
                            boolean isSupport = XmlAttrs.readInt(parser, CONFIG_TAG__SUPPORT_ROTATE) == ROTATE_IF_NEED;
                            imagePatch.setRotateMultiplyImageIfNeed(isSupport);
                        } else {
                            // Unrecognised tags are skipped so that their content is not read as
                            // frame settings.
                            XmlAttrs.skipTag(parser);
                        }
                    }
                }

            } finally {
                if (inputStream != null) {
                    inputStream.close();
                }
            }
        } catch (Throwable thrown) {
            // Any Throwable, including checked parse and IO exceptions, leaves unchanged and is
            // not wrapped.
            throw sneakyThrow(thrown);
        }
    }

    @Override
    protected String getConfigFileName() {
        return CONFIG_FILE_NAME;
    }

    // 不声明受检异常,原样抛出
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The generic cast is erased, so the original throwable is thrown as-is; the
        // RuntimeException return type is never produced and only lets callers write throw
        // sneakyThrow(...).
        throw (T) thrown;
    }
}
