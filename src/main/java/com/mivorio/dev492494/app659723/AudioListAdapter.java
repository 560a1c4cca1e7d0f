/*
 * Binds each track of a Playlist to a row inflated from the layout the caller passes, filling the
 * title and description when that layout has those views and activating the row at the playlist's
 * current index. Each RowHolder listens to its own row and forwards taps and context-menu requests
 * to the two listeners by adapter position, dropping rows that are no longer bound. setPlaylist
 * swaps the data and redraws every row.
 */
package com.mivorio.dev492494.app659723;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Lists a playlist's tracks, each in the screen's own row layout (its {@code R.id.row_title} and
 * {@code R.id.row_description}); the playlist's current track is marked (its row activated). A tap
 * and a long press are handed to the screen.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.RowHolder> {

    /** Told the position of a tapped row. */
    public interface ItemClickListener {
        void onItemClick(int position);
    }

    /** Fills the context menu of a long-pressed row. */
    public interface ContextMenuListener {
        void onCreateContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final ContextMenuListener menuListener;
    private final int layoutRes;
    private Playlist playlist;

    public AudioListAdapter(Context context, ItemClickListener clickListener, ContextMenuListener menuListener,
            Playlist playlist, int layoutRes) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.layoutRes = layoutRes;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Every row is rebound, since the new playlist may differ in length and in current index.
        notifyDataSetChanged();
    }

    /** The row's track, an {@link AudioItem}; null past the end. */
    public Object getItem(int position) {
        // Guarded by isValidIndex, unlike onBindViewHolder, so callers may pass any position.
        return playlist != null && playlist.isValidIndex(position) ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        // A null playlist gives zero rows, so onBindViewHolder is never reached while the playlist
        // is null.
        return playlist == null ? 0 : playlist.size();
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself.
        return new RowHolder(inflater.inflate(layoutRes, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        // The null checks let the screen use a layout that lacks either view.
        if (holder.title != null) holder.title.setText(item.title);
        if (holder.description != null) holder.description.setText(item.description);
        // Recycled holders are rebound, so an old activated state is cleared here. A change of the
        // current index shows only after the rows are rebound, for example through setPlaylist.
        holder.itemView.setActivated(position == playlist.getCurrentIndex());
    }

    class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
            View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;

        RowHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.row_title);
            description = (TextView) row.findViewById(R.id.row_description);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            // NO_POSITION means the row was removed or is waiting for layout; such taps and long
            // presses are dropped, so the listeners only see positions in the adapter.
            int position = getAdapterPosition();
            if (position != RecyclerView.NO_POSITION) clickListener.onItemClick(position);
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            int position = getAdapterPosition();
            if (position != RecyclerView.NO_POSITION) menuListener.onCreateContextMenu(menu, position);
        }
    }
}
