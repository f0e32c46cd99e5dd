/*
 * Debug settings screen, run as an activity, that edits every AppLocalConfig value, the forced A/B
 * codes and a few test shortcuts. initViews builds one row per config, a checkbox for Boolean
 * entries and a spinner for the rest, each tagged with the config name, plus an AbTestAdapter list
 * for debug_ab_force_hit_codes. On OK, updateConfigFromViews copies view state into the configs
 * and saveConfigToFile writes them as XML to external storage; stored data is then cleared and a
 * restart scheduled. loadConfigFromFile reads the same file back into the configs, the static
 * forced-code array and the API environment. Config edits only take effect after it has found the
 * file.
 */
package com.renvozo.common;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.AndroidRuntimeException;
import android.util.Xml;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.abtest.AbExperiment;
import app.bridge.CommunityLauncher;
import app.bridge.ModuleBridge;
import app.network.ApiUrls;
import app.push.PushDataManager;
import clickutil.RapidActionGuard;
import com.renvozo.framework.R;
import com.renvozo.library.application.BaseApplication;
import com.renvozo.library.eva.EvaConfigManager;
import com.renvozo.meitupic.framework.web.WebviewH5Activity;
import com.renvozo.mtcommunity.accounts.AccountLoginHelper;
import com.renvozo.mtcommunity.accounts.ContinueActionAfterLoginHelper;
import com.renvozo.pug.core.PugLog;
import com.renvozo.util.AppRestarter;
import toast.ToastCompat;
import format.FormatUtils;
import mtb.widget.MtbWidgetHelper;
import config.ConfigReader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.regex.Pattern;

import org.xmlpull.v1.XmlSerializer;

/** 修图app的debug配置选择 弹窗 */
public class AppConfigDialog extends AppCompatActivity implements View.OnClickListener {

    /**
     * Static guard set by startActivity and cleared in onDestroy, so only one instance is opened
     * at a time.
     */
    public static boolean isShowing = false;
    /**
     * Becomes true only when loadConfigFromFile finds the file; until then setConfigValue ignores
     * every write.
     */
    public static boolean configOverrideEnabled = false;
    private View rootView;
    private View abPanel;
    private ViewGroup configContainer;
    /**
     * Parsed forced A/B codes, shared across instances and null until a non-empty value is loaded.
     */
    private static int[] forceHitAbCodes;
    private AbTestAdapter abAdapter;

