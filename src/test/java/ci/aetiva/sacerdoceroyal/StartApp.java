/*
 * Drives the app from the command line. run starts the local teachings server from a TSV file,
 * routes all HTTP through it, sets up Robolectric's media player and service binding, builds
 * MainActivity, then replays the taps property. act performs one step; settle waits for background
 * tasks and the main looper. show then prints the screen as text: action bar, menu, drawer rows,
 * the current fragment's views and players, the music service, notifications and any open dialog.
 * A SecurityManager turns System.exit into an exception, so a step that ends the process is
 * reported and the run stops.
 */
package ci.aetiva.sacerdoceroyal;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Fragment;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.widget.DrawerLayout;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import ci.aetiva.sacerdoceroyal.modules.MusicService;

import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import serveur.ServeurEnseignements;

/**
 * Not a test: starts the app in its host here, Robolectric, with the server's stand-in.
 * mvn test -Dtest=StartApp -Dtaps=STEP,STEP,... prints the screen, then acts each step and prints
 * it again. A step is a drawer row number, back, yes or no (the open dialog), offline or online,
 * away (the app goes to the background and comes back),
 * the id name of a view to click, LIST:N (row N of the list with that id name) or menu:ITEM.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	/**
	 * A single thread, so submitting an empty task and waiting for it means every AsyncTask queued
	 * before it has finished.
	 */
	private final ExecutorService background = Executors.newSingleThreadExecutor();
	private ActivityController<MainActivity> controller;
	private MainActivity activity;
	private MusicService music;

	@Test
	public void run() throws Exception {
		HttpServer server = ServeurEnseignements.start("stubs/enseignements.tsv");
		// Every plain HTTP request, whatever host it names, goes through this proxy, so the app's
		// own server URL reaches the local server unchanged.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
		// The host's part: the media player prepares any source, the service binds as on a phone,
		// and AsyncTasks run on a thread of ours so that each step can wait for them.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(600_000, 200));
		// AsyncTasks then run on the background thread, which settle waits on, instead of
		// Robolectric's default executor.
		ShadowPausedAsyncTask.overrideExecutor(background);
		Application app = RuntimeEnvironment.getApplication();
		// One service instance created up front; the app's bindService for MusicService receives
		// its binder, so show inspects the same player the app drives.
		music = Robolectric.setupService(MusicService.class);
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, MusicService.class), music.onBind(null));
		ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Kept so that the online step can restore it after offline has set the active network to
		// null.
		NetworkInfo network = connectivity.getActiveNetworkInfo();
		System.setSecurityManager(new SecurityManager() {
			// Left empty so that installing this manager allows everything except exit.
			@Override
			public void checkPermission(java.security.Permission perm) {
			}

			@Override
			public void checkExit(int status) {
				throw new SecurityException("System.exit(" + status + ")");
			}
		});
		try {
			controller = Robolectric.buildActivity(MainActivity.class).setup();
			activity = controller.get();
			settle();
			show("start");
			// Steps are separated by commas; empty entries are skipped, so a missing property
			// (split gives one empty string) only prints the start screen.
			for (String step : System.getProperty("taps", "").split(",")) {
				if (step.isEmpty()) continue;
				try {
					act(step, connectivity, network);
				} catch (SecurityException e) {
					// Once exit is called no further steps run; the finally block still removes
					// the manager and stops the server.
					System.out.println("\n== " + step + "\nthe process ends: " + e.getMessage());
					return;
				}
				settle();
				show(step);
			}
		} finally {
			// Clearing the manager restores normal System.exit for the rest of the JVM.
			System.setSecurityManager(null);
			server.stop(0);
		}
	}

	private void act(String step, ConnectivityManager connectivity, NetworkInfo network) {
		// Fetched before the step acts, so yes and no answer the dialog that was open when the
		// step began.
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (step.matches("\\d+")) {
			clickRow((ListView) activity.findViewById(R.id.list_slidermenu), Integer.parseInt(step));
		} else if (step.equals("back")) {
			activity.onBackPressed();
		} else if (step.equals("yes") || step.equals("no")) {
			((AlertDialog) dialog).getButton(step.equals("yes") ? AlertDialog.BUTTON_POSITIVE
					: AlertDialog.BUTTON_NEGATIVE).performClick();
		} else if (step.equals("away")) {
			// Runs the lifecycle of leaving for the background and returning: pause, stop,
			// restart, resume.
			controller.pause().stop().restart().resume();
		} else if (step.equals("offline") || step.equals("online")) {
			// With a null active network the app sees no connection; online puts back the one
			// saved at start.
			shadowOf(connectivity).setActiveNetworkInfo(step.equals("online") ? network : null);
		} else if (step.startsWith("menu:")) {
			// The item is named by its id name, looked up in the app's resources first and then in
			// android's, so menu:home reaches android.R.id.home.
			shadowOf(activity).clickMenuItem(id(step.substring(5)));
		} else if (step.contains(":")) {
			String[] list = step.split(":");
			clickRow((ListView) activity.findViewById(id(list[0])), Integer.parseInt(list[1]));
		} else {
			// Anything else is a view id name; an unknown name gives id 0, findViewById returns
			// null and the click throws, ending the run.
			activity.findViewById(id(step)).performClick();
		}
	}

	private int id(String name) {
		int id = activity.getResources().getIdentifier(name, "id", activity.getPackageName());
		// getIdentifier returns 0 for an unknown name, which is the cue to try the android
		// package.
		return id != 0 ? id : activity.getResources().getIdentifier(name, "id", "android");
	}

	private static void clickRow(ListView list, int position) {
		// Uses the row the list has laid out when it is on screen, so the click reaches the real
		// child; with first visible row 3, position 5 is child 2. Otherwise a detached row is
		// built just to carry the click.
		View row = list.getChildAt(position - list.getFirstVisiblePosition());
		if (row == null) row = list.getAdapter().getView(position, null, list);
		list.performItemClick(row, position, list.getItemIdAtPosition(position));
	}

	private void settle() throws Exception {
		// Three rounds, so that work started by one round, such as a task result that posts more
		// work, also gets time to complete.
		for (int i = 0; i < 3; i++) {
			background.submit(() -> { }).get();
			// Moves the main looper's clock on by 500 ms, running posted messages, animations and
			// player preparations due in that time.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
			// The drawer slides as the screen is drawn, which the host here doesn't do by itself.
			activity.findViewById(R.id.drawer_layout).computeScroll();
		}
	}

	private void show(String step) throws Exception {
		System.out.println("\n== " + step);
		// A finished activity is reported and nothing else is printed.
		if (activity.isFinishing()) {
			System.out.println("the activity has finished");
			return;
		}
		DrawerLayout drawer = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
		System.out.println("action bar: " + activity.getActionBar().getTitle()
				+ (drawer.isDrawerOpen(activity.findViewById(R.id.drawerPane)) ? "  (drawer open)" : ""));
		// The options menu is rebuilt on each print, so hidden items follow the current drawer
		// state.
		Menu menu = new RoboMenu(activity);
		activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		activity.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
		for (int i = 0; i < menu.size(); i++) {
			System.out.println("menu: " + menu.getItem(i).getTitle() + (menu.getItem(i).isVisible() ? "" : " (hidden)"));
		}
		ListView rows = (ListView) activity.findViewById(R.id.list_slidermenu);
		for (int i = 0; i < rows.getCount(); i++) {
			// [x] marks the row the drawer list has checked.
			System.out.println("drawer row " + i + (rows.isItemChecked(i) ? " [x] " : " [ ] ")
					+ texts(rows.getAdapter().getView(i, null, rows)));
		}
		Fragment screen = activity.getFragmentManager().findFragmentById(R.id.frame_container);
		System.out.println("screen: " + (screen == null ? "none" : screen.getClass().getSimpleName()));
		// getView is null for a fragment without a view, so only a fragment that has one is
		// walked.
		if (screen != null && screen.getView() != null) {
			showViews(screen.getView(), "  ");
			// getDeclaredFields sees only fields declared on the fragment's own class; any
			// MediaPlayer among them is printed, whatever its name.
			for (Field field : screen.getClass().getDeclaredFields()) {
				if (field.getType() == MediaPlayer.class) {
					field.setAccessible(true);
					showPlayer((MediaPlayer) field.get(screen));
				}
			}
		}
		// The service's player is printed only once a list has been handed to it.
		if (music.getSongs() != null) {
			System.out.print("music service, song " + music.getSongPosn() + ": ");
			showPlayer(music.getPlayer());
		}
		for (Notification notification : shadowOf((NotificationManager) activity.getSystemService(
				Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
			System.out.println("notification: " + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
		}
		// Only the latest dialog is looked at, and only while showing; ProgressDialog is tested
		// first because it is itself an AlertDialog.
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog instanceof ProgressDialog && dialog.isShowing()) {
			System.out.println("dialog: " + shadowOf((ProgressDialog) dialog).getMessage());
		} else if (dialog instanceof AlertDialog && dialog.isShowing()) {
			AlertDialog alert = (AlertDialog) dialog;
			System.out.println("dialog: " + shadowOf(alert).getMessage() + " ["
					+ alert.getButton(AlertDialog.BUTTON_POSITIVE).getText() + "] ["
					+ alert.getButton(AlertDialog.BUTTON_NEGATIVE).getText() + "]");
		}
	}

	private void showViews(View view, String indent) {
		// isShown is false when the view or any ancestor is hidden, so a hidden view and
		// everything under it are skipped.
		if (!view.isShown()) return;
		// A view without an id prints with an empty name.
		String name = view.getId() > 0 ? activity.getResources().getResourceEntryName(view.getId()) : "";
		// Lists and web views are tested before ViewGroup because both are ViewGroups; a list
		// prints every adapter row, laid out or not.
		if (view instanceof ListView) {
			ListView list = (ListView) view;
			System.out.println(indent + "list " + name + ": " + list.getCount() + " rows");
			for (int i = 0; i < list.getCount(); i++) {
				System.out.println(indent + "  " + i + ": " + texts(list.getAdapter().getView(i, null, list)));
			}
		} else if (view instanceof WebView) {
			System.out.println(indent + "web view " + name + ": " + shadowOf((WebView) view).getLastLoadedUrl()
					+ (((WebView) view).getSettings().getJavaScriptEnabled() ? " (JavaScript on)" : ""));
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				showViews(((ViewGroup) view).getChildAt(i), indent);
			}
		} else if (view.isClickable()) {
			int image = shadowOf(view.getBackground()).getCreatedFromResId();
			System.out.println(indent + "button " + name + ": "
					+ (image > 0 ? activity.getResources().getResourceEntryName(image) : "")
					+ (view.isEnabled() ? "" : " (disabled)"));
		} else if (view instanceof TextView) {
			System.out.println(indent + "text " + name + ": " + ((TextView) view).getText());
		}
	}

	private static String texts(View view) {
		// A TextView adds its text and a space only while visible, so a hidden subtitle adds
		// nothing; a plain View adds an empty string.
		if (view instanceof TextView) return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText() + " " : "";
		StringBuilder texts = new StringBuilder();
		// The condition tests the type as well as the index, so views that are not groups never
		// enter the loop.
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			texts.append(texts(((ViewGroup) view).getChildAt(i)));
		}
		return texts.toString();
	}

	private static void showPlayer(MediaPlayer player) throws Exception {
		ShadowMediaPlayer shadow = shadowOf(player);
		// DataSource keeps its source in a private field, read here by reflection so the URL or
		// path itself is printed.
		Field source = DataSource.class.getDeclaredField("dataSource");
		source.setAccessible(true);
		// A playing player also prints its current position in milliseconds.
		System.out.println("player " + shadow.getState() + (shadow.getDataSource() == null ? ""
				: " " + source.get(shadow.getDataSource())) + (player.isPlaying() ? " playing at " + player.getCurrentPosition() + " ms" : ""));
	}
}
