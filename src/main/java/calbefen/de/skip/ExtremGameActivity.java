/*
 * Runs the extreme mode: the same countdown, 50 ms tick and 100-step timer as the click mode, but
 * with up to three UFOs at once, each replaced after 800 ms. ufoAnzeigen gives each new UFO a
 * random kind through its tier tag, and onClick acts on that tag. Green adds time, red takes a
 * point, and the plain one counts as a catch toward a round quota of runde * 2. Each tick tops the
 * area up to three UFOs, redraws, replaces expired ones and then checks game over before round
 * end. Game over stores a better score under its own key and offers a restart or mode selection.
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

/**
 * Serves as listener for every UFO and as the posted tick, so removeCallbacks(this) stops the
 * timer.
 */
public class ExtremGameActivity extends Activity implements View.OnClickListener, Runnable
{

	private ViewGroup spielbereich; // Bildschirm UFOs
	private TextView startSequenz; // Animation Start
	private String html; // Werbung
	private MediaPlayer mp; // MediaPlayer
	private Vibrator vibrator; // Vibrateur
	private int runde; // Runden Nummer
	private int punkte; // Angefangenen Punkte
	private int ufos; // UFOs pro Runde
	private int gefangeneUfos; // gefangene UFOs pro Runde
	private int zeit; // time Bar
	private int highscore; // Speicher

	private static final long DELAY_MILLIS = 50L; // Time bar
	/**
	 * Tag values for the tier key; onClick compares against these exact objects.
	 */
	private static final String GREEN_UFO = "GREEN_UFO";
	private static final String RED_UFO = "RED_UFO";
	private static final int TIME = 100;

	private boolean spielLaeuft = false;

	private float massstab; // Breitenberechnung für das verschiedene Gerätemodelle

	private Random zufallsGenerator = new Random();
	/**
	 * Age limit in ms; starting at 1 makes the first UFO checked expire at once, and each
	 * replacement sets it to 800, so UFOs then last under a second.
	 */
	private int hoechstalterUfo = 1;
	
	/**
	 * Bound to the UI thread at construction, so ticks may update views.
	 */
	private Handler handler = new Handler();

// onCreate Methode
	@Override
	public void onCreate(Bundle saveInstanceState)
	{
		super.onCreate(saveInstanceState);
		
		setContentView(R.layout.game);

		//html für Werbung
		html = "<html><body style = 'margin:0;padding:0'><script type='text/javascript' src='https://ad.leadbolt.net/show_app_ad.js?section_id=YOUR_SECTION_ID'></script> </body></html>";
		
		bildschirmVorbereitung();
	}

	private void bildschirmVorbereitung()
	{
		spielbereich = (ViewGroup) findViewById(R.id.spielbereich);
		// Clears UFOs from the previous game before the countdown.
		spielbereich.removeAllViews();
		LinearLayout l = (LinearLayout) findViewById(R.id.hintergrund);
		l.setBackgroundResource(R.drawable.runde1);
		spielVorbereitung();
	}

	private void spielVorbereitung()
	{
		// A restart from a dialog releases the player of the game before.
		if (mp != null)
		{
			mp.release();
		}
		mp = MediaPlayer.create(this, R.raw.musik_extrem);
		mp.start();
		mp.setLooping(true);
		loadHighscore();
		startsequenz(3);
	}

	@Override
	protected void onPause()
	{
		mp.release();
		
		super.onPause();
		handler.removeCallbacks(this);
		
		// A game that is left is over: it is finished and mode selection takes its place, unless
		// the game-over dialog's back button has already done both.
		if (!isFinishing())
		{
			Intent intent = new Intent(this, AuswahlActivity.class);
			startActivity(intent);
			finish();
		}
	}

	@Override
	protected void onDestroy()
	{
		mp.release();
		
		super.onDestroy();
	}

