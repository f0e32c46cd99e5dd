/*
 * Shows timed sentences in a vertical list and lets the user edit and play them against a media
 * player. Padding on the list lets any row scroll to a fixed marker line, and the row sitting
 * there becomes the current one. An EditText overlays that row, hides the row itself, and writes
 * each edit back into the sentence bean. The play button seeks the player to the current sentence
 * and starts a chain of delayed runnables that scroll one row per sentence gap. setData must be
 * called before use, because the sentences, the player and the input filters stay null until then.
 */
package com.renvozo.app.meitucamera.widget;

import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.renvozo.app.meitucamera.R;
import com.renvozo.app.text.video.bean.AudioSentenceBean;
import com.renvozo.mtplayer.MTMediaPlayer;
import com.renvozo.mtplayer.MediaInfo;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import watcher.SimpleTextWatcher;
import display.DensityUtils;

public class LyricsView extends FrameLayout {
    /**
     * This is the height of one row step. It is the distance scrollRunnable scrolls each time, and
     * it is part of the bottom padding in updatePadding.
     */
    private static final int LINE_OFFSET = DensityUtils.dpToPx(57f);
    /**
     * An empty filter array used in selectLine, so that the stored sentence text is loaded without
     * the caller's filters changing it.
     */
    private static final InputFilter[] NO_FILTERS = new InputFilter[] {};
    private RecyclerView recyclerView;
    private EditText editText;
    private TextView timeText;
    private LinearLayoutManager layoutManager;
    private RelativeLayout lineLayout;

    private ImageView playButton;
    private List<AudioSentenceBean> sentences;
    private MTMediaPlayer player;

    /**
     * The row under the marker line. It is overlaid by editText, and textWatcher writes into its
     * sentence.
     */
    int currentIndex = 0;
    /**
     * Formats a start time given in milliseconds as seconds and milliseconds; for example, 12345
     * becomes "12:345".
     */
    SimpleDateFormat timeFormat = new SimpleDateFormat("ss:SS");

    private boolean playing = false;

    /**
     * Each run scrolls one row, then reschedules itself after the gap between the start times of
     * the two sentences after the current one. For example, with starts 0, 2000 and 5000 and
     * currentIndex 0, it scrolls to row 1 and waits 3000 ms. On the next run, nextIndex is 2,
     * nothing follows, and the playing flag and icon are reset. currentIndex itself only advances
     * when the scroll settles and scrollListener calls selectLine.
     */
    final Runnable scrollRunnable = new Runnable() {
        @Override
        public void run() {
            recyclerView.smoothScrollBy(0, LINE_OFFSET);
            int nextIndex = currentIndex + 1;
            if (nextIndex + 1 < sentences.size()) {
                long delayMillis = sentences.get(nextIndex + 1).getsTime() - sentences.get(nextIndex).getsTime();

                recyclerView.postDelayed(scrollRunnable, delayMillis);
            } else {
                playing = false;
                playButton.setImageResource(R.drawable.meitu__textvideo_icon_play);
            }
        }
    };
    private InputFilter[] inputFilters;

    public LyricsView(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    private void hideKeyboard() {
        InputMethodManager inputMethodManager =
                (InputMethodManager) editText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(editText.getWindowToken(), 0);
        editText.clearFocus();
    }

    /**
     * Called when the player completes. It cancels the scroll chain, resets the play icon and
     * jumps back to row 0.
     */
    private boolean resetPlayback(MediaInfo mediaInfo) {
        playing = false;
        playButton.setImageResource(R.drawable.meitu__textvideo_icon_play);
        recyclerView.removeCallbacks(scrollRunnable);
        layoutManager.scrollToPosition(0);
        selectLine(0, currentIndex);
        return false;
    }

    /**
     * Gaining focus pauses any running playback, and losing focus hides the editor. In both cases
     * the row under the editor gets the current sentence text, and it is visible only while the
     * editor has no focus.
     */
    private void onEditFocusChanged(View view, boolean hasFocus) {
        if (hasFocus && playing) {
            pausePlayback();

        } else if (!hasFocus) {
            editText.setVisibility(INVISIBLE);
        }

        RecyclerView.ViewHolder viewHolder = recyclerView.findViewHolderForAdapterPosition(currentIndex);
        if (viewHolder != null) {
            ((TextView) viewHolder.itemView).setText(sentences.get(currentIndex).getText());

            viewHolder.itemView.setVisibility(hasFocus ? INVISIBLE : VISIBLE);
        }
    }

    private void pausePlayback() {
        playing = false;
        playButton.setImageResource(R.drawable.meitu__textvideo_icon_play);
        player.pause();
        recyclerView.removeCallbacks(scrollRunnable);
    }

    public LyricsView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        if (changed) {
            updatePadding();
        }
        super.onLayout(changed, left, top, right, bottom);
    }

