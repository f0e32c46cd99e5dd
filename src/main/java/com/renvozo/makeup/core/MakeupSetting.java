/*
 * Mirrors a set of face-beautification options onto a native settings object that the constructor
 * allocates through nativeCreate. Each setter first stores the value in a Java field and then
 * pushes it to the native side, passing the stored handle. Getters read only the Java fields and
 * never query the native object. The field defaults are not sent to the native side at
 * construction, so the native state matches them only after the matching setters have been called.
 * The native object is released from finalize when the garbage collector reclaims this object.
 */
package com.renvozo.makeup.core;

import android.util.Log;

public class MakeupSetting 
{
	/**
	 * Handle returned by nativeCreate; it is the first argument of every native call here and is
	 * freed only in finalize.
	 */
	private final long mNativeInstance;

	/**
	 * Only the explicit id is sent to native code, through setAreaLocation, so reordering
	 * constants does not change what native code receives.
	 */
	public static enum MuEffectArea {
		China(0),
		Overseas(1);

		public final int id;
		MuEffectArea(final int id) {
			this.id = id;
		}
	}

    /**
     * The id of the chosen constant reaches native code through setEffectModule2X.
     */
    public static enum MuEffectModule2X {
        Makeup(0),
        PhotoStick(1);

        public final int id;
        MuEffectModule2X(final int id) {
            this.id = id;
        }
    }

	/**
	 * Held only in Java until setAreaLocation runs, because the constructor never calls
	 * nativeSetLocation.
	 */
	private MuEffectArea area = MuEffectArea.China;

	private MuEffectModule2X effectModule2X = MuEffectModule2X.Makeup;

	/**
	 * Java-side copies of the feature switches; each one changes only through its setter, which
	 * also forwards it to native code.
	 */
	private boolean AutoContrast = false;
	private boolean CleanFleck = true;
	private boolean BrightEye = true;
	private boolean DarkCircles = true;
	private boolean CulateBeautify = true;
	private boolean ThinFace = true;
	private boolean TeethWhiten = true;
	private boolean ZoomEye = true;
	private boolean FilmFocus = false;
	private boolean OverSeaVersion = false;
	private boolean Over4_2 = false;


	/**
	 * Strengths are stored and forwarded unchanged, with no range check on the Java side.
	 */
	private float BigEyeAlpha = 0.5f;
	private float DarkCirclesAlpha = 0.5f;
	private float ThinFaceAlpha = 0.5f;
	
	public MakeupSetting()
	{	
		// The native peer exists before any setter can run, so every setter has a valid handle to
		// pass.
		mNativeInstance = nativeCreate();
	}
	
	/**
	 * Runs on the finalizer thread once the object is unreachable; super.finalize sits in finally
	 * so it still runs if the native release throws.
	 */
	@Override
    protected void finalize() throws Throwable {
        try {
            Log.e("lier", "java finalize render obj address=" + mNativeInstance);
            finalizer(mNativeInstance);
        } finally {
            super.finalize();
        }
    }
	
	/**
	 * A copy of this handle refers to live native memory only while this object is still
	 * reachable.
	 */
	public long nativeInstance() 
	{
		return mNativeInstance;
	}
	
	public boolean isAutoContrast() 
	{
		return AutoContrast;
	}
	
	/**
	 * Same pattern as every setter below: the field changes first, so if the native call throws,
	 * the getter already reports the new value.
	 */
	public void setAutoContrast(boolean autoContrast) 
	{
		AutoContrast = autoContrast;
		nativeAotuContrast(mNativeInstance, autoContrast);
	}

	public boolean isCleanFleck() 
	{
		return CleanFleck;
	}
	
	public void setCleanFleck(boolean cleanFleck) 
	{
		CleanFleck = cleanFleck;		
		nativeRemoveSpots(mNativeInstance, cleanFleck);
	}

	public boolean isBrightEye() 
	{
		return BrightEye;
	}
	
	public void setBrightEye(boolean brightEye) 
	{
		BrightEye = brightEye;		
		nativeBrightEye(mNativeInstance, brightEye);
	}
	
	public boolean isDarkCircles() 
	{
		return DarkCircles;
	}
	
	public void setDarkCircles(boolean darkCircles) 
	{
		DarkCircles = darkCircles;
		nativeRemoveBlackEye(mNativeInstance, darkCircles);
	}
	
	public boolean isCulateBeautify() 
	{
		return CulateBeautify;
	}
	
	public void setCulateBeautify(boolean culateBeautify) 
	{
		CulateBeautify = culateBeautify;
		nativeCulateBeautify(mNativeInstance, culateBeautify);
	}
	
	public boolean isThinFace() 
	{
		return ThinFace;
	}
	
