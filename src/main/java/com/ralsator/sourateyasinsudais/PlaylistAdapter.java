package com.ralsator.sourateyasinsudais;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Shows the tracks of a playlist: title, description and, for the current track, its playback
 * state (the row is also highlighted). With an audio cache, other remote tracks show their cache
 * status. Screens redraw it with notifyDataSetChanged when these change.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistViewHolder> {

    /**
     * Told of a tap on a row.
     */
    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    /**
     * Fills the context menu of a long-pressed row; the selection then reaches the activity's
     * onContextItemSelected.
     */
    public interface OnItemContextMenuListener {
        void onItemContextMenu(ContextMenu menu, int position);
    }

    private final Context context;
    private final OnItemClickListener clickListener;
    private final OnItemContextMenuListener contextMenuListener;
    private Playlist playlist;
    private AudioCacheApi audioCache;

    public PlaylistAdapter(Context context, OnItemClickListener clickListener, OnItemContextMenuListener contextMenuListener, Playlist playlist) {
        this(context, clickListener, contextMenuListener, playlist, null);
    }

    public PlaylistAdapter(Context context, OnItemClickListener clickListener, OnItemContextMenuListener contextMenuListener, Playlist playlist, AudioCacheApi audioCache) {
        this.context = context;
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.audioCache = audioCache;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /**
     * @param audioCache the cache whose statuses the rows show, or null to show none
     */
    public void setAudioCache(AudioCacheApi audioCache) {
        this.audioCache = audioCache;
        notifyDataSetChanged();
    }

    /**
     * @return the track at position, or null when there is none
     */
    public AudioItem getItem(int position) {
        return playlist.getItem(position);
    }

    @Override
    public int getItemCount() {
        return playlist.size();
    }

    @Override
    public PlaylistViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View row = LayoutInflater.from(context).inflate(R.layout.playlist_row, parent, false);
        return new PlaylistViewHolder(row, clickListener, contextMenuListener);
    }

    @Override
    public void onBindViewHolder(PlaylistViewHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        holder.titleView.setText(item.title);
        boolean hasDescription = (item.description != null) && (item.description.length() > 0);
        holder.descriptionView.setText(item.description);
        holder.descriptionView.setVisibility(hasDescription ? View.VISIBLE : View.GONE);

        boolean current = playlist.isCurrentIndex(position);
        // The row's background marks the current track.
        holder.itemView.setActivated(current);
        String state = "";
        if (current) {
            // PlaybackState names read as words: Preparing, Playing, Paused, Stopped.
            state = playlist.playerState.name();
        } else if ((audioCache != null) && item.isRemote() && !item.trackType.isLiveStream()) {
            CacheItem.CacheStatus status = audioCache.getStatus(item.uri);
            if (status != CacheItem.CacheStatus.NONE) {
                state = status.getLabel(context);
            }
        }
        holder.stateView.setText(state);
        holder.stateView.setVisibility(state.length() > 0 ? View.VISIBLE : View.GONE);
    }
}
