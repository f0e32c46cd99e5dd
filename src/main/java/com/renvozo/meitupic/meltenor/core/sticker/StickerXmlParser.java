/*
 * Loads the layout of a sticker or text-bubble material from its XML description and fills a
 * StickerEntity with it. loadSticker opens StickerInfo.xml or TextBubbleInfo.xml, either from a
 * content directory on disk or from the app assets. parseEntity then records the base path on the
 * shared singleton, and parseStream decodes the text and hands a pull parser to parseStickerInfo.
 * That method walks the root's children and passes piece arrays to the image and text readers,
 * which build InnerPiece objects. Every relative image path is prefixed with basePath, so basePath
 * must be set before any of the read methods run.
 */
package com.renvozo.meitupic.meltenor.core.sticker;

import android.content.res.AssetManager;
import android.graphics.PointF;
import android.graphics.RectF;
import android.text.TextUtils;
import android.util.Xml;

import com.renvozo.library.application.BaseApplication;
import com.renvozo.meitupic.meltenor.core.baseentities.Category;
import com.renvozo.meitupic.meltenor.core.entities.StickerEntity;
import com.renvozo.meitupic.meltenor.core.entities.StickerEntity.InnerPiece;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.URLDecoder;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import app.xml.StreamUtils;
import app.xml.XmlAttrReader;
import logging.Logger2;
import display.DensityUtils;

public class StickerXmlParser {
    /**
     * Tag passed to every Logger2.e call in this class.
     */
    private final static String logTag = "b";

    /**
     * Volatile so that a thread skipping the synchronized block in getInstance never sees a partly
     * constructed instance.
     */
    private volatile static StickerXmlParser instance;

    /**
     * Double-checked locking: the outer null test avoids locking once the instance exists, and the
     * inner test stops two threads that both passed the outer test from each creating one.
     */
    public static StickerXmlParser getInstance() {
        if (instance == null) {
            synchronized (StickerXmlParser.class) {
                if (instance == null) {
                    instance = new StickerXmlParser();
                }
            }
        }
        return instance;
    }

    private boolean fromAssets = false;
    /**
     * Prefix for every relative path read from the XML. It is overwritten by each parseEntity
     * call, and because the parser is a singleton this value is shared by all callers.
     */
    private String basePath = null;


    /**
     * Both the still-sticker and the video-sticker categories use the StickerInfo.xml format with
     * a "sticker" root; any other category id is treated as a text bubble.
     */
    private boolean isStickerCategory(long categoryId) {
        return Category.STICKER.getCategoryId() == categoryId
                || Category.VIDEO_STICKER.getCategoryId() == categoryId;
    }

    /**
     * Reads the whole stream into memory, turns it into text and parses it. The stream is closed
     * in the finally block even if decoding or parsing throws, and those exceptions propagate to
     * parseEntity. A null stream only logs and yields false.
     */
    private boolean parseStream(StickerEntity entity, InputStream inputStream) throws XmlPullParserException, IOException {

        boolean success = false;

        if (inputStream == null) {
            Logger2.e(logTag, "failed to load sticker, inputStream is null!");
            return success;
        }

        try {
            byte[] txtBytes = StreamUtils.readAllBytes(inputStream);
            String txt = new String(txtBytes);
            // The whole document is URL-decoded before parsing, so percent escapes become
            // characters and any '+' becomes a space, including inside element text.
            txt = URLDecoder.decode(txt, "utf-8");

            if (txt != null) {

                // 去除BOM
                if (txt.startsWith("\ufeff")) {
                    txt = txt.substring(1);
                }

                StringReader reader = new StringReader(txt);
                XmlPullParser parser = Xml.newPullParser();
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                parser.setInput(reader);
                // Advances to the root start tag, skipping the prolog and whitespace, so the
                // require check in parseStickerInfo finds the root as the current event.
                parser.nextTag();

                success = parseStickerInfo(parser, entity);
            }
        } finally {
            inputStream.close();
        }
        return success;
    }

