/*
 * Checks that changes to projection state reach the rendered map. Recentering changes the painted
 * pixels, factory and direct constructors agree, and a standard parallel sets the scale. Editing
 * parameters through their Swing components updates the parameter, fires a change event and
 * repaints differently. Maps are compared as whole ARGB pixel arrays painted from the shared globe
 * image.
 */
package gov.nasa.giss.map.proj;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import gov.nasa.giss.map.ProjectionFactory;
import gov.nasa.giss.map.proj.ui.ProjBooleanComponent;
import gov.nasa.giss.map.proj.ui.ProjDoubleComponent;
import gov.nasa.giss.map.proj.ui.ProjListComponent;
import gov.nasa.giss.map.proj.ui.ProjParamComponent;
import gov.nasa.giss.math.PointLL;

import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

/**
 * Moving the centre moves the map; editing an extra parameter through
 * its component changes the parameter and the map and reports the change.
 */
class ProjectionChangeTest
{
	/**
	 * Paints onto a fresh white canvas and returns every pixel row by row, so two calls can be
	 * compared with Arrays.equals.
	 */
	private static int[] pixels(AbstractProjection p)
	{
		BufferedImage img = ProjTestSupport.paint(p);
		return img.getRGB(0, 0, img.getWidth(), img.getHeight(), null, 0, img.getWidth());
	}

	@Test
	void recenteringMovesTheMap()
	{
		// Failures are collected over all projections and reported together rather than stopping
		// at the first.
		List<String> fails = new ArrayList<>();
		for (String name : ProjectionFactory.getProjectionNames())
		{
			AbstractProjection p = ProjTestSupport.create(name);
			p.setSourceImage(ProjTestSupport.sourceImage());
			if (p.isRecenterableLon())
			{
				int[] before = pixels(p);
				PointLL c = p.getCenter();
				// Moving the centre 40 degrees east shifts it by four colour cells, so a map that
				// ignores setCenter paints an identical array.
				p.setCenter(c.getLon() + 40);
				if (Arrays.equals(before, pixels(p)))
				{
					fails.add(name + ": same map after a longitude change");
				}
			}
			if (p.isRecenterableLat())
			{
				int[] before = pixels(p);
				p.setCenter(p.getCenter().getLon(), 30);
				// The centre latitude must also read back exactly as 30, so a projection that
				// adjusts it fails.
				if (Arrays.equals(before, pixels(p)) || p.getCenter().getLat() != 30)
				{
					fails.add(name + ": same map after a latitude change");
				}
			}
		}
		assertTrue(fails.isEmpty(), String.join("\n", fails));

		AbstractProjection ortho = ProjTestSupport.create("Orthographic");
		ortho.setCenter(new PointLL(100, 35));
		Point2D.Double xy = ortho.transformLL2XY(100, 35);
		// The centre point maps to the middle of the 800 by 400 area, pixel (400, 200).
		assertEquals(ProjTestSupport.W / 2, xy.x, 1e-6);
		assertEquals(ProjTestSupport.H / 2, xy.y, 1e-6);
	}

	@Test
	void constructorAppliesTheParameterDefaults()
	{
		AbstractProjection[] direct = { new UrmayevSinusoidal(800, 400, 5, 5), new Loximuthal(800, 400, 5, 5),
			new HillEucyclic(800, 400, 5, 5) };
		for (AbstractProjection d : direct)
		{
			// Each directly built projection must place lon 30, lat 45 within 1e-6 of the
			// factory-built one of the same name. This shows that the constructor alone sets the
			// default parameter values.
			Point2D.Double expected = ProjTestSupport.create(d.getName()).transformLL2XY(30, 45);
			Point2D.Double xy = d.transformLL2XY(30, 45);
			assertTrue(xy != null && xy.distance(expected) < 1e-6, d.getName() + ": " + xy + " vs " + expected);
		}
	}

