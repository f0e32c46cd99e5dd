/*
 * Shows a searchable, letter-grouped list of country calling codes and returns the one the user
 * taps to the calling activity. onCreate builds the views, then loads the codes from a JSON stream
 * into static collections that later instances reuse. Two expandable lists share one adapter
 * class: the main list reads the full groups, and the search list reads groups that filterCodes
 * rebuilds on each text change. Typing hides the main list and shows the search list, while an
 * empty box restores the main list. Tapping a child sets an OK result carrying the chosen bean,
 * hides the keyboard and finishes after a short delay.
 */
package com.renvozo.library.account.city.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.JsonReader;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.BaseExpandableListAdapter;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;

import account.config.DefaultSettings;

import com.renvozo.library.account.R;
import com.renvozo.library.account.activity.BaseAccountSdkActivity;
import com.renvozo.library.account.city.util.AccountSdkMobileCodeBean;
import com.renvozo.library.account.city.widget.AccountSdkIndexableExpandListView;
import com.renvozo.library.account.util.AccountLanauageUtil;
import com.renvozo.library.account.util.AccountSdkLog;
import com.renvozo.library.account.widget.AccountSdkMDTopBarView;
import com.renvozo.library.account.widget.AccountSdkTopBar;

import app.system.android.ResourceUtils;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;

import mobilecode.MobileCodeComparator;
import mobilecode.MobileCodeStreams;
import mobilecode.PinyinHelper2;

import account.eventbus.AccountSdkFacade;

/**
 * Also registered as scroll listener for both lists, so that any scroll of either list closes the
 * soft keyboard.
 */
public class AccountSdkMobilePhoneCodeActivity extends BaseAccountSdkActivity implements AbsListView.OnScrollListener {
    private static final String TAG = AccountSdkMobilePhoneCodeActivity.class.getSimpleName();

    private TextView searchHint;
    private ImageView clearButton;
    private InputMethodManager inputMethodManager;
    private AccountSdkIndexableExpandListView mainList;
    private AccountSdkIndexableExpandListView searchList;             //筛选列表
    private CodeListAdapter mainAdapter;      //默认适配器
    private CodeListAdapter searchAdapter;     //筛选适配器
    private EditText searchEdit;
    private RelativeLayout emptyView;
    private MobileCodeComparator pinyinComparator;

    /**
     * Static, so it outlives the activity and is shared by every instance; loadMobileCodeData only
     * rebuilds it when the current language differs from MobileCodeStreams.language. Each entry
     * must match exactly one key of codeGroups, because the adapter takes group count from the map
     * but group names from this list.
     */
    private static ArrayList<String> letterList = new ArrayList<>(); // 所有区号中不重复的悬浮字母
    /**
     * Keys are the same strings as in letterList, and insertion order follows the JSON order
     * rather than the sorted letter order.
     */
    private static LinkedHashMap<String, ArrayList<AccountSdkMobileCodeBean>> codeGroups = new LinkedHashMap<>(); //按字母分组的区号

    /**
     * Flat copy of every bean in codeGroups; filterCodes scans this instead of walking the groups.
     */
    private static ArrayList<AccountSdkMobileCodeBean> allCodes = new ArrayList<>();              //所有区号列表，用于筛选查询
    private AccountSdkTopBar topBar;
    private String title;


    /**
     * Handed to searchAdapter by reference, so it is cleared and refilled in place rather than
     * replaced; a new list would leave the adapter showing stale data.
     */
    private ArrayList<String> sortedLetters = new ArrayList<>();                        //筛选后的不重复悬浮字母列表
    /**
     * Same by-reference rule as sortedLetters; its key set and sortedLetters always hold the same
     * letters after filterCodes runs.
     */
    private LinkedHashMap<String, ArrayList<AccountSdkMobileCodeBean>> filteredCodes = new LinkedHashMap<>();         //筛选后的区号

    /**
     * Only used to delay finish(); hideKeyboardAndFinish clears it before posting.
     */
    private Handler handler = new Handler();
    /**
     * Guards onResume so the title is set on the first resume only.
     */
    private boolean titleApplied = false;

