package gov.nasa.giss.graphics.plot;

import java.util.EventListener;

/**
	Listens for changes of properties in a PlotPropertyMap.
*/
public interface PlotPropertyListener extends EventListener
{
	/**
		Called after one or more properties have changed.
		@param e The event naming the changed keys.
	*/
	void plotPropertyChanged( PlotPropertyEvent e );
}
