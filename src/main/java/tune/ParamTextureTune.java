/*
 * Extends the base texture filter with named shader inputs: extra textures and float, float-array,
 * int and ratio uniforms, all uploaded before each draw. Callers register values with the add
 * methods or with loadTexture. onInit captures the compiled program, and onPreDraw calls
 * bindTextures to bind textures from unit 1 and set every uniform by name. loadTexture defers its
 * GL uploads to a draw task, while the parameter lists are changed directly, and onRelease deletes
 * the stored textures.
 */
package tune;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLES20;

import com.renvozo.core.parse.MteDict;
import com.renvozo.core.types.NativeBitmap;
import com.renvozo.library.opengl.tune.TextureTune;

import ui.BitmapUtils;

import java.io.IOException;
import java.nio.FloatBuffer;
import java.util.ArrayList;

public class ParamTextureTune extends TextureTune {
    /**
     * Null until onInit, so bindTextures does nothing before the program exists.
     */
    private ShaderProgram shaderProgram = null;
    private ArrayList<TextureEntry> textures = new ArrayList<>();
    private ArrayList<FloatArrayParam> floatArrayParams = new ArrayList<>();
    private ArrayList<FloatParam> floatParams = new ArrayList<>();
    private ArrayList<DictParam> dictParams = new ArrayList<>();
    private ArrayList<IntParam> intParams = new ArrayList<>();
    /**
     * When set, picks which entries of textures go to which unit, in array order; when null, every
     * entry is used in list order.
     */
    private int[] textureIndices = null;

    public ParamTextureTune(Context context, String vert, String frag) {
        super(context, vert, frag);
    }

    /**
     * Reads one side of a ratio from a dictionary. A "number" entry gives its value, and a
     * "string" entry naming imageWidth or imageHeight gives the current frame size. Anything else
     * gives 1.0, so an unknown side leaves the ratio unchanged.
     */
    private float resolveValue(MteDict obj) {
        String type = obj.stringValueForKey("DataType");
        if (type.equals("number")) {
            return obj.floatValueForKey("value");
        }
        if (type.equals("string")) {
            String string = obj.stringValueForKey("value");
            if (string.equals("imageWidth")) {
                return frameWidth;
            } else if (string.equals("imageHeight")) {
                return frameHeight;
            }
        }
        return 1.0f;
    }

    @Override
    public void drawFlipped(int textureId, FloatBuffer vertexBuffer, FloatBuffer textureBuffer, boolean inputFrameDirty) {
        super.drawFlipped(textureId, vertexBuffer, textureBuffer, inputFrameDirty);
    }

    /**
     * With abandonPrevious false, every existing entry of the same name takes the new value and
     * nothing is added. With true, or when no name matches, the param is appended. Duplicates can
     * then exist, and the last one in the list wins because each is set on the same uniform in
     * order.
     */
    public void addFloatParam(FloatParam param, boolean abandonPrevious) {
        boolean res = true;
        if (!abandonPrevious) {
            for (FloatParam param1 : floatParams) {
                if (param1.name.equals(param.name)) {
                    param1.value = param.value;
                    res = false;
                }
            }
        }
        if (res) {
            floatParams.add(param);
        }
    }

    /**
     * Same replace-or-append rule as addFloatParam; a replaced entry takes the new array
     * reference, and its length decides which uniform call is used at draw time.
     */
    public void addFloatArrayParam(FloatArrayParam param, boolean abandonPrevious) {
        boolean res = true;
        if (!abandonPrevious) {
            for (FloatArrayParam param1 : floatArrayParams) {
                if (param1.name.equals(param.name)) {
                    param1.values = param.values;
                    res = false;
                }
            }
        }
        if (res) {
            floatArrayParams.add(param);
        }
    }

    /**
     * Same rule again; a match takes both new dictionaries, and the ratio is recomputed from them
     * on every draw.
     */
    public void addDictParam(DictParam param, boolean abandonPrevious) {
        boolean res = true;
        if (!abandonPrevious) {
            for (DictParam param1 : dictParams) {
                if (param1.name.equals(param.name)) {
                    param1.denominator = param.denominator;
                    param1.numerator = param.numerator;
                    res = false;
                }
            }
        }
        if (res) {
            dictParams.add(param);
        }
    }

