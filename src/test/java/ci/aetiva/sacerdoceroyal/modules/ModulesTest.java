/*
 * Drives MainActivity under Robolectric through its navigation positions and checks each screen
 * against shadowed Android services: connectivity, media playback, dialogs and a web view. Every
 * test gets a fresh activity, and start() saves its default active network so a test can remove it
 * with null and later restore it. The helpers switch screens or click views, then idle the main
 * looper so posted work runs before the assertions. The radio tests reach the fragment's private
 * player by reflection and read its shadow state, while the video tests read the shadow web view's
 * last URL and chrome client.
 */
package ci.aetiva.sacerdoceroyal.modules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Fragment;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebView;
import android.widget.TextView;

import ci.aetiva.sacerdoceroyal.MainActivity;
import ci.aetiva.sacerdoceroyal.R;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class ModulesTest {

	/**
	 * Both video tests compare the loaded URL against this value, and it also serves as the page
	 * URL passed to onJsAlert.
	 */
	private static final String VIDEO_PAGE = "http://203.0.113.5/mobile/data.php?action=video";

	private MainActivity activity;
	private ConnectivityManager connectivity;
	private NetworkInfo network;

	@Before
	public void start() {
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		// The connectivity test relies on this default network counting as mobile rather than wifi
		// once it is restored.
		network = connectivity.getActiveNetworkInfo();
	}

	private Fragment show(int position) {
		activity.displayView(position);
		// Idling runs whatever the switch posted to the main looper, so findFragmentById returns
		// the new screen rather than the previous one.
		shadowOf(Looper.getMainLooper()).idle();
		return activity.getFragmentManager().findFragmentById(R.id.frame_container);
	}

	private void click(int id) {
		activity.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static android.media.MediaPlayer player(Fragment radio) throws Exception {
		// The field is looked up on WebRadio, so the fragment at position 1 must be a WebRadio or
		// field.get throws IllegalArgumentException.
		Field field = WebRadio.class.getDeclaredField("mPlayer");
		field.setAccessible(true);
		return (android.media.MediaPlayer) field.get(radio);
	}

	private int image(int id) {
		// Screens are checked by the resource their background was created from, which works only
		// when that background was set from a resource id.
		return shadowOf(activity.findViewById(id).getBackground()).getCreatedFromResId();
	}

	@Test
	public void connectionFlagsFollowTheActiveNetwork() {
		shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		// The static flags are read after CheckConnection, so each assertion reflects the most
		// recent call.
		assertTrue(activity.CheckConnection());
		assertTrue(MainActivity.isWifiConnected() && !MainActivity.isMobileConnected());
		shadowOf(connectivity).setActiveNetworkInfo(network);
		assertTrue(activity.CheckConnection());
		assertTrue(!MainActivity.isWifiConnected() && MainActivity.isMobileConnected());
		shadowOf(connectivity).setActiveNetworkInfo(null);
		assertFalse(activity.CheckConnection());
		assertFalse(MainActivity.isWifiConnected() || MainActivity.isMobileConnected() || MainActivity.isEtatConnexion());
	}

	@Test
	public void webRadioPlaysTheStreamOnceReadyStopsOnSecondTapAndIsReleasedOnLeaving() throws Exception {
		// Every source reports a 600000 ms duration and a 500 ms preparation delay, so preparation
		// completes only after the looper has advanced past 500 ms.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(600_000, 500));
		android.media.MediaPlayer player = player(show(1));
		assertTrue(activity.findViewById(R.id.BtnCtrlRadio).isEnabled());
		// No idling here, so the dialog, data source and stop image are checked while preparation
		// is still pending.
		activity.findViewById(R.id.BtnCtrlRadio).performClick();
		Dialog loading = ShadowDialog.getLatestDialog();
		assertTrue(loading.isShowing());
		assertEquals(DataSource.toDataSource("http://203.0.113.5:8000/radio_live.ogg"), shadowOf(player).getDataSource());
		assertEquals(R.drawable.btn_stop_radio, image(R.id.BtnCtrlRadio));
		// One second exceeds the 500 ms delay, so preparation completes, playback starts and the
		// dialog closes.
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
		assertTrue(player.isPlaying());
		assertFalse(loading.isShowing());
		click(R.id.BtnCtrlRadio);
		// The player is in IDLE, not paused, so the next tap has to set the data source again.
		assertEquals(ShadowMediaPlayer.State.IDLE, shadowOf(player).getState());
		assertEquals(R.drawable.btn_play_radio, image(R.id.BtnCtrlRadio));
		click(R.id.BtnCtrlRadio);
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
		show(0);
		// Leaving for position 0 must release the player, which the shadow reports as END.
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
	}

	@Test
	public void webRadioFailureClosesTheDialogAndTheNextTapTriesAgain() throws Exception {
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(600_000, 500));
		android.media.MediaPlayer player = player(show(1));
		click(R.id.BtnCtrlRadio);
		// The error arrives before the 500 ms preparation delay has elapsed.
		shadowOf(player).invokeErrorListener(android.media.MediaPlayer.MEDIA_ERROR_UNKNOWN, android.media.MediaPlayer.MEDIA_ERROR_IO);
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertEquals(R.drawable.btn_play_radio, image(R.id.BtnCtrlRadio));
		// The same player object is reused after the failure, and a new tap prepares it again.
		click(R.id.BtnCtrlRadio);
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
		assertTrue(player.isPlaying());
		click(R.id.BtnCtrlRadio);
		// The next setDataSource with exactly this source throws, which exercises the synchronous
		// failure path.
		ShadowMediaPlayer.addException(DataSource.toDataSource("http://203.0.113.5:8000/radio_live.ogg"), new java.io.IOException("unreachable"));
		click(R.id.BtnCtrlRadio);
		// No idling is needed, because this failure closes the dialog and restores the play image
		// during the click itself.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertEquals(R.drawable.btn_play_radio, image(R.id.BtnCtrlRadio));
	}

	@Test
	public void webRadioOfflineShowsTheMessageAndRefreshEnablesPlay() {
		// The network is removed before the screen is shown, so the fragment's first check sees no
		// connection.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		show(1);
		TextView message = (TextView) activity.findViewById(R.id.MsgInfoViewRadio);
		assertTrue(message.isShown());
		assertEquals(activity.getString(R.string.no_wifi_or_mobile), message.getText().toString());
		assertFalse(activity.findViewById(R.id.BtnCtrlRadio).isEnabled());
		assertEquals(R.drawable.play_radio_grise, image(R.id.BtnCtrlRadio));
		shadowOf(connectivity).setActiveNetworkInfo(network);
		click(R.id.btnRefreshConnexRadio);
		assertTrue(activity.findViewById(R.id.BtnCtrlRadio).isEnabled());
		assertFalse(message.isShown() || activity.findViewById(R.id.btnRefreshConnexRadio).isShown());
	}

	@Test
	public void videoPageLoadsWithJavaScriptAndItsAlertsAreConfirmedAndLogged() {
		show(5);
		WebView web = (WebView) activity.findViewById(R.id.WebViewVOD);
		assertEquals(VIDEO_PAGE, shadowOf(web).getLastLoadedUrl());
		assertTrue(web.getSettings().getJavaScriptEnabled());
		boolean[] confirmed = {false};
		// The receiver records the outcome in a one-element array because a lambda cannot assign a
		// local variable.
		JsResult result = new JsResult(r -> confirmed[0] = r.getResult());
		// A true return means the client handled the alert itself, and confirmed[0] shows that it
		// confirmed the result.
		assertTrue(shadowOf(web).getWebChromeClient().onJsAlert(web, VIDEO_PAGE, "bonjour", result));
		assertTrue(confirmed[0]);
		assertEquals("bonjour", ShadowLog.getLogsForTag("WebViewDemo").get(0).msg);
	}

	@Test
	public void videoOfflineShowsThePanelAndRefreshLoadsOnceOnline() {
		shadowOf(connectivity).setActiveNetworkInfo(null);
		show(5);
		WebView web = (WebView) activity.findViewById(R.id.WebViewVOD);
		assertTrue(activity.findViewById(R.id.RL_errorConnection).isShown());
		assertFalse(web.isShown());
		// A null last URL shows that nothing was loaded while offline.
		assertNull(shadowOf(web).getLastLoadedUrl());
		shadowOf(connectivity).setActiveNetworkInfo(network);
		click(R.id.btnRefreshViewErrConnexion);
		assertTrue(web.isShown());
		assertEquals(VIDEO_PAGE, shadowOf(web).getLastLoadedUrl());
	}

	@Test
	public void otherScreensOpenWithTheirLayout() {
		// These positions are checked only for having an inflated view.
		for (int position : new int[] {3, 4, 6, 7, 8}) {
			assertNotNull(show(position).getView());
		}
		// The settings item replaces the fragment in the same container, so that fragment is read
		// again after idling.
		shadowOf(activity).clickMenuItem(R.id.action_settings);
		shadowOf(Looper.getMainLooper()).idle();
		View settings = activity.getFragmentManager().findFragmentById(R.id.frame_container).getView();
		assertTrue(settings.isShown());
	}
}
