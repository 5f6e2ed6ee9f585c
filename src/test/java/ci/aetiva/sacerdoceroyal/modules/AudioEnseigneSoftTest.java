/*
 * Tests the audio teachings screen, position 2 of MainActivity, against a local HTTP server that
 * records each request URI and answers with the body field, or with status 500 when body is null.
 * All HTTP goes through that server as a proxy, AsyncTasks run at once, the media player prepares
 * any source, and binding MusicService yields the instance set up here. Tests can therefore read
 * its player directly. Each test builds the activity through showAudio, then checks the list, the
 * player's source and state, and the notification after each tap or button press.
 */
package ci.aetiva.sacerdoceroyal.modules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import ci.aetiva.sacerdoceroyal.MainActivity;
import ci.aetiva.sacerdoceroyal.R;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioEnseigneSoftTest {

	/**
	 * Base of the mp3 URLs in the served JSON; assertPlaying compares the player's source with URL
	 * plus a file name.
	 */
	private static final String URL = "http://audio.test/";
	/**
	 * Served in the order Foi, Amour, Grâce; the screen sorts by title, so row 0 is Amour, row 1
	 * Foi and row 2 Grâce.
	 */
	private static final String THREE_TEACHINGS = "{\"enseignements\":["
			+ "{\"title\":\"Foi\",\"artist\":\"Yao\",\"mp3\":\"" + URL + "foi.mp3\",\"album_title\":\"A\"},"
			+ "{\"title\":\"Amour\",\"artist\":\"Aya\",\"mp3\":\"" + URL + "amour.mp3\",\"album_title\":\"A\"},"
			+ "{\"title\":\"Grâce\",\"artist\":\"Koffi\",\"mp3\":\"" + URL + "grace.mp3\",\"album_title\":\"A\"}]}";

	private HttpServer server;
	/**
	 * A test may change it before showAudio to alter the next answer; null gives status 500 with
	 * no body.
	 */
	private String body = THREE_TEACHINGS;
	private final List<String> requests = new ArrayList<>();
	private MusicService music;
	private ActivityController<MainActivity> controller;
	private MainActivity activity;

	@Before
	public void setUp() throws Exception {
		// Port 0 lets the system pick a free port, which is read back for the proxy settings.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			requests.add(exchange.getRequestURI().toString());
			byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
			// A length of -1 tells the server there is no body; a positive length is sent as the
			// content length.
			exchange.sendResponseHeaders(body == null ? 500 : 200, bytes.length == 0 ? -1 : bytes.length);
			exchange.getResponseBody().write(bytes);
			exchange.close();
		});
		server.start();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
		// Every source reports a 600000 ms length and prepares after a 100 ms delay.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(600_000, 100));
		// A task's background work runs at once on the thread that executes it; its result reaches
		// the screen when the main looper is idled.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		Application app = RuntimeEnvironment.getApplication();
		// The app's bind and the test's assertions share this one service.
		music = Robolectric.setupService(MusicService.class);
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, MusicService.class), music.onBind(null));
	}

	@After
	public void tearDown() {
		server.stop(0);
		// Cleared so the proxy does not carry over into other test classes in the same JVM.
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
	}

	private void showAudio() {
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		// Each call builds a new activity, so a second showAudio in the same test fetches the list
		// again.
		activity.displayView(2);
		settle();
	}

	private void settle() {
		// One second covers the 100 ms preparation and any results posted to the main looper.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	private ListView list() {
		return (ListView) activity.findViewById(R.id.song_list_soft);
	}

	private String row(int position) {
		View row = list().getAdapter().getView(position, null, list());
		return ((TextView) row.findViewById(R.id.song_title)).getText() + " / "
				+ ((TextView) row.findViewById(R.id.song_artist)).getText();
	}

	private void tapRow(int position) {
		// Position and id are passed as the same value, matching SongAdapter's ids.
		list().performItemClick(list().getAdapter().getView(position, null, list()), position, position);
		settle();
	}

	private void click(int id) {
		activity.findViewById(id).performClick();
		settle();
	}

	private void assertPlaying(String file) {
		// toDataSource wraps the string as setDataSource recorded it, so the comparison is between
		// URLs.
		assertEquals(DataSource.toDataSource(URL + file), shadowOf(music.getPlayer()).getDataSource());
		assertTrue(music.getPlayer().isPlaying());
	}

	private String notificationText() {
		NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		List<Notification> all = shadowOf(manager).getAllNotifications();
		// Null when nothing is posted, which is how a test checks that stop removed the
		// notification.
		return all.isEmpty() ? null : all.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString();
	}

	@Test
	public void listArrivesSortedWithTitleAndArtist() {
		showAudio();
		// The proxy receives the absolute URL, so the first recorded request names the host and
		// path the app fetches.
		assertEquals("http://203.0.113.5/mobile/js/genereplaylistaudio.json.php", requests.get(0));
		assertEquals(3, list().getCount());
		assertEquals("Amour / Aya", row(0));
		assertEquals("Foi / Yao", row(1));
		assertEquals("Grâce / Koffi", row(2));
	}

	@Test
	public void rowTapPlaysItsTeachingWithNotificationOpeningTheAudioScreen() {
		showAudio();
		// Row 1 after sorting is Foi, so foi.mp3 must play and the notification must name it.
		tapRow(1);
		assertPlaying("foi.mp3");
		assertEquals("Enseignement: Foi", notificationText());
		NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		// The notification's PendingIntent is unwrapped to the Intent it would launch, which must
		// open AudioEnseigne on the audio screen.
		Intent opened = shadowOf(shadowOf(manager).getAllNotifications().get(0).contentIntent).getSavedIntent();
		AudioEnseigne screen = Robolectric.buildActivity(AudioEnseigne.class, opened).setup().get();
		settle();
		assertTrue(screen.getFragmentManager().findFragmentById(R.id.frame_container) instanceof AudioEnseigneSoft);
		// After going home and back, a tap on row 0 must still reach the service and play
		// amour.mp3.
		activity.displayView(0);
		settle();
		activity.displayView(2);
		settle();
		tapRow(0);
		assertPlaying("amour.mp3");
	}

	@Test
	public void playPausesResumesStopsAndRestarts() {
		showAudio();
		// With no row chosen, play starts row 0, Amour.
		click(R.id.audioPlayBtn);
		assertPlaying("amour.mp3");
		// The same button pauses a playing song and resumes a paused one where it stopped, so the
		// position after resuming must be past the paused one.
		click(R.id.audioPlayBtn);
		assertTrue(!music.getPlayer().isPlaying());
		int pausedAt = music.getPlayer().getCurrentPosition();
		click(R.id.audioPlayBtn);
		assertPlaying("amour.mp3");
		int playedTo = music.getPlayer().getCurrentPosition();
		assertTrue(playedTo > pausedAt);
		// Stop must halt the player and remove the notification; the next play restarts from the
		// beginning, below the position playback had reached.
		click(R.id.audioArretBtn);
		assertTrue(!music.getPlayer().isPlaying());
		assertNull(notificationText());
		click(R.id.audioPlayBtn);
		assertPlaying("amour.mp3");
		assertTrue(music.getPlayer().getCurrentPosition() < playedTo);
		// A tap on Foi with only 100 ms of looper time, then a play press must leave the position
		// at 0 and a second press must be playing foi.mp3.
		list().performItemClick(list().getAdapter().getView(1, null, list()), 1, 1);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		click(R.id.audioPlayBtn);
		assertEquals(0, music.getPlayer().getCurrentPosition());
		click(R.id.audioPlayBtn);
		assertPlaying("foi.mp3");
	}

	@Test
	public void nextAndPreviousWrapAtBothEnds() {
		showAudio();
		tapRow(2);
		// Forward from the last row wraps to row 0, Amour, and updates the notification; previous
		// from row 0 wraps back to Grâce.
		click(R.id.audioFwdBtn);
		assertPlaying("amour.mp3");
		assertEquals("Enseignement: Amour", notificationText());
		click(R.id.audioPrevBtn);
		assertPlaying("grace.mp3");
	}

	@Test
	public void offlineShowsThePanelAndResumeOrRefreshFetchesOnceOnline() {
		ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		android.net.NetworkInfo network = connectivity.getActiveNetworkInfo();
		// With no active network the screen must show the error panel, hide the list and send no
		// request.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		showAudio();
		assertTrue(activity.findViewById(R.id.RL_errorConnection).isShown());
		assertTrue(!list().isShown());
		assertTrue(requests.isEmpty());
		shadowOf(connectivity).setActiveNetworkInfo(network);
		// pause and resume are enough for the screen to check again and fetch once a network is
		// back.
		controller.pause().resume();
		settle();
		assertTrue(list().isShown());
		assertEquals(3, list().getCount());
		shadowOf(connectivity).setActiveNetworkInfo(null);
		controller.pause().resume();
		// No settle is needed: the panel is already shown when resume returns.
		assertTrue(activity.findViewById(R.id.RL_errorConnection).isShown());
		shadowOf(connectivity).setActiveNetworkInfo(network);
		// The panel's refresh button fetches again once online.
		click(R.id.btnRefreshViewErrConnexion);
		assertTrue(list().isShown());
		assertEquals(3, list().getCount());
	}

	@Test
	public void entryMissingAKeyEndsTheListAndAFailedRequestLeavesItEmptyAndUnplayable() {
		// Dropping Amour's artist key leaves the server order Foi, Amour, Grâce with Amour
		// incomplete; only Foi is listed, so parsing stops at the first entry missing a key, in
		// server order, before sorting.
		body = THREE_TEACHINGS.replace(",\"artist\":\"Aya\"", "");
		showAudio();
		assertEquals(1, list().getCount());
		assertEquals("Foi / Yao", row(0));
		// null makes the server answer 500, so the list must be empty and forward, previous and
		// play must neither throw nor start playback.
		body = null;
		showAudio();
		assertEquals(0, list().getCount());
		click(R.id.audioFwdBtn);
		click(R.id.audioPrevBtn);
		click(R.id.audioPlayBtn);
		assertTrue(!music.getPlayer().isPlaying());
	}

	@Test
	public void endStopsTheServiceAndEndsTheProcess() {
		showAudio();
		// Turns System.exit into an exception, so the test JVM survives and the exit status can be
		// checked.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(java.security.Permission perm) {
			}

			@Override
			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}
		});
		try {
			shadowOf(activity).clickMenuItem(R.id.action_end);
			// Reached only if the end item never called exit.
			throw new AssertionError("the process did not end");
		} catch (SecurityException e) {
			assertEquals("exit 0", e.getMessage());
		} finally {
			System.setSecurityManager(null);
		}
		// Before exiting, the end item must have stopped MusicService.
		assertEquals(MusicService.class.getName(),
				shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
	}
}
