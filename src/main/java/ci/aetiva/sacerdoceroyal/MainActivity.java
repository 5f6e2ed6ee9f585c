/*
 * Hosts the app's section screens in one container behind a navigation drawer and keeps its own
 * back history of them. A drawer click goes through displayView, which creates each section
 * fragment once and caches it both in its field and in ListFragment. ShowFragment then swaps it
 * into frame_container and updates PositionFragment, a per-position rank where 1 is the screen
 * shown, 2 the one before, and 0 never shown or popped off. onBackPressed reads those ranks to
 * restore the previous cached fragment, or asks whether to quit when none is left. CheckConnection
 * records the active network type in static flags.
 */
package ci.aetiva.sacerdoceroyal;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import ci.aetiva.sacerdoceroyal.adapter.SlidingMenuAdapter;
import ci.aetiva.sacerdoceroyal.entity.SlidingMenuItem;
import ci.aetiva.sacerdoceroyal.modules.Accueil;
import ci.aetiva.sacerdoceroyal.modules.Agenda;
import ci.aetiva.sacerdoceroyal.modules.AudioEnseigneSoft;
import ci.aetiva.sacerdoceroyal.modules.Events;
import ci.aetiva.sacerdoceroyal.modules.PetitMessage;
import ci.aetiva.sacerdoceroyal.modules.Temoignage;
import ci.aetiva.sacerdoceroyal.modules.VideoOnDemand;
import ci.aetiva.sacerdoceroyal.modules.WebRadio;
import ci.aetiva.sacerdoceroyal.modules.WebTV;

import java.util.ArrayList;

public class MainActivity extends Activity {

    public Fragment fragmentAccueil;
    public Fragment fragmentRadio;
    public Fragment fragmentTV;
    public Fragment fragmentAgenda;
    public Fragment fragmentAudio;
    public Fragment fragmentVideo;
    public Fragment fragmentEvents;
    public Fragment fragmentPtitMessage;
    public Fragment fragmentTemoignage;

	/**
	 * Cached fragments indexed by position 0 to 8. onBackPressed restores screens from here, and
	 * displayView fills a slot before ShowFragment gives that position a rank.
	 */
	public Fragment[] ListFragment;

    /**
     * Recency rank per position: 1 for the screen shown, 2 for the one before, and so on, with 0
     * when never shown or popped by Back. Nonzero ranks stay contiguous from 1 under both
     * ShowFragment and onBackPressed.
     */
    public int[] PositionFragment;
    /**
     * Position shown and the one shown before it. Both are set by ShowFragment and onBackPressed,
     * and positionPrecedent becomes -1 after a Back that leaves no screen at rank 2.
     */
    public int positionEncours, positionPrecedent;

    private DrawerLayout drawerLayout;
    private ListView lvSlidingMenu;
    private ActionBarDrawerToggle drawerToggle;
	private CharSequence appTitle;
	private CharSequence drawerTitle;

	private String[] titles;
	private TypedArray icons;
	private String[] subTitles;

	private ArrayList<SlidingMenuItem> slidingMenuItems;
	private SlidingMenuAdapter adapter;
	RelativeLayout mDrawerPane;

	/**
	 * Static, so the last CheckConnection result is shared by every instance and can be read
	 * through the static getters without an activity reference.
	 */
	private static boolean wifiConnected = false;
	private static boolean mobileConnected = false;
	private static boolean etatConnexion = false;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		// drawerTitle keeps the activity's label for the open drawer. appTitle is replaced by
		// setTitle with the current section's title, which is shown again when the drawer closes.
		appTitle = drawerTitle = getTitle();	    
		titles = getResources().getStringArray(R.array.nav_drawer_items);
		icons = getResources().obtainTypedArray(R.array.nav_drawer_icons);
		subTitles = getResources().getStringArray(R.array.nav_drawer_items_subtitle);

	    drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
	    mDrawerPane = (RelativeLayout) findViewById(R.id.drawerPane);

		lvSlidingMenu = (ListView) findViewById(R.id.list_slidermenu);
		slidingMenuItems = new ArrayList<SlidingMenuItem>();





		ListFragment = new Fragment[9];
		PositionFragment = new int[9];
		
		// Only six drawer rows are built, for positions 0 to 5, so drawer clicks pass only those
		// positions. The first row has no subtitle.
		slidingMenuItems.add(new SlidingMenuItem(titles[0], icons.getResourceId(0, -1)));

		PositionFragment[0] = 1;
		