    /**
     * Each row goes in at index 0 and its divider at index 1, just under it. Because initViews
     * walks the enum backwards, the rows end up in declaration order from top to bottom.
     */
    private void addConfigItem(AppLocalConfig config) {
        //配置项数据填充
        LayoutInflater layoutInflater = LayoutInflater.from(this);
        if (config.clazz == Boolean.class) {
            View childStart = layoutInflater.inflate(R.layout.dialog_app_config_switch, null);
            CheckBox checkBox = childStart.findViewById(R.id.checkBox);
            // updateConfigFromViews finds this view again with findViewWithTag on this name.
            checkBox.setTag(config.name());//用于标记和绑定view和配置项
            checkBox.setChecked(config.getConfigSwitch());
            TextView tvText = childStart.findViewById(R.id.tv_text);
            tvText.setText(config.desc);//用于显示配置项的描述
            configContainer.addView(childStart, 0);
        } else {
            View childStart = layoutInflater.inflate(R.layout.dialog_app_config_spinner, null);
            Spinner spinner = childStart.findViewById(R.id.spinner);
            spinner.setTag(config.name());//用于标记和绑定view和配置项

            ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.custom_item, config.option);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinner.setAdapter(adapter);
            spinner.setSelection(config.getConfigOptionIndex());
            TextView tvText = childStart.findViewById(R.id.tv_text);
            tvText.setText(config.desc);//用于显示配置项的描述
            configContainer.addView(childStart, 0);
        }
        //配置项数据填充 后的下滑效果分割线
        View view = new View(this);
        view.setBackgroundColor(ContextCompat.getColor(this, R.color.account_line_color));
        // -1 is MATCH_PARENT, so the divider spans the full width at 1 pixel high.
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(-1,
                1);
        configContainer.addView(view, 1, layoutParams);
    }

    /**
     * Returns false and changes nothing if the file is missing. String configs fall back to their
     * first option, or to an empty string when they have no options; Boolean configs default to
     * false.
     */
    public static boolean loadConfigFromFile() {
        File file = new File(Environment.getExternalStorageDirectory().toString(), "ConfigForTestBeautyPhoto.xml");
        if (!file.exists()){
            return false;
        }
        configOverrideEnabled = true;
        final ConfigReader configReader = EvaConfigManager.loadAppConfig(file, null);
        for (AppLocalConfig config : AppLocalConfig.values()) {
            if (config.clazz == String.class) {
                String configVal = configReader.getString(config.name());
                if (TextUtils.isEmpty(configVal)) {
                    configVal = config.option != null && config.option.length != 0
                            ? config.option[0] : "";
                }
                PugLog.log(AppConfigDialog.class.getSimpleName(), "initConfigFromXml->" + config + " ：" + configVal);
                config.value = configVal;
            }
            if (config.clazz == Boolean.class) {
                boolean configVal = configReader.getBoolean(config.name(), false);
                PugLog.log(AppConfigDialog.class.getSimpleName(), "initConfigFromXml->" + config + " ：" + configVal);
                config.value = configVal;
            }
        }
        //获取 debug_ab_force_hit_codes 配置项的值
        String forceHitAbCodeStr = (String) AppLocalConfig.debug_ab_force_hit_codes.value;
        PugLog.log(AppConfigDialog.class.getSimpleName(), "initConfigFromXml: forceHitAbCodeStr=" + forceHitAbCodeStr);
        //获取 debug_ab_force_hit_codes 配置项的值被写入到数组 forceHitAbCodes 中
        if (!TextUtils.isEmpty(forceHitAbCodeStr)) {
            // \s already covers tab, CR and LF, so " 12, 34\n" becomes "12,34" and parses to {12,
            // 34}. A non-numeric entry makes parseInt throw NumberFormatException out of this
            // method. Only a non-empty value replaces forceHitAbCodes; an empty one keeps the
            // earlier array.
            String formatted = Pattern.compile("\\s|\t|\r|\n").matcher(forceHitAbCodeStr).replaceAll("");
            String[] s = formatted.split(",");
            forceHitAbCodes = new int[s.length];
            for (int i = 0; i < s.length; i++) {
                forceHitAbCodes[i] = Integer.parseInt(s[i]);
            }
        }
        PugLog.log(AppConfigDialog.class.getSimpleName(), "initConfigFromXml: forceHitAbCodes=" + FormatUtils.formatIntArray(forceHitAbCodes));
        // 获取用户选择的环境
        int beAutoTest = AppLocalConfig.environment_api.getConfigOptionIndex();
        // 更新环境: release is the online server (1), pre the pre-release one (3), beta the beta
        // one (2); ApiUrls has no server of its own for test, which stays on the online one.
        switch (beAutoTest) {
            case 0:
                ApiUrls.setServerEnv(1);
                break;
            case 1:
                ApiUrls.setServerEnv(3);
                break;
            case 2:
                ApiUrls.setServerEnv(2);
                break;
            case 3:
                ApiUrls.setServerEnv(1);
                break;
            default:
                ApiUrls.setServerEnv(1);
                break;
        }
        return true;
    }

    /**
     * 初始化配置弹窗界面
     */
    @SuppressLint("InflateParams")
    private void initViews(Activity context) {
        configContainer = rootView.findViewById(R.id.ll_container_first);
        AppLocalConfig[] values = AppLocalConfig.values();
        //循环将列表项添加到容器中。循环从列表末尾开始（values.length - 1），直到第一个元素（0）。因此，后添加的列表项会显示在屏幕上方。
        for (int i = values.length - 1; i >= 0; i--) {
            AppLocalConfig config = values[i];
            // The forced codes are edited in the A/B list rather than as a row, and
            // updateConfigFromViews skips them the same way.
            if (config == AppLocalConfig.debug_ab_force_hit_codes){
                continue;
            }
            addConfigItem(config);
        }
        final RecyclerView abList = rootView.findViewById(R.id.rv_ab);
        abPanel = rootView.findViewById(R.id.ll_ab);
        abList.setLayoutManager(new LinearLayoutManager(abList.getContext()));
        abList.setAdapter(abAdapter = new AbTestAdapter());
        abAdapter.setGroups(AbExperiment.all);
        // Preselects the codes loaded from the file; selectCodes drops any code that is in no
        // group.
        if (forceHitAbCodes != null) {
            abAdapter.selectCodes(forceHitAbCodes);
        }
        abAdapter.notifyDataSetChanged();

        //返回 默认隐藏
        rootView.findViewById(R.id.tv_back).setVisibility(View.GONE);

        rootView.findViewById(R.id.ly_ab).setOnClickListener(this);
        rootView.findViewById(R.id.tv_ok).setOnClickListener(this);
        rootView.findViewById(R.id.tv_cancle).setOnClickListener(this);
        rootView.findViewById(R.id.tv_back).setOnClickListener(this);
        rootView.findViewById(R.id.ll_h5_default).setOnClickListener(this);
        rootView.findViewById(R.id.ll_h5_business).setOnClickListener(this);
        rootView.findViewById(R.id.tv_redpacket_album).setOnClickListener(this);
        rootView.findViewById(R.id.register_recommend).setOnClickListener(this);
        rootView.findViewById(R.id.tv_full_gc).setOnClickListener(this);
        rootView.findViewById(R.id.tv_clear_data_restart).setOnClickListener(this);
        rootView.findViewById(R.id.tv_build_exception).setOnClickListener(this);
        rootView.findViewById(R.id.tv_app_setting).setOnClickListener(this);
    }

    /** Whether the debug config forces any A/B code at all (debug_ab_force_hit_codes). */
    public static boolean isForceHitAbCode(Context context) {
        return forceHitAbCodes != null && forceHitAbCodes.length > 0;
    }

    /**
     * 是否强制命中了某个ab实验的代码。 debug_ab_force_hit_codes
     *
     * @param code ab实验的代码
     */
    public static boolean isForceHitAbCode(int code) {
        // Linear scan; returns false when no codes were loaded.
        if (forceHitAbCodes != null) {
            for (int c : forceHitAbCodes) {
                if (code == c) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Writes only after a successful loadConfigFromFile.
     */
    private static void setConfigValue(AppLocalConfig config, Object v) {
        if (!configOverrideEnabled) {
            return;
        }
        config.value = v;
    }

    /**
     * 选择配置
     */
    private void updateConfigFromViews() {
        // Comma-joined selected codes, or an empty string when none are picked.
        String abCodesStr = abAdapter.getSelectedCodesString();
        PugLog.log(AppConfigDialog.class.getSimpleName(), "updateConfig: abCodesStr:" + abCodesStr);
        setConfigValue(AppLocalConfig.debug_ab_force_hit_codes, abCodesStr);
        for (AppLocalConfig config : AppLocalConfig.values()) {
            if (config == AppLocalConfig.debug_ab_force_hit_codes){
                continue;
            }
            if (config.clazz == Boolean.class) {
                // Relies on initViews having tagged one view per config name: checkboxes for
                // Boolean configs, spinners for all others.
                CheckBox checkBox = (CheckBox) rootView.findViewWithTag(config.name());
                setConfigValue(config, checkBox.isChecked());
            } else {
                Spinner spinner = (Spinner) rootView.findViewWithTag(config.name());
                // Stores the option text shown, not its index.
                setConfigValue(config, spinner.getSelectedItem().toString());
            }
        }
    }

    /**
     * Returns without starting anything while an instance is marked showing.
     */
    public static void startActivity(Context context) {
        if (isShowing) {
            return;
        }
        isShowing = true;
        context.startActivity(new Intent(context, AppConfigDialog.class));
    }

    /**
     * 将配置项 保存道文件
     *
     * @return false when the file could not be written
     */
    private boolean saveConfigToFile() {
        FileOutputStream out = null;
        try {
            // 删除已存在的旧文件
            new File(Environment.getExternalStorageDirectory().toString(), "ConfigForTestBeautyPhoto.xml").delete();

            //1、创建文件
            File file = new File(Environment.getExternalStorageDirectory().toString(), "ConfigForTestBeautyPhoto.xml");
            // The XML is a resources element with one bool or string child per config, carrying
            // the config name as attribute and value.toString() as text.
            out = new FileOutputStream(file);
            //2、设置参数
            XmlSerializer serializer = Xml.newSerializer();
            // 输出路径
            serializer.setOutput(out, "UTF-8");
            serializer.startDocument("UTF-8", true);
            serializer.startTag(null, "resources");

            //3、保存配置项的名称和值。并做完整性封装(开闭标签)
            for (AppLocalConfig config : AppLocalConfig.values()) {
                String valueTag;
                Object value = config.value;
                // The element name follows the value's runtime type, not config.clazz.
                if (value instanceof Boolean) {
                    valueTag = "bool";
                } else {
                    valueTag = "string";
                }
                serializer.startTag(null, valueTag);
                serializer.attribute(null, "name", config.name());
                // A null value throws here, and the catch below turns that, like any write error,
                // into a false result.
                serializer.text(value.toString());
                serializer.endTag(null, valueTag);
            }
            //4、结束
            serializer.endTag(null, "resources");
            serializer.endDocument();
            out.flush();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            // The stream is closed on both paths; errors from close are only printed.
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        //所有事件 过滤快速点击
        if (RapidActionGuard.isRapidTap()) {
            return;
        }
        int id = v.getId();
        if (id == R.id.ll_h5_default) {
            Intent h5default = new Intent();
            h5default.setClass(BaseApplication.getApplication(), WebviewH5Activity.class);
            // Opens a fixed test page in the in-app web view from the application context, which
            // needs FLAG_ACTIVITY_NEW_TASK.
            h5default.putExtra("EXTRA_ONLINE_HTML_FILE", "http://h5test.example/api/h5.html");
            h5default.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            BaseApplication.getApplication().startActivity(h5default);
        } else if (id == R.id.ll_h5_business) {
            String app = "mtbusinesskit://lint?type=1&jump_id=0&event_id=main&event_type=1&page_id=1111&web_url=http://h5test.example/api/h5.html&block_level=1";
            Uri uri = Uri.parse(app);
            MtbWidgetHelper.launchInternalBrowserByWebSdk2(v.getContext(), uri, "positionId", "ideaId", "eventId", "adId", "adJoinId", null);
        } else if (id == R.id.tv_back){
            // Back returns from the A/B panel to the config list and hides itself; the ly_ab
            // branch below does the reverse.
            rootView.findViewById(R.id.ly_container_first).setVisibility(View.VISIBLE);
            abPanel.setVisibility(View.GONE);
            v.setVisibility(View.GONE);
        }else if (id == R.id.tv_cancle){
            finish();
        }else if (id == R.id.tv_ok){
            //选择配置
            updateConfigFromViews();
            //保存配置项的选择 到文件
            if (!saveConfigToFile()) {
                // A failed save stops here, before any data is cleared or a restart is scheduled.
                ToastCompat.makeText(this, "保存配置失败", Toast.LENGTH_SHORT).show();
                return;
            }
            //清楚配置数据
            ModuleBridge.clearSpValue();
            // Clearing runs only after the file is saved, so the chosen settings survive in the
            // file that loadConfigFromFile reads.
            PushDataManager.clearPushData(AppConfigDialog.this);
            //移除所有
            removeFromParent();
            //重启所有
            AppRestarter.scheduleRestart(AppConfigDialog.this);
        }else if (id == R.id.ly_ab){
            rootView.findViewById(R.id.tv_back).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.ly_container_first).setVisibility(View.GONE);
            abPanel.setVisibility(View.VISIBLE);
        }else if (id == R.id.register_recommend) {
            CommunityLauncher.openAttentionRecommend(this, AccountLoginHelper.getCurrentUid(), 0, "0", 0);
        }else if (id == R.id.tv_redpacket_album) {
            //优先登录 后 跳转
            ContinueActionAfterLoginHelper.getInstance().action(this, new ContinueActionAfterLoginHelper.LoginActionCallback() {
                @Override
                protected void onLoggedIn() {
                    // The clicked view is captured, so the album opens from its context once login
                    // is confirmed.
                    CommunityLauncher.openRedPacketAlbum(v.getContext());
                }

                @Override
                protected void onNotLoggedIn() {
                    AccountLoginHelper.loginWithDefaultTag(AppConfigDialog.this, -1);
                }
            });
        } else if (id == R.id.tv_full_gc){
            //内存优化use
            String totalMemoryFrom = FormatUtils.formatMemory(Runtime.getRuntime().totalMemory());
            // totalMemory is read before and after the gc request, so the toast shows both sizes.
            Runtime.getRuntime().gc();
            ToastCompat.makeText(this, "gc -> totalMemory from " + totalMemoryFrom + " to " + FormatUtils.formatMemory(Runtime.getRuntime().totalMemory()), Toast.LENGTH_LONG).show();
        }else if (id == R.id.tv_clear_data_restart){
            //清除应用数据
            ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
            // On success the system wipes the app's data and stops the process, so only failure
            // gets a message.
            boolean bSuccess = am.clearApplicationUserData();
            if (!bSuccess) {
                ToastCompat.makeText(this, "清除失败", Toast.LENGTH_SHORT).show();
            }
        }else if (id == R.id.tv_build_exception){
            // Crashes the app on purpose when this button is tapped.
            throw new AndroidRuntimeException("此崩溃由摇一摇弹窗\"点我崩溃\"触发，可忽略");
        }else if (id == R.id.tv_app_setting){
            Intent intent = new Intent();
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            // Opens the system details page for this app's own package.
            intent.setData(Uri.fromParts("package", getPackageName(), null));
            startActivity(intent);
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_app_config);
        // rootView must be set before initViews, which looks up every view through it.
        rootView = findViewById(R.id.ly_container);
        initViews(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the guard so startActivity can open the screen again.
        isShowing = false;
    }

    /**
     * Detaches rootView when its parent is a ViewGroup; otherwise nothing happens.
     */
    public void removeFromParent() {
        final View v = rootView;
        ViewParent p = v.getParent();
        if (p instanceof ViewGroup) {
            ((ViewGroup) p).removeView(v);
        }
    }
}
