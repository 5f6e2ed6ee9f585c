/*
 * Checks MainActivity's navigation: the drawer rows, what each position displays, the back history
 * with its quit dialog, and the action bar's home and settings items. Every test starts from a
 * fresh activity built in start(). Helpers make one change, then settle the main looper and the
 * drawer's slide. assertShown then checks three things together: the fragment in frame_container,
 * the action bar title and the checked drawer row.
 */
package ci.aetiva.sacerdoceroyal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.support.v4.widget.DrawerLayout;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.ListView;
import android.widget.TextView;

import ci.aetiva.sacerdoceroyal.modules.Accueil;
import ci.aetiva.sacerdoceroyal.modules.Agenda;
import ci.aetiva.sacerdoceroyal.modules.Events;
import ci.aetiva.sacerdoceroyal.modules.PetitMessage;
import ci.aetiva.sacerdoceroyal.modules.Temoignage;
import ci.aetiva.sacerdoceroyal.modules.WebRadio;
import ci.aetiva.sacerdoceroyal.modules.WebTV;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;

/**
 * Runs on the JVM under Robolectric, whose main looper only advances when the tests idle it.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	private MainActivity activity;
	private ListView drawerList;
	private DrawerLayout drawer;
	private View drawerPane;

	@Before
	public void start() {
		// setup() runs create, start, postCreate, resume and visible, and the idle that follows
		// runs posted work such as the first fragment transaction.
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		drawerList = (ListView) activity.findViewById(R.id.list_slidermenu);
		drawer = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
		drawerPane = activity.findViewById(R.id.drawerPane);
	}

	/** Runs the main looper, and the drawer's slide, which moves as the screen is drawn. */
	private void settle() {
		// A second of looper time lets posted work and timed animations run; computeScroll then
		// moves the drawer's slide on, and the last idle runs whatever that posted.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		drawer.computeScroll();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void display(int position) {
		activity.displayView(position);
		settle();
	}

	private void assertShown(Class<?> screen, int position) {
		settle();
		assertEquals(screen, activity.getFragmentManager().findFragmentById(R.id.frame_container).getClass());
		// getTitles is indexed by the same numbers as displayView, so it also covers positions 6
		// to 8, which have no drawer row.
		assertEquals(activity.getTitles()[position], activity.getActionBar().getTitle());
		assertEquals(position, drawerList.getCheckedItemPosition());
	}

	private void back(Class<?> screen, int position) {
		activity.onBackPressed();
		assertShown(screen, position);
	}

	/**
	 * Back on the first screen opens a dialog instead of leaving; Robolectric keeps the latest
	 * dialog shown.
	 */
	private AlertDialog backToQuitDialog() {
		activity.onBackPressed();
		settle();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		return dialog;
	}

	@Test
	public void opensOnHomeWithTheSixDrawerRows() {
		String[] titles = activity.getResources().getStringArray(R.array.nav_drawer_items);
		String[] subTitles = activity.getResources().getStringArray(R.array.nav_drawer_items_subtitle);
		assertEquals("Accueil", activity.getActionBar().getTitle());
		assertEquals(6, drawerList.getCount());
		for (int i = 0; i < 6; i++) {
			// Each row is built fresh with a null convertView, so the check does not depend on
			// which rows the list has laid out.
			View row = drawerList.getAdapter().getView(i, null, drawerList);
			assertEquals(titles[i], ((TextView) row.findViewById(R.id.title)).getText().toString());
			TextView subTitle = (TextView) row.findViewById(R.id.subtitle);
			// Row 0 must show no subtitle, so a hidden subtitle counts as empty text; rows 1 to 5
			// must show their entry of nav_drawer_items_subtitle.
			assertEquals(i == 0 ? "" : subTitles[i], subTitle.getVisibility() == View.VISIBLE ? subTitle.getText().toString() : "");
		}
		assertTrue(activity.getFragmentManager().findFragmentById(R.id.frame_container) instanceof Accueil);
	}

	@Test
	public void drawerTapShowsTheScreenAndClosesTheDrawer() {
		drawer.openDrawer(drawerPane);
		settle();
		// performItemClick goes through the list's click listener as a tap does; position and id
		// are both 1 because the adapter uses the position as id.
		drawerList.performItemClick(drawerList.getAdapter().getView(1, null, drawerList), 1, 1);
		assertShown(WebRadio.class, 1);
		assertFalse(drawer.isDrawerOpen(drawerPane));
	}

	@Test
	public void backWalksTheHistoryThenAsksToQuit() {
		// History 0, 3, 4: back from 4 returns to 3 and then to 0, and back on home asks to quit
		// instead of going further.
		display(3);
		display(4);
		back(Agenda.class, 3);
		back(Accueil.class, 0);
		// The negative button must leave the activity running; a new visit to 3 then backs
		// straight out to home.
		backToQuitDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		settle();
		assertFalse(activity.isFinishing());
		display(3);
		back(Accueil.class, 0);
		// The positive button must finish the activity.
		backToQuitDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		settle();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void revisitKeepsTheOrderOfTheHistory() {
		// Revisiting home moves it to the top instead of adding a second entry: history 3, 4, 0, 1
		// backs out as 0, 4, 3.
		display(3);
		display(4);
		display(0);
		display(1);
		back(Accueil.class, 0);
		back(WebTV.class, 4);
		back(Agenda.class, 3);
	}

	@Test
	public void positionsWithoutDrawerRowAreShownAndReturnedTo() {
		// Positions 6, 7 and 8 have no drawer row, yet they display and join the history like the
		// others.
		display(6);
		assertShown(Events.class, 6);
		display(7);
		assertShown(PetitMessage.class, 7);
		display(8);
		assertShown(Temoignage.class, 8);
		back(PetitMessage.class, 7);
		back(Events.class, 6);
	}

	@Test
	public void homeButtonTogglesTheDrawerAndSettingsShowPreferences() {
		// android.R.id.home is the action bar's home button, which here opens and closes the
		// drawer.
		shadowOf(activity).clickMenuItem(android.R.id.home);
		settle();
		assertTrue(drawer.isDrawerOpen(drawerPane));
		// Settings must be hidden while the drawer is open and visible again once it closes.
		assertFalse(settingsVisible());
		shadowOf(activity).clickMenuItem(android.R.id.home);
		settle();
		assertFalse(drawer.isDrawerOpen(drawerPane));
		assertTrue(settingsVisible());
		shadowOf(activity).clickMenuItem(R.id.action_settings);
		settle();
		// Preferences lives in the main package, so it needs no import.
		assertTrue(activity.getFragmentManager().findFragmentById(R.id.frame_container) instanceof Preferences);
	}

	/**
	 * Builds a new menu and runs the activity's create and prepare callbacks on it, so the result
	 * reflects the drawer's state at the moment of the call.
	 */
	private boolean settingsVisible() {
		Menu menu = new RoboMenu(activity);
		activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		activity.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
		return menu.findItem(R.id.action_settings).isVisible();
	}
}
