package app.camera.ui;

/**
 * Default strengths of the beauty effects, used where the user set no level of their own: a face
 * shape material is applied as its configuration gives it (1.0).
 */
public final class BeautyDefaults {
    public static final float defaultFaceShapeStrength = 1.0F;
    public static final float defaultFirstFaceShapeStrength = 1.0F;

    private BeautyDefaults() {
    }
}
