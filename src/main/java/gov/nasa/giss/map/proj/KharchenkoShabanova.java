/*
 * Sets up a polynomial cylindrical map by handing PolynomialCylindrical this projection's name and
 * four constant coefficients.
 */
package gov.nasa.giss.map.proj;

public class KharchenkoShabanova extends PolynomialCylindrical {

	public static final String PROJECTION_NAME = "Kharchenko-Shabanova";
	
	private static final double COS10 = Math.cos(Math.toRadians(10.0));
	private static final double C1 = 0.990000;
	private static final double C3 = 0.0026263;
	private static final double C5 = 0.107340;

	public KharchenkoShabanova(int width, int height) {
			this(width, height, 0, 0);
	}
		
	public KharchenkoShabanova(int width, int height, int xmargin, int ymargin) {
		super(PROJECTION_NAME, width, height, xmargin, ymargin);
		// Runs after super(...) returns; the cosine of 10° is passed first, then C1, C3 and C5.
		setPolynomialConstants(COS10, C1, C3, C5);

	}
}
