/*
 * Binds a Playlist to a RecyclerView. getItemCount and onBindViewHolder read the playlist held by
 * the adapter, and setPlaylist replaces it and redraws every row. Each RowHolder inflates the
 * given row layout and finds its title, description and state views. It forwards taps and
 * context-menu requests, with its adapter position, to the two listeners. The current row is
 * marked by its activated state and by an icon chosen from the playlist's playbackState.
 */
package com.mivorio.dev677517.app706265;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Shows a playlist's tracks in the page's row layout and marks the current one, with a pause sign
 * while the player is paused. A tap reports the row's index, a long press opens the row's context menu.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    public interface OnTrackClickListener {
        void onTrackClick(int index);
    }

    public interface OnTrackContextMenuListener {
        void onTrackContextMenu(ContextMenu menu, int index);
    }

    private final LayoutInflater inflater;
    private final OnTrackClickListener clickListener;
    private final OnTrackContextMenuListener contextMenuListener;
    private final int rowLayoutRes;
    /**
     * May be null, in which case the adapter shows no rows.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, OnTrackClickListener clickListener,
                           OnTrackContextMenuListener contextMenuListener, Playlist playlist, int rowLayoutRes) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayoutRes = rowLayoutRes;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // A whole-list refresh, since the new playlist may differ in size, order and current
        // track.
        notifyDataSetChanged();
    }

    /** The track at a row, or null for an invalid row. */
    public AudioItem getItem(int index) {
        return playlist != null ? playlist.getItem(index) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RowHolder(inflater.inflate(rowLayoutRes, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int index) {
        // There is no null check: bind is only asked for rows below getItemCount, which is 0
        // without a playlist, so the item exists.
        AudioItem item = playlist.getItem(index);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        boolean current = playlist.isCurrentIndex(index);
        // Set to false as well as true, because recycled holders may still be activated from the
        // row they last showed.
        holder.itemView.setActivated(current);
        // Resource 0 clears the icon on rows that are not current. The current row shows pause
        // while Paused, and play in any other state such as Stopped.
        holder.state.setImageResource(!current ? 0
                : playlist.playbackState == AudioService.PlaybackState.Paused ? R.drawable.ic_pause_black_24dp
                : R.drawable.ic_play_arrow_black_24dp);
    }

    class RowHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title, description;
        final ImageView state;

        RowHolder(View row) {
            super(row);
            title = row.findViewById(R.id.row_title);
            description = row.findViewById(R.id.row_description);
            state = row.findViewById(R.id.row_state);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // The position is read at click time, so it follows later inserts and removals. It can
            // be -1 (NO_POSITION) while the row is being removed.
            clickListener.onTrackClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            contextMenuListener.onTrackContextMenu(menu, getAdapterPosition());
        }
    }
}
