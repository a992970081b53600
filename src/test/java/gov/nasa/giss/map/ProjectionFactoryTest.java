/*
 * Exercises ProjectionFactory: unknown or null names are rejected with IllegalArgumentException,
 * and every name from getProjectionNames builds a projection that reports that same name.
 */
package gov.nasa.giss.map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import gov.nasa.giss.map.proj.AbstractProjection;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Rules of the factory: unknown names fail; the listed names include the
 * ones the application names, and each can be created at the default size.
 */
class ProjectionFactoryTest
{
	@Test
	void unknownNameFails()
	{
		assertThrows(IllegalArgumentException.class, () -> ProjectionFactory.create("No Such Projection"));
		// The sized overload rejects a null name too, even when the dimensions are valid.
		assertThrows(IllegalArgumentException.class,
			() -> ProjectionFactory.create(null, 800, 400, 5, 5));
	}

	@Test
	void listedNamesIncludeTheApplicationDefaultsAndCreateAtDefaultSize()
	{
		List<String> names = Arrays.asList(ProjectionFactory.getProjectionNames());
		assertTrue(names.containsAll(List.of("Orthographic", "Equirectangular",
			"Equirectangular Regional", "Equirectangular Oblique")));
		// Each listed name must round-trip through create and getName, so a listed name with no
		// matching projection fails here.
		for (String name : names)
		{
			AbstractProjection p = ProjectionFactory.create(name);
			assertEquals(name, p.getName());
		}
	}
}
