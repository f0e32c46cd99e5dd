/*
 * Hosts a magic-brush editor: the user paints strokes with a selected material over the current
 * photo in a GL pen view, undoes or redoes them, can paint with brush images made from typed text,
 * and commits the result back into the image-processing pipeline. The pen view reports touches and
 * finished strokes through callbacks. These are posted to the UI thread, where the undo/redo
 * stacks, tips and color picker are updated. Pen, size and color choices come from the selector
 * fragment and are pushed into the pen view. Confirming may first go through an account login,
 * whose result event resumes the save; the save renders the strokes, replaces the processed state
 * on a background thread and then finishes the activity.
 */
package com.renvozo.meitupic.modularembellish.pen;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.ViewModelProviders;

import com.renvozo.account.AccountEvent;
import com.renvozo.analyticswrapper.EventReporter;
import com.renvozo.common.BitmapCache;
import com.renvozo.common.ConfigFlags;
import com.renvozo.core.obvavik.IMtPenCallback;
import com.renvozo.core.obvavik.ObvaVikJNIConfig;
import com.renvozo.core.types.NativeBitmap;
import com.renvozo.gdpr.GdprUtils;
import com.renvozo.image_process.ImageProcessProcedure;
import com.renvozo.image_process.BitmapUtil;
import com.renvozo.image_process.types.ImageState;
import com.renvozo.library.uxkit.util.divideUX.CentralController;
import com.renvozo.meitupic.framework.activity.MTImageProcessActivity;
import com.renvozo.meitupic.meltenor.core.baseentities.TopicEntity;
import com.renvozo.meitupic.meltenor.core.entities.ObvaVik;
import com.renvozo.meitupic.meltenor.core.entities.TextEntity;
import com.renvozo.meitupic.meltenor.core.sticker.StickerTextUtils;
import com.renvozo.meitupic.meltenor.core.sticker.StickerXmlParser;
import com.renvozo.meitupic.meltenor.selector.BaseMaterialFragment;
import com.renvozo.meitupic.modularembellish.R;
import com.renvozo.meitupic.modularembellish.communitypop.CommunityRecommendTipManager;
import com.renvozo.meitupic.modularembellish.pen.util.ObvaVikUtils;
import com.renvozo.meitupic.modularembellish.pen.view.MTXXGLSurfaceView;
import com.renvozo.meitupic.modularembellish.text.FragmentStickerPieceEditor;
import com.renvozo.meitupic.monitor.ImageProcessMonitor;
import com.renvozo.mtcommunity.accounts.AbsMakeupLoginActivity;
import com.renvozo.mtcommunity.accounts.AccountLoginHelper;
import com.renvozo.mtxx.global.config.AppPaths;
import com.renvozo.util.ButtonLayoutHelper;
import com.renvozo.view.RoundMagnifierFrameView;

import app.colorpicker.SnapPenColorPicker;
import constants.FileConstants;
import app.async.BackgroundExecutor;
import app.font.FontListRepository;
import app.font.TypefaceLoader;
import ui.BitmapUtils;
import app.ui.handler.WeakActivityHandler;
import com.renvozo.debug.Logger;
import app.material.observer.PrefOption;
import app.prefs.PreferenceUtils;
import app.material.feedback.TipBar;
import app.stats.SetStatItem;
import app.launch.TipsLauncher;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Stack;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Serves at once as the callback target for the pen view, the pen selector and the text-piece
 * editor, so most public methods here are entry points called by those components.
 */
