/*
 * Builds one row of widgets per overlay slot, with the slot count taken from the length of
 * GpParameterKeys.OVERLAY_NAME, and keeps five parallel arrays indexed by slot. Rows start from
 * the preferences, then refreshPrivate brings them in line with the map's settings. The widget
 * listeners write each user change back through the inherited map_.setParam. The refreshing_ flag
 * is the state all methods share: it stops those listeners from echoing updates made by code back
 * to the map. While on screen, the panel also follows the shared overlay library, rebuilding the
 * name choosers and taking removed overlays off the map.
 */
package gov.nasa.giss.projector.map;

import gov.nasa.giss.map.SymbolID;
import gov.nasa.giss.map.gfx.StrokeStyle;
import gov.nasa.giss.map.overlay.MapOverlay;
import gov.nasa.giss.map.overlay.OverlayResourceList;
import gov.nasa.giss.map.ui.StrokeStyleComboBox;
import gov.nasa.giss.projector.prefs.GpPreferences;
import gov.nasa.giss.projector.util.GpParameterKeys;
import gov.nasa.giss.projector.util.GpUtils;
import gov.nasa.giss.ui.GuiUtils;
import gov.nasa.giss.ui.QuickBox;
import gov.nasa.giss.ui.color.ColorCombo;
import gov.nasa.giss.ui.color.PaletteType;
import gov.nasa.giss.ui.plaf.GissComboBoxUI;
import gov.nasa.giss.ui.spinner.IntSpinner;

import java.awt.event.ItemEvent;
import java.util.Hashtable;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

/**
 * Overlay control panel for the map frame: for each overlay slot of
 * GpParameterKeys, one row choosing an overlay of the overlay library (or
 * none), its line colour, style and weight and its point symbol.
 */
@SuppressWarnings("serial")
class GpMapOverlayControls extends GpMapControlsPanel {

	/** First item of each overlay chooser; selecting it turns the slot off. */
	static final String NONE = "None";

	/**
	 * Index i of each of these arrays holds the widgets of overlay slot i, so all five arrays have
	 * the OVERLAY_NAME length.
	 */
	private final JComboBox<String>[] nameCombos_;
	private final ColorCombo[] colorCombos_;
	private final StrokeStyleComboBox[] styleCombos_;
	private final IntSpinner[] weightSpinners_;
	private final JComboBox<SymbolID>[] symbolCombos_;

	/** While true, the listeners do not pass widget changes to the map. */
	private boolean refreshing_;

	/**
	 * Overlays added to or removed from the library (Open Overlay, preferences) show up in the
	 * choosers while the panel is on screen.
	 */
	private final ListDataListener libraryListener_ = new ListDataListener() {
		@Override
		public void intervalAdded(ListDataEvent e) {
			refreshNames();
		}

		@Override
		public void intervalRemoved(ListDataEvent e) {
			refreshNames();
		}

		@Override
		public void contentsChanged(ListDataEvent e) {
			refreshNames();
		}
	};

	/**
	 * Sole constructor.
	 */
	@SuppressWarnings("unchecked")
	public GpMapOverlayControls(GpMapFrame pframe, GpMapHolder map) {
		super(pframe, map);
		int n = GpParameterKeys.OVERLAY_NAME.length;
		// Java cannot create generic arrays, so raw JComboBox arrays are made here; that is why
		// the constructor suppresses unchecked warnings.
		nameCombos_ = new JComboBox[n];
		colorCombos_ = new ColorCombo[n];
		styleCombos_ = new StrokeStyleComboBox[n];
		weightSpinners_ = new IntSpinner[n];
		symbolCombos_ = new JComboBox[n];

		// Listeners are attached only after the widgets hold their preference values.
		// refreshPrivate then replaces those values with what the map actually holds.
		createLayout();
		attachListeners();
		refreshPrivate();
	}