    /**
     * Rebuilds the search groups from allCodes for the given text and refreshes the search list.
     * The search is case-sensitive and is not trimmed.
     */
    private void filterCodes(String search) {
        filteredCodes.clear();
        sortedLetters.clear();
        for (AccountSdkMobileCodeBean code : allCodes) {
            String name = code.getName();
            // A bean matches if its name contains the text, its pinyin starts with it, or its
            // numeric code contains it; for example "86" matches any code containing 86, wherever
            // it falls in the number.
            if (name.contains(search) || PinyinHelper2.toPinyin(name).startsWith(search) || code.getCode().contains(search)) {
                // Beans keep their sort letter from loading, so a match lands in the same letter
                // group it has in the main list.
                ArrayList<AccountSdkMobileCodeBean> list = filteredCodes.get(code.getSortLetters());
                if (list == null) {
                    list = new ArrayList<>();
                    list.add(code);
                    filteredCodes.put(code.getSortLetters(), list);
                } else {
                    list.add(code);
                }
                // contains on a list is linear, but the letter set is small, so the de-duplication
                // cost stays low.
                if (!sortedLetters.contains(code.getSortLetters())) {
                    sortedLetters.add(code.getSortLetters());
                }
            }
        }
        // Letters are added in allCodes order, which follows the JSON rather than the alphabet, so
        // they are sorted before the adapter reads them by index.
        Collections.sort(sortedLetters, pinyinComparator);//将筛选的字母排序
        // getGroupCount reads filteredCodes.size(), already updated above, so every new group is
        // expanded; groups start collapsed otherwise and would show only their headers.
        for (int i = 0; i < searchAdapter.getGroupCount(); i++) {                       //将筛选结果全部展开
            searchList.expandGroup(i);
        }
        searchAdapter.notifyDataSetChanged();

        // With no matches the empty-result view covers the list; a non-empty result hides it
        // again.
        if (filteredCodes.size() > 0) {
            emptyView.setVisibility(View.GONE);
        } else {
            emptyView.setVisibility(View.VISIBLE);
        }
        // Stops any running fling before jumping to the top, so a new query starts from the first
        // group.
        searchList.smoothScrollBy(0, 0);
        searchList.setSelection(0);
    }

