/*
 * Pipeline feature that supplies hand-detection settings and receives each hand result.
 */
package app.hand;

import app.player.base.Feature;

import com.renvozo.mtlab.MTAiInterface.MTAiEngineResult;

import java.util.Map;

public interface HandDetectListener extends Feature
{
    Map<String, Object> getHandConfig();

    void onHandResult(MTAiEngineResult result);
}
