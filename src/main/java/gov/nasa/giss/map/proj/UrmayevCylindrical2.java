package gov.nasa.giss.map.proj;

/**
 * Urmayev Cylindrical II projection is intermediate between the rectangular and Miller projections.
 * It is a polynomial cylindrical projection, meaning that phi and y are both polynomials in
 * u. These are:
 * <br>u = C<sub>1</sub>*Θ*(1 + a<sub>1</sub>*Θ<sup>2</sup> + a<sub>2</sub>*Θ<sup>4</sup>)
 * <br>sin(phi) = C<sub>2</sub>*sin(u)*(1 + a<sub>1</sub>*cos(2u) + a<sub>2</sub>*cos(4u)).
 * <br>For this projection, C<sub>1</sub> = 1.0, a<sub>1</sub> = C<sub>3</sub>, and
 * a<sub>2</sub> = C<sub>5</sub>.
 *@see PolynomialCylindrical
 */
public class UrmayevCylindrical2 extends PolynomialCylindrical {

    /**
     * Name of projection.
     */
    public final static String PROJECTION_NAME = "Urmayev Cylindrical II";

    /**
     * Coefficient C1 in equation for a projection in which both phi and y are polynomials in u.
     */
    private final static double C1 = 1.;
    /**
     * Coefficient C3 in equation for a projection in which both phi and y are polynomials in u.
     */
    private final static double C3 = 0.127556133;
    /**
     * Coefficient C5 in equation for a projection in which both phi and y are polynomials in u.
     */
    private final static double C5 = 0.013364109;

    /**
     * Construct a projection for given image width and  height with no margins.
     *
     *@param width width of intended map image.
     *@param height height of intended map image.
     */
    public UrmayevCylindrical2(int width, int height) {
        // Delegates with zero margins.
        this(width, height, 0, 0);
    }

    /**
     * Construct a projection for given image width and  height.
     *
     *@param width width of intended map image.
     *@param height height of intended map image.
     *@param xmargin number of pixels of horizontal blank margin outside the projection.
     *@param ymargin number of pixels of vertical blank margin outside the projection.
     */
    public UrmayevCylindrical2(int width, int height, int xmargin, int ymargin) {
        super(PROJECTION_NAME, width, height, xmargin, ymargin);
        // The first two arguments are both 1. C3 and C5 supply the a1 and a2 terms of the class
        // formula.
        setPolynomialConstants(C1, C1, C3, C5);
    } // constructor
} // class UrmayevCylindrical2
