package ci.aetiva.sacerdoceroyal;

import android.app.Application;

/**
 * The application object. Events, PetitMessage and Temoignage cast the application context to it.
 */
public class GlobalClass extends Application {
}
