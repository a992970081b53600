package gov.nasa.giss.ui.plaf;

import gov.nasa.giss.ui.GuiUtils;
import gov.nasa.giss.util.PlatformUtils;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Objects;

import javax.swing.ComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.ListCellRenderer;
import javax.swing.UIManager;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.plaf.UIResource;
import javax.swing.plaf.basic.BasicComboBoxUI;
import javax.swing.plaf.basic.ComboPopup;

/** 
* Combo box UI that paints a second, hidden JComboBox (the false button) in place
* of the real one, hides the popup when the parent window loses focus and
* uses type-ahead key selection that opens or highlights the popup.
*
* The FalseButton is a JComboBox, not a button object. Should have been named FalseComboBox.
*/
public class GissComboBoxUI extends BasicComboBoxUI {
	private static final int DEFAULT_WIDTH = 100; // default width in pixels

	//--------------Fields-----------------------//
	
	private PopupMenuListener popupMenuListener_ = createPopupMenuListener();

	private FocusAttacher focusAttacher_; // attaches the window listener to the parent window

	protected JComboBox<Object> falseButton_; // combo box painted in place of the real one
	
	/**
	 * Static, so every instance shares it, and each installUI overwrites it.
	 */
	private static long timeFactor_ = 1000L;// max delay in ms between key presses that are joined for the KeySelection mechanism

	//-------------Initialization methods methods------------------//

	@SuppressWarnings("unchecked")
	@Override
	public void installUI(JComponent c) {
		super.installUI(c);
		
		// create false button
		falseButton_ = new FalseButton<Object>();

		// use renderer
		ListCellRenderer<? super Object> renderer = comboBox.getRenderer();
		falseButton_.setRenderer(renderer);
		
		// match sizeVariant
		if (PlatformUtils.isMacintosh()) {
			Object sv = comboBox.getClientProperty("JComponent.sizeVariant");
			if (sv != null) {
				falseButton_.putClientProperty("JComponent.sizeVariant", (String) sv);
				
				// on popup too
				if (popup != null) {
					// The super.installUI call above builds popup through createPopup, so it is a
					// GissComboPopup here.
					GissComboPopup gcp = (GissComboPopup) popup;
					gcp.setFont(falseButton_.getFont());
					gcp.putClientProperty("JComponent.sizeVariant", (String) sv);
				}
			}
			
			// watch comboBox, any changes to sizeVariant push to popup and to falseButton
			comboBox.addPropertyChangeListener(
					new PropertyChangeListener() {
						@Override
						public void propertyChange(PropertyChangeEvent e) {
							String pname = e.getPropertyName();
							if (pname.equals("JComponent.sizeVariant")) {
								falseButton_.putClientProperty(pname, e.getNewValue());
								// Relies on popup being set, as it is once super.installUI has
								// run.
								GissComboPopup gcp = (GissComboPopup) popup;
								gcp.setFont(falseButton_.getFont());
								gcp.putClientProperty("JComponent.sizeVariant", e.getNewValue());
							}
						}
					});
		}
		
		focusAttacher_ = new FocusAttacher();
		comboBox.addAncestorListener(focusAttacher_);
		comboBox.addMouseListener(new FocusGrabber());
		
		// Replaces the default type-ahead with one that only opens or highlights the popup.
		comboBox.setKeySelectionManager(new GCBKeySelectionManager());
		
		// The UIManager value must be a Long or the cast throws. When it is absent the delay is
		// 1000 ms.
		Long factor = (Long) UIManager.get("ComboBox.timeFactor");
		timeFactor_ = (factor == null ? 1000L : factor.longValue());
	}
	
	@Override
	protected ComboPopup createPopup()  {
		return new GissComboPopup(comboBox);
	}

	/** Also shows the arrow button pressed while the popup is visible */
	@Override
	protected void installListeners()  {
		super.installListeners();
		comboBox.addPopupMenuListener(popupMenuListener_);
	}
	
	@Override
	protected void uninstallListeners() {
		super.uninstallListeners();
		comboBox.removePopupMenuListener(popupMenuListener_);
		if (focusAttacher_ != null) {
			comboBox.removeAncestorListener(focusAttacher_);
			focusAttacher_.detach();
		}
		popupMenuListener_ = null;
	}

