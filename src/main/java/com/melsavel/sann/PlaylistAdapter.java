/*
 * Binds a Playlist to a RecyclerView, one row per track, and passes taps and long presses out as
 * adapter positions. Each bind reads the playlist for title, description and current index, and
 * the bound cache, if any, for the track's download state. The adapter keeps no copy of either, so
 * after the playlist or the cache changes the owner must notify it for rows to redraw.
 */
package com.melsavel.sann;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Rows of a playlist: each shows the track's title and description, the current track's row also
 * shows the player state, and a track the cache knows shows its cache state. A tap and a long
 * press are handed to the listeners.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackViewHolder> {

	public interface OnTrackClickListener {
		void onTrackClick(int position);
	}

	public interface OnTrackContextMenuListener {
		void onCreateTrackContextMenu(ContextMenu contextMenu, int position);
	}

	private final LayoutInflater inflater;
	private final OnTrackClickListener clickListener;
	private final OnTrackContextMenuListener contextMenuListener;
	/**
	 * May be null, which shows an empty list.
	 */
	Playlist playlist;
	/**
	 * The bound audio cache; null while none is bound.
	 */
	CacheBinding cache;

	public PlaylistAdapter(Context context, OnTrackClickListener clickListener,
			OnTrackContextMenuListener contextMenuListener, Playlist playlist) {
		this.inflater = LayoutInflater.from(context);
		this.clickListener = clickListener;
		this.contextMenuListener = contextMenuListener;
		this.playlist = playlist;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		// Redraws every row, since the new playlist may differ in length and order.
		notifyDataSetChanged();
	}

	@Override
	public int getItemCount() {
		return (playlist != null) ? playlist.size() : 0;
	}

	@Override
	public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new TrackViewHolder(inflater.inflate(R.layout.audio_track_row, parent, false));
	}

	@Override
	public void onBindViewHolder(TrackViewHolder holder, int position) {
		// playlist is non-null here, because with no playlist the count is 0 and no row binds.
		AudioItem item = playlist.getItem(position);
		holder.title.setText(item.title);
		holder.description.setText(item.description);
		if (playlist.isCurrentIndex(position)) {
			// Only the current row shows the player state; other rows hide it with GONE so it
			// takes no space.
			holder.state.setText(stateText(playlist.playerState));
			holder.state.setVisibility(View.VISIBLE);
		} else {
			holder.state.setVisibility(View.GONE);
		}
		// 0 means nothing to show, both with no cache and for a status that has no text.
		int cacheText = (cache != null) ? cacheText(cache.getCacheItem(item.uri)) : 0;
		if (cacheText != 0) {
			holder.cache.setText(cacheText);
			holder.cache.setVisibility(View.VISIBLE);
		} else {
			holder.cache.setVisibility(View.GONE);
		}
	}

	/**
	 * The download state, or whether the file is downloaded while the player uses it; 0 for none.
	 */
	private static int cacheText(CacheItem item) {
		switch (item.status) {
			case QUEUED:
				return R.string.cache_queued;
			case DOWNLOADING:
				return R.string.cache_downloading;
			case CANCELLED:
				return R.string.cache_cancelled;
			case ERROR:
				return R.string.cache_error;
			// Any other status, DOWNLOADED included, shows text only when the downloaded flag is
			// set.
			default:
				return item.downloaded ? R.string.cache_downloaded : 0;
		}
	}

	private static int stateText(AudioService.PlaybackState state) {
		switch (state) {
			case Playing:
				return R.string.state_playing;
			case Preparing:
				return R.string.state_preparing;
			case Paused:
				return R.string.state_paused;
			// Stopped and any state not listed share the stopped text.
			default:
				return R.string.state_stopped;
		}
	}

	/**
	 * An inner class, so each row reaches the adapter's listeners directly.
	 */
	final class TrackViewHolder extends RecyclerView.ViewHolder
			implements View.OnClickListener, View.OnCreateContextMenuListener {
		final TextView title;
		final TextView description;
		final TextView state;
		final TextView cache;

		TrackViewHolder(View itemView) {
			super(itemView);
			title = itemView.findViewById(R.id.track_row_title);
			description = itemView.findViewById(R.id.track_row_description);
			state = itemView.findViewById(R.id.track_row_state);
			cache = itemView.findViewById(R.id.track_row_cache);
			itemView.setOnClickListener(this);
			itemView.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onClick(View view) {
			// getAdapterPosition is RecyclerView.NO_POSITION (-1) while the row's position is
			// unknown, for example during its removal, so listeners can receive -1.
			clickListener.onTrackClick(getAdapterPosition());
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
			contextMenuListener.onCreateTrackContextMenu(menu, getAdapterPosition());
		}
	}
}
