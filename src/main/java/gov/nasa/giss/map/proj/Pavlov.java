package gov.nasa.giss.map.proj;

/**
 * The Pavlov equal-area pseudocylindrical projection.
 */
public class Pavlov extends PolynomialCylindrical
{
	/**
	 * A descriptive name for this projection.
	 */
	public static final String PROJECTION_NAME = "Pavlov";

	private static final double
	C1	= +1.0000000,
	C3	= -0.0510214,
	C5	= -0.0053457;


	/**
	 * Constructor. Specify the dimensions of the main display window.
	 * Margins will be set to zero.
	 * @param width width of the main display window
	 * @param height height of the main display window
	 */
	public Pavlov(int width, int height)
	{
		this(width, height, 0, 0);
	}


	/**
	 * Constructor. Specify the dimensions of the main display window.
	 * @param width width of the main display window
	 * @param height height of the main display window
	 * @param xmargin number of pixels (normally zeros) between the left and right edges of the drawing region and the left and right edges of the window, respectively.
	 * @param ymargin number of pixels (normally zeros) between the top and bottom edges of the drawing region and the top and bottom edges of the window, respectively.
	 */
	public Pavlov(int width, int height, int xmargin, int ymargin)
	{
		super(PROJECTION_NAME, width, height, xmargin, ymargin);

		// C1 is passed twice and fills both of the first two coefficient slots. Only the odd-power
		// coefficients C1, C3 and C5 are defined.
		setPolynomialConstants(C1, C1, C3, C5);
	}
}