	private void createLayout() {
		GpPreferences prefs = GpPreferences.getSharedInstance();
		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

		int n = GpParameterKeys.OVERLAY_NAME.length;
		JLabel[] firstLabels = new JLabel[n];
		// Guards the selections made while building, although no listener is attached until
		// attachListeners runs.
		refreshing_ = true;
		for (int i = 0; i < n; i++) {
			// Initial values are those the map took from the preferences.
			nameCombos_[i] = new JComboBox<String>();
			nameCombos_[i].setUI(new GissComboBoxUI());
			// If the preference is null, String.valueOf gives the text "null". Unless the library
			// has an overlay by that name, selectName then falls back to NONE.
			fillNames(i, String.valueOf(prefs.get(GpParameterKeys.OVERLAY_NAME[i])));

			colorCombos_[i] = new ColorCombo(PaletteType.RAINBOW);
			colorCombos_[i].setSelectedColor(prefs.getColor(GpParameterKeys.OVERLAY_COLOR[i]));

			styleCombos_[i] = new StrokeStyleComboBox();
			styleCombos_[i].setSelectedItem(
					StrokeStyle.matching(prefs.getString(GpParameterKeys.OVERLAY_STYLE[i])));

			weightSpinners_[i] = new IntSpinner(67, 0, 200, 1);
			weightSpinners_[i].setValue(prefs.getInt(GpParameterKeys.OVERLAY_WEIGHT[i]));

			symbolCombos_[i] = new JComboBox<SymbolID>(SymbolID.values());
			symbolCombos_[i].setSelectedItem(
					SymbolID.matching(prefs.getString(GpParameterKeys.OVERLAY_SYMBOL[i])));

			firstLabels[i] = new JLabel("Overlay " + (i + 1) + ": ");
			// Rows after the first are separated by a 4-pixel strut.
			if (i > 0)
				add(Box.createVerticalStrut(4));
			add(QuickBox.createLeftBox(
					firstLabels[i], nameCombos_[i],
					new JLabel(" Color: "), colorCombos_[i],
					new JLabel(" Style: "), styleCombos_[i],
					new JLabel(" Weight: "), weightSpinners_[i], new JLabel("%"),
					new JLabel(" Points: "), symbolCombos_[i]));
		}
		refreshing_ = false;

		// Maximum sizes are taken only after setSizeSmall has shrunk the widgets. Capping each
		// maximum at its preferred size keeps BoxLayout from stretching the widgets across the
		// row.
		GuiUtils.setSizeSmall(this);
		GuiUtils.matchLabelWidths(firstLabels);
		for (int i = 0; i < n; i++) {
			nameCombos_[i].setMaximumSize(nameCombos_[i].getPreferredSize());
			colorCombos_[i].setMaximumSize(colorCombos_[i].getPreferredSize());
			styleCombos_[i].setMaximumSize(styleCombos_[i].getPreferredSize());
			weightSpinners_[i].setMaximumSize(weightSpinners_[i].getPreferredSize());
			symbolCombos_[i].setMaximumSize(symbolCombos_[i].getPreferredSize());
		}
	}

	/**
	 * Fill a slot's chooser with NONE and the library's overlays and select
	 * the named one, or NONE if the library has no such overlay.
	 */
	private void fillNames(int slot, String selected) {
		// Removing and adding items fires selection events on the combo. Both callers hold
		// refreshing_ true around this, so setOverlay is not triggered by the rebuild.
		OverlayResourceList list = GpUtils.getOverlayResourceList();
		JComboBox<String> combo = nameCombos_[slot];
		combo.removeAllItems();
		combo.addItem(NONE);
		int size = list.size();
		for (int j = 0; j < size; j++) {
			combo.addItem(list.getName(j));
		}
		selectName(combo, selected);
	}

	/** Select the item matching the name, ignoring case; NONE if there is none. */
	private static void selectName(JComboBox<String> combo, String name) {
		// The scan starts at index 0, so "none" in any case matches the NONE item first, and a
		// duplicated library name selects its first occurrence. A null name matches nothing and so
		// gives NONE.
		int n = combo.getItemCount();
		for (int j = 0; j < n; j++) {
			if (combo.getItemAt(j).equalsIgnoreCase(name)) {
				combo.setSelectedIndex(j);
				return;
			}
		}
		combo.setSelectedItem(NONE);
	}

	private void attachListeners() {
		int n = GpParameterKeys.OVERLAY_NAME.length;
		for (int i = 0; i < n; i++) {
			// Each lambda captures its own final copy of the slot index, not the changing loop
			// variable.
			final int slot = i;
			nameCombos_[i].addItemListener((ItemEvent e) -> {
				// A combo change fires a DESELECTED event for the old item and a SELECTED event
				// for the new one. Acting only on SELECTED writes each change to the map once.
				if (refreshing_ || e.getStateChange() != ItemEvent.SELECTED)
					return;
				setOverlay(slot, (String) e.getItem());
			});
			colorCombos_[i].addItemListener((ItemEvent e) -> {
				if (refreshing_ || e.getStateChange() != ItemEvent.SELECTED)
					return;
				map_.setParam(GpParameterKeys.OVERLAY_COLOR[slot], colorCombos_[slot].getSelectedColor());
			});
			styleCombos_[i].addItemListener((ItemEvent e) -> {
				if (refreshing_ || e.getStateChange() != ItemEvent.SELECTED)
					return;
				map_.setParam(GpParameterKeys.OVERLAY_STYLE[slot], ((StrokeStyle) e.getItem()).name());
			});
			// A ChangeListener has no selected or deselected phases, so only the refreshing_ flag
			// filters it.
			weightSpinners_[i].addChangeListener((e) -> {
				if (refreshing_)
					return;
				map_.setParam(GpParameterKeys.OVERLAY_WEIGHT[slot], weightSpinners_[slot].getIntValue());
			});
			symbolCombos_[i].addItemListener((ItemEvent e) -> {
				if (refreshing_ || e.getStateChange() != ItemEvent.SELECTED)
					return;
				map_.setParam(GpParameterKeys.OVERLAY_SYMBOL[slot], ((SymbolID) e.getItem()).name());
			});
		}
	}

