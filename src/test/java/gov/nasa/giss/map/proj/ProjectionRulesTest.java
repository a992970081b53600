/*
 * Tests the behaviour callers depend on: points that fall off the map give null in either
 * direction, latitudes beyond the poles are refused for every projection, and parameters refuse
 * out-of-range or unparsable values. Each check creates a fresh projection through
 * ProjTestSupport.create, so a zoom or parameter change made in one check never leaks into
 * another. The NaN test sweeps the whole centre row and centre column of the image, where the
 * inverses take their special branches.
 */
package gov.nasa.giss.map.proj;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import gov.nasa.giss.map.ProjectionFactory;
import gov.nasa.giss.math.PointLL;

import org.junit.jupiter.api.Test;

/**
 * Rules the jobs rest on: points off the map give null, latitudes beyond
 * +-90 are refused, parameters refuse values out of range.
 */
class ProjectionRulesTest
{
	@Test
	void offMapPointsGiveNull()
	{
		AbstractProjection ortho = ProjTestSupport.create("Orthographic");
		// Longitude 180 is the antipode of the view centre, so the forward transform has no
		// visible point to return.
		assertNull(ortho.transformLL2XY(180, 0), "far side of the globe");
		assertNull(ortho.transformXY2LL(20, 20), "outside the disc");
		// A pixel well inside the disc must still give a point, so a projection that returns null
		// everywhere cannot pass the line above.
		assertNotNull(ortho.transformXY2LL(400, 200));

		AbstractProjection twoH = ProjTestSupport.create("Azimuthal Equal-Area (Two-Hemisphere)");
		assertNull(twoH.transformXY2LL(400, 20), "between the hemispheres");
		assertNotNull(twoH.transformXY2LL(200, 200));

		AbstractProjection conic = ProjTestSupport.create("Equidistant Conic");
		assertNull(conic.transformLL2XY(0, 80), "beyond the height of the view");

		AbstractProjection equi = ProjTestSupport.create("Equirectangular");
		assertNull(equi.transformXY2LL(2, 2), "in the margin");

		for (String name : new String[] { "Baranyi IV", "Mollweide", "Robinson", "Hammer" })
		{
			// (-5000, -5000) lies far outside any image, so every outline test must reject it.
			assertNull(ProjTestSupport.create(name).transformXY2LL(-5000, -5000), name);
		}
		// West of the outline, and above the pole line.
		assertNull(ProjTestSupport.create("Fournier Globular I").transformXY2LL(20, 100));
		assertNull(ProjTestSupport.create("Fournier Globular I (Two-Hemisphere)").transformXY2LL(10, 5));
		assertNull(ProjTestSupport.create("Equal Earth").transformXY2LL(20, 40));
		assertNull(ProjTestSupport.create("Ginzburg IX").transformXY2LL(300, 5));
		assertNull(ProjTestSupport.create("Hill Eucyclic").transformXY2LL(100, 20));
		assertNull(ProjTestSupport.create("Winkel-Snyder").transformXY2LL(100, 20));
		// Zoomed out: beyond the end of the equator, and in the pixel row above the pole line.
		AbstractProjection ee = ProjTestSupport.create("Equal Earth");
		// The zoom is changed on a fresh instance, after which the same pixel tests run against
		// the smaller outline.
		ee.setZoom(0.77);
		assertNull(ee.transformXY2LL(95, 200), "Equal Earth equator");
		for (String name : new String[] { "Deakin Minimum-Error", "Eckert VI" })
		{
			AbstractProjection p = ProjTestSupport.create(name);
			p.setZoom(0.77);
			// y = 49.5 is a fractional pixel row, just above the pole line at this zoom.
			assertNull(p.transformXY2LL(400, 49.5), name);
		}
	}

	@Test
	void centreRowAndColumnGiveNoNaN()
	{
		// These pixels take special branches of the inverses, where 0/0 or rounding strike.
		for (String name : new String[] { "Van der Grinten I", "Wagner VII", "Wagner IX" })
		{
			AbstractProjection p = ProjTestSupport.create(name);
			// Indices 0..W-1 walk the centre row (y = H/2); indices W..W+H-1 walk the centre
			// column (x = W/2). For example, i = W gives the pixel (W/2, 0).
			for (int i = 0; i < ProjTestSupport.W + ProjTestSupport.H; i++)
			{
				PointLL ll = (i < ProjTestSupport.W) ? p.transformXY2LL(i, ProjTestSupport.H / 2)
					: p.transformXY2LL(ProjTestSupport.W / 2, i - ProjTestSupport.W);
				// Adding lon and lat makes one NaN test cover both, because NaN in either one
				// makes the sum NaN; a null result is allowed.
				assertTrue(ll == null || !Double.isNaN(ll.getLon() + ll.getLat()), name + " " + i);
			}
		}
		PointLL ll = ProjTestSupport.create("Spilhaus Oceanic (Conformal)").transformXY2LL(500, 200);
		// Unlike the loop above, this result is not allowed to be null.
		assertTrue(!Double.isNaN(ll.getLon() + ll.getLat()), "Spilhaus centre row");
	}

	@Test
	void latitudeBeyondNinetyIsRefused()
	{
		for (String name : ProjectionFactory.getProjectionNames())
		{
			AbstractProjection p = ProjTestSupport.create(name);
			// 90.5 and -91 lie just beyond the poles; each must throw rather than give a point or
			// null.
			assertThrows(IllegalArgumentException.class, () -> p.transformLL2XY(10, 90.5), name);
			assertThrows(IllegalArgumentException.class, () -> p.transformLL2XY(10, -91), name);
		}
	}

	@Test
	void parametersRefuseValuesOutOfRange()
	{
		ProjDoubleParameter d = new ProjDoubleParameter("d", "D", "", 0, -90, 90, false, true);
		// -90 is refused even though it is the lower bound passed to the constructor.
		assertThrows(IllegalArgumentException.class, () -> d.setValue(-90.0));
		assertThrows(IllegalArgumentException.class, () -> d.setValue("abc"));
		ProjListParameter l = new ProjListParameter("l", "L", Interruption.class, 0);
		// The list parameter over Interruption accepts only the names of existing schemes.
		assertThrows(IllegalArgumentException.class, () -> l.setValue("no such scheme"));
	}
}
