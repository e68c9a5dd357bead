/*
 * Shows the auswahl layout with three buttons. All three share one click listener, which picks the
 * game activity to start from the clicked view's id.
 */
package calbefen.de.skip;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

/**
 * Modus-Auswahl: the app's start, and the screen every game returns to.
 */
public class AuswahlActivity extends Activity implements View.OnClickListener
{
	@Override
	public void onCreate(Bundle saveInstanceState)
	{
		super.onCreate(saveInstanceState);

		setContentView(R.layout.auswahl);

		findViewById(R.id.click_btn).setOnClickListener(this);
		findViewById(R.id.extrem_btn).setOnClickListener(this);
		findViewById(R.id.faster_btn).setOnClickListener(this);
	}

	public void onClick(View view)
	{
		// Any id other than extrem_btn or faster_btn falls through to ClickGameActivity.
		Class<?> modus = ClickGameActivity.class;
		if (view.getId() == R.id.extrem_btn)
		{
			modus = ExtremGameActivity.class;
		} else if (view.getId() == R.id.faster_btn)
		{
			modus = FasterGameActivity.class;
		}
		startActivity(new Intent(this, modus));
	}
}