	// 3 2 1 Los
	private void startsequenz(final int n)
	{
		// Each fade-in's end recurses with n - 1, so 3 shows 3, 2, 1, Los, and only the end of Los
		// adds the first UFO and starts the game.
		startSequenz = (TextView) findViewById(R.id.startsequenz);
		startSequenz.setVisibility(View.VISIBLE);

		if (n == 0)
		{
			final Animation los = AnimationUtils.loadAnimation(this, R.anim.abc_fade_in);

			startSequenz.setText(getResources().getString(R.string.los));
			startSequenz.startAnimation(los);

			los.setAnimationListener(new SimpleAnimationListener()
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
			startSequenz.setText(String.valueOf(n));
			Animation runterzaehlen = AnimationUtils.loadAnimation(this, R.anim.abc_fade_in);
			runterzaehlen.setAnimationListener(new SimpleAnimationListener()
			{
				@Override
				public void onAnimationEnd(Animation animation)
				{
					super.onAnimationEnd(animation);
					startsequenz(n - 1);
				}
			});
			
			startSequenz.startAnimation(runterzaehlen); // Animation Fade in lancieren
		}
	}
	
	private void spielStarten()
	{
		spielLaeuft = true;
		// Round 0 here becomes round 1 in starteRunde.
		runde = 0;
		punkte = 0;

		starteRunde();
	}
	
	// Initialisierung neue Runde
	private void starteRunde()
	{
		runde++;
		// Two plain catches per round number: round 3 needs 6.
		ufos = runde * 2;
		gefangeneUfos = 0;
		zeit = TIME;

		// A missing runde<n> drawable gives id 0, and the current background is kept.
		int id = getResources().getIdentifier("runde" + Integer.toString(runde), "drawable", getPackageName());
		if (id > 0)
		{
			LinearLayout l = (LinearLayout) findViewById(R.id.hintergrund);
			l.setBackgroundResource(id);
		}

		bildschirmAktualisieren();
		// First tick of the round; later ticks are posted by zeitHerunterzaehlen.
		handler.postDelayed(this, DELAY_MILLIS);
	}

	private void bildschirmAktualisieren()
	{
		TextView tvPunkte = (TextView) findViewById(R.id.points);
		tvPunkte.setText(Integer.toString(punkte));

		TextView tvRunde = (TextView) findViewById(R.id.round);
		tvRunde.setText(Integer.toString(runde));

		TextView tvZeit = (TextView) findViewById(R.id.time);
		tvZeit.setText(Integer.toString(zeit));

		// Breite des time bar aus den Daten ermitteln
		FrameLayout flZeit = (FrameLayout) findViewById(R.id.bar_time);
		massstab = getResources().getDisplayMetrics().density;

		ViewGroup.LayoutParams lpZeit = flZeit.getLayoutParams();
		// Density 3 with zeit 20 gives 3 * 20 * 300 / 100 = 180 px of bar.
		lpZeit.width = Math.round(massstab * zeit * 300 / TIME);
	}

	private void zeitHerunterzaehlen()
	{
		zeit--;
		// Tops up before aging: with fewer than three on screen one UFO is added per tick, so
		// after catches the area refills at one UFO per 50 ms.
		if (spielbereich.getChildCount() < 3)
		{
			ufoAnzeigen();
		}
		bildschirmAktualisieren();

		ufoVerschwinden();

		// Game over is tested before round end, and a new tick is posted only when neither fired,
		// since starteRunde posts its own and gameOver removes it.
		if (pruefeSpielende() == false
			&& pruefeRundenende() == false)
		{
			handler.postDelayed(this, DELAY_MILLIS);
		}
	}

	private boolean pruefeRundenende()
	{
		// Only plain UFO catches raise gefangeneUfos, so green and red taps never end a round.
		if (gefangeneUfos >= ufos)
		{
			starteRunde();
			return true;
		}
		return false;
	}

	private boolean pruefeSpielende()
	{
		if (zeit == 0
				&& gefangeneUfos < ufos)
		{
			// Every UFO on screen is disabled, since several may be showing.
			for (int nummer = 0; nummer < spielbereich.getChildCount(); nummer++)
			{
				ImageView ufo = (ImageView) spielbereich.getChildAt(nummer);
				ufo.setClickable(false);
			}
			
			gameOver();
			return true;
		}
		return false;
	}

	// UFO anzeigen
	private void ufoAnzeigen()
	{
		int breite = spielbereich.getWidth();
		int hoehe = spielbereich.getHeight();

		int ufo_breite = Math.round(massstab * 60);
		int ufo_hoehe = Math.round(massstab * 60);

		// Requires a laid-out area larger than the UFO, or nextInt gets a bound of 0 or less.
		int links = zufallsGenerator.nextInt(breite - ufo_breite);
		int oben = zufallsGenerator.nextInt(hoehe - ufo_hoehe);

		ImageView ufo = new ImageView(this);

		//ufo laden
		int zufallszahl = zufallsGenerator.nextInt(3);
		if (zufallszahl == 0)
		{
			ufo.setImageResource(R.drawable.ufogruen);
			ufo.setTag(R.id.tier, GREEN_UFO);
		}
		else if (zufallszahl == 1)
		{
			ufo.setImageResource(R.drawable.uforot);
			ufo.setTag(R.id.tier, RED_UFO);
		}
		else
		{
			ufo.setImageResource(R.drawable.ufo);
		}
		
		ufo.setOnClickListener(this);
		// Stamped for ufoVerschwinden's age check.
		ufo.setTag(R.id.geburtsdatum, new Date());

		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ufo_breite, ufo_hoehe);
		params.leftMargin = links;
		params.topMargin = oben;
		params.gravity = Gravity.TOP | Gravity.LEFT;
		
		// ein UFO zum BILDSCHIRM hinzu
		spielbereich.addView(ufo, params);
	}

