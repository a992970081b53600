/*
 * Saves a synthetic image through ImageUtils' TIFF, GIF, PNG and JPEG writers and reads it back
 * through ImageIO, checking the size for all four and exact pixels for the lossless ones. The TIFF
 * writer's single-strip case and its metadata are checked with the JDK's own TIFF reader.
 * TiffUtils, the header reader, must agree on the size and refuse a damaged header.
 */
package gov.nasa.giss.img;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.plugins.tiff.TIFFDirectory;
import javax.imageio.stream.ImageInputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ImageUtilsTest {

	@TempDir
	Path dir;

	/**
	 * Drops the alpha bits so images read back with or without an alpha channel compare on color
	 * alone.
	 */
	private static int[] rgb(BufferedImage img) {
		int[] px = img.getRGB(0, 0, img.getWidth(), img.getHeight(), null, 0, img.getWidth());
		for (int i = 0; i < px.length; i++) {
			px[i] &= 0xFFFFFF;
		}
		return px;
	}

	@Test
	void savesTiffGifPngAndJpegThatReadBack() throws Exception {
		// 230 rows: two TIFF strips, the second shorter.
		BufferedImage img = new BufferedImage(70, 230, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		// Every row differs: red rises with y while green falls, e.g. row 100 is (100, 155, 188),
		// since 700 & 0xFF is 188.
		for (int y = 0; y < 230; y++) {
			g.setColor(new Color(y, 255 - y, (7*y) & 0xFF));
			g.drawLine(0, y, 69, y);
		}
		g.setColor(Color.BLUE);
		g.fillRect(10, 20, 30, 40);
		g.dispose();
		for (String ext : new String[] { "tif", "gif", "png", "jpg" }) {
			File f = dir.resolve("img." + ext).toFile();
			switch (ext) {
				case "tif": ImageUtils.saveAsTiff(f, img, "test"); break;
				case "gif": ImageUtils.saveAsGif(f, img); break;
				case "png": ImageUtils.saveAsPng(f, img); break;
				default: ImageUtils.saveAsJpeg(f, img, 0.9f); break;
			}
			BufferedImage back = ImageIO.read(f);
			assertEquals(70, back.getWidth(), ext);
			assertEquals(230, back.getHeight(), ext);
			// GIF reduces to a palette and JPEG compresses lossily, so only their size is checked.
			if (ext.equals("tif") || ext.equals("png")) {
				assertArrayEquals(rgb(img), rgb(back), ext);
			}
			assertEquals(new Dimension(70, 230), ImageUtils.getImageDimensions(f), ext);
		}
		// The header reader used when ImageIO has no TIFF reader.
		assertEquals(new Dimension(70, 230), TiffUtils.getImageDimensions(dir.resolve("img.tif").toFile()));
	}

	@Test
	void tiffOfOneShortStripHasTheTagsOfTheSpecification() throws Exception {
		// 150 rows: a single strip, shorter than the 200 rows a strip may hold
		BufferedImage img = new BufferedImage(37, 150, BufferedImage.TYPE_INT_RGB);
		// One non-black pixel in row 140, near the end of the strip, so a wrong strip length or
		// offset shows in the pixel compare.
		img.setRGB(5, 140, 0x123456);
		File f = dir.resolve("short.tif").toFile();
		ImageUtils.saveAsTiff(f, img, "abcd");
		// The JDK's TIFF reader also exposes the metadata, which TIFFDirectory turns into fields
		// looked up by tag number.
		ImageReader r = ImageIO.getImageReadersBySuffix("tif").next();
		try (ImageInputStream in = ImageIO.createImageInputStream(f)) {
			r.setInput(in);
			assertArrayEquals(rgb(img), rgb(r.read(0)));
			TIFFDirectory d = TIFFDirectory.createFromMetadata(r.getImageMetadata(0));
			// 72 dpi, "YYYY:MM:DD HH:MM:SS", and one software string without the pad byte
			assertArrayEquals(new long[] {72, 1}, d.getTIFFField(282).getAsRational(0));
			assertTrue(d.getTIFFField(306).getAsString(0).matches("\\d{4}(:\\d\\d){2} \\d\\d(:\\d\\d){2}"));
			assertEquals(1, d.getTIFFField(305).getCount());
			assertEquals("abcd", d.getTIFFField(305).getAsString(0));
		}
	}

	@Test
	void damagedTiffHeaderIsRefused() throws Exception {
		File f = dir.resolve("bad.tif").toFile();
		byte[] b = Files.readAllBytes(writeTiff(f).toPath());
		// Byte 3 belongs to the version number 42 in either byte order, so writing 43 there breaks
		// the header.
		b[3] = 43;
		Files.write(f.toPath(), b);
		assertThrows(IOException.class, () -> TiffUtils.getImageDimensions(f));
		// A big-endian header with the right version points its first directory at offset 8, but
		// the file ends one byte later, so the reader must fail on the truncated directory instead
		// of reading past the end.
		Files.write(f.toPath(), new byte[] { 'M', 'M', 0, 42, 0, 0, 0, 8, 0 });
		assertThrows(IOException.class, () -> TiffUtils.getImageDimensions(f));
	}

	private static File writeTiff(File f) throws IOException {
		// A null software string is accepted; the 3x2 image only has to give a valid header to
		// damage.
		ImageUtils.saveAsTiff(f, new BufferedImage(3, 2, BufferedImage.TYPE_INT_RGB), null);
		return f;
	}
}