	public void setThinFace(boolean thinFace) 
	{
		ThinFace = thinFace;
		nativeAutoSlimFace(mNativeInstance, thinFace);
	}
	
	public boolean isTeethWhiten() 
	{
		return TeethWhiten;
	}
	
	public void setTeethWhiten(boolean teethWhiten) 
	{
		TeethWhiten = teethWhiten;
		nativeWhitenTeeth(mNativeInstance, teethWhiten);
	}
	
	public boolean isZoomEye()
	{
		return ZoomEye;
	}
	
	public void setZoomEye(boolean zoomEye) 
	{
		ZoomEye = zoomEye;
		nativeZoomEye(mNativeInstance, zoomEye);
	}
	
	public boolean isFilmFocus() 
	{
		return FilmFocus;
	}
	
	public void setFilmFocus(boolean filmfocus) 
	{
		FilmFocus = filmfocus;
		nativeFilmFocus(mNativeInstance, filmfocus);
	}
	
	public float getBlackEyeAlpha() 
	{
		return DarkCirclesAlpha;
	}
	
	/**
	 * The getter and setter pair for black-eye alpha reads and writes the DarkCirclesAlpha field.
	 */
	public void setBlackEyeAlpha(float alpha) 
	{
		DarkCirclesAlpha = alpha;
		nativeSetBlackEyeAlpha(mNativeInstance, alpha);
	}

	public float getBigEyeAlpha() 
	{
		return BigEyeAlpha;
	}
		
	public void setBigEyeAlpha(float alpha) 
	{
		BigEyeAlpha = alpha;
		nativeSetBigEyeAlpha(mNativeInstance, alpha);
	}

	public float getThinFaceAlpha() 
	{
		return ThinFaceAlpha;
	}
	
	public void setThinFaceAlpha(float alpha) 
	{
		ThinFaceAlpha = alpha;
		nativeSetThinFaceAlpha(mNativeInstance, alpha);
	}

	public boolean isOverSeaVersion()
	{
		return OverSeaVersion;
	}
	
	public void setOverSeaVersion(boolean overSea)
	{
    	OverSeaVersion = overSea;
    	nativeIsOverSeaVersion(mNativeInstance, overSea);
    }

    public boolean isOver4_2() {
        return Over4_2;
    }

    public void setOver4_2(boolean over4_2) {
        Over4_2 = over4_2;
        nativeIsOver4_2(mNativeInstance, over4_2);
    }

    public MuEffectArea getAreaLocation() {
        return area;
    }

    /**
     * A null argument throws NullPointerException at area.id, after the field has already been set
     * to null.
     */
    public void setAreaLocation(final MuEffectArea area) {
		this.area = area;
		nativeSetLocation(mNativeInstance, area.id);
	}

    public MuEffectModule2X getEffectModule2X() {
        return effectModule2X;
    }

    public void setEffectModule2X(final MuEffectModule2X effectModule2X) {
        this.effectModule2X = effectModule2X;
        nativeEffectModule(mNativeInstance, effectModule2X.id);
    }

	/**
	 * Static natives take the handle explicitly, so the native code needs no reference to this
	 * Java object.
	 */
	private static native long nativeCreate();
	
	private static native void finalizer(long nativeInstance);
	
	private static native void nativeAotuContrast(long nativeInstance,boolean isAutoContrast);

	private static native void nativeRemoveSpots(long nativeInstance, boolean isCleanFleck);
	
	private static native void nativeBrightEye(long nativeInstance, boolean isBrightEye);
	
	private static native void nativeRemoveBlackEye(long nativeInstance, boolean isDarkCircles);
	
	private static native void nativeCulateBeautify(long nativeInstance, boolean isCulateBeautify);
	
	private static native void nativeAutoSlimFace(long nativeInstance, boolean isThinFace);
		
	private static native void nativeWhitenTeeth(long nativeInstance, boolean isTeethWhiten);
	
	private static native void nativeZoomEye(long nativeInstance, boolean isZoomEye);
	
	private static native void nativeFilmFocus(long nativeInstance, boolean isFilmFocus);
		
	private static native void nativeSetBlackEyeAlpha(long nativeInstance, float blackeye_alpha);
		
	private static native void nativeSetBigEyeAlpha(long nativeInstance, float bigeye_alpha);
		
	private static native void nativeSetThinFaceAlpha(long nativeInstance, float thinface_alpha);
	
	private static native void nativeIsOverSeaVersion(long instance, boolean isOverSea);

    private static native void nativeIsOver4_2(long instance, boolean is4_2);

    private static native void nativeSetLocation(long instance, int effect);

    private static native void nativeEffectModule(long instance, int effect);
}
