/*
 * Lists the save formats and maps a user's name or extension to one by scanning the formats in
 * declaration order.
 */
package gov.nasa.giss.projector.util;

/**
 * Image and document formats the map can be saved in.
 */
public enum GpOutputFormat
{
	GIF("gif"),
	JPEG("jpg", "jpeg", "jpe"),
	PNG("png"),
	TIFF("tif", "tiff"),
	PDF("pdf"),
	PS("ps", "postscript"),
	;

	/** Other accepted names, usually file name extensions. */
	private final String[] aliases_;

	private GpOutputFormat(String... aliases)
	{
		aliases_ = aliases;
	}

	/**
	 * Find the format for a name or file name extension, ignoring case and a
	 * leading dot: "png", "JPEG", ".jpg" and "tif" all match.
	 *
	 * @param text format name or extension
	 * @return the matching format, or null if none matches
	 */
	public static GpOutputFormat matching(String text)
	{
		if (text == null)
			return null;
		String s = text.trim();
		// Only one leading dot is dropped; "." alone leaves an empty name, which matches nothing.
		if (s.startsWith("."))
			s = s.substring(1);
		for (GpOutputFormat f : values())
			{
			// The constant's own name is tried before its aliases; "postscript" and "jpe" find PS
			// and JPEG only through their aliases.
			if (f.name().equalsIgnoreCase(s))
				return f;
			for (String alias : f.aliases_)
				{
				if (alias.equalsIgnoreCase(s))
					return f;
				}
			}
		return null;
	}
}
