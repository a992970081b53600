package gov.nasa.giss.graphics.clut;

import gov.nasa.giss.graphics.AbstractColorTable;

import java.awt.Color;
import java.io.EOFException;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URL;

public class PALColorTable extends BinaryColorTable
/// Class to input/output type PAL Binary Color Tables.
/// These are Color Tables with 256 indices.
{
	/**
	 * Names the pre-built 256-entry scales that factory can create.
	 */
	public enum SampleID {
		GRAYSCALE, 
		BLUESCALE, 
		HOTSTREAK, 
		OLDGLORY, 
		GAEA, 
		CHRISTMAS, 
		HOTMETAL};
	
	/**
		Constructs a grayscale color table.
	*/
	public PALColorTable()
	{
		initiateFixedSizeArray(256);
		
		for(int i = 0; i < 256; i++)
		{
			// Dividing by 255 makes index 0 black and index 255 white.
			float bright = i / 255.f;
			setColorAt(i, new Color(bright, bright, bright));
		}
		
		setName("untitled");
		setType("PAL");
	}
	
	/**
		Constructs a color table from the contents of the given file.
		A FileNotFoundException or IOException may be thrown in the procedure.
	*/
	public PALColorTable(File f) throws IOException, FileNotFoundException
	{
		super(f, 768, 768);
	}
	
	/**
		Constructs a color table from the contents given at the URL.
		An IOException may be thrown in the procedure.
	*/
	public PALColorTable(URL url) throws IOException
	{
		super(url, 768, 768);
	}
	
	/**
		Constructs a color table from the contents of the given byte array.
		An IOException may be thrown in the procedure.
	*/
	public PALColorTable(byte[] b) throws IOException
	{
		super(b);
		setName("untitled");
		setType("PAL");
	}

	
	/**
		Factory method to create one of a few basic pre-packaged scales
	*/
	public static PALColorTable factory(SampleID id) {

		PALColorTable c = new PALColorTable();
		switch(id) {
		case GRAYSCALE:
			// Grayscale from black to white
			for(int i = 0; i < 256; i++)
				c.setColorAt(i, new Color(i, i, i));
			c.setName("grayscale");
			break;
		case BLUESCALE:
			// Blue scale from blue to white
			for(int i = 0; i < 256; i++)
				c.setColorAt(i, new Color(i, i, 255));
			c.setName("bluescale");
			break;
		case HOTSTREAK:
			// "Hot Streak" scale
			for(int i = 0; i < 128; i++)
				c.setColorAt(i, new Color(255, i * 2, 0));
			// Blue rises 2*i-256 over the second half: 0 at index 128, 254 at index 255.
			for(int i = 128; i < 256; i++)
				c.setColorAt(i, new Color(255, 255, i * 2 - 256));
			c.setName("hotstreak");
			break;
		case OLDGLORY:
			// "Old Glory" scale
			for(int i = 0; i < 128; i++)
			{
				int r,g,b;
				r = 255;
				g = i * 2;
				b = g;
				c.setColorAt(i, new Color(r, g, b));
			}
			
			for(int i = 128; i < 256; i++)
			{
				int r,g,b;
				// Red and green fall from 255 at index 128 to 1 at index 255 while blue stays
				// full.
				r = 511 - 2*i;
				g = r;
				b = 255;
				c.setColorAt(i, new Color(r, g, b));
			}
			
			c.setName("oldglory");
			break;
		case GAEA:
			// "Gaea" scale
			for(int i = 0; i < 256; i++)
			{
				int r,g,b;
				if(i < 128)
				{
					r = i * 2;
					g = r;
					// Reaches 280 at index 127 and is clamped to 255 below.
					b = 153 + i;
				}
				else
				{
					r = 511 - 2 * i;
					// Gives 280 at index 128, falls to 255 at index 153 and to 153 at index 255.
					// The clamp below covers the early part of this half.
					g = 408 - i;
					b = r;
				}
				
				if(b > 255)
					b = 255;
				if(g > 255)
					g = 255;
				
				c.setColorAt(i, new Color(r, g, b));
			}
			c.setName("gaea");
			break;
		case CHRISTMAS:
			// "Christmas" scale
			for(int i = 0; i < 256; i++)
			{
				int r,g,b;
				if(i < 128)
				{
					r = i * 2;
					// Green 153+i and blue 51+2*i both pass 255 before index 128 (blue at 102,
					// green at 103), so they are clamped below.
					g = 153 + i;
					b = 51 + i * 2;
				}
				else
				{
					r = 255;
					g = 511 - 2 * i;
					b = g;
				}
				
				if(r > 255)
					r = 255;
				if(g > 255)
					g = 255;
				if(b > 255)
					b = 255;
				
				c.setColorAt(i, new Color(r, g, b));
			}
			c.setName("christmas");
			break;
		case HOTMETAL:
			// "Hot Metal" scale
			for(int i = 0; i < 256; i++)
			{
				int r,g,b;
				if(i < 128)
				{
					r = i * 2;
					g = 0;
					b = 0;
				}
				else
				{
					r = 255;
					// Green is 2 at index 128 and 256 at index 255, so the clamp matters for the
					// last entry.
					g = (i - 127) * 2;
					b = 0;
				}
				
				if(r > 255)
					r = 255;
				if(g > 255)
					g = 255;
				if(b > 255)
					b = 255;
				
				c.setColorAt(i, new Color(r, g, b));
			}
			c.setName("hotmetal");
			break;
		// A value with no case keeps the constructor's grayscale under the name "untitled". A null
		// id throws NullPointerException at the switch.
		default:
			break;			
		}
		c.setType("PAL");
		return c;
	}

	
	/**
		Overrides AbstractColorTable.copy to improve performance.
	*/
	@Override
	public AbstractColorTable copy() throws IOException
	{
		AbstractColorTable c = new PALColorTable(getBytes());
		c.setName("Copy of " + getName());
		return c;
	}
	
    @Override
	public byte[] getBytes()
	{
		// Plain PAL layout: three 256-byte planes (red, green, blue) with no outlier slots. Each
		// byte cast wraps values above 127.
		byte[] b = new byte[768];
		
		for (int i = 0; i < 256; i++)
		{
			Color c = getColorAt(i);
			b[0 + i] = (byte) c.getRed();
			b[256 + i] = (byte) c.getGreen();
			b[512 + i] = (byte) c.getBlue();
		}

		return b;
	}
	
	/**
		Fills necessary arrays based on the given byte array.
	*/
	@Override
	protected void fillColorTable(byte[] b) throws EOFException
	{
		if (b.length < 768)
			throw new EOFException("Not a valid PAL color table");
		
		initiateFixedSizeArray(256);

		// Masks each byte to 0..255; any bytes past 768 are ignored.
		for (int i = 0; i < 256; i++)
			setColorAt(i, new Color(0xff & b[i], 0xff & b[i + 256], 0xff & b[i + 512]));
	}

}
