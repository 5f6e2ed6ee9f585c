/*
 * Feeds a ListView with Song rows from the song layout, one title and artist per row, reusing rows
 * the list hands back. Each view carries its position as a tag so a click handler can tell which
 * song it shows.
 */
package ci.aetiva.sacerdoceroyal.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import ci.aetiva.sacerdoceroyal.R;
import ci.aetiva.sacerdoceroyal.entity.Song;

import java.util.ArrayList;

/**
 * Rows of the audio teachings list: title and artist. Each row carries its list position as its
 * tag, which AudioEnseigneSoft.songPicked parses back.
 */
public class SongAdapter extends BaseAdapter {

	private ArrayList<Song> songs;
	private LayoutInflater songInf;

	public SongAdapter(Context c, ArrayList<Song> theSongs) {
		songs = theSongs;
		songInf = LayoutInflater.from(c);
	}

	@Override
	public int getCount() {
		return songs.size();
	}

	@Override
	public Object getItem(int position) {
		return songs.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A reused view keeps its old texts and tag, so both texts and the tag must be written on
		// every call.
		View songLay = convertView != null ? convertView : songInf.inflate(R.layout.song, parent, false);
		Song currSong = songs.get(position);
		((TextView) songLay.findViewById(R.id.song_title)).setText(currSong.getTitle());
		((TextView) songLay.findViewById(R.id.song_artist)).setText(currSong.getArtist());
		// The tag is the boxed int position and is replaced on each bind, so after reuse it names
		// the row now shown.
		songLay.setTag(position);
		return songLay;
	}
}
