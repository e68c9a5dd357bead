/*
 * Drives ClickGameActivity by advancing the main looper's clock with warten and takt, then checks
 * text views, the result dialog, the vibrator, the media player's state and the stored highscore.
 * Each test starts from a set-up activity whose countdown has run and taps the UFO in
 * spielbereich. Spielhilfe.musik follows the newest player, so a test that restarts the game keeps
 * the old shadow in a local first.
 */
package calbefen.de.skip;

import static calbefen.de.skip.Spielhilfe.bild;
import static calbefen.de.skip.Spielhilfe.musik;
import static calbefen.de.skip.Spielhilfe.takt;
import static calbefen.de.skip.Spielhilfe.text;
import static calbefen.de.skip.Spielhilfe.warten;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class ClickGameActivityTest
{
	private ActivityController<ClickGameActivity> steuerung;
	private ClickGameActivity spiel;
	private View bildschirm;
	private ViewGroup spielbereich;

	@Before
	public void spielStarten()
	{
		// Must run before the activity is built, so that the create listener catches its media
		// player and the sounds have a known duration.
		Spielhilfe.musikBereitstellen();
		steuerung = Robolectric.buildActivity(ClickGameActivity.class).setup();
		spiel = steuerung.get();
		bildschirm = spiel.getWindow().getDecorView();
		spielbereich = spiel.findViewById(R.id.spielbereich);
		// the countdown has run; the first ticks put a full-size UFO
		warten(100);
	}

	@Test
	public void dreiFaengeBeendenDieErsteRunde()
	{
		assertTrue(musik.isReallyPlaying());
		// Three catches end round one on the next tick: the asserts below expect round 2, the time
		// text back at 100 and one UFO in the area.
		for (int i = 0; i < 3; i++)
		{
			spielbereich.getChildAt(0).performClick();
		}
		assertEquals("3", text(bildschirm, R.id.points));
		// The Vibrator shadow records the length of the last vibration, which is expected to be
		// 100 ms.
		assertEquals(100, shadowOf((Vibrator) spiel.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());

		takt(bildschirm);
		assertEquals("2", text(bildschirm, R.id.round));
		assertEquals("100", text(bildschirm, R.id.time));
		int breite = spiel.findViewById(R.id.bar_time).getLayoutParams().width;
		// A full time bar is 300 dp wide; at a density of 1.5, for example, that is round(450) =
		// 450 px.
		assertEquals(Math.round(300 * spiel.getResources().getDisplayMetrics().density), breite);
		assertEquals(1, spielbereich.getChildCount());
	}

	@Test
	public void abSechsundvierzigPunktenExplodiertDasUfo()
	{
		// Round r takes 3·r catches here, so rounds 1 to 5 give 3+6+9+12+15 = 45 points, and the
		// first catch in round 6 is the 46th.
		for (int runde = 1; runde <= 5; runde++)
		{
			for (int i = 0; i < 3 * runde; i++)
			{
				spielbereich.getChildAt(0).performClick();
			}
			takt(bildschirm);
		}
		assertEquals("6", text(bildschirm, R.id.round));

		View ufo = spielbereich.getChildAt(0);
		ufo.performClick();
		assertEquals(R.drawable.boom, bild(ufo));
		// The exploding UFO leaves the area at once, and only after one more millisecond of looper
		// time do the new point and a fresh UFO show.
		assertEquals(0, spielbereich.getChildCount());
		warten(1);
		assertEquals("46", text(bildschirm, R.id.points));
		assertEquals(1, spielbereich.getChildCount());

		// the last tick comes while a caught UFO explodes; here the host ends the animation
		// first, so the test gives the tick itself
		while (!text(bildschirm, R.id.time).equals("1"))
		{
			takt(bildschirm);
		}
		spielbereich.getChildAt(0).performClick();
		// Calls the activity's run directly to deliver the final tick, after which the result
		// dialog must show 47 points.
		spiel.run();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals("47", text(dialog.getWindow().getDecorView(), R.id.points));
	}

	@Test
	public void spielendeZeigtPunkteUndBehaeltDenBestenHighscore()
	{
		spielbereich.getChildAt(0).performClick();
		warten(12000);

		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals("1", text(dialog.getWindow().getDecorView(), R.id.points));
		assertEquals("1", text(dialog.getWindow().getDecorView(), R.id.highscore));
		assertEquals(R.drawable.nullsterne, bild(dialog.findViewById(R.id.sterne)));
		assertFalse(spielbereich.getChildAt(0).isClickable());
		assertEquals(ShadowMediaPlayer.State.PAUSED, musik.getState());
		// The best score lives in the activity's private preferences under highscoreClick; the
		// second game scores 0 and must leave it at 1.
		assertEquals(1, spiel.getPreferences(Context.MODE_PRIVATE).getInt("highscoreClick", 0));

		dialog.findViewById(R.id.neues_game_btn).performClick();
		assertFalse(dialog.isShowing());
		assertEquals("3", text(bildschirm, R.id.startsequenz));
		warten(12000);

		dialog = ShadowDialog.getLatestDialog();
		assertEquals("0", text(dialog.getWindow().getDecorView(), R.id.points));
		assertEquals("1", text(dialog.getWindow().getDecorView(), R.id.highscore));
		assertEquals(1, spiel.getPreferences(Context.MODE_PRIVATE).getInt("highscoreClick", 0));

		dialog.findViewById(R.id.back_btn).performClick();
		// The start is checked after pause, and the second getNextStartedActivity returning null
		// shows that AuswahlActivity was started exactly once.
		steuerung.pause();
		assertEquals(AuswahlActivity.class.getName(), shadowOf(spiel).getNextStartedActivity().getComponent().getClassName());
		assertNull(shadowOf(spiel).getNextStartedActivity());
	}

	@Test
	public void zurueckHaeltAnUndNeinStartetNeu()
	{
		spielbereich.getChildAt(0).performClick();
		spiel.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		spiel.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));

		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals(ShadowMediaPlayer.State.STOPPED, musik.getState());
		String zeit = text(bildschirm, R.id.time);
		warten(500);
		assertEquals(zeit, text(bildschirm, R.id.time));

		// Kept before no is pressed: the restart creates a new player and the create listener
		// moves musik to it, while the old one must reach END.
		ShadowMediaPlayer alteMusik = musik;
		dialog.findViewById(R.id.no).performClick();
		assertEquals(ShadowMediaPlayer.State.END, alteMusik.getState());
		assertEquals("3", text(bildschirm, R.id.startsequenz));

		// back during the countdown stops it too: no game runs behind the dialog
		spiel.onBackPressed();
		warten(3000);
		assertEquals(0, spielbereich.getChildCount());
		ShadowDialog.getLatestDialog().findViewById(R.id.no).performClick();
		warten(100);
		assertEquals("0", text(bildschirm, R.id.points));
		assertTrue(musik.isReallyPlaying());
	}
}
