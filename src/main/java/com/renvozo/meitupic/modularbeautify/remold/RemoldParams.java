/*
 * Holds one face's reshape amounts in an MTTuneEffectParam, grouped into five float arrays
 * selected by type, plus settings kept in static fields shared by every instance. Each constructor
 * resets those shared settings to enabled, part 0 and defaultFaceParts, so creating an instance
 * for another face overwrites what an earlier one set. The static converters map between stored
 * floats and integer progress or percent values.
 */
package com.renvozo.meitupic.modularbeautify.remold;

import com.renvozo.core.openglEffect.MTTuneEffectParam;

import logging.Logger2;

public class RemoldParams {

	/**
	 * Stored by reference through setFacePoints, so changes made through getFacePoints reach this
	 * array too.
	 */
	public static final int[] defaultFaceParts = {
			MTTuneEffectParam.FaceMandible,
			MTTuneEffectParam.FaceChin,
	};

	/**
	 * faceID ties the parameters to one face; the per-part arrays are fields of this object.
	 */
	protected MTTuneEffectParam tuneParam;

	/**
	 * Static, so one value is shared across all instances even though the setters are instance
	 * methods.
	 */
	private static boolean enable;
	private static int selectedPart;
	private static int[] facePoints;

	public RemoldParams(int facePosition) {
		tuneParam = new MTTuneEffectParam();
		tuneParam.faceID = facePosition;
		setEnabled(true);
		setSelectedPart(0);
		setFacePoints(defaultFaceParts);
	}

	public MTTuneEffectParam getTuneParam() {
		return tuneParam;
	}

	/**
	 * Returns the live array, so writes through it change tuneParam; types outside the five give
	 * null.
	 */
	public float[] getParamArray(MTTuneEffectParam.Type type) {
		switch (type) {
			case MT_PostureLift:
				return tuneParam.postureParam;
			case MT_EyeLift:
				return tuneParam.eyeParam;
			case MT_MouthLift:
				return tuneParam.mouthParam;
			case MT_NoseLift:
				return tuneParam.noseParam;
			case MT_FaceLift:
				return tuneParam.faceParam;
			default:
				return null;
		}
	}

	public int getSelectedPart() {
		return selectedPart;
	}

	public int[] getFacePoints() {
		return facePoints;
	}

	/**
	 * True when any of the five arrays is reported as processed by MTTuneEffectParam.hasprocess;
	 * false when tuneParam is null.
	 */
	public boolean hasAnyProcess() {
		return tuneParam!=null
				       && (MTTuneEffectParam.hasprocess(tuneParam.postureParam)
						           || MTTuneEffectParam.hasprocess(tuneParam.eyeParam)
						           || MTTuneEffectParam.hasprocess(tuneParam.faceParam)
						           || MTTuneEffectParam.hasprocess(tuneParam.mouthParam)
						           || MTTuneEffectParam.hasprocess(tuneParam.noseParam));
	}

	/**
	 * Posture, eye, mouth, nose and face are checked. Any other type returns false.
	 */
	public boolean hasProcess(MTTuneEffectParam.Type type) {
		if (tuneParam == null) return false;
		switch (type) {
			case MT_PostureLift:
				return MTTuneEffectParam.hasprocess(tuneParam.postureParam);
			case MT_EyeLift:
				return MTTuneEffectParam.hasprocess(tuneParam.eyeParam);
			case MT_MouthLift:
				return MTTuneEffectParam.hasprocess(tuneParam.mouthParam);
			case MT_NoseLift:
				return MTTuneEffectParam.hasprocess(tuneParam.noseParam);
			case MT_FaceLift:
				return MTTuneEffectParam.hasprocess(tuneParam.faceParam);
		}
		return false;
	}

	public boolean isEnabled() {
		return enable;
	}

	/**
	 * type must be one of the five handled by getParamArray, and index must lie inside that array.
	 */
	public void setValue(MTTuneEffectParam.Type type, int index, float value) {
		float[] paramArray = getParamArray(type);
		paramArray[index] = value;
		Logger2.log("RemoldParams","type: "+type+" ;index: "+index+" ;value: "+value);
	}

	/**
	 * Writes value[i] at position index[i]; value needs at least as many entries as index.
	 */
	public void setValues(MTTuneEffectParam.Type type, int[] index, float... value) {
		float[] paramArray = getParamArray(type);
		for (int i = 0; i < index.length; i++) {
			paramArray[index[i]] = value[i];
		}
	}

	public void setEnabled(boolean enabled) {
		RemoldParams.enable = enabled;
	}

	public void setSelectedPart(int selectedPart) {
		RemoldParams.selectedPart = selectedPart;
	}

	public void setFacePoints(int[] facePoints) {
		RemoldParams.facePoints = facePoints;
	}

	/**
	 * Negates and scales by 100, truncating toward zero: -0.357 gives 35 and 0.2 gives -20.
	 */
	public static int floatToProgress(float val) {
		return (int) (-val * 100);
	}
	/**
	 * Reverses floatToProgress up to truncation: 35 gives -0.35.
	 */
	public static float progressToFloat(int progress) {
		return (-progress)/100f;
	}

	/**
	 * Scales by 100 without negation, truncating toward zero: 0.357 gives 35.
	 */
	public static int floatToPercent(float val) {
		return (int) (val * 100);
	}
	/**
	 * Reverses floatToPercent: 35 gives 0.35.
	 */
	public static float percentToFloat(int percent) {
		return percent / 100f;
	}
}
