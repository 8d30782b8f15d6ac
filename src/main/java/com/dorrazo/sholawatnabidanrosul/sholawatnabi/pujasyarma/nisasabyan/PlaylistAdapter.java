/*
 * Binds a Playlist to RecyclerView rows and turns taps and long presses on a row into callbacks
 * that carry the row's position. The adapter keeps no copy of the tracks. The count, the titles
 * and the highlighted row are read from the playlist each time a row is bound, so after the
 * playlist changes the screen must call setPlaylist, which rebinds every row. Each RowHolder
 * registers itself once, when it is created, as its row's click and context-menu listener, and not
 * again on each bind.
 */
package com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks in a screen's RecyclerView, one row (the screen's row layout, with a
 * {@code title} TextView) per track. The current track's row is activated. A click on a row
 * selects its track, and a long press opens the track's context menu, which the screen fills.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {
    public interface OnTrackSelectListener {
        void onTrackSelected(int position);
    }

    public interface OnTrackMenuListener {
        void onCreateTrackMenu(ContextMenu menu, int position);
    }

    /**
     * Built from the constructor's context, so rows are inflated with that context's theme.
     */
    private final LayoutInflater inflater;
    private final OnTrackSelectListener selectListener;
    private final OnTrackMenuListener menuListener;
    private final int rowLayout;
    /**
     * Not final because setPlaylist swaps it. Every count and bind reads whatever it holds at that
     * moment.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, OnTrackSelectListener selectListener,
            OnTrackMenuListener menuListener, Playlist playlist, int rowLayout) {
        this.inflater = LayoutInflater.from(context);
        this.selectListener = selectListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    /** Shows another playlist, or the same one after its tracks or current track changed. */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Rebinds all rows, not just the changed ones, so the activated highlight moves with the
        // current track even when only the current index changed.
        notifyDataSetChanged();
    }

    /**
     * Passes straight through to the playlist, so positions must lie in 0 to getItemCount() - 1.
     */
    public AudioItem getItem(int position) {
        return playlist.getItem(position);
    }

    @Override
    public int getItemCount() {
        return playlist.size();
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The parent is given so the row gets its layout params, and attachToRoot is false because
        // the RecyclerView attaches the row itself.
        return new RowHolder(inflater.inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        holder.title.setText(playlist.getItem(position).title);
        // Set on every bind, so a recycled row that was once current loses its highlight again.
        holder.itemView.setActivated(playlist.isCurrentIndex(position));
    }

    /**
     * One row. The listeners are told the row's position at the time of the click.
     */
    final class RowHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;

        RowHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.title);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // The position is passed as is. It can be RecyclerView.NO_POSITION (-1) while an
            // update is pending.
            selectListener.onTrackSelected(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) {
            // Fills the menu at the moment of the long press. The position comes from
            // getAdapterPosition, exactly as for a click.
            menuListener.onCreateTrackMenu(menu, getAdapterPosition());
        }
    }
}
