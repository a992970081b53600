package gov.nasa.giss.map.proj;

import java.util.EventListener;

/**
 * Listener for changes of a projection's extra parameter.
 */
public interface ProjParameterListener extends EventListener
{
	/**
	 * Called after a parameter value changed.
	 * @param e the event, whose source is the parameter; a projection also
	 * accepts null, meaning "re-apply all parameters".
	 */
	void parameterChanged(ProjParameterEvent e);
}
