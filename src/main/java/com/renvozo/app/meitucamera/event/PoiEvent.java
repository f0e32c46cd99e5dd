/*
 * Event carrying a map point of interest together with a text string. Both are set once in the
 * constructor and only read back through the getters.
 */
package com.renvozo.app.meitucamera.event;

import com.renvozo.library.maps.search.common.Poi;

public class PoiEvent {
    private Poi poi;
    private String text;

    public PoiEvent(Poi poi, String text) {
        this.poi = poi;
        this.text = text;
    }

    public String getText(){
        return text;
    }

    public Poi getPoi(){
        return poi;
    }
}