		slidingMenuItems.add(new SlidingMenuItem(titles[1], icons.getResourceId(1, -1), subTitles[1]));
		slidingMenuItems.add(new SlidingMenuItem(titles[2], icons.getResourceId(2, -1), subTitles[2]));
		slidingMenuItems.add(new SlidingMenuItem(titles[3], icons.getResourceId(3, -1), subTitles[3]));
		slidingMenuItems.add(new SlidingMenuItem(titles[4], icons.getResourceId(4, -1), subTitles[4]));
		slidingMenuItems.add(new SlidingMenuItem(titles[5], icons.getResourceId(5, -1), subTitles[5]));


		// Every rank starts at 0, so the first displayView treats its position as a new visit.
		for (int i=0 ; i<PositionFragment.length ;i++){
			PositionFragment[i] = 0;
		}
		

		// All resource ids have been read above; the TypedArray must not be used after it is
		// recycled.
		icons.recycle();

		lvSlidingMenu.setOnItemClickListener(new SlideMenuClickListener());
		adapter = new SlidingMenuAdapter(getApplicationContext(), slidingMenuItems);
		lvSlidingMenu.setAdapter(adapter);

		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setHomeButtonEnabled(true);

		// Each open or close sets the action bar title and calls invalidateOptionsMenu, so
		// onPrepareOptionsMenu runs again and shows or hides the settings item.
		drawerToggle = new ActionBarDrawerToggle(this, drawerLayout,
                R.drawable.ic_drawer,R.string.app_name, R.string.app_name) {

			@Override
			public void onDrawerClosed(View view) {
				getActionBar().setTitle(appTitle);
				invalidateOptionsMenu();
			}

			@Override
			public void onDrawerOpened(View drawerView) {
				getActionBar().setTitle(drawerTitle);
				invalidateOptionsMenu();
			}
		};



		drawerLayout.setDrawerListener(drawerToggle);

