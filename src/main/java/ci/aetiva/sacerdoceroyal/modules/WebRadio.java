package ci.aetiva.sacerdoceroyal.modules;

import android.app.Fragment;
import android.app.ProgressDialog;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import ci.aetiva.sacerdoceroyal.MainActivity;
import ci.aetiva.sacerdoceroyal.R;

/**
 * Fragment qui gere l'activite Web radio
 *
 */
public class WebRadio extends Fragment {

    private ProgressDialog pDialog;
    private MediaPlayer mPlayer;
    //Lien de la web radio
    private String URL_radio = "http://203.0.113.5:8000/radio_live.ogg";
    private Uri uriRadio;
    private boolean lectureEnCours= false;

    public ImageButton buttonPlay;
    public TextView infTxt;
    public ImageButton buttonRefresh;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        //On instancie le layout XML
        View rootView = inflater.inflate(R.layout.module_webradio, container, false);

        //On instancie le media player
        mPlayer = new MediaPlayer();
        // The stream type has to be set before the player is prepared.
        mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        uriRadio = Uri.parse(URL_radio);

        //On recupere les vues du layout
        buttonPlay = (ImageButton) rootView.findViewById(R.id.BtnCtrlRadio);
        infTxt = (TextView) rootView.findViewById(R.id.MsgInfoViewRadio);
        buttonRefresh = (ImageButton) rootView.findViewById(R.id.btnRefreshConnexRadio);

        buttonPlay.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {


                //On appel la fonction de controle de la radio
                ControleRadio();
            }
        });

        //On controle l'etat de la connexion via le boutton du wifi
        buttonRefresh.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                CheckLocalConnection();
            }
        });


        return  rootView;
    }

    /**
     * controle l'etat de la connexion Local
     */
    public void CheckLocalConnection() {
        ((MainActivity)getActivity()).CheckConnection();

        // This reads the state that CheckConnection has just updated, so the call above must come
        // first.
        if(MainActivity.isEtatConnexion()){
            Log.e("CheckLocalConnection","dans if");
            infTxt.setVisibility(View.INVISIBLE);
            buttonRefresh.setVisibility(View.INVISIBLE);
            buttonPlay.setEnabled(true);
            buttonPlay.setBackgroundResource(R.drawable.play_radio);

        }else {
            Log.e("CheckLocalConnection","dans else");
            infTxt.setText(R.string.no_wifi_or_mobile);
            infTxt.setBackgroundResource(R.drawable.style_error_texte);
            infTxt.setVisibility(View.VISIBLE);
            buttonPlay.setEnabled(false);
            buttonPlay.setActivated(false);
            buttonPlay. setBackgroundResource(R.drawable.play_radio_grise);
            buttonRefresh.setVisibility(View.VISIBLE);
        }
    }
     @Override
    public void onResume() {
        super.onResume();
         Log.e("Resume:","onresume");
         // The connection is checked each time the fragment comes back, so the buttons match the
         // current network.
         CheckLocalConnection();
         Log.e("Resume:","fin onresume");
     }

    @Override
    public void onDestroy() {
        //On libere le media player avec l'ecran: la radio s'arrete
        mPlayer.release();
        mPlayer = null;
        super.onDestroy();
    }

    
    /**
     * Lance ou arrete la lecture de la radio
     */
    public void ControleRadio () {
    	
        System.out.println("Dans controle");


       // Only a stream that has started counts as playing, so a tap during preparation takes the
       // else branch.
       if(mPlayer != null && mPlayer.isPlaying()){
            System.out.println("Dans controle if:"+mPlayer.isPlaying());

           //On verifie l'etat du player et on le stop et le reset si c'est la cas
            mPlayer.stop();
            // Reset returns the player to its idle state, the only state in which the next tap can
            // call setDataSource again.
            mPlayer.reset();

           //On remet l'image du boutton play
            buttonPlay.setBackgroundResource(R.drawable .btn_play_radio);


        }else{


                    System.out.println("Dans controle else");
                try
                {
                    System.out.println("Dans controle else try");

                    //On configure la couleur du boutton
                    buttonPlay.setBackgroundResource(R.drawable.btn_stop_radio);

                    //On affiche le ProgressDialog
                    pDialog = new ProgressDialog(getActivity());
                    // The message joins the two strings with a space.
                    pDialog.setMessage(getActivity().getApplicationContext().getResources().getString(R.string.chargement)+" "+getActivity().getApplicationContext().getResources().getString(R.string.patientez));
                    // The dialog cannot be dismissed by the user; only onPrepared closes it.
                    pDialog.setCancelable(false);
                    pDialog.show();

                    //On commence le streaming
                    mPlayer.setDataSource(URL_radio);
                    // Both listeners are attached before prepareAsync so that no callback is
                    // missed.
                    mPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

                        @Override
                        public void onPrepared(MediaPlayer mp) {

                            pDialog.hide();
                            mp.start();
                        }
                    });

                    mPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                        @Override
                        public boolean onError(MediaPlayer mp, int what, int extra) {

                            Log.e("Error int:",what+" et "+extra);
                            //On ferme le ProgressDialog et on remet le player a zero pour le prochain essai
                            pDialog.hide();
                            mp.reset();
                            buttonPlay.setBackgroundResource(R.drawable.btn_play_radio);
                            // Returning false means the error is not handled here, so MediaPlayer
                            // then calls its completion listener.
                            return false;
                        }
                    });
                    // Preparation runs in the background and returns at once; playback starts in
                    // onPrepared.
                    mPlayer.prepareAsync();

                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    pDialog.hide();
                    mPlayer.reset();
                    buttonPlay.setBackgroundResource(R.drawable.btn_play_radio);
                }
            }




}

}
