/*
 * Keeps the current face entity's face-shaping values in step with a NodeSeekBar and offers a
 * confirm dialog that resets them to their defaults. saveFaceValue stores bar progress as a float
 * string (progress / 100). updateSeekBarProgress reads the float back, scales it by 100, marks the
 * part's default as the bar's standard value and picks the bar style. resetFaceValues writes every
 * part's default, redraws the bar for the last remembered face type, and asks the
 * CompositeController to reapply values and restart the AR effect. setSeekBar must be called
 * before any bar updates appear.
 */
package com.renvozo.app.meitucamera;

import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.renvozo.analyticswrapper.EventReporter;
import com.renvozo.library.analytics.EventType;
import com.renvozo.library.uxkit.dialog.SecureDialog;
import com.renvozo.library.uxkit.widget.NodeSeekBar;
import com.renvozo.meitupic.meltenor.core.entities.FaceEntity;

import app.camera.ui.CompositeController;

import camera.effect.PictureData;

public class FaceResetController {

    private Context context;
    private CompositeController faceListener;
    private NodeSeekBar seekBar;
    /**
     * Last face type shown on the bar; resetFaceValues redraws this type, and it starts at 4113,
     * whose branch in updateSeekBarProgress reads the short-face value.
     */
    private int faceType = 4113;
    /**
     * Progress of the current part's default, recomputed by every updateSeekBarProgress call and
     * passed to setStandardValue; it stays 0 for types no branch matches.
     */
    private int standardValue = 0;

    /**
     * The context must be an ActivityCamera or the cast throws; resetFaceValues null-checks
     * faceListener before using it.
     */
    FaceResetController(Context context) {
        this.context = context;
        faceListener = (CompositeController) ((ActivityCamera) context).findComponent(CompositeController.class.getName());
    }

    private void updateSeekBarStyle(int facetype) {
        // Mouth, forehead, chin, cheekbone and type 0 use the centered seek bar style
        switch (facetype) {
            case 4101:
            case 4114:
            case 4099:
            case 0:
            case 4112:
                seekBar.setIsCenterStyle(true);
                // Redraw so the style change shows at once.
                seekBar.invalidate();
                break;
            default:
                seekBar.setIsCenterStyle(false);
                seekBar.invalidate();
                break;
        }
    }

