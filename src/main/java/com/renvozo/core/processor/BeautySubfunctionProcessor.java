/*
 * Runs skin beautification in two phases that share static state. preSkinBeauty creates a native
 * proxy tool in gBeautyTool and stores its result in gAmbientLight; skinBeautyAfterPreBeauty uses
 * that tool and value, then releases the tool and resets the handle to 0. So the second phase must
 * follow a first phase, and each first phase serves only one second phase. Because the state is
 * static, interleaved callers share one tool. The MteDict overloads read their flags from the
 * dictionary and return false when it is null.
 */
package com.renvozo.core.processor;

import com.renvozo.core.NativeBaseClass;
import com.renvozo.core.face.EffectFaceData;
import com.renvozo.core.face.InterPoint;
import com.renvozo.core.parse.MteDict;
import com.renvozo.core.types.NDebug;
import com.renvozo.core.types.NativeBitmap;

public class BeautySubfunctionProcessor  extends NativeBaseClass{


    public static boolean preSkinBeauty(NativeBitmap image, EffectFaceData face, InterPoint points, MteDict dict){
        if (dict == null)
            return false;
        return preSkinBeauty(image, face, points, dict.booleanValueForKey("ambientLight"),
                dict.intValueForKey("phoneType"), dict.booleanValueForKey("bAbroad"));
    }

    public static boolean skinBeautyAfterPreBeauty(NativeBitmap image, EffectFaceData face, InterPoint points, MteDict dict, float skinBeauty){
        if (dict == null)
            return false;
        return skinBeautyAfterPreBeauty(image, face, points, skinBeauty, dict.booleanValueForKey("bAbroad"));
    }
    
    public static boolean skinBeautyAfterPreBeauty(NativeBitmap image, EffectFaceData face, InterPoint points, float skinBeauty, boolean bAbroad){
        // A null image returns before the tool check, so any pending tool is kept for a later
        // call.
        if(image == null){
            NDebug.i(NDebug.TAG,"effectcore preSkinBeauty bitmap is null.");
            return false;
        }
        // Without a tool from preSkinBeauty, or once that tool has been used, the call fails
        // without running native code.
        if(gBeautyTool == 0)
            return false;
        long startTime = System.currentTimeMillis();
        boolean ret = nativeSkinBeautyAfterPreBeuaty(gBeautyTool,image.nativeInstance(), (face==null)? 0 : face.nativeInstance(), (points ==null)? 0 :points.nativeInstance(), gAmbientLight, skinBeauty, bAbroad);
        // The tool is released right after use, so a second call without a new preSkinBeauty
        // returns false at the check above.
        nativeReleaseProxyTool(gBeautyTool);
        gBeautyTool = 0;
        long endTime = System.currentTimeMillis();
        long dt = endTime - startTime;
        NDebug.i(NDebug.TAG,"effectcore preSkinBeauty(" + image.getWidth() + "*" + image.getHeight() + ") use" + dt + " ms");
        return ret;
    }
    
    public static boolean preSkinBeauty(NativeBitmap image, EffectFaceData face, InterPoint points, boolean ambientLight, int phoneType, boolean bAbroad){
        if(image == null){
            NDebug.i(NDebug.TAG,"effectcore preSkinBeauty bitmap is null.");
            return false;
        }
        long startTime = System.currentTimeMillis();
        // A tool left by a first phase that was never followed by a second phase is released here
        // before a new one is made.
        if(gBeautyTool != 0)
            nativeReleaseProxyTool(gBeautyTool);
        gBeautyTool = nativeCreateProxyTool();
        // The native result is kept in gAmbientLight, passed as the ambientLight argument of the
        // second phase and returned.
        gAmbientLight = nativePreSkinBeauty(gBeautyTool,image.nativeInstance(), (face==null)? 0 : face.nativeInstance(), (points ==null)? 0 :points.nativeInstance(), ambientLight, phoneType, bAbroad);
        long endTime = System.currentTimeMillis();
        long dt = endTime - startTime;
        NDebug.i(NDebug.TAG,"effectcore preSkinBeauty(" + image.getWidth() + "*" + image.getHeight() + ") use" + dt + " ms");
        return gAmbientLight;
    }
    
    private static native boolean nativePreSkinBeauty(long beautyTool,long image,long face,long points, boolean ambientLight, int phoneType, boolean bAbroad);
    private static native boolean nativeSkinBeautyAfterPreBeuaty(long beautyTool,long image,long face,long points, boolean ambientLight, float skinBeauty, boolean bAbroad);

    private static native long nativeCreateProxyTool();
    private static native void nativeReleaseProxyTool(long beautyTool);

    /**
     * Shared between the two phases; holds the value from the latest preSkinBeauty until the next
     * one overwrites it.
     */
    private static boolean gAmbientLight;
    /**
     * Native proxy-tool handle; 0 means no first phase is waiting for its second phase.
     */
    private static long gBeautyTool;
}