    /**
     * Same replace-or-append rule as the other add methods.
     */
    public void addIntParam(IntParam param, boolean abandonPrevious) {
        boolean res = true;
        if (!abandonPrevious) {
            for (IntParam param1 : intParams) {
                if (param1.name.equals(param.name)) {
                    param1.value = param.value;
                    res = false;
                }
            }
        }
        if (res) {
            intParams.add(param);
        }
    }

    /**
     * Runs as a draw task so the texture is created where the base class runs its draw work.
     * Sources are tried in order: asset path, native bitmap, plain bitmap, then an existing
     * texture id. A native bitmap is recycled after upload, so callers must not use it afterwards.
     */
    public void loadTexture(final TextureEntry texture, final boolean abandonPrevious) {
        addDrawTask(new Runnable() {
            @Override
            public void run() {
                boolean res = true;
                if (!abandonPrevious) {
                    // When replacing, the new entry only supplies its source: the resulting id is
                    // written into the existing entry with the same uniform name, and the new
                    // entry itself is not stored.
                    for (TextureEntry texture1 : textures) {
                        if (texture1.uniformName.equals(texture.uniformName)) {
                            if (texture.path != null) {
                                try {
                                    texture1.textureId = BitmapUtils.loadTextureFromAssets(texture.path, context.getAssets());
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            } else if (texture.nativeBitmap != null) {
                                texture1.textureId = BitmapUtils.loadTexture(texture.nativeBitmap.getImage(), true);

                                texture.nativeBitmap.recycle();
                            } else if (texture.bitmap != null) {
                                texture1.textureId = BitmapUtils.loadTexture(texture.bitmap, true);
                            } else if (texture.textureId != 0 && GLES20.glIsTexture(texture.textureId)) {
                                texture1.textureId = texture.textureId;
                            }
                            res = false;
                        }
                    }
                }

                // An entry built from a texture id passes through every branch and keeps that id.
                // If an asset fails to load, the entry is still added with id 0, which the default
                // binding loop skips.
                if (res) {
                    if (texture.path != null) {
                        try {
                            texture.textureId = BitmapUtils.loadTextureFromAssets(texture.path, context.getAssets());
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    } else if (texture.nativeBitmap != null) {
                        Bitmap bitmap = texture.nativeBitmap.getImage();
                        texture.textureId = BitmapUtils.loadTexture(bitmap, true);

                        texture.nativeBitmap.recycle();
                    } else if (texture.bitmap != null) {
                        texture.textureId = BitmapUtils.loadTexture(texture.bitmap, false);
                    }
                    textures.add(texture);
                }
            }
        });
    }

    /**
     * Returns the first entry with that name, or 0 if none is registered.
     */
    public float getFloatParam(String name) {
        for (FloatParam param : floatParams) {
            if (param.name.equals(name)) {
                return param.value;
            }
        }
        return 0;
    }

    /**
     * Returns the stored array itself, or null if the name is unknown.
     */
    public float[] getFloatArrayParam(String name) {
        for (FloatArrayParam param : floatArrayParams) {
            if (param.name.equals(name)) {
                return param.values;
            }
        }
        return null;
    }

    /**
     * Each texture goes to unit textureStartIndex plus its position, and the sampler uniform of
     * that name is set to the same unit number. onPreDraw passes 1, so unit 0 is not touched here.
     */
    protected void bindTextures(int textureStartIndex) {
        if (shaderProgram == null || shaderProgram.programId == 0)
            return;
        int i = 0;
        if (textureIndices == null) {
            for (TextureEntry texture : textures) {
                // Entries with id 0 are skipped but still advance i, so every texture keeps the
                // unit that matches its list position.
                if (texture.textureId != 0) {
                    GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + textureStartIndex + i);
                    GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture.textureId);
                    GLES20.glUniform1i(shaderProgram.getUniformLocation(texture.uniformName), textureStartIndex + i);
                }
                i = i + 1;
            }
        } else if (textureIndices != null) {
            // Unit numbers follow the indices array instead. With start 1 and indices {2, 0}, unit
            // 1 gets textures[2] and unit 2 gets textures[0]; an index past the end of the list
            // leaves its unit unbound.
            for (int i2 = 0; i2 < textureIndices.length; i2++) {
                if (textureIndices[i2] < textures.size()) {
                    TextureEntry texture = textures.get(textureIndices[i2]);
                    GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + textureStartIndex + i2);
                    GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture.textureId);
                    GLES20.glUniform1i(shaderProgram.getUniformLocation(texture.uniformName), textureStartIndex + i2);
                }
            }
        }


        for (FloatArrayParam param : floatArrayParams) {
            // Lengths 1 to 4 set a float, vec2, vec3 or vec4 uniform; any other length is sent as
            // a float array with that many elements.
            switch (param.values.length) {
                case 1:
                    GLES20.glUniform1f(shaderProgram.getUniformLocation(param.name), param.values[0]);
                    break;
                case 2:
                    GLES20.glUniform2f(shaderProgram.getUniformLocation(param.name), param.values[0], param.values[1]);
                    break;
                case 3:
                    GLES20.glUniform3f(shaderProgram.getUniformLocation(param.name), param.values[0], param.values[1], param.values[2]);
                    break;
                case 4:
                    GLES20.glUniform4f(shaderProgram.getUniformLocation(param.name), param.values[0], param.values[1], param.values[2], param.values[3]);
                    break;
                default:
                    GLES20.glUniform1fv(
                            shaderProgram.getUniformLocation(param.name),
                            param.values.length,
                            param.values,
                            0);
                    break;
            }
        }
        for (FloatParam param : floatParams) {
            GLES20.glUniform1f(shaderProgram.getUniformLocation(param.name), param.value);
        }
        for (DictParam param : dictParams) {
            // The ratio is evaluated on every draw, so imageWidth or imageHeight entries follow
            // changes in frame size. For example, imageWidth over the number 2 with a
            // 1080-pixel-wide frame gives 540.
            GLES20.glUniform1f(shaderProgram.getUniformLocation(param.name), resolveValue(param.numerator) / resolveValue(param.denominator));
        }
        for (IntParam param : intParams) {
            GLES20.glUniform1i(shaderProgram.getUniformLocation(param.name), param.value);
        }
    }

    /**
     * Takes effect on the next draw; pass null to return to list order.
     */
    public void setTextureIndices(int[] textureIndices) {
        this.textureIndices = textureIndices;
    }

    public static class IntParam {
        int value;
        String name;

        public IntParam(int value, String name) {
            this.value = value;
            this.name = name;
        }
    }

    public static class DictParam {
        MteDict numerator;
        MteDict denominator;
        String name;

        public DictParam(MteDict numerator, MteDict denominator, String name) {
            this.numerator = numerator;
            this.denominator = denominator;
            this.name = name;
        }
    }

    public static class FloatParam {
        float value;
        String name;

        public FloatParam(float value, String name) {
            this.value = value;
            this.name = name;
        }
    }

    public static class FloatArrayParam {
        float[] values;
        String name;

        public FloatArrayParam(float[] value, String name) {
            this.values = value;
            this.name = name;
        }
    }

    /**
     * Wraps a program id to look up uniform locations by name; the lookup is repeated on every
     * call rather than cached.
     */
    public static class ShaderProgram {
        String vertexShader;
        String fragmentShader;
        int programId;

        public ShaderProgram(String vertexShader, String fragmentShader, int programId) {
            this.vertexShader = vertexShader;
            this.fragmentShader = fragmentShader;
            this.programId = programId;
        }

        public int getUniformLocation(String uniformName) {
            return GLES20.glGetUniformLocation(programId, uniformName);
        }
    }

    /**
     * loadTexture uses the first source present among path, nativeBitmap and bitmap, else the
     * given textureId. The two bitmap fields have no constructor and are set on the field
     * directly. textureId holds the GL texture once the entry is loaded.
     */
    static public class TextureEntry {
        String path = null;
        NativeBitmap nativeBitmap = null;
        Bitmap bitmap = null;
        int textureId;
        String uniformName;

        public TextureEntry(String path, String uniformName) {
            this.path = path;
            this.uniformName = uniformName;
        }

        public TextureEntry(int textureId, String uniformName) {
            this.textureId = textureId;
            this.uniformName = uniformName;
        }
    }

    @Override
    protected void onRelease() {
        super.onRelease();
        // The entries stay in the list after release; only their ids are overwritten with what
        // deleteTexture returns.
        for (TextureEntry textureEntry : textures) {
            textureEntry.textureId = BitmapUtils.deleteTexture(textureEntry.textureId);
        }
    }

    @Override
    protected void onPreDraw() {
        super.onPreDraw();
        bindTextures(1);
    }

    @Override
    protected void onInit() {
        super.onInit();
        // Runs after super.onInit and takes the sources and program handle as they stand then;
        // until this runs, bindTextures does nothing.
        shaderProgram = new ShaderProgram(vertexSource, fragmentSource, programHandle);
    }
}
