/*
 * Clicks the three buttons of one AuswahlActivity in turn and checks that each starts the matching
 * game class, so both arrays must keep the same order.
 */
package calbefen.de.skip;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AuswahlActivityTest
{
	@Test
	public void jederKnopfStartetSeinenModus()
	{
		AuswahlActivity auswahl = Robolectric.setupActivity(AuswahlActivity.class);
		int[] knoepfe = {R.id.click_btn, R.id.extrem_btn, R.id.faster_btn};
		Class<?>[] modi = {ClickGameActivity.class, ExtremGameActivity.class, FasterGameActivity.class};

		for (int i = 0; i < knoepfe.length; i++)
		{
			auswahl.findViewById(knoepfe[i]).performClick();
			// getNextStartedActivity consumes the intent, so each iteration sees only the start
			// from its own click.
			assertEquals(modi[i].getName(), shadowOf(auswahl).getNextStartedActivity().getComponent().getClassName());
		}
	}
}
