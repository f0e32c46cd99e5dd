/*
 * Contract for a detector: it reports a flags value and turns one frame into a TimeLineValue.
 */
package app.detection;

import lifecycle.TimeLineValue;
import renderframe.RenderFrame;

public interface Detector {
    int getFlags();

    TimeLineValue detect(RenderFrame frame);
}
