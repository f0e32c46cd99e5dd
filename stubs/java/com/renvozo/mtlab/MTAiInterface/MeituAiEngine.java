/*
 * Stand-in for the maker's AI detection engine (native, not served by any registry; an engine is
 * not rebuilt here): modules register and unregister as the engine would, and a run returns an
 * empty result (nothing detected).
 */
package com.renvozo.mtlab.MTAiInterface;

import android.content.Context;

import com.renvozo.mtlab.MTAiInterface.common.MTAiEngineEnableOption;
import com.renvozo.mtlab.MTAiInterface.common.MTAiEngineFrame;
import com.renvozo.mtlab.MTAiInterface.MTHandModule.MTHandResult;

import java.util.HashMap;
import java.util.Map;

public class MeituAiEngine {
    private final Context context;
    private final int mode;
    private final Map<Integer, Object> modules = new HashMap<>();
    private String modelDirectory;

    public MeituAiEngine(Context context, int mode) {
        this.context = context;
        this.mode = mode;
    }

    public void setModelDirectory(String directory) {
        modelDirectory = directory;
    }

    /** Returns 0 on success, -1 when the module is already registered. */
    public int registerModule(int moduleType, Object option) {
        if (modules.containsKey(moduleType)) {
            return -1;
        }
        modules.put(moduleType, option);
        return 0;
    }

    /** Returns 0 on success, -1 when the module was not registered. */
    public int unregisterModule(int moduleType) {
        return modules.remove(moduleType) != null ? 0 : -1;
    }

    public MTAiEngineResult run(MTAiEngineFrame frame, MTAiEngineEnableOption option) {
        MTAiEngineResult result = new MTAiEngineResult();
        if (modules.containsKey(1)) {
            result.handResult = new MTHandResult();
            result.handResult.hands = new com.renvozo.mtlab.MTAiInterface.MTHandModule.MTHand[0];
        }
        return result;
    }
}
