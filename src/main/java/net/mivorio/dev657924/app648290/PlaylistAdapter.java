/*
 * Binds each track of a Playlist to a row inflated from the given layout, with the title, an
 * optional description and a play or pause icon on the current row. The adapter reads its Playlist
 * on every bind and does not copy it, so changes to the current index or player state appear only
 * after the owner calls setPlaylist or another notify method. Taps and long presses go, as adapter
 * positions, to the two listeners passed in.
 */
package net.mivorio.dev657924.app648290;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Shows a playlist's tracks in rows; the current row is highlighted and marked with the player state.
 * A tap goes to the ItemClickListener, a long press builds the row's context menu through the ItemMenuListener.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ItemMenuListener {
        void onCreateItemMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final ItemMenuListener menuListener;
    private final int rowLayoutRes;
    /**
     * May be null; the adapter then shows no rows.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener clickListener, ItemMenuListener menuListener,
                           Playlist playlist, int rowLayoutRes) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayoutRes = rowLayoutRes;
    }

    /**
     * Refreshes every row, which also shows a changed current index or player state in the same
     * list.
     */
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
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(inflater.inflate(rowLayoutRes, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AudioItem item = getItem(position);
        // Covers a position the list no longer has; the recycled row keeps its old contents.
        if (item == null)
            return;
        // The activated state lets the row's background selector highlight it.
        boolean current = playlist.isCurrentIndex(position);
        holder.itemView.setActivated(current);
        // Rows with an empty title show the uri.
        holder.title.setText(item.title.length() > 0 ? item.title : item.uri);
        holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        holder.subtitle.setText(item.description);
        holder.subtitle.setVisibility(item.description.length() > 0 ? View.VISIBLE : View.GONE);
        // The icon appears only on the current row and only when playback is not Stopped: Paused
        // shows the pause icon and any other state shows the play icon.
        if (!current || playlist.playerState == AudioService.PlayerState.Stopped) {
            holder.state.setVisibility(View.GONE);
        } else {
            holder.state.setImageResource(playlist.playerState == AudioService.PlayerState.Paused
                    ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
            holder.state.setVisibility(View.VISIBLE);
        }
    }

    class ViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {

        final TextView title;
        final TextView subtitle;
        final ImageView state;

        ViewHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.row_title);
            subtitle = (TextView) itemView.findViewById(R.id.row_subtitle);
            state = (ImageView) itemView.findViewById(R.id.row_state);
            itemView.setOnClickListener(this);
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition can be RecyclerView.NO_POSITION (-1) while the list is changing;
            // the listener gets that value unchanged.
            clickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            // The menu is built for the row's current adapter position, which may differ from the
            // position when the row was bound.
            menuListener.onCreateItemMenu(menu, getAdapterPosition());
        }
    }
}
