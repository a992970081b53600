/*
 * Names the baseline TIFF tags by their numeric codes, and getCode gives the number as stored.
 * TiffUtils matches these codes against the tag field of each IFD entry.
 */
package gov.nasa.giss.img;

/**
 * The baseline TIFF 6.0 tags written by TiffWriter, with their numeric codes.
 */
public enum TiffTag
{
	/**
	 * Tag fields are unsigned 16-bit values, and every code here compares directly with a short
	 * read from a file and masked with 0xFFFF.
	 */
	NEW_SUBFILE_TYPE(254),
	IMAGE_WIDTH(256),
	IMAGE_LENGTH(257),
	BITS_PER_SAMPLE(258),
	COMPRESSION(259),
	/** PhotometricInterpretation in the TIFF 6.0 specification. */
	PHOTOMETRIC_INTERPOLATION(262),
	IMAGE_DESCRIPTION(270),
	STRIP_OFFSETS(273),
	ORIENTATION(274),
	SAMPLES_PER_PIXEL(277),
	ROWS_PER_STRIP(278),
	STRIP_BYTE_COUNT(279),
	X_RESOLUTION(282),
	Y_RESOLUTION(283),
	PLANAR_CONFIGURATION(284),
	RESOLUTION_UNIT(296),
	SOFTWARE(305),
	DATE_TIME(306);

	private final int code_;

	TiffTag(int code)
	{
		code_ = code;
	}

	/**
	 * @return The tag number written in an IFD entry
	 */
	public int getCode()
	{
		return code_;
	}
}
