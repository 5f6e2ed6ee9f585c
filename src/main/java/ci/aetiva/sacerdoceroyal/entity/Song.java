/*
 * Immutable value built either with id, title and artist only, or with the file URL and album as
 * well; with the short form file stays null.
 */
package ci.aetiva.sacerdoceroyal.entity;

/**
 * An audio teaching: its id, title and artist, and for a teaching of the server the URL of its mp3
 * file and its album.
 */
public class Song {

	private long id;
	private String title;
	private String artist;
	private String file;
	private String album;

	public Song(long id, String title, String artist) {
		this.id = id;
		this.title = title;
		this.artist = artist;
	}

	public Song(long id, String title, String artist, String file, String album) {
		this(id, title, artist);
		this.file = file;
		this.album = album;
	}

	public String getTitle() {
		return title;
	}

	public String getArtist() {
		return artist;
	}

	/**
	 * MusicService.playSong hands this straight to MediaPlayer.setDataSource, so only songs built
	 * with the five-argument constructor carry a source.
	 */
	public String getFile() {
		return file;
	}
}
