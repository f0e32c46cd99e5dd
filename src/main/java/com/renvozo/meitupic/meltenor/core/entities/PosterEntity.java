/*
 * Builds a PatchedWorld of photo, image, text and boundary patches from a poster template's XML
 * config, then lets callers change its background and size. parsePatchedWorld walks the root
 * element with one pull parser. It sets the root patch's background fields itself and hands each
 * list element to a parseAndAdd method, which calls a per-element parser that fills a builder and
 * returns the built patch. Each list and element parser requires its start tag and ends by
 * requiring its end tag, which keeps every loop in step. All of them share the patchedWorld field,
 * and getCategoryId switches the bound-extend mode and photo patch behaviour.
 */
package com.renvozo.meitupic.meltenor.core.entities;

import android.graphics.PointF;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.Xml;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.renvozo.framework.R;
import com.renvozo.library.application.BaseApplication;
import com.renvozo.meitupic.meltenor.core.frame.patchedworld.BoundaryPatch;
import com.renvozo.meitupic.meltenor.core.frame.patchedworld.BorderIndicatorDrawable;
import com.renvozo.meitupic.meltenor.core.frame.patchedworld.DrawablePatchRenderer;
import com.renvozo.meitupic.meltenor.core.frame.patchedworld.ImagePatch;
import com.renvozo.meitupic.meltenor.core.frame.patchedworld.ImagePatchRenderer;
import com.renvozo.meitupic.meltenor.core.frame.patchedworld.LayerPolicy;
import com.renvozo.meitupic.meltenor.core.frame.patchedworld.PatchedWorld;
import com.renvozo.meitupic.meltenor.core.frame.patchedworld.PosterPhotoPatch;
import com.renvozo.meitupic.meltenor.core.frame.patchedworld.TextPatch;
import com.renvozo.meitupic.meltenor.core.frame.patchedworld.TextPatchDrawer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import logging.Logger2;
import app.xml.XmlAttrs;

import static app.xml.XmlAttrs.readBoolean;
import static app.xml.XmlAttrs.readColor;
import static app.xml.XmlAttrs.readFloat;
import static app.xml.XmlAttrs.readInt;
import static app.xml.XmlAttrs.readLong;
import static app.xml.XmlAttrs.readText;
import static app.xml.XmlAttrs.skipTag;

/**
 * 海报素材对象
 */
public class PosterEntity extends PatchedWorldEntity {

    private static final String TAG = "PosterEntity";

    /* xml元素常量 S ==================== */
    private static final String CONFIG_TAG__ROOT = "puzzle";
    /**
     * Top-level world size tags. The same strings reappear as the photo patch's own width and
     * height, and only the element being parsed decides which meaning applies.
     */
    private static final String CONFIG_TAG__HEIGHT = "height";
    private static final String CONFIG_TAG__WIDTH = "width";

    /**
     * Mixed list whose children may be photoPuzzle, imagePuzzle or textPuzzle elements, all
     * handled by parseAndAddPatches in document order.
     */
    private static final String CONFIG_TAG__PUZZLE_PATCH_LIST = "puzzlePieces";
    private static final String CONFIG_TAG__PHOTO_PATCH = "photoPuzzle";
    private static final String CONFIG_TAG__MASK_PATH = "maskPath";
    private static final String CONFIG_TAG__PHOTO_PATCH_INNER_FRAME = "backgroundImageInnerFrame";

    private static final String CONFIG_TAG__BACKGROUND_TYPE = "backgroundType";
    private static final String CONFIG_TAG__BACKGROUND_IMAGE_PATH = "backgroundImagePath";
    private static final String CONFIG_TAG__BACKGROUND_FILTER_MATERIAL_ID = "bgFilterMaterialId";
    private static final String CONFIG_TAG__BACKGROUND_VIDEO_PATH = "backgroundVideoPath";
    private static final String CONFIG_TAG__BACKGROUND_TILED = "backgroundTile";
    private static final String CONFIG_TAG__BACKGROUND_COLOR = "backgroundColor";
    /**
     * Both blur tag names feed setBackgroundGaussBlurConfigPath, so if a file holds both,
     * whichever comes later overrides the other.
     */
    private static final String CONFIG_TAG__BACKGROUND_BLUR_FILTER_BACKWARD_COMPAT = "backgroundFilter";
    private static final String CONFIG_TAG__BACKGROUND_BLUR_FILTER = "bgBlurFilter";

    private static final String CONFIG_TAG__IMAGE_PATCH_LIST = "imagePuzzlePieces";
    private static final String CONFIG_TAG__BOUNDARY_PATCH_LIST = "boundaryPieces";
    private static final String CONFIG_TAG__IMAGE_PATCH = "imagePuzzle";
    /**
     * Same tag string as the text patch type. The enclosing element decides whether it is decoded
     * as an ImagePatch.ImageType or a TextPatch.TextType.
     */
    private static final String CONFIG_TAG__IMAGE_PATCH_TYPE = "type";
    private static final String CONFIG_TAG__IMAGE_PATCH_TEXTURE_PATH = "imagePath";
    private static final String CONFIG_TAG__IMAGE_PATCH_WEATHER_ICON_COLOR = "weatherColor";
    private static final String CONFIG_TAG__IMAGE_PATCH_IMAGE_DEFAULT_COLOR = "defaultColor";
    private static final String CONFIG_TAG__IMAGE_PATCH_IMAGE_COLOR_INDEX = "dipDyeingIndex";

    private static final String CONFIG_TAG__BOUNDARY_PATCH = "boundaryPiece";
    private static final String CONFIG_TAG__BOUNDARY_TRANSLATE_DIRECTION = "translateDirection";
    private static final String CONFIG_TAG__BOUNDARY_PATCHES_DIVIDED_BY = "patchesDividedBy";
    private static final String CONFIG_TAG__BOUNDARY_PATCHES_PAIRED_NEGATIVE = "patchesPairedNegative";
    private static final String CONFIG_TAG__BOUNDARY_PATCHES_PAIRED_POSITIVE = "patchesPairedPositive";
    /**
     * Two-value shorthand that parseBoundaryPatch splits into one negative and one positive
     * address; any other count of values is ignored.
     */
    private static final String CONFIG_TAG__BOUNDARY_PATCHES_PAIRED = "patchesPaired";

    private static final String CONFIG_TAG__PHOTO_CONTENT_MODE = "contentMode";
    private static final String CONFIG_TAG__PHOTO_SCALE_RATIO = "scaleRatio";
    private static final String CONFIG_TAG__PHOTO_MARGINS = "margins";
    private static final String CONFIG_TAG__PHOTO_ROTATE = "rotate";
    private static final String CONFIG_TAG__PHOTO_HEIGHT = "height";
    private static final String CONFIG_TAG__PHOTO_WIDTH = "width";
    private static final String CONFIG_TAG__PHOTO_CENTER_POINT_HORIZONTAL_BIAS = "centerPointHorizontalBias";
    private static final String CONFIG_TAG__PHOTO_CENTER_POINT_VERTICAL_BIAS = "centerPointVerticalBias";
    private static final String CONFIG_TAG__SAVE_ACCORDING_TO_QUALITY = "saveAccordingToQuality";

    private static final String CONFIG_TAG__PHOTO_INDEX = "photoIndex";
    private static final String CONFIG_TAG__FILTER_PATH = "filterPath";
    private static final String CONFIG_TAG__FILTER_MATERIAL_ID = "filterMaterialId";
    /**
     * Holds four comma-separated flags for the left, top, right and bottom borders; only a value
     * of exactly 1 reads as true.
     */
    private static final String CONFIG_TAG__PATCH_BORDER_HAS_NEIGHBORS = "borderHasNeighbors";


    private static final String CONFIG_TAG__PHOTO_PATCH_LIST = "photoPuzzlePieces";

