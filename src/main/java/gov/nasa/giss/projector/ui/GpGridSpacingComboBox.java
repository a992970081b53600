/*
 * Offers grid spacings in degrees, from none down to fractions of a degree, and lets callers
 * select one by spacing object, by number or by displayed text. The list starts with the default
 * choices, and the finer extra choices are appended only when the version properties mark a
 * development build. Selection by number compares against each entry within 1e-5, and a zero or
 * negative spacing selects the NONE entry.
 */
package gov.nasa.giss.projector.ui;

import gov.nasa.giss.projector.util.GpGridSpacing;
import gov.nasa.giss.projector.util.GpProperties;
import gov.nasa.giss.ui.plaf.GissComboBoxUI;

import javax.swing.JComboBox;

/**
 * Grid-spacing selection box.
 */
public class GpGridSpacingComboBox extends JComboBox<GpGridSpacing>
{
    /**
     * Spacing 0 means no grid. It is the first entry and the fallback for null and non-positive
     * requests.
     */
    private static final GpGridSpacing NONE = new GpGridSpacing(0);
    
    private static final GpGridSpacing[] DEFAULT_CHOICES = {
        NONE,
        new GpGridSpacing(90),
        new GpGridSpacing(60),
        new GpGridSpacing(45),
        new GpGridSpacing(30),
        new GpGridSpacing(20),
        new GpGridSpacing(15),
        new GpGridSpacing(10),
        new GpGridSpacing(8),
        new GpGridSpacing(6),
        new GpGridSpacing(5),
        new GpGridSpacing(4),
        new GpGridSpacing(3),
        new GpGridSpacing(2.5),
        new GpGridSpacing(2),
        new GpGridSpacing(1),
    };
    
    private static final GpGridSpacing[] EXTRA_CHOICES = {
        new GpGridSpacing(0.66666668653488160),
        new GpGridSpacing(0.50000000000000000),
        new GpGridSpacing(0.33333331346511840),
        new GpGridSpacing(0.25000000000000000),
        new GpGridSpacing(0.20000000298023224),
        new GpGridSpacing(0.10000000149011612),
    };
    
    /**
     * Creates a new grid-spacing selection box.
     */
    public GpGridSpacingComboBox()
    {
        super(DEFAULT_CHOICES);

        // Only the string "true", in any letter case, enables the extra entries. They go after the
        // defaults, so the whole list stays in descending order.
        boolean devoMode = GpProperties.VERSION_PROPS.getString("is-devo").equalsIgnoreCase("true");
        if (devoMode) {
            for (GpGridSpacing gs : EXTRA_CHOICES)
                addItem(gs);
        }
        
        setUI(new GissComboBoxUI());
    }
    
    @Override
    public void setSelectedItem(Object item)
    {
        
        if (item == null) {
            super.setSelectedItem(NONE);
            return; 
        }
        
        if (item instanceof GpGridSpacing) {
            super.setSelectedItem(item);
            return;
        }
        
        final int isize = this.getItemCount();
        
        // A Double with no close entry is not rejected here. It falls through to the text match
        // below, which compares its toString with each entry's.
        if (item instanceof Double) {
            final double dd = (double)item;
            GpGridSpacing gs = null;
            for (int i=0; i<isize; i++) {
                gs = getItemAt(i);
                if (Math.abs(gs.getValue() - dd) < REALLY_SMALL) {
                    super.setSelectedItem(gs);
                    return;
                }
            }
        }
        
        // Any other object, such as a String, is matched against the entries' own text, and with
        // no match the selection stays unchanged.
        final String s = item.toString();
        GpGridSpacing gs;
        for (int i=0; i<isize; i++) {
            gs = getItemAt(i);
            if (gs.toString().equals(s)) {
                super.setSelectedItem(gs);
                return;
            }
        }
    }
    
    public void setSelectedItem(final int spacing)
    {
        setSpacing(spacing);
    }
    
    /**
     * Sets selected item by specified grid spacing.
     */
    public void setSpacing(final double spacing)
    {
        if (spacing <= 0) {
            super.setSelectedItem(NONE);
            return;
        }
        
        // The double is boxed to Double here, so this call reaches the Object overload above, not
        // the int one.
        setSelectedItem(spacing);
    }
    
    /**
     * Gets currently selected grid spacing.
     */
    public double getSpacing()
    {
        final GpGridSpacing gs = (GpGridSpacing)getSelectedItem();
        return gs.getValue();
    }

    private static final double REALLY_SMALL = 0.00001;
}
