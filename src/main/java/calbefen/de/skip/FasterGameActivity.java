/*
 * Runs a timed tap game in which the player catches one UFO at a time. A 3, 2, 1, "los" countdown
 * places the first UFO and starts the game. The Handler then calls run() every 50 ms, and each
 * tick updates the score, round and time bar, replaces a UFO that has lived too long, and checks
 * for game over or round end. A tap counts a catch, adds the round number to the score and spawns
 * the next UFO. Each round shortens UFO lifetime. The high score is kept in this activity's
 * private preferences, and dialogs handle game over and the back key.
 */
package calbefen.de.skip;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Date;
import java.util.Random;

public class FasterGameActivity extends Activity implements View.OnClickListener, Runnable
{	
	/**
	 * Interval between ticks, in milliseconds.
	 */
	private static final long DELAY_MILLIS = 50;
	/**
	 * Ticks per round.
	 */
	private static final int TIME = 100;
	
	private ViewGroup spielbereich;
	private Handler handler;
	private Vibrator vibrator;
	private int punkte;
	private TextView startSequenz;
	/**
	 * Catches needed to finish the current round; starteRunde sets it.
	 */
	private int ufos;
	private int runde;
	private int zeit;
	
	private int highscore;
	private Random zufallsGenerator;
	private boolean spielLaeuft = false;
    private int gefangeneUfos;
    /**
     * Age in milliseconds beyond which ufoVerschwinden replaces a UFO; after the first replacement
     * it follows hoechstAlter.
     */
    private int hoechstalterUfo;
    /**
     * UFO lifetime for the current round, lowered by faster each round.
     */
    private int hoechstAlter;
    private String html;
    /**
     * Display density; it is first set by bildschirmAktualisieren and scales the UFO and the time
     * bar.
     */
    private float massstab;
    private MediaPlayer mp = null;
    
    public void onCreate(Bundle saveInstanceState)
	{
		super.onCreate(saveInstanceState);
		
		setContentView(R.layout.game);

		zufallsGenerator = new Random();
		handler = new Handler();
		
		// Page shown in the game-over dialog's web view; the dialog enables JavaScript for it.
		html =
				"<html>"
				+ "<body style = 'margin:0;padding:0'><script type='text/javascript' src='https://ad.leadbolt.net/show_app_ad.js?section_id=YOUR_SECTION_ID'></script> "
				+ "</body>" + "</html>";
		
		bildschirmVorbereitung();
	}
	
	private void bildschirmVorbereitung()
	{
		spielbereich = (ViewGroup) findViewById(R.id.spielbereich);
		// Clears the previous game's UFO, because this also runs when a game is restarted from a
		// dialog.
		spielbereich.removeAllViews();
		LinearLayout hintergrund = (LinearLayout) findViewById(R.id.hintergrund);
		hintergrund.setBackgroundResource(R.drawable.runde1);
		spielVorbereitung();
	}

	private void spielVorbereitung() 
	{	
		// A restart from a dialog releases the player of the game before.
		if (mp != null)
		{
			mp.release();
		}
		mp = MediaPlayer.create(this, R.raw.musik_faster);
		mp.start();
		
		mp.setLooping(true);		
		// Setting this to 1 ms makes the first tick replace the first UFO. On the very first game,
		// massstab is still 0 when that UFO is placed, so it has zero size until then.
		hoechstalterUfo = 1;
		hoechstAlter = 600;

		loadHighscore();
		startsequenz(3);
	}
	
	@Override
	protected void onPause() 
	{
		mp.release();
		super.onPause();
		
		// Drops any pending tick so the game loop stops while paused.
		handler.removeCallbacks(this);
		
		// A game that is left is over: it is finished and mode selection takes its place, unless
		// the game-over dialog's back button has already done both.
		if (!isFinishing())
		{
			Intent myIntent = new Intent(FasterGameActivity.this, AuswahlActivity.class);
			FasterGameActivity.this.startActivity(myIntent);
			finish();
		}
	}
	
	@Override
	protected void onDestroy()
	{
		mp.release();
		super.onDestroy();
	}
	
