/*
 * Lists the TIFF field types. Each pairs the code stored in an IFD entry's type field with the
 * byte size of one value, and TiffUtils compares entry types against these codes.
 */
package gov.nasa.giss.img;

/**
 * The TIFF 6.0 field types, with their type codes and the size in bytes of one value.
 */
public enum TiffFieldType
{
	BYTE(1, 1),
	ASCII(2, 1),
	SHORT(3, 2),
	LONG(4, 4),
	/**
	 * A RATIONAL is two LONGs, numerator then denominator, hence 8 bytes.
	 */
	RATIONAL(5, 8),
	SBYTE(6, 1),
	UNDEFINED(7, 1),
	SSHORT(8, 2),
	SLONG(9, 4),
	SRATIONAL(10, 8),
	FLOAT(11, 4),
	DOUBLE(12, 8);

	private final int code_;
	private final int size_;

	TiffFieldType(int code, int size)
	{
		code_ = code;
		size_ = size;
	}

	/**
	 * @return The type code written in an IFD entry
	 */
	public int getCode()
	{
		return code_;
	}

	/**
	 * @return The number of bytes one value of this type takes
	 */
	public int getSize()
	{
		return size_;
	}
}
