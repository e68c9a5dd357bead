/*
 * Runs the single-UFO click mode. After a 3 2 1 Los countdown, one UFO sits at a random spot in
 * the play area, and each tap scores a point and moves it. A Handler tick every 50 ms drains a
 * 100-step timer, and each tick redraws points, round and time bar, replaces a UFO that got too
 * old, then checks game over before round end. A round ends once runde * 3 UFOs are caught, and
 * the next starts with a full timer. Game over stores a better score in the activity's preferences
 * and shows a dialog whose buttons restart through bildschirmVorbereitung or return to mode
 * selection.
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
 * The activity is its own click listener for every UFO and the Runnable the Handler posts, so
 * removeCallbacks(this) cancels the pending tick.
 */
public class ClickGameActivity extends Activity implements View.OnClickListener, Runnable
{
	private ViewGroup spielbereich;
	private TextView startSequenz;
	/**
	 * Loaded into the game-over dialog's WebView with JavaScript turned on.
	 */
	private String html;
	private int runde;
	/**
	 * Total points of the game; reset only in spielStarten, so it carries across rounds.
	 */
	private int punkte;
	private int ufos;
	private int gefangeneUfos;
	/**
	 * Ticks left in the round, from TIME down to 0; with a 50 ms tick a round lasts about 100 * 50
	 * = 5000 ms.
	 */
	private int zeit;
	private int highscore; // Speicher
	private MediaPlayer mp; // MediaPlayer
	private Vibrator vibrator; // Vibrateur

	private static final int DELAY_MILLIS = 50;
	private static final int TIME = 100;

	private boolean spielLaeuft = false;

	/**
	 * Display density, set in bildschirmAktualisieren and used to turn the 60 dp UFO and the 300
	 * dp bar into pixels; until that method first runs it is 0.
	 */
	private float massstab; // Breitenberechnung für das verschiedene Gerätemodelle

	private Random zufallsGenerator = new Random();
	/**
	 * Age in ms after which ufoVerschwinden replaces a UFO. It starts at 1, so the UFO created at
	 * Los is swapped out on the first tick, and every swap sets it to 80000.
	 */
	private int hoechstalterUfo = 1;

	/**
	 * Created during field setup on the UI thread, so posted ticks run there and may touch views.
	 */
	private Handler handler = new Handler();

// onCreate Methode
	@Override
	public void onCreate(Bundle saveInstanceState)
	{
		super.onCreate(saveInstanceState);

		setContentView(R.layout.game);

		// html für Werbung
		html = "<html><body style = 'margin:0;padding:0'><script type='text/javascript' src='https://ad.leadbolt.net/show_app_ad.js?section_id=YOUR_SECTION_ID'></script> </body></html>";

		bildschirmVorbereitung();
	}

	private void bildschirmVorbereitung()
	{
		spielbereich = (ViewGroup) findViewById(R.id.spielbereich);
		// Drops UFOs left from an earlier game before a restart.
		spielbereich.removeAllViews();
		LinearLayout l = (LinearLayout) findViewById(R.id.hintergrund);
		// init Hintergrund
		l.setBackgroundResource(R.drawable.runde1);
		spielVorbereitung();
	}

// Vorbereiten Spiel mit Musik und Start Sequenz
	private void spielVorbereitung()
	{
		// A new MediaPlayer is created on every restart from a dialog, so the previous one is
		// released here.
		if (mp != null)
		{
			mp.release();
		}
		mp = MediaPlayer.create(this, R.raw.musik);
		mp.start();
		mp.setLooping(true);

		// Init Speicher
		loadHighscore();

		// Start Sequenz mit 3 2 1 Los
		startsequenz(3);
	}

	@Override
	protected void onPause()
	{
		mp.release();

		super.onPause();
		handler.removeCallbacks(this);

		// A game that is left is over, so it is finished and mode selection takes its place;
		// when the game-over dialog's back button has already done both, nothing is left to do.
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

		// Not cancelable, so only its two buttons close it.
		final Dialog exitDialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
		exitDialog.setContentView(R.layout.exit_game);
		exitDialog.setCancelable(false);

		exitDialog.findViewById(R.id.no).setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View view)
			{
				exitDialog.dismiss();
				// No resumes by starting over: new music, a fresh highscore read and a new
				// countdown, after which spielStarten resets round and points.
				bildschirmVorbereitung();
			}
		});

		exitDialog.findViewById(R.id.yes).setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View view)
			{
				exitDialog.dismiss();
				// Yes ends the whole process, not just this activity.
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

// Animation 3 2 1 Los
	private void startsequenz(final int n)
	{
		// Counts down recursively: each fade-in's end calls startsequenz(n - 1), so
		// startsequenz(3) shows 3, 2, 1 and then Los, and only the end of Los shows the first UFO
		// and starts the game.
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
		} else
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

			startSequenz.startAnimation(runterzaehlen);
		}
	}

	private void spielStarten()
	{
		spielLaeuft = true;
		// Starting from 0 lets starteRunde turn this into round 1.
		runde = 0;
		punkte = 0;

		starteRunde();
	}

