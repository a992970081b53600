/*
 * Defines the commit-and-revert contract of an image option panel and lets subclasses notify
 * action listeners. Listeners live in the listenerList inherited from JComponent, keyed by
 * ActionListener.class, and fireAction delivers one shared event to each of them.
 */
package gov.nasa.giss.projector.io;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JPanel;

/**
 * Base of the panels shown in the output options dialog. The dialog calls
 * finish when it closes with OK and reset when it is cancelled, so each
 * panel keeps the last committed values to return to.
 */
@SuppressWarnings("serial")
public abstract class GpOutputOptionsPanel extends JPanel {

	public GpOutputOptionsPanel() {
		super();
	}

	/**
	 * Commits the values now shown in the panel.
	 */
	public abstract void finish();

	/**
	 * Returns the panel to the values last committed by finish.
	 */
	public abstract void reset();

	public void addActionListener(final ActionListener l) {
		listenerList.add(ActionListener.class, l);
	}

	public void removeActionListener(final ActionListener l) {
		listenerList.remove(ActionListener.class, l);
	}

	/**
	 * Sends an action event from this panel to every registered action
	 * listener, last added first.
	 */
	protected void fireAction() {
		final Object[] listeners = listenerList.getListenerList();
		ActionEvent e = null;
		// getListenerList returns a flat array of class and listener pairs, so the loop steps back
		// by two from the last pair, reading the class at i and the listener at i + 1.
		for(int i = listeners.length - 2; i >= 0; i -= 2) {
			if(listeners[i] == ActionListener.class) {
				// The event is made only once and only when a listener exists; its command is the
				// panel's simple class name, for example GpOutputQualityPanel.
				if(e == null) {
					e = new ActionEvent(this, ActionEvent.ACTION_PERFORMED,
						getClass().getSimpleName());
				}
				((ActionListener) listeners[i + 1]).actionPerformed(e);
			}
		}
	}
}