    /**
     * Fills the sticker from the children of the root element and returns true once the root's end
     * tag is reached; malformed structure surfaces as an XmlPullParserException.
     */
    private boolean parseStickerInfo(XmlPullParser parser, StickerEntity sticker) throws XmlPullParserException, IOException {
        if (parser == null) {
            Logger2.e(logTag, "failed to parse XML:parser is null!");
            return false;
        }

        // The expected root depends on entity.type, which parseEntity sets beforehand: 1 requires
        // "sticker", anything else requires "textBubble".
        parser.require(XmlPullParser.START_TAG, null, sticker.type == 1 ? "sticker" : "textBubble");
        // Each branch below is expected to leave the parser on the end tag of the child it
        // handled, so the next END_TAG this loop sees is the root's own end tag.
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }

            String name = parser.getName();

            if (name.equals("resId")) {
                sticker.resID = Long.parseLong(XmlAttrReader.readText(parser, "resId"));
            } else if (name.equals("version")) {
                sticker.version = XmlAttrReader.readInt(parser, "version");
            } else if (name.equals("name")) {
                // The value is read and discarded; reading it still moves the parser past the
                // element.
                XmlAttrReader.readText(parser, "name");
            } else if (name.equals("thumbPath")) {
                // thumbPath and iconPath both write thumbnailPath, so whichever appears later in
                // the document wins.
                sticker.thumbnailPath = XmlAttrReader.readText(parser, "thumbPath");
                if (sticker.thumbnailPath != null) {
                    sticker.thumbnailPath = basePath + sticker.thumbnailPath;
                }
            } else if (name.equals("iconPath")) {
                sticker.thumbnailPath = XmlAttrReader.readText(parser, "iconPath");
                if (sticker.thumbnailPath != null) {
                    sticker.thumbnailPath = basePath + sticker.thumbnailPath;
                }
            } else if (name.equals("width")) {
                sticker.srcWidth = XmlAttrReader.readInt(parser, "width");
            } else if (name.equals("height")) {
                sticker.srcHeight = XmlAttrReader.readInt(parser, "height");
            } else if (name.equals("backgroundImagePath")) {
                sticker.backgroundImagePath = XmlAttrReader.readText(parser, "backgroundImagePath");
                // Unlike the other paths, no null check happens here; the value is always
                // concatenated onto basePath.
                sticker.backgroundImagePath = basePath + sticker.backgroundImagePath;
            } else if (name.equals("posFaceType")) {
                sticker.stickPosition = XmlAttrReader.readInt(parser, "posFaceType");
            } else if (name.equals("posLeftOrRight")) {
                sticker.stickLeftOrRight = XmlAttrReader.readInt(parser, "posLeftOrRight");
            } else if (name.equals("imagePieceArray")) {
                readImageInnerPieces(parser, sticker);
            } else if (name.equals("textPieceArray")) {
                readTextInnerPieces(parser, sticker);
            } else {
                // 跳过我们不想要的节点
                XmlAttrReader.skipSubtree(parser);
            }
        }
        return true;
    }

    /**
     * Returns null when the parser is null, when no text is read, or when parseRect rejects the
     * text.
     */
    private RectF readRect(XmlPullParser parser, String attrName) {
        if (parser != null) {
            String str = XmlAttrReader.readText(parser, attrName);
            if (str != null) {
                return parseRect(str);
            } else {
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * Builds one image piece from the children of an imagePiece element; tags it does not know are
     * skipped, and fields with no element keep whatever the InnerPiece constructor gave them.
     */
    private InnerPiece readImageInnerPiece(XmlPullParser parser) throws XmlPullParserException, IOException {
        if (parser == null) {
            Logger2.e(logTag, "failed to readImageInnerPiece:parser is null!");
            return null;
        }

        InnerPiece piece = new InnerPiece(10);

        parser.require(XmlPullParser.START_TAG, null, "imagePiece");
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }

            String name = parser.getName();
            if (name.equals("type")) {
                piece.contentType = XmlAttrReader.readInt(parser, "type");
            } else if (name.equals("imagePath")) {
                String path = XmlAttrReader.readText(parser, "imagePath");
                if (path != null) {
                    piece.imagePath = basePath + path;
                }
            } else if (name.equals("weatherColor")) {
                piece.weatherIconColor = XmlAttrReader.readIntOrDefault(parser, "weatherColor");
            } else if (name.equals("frameRect")) {
                piece.contentFrame = readRect(parser, "frameRect");
            } else if (name.equals("canModifyColor")) {
                piece.canChangeImageColor = XmlAttrReader.readInt(parser, "canModifyColor") == 1;
            } else {
                XmlAttrReader.skipSubtree(parser);
            }
        }

        // Confirms the loop stopped on this piece's own end tag, so readImageInnerPieces resumes
        // at the correct depth.
        parser.require(XmlPullParser.END_TAG, null, "imagePiece");

        return piece;
    }

    /**
     * Each imagePieceArray element replaces the list with a fresh one, so if the document has two
     * arrays only the pieces of the last one remain.
     */
    private void readImageInnerPieces(XmlPullParser parser, StickerEntity sticker) throws XmlPullParserException, IOException {
        if (parser == null) {
            Logger2.e(logTag, "failed to readImageInnerPieces:parser is null!");
            return;
        }
        sticker.imagePieces = new ArrayList<InnerPiece>();
        parser.require(XmlPullParser.START_TAG, null, "imagePieceArray");
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }

            String name = parser.getName();
            if (name.equals("imagePiece")) {
                InnerPiece imgPiece = readImageInnerPiece(parser);
                if (imgPiece != null) {
                    sticker.imagePieces.add(imgPiece);
                }
            } else {
                XmlAttrReader.skipSubtree(parser);
            }
        }
        parser.require(XmlPullParser.END_TAG, null, "imagePieceArray");
    }

    /**
     * Builds one text piece from a textPiece element. The sticker is passed only so shadowOffset
     * can be scaled by its source size.
     */
    private InnerPiece readTextInnerPiece(XmlPullParser parser, StickerEntity sticker) throws XmlPullParserException, IOException {
        if (parser == null) {
            Logger2.e(logTag, "failed to readTextInnerPiece:parser is null!");
            return null;
        }

        InnerPiece piece = new InnerPiece(20);

        parser.require(XmlPullParser.START_TAG, null, "textPiece");
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }

            String name = parser.getName();
            if (name.equals("type")) {
                piece.contentType = XmlAttrReader.readInt(parser, "type");
            } else if (name.equals("text")) {
                String s = XmlAttrReader.readText(parser, "text");
                if (s != null) {
                    piece.defaultText = s;
                }
            } else if (name.equals("format")) {
                piece.format = XmlAttrReader.readText(parser, "format");
            } else if (name.equals("language")) {
                piece.language = XmlAttrReader.readText(parser, "language");
            } else if (name.equals("align")) {
                piece.align = XmlAttrReader.readInt(parser, "align");
            } else if (name.equals("caseString")) {
                piece.textCase = XmlAttrReader.readInt(parser, "caseString");
            } else if (name.equals("editable")) {
                piece.editable = XmlAttrReader.readBoolean(parser, "editable");
            } else if (name.equals("color")) {
                piece.textColor = XmlAttrReader.readIntOrDefault(parser, "color");
            } else if (name.equals("font")) {
                piece.fontName = XmlAttrReader.readText(parser, "font");
            } else if (name.equals("isBold")) {
                piece.isBold = XmlAttrReader.readBoolean(parser, "isBold");
            } else if (name.equals("showShadow")) {
                piece.showShadow = XmlAttrReader.readBoolean(parser, "showShadow");
            } else if (name.equals("shadowOffset")) {
                // Scaling uses srcWidth and srcHeight as they are at this moment, so the width and
                // height elements must come before the text pieces in the document for the offset
                // to be scaled correctly.
                piece.shadowOffset = readPoint(parser, sticker, "shadowOffset");
            } else if (name.equals("shadowColor")) {
                piece.rawShadowColor = XmlAttrReader.readColor(parser, "shadowColor", 0);
                // 未设置阴影颜色时使用默认的半透明黑色
                if (piece.rawShadowColor == 0) {
                    // A read value of 0, including the default passed to readColor when the color
                    // is absent, selects this semi-transparent black, while rawShadowColor keeps
                    // the 0.
                    piece.shadowColor = 0x8F000000;
                } else {
                    piece.shadowColor = piece.rawShadowColor;
                }
            } else if (name.equals("frameRect")) {
                piece.contentFrame = readRect(parser, "frameRect");
            } else if (name.equals("isVerticalText")) {
                piece.isVerticalText = XmlAttrReader.readBoolean(parser, "isVerticalText");
            } else if (name.equals("isOrientationRTL")) {
                piece.isOrientationRTL = XmlAttrReader.readBoolean(parser, "isOrientationRTL");
            } else if (name.equals("verticalAlign")) {
                piece.verticalAlign = XmlAttrReader.readInt(parser, "verticalAlign");
            } else if (name.equals("maxTextHeight")) {
                piece.maxTextHeight = XmlAttrReader.readFloat(parser, "maxTextHeight");
            } else if (name.equals("minTextHeight")) {
                piece.minTextHeight = XmlAttrReader.readFloat(parser, "minTextHeight");
            } else if (name.equals("isStroke")) {
                // The result depends on element order. false always sets -1; true keeps a width
                // already set by an earlier strokeWidth and only falls back to
                // RECOMMAND_STROKE_WIDTH when the width is still negative.
                boolean withStroke = XmlAttrReader.readBoolean(parser, "isStroke");
                if (!withStroke) {
                    piece.textStrokeWidth = -1f;
                } else if (piece.textStrokeWidth < 0) {
                    piece.textStrokeWidth = InnerPiece.RECOMMAND_STROKE_WIDTH;
                }
            } else if (name.equals("strokeWidth")) {
                // Half of what DensityUtils.dpToPx returns for the integer read. For example, if
                // that call returns 12, the stroke width becomes 6f. A later isStroke of false
                // still resets it to -1.
                piece.textStrokeWidth = DensityUtils.dpToPx(XmlAttrReader.readInt(parser, "strokeWidth")) * 0.5f;
            } else if (name.equals("strokeColor")) {
                piece.textStrokeColor = XmlAttrReader.readIntOrDefault(parser, "strokeColor");
            } else {
                XmlAttrReader.skipSubtree(parser);
            }
        }

        parser.require(XmlPullParser.END_TAG, null, "textPiece");

        return piece;
    }

    /**
     * Sorts the text pieces by their editable flag into two lists, both recreated on each
     * textPieceArray, so a second array discards the pieces of the first.
     */
    private void readTextInnerPieces(XmlPullParser parser, StickerEntity sticker) throws XmlPullParserException, IOException {
        if (parser == null) {
            Logger2.e(logTag, "failed to readTextInnerPieces:parser is null!");
            return;
        }
        sticker.uneditableTextPieces = new ArrayList<InnerPiece>();
        sticker.editableTextPieces = new ArrayList<InnerPiece>();

        parser.require(XmlPullParser.START_TAG, null, "textPieceArray");
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }

            String name = parser.getName();
            if (name.equals("textPiece")) {
                InnerPiece textPiece = readTextInnerPiece(parser, sticker);
                if (textPiece != null) {
                    if (textPiece.editable) {
                        sticker.editableTextPieces.add(textPiece);
                    } else {
                        sticker.uneditableTextPieces.add(textPiece);
                    }
                }
            } else {
                XmlAttrReader.skipSubtree(parser);
            }
        }
        parser.require(XmlPullParser.END_TAG, null, "textPieceArray");
    }

    /**
     * Turns a string such as "{{10, 20}, {30, 40}}" into a RectF whose last two numbers are width
     * and height. Dropping the outer characters and all braces and spaces leaves "10,20,30,40",
     * giving left 10, top 20, right 10+30=40 and bottom 20+40=60.
     */
    private RectF parseRect(final String rectStr) {
        if (rectStr != null) {
            // The first and last characters are removed whatever they are, so the string is
            // expected to be wrapped in one pair of outer braces.
            String str = rectStr.substring(1, rectStr.length() - 1);
            str = str.replace("{", "");
            str = str.replace("}", "");
            str = str.replace(" ", "");
            String[] strs = str.split(",");
            // Fewer than four numbers yields null; any numbers after the fourth are ignored.
            if (strs == null || strs.length < 4) {
                Logger2.e(logTag, "failed to parse String to rect!!!");
                return null;
            }
            RectF rect = new RectF();
            try {
                // Integer.parseInt rejects decimals such as "1.5", so such a rect ends in the
                // catch block and null is returned.
                rect.left = Integer.parseInt(strs[0]);
                rect.top = Integer.parseInt(strs[1]);
                rect.right = rect.left + Integer.parseInt(strs[2]);
                rect.bottom = rect.top + Integer.parseInt(strs[3]);
            } catch (Exception e) {
                Logger2.e(logTag, "failed to parse String to rect!!!");
                return null;
            }
            return rect;
        }
        return null;
    }

    /**
     * Sets the entity type and basePath, then parses. Any exception is printed and reported as
     * false, and the return value of parseStream itself is not consulted.
     */
    private boolean parseEntity(StickerEntity entity, InputStream stream, int source, String contentDir, int type) {
        entity.type = type;
        // Source 1 marks asset content, whose directory is used as given; for on-disk content a
        // File.separator is appended so relative paths join correctly.
        fromAssets = source == 1;
        if (fromAssets) {
            basePath = contentDir;
        } else {
            basePath = contentDir + File.separator;
        }

        try {
            parseStream(entity, stream);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Chooses the XML file and its base directory from the sticker's online flag and category,
     * then parses it into the same entity. Returns false when an online sticker has no content
     * directory or when the file cannot be opened.
     */
    public boolean loadSticker(StickerEntity sticker) {

        String contentDir;
        InputStream stream;

        if (sticker.isOnline()) {
            if (TextUtils.isEmpty(sticker.getContentDir())) {
                return false;
            }

            File file = new File(sticker.getContentDir());
            // A content directory that names a file is replaced by its parent directory, so the
            // XML and image paths resolve next to that file.
            contentDir = file.isFile() ? file.getParentFile().getAbsolutePath() : sticker.getContentDir();

            try {
                // For these two sub-category ids no stream is opened, and nothing is parsed
                // further down, yet loadSticker still returns true.
                stream = sticker.getSubCategoryId() == 10127777L ||
                        sticker.getSubCategoryId() == 606090000L ? null :
                        isStickerCategory(sticker.getCategoryId()) ?
                                new FileInputStream(contentDir + "/StickerInfo.xml") :
                                new FileInputStream(contentDir + "/TextBubbleInfo.xml");
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }

        } else {
            AssetManager assetManager = BaseApplication.getApplication().getAssets();
            try {
                // The asset name is formed by plain concatenation, so an asset content directory
                // needs its own trailing separator, and parseEntity adds none for source 1.
                stream = isStickerCategory(sticker.getCategoryId()) ?
                        assetManager.open(sticker.getContentDir() + "StickerInfo.xml") :
                        assetManager.open(sticker.getContentDir() + "TextBubbleInfo.xml");
                contentDir = sticker.getContentDir();
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
        }

        // 来源: 1 内置资源, 2 在线素材; 类型: 1 贴纸, 2 文字气泡
        boolean parsed = true;
        // Source 2 for online content and 1 for assets; type 1 for sticker categories and 2 for
        // text bubbles, which selects the root element expected by parseStickerInfo.
        if (stream != null) {
            if (isStickerCategory(sticker.getCategoryId())) {
                parsed = parseEntity(sticker, stream,
                        sticker.isOnline() ? 2 : 1,
                        contentDir,
                        1);
            } else {
                parsed = parseEntity(sticker, stream,
                        sticker.isOnline() ? 2 : 1,
                        contentDir,
                        2);
            }
        }
        // Set whether or not parsing ran or succeeded.
        sticker.mStatisticsId = String.valueOf(sticker.getMaterialId());
        return parsed;
    }

    /**
     * Parses text such as "{6, 4}" into a point scaled by the sticker's source size. It returns
     * null when the parser is null, when no text is read, when fewer than two numbers are present,
     * or when a number fails to parse.
     */
    public PointF readPoint(XmlPullParser parser, StickerEntity sticker, String attrName) {
        if (parser == null) {
            return null;
        }

        String str = XmlAttrReader.readText(parser, attrName);
        if (str != null) {
            try {
                str = str.replace("{", "");
                str = str.replace("}", "");
                str = str.replace(" ", "");
                String[] strs = str.split(",");
                if (strs == null || strs.length < 2) {
                    return null;
                }
                PointF pt = new PointF();
                // With srcWidth 200 and srcHeight 100, "{6, 4}" gives x 0.03 and y 0.04. This is
                // float division, so a zero size gives Infinity or NaN rather than an exception.
                pt.x = Float.parseFloat(strs[0]) / sticker.srcWidth;
                pt.y = Float.parseFloat(strs[1]) / sticker.srcHeight;
                return pt;
            } catch (Exception e) {
                Logger2.e(logTag, "Failed to load point");
                return null;
            }
        } else {
            return null;
        }
    }
}
