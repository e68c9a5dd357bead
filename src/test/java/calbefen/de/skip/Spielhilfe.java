package calbefen.de.skip;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;

import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * What the tests and the start share: the host's set-up and a few looks at the screen.
 */
final class Spielhilfe
{
	private Spielhilfe()
	{
	}

	/** The media player the app created last. */
	static ShadowMediaPlayer musik;

	/**
	 * Gives Robolectric's media player the app's three sounds and keeps the newest player. Its
	 * looping floods the looper after a dozen loops, so a long duration keeps that out of a session.
	 */
	static void musikBereitstellen()
	{
		for (int ton : new int[] {R.raw.musik, R.raw.musik_extrem, R.raw.musik_faster})
		{
			// Robolectric plays a source only when it is registered under this exact data source.
			// The MediaInfo is one hour long (3600000 ms) and has no preparation delay.
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://calbefen.de.skip/" + ton),
					new ShadowMediaPlayer.MediaInfo(3600000, 0));
		}
		// Each new player replaces musik, so a test that restarts the game must keep the old one
		// first.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> musik = shadow);
	}

	/** Lets ms milliseconds of the main looper's clock pass. */
	static void warten(long ms)
	{
		ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
	}

	/**
	 * Lets the looper's clock run, a millisecond at a time, until the next tick of the time bar
	 * shows; a tick takes 60 to 65 ms there, so no fixed wait meets exactly one.
	 */
	static void takt(View bildschirm)
	{
		// Round and time are compared together because a tick may change only one of them.
		String vorher = text(bildschirm, R.id.round) + " " + text(bildschirm, R.id.time);
		// If nothing changes within 200 ms, the method returns without failing.
		for (int ms = 0; ms < 200; ms++)
		{
			warten(1);
			if (!vorher.equals(text(bildschirm, R.id.round) + " " + text(bildschirm, R.id.time)))
			{
				return;
			}
		}
	}

	static String text(View wurzel, int id)
	{
		return ((TextView) wurzel.findViewById(id)).getText().toString();
	}

	/** The drawable resource a view shows: an ImageView's image, else its background; 0 for none. */
	static int bild(View view)
	{
		Drawable bild = view instanceof ImageView ? ((ImageView) view).getDrawable() : view.getBackground();
		// Views that show no drawable give 0.
		return bild == null ? 0 : shadowOf(bild).getCreatedFromResId();
	}
}
