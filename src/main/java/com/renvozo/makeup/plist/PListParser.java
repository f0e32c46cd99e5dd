/*
 * Reads a makeup configuration written as plist-style XML, made of dict, key and array elements,
 * and turns each top-level dictionary into a MakingUpeffect. Parser first tries to parse the
 * stream as plain XML. If that fails, it treats the file as encrypted, gets its text from
 * MakeupJNIConfig using the file path, and parses that text. The DOM is then walked by parseDict
 * and parseArray into MtDict trees of KeyValue pairs. parseEffect, parseFacePart and
 * parseEffectPart map the known keys onto setters, splitting comma-separated text into number or
 * string arrays and prefixing resource paths with the directory. The builder, document, directory
 * prefix and result list are static fields shared by these methods, and Parser resets the prefix
 * and the list before the walk that fills them.
 */
package com.renvozo.makeup.plist;

import com.renvozo.library.util.Debug.Debug;
import com.renvozo.makeup.core.EffectPart;
import com.renvozo.makeup.core.FacePart;
import com.renvozo.makeup.core.MakeupJNIConfig;
import com.renvozo.makeup.core.MakingUpeffect;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import lombok.SneakyThrows;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class PListParser {

    /**
     * Created on the first Parser call and reused by every later call and by detectCrypt.
     */
    private static DocumentBuilder xmlBuilder;
    /**
     * Holds the DOM of the latest successful parse; detectCrypt or the decryption branch of Parser
     * writes it, and the walk in Parser reads it.
     */
    private static Document       xmlDocument;
    /**
     * Directory prefix ending in '/', or empty; set at the start of each Parser call and read by
     * every path-resolving branch when effects and parts are built.
     */
    private static String dirHead;
    private static final String END_LINE = "\r";

    /**
     * Result list of the current Parser call; both Parser and parseArray append to it, so
     * parseArray with isContainArray false must run only after Parser has replaced it with a new
     * list.
     */
    private static ArrayList<MakingUpeffect> makingUpeffect;
    
    /**
     * 解析Makeup配置文件 生成最终要渲染的效果 可能包含多个效果
     * @param inputStream 配置文件输入流
     * @param path 配置文件路径 用于解密文件
     * @param dirfullPath 资源所在目录 用于拼接资源路径
     * @return ArrayList<MakingUpeffect> 效果列表
     */
    @SneakyThrows
    public static ArrayList<MakingUpeffect> Parser(InputStream inputStream,String path,String dirfullPath) throws ParserConfigurationException {

        // The builder and a blank document are made only once; after that the same builder parses
        // every input.
        if (xmlDocument == null || xmlBuilder == null) {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // Comments are dropped and no validation is done, so only the element structure
            // matters to the walk below.
            factory.setIgnoringComments(true);
            factory.setIgnoringElementContentWhitespace(true);
            factory.setValidating(false);  
            xmlBuilder = factory.newDocumentBuilder();
            xmlDocument = xmlBuilder.newDocument();
        }
        // 无法直接按XML解析时视为加密文件 先解密再解析
        if (detectCrypt(inputStream)) {
            // detectCrypt has already read and closed the original stream, so the text is fetched
            // again from path through MakeupJNIConfig rather than from the stream.
            try {
                String xml = null;
                xml = MakeupJNIConfig.instance().decryptFile(path);
                // Only a non-empty decrypted string replaces the stream; a null or empty result
                // leaves the original stream in place for the parse below.
                if(null !=xml && xml.length()>0)
                    inputStream = new ByteArrayInputStream(xml.getBytes("UTF-8"));
                try {
                    // Decrypted text that is still not well-formed XML ends the call with null, as
                    // does any IOException from decryption or reading.
                    xmlDocument = xmlBuilder.parse(inputStream);
                } catch (SAXException e) {
                    e.printStackTrace();
                    return null;
                }
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
        }

        // Reset on every call so an earlier prefix never carries over; with dirfullPath
        // "/data/look" the prefix becomes "/data/look/", and with null or empty input it stays
        // empty, leaving resource paths as written in the file.
        dirHead = "";
        if(false==isTextEmpty(dirfullPath))
        {
            dirHead = dirfullPath+"/";
        }
        
        if (inputStream == null) {
            return null;
        }
        
        // A new list for each call; a list returned by an earlier call keeps its contents.
        makingUpeffect = new ArrayList<MakingUpeffect>();
        
        try {
            // Merges adjacent text nodes and removes empty ones, so each element's text is read as
            // one piece.
            xmlDocument.normalize();
            Element root = xmlDocument.getDocumentElement();
            // 取键值
            NodeList rootChildNodeList = root.getChildNodes();
            if(rootChildNodeList!=null)
            {
                int nodeListn = rootChildNodeList.getLength();
                for (int j = 0; j < nodeListn; j++) {
                    final Node rootChildNode = rootChildNodeList.item(j);
                    final String paramName = rootChildNode.getNodeName();
                    int childNodeType = rootChildNode.getNodeType();
                    // Only element children are handled; text and other node types between them
                    // are skipped.
                    if (childNodeType == Node.ELEMENT_NODE) {
                        // A top-level array turns each dictionary inside it, including those in
                        // nested arrays, into one effect, and parseArray appends these effects to
                        // the result list itself.
                        if (paramName.equals(TAG_ARRAY)) {
                            parseArray(rootChildNode, null,false);
                        }else if (paramName.equals(TAG_DICT)) {
                            // A top-level dictionary becomes a single effect; parseDict returns
                            // null for a dict element with no child nodes, and that element is
                            // skipped.
                            MtDict mtDict = parseDict(rootChildNode);
                            if(mtDict!= null)
                            {
                                // This local variable shadows the static list of the same name,
                                // which is why the next line qualifies the field with the class
                                // name.
                                MakingUpeffect makingUpeffect = parseEffect(mtDict);
                                PListParser.makingUpeffect.add(makingUpeffect);
                            }
                        }
                    }
                }
            }

        } finally {
            try {
                // Closes whichever stream is current: the decrypted byte stream, or the original
                // stream that a successful first parse left open.
                inputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }

        }
        // An empty list is still returned rather than null; null comes back only from the early
        // exits above.
        if(makingUpeffect!=null && makingUpeffect.size()>0)
        {
            Debug.debug("PListParser", "Parse from "+path+" result effect length ="+PListParser.makingUpeffect.size());
        }else
        {
            Debug.error("PListParser", "failed parse from "+path);
        }
        return makingUpeffect;
    }

    private static String[] getArrayValues(KeyValue keyValue)
    {
        if(keyValue == null)
        {
            return null;
        }
        return ((String)keyValue.value).replace("\n", "").split(";");
    }
    
    private static String[] getKeyValues(String value)
    {
        if(value != null)
        {
            return value.replace(";", "").replace("{", "").replace("}", "").split(",");
        }else
        {
            return null;
        }
    }
    
    /**
     * Reads the stream line by line with the platform default charset and joins the lines without
     * their terminators, so "a\nb" becomes "ab". The stream is not closed here, and SneakyThrows
     * lets an IOException escape without being declared.
     */
    @SneakyThrows
    public static String inputStream2String(InputStream inputStream)
    {
        BufferedReader in = new BufferedReader(new InputStreamReader(inputStream));
        StringBuffer buffer = new StringBuffer();
        String line = "";
        while ((line = in.readLine()) != null){
            buffer.append(line);
        }
        return buffer.toString();
    }

    /**
     * True for null or zero-length text; text made only of whitespace counts as non-empty.
     */
    private static boolean isTextEmpty(String input) {
        return (input == null || input.length() == 0 || input.equals(""));
    }

    /**
     * Element names are compared exactly against DOM node names during the walk; any element other
     * than key, array and dict is treated as a plain value, so string and integer need no test of
     * their own.
     */
    public static final String TAG_ARRAY = 
    		"array";
    public static final String TAG_INTEGER = "integer";
    public static final String TAG_STRING = "string";
    public static final String TAG_DICT = "dict";

    /**
     * One key of a dict and its value: a String for a plain value element, a StringBuilder of
     * comma-terminated texts for an array of plain values, or a List of MtDict for an array of
     * dictionaries or a nested dict.
     */
    public static final class KeyValue 
    {
        public String key;
        public Object value;
    }
    
    /**
     * Collects the pairs of one dict element in document order; a key element opens a pending pair
     * and the value element that follows it completes the pair.
     */
    public static final class MtDict 
    {
        public static final String TAG_KEY = "key";
        public static final String TAG_ARRAY = "array";
        /**
         * Pairs in file order; a repeated key is kept as a separate entry, so when effects are
         * built its later value is applied last.
         */
        public final List<KeyValue> keyValues = new ArrayList<KeyValue>();
        public final List<MtDict> children = new ArrayList<MtDict>();
        
        /**
         * The pair opened by the latest key and not yet stored, or null when no key is pending.
         */
        private KeyValue mKeyValue = null;
        
        /**
         * A new key replaces any pending pair that never got a value, so a key followed directly
         * by another key is lost.
         */
        public void newKeyValue(final String key) 
        {
            mKeyValue = new KeyValue();
            mKeyValue.key = key;
        }
        
        /**
         * Builds the array text with a comma after each item, so "1" and "2" give "1,2,";
         * getKeyValues removes the final comma when the value is read. Ignored when no key is
         * pending or the value is null.
         */
        public void appendKeyValues(final String value)
        {
            if(mKeyValue != null && value != null)
            {
                if(mKeyValue.value != null)
                {
                    ((StringBuilder)mKeyValue.value).append(value+",");
                }else
                {
                    mKeyValue.value = new StringBuilder(value+",");
                }
            }
        }
        
        /**
         * Stores the built pair and clears the pending slot. Clearing matters because parseDict
         * next calls setKeyValue with the empty list that parseArray returns for plain arrays, and
         * that call is ignored only when nothing is pending.
         */
        public void submitKeyValues()
        {
            if (mKeyValue != null && mKeyValue.value!=null) 
            {
                keyValues.add(mKeyValue);
                mKeyValue = null;
            }
        }
        
        /**
         * Completes the pending pair with a plain value without clearing the slot, so a second
         * value element before the next key reassigns the same pair object and adds it again,
         * leaving two entries that both show the later value. With no key pending the value is
         * dropped.
         */
        public void setKeyValue(final String value) 
        {
            if (mKeyValue != null) 
            {
                mKeyValue.value = value;
                keyValues.add(mKeyValue);
            }
        }

        /**
         * Same rule as the string form, for child dictionaries; an empty list from an empty array
         * element is stored as well.
         */
        public void setKeyValue(final List<MtDict> value) 
        {
            if (mKeyValue != null) 
            {
                mKeyValue.value = value;
                keyValues.add(mKeyValue);
            }
        }

        public List<KeyValue> getKeyValues() 
        {
            return keyValues;
        }
    }
    /**
     * Uses a full parse as the test. On success the DOM is stored in xmlDocument, the stream stays
     * open and the method returns false. A SAXException or IOException closes the stream and
     * returns true, and any other throwable closes it and is rethrown. In every case the stream
     * has been read to the end.
     */
    private static boolean detectCrypt(InputStream inputStream)
    {
        try {
            xmlDocument = xmlBuilder.parse(inputStream);
            return false;
        } catch (SAXException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Throwable e) {
            try {
                inputStream.close();
            } catch (IOException e1) {
                e1.printStackTrace();
            }
            throw e;
        }
        // 解析失败 视为加密文件
        try {
            inputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return true;
    }
    
    /**
     * Walks one array element: dict children become MtDicts, and nested arrays are walked without
     * a parent so their dictionaries are flattened into this list. At the first plain value child,
     * when a parent dict is given, the array's values are written into the parent's pending key
     * and the walk stops; without a parent, plain values are skipped.
     */
    private static final List<MtDict> parseArray(final Node rootNode, final MtDict parentDict,boolean isContainArray) 
    {
        final List<MtDict> childList = new ArrayList<MtDict>();
        if (rootNode == null)
            return childList;

        if (rootNode.getNodeType() != Node.ELEMENT_NODE) 
        {
            return childList;
        }

        NodeList rootChildNodesList = rootNode.getChildNodes();
        final int rootChildNodesListLength = rootChildNodesList.getLength();
        
        for (int j = 0; j < rootChildNodesListLength; j++) 
        {
            Node rootChildNode = rootChildNodesList.item(j);
            int childNodeType = rootChildNode.getNodeType();
            if (childNodeType == Node.ELEMENT_NODE) 
            {
                String list = rootChildNode.getNodeName();
                if (list.equals(TAG_DICT)) 
                {
                    childList.add(parseDict(rootChildNode));
                }else if (list.equals(TAG_ARRAY)) 
                {
                   // No parent is passed, so any plain values in the nested array are dropped and
                   // only its dictionaries reach this level.
                   for(MtDict mtDict : parseArray(rootChildNode, null,true))
                   {
                       childList.add(mtDict);
                   }
                }else 
                {
                    // 普通值数组：把所有元素的文本追加到父字典当前的键上
                    if(parentDict != null && rootChildNodesListLength > 0)
                    {
                        // Restarts at index 0, so the text of every element child is appended in
                        // order; for example, an integer 0 and an integer 10 give "0,10," for the
                        // pending key.
                        for (int i=0; i<rootChildNodesListLength; i++) 
                        {
                            Node arrayChild = rootChildNodesList.item(i);
                            if (arrayChild.getNodeType() == Node.ELEMENT_NODE) 
                            {
                                String value = arrayChild.getTextContent();
                                parentDict.appendKeyValues(value);
                            }
                        }
                        parentDict.submitKeyValues();
                        // Ends the outer loop, because the inner loop has already gone through
                        // every child.
                        break;
                    }
                }
            }
        }
        
        // Only the top-level call from Parser turns dictionaries into effects here; calls from
        // parseDict and from nested arrays pass true and just return the list. Null entries from
        // empty dict elements are skipped.
        if(!isContainArray)
        {
            for (MtDict dict : childList) 
            {
                if(dict == null)
                    continue;
                MakingUpeffect makingUpeffect = parseEffect(dict);
                PListParser.makingUpeffect.add(makingUpeffect);
            }
        }
        
        return childList;
    }
    
    /**
     * Builds one MtDict from a dict element's children in order: a key element opens a pair, and
     * the next array, nested dict or plain value element completes it. Returns null only when the
     * element has no child nodes at all; a dict holding only non-element nodes gives an MtDict
     * with no pairs.
     */
    private static final MtDict parseDict(final Node rootNode) 
    {
        NodeList rootChildNodesList = rootNode.getChildNodes();
        final int rootChildNodesListLength = rootChildNodesList.getLength();
        
        if (rootChildNodesListLength == 0)
        {
            return null;
        }

        MtDict mtDict = null;
        if (rootChildNodesListLength > 0) 
        {
            mtDict = new MtDict();
            for (int j = 0; j < rootChildNodesListLength; j++) 
            {
                Node rootChildNode = rootChildNodesList.item(j);
                int childNodeType = rootChildNode.getNodeType();
                if (childNodeType == Node.ELEMENT_NODE) 
                {
                    String list = rootChildNode.getNodeName();
                    String content = rootChildNode.getTextContent();
                    // 如果是数组 就处理数组
                    if (list.equals(MtDict.TAG_ARRAY)) 
                    {
                        // Passing this dict lets a plain-value array write itself into the pending
                        // pair directly. For an array of dicts the returned list becomes the value
                        // instead, and for a plain array the returned empty list is ignored
                        // because the pair was already stored and cleared.
                        mtDict.setKeyValue(parseArray(rootChildNode, mtDict,true));
                    } else if(list.equals(MtDict.TAG_KEY))
                    {
                        mtDict.newKeyValue(content);
                    }else if(list.equals(TAG_DICT))
                    {
                        // A nested dict is wrapped in a one-element list so the FacePart and
                        // EffectPart readers treat it the same way as an array of dicts; an empty
                        // nested dict leaves the pending key without a value.
                        MtDict mt = parseDict(rootChildNode);
                        if(null != mt)
                        {
                            List<MtDict> childList = new ArrayList<PListParser.MtDict>();
                            childList.add(mt);
                            mtDict.setKeyValue(childList);
                        }
                    }else
                    {
                        // Any other element, such as string or integer, stores its text as a
                        // String value.
                        mtDict.setKeyValue(content);
                    }
                }
            }
        }

        return mtDict;
    }

    /**
     * Maps each known key of a top-level dict onto a new MakingUpeffect. Keys match exactly and
     * case-sensitively, unknown keys are ignored, and a repeated key has its later value applied
     * last. The result is never null, because keyValues is a final list created with the dict.
     */
    private static final MakingUpeffect parseEffect(final MtDict dict) 
    {
        final List<KeyValue> keyValues = dict.getKeyValues();
        if(keyValues != null)
        {
            MakingUpeffect makingUpeffect = new MakingUpeffect();
            for (KeyValue keyValue : keyValues) 
            {
                if(keyValue.key.equals("ID"))
                {
                    // Only the first number is used, for both the ID and the weight: "7" gives ID
                    // 7 and weight 7.
                    int[] id = parseIntArray(keyValue);
                    if(id!=null && id.length>0)
                    {
                        makingUpeffect.setID(id[0]);
                        makingUpeffect.setWeight(id[0]);
                    }
                }else if(keyValue.key.equals("Name"))
                {
                    // The text is split on commas after ';', '{' and '}' are stripped, so only the
                    // part before the first comma is kept: "Rose, Red" gives "Rose".
                    String[] name = getKeyValues(keyValue);   
                    if(name!=null && name.length>0)
                        makingUpeffect.setName(name[0]);
                }else if(keyValue.key.equals("GlobalLut"))
                {
                    String[] globalLflut = getKeyValues(keyValue);
                    if(globalLflut!=null && globalLflut.length>0)
                    {
                        String tempPath = globalLflut[0];
                        // A resource path gets the directory prefix only when the prefix is set
                        // and that directory exists on disk; otherwise the path is kept as
                        // written. With the prefix "/data/look/" on an existing directory,
                        // "lut.png" becomes "/data/look/lut.png".
                        if(isTextEmpty(dirHead)==false)
                        {
                            File file = new File(dirHead);
                            if(file.exists())
                                tempPath = dirHead+globalLflut[0];
                        }
                        makingUpeffect.setGlobalLut(tempPath);
                        makingUpeffect.setHaveGlobalLut(true);
                    }
                }else if(keyValue.key.equals("FrontLut"))
                {
                    String[] frontLut = getKeyValues(keyValue);
                    if(frontLut!=null && frontLut.length>0)
                    {
                        String tempPath = frontLut[0];
                        // Same prefix rule as GlobalLut.
                        if(isTextEmpty(dirHead)==false)
                        {
                            File file = new File(dirHead);
                            if(file.exists())
                                tempPath = dirHead+frontLut[0];
                        }
                        makingUpeffect.setFrontLut(tempPath);
                        makingUpeffect.setHaveFrontLut(true);
                    }
                }else if(keyValue.key.equals("DefauleAlphaRange"))
                {
                    int[] DefauleAlphaRange = parseIntArray(keyValue);
                    // A range needs at least two numbers: the first is the minimum and the second
                    // the maximum, so "{0, 80}" gives 0 and 80. A single number leaves both unset;
                    // the same rule holds for every range key below.
                    if(DefauleAlphaRange!=null && DefauleAlphaRange.length>1)
                    {
                        makingUpeffect.setMinDefauleAlpha(DefauleAlphaRange[0]);
                        makingUpeffect.setMaxDefauleAlpha(DefauleAlphaRange[1]);
                    }
                }else if(keyValue.key.equals("EyeBowAlphaRange"))
                {
                    int[] EyeBowAlphaRange = parseIntArray(keyValue);
                    if(EyeBowAlphaRange!=null &&EyeBowAlphaRange.length>1)
                    {
                        makingUpeffect.setMinEyeBowAlpha(EyeBowAlphaRange[0]);
                        makingUpeffect.setMaxEyeBowAlpha(EyeBowAlphaRange[1]);
                    }
                }else if(keyValue.key.equals("EyeAlphaRange"))
                {
                    int[] EyeAlphaRange = parseIntArray(keyValue);
                    if(EyeAlphaRange!=null &&EyeAlphaRange.length>1)
                    {
                        makingUpeffect.setMinEyeAlpha(EyeAlphaRange[0]);
                        makingUpeffect.setMaxEyeAlpha(EyeAlphaRange[1]);
                    }
                }else if(keyValue.key.equals("MouthAlphaRange"))
                {
                    int[] MouthAlphaRange = parseIntArray(keyValue);
                    if(MouthAlphaRange!=null &&MouthAlphaRange.length>1)
                    {
                        makingUpeffect.setMinMouthAlpha(MouthAlphaRange[0]);
                        makingUpeffect.setMaxMouthAlpha(MouthAlphaRange[1]);
                    }
                }else if(keyValue.key.equals("BeautiAlphaRange"))
                {
                    int[] BeautiAlpha = parseIntArray(keyValue);
                    if(BeautiAlpha!=null && BeautiAlpha.length>1)
                    {
                        makingUpeffect.setMinBeautiAlpha(BeautiAlpha[0]);
                        makingUpeffect.setMaxBeautiAlpha(BeautiAlpha[1]);
                    }
                }else if(keyValue.key.equals("EyeHoleAlphaRange"))
                {
                    int[] EyeHoleAlphaRange = parseIntArray(keyValue);
                    if(EyeHoleAlphaRange!=null&&EyeHoleAlphaRange.length>1)
                    {
                        makingUpeffect.setMinEyeHoleAlpha(EyeHoleAlphaRange[0]);
                        makingUpeffect.setMaxEyeHoleAlpha(EyeHoleAlphaRange[1]);
                    }
                }else if(keyValue.key.equals("BlusherAlphaRange"))
                {
                    int[] BlusherAlphaRange = parseIntArray(keyValue);
                    if(BlusherAlphaRange!=null &&BlusherAlphaRange.length>1)
                    {
                        makingUpeffect.setMinBlusherAlpha(BlusherAlphaRange[0]);
                        makingUpeffect.setMaxBlusherAlpha(BlusherAlphaRange[1]);
                    }
                }else if(keyValue.key.equals("GlobalLutAlphaRange"))
                {
                    int[] GlobalLutAlphaRange = parseIntArray(keyValue);
                    if(GlobalLutAlphaRange!=null &&GlobalLutAlphaRange.length>1)
                    {
                        makingUpeffect.setMinGlobalLutAlpha(GlobalLutAlphaRange[0]);
                        makingUpeffect.setMaxGlobalLutAlpha(GlobalLutAlphaRange[1]);
                        
                    }
                }else if(keyValue.key.equals("EyeBowPoints"))
                {
                    // The whole list of integers is kept, in file order.
                    int[] EyeBowPoints = parseIntArray(keyValue);
                    if(EyeBowPoints!=null &&EyeBowPoints.length>0)
                    {
                        makingUpeffect.setEyeBowPoints(EyeBowPoints);
                        makingUpeffect.setHaveEyeBowPoint(true);
                    }
                }else if(keyValue.key.equals("FacePart"))
                {
                    // The value must be a list from an array of dicts or a nested dict; a plain
                    // string value fails the cast in parseFacePartArray with a ClassCastException,
                    // and EffectPart below has the same requirement.
                    ArrayList<FacePart> facePart = parseFacePartArray(keyValue);
                    if(facePart!=null)
                        makingUpeffect.setFacePart(facePart);
                }else if(keyValue.key.equals("EffectPart"))
                {
                    ArrayList<EffectPart> effectPart = parseEffectPartArray(keyValue);
                    if(effectPart!=null)
                        makingUpeffect.setEffectPart(effectPart);
                }
            }
            
            // Runs after every pair has been applied, so it works on the fully filled effect
            // whatever order the keys had in the file.
            makingUpeffect.setFacePartAlpha();
            return makingUpeffect;
        }else
        {
            return null;
        }

    }
    
    /**
     * Maps the known keys of one EffectPart dictionary. Each numeric key uses only its first
     * number: FocusNumber is read as a float and the others are truncated to int. FocusBlurStyle
     * follows the same directory prefix rule as the LUT paths. Returns null for a null dict.
     */
    private static EffectPart parseEffectPart(final MtDict dict) 
    {
        if(dict == null)
        {
            return null;
        }
        
        EffectPart effectPart = new EffectPart();
        final List<KeyValue> keyValues = dict.keyValues;
        for (KeyValue keyValue : keyValues) 
        {
            if(keyValue.key.equals("EffectType"))
            {
                int effectType[] = parseIntArray(keyValue);
                if(effectType!=null && effectType.length>0)
                    effectPart.setEffectType(effectType[0]);
            }else if(keyValue.key.equals("OpenFocusBlur"))
            {
                int OpenFocusBlur[] = parseIntArray(keyValue);
                if(OpenFocusBlur!=null && OpenFocusBlur.length>0)
                    effectPart.setmOpenFocusBlur(OpenFocusBlur[0]);
            }else if(keyValue.key.equals("NeedFocusFaceMask"))
            {
                int NeedFocusFaceMask[] = parseIntArray(keyValue);
                if(NeedFocusFaceMask!=null && NeedFocusFaceMask.length>0)
                    effectPart.setmNeedFocusFaceMask(NeedFocusFaceMask[0]);
            }else if(keyValue.key.equals("FocusNumber"))
            {
                float FocusNumber[] = parseFloatArray(keyValue);
                if(FocusNumber !=null && FocusNumber.length>0)
                    effectPart.setmFocusNumber(FocusNumber[0]);
            }else if(keyValue.key.equals("FocusBlurStyle"))
            {
                String[] blurstyle = getKeyValues(keyValue);
                if(blurstyle != null && blurstyle.length>0)
                {
                    String tempPath = blurstyle[0];
                    if(false==isTextEmpty(dirHead))
                    {
                        File file = new File(dirHead);
                        if(file.exists())
                            tempPath = dirHead+blurstyle[0];
                    }
                    effectPart.setFocusStyle(tempPath);
                }
            }   
            
        }
        
        return effectPart;
    }
    
    private static ArrayList<EffectPart> parseEffectPartArray(final KeyValue keyValue)
    {
        if(keyValue == null)
        {
            return null;
        }
        // Holds the list set from an array of dicts or a nested dict; a null entry from an empty
        // dict element yields a null part, which is kept in the result.
        List<MtDict> list = (List<MtDict>) keyValue.value;
        ArrayList<EffectPart> parts = new ArrayList<EffectPart>();
        if(list != null)
        {
            for(MtDict mtDict  : list)
            {
                EffectPart part = parseEffectPart(mtDict);
                parts.add(part);
            }
        }
        return parts;
    }
    
    
    /**
     * Maps the known keys of one FacePart dictionary; MaskPath and VscoPath take the directory
     * prefix rule and also set their presence flags, while single-number keys use only the first
     * value.
     */
    private static FacePart parseFacePart(final MtDict dict) 
    {
        if(dict == null)
        {
            return null;
        }
        
        FacePart facePart = new FacePart();
        final List<KeyValue> keyValues = dict.keyValues;
        for (KeyValue keyValue : keyValues) 
        {
            if(keyValue.key.equals("MaskPath"))
            {
                String[] maskPath = getKeyValues(keyValue);
                if(maskPath !=null && maskPath.length>0)
                {
                    String tempPath = maskPath[0];
                    if(false==isTextEmpty(dirHead))
                    {
                        File file = new File(dirHead);
                        if(file.exists())
                            tempPath = dirHead+maskPath[0];
                    }
                    facePart.setMaskPath(tempPath);     
                    facePart.setHaveMask(true);
                }
            }else if(keyValue.key.equals("VscoPath"))
            {
                String[] vscoPath = getKeyValues(keyValue);
                if(vscoPath !=null && vscoPath.length>0)
                {
                    String tempPath = vscoPath[0];
                    if(false==isTextEmpty(dirHead))
                    {
                        File file = new File(dirHead);
                        if(file.exists())
                            tempPath = dirHead+vscoPath[0];
                    }
                    
                    facePart.setVscoPath(tempPath);
                    facePart.setHaveVsco(true);
                }
            }else if(keyValue.key.equals("ORGBA"))
            {
                // ORGBA needs at least five numbers, taken in order as O, R, G, B and A; with
                // fewer, all five stay unset.
                int[] orgba = parseIntArray(keyValue);
                if(orgba !=null && orgba.length>4)
                {
                    facePart.setORGBA_O(orgba[0]);
                    facePart.setORGBA_R(orgba[1]);
                    facePart.setORGBA_G(orgba[2]);
                    facePart.setORGBA_B(orgba[3]);
                    facePart.setORGBA_A(orgba[4]);
                }
            }else if(keyValue.key.equals("Rectangle"))
            {
                // Rectangle needs at least four numbers, taken in order as left, top, width and
                // height.
                int Rectangle[] = parseIntArray(keyValue);
                if(Rectangle != null && Rectangle.length>3)
                {
                    facePart.setRectangle_left(Rectangle[0]);
                    facePart.setRectangle_top(Rectangle[1]);
                    facePart.setRectangle_width(Rectangle[2]);
                    facePart.setRectangle_height(Rectangle[3]);
                }
            }else if(keyValue.key.equals("FilterType"))
            {
                int FilterType[] = parseIntArray(keyValue);
                if(FilterType!=null && FilterType.length>0)
                    facePart.setFilterType(FilterType[0]);
            }else if(keyValue.key.equals("MUType"))
            {
                int MUType[] = parseIntArray(keyValue);
                if(MUType!=null && MUType.length>0)
                    facePart.setMUType(MUType[0]);
            }else if(keyValue.key.equals("Parameter"))
            {
                int parameter[] = parseIntArray(keyValue);
                if(parameter!=null && parameter.length>0)
                    facePart.setParameter(parameter[0]);
            }else if(keyValue.key.equals("FaceMeshParameter"))
            {
                // Face mesh parameters keep the whole float list.
                float faceMeshParameter[] = parseFloatArray(keyValue);
                if(faceMeshParameter!=null && faceMeshParameter.length>0)
                    facePart.setmFaceMeshParameter(faceMeshParameter);
            }else if(keyValue.key.equals("MakeUpSequence"))
            {
                int makeUpSequence[] = parseIntArray(keyValue);
                if(makeUpSequence!=null && makeUpSequence.length>0)
                    facePart.setMakeupSequence(makeUpSequence[0]);
            }
        }
        
        return facePart;
    }
    
    private static ArrayList<FacePart> parseFacePartArray(final KeyValue keyValue) 
    {
        if(keyValue == null)
        {
            return null;
        }
        
        // Same list rule as parseEffectPartArray, including null parts for empty dict entries.
        List<MtDict> list = (List<MtDict>) keyValue.value;
        ArrayList<FacePart> parts = new ArrayList<FacePart>();
        if(list != null)
        {
            for(MtDict mtDict  : list)
            {
                FacePart part = parseFacePart(mtDict);
                parts.add(part);
            }
        }
        return parts;
    }

    /**
     * Both KeyValue overloads split the value with getKeyValues first, so braces and semicolons
     * are gone before any number is read.
     */
    private static float[] parseFloatArray(KeyValue keyValue)
    {
        final String[] boundsParts = getKeyValues(keyValue);
        return parseFloatArray(boundsParts);
    }
    
    private static int[] parseIntArray(KeyValue keyValue)
    {
        final String[] boundsParts = getKeyValues(keyValue);
        return parseIntArray(boundsParts);
    }

    /**
     * Removes spaces inside each piece, drops pieces left empty, and parses the rest; a piece that
     * does not parse stays 0 in its slot so later positions do not shift. For example, "1.5", " "
     * and "x" give [1.5, 0.0]. Returns null when no piece is left.
     */
    private static float[] parseFloatArray(String[] valuse){
        if (valuse != null) 
        {
            float[] numbers;
            List<String> parts = new ArrayList<String>();
            int i = 0;
            for (String x : valuse) 
            {
                final String part = x.replace(" ", "");
                if (part.length() > 0 && !part.equals("")) 
                {
                    parts.add(part);
                }
            }
            
            if(parts !=null && parts.size() >0)
            {
                numbers = new float[parts.size()];
                for (; i < parts.size(); i++) 
                {
                    final String number = parts.get(i);
                    try 
                    {
                        numbers[i] = Float.parseFloat(number);
                    } catch (Exception e) 
                    {
                        // 无法解析的值保持为0
                    }
                }
            }else 
            {
                return null;
            }
            return numbers;
        } else 
        {
            return null;
        }
        
    }
    
    /**
     * Same cleaning as parseFloatArray, but each piece is read as a float and truncated toward
     * zero, so "2.7" gives 2, "-1.5" gives -1 and "1e2" gives 100; values beyond int range clamp
     * to Integer.MAX_VALUE or MIN_VALUE under Java's narrowing rule.
     */
    private static int[] parseIntArray(String[] valuse){
        if (valuse != null) 
        {
            int[] numbers;
            List<String> parts = new ArrayList<String>();
            int i = 0;
            for (String x : valuse) 
            {
                final String part = x.replace(" ", "");
                if (part.length() > 0 && !part.equals("")) 
                {
                    parts.add(part);
                }
            }
            
            if(parts !=null && parts.size() >0)
            {
                numbers = new int[parts.size()];
                for (; i < parts.size(); i++) 
                {
                    final String number = parts.get(i);
                    try 
                    {
                        numbers[i] = (int)Float.parseFloat(number);
                    } catch (Exception e) 
                    {
                        // 无法解析的值保持为0
                    }
                }
            }else 
            {
                return null;
            }
            return numbers;
        } else 
        {
            return null;
        }
        
    }
    
    /**
     * Turns a stored value into comma-separated pieces with ';', '{' and '}' removed. A built
     * array value first loses its trailing comma, so "0,80," becomes "0,80" and then ["0", "80"];
     * this change is made on the stored builder itself, so later reads see the trimmed text. A
     * list value gives null.
     */
    private static String[] getKeyValues(KeyValue keyValue)
    {   
        if(keyValue == null)
        {
            return null;
        }
        String[] bounds = null;
        Object value = keyValue.value;
        if(value instanceof StringBuilder)
        {
            StringBuilder sb = (StringBuilder) value;
            int length = sb.length();
            if(length > 0)
            {
                int last = sb.lastIndexOf(",");
                // A comma at index 0 is never removed, so a builder holding only "," splits to an
                // empty array, which callers treat as having no value.
                if(last > 0)
                {
                    if(last == (length-1))
                    {
                        sb.deleteCharAt(last);
                    }
                }
            
                bounds = sb.toString().replace(";", "").replace("{", "").replace("}", "").split(",");
            }
        }else if(value instanceof String)
        {
            String tbounds = (String) value;
            if(tbounds != null)
            {
                // Plain strings get the same cleaning without any comma trimming: "{10, 20};"
                // gives ["10", " 20"], and the number parsers later remove the space.
                bounds = tbounds.replace(";", "").replace("{", "").replace("}", "").split(",");
            }
        }
        
        return bounds;
    }
    
}