    /**
     * frameRect carries a single rectangle text, while frameRectArray wraps several frameRect
     * children of which only the first is kept.
     */
    private static final String CONFIG_TAG__PATCH_BOUND = "frameRect";
    private static final String CONFIG_TAG__PATCH_BOUND_VARIANTS = "frameRectArray";
    private static final String CONFIG_TAG__PATCH_INDEX = "patchIndex";
    private static final String CONFIG_TAG__PATCH_LAYER_POLICY = "layerPolicy";
    private static final String CONFIG_TAG__PATCH_USE_RELATIVE_POSITION = "useRelativePosition";
    private static final String CONFIG_TAG__PATCH_RELATIVE_POSITION = "relativePosition";
    private static final String CONFIG_TAG__PATCH_PHOTO_ANCHOR_INDEX = "photoAnchorIndex";
    private static final String CONFIG_TAG__PATCH_ANCHOR_TYPE = "anchorType";
    /* xml元素常量 E ==================== */

    /* 文字图层xml标签常量 S ==================================*/
    private static final String CONFIG_TAG__TEXT_PATCH_LIST = "textPuzzlePieces";
    private static final String CONFIG_TAG__TEXT_PATCH = "textPuzzle";
    private static final String CONFIG_TAG__TEXT_PATCH_TYPE = "type";
    private static final String CONFIG_TAG__TEXT_PATCH_TEXT = "text";
    private static final String CONFIG_TAG__TEXT_PATCH_TEXT_MIN_FONT_SIZE = "minimumFontSize";
    private static final String CONFIG_TAG__TEXT_PATCH_TEXT_MAX_FONT_SIZE = "maximumFontSize";
    private static final String CONFIG_TAG__TEXT_PATCH_TEXT_COLOR = "color";
    private static final String CONFIG_TAG__TEXT_PATCH_TEXT_FONT = "font";
    private static final String CONFIG_TAG__TEXT_PATCH_TEXT_HORIZONTAL_ALIGN = "align";
    private static final String CONFIG_TAG__TEXT_PATCH_TEXT_VERTICAL_ALIGN = "alignVertical";
    private static final String CONFIG_TAG__TEXT_PATCH_TEXT_IS_VERTICAL = "isVertical";
    private static final String CONFIG_TAG__TEXT_PATCH_TEXT_EDITABLE = "editable";
    private static final String CONFIG_TAG__TEXT_PATCH_TEXT_LANG = "language";
    private static final String CONFIG_TAG__TEXT_PATCH_TEXT_WITH_SHADOW = "isShadow";
    private static final String CONFIG_TAG__TEXT_PATCH_TEXT_SHADOW_OFFSET = "shadowOffset";
    private static final String CONFIG_TAG__TEXT_PATCH_TEXT_SHADOW_COLOR = "shadowColor";
    private static final String CONFIG_TAG__TEXT_PATCH_TEXT_FORMAT = "format";
    private static final String CONFIG_TAG__TEXT_PATCH_TEXT_CASE_STRING = "caseString";
    private static final String CONFIG_TAG__TEXT_PATCH_TEXT_MAX_COUNT = "maxCount";
    /* 文字图层xml标签常量 E ==================================*/

    public static final long BACKGROUND_COLOR_ADJUSTABLE_POSTER_FRAME_ID = 10099000;

    /**
     * Appended unchanged to the content directory, so the thumbnail path has no file extension.
     */
    private static final String DEFAULT_THUMBNAIL_FILE = "thumbnail";

    /*配置文件名称*/
    public final static String CONFIG_FILE_NAME = "PuzzleInfo.xml";