    /**
     * Does nothing without a context; the message depends on faceId, and resetValueView is
     * disabled only when the user confirms.
     */
    public void showResetDialog(final View resetValueView, long faceId) {
        if (context == null) {
            return;
        }
        SecureDialog dialog = new SecureDialog(context, R.style.material_style_dialog);
        dialog.setContentView(R.layout.meitu_camera_alert_dialog_layout);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnKeyListener((dialogInterface, keyCode, event) -> {

            if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction()
                    == KeyEvent.ACTION_UP) {
                try {
                    dialog.cancel();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            return false;
        });
        TextView btnOk = (TextView) dialog.findViewById(R.id.btn_ok);
        TextView btnCancel = (TextView) dialog.findViewById(R.id.btn_cancel);
        TextView contentTv = (TextView) dialog.findViewById(R.id.content_tv);

        // Starting from a default message means ids with no matching branch still show text.
        int contentTip = R.string.meitu_camera__face_born_reset_value;
        if (faceId == 50001001L) {
            contentTip = R.string.meitu_camera__face_born_reset_value;
        } else if (faceId == 50001005L) {
            contentTip = R.string.meitu_camera__face_first_super_model_reset_value;
        } else if (faceId == 50001002L) {
            contentTip = R.string.meitu_camera__face_first_love_reset_value;
        } else if (faceId == 50001004L) {
            contentTip = R.string.meitu_camera__face_first_baby_reset_value;
        } else if (faceId == 50001003L) {
            contentTip = R.string.meitu_camera__face_first_god_reset_value;
        } else if (faceId == 50001006L) {
            contentTip = R.string.meitu_camera__face_boy_friend_reset_value;
        } else if (faceId == 50001000L) {
            contentTip = R.string.meitu_app_video_edit_beauty_reset;
        }
        contentTv.setText(contentTip);

        // Both buttons share the same dialog instance, so each handler can close it after logging.
        btnOk.setOnClickListener(v -> onResetConfirmClick(resetValueView, dialog, v));
        btnCancel.setOnClickListener(v -> onResetCancelClick(dialog, v));

        // Set after the earlier listener, so this is the one in effect: releasing back only logs
        // the event, and returning false lets the dialog's own back handling still run.
        dialog.setOnKeyListener((dialogInterface, keyCode, event) -> {
            if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction()
                    == KeyEvent.ACTION_UP) {
                try {
                    EventReporter.onEvent("camera_fivesensesresetpopupup");

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            return false;
        });
        dialog.show();
        // Logged once per show, after the dialog is on screen.
        EventReporter.onEvent("camera_fivesensesresetpopup", EventType.AUTO);

    }

    /**
     * Order matters: log, reset values (which also refreshes the bar and effect), disable the
     * reset control since values now equal the defaults, then close.
     */
    private void onResetConfirmClick(final View resetValueView, SecureDialog dialog, View view1) {
        EventReporter.onEvent("camera_fivesensesresetpopupon");
        resetFaceValues();
        resetValueView.setEnabled(false);
        dialog.cancel();
    }

    private void onResetCancelClick(SecureDialog dialog, View view) {
        EventReporter.onEvent("camera_fivesensesresetpopupup");
        dialog.cancel();
    }

    /**
     * Each part's default is turned into a string by concatenation before being stored; with no
     * current face entity nothing changes and the effect is not refreshed.
     */
    public void resetFaceValues() {
        FaceEntity faceEntity = PictureData.getInstance().currentFaceEntity.value;
        // 重置美型的值
        if (faceEntity != null) {
            faceEntity.setNarrowFaceValue("" + faceEntity.getPartDefaultValue("NarrowFace"));
            faceEntity.setShortFaceValue("" + faceEntity.getPartDefaultValue("ShortFace"));
            faceEntity.setEnlargeEyeValue("" + faceEntity.getPartDefaultValue("BigEyes"));
            faceEntity.setSmallFaceValue("" + faceEntity.getPartDefaultValue("SmallFace"));
            faceEntity.setChinValue("" + faceEntity.getPartDefaultValue("Chin"));
            faceEntity.setSlimNoseValue("" + faceEntity.getPartDefaultValue("ThinNose"));
            faceEntity.setMouthTypeValue("" + faceEntity.getPartDefaultValue("MouthShape"));
            faceEntity.setForeheadValue("" + faceEntity.getPartDefaultValue("Forehead"));
            faceEntity.setHumerusValue("" + faceEntity.getPartDefaultValue("Cheekbone"));

            // Uses the remembered faceType so the visible bar jumps to the new default.
            updateSeekBarProgress(faceType);

            // Push the values to the camera pipeline first, then restart the AR effect so it picks
            // them up.
            if (faceListener != null) {
                faceListener.applyFaceValues();
                faceListener.restartArEffect();
            }
        }
    }

    /**
     * Records facetype and clears standardValue even when the entity or bar is missing, so a later
     * reset redraws this type; progress is the value times 100, truncated, so 0.5f gives 50.
     */
    public void updateSeekBarProgress(int facetype) {
        FaceEntity faceEntity = PictureData.getInstance().currentFaceEntity.value;
        faceType = facetype;
        standardValue = 0;
        if (faceEntity != null && seekBar != null) {
            if (facetype == 4098) { //美型
                float smallFaceValue = faceEntity.getSmallFaceValue();
                seekBar.setProgress((int) (smallFaceValue * 100));
                standardValue = FaceEntity.getProgress(faceEntity.getPartDefaultValue(
                        "SmallFace"));
            } else if (facetype == 4099) {
                float chinValue = faceEntity.getChinValue();
                seekBar.setProgress((int) (chinValue * 100));
                standardValue = FaceEntity.getProgress(faceEntity.getPartDefaultValue("Chin"));
            } else if (facetype == 4111) {
                float narrowFaceValue = faceEntity.getNarrowFaceValue();
                seekBar.setProgress((int) (narrowFaceValue * 100));
                standardValue = FaceEntity.getProgress(
                        faceEntity.getPartDefaultValue("NarrowFace"));
            } else if (facetype == 4113) {
                float shortFaceValue = faceEntity.getShortFaceValue();
                seekBar.setProgress((int) (shortFaceValue * 100));
                standardValue = FaceEntity.getProgress(
                        faceEntity.getPartDefaultValue("ShortFace"));

            } else if (facetype == 4097) {
                float enlargeEyeValue = faceEntity.getEnlargeEyeValue();
                seekBar.setProgress((int) (enlargeEyeValue * 100));
                standardValue = FaceEntity.getProgress(faceEntity.getPartDefaultValue(
                        "BigEyes"));
            } else if (facetype == 4100) {
                float slimNoseValue = faceEntity.getSlimNoseValue();
                seekBar.setProgress((int) (slimNoseValue * 100));
                standardValue = FaceEntity.getProgress(faceEntity.getPartDefaultValue(
                        "ThinNose"));
            } else if (facetype == 4101) {
                float mouthTypeValue = faceEntity.getMouthTypeValue();
                seekBar.setProgress((int) (mouthTypeValue * 100));
                standardValue = FaceEntity.getProgress(faceEntity.getPartDefaultValue(
                        "MouthShape"));
            } else if (facetype == 4114) {
                float foreheadValue = faceEntity.getForeheadValue();
                seekBar.setProgress((int) (foreheadValue * 100));
                standardValue = FaceEntity.getProgress(faceEntity.getPartDefaultValue(
                        "Forehead"));
            } else if (facetype == 4112) {
                float humerusValue = faceEntity.getHumerusValue();
                seekBar.setProgress(((int) (humerusValue * 100)));
                standardValue = FaceEntity.getProgress(
                        faceEntity.getPartDefaultValue("Cheekbone"));
            }
            // Runs for every type; an unmatched type leaves progress unchanged and sets the
            // standard value to 0.
            seekBar.setStandardValue(standardValue);
            updateSeekBarStyle(facetype);
        }
    }

    /**
     * Inverse of updateSeekBarProgress: progress 50 is stored as "0.5"; unmatched types store
     * nothing.
     */
    public void saveFaceValue(int facetype, int value) {
        FaceEntity faceEntity = PictureData.getInstance().currentFaceEntity.value;
        if (facetype == 4098) { // 美型
            faceEntity.setSmallFaceValue(String.valueOf((value / 100f)));
        } else if (facetype == 4099) {
            faceEntity.setChinValue(String.valueOf(value / 100f));
        } else if (facetype == 4111) {
            faceEntity.setNarrowFaceValue(String.valueOf((value / 100f)));
        } else if (facetype == 4113) {
            faceEntity.setShortFaceValue(String.valueOf((value / 100f)));
        } else if (facetype == 4097) {
            faceEntity.setEnlargeEyeValue(String.valueOf(value / 100f));
        } else if (facetype == 4100) {
            faceEntity.setSlimNoseValue(String.valueOf((value / 100f)));
        } else if (facetype == 4101) {
            faceEntity.setMouthTypeValue(String.valueOf((value / 100F)));
        } else if (facetype == 4114) {
            faceEntity.setForeheadValue(String.valueOf((value / 100f)));
        } else if (facetype == 4112) {
            faceEntity.setHumerusValue(String.valueOf((value / 100f)));
        }
    }

    /**
     * Until this is called, updateSeekBarProgress only records the type and never touches a bar.
     */
    public void setSeekBar(NodeSeekBar bar) {
        this.seekBar = bar;
    }
}
