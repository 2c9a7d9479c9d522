/*
 * Feeds a RecyclerView from a Playlist object. Each row is inflated from the layout resource given
 * to the constructor and bound from the playlist's item at its position. A row is marked when the
 * playlist reports its index as current, and the bar's colour comes from the playlist's
 * playerState, so the rows must be redrawn whenever that state changes. Each RowHolder forwards
 * clicks and context-menu creation to the two listeners, together with its adapter position. A
 * null playlist gives an empty list.
 */
package com.pritafen.japanesemeditationmusic;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * A screen's track list: one row per track with its title and description. The current track's
 * row shows a bar whose colour tells the player's state. Tapping a row, or long-pressing it for
 * its context menu, hands the row's position to the screen.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    private static final int PLAYING_COLOR = 0xFF4CAF50;
    private static final int PAUSED_COLOR = 0xFFFF9800;
    private static final int STOPPED_COLOR = 0xFF9E9E9E;

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ItemContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final ItemContextMenuListener contextMenuListener;
    /**
     * The layout used for every row. It must contain the row_title, row_description and
     * row_indicator views that RowHolder looks up.
     */
    private final int rowLayoutRes;
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener clickListener,
            ItemContextMenuListener contextMenuListener, Playlist playlist, int rowLayoutRes) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayoutRes = rowLayoutRes;
    }

    /** The screens hand over a reloaded playlist and call nothing more, so the rows are redrawn here. */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    public AudioItem getItem(int position) {
        return playlist == null ? null : playlist.getItem(position);
    }

    @Override
    public int getItemCount() {
        // RecyclerView binds only positions below this count, so onBindViewHolder is never called
        // while there is no playlist.
        return playlist == null ? 0 : playlist.size();
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row itself. The parent still
        // supplies the layout params.
        return new RowHolder(inflater.inflate(rowLayoutRes, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = getItem(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        // Holders are recycled, so the else branch is needed: without it, a row that was current
        // earlier would keep a visible bar. INVISIBLE keeps the bar's space, so the rows stay
        // aligned.
        if (playlist.isCurrentIndex(position)) {
            holder.indicator.setVisibility(View.VISIBLE);
            holder.indicator.setBackgroundColor(stateColor(playlist.playerState));
        } else {
            holder.indicator.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Preparing shares the playing colour, so a track that is still loading already looks active.
     * Every state not listed falls to STOPPED_COLOR.
     */
    private static int stateColor(AudioService.PlayerState state) {
        switch (state) {
            case Preparing:
            case Playing:
                return PLAYING_COLOR;
            case Paused:
                return PAUSED_COLOR;
            default:
                return STOPPED_COLOR;
        }
    }

    class RowHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;
        final View indicator;

        RowHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.row_title);
            description = (TextView) row.findViewById(R.id.row_description);
            indicator = row.findViewById(R.id.row_indicator);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition can be RecyclerView.NO_POSITION (-1) while the data is changing,
            // and that value is passed on unchanged.
            clickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) {
            contextMenuListener.onCreateItemContextMenu(menu, getAdapterPosition());
        }
    }
}