    /**
     * Hides the keyboard, then finishes 100 ms later on the main thread. Removing pending
     * callbacks first means repeated calls leave only one finish queued.
     */
    private void hideKeyboardAndFinish() {
        inputMethodManager.hideSoftInputFromWindow(searchEdit
                .getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                AccountSdkMobilePhoneCodeActivity.this.finish();
            }
        }, 100);
    }

    /**
     * Fills the static letterList, codeGroups and allCodes from the mobile code JSON stream. It
     * does nothing if data is already loaded for the current language; a language change clears
     * all three and reloads. Any read or parse failure prints the stack trace and finishes the
     * activity.
     */
    private void loadMobileCodeData() {
        if (!letterList.isEmpty()) {
            String currentLang = AccountLanauageUtil.getCurrentLanguage();
            // An empty or different stored language counts as stale, so the cache is wiped in
            // place; the three collections are cleared instead of reassigned, keeping the
            // references held elsewhere valid.
            if (TextUtils.isEmpty(MobileCodeStreams.language) || !MobileCodeStreams.language.equalsIgnoreCase(currentLang)) {
                letterList.clear();
                codeGroups.clear();
                allCodes.clear();
            } else {
                return;
            }
        }
        // Start time for the load-duration debug log written in the outer finally block.
        long time = SystemClock.elapsedRealtime();
        try {
            InputStream inputStream = MobileCodeStreams.openMobileCodeFile();
            JsonReader jsonReader = new JsonReader(new InputStreamReader(inputStream));
            // Lenient mode lets the reader accept JSON that strict parsing would reject.
            jsonReader.setLenient(true);
            try {
                // Expected shape is an array of objects whose every name/value pair is one entry,
                // name as the key and code as a string value, such as [{"Name":"86","Other":"1"}];
                // one object may hold many entries.
                jsonReader.beginArray();
                while (jsonReader.hasNext()) {
                    jsonReader.beginObject();
                    while (jsonReader.hasNext()) {
                        AccountSdkMobileCodeBean code = new AccountSdkMobileCodeBean();

                        String name = jsonReader.nextName();
                        code.setName(name);

                        String codeString = jsonReader.nextString();
                        code.setCode(codeString);

                        // The sort letter is the upper-cased first character of the name's pinyin;
                        // a name whose pinyin starts with "z" goes under "Z".
                        String pinyin = PinyinHelper2.toPinyin(name);
                        String sortString = "";
                        if (pinyin.length() > 0) {
                            sortString = pinyin.substring(0, 1).toUpperCase();
                        }

                        // Anything that is not a single A–Z letter, including an empty pinyin that
                        // leaves sortString as "", falls into the "#" group; sortString is reset
                        // to "#" so the map key matches the letter added to letterList.
                        if (sortString.matches("[A-Z]")) {
                            code.setSortLetters(sortString.toUpperCase());
                            if (!letterList.contains(sortString.toUpperCase())) {
                                letterList.add(sortString.toUpperCase());
                            }
                        } else {
                            code.setSortLetters("#");
                            sortString = "#";
                            if (!letterList.contains("#")) {
                                letterList.add("#");
                            }
                        }
                        // Groups collect beans in JSON order; within a letter they are not sorted.
                        ArrayList<AccountSdkMobileCodeBean> list = codeGroups.get(sortString);  //加入对应字母的分组
                        if (list == null) {
                            list = new ArrayList<>();
                            list.add(code);
                            codeGroups.put(sortString, list);
                        } else {
                            list.add(code);
                        }
                        allCodes.add(code);     //加入所有区号list
                    }
                    jsonReader.endObject();
                }
                jsonReader.endArray();
                // Only letterList is sorted; the adapter looks up groups by letter, so map order
                // does not affect display order.
                Collections.sort(letterList, pinyinComparator);
            } catch (Exception e) {
                e.printStackTrace();
                finish();
            } finally {
                // Closed in finally so the stream is released on both success and parse failure.
                jsonReader.close();
                inputStream.close();
            }
        } catch (Exception exception) {
            exception.printStackTrace();
            finish();
        } finally {
            long now = SystemClock.elapsedRealtime();
            if (AccountSdkLog.getDebugLevel() != AccountSdkLog.DebugLevel.NONE) {
                AccountSdkLog.debug("loadMobileCodeData time " + (now - time));
            }
        }
    }

    /**
     * Returns RESULT_OK with the bean under the "MOBILE_CODE_BEAN" extra; a null bean still
     * produces RESULT_OK, only the log line is skipped.
     */
    private void setResultAndFinish(AccountSdkMobileCodeBean bean) {
        if (bean != null) {
            AccountSdkLog.debug("You select code is " + bean.toString());
        }
        Intent intent = new Intent();
        intent.putExtra("MOBILE_CODE_BEAN", bean);
        setResult(Activity.RESULT_OK, intent);
        hideKeyboardAndFinish();
    }

    /**
     * Must run after initView, because it attaches adapters and listeners to the lists found
     * there.
     */
    private void initData() {
        pinyinComparator = new MobileCodeComparator();
        inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // Loads data before the main adapter is built, so the adapter's first group count already
        // reflects the loaded codes.
        loadMobileCodeData();

        //原始界面（全部展开）
        mainAdapter = new CodeListAdapter(mainList, letterList, codeGroups);
        // The main adapter reads the static letterList and codeGroups directly, so a reload by
        // another instance changes what it shows.
        mainList.setAdapter(mainAdapter);
        mainList.setOnScrollListener(this);

        // Groups are expanded once here; the group click listeners in initView return true, so
        // they can never be collapsed afterwards.
        for (int i = 0; i < mainAdapter.getGroupCount(); i++) {
            mainList.expandGroup(i);
        }

        //初始化筛选界面（空）
        searchAdapter = new CodeListAdapter(searchList, sortedLetters, filteredCodes);
        // The search adapter starts empty and only receives data when filterCodes fills
        // sortedLetters and filteredCodes.
        searchList.setAdapter(searchAdapter);
        searchList.setOnScrollListener(this);
    }

    /**
     * Looks up every view and wires listeners; the lists exist but have no adapters until initData
     * runs.
     */
    private void initView() {
        emptyView = (RelativeLayout) findViewById(R.id.rl_empty_search_result_view);
        searchEdit = (EditText) findViewById(R.id.edt_search_mobile_code);
        searchHint = (TextView) findViewById(R.id.tv_search_hint);
        clearButton = (ImageView) findViewById(R.id.iv_search_clear);
        // DefaultSettings values above zero are passed to ResourceUtils as resource ids, and zero
        // or below keeps the layout's own styling; the same rule holds for every DefaultSettings
        // check below.
        if (DefaultSettings.getPriority() > 0) {
            searchHint.setHintTextColor(ResourceUtils.getColor(DefaultSettings.getPriority()));
        }
        mainList = (AccountSdkIndexableExpandListView) findViewById(R.id.mobile_code_expandlistview);
        mainList.setFastScrollEnabled(true);// 开启快速滚动
        mainList.setGroupIndicator(null);

        // Consuming the group click stops the framework from collapsing the group, so headers act
        // only as labels.
        mainList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {

                return true;
            }
        });
        mainList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                // isFastClick rejects rapid repeated taps; returning true still consumes the
                // event, so a quick second tap does nothing.
                if (BaseAccountSdkActivity.isFastClick()) {
                    return true;
                }
                if (mainAdapter == null) return false;
                // getChild returns null for any position outside the current data, and that case
                // reports the click as not handled instead of finishing.
                AccountSdkMobileCodeBean mobileCodeBean = (AccountSdkMobileCodeBean) mainAdapter.getChild(groupPosition, childPosition);
                if (mobileCodeBean == null) {
                    return false;
                }
                setResultAndFinish(mobileCodeBean);
                return true;
            }
        });
        searchList = (AccountSdkIndexableExpandListView) findViewById(R.id.search_mobile_code_expandlistview);
        searchList.setFastScrollEnabled(true);// 开启快速滚动
        searchList.setGroupIndicator(null);
        // setupForSearch is applied only to the search list, setting it apart from the main list.
        searchList.setupForSearch();

        searchList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                return true;
            }
        });
        searchList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                if (BaseAccountSdkActivity.isFastClick()) {
                    return true;
                }
                if (mainAdapter == null) return false;
                // Reads from searchAdapter, because the clicked positions refer to the filtered
                // groups, not the main list.
                AccountSdkMobileCodeBean mobileCodeBean = (AccountSdkMobileCodeBean) searchAdapter.getChild(groupPosition, childPosition);
                if (mobileCodeBean == null) {
                    return false;
                }
                setResultAndFinish(mobileCodeBean);
                return true;
            }
        });


        RelativeLayout rl_search = (RelativeLayout) findViewById(R.id.rl_search);
        // A non-null DefaultSettings.getIcon() replaces the search bar background.
        if (DefaultSettings.getIcon() != null) {
            rl_search.setBackgroundDrawable(DefaultSettings.getIcon());
        }
        topBar = (AccountSdkTopBar) findViewById(R.id.topBar);
        // The title is only stored here; onResume applies it to the top bar on the first resume.
        title = getResources().getString(R.string.accountsdk_area);
        topBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (BaseAccountSdkActivity.isFastClick()) {
                    return;
                }
                hideKeyboardAndFinish();
            }
        });

        //设置标题栏
        final AccountSdkMDTopBarView barMD = (AccountSdkMDTopBarView) findViewById(R.id.accountsdk_topbar_md);
        barMD.setOnLeftClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (BaseAccountSdkActivity.isFastClick()) {
                    return;
                }
                hideKeyboardAndFinish();
            }
        });
        // Exactly one of the two top bars is shown; when the MD bar is used, the search bar is
        // re-anchored below it, because the layout places it differently by default.
        if (DefaultSettings.isLooping()) {
            topBar.setVisibility(View.GONE);
            barMD.setVisibility(View.VISIBLE);
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) rl_search.getLayoutParams();
            layoutParams.addRule(RelativeLayout.BELOW, barMD.getId());
            rl_search.setLayoutParams(layoutParams);

            // Fired only on this branch, each time the activity is created with the MD bar
            // visible.
            AccountSdkFacade.onMdTopBarShown();
        } else {
            barMD.setVisibility(View.GONE);
            topBar.setVisibility(View.VISIBLE);
        }


        searchEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                // Empty text, such as after the clear button sets null, restores the full list and
                // hides the empty-result view. The search results are kept, not cleared, until the
                // next query.
                if (TextUtils.isEmpty(s)) {         //还原界面
                    searchHint.setVisibility(View.VISIBLE);
                    clearButton.setVisibility(View.GONE);
                    mainList.setVisibility(View.VISIBLE);
                    searchList.setVisibility(View.GONE);
                    emptyView.setVisibility(View.GONE);
                } else {                            //筛选界面
                    searchHint.setVisibility(View.GONE);
                    mainList.setVisibility(View.GONE);
                    searchList.setVisibility(View.VISIBLE);
                    clearButton.setVisibility(View.VISIBLE);
                    // Every keystroke reruns the full filter over allCodes; there is no debounce.
                    filterCodes(s.toString());
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId,
                                          KeyEvent event) {
                // The search key only closes the keyboard, since results already update while
                // typing; other actions fall through as unhandled.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    inputMethodManager.hideSoftInputFromWindow(searchEdit
                            .getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    return true;
                }
                return false;
            }

        });
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Setting null clears the box and triggers onTextChanged with empty text, which
                // switches back to the main list.
                searchEdit.setText(null);
            }
        });


        RelativeLayout rlRoot = (RelativeLayout) findViewById(R.id.account_mobile_root_rl);
        // Root background color is overridden only when the configured id is positive.
        if (DefaultSettings.getFrameRate() > 0) {
            int backgroundColor = ResourceUtils.getColor(DefaultSettings.getFrameRate());
            rlRoot.setBackgroundColor(backgroundColor);
        }
    }

    /**
     * 判断触摸的是否是EditText
     */
    public boolean isTouchInEditText(View v, MotionEvent event) {
        // Compares the event coordinates against the view's window bounds with strict
        // inequalities, so a touch exactly on an edge counts as outside. A null view or one that
        // is not an EditText always gives false.
        if (v instanceof EditText) {
            int[] leftTop = {0, 0};
            //获取输入框当前的location位置
            v.getLocationInWindow(leftTop);
            int left = leftTop[0];
            int top = leftTop[1];
            int bottom = top + v.getHeight();
            int right = left + v.getWidth();
            return event.getX() > left && event.getX() < right
                    && event.getY() > top && event.getY() < bottom;

        }
        return false;
    }

    /**
     * 监听是否点击空白处
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // On each touch-down outside the focused EditText the keyboard is hidden, and the touch is
        // then dispatched normally. When focus is elsewhere or nothing is focused, the check is
        // false, so the keyboard is hidden too.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            View v = getCurrentFocus();
            if (!isTouchInEditText(v, event)) {
                inputMethodManager.hideSoftInputFromWindow(searchEdit
                        .getWindowToken(), 2);
            }
            return super.dispatchTouchEvent(event);
        }

        // Other actions go straight to the window's view tree and fall back to onTouchEvent only
        // when no view consumes them.
        if (getWindow().superDispatchTouchEvent(event)) {
            return true;
        }
        return onTouchEvent(event);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initView, since every findViewById there depends on it.
        setContentView(R.layout.accountsdk_mobile_phone_code_activity);
        initView();
        initData();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The flag makes later resumes, such as returning from another screen, leave the title
        // alone.
        if (!titleApplied) {
            titleApplied = true;
            if (topBar != null) {
                topBar.setTitle(title);
            }
        }

    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Called for every scroll state change of either list, so starting a drag or fling always
        // closes the keyboard.
        inputMethodManager.hideSoftInputFromWindow(searchEdit
                .getWindowToken(), 2);
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
                         int visibleItemCount, int totalItemCount) {
    }

    /**
     * 选择号码区号的Adapter
     */
    private class CodeListAdapter extends BaseExpandableListAdapter implements SectionIndexer {

        /**
         * Gives group order and group names by index; must list the same letters as the keys of
         * codeGroups.
         */
        ArrayList<String> sectionLetters; //用于存储悬浮文字的数据源

        LinkedHashMap<String, ArrayList<AccountSdkMobileCodeBean>> codeGroups; //存储各组区号的数据源

        /**
         * Used by the SectionIndexer methods to convert between group indexes and flat list
         * positions for fast scrolling.
         */
        AccountSdkIndexableExpandListView listView;

        public CodeListAdapter(AccountSdkIndexableExpandListView listView, ArrayList<String> sectionLetters, LinkedHashMap<String, ArrayList<AccountSdkMobileCodeBean>> codeGroups) {
            this.listView = listView;
            this.sectionLetters = sectionLetters;
            this.codeGroups = codeGroups;
        }

        @Override
        public boolean hasStableIds() {
            // Ids are plain positions that change whenever filtering rebuilds the groups, so they
            // are not reported as stable.
            return false;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            // Uses the holder pattern: views are looked up once per inflated row and kept in the
            // tag, then reused for recycled rows.
            ChildViewHolder holder = null;
            if (convertView == null) {
                holder = new ChildViewHolder();
                convertView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.accountsdk_mobile_code_child_item, parent, false); //加载布局
                holder.nameView = (TextView) convertView.findViewById(R.id.tv_mobile_name);
                holder.codeView = (TextView) convertView.findViewById(R.id.tv_mobile_code);
                holder.dividerView = convertView.findViewById(R.id.view_divide);
                holder.container = (RelativeLayout) convertView.findViewById(R.id.account_mobile_root);
                convertView.setTag(holder); // 设置标识符
            } else {
                holder = (ChildViewHolder) convertView.getTag();
            }
            Object codeHolder = getChild(groupPosition, childPosition);
            if (codeHolder != null && holder != null) {
                if (codeHolder instanceof AccountSdkMobileCodeBean) {
                    AccountSdkMobileCodeBean code = (AccountSdkMobileCodeBean) codeHolder;
                    holder.nameView.setText(code.getName());
                    // The code is shown with a leading plus, so a stored "86" displays as "+86".
                    holder.codeView.setText(String.format("+%s", code.getCode()));
                }
                // The divider is set on every bind, because a recycled row may have come from a
                // different position.
                if (isLastChild) {
                    holder.dividerView.setVisibility(View.GONE);
                } else {
                    holder.dividerView.setVisibility(View.VISIBLE);
                }


                // Each style override is applied on every bind when its DefaultSettings id is
                // positive; a recycled row keeps whatever was set before.
                if (DefaultSettings.getBufferSize() > 0) {
                    holder.codeView.setTextColor(ResourceUtils.getColor(DefaultSettings.getBufferSize()));
                }

                if (DefaultSettings.getBitrate() > 0) {
                    holder.dividerView.setBackgroundColor(ResourceUtils.getColor(DefaultSettings.getBitrate()));
                }
                if (DefaultSettings.getDuration() > 0) {
                    holder.nameView.setTextColor(ResourceUtils.getColor(DefaultSettings.getDuration()));
                }
                if (DefaultSettings.getLayerCount() > 0) {
                    Drawable drawable = ResourceUtils.getDrawable(DefaultSettings.getLayerCount());
                    holder.container.setBackgroundDrawable(drawable);
                }

            }
            return convertView;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            GroupViewHolder holder = null;
            if (convertView == null) {
                holder = new GroupViewHolder();
                convertView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.accountsdk_mobile_code_group_item, parent, false); //加载布局
                holder.nameView = (TextView) convertView.findViewById(R.id.tv_mobile_code_group_name);
                convertView.setTag(holder); // 设置标识符
            } else {
                holder = (GroupViewHolder) convertView.getTag();
            }
            // Names the header by index from sectionLetters; the count of headers comes from
            // getGroupCount, which reads the map size.
            String code = sectionLetters.get(groupPosition);
            if (code != null) {
                holder.nameView.setText(code);
            }

            if (DefaultSettings.getVolume() > 0) {
                convertView.setBackgroundColor(ResourceUtils.getColor(DefaultSettings.getVolume()));
            }
            if (DefaultSettings.getTimeout() > 0) {
                holder.nameView.setTextColor(ResourceUtils.getColor(DefaultSettings.getTimeout()));
            }
            return convertView;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return (long) childPosition;
        }

        @Override
        public long getGroupId(int groupPosition) {
            return (long) groupPosition;
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            // Bounds-checks both indexes and returns null for any bad position or a missing group,
            // which the child click listeners treat as not handled.
            if (sectionLetters.isEmpty() || groupPosition >= sectionLetters.size())
                return null;
            String group = sectionLetters.get(groupPosition);
            if (group == null) {
                return null;
            }
            if (codeGroups.containsKey(group)) {
                ArrayList<AccountSdkMobileCodeBean> codes = codeGroups.get(group);
                if (codes != null && childPosition < codes.size()) return codes.get(childPosition);
            }
            return null;
        }

        @Override
        public Object getGroup(int groupPosition) {
            if (sectionLetters.isEmpty() || groupPosition >= sectionLetters.size())
                return null;
            String groupName = sectionLetters.get(groupPosition);
            if (groupName == null) {
                return null;
            }
            if (codeGroups.containsKey(groupName)) {
                return codeGroups.get(groupName);
            }
            return null;
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            if (codeGroups == null || sectionLetters.isEmpty()) return 0;
            String group = sectionLetters.get(groupPosition);
            if (group == null) {
                return 0;
            }
            if (codeGroups.containsKey(group)) {
                ArrayList<AccountSdkMobileCodeBean> codes = codeGroups.get(group);
                if (codes != null) return codes.size();
            }
            return 0;
        }

        @Override
        public int getChildTypeCount() {
            return 1;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return true;
        }

        @Override
        public int getGroupCount() {
            if (codeGroups == null) return 0;
            return codeGroups.size();
        }

        @Override
        public int getGroupTypeCount() {
            return 1;
        }

        /**
         * For a fast-scroll section index, packs it as a group position and asks the list for its
         * flat row, which is where that letter's header sits.
         */
        @Override
        public int getPositionForSection(int sectionIndex) {
            if (listView == null) {
                return 0;
            }
            return listView.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(sectionIndex));
        }

        /**
         * Reverse mapping: unpacks the group from a flat row, so a child row reports the section
         * of its header.
         */
        @Override
        public int getSectionForPosition(int flatPosition) {
            long packedPosition = listView.getExpandableListPosition(flatPosition);
            return ExpandableListView.getPackedPositionGroup(packedPosition);
        }

        @Override
        public Object[] getSections() {
            if (sectionLetters.isEmpty())
                return new String[0];
            Object[] groups = new String[sectionLetters.size()];
            for (int i = 0, k = sectionLetters.size(); i < k; i++) {
                groups[i] = sectionLetters.get(i);
            }
            return groups;
        }

        private class GroupViewHolder {
            TextView nameView;
        }

        private class ChildViewHolder {
            TextView nameView;
            TextView codeView;
            View dividerView;
            RelativeLayout container;
        }
    }
}
