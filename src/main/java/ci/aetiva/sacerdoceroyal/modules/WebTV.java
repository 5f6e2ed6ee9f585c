/*
 * Web TV screen fragment with no logic of its own: it returns the module_webtv layout unattached,
 * leaving the fragment manager to place it in its container.
 */
package ci.aetiva.sacerdoceroyal.modules;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ci.aetiva.sacerdoceroyal.R;

/**
 * Only inflates the module_webtv layout.
 */
public class WebTV extends Fragment {

	public  View onCreateView(  LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		return inflater.inflate(R.layout.module_webtv,container, false);
	}
}
