/*
 * Builds a horizontal list in code and fills it from the downloaded material store on
 * BackgroundExecutor. The loaded entries are posted back to the view's thread, where they replace
 * the list and the adapter is refreshed. A tap goes through onMusicClick, which first releases any
 * current MediaPlayer and then, for a new pick, builds one for that track. So the fields selected
 * and player are the state the rows, the pause and resume calls and onDestroy all share. A pick is
 * matched by object reference, not by material id.
 */
package app.jalrotro.fragment;

import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.renvozo.meitupic.meltenor.core.baseentities.Category;
import com.renvozo.meitupic.meltenor.core.baseentities.tables.MaterialEntity;
import com.renvozo.meitupic.meltenor.core.entities.CameraJalroTroMusicEntity;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import app.async.BackgroundExecutor;
import app.material.MaterialDataControl;
import app.material.feedback.TipBar;

/**
 * The cute-photo music panel: the downloaded music materials in a row; a tap picks one and plays
 * it in a loop (the save flow reads the pick through getSelectedMusicEntity), a second tap drops
 * it. Playback pauses and resumes with the camera page.
 */
public class JalroTroMusicFragment extends Fragment {
    public static final String TAG = "JalroTroMusicFragment";

    /**
     * Written only inside the posted runnable in onViewCreated and read by the adapter, so it
     * changes on the UI thread alone.
     */
    private final List<CameraJalroTroMusicEntity> musics = new ArrayList<>();
    private final MusicAdapter adapter = new MusicAdapter();
    /**
     * Null when nothing is picked. It can be non-null while player is null, for example when the
     * track file is missing or preparing it failed.
     */
    private CameraJalroTroMusicEntity selected;
    /**
     * Non-null only while a track is set up for the current pick; stopPlayer is the one place it
     * is released.
     */
    private MediaPlayer player;
    private TipBar listener;

    public static JalroTroMusicFragment newInstance() {
        return new JalroTroMusicFragment();
    }

    public void setListener(TipBar listener) {
        this.listener = listener;
    }

    public CameraJalroTroMusicEntity getSelectedMusicEntity() {
        return selected;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        RecyclerView list = new RecyclerView(inflater.getContext());
        list.setLayoutManager(new LinearLayoutManager(inflater.getContext(), RecyclerView.HORIZONTAL, false));
        list.setAdapter(adapter);
        return list;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The background task fills a local list and never touches musics; the post hands the
        // result to the UI thread.
        BackgroundExecutor.execute(() -> {
            List<CameraJalroTroMusicEntity> loaded = new ArrayList<>();
            List<MaterialEntity> downloaded = MaterialDataControl.getDownloadedMaterialsByCategory(Category.JALROTRO_MUSIC.getCategoryId());
            if (downloaded != null) {
                for (MaterialEntity entity : downloaded) {
                    // Each downloaded entry is queried again as the music type. A null result or
                    // one of another class fails the instanceof check and is skipped.
                    MaterialEntity music = MaterialDataControl.queryMaterialById(Category.JALROTRO_MUSIC, entity.getMaterialId(), CameraJalroTroMusicEntity.class);
                    if (music instanceof CameraJalroTroMusicEntity) {
                        loaded.add((CameraJalroTroMusicEntity) music);
                    }
                }
            }
            view.post(() -> {
                musics.clear();
                musics.addAll(loaded);
                adapter.notifyDataSetChanged();
            });
        });
    }

    private void onMusicClick(CameraJalroTroMusicEntity music) {
        // Releasing first keeps at most one player alive, and it also stops the sound when the
        // picked row is tapped again.
        stopPlayer();
        if (music == selected) {
            selected = null;
        } else {
            selected = music;
            // Nothing is put between the directory and the id, so the content dir must end with a
            // separator: dir "/m/" and id 12 give "/m/12.mp3".
            String path = music.getContentDir() + music.getMaterialId() + ".mp3";
            // When the file is missing, the music stays selected and no player is made.
            if (new File(path).exists()) {
                player = new MediaPlayer();
                try {
                    player.setDataSource(path);
                    player.setLooping(true);
                    // prepare() runs synchronously on the UI thread. Looping is set before start
                    // so the track repeats from the first play.
                    player.prepare();
                    player.start();
                } catch (IOException | IllegalStateException e) {
                    // On failure the half-set player is released and nulled, but the selection is
                    // kept.
                    stopPlayer();
                }
            }
        }
        // Rebinds every row so that both the old and the new pick change their text colour.
        adapter.notifyDataSetChanged();
    }

    /**
     * pause keeps the player and its position, so resume continues where it stopped.
     */
    public void pause() {
        if (player != null && player.isPlaying()) {
            player.pause();
        }
    }

    public void resume() {
        // The isHidden check keeps a resume of the camera page from restarting sound while this
        // panel is hidden.
        if (player != null && !player.isPlaying() && !isHidden()) {
            player.start();
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (hidden) {
            pause();
        } else {
            resume();
        }
    }

    /**
     * Nulling after release makes later pause, resume and stopPlayer calls no-ops.
     */
    private void stopPlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    public void onDestroy() {
        stopPlayer();
        super.onDestroy();
    }

    private class MusicAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            TextView item = new TextView(parent.getContext());
            // 12 dp turned into pixels: at density 3 this gives 36 px of padding on each side.
            int padding = Math.round(12 * parent.getResources().getDisplayMetrics().density);
            item.setPadding(padding, padding, padding, padding);
            item.setGravity(Gravity.CENTER);
            // ViewHolder is abstract, hence the empty anonymous subclass.
            return new RecyclerView.ViewHolder(item) {
            };
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            CameraJalroTroMusicEntity music = musics.get(position);
            TextView item = (TextView) holder.itemView;
            item.setText(music.getMaterialName());
            item.setTextColor(music == selected ? 0xFFFD4965 : Color.WHITE);
            // The listener is set again on every bind, so a recycled row calls back with the
            // entity it now shows.
            item.setOnClickListener(v -> onMusicClick(music));
        }

        @Override
        public int getItemCount() {
            return musics.size();
        }
    }
}
