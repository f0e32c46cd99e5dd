/*
 * Turns a DSP configuration XML stream, usually opened from an app asset with openAssetStream,
 * into a map keyed by each mtb_base_layout element's ad_config_id. Each value is a LanvaLinNode
 * holding the layout's optional attributes, plus one DspNode per nested dsp element. A DspNode
 * takes its class path from the dsp element's name and keeps that element's raw child nodes.
 * parse2 owns the stream and always closes it. Any parse error, including a required attribute
 * that is missing, makes parse2 return null instead of a partial map.
 */
package com.renvozo.business.ads.core.dsp.adconfig;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import common.IoUtils;
import utils.Lg;
import fa.ParseUtils;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import com.renvozo.business.ads.core.GlobalAdConfig;

/**
 * MTB-Xml-Dsp解析器
 */
public final class DspXmlParser {
    /**
     * Every log call in this class runs only when this flag is set.
     */
    private static final boolean DEBUG = Lg.DEBUG;
    private static final String XML_ELEMENT_MTB_BASE_ADS = "mtb_base_layout";

    /**
     * 获取输入流
     *
     * @param path dsp配置文件名
     * @return 文件输入流
     */
    public InputStream openAssetStream(@NonNull String path) {
        // Resolves the path against the assets of the application held by GlobalAdConfig.
        return IoUtils.openAsset(GlobalAdConfig.getApplication(), path);
    }

    /**
     * 解析dsp配置xml
     *
     * @param is dsp配置数据流
     * @return 解析之后的Map<String, LanvaLinNode>
     */
    public Map<String, LanvaLinNode> parse2(InputStream is) {
        // A null stream returns right away; there is nothing to close.
        if (is == null) {
            return null;
        }
        try {
            if (DEBUG) {
                Lg.info("MtbXmlDspParser", "dsp xml do parse begin");
            }
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            DocumentBuilder db = dbf.newDocumentBuilder();
            Document document = db.parse(is);
            if (document == null) {
                return null;
            }

            Element root = document.getDocumentElement();
            if (root == null) {
                return null;
            }

            // getElementsByTagName matches descendants at any depth, not only direct children of
            // the root.
            return parseAdConfigNodes(root.getElementsByTagName(XML_ELEMENT_MTB_BASE_ADS));
        } catch (Exception e) {
            if (DEBUG) {
                Lg.debug("MtbXmlDspParser", "Can't not read the dsp config file! dsp xml do parse exception:" + e.toString());
            }
            return null;
        } catch (StackOverflowError e) {
            if (DEBUG) {
                Lg.debug("MtbXmlDspParser", "Can't not read the dsp config file! dsp xml do parse StackOverflowError:" + e.toString());
            }
            return null;
        } finally {
            // Runs on every exit, including the early null returns after parsing.
            IoUtils.closeQuietly(is);
        }
    }

    /**
     * 解析节点
     *
     * @param mtbBaseAdsElements 节点
     * @return map
     */
    private static Map<String, LanvaLinNode> parseAdConfigNodes(NodeList mtbBaseAdsElements) {
        // With no layout elements the result is null, not an empty map.
        if (mtbBaseAdsElements == null || mtbBaseAdsElements.getLength() == 0) {
            return null;
        }
        Map<String, LanvaLinNode> map = new HashMap<>();
        int count = mtbBaseAdsElements.getLength();
        for (int i = 0; i < count; i++) {
            Element mtbBaseAds = (Element) mtbBaseAdsElements.item(i);
            String adConfigId = mtbBaseAds.getAttribute("ad_config_id");
            if (TextUtils.isEmpty(adConfigId)) {
                // A missing or empty ad_config_id aborts the entire parse.
                throw new RuntimeException("Can't not find attribute 'ad_config_id'!");
            }
            if (DEBUG) {
                Lg.info("MtbXmlDspParser", "adConfigId:" + adConfigId);
            }
            LanvaLinNode mtbBaseLayout = new LanvaLinNode();
            parseAdAttributes(mtbBaseAds, mtbBaseLayout);
            NodeList dspElements = mtbBaseAds.getElementsByTagName("dsp");
            // A layout with no dsp elements is dropped, even though its attributes were already
            // parsed.
            if (dspElements == null || dspElements.getLength() == 0) {
                continue;
            }
            parseDspNodes(mtbBaseLayout, dspElements);
            // A repeated ad_config_id overwrites the earlier layout.
            map.put(adConfigId, mtbBaseLayout);
        }
        if (DEBUG) {
            Lg.info("MtbXmlDspParser", "MtbBaseLayout dsp do parse end map = " + map);
        }

        // Can be an empty map when every layout was dropped for lacking dsp elements.
        return map;
    }

