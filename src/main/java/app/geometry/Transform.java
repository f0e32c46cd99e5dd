/*
 * Holds an origin, a pivot point and a size as floats that are set once in the constructor; only
 * the size and the origin are exposed through getters.
 */
package app.geometry;

public class Transform {

    private float originY;
    private float originX;

    private float pivotX;
    private float pivotY;
    private float width;
    private float height;

    public Transform(float originX, float originY, float pivotX, float pivotY, float width, float height) {
        this.originX = originX;
        this.originY = originY;
        this.pivotX = pivotX;
        this.pivotY = pivotY;
        this.width = width;
        this.height = height;
    }

    public float getWidth(){
        return width;
    }

    public float getHeight(){
        return height;
    }

    public float getOriginX() {
        return originX;
    }

    public float getOriginY() {
        return originY;
    }
}
