/*
 * Draws a square, borderless button whose icon shows a closed link when linked and an open link
 * otherwise. Both icons are loaded once for the class, and setLinked swaps between them.
 * paintComponent scales whichever icon is current to the isize_ square and dims or shades it
 * according to the enabled, armed and window-focus state. Layout managers always get a fixed
 * isize_ square as the button's size.
 */
package gov.nasa.giss.projector.ui;

import gov.nasa.giss.graphics.GraphicUtils;
import gov.nasa.giss.img.ImageUtils;
import gov.nasa.giss.ui.GuiUtils;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.lang.invoke.MethodHandles;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.ButtonModel;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Button showing a closed or open link icon.
 */
    public class GpLinkButton extends JButton {
    
    private static final Logger LOGGER = LoggerFactory.getLogger(
            MethodHandles.lookup().lookupClass());
    
    /**
     * Either icon stays null if its resource could not be loaded, and the failure is only logged
     * at debug level.
     */
    private static ImageIcon closedIcon_; 
    private static ImageIcon openIcon_; 
    
    static {
        try {
            closedIcon_ = new ImageIcon(GpLinkButton.class.getResource("resources/link_closed.png"));
        } catch(Exception exc) {
            LOGGER.debug("Could not create closed-link icon");
        }
    
        try {
            openIcon_   = new ImageIcon(GpLinkButton.class.getResource("resources/link_open.png"));
        } catch(Exception exc) {
            LOGGER.debug("Could not create open-link icon");
        }
    }
    
    /**
     * Edge length in pixels, used both for painting and for the preferred, minimum and maximum
     * sizes.
     */
    private int isize_ = 20;
    
    private boolean linked_;
    
    public GpLinkButton(final Action action)
    {
        this(action, false);
    }
    
    /**
     * Constructor.
     */
    public GpLinkButton(final Action action, final boolean linked)
    {
        super();
        setAction(action);
        // setAction copies the action's text onto the button, so clearing it here leaves only the
        // icon. setLinked runs last so the link icon replaces any icon the action supplied.
        setText(null);
        setBorder(null);
        setAlignmentY(Component.CENTER_ALIGNMENT);   
        setLinked(linked);
    }
    
    /**
     * Sets button size.
     */
    public void setButtonSize(final int isize)
    {
        if (isize <= 0){
            throw new IllegalArgumentException("Bad button size.");
        }
        isize_ = isize;      
    }

    public boolean isLinked()
    {
        return linked_;    
    }
    
    /**
     * Sets linked state and the matching icon.
     */
    public void setLinked(final boolean linked) 
    {
        this.linked_ = linked;
        if (linked) {
            setIcon(closedIcon_);
        } 
        else {
            setIcon(openIcon_);
        }
    }
    
    @Override
    protected void paintComponent(final Graphics g) 
    {
        final AbstractButton button = this;
        final ButtonModel model = button.getModel(); 
        Icon icon = button.getIcon();
        BufferedImage bimage = ImageUtils.toBufferedImage(icon);
        Graphics2D g2d = GraphicUtils.createAntialiasedGfx(g);
        
        // A disabled button draws at 33% opacity. An armed button gets a black overlay of alpha 51
        // out of 255, about 20%. Otherwise a button in an unfocused window draws at 50%.
        if (model.isEnabled() == false) {
            g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER,0.33f));
        }
        else {
            if (model.isArmed()) {
                g2d.setColor(new Color(0,0,0, 51));
                GraphicUtils.fillRect(g2d, 0,0,isize_,isize_);
            }
            else if(GuiUtils.isParentWindowFocused(this) == false) {
                g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER,0.5f));
            }
        }
            
        // Scales the icon's image to the button edge: a 40-pixel icon in the default 20-pixel
        // button is drawn at 0.5. Only the width sets the factor, and the same factor is used on
        // both axes, so a non-square icon keeps its aspect ratio.
        double scaling = (double)isize_/(double)icon.getIconWidth();
        g2d.scale(scaling, scaling);
        g2d.drawImage(bimage,0,0,null);
        g2d.dispose();
    }
        
    @Override
    public Dimension getPreferredSize()
    {        
        return new Dimension(isize_, isize_);
    }
    
    @Override
    public Dimension getMinimumSize()
    {        
        return new Dimension(isize_, isize_);
    }

    @Override
    public Dimension getMaximumSize()
    {
        return new Dimension(isize_,isize_);
    }

}
