/*
 * Builds a nine-part border frame from the FrameInfo.xml config. The XML is read into a pull
 * parser, and the root "frame" element supplies the world size, an optional filter material id and
 * path, and a list of border patches. The BorderFrame is built when the height element is read.
 * The filter and patch elements that follow cast and use that built world, so element order in the
 * file matters. The entity counts as fully initialized once the world exists. Any parse or I/O
 * failure is rethrown unchanged through sneakyThrow.
 */
package com.renvozo.meitupic.meltenor.core.entities;

import android.text.TextUtils;
import android.util.Xml;

import com.renvozo.meitupic.meltenor.core.frame.simple_frame.BorderFrame;
import com.renvozo.meitupic.meltenor.core.frame.simple_frame.BorderPatch;
import com.renvozo.meitupic.meltenor.core.frame.simple_frame.BorderPosition;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import logging.Logger2;
import app.xml.XmlAttrs;

/**
 * 九宫格边框素材实体
 */
public class NinePatchedFrameEntity extends PatchedWorldEntity {
    public final static String CONFIG_FILE_NAME = "FrameInfo.xml"; // 配置文件
    private static final String CONFIG_TAG__ROOT = "frame";

    private static final String CONFIG_TAG__WIDTH = "width";
    private static final String CONFIG_TAG__HEIGHT = "height";
    private static final String CONFIG_TAG__FILTER_MATERIAL_ID = "filterMaterialId";
    private static final String CONFIG_TAG__FILTER_PATH = "filterPath";

    private static final String CONFIG_TAG__FRAME_PATCH_LIST = "framePatches";
    private static final String CONFIG_TAG__FRAME_PATCH = "patch";
    private static final String CONFIG_TAG__FRAME_PATCH_POSITION = "position";
    private static final String CONFIG_TAG__FRAME_PATCH_GROOVE_DEPTH_X = "grooveDepthX";
    private static final String CONFIG_TAG__FRAME_PATCH_GROOVE_DEPTH_Y = "grooveDepthY";
    private static final String CONFIG_TAG__FRAME_PATCH_WIDTH = "patchWidth";
    private static final String CONFIG_TAG__FRAME_PATCH_HEIGHT = "patchHeight";
    private static final String CONFIG_TAG__FRAME_PATCH_TEXTURE_PATH = "textureImage";

    private static final String TAG = NinePatchedFrameEntity.class.getSimpleName();


    /**
     * This must be called with the parser on the framePatches start tag, and it returns with the
     * parser on that list's end tag. Each patch child is parsed and added to the frame, and other
     * children are skipped whole.
     */
    private void parseAndAddFramePatches(XmlPullParser parser) throws XmlPullParserException, IOException {
        if (parser == null) {
            Logger2.e(TAG, "failed to readPhotoMask:parser is null!");
            return;
        }
        parser.require(XmlPullParser.START_TAG, null, CONFIG_TAG__FRAME_PATCH_LIST);
        // The loop stops at the list's own end tag, because every nested element is fully consumed
        // either by parseFramePatch or by skipTag.
        while ((parser.next()) != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if (name.equals(CONFIG_TAG__FRAME_PATCH)) {
                BorderPatch borderPatch = parseFramePatch(parser);
                if (borderPatch != null) {
                    ((BorderFrame) patchedWorld).addBorderPatch(borderPatch);
                }
            } else {
                XmlAttrs.skipTag(parser);
            }
        }

        parser.require(XmlPullParser.END_TAG, null, CONFIG_TAG__FRAME_PATCH_LIST);
    }

    private BorderPatch parseFramePatch(XmlPullParser parser) throws XmlPullParserException, IOException {
        BorderPatch.BorderPatchBuilder borderPatchBuilder = null;
        if (parser == null) {
            Logger2.e(TAG, "failed to parseBorderPatch:parser is null!");
        } else {
            // The patch builder takes the size of the already built world, so patchedWorld must
            // exist before any patch is read.
            borderPatchBuilder = new BorderPatch.BorderPatchBuilder(patchedWorld.getWorldWidth(), patchedWorld.getWorldHeight());
            // Every patch gets background type 1 and an alterable boundary before its own child
            // elements are applied.
            borderPatchBuilder.withBackgroundType(1);
            borderPatchBuilder.withBoundaryAlterable(true);

            parser.require(XmlPullParser.START_TAG, null, CONFIG_TAG__FRAME_PATCH);
            while ((parser.next()) != XmlPullParser.END_TAG) {
                if (parser.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }
                String name = parser.getName();
                if (name.equals(CONFIG_TAG__FRAME_PATCH_POSITION)) {
                    // The position text is mapped through BorderPosition.enumOf.
                    borderPatchBuilder.withBorderPosition(BorderPosition.enumOf(XmlAttrs.readText(parser, CONFIG_TAG__FRAME_PATCH_POSITION)));
                } else if (name.equals(CONFIG_TAG__FRAME_PATCH_WIDTH)) {
                    borderPatchBuilder.withIntrinsicWidth(XmlAttrs.readInt(parser, CONFIG_TAG__FRAME_PATCH_WIDTH));
                } else if (name.equals(CONFIG_TAG__FRAME_PATCH_HEIGHT)) {
                    borderPatchBuilder.withIntrinsicHeight(XmlAttrs.readInt(parser, CONFIG_TAG__FRAME_PATCH_HEIGHT));
                } else if (name.equals(CONFIG_TAG__FRAME_PATCH_GROOVE_DEPTH_X)) {
                    borderPatchBuilder.withGrooveDepthX(XmlAttrs.readInt(parser, CONFIG_TAG__FRAME_PATCH_GROOVE_DEPTH_X));
                } else if (name.equals(CONFIG_TAG__FRAME_PATCH_GROOVE_DEPTH_Y)) {
                    borderPatchBuilder.withGrooveDepthY(XmlAttrs.readInt(parser, CONFIG_TAG__FRAME_PATCH_GROOVE_DEPTH_Y));
                } else if (name.equals(CONFIG_TAG__FRAME_PATCH_TEXTURE_PATH)) {
                    String borderPatchBackgroundTexturePath = XmlAttrs.readText(parser, CONFIG_TAG__FRAME_PATCH_TEXTURE_PATH);
                    if (borderPatchBackgroundTexturePath != null) {
                        // The texture file name is relative to the material's content directory. A
                        // null text leaves the patch without a texture.
                        borderPatchBuilder.withBackgroundTexturePath(getContentDir() + borderPatchBackgroundTexturePath);
                    }
                }
            }
            parser.require(XmlPullParser.END_TAG, null, CONFIG_TAG__FRAME_PATCH);
        }

        // Null comes back only when the parser was null. Otherwise the builder is always built.
        return (borderPatchBuilder != null) ? borderPatchBuilder.build() : null;
    }

