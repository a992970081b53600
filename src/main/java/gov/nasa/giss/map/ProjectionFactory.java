/*
 * Maps projection display names to projection classes and builds instances by reflection. When the
 * class loads, byName reads each listed class's public static PROJECTION_NAME and keeps the
 * classes in case-insensitive name order. lookup, getProjectionNames and create consult the
 * released map, and also the development map once enableDevoProjections has set the shared flag.
 * create calls the class's public (int, int, int, int) constructor and then parameterChanged(null)
 * before returning the projection.
 */
package gov.nasa.giss.map;

import gov.nasa.giss.map.proj.AbstractProjection;
import gov.nasa.giss.map.proj.AdamsWorldInASquare2;
import gov.nasa.giss.map.proj.AmericanPolyconic;
import gov.nasa.giss.map.proj.AmericanPolyconicGlobal;
import gov.nasa.giss.map.proj.Apian2TwoH;
import gov.nasa.giss.map.proj.AugustEpicycloidal;
import gov.nasa.giss.map.proj.AzimuthalEqualArea2H;
import gov.nasa.giss.map.proj.AzimuthalEquidistant2H;
import gov.nasa.giss.map.proj.BSAMCylindrical;
import gov.nasa.giss.map.proj.BaconGlobular2H;
import gov.nasa.giss.map.proj.BakerDinomic;
import gov.nasa.giss.map.proj.Baranyi4;
import gov.nasa.giss.map.proj.BartholomewTetrahedral;
import gov.nasa.giss.map.proj.BerghausStar;
import gov.nasa.giss.map.proj.BertinRiviere;
import gov.nasa.giss.map.proj.BoggsEumorphic;
import gov.nasa.giss.map.proj.BreusingGeometric2H;
import gov.nasa.giss.map.proj.BreusingHarmonic2H;
import gov.nasa.giss.map.proj.CantersPolyconicW12;
import gov.nasa.giss.map.proj.CantersPolyconicW13;
import gov.nasa.giss.map.proj.CantersPolyconicW14;
import gov.nasa.giss.map.proj.CantersPolyconicW20;
import gov.nasa.giss.map.proj.CompactMiller;
import gov.nasa.giss.map.proj.DeakinMinimumError;
import gov.nasa.giss.map.proj.Denoyer;
import gov.nasa.giss.map.proj.Eckert3;
import gov.nasa.giss.map.proj.Eckert4;
import gov.nasa.giss.map.proj.Eckert5;
import gov.nasa.giss.map.proj.Eckert6;
import gov.nasa.giss.map.proj.EckertGreifendorff;
import gov.nasa.giss.map.proj.EqualEarth;
import gov.nasa.giss.map.proj.EquidistantConic;
import gov.nasa.giss.map.proj.Equirectangular;
import gov.nasa.giss.map.proj.EquirectangularOblique;
import gov.nasa.giss.map.proj.EquirectangularRegional;
import gov.nasa.giss.map.proj.Fournier1;
import gov.nasa.giss.map.proj.Fournier1TwoH;
import gov.nasa.giss.map.proj.GallBomfordPseudocylindrical;
import gov.nasa.giss.map.proj.GallStereographic;
import gov.nasa.giss.map.proj.GilbertTwoWorld;
import gov.nasa.giss.map.proj.Ginzburg2;
import gov.nasa.giss.map.proj.Ginzburg9;
import gov.nasa.giss.map.proj.Guyou;
import gov.nasa.giss.map.proj.Hammer;
import gov.nasa.giss.map.proj.HammerAzimuthal;
import gov.nasa.giss.map.proj.HexafoliateEquaArea;
import gov.nasa.giss.map.proj.HexafoliateEquidistant;
import gov.nasa.giss.map.proj.HillEucyclic;
import gov.nasa.giss.map.proj.Hoelzel;
import gov.nasa.giss.map.proj.Hufnagel;
import gov.nasa.giss.map.proj.JamesAzimuthal;
import gov.nasa.giss.map.proj.Kamenetskiy;
import gov.nasa.giss.map.proj.Kavraisky5;
import gov.nasa.giss.map.proj.Kavraisky7;
import gov.nasa.giss.map.proj.KharchenkoShabanova;
import gov.nasa.giss.map.proj.LambertConformalConic;
import gov.nasa.giss.map.proj.Loximuthal;
import gov.nasa.giss.map.proj.MaurerS159;
import gov.nasa.giss.map.proj.MaurerS160;
import gov.nasa.giss.map.proj.MaurerS187;
import gov.nasa.giss.map.proj.MillerPerspectiveCompromise;
import gov.nasa.giss.map.proj.Mollweide;
import gov.nasa.giss.map.proj.NaturalEarth1;
import gov.nasa.giss.map.proj.NaturalEarth2;
import gov.nasa.giss.map.proj.Nell;
import gov.nasa.giss.map.proj.NellHammer;
import gov.nasa.giss.map.proj.Orthographic;
import gov.nasa.giss.map.proj.Parabolic;
import gov.nasa.giss.map.proj.Pavlov;
import gov.nasa.giss.map.proj.PetermannStar;
import gov.nasa.giss.map.proj.PutninsP1;
import gov.nasa.giss.map.proj.PutninsP2;
import gov.nasa.giss.map.proj.PutninsP3;
import gov.nasa.giss.map.proj.PutninsP3p;
import gov.nasa.giss.map.proj.PutninsP4p;
import gov.nasa.giss.map.proj.PutninsP5;
import gov.nasa.giss.map.proj.PutninsP5p;
import gov.nasa.giss.map.proj.PutninsP6;
import gov.nasa.giss.map.proj.PutninsP6P;
import gov.nasa.giss.map.proj.QuarticAuthalic;
import gov.nasa.giss.map.proj.Robinson;
import gov.nasa.giss.map.proj.RobinsonCD;
import gov.nasa.giss.map.proj.Siemon4;
import gov.nasa.giss.map.proj.Sinusoidal;
import gov.nasa.giss.map.proj.SpilhausOceanicConformal;
import gov.nasa.giss.map.proj.StabiusWerner1;
import gov.nasa.giss.map.proj.StabiusWerner3;
import gov.nasa.giss.map.proj.Stereographic2H;
import gov.nasa.giss.map.proj.StrebeEqualArea;
import gov.nasa.giss.map.proj.TransverseMercator;
import gov.nasa.giss.map.proj.UrmayevCylindrical2;
import gov.nasa.giss.map.proj.UrmayevCylindrical3;
import gov.nasa.giss.map.proj.UrmayevSinusoidal;
import gov.nasa.giss.map.proj.VanDerGrinten1;
import gov.nasa.giss.map.proj.VanDerGrinten2;
import gov.nasa.giss.map.proj.VanDerGrinten3;
import gov.nasa.giss.map.proj.Wagner1;
import gov.nasa.giss.map.proj.Wagner2;
import gov.nasa.giss.map.proj.Wagner4;
import gov.nasa.giss.map.proj.Wagner5;
import gov.nasa.giss.map.proj.Wagner6;
import gov.nasa.giss.map.proj.Wagner7;
import gov.nasa.giss.map.proj.Wagner9;
import gov.nasa.giss.map.proj.WilliamOlsson;
import gov.nasa.giss.map.proj.Winkel2;
import gov.nasa.giss.map.proj.WinkelSnyder;
import gov.nasa.giss.map.proj.WinkelTripel;

