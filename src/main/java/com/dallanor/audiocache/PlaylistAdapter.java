/*
 * Backs a list view with a Playlist's tracks: getCount reads the track count, and getView fills a
 * row, reused or inflated from rowLayout, from the AudioItem at that position. setPlaylist swaps
 * the source and refreshes the list; a null playlist shows no rows.
 */
package com.dallanor.audiocache;

import android.app.Activity;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

/**
 * One row per track of a playlist, with its title and description; the current track's row is
 * activated and its title bold.
 */
public class PlaylistAdapter extends BaseAdapter {
	private final LayoutInflater inflater;
	private final int rowLayout;
	private Playlist playlist;

	public PlaylistAdapter(Activity activity, Playlist playlist, int rowLayout) {
		this.inflater = activity.getLayoutInflater();
		this.playlist = playlist;
		this.rowLayout = rowLayout;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		notifyDataSetChanged();
	}

	@Override public int getCount() { return playlist == null ? 0 : playlist.getTrackCount(); }
	/**
	 * Assumes a non-null playlist, which holds because getCount returns 0 for null and the list
	 * then asks for no items.
	 */
	@Override public Object getItem(int position) { return playlist.getItem(position); }
	@Override public long getItemId(int position) { return position; }

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = (convertView != null) ? convertView : inflater.inflate(rowLayout, parent, false);
		AudioItem item = playlist.getItem(position);
		boolean current = playlist.isCurrentTrack(position);
		TextView title = (TextView) row.findViewById(R.id.row_title);
		title.setText(item.getTitle());
		title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
		((TextView) row.findViewById(R.id.row_description)).setText(item.getDescription());
		// Bold and activation are set for both cases because rows are recycled; a row once current
		// but reused for another position would otherwise keep its look.
		row.setActivated(current);
		return row;
	}
}