	private PopupMenuListener createPopupMenuListener() {
		return new PopupMenuListener() {
			@Override
			public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
				// Keeps the arrow looking pressed exactly while the popup is shown.
				arrowButton.getModel().setPressed(true);
			}
			@Override
			public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
				arrowButton.getModel().setPressed(false);
			}
			@Override
			public void popupMenuCanceled(PopupMenuEvent e) {
			}
		};
	}

	@Override
	protected ListCellRenderer<Object> createRenderer() {
		return new GissComboBoxRenderer();
	}
		
	//-------------Methods to modify positioning------------------//

	/** To match false button */
	@Override
	public Dimension getMinimumSize(JComponent c) {
		return falseButton_.getMinimumSize();
	}
	
	/** To match false button */
	@Override
	public Dimension getPreferredSize(JComponent c) {
		return falseButton_.getPreferredSize();
	}

	@Override
	protected Dimension getDefaultSize() {
		return new Dimension(DEFAULT_WIDTH, falseButton_.getPreferredSize().height);
	}
	
	@Override
	public void paint(Graphics g, JComponent c) {
		Graphics2D g2 = (Graphics2D) g;
		
		// correct graphics if we are turning off this component
		GuiUtils.updateGraphicsIfDisabled(g2, c);

		// use current renderer
		ListCellRenderer<? super Object> renderer = comboBox.getRenderer();
		// Copied on every paint, so a renderer set after installUI is still used.
		falseButton_.setRenderer(renderer);

		// just paint the false button
		falseButton_.paint(g);
	}
	 
	@Override
	public void paintCurrentValue(Graphics g, Rectangle bounds, boolean hasFocus) {
		// do nothing - only paint on falseButton
	}

	/** Width of the prototype or widest item plus the false button insets */
	@Override
	protected Dimension getDisplaySize() {
		int maxWidth;
		Object prototypeObj = comboBox.getPrototypeDisplayValue();
		
		if (prototypeObj != null) {
			maxWidth = getItemDisplayWidth(prototypeObj);
		} else if (comboBox.getItemCount() > 0) {
			maxWidth = getMaxComboBoxModelDisplayWidth();
		} else {
			// With no prototype and an empty model the width is DEFAULT_WIDTH, 100 px, before
			// insets.
			maxWidth = getDefaultSize().width;
		}

		Insets ins = falseButton_.getInsets();
		// Example: a widest item of 120 px with left and right insets of 4 gives 128.
		maxWidth += ins.left + ins.right;
		
		return new Dimension(maxWidth, falseButton_.getPreferredSize().height);
	}
	
	private int getMaxComboBoxModelDisplayWidth() {
		int maxWidth = 0;
		int isize = comboBox.getModel().getSize();
		
		for (int i = 0; i < isize; i++) {
			Object obj = comboBox.getModel().getElementAt(i);
			int itemWidth = getItemDisplayWidth(obj);
			maxWidth = Math.max(maxWidth, itemWidth);
		}
		return maxWidth;
	}
	
	@SuppressWarnings("unchecked")
	private int getItemDisplayWidth(Object item) {
		// A null item throws here, so a model holding a null element makes
		// getMaxComboBoxModelDisplayWidth throw.
		Objects.requireNonNull(item, "Object cannot be null.");

		String text = item.toString();
		ListCellRenderer<Object> lcr = (ListCellRenderer<Object>) comboBox.getRenderer();
		if (lcr instanceof GissComboBoxRenderer) {
			GissComboBoxRenderer gcbr = (GissComboBoxRenderer) lcr;
			// Measures by setting text and font on the combo box's own renderer, and leaves them
			// changed afterwards.
			gcbr.setText(text);
			gcbr.setFont(falseButton_.getFont());
			Dimension d = gcbr.getPreferredSize();
			return d.width;
		} else {
			FontMetrics fm = comboBox.getFontMetrics(comboBox.getFont());
			// For other renderers the width is the text width plus 64 px. For example, 80 px of
			// text gives 144.
			return fm.stringWidth(text) + 64;
		}
	}

	@Override
	protected LayoutManager createLayoutManager() {
		return new LayoutManager() {

			@Override
			public void addLayoutComponent(String name, Component comp) {
			}
	
			@Override
			public void removeLayoutComponent(Component comp) {
			}
	
			@Override
			public Dimension preferredLayoutSize(Container parent) {
				return new Dimension(falseButton_.getPreferredSize());
			}
	
			@Override
			public Dimension minimumLayoutSize(Container parent) {
				return new Dimension(falseButton_.getPreferredSize());
			}
	
			@Override
			public void layoutContainer(Container parent) {
				// The false button is not added to any container in this class, so its size and
				// layout are set by hand here to fill the combo box.
				falseButton_.setSize(parent.getSize());
				falseButton_.doLayout();
			}
		};
	}

	//-----------------Inner classes---------------------//
	
	/**
	* Combo box painted in place of the real one; reports the real combo box's focus state.
	*/
	class FalseButton<E> extends JComboBox<E> {
		
		FalseButton() {
			// Shares the real combo box's model, so items and selection stay in step without
			// copying.
			super((ComboBoxModel<E>) comboBox.getModel());
			setDoubleBuffered(false);
			setOpaque(false); // must be false since we are covering the one behind this one
		}

		@Override
		public boolean isFocusOwner() {
			// Without a popup the false button never reports focus.
			if (popup == null)
				return false;
			
			return comboBox.isFocusOwner();
		}

		@Override
		public boolean hasFocus() {
			return isFocusOwner();
		}

	}
	
	/** Grabs focus back when clicked. */
	class FocusGrabber extends MouseAdapter {
		
		@Override
		public void mousePressed(MouseEvent e) {
			if (comboBox == null)
				return;
			
			// A disabled combo box does not take focus on click.
			if (comboBox.isEnabled())
				comboBox.grabFocus();
		}
		
	}

	/** Attaches a window listener to the parent window when the combo box is added to it */
	class FocusAttacher implements AncestorListener {

		private Window window_;
		private FocusAdapter adapter_;

		@Override
		public void ancestorAdded(AncestorEvent e) {
			if (comboBox != null) {
				Window w = GuiUtils.getParentWindow(comboBox);
				if (w != null) {
					// Replaces any window listener added on an earlier ancestorAdded event.
					detach();
					window_ = w;
					adapter_ = new FocusAdapter();
					w.addWindowListener(adapter_);
				}
			}
		}

		void detach() {
			if (window_ != null) {
				window_.removeWindowListener(adapter_);
				window_ = null;
				adapter_ = null;
			}
		}

		@Override
		public void ancestorMoved(AncestorEvent e) {
		}

		@Override
		public void ancestorRemoved(AncestorEvent e) {
			detach();
		}
		
	}
	
	/** Hides the popup when the parent window is deactivated, iconified or loses focus */
	class FocusAdapter extends WindowAdapter {
		
		@Override
		public void windowDeactivated(WindowEvent e) {
			hidePopupMenu();
		}
		
		@Override
		public void windowIconified(WindowEvent e) {
			hidePopupMenu();
		}
		
		@Override
		public void windowLostFocus(WindowEvent e) {
			hidePopupMenu();
		}
		
		private void hidePopupMenu() {
			// Assumes popup is set.
			if (popup.isVisible()) {
				((GissComboPopup) popup).hide();
			}
		}
	}
	

	/** Type-ahead selection that shows or highlights the match in the popup */
    @SuppressWarnings("rawtypes")
	class GCBKeySelectionManager implements JComboBox.KeySelectionManager, UIResource {

        private long lastTime = 0L;
        private long time = 0L;
        private String prefix = "";
        private String typedString = "";
        
        /**
         * Given <code>aKey</code> and the model, shows the first matching row
         * in the popup. Always returns <code>-1</code>, so no row is
         * selected directly.
         */
        @Override
        public int selectionForKey(char aKey, ComboBoxModel aModel) {

            int startIndex = -1;

            int selectedIndex = startIndex;
            // lastTime is 0 only before the first key, so the buffers start empty.
            if (lastTime == 0L) {
                prefix = "";
                typedString = "";
            }
            time = System.currentTimeMillis();

            // Keys typed within timeFactor_ ms extend the typed string; otherwise it restarts.
            // With 1000 ms, 'a' then 'b' 300 ms later searches "ab", but 'b' 1200 ms later
            // searches "b".
            if (time - lastTime < timeFactor_) {
                typedString += aKey;
            } else {
                typedString = "" + aKey;
            }

            int length = typedString.length();
            lastTime = time;

            int size = aModel.getSize();

            // find the first item, from the start of the list, beginning with the typed string
            int result = -1;
            for (int i = 0; i < size; i++) {
                Object o = aModel.getElementAt(i);
                // Null elements are skipped.
                if (o != null) {
                    String s = o.toString();
                    // Compares only the first length characters, ignoring case. An item shorter
                    // than the typed string is compared whole, so it matches only if it equals the
                    // typed string.
                    String ss = (s.length() > length) ? s.substring(0, length) : s;
                    int cc = ss.compareToIgnoreCase(typedString);
                    if (cc == 0) {
                        selectedIndex = i;
                        result = 0;
                        break;
                    }
                }
            }
            if (result < 0) {
                // With no match this is still -1, so the selection is unchanged and the popup is
                // left alone.
                return selectedIndex;
            }

            if (popup.isVisible()) {
                ((GissComboPopup) popup).highlight(selectedIndex);
            } else {
                ((GissComboPopup) popup).show(selectedIndex);
            }
          
            // Always -1, so JComboBox does not change the selection itself; the popup shows or
            // highlights the match instead.
            return -1;
        }
    }

}
