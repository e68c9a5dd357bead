/*
 * Tests ExtremGameActivity, whose area holds three UFOs of random kinds. The ufo helper hunts for
 * a wanted drawable by letting real time and looper ticks pass. The first test checks how each
 * kind scores; the second checks a restart and the return to AuswahlActivity after a game ends.
 */
package calbefen.de.skip;

import static calbefen.de.skip.Spielhilfe.bild;
import static calbefen.de.skip.Spielhilfe.musik;
import static calbefen.de.skip.Spielhilfe.takt;
import static calbefen.de.skip.Spielhilfe.text;
import static calbefen.de.skip.Spielhilfe.warten;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class ExtremGameActivityTest
{
	private View bildschirm;
	private ViewGroup spielbereich;

	@Test
	public void gruenGibtZeitRotNimmtPunkteNurNormaleZaehlen() throws InterruptedException
	{
		Spielhilfe.musikBereitstellen();
		ExtremGameActivity spiel = Robolectric.setupActivity(ExtremGameActivity.class);
		bildschirm = spiel.getWindow().getDecorView();
		spielbereich = spiel.findViewById(R.id.spielbereich);
		warten(200);
		assertEquals(3, spielbereich.getChildCount());

		// Red and then plain must read 1, so the red catch at zero points leaves the score at 0.
		ufo(R.drawable.uforot).performClick();
		ufo(R.drawable.ufo).performClick();
		assertEquals("1", text(bildschirm, R.id.points));
		ufo(R.drawable.ufogruen).performClick();
		takt(bildschirm);
		// Only plain catches count towards the round: one plain keeps round 1 here, and the second
		// plain below, with red and green catches around it, ends the round.
		assertEquals("99", text(bildschirm, R.id.time));
		assertEquals("1", text(bildschirm, R.id.round));

		ufo(R.drawable.ufo).performClick();
		ufo(R.drawable.uforot).performClick();
		takt(bildschirm);
		// Points stay at 1, because the plain catch adds one and the red one takes it back.
		assertEquals("1", text(bildschirm, R.id.points));
		assertEquals("2", text(bildschirm, R.id.round));
	}

	@Test
	public void nachSpielendeNeuUndZurueck()
	{
		Spielhilfe.musikBereitstellen();
		ActivityController<ExtremGameActivity> steuerung = Robolectric.buildActivity(ExtremGameActivity.class).setup();
		warten(12000);
		ShadowMediaPlayer alteMusik = musik;
		ShadowDialog.getLatestDialog().findViewById(R.id.neues_game_btn).performClick();
		// The restart releases the old player; its shadow was kept because the create listener
		// points musik at the new one.
		assertEquals(ShadowMediaPlayer.State.END, alteMusik.getState());

		warten(12000);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals("0", text(dialog.getWindow().getDecorView(), R.id.points));
		dialog.findViewById(R.id.back_btn).performClick();
		steuerung.pause();
		assertEquals(AuswahlActivity.class.getName(),
				shadowOf(steuerung.get()).getNextStartedActivity().getComponent().getClassName());
		assertNull(shadowOf(steuerung.get()).getNextStartedActivity());
	}

	/**
	 * A UFO of the given kind; kinds are random, and UFOs older than 800 ms are replaced on the
	 * next tick, so until one shows, each try lets them all age and move.
	 */
	private View ufo(int art) throws InterruptedException
	{
		// Each try sleeps 850 ms of real time, past the 800 ms age limit, and the tick after it
		// must have removed the first UFO; after 20 tries without a match the test fails.
		for (int versuch = 0; versuch < 20; versuch++)
		{
			for (int i = 0; i < spielbereich.getChildCount(); i++)
			{
				if (bild(spielbereich.getChildAt(i)) == art)
				{
					return spielbereich.getChildAt(i);
				}
			}
			View alt = spielbereich.getChildAt(0);
			Thread.sleep(850);
			takt(bildschirm);
			assertEquals(-1, spielbereich.indexOfChild(alt));
		}
		throw new AssertionError("no UFO of kind " + art);
	}
}
