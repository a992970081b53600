/*
 * Defines the selectable interruption schemes, each holding a display label, a center longitude
 * and a pair of gore lists, index 0 for the northern hemisphere and index 1 for the southern. Each
 * gore is a west edge, reference longitude and east edge in degrees along the equator, and a gore
 * whose east edge is less than its west edge wraps across the dateline. Schemes are found by enum
 * name or label through matches, and the equal-width schemes are built by simpleGores when the
 * enum loads.
 */
package gov.nasa.giss.map.proj;

/**
 * Enum listing of predefined interruption schemes.
 */
public enum Interruption implements ProjListEnum {

    /**
     * Each hemisphere list holds a single zero-length entry, so this scheme has no gore edges to
     * read.
     */
    UNINT("Uninterrupted", -9999.0, new double[][][]{
		{
		    new double[]{}
		}, {
		    new double[]{}
		}
	    }),

    CONTS("Interrupted: Continents", 0, new double[][][]{
		{
		    new double[]{-180.0, -100.0, -40.0},
		    new double[]{-40.0, 30.0, 180.0},}, {
		    new double[]{-180.0, -160.0, -100.0},
		    new double[]{-100.0, -60.0, -20.0},
		    new double[]{-20.0, 20.0, 80.0},
		    new double[]{80.0, 140.0, 180.0},}}),

    MCBCONT("Interrupted: Continents (McBryde)", 0,
	    new double[][][]{{
		new double[]{-180.0, -100.0, -30.0},
		new double[]{-30.0, 30.0, 180.0},},
		    {
			new double[]{-180.0, -60.0, -30.0},
			new double[]{-30.0, 30.0, 90.0},
			new double[]{90.0, 140.0, 180.0},}}),

    BAKER("Interrupted: Continents (Baker)", 0,
	    new double[][][]{{
		new double[]{-180.0, -100.0, -30.0},
		new double[]{-30.0, 30.0, 180.0},},
		    {
			new double[]{-180.0, -90.0, -15.0},
			new double[]{-15.0, 30.0, 75.0},
			new double[]{75.0, 135.0, 180.0},}}),

    /**
     * The second gore in each hemisphere, such as 110 to -100 with reference -170, wraps across
     * the dateline because its east edge is less than its west edge.
     */
    OCEANS("Interrupted: Oceans", -160.0, new double[][][]{{
		new double[]{20.0, 60.0, 110.0},
		new double[]{110.0, -170.0, -100.0},
		new double[]{-100.0, -30.0, 20.0},},
		{
		    new double[]{20.0, 90.0, 140.0},
		    new double[]{140.0, -140.0, -70.0},
		    new double[]{-70.0, -20.0, 20.0},}}),

    MCBOCEAN("Interrupted: Oceans (McBryde)", -180, new double[][][]{{
		new double[]{0.0, 40.0, 110.0},
		new double[]{110.0, -160.0, -100.0},
		new double[]{-100.0, -40.0, 0.0},},
		{
		    new double[]{0.0, 80.0, 140.0},
		    new double[]{140.0, -160.0, -70.0},
		    new double[]{-70.0, -20.0, 0.0},}}),

    HEMIS("Interrupted: Hemispheres", -20.0, new double[][][]{{
		new double[]{160.0, -110.0, -20.0},
		new double[]{-20.0, 70.0, 160.0},}, {
		new double[]{160.0, -110.0, -20.0},
		new double[]{-20.0, 70.0, 160.0},}}),

    G120("Interrupted: 120\u00b0 Gores", 0, new double[][][]{
		simpleGores(120), simpleGores(120)}),

    G060("Interrupted: 60\u00b0 Gores", 0, new double[][][]{
		simpleGores(60), simpleGores(60)}),

    G040("Interrupted: 40\u00b0 Gores", 0, new double[][][]{
		simpleGores(40), simpleGores(40)}),

    G030("Interrupted: 30\u00b0 Gores", 0, new double[][][]{
		simpleGores(30), simpleGores(30)}),

    G020("Interrupted: 20\u00b0 Gores", 0, new double[][][]{
		simpleGores(20), simpleGores(20)}),

    G015("Interrupted: 15\u00b0 Gores", 0, new double[][][]{
		simpleGores(15), simpleGores(15)}),

    G010("Interrupted: 10\u00b0 Gores", 0, new double[][][]{
		simpleGores(10), simpleGores(10)});
    private final String description_;
    private final double[][][] gores_;
    private final double center_;

    private Interruption(String description, double center, double[][][] gores) {
	description_ = description;
	center_ = center;
	gores_ = gores;
    }
    /**
     * Static method for retrieving an Interruption by enum name or description.
     * Case insensitive.
     *
     * @param str
     * @return
     */
    public static Interruption getInterruption(String str) {
	// A null string yields null before any comparison; otherwise the first constant in declaration
	// order whose name or label matches wins, and no match also yields null.
	if (str == null)
	    return null;
	for (Interruption item : Interruption.values()) {
	    if (item.matches(str))
		return item;
	}
	return null;
    }
    @Override
    public String toString() {
	return description_;
    }
    @Override
    public boolean matches(String str) {
	return name().equalsIgnoreCase(str)
		|| description_.equalsIgnoreCase(str);
    }
    public double getCenterLongitude() {
	return center_;
    }
    /**
     * Returns the enum's own array rather than a copy, so a change made by any caller is seen by
     * every later user of this constant.
     */
    public double[][][] getGores() {
	return gores_;
    }
    /**
     * Returns the expression for gores of a given width all along the equator.
     *
     * @param goreWidth Width as measured at the equator.
     */
    private static double[][] simpleGores(double goreWidth) {
	// The count is truncated, so a width that does not divide 360 would leave the stretch before
	// 180 uncovered; every width used above divides evenly. For width 40 this gives 9 gores, the
	// first spanning -180, -160, -140 and the last 140, 160, 180.
	int numGores = (int) (360 / goreWidth);
	double halfWidth = 0.5 * goreWidth;
	double[][] result = new double[numGores][3];
	for (int i = 0; i < numGores; i++) {
	    result[i][0] = -180 + goreWidth * i;
	    result[i][1] = -180 + goreWidth * i + halfWidth;
	    result[i][2] = -180 + goreWidth * (i + 1);
	}
	return result;
    }
}