	/**
	 * Counts down by recursion: each fade-in's end callback calls this with k - 1. Starting from
	 * 3, it shows 3, 2, 1 and then the "los" string, and only the end of that last fade starts the
	 * game.
	 */
	private void startsequenz(final int k)
	{
		startSequenz = (TextView) findViewById(R.id.startsequenz);
		startSequenz.setVisibility(View.VISIBLE);
		
		if (k == 0)
		{
			final Animation startanim = AnimationUtils.loadAnimation(this, R.anim.abc_fade_in);
			startSequenz.setText(getResources().getString(R.string.los));
			startSequenz.startAnimation(startanim);			
			startanim.setAnimationListener(new SimpleAnimationListener()
			{
				public void onAnimationEnd(Animation animation)
				{
					startSequenz.setVisibility(View.GONE);
		        	ufoAnzeigen();
		       		spielStarten();
				}
			});
		}
		else
		{			
			startSequenz.setText(String.valueOf(k));			
			final Animation runterzaehlen = AnimationUtils.loadAnimation(this, R.anim.abc_fade_in);			
			runterzaehlen.setAnimationListener(new SimpleAnimationListener()
			{
				@Override
				public void onAnimationEnd(Animation animation)
				{
					super.onAnimationEnd(animation);
					startsequenz(k - 1);
				}
			});
			
			startSequenz.startAnimation(runterzaehlen);			
		}
	}
	
	private void spielStarten()
	{
		spielLaeuft = true;
		runde = 0;
		punkte = 0;
		starteRunde();
	}
	
	/**
	 * Round r needs 2r catches within TIME ticks. For example, round 3 needs 6 catches and looks
	 * up the drawable "runde3". An id of 0 means there is no such drawable, and the previous
	 * background stays.
	 */
	private void starteRunde()
	{
		runde++;
		faster(runde);
		ufos = runde * 2;
		gefangeneUfos = 0;
		zeit = TIME;
		
		int id = getResources().getIdentifier("runde" + Integer.toString(runde), "drawable", getPackageName());
		if (id > 0)
		{
			LinearLayout l = (LinearLayout) findViewById(R.id.hintergrund);
			l.setBackgroundResource(id);
		}

		bildschirmAktualisieren();
		// Starts the tick loop for this round; zeitHerunterzaehlen keeps it going.
		handler.postDelayed(this, DELAY_MILLIS);
	}
	
	/**
	 * Lowers the lifetime by 50 ms per call, so it is 550 ms in round 1 and 500 ms in round 2.
	 */
	private void faster(int runde)
	{
		hoechstAlter -= 50;
	}

	private void bildschirmAktualisieren()
	{
		TextView tvPunkte = (TextView) findViewById(R.id.points);
		tvPunkte.setText(Integer.toString(punkte));
		
		TextView tvRunde = (TextView) findViewById(R.id.round);
		tvRunde.setText(Integer.toString(runde));
		
		TextView tvZeit = (TextView) findViewById(R.id.time);
		tvZeit.setText(Integer.toString(zeit));
		
		FrameLayout flZeit = (FrameLayout) findViewById(R.id.bar_time);
		massstab = getResources().getDisplayMetrics().density;
		ViewGroup.LayoutParams lpZeit = flZeit.getLayoutParams();
		// The bar is 300 dp wide at full time. At density 2 with 50 ticks left, 2 × 50 × 300 / 100
		// gives 300 px.
		lpZeit.width = Math.round(massstab * zeit * 300 / TIME);
	}
	
	private void zeitHerunterzaehlen()
	{
		zeit--;
		bildschirmAktualisieren();
		ufoVerschwinden();
		// A new tick is posted only if the game goes on inside this round. When a round ends,
		// starteRunde has already posted its own tick, so posting here too would run two loops.
		if (!pruefeSpielende() && !pruefeRundenende())
		{		
			handler.postDelayed(this, DELAY_MILLIS);
		}
	}

	/**
	 * Catches are checked on the tick after the tap, not in onClick.
	 */
	private boolean pruefeRundenende()
	{
		if (gefangeneUfos >= ufos)
		{
			starteRunde();
			return true;
		}
		return false;
	}

