/*
 * A RecyclerView adapter that binds each Playlist entry to a row inflated from a layout chosen by
 * the caller. The adapter has a row count only while it holds a playlist. It reads each row's item
 * and the playlist's current index and player state when the row is bound. Each row gets its tap
 * and context-menu listeners once, when it is created, and they look up the row's position at
 * event time, so the listeners stay right after rows move. setPlaylist swaps the data and redraws
 * every row.
 */
package com.obratix.sirinebulanramadhan;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * The rows of an audio screen's playlist: title, description, and the play or pause state of
 * the current track. A tap and the context menu of a row go to the screen.
 */
public class TrackListAdapter extends RecyclerView.Adapter<TrackListAdapter.ViewHolder> {

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ItemContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final ItemContextMenuListener menuListener;
    private final int rowLayoutRes;
    /**
     * May be null; the adapter then has no rows.
     */
    private Playlist playlist;

    public TrackListAdapter(Context context, ItemClickListener clickListener,
            ItemContextMenuListener menuListener, Playlist playlist, int rowLayoutRes) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayoutRes = rowLayoutRes;
    }

    /**
     * notifyDataSetChanged rebinds every visible row, which also refreshes the current-track
     * highlight and icon.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /**
     * The item of a row, null when there is none.
     */
    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The listeners are set here, once per holder, and not in onBindViewHolder. They read the
        // position when the event happens, so a recycled row never reports a stale position.
        final ViewHolder holder = new ViewHolder(inflater.inflate(rowLayoutRes, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // NO_POSITION appears when the row has been removed or the data changed before the
                // next layout. Such a tap is dropped so that no listener gets an invalid index.
                if (holder.getAdapterPosition() != RecyclerView.NO_POSITION) {
                    clickListener.onItemClick(holder.getAdapterPosition());
                }
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo info) {
                // Same guard as for taps: a menu for a row that is no longer in the data adds
                // nothing.
                if (holder.getAdapterPosition() != RecyclerView.NO_POSITION) {
                    menuListener.onCreateItemContextMenu(menu, holder.getAdapterPosition());
                }
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AudioItem item = getItem(position);
        holder.title.setText(item != null ? item.title : "");
        String description = item != null ? item.description : "";
        holder.description.setText(description);
        // An empty description hides its view, so a title-only row is shorter.
        holder.description.setVisibility(description.length() > 0 ? View.VISIBLE : View.GONE);

        // playlist is non-null here, because getItemCount is 0 without one, so no row is bound.
        boolean current = playlist.isCurrentIndex(position);
        AudioService.PlaybackState state = playlist.playerState;
        // Every bound row sets activated explicitly. A recycled row that was current is therefore
        // cleared.
        holder.itemView.setActivated(current);
        // The icon shows only on the current row and only while playback is not Stopped. A paused
        // track shows the pause icon and any other state shows play.
        if (current && state != AudioService.PlaybackState.Stopped) {
            holder.state.setImageResource(state == AudioService.PlaybackState.Paused
                    ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
            holder.state.setVisibility(View.VISIBLE);
        } else {
            holder.state.setVisibility(View.GONE);
        }
    }

    /**
     * Looks up the three row views once per holder, so binding does not search the layout again.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;
        final ImageView state;

        ViewHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.row_title);
            description = (TextView) itemView.findViewById(R.id.row_description);
            state = (ImageView) itemView.findViewById(R.id.row_state);
        }
    }
}
