/*
 * Lets the user pick a solid colour, a gradient or a custom wheel colour and shows the choice in a
 * preview. On confirm it renders the preview to a PNG and returns that file's path as the activity
 * result. The shared colorItems list drives both the horizontal list and the selection logic.
 * Index 0 is the item driven by the colour wheel and brightness slider, and it is followed by
 * optional recent custom colours, the palette colours and the gradient pairs, with no-argument
 * items placed between the groups. The last choice and up to four recent custom colours are kept
 * in the default SharedPreferences and restored when the list is built.
 */
package com.renvozo.album2.purecolor;

import android.animation.TimeInterpolator;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import app.album.adapter2.PureColorAdapter;
import touch.color.ColorChangeListener;
import com.renvozo.album2.colorpicker.BrightnessSliderView;
import com.renvozo.album2.colorpicker.ColorWheelView;
import com.renvozo.album2.util.SpUtils;
import com.renvozo.analyticswrapper.EventReporter;
import com.renvozo.framework.R;
import com.renvozo.library.application.BaseApplication;
import com.renvozo.library.uxkit.context.PermissionCompatActivity;
import com.renvozo.library.uxkit.util.recyclerViewUtil.MTLinearLayoutManager;
import com.renvozo.library.uxkit.widget.MtprogressDialog;
import com.renvozo.mtxx.global.config.AppConfig;
import com.renvozo.mtxx.global.config.ImageSizes;
import com.renvozo.mtxx.setting.PicQualityEnum;
import app.media.DirUtils;
import notch.NotchUtil;
import report2.EditDetailReporter;
import app.stats.StatItem;
import ui.BitmapUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * 纯色相册
 */
public class PureColorActivity extends PermissionCompatActivity implements View.OnClickListener, ColorChangeListener {
	/**
	 * Built once at class load from the external storage root and the package name, so the
	 * application object must already exist when this class is first used.
	 */
	public final static String pureColorDir =
			Environment.getExternalStorageDirectory() + "/Android/data/" + BaseApplication.getApplication().getApplicationInfo().packageName + "/files/pureColor/";
	private final static String saveDir = pureColorDir + "save/";