    /**
     * Reads the whole config, builds patchedWorld from it and fills it with patches, and does
     * nothing on a null stream. Any exception raised while reading or parsing is caught and
     * printed: malformed XML, a wrong root element and a bad number all count. patchedWorld
     * therefore keeps whatever was built before the failure, and the caller sees no error. The
     * stream is closed whenever it is non-null, and only a failing close surfaces as an
     * IOException.
     */
    @Override
    protected void parsePatchedWorld(InputStream in) throws IOException {
        if (in != null) {
            try {
                final XmlPullParser puzzleInfoParser = Xml.newPullParser();
                // readLine strips line terminators and the lines are appended with no separator,
                // so the parser sees the file as one line. A text value broken over two lines, a
                // then b, is read as ab. The reader decodes with the platform default charset.
                BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                StringBuilder xmlBuilder = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    xmlBuilder.append(line);
                }
                String xmlString = xmlBuilder.toString();
                Reader xmlReader = new StringReader(xmlString);
                // With namespace processing off, tags are matched by their raw names. The null
                // namespace passed to every require call below means the namespace is not checked.
                puzzleInfoParser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                puzzleInfoParser.setInput(xmlReader);
                // nextTag skips the prolog and whitespace to the first element. require then
                // throws unless that element is puzzle, and the catch below swallows the error, so
                // nothing is parsed.
                puzzleInfoParser.nextTag();
                puzzleInfoParser.require(XmlPullParser.START_TAG, null, CONFIG_TAG__ROOT);
                PatchedWorld.PatchedWorldBuilder builder = new PatchedWorld.PatchedWorldBuilder();
                // The bound-extend mode depends only on the category: 3004 gives 3, 3005 gives 1
                // and every other category 0. It is set before the loop so it is already on the
                // builder when the width or height branch calls build.
                if (getCategoryId() == 3004L) {
                    builder.setBoundExtendMode(3);
                } else if (getCategoryId() == 3005L) {
                    builder.setBoundExtendMode(1);
                } else {
                    builder.setBoundExtendMode(0);
                }
                // Child helpers consume their own elements through to their end tags, so the
                // END_TAG that stops this loop is the one closing the root puzzle element. Text
                // and other non-start events between children are passed over.
                while (puzzleInfoParser.next() != XmlPullParser.END_TAG) {
                    if (puzzleInfoParser.getEventType() != XmlPullParser.START_TAG) {
                        continue;
                    }
                    String tag = puzzleInfoParser.getName();
                    // In mode 3 the world is built as soon as width is known, so tags between
                    // width and height can already reach it. The height branch calls build again
                    // in every mode and reassigns patchedWorld, so the world carries both sizes
                    // only once height has been read.
                    if (tag.equals(CONFIG_TAG__WIDTH)) {
                        builder.setWorldWidth2(readInt(puzzleInfoParser, CONFIG_TAG__WIDTH));
                        if (builder.getBoundExtendMode() == 3) {
                            patchedWorld = builder.build();
                        }

                    } else if (tag.equals(CONFIG_TAG__HEIGHT)) {
                        builder.setWorldHeight2(readInt(puzzleInfoParser, CONFIG_TAG__HEIGHT));
                        patchedWorld = builder.build();
                    } else if (tag.equals(CONFIG_TAG__BACKGROUND_COLOR)) {
                        patchedWorld.getRootPatch()
                                .setBackgroundType(0)
                                .setBackgroundColor(readColor(puzzleInfoParser, CONFIG_TAG__BACKGROUND_COLOR));
                    } else if (tag.equals(CONFIG_TAG__BACKGROUND_IMAGE_PATH)) {
                        // Config paths are relative to the content directory and get it as a
                        // prefix. An empty path leaves the background untouched rather than
                        // switching it to type 1.
                        String backgroundImagePath = readText(puzzleInfoParser, CONFIG_TAG__BACKGROUND_IMAGE_PATH);
                        if (!TextUtils.isEmpty(backgroundImagePath)) {
                            patchedWorld.getRootPatch()
                                    .setBackgroundTexturePath(getContentDir() + backgroundImagePath)
                                    .setBackgroundType(1);
                        }
                    } else if (tag.equals(CONFIG_TAG__BACKGROUND_VIDEO_PATH)) {
                        // A video background also sets type 1, and in addition marks the root
                        // patch to be represented with a view when visualized, which the image
                        // branch does not do.
                        String backgroundVideoPath = readText(puzzleInfoParser, CONFIG_TAG__BACKGROUND_VIDEO_PATH);
                        if (!TextUtils.isEmpty(backgroundVideoPath)) {
                            patchedWorld.getRootPatch()
                                    .setBackgroundVideoPath(getContentDir() + backgroundVideoPath)
                                    .setBackgroundType(1)
                                    .setRepresentWithViewWhenVisualize(true);
                        }
                    } else if (tag.equals(CONFIG_TAG__BACKGROUND_TILED)) {
                        patchedWorld.getRootPatch()
                                .setBackgroundTiledRepeatXY(readBoolean(puzzleInfoParser, CONFIG_TAG__BACKGROUND_TILED));
                    } else if (tag.equals(CONFIG_TAG__BACKGROUND_FILTER_MATERIAL_ID)) {
                        // A material id of 0 is treated as absent and leaves any filter id already
                        // on the root patch untouched.
                        long backgroundImageFilterMaterialId = readLong(puzzleInfoParser, CONFIG_TAG__BACKGROUND_FILTER_MATERIAL_ID);
                        if (backgroundImageFilterMaterialId != 0) {
                            patchedWorld.getRootPatch().setBackgroundFilterMaterialId(backgroundImageFilterMaterialId);
                        }
                    } else if (tag.equals(CONFIG_TAG__SAVE_ACCORDING_TO_QUALITY)) {
                        // Any positive integer turns the flag on; 0 or a negative value turns it
                        // off.
                        patchedWorld.getRootPatch().setSaveAccordingToQuality(readInt(puzzleInfoParser, CONFIG_TAG__SAVE_ACCORDING_TO_QUALITY) > 0);

                    } else if (tag.equals(CONFIG_TAG__BACKGROUND_BLUR_FILTER_BACKWARD_COMPAT)) {
                        String filterConfigPath = readText(puzzleInfoParser, CONFIG_TAG__BACKGROUND_BLUR_FILTER_BACKWARD_COMPAT);
                        if (!TextUtils.isEmpty(filterConfigPath)) {
                            patchedWorld.getRootPatch().setBackgroundGaussBlurConfigPath(getContentDir() + filterConfigPath);
                        }
                    } else if (tag.equals(CONFIG_TAG__BACKGROUND_BLUR_FILTER)) {
                        String filterConfigPath = readText(puzzleInfoParser, CONFIG_TAG__BACKGROUND_BLUR_FILTER);
                        if (!TextUtils.isEmpty(filterConfigPath)) {
                            patchedWorld.getRootPatch().setBackgroundGaussBlurConfigPath(getContentDir() + filterConfigPath);
                        }
                    } else if (tag.equals(CONFIG_TAG__BACKGROUND_TYPE)) {
                        patchedWorld.getRootPatch().setBackgroundType(readInt(puzzleInfoParser, CONFIG_TAG__BACKGROUND_TYPE));
                    } else if (tag.equals(CONFIG_TAG__IMAGE_PATCH_LIST)) {
                        parseAndAddImagePatches(puzzleInfoParser);

                    } else if (tag.equals(CONFIG_TAG__TEXT_PATCH_LIST)) {
                        parseAndAddTextPatches(puzzleInfoParser);
                    } else if (tag.equals(CONFIG_TAG__PHOTO_PATCH_LIST)) {
                        parseAndAddPhotoPatches(puzzleInfoParser);
                    } else if (tag.equals(CONFIG_TAG__BOUNDARY_PATCH_LIST)) {
                        parseAndAddBoundaryPatches(puzzleInfoParser);
                    } else if (tag.equals(CONFIG_TAG__PUZZLE_PATCH_LIST)) {
                        parseAndAddPatches(puzzleInfoParser);
                    } else if (!tag.equals(CONFIG_TAG__BOUNDARY_PATCH_LIST)) {
                        skipTag(puzzleInfoParser);
                    }
                }

            } catch (Exception e) {
                // Catching Exception stops the parse at the first failure without rethrowing. That
                // covers runtime errors from number parsing in the helpers and a null patchedWorld
                // when background or patch tags come before the world is built.
                e.printStackTrace();
            } finally {
                in.close();
            }
        }
    }

    /**
     * Parses every textPuzzle child of a textPuzzlePieces element, attaches a TextPatchDrawer to
     * each patch and adds it to the world. Other children are skipped, a null parser is logged and
     * nothing is read, and an element that parseTextPatch turns into null is dropped.
     */
    private void parseAndAddTextPatches(final XmlPullParser parser) throws XmlPullParserException, IOException {
        if (parser == null) {
            Logger2.error(TAG, "failed to parseAndAddTextPatches : parse is null!!!");
            return;
        }
        parser.require(XmlPullParser.START_TAG, null, CONFIG_TAG__TEXT_PATCH_LIST);
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if (name.equals(CONFIG_TAG__TEXT_PATCH)) {
                TextPatch textPatchImpl = parseTextPatch(parser);
                if (textPatchImpl != null) {
                    // The drawer is attached before the patch joins the world, so text patches
                    // added by this class already carry one when the world first sees them.
                    textPatchImpl.addNonBackgroundPatchDrawable(new TextPatchDrawer((textPatchImpl)));
                    patchedWorld.addPatch(textPatchImpl);
                }
            } else {
                skipTag(parser);
            }

        }
        // The final require confirms the loop stopped on this list's own end tag. Otherwise it
        // throws XmlPullParserException, which parsePatchedWorld catches.
        parser.require(XmlPullParser.END_TAG, null, CONFIG_TAG__TEXT_PATCH_LIST);
    }

    /**
     * Handles the mixed list, dispatching each child by tag name to the same element parsers and
     * renderer setup as the dedicated list methods. A patch therefore comes out the same whichever
     * list it sits in.
     */
    private void parseAndAddPatches(final XmlPullParser parser) throws XmlPullParserException, IOException {
        if (parser == null) {
            Logger2.error(TAG, "failed to read :parser is null!");
            return;
        }
        parser.require(XmlPullParser.START_TAG, null, CONFIG_TAG__PUZZLE_PATCH_LIST);
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if (name.equals(CONFIG_TAG__PHOTO_PATCH)) {
                PosterPhotoPatch posterPhotoPatch = parsePhotoPatch(parser);
                if (posterPhotoPatch != null) {
                    patchedWorld.addPatch(posterPhotoPatch);
                }
            } else if (name.equals(CONFIG_TAG__IMAGE_PATCH)) {
                ImagePatch imagePatchImpl = parseImagePatch(parser);
                if (imagePatchImpl != null) {
                    // Only image types other than COMMON get an ImagePatchRenderer. A COMMON patch
                    // is added with no non-background drawable from this class.
                    if (imagePatchImpl.getImageType() != ImagePatch.ImageType.COMMON) {
                        imagePatchImpl.addNonBackgroundPatchDrawable(new ImagePatchRenderer(imagePatchImpl));
                    }
                    patchedWorld.addPatch(imagePatchImpl);
                }
            } else if (name.equals(CONFIG_TAG__TEXT_PATCH)) {
                TextPatch textPatch = parseTextPatch(parser);
                if (textPatch != null) {
                    textPatch.addNonBackgroundPatchDrawable(new TextPatchDrawer((textPatch)));
                    patchedWorld.addPatch(textPatch);
                }
            } else {
                skipTag(parser);
            }

        }
        parser.require(XmlPullParser.END_TAG, null, CONFIG_TAG__PUZZLE_PATCH_LIST);
    }

    /**
     * Parses each photoPuzzle child into a PosterPhotoPatch and adds it. parsePhotoPatch already
     * attaches the renderers, so none are added here.
     */
    private void parseAndAddPhotoPatches(final XmlPullParser parser) throws XmlPullParserException, IOException {
        if (parser == null) {
            Logger2.error(TAG, "failed to readPhotoMask:parser is null!");
            return;
        }
        parser.require(XmlPullParser.START_TAG, null, CONFIG_TAG__PHOTO_PATCH_LIST);
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if (name.equals(CONFIG_TAG__PHOTO_PATCH)) {
                PosterPhotoPatch posterPhotoPatch = parsePhotoPatch(parser);
                if (posterPhotoPatch != null) {
                    patchedWorld.addPatch(posterPhotoPatch);
                }
            } else {
                skipTag(parser);
            }
        }
        parser.require(XmlPullParser.END_TAG, null, CONFIG_TAG__PHOTO_PATCH_LIST);
    }

    /**
     * Parses each imagePuzzle child of imagePuzzlePieces. The COMMON check mirrors
     * parseAndAddPatches, so both lists treat image patches alike.
     */
    private void parseAndAddImagePatches(final XmlPullParser parser) throws XmlPullParserException, IOException {
        if (parser == null) {
            Logger2.error(TAG, "failed to parseImagePatch:parser is null!");
            return;
        }
        parser.require(XmlPullParser.START_TAG, null, CONFIG_TAG__IMAGE_PATCH_LIST);
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if (name.equals(CONFIG_TAG__IMAGE_PATCH)) {
                ImagePatch imagePatchImpl = parseImagePatch(parser);
                if (imagePatchImpl != null) {
                    if (imagePatchImpl.getImageType() != ImagePatch.ImageType.COMMON) {
                        imagePatchImpl.addNonBackgroundPatchDrawable(new ImagePatchRenderer(imagePatchImpl));
                    }
                    patchedWorld.addPatch(imagePatchImpl);
                }
            } else {
                skipTag(parser);
            }
        }
        parser.require(XmlPullParser.END_TAG, null, CONFIG_TAG__IMAGE_PATCH_LIST);

    }


    /**
     * Adds one BoundaryPatch per boundaryPiece child in document order; any other child is skipped
     * whole.
     */
    private void parseAndAddBoundaryPatches(XmlPullParser parser) throws XmlPullParserException, IOException {
        if (parser == null) {
            Logger2.error(TAG, "failed to read: parser is null!");
            return;
        }
        parser.require(XmlPullParser.START_TAG, null, CONFIG_TAG__BOUNDARY_PATCH_LIST);
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if (name.equals(CONFIG_TAG__BOUNDARY_PATCH)) {
                BoundaryPatch boundaryPatch = parseBoundaryPatch(parser);
                if (boundaryPatch != null) {
                    patchedWorld.addPatch(boundaryPatch);
                }
            } else {
                skipTag(parser);
            }

        }
        parser.require(XmlPullParser.END_TAG, null, CONFIG_TAG__BOUNDARY_PATCH_LIST);

    }

    /**
     * Reads the element text as comma-separated numbers and truncates each toward zero, so
     * 1.9,-2.5,3 gives [1, -2, 3]. Returns null when the parser is null or readText yields null.
     * An empty string or a non-numeric part makes Float.parseFloat throw NumberFormatException,
     * which reaches the caller.
     */
    private @Nullable
    int[] parseSplitStringToArray(XmlPullParser parser,
                                  String tagName) {
        if (parser != null) {
            String patchesPair = readText(parser, tagName);
            if (patchesPair != null) {
                String[] values = patchesPair.split(",");
                int[] indexes = new int[values.length];
                for (int j = 0; j < values.length; j++) {
                    indexes[j] = (int) Float.parseFloat(values[j]);
                }
                return indexes;
            }
        }

        return null;
    }


    /**
     * Parses a rectangle written as {{x, y}, {w, h}}. The outer character on each side is dropped,
     * the remaining braces and spaces are removed and the four numbers are split on commas. Width
     * and height are added to the truncated origin, so {{10.5, 20}, {300, 40.7}} gives left 10,
     * top 20, right 310, bottom 60. A null parser or null text yields an empty Rect rather than
     * null, and fewer than four numbers throw ArrayIndexOutOfBoundsException.
     */
    private Rect parsePatchBound(XmlPullParser parser,
                                 String tagName) {
        Rect out = new Rect();
        if (parser != null) {
            String bound = readText(parser, tagName);
            if (bound != null) {
                bound = bound.substring(1, bound.length() - 1);
                bound = bound.replace("{", "").replace("}", "").replace(" ", "");
                String[] values = bound.split(",");
                out.left = (int) Float.parseFloat(values[0]);
                out.top = (int) Float.parseFloat(values[1]);
                out.right = (int) (out.left + Float.parseFloat(values[2]));
                out.bottom = (int) (out.top + Float.parseFloat(values[3]));
            }
        }
        return out;
    }

    /**
     * Reads a point written as {x, y} and converts it to fractions of the world size: in a 1000 by
     * 2000 world, {100, 500} gives (0.1, 0.25). Returns null when the text is missing or holds
     * fewer than two values, and without a world the point stays (0, 0). A number that fails to
     * parse is only logged. The point created so far is still returned, and it may carry x but a
     * zero y.
     */
    private PointF parsePosition(XmlPullParser parser,
                                 String tagName) {
        PointF out = null;
        if (parser != null) {
            String bound = readText(parser, tagName);
            if (bound != null) {
                try {
                    bound = bound.replace("{", "").replace("}", "").replace(" ", "");
                    String[] values = bound.split(",");
                    if (values != null && values.length >= 2) {
                        out = new PointF();
                        if (patchedWorld != null) {
                            out.x = Float.parseFloat(values[0]) / (float) patchedWorld.getWorldWidth();
                            out.y = Float.parseFloat(values[1]) / (float) patchedWorld.getWorldHeight();
                        }

                    }
                } catch (Exception e) {
                    Logger2.error(TAG, "Failed to load point");
                }

            }
        }
        return out;
    }


    /**
     * Collects every frameRect child of the wrapping element (frameRectArray at each call site
     * here) and returns the first. Returns null when there is none or the parser is null. Other
     * children are skipped whole. The later rectangles are still parsed before being discarded, so
     * a malformed one throws just like the first.
     */
    private Rect parseFirstPatchBound(XmlPullParser parser,
                                      String patchBoundTagName) throws XmlPullParserException, IOException {
        ArrayList<Rect> bounds = null;
        if (parser == null) {
            Logger2.error(TAG, "failed to readPhotoMask:parser is null!");
        } else {
            bounds = new ArrayList<Rect>();
            parser.require(XmlPullParser.START_TAG, null, patchBoundTagName);
            while (parser.next() != XmlPullParser.END_TAG) {
                if (parser.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }
                String name = parser.getName();
                if (name.equals(CONFIG_TAG__PATCH_BOUND)) {
                    bounds.add(parsePatchBound(parser, CONFIG_TAG__PATCH_BOUND));
                } else {
                    skipTag(parser);
                }
            }
            parser.require(XmlPullParser.END_TAG, null, patchBoundTagName);
        }
        if (bounds != null && bounds.size() > 0) {
            return bounds.get(0);
        }
        return null;
    }


    /**
     * Builds one photo patch from a photoPuzzle element. The builder starts with the world size,
     * CENTER_CROP scaling and view representation. XML children then apply in file order, and a
     * later child wins over an earlier one that sets the same value, such as width after
     * frameRectArray. After the element closes, category-specific settings are applied on top of
     * anything the XML set, and then renderers are attached to the built patch.
     */
    private PosterPhotoPatch parsePhotoPatch(final XmlPullParser parser) throws XmlPullParserException, IOException {
        if (parser == null) {
            Logger2.error(TAG, "failed to parsePhotoPatch:parser is null!");
            return null;
        }
        // The builder takes its size from patchedWorld, so a photo list met before the world is
        // built throws here, and parsePatchedWorld catches the error.
        PosterPhotoPatch.PosterPhotoPatchBuilder builder = new PosterPhotoPatch.PosterPhotoPatchBuilder(patchedWorld.getWorldWidth(), patchedWorld.getWorldHeight());
        builder.setScaleType(ImagePatch.ScaleType.CENTER_CROP).withRepresentWithViewWhenVisualize(true);

        parser.require(XmlPullParser.START_TAG, null, CONFIG_TAG__PHOTO_PATCH);//图片元素
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String tag = parser.getName();
            if (tag.equals(CONFIG_TAG__MASK_PATH)) {
                String textureName = readText(parser, CONFIG_TAG__MASK_PATH);
                if (textureName != null) {
                    // Mask and background texture paths are stored relative to the content
                    // directory. A null value leaves the builder unchanged, but an empty one still
                    // gets the prefix because only null is checked.
                    builder.setMaskPath(getContentDir() + textureName);
                }
            } else if (tag.equals(CONFIG_TAG__BACKGROUND_IMAGE_PATH)) {
                String backgroundImagePath = readText(parser, CONFIG_TAG__BACKGROUND_IMAGE_PATH);
                if (backgroundImagePath != null) {
                    builder.withBackgroundTexturePath(getContentDir() + backgroundImagePath);
                }
            } else if (tag.equals(CONFIG_TAG__FILTER_MATERIAL_ID)) {
                long photoPatchFilterMaterialId = readLong(parser, CONFIG_TAG__FILTER_MATERIAL_ID);
                // As with the root background filter, an id of 0 means none and is not passed on.
                if (photoPatchFilterMaterialId != 0) {
                    builder.setFilterMaterialId2(photoPatchFilterMaterialId);
                }
            } else if (tag.equals(CONFIG_TAG__FILTER_PATH)) {
                String filterPath = readText(parser, CONFIG_TAG__FILTER_PATH);
                if (!TextUtils.isEmpty(filterPath)) {
                    builder.setFilterFilePath2(getContentDir() + filterPath);
                }
            } else if (tag.equals(CONFIG_TAG__PATCH_BOUND_VARIANTS)) {
                // Only the first frameRect of the array positions and sizes the patch; a null
                // result leaves the builder's defaults in place.
                final Rect rect = parseFirstPatchBound(parser, CONFIG_TAG__PATCH_BOUND_VARIANTS);
                if (rect != null) {
                    builder.withPosition(rect.left, rect.top)
                            .withIntrinsicWidth(rect.width())
                            .withIntrinsicHeight(rect.height());
                }
            } else if (tag.equals(CONFIG_TAG__PHOTO_CONTENT_MODE)) {
                int scaleMode = readInt(parser, CONFIG_TAG__PHOTO_CONTENT_MODE);
                // contentMode 1 to 4 map to CENTER_INSIDE, CENTER_CROP, MATCH_WIDTH and
                // SCALE_SQUARE. Any other value keeps the scale type already set, which is
                // CENTER_CROP unless an earlier contentMode changed it.
                if (scaleMode == 1) {
                    builder.setScaleType(ImagePatch.ScaleType.CENTER_INSIDE);
                } else if (scaleMode == 2) {
                    builder.setScaleType(ImagePatch.ScaleType.CENTER_CROP);
                } else if (scaleMode == 3) {
                    builder.setScaleType(ImagePatch.ScaleType.MATCH_WIDTH);
                } else if (scaleMode == 4) {
                    builder.setScaleType(ImagePatch.ScaleType.SCALE_SQUARE);
                }

            } else if (tag.equals(CONFIG_TAG__PHOTO_INDEX)) {
                int photoIndex = readInt(parser, CONFIG_TAG__PHOTO_INDEX);
                Logger2.debug(TAG, "photoIndex: " + photoIndex);
                builder.setPatchIndex2(photoIndex);
                builder.withPatchIndex(photoIndex);
            } else if (tag.equals(CONFIG_TAG__PHOTO_MARGINS)) {
                // Margins need at least four numbers and are passed in the order read. Fewer
                // values are ignored and any extra ones are dropped.
                int[] margins = parseSplitStringToArray(parser, CONFIG_TAG__PHOTO_MARGINS);
                if (margins != null && margins.length >= 4) {
                    Logger2.debug(TAG, "margins: " + margins[0] + " ," + margins[1]);
                    builder.withMargins(margins[0], margins[1], margins[2], margins[3]);
                }
            } else if (tag.equals(CONFIG_TAG__PHOTO_WIDTH)) {
                final int width = readInt(parser, CONFIG_TAG__PHOTO_WIDTH);
                Logger2.debug(TAG, "width: " + width);
                builder.withIntrinsicWidth(width);
            } else if (tag.equals(CONFIG_TAG__PHOTO_HEIGHT)) {
                final int height = readInt(parser, CONFIG_TAG__PHOTO_HEIGHT);
                Logger2.debug(TAG, "height: " + height);
                builder.withIntrinsicHeight(height);
            } else if (tag.equals(CONFIG_TAG__PHOTO_ROTATE)) {
                final int rotate = readInt(parser, CONFIG_TAG__PHOTO_ROTATE);
                Logger2.debug(TAG, "rotate: " + rotate);
                builder.withInitialContentRotate(rotate);
            } else if (tag.equals(CONFIG_TAG__PHOTO_SCALE_RATIO)) {
                final float scaleRatio = readFloat(parser, CONFIG_TAG__PHOTO_SCALE_RATIO);
                Logger2.debug(TAG, "widthRatio: " + scaleRatio);
                builder.withInitialContentScale(scaleRatio);
            } else if (tag.equals(CONFIG_TAG__PHOTO_CENTER_POINT_HORIZONTAL_BIAS)) {
                final float horizontalBias = readFloat(parser, CONFIG_TAG__PHOTO_CENTER_POINT_HORIZONTAL_BIAS);
                Logger2.debug(TAG, "centerPointHorizontalBias: " + horizontalBias);
                builder.withInitialContentTranslationBiasX(horizontalBias);
            } else if (tag.equals(CONFIG_TAG__PHOTO_CENTER_POINT_VERTICAL_BIAS)) {
                final float verticalBias = readFloat(parser, CONFIG_TAG__PHOTO_CENTER_POINT_VERTICAL_BIAS);
                Logger2.debug(TAG, "centerPointVerticalBias: " + verticalBias);
                builder.withInitialContentTranslationBiasY(verticalBias);
            } else if (tag.equals(CONFIG_TAG__PATCH_BORDER_HAS_NEIGHBORS)) {
                // Flags 1,0,1,0 tell the builder there are neighbours on the left and right only.
                // A value such as 2 counts as no neighbour, and fewer than four flags leave the
                // distribution unset.
                final int[] has = parseSplitStringToArray(parser, CONFIG_TAG__PATCH_BORDER_HAS_NEIGHBORS);
                if (has != null && has.length >= 4) {
                    final boolean hasLeftNeighbor = has[0] == 1,
                            hasTopNeighbor = has[1] == 1,
                            hasRightNeighbor = has[2] == 1,
                            hasBottomNeighbor = has[3] == 1;
                    Logger2.debug(TAG, "borderHasNeighbors: " + hasLeftNeighbor + "; "
                            + hasTopNeighbor + " ;" + hasRightNeighbor + " ;" + hasBottomNeighbor);
                    builder.withNeighborDistribution(hasLeftNeighbor, hasTopNeighbor, hasRightNeighbor, hasBottomNeighbor);
                }

            } else {
                skipTag(parser);
            }
        }
        parser.require(XmlPullParser.END_TAG, null, CONFIG_TAG__PHOTO_PATCH);//图片元素
        PosterPhotoPatch posterPhotoPatch = null;

        // Category settings run after the XML loop and override it. For 3001, content can move and
        // scale but not rotate, and the patch is indented, fixed in place and keeps its viewport
        // filled. For 3011 to 3019 inclusive and for 1009, content can move, scale and rotate with
        // a fixed boundary. For 3004 the patch uses position type 1 and anchor type 4, content
        // changes only while selected, never rotates, and the boundary is fixed with the viewport
        // filled. Other categories keep XML and default settings.
        final long categoryId = getCategoryId();
        if (builder != null) {
            if (categoryId == 3001L) {
                builder.withContentTranslatable(true)
                        .withContentScalable(true)
                        .withContentRotatable(false);
                builder.withHasIndent(true);
                builder.withMovable(false);
                builder.withKeepViewportFilled(true);
            } else if (categoryId >= 3011L && categoryId <= 3019L) {
                builder.withContentTranslatable(true)
                        .withContentScalable(true)
                        .withContentRotatable(true);
                builder.withBoundaryAlterable(false);
            } else if (categoryId == 3004L) {
                builder.withPositionType(1);
                builder.withAnchorType(4);
                builder.withContentTransformableOnlyWhenSelected(true)
                        .withContentTranslatable(true)
                        .withContentScalable(true)
                        .withContentRotatable(false);
                builder.withBoundaryAlterable(false);
                builder.withKeepViewportFilled(true);
            } else if (categoryId == 3005L) {
                builder.withContentTranslatable(true)
                        .withContentScalable(true)
                        .withContentRotatable(true);
                builder.withBoundaryAlterable(false);
                builder.withPosition(0, 0);
                builder.withIntrinsicWidth(builder.getWorldWidth2());
                builder.withIntrinsicHeight(builder.getWorldHeight2());
                builder.withDelegateTouchEventOutsideContent(true);

                builder.withHasInitialContentTransform(true);
                //相框素材设置自然边框
                builder.setHasSubstrate(true);
                builder.setSubstrateOutset(10);
            } else if (categoryId == 1009L) {
                builder.withContentTranslatable(true)
                        .withContentScalable(true)
                        .withContentRotatable(true);
                builder.withBoundaryAlterable(false);
            }

        }
        if (builder != null) {
            posterPhotoPatch = builder.build();
        }
        // Post-build setup. For category 1009 an outline is drawn on selection only when the patch
        // has a filter file path, for example from a non-empty filterPath tag. Every built photo
        // patch then gets an ImagePatchRenderer. A border indicator is added only when the
        // boundary is alterable, and an extra drawable renderer only when the patch has an initial
        // content transform, which category 3005 sets above.
        if (posterPhotoPatch != null) {
            if (categoryId == 1009L) {
                posterPhotoPatch.setDrawOutlineWhenSelected(!TextUtils.isEmpty(posterPhotoPatch.getFilterFilePath()));

            }
            posterPhotoPatch.addNonBackgroundPatchDrawable(new ImagePatchRenderer(posterPhotoPatch));
            if (posterPhotoPatch.isBoundaryAlterable()) {
                posterPhotoPatch.setAlterableSidesIndicatorDrawable(new BorderIndicatorDrawable());
            }
            if (posterPhotoPatch.hasInitialContentTransform()) {
                // The drawable is loaded through the application's resources while parsing, so
                // parsing relies on BaseApplication already holding an application.
                posterPhotoPatch.addNonBackgroundPatchDrawable(new DrawablePatchRenderer(
                        posterPhotoPatch, BaseApplication.getApplication().getResources().getDrawable(R.drawable
                                .meitu_velnedor__text_top_pnt_a), 4));
            }
        }

        return posterPhotoPatch;
    }




    /**
     * Builds one image patch from an imagePuzzle element. Defaults are FIT_XY scaling and view
     * representation, and children override them in file order. Unlike parsePhotoPatch, no
     * category rules or renderers are applied here; the list methods attach the renderer based on
     * the image type.
     */
    private ImagePatch parseImagePatch(final XmlPullParser parser) throws XmlPullParserException, IOException {
        if (parser == null) {
            Logger2.error(TAG, "failed to parseImagePatch:parser is null!");
            return null;
        }
        ImagePatch.ImagePatchBuilder builder = new ImagePatch.ImagePatchBuilder(patchedWorld.getWorldWidth(), patchedWorld.getWorldHeight());
        builder.setScaleType(ImagePatch.ScaleType.FIT_XY).withRepresentWithViewWhenVisualize(true);

        parser.require(XmlPullParser.START_TAG, null, CONFIG_TAG__IMAGE_PATCH);//图片元素
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String tag = parser.getName();
            if (tag.equals(CONFIG_TAG__IMAGE_PATCH_TYPE)) {
                // The integer is mapped by ImagePatch.ImageType.enumOf, and the resulting type
                // later decides in the list methods whether an ImagePatchRenderer is attached.
                builder.setImageType(ImagePatch.ImageType.enumOf(readInt(parser, CONFIG_TAG__IMAGE_PATCH_TYPE)));
            } else if (tag.equals(CONFIG_TAG__IMAGE_PATCH_TEXTURE_PATH)) {
                String textureName = readText(parser, CONFIG_TAG__IMAGE_PATCH_TEXTURE_PATH);
                if (textureName != null) {
                    builder.withBackgroundTexturePath(getContentDir() + textureName);

                }
            } else if (tag.equals(CONFIG_TAG__IMAGE_PATCH_WEATHER_ICON_COLOR)) {
                builder.setWeatherIconColor(readColor(parser, CONFIG_TAG__IMAGE_PATCH_WEATHER_ICON_COLOR));
            } else if (tag.equals(CONFIG_TAG__IMAGE_PATCH_IMAGE_DEFAULT_COLOR)) {
                builder.setImageColor2(readColor(parser, CONFIG_TAG__IMAGE_PATCH_IMAGE_DEFAULT_COLOR));
            } else if (tag.equals(CONFIG_TAG__IMAGE_PATCH_IMAGE_COLOR_INDEX)) {
                builder.setImageColorIndex(readInt(parser, CONFIG_TAG__IMAGE_PATCH_IMAGE_COLOR_INDEX));
            } else if (tag.equals(CONFIG_TAG__PATCH_BOUND_VARIANTS)) {
                final Rect rect = parseFirstPatchBound(parser, CONFIG_TAG__PATCH_BOUND_VARIANTS);
                if (rect != null) {
                    builder.withPosition(rect.left, rect.top)
                            .withIntrinsicWidth(rect.width())
                            .withIntrinsicHeight(rect.height());
                }
            } else if (tag.equals(CONFIG_TAG__PATCH_USE_RELATIVE_POSITION)) {
                // true stores position type 1 and false stores 0. relativePosition below supplies
                // the anchor offsets and size used alongside it.
                builder.withPositionType(readBoolean(parser, CONFIG_TAG__PATCH_USE_RELATIVE_POSITION) ? 1 : 0);
            } else if (tag.equals(CONFIG_TAG__PATCH_RELATIVE_POSITION)) {
                // Needs four numbers: anchor offset x, anchor offset y, width and height, so
                // 10,20,100,50 gives offsets (10, 20) and a 100 by 50 size. Fewer than four values
                // are ignored. This size and the one from frameRectArray overwrite each other in
                // file order.
                int[] out = parseSplitStringToArray(parser, CONFIG_TAG__PATCH_RELATIVE_POSITION);
                if (out != null && out.length >= 4) {
                    Logger2.debug(TAG, "relativeLeft: " + out[0] + " ," + out[1]);
                    builder.withAnchorOffsetX(out[0]);
                    builder.withAnchorOffsetY(out[1]);
                    builder.withIntrinsicWidth(out[2]);
                    builder.withIntrinsicHeight(out[3]);
                }
            } else if (tag.equals(CONFIG_TAG__PATCH_PHOTO_ANCHOR_INDEX)) {
                // readInt is given -1 as its fallback. A value of -1 marks the patch as
                // head-or-footing and is still stored as the anchor address; any other value only
                // sets the address.
                final int photoAnchorIndex = readInt(parser, CONFIG_TAG__PATCH_PHOTO_ANCHOR_INDEX, -1);
                if (photoAnchorIndex == -1) {
                    builder.setHeadOrFooting(true);
                }
                builder.withAnchorPatchAddress(photoAnchorIndex);

            } else if (tag.equals(CONFIG_TAG__PATCH_ANCHOR_TYPE)) {
                builder.withAnchorType(readInt(parser, CONFIG_TAG__PATCH_ANCHOR_TYPE));
            } else if (tag.equals(CONFIG_TAG__PATCH_LAYER_POLICY)) {
                // The integer is converted by LayerPolicy.enumOf, and the raw value is logged for
                // debugging.
                final int layerPolicy = readInt(parser, CONFIG_TAG__PATCH_LAYER_POLICY);
                builder.withLayerPolicy(LayerPolicy.enumOf(layerPolicy));
                Logger2.debug(TAG, "layerPolicy: " + layerPolicy);
            } else {
                skipTag(parser);
            }
        }
        parser.require(XmlPullParser.END_TAG, null, CONFIG_TAG__IMAGE_PATCH);
        ImagePatch imagePatchImpl = null;
        if (builder != null) {
            imagePatchImpl = builder.build();
        }
        return imagePatchImpl;
    }

    /**
     * Builds one boundary patch from a boundaryPiece element. The builder starts movable, with an
     * alterable boundary and view representation. Children then fill in its rectangle, index and
     * translate direction, and the addresses of the patches it divides or pairs. No category rules
     * or renderers are applied.
     */
    private BoundaryPatch parseBoundaryPatch(final XmlPullParser parser) throws XmlPullParserException, IOException {
        if (parser == null) {
            Logger2.error(TAG, "failed to parse BoundaryPatch: parser is null!");
            return null;
        }
        BoundaryPatch.BoundaryPatchBuilder builder = new BoundaryPatch.BoundaryPatchBuilder(
                patchedWorld.getWorldWidth(), patchedWorld.getWorldHeight());
        builder.withRepresentWithViewWhenVisualize(true)
                .withMovable(true)
                .withBoundaryAlterable(true);
        parser.require(XmlPullParser.START_TAG, null, CONFIG_TAG__BOUNDARY_PATCH);
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String tag = parser.getName();
            if (tag.equals(CONFIG_TAG__PATCH_BOUND)) {
                // Boundary patches use a single frameRect rather than the array form.
                // parsePatchBound never returns null, so missing text still applies an empty rect
                // at (0, 0).
                final Rect rect = parsePatchBound(parser, CONFIG_TAG__PATCH_BOUND);
                if (rect != null) {
                    builder.withPosition(rect.left, rect.top)
                            .withIntrinsicWidth(rect.width())
                            .withIntrinsicHeight(rect.height());
                }
            } else if (tag.equals(CONFIG_TAG__PATCH_INDEX)) {
                final int patchIndex = readInt(parser, CONFIG_TAG__PATCH_INDEX);
                Logger2.debug(TAG, "patchIndex: " + patchIndex);
                builder.withPatchIndex(patchIndex);
            } else if (tag.equals(CONFIG_TAG__BOUNDARY_TRANSLATE_DIRECTION)) {
                final int tranDir = readInt(parser, CONFIG_TAG__BOUNDARY_TRANSLATE_DIRECTION);
                Logger2.debug(TAG, "translateDirection: " + tranDir);
                builder.setTranslateDirection(tranDir);
            } else if (tag.equals(CONFIG_TAG__BOUNDARY_PATCHES_DIVIDED_BY)) {
                // The divided-by list is passed on even when null, unlike the paired lists below,
                // which need at least one value.
                int[] dividingPatches = parseSplitStringToArray(parser, CONFIG_TAG__BOUNDARY_PATCHES_DIVIDED_BY);
                builder.setAddressesOfPatchesGoverned(dividingPatches);
            } else if (tag.equals(CONFIG_TAG__BOUNDARY_PATCHES_PAIRED_NEGATIVE)) {
                int[] patchesPairedNegative = parseSplitStringToArray(parser, CONFIG_TAG__BOUNDARY_PATCHES_PAIRED_NEGATIVE);
                if (patchesPairedNegative != null && patchesPairedNegative.length >= 1) {
                    builder.setAddressesOfPatchesPairedNegative(patchesPairedNegative);
                }
            } else if (tag.equals(CONFIG_TAG__BOUNDARY_PATCHES_PAIRED_POSITIVE)) {
                int[] patchesPairedPositive = parseSplitStringToArray(parser, CONFIG_TAG__BOUNDARY_PATCHES_PAIRED_POSITIVE);
                if (patchesPairedPositive != null && patchesPairedPositive.length >= 1) {
                    builder.setAddressesOfPatchesPairedPositive(patchesPairedPositive);
                }
            } else if (tag.equals(CONFIG_TAG__BOUNDARY_PATCHES_PAIRED)) {
                // Exactly two values are required: 3,5 stores {3} as the negative pairing and {5}
                // as the positive one. A separate patchesPairedNegative or patchesPairedPositive
                // tag later in the element sets the matching side again.
                int[] patchesPaired = parseSplitStringToArray(parser, CONFIG_TAG__BOUNDARY_PATCHES_PAIRED);
                if (patchesPaired != null && patchesPaired.length == 2) {
                    builder.setAddressesOfPatchesPairedNegative(new int[]{patchesPaired[0]});
                    builder.setAddressesOfPatchesPairedPositive(new int[]{patchesPaired[1]});
                }
            } else {
                XmlAttrs.skipTag(parser);
            }
        }
        parser.require(XmlPullParser.END_TAG, null, CONFIG_TAG__BOUNDARY_PATCH);
        BoundaryPatch boundaryPatch = null;

        if (builder != null) {
            boundaryPatch = builder.build();
        }

        return boundaryPatch;

    }


    /**
     * 解析文字补片元素
     *
     * @param parser 符合xml语法的输入流
     * @return 文字补片; parser为null时返回null
     */
    private TextPatch parseTextPatch(final XmlPullParser parser) throws XmlPullParserException, IOException {
        if (parser == null) {
            Logger2.error(TAG, "failed to parseTextPatch:parser is null!");
            return null;
        }
        // The bounds are only remembered during the loop and applied after it, because how they
        // are padded depends on isVertical, which may come later in the element.
        TextPatch.TextPatchBuilder builder = new TextPatch.TextPatchBuilder(patchedWorld.getWorldWidth(), patchedWorld.getWorldHeight());
        builder.withRepresentWithViewWhenVisualize(true);

        parser.require(XmlPullParser.START_TAG, null, CONFIG_TAG__TEXT_PATCH);//文字元素
        Rect textPatchBounds = null;
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String tag = parser.getName();

            if (tag.equals(CONFIG_TAG__TEXT_PATCH_TYPE)) {
                // Type, both alignments and the case string are read as integers and mapped by
                // each enum's enumOf.
                builder.setTextType(TextPatch.TextType.enumOf(readInt(parser, CONFIG_TAG__TEXT_PATCH_TYPE)));
            } else if (tag.equals(CONFIG_TAG__TEXT_PATCH_TEXT)) {
                builder.setText(readText(parser, CONFIG_TAG__TEXT_PATCH_TEXT));
            } else if (tag.equals(CONFIG_TAG__TEXT_PATCH_TEXT_FORMAT)) {
                builder.setTextFormat(readText(parser, CONFIG_TAG__TEXT_PATCH_TEXT_FORMAT));
            } else if (tag.equals(CONFIG_TAG__TEXT_PATCH_TEXT_LANG)) {
                builder.setLanguage(readText(parser, CONFIG_TAG__TEXT_PATCH_TEXT_LANG));
            } else if (tag.equals(CONFIG_TAG__TEXT_PATCH_TEXT_IS_VERTICAL)) {
                builder.setVertical(readBoolean(parser, CONFIG_TAG__TEXT_PATCH_TEXT_IS_VERTICAL));
            } else if (tag.equals(CONFIG_TAG__TEXT_PATCH_TEXT_HORIZONTAL_ALIGN)) {
                builder.setHorizontalAlign(TextPatch.HorizontalAlign.enumOf(readInt(parser, CONFIG_TAG__TEXT_PATCH_TEXT_HORIZONTAL_ALIGN)));
            } else if (tag.equals(CONFIG_TAG__TEXT_PATCH_TEXT_VERTICAL_ALIGN)) {
                builder.setVerticalAlign(TextPatch.VerticalAlign.enumOf(readInt(parser, CONFIG_TAG__TEXT_PATCH_TEXT_VERTICAL_ALIGN)));
            } else if (tag.equals(CONFIG_TAG__TEXT_PATCH_TEXT_CASE_STRING)) {
                builder.setCaseString(TextPatch.CaseString.enumOf(readInt(parser, CONFIG_TAG__TEXT_PATCH_TEXT_CASE_STRING)));
            } else if (tag.equals(CONFIG_TAG__TEXT_PATCH_TEXT_EDITABLE)) {
                builder.setEditable(readBoolean(parser, CONFIG_TAG__TEXT_PATCH_TEXT_EDITABLE));
            } else if (tag.equals(CONFIG_TAG__TEXT_PATCH_TEXT_FONT)) {
                builder.setFontType(readText(parser, CONFIG_TAG__TEXT_PATCH_TEXT_FONT));
            } else if (tag.equals(CONFIG_TAG__TEXT_PATCH_TEXT_MAX_FONT_SIZE)) {
                builder.setMaxFontSize(readFloat(parser, CONFIG_TAG__TEXT_PATCH_TEXT_MAX_FONT_SIZE));
            } else if (tag.equals(CONFIG_TAG__TEXT_PATCH_TEXT_MIN_FONT_SIZE)) {
                builder.setMinFontSize(readFloat(parser, CONFIG_TAG__TEXT_PATCH_TEXT_MIN_FONT_SIZE));
            } else if (tag.equals(CONFIG_TAG__TEXT_PATCH_TEXT_COLOR)) {
                builder.setTextColor2(readColor(parser, CONFIG_TAG__TEXT_PATCH_TEXT_COLOR));
            } else if (tag.equals(CONFIG_TAG__TEXT_PATCH_TEXT_WITH_SHADOW)) {
                builder.setHasShadow2(readBoolean(parser, CONFIG_TAG__TEXT_PATCH_TEXT_WITH_SHADOW));
            } else if (tag.equals(CONFIG_TAG__TEXT_PATCH_TEXT_SHADOW_OFFSET)) {
                // The shadow offset goes through parsePosition, so it is stored as a fraction of
                // the world size, or as null when the text lacks two values.
                builder.setShadowOffset(parsePosition(parser, CONFIG_TAG__TEXT_PATCH_TEXT_SHADOW_OFFSET));
            } else if (tag.equals(CONFIG_TAG__TEXT_PATCH_TEXT_SHADOW_COLOR)) {
                builder.setShadowColor(readColor(parser, CONFIG_TAG__TEXT_PATCH_TEXT_SHADOW_COLOR));
            } else if (tag.equals(CONFIG_TAG__PATCH_BOUND_VARIANTS)) {
                textPatchBounds = parseFirstPatchBound(parser, CONFIG_TAG__PATCH_BOUND_VARIANTS);
            }else if (tag.equals(CONFIG_TAG__PATCH_USE_RELATIVE_POSITION)) {
                builder.withPositionType(readBoolean(parser, CONFIG_TAG__PATCH_USE_RELATIVE_POSITION) ? 1 : 0);
            } else if (tag.equals(CONFIG_TAG__PATCH_RELATIVE_POSITION)) {
                int[] out = parseSplitStringToArray(parser, CONFIG_TAG__PATCH_RELATIVE_POSITION);
                if (out != null && out.length >= 4) {
                    Logger2.debug(TAG, "relativeLeft: " + out[0] + " ," + out[1]);
                    builder.withAnchorOffsetX(out[0]);
                    builder.withAnchorOffsetY(out[1]);
                    builder.withIntrinsicWidth(out[2]);
                    builder.withIntrinsicHeight(out[3]);
                }
            } else if (tag.equals(CONFIG_TAG__PATCH_PHOTO_ANCHOR_INDEX)) {
                // Unlike parseImagePatch, a value of -1 is stored as the anchor address without
                // marking the patch head-or-footing.
                builder.withAnchorPatchAddress(readInt(parser, CONFIG_TAG__PATCH_PHOTO_ANCHOR_INDEX, -1));

            } else if (tag.equals(CONFIG_TAG__PATCH_ANCHOR_TYPE)) {
                builder.withAnchorType(readInt(parser, CONFIG_TAG__PATCH_ANCHOR_TYPE));
            } else if (tag.equals(CONFIG_TAG__PATCH_LAYER_POLICY)) {
                final int layerPolicy = readInt(parser, CONFIG_TAG__PATCH_LAYER_POLICY);
                builder.withLayerPolicy(LayerPolicy.enumOf(layerPolicy));
                Logger2.debug(TAG, "layerPolicy: " + layerPolicy);
            } else {
                skipTag(parser);
            }
        }

        parser.require(XmlPullParser.END_TAG, null, CONFIG_TAG__TEXT_PATCH);



        // Vertical text takes its minimum text height from the minimum font size, whether or not
        // bounds were given.
        if (builder.isVertical2()) {
            builder.setMinTextHeight(builder.getMinFontSize());
        }
        if (textPatchBounds != null) {
            // Vertical text keeps its rectangle unchanged and gets a padding of 4 on every side.
            if (builder.isVertical2()) {
                final int x = 4;
                final int y = 4;
                builder.withPaddings(x, y, x, y);
            } else {
                // 上下各扩展半个高度，并以同样大小作为内边距
                int verticalInset = -textPatchBounds.height() / 2;
                // Worked example: bounds left 0, top 100, right 200, bottom 140 have height 40, so
                // verticalInset is -20. The rect becomes top 80, bottom 160, and the paddings are
                // 4, 20, 4, 20. For an odd height such as 41, -41 / 2 truncates to -20, so the
                // grown height is 81.
                textPatchBounds.inset(0, verticalInset);
                builder.withPaddings(4, -verticalInset, 4, -verticalInset);
            }
            // A rectangle with zero width or height, such as the empty Rect parsePatchBound
            // returns for missing text, leaves position and size to the builder's defaults or to
            // relativePosition. The paddings set above are still applied.
            if (textPatchBounds.width() != 0 && textPatchBounds.height() != 0) {
                builder.withPosition(textPatchBounds.left, textPatchBounds.top)
                        .withIntrinsicWidth(textPatchBounds.width())
                        .withIntrinsicHeight(textPatchBounds.height());
            }
        }
        return builder.build();
    }

    /**
     * Unlike the config parser, this uses the path exactly as given, without the content-directory
     * prefix, so callers pass a full path. Switches the background to type 1. Does nothing for an
     * empty path or before a world has been built.
     */
    public void setBackgroundImagePath(@NonNull String backgroundImagePath) {
        if (TextUtils.isEmpty(backgroundImagePath) || patchedWorld == null) {
            return;
        }
        patchedWorld.getRootPatch().setBackgroundTexturePath(backgroundImagePath)
                .setBackgroundType(1);
    }

    /**
     * Follows the same rules as setBackgroundImagePath. Like the parser's video branch, it also
     * marks the root patch to be represented with a view.
     */
    public void setBackgroundVideoPath(String backgroundVideoPath) {
        if (TextUtils.isEmpty(backgroundVideoPath) || patchedWorld == null) {
            return;
        }
        patchedWorld.getRootPatch()
                .setBackgroundVideoPath(backgroundVideoPath)
                .setBackgroundType(1)
                .setRepresentWithViewWhenVisualize(true);
    }


    /**
     * Changes the height of the built world; does nothing until parsePatchedWorld has built one.
     */
    public void setWorldHeight(int worldHeight) {
        if (patchedWorld != null) {
            patchedWorld.setWorldHeight(worldHeight);
        }
    }

    /**
     * Width counterpart of setWorldHeight, with the same no-op when no world exists.
     */
    public void setWorldWidth(int worldWidth) {
        if (patchedWorld != null) {
            patchedWorld.setWorldWidth(worldWidth);
        }
    }

    @Override
    protected String getConfigFileName() {
        return CONFIG_FILE_NAME;
    }

    @Override
    public String getThumbnailPath() {
        return getContentDir() + DEFAULT_THUMBNAIL_FILE;
    }

    @Override
    public boolean isFullyInitialized() {
        // Always throws UnsupportedOperationException, so no caller can get an answer from a
        // poster entity.
        throw new UnsupportedOperationException("不支持此操作");
    }
}
