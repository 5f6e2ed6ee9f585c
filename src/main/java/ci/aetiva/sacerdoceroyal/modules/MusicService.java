/*
 * Bound service that owns one MediaPlayer for its whole life, created in onCreate and released in
 * onDestroy. A client binds through MusicBinder, hands over the list with setList, picks an index
 * with setSong, then calls playSong; the player prepares asynchronously and onPrepared starts it.
 * The prepared and lastStopped flags let a caller tell a still-loading, playing or paused player
 * apart from one that was stopped.
 */
package ci.aetiva.sacerdoceroyal.modules;

import android.app.Service;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import ci.aetiva.sacerdoceroyal.entity.Song;

import java.util.ArrayList;

/**
 * Bound service that plays the audio teachings, one mp3 URL at a time, from the list that
 * AudioEnseigneSoft hands it.
 */
public class MusicService extends Service implements MediaPlayer.OnPreparedListener {

	/**
	 * Returned by every onBind, so all clients reach the same service instance.
	 */
	private final IBinder musicBind = new MusicBinder();
	private MediaPlayer player;
	private ArrayList<Song> songs;
	private int songPosn = 0;
	private boolean prepared = false;
	/**
	 * Set by stopSong or setLastStopped and cleared by playSong.
	 */
	private boolean lastStopped = false;

	public class MusicBinder extends Binder {
		public MusicService getService() {
			return MusicService.this;
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		player = new MediaPlayer();
		player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		// With the service as listener, onPrepared runs after every prepareAsync.
		player.setOnPreparedListener(this);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return musicBind;
	}

	@Override
	public void onDestroy() {
		// After release the player cannot be reused, and no method here creates a new one.
		player.release();
		super.onDestroy();
	}

	public void setList(ArrayList<Song> theSongs) {
		songs = theSongs;
	}

	public ArrayList<Song> getSongs() {
		return songs;
	}

	public Song getSongsAt(int position) {
		return songs.get(position);
	}

	public void setSong(int songIndex) {
		// The index is not checked here; an out-of-range value surfaces in playSong, where
		// songs.get throws inside the try and is only logged.
		songPosn = songIndex;
	}

	public int getSongPosn() {
		return songPosn;
	}

	public MediaPlayer getPlayer() {
		return player;
	}

	/**
	 * Plays the current song from its start; prepared turns true once the player is ready and
	 * playing.
	 */
	public void playSong() {
		// reset returns the player to its idle state, the only one in which setDataSource is
		// allowed, whether it was playing, paused or still preparing.
		player.reset();
		prepared = false;
		lastStopped = false;
		try {
			player.setDataSource(songs.get(songPosn).getFile());
			// prepareAsync returns at once; playback starts in onPrepared, so prepared stays false
			// until then.
			player.prepareAsync();
		} catch (Exception e) {
			Log.e("MusicService", "Error setting data source", e);
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		prepared = true;
		mp.start();
	}

	/**
	 * Stops playback; the next play press then restarts the current song.
	 */
	public void stopSong() {
		// reset drops the data source as well, so playing again needs a full playSong from the
		// start.
		player.reset();
		prepared = false;
		lastStopped = true;
	}

	public boolean isPrepared() {
		return prepared;
	}

	public boolean isLastStopped() {
		return lastStopped;
	}

	public void setLastStopped(boolean lastStopped) {
		this.lastStopped = lastStopped;
	}
}