	private ColorWheelView colorWheel;
	private View pickPanel;
	private BrightnessSliderView brightnessSlider;
	private RecyclerView colorRecycler;
	private View triangleView;
	private PureColorPreview preview;
	private List<PureColorItem> colorItems;
	private PureColorAdapter colorAdapter;
	private SharedPreferences prefs;
	private float panelHeight;
	private TimeInterpolator interpolator;
	private HashMap<String, String> extras = new HashMap<>(2);
	private boolean panelShown = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTheme(R.style.themeWithDefaultActivityAnim);
		setContentView(R.layout.activity_pure_color);
		TextView tvTitle = findViewById(R.id.tv_toolbar_title);
		tvTitle.setText(R.string.meitu_velnedor__pure_color);
		final View titlebar = findViewById(R.id.title_bar);
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
			NotchUtil.applyNotchMargin(titlebar);
		}
		findViewById(R.id.btn_back).setOnClickListener(this);
		findViewById(R.id.btn_next).setOnClickListener(this);

		colorWheel = findViewById(R.id.color_picker_view);
		pickPanel = findViewById(R.id.ll_pick);
		brightnessSlider = findViewById(R.id.slider_view);
		triangleView = findViewById(R.id.view_triangle);
		colorRecycler = findViewById(R.id.rv_color);
		colorRecycler.setItemAnimator(null);
		colorRecycler.setLayoutManager(new MTLinearLayoutManager(this, RecyclerView.HORIZONTAL, false));

		panelHeight = getResources().getDimension(R.dimen.pure_color_pick_content_height);
		// Order matters here. initColors sets the preview's item, so the preview must be found
		// first, and the slider listener is attached last so onColorPicked never sees a null list
		// or adapter.
		initPreview();
		initColors();
		initBrightnessSlider();
	}

	/**
	 * 亮度条关联色盘并监听颜色变化
	 */
	private void initBrightnessSlider() {
		brightnessSlider.bindColorWheel(colorWheel);
		brightnessSlider.setColorChangeListener(this);
	}

	private void initPreview() {
		preview = findViewById(R.id.view_preview);
		preview.setScaleAble(true);
		preview.setOnClickListener(this);
		// 设置尺寸
		PicQualityEnum pqe = AppConfig.getInstance().getPicQuality();
		switch (pqe) {
			case HD:
				preview.setOutHeight(ImageSizes.hdSize);
				break;
			case FHD:
				preview.setOutHeight(3265);
				break;
			default:
				preview.setOutHeight(ImageSizes.normalSize);
				break;
		}
		// Keeps a 9:16 ratio using integer division; for example, an out height of 1920 gives a
		// width of 1080.
		preview.setOutWidth(preview.getOutHeight() * 9 / 16);
	}

	/**
	 * 颜色列表的点击处理
	 */
	private void onColorItemClick(View view, PureColorItem colorItem, int pos) {
		// Position 0 is the wheel item and only toggles the panel; other items are acted on only
		// when their type is 2.
		if (pos == 0) {
			setPanelVisible(!panelShown);
		} else if (colorItem.getType() == 2) {
			colorAdapter.selectItem(pos);
			preview.setPureColorItem(colorItems.get(pos));
			setPanelVisible(false);
		}
	}

	/**
	 * 画色盘颜色变化时的处理
	 */
	private void onColorPicked(int color) {
		// Colour changes while the wheel is not on screen are ignored, so the wheel item and the
		// selection change only from the visible panel.
		if (!colorWheel.isShown()) {
			return;
		}
		PureColorItem firstColorItem = colorItems.get(0);
		firstColorItem.setSolidColor(color);
		preview.setPureColorItem(firstColorItem);
		PureColorItem selectColorItem = colorAdapter.getSelectedItem();
		// Keeps the current list selection when it already has the same solid colour; otherwise
		// the highlight moves to the wheel item at index 0.
		if (selectColorItem == null || color != selectColorItem.getSolidColor()) {
			colorAdapter.selectItem(0);
		}
	}

	/**
	 * 初始化颜色列表
	 */
	private void initColors() {
		if (colorAdapter != null) {
			return;
		}
		colorItems = new ArrayList<>();
		// 第一个是彩色画笔
		PureColorItem colorItem = new PureColorItem(-1);
		colorItem.setFree(true);
		colorItems.add(colorItem);
		colorItems.add(new PureColorItem());
		// 最近使用自定义颜色，最多4个
		prefs = SpUtils.getDefaultPrefs(this);
		// Stored as comma-separated int colour values; a value that is not an integer makes
		// Integer.valueOf throw NumberFormatException.
		String lastCustomColorStr = prefs.getString("pure_color_recent_custom_color", "");
		if (!TextUtils.isEmpty(lastCustomColorStr)) {
			String[] colors = lastCustomColorStr.split(",");
			for (String colorStr : colors) {
				colorItem = new PureColorItem(Integer.valueOf(colorStr));
				colorItem.setFree(true);
				colorItems.add(colorItem);
			}
			// Added only when recent colours exist, so the palette starts later in the list by the
			// number of recent colours plus one.
			colorItems.add(new PureColorItem());
		}
		TypedArray typedArray = BaseApplication.getApplication().getResources().obtainTypedArray(R.array.pure_color_colors);
		for (int i = 0; i < typedArray.length(); i++) {
			int color = typedArray.getColor(i, -1);
			colorItem = new PureColorItem(color);
			colorItems.add(colorItem);
		}
		typedArray.recycle();
		colorItems.add(new PureColorItem());
		typedArray = BaseApplication.getApplication().getResources().obtainTypedArray(R.array.pure_color_shades);
		// Entries are read in pairs as a start and an end colour, so an array of 6 colours yields
		// 3 gradient items and a trailing odd entry is ignored.
		for (int i = 0; i < typedArray.length() / 2; i++) {
			int a = typedArray.getColor(i * 2, -1);
			int b = typedArray.getColor(i * 2 + 1, -1);
			colorItem = new PureColorItem(a);
			colorItem.setGradientColor(b);
			colorItems.add(colorItem);
		}
		typedArray.recycle();
		colorAdapter = new PureColorAdapter(colorItems, (view, colorItem1, position) -> {
			onColorItemClick(view, colorItem1, position);
		});
		colorRecycler.setAdapter(colorAdapter);
		// 初始化默认选中上次的
		int lastColor = prefs.getInt("pure_color_last", 0);
		int lastColorEnd = prefs.getInt("pure_color_last_color_end", 0);
		boolean isLastBeCustomColor = prefs.getBoolean("pure_color_is_custom_color", false);
		// A stored 0 is treated as nothing saved and is replaced with the default colour resource.
		if (lastColor == 0) {
			lastColor = ContextCompat.getColor(this, R.color.pure_color_color_default);
		}
		// Starts at 2 to skip the wheel item and the item after it. The free flag must match too,
		// so a saved custom colour selects its recent entry rather than a palette item with the
		// same value.
		for (int i = 2; i < colorItems.size(); i++) {
			colorItem = colorItems.get(i);
			if (colorItem.getSolidColor() == lastColor
					&& colorItem.getGradientColor() == lastColorEnd
					&& colorItem.isFree() == isLastBeCustomColor) {
				colorItem.setSelected(true);
				preview.setPureColorItem(colorItem);
				colorRecycler.smoothScrollToPosition(i);
				break;
			}
		}
	}

	private void setPanelVisible(boolean isShow) {
		if (isShow == panelShown) {
			return;
		}
		panelShown = isShow;
		if (interpolator == null) {
			interpolator = new DecelerateInterpolator();
		}
		if (isShow) {
			pickPanel.setVisibility(View.VISIBLE);
			triangleView.setVisibility(View.VISIBLE);
			colorWheel.setColor(preview.getPureColorItem().getSolidColor(), false);
			pickPanel.animate().translationY(0).setDuration(200).setInterpolator(interpolator);
		} else {
			triangleView.setVisibility(View.GONE);
			// Hiding only slides the panel down by panelHeight over 200 ms and leaves its
			// visibility unchanged.
			pickPanel.animate().translationY(panelHeight).setDuration(200).setInterpolator(interpolator);
		}
	}

	/**
	 * 清理重复选中的
	 */
	private void clearDuplicateSelection(PureColorItem selectColorItem) {
		// Only a free selection is checked. If its solid colour equals that of a solid palette
		// item, it is marked not free, so it is saved as a palette choice rather than a recent
		// custom colour. The walk skips type 1 and free items and stops at the first item that has
		// a gradient colour.
		if (!selectColorItem.isFree()) {
			return;
		}
		for (PureColorItem item : colorItems) {
			if (item.getType() == 1 || item.isFree()) {
				continue;
			}
			if (item.getGradientColor() == 0) {
				if (item.getSolidColor() == selectColorItem.getSolidColor()) {
					selectColorItem.setFree(false);
					break;
				}
			} else {
				break;
			}
		}
	}

	@Override
	public boolean isAutoCloseActivity() {
		// 不能自动关闭
		return false;
	}

	/**
	 * 保存图片并结束
	 */
	public void saveAndFinish() {
		new MtprogressDialog(this, false) {
			@Override
			public void runTask() {
				SharedPreferences.Editor editor = prefs.edit();
				PureColorItem selectColorItem = preview.getPureColorItem();
				clearDuplicateSelection(selectColorItem);
				// Fills extras with the colour info that finishWithPath and the analytics events
				// read later.
				selectColorItem.putColorInfo(extras);
				// 存储自定义颜色
				editor.putInt("pure_color_last_color_end", selectColorItem.getGradientColor());
				editor.putInt("pure_color_last", selectColorItem.getSolidColor());
				boolean beCustomColor = selectColorItem.isFree();
				if (beCustomColor) {
					// The new colour goes first, then the existing free items from index 2 in list
					// order, skipping duplicates and stopping at the first item that is not free
					// or at 4 distinct colours. For example, new colour A with recents B, A, C, D
					// gives "A,B,C,D".
					Set<Integer> lastColors = new LinkedHashSet<>();
					lastColors.add(selectColorItem.getSolidColor());
					StringBuilder lastCustomColorBU = new StringBuilder();
					lastCustomColorBU.append(selectColorItem.getSolidColor());
					for (int i = 2; i < colorItems.size(); i++) {
						PureColorItem colorItem1 = colorItems.get(i);
						if (colorItem1.isFree()) {
							if (!lastColors.contains(colorItem1.getSolidColor())) {
								lastColors.add(colorItem1.getSolidColor());
								lastCustomColorBU.append(",").append(colorItem1.getSolidColor());
								if (lastColors.size() == 4) {
									break;
								}
							}
						} else {
							break;
						}
					}
					editor.putString("pure_color_recent_custom_color", lastCustomColorBU.toString());
				}
				editor.putBoolean("pure_color_is_custom_color", beCustomColor);
				editor.apply();
				DirUtils.ensureDir(saveDir);
				final String path = saveDir + "mtxx_pic_" + System.currentTimeMillis() + ".png";
				BitmapUtils.saveBitmap(preview.renderToBitmap(), path, Bitmap.CompressFormat.PNG);
				// The result is delivered through runOnUiThread so that finishing and setResult
				// run on the UI thread.
				runOnUiThread(() -> finishWithPath(path));
			}
		}.show();
	}

	/**
	 * 保存成功的结束，返回结果
	 */
	private void finishWithPath(String path) {
		// The save can complete after the activity has closed, and in that case no event or result
		// is sent.
		if (isFinishing() || isDestroyed()) {
			return;
		}
		EventReporter.onEvent("album_background_use", extras);
		String color = extras.get("\u989c\u8272");
		if (!TextUtils.isEmpty(color)) {
			EditDetailReporter.getInstance().addEvent(new StatItem("02028", color));
		}
		Intent data = new Intent();
		data.putExtra("key_pick_pure_color_in_album_result_path", path);
		// Both extras come from the map filled by putColorInfo in saveAndFinish; a key it did not
		// set gives null.
		data.putExtra("key_pure_color_type", extras.get("\u989c\u8272\u7c7b\u578b"));
		setResult(RESULT_OK, data);
		finish();
	}

	@Override
	public void onColorChanged(int color, boolean p, boolean fromUser) {
		if (p) {
			onColorPicked(color);
		}
	}

	@Override
	public void onBackPressed() {
		// super.onBackPressed runs first, so the reporting below still happens after the activity
		// starts finishing.
		super.onBackPressed();
		PureColorItem selectColorItem = preview.getPureColorItem();
		clearDuplicateSelection(selectColorItem);
		selectColorItem.putColorInfo(extras);
		// 退出时取消颜色的上报
		extras.remove("\u989c\u8272");
		EventReporter.onEvent("album_background_back", extras);
		// Clears the events queued in EditDetailReporter when leaving without saving.
		EditDetailReporter.getInstance().clear();
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btn_back) {
			onBackPressed();
		} else if (v.getId() == R.id.btn_next) {
			saveAndFinish();
		} else if (v == preview) {
			// Tapping the preview closes the pick panel.
			setPanelVisible(false);
		}
	}
}