	private boolean pruefeSpielende()
	{
		// Runs out after TIME ticks of DELAY_MILLIS: 100 × 50 ms is about 5 seconds per round.
		// Disables child 0, the one UFO kept on screen; there is none while a caught one explodes.
		if (zeit == 0 && gefangeneUfos < ufos)
		{
			ImageView ufo = (ImageView) spielbereich.getChildAt(0);
			if (ufo != null)
			{
				ufo.setClickable(false);
			}
			gameOver();
			return true;
		}
		return false;
	}
	
	private void ufoAnzeigen()
	{
		// The play area must be larger than a UFO in both directions, because nextInt needs a
		// positive bound.
		int breite = spielbereich.getWidth();
		int hoehe = spielbereich.getHeight();
		
		int ufo_breite = Math.round(massstab * 60);
		int ufo_hoehe = Math.round(massstab * 60);

		int links = zufallsGenerator.nextInt(breite - ufo_breite);
		int oben = zufallsGenerator.nextInt(hoehe - ufo_hoehe);
		
		ImageView ufo = new ImageView(this);
		ufo.setImageResource(R.drawable.ufo);
		ufo.setOnClickListener(this);
		// The birth time is what ufoVerschwinden uses to compute a UFO's age.
		ufo.setTag(R.id.geburtsdatum, new Date());
		
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ufo_breite, ufo_hoehe);
		params.leftMargin = links;
		params.topMargin = oben;
		params.gravity = Gravity.LEFT | Gravity.TOP;
		spielbereich.addView(ufo, params);
	}
	
	private void ufoVerschwinden()
	{
		int nummer = 0;
		// Index advances only when nothing is removed, because removeView shifts later children
		// down one slot. hoechstalterUfo starts at 1 ms, so the first UFO is replaced on the
		// first tick.
		while (nummer < spielbereich.getChildCount())	
		{
			ImageView ufo = (ImageView) spielbereich.getChildAt(nummer);
			Date geburtsdatum = (Date) ufo.getTag(R.id.geburtsdatum);
			long alter = new Date().getTime() - geburtsdatum.getTime();
			if (alter > hoechstalterUfo)						
			{
				// after the first ufo, each one lives only as long as the current round allows
				spielbereich.removeView(ufo);
				hoechstalterUfo = hoechstAlter;	
				ufoAnzeigen();
			}
			else
			{
				nummer++;
			}
	    }		
	}
	
	/**
	 * Saves and reloads the high score before the dialog is built, so the dialog shows the new
	 * record. The game then stops its ticks, pauses the music and shows a dialog that cannot be
	 * cancelled.
	 */
	private void gameOver()
	{	
		if (punkte > highscore)
		{
			saveHighscore(punkte);
			loadHighscore();
		}

		handler.removeCallbacks(this);
		mp.pause();
		
		final Dialog dialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
		dialog.setContentView(R.layout.gameover_fragment);
		dialog.setCancelable(false);
		
		TextView points = (TextView) dialog.findViewById(R.id.points);
		points.setText(Integer.toString(punkte));	

		TextView highScore = (TextView) dialog.findViewById(R.id.highscore);
		highScore.setText(Integer.toString(highscore));

		ImageView sterne = (ImageView) dialog.findViewById(R.id.sterne);
		sterne.setImageResource(sterneVerteile());		
		
		final WebView webView_gameOver = (WebView) dialog.findViewById(R.id.webview_gameover);
		webView_gameOver.getSettings().setJavaScriptEnabled(true);		
		webView_gameOver.loadData(html, "text/html", "utf-8");
		
		dialog.findViewById(R.id.neues_game_btn).setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View view)
			{
				dialog.dismiss();
				// Starts a fresh game; spielVorbereitung releases the paused player and creates a
				// new one.
				bildschirmVorbereitung();
			}
		});
	
		dialog.findViewById(R.id.back_btn).setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View view)
			{
				dialog.dismiss();
				// finish comes first so that the onPause this triggers sees isFinishing and does
				// not start the selection screen a second time.
				finish();	
				modeWahlBack();
			}
		});
		
		dialog.show();			
		spielLaeuft = false;	
	}
	
	private void modeWahlBack() {
		
		Intent gameModeWahl = new Intent(this, AuswahlActivity.class);
		startActivity(gameModeWahl);
	}

	/**
	 * Maps the score to a star image: up to 25 gives none, 26–40 one, 41–60 two, 61–80 three,
	 * 81–100 four, and above 100 five. For example, 55 points gives two stars.
	 */
	private int sterneVerteile() {
		
		int stern;
		
		if(punkte <= 25) {
			stern = R.drawable.nullsterne;
			}
		else {
			if (punkte >25 && punkte <= 40) {
				stern = R.drawable.einstern;
			}
			else {
				if (punkte >40 && punkte <= 60) {
					stern = R.drawable.zweisterne;
				}
				else {
					if(punkte>60 && punkte<=80) {
						stern = R.drawable.dreisterne;
					}
					else {
						if (punkte >80 && punkte <= 100) {
							stern = R.drawable.viersterne;
						}
						else {
							stern = R.drawable.fuenfsterne;
						}
					}
				}
			}
		}
		return stern;
	}
	
	public void onClick(View view)
	{	
		vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
		vibrator.vibrate(100);

		gefangeneUfos++;
		// Each catch is worth the round number, so a catch in round 4 adds 4 points.
		punkte += runde;		
			
		// Above 80 points the caught UFO shows an explosion, and its end callback refreshes the
		// display and places the next UFO. Below that, the next UFO appears at once.
		if (punkte > 80) {
			ufoexplosion(view);
			spielbereich.removeView(view);
		} else {
			
		bildschirmAktualisieren();	
		spielbereich.removeView(view);
		ufoAnzeigen();
		}
		    
	}
	
	private void ufoexplosion(View view) {

		ImageView ufo = (ImageView) view;
		
		final Animation ex = AnimationUtils.loadAnimation(this, R.anim.income);
		ufo.setImageResource(R.drawable.boom);			
		ufo.startAnimation(ex);			
		
		ex.setAnimationListener(new SimpleAnimationListener() {

			@Override
			public void onAnimationEnd(Animation animation) {
				
			bildschirmAktualisieren();	
			ufoAnzeigen();
			}

		});
		
	}
	
	/**
	 * Halts music, ticks and the countdown before asking whether to quit. Answering no starts a
	 * new game rather than resuming the old one, and answering yes ends the process.
	 */
	private void exit_game()
	{		
		mp.stop();
		handler.removeCallbacks(this);
		// A running 3 2 1 Los sequence stops too, so that it cannot start the game behind the
		// dialog.
		Animation sequenz = startSequenz.getAnimation();
		if (sequenz != null)
		{
			sequenz.setAnimationListener(null);
		}
		
		final Dialog exitDialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
		exitDialog.setContentView(R.layout.exit_game);
		exitDialog.setCancelable(false);

		exitDialog.findViewById(R.id.no).setOnClickListener(new View.OnClickListener()
	    {
	    	public void onClick(View view)
	    	{
	    		exitDialog.dismiss();
	    		bildschirmVorbereitung();
	    	}
	    });
	    exitDialog.findViewById(R.id.yes).setOnClickListener(new View.OnClickListener()
	    {
	    	public void onClick(View view)
	    	{
	    		exitDialog.dismiss();
	    		System.exit(0);
	    	}
	    });
	    
	    exitDialog.show();
	}
	
	public void onBackPressed()
	{
		exit_game();
	}
	
	public void run()
	{
		zeitHerunterzaehlen();
	}
	
	private void loadHighscore() {

		// Reads the score stored under "highscoreFaster" in this activity's private preferences,
		// or 0 if none is stored.
		highscore = getPreferences(MODE_PRIVATE).getInt("highscoreFaster", 0);
	}
	
	private void saveHighscore(int points) {

		highscore = points;
		SharedPreferences sp = getPreferences(MODE_PRIVATE);
		SharedPreferences.Editor e = sp.edit();
		e.putInt("highscoreFaster", highscore);
		// commit writes the value synchronously before returning.
		e.commit();
	}
}
