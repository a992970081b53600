/*
 * Checks for every projection that the inverse transform returns the longitude and latitude the
 * forward transform was given. The main test builds a list of test points (a coarse world grid,
 * rows at the equator and at ±75, and a fine grid near the centre) and runs each one forward to a
 * pixel and back again. Failures are gathered per projection so that one assertion reports all of
 * them. Two further tests cover branches that the grid does not reach: the centre column of two
 * projections, and Hill Eucyclic with its parameter set to 0.
 */
package gov.nasa.giss.map.proj;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import gov.nasa.giss.map.MapUtils;
import gov.nasa.giss.map.ProjectionFactory;
import gov.nasa.giss.math.PointLL;

import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * transformXY2LL(transformLL2XY(p)) gives p back for points on each map.
 */
class ProjectionRoundTripTest
{
	@Test
	void inverseOfForwardTransformReturnsThePoint()
	{
		// One message per failing projection is collected, so that one broken projection does not
		// hide failures in the ones after it.
		List<String> fails = new ArrayList<>();
		for (String name : ProjectionFactory.getProjectionNames())
		{
			AbstractProjection p = ProjTestSupport.create(name);
			int checked = 0;
			int bad = 0;
			String first = null;
			List<double[]> pts = new ArrayList<>();
			// The steps 6.3 and 9.7 never land exactly on latitude 0 or longitude 0 (from -60,
			// reaching 0 would take 9.52 steps), so the equator and centre points come only from
			// the loops below.
			for (double lat = -60; lat <= 60; lat += 6.3)
			{
				for (double lon = -175; lon <= 175; lon += 9.7)
				{
					pts.add(new double[] { lon, lat });
				}
			}
			// The equator and high latitudes, where inverses take special branches or start
			// their iterations far from the answer.
			for (double lon = -165; lon <= 165; lon += 30)
			{
				pts.add(new double[] { lon, 0 });
				pts.add(new double[] { lon, 75 });
				pts.add(new double[] { lon, -75 });
			}
			// A finer grid about the centre, for maps of a small region.
			for (double lat = -4; lat <= 4; lat += 1.3)
			{
				for (double lon = -8; lon <= 8; lon += 1.7)
				{
					pts.add(new double[] { lon, lat });
				}
			}
			for (double[] pt : pts)
			{
				double lon = pt[0];
				double lat = pt[1];
				{
					Point2D.Double xy = p.transformLL2XY(lon, lat);
					// Points in the 1-pixel band at the image margins are left out.
					if (xy == null || xy.x < 7 || xy.y < 7 || xy.x > ProjTestSupport.W - 7
						|| xy.y > ProjTestSupport.H - 7)
					{
						continue;
					}
					checked++;
					PointLL ll = p.transformXY2LL(xy.x, xy.y);
					// The longitude error passes through MapUtils.normalizeMP180 before the 0.01
					// tolerance is applied, while the latitude error is compared directly.
					if (ll == null || Math.abs(ll.getLat() - lat) > 0.01
						|| Math.abs(MapUtils.normalizeMP180(ll.getLon() - lon)) > 0.01)
					{
						bad++;
						if (first == null)
						{
							// Only the first failure is traced in full (lon,lat -> pixel ->
							// returned point), which keeps the message short when many points
							// fail.
							first = lon + "," + lat + " -> " + xy + " -> " + ll;
						}
					}
				}
			}
			if (bad > 0)
			{
				fails.add(name + ": " + bad + " of " + checked + ", e.g. " + first);
			}
			else if (checked < 3)
			{
				fails.add(name + ": only " + checked + " points on the map");
			}
		}
		assertTrue(fails.isEmpty(), String.join("\n", fails));
	}

	@Test
	void inverseOnTheCentralMeridianReturnsThePoint()
	{
		// These invert the pixel column of the centre in a branch of their own.
		for (String name : new String[] { "August Epicycloidal", "Van der Grinten II" })
		{
			AbstractProjection p = ProjTestSupport.create(name);
			for (double lat = -80; lat <= 80; lat += 20)
			{
				// Longitude 0 falls on the centre column; the result is not null-checked, so a
				// null here fails with an exception rather than an assertion.
				Point2D.Double xy = p.transformLL2XY(0, lat);
				PointLL ll = p.transformXY2LL(xy.x, xy.y);
				assertEquals(lat, ll.getLat(), 0.01, name + " latitude " + lat);
				assertEquals(0, ll.getLon(), 0.01, name + " latitude " + lat);
			}
		}
	}

	@Test
	void inverseReturnsThePointForHillEucyclicWithSmallK()
	{
		// With K = 0 the polar angle of a point passes 90 degrees far from the centre.
		AbstractProjection p = ProjTestSupport.create("Hill Eucyclic");
		((ProjDoubleParameter) p.getParameter(0)).setValue(0.0);
		Point2D.Double xy = p.transformLL2XY(-150, 30);
		PointLL ll = p.transformXY2LL(xy.x, xy.y);
		assertEquals(-150, ll.getLon(), 0.01);
		assertEquals(30, ll.getLat(), 0.01);
	}
}
