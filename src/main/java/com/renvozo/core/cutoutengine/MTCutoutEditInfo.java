/*
 * Java-side holder for a native edit-info object that carries edit text: the constructor obtains a
 * native handle through nCreate, setEditText and getEditText pass that handle to native calls, and
 * finalize hands it to nFinalize.
 */
package com.renvozo.core.cutoutengine;

/**
 * 功能：剪影特效输入参数描述类.
 */
public class MTCutoutEditInfo extends CutoutNativeBaseClass {

    /**
     * Holds the native handle; it stays 0 until the runnable passed in the constructor has run
     * nCreate.
     */
    private long nativeInstance = 0;

    public MTCutoutEditInfo(){
        super();

        trySyncRunNativeMethod(new Runnable() {
            @Override
            public void run() {
                nativeInstance = nCreate();
            }
        });

    }

    public long getInstance(){
        return nativeInstance;
    }

    @Override
    protected void finalize() {
        try {
            super.finalize();
            nFinalize(nativeInstance);
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }


    public void setEditText(String text) {
        nSetEditText(nativeInstance, text);
    }

    public String getEditText() {
        return nGetEditText(nativeInstance);
    }

    private native static long nCreate();
    private native static void nFinalize(long nativeInstance);
    private native static void nSetEditText(long nativeInstance, String text);
    private native static String nGetEditText(long nativeInstance);

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T {
        throw (T) throwable;
    }
}