    /**
     * 解析dsp节点
     */
    private static void parseDspNodes(LanvaLinNode mtbBaseLayout, NodeList dspElements) {
        if (dspElements == null) {
            return;
        }
        int count = dspElements.getLength();
        for (int i = 0; i < count; i++) {
            // Includes dsp elements nested at any depth under this layout.
            Element dsp = (Element) dspElements.item(i);
            if (dsp == null) {
                continue;
            }

            String dspName = dsp.getAttribute("name");
            if (TextUtils.isEmpty(dspName)) {
                // A missing or empty name aborts the entire parse.
                throw new RuntimeException("Can't not find attribute 'name'!");
            }

            if (DEBUG) {
                Lg.info("MtbXmlDspParser", "dspName:" + dspName);
            }

            DspNode dspNode = new DspNode();
            dspNode.dspClassPath = dspName;
            NodeList childNodes = dsp.getChildNodes();
            if (childNodes != null && childNodes.getLength() != 0) {
                if (DEBUG) {
                    Lg.info("MtbXmlDspParser", "childNodes:" + childNodes.getLength());
                }

                int size = childNodes.getLength();
                // Every child node is kept, including whitespace text and comments, not only
                // elements. For example, a dsp element holding one child element on its own
                // indented line yields three nodes: text, element, text.
                for (int k = 0; k < size; k++) {
                    Node item = childNodes.item(k);
                    dspNode.bundle.add(item);
                }
            }
            mtbBaseLayout.mNodes.add(dspNode);
        }
    }

    /**
     * 解析属性节点
     */
    private static void parseAdAttributes(Element mtbBaseAds, LanvaLinNode adConfig) {
        // Every attribute is optional. DOM returns an empty string for an absent attribute, so the
        // field keeps its LanvaLinNode default.
        String mtbBaseAdsId = mtbBaseAds.getAttribute("position");
        if (!TextUtils.isEmpty(mtbBaseAdsId)) {
            adConfig.mAdPositionId = mtbBaseAdsId;
        }

        String pageId = mtbBaseAds.getAttribute("page_id");
        if (!TextUtils.isEmpty(pageId)) {
            adConfig.mPageId = pageId;
        }

        String animator = mtbBaseAds.getAttribute("animator");
        if (!TextUtils.isEmpty(animator)) {
            adConfig.mAnimator = animator;
        }

        String isMainAd = mtbBaseAds.getAttribute("is_main_ad");
        if (!TextUtils.isEmpty(isMainAd)) {
            adConfig.mIsMainAd = ParseUtils.parseBoolean(isMainAd);
        }

        String waitLoad = mtbBaseAds.getAttribute("wait_load");
        if (!TextUtils.isEmpty(waitLoad)) {
            adConfig.mWaitload = ParseUtils.parseBoolean(waitLoad);
        }

        String isRewardAd = mtbBaseAds.getAttribute("is_reward_ad");
        if (!TextUtils.isEmpty(isRewardAd)) {
            adConfig.mIsRewardAd = ParseUtils.parseBoolean(isRewardAd);
        }
    }
}
