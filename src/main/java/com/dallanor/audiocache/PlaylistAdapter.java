package com.dallanor.audiocache;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

public class PlaylistAdapter extends BaseAdapter {
	public PlaylistAdapter(Activity activity, Playlist playlist, int rowLayout) { }
	public void setPlaylist(Playlist playlist) { }
	@Override public int getCount() { return 0; }
	@Override public Object getItem(int position) { return null; }
	@Override public long getItemId(int position) { return position; }
	@Override public View getView(int position, View convertView, ViewGroup parent) { return null; }
}
