/*
 * Binds the rows of a Playlist to a RecyclerView, drawing the current track's background and state
 * icon from the playlist's player state. Taps and context menus go out as positions to the two
 * listeners, which can look the item up again through getItem.
 */
package com.GalbeNia.ViralSong.Free2018;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * The rows of a playlist (title, description); the current row is highlighted and shows the
 * player state. A tap and a long-press (context menu) report the row's position.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.RowHolder> {
    public interface ItemClickListener {
        void onTrackClicked(int position);
    }

    public interface ItemContextMenuListener {
        void buildTrackContextMenu(ContextMenu menu, int position);
    }

    static class RowHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;
        final ImageView state;

        RowHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.row_title);
            description = (TextView) row.findViewById(R.id.row_description);
            state = (ImageView) row.findViewById(R.id.row_state);
        }
    }

    private final Context context;
    private final ItemClickListener clickListener;
    private final ItemContextMenuListener menuListener;
    private final int rowLayout;
    /**
     * May be null, in which case the list is empty.
     */
    private Playlist playlist;

    public AudioListAdapter(Context context, ItemClickListener clickListener,
        ItemContextMenuListener menuListener, Playlist playlist, int rowLayout)
    {
        this.context = context;
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The row layout is chosen by the caller and must hold row_title, row_description and
        // row_state.
        final RowHolder holder = new RowHolder(LayoutInflater.from(context).inflate(rowLayout, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is taken at tap time, so it is right even after rows shift;
                // RecyclerView gives NO_POSITION (-1) for a row being removed.
                clickListener.onTrackClicked(holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo info) {
                menuListener.buildTrackContextMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = getItem(position);
        // Binding only happens when getItemCount is above zero, so playlist is not null here.
        boolean current = playlist.isCurrent(position);
        // One player state serves all rows; only the current row uses it.
        AudioService.PlaybackState state = playlist.playerState;

        holder.title.setText(item.title);
        holder.description.setText(item.description);
        // A null or empty description is hidden with GONE, so the row shrinks to the title.
        holder.description.setVisibility(item.description != null && item.description.length() > 0 ? View.VISIBLE : View.GONE);
        holder.itemView.setBackgroundColor(current ? ContextCompat.getColor(context, R.color.audio_current_row) : Color.TRANSPARENT);

        // A current row that is Paused shows the pause icon; a current row in any state but
        // Stopped shows play; every other row, including a current Stopped one, hides the icon.
        if (current && state == AudioService.PlaybackState.Paused) {
            holder.state.setImageResource(R.drawable.ic_pause_black_24dp);
            holder.state.setVisibility(View.VISIBLE);
        }
        else if (current && state != AudioService.PlaybackState.Stopped) {
            holder.state.setImageResource(R.drawable.ic_play_arrow_black_24dp);
            holder.state.setVisibility(View.VISIBLE);
        }
        else {
            // INVISIBLE rather than GONE keeps the icon's space, so titles line up across rows.
            holder.state.setVisibility(View.INVISIBLE);
        }
    }
}