public class IMGObvaVikActivity extends MTImageProcessActivity
        implements View.OnClickListener, CentralController, FragmentObvaVikSelector.PenSelectorCallback, IMtPenCallback, FragmentStickerPieceEditor.EditorListener, FragmentStickerPieceEditor.StyleChangeListener {
    /**
     * Once disableTipsDuration sets this to true, shouldShowTips returns false and onFinish no
     * longer shows the centered text tip.
     */
    private static final PrefOption<Boolean> tipsDurationFlag = new PrefOption<>("key_magic_pen_tips_duration_app_lifecycle", false);
    /**
     * Compiled once in the static block. Java regex matches supplementary characters as whole code
     * points, so a match in either surrogate range is a two-char string, while the third range
     * matches single chars.
     */
    private static Pattern emojiPattern;

    static {
        emojiPattern = Pattern.compile("[\ud83c\udc00-\ud83c\udfff]|[\ud83d\udc00-\ud83d\udfff]|[\u2600-\u27ff]",
                Pattern.UNICODE_CASE | Pattern.CASE_INSENSITIVE);
    }

    /**
     * Distinct material ids drawn with during this session; saveAndFinish sends one event per id,
     * however many strokes used it.
     */
    private final HashSet<String> usedMaterialIds = new HashSet<>();
    /**
     * One material id per recorded stroke, in drawing order, moved in step with undo and redo;
     * only ids still here at save time go into the material statistics.
     */
    private final Stack<String> undoStack = new Stack<>();
    /**
     * Ids of undone strokes; recording a new stroke clears it, because the new stroke replaces the
     * redo history.
     */
    private final Stack<String> redoStack = new Stack<>();
    /**
     * Handler that reaches the activity through a weak reference; it carries the delayed finish
     * after saving, the material-missing prompts and the delayed undo-container visibility
     * changes.
     */
    private final Handler uiHandler = new ObvaVikHandler(this);
    private final String eraserToastUrl = "http://api.example/api/eraser-toast/index.html?lang=";
    /**
     * Static, so this activity and the sticker editor work on one entity: getEditingEntity and
     * getSticker both return it, and its first editable piece supplies the text for the brush
     * images.
     */
    public static TextEntity textEntity;
    /**
     * Currently applied material; null until the first selection, and most callbacks check it
     * before use.
     */
    private ObvaVik pen;
    private TipBar statePrompt;
    private TipBar centerPrompt;
    private ImageView coverView;
    private MTXXGLSurfaceView penView;
    RoundMagnifierFrameView magnifierView;
    private View undoButton;
    private View redoButton;
    private SnapPenColorPicker colorPicker;
    private View redoUndoContainer;
    private FragmentStickerPieceEditor stickerEditor;
    private FontListRepository viewModel;
    private View textTipsView;
    private View editCursorView;
    private ValueAnimator cursorAnimator;
    private TextView textEditView;
    private CommunityRecommendTipManager communityTipManager;
    private List<String> matchedEmojis;
    /**
     * Set by login events with status 5 or 7; it sends onConfirmClicked back to login and makes
     * onDestroy bump the stored login-cancel counter.
     */
    private boolean loggedInFlag;
    /**
     * Becomes true once the GL surface exists; until then the cancel button does nothing.
     */
    private boolean surfaceReady = false;
    /**
     * Ensures the cover image is set only once, either from BitmapCache in initViews or from the
     * processed image in setProcessedImage, whichever comes first.
     */
    private boolean coverSet = false;
    /**
     * Size-slider position in 0..1, kept across pen changes so applyBrushSize can scale each new
     * material's own size range; 0.5 starts a pen in the middle of its range.
     */
    private float penSizeRatio = 0.5f;
    /**
     * Whether the try event was already sent for the current pen; onPenSelected resets it so the
     * first finished stroke after each selection can report once.
     */
    private volatile boolean hasTried = false;
    /**
     * One bitmap per drawable character of the brush text, handed to the pen view as its stamp
     * images.
     */
    private List<Bitmap> textBitmaps = new ArrayList<>();
    /**
     * Localized placeholder text set in initTextEntity; used whenever the editable text is empty.
     */
    public static String defaultText;

    /**
     * Runs when the pen view reports a cancelled drawing: brings back the undo/redo row that
     * onTouchStarted hid, but pushes nothing onto the stacks.
     */
    private void restoreAfterCancel() {
        animateUndoRedoVisibility(true);
        if (penView != null) {
            penView.onInteractionEnd();
        }
    }

    /**
     * Runs after the pen view reports a finished stroke: shows the undo/redo row again, re-reads
     * whether undo and redo are possible, and logs the stroke's material id.
     */
    private void recordTrialMaterial() {
        // 展示撤销重做
        if (undoButton.getVisibility() == View.INVISIBLE) {
            redoButton.setVisibility(View.VISIBLE);
            undoButton.setVisibility(View.VISIBLE);
        }
        animateUndoRedoVisibility(true);
        refreshUndoRedoState();
        if (pen != null) {
            String obvaVikMid = pen.getMaterialId() + "";
            // Each stroke pushes its material id onto undoStack and clears redoStack; the id
            // enters usedMaterialIds the first time it is used in this session.
            if (!TextUtils.isEmpty(obvaVikMid)) {
                usedMaterialIds.add(obvaVikMid);
                undoStack.add(obvaVikMid);
                redoStack.clear();
            }
            if (!hasTried) {
                // The try event is skipped for this one id, but the flag is still set, so it is
                // not checked again until the next selection.
                if (pen.getMaterialId() != 10149019L) {
                    EventReporter.onEvent("mh_magicbrushtry", "素材ID", obvaVikMid);
                }
                hasTried = true;
            }
        }

        if (penView != null) {
            penView.onInteractionEnd();
        }
    }

    /**
     * Drives the edit-cursor blink: the animator runs from 1 to 0 and back, and each frame copies
     * its value to the cursor's alpha.
     */
    private void updateTipAlpha(ValueAnimator animator) {
        final float currentValue = (float) animator.getAnimatedValue();
        editCursorView.setAlpha(currentValue);
    }

    /**
     * Completion callback for penView.redo; the button refresh is posted to the UI thread because
     * it changes views.
     */
    private void refreshUndoRedoAsync() {
        securelyRunOnUiThread(this::refreshUndoRedoState);
    }

    /**
     * Runs when a stroke begins. It hides the undo/redo row and the text tips so they do not cover
     * the canvas, and closes the color picker for color-adjustable pens. restoreAfterCancel or
     * recordTrialMaterial bring the row back.
     */
    private void onTouchStarted() {
        animateUndoRedoVisibility(false);

        if (pen != null && pen.isColorAdjustable() && colorPicker != null) {
            colorPicker.dismiss();
        }

        setTextTipsVisibility(View.INVISIBLE);

        if (penView != null) {
            penView.onInteractionStart();
        }
    }

    /**
     * Completion callback for penView.undo, posted to the UI thread like the redo one.
     */
    private void refreshUndoRedoAfterUndo() {
        securelyRunOnUiThread(this::refreshUndoRedoState);
    }

    private void setUndoContainerVisible(boolean visible) {
        redoUndoContainer.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Static, so code outside this activity can switch the tip off too; it sets the stored flag
     * that shouldShowTips reads.
     */
    public static void disableTipsDuration() {
        tipsDurationFlag.set(true);
    }

    /**
     * Chooses between saving now and logging in first; a login ends in an AccountEvent whose
     * handler calls saveAndFinish. The branches run in order. A GDPR region or the config flag
     * saves at once. With no account, a cancel count below 1 and a stored create state above 1
     * start login. With no account, a cancel count of exactly -1 also starts login. A seen login
     * event starts login. Otherwise it saves. Example: no account, cancel count 0, create state 1,
     * no loggedInFlag gives a direct save.
     */
    private void onConfirmClicked() {
        int obvaVikLoginCancelTimes = PreferenceUtils.getInt(IMGObvaVikActivity.this,
                AbsMakeupLoginActivity.obvaVikLoginCancelTimesKey);
        if (GdprUtils.isInGdprRegion() || ConfigFlags.enabled) {
            saveAndFinish();
        } else if (!AccountLoginHelper.isAccountEnabled() && obvaVikLoginCancelTimes < 1
                && PreferenceUtils.getInt(IMGObvaVikActivity.this,
                AbsMakeupLoginActivity.obvaVikAppCreateStateKey) > 1) {
            AccountLoginHelper.loginFrom(IMGObvaVikActivity.this, 23, "default_tag");
        } else if ((!AccountLoginHelper.isAccountEnabled() && obvaVikLoginCancelTimes == -1)) {
            // 直接登陆
            AccountLoginHelper.loginFrom(IMGObvaVikActivity.this, 23, "default_tag");
        } else if (loggedInFlag) {
            AccountLoginHelper.loginFrom(IMGObvaVikActivity.this, 23, "default_tag");
        } else { // 直接保存
            saveAndFinish();
        }
    }

    /*show or hide 'redo' and 'undo'*/
    private void animateUndoRedoVisibility(boolean show) {
        // On show, VISIBLE is set when the fade-in starts, so the row is visible while its alpha
        // rises. On hide, INVISIBLE is set only when the 150 ms fade-out ends. INVISIBLE keeps the
        // row's layout space.
        if (show) {
            redoUndoContainer.animate().alpha(1f).setDuration(150).setInterpolator(new DecelerateInterpolator()).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    redoUndoContainer.setVisibility(View.VISIBLE);
                }
            });
        } else {
            redoUndoContainer.animate().alpha(0f).setDuration(150).setInterpolator(new DecelerateInterpolator()).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    redoUndoContainer.setVisibility(View.INVISIBLE);
                }
            });
        }
    }

    /**
     * Acts only on a real change. Hiding fades out a visible view and then stops the cursor blink;
     * showing fades in an invisible view and starts the blink. A request that matches the current
     * state, or GONE, does nothing.
     */
    private void setTextTipsVisibility(int visible) {
        if (textTipsView == null) {
            return;
        }
        if (visible == View.INVISIBLE && textTipsView.getVisibility() == View.VISIBLE) {
            textTipsView.animate().alpha(0f).setInterpolator(new DecelerateInterpolator()).setDuration(150).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    textTipsView.setVisibility(View.INVISIBLE);
                    cursorAnimator.cancel();
                }
            });
        } else if (visible == View.VISIBLE) {
            if (textTipsView.getVisibility() == View.INVISIBLE) {
                textTipsView.animate().alpha(1f).setInterpolator(new DecelerateInterpolator()).setDuration(150).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        textTipsView.setVisibility(View.VISIBLE);
                        cursorAnimator.start();
                    }
                });
            }
        }
    }

    /**
     * Size matcher given to the pen view: 5 + 35 × factor, so 0 gives 5, 0.5 gives 22.5 and 1
     * gives 40.
     */
    private static float mapPenSize(float shapeFactor) {
        return 5 + 35 * shapeFactor;
    }

    /**
     * Returns the text with each emoji match replaced by one '*', and stores the matches in order
     * in matchedEmojis so updateTextBitmaps can put them back. Example: "a", an emoji, "b" gives
     * matchedEmojis holding that emoji and returns "a*b", one char shorter than the input when the
     * emoji is a surrogate pair. Null is treated as empty; text with no match comes back
     * unchanged.
     */
    private String filterEmojis(String text) {
        matchedEmojis = new ArrayList<>();
        if (text == null) {
            text = "";
        }

        Matcher matcher = emojiPattern.matcher(text);
        // 逐个find
        while (matcher.find()) {
            matchedEmojis.add(matcher.group());
        }
        // The find loop used up the matcher, so it is reset before the second check and the
        // replacement.
        matcher.reset(text);
        if (matcher.find()) {
            return matcher.replaceAll("*");
        }
        return text;
    }

    /**
     * Sends usage analytics, then either finishes at once when no stroke is left or asks the pen
     * view to render its strokes into a native bitmap, which continues in saveResultBitmap. The
     * analytics run on every confirm, even when nothing is saved.
     */
    private void saveAndFinish() {
        ImageProcessMonitor.Companion.getInstance().recordProcessedSize("涂鸦笔", processProcedure);
        // 上传魔法笔使用的素材统计
        reportUsedMaterials();
        // SubModular Analytics
        for (String mid : usedMaterialIds) {
            HashMap<String, String> map = new HashMap<String, String>();
            // The id 10149019 is sent under a fixed label instead of its own number.
            map.put("魔幻笔", mid.equals(String.valueOf(10149019L)) ? "橡皮擦" : mid);
            EventReporter.onEvent("mh_magicbrushused", map);
        }
        EventReporter.onEvent("mh_magicbrushyes");                //魔幻笔图片确定

        // strokeCount moves up and down with redo and undo; at zero or below there is nothing to
        // commit and the activity just closes.
        if (penView.strokeCount <= 0) {
            finish();
        } else {
            penView.save2NativeBitmap(IMGObvaVikActivity.this::saveResultBitmap);
        }
    }

    /**
     * Adds the selector only if no fragment with its tag exists, so an instance restored after
     * recreation is reused; a new selector's panel animator reports to statePrompt.
     */
    private void showPenSelector() {
        FragmentObvaVikSelector penSelector = (FragmentObvaVikSelector) getSupportFragmentManager().findFragmentByTag("FragmentObvaVikSelector");
        if (penSelector == null) {
            penSelector = (FragmentObvaVikSelector) FragmentObvaVikSelector.createWithArguments();
            penSelector.panelAnimator.callback = statePrompt;
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fl_fragment_obvavik_list,
                            penSelector,
                            "FragmentObvaVikSelector")
                    .commitAllowingStateLoss();
        }
    }

    /**
     * Called in onCreate before the content view is set; the template directory is passed with a
     * trailing slash.
     */
    private void initNdk() {
        ObvaVikJNIConfig.instance().ndkInit(this, AppPaths.getTemplateDirectory() + "/");
    }

    /**
     * While the picker is open the undo/redo container is hidden; it comes back 100 ms after the
     * picker closes. Each picked color goes straight to the pen.
     */
    private void initColorPicker() {
        colorPicker = new SnapPenColorPicker(getSecureContextForUI());
        colorPicker.setListener6(new SnapPenColorPicker.ColorPickerListener() {
            @Override
            public void onShow() {
                setTipVisibleDelayed(false);
            }

            @Override
            public void onColorChanged(int color) {
                setBrushColor(color);
            }

            @Override
            public void onDismiss() {
                setTipVisibleDelayed(true);
            }
        });
    }

    /**
     * Builds the first brush images from defaultText, one bitmap per char, drawn white at 77 px in
     * the system font. defaultText must already be set by initTextEntity, which is why onCreate
     * calls initViews first. Chars with zero width get no image, so there can be fewer bitmaps
     * than chars.
     */
    private void buildTextBitmaps() {
        textBitmaps.clear();
        String text = defaultText;
        Paint paint = new Paint();

        paint.setTextAlign(Paint.Align.CENTER);
        paint.setAntiAlias(true);
        paint.setDither(false);
        paint.setTypeface(
                TypefaceLoader.getTypeface("SystemFont", true)
        );

        paint.setTextSize(77);
        paint.setColor(Color.WHITE);
        paint.setShadowLayer(0, 0, 0, 0xff00ff);
        Paint.FontMetrics fm = paint.getFontMetrics();
        int dis = (int) ((fm.top + fm.bottom) / 2);
        char[] chars = text.toCharArray();

        for (int l = 0; l < chars.length; l++) {
            float textWidth = paint.measureText(String.valueOf(chars[l]));

            // createBitmap rejects a width of zero, so such chars are skipped.
            if (textWidth != 0 && -fm.top != 0) {
                Bitmap bitmap = Bitmap.createBitmap(
                        (int) textWidth,
                        (int) (-fm.top + fm.bottom),
                        Bitmap.Config.ARGB_8888
                );
                Canvas canvas = new Canvas(bitmap);
                // Align is CENTER, so x is half the width. Example: top -80, bottom 20 gives dis
                // -30, a bitmap 100 high and a baseline at 80 / 2 + 30 = 70.
                canvas.drawText(String.valueOf(chars[l]),
                        textWidth / 2,
                        (int) -fm.top / 2f - dis,
                        paint);

                textBitmaps.add(bitmap);
            }
        }

    }

    /**
     * Starts the font list load and loads a built-in text sticker from a fixed material directory,
     * then sets its first editable piece to the placeholder text in white and applies that text to
     * the entity.
     */
    private void initTextEntity() {
        defaultText = getString(R.string.meitu_velnedor__magic_click_input_text);
        viewModel = ViewModelProviders.of(this).get(FontListRepository.class);
        viewModel.loadFonts();
        textEntity = new TextEntity();
        textEntity.setContentDir("MaterialCenter/1013/10139000/");
        textEntity.setOnline(false);
        StickerXmlParser.getInstance().loadSticker(textEntity);
        textEntity.resetUserOptTempParams();
        // Assumes the loaded sticker has at least one editable piece; every later use also reads
        // index 0.
        textEntity.userOptEditableTextPieces.get(0).defaultText = defaultText;
        textEntity.userOptEditableTextPieces.get(0).textColor = Color.WHITE; // 设为白色
        StickerTextUtils.getInstance().applyTextEntity(textEntity, defaultText, false, true);
    }

    @SuppressLint("ClickableViewAccessibility")
    private void initViews() {
        statePrompt = new TipBar<>(this, R.id.state_prompt);
        centerPrompt = new TipBar<>(this, R.id.center_prompt);
        centerPrompt.setAnimations(R.anim.uxkit_divideux__anim_enter, R.anim.uxkit_divideux__anim_exit);

        coverView = findViewById(R.id.img_cover_view);
        coverView.setOnTouchListener((view, motionEvent) -> IMGObvaVikActivity.this.onCoverTouch(view, motionEvent));
        if (!coverSet && BitmapCache.getImage() != null) {
            coverView.setImageBitmap(BitmapCache.getImage());
            coverSet = true;
        }
        findViewById(R.id.btn_cancel).setOnClickListener(this);

        findViewById(R.id.btn_ok).setOnClickListener(this);

        redoUndoContainer = findViewById(R.id.ll_redo_undo_container);
        undoButton = findViewById(R.id.btn_undo);
        undoButton.setEnabled(false);
        undoButton.setOnClickListener(this);

        redoButton = findViewById(R.id.btn_redo);
        redoButton.setEnabled(false);
        redoButton.setOnClickListener(this);

        textTipsView = findViewById(R.id.ll_text_tips);
        textTipsView.setOnClickListener(this);

        editCursorView = findViewById(R.id.edit_cursor_iv);

        textEditView = (TextView) findViewById(R.id.text_edit);

        penView = findViewById(R.id.img_photo);
        // Passes mapPenSize to the pen view as its size matcher.
        penView.setPenSizeMatcher(IMGObvaVikActivity::mapPenSize);
        penView.setCursorEnabled(true);
        penView.setBackgroundColor(46, 47, 48, 255);
        penView.setCallback(this);

        magnifierView = findViewById(R.id.magnifier_frame_view);
        magnifierView.setRoundValue(5);
        penView.setMagnifierView(magnifierView);


        findViewById(R.id.img_meitu_magic_brush__bottom_help).setOnClickListener(this);

        initColorPicker();
        initTextEntity();
    }

    private void setProgressVisible(boolean visible) {
        showProgress(visible);
    }

    private void onProgressUpdate(long progress) {
        showProgressWithDelay(progress);
    }

    /**
     * Hides the progress, then finishes through the handler 10 ms later instead of calling finish
     * directly.
     */
    private void onProcessDone() {
        showProgress(false);
        uiHandler.sendEmptyMessageDelayed(ObvaVikHandler.MSG_FINISH, 10);
    }

    /**
     * Runs on a background thread. Moves the pipeline to its processed state, replaces the image
     * with the rendered bitmap, attaches the current pen's topic as extra data and commits. Any
     * exception is logged and leaves saved false; the finally block then only hides the progress
     * and the activity stays open. On success the progress hides and the activity finishes.
     */
    private void processBitmapResult(NativeBitmap tmpBitmap) {
        boolean saved = false;
        try{
            ImageProcessProcedure procedure = processProcedure;
            if (procedure != null) {
                procedure.mProcessPipeline.pipeline_to_state__fast(ImageState.PROCESSED).pipeline_replace(tmpBitmap,null);
                if (pen != null) {
                    Bundle bundle = new Bundle(1);
                    TopicEntity topic = new TopicEntity().processTopicScheme(pen.getTopicScheme());
                    bundle.putParcelable("image_process_extra__material", topic);
                    processProcedure.appendExtraData(bundle);
                }
                commitResult(null);
            }
            saved = true;
        }catch (Exception e){
            Logger.error(e);
        }finally {
            ImageProcessMonitor.Companion.getInstance().recordAction("涂鸦笔", null, null, processProcedure);
            if (saved) {
                securelyRunOnUiThread(this::onProcessDone);
            } else {
                securelyRunOnUiThread(() -> setProgressVisible(false));
            }
        }

    }

    /**
     * Completion callback of save2NativeBitmap: shows the progress on the UI thread and moves the
     * pipeline work to BackgroundExecutor.
     */
    private void saveResultBitmap(NativeBitmap bitmap) {
        securelyRunOnUiThread(this::showLoading);
        BackgroundExecutor.execute(() -> processBitmapResult(bitmap));
    }


    private void showLoading() {
        setProgressVisible(true);
    }

    /**
     * Consumes touches while the pen view's background is not ready; after that, the first touch
     * hides the cover and returns false so the cover does not consume it.
     */
    private boolean onCoverTouch(View v, MotionEvent motionEvent) {
        if (penView == null || !penView.isBackgroundReady()) {
            return true;
        }
        v.setVisibility(View.INVISIBLE);
        return false;
    }

    /**
     * Scales penSizeRatio into the current pen's own range: min + ratio × (max − min). Example:
     * min 10, max 50, ratio 0.5 gives 30. The raw ratio goes to setPenSize as well.
     */
    private void applyBrushSize() {
        if (penView != null) {
            float mtPenSize = pen.getMinBrushSize() + penSizeRatio * (pen.getMaxBrushSize() - pen.getMinBrushSize());
            penView.setMtPenSize(mtPenSize);// mtpen的size
            penView.setPenSize(penSizeRatio);
        }
    }

    /**
     * Rebuilds the text brush images from the current text, then shows the centered tip once and
     * sets the flag so it does not return.
     */
    @Override
    public void onFinish(boolean hasCloth) {
        updateTextBitmaps();
        if (shouldShowTips()) {
            centerPrompt.showResource(R.string.meitu_velnedor__magic_text_tips, 3000L);
            disableTipsDuration();
        }
    }

    /**
     * Uses the processed image as the cover if the cache did not already provide one, gives the
     * procedure to the pen view as its background and re-applies the current pen, which may still
     * be null.
     */
    @Override
    protected void setProcessedImage(Bitmap tmpBitmap) {
        super.setProcessedImage(tmpBitmap);

        if (!coverSet && processProcedure != null && BitmapUtil.isBitmapValid(processProcedure.getProcessedImage())) {
            coverView.setImageBitmap(processProcedure.getProcessedImage().getImage());
            coverSet = true;
        }

        penView.setBackgroundImage(processProcedure);
        applyPen(pen);
    }

    /**
     * Stores the pen and pushes it into the view; for a color-adjustable pen it restores the color
     * saved for that material id and binds the picker to the id.
     */
    private void applyPen(ObvaVik pen) {
        this.pen = pen;
        ObvaVikUtils.applyPen(pen, penView);
        if (pen != null && pen.isColorAdjustable()) {
            int color = SnapPenColorPicker.getSavedColor(pen.getMaterialId());
            setBrushColor(color);
            if (colorPicker != null) {
                colorPicker.bindBook(pen.getMaterialId());
            }
        }
    }

    /**
     * Splits the packed ARGB int into channels. Example: 0xFF336699 gives red 51, green 102, blue
     * 153 and alpha 255.
     */
    private void setBrushColor(int color) {
        penView.setMtPenColor(
                Color.red(color),
                Color.green(color),
                Color.blue(color),
                Color.alpha(color)
        );
    }

    public static boolean shouldShowTips() {
        return !tipsDurationFlag.getBoolean();
    }

    /**
     * Opens the text editor fragment, or shows the one already kept under the empty tag.
     * shouldResize true keeps the soft keyboard hidden; false asks for it. Negative indexes become
     * 0. A new editor always starts at piece 0, and the index is applied only to an existing
     * editor. A 10 ms vibration marks the action.
     */
    private void showTextEditor(int selectIndex, boolean shouldResize) {
        if (shouldResize) {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        } else {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        }
        Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        vibrator.vibrate(10);
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        stickerEditor = (FragmentStickerPieceEditor) fragmentManager.findFragmentByTag("");
        if (selectIndex < 0) {
            selectIndex = 0;
        }
        if (stickerEditor == null) {
            stickerEditor = FragmentStickerPieceEditor.newInstance(0, true, "obvaVik");
            fragmentTransaction.replace(R.id.frame_text_preview, stickerEditor, "");
        } else {
            stickerEditor.setCurrentPieceIndex(selectIndex);
            fragmentTransaction.show(stickerEditor);
        }

        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        fragmentTransaction.commitAllowingStateLoss();
    }

    @Override
    public TextEntity getEditingEntity() {
        return textEntity;
    }

    @Override
    public void setUiDelay(long delay) {
        runOnUiThread(() -> IMGObvaVikActivity.this.onProgressUpdate(delay));
    }

    @Override
    public void setUiEnabled(boolean enabled) {
        runOnUiThread(() -> IMGObvaVikActivity.this.setProgressVisible(enabled));
    }

    @Override
    public void onTypefaceChanged(Typeface typeface) {
        textEditView.setTypeface(typeface);
    }

    @Override
    public TextEntity getSticker() {
        return textEntity;
    }

    @Override
    public void onAlphaChanged(int textAlpha) {
        // The editor reports alpha as 0 to 100; for example, 40 becomes a view alpha of 0.4.
        textEditView.setAlpha((textAlpha / 100f));
    }

    @Override
    public Handler getUiHandler() {
        return uiHandler;
    }

    /**
     * setColor also overwrites the paint's alpha with the color's alpha, so the old alpha is read
     * first and put back; the paint keeps only the RGB part of the new color, while the preview
     * view gets the full color.
     */
    @Override
    public void onColorChanged(int position, int color) {
        TextEntity.AreaTextEntity textPiece = textEntity.userOptEditableTextPieces.get(0);
        int alpha = textPiece.mTextPaint.getAlpha();
        // 设置文字的颜色和alpha
        textPiece.mTextPaint.setColor(color);
        textPiece.mTextPaint.setAlpha(alpha);
        textEditView.setTextColor(color);
    }

    // 按当前文字逐字生成笔刷图片
    public void updateTextBitmaps() {
        if (textEntity != null) {
            TextEntity.AreaTextEntity textPiece = textEntity.userOptEditableTextPieces.get(0);
            textPiece.mTextPaint.setTextAlign(Paint.Align.CENTER);
            Paint.FontMetrics fm = textPiece.mTextPaint.getFontMetrics();
            textPiece.mTextBaseLine = (-fm.top);
            int dis = (int) ((fm.top + fm.bottom) / 2);
            String text = textPiece.text;
            if (TextUtils.isEmpty(text)) {
                text = defaultText;
                textPiece.text = text;
            }
            textEditView.setText(text);
            char[] chars = filterEmojis(text).toCharArray();
            textBitmaps.clear();
            int textIndex = 0;

            for (int l = 0; l < chars.length; l++) {
                String charStr;
                if (matchedEmojis.size() > 0 && String.valueOf(chars[l]).equals("*")
                        && text.startsWith(matchedEmojis.get(0), textIndex)) {
                    charStr = matchedEmojis.get(0);
                    matchedEmojis.remove(0);
                } else {
                    charStr = String.valueOf(chars[l]);
                }
                // textIndex walks the original text: 1 per plain char, 2 for an emoji held as a
                // surrogate pair. Example: "a", an emoji, "*" filters to a, *, *. The first * at
                // index 1 matches the emoji and moves textIndex to 3; the second finds no emoji
                // left and is drawn as a star.
                textIndex += charStr.length();
                float textWidth = textPiece.mTextPaint.measureText(charStr);

                // createBitmap rejects a width of zero, so chars measured at zero width are
                // skipped.
                if (textWidth != 0 && textPiece.mTextBaseLine != 0) {
                    Bitmap bitmap = Bitmap.createBitmap((int) textWidth, (int) (-fm.top + fm.bottom), Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(bitmap);
                    canvas.drawText(charStr, textWidth / 2, (int) textPiece.mTextBaseLine / 2f - dis, textPiece.mTextPaint);

                    textBitmaps.add(bitmap);
                }
            }

        }
        // Also runs when textEntity is null, and then re-sends whatever images the list already
        // holds.
        int size = textBitmaps.size();
        ObvaVikUtils.applyCustomImages(textBitmaps.toArray(new Bitmap[size]), penView);
    }

    /**
     * Pairs with createTipIfNeeded in onCreate, which gets this bundle back after recreation.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (communityTipManager != null) {
            communityTipManager.saveState(outState);
        }
    }

    /**
     * While the text editor is showing, Back hides it and rebuilds the brush images from the
     * edited text instead of leaving.
     */
    @Override
    public void onBackPressed() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        stickerEditor = (FragmentStickerPieceEditor) fragmentManager.findFragmentByTag("");
        if (stickerEditor != null && !stickerEditor.isHidden()) {
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.hide(stickerEditor);
            fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE);
            fragmentTransaction.commitAllowingStateLoss();
            updateTextBitmaps();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * The order matters: initViews sets defaultText for buildTextBitmaps and finds penView, which
     * is used at the end. The cursor animator fades from 1 to 0 over 1.5 s and reverses forever,
     * so one blink cycle takes 3 s. setTextTipsVisibility, onPause and onResume start and stop it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EventBus.getDefault().register(this);
        initNdk();
        setContentView(R.layout.meitu_magic_brush__activity_obvavik);
        ButtonLayoutHelper.applyDeviceLayout(getWindow().getDecorView());

        initViews();
        showPenSelector();
        buildTextBitmaps();
        invalidateOptionsMenu();
        cursorAnimator = ValueAnimator.ofFloat(1f, 0f);
        cursorAnimator.setInterpolator(new LinearInterpolator());
        cursorAnimator.setDuration(1500);
        cursorAnimator.setRepeatMode(ValueAnimator.REVERSE);
        cursorAnimator.setRepeatCount(ValueAnimator.INFINITE);
        cursorAnimator.addUpdateListener(this::updateTipAlpha);
        communityTipManager = CommunityRecommendTipManager.createTipIfNeeded(this, R.drawable.meitu_beautify_recommend_tip_icon, "magic_pen", savedInstanceState);
        penView.setPenPositionChangedListener(communityTipManager);
    }

    /**
     * Unregisters from EventBus and drops the cached image only when the activity is finishing,
     * not on recreation. If a login event was seen, it adds one to the stored cancel counter and
     * sets the create state to -1, which fails the first login branch in onConfirmClicked while
     * that value stays.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        if (isFinishing()) {
            BitmapCache.setImage(null);
        }

        if (statePrompt != null) {
            statePrompt.destroy();
        }

        if (loggedInFlag) {
            int obvaVikLoginCancelTimes = PreferenceUtils.getInt(IMGObvaVikActivity.this,
                    AbsMakeupLoginActivity.obvaVikLoginCancelTimesKey);
            // 记录用户进入页面之后登陆取消了登陆次数
            PreferenceUtils.putInt(IMGObvaVikActivity.this,
                    AbsMakeupLoginActivity.obvaVikLoginCancelTimesKey,
                    obvaVikLoginCancelTimes + 1);

            PreferenceUtils.putInt(IMGObvaVikActivity.this,
                    AbsMakeupLoginActivity.obvaVikAppCreateStateKey,
                    -1);
        }
    }

    /**
     * Statuses 0, 4 and 7 continue the pending save, and 7 also sets loggedInFlag; status 5 only
     * sets loggedInFlag. Null events and other statuses are ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(AccountEvent event) {
        if (event == null) {
            return;
        }

        switch (event.getStatus()) {
            case 0:
            case 7:
            case 4:
                if (event.getStatus() == 7) {
                    loggedInFlag = true;
                }
                saveAndFinish();
                break;
            default:
                if (event.getStatus() == 5) {
                    loggedInFlag = true;
                }
                break;
        }
    }

    /**
     * Sends the cancel event for Back only when the fragment back stack is empty, then hands the
     * key to the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK
                && getSupportFragmentManager().getBackStackEntryCount() == 0) {
            EventReporter.onEvent("mh_magicbrushno");//魔幻笔图片取消
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Frees GL resources when the activity is finishing and only pauses rendering otherwise; the
     * blink stops in both cases and onResume restarts it.
     */
    @Override
    protected void onPause() {
        Logger.debug("IMGObvaVikActivity", "onPause");
        super.onPause();
        if (isFinishing()) {
            if (penView != null) {
                penView.releaseGL();
            }
        } else if (penView != null) {
            penView.pauseRendering();
        }
        if (cursorAnimator != null && cursorAnimator.isRunning()) {
            cursorAnimator.cancel();
        }
    }

    /**
     * Requests finish when the cached photo is no longer valid; the rest of the method still runs.
     * The blink restarts only if the text tips are showing.
     */
    @Override
    protected void onResume() {
        Logger.debug("IMGObvaVikActivity", "onResume");
        super.onResume();

        if (!BitmapUtils.isValid(BitmapCache.getImage())) {
            finish();
        }

        penView.setVisibility(View.VISIBLE);

        // 界面回到前景之后重新播放动画
        if (cursorAnimator != null && textTipsView.getVisibility() == View.VISIBLE) {
            cursorAnimator.start();
        }
    }

    /**
     * 上报当前使用过的素材。
     */
    private void reportUsedMaterials() {
        // Sends nothing unless some material was used. Ids still on undoStack go into the item's
        // set, so undone strokes do not count and duplicates collapse; the id 10149019 is then
        // removed.
        if (!usedMaterialIds.isEmpty()) {
            SetStatItem item = new SetStatItem("02010");
            HashSet<String> removeIds = item.getItems();
            removeIds.addAll(undoStack);
            removeIds.remove(String.valueOf(10149019L));
            item.report();
        }
    }

    /**
     * MSG_FINISH finishes the activity. The material-fragment message shows a prompt chosen by
     * arg1: above zero gives the online-missed text, otherwise the inline-missed text.
     */
    private static final class ObvaVikHandler extends WeakActivityHandler<IMGObvaVikActivity> {

        private static final int MSG_FINISH = 0x01;

        ObvaVikHandler(IMGObvaVikActivity ac) {
            super(ac);
        }

        @Override
        protected void handleActivityMessage(IMGObvaVikActivity activity, Message msg) {
            int what = msg.what;
            if (what == MSG_FINISH) {
                activity.finish();
            } else if (what == BaseMaterialFragment.UI_MESSAGE_WHAT && activity.statePrompt != null) {
                activity.statePrompt.show(msg.arg1 > 0
                        ? R.string.material_online_missed
                        : R.string.material_inline_missed);
            }
        }
    }

    @Override
    public void onSurfaceCreated() {
        // Enables the cancel button; see onClick.
        surfaceReady = true;
    }

    @Override
    public void onSurfaceChanged() {

    }

    @Override
    public void onTouchBegan() {
        Logger.debug("IMGObvaVikActivity", "onTouchBegan");
        // Stroke start reported by the pen view; the work is posted with securelyRunOnUiThread
        // because it changes views.
        securelyRunOnUiThread(this::onTouchStarted);
    }

    @Override
    public void onTouchEnd() {

    }

    @Override
    public void onCancelDrawing() {
        Logger.debug("IMGObvaVikActivity", "onCancelDrawing");
        // A cancelled stroke only restores the undo/redo row.
        securelyRunOnUiThread(this::restoreAfterCancel);
    }

    @Override
    public void onCancelScrawlOperate() {
        Logger.debug("IMGObvaVikActivity", "onCancelScrawlOperate");
        // This callback is where a finished stroke gets recorded through recordTrialMaterial.
        securelyRunOnUiThread(this::recordTrialMaterial);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_cancel) {
            // Cancel is ignored until the GL surface has been created.
            if (surfaceReady) {
                EventReporter.onEvent("mh_magicbrushno");//魔幻笔图片取消
                finish();
            }
        } else if (id == R.id.btn_ok) {
            // The button is disabled while onConfirmClicked runs and is enabled again right after,
            // because that call returns before any save or login completes.
            if (v.isEnabled()) {
                v.setEnabled(false);
                onConfirmClicked();
                v.setEnabled(true);
            }
        } else if (id == R.id.btn_undo) {
            undo();
        } else if (id == R.id.btn_redo) {
            redo();
        } else if (id == R.id.ll_text_tips) {
            showTextEditor(0, false);
        } else if (id == R.id.img_meitu_magic_brush__bottom_help) {
            TipsLauncher.showTips(this, 1708);
        }
    }

    @Override
    public void setBrushSizeAdjustable(boolean adjustable) {
        if (penView != null) {
            penView.setShowMagnifilier(adjustable);
        }
    }

    @Override
    public void onBrushSizeTrackingStarted(SeekBar seekBar) {
        if (penView != null && pen != null) {
            // Slider values become a ratio: progress / max. Example: 30 of 100 gives 0.3; for a
            // pen ranging 10 to 50 that is 10 + 40 × 0.3 = 22. The ratio is kept in penSizeRatio
            // for later pens.
            float seekProgress = seekBar.getProgress() * 1.0f / seekBar.getMax();
            float mtPenSize = pen.getMinBrushSize() + (pen.getMaxBrushSize() - pen.getMinBrushSize()) * seekProgress;
            penView.setMtPenSize(mtPenSize);// mtpen的size
            penView.setPenSize(seekProgress);
            penView.onInteractionStart();

            penSizeRatio = seekProgress;
        }
        // Hides the cover so the size preview shows on the canvas.
        if (coverView != null) {
            if (coverView.getVisibility() == View.VISIBLE) {
                coverView.setVisibility(View.INVISIBLE);
            }
        }
    }

    @Override
    public void onBrushSizeTrackingStopped() {
        if (penView != null) {
            penView.onInteractionEnd();
        }
    }

    @Override
    public void onBrushSizeChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (penView != null && pen != null) {
            float seekProgress = progress * 1.0f / seekBar.getMax();
            float mtPenSize = pen.getMinBrushSize() + (pen.getMaxBrushSize() - pen.getMinBrushSize()) * seekProgress;
            penView.setMtPenSize(mtPenSize);// mtpen的size
            penView.setPenSize(seekProgress);
            penView.onInteractionStart();

            penSizeRatio = seekProgress;

        }
    }

    @Override
    public void onPenSelected(ObvaVik obvaVik, boolean hasCloth) {
        if (10149000L == obvaVik.getMaterialId()) {
            if (textTipsView.getVisibility() == View.VISIBLE) {
                setTextTipsVisibility(View.INVISIBLE);
                animateUndoRedoVisibility(true);
            } else {
                setTextTipsVisibility(View.VISIBLE);
                animateUndoRedoVisibility(false);
            }
            if (!hasCloth) {
                setTextTipsVisibility(View.VISIBLE);
            }
            int size = textBitmaps.size();

            applyPen(obvaVik);
            ObvaVikUtils.applyCustomImages(textBitmaps.toArray(new Bitmap[size]), penView);
        } else {
            if (!obvaVik.equals(pen)) {
                animateUndoRedoVisibility(true);
                setTextTipsVisibility(View.INVISIBLE);
                applyPen(obvaVik);
            }
        }
        hasTried = false;
        securelyRunOnUiThread(this::applyBrushSize);
    }

    @Override
    public void onColorAdjustableMaterialSelected(long colorAdjustableMaterialId) {
        if (colorPicker == null) {
            return;
        }
        if (colorPicker.isVisible()) {
            colorPicker.dismiss();
        } else {
            onMaterialApplied(colorAdjustableMaterialId);
        }
    }

    @Override
    public void onFixedColorPenSelected() {
        if (colorPicker != null) {
            colorPicker.dismiss();
        }
    }

    @Override
    public void onMaterialApplied(long colorAdjustableMaterialId) {
        if (colorPicker == null) {
            return;
        }

        colorPicker.setBookId(colorAdjustableMaterialId);
        colorPicker.show();
    }

    public void setTipVisibleDelayed(boolean visible) {
        // Showing waits 100 ms; hiding is posted with no delay.
        int delay = visible ? 100 : 0;
        uiHandler.postDelayed(() -> setUndoContainerVisible(visible), delay);
    }

    public void refreshUndoRedoState() {
        // The enabled state comes from the pen view's own history, not from the id stacks.
        undoButton.setEnabled(penView.isCanUndo());
        redoButton.setEnabled(penView.isCanRedo());
    }

    private void redo() {
        // The pen view redoes and calls back to refresh the buttons; strokeCount and the id stacks
        // change at once. An id moves back only when the redo stack holds one.
        penView.redo(IMGObvaVikActivity.this::refreshUndoRedoAsync);
        penView.strokeCount++;

        if (!redoStack.isEmpty()) {
            String redoMid = redoStack.pop();
            undoStack.add(redoMid);
        }
    }


    private void undo() {
        // Mirror of redo: strokeCount drops by one and the last id moves to the redo stack, so
        // reportUsedMaterials leaves it out.
        penView.undo(IMGObvaVikActivity.this::refreshUndoRedoAfterUndo);
        penView.strokeCount--;

        if (!undoStack.isEmpty()) {
            String undoMid = undoStack.pop();
            redoStack.add(undoMid);
        }

    }

    @Override
    public ImageProcessProcedure createProcedure() {
        return new ImageProcessProcedure("美化-魔幻笔", FileConstants.PROCESS_TYPE, 128, 0, false);
    }

    @Override
    public void runOnUi(Runnable runnable) {

    }

    @Override
    public boolean isAutoCloseActivity() {
        return true;
    }

    @Override
    public void onEditorHidden() {

    }

}
