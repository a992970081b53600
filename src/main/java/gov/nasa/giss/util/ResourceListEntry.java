/*
 * Holds, in final fields set once by the constructor, where one resource of a list lives, the File
 * or URL it came from, and whatever was read from it. getName derives a short label from the link
 * on every call, and toString returns that label, so a Swing list or combo box showing these
 * entries displays the file name rather than the whole path.
 */
package gov.nasa.giss.util;

import java.io.File;
import java.net.URL;

/**
 * One entry of a {@link ResourceList}: where a resource was found (its location type and link, a
 * File or URL) and the object read from it. The display name is the last element of the link's
 * path.
 */
public class ResourceListEntry
{
	/**
	 * Where a resource lives.
	 */
	public enum LocType
	{
		/** Bundled with the program; cannot be removed. */
		BUILTIN,
		/** In the user's library folder. */
		USERLIB,
		/** Anywhere else, added for this session. */
		OTHER
	}

	private final LocType loctype_;
	private final Object link_;
	private final Object object_;

	/**
	 * @param loctype where the resource lives
	 * @param link File or URL of the resource
	 * @param object object read from it; may be null
	 */
	public ResourceListEntry(final LocType loctype, final Object link, final Object object)
	{
		loctype_ = loctype;
		link_ = link;
		object_ = object;
	}

	public LocType getLocType()
	{
		return loctype_;
	}

	/**
	 * @return File or URL of the resource
	 */
	public Object getLink()
	{
		return link_;
	}

	/**
	 * @return object read from the resource, or null
	 */
	public Object getObject()
	{
		return object_;
	}

	/**
	 * @return display name: the last element of the link's path
	 */
	public String getName()
	{
		if (link_ instanceof File) {
			return ((File) link_).getName();
		}
		// A URL contributes only its path, so any query after it is left out; any other link goes
		// through String.valueOf, so a null link yields the text "null".
		String s = (link_ instanceof URL) ? ((URL) link_).getPath() : String.valueOf(link_);
		// lastIndexOf gives -1 when there is no slash, so the whole string is kept:
		// "/tables/x.pal" yields "x.pal" and "x.pal" stays as it is.
		return s.substring(s.lastIndexOf('/') + 1);
	}

	@Override
	public String toString()
	{
		return getName();
	}
}
