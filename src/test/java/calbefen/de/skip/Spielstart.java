/*
 * Reads lines from standard input, splits each into a command and at most one argument, and runs
 * it against the current activity or its showing dialog. After each command it follows any
 * activities the app started and prints the visible view tree. The shared state is the current
 * activity controller and whether it has already been paused. neueActivitiesStarten must run
 * before printing, so that a newly started screen is the one shown.
 */
package calbefen.de.skip;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContextWrapper;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start: plays the app under Robolectric, which stands in for the phone, from commands typed
 * one a line, and prints the screen after each (see README). Surefire does not run it.
 */
@RunWith(RobolectricTestRunner.class)
public class Spielstart
{
	/**
	 * Maps drawable entry names to the words printed for UFO kinds; any other drawable prints
	 * under its own name.
	 */
	private static final Map<String, String> ARTEN = Map.of("ufo", "plain", "ufogruen", "green", "uforot", "red");

	private ActivityController<? extends Activity> aktuell;
	/**
	 * Keeps the same activity from being paused twice, for example by home followed by a tap that
	 * starts a new activity.
	 */
	private boolean pausiert;

	@Test
	public void spielen() throws Exception
	{
		Spielhilfe.musikBereitstellen();
		aktuell = Robolectric.buildActivity(AuswahlActivity.class).setup();
		bildschirmZeigen();

		BufferedReader eingabe = new BufferedReader(new InputStreamReader(System.in));
		for (String zeile = eingabe.readLine(); zeile != null; zeile = eingabe.readLine())
		{
			String[] wort = zeile.trim().split("\\s+");
			// With more than two words the argument is null, so tap, ufo and wait reject the line;
			// a blank line gives an empty command and counts as unknown.
			if (!ausfuehren(wort[0], wort.length == 2 ? wort[1] : null))
			{
				System.out.println("unknown command: " + zeile + " (tap NAME, ufo N, wait MS, back, home)");
				continue;
			}
			neueActivitiesStarten();
			bildschirmZeigen();
		}
	}

	/** Carries out one command; false when there is no such command. */
	private boolean ausfuehren(String befehl, String argument)
	{
		// Only one to seven digits are accepted, so parsing cannot overflow. ufo 0 asks for child
		// index -1, for which getChildAt returns null, so the tap is reported as missing.
		boolean zahl = argument != null && argument.matches("\\d{1,7}");
		if (befehl.equals("tap") && argument != null)
		{
			tippen(ansicht(argument), argument);
		} else if (befehl.equals("ufo") && zahl)
		{
			ViewGroup spielbereich = (ViewGroup) ansicht("spielbereich");
			tippen(spielbereich == null ? null : spielbereich.getChildAt(Integer.parseInt(argument) - 1), "UFO " + argument);
		} else if (befehl.equals("wait") && zahl)
		{
			Spielhilfe.warten(Long.parseLong(argument));
		} else if (befehl.equals("back") && argument == null)
		{
			Dialog dialog = dialog();
			// A showing dialog of the current activity gets the key instead of the activity; both
			// Dialog and Activity implement Window.Callback.
			Window.Callback ziel = dialog != null ? dialog : aktuell.get();
			ziel.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			ziel.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		} else if (befehl.equals("home") && argument == null)
		{
			pausieren();
		} else
		{
			return false;
		}
		return true;
	}

	/** As the phone does: each activity the app starts is created, and the one before paused. */
	private void neueActivitiesStarten() throws ClassNotFoundException
	{
		// Loops because setting up one activity can start another; each intent is consumed here,
		// and the class named in its component is built with that intent.
		for (Intent intent = shadowOf(aktuell.get()).getNextStartedActivity(); intent != null;
				intent = shadowOf(aktuell.get()).getNextStartedActivity())
		{
			pausieren();
			Class<? extends Activity> klasse = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
			aktuell = Robolectric.buildActivity(klasse, intent).setup();
			pausiert = false;
		}
	}

	private void pausieren()
	{
		if (!pausiert)
		{
			pausiert = true;
			aktuell.pause();
		}
	}

	/** The current activity's showing dialog, or null. */
	private Dialog dialog()
	{
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Only a showing dialog whose base context is the current activity counts, so a dialog
		// left over from an earlier activity is ignored.
		return dialog != null && dialog.isShowing()
				&& ((ContextWrapper) dialog.getContext()).getBaseContext() == aktuell.get() ? dialog : null;
	}

	private View ansicht(String name)
	{
		// The name is looked up as an id resource of the app: an unknown name gives 0 and so no
		// view, and a view that is not shown counts as absent.
		int id = aktuell.get().getResources().getIdentifier(name, "id", aktuell.get().getPackageName());
		Dialog dialog = dialog();
		View view = id == 0 ? null : dialog != null ? dialog.findViewById(id) : aktuell.get().findViewById(id);
		return view != null && view.isShown() ? view : null;
	}

	private void tippen(View view, String name)
	{
		if (view == null)
		{
			System.out.println("no " + name + " on the screen");
		} else if (view.isClickable())
		{
			view.performClick();
		}
	}

	private void bildschirmZeigen()
	{
		System.out.println("== " + aktuell.get().getClass().getSimpleName());
		Dialog dialog = dialog();
		Window fenster = dialog != null ? dialog.getWindow() : aktuell.get().getWindow();
		zeigen(fenster.findViewById(android.R.id.content));
		System.out.println();
	}

	private void zeigen(View view)
	{
		if (!view.isShown())
		{
			return;
		}
		String name = view.getId() > 0 && view.getId() != android.R.id.content
				? view.getResources().getResourceEntryName(view.getId()) : null;
		if (view.getId() == R.id.spielbereich)
		{
			ViewGroup spielbereich = (ViewGroup) view;
			System.out.println(name + ": " + spielbereich.getChildCount() + " UFO");
			for (int i = 0; i < spielbereich.getChildCount(); i++)
			{
				String bild = bildName(spielbereich.getChildAt(i));
				System.out.println("  ufo " + (i + 1) + ": " + ARTEN.getOrDefault(bild, bild));
			}
			// The UFOs were just printed, numbered from 1 as the ufo command takes them, so the
			// area's children are not walked again.
			return;
		} else if (view.getId() == R.id.bar_time)
		{
			System.out.println(name + ": " + view.getLayoutParams().width + " px");
		} else if (view instanceof TextView)
		{
			System.out.println(name + ": " + ((TextView) view).getText());
		} else if (name != null)
		{
			System.out.println(name + ": " + bildName(view));
		}
		if (view instanceof ViewGroup)
		{
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
			{
				zeigen(((ViewGroup) view).getChildAt(i));
			}
		}
	}

	/** The name of the drawable a view shows, else what the view is. */
	private static String bildName(View view)
	{
		int bild = Spielhilfe.bild(view);
		// Resource ids are positive, so 0 from Spielhilfe.bild means no drawable and the view's
		// class name is printed instead.
		return bild > 0 ? view.getResources().getResourceEntryName(bild) : view.getClass().getSimpleName();
	}
}