		CheckConnection();
		// On a fresh start the home section is shown; after recreation the FragmentManager
		// restores the fragment that was already in the container.
		if (savedInstanceState == null) {

			displayView(0);

		}

	}


	/**
	 * Slide menu item click listener
	 * */
	private class SlideMenuClickListener implements
			ListView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			System.out.println(position);
			// display view for selected nav drawer item
			displayView(position);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The toggle consumes the home button press that opens or closes the drawer, so it is
		// checked before the menu ids.
		if (drawerToggle.onOptionsItemSelected(item)) {
			return true;
		}

		switch (item.getItemId()) {
		case R.id.action_settings:
			// Settings replaces the container directly rather than through ShowFragment, so
			// PositionFragment and positionEncours still describe the section shown before it.
			getFragmentManager().beginTransaction().replace(R.id.frame_container, new Preferences()).commit();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/***
	 * Called when invalidateOptionsMenu() is triggered
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		
		// if nav drawer is opened, hide the action items
		boolean drawerOpen = drawerLayout.isDrawerOpen(mDrawerPane);
		menu.findItem(R.id.action_settings).setVisible(!drawerOpen);
		
		return super.onPrepareOptionsMenu(menu);
	}
	
	/**
	 * Diplaying fragment view for selected nav drawer list item
	 * */
	public void displayView(int position) {
		// update the main content by replacing fragments
		Fragment fragment = null;
		
		// Each case creates its fragment only on first use and reuses it afterwards, so a section
		// keeps one instance, and ListFragment holds that same instance for Back. A position
		// outside 0 to 8 leaves fragment null.
		switch (position) {
		case 0:
			if (fragmentAccueil == null) {fragmentAccueil = new Accueil();  }
			fragment = fragmentAccueil;
			if (ListFragment[0] == null) {ListFragment[0] = fragmentAccueil; }
			break;
		case 1:
			if (fragmentRadio == null) {fragmentRadio = new WebRadio();  }
			fragment = fragmentRadio;
			if (ListFragment[1] == null) {ListFragment[1] = fragmentRadio; }
			break;
		case 2:
			if (fragmentAudio == null) {fragmentAudio = new AudioEnseigneSoft();  }
			fragment = fragmentAudio;
			if (ListFragment[2] == null) {ListFragment[2] = fragmentAudio; }
			break;
		case 3:
			if (fragmentAgenda == null) {fragmentAgenda = new Agenda();  }
			fragment = fragmentAgenda;
			if (ListFragment[3] == null) {ListFragment[3] = fragmentAgenda; }
			break;
		case 4:
			if (fragmentTV == null) {fragmentTV = new WebTV();  }
			fragment = fragmentTV;
			if (ListFragment[4] == null) {ListFragment[4] = fragmentTV; }
			break;
		case 5:
			if (fragmentVideo == null) {fragmentVideo = new VideoOnDemand();  }
			fragment = fragmentVideo;
			if (ListFragment[5] == null) {ListFragment[5] = fragmentVideo; }
			break;
		case 6:
			if (fragmentEvents == null) {fragmentEvents = new Events();  }
			fragment = fragmentEvents;
			if (ListFragment[6] == null) {ListFragment[6] = fragmentEvents; }
			break;
		case 7:
			if (fragmentPtitMessage == null) {fragmentPtitMessage = new PetitMessage();  }
			fragment = fragmentPtitMessage;
			if (ListFragment[7] == null) {ListFragment[7] = fragmentPtitMessage; }
			break;
		case 8:
			if (fragmentTemoignage == null) {fragmentTemoignage = new Temoignage();  }
			fragment = fragmentTemoignage;
			if (ListFragment[8] == null) {ListFragment[8] = fragmentTemoignage; }
			break;
		default:
			break;
		}

		ShowFragment(position, fragment);
	}

	public void ShowFragment(int p, Fragment f){
		Log.e("ShowFragment:","p="+p+" old="+ positionPrecedent+" now="+ positionEncours);
		if (f != null) {
            FragmentManager fragmentManager = getFragmentManager();
            fragmentManager.beginTransaction()
                    .replace(R.id.frame_container, f).commit();
            
            // Current and previous positions shift only when f is non-null, so a failed creation
            // leaves them unchanged.
            positionPrecedent = positionEncours;
            positionEncours = p;

            Log.e("ShowFragment 2:","p="+p+" old="+ positionPrecedent+" now="+ positionEncours +" avec PositionFragment[p]="+PositionFragment[p]);
    		

            // setItemChecked highlights the row and setSelection scrolls it into view. setTitle
            // also stores the title in appTitle for when the drawer closes.
            lvSlidingMenu.setItemChecked(p, true);
            lvSlidingMenu.setSelection(p);
			setTitle(titles[p]);
			drawerLayout.closeDrawer(mDrawerPane);
		} else {
			Log.e("MainActivity", "Error in creating fragment");
		}
		
		// Rank 0 means a new visit, so every ranked position ages by one. With ranks [2,0,1],
		// showing 1 gives [3,0,2] here and [3,1,2] after the final assignment.
		if (PositionFragment[p] == 0) {
			for (int i=0 ; i<PositionFragment.length ;i++){

				
				System.out.println("AX: i="+ i +" et PositionFragment="+ PositionFragment[i]);

				if (PositionFragment[i]!=0){
					PositionFragment[i]=PositionFragment[i]+1;
				}
				System.out.println("AX: ===========================>"+ PositionFragment[i]);
			}
		}
		else  {
			
			// Revisit of p: every other ranked position whose rank is below p's old rank ages by one,
			// and the rest keep their rank.
			for (int i=0 ; i<PositionFragment.length ;i++){
				if (i!=p){
					System.out.println("AY: i="+ i +" et PositionFragment[i]="+ PositionFragment[i] +" et PositionFragment[p]="+ PositionFragment[p]);
					// Example: from [2,0,1], revisiting 0 (old rank 2) moves position 2 from rank
					// 1 to rank 2, giving [1,0,2] once p is set to 1. Ranks above p's old rank
					// keep their values, which keeps the ranks contiguous.
					if(PositionFragment[i]!=0 && PositionFragment[i]<PositionFragment[p]){
						PositionFragment[i]=PositionFragment[i]+1;
					}
				}
			}
		}
		// The shown position always ends at rank 1, and onBackPressed relies on this to find the
		// current screen.
		PositionFragment[p] = 1;
	}
	
	@Override
	public void onBackPressed() {

		// Both stay -1 when no position sits at rank 2 or 1 after the drop. A -1 for the current
		// screen selects the quit dialog.
		int tmp_positionPrecedent = -1;
		int tmp_positionEncours = -1;

		
		// Every nonzero rank drops by one, so the screen being left goes from 1 to 0 and counts as
		// a new visit the next time it is shown.
		for (int i=0 ; i<PositionFragment.length ;i++){
			System.out.println(i +"=>"+ PositionFragment[i]);
			if (PositionFragment[i]!=0){
				PositionFragment[i]=PositionFragment[i]-1;
			}
			if (PositionFragment[i]==2){
				tmp_positionPrecedent = i;
			}
			if (PositionFragment[i]==1){
				tmp_positionEncours = i;
			}
		}

		System.out.println("positionEncours="+ positionEncours +" et tmp_positionEncours="+ tmp_positionEncours );
		System.out.println("positionPrecedent="+ positionPrecedent +" et tmp_positionPrecedent="+ tmp_positionPrecedent );


		// Back navigation happens if some position sits at rank 1 after the drop; otherwise the
		// quit dialog is shown. With ranks [3,0,2,0,1], Back gives [2,0,1,0,0]: position 2 is
		// restored from ListFragment[2] and position 0 becomes previous.
		if (tmp_positionEncours!=-1)
		{
			positionEncours =  tmp_positionEncours;
            FragmentManager fragmentManager = getFragmentManager();
            fragmentManager.beginTransaction()
            .replace(R.id.frame_container, ListFragment[positionEncours]).commit();
            // This is -1 when only two screens were ranked before Back.
            positionPrecedent = tmp_positionPrecedent;
            lvSlidingMenu.setItemChecked(positionEncours, true);
            setTitle(titles[positionEncours]);
		}
		else
		{
            // Yes finishes the activity and No only closes the dialog. The screen still shown
            // keeps its rank 1 meanwhile.
            PositionFragment[positionEncours] = 1;
            new AlertDialog.Builder(this)
            .setTitle(R.string.app_name)
            .setIcon(R.drawable.icone_sr3)
            .setMessage(R.string.msg_want_quit)
            .setPositiveButton(R.string.msg_btn_oui, new DialogInterface.OnClickListener()    
            {
                    public void onClick(DialogInterface arg0, int arg1) 
                    {
                    	MainActivity.this.finish();
                    }
            })
            .setNegativeButton(R.string.msg_btn_non, new DialogInterface.OnClickListener() 
            {
                    public void onClick(DialogInterface arg0, int arg1)
                    {
                    	Log.i("Quitter ?", "NOn");
                            // NE RIEN Faire
                    }
            }).show();
		}
	} 
	
	@Override
	public void setTitle(CharSequence title) {
		// Overridden so that every title change is also stored in appTitle, which onDrawerClosed
		// restores.
		appTitle = title;
		getActionBar().setTitle(appTitle);
	}

	/**
	 * When using the ActionBarDrawerToggle, you must call it during
	 * onPostCreate() and onConfigurationChanged()...
	 */

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Sync the toggle state after onRestoreInstanceState has occurred.
		drawerToggle.syncState();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Pass any configuration change to the drawer toggls
		drawerToggle.onConfigurationChanged(newConfig);
	}
	
	/**
	 * Resets all three flags, then sets them from the active network. etatConnexion is true for
	 * any connected network, and at most one of wifiConnected or mobileConnected is true,
	 * depending on its type. Example: a connected Wi-Fi network gives etatConnexion true,
	 * wifiConnected true and mobileConnected false, while no active network gives all three false.
	 * It is called from onCreate, so the flags reflect creation time unless it is called again.
	 */
	public boolean CheckConnection(){
		etatConnexion = false;
		mobileConnected = false;
		wifiConnected = false;
	    ConnectivityManager connMgr =
	            (ConnectivityManager) getSystemService(Activity.CONNECTIVITY_SERVICE);
	    NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
	    if (networkInfo != null && networkInfo.isConnected()) {
	    	wifiConnected = networkInfo.getType() == ConnectivityManager.TYPE_WIFI;
	    	mobileConnected = networkInfo.getType() == ConnectivityManager.TYPE_MOBILE;
	        if (wifiConnected)
	        {

	        }
	        else if (mobileConnected)
	        {

	        }
	        etatConnexion =  true;
	    } else {
	    	etatConnexion = false;
	    }
	    
		return etatConnexion ;
	}

    public String[] getTitles() {
		return titles;
	}

	/**
	 * Replacing titles changes what ShowFragment and onBackPressed put in the action bar, since
	 * both index this array by position.
	 */
	public void setTitles(String[] titles) {
		this.titles = titles;
	}


	public ListView getLvSlidingMenu() {
		return lvSlidingMenu;
	}

	public void setLvSlidingMenu(ListView lvSlidingMenu) {
		this.lvSlidingMenu = lvSlidingMenu;
	}


	public static boolean isWifiConnected() {
		return wifiConnected;
	}

	public static void setWifiConnected(boolean wifiConnected) {
		MainActivity.wifiConnected = wifiConnected;
	}

	public static boolean isMobileConnected() {
		return mobileConnected;
	}

	public static void setMobileConnected(boolean mobileConnected) {
		MainActivity.mobileConnected = mobileConnected;
	}
	public static boolean isEtatConnexion() {
		return etatConnexion;
	}
	public static void setEtatConnexion(boolean etatConnexion) {
		MainActivity.etatConnexion = etatConnexion;
	}

}
