package calbefen.de.skip;

import android.view.animation.Animation;

/**
 * Animation listener that does nothing; the activities override only the callbacks they need.
 */
public class SimpleAnimationListener implements Animation.AnimationListener
{
	/**
	 * All three callbacks stay empty, so a subclass overrides only the ones it needs.
	 */
	public void onAnimationStart(Animation animation)
	{
	}

	public void onAnimationEnd(Animation animation)
	{
	}

	public void onAnimationRepeat(Animation animation)
	{
	}
}
