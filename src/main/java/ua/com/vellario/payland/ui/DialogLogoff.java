/*
 * Only the listener type exists here; onExit takes no arguments and returns nothing.
 */
package ua.com.vellario.payland.ui;

/**
 * Exit confirmation. Nothing shows it; MenuActivity listens for the exit.
 */
public class DialogLogoff {

	public interface OnExitDialogListener {
		void onExit();
	}
}
