/*
 * Settings screen: a fragment that only inflates module_preferences into the container, shown from
 * MainActivity's settings menu item.
 */
package ci.aetiva.sacerdoceroyal;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class Preferences extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		return inflater.inflate(R.layout.module_preferences, container, false);

	}
}