	// UFO wenn nicht angeklickt
	private void ufoVerschwinden()
	{
		int nummer = 0;
		// Removal shifts the next child into the current index, so the index grows only when a UFO
		// is kept; fresh replacements are appended and survive the check.
		while (nummer < spielbereich.getChildCount())
		{
			ImageView ufo = (ImageView) spielbereich.getChildAt(nummer);
			Date geburtsdatum = (Date) ufo.getTag(R.id.geburtsdatum);

			long alter = new Date().getTime() - geburtsdatum.getTime();

			if (alter > hoechstalterUfo)
			{
				spielbereich.removeView(ufo);

				hoechstalterUfo = 800;

				ufoAnzeigen();
			}
			else
			{
				++nummer;
			}
		}
	}
	
	private void gameOver()
	{
		// Highscore Initialisierung
		if (punkte > highscore)
		{
			// Stores and reloads the new best before the dialog shows it.
			saveHighscore(punkte);
			loadHighscore();
		}
		
		handler.removeCallbacks(this);
		// Stopped, not paused; a restart releases it and builds a new player in spielVorbereitung.
		mp.stop();

		final Dialog dialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
		dialog.setContentView(R.layout.gameover_fragment);
		dialog.setCancelable(false);
		
		TextView points = (TextView) dialog.findViewById(R.id.points);
		points.setText(Integer.toString(punkte));

		TextView highScore = (TextView) dialog.findViewById(R.id.highscore);
		highScore.setText(Integer.toString(highscore));

		ImageView sterne = (ImageView) dialog.findViewById(R.id.sterne);
		sterne.setImageResource(sterneVerteile());

		WebView webView_gameOver = (WebView) dialog.findViewById(R.id.webview_gameover);
		webView_gameOver.getSettings().setJavaScriptEnabled(true);
		webView_gameOver.loadData(html, "text/html", "utf-8");

		dialog.findViewById(R.id.neues_game_btn).setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				dialog.dismiss();
				bildschirmVorbereitung();
			}
		});

		dialog.findViewById(R.id.back_btn).setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				dialog.dismiss();
				// Finishing first makes onPause skip its own start of mode selection.
				finish();
				modeWahlBack();
			}
		});

		dialog.show();

		spielLaeuft = false;
	}
	
	private void modeWahlBack()
	{
		Intent intent = new Intent(this, AuswahlActivity.class);
		startActivity(intent);
	}
	
	private int sterneVerteile()
	{
		// Star bands: up to 8 none, 9-18 one, 19-30 two, 31-45 three, 46-83 four, 84 and up five;
		// 50 points give four stars.
		if (punkte <= 8)
		{
			return R.drawable.nullsterne;
		}
		else if (punkte > 8 && punkte <= 18)
		{
			return R.drawable.einstern;
		}
		else if (punkte > 18 && punkte <= 30)
		{
			return R.drawable.zweisterne;
		}
		else if (punkte > 30 && punkte <= 45)
		{
			return R.drawable.dreisterne;
		}
		else if (punkte > 45 && punkte <= 83)
		{
			return R.drawable.viersterne;
		}
		else
		{
			return R.drawable.fuenfsterne;
		}
	}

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
				// Restarts from the countdown with new music; scores and round reset when Los
				// ends.
				bildschirmVorbereitung();
			}
		});

		exitDialog.findViewById(R.id.yes).setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View view)
			{
				exitDialog.dismiss();
				// Ends the whole process.
				System.exit(0);
			}
		});

		exitDialog.show();
	}

	@Override
	public void onBackPressed()
	{
		exit_game();
	}
	public void onClick(View view)
	{
		// == compares references, and it matches because ufoAnzeigen sets the tag from these very
		// constants; plain UFOs hold null and fall to the last branch.
		if (view.getTag(R.id.tier) == GREEN_UFO)
		{
			// Vibrateur
			vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
			vibrator.vibrate(100);
			
			// Green adds 25 ticks, capped at TIME: zeit 60 becomes 85, and zeit 90 becomes 100. It
			// isn't a catch, and the UFO stays until it expires.
			if (zeit + 25 <= TIME)
			{
				zeit = zeit + 25;
			}
			else
			{
				zeit = TIME;
			}
		}
		else if (view.getTag(R.id.tier) == RED_UFO)
		{
			// Vibrateur
			vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
			vibrator.vibrate(100);
			
			// Red takes one point, floored at 0: 1 becomes 0 and 5 becomes 4. No redraw happens
			// here, so the next tick shows the change.
			if(punkte <= 1)
			{
				punkte = 0;
			}
			else
			{
				punkte--;
			}
		}
		else
		{
			// Vibrateur
			vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
			vibrator.vibrate(100);
			
			// Plain UFOs act as in the click mode: one catch, one point, then a replacement.
			gefangeneUfos++;
			punkte++;
			if (punkte > 45)
			{
				ufoexplosion(view);
				spielbereich.removeView(view);
			}
			else
			{
				bildschirmAktualisieren();
				spielbereich.removeView(view);
				ufoAnzeigen();
			}
		}
	}

	private void ufoexplosion(View view)
	{
		final ImageView ufo = (ImageView) view;
		final Animation ex = AnimationUtils.loadAnimation(this, R.anim.income);

		ufo.setImageResource(R.drawable.boom);
		ufo.startAnimation(ex);

		ex.setAnimationListener(new SimpleAnimationListener()
		{
			public void onAnimationEnd(Animation animation)
			{
				bildschirmAktualisieren();
				ufoAnzeigen();
			}
		});
	}
	
	public void run()
	{
		zeitHerunterzaehlen();
	}
	
	private void loadHighscore()
	{
		SharedPreferences sp = getPreferences(Context.MODE_PRIVATE);
		highscore = sp.getInt("highscoreExtrem", 0); // Lädt den gespeicherten Highscore
	}
	
	private void saveHighscore(int points)
	{
		highscore = points; 
		SharedPreferences sp = getPreferences(Context.MODE_PRIVATE);
		SharedPreferences.Editor e = sp.edit();
		// The key differs from the click mode's highscoreClick, so each mode keeps its own best.
		e.putInt("highscoreExtrem", highscore);
		e.commit();
	}
}