    /**
     * The top padding puts row 0 at the marker line. The bottom padding leaves room for the last
     * row to scroll up to it as well. For example, with a height of 1600, topPadding 600 and
     * LINE_OFFSET 171, the bottom padding is 829.
     */
    private void updatePadding() {
        recyclerView.setPadding(0, topPadding, 0, getHeight() - topPadding - LINE_OFFSET);
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) lineLayout.getLayoutParams();
        lp.topMargin = topPadding;
    }

    /**
     * Field initializers run after the superclass constructor and before initView, so this value,
     * the adapter and the listeners all exist before the first layout.
     */
    private int topPadding = DensityUtils.dpToPx(200f);

    /**
     * Makes a row current. It updates the time label and currentIndex, refreshes the old and new
     * rows, loads the sentence into the visible editor, and hides the row under the editor. It
     * does nothing while there is no data.
     */
    private void selectLine(int position, int preIndex) {
        if (sentences == null || sentences.isEmpty()) {
            return;
        }
        if (position >= 0 && position <= sentences.size()) {
            updateTimeText(position);
            currentIndex = position;
        }
        adapter.notifyItemChanged(position);
        if (preIndex != currentIndex) {
            adapter.notifyItemChanged(preIndex);
        }
        // The filters are removed during setText and then restored, so only the user's own typing
        // is filtered.
        editText.setFilters(NO_FILTERS);
        editText.setText(sentences.get(currentIndex).getText());
        editText.setFilters(inputFilters);
        editText.setVisibility(VISIBLE);
        RecyclerView.ViewHolder viewHolder = recyclerView.findViewHolderForAdapterPosition(currentIndex);
        if (viewHolder != null) {
            viewHolder.itemView.setVisibility(INVISIBLE);
        }
    }

    private RecyclerView.Adapter<LyricsItemHolder> adapter = new RecyclerView.Adapter<LyricsItemHolder>() {
        @Override
        public int getItemCount() {
            return sentences == null ? 0 : sentences.size();
        }

        @Override
        public void onBindViewHolder(@NonNull LyricsItemHolder holder, int position) {
            holder.bind(sentences.get(position), position);
        }

        @NonNull
        @Override
        public LyricsItemHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view =
                    LayoutInflater.from(parent.getContext()).inflate(R.layout.item_text_video_editer, parent, false);
            LyricsItemHolder holder = new LyricsItemHolder(view);

            // One listener is shared by every holder, and the clicked position is looked up from
            // the view itself.
            holder.itemView.setOnClickListener(clickListener);
            return holder;
        }

        OnClickListener clickListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap pauses playback, brings the row to the top, makes it current, focuses the
                // editor with the cursor at the end, and asks for the keyboard 150 ms later.
                if (playing) {
                    pausePlayback();
                }
                int position = recyclerView.getChildAdapterPosition(v);
                layoutManager.scrollToPosition(position);
                selectLine(position, currentIndex);
                editText.requestFocus();
                if (editText.getText().length() >= 0) {
                    editText.setSelection(editText.getText().length());
                }

                editText.postDelayed(() -> showKeyboard(), 150L);
            }

            private void showKeyboard() {
                Context context = editText.getContext();
                InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(editText, 0);
                imm.showSoftInputFromInputMethod(editText.getWindowToken(), 0);
                editText.requestFocus();
            }
        };
    };

    private RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
            // Once scrolling stops, the first fully visible row, which is the one at the marker
            // line given the top padding, becomes current.
            if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                int firstVisibilePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
                selectLine(firstVisibilePosition, currentIndex);

            } else {
                // Any movement hides the keyboard and the editor and redraws the current row. Only
                // a user drag pauses playback; the smoothScrollBy from scrollRunnable settles
                // without dragging.
                hideKeyboard();
                if (editText.getVisibility() == VISIBLE) {
                    adapter.notifyItemChanged(currentIndex);
                    editText.setVisibility(INVISIBLE);
                }
                if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                    pausePlayback();
                }
            }
        }

        @Override
        public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            // Keeps the time label following the row at the marker line while scrolling. A
            // position of -1 fails the range check in updateTimeText and is ignored.
            int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            updateTimeText(firstVisiblePosition);
        }
    };
    private TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            // Done closes the keyboard and consumes the action, while focus stays on the editor.
            // Other actions return false and get the default handling.
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                InputMethodManager imm =
                        (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                return true;
            }
            return false;
        }
    };
    private SimpleTextWatcher textWatcher = new SimpleTextWatcher() {
        @Override
        public void afterTextChanged(Editable s) {
            super.afterTextChanged(s);
            // Every change, including the setText in selectLine, is written straight into the
            // current sentence bean.
            sentences.get(currentIndex).setText(s.toString());
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            super.beforeTextChanged(s, start, count, after);
            // Hides the row under the editor before the text changes, so its old text does not
            // show through.
            RecyclerView.ViewHolder viewHolder = recyclerView.findViewHolderForAdapterPosition(currentIndex);
            if (viewHolder != null) {
                viewHolder.itemView.setVisibility(INVISIBLE);
            }
        }
    };

    class LyricsItemHolder extends RecyclerView.ViewHolder {
        TextView textView;
        AudioSentenceBean bean;

        public LyricsItemHolder(View itemView) {
            super(itemView);
            textView = (TextView) itemView;
        }

        public void bind(AudioSentenceBean sentenceBean, int position) {
            // While the editor covers the current row, a rebind keeps that row GONE instead of
            // drawing it under the editor.
            if (position == currentIndex && editText.getVisibility() == VISIBLE) {
                itemView.setVisibility(GONE);

            } else {
                itemView.setVisibility(VISIBLE);
            }
            bean = sentenceBean;
            textView.setSelected(position == currentIndex);
            textView.setText(bean.getText());
        }
    }

    public void setData(MTMediaPlayer player, List<AudioSentenceBean> sentenceBeans, InputFilter[] inputFilters) {
        sentences = sentenceBeans;
        this.inputFilters = inputFilters;
        this.player = player;
        editText.setFilters(inputFilters);

        // Completion resets playback to the first row.
        player.setOnCompletionListener(mediaInfo -> resetPlayback(mediaInfo));
        player.setOnPlayStateChangeListener(new MediaInfo.OnPlayStateChangeListener() {
            @Override
            public void onPlayStateChanged(int i) {
                // For player state codes 2 and 3, the scroll chain is cancelled and the icon
                // reset. The player is not paused here.
                if (i == 3 || i == 2) {
                    recyclerView.removeCallbacks(scrollRunnable);
                    playing = false;
                    playButton.setImageResource(R.drawable.meitu__textvideo_icon_play);

                }
            }
        });
        // Any previous selection is discarded. The time label is set only for a non-empty list,
        // because updateTimeText calls sentences.size().
        currentIndex = 0;
        recyclerView.scrollToPosition(0);
        adapter.notifyDataSetChanged();
        if (sentences != null && !sentences.isEmpty()) {
            updateTimeText(0);
        }
    }

    public void initView(Context context) {
        LayoutInflater.from(context).inflate(R.layout.meitu_textvideo_lyric_view, this, true);

        recyclerView = findViewById(R.id.rv_lyric);
        editText = findViewById(R.id.et);
        timeText = findViewById(R.id.tv_time);
        playButton = findViewById(R.id.iv_play);
        lineLayout = findViewById(R.id.ll_line);

        editText.addTextChangedListener(textWatcher);
        editText.setOnEditorActionListener(editorActionListener);
        editText.setOnFocusChangeListener((view, b) -> {
            onEditFocusChanged(view, b);
        });

        layoutManager = new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(null);
        new ItemDragHelper(48).attachToRecyclerView(recyclerView);
        recyclerView.setAdapter(adapter);
        // 滑动的时候尝试隐藏键盘
        recyclerView.addOnScrollListener(scrollListener);
        playButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // The button toggles: a second press while playing pauses, and nothing starts on
                // an empty list.
                hideKeyboard();
                if (playing) {
                    pausePlayback();
                    return;
                }
                if (sentences == null || sentences.isEmpty()) {
                    return;
                }

                if (sentences.size() >= currentIndex + 1) {
                    playing = true;
                    playButton.setImageResource(R.drawable.meitu__textvideo_icon_pause);
                    long delayMillis;
                    long startDelay;
                    // The first scroll waits until the next sentence starts. For the last sentence
                    // it waits until that sentence ends. For example, starts of 2000 and 5000 give
                    // 3000 ms, and a last sentence from 8000 to 9500 gives 1500 ms, after which
                    // scrollRunnable finds no next row and resets the play state.
                    if (currentIndex + 1 < sentences.size()) {
                        startDelay = sentences.get(currentIndex + 1).getsTime();
                        delayMillis = sentences.get(currentIndex).getsTime();
                    } else {
                        startDelay = sentences.get(currentIndex).geteTime();
                        delayMillis = sentences.get(currentIndex).getsTime();
                    }
                    delayMillis = startDelay - delayMillis;
                    recyclerView.postDelayed(scrollRunnable, delayMillis);
                    // The player is seeked to the current sentence's start before starting, so the
                    // audio lines up with the scheduled scrolls.
                    player.seekTo(sentences.get(currentIndex).getsTime());
                    player.start();
                }
            }
        });
    }

    public void updateTimeText(int position) {
        // Positions outside the list, such as -1, leave the label unchanged.
        if (position >= 0 && position < sentences.size()) {
            AudioSentenceBean audioSentenceBean = sentences.get(position);

            timeText.setText(timeFormat.format(new Date(audioSentenceBean.getsTime())));
        }
    }

}
