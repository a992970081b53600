/*
 * Collects the option panels of one image save in a modal dialog and applies or reverts them
 * together. Callers fill it with addOptionPanel, show it, and read isSuccessful after
 * setVisible(true) returns. accept runs finish on every panel and sets the flag, cancel runs reset
 * and clears it, and either one then hides the dialog.
 */
package gov.nasa.giss.projector.io;

import gov.nasa.giss.projector.map.GpMapFrame;
import gov.nasa.giss.ui.GuiUtils;

import java.awt.BorderLayout;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JDialog;
import javax.swing.JPanel;

/**
 * Modal dialog that shows the option panels of an image save (size, quality)
 * stacked one above the other, with OK and Cancel. OK commits every panel
 * with finish; Cancel, Escape or closing the window return them to their last
 * committed values with reset. The dialog is reused, so its panels can be
 * removed and others added before it is shown again.
 */
@SuppressWarnings("serial")
public class GpOutputOptionsDialog extends JDialog {

	private final JPanel panelHolder_;
	private final List<GpOutputOptionsPanel> panels_ = new ArrayList<>();

	/** Set only by the OK button, cleared each time the dialog is shown. */
	private boolean successful_;

	public GpOutputOptionsDialog(final GpMapFrame parent) {
		super(parent, "Image Options", true);

		// A default close would hide the dialog without reset and leave the panels holding
		// uncommitted values; DO_NOTHING_ON_CLOSE together with this listener sends the close
		// through cancel instead.
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(final WindowEvent e) {
				cancel();
			}
		});

		panelHolder_ = new JPanel();
		panelHolder_.setLayout(new BoxLayout(panelHolder_, BoxLayout.Y_AXIS));

		final JPanel buttonPanel = GuiUtils.createOkCancelButtons(this, this::accept, this::cancel);

		final JPanel content = new JPanel(new BorderLayout());
		content.setBorder(BorderFactory.createEmptyBorder(12, 12, 8, 12));
		content.add(panelHolder_, BorderLayout.CENTER);
		content.add(buttonPanel, BorderLayout.SOUTH);
		setContentPane(content);
		setResizable(false);
	}

	/**
	 * Adds a panel below those already in the dialog.
	 */
	public void addOptionPanel(final GpOutputOptionsPanel panel) {
		// The list and the holder change together: the list drives finish and reset, and the
		// holder displays the panels.
		panels_.add(panel);
		panelHolder_.add(panel);
	}

	/**
	 * Removes every panel added so far.
	 */
	public void removeOptionPanels() {
		panels_.clear();
		panelHolder_.removeAll();
	}

	/**
	 * @return true if the dialog was last closed with OK
	 */
	public boolean isSuccessful() {
		return successful_;
	}

	@Override
	public void setVisible(final boolean b) {
		if(b) {
			// Cleared on every show, so an OK from an earlier use does not count for this one.
			successful_ = false;
			setLocationRelativeTo(getOwner());
		}
		super.setVisible(b);
	}

	private void accept() {
		for(GpOutputOptionsPanel panel : panels_) {
			panel.finish();
		}
		// The flag is set before hiding, because hiding is what lets the modal setVisible(true)
		// call return to the caller that reads it.
		successful_ = true;
		setVisible(false);
	}

	private void cancel() {
		for(GpOutputOptionsPanel panel : panels_) {
			panel.reset();
		}
		successful_ = false;
		setVisible(false);
	}
}
