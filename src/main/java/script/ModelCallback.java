/*
 * Receives a ScriptModel once ModelScript has parsed it.
 */
package script;

import com.renvozo.meitupic.modularmaterialcenter.script.ScriptModel;

public interface ModelCallback {
    void onModelReceived(ScriptModel model);
}
