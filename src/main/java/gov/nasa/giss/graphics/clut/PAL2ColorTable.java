package gov.nasa.giss.graphics.clut;

import gov.nasa.giss.graphics.AbstractColorTable;

import java.awt.Color;
import java.io.EOFException;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URL;

/**
 * Binary PA2 color table: 252 regular entries at indices 0 to 251, plus separate min and max
 * outlier colors stored in the same 768-byte layout.
 */
public class PAL2ColorTable extends BinaryColorTable
/// Class to input/output type PA2 Binary Color Tables.
/// These are Color Tables with indices ranging from 0 to 251 inclusive and outliers defined.
{
	/**
		Construct a grayscale fixed-size color table.
	*/
	public PAL2ColorTable()
	{
		// Index 251 is the last regular entry; the outliers are kept apart from this array.
		initiateFixedSizeArray(252);
		
		for (int i = 0; i < 252; i++)
		{
			// Dividing by 251 makes index 0 black and index 251 white; index 126 gives about
			// 0.502.
			float bright = i / 251.f;
			setColorAt(i, new Color(bright, bright, bright));
		}
		
		setMinOutlierColor(Color.BLUE);
		setMaxOutlierColor(Color.RED);
		setName("untitled");
		setType("PA2");
	}
	
	/**
		Constructs a color table from the contents of the given file.
		A FileNotFoundException or IOException may be thrown in the procedure.
	*/
	public PAL2ColorTable(File f) throws FileNotFoundException, IOException
	{
		super(f, 768, 768);
	}
	
	/**
		Constructs a color table from the contents given at the URL.
		An IOException may be thrown in the procedure.
	*/
	public PAL2ColorTable(URL url) throws IOException
	{
		super(url, 768, 768);
	}
	
	/**
		Constructs a color table from the contents of the given byte array.
		An IOException may be thrown in the procedure.
	*/
	public PAL2ColorTable(byte[] b) throws IOException
	{
		super(b);
		setName("untitled");
		setType("PA2");
	}
	
	/**
		Overrides AbstractColorTable.copy to improve performance.
	*/
	@Override
	public AbstractColorTable copy() throws IOException
	{
		AbstractColorTable c = new PAL2ColorTable(getBytes());
		c.setName("Copy of " + getName());
		return c;
	}
	
    @Override
	public byte[] getBytes()
	{
		// Three 256-byte planes: red at 0, green at 256, blue at 512. In each plane, offset 1 is
		// the min outlier, offsets 2 to 253 are entries 0 to 251, offset 254 is the max outlier,
		// offset 255 is 0xff and offset 0 stays zero.
		byte[] b = new byte[768];
		
		// Clear the outlier bytes.
		b[1] = 0;
		b[257] = 0;
		b[513] = 0;
		
		// Write outlier colors
		b[1] = (byte)getMinOutlierColor().getRed();
		b[257] = (byte)getMinOutlierColor().getGreen();
		b[513] = (byte)getMinOutlierColor().getBlue();
		b[254] = (byte)getMaxOutlierColor().getRed();
		b[510] = (byte)getMaxOutlierColor().getGreen();
		b[766] = (byte)getMaxOutlierColor().getBlue();
		
		// clear extra indexes 
		b[255] = (byte)0xff;
		b[511] = (byte)0xff;
		b[767] = (byte)0xff;
				
		// Write non-outlier colors
		for (int i = 0; i < 252; i++)
		{
			Color c = getColorAt(i);
			// The byte cast wraps values above 127, so 200 is stored as -56; fillColorTable masks
			// it back to 200.
			b[2 + i] = (byte)c.getRed();
			b[258 + i] = (byte)c.getGreen();
			b[514 + i] = (byte)c.getBlue();
		}

		return b;
	}

	/**
		Fills necessary arrays based on the given byte array.
	*/
	@Override
	protected void fillColorTable(byte[] b) throws EOFException
	{
		// Shorter arrays are rejected, while bytes past 768 are ignored.
		if (b.length < 768)
			throw new EOFException("Not a valid PAL-2 color table");
		
		initiateFixedSizeArray(252);
		
		for (int i = 0; i < 252; i++)
		{
			// Masking with 0xff undoes sign extension, so the byte -1 reads as 255 and not -1.
			setColorAt(i, new Color(0xff & b[i + 2], 0xff & b[i + 256 + 2], 0xff & b[i + 512 + 2]));
		}
		
		setMinOutlierColor(new Color(0xff & b[1], 0xff & b[257], 0xff & b[513]));
		setMaxOutlierColor(new Color(0xff & b[254], 0xff & b[510], 0xff & b[766]));
	}
}