	/**
	 * Put the chosen overlay in the slot. The overlay object itself is passed,
	 * since the map takes any name containing "none" as no overlay.
	 */
	private void setOverlay(int slot, String name) {
		// For NONE the object is null. Null, or any backing object that is not a MapOverlay, is
		// written as the empty string, which refreshPrivate reads back as an empty slot.
		Object overlay = NONE.equals(name) ? null
				: GpUtils.getOverlayResourceList().getBackingObject(name);
		if (overlay instanceof MapOverlay) {
			map_.setParam(GpParameterKeys.OVERLAY_NAME[slot], overlay);
		} else {
			map_.setParam(GpParameterKeys.OVERLAY_NAME[slot], "");
		}
	}

	@Override
	public void addNotify() {
		super.addNotify();
		// The panel listens to the shared library only while it is displayed. The refresh catches
		// library changes made while it was off screen.
		GpUtils.getOverlayResourceList().addListDataListener(libraryListener_);
		refreshNames();
	}

	@Override
	public void removeNotify() {
		// The listener is taken off before the superclass tears the component down, so no library
		// event reaches a panel that has left the screen.
		GpUtils.getOverlayResourceList().removeListDataListener(libraryListener_);
		super.removeNotify();
	}

	/** Rebuild the choosers from the library, keeping the selections. */
	private void refreshNames() {
		// List events may come from other threads.
		if (!javax.swing.SwingUtilities.isEventDispatchThread()) {
			javax.swing.SwingUtilities.invokeLater(this::refreshNames);
			return;
		}
		// The previous value is restored rather than cleared, so a guard already held by an
		// enclosing caller stays in place.
		boolean was = refreshing_;
		refreshing_ = true;
		try {
			for (int i = 0; i < nameCombos_.length; i++) {
				// Example: a slot shows overlay X and X is removed from the library. fillNames
				// finds no X and selects NONE, and the check below then calls setOverlay(i, NONE),
				// which writes "" to the map.
				Object shown = nameCombos_[i].getSelectedItem();
				fillNames(i, String.valueOf(shown));
				// An overlay taken out of the library is taken off the map too, so that the
				// chooser, now at NONE, shows what the map draws.
				if (!NONE.equals(shown) && NONE.equals(nameCombos_[i].getSelectedItem()))
					setOverlay(i, NONE);
			}
		} finally {
			refreshing_ = was;
		}
		// refreshPrivate runs after the guard is restored. It reads the map's state again,
		// including any slots just cleared.
		refreshPrivate();
	}

	// -------------------- GpMapControlsPanel methods --------------------

	@Override
	public void refresh() {
		refreshPrivate();
	}

	/**
	 * Show the map's overlay settings. A slot the map reports as off keeps its
	 * line settings and shows NONE.
	 */
	private void refreshPrivate() {
		Hashtable<String, Object> settings = map_.getSettings();
		boolean was = refreshing_;
		refreshing_ = true;
		try {
			for (int i = 0; i < nameCombos_.length; i++) {
				Object name = settings.get(GpParameterKeys.OVERLAY_NAME[i]);
				// An empty string is what setOverlay writes for a slot with no overlay.
				if (name == null || name.toString().isEmpty()) {
					// A zero weight is reported as off too; the chooser still shows the overlay so
					// that raising the weight brings it back.
					if (weightSpinners_[i].getIntValue() != 0)
						nameCombos_[i].setSelectedItem(NONE);
					continue;
				}
				// The stored value may be the MapOverlay object that setOverlay passed, so its
				// toString text is what gets matched, ignoring case.
				selectName(nameCombos_[i], name.toString());
				colorCombos_[i].setSelectedColor(
						GpUtils.convertToColor(settings.get(GpParameterKeys.OVERLAY_COLOR[i])));
				styleCombos_[i].setSelectedItem(
						StrokeStyle.matching(String.valueOf(settings.get(GpParameterKeys.OVERLAY_STYLE[i]))));
				weightSpinners_[i].setValue(
						GpUtils.convertToInt(settings.get(GpParameterKeys.OVERLAY_WEIGHT[i])));
				symbolCombos_[i].setSelectedItem(
						SymbolID.matching(String.valueOf(settings.get(GpParameterKeys.OVERLAY_SYMBOL[i]))));
			}
		} finally {
			refreshing_ = was;
		}
	}
}
