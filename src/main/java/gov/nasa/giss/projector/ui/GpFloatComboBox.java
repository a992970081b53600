/*
 * Builds a Swing selection box of evenly spaced float values, each wrapped in ComboFloat so the
 * list shows formatted text while callers read and write plain floats. The factory fills the list
 * once. Selection by value then scans the entries and takes the first one within 1e-5 of the
 * request, and leaves the current selection as it is when nothing matches.
 */
package gov.nasa.giss.projector.ui;

import gov.nasa.giss.text.PrintfFormat;
import gov.nasa.giss.ui.plaf.GissComboBoxUI;

import javax.swing.JComboBox;

/**
 * Selection box of float values.
 */
public final class GpFloatComboBox extends JComboBox<Object>
{
    private GpFloatComboBox()
    {
        super();
        setUI(new GissComboBoxUI());
    }
    
    private GpFloatComboBox(final ComboFloat ... choices)
    {
        super(choices);
        setUI(new GissComboBoxUI());
    }
    
    public static GpFloatComboBox create(final float min, final float max) 
    {        
        return create(min, max, 0.5f);
    }
    
    /**
     * Adds values from min upward by repeated float addition while they stay at or below max, so
     * max itself appears only if it is reached exactly. For min 1, max 3 and step 0.5 the entries
     * are 1, 1.5, 2, 2.5 and 3, and equal min and max give a single entry.
     */
    private static GpFloatComboBox create(final float min, final float max, final float step)
    {        
        if (max < min)
            throw new IllegalArgumentException("Max is less than min?");
        
        final GpFloatComboBox cb = new GpFloatComboBox();       
        
        for (float current=min; current<=max; current+=step)
            cb.addItem(new ComboFloat(current));
        
        return cb;
    }
    
    @Override
    public void setSelectedItem(final Object item)
    {
        final int isize = this.getItemCount();
        
        // A ComboFloat goes straight to JComboBox, a Float is matched by value, and any other
        // object changes nothing.
        if (item instanceof ComboFloat) {
            super.setSelectedItem(item);
            return;
        }
        
        if (item instanceof Float) {
            final float d = (float)item;
            ComboFloat gs = null;
            for (int i=0; i<isize; i++) {
                gs = (ComboFloat)getItemAt(i);
                if (Math.abs(gs.getValue()-d) < GpFloatComboBox.REALLY_SMALL) {
                    super.setSelectedItem(gs);
                    return;
                }
            }
        }
    }
    
    public void setSelectedItem(final float size)
    {
        setValue(size);
    }
    
    public float getValue()
    {
        final ComboFloat lsz = (ComboFloat)getItemAt(getSelectedIndex());
        return lsz.getValue();
    }
    
    /**
     * Sets selected item by specified size.
     */
    public void setValue(final float size)
    {
        // Zero or negative sizes select the first entry, which is min when the box comes from the
        // factory.
        if (size <= 0) {
            super.setSelectedIndex(0);
            return;
        }
        
        final int isize = this.getItemCount();
        
        ComboFloat gs = null;
        
        for (int i=0; i<isize; i++) {
            gs = (ComboFloat)getItemAt(i);
            if (Math.abs(gs.getValue()-size) < GpFloatComboBox.REALLY_SMALL) {
                super.setSelectedItem(gs);
                return;
            }
        }
    }
        
    private static final double REALLY_SMALL = 1e-5;
    
    static class ComboFloat
    {
        private final float size_;

        public ComboFloat(final float size)
        {
            super();
            size_ = size;
        }

        public float getValue()
        {
            return size_;
        }

        @Override
        public String toString()
        {
            // Zero is shown as "None" rather than as a number.
            if (size_ == 0)
                return "None";
            else
                return PrintfFormat.PFORMAT_4G.sprintg(size_);
        }
        
    }
}