    @Override
    public boolean isFullyInitialized() {
        // The entity is initialized once parsePatchedWorld has created the world.
        return patchedWorld != null;
    }

    @Override
    protected void parsePatchedWorld(InputStream is) {
        if (is != null) {
            try {
                XmlPullParser parser = Xml.newPullParser();
                // All lines are concatenated without line breaks before parsing, so text split
                // across lines is joined directly.
                BufferedReader reader = new BufferedReader(new InputStreamReader(is));
                StringBuilder total = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    total.append(line);
                }
                StringReader in = new StringReader(total.toString());
                // With namespace processing off, tag names are compared exactly as written in the
                // file.
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                parser.setInput(in);
                // This skips any leading whitespace to reach the root element and requires it to
                // be "frame".
                parser.nextTag();
                parser.require(XmlPullParser.START_TAG, null, CONFIG_TAG__ROOT);
                BorderFrame.BorderFrameBuilder borderFrameBuilder = new BorderFrame.BorderFrameBuilder().setExtendBorders(true);
                while ((parser.next()) != XmlPullParser.END_TAG) {
                    if (parser.getEventType() != XmlPullParser.START_TAG) {
                        continue;
                    }
                    String name = parser.getName();
                    if (name.equals(CONFIG_TAG__WIDTH)) {
                        borderFrameBuilder.setWorldWidth2(XmlAttrs.readInt(parser, CONFIG_TAG__WIDTH));
                    } else if (name.equals(CONFIG_TAG__HEIGHT)) {
                        borderFrameBuilder.setWorldHeight2(XmlAttrs.readInt(parser, CONFIG_TAG__HEIGHT));
                        // The world is built as soon as the height is read. A width must therefore
                        // come earlier to take effect, because one read later only reaches the
                        // builder. The filter and patch elements must come after the height, since
                        // they use patchedWorld.
                        patchedWorld = borderFrameBuilder.build();
                    } else if (name.equals(CONFIG_TAG__FILTER_MATERIAL_ID)) {
                        long filterMaterialId = XmlAttrs.readLong(parser, CONFIG_TAG__FILTER_MATERIAL_ID);
                        // A filter material id of 0 is ignored and leaves the frame's photo id
                        // unset.
                        if (filterMaterialId != 0L) {
                            ((BorderFrame) patchedWorld).setPhotoId(filterMaterialId);
                        }
                    } else if (name.equals(CONFIG_TAG__FILTER_PATH)) {
                        String filterPath = XmlAttrs.readText(parser, CONFIG_TAG__FILTER_PATH);
                        if (!TextUtils.isEmpty(filterPath)) {
                            ((BorderFrame) patchedWorld).setTitle(getContentDir() + filterPath);
                        }
                    } else if (name.equals(CONFIG_TAG__FRAME_PATCH_LIST)) {
                        parseAndAddFramePatches(parser);
                    } else {
                        XmlAttrs.skipTag(parser);
                    }
                }
            } catch (Throwable throwable) {
                // The original throwable propagates unwrapped. The throw keyword only satisfies
                // the compiler, because sneakyThrow never returns.
                throw sneakyThrow(throwable);
            } finally {
                try {
                    // The stream is closed on every outcome. A failure while closing is also
                    // rethrown and replaces any exception thrown by the parse.
                    is.close();
                } catch (Throwable throwable) {
                    throw sneakyThrow(throwable);
                }
            }
        }
    }

    @Override
    protected String getConfigFileName() {
        // This names the config file that this entity parses.
        return CONFIG_FILE_NAME;
    }

    // 原样抛出异常，不做包装
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so any Throwable, checked or not, passes through,
        // and callers need not declare it.
        throw (T) thrown;
    }
}
