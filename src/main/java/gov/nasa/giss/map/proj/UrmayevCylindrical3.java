package gov.nasa.giss.map.proj;

/**
 * Urmayev Cylindrical III projection.
 * It is a polynomial cylindrical projection, meaning that phi and y are both polynomials in
 * u. These are:
 * <br>u = C<sub>1</sub>*Θ*(1 + a<sub>1</sub>*Θ<sup>2</sup>)
 * <br>sin(phi) = C<sub>2</sub>*sin(u)*(1 + a<sub>1</sub>*cos(2u)).
 * <br>For this projection, a<sub>1</sub> = C<sub>3</sub>.
 *@see PolynomialCylindrical
 */
public class UrmayevCylindrical3 extends PolynomialCylindrical {

  /**
   * Name of projection.
   */
  public final static String PROJECTION_NAME = "Urmayev Cylindrical III";
  /**
   * Coefficient C1 in equation for a projection in which both phi and y are polynomials in u.
   */
  private final static double C1 = 0.92813;
  /**
   * Coefficient C3 in equation for a projection in which both phi and y are polynomials in u.
   */
  private final static double C3 = 0.37142;
  /**
   * Constructor for specified image size and no margins.
   *@param width number of pixels wide.
   *@param height number of pixels high.
   */
  public UrmayevCylindrical3(int width, int height) {
    // Delegates with zero margins.
    this(width, height, 0, 0);
  }
  
  /**
   * Constructor for specified image size and margins.
   *@param width number of pixels wide.
   *@param height number of pixels high.
   *@param xmargin number of pixels of additional blank margin outside projection.
   *@param ymargin number of pixels of additional blank margin outside projection.
   */
  public UrmayevCylindrical3(int width, int height, int xmargin, int ymargin) {
    super(PROJECTION_NAME, width, height, xmargin, ymargin);
    // The trailing 0 drops the a2 term, leaving the one-term form in the class comment, with C3 as
    // a1.
    setPolynomialConstants(1, C1, C3, 0);
  }
}
