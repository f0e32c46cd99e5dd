/*
 * A single shared monitor that the gltexture classes hold around GL object creation, binding and
 * deletion.
 */
package gltexture;

public class GlLock {
    public static final Object LOCK = new Object();
}
