package gov.nasa.giss.projector.action;

import gov.nasa.giss.projector.help.GpHelpFrame;
import gov.nasa.giss.projector.help.GpHelpFrameJFX;
import gov.nasa.giss.projector.util.GpUtils;

import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.lang.invoke.MethodHandles;

import javax.swing.AbstractAction;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Show a specific help page.
 */
public class GpShowHelpPageAction extends AbstractAction
	implements MouseListener
{
    private static final Logger LOGGER =
	LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());


    // Help page file name
    private final String page_;





    /**
     *
     * @param page 
     */
    public GpShowHelpPageAction(String page)
    {
	// The JavaFX help frame resolves this name under its resources/ directory.
	page_ = page;
    }


    /**
     * Invoked when an action occurs.
     * @param e 
     */
    @Override
    public void actionPerformed(ActionEvent e)
    {
	LOGGER.trace("");

	// If JFX is supported, use JFX implementation instead of Swing
	if (GpUtils.isJfxEnabled())
	{
	    // The JavaFX help frame is used whenever it is enabled; the Swing frame is only the
	    // fallback.
	    GpHelpFrameJFX hf = GpHelpFrameJFX.getSharedInstance();
	    hf.setPage(page_);
	    hf.reveal();
	    return;
	}

	GpHelpFrame hf = GpHelpFrame.getSharedInstance();
	hf.setPage(page_);
	hf.reveal();
    }





    // Double-click shows the help page.
    @Override
    public void mouseClicked(MouseEvent e)
    {
	int clicks = e.getClickCount();
	// Single clicks do nothing; a click count of two or more opens the page.
	if (clicks < 2) return;


	// If JFX is supported, use JFX implementation instead of Swing
	if (GpUtils.isJfxEnabled())
	{
	    GpHelpFrameJFX hf = GpHelpFrameJFX.getSharedInstance();
	    hf.setPage(page_);
	    hf.reveal();
	    return;
	}

	GpHelpFrame hf = GpHelpFrame.getSharedInstance();
	hf.setPage(page_);
	hf.reveal();
    }



    /**
     * The other mouse events need no handling; the empty bodies only satisfy MouseListener.
     */
    @Override
    public void mouseEntered(MouseEvent e) { ; }
    @Override
    public void mouseExited(MouseEvent e) { ; }
    @Override
    public void mousePressed(MouseEvent e) { ; }

    @Override
    public void mouseReleased(MouseEvent e) { ; }

}
