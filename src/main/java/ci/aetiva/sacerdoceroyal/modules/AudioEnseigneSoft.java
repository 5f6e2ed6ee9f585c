/*
 * Fetches a JSON playlist of audio teachings over HTTP, shows it sorted by title in a list, and
 * drives playback through a bound MusicService. onStart binds and starts the service, and
 * musicConnection then passes songList to it. GetEnseignements clears and refills that same list
 * object rather than replacing it. Row clicks, the play button and prev/next all end in
 * songPickedDoProcess, which plays the service's current position and moves the service to the
 * foreground with an ongoing notification. CheckLocalConnection swaps between the error panel and
 * the list with its controls, and each fetch runs only when it reports a connection.
 */
package ci.aetiva.sacerdoceroyal.modules;

import android.app.Fragment;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ci.aetiva.sacerdoceroyal.MainActivity;
import ci.aetiva.sacerdoceroyal.R;
import ci.aetiva.sacerdoceroyal.adapter.SongAdapter;
import ci.aetiva.sacerdoceroyal.entity.Song;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AudioEnseigneSoft extends Fragment {

	/**
	 * Layout inflated in onCreateView; every view field below is found inside it.
	 */
	View rootView;
	// url to get json
	private static String urlJSON = "http://203.0.113.5/mobile/js/genereplaylistaudio.json.php";

	// Tag json objects
	private static final String TAG_ENSEIGNEMENTS = "enseignements";
	/**
	 * Keys read from each object of the playlist array; if one is missing, getString throws and
	 * parsing stops at that entry.
	 */
	private static final String TAG_TITRE = "title";
	private static final String TAG_ARTISTE = "artist";
	private static final String TAG_FILE = "mp3";
	private static final String TAG_ALBUM = "album_title";

	/**
	 * Error panel shown while offline; it holds the refresh button.
	 */
	RelativeLayout rlerr;
	public ImageButton buttonRefresh;
	public TextView infTxt;

	// declare progress dialog
	private ProgressDialog pDialog;
	/**
	 * Last parsed playlist array, written by the background task.
	 */
	JSONArray enseignements = null;

	public Notification notification;
	/**
	 * Opens AudioEnseigne when the notification is tapped; built once per onCreateView.
	 */
	public PendingIntent pi;

	
	/**
	 * Playlist handed to the service on connection, and the adapter's data source.
	 */
	private ArrayList<Song> songList;
	private ListView songView;
	private MusicService musicSrv;
	private Intent playIntent;
	private boolean musicBound = false;

	int SelectedPosition = -1;

	public AudioEnseigneSoft() {
	}


	Button start, stop,prev,suiv;

	@Override
	public  View onCreateView(  LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		Log.e("Create","on create");
		
		// attachToRoot is false because the fragment's container attaches the returned view
		// itself.
		rootView = inflater.inflate(R.layout.module_audio_soft,container, false);
		// Without this, onCreateOptionsMenu and onOptionsItemSelected are not called for this
		// fragment.
		setHasOptionsMenu(true);
		rlerr = (RelativeLayout) rootView.findViewById(R.id.RL_errorConnection); 
		buttonRefresh = (ImageButton) rlerr.findViewById(R.id.btnRefreshViewErrConnexion);
		
		
		
		// refresh button
		buttonRefresh.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The check also switches the panels, so a failed retry keeps the error panel
				// visible.
				if(CheckLocalConnection())
					new GetEnseignements().execute();
			}

		});		
		

		super.onCreate(savedInstanceState);
		songView = (ListView) rootView.findViewById(R.id.song_list_soft);

							

		songList = new ArrayList<Song>();
		// The row's view tag holds its index, which songPicked parses.
		songView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
				
				songPicked(view);
				view.setSelected(true);
				
			}
		});

				
		start = (Button) rootView.findViewById(R.id.audioPlayBtn);
		stop = (Button) rootView.findViewById(R.id.audioArretBtn);
		prev = (Button) rootView.findViewById(R.id.audioPrevBtn);
		suiv = (Button) rootView.findViewById(R.id.audioFwdBtn);


		
		
		start.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Toggles the track: pause if it is playing, otherwise start or resume.
				if (musicSrv.getPlayer().isPlaying() == true) {
					// Play>Pause
					musicSrv.getPlayer().pause();	
					start.setBackgroundResource(R.drawable.btn_play_audio);
					Log.e("Start: ","Dans if");
					
				} else {
					// Pause > Play
					Log.e("Start: ","Dans ELSE");
					Log.e("Start: ",musicSrv.isPrepared()+" et "+musicSrv.getPlayer().getCurrentPosition());
					// Au debut > lancer
					if (musicSrv.isPrepared() == false && musicSrv.getSongPosn() <1 || musicSrv.isLastStopped() == true) 
					{
						Log.e("Start: ","Dans if3");
						// Returns before the button changes to pause, so an empty playlist leaves
						// the play icon.
						if (musicSrv.getSongs().isEmpty()) return;
						Song sx = musicSrv.getSongsAt(musicSrv.getSongPosn());
						musicSrv.setSong(musicSrv.getSongPosn());				
						songPickedDoProcess(sx);
					}
					else
					{
						// A prepared player past 0 ms was paused mid-track, so it resumes where it
						// was.
						if (musicSrv.isPrepared() == true && musicSrv.getPlayer().getCurrentPosition() >0) 
						{
							Log.e("Start: ","Dans if 1");
							musicSrv.setLastStopped(false);
							musicSrv.getPlayer().start();							
						}
						// A prepared player still at 0 ms replays the current song, the row last picked.
						if (musicSrv.isPrepared() == true && musicSrv.getPlayer().getCurrentPosition() ==0) 
						{
							Log.e("Start: ","Dans if 2");
							songPickedDoProcess(musicSrv.getSongsAt(musicSrv.getSongPosn()));
						}
								
					}
					// Reached after any start branch, so the icon shows pause even when nothing in
					// the nested branches ran.
					start.setBackgroundResource(R.drawable.btn_pause_audio);
				}
			}
		});
		stop.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// While playing, the notification is cancelled by the same id songPickedDoProcess
				// passes to startForeground; when already stopped the song is still stopped and
				// foreground is still left.
				if (musicSrv.getPlayer().isPlaying() == true) {

					// Stop
					musicSrv.stopSong();
					start.setBackgroundResource(R.drawable.btn_play_audio);
					NotificationManager nMgr = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
					nMgr.cancel(1111111);
					musicSrv.stopForeground(true);
				} else {
					Log.i("Musique: ","Deja arret\u00e9e");
					musicSrv.stopSong();
					musicSrv.stopForeground(true);
				}
			}
		});


		prev.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ChangeMusic(-1);
			}
		});

		suiv.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ChangeMusic(1);
			}
		});		

		// Gestion notification utilisateur / user awareness
		Intent intent = new Intent(getActivity().getApplicationContext(),AudioEnseigne.class);
		// FLAG_UPDATE_CURRENT reuses a matching PendingIntent and replaces its extras with this
		// intent's.
		pi = PendingIntent.getActivity(getActivity().getApplicationContext(), 0,intent, PendingIntent.FLAG_UPDATE_CURRENT);


		// Must come after the buttons and songView are found, because CheckLocalConnection changes
		// them.
		if(CheckLocalConnection())
		{
			Log.e("test_crea","Oui connex");
			
			new GetEnseignements().execute();
		}			
		
		return rootView;
	}
	
	/**
	 * Keeps the service reference and gives it the playlist once binding completes; musicSrv stays
	 * null until then.
	 */
	private ServiceConnection musicConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			MusicService.MusicBinder binder = (MusicService.MusicBinder) service;
			// get service
			musicSrv = binder.getService();
			// pass list
			musicSrv.setList(songList);
			musicBound = true;
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			musicBound = false;
		}
	};

	

	public void onStart() {
		super.onStart();		
		// The null check binds and starts the service once, until onDestroy unbinds it.
		if (playIntent == null) {
			playIntent = new Intent(getActivity(), MusicService.class);
			getActivity().bindService(playIntent, musicConnection, Context.BIND_AUTO_CREATE);
			getActivity().startService(playIntent);						
		}	
	}
	/**
	 * The tag string is the index in the service's list; a tag that is not an integer makes
	 * parseInt throw NumberFormatException.
	 */
	public void songPicked(View view) {
		System.out.println("songpicked: "+view.getTag().toString());
		Song sx = musicSrv.getSongsAt(Integer.parseInt(view.getTag().toString()));
		musicSrv.setSong(Integer.parseInt(view.getTag().toString()));	
		// Clears the stopped flag so the play button's first branch does not restart this song.
		musicSrv.setLastStopped(false);
		songPickedDoProcess(sx);
	}

	// execute appropriate process on song selection
	public void songPickedDoProcess(Song sx) {

		// Plays whatever position the service holds, so callers set the position first; sx only
		// supplies the notification title.
		musicSrv.playSong();				
		start.setBackgroundResource(R.drawable.btn_pause_audio);
		start.setEnabled(true);
		stop.setEnabled(true);

		// Gestion de notification utilisateur / user awareness
		notification = new Notification();
		notification.tickerText = "Enseignement audio";
		notification.icon = R.drawable.play;
		// An ongoing notification cannot be swiped away by the user.
		notification.flags |= Notification.FLAG_ONGOING_EVENT;
		notification.setLatestEventInfo(getActivity().getApplicationContext(),"Sacerdoce Royal", "Enseignement: "+ sx.getTitle(), pi);
		// Keeps the service in the foreground while it plays, showing this notification.
		musicSrv.startForeground(1111111, notification);	
	}

	/**
	 * Moves by sens and wraps around. With 5 songs, position 4 plus 1 gives 0, and position 0
	 * minus 1 gives 4. The current song is stopped before switching. An empty list does nothing.
	 */
	public void ChangeMusic(int sens) {
		int pos_actuel = musicSrv.getSongPosn();
		int nbre_sons = musicSrv.getSongs().size();
		if (nbre_sons == 0) return;
		int new_pos = pos_actuel + sens;
		Log.e("Start: ","Dans prev click:a="+pos_actuel+" nb="+nbre_sons+" n="+new_pos);
		if (new_pos < 0) { new_pos = nbre_sons - 1;}
		if (new_pos >= nbre_sons) { new_pos = 0;}

		// The current track is halted before the position changes and the next track plays.
		musicSrv.stopSong();		
		Song sx = musicSrv.getSongsAt(new_pos);
		musicSrv.setSong(new_pos);
		songPickedDoProcess(sx);
	}

	/**
	 * Inflates through the activity's inflater; the inflater passed in is not used.
	 */
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getActivity().getMenuInflater().inflate(R.menu.menu_audio, menu);
	}



	@Override	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		switch (id) {
		case R.id.action_end:
			// The service is stopped before System.exit ends the process, so the return below is
			// not reached for this item.
			getActivity().stopService(playIntent);
			musicSrv = null;
			System.exit(0);
			break;
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Reads audio from the device's external MediaStore and appends each row to songList without
	 * clearing it. Column indexes are looked up once before the loop. A null or empty cursor adds
	 * nothing, and the cursor is closed in both cases.
	 */
	public void getSongList() {
		ContentResolver musicResolver = getActivity().getContentResolver();
		Uri musicUri = android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
		Cursor musicCursor = musicResolver.query(musicUri, null, null, null, null);
		if (musicCursor != null && musicCursor.moveToFirst()) {
			// get columns
			int titleColumn = musicCursor.getColumnIndex(android.provider.MediaStore.Audio.Media.TITLE);
			int idColumn = musicCursor.getColumnIndex(android.provider.MediaStore.Audio.Media._ID);
			int artistColumn = musicCursor.getColumnIndex(android.provider.MediaStore.Audio.Media.ARTIST);
			// add songs to list
			do {
				long thisId = musicCursor.getLong(idColumn);
				String thisTitle = musicCursor.getString(titleColumn);
				String thisArtist = musicCursor.getString(artistColumn);
				songList.add(new Song(thisId, thisTitle, thisArtist));
			} while (musicCursor.moveToNext());
		}
		if (musicCursor != null) musicCursor.close();
	}

	/**
	 * Stops and unbinds the service, then clears playIntent and musicSrv so the next onStart binds
	 * anew.
	 */
	@Override	public void onDestroy() {
		getActivity().stopService(playIntent);
		// Unbinding lets the service stop; onStart binds again when the screen comes back.
		getActivity().unbindService(musicConnection);
		playIntent = null;
		musicSrv = null;
		super.onDestroy();
	}


	/**
	 * Asks MainActivity to refresh its state, then reads its static flag. Both branches reset the
	 * four button icons, so a pause icon on play returns to play. Online enables the controls and
	 * shows the list; offline disables them and shows the error panel. It must not run before the
	 * buttons, songView and rlerr are assigned.
	 */
	public boolean CheckLocalConnection()
	{
		
		
		((MainActivity)getActivity()).CheckConnection();

		if (MainActivity.isEtatConnexion()) 
		{
			Log.e("CheckLocalConnection", "dans if");
			start.setEnabled(true);
			stop.setEnabled(true);
			prev.setEnabled(true);
			suiv.setEnabled(true);
			start.setBackgroundResource(R.drawable.btn_play_audio);
			stop.setBackgroundResource(R.drawable.btn_stop_audio);
			prev.setBackgroundResource(R.drawable.btn_prev_audio);
			suiv.setBackgroundResource(R.drawable.btn_fwd_audio);

			rlerr.setVisibility(View.GONE);	
			songView.setVisibility(View.VISIBLE);			
			return true;
		}
		else
		{
			Log.e("CheckLocalConnection", "dans else");
			start.setEnabled(false);
			stop.setEnabled(false);
			prev.setEnabled(false);
			suiv.setEnabled(false);
			start.setBackgroundResource(R.drawable.btn_play_audio);
			stop.setBackgroundResource(R.drawable.btn_stop_audio);
			prev.setBackgroundResource(R.drawable.btn_prev_audio);
			suiv.setBackgroundResource(R.drawable.btn_fwd_audio);

			rlerr.setVisibility(View.VISIBLE);	
			songView.setVisibility(View.GONE);
			return false;
		}
	}
	
	 @Override
     public void onResume() {
         super.onResume();
         Log.e("Resume:", "onresume");
         // Connectivity is checked again on every resume; an empty list is fetched once online,
         // unless a fetch is under way.
         if (CheckLocalConnection() && songList.isEmpty() && (pDialog == null || !pDialog.isShowing()))
             new GetEnseignements().execute();
         Log.e("Resume:", "fin onresume");
     }
	
	/**
	 * Async task class to get json by making HTTP call
	 * */
	private class GetEnseignements extends AsyncTask<Void, Void, Void> {

		// Filled in the background, then put in place of songList's content on the UI thread.
		private ArrayList<Song> recus = new ArrayList<Song>();

		/**
		 * The dialog cannot be cancelled and stays up until onPostExecute; onResume checks whether
		 * it is showing to avoid starting a second fetch.
		 */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Showing progress dialog
			pDialog = new ProgressDialog(getActivity());
			pDialog.setMessage(getActivity().getApplicationContext().getResources().getString(R.string.chargement)+ " "+ getActivity().getApplicationContext().getResources().getString(R.string.patientez));
			pDialog.setCancelable(false);
			pDialog.show();
		}

		/**
		 * Runs off the UI thread, so it only fills recus and enseignements and touches no view.
		 */
		@Override
		protected Void doInBackground(Void... arg0) {
			// Creating service handler class instance
			ServiceHandlerJson sh = new ServiceHandlerJson();

			// Making a request to url and getting response
			String jsonStr = sh.makeServiceCall(urlJSON,
					1);

			Log.d("Response: ", "> " + jsonStr);

			// A null response leaves recus empty, and onPostExecute then empties the list.
			if (jsonStr != null) {
				try {
					JSONObject jsonObj = new JSONObject(jsonStr);

					// Getting JSON Array node
					enseignements = jsonObj.getJSONArray(TAG_ENSEIGNEMENTS);

					// looping through all enseignements
					for (int i = 0; i < enseignements.length(); i++) {
						JSONObject c = enseignements.getJSONObject(i);

						// The id is the entry's index in the array, so the third entry gets 2;
						// this is before sorting.
						long id = i;
						
						String titre = c.getString(TAG_TITRE);	
						String artiste = c.getString(TAG_ARTISTE);
						String fichier = c.getString(TAG_FILE);
						String album = c.getString(TAG_ALBUM);

						recus.add( new Song(id, titre, artiste,fichier,album));						

					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else {
				Log.e("ServiceHandler", "Couldn't get any data from the url");
			}

			return null;
		}

		/**
		 * Runs on the UI thread. After a failed fetch songList ends up empty, and the next
		 * onResume fetches again while online.
		 */
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// Dismiss the progress dialog
			if (pDialog.isShowing())
				pDialog.dismiss();
			songList.clear();
			songList.addAll(recus);

			// String.compareTo is case-sensitive, so "Zeal" sorts before "amen" because uppercase
			// letters come first.
			Collections.sort(songList, new Comparator<Song>(){
				public int compare(Song a, Song b){
					return a.getTitle().compareTo(b.getTitle());
				}
			});	


			// A new adapter is set on each fetch so the list shows the refilled, sorted content.
			SongAdapter songAdt = new SongAdapter(getActivity().getApplicationContext(), songList);
			songView.setAdapter(songAdt);
		}

	}	



}