// Initialisierung neue Runde
	private void starteRunde()
	{
		runde++;
		// The quota grows by three per round: round 1 needs 3 catches, round 4 needs 12.
		ufos = runde * 3;
		gefangeneUfos = 0;
		zeit = TIME;

		// Backgrounds are looked up by the names runde1, runde2 and so on; getIdentifier gives 0
		// when none exists, and the current background then stays.
		int id = getResources().getIdentifier("runde" + Integer.toString(runde), "drawable", getPackageName());
		if (id > 0)
		{
			LinearLayout l = (LinearLayout) findViewById(R.id.hintergrund);
			l.setBackgroundResource(id);
		}

		bildschirmAktualisieren();
		// Starts the tick chain; each tick posts the next one itself.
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
		// Bar width is 300 dp scaled by time left: density 2 and zeit 50 give 2 * 50 * 300 / 100 =
		// 300 px, while a full timer gives 600 px.
		lpZeit.width = Math.round(massstab * zeit * 300 / TIME);
	}

	private void zeitHerunterzaehlen()
	{
		zeit--;

		bildschirmAktualisieren();

		ufoVerschwinden();

		// Game over is checked first, so a quota met by the time zeit hits 0 still passes the
		// round. The next tick is posted only when neither check fired, because starteRunde posts
		// its own tick and gameOver stops ticking.
		if (pruefeSpielende() == false
				&& pruefeRundenende() == false)
		{
			handler.postDelayed(this, DELAY_MILLIS);
		}
	}

	private boolean pruefeRundenende()
	{
		// Catches are counted in onClick, but the new round begins only on the next tick that sees
		// the quota reached.
		if (gefangeneUfos >= ufos)
		{
			starteRunde();
			return true;
		}
		return false;
	}

	private boolean pruefeSpielende()
	{
		// Ending needs both the timer at 0 and the quota still unmet.
		if (zeit == 0
				&& gefangeneUfos < ufos)
		{
			// Only the first child is disabled; this mode keeps at most one UFO on screen, and none
			// while a caught one explodes.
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

// UFO anzeigen
	private void ufoAnzeigen()
	{
		int breite = spielbereich.getWidth();
		int hoehe = spielbereich.getHeight();

		int ufo_breite = Math.round(massstab * 60);
		int ufo_hoehe = Math.round(massstab * 60);

		// nextInt needs a positive bound, so the play area must be laid out and larger than the 60
		// dp UFO; these margins keep the UFO wholly inside it.
		int links = zufallsGenerator.nextInt(breite - ufo_breite);
		int oben = zufallsGenerator.nextInt(hoehe - ufo_hoehe);

		ImageView ufo = new ImageView(this);

		// ufo laden
		ufo.setImageResource(R.drawable.ufo);
		ufo.setOnClickListener(this);
		// The creation time stored here is what ufoVerschwinden measures age against.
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
		// The index advances only when a UFO is kept, because removeView shifts the next child
		// into the current slot. A replacement is appended at the end and checked too, but its age
		// is near 0, so it stays.
		while (nummer < spielbereich.getChildCount())
		{
			ImageView ufo = (ImageView) spielbereich.getChildAt(nummer);
			Date geburtsdatum = (Date) ufo.getTag(R.id.geburtsdatum);

			long alter = new Date().getTime() - geburtsdatum.getTime();

			if (alter > hoechstalterUfo)
			{
				spielbereich.removeView(ufo);

				hoechstalterUfo = 80000;

				ufoAnzeigen();
			} else
			{
				++nummer;
			}
		}
	}

// Modus GameOver
	private void gameOver()
	{
		// Highscore Initialisierung
		if (punkte > highscore)
		{
			saveHighscore(punkte);
			loadHighscore();
		}

		// Stops the tick chain so the timer doesn't run on behind the dialog.
		handler.removeCallbacks(this);

		// Only paused here; a new game releases this player and creates another in
		// spielVorbereitung.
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

		// Webview Werbung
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
				// finish runs before mode selection starts, so onPause sees isFinishing and
				// doesn't start it a second time.
				finish();
				modeWahlBack();
			}
		});

		dialog.show();

		spielLaeuft = false;
	}

	private int sterneVerteile()
	{
		// Maps the final score to a star image: 0-8 none, 9-18 one, 19-30 two, 31-45 three, 46-83
		// four, 84 and up five; 30 points give two stars.
		if (punkte <= 8)
		{
			return R.drawable.nullsterne;
		} else if (punkte > 8 && punkte <= 18)
		{
			return R.drawable.einstern;
		} else if (punkte > 18 && punkte <= 30)
		{
			return R.drawable.zweisterne;
		} else if (punkte > 30 && punkte <= 45)
		{
			return R.drawable.dreisterne;
		} else if (punkte > 45 && punkte <= 83)
		{
			return R.drawable.viersterne;
		} else
		{
			return R.drawable.fuenfsterne;
		}
	}

	public void onClick(View view)
	{
		vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
		vibrator.vibrate(100);

		// Each tap counts toward both the round quota and the game score.
		gefangeneUfos++;
		punkte++;

		// Past 45 points a caught UFO shows the boom animation, and its successor is created by
		// the animation's end listener; below that the next UFO appears at once.
		if (punkte > 45)
		{
			ufoexplosion(view);
			spielbereich.removeView(view);

		} else
		{
			bildschirmAktualisieren();
			spielbereich.removeView(view);
			ufoAnzeigen();
		}
	}

// Animation für wenn UFO geklicktl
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
		// getPreferences is private to this activity, and the key highscoreClick names this mode's
		// best score.
		SharedPreferences sp = getPreferences(Context.MODE_PRIVATE);
		highscore = sp.getInt("highscoreClick", 0);
	}

	private void saveHighscore(int points)
	{
		highscore = points;
		SharedPreferences sp = getPreferences(Context.MODE_PRIVATE);
		SharedPreferences.Editor e = sp.edit();
		e.putInt("highscoreClick", highscore);
		// commit writes synchronously, so the value is stored before the dialog appears.
		e.commit();
	}

	private void modeWahlBack()
	{
		Intent intent = new Intent(this, AuswahlActivity.class);
		startActivity(intent);
	}
}
