/*
 * Applies the asset shader pair base/common_v and base/clear_color_f, with no extra uniforms or
 * textures.
 */
package app.glfilter;

import android.content.Context;

import com.renvozo.library.opengl.tune.ShaderTune;

public class ClearColorFilter extends ShaderTune {


    public ClearColorFilter(Context context) {
        super(context, "base/common_v", "base/clear_color_f");
    }

}
