/*
 * One DSP entry of an ad config: the class path used to create and match Dsp instances, a render
 * name and a list of DOM nodes. bundle is transient, so serialization drops it, and readObject
 * puts an empty list back in place of null.
 */
package com.renvozo.business.ads.core.dsp.adconfig;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;

import org.w3c.dom.Node;

/**
 * DSP节点
 */
public final class DspNode implements Serializable,Cloneable {
    private static final long serialVersionUID = 4012537707056106618L;

    public String dspClassPath;
    public transient ArrayList<Node> bundle = new ArrayList<>();
    public String renderDspName;

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        bundle = new ArrayList<>();
    }

    public String getRenderDspName() {
        return renderDspName;
    }

    public void setRenderDspName(String renderDspName) {
        this.renderDspName = renderDspName;
    }

    @Override
    public String toString() {
        return "MtbDspNode{" +
                "dspName='" + dspClassPath + '\'' +
                ", bundle=" + bundle.toString() +
                "renderDspName='" + renderDspName +
                '}';
    }

    @Override
    public DspNode clone() throws CloneNotSupportedException {
        DspNode node = (DspNode) super.clone();
        node.dspClassPath = dspClassPath;
        // The copy gets its own list, but the Node objects in it are shared with the original.
        node.bundle = (ArrayList<Node>)bundle.clone();
        return node;
    }

}
