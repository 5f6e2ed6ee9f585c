/*
 * Shows a fixed screen: onCreateView casts the application context to GlobalClass, then inflates
 * module_petitmessage without attaching it and returns it.
 */
package ci.aetiva.sacerdoceroyal.modules;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ci.aetiva.sacerdoceroyal.GlobalClass;
import ci.aetiva.sacerdoceroyal.R;

public class PetitMessage extends Fragment {

	public String urlPtitMsg;
	
	public  View onCreateView(  LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		// The cast throws ClassCastException if the application is not a GlobalClass.
		GlobalClass globalVar = ((GlobalClass) getActivity().getApplicationContext());	
		View rootView = inflater.inflate(R.layout.module_petitmessage,container, false);
		
        
	     
		
		return rootView;
	}
}
