package ci.aetiva.sacerdoceroyal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import ci.aetiva.sacerdoceroyal.modules.Accueil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	private MainActivity activity;
	private ListView drawerList;

	@Before
	public void start() {
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		drawerList = (ListView) activity.findViewById(R.id.list_slidermenu);
	}

	@Test
	public void opensOnHomeWithTheSixDrawerRows() {
		String[] titles = activity.getResources().getStringArray(R.array.nav_drawer_items);
		String[] subTitles = activity.getResources().getStringArray(R.array.nav_drawer_items_subtitle);
		assertEquals("Accueil", activity.getActionBar().getTitle());
		assertEquals(6, drawerList.getCount());
		for (int i = 0; i < 6; i++) {
			View row = drawerList.getAdapter().getView(i, null, drawerList);
			assertEquals(titles[i], ((TextView) row.findViewById(R.id.title)).getText().toString());
			TextView subTitle = (TextView) row.findViewById(R.id.subtitle);
			assertEquals(i == 0 ? "" : subTitles[i], subTitle.getVisibility() == View.VISIBLE ? subTitle.getText().toString() : "");
		}
		assertTrue(activity.getFragmentManager().findFragmentById(R.id.frame_container) instanceof Accueil);
	}
}
