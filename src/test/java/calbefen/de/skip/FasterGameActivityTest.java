/*
 * Tests FasterGameActivity from a started game. One test checks that two catches end round one and
 * that a catch in round two is worth two points. The other checks that pausing releases the music,
 * finishes the activity, starts AuswahlActivity and stops the clock.
 */
package calbefen.de.skip;

import static calbefen.de.skip.Spielhilfe.musik;
import static calbefen.de.skip.Spielhilfe.takt;
import static calbefen.de.skip.Spielhilfe.text;
import static calbefen.de.skip.Spielhilfe.warten;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class FasterGameActivityTest
{
	private ActivityController<FasterGameActivity> steuerung;
	private View bildschirm;

	@Before
	public void spielStarten()
	{
		Spielhilfe.musikBereitstellen();
		steuerung = Robolectric.buildActivity(FasterGameActivity.class).setup();
		bildschirm = steuerung.get().getWindow().getDecorView();
		warten(100);
	}

	@Test
	public void inRundeZweiZaehltEinFangZweiPunkte()
	{
		ViewGroup spielbereich = steuerung.get().findViewById(R.id.spielbereich);
		spielbereich.getChildAt(0).performClick();
		spielbereich.getChildAt(0).performClick();
		takt(bildschirm);
		assertEquals("2", text(bildschirm, R.id.round));

		spielbereich.getChildAt(0).performClick();
		// Points read 4: two catches at one point each in round one, then one catch worth two in
		// round two.
		assertEquals("4", text(bildschirm, R.id.points));
	}

	@Test
	public void verlassenGibtDieMusikFreiUndStartetDieAuswahl()
	{
		steuerung.pause();
		assertEquals(ShadowMediaPlayer.State.END, musik.getState());
		assertTrue(steuerung.get().isFinishing());
		assertEquals(AuswahlActivity.class.getName(),
				shadowOf(steuerung.get()).getNextStartedActivity().getComponent().getClassName());

		// Half a second of looper time after pause leaves the time text unchanged, so no ticks run
		// once the activity is paused.
		String zeit = text(bildschirm, R.id.time);
		warten(500);
		assertEquals(zeit, text(bildschirm, R.id.time));
	}
}