	@Test
	void oneStandardParallelIsTrueToScale()
	{
		// Both parallels at 30: a degree along 30N is cos 30 of a degree along the meridian.
		AbstractProjection p = ProjTestSupport.create("Equidistant Conic");
		((ProjDoubleParameter) p.getParameter(0)).setValue(30.0);
		((ProjDoubleParameter) p.getParameter(1)).setValue(30.0);
		Point2D.Double a = p.transformLL2XY(0, 30);
		// The ratio is the east step over the north step from (0, 30), which must be about cos 30
		// = 0.866.
		double ratio = a.distance(p.transformLL2XY(1, 30)) / a.distance(p.transformLL2XY(0, 31));
		assertEquals(Math.cos(Math.toRadians(30)), ratio, 1e-3);
	}

	@Test
	void componentsEditParametersAndReportTheChange()
	{
		// Mollweide: Bromley scaling (check box) and the interruption scheme (list).
		AbstractProjection moll = ProjTestSupport.create("Mollweide");
		moll.setSourceImage(ProjTestSupport.sourceImage());
		int[] before = pixels(moll);
		ProjBooleanComponent brom = (ProjBooleanComponent) moll.getParamComponent(1);
		AtomicInteger changes = new AtomicInteger();
		brom.addChangeListener(e -> changes.incrementAndGet());
		// doClick toggles the box, and exactly one change event and a different repaint must
		// follow.
		brom.getCheckBox().doClick();
		assertTrue(((ProjBooleanParameter) moll.getParameter(1)).isSelected());
		assertEquals(1, changes.get());
		assertEquals("true", brom.getStringValue());
		assertFalse(Arrays.equals(before, pixels(moll)));

		ProjListComponent scheme = (ProjListComponent) moll.getParamComponent(0);
		// After index 0 is chosen, the parameter holds the uninterrupted scheme and longitude
		// recentering is allowed.
		scheme.getComboBox().setSelectedIndex(0);
		assertEquals(Interruption.UNINT.toString(), moll.getParameter(0).getValueObject());
		assertTrue(moll.isRecenterableLon());

		// Lambert conformal conic: a standard parallel typed into its field.
		AbstractProjection lcc = ProjTestSupport.create("Lambert Conformal Conic");
		lcc.setSourceImage(ProjTestSupport.sourceImage());
		before = pixels(lcc);
		ProjDoubleComponent phi1 = (ProjDoubleComponent) lcc.getParamComponent(0);
		AtomicInteger lccChanges = new AtomicInteger();
		phi1.addChangeListener(e -> lccChanges.incrementAndGet());
		phi1.getTextField().setText("10");
		// postActionEvent fires the field's action as pressing Enter would, which commits the
		// typed 10.
		phi1.getTextField().postActionEvent();
		assertEquals(10.0, ((ProjDoubleParameter) lcc.getParameter(0)).getValue());
		assertEquals(1, lccChanges.get());
		assertFalse(Arrays.equals(before, pixels(lcc)));

		// Orthographic: the clip angle through the component the zoom code uses; out-of-range
		// values are clamped.
		AzimuthalProjection ortho = (AzimuthalProjection) ProjTestSupport.create("Orthographic");
		ortho.setSourceImage(ProjTestSupport.sourceImage());
		before = pixels(ortho);
		ProjDoubleParameter clip = ortho.getClipAngleParameter();
		ProjParamComponent comp = ortho.getParamComponent(clip);
		// Looking up the component by parameter and by index 0 must give the same instance.
		assertTrue(comp == ortho.getParamComponent(0), "one component per parameter");
		((ProjDoubleComponent) comp).setValue(45);
		assertEquals(45.0, clip.getValue());
		assertFalse(Arrays.equals(before, pixels(ortho)));
		((ProjDoubleComponent) comp).setValue(500);
		// 500 is beyond the clip angle's range and is stored as the maximum.
		assertEquals(clip.getMaximum(), clip.getValue());
	}
}