import java.lang.invoke.MethodHandles;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Creates map projections by their display names (their PROJECTION_NAME).
 * Development-only projections are listed and created only after
 * {@link #enableDevoProjections()}.
 */
public final class ProjectionFactory
{
	/**
	 * lookupClass() names the logger after this class without spelling out the class name.
	 */
	private static final Logger LOGGER =
		LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

	/** Size used by {@link #create(String)}. */
	private static final int DEFAULT_WIDTH = 400;
	private static final int DEFAULT_HEIGHT = 200;

	/** Projections for general use. */
	private static final List<Class<? extends AbstractProjection>> RELEASED = List.of(
		AdamsWorldInASquare2.class,
		AmericanPolyconic.class,
		AmericanPolyconicGlobal.class,
		Apian2TwoH.class,
		AugustEpicycloidal.class,
		AzimuthalEqualArea2H.class,
		AzimuthalEquidistant2H.class,
		BSAMCylindrical.class,
		BaconGlobular2H.class,
		BakerDinomic.class,
		Baranyi4.class,
		BartholomewTetrahedral.class,
		BerghausStar.class,
		BertinRiviere.class,
		BoggsEumorphic.class,
		BreusingGeometric2H.class,
		BreusingHarmonic2H.class,
		CantersPolyconicW12.class,
		CantersPolyconicW13.class,
		CantersPolyconicW14.class,
		CantersPolyconicW20.class,
		CompactMiller.class,
		DeakinMinimumError.class,
		Denoyer.class,
		Eckert3.class,
		Eckert4.class,
		Eckert5.class,
		Eckert6.class,
		EckertGreifendorff.class,
		EqualEarth.class,
		EquidistantConic.class,
		Equirectangular.class,
		EquirectangularOblique.class,
		EquirectangularRegional.class,
		Fournier1.class,
		Fournier1TwoH.class,
		GallBomfordPseudocylindrical.class,
		GallStereographic.class,
		GilbertTwoWorld.class,
		Ginzburg2.class,
		Ginzburg9.class,
		Guyou.class,
		Hammer.class,
		HammerAzimuthal.class,
		HexafoliateEquaArea.class,
		HexafoliateEquidistant.class,
		HillEucyclic.class,
		Hoelzel.class,
		Hufnagel.class,
		JamesAzimuthal.class,
		Kamenetskiy.class,
		Kavraisky5.class,
		Kavraisky7.class,
		KharchenkoShabanova.class,
		LambertConformalConic.class,
		Loximuthal.class,
		MaurerS159.class,
		MaurerS160.class,
		MaurerS187.class,
		MillerPerspectiveCompromise.class,
		Mollweide.class,
		NaturalEarth1.class,
		NaturalEarth2.class,
		Nell.class,
		NellHammer.class,
		Orthographic.class,
		Parabolic.class,
		Pavlov.class,
		PetermannStar.class,
		PutninsP1.class,
		PutninsP2.class,
		PutninsP3.class,
		PutninsP3p.class,
		PutninsP4p.class,
		PutninsP5.class,
		PutninsP5p.class,
		PutninsP6.class,
		PutninsP6P.class,
		QuarticAuthalic.class,
		Robinson.class,
		RobinsonCD.class,
		Siemon4.class,
		Sinusoidal.class,
		SpilhausOceanicConformal.class,
		StabiusWerner1.class,
		StabiusWerner3.class,
		Stereographic2H.class,
		StrebeEqualArea.class,
		TransverseMercator.class,
		UrmayevCylindrical2.class,
		UrmayevCylindrical3.class,
		UrmayevSinusoidal.class,
		VanDerGrinten1.class,
		VanDerGrinten2.class,
		VanDerGrinten3.class,
		Wagner1.class,
		Wagner2.class,
		Wagner4.class,
		Wagner5.class,
		Wagner6.class,
		Wagner7.class,
		Wagner9.class,
		WilliamOlsson.class,
		Winkel2.class,
		WinkelSnyder.class,
		WinkelTripel.class);

	/** Projections still in development; none is marked so at present. */
	private static final List<Class<? extends AbstractProjection>> DEVELOPMENT = List.of();

	/**
	 * Built once during class initialization. An IllegalStateException from byName surfaces there
	 * as ExceptionInInitializerError, so one class without PROJECTION_NAME makes the whole factory
	 * unusable.
	 */
	private static final Map<String, Class<? extends AbstractProjection>> RELEASED_BY_NAME =
		byName(RELEASED);
	/**
	 * With the empty DEVELOPMENT list this map is empty, and enabling development projections adds
	 * no names.
	 */
	private static final Map<String, Class<? extends AbstractProjection>> DEVELOPMENT_BY_NAME =
		byName(DEVELOPMENT);

	/**
	 * volatile so that a call to enableDevoProjections on one thread is seen by lookups on other
	 * threads; nothing ever sets it back to false.
	 */
	private static volatile boolean devoEnabled_;

	private ProjectionFactory()
	{
		// static methods only
	}

	private static Map<String, Class<? extends AbstractProjection>> byName(
		List<Class<? extends AbstractProjection>> classes)
	{
		List<String> names = new ArrayList<>();
		Map<String, Class<? extends AbstractProjection>> map = new LinkedHashMap<>();
		for (Class<? extends AbstractProjection> c : classes)
		{
			String name;
			try
			{
				// get(null) works only because the field is static; a value that is not a String
				// fails the cast with a ClassCastException, which is not caught here.
				name = (String) c.getField("PROJECTION_NAME").get(null);
			}
			catch (ReflectiveOperationException e)
			{
				throw new IllegalStateException(c.getName() + " has no PROJECTION_NAME", e);
			}
			names.add(name);
			// If two classes share a name, the later one replaces the earlier in the map while the
			// name is listed twice; the sorted map below then keeps a single entry, pointing to
			// the later class.
			map.put(name, c);
		}
		// List in alphabetical order, ignoring case.
		Collections.sort(names, String.CASE_INSENSITIVE_ORDER);
		// LinkedHashMap keeps insertion order, so iterating the result gives the sorted order.
		// Collections.sort is stable, so names that differ only in case keep their list order.
		Map<String, Class<? extends AbstractProjection>> sorted = new LinkedHashMap<>();
		for (String name : names)
		{
			sorted.put(name, map.get(name));
		}
		return sorted;
	}

	/**
	 * Make the development-only projections available.
	 */
	public static void enableDevoProjections()
	{
		// Once set, later calls to getProjectionNames, isProjectionName and create also see the
		// development classes.
		devoEnabled_ = true;
	}

	/**
	 * @return whether development-only projections are available
	 */
	public static boolean isDevoEnabled()
	{
		return devoEnabled_;
	}

	/**
	 * @return names of the available projections, in alphabetical order
	 * (development-only ones after the others)
	 */
	public static String[] getProjectionNames()
	{
		// Each call builds a new list and array. The two key sets are each sorted, but they are
		// joined end to end rather than merged.
		List<String> names = new ArrayList<>(RELEASED_BY_NAME.keySet());
		if (devoEnabled_)
		{
			names.addAll(DEVELOPMENT_BY_NAME.keySet());
		}
		return names.toArray(new String[0]);
	}

	/**
	 * @param name a name
	 * @return whether a projection of that name can be created
	 */
	public static boolean isProjectionName(String name)
	{
		// Goes through lookup, so it is false for null and true for a development name only after
		// enableDevoProjections.
		return lookup(name) != null;
	}

	private static Class<? extends AbstractProjection> lookup(String name)
	{
		// Matching is exact and case-sensitive. A released class wins over a development class of
		// the same name.
		if (name == null)
		{
			return null;
		}
		Class<? extends AbstractProjection> c = RELEASED_BY_NAME.get(name);
		if (c == null && devoEnabled_)
		{
			c = DEVELOPMENT_BY_NAME.get(name);
		}
		return c;
	}

	/**
	 * Create a projection at a default size, for its parameters and properties.
	 * @param name projection name
	 * @return the projection
	 * @throws IllegalArgumentException if no projection has that name
	 */
	public static AbstractProjection create(String name)
	{
		// 400 by 200 pixels with zero margins.
		return create(name, DEFAULT_WIDTH, DEFAULT_HEIGHT, 0, 0);
	}

	/**
	 * Create a projection, with its parameters applied.
	 * @param name projection name
	 * @param width output width in pixels, margins included
	 * @param height output height in pixels, margins included
	 * @param xmargin left and right margin
	 * @param ymargin top and bottom margin
	 * @return the projection
	 * @throws IllegalArgumentException if no projection has that name
	 */
	public static AbstractProjection create(String name, int width, int height,
		int xmargin, int ymargin)
	{
		// An unknown name, null, and a development name used before enableDevoProjections all end
		// here as IllegalArgumentException.
		Class<? extends AbstractProjection> c = lookup(name);
		if (c == null)
		{
			throw new IllegalArgumentException("Unknown projection: " + name);
		}
		AbstractProjection proj;
		try
		{
			// getConstructor finds only public constructors, so a class whose (int, int, int, int)
			// constructor is not public fails with NoSuchMethodException, which is reported below
			// as IllegalStateException.
			Constructor<? extends AbstractProjection> ctor =
				c.getConstructor(int.class, int.class, int.class, int.class);
			proj = ctor.newInstance(width, height, xmargin, ymargin);
		}
		catch (InvocationTargetException e)
		{
			Throwable t = e.getCause();
			if (t instanceof RuntimeException)
			{
				throw (RuntimeException) t;
			}
			throw new IllegalStateException("Cannot create projection " + name, t);
		}
		catch (ReflectiveOperationException e)
		{
			throw new IllegalStateException("Cannot create projection " + name, e);
		}
		// Several projections set up their shape from their parameters only here.
		proj.parameterChanged(null);
		LOGGER.debug("Created projection {}", name);
		return proj;
	}
}
