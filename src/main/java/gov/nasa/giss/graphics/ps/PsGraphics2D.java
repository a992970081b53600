/*
 * Turns Graphics2D calls into PostScript text written to a PsDocument. Every drawing call ends in
 * fill, draw, drawString or image. Each of these calls sync first so the stream's clip and color
 * match this graphics, and the shared State records what was last written so unchanged settings
 * are not repeated. Shapes become path operators through path, using the short names the
 * constructor's prolog defines. The constructor must run before any drawing, and dispose of the
 * root graphics closes what the prolog opened, so it comes last.
 */
package gov.nasa.giss.graphics.ps;

import gov.nasa.giss.img.ImageUtils;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.Image;
import java.awt.Paint;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.awt.font.TextLayout;
import java.awt.geom.AffineTransform;
import java.awt.geom.Arc2D;
import java.awt.geom.Area;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Path2D;
import java.awt.geom.PathIterator;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.BufferedImageOp;
import java.awt.image.ImageObserver;
import java.awt.image.RenderedImage;
import java.awt.image.WritableRaster;
import java.awt.image.renderable.RenderableImage;
import java.math.BigDecimal;
import java.text.AttributedCharacterIterator;
import java.util.Map;
import java.util.Objects;

/**
 * A Graphics2D that writes PostScript into a PsDocument. The page is flipped once so
 * that PostScript coordinates are Java device coordinates (origin top left, y down, one
 * unit a point); every shape is written as a path through the current transform, stroked
 * with the BasicStroke's width, caps, joins, miter limit and dashes scaled by the
 * transform (other strokes, and strokes under a non-uniform transform, are filled as
 * outlines). Clips are kept as device shapes and written inside a gsave level that is
 * restored whenever the clip changes, because PostScript clips can only shrink; copies
 * made by create() share the document and track what the stream already holds. Images
 * are written with colorimage as hex data; PostScript has no transparency, so pixels with
 * alpha below one half are clipped away and the rest drawn opaque. Text is filled as glyph
 * outlines, or with textAsCurves false shown in the nearest standard PostScript font.
 * Paints other than colors draw in the current color; XOR mode, composites and copyArea
 * have no effect. Colors with alpha 0 draw nothing.
 */
public class PsGraphics2D extends Graphics2D {

	/**
	 * Maps a 4-bit value to its lowercase hex digit for image data.
	 */
	private static final char[] HEX = "0123456789abcdef".toCharArray();

	/** Raster graphics used for font metrics, font render context and device configuration. */
	private static final Graphics2D SCRATCH = createScratch();

	/** What the PostScript stream currently holds, shared by a graphics and its copies. */
	private static final class State {
		/**
		 * Starts null while the root's clip is the page, so the first sync always writes the page
		 * clip.
		 */
		Shape clip;
		/**
		 * Null means unknown, which forces the next sync to write setrgbcolor.
		 */
		Color color;
		/**
		 * Null forces draw to write the full line settings.
		 */
		BasicStroke stroke;
		/**
		 * Set once the root is disposed, so the closing operators are written only once.
		 */
		boolean closed;
	}

	private final PsDocument doc_;
	private final State state_;
	private final boolean textAsCurves_;
	/**
	 * True only for the graphics made by the public constructor, and only that graphics closes the
	 * prolog on dispose.
	 */
	private final boolean root_;
	/**
	 * Maps user space to device space. Shapes are transformed before being written, so outside the
	 * gsave blocks of text and images the stream's own matrix stays at the prolog's flip.
	 */
	private AffineTransform transform_;
	/** Clip in device space, or null. */
	private Shape clip_;
	/**
	 * The color actually written. It follows setColor and a Color passed to setPaint, never
	 * another kind of paint.
	 */
	private Color color_ = Color.BLACK;
	private Paint paint_ = Color.BLACK;
	private Color background_ = Color.WHITE;
	private Stroke stroke_ = new BasicStroke();
	private Font font_ = new Font(Font.SANS_SERIF, Font.PLAIN, 12);
	private Composite composite_ = AlphaComposite.SrcOver;
	private RenderingHints hints_ = new RenderingHints(null);

	/**
	 * Creates the graphics of a document and writes its prolog. The clip starts as the
	 * page, (0, 0, width, height).
	 *
	 * @param doc Document written to.
	 * @param width Page width in points.
	 * @param height Page height in points.
	 * @param textAsCurves True to fill text as glyph outlines.
	 */
	public PsGraphics2D(PsDocument doc, int width, int height, boolean textAsCurves) {
		doc_ = doc;
		state_ = new State();
		textAsCurves_ = textAsCurves;
		root_ = true;
		transform_ = new AffineTransform();
		// Device space equals user space here, so the page rectangle is also the device clip.
		clip_ = new Rectangle(0, 0, width, height);
		// The dictionary holds the short names path writes: m, l, c and h. It also holds R, which
		// takes x y w h, appends a closed w by h rectangle at (x, y) and leaves the stack empty.
		// The outer gsave keeps the flip, which maps Java (0, 0) to PostScript (0, height). The
		// inner gsave is the level sync restores to whenever the clip changes.
		doc_.psPrintln("12 dict begin\n"
				+ "/m {moveto} bind def /l {lineto} bind def /c {curveto} bind def /h {closepath} bind def\n"
				+ "/R {3 index 3 index moveto 1 index 0 rlineto 0 exch rlineto neg 0 rlineto pop pop closepath} bind def\n"
				+ "gsave 0 " + height + " translate 1 -1 scale\ngsave");
	}

	/**
	 * Shares the document and State so a copy and its parent see the same stream contents. The
	 * transform and hints are copied so a copy's changes stay local. The clip can be shared
	 * because this class always replaces clip_ rather than altering it.
	 */
	private PsGraphics2D(PsGraphics2D g) {
		doc_ = g.doc_;
		state_ = g.state_;
		textAsCurves_ = g.textAsCurves_;
		root_ = false;
		transform_ = new AffineTransform(g.transform_);
		clip_ = g.clip_;
		color_ = g.color_;
		paint_ = g.paint_;
		background_ = g.background_;
		stroke_ = g.stroke_;
		font_ = g.font_;
		composite_ = g.composite_;
		hints_ = (RenderingHints)g.hints_.clone();
	}

	private static Graphics2D createScratch() {
		Graphics2D g = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics();
		// Metrics and the render context are taken from these hints, so text is measured with
		// fractional widths.
		g.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		return g;
	}

	// ---- PostScript output

	private static String num(double v) {
		// Rounds to thousandths and never prints exponents: 1.5 gives "1.5", 2.0 gives "2", and
		// 0.0004 gives "0".
		long r = Math.round(v * 1000);
		return (r % 1000 == 0) ? Long.toString(r / 1000) : BigDecimal.valueOf(r, 3).stripTrailingZeros().toPlainString();
	}

	private static String matrix(AffineTransform m) {
		// PostScript's [a b c d tx ty] order, the same as AffineTransform.getMatrix, for use with
		// concat.
		return "[" + num(m.getScaleX()) + " " + num(m.getShearY()) + " " + num(m.getShearX()) + " "
				+ num(m.getScaleY()) + " " + num(m.getTranslateX()) + " " + num(m.getTranslateY()) + "]";
	}

	/**
	 * Appends the path of a shape, quadratic segments raised to cubics.
	 * @return The winding rule of the shape
	 */
	private static int path(StringBuilder sb, Shape s, AffineTransform at) {
		// A null transform leaves coordinates as they are. sync relies on this, since clips are
		// already in device space.
		PathIterator pi = s.getPathIterator(at);
		double[] c = new double[6];
		// cx and cy track the current point, which a quadratic needs as its start. mx and my hold
		// the subpath start, where closepath leaves the current point.
		double cx = 0, cy = 0, mx = 0, my = 0;
		for (; !pi.isDone(); pi.next()) {
			switch (pi.currentSegment(c)) {
				case PathIterator.SEG_MOVETO:
					sb.append(num(c[0])).append(' ').append(num(c[1])).append(" m\n");
					mx = cx = c[0];
					my = cy = c[1];
					break;
				case PathIterator.SEG_LINETO:
					sb.append(num(c[0])).append(' ').append(num(c[1])).append(" l\n");
					cx = c[0];
					cy = c[1];
					break;
				case PathIterator.SEG_QUADTO:
					// The control points are P0 + 2/3 (Q - P0) and P2 + 2/3 (Q - P2). From (0, 0)
					// through (3, 3) to (6, 0) they are (2, 2) and (4, 2).
					sb.append(num(cx + 2*(c[0] - cx)/3)).append(' ').append(num(cy + 2*(c[1] - cy)/3)).append(' ')
						.append(num(c[2] + 2*(c[0] - c[2])/3)).append(' ').append(num(c[3] + 2*(c[1] - c[3])/3)).append(' ')
						.append(num(c[2])).append(' ').append(num(c[3])).append(" c\n");
					cx = c[2];
					cy = c[3];
					break;
				case PathIterator.SEG_CUBICTO:
					for (int i = 0; i < 6; i++) {
						sb.append(num(c[i])).append(' ');
					}
					sb.append("c\n");
					cx = c[4];
					cy = c[5];
					break;
				default:
					sb.append("h\n");
					cx = mx;
					cy = my;
					break;
			}
		}
		// Callers use this to choose fill or eofill, and clip or eoclip.
		return pi.getWindingRule();
	}

	/**
	 * Brings the stream's clip and color to this graphics' state.
	 */
	private void sync() {
		if (!Objects.equals(state_.clip, clip_)) {
			// grestore drops the old clip, since PostScript cannot enlarge one, and returns to the
			// prolog's inner level. gsave reopens that level for the new clip.
			StringBuilder sb = new StringBuilder("grestore gsave\n");
			if (clip_ != null) {
				sb.append(path(sb, clip_, null) == PathIterator.WIND_EVEN_ODD ? "eoclip" : "clip").append(" newpath\n");
			}
			doc_.psPrint(sb.toString());
			state_.clip = clip_;
			// grestore also restored that level's color and line settings, so both are marked
			// unknown and rewritten on next use.
			state_.color = null;
			state_.stroke = null;
		}
		// Color.equals includes alpha, so a change in alpha alone rewrites the same RGB; alpha
		// itself is never written. Components become fractions: 128 gives 0.502.
		if (!color_.equals(state_.color)) {
			doc_.psPrintln(num(color_.getRed()/255.0) + " " + num(color_.getGreen()/255.0) + " "
					+ num(color_.getBlue()/255.0) + " setrgbcolor");
			state_.color = color_;
		}
	}

	// ---- Drawing

	@Override
	public void draw(Shape s) {
		// The square root of |det| is the transform's uniform scale: scale(2, 2) gives 2, and a
		// rotation gives 1.
		double k = Math.sqrt(Math.abs(transform_.getDeterminant()));
		// A custom stroke, or a scale that differs by axis, can't be written as a PostScript line
		// width. In that case the outline is built in user space and filled through the transform.
		if (!(stroke_ instanceof BasicStroke) || (transform_.getType()
				& (AffineTransform.TYPE_GENERAL_SCALE | AffineTransform.TYPE_GENERAL_TRANSFORM)) != 0) {
			fill(stroke_.createStrokedShape(s));
			return;
		}
		// A k of 0 means a degenerate transform that maps everything to a line or a point.
		if (color_.getAlpha() == 0 || k == 0) {
			return;
		}
		sync();
		BasicStroke bs = (BasicStroke)stroke_;
		float[] dash = bs.getDashArray();
		if (dash != null) {
			// Scaled in a clone so the caller's stroke is left as it was.
			dash = dash.clone();
			for (int i = 0; i < dash.length; i++) {
				dash[i] *= k;
			}
		}
		BasicStroke ds = new BasicStroke((float)(bs.getLineWidth()*k), bs.getEndCap(), bs.getLineJoin(),
				bs.getMiterLimit(), dash, (float)(bs.getDashPhase()*k));
		StringBuilder sb = new StringBuilder();
		// Settings are written only when the scaled stroke differs from the last one written, and
		// sync clears that record after a clip change. With dashes {4, 2} under k = 2 this writes
		// "[8 4 ] 0 setdash".
		if (!ds.equals(state_.stroke)) {
			// Java's cap and join codes are PostScript's.
			sb.append(num(ds.getLineWidth())).append(" setlinewidth ").append(ds.getEndCap()).append(" setlinecap ")
				.append(ds.getLineJoin()).append(" setlinejoin ").append(num(ds.getMiterLimit())).append(" setmiterlimit [");
			// No dashes writes an empty array, which is a solid line.
			for (int i = 0; dash != null && i < dash.length; i++) {
				sb.append(num(dash[i])).append(' ');
			}
			sb.append("] ").append(num(ds.getDashPhase())).append(" setdash\n");
			state_.stroke = ds;
		}
		// Coordinates are already in device space, matching the device-space width written above.
		path(sb, s, transform_);
		doc_.psPrint(sb.append("stroke\n").toString());
	}

	@Override
	public void fill(Shape s) {
		if (color_.getAlpha() == 0) {
			return;
		}
		sync();
		StringBuilder sb = new StringBuilder();
		int rule = path(sb, s, transform_);
		doc_.psPrint(sb.append(rule == PathIterator.WIND_EVEN_ODD ? "eofill\n" : "fill\n").toString());
	}

	@Override
	public boolean hit(Rectangle rect, Shape s, boolean onStroke) {
		// The shape, or its stroke outline, is compared in device space after the current
		// transform.
		return transform_.createTransformedShape(onStroke ? stroke_.createStrokedShape(s) : s).intersects(rect);
	}

	@Override
	public void drawString(String s, int x, int y) { drawString(s, (float)x, (float)y); }

	@Override
	public void drawString(String s, float x, float y) {
		if (s.isEmpty()) {
			return;
		}
		if (textAsCurves_) {
			// The outline goes through fill, which applies the alpha check, the clip and the
			// color.
			drawGlyphVector(font_.createGlyphVector(getFontRenderContext(), s), x, y);
			return;
		}
		if (color_.getAlpha() == 0) {
			return;
		}
		sync();
		AffineTransform m = new AffineTransform(transform_);
		m.translate(x, y);
		// Flips y back at the baseline point; without this, the page flip would show PostScript
		// font glyphs upside down.
		m.scale(1, -1);
		String fam = font_.getFamily();
		boolean b = font_.isBold(), it = font_.isItalic();
		// Serif and Times families map to Times-Roman, -Bold, -Italic or -BoldItalic; Monospaced
		// and Courier map to Courier; the rest map to Helvetica. The suffix attaches only to those
		// last two, so bold italic sans gives "Helvetica-BoldOblique" and plain Courier gives
		// "Courier".
		String name = (fam.startsWith("Serif") || fam.startsWith("Times"))
				? "Times-" + (b ? (it ? "BoldItalic" : "Bold") : (it ? "Italic" : "Roman"))
				: ((fam.startsWith("Monospaced") || fam.startsWith("Courier")) ? "Courier" : "Helvetica")
					+ (b || it ? "-" + (b ? "Bold" : "") + (it ? "Oblique" : "") : "");
		// The size is in user units and the concat scales it. gsave and grestore keep that matrix
		// from outliving the string.
		StringBuilder sb = new StringBuilder("/").append(name).append(" findfont ").append(num(font_.getSize2D()))
				.append(" scalefont setfont\ngsave ").append(matrix(m)).append(" concat 0 0 moveto (");
		for (char ch : s.toCharArray()) {
			// Parentheses and backslashes are escaped, and other non-printable characters are
			// written as three-digit octal, so 'é' (233) becomes \351. Characters above 255 are
			// shown as '?'.
			if (ch == '(' || ch == ')' || ch == '\\') {
				sb.append('\\').append(ch);
			} else if (ch < 32 || ch > 126) {
				sb.append(String.format("\\%03o", ch < 256 ? (int)ch : (int)'?'));
			} else {
				sb.append(ch);
			}
		}
		doc_.psPrint(sb.append(") show grestore\n").toString());
	}

	@Override
	public void drawString(AttributedCharacterIterator iterator, int x, int y) {
		drawString(iterator, (float)x, (float)y);
	}

	@Override
	public void drawString(AttributedCharacterIterator iterator, float x, float y) {
		if (iterator.getBeginIndex() < iterator.getEndIndex()) {
			// TextLayout draws through this graphics, so its output follows the same paths as
			// other drawing.
			new TextLayout(iterator, getFontRenderContext()).draw(this, x, y);
		}
	}

	@Override
	public void drawGlyphVector(GlyphVector g, float x, float y) { fill(g.getOutline(x, y)); }

	// ---- Images

	/**
	 * Writes an image placed by a transform from its pixel space to user space.
	 */
	private boolean image(Image img, AffineTransform xf, Color bg) {
		if (img == null) {
			return true;
		}
		BufferedImage bi = ImageUtils.toBufferedImage(img);
		int w = bi.getWidth(), h = bi.getHeight();
		// The background goes under the whole image rectangle first. It uses fill, so it gets the
		// usual alpha check and sync.
		if (bg != null) {
			Color c = color_;
			color_ = bg;
			fill(xf.createTransformedShape(new Rectangle(0, 0, w, h)));
			color_ = c;
		}
		int[] px = bi.getRGB(0, 0, w, h, null, 0, w);
		StringBuilder mask = new StringBuilder();
		boolean clear = false, any = false;
		// Each row's runs of pixels with alpha of at least 128 become one-pixel-high rectangles in
		// pixel space. A row whose alphas are 255, 255, 0, 200 gives "0 y 2 1 R" and "3 y 1 1 R".
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w;) {
				if ((px[y*w + x] >>> 24) < 128) {
					clear = true;
					x++;
					continue;
				}
				int x0 = x;
				while (x < w && (px[y*w + x] >>> 24) >= 128) {
					x++;
				}
				mask.append(x0).append(' ').append(y).append(' ').append(x - x0).append(" 1 R\n");
				any = true;
			}
		}
		// A fully transparent image writes nothing here, though any background fill above has
		// already been written.
		if (!any) {
			return true;
		}
		sync();
		// The placement is combined with the transform so the mask and the image are both given in
		// pixel units.
		AffineTransform m = new AffineTransform(transform_);
		m.concatenate(xf);
		StringBuilder sb = new StringBuilder("gsave ").append(matrix(m)).append(" concat\n");
		// The mask clip is written only when some pixel is transparent; if every pixel is opaque
		// the image is drawn whole.
		if (clear) {
			sb.append(mask).append("clip newpath\n");
		}
		// picstr holds one row, three bytes per pixel. Scaling by w h and the image matrix [w 0 0
		// h 0 0] put pixel (x, y) at unit (x, y), with row 0 at the top because the page is
		// already flipped.
		sb.append("/picstr ").append(3*w).append(" string def\n").append(w).append(' ').append(h).append(" scale ")
			.append(w).append(' ').append(h).append(" 8 [").append(w).append(" 0 0 ").append(h)
			.append(" 0 0]\n{currentfile picstr readhexstring pop} false 3 colorimage\n");
		for (int i = 0; i < px.length; i++) {
			// Six hex digits from bits 23 down to 0, the RGB with alpha dropped: 0xFF3366CC writes
			// "3366cc".
			for (int sh = 20; sh >= 0; sh -= 4) {
				sb.append(HEX[(px[i] >> sh) & 15]);
			}
			// Breaks the line every 40 pixels, which is 240 characters. The buffer is flushed once
			// it passes 65536 characters, to bound its size.
			if (i % 40 == 39 || i == px.length - 1) {
				sb.append('\n');
				if (sb.length() > 65536) {
					doc_.psPrint(sb.toString());
					sb.setLength(0);
				}
			}
		}
		doc_.psPrint(sb.append("grestore\n").toString());
		return true;
	}

	@Override
	public boolean drawImage(Image img, AffineTransform xform, ImageObserver obs) {
		// A null transform draws at the origin in pixel units.
		return image(img, xform == null ? new AffineTransform() : xform, null);
	}

	@Override
	public void drawImage(BufferedImage img, BufferedImageOp op, int x, int y) {
		// The filter is applied first, and its result is drawn at (x, y).
		image(op == null ? img : op.filter(img, null), AffineTransform.getTranslateInstance(x, y), null);
	}

	@Override
	public void drawRenderedImage(RenderedImage img, AffineTransform xform) {
		BufferedImage bi;
		if (img instanceof BufferedImage) {
			bi = (BufferedImage)img;
		} else {
			WritableRaster r = img.getColorModel().createCompatibleWritableRaster(img.getWidth(), img.getHeight());
			// The translated child lets copyData fill the region starting at (minX, minY) into a
			// raster whose origin is (0, 0).
			img.copyData(r.createWritableTranslatedChild(img.getMinX(), img.getMinY()));
			bi = new BufferedImage(img.getColorModel(), r, img.getColorModel().isAlphaPremultiplied(), null);
		}
		image(bi, xform, null);
	}

	@Override
	public void drawRenderableImage(RenderableImage img, AffineTransform xform) {
		drawRenderedImage(img.createDefaultRendering(), xform);
	}

	@Override
	public boolean drawImage(Image img, int x, int y, ImageObserver observer) {
		return image(img, AffineTransform.getTranslateInstance(x, y), null);
	}

	@Override
	public boolean drawImage(Image img, int x, int y, Color bgcolor, ImageObserver observer) {
		return image(img, AffineTransform.getTranslateInstance(x, y), bgcolor);
	}

	@Override
	public boolean drawImage(Image img, int x, int y, int width, int height, ImageObserver observer) {
		return drawImage(img, x, y, width, height, null, observer);
	}

	@Override
	public boolean drawImage(Image img, int x, int y, int width, int height, Color bgcolor, ImageObserver observer) {
		BufferedImage bi = ImageUtils.toBufferedImage(img);
		AffineTransform xf = AffineTransform.getTranslateInstance(x, y);
		// Scales the pixel size to the target: a 100-pixel-wide image drawn into width 50 gives
		// 0.5.
		xf.scale(width/(double)bi.getWidth(), height/(double)bi.getHeight());
		return image(bi, xf, bgcolor);
	}

	@Override
	public boolean drawImage(Image img, int dx1, int dy1, int dx2, int dy2,
			int sx1, int sy1, int sx2, int sy2, ImageObserver observer) {
		return drawImage(img, dx1, dy1, dx2, dy2, sx1, sy1, sx2, sy2, null, observer);
	}

	@Override
	public boolean drawImage(Image img, int dx1, int dy1, int dx2, int dy2,
			int sx1, int sy1, int sx2, int sy2, Color bgcolor, ImageObserver observer) {
		// An empty source rectangle draws nothing.
		if (sx1 == sx2 || sy1 == sy2) {
			return true;
		}
		int x0 = Math.min(sx1, sx2), y0 = Math.min(sy1, sy2);
		// Negative scales mirror the image. Source 10 to 0 onto destination 0 to 10 gives kx = -1
		// and an x offset of 10, so pixel 0 lands at 10.
		double kx = (dx2 - dx1)/(double)(sx2 - sx1), ky = (dy2 - dy1)/(double)(sy2 - sy1);
		BufferedImage sub = ImageUtils.toBufferedImage(img).getSubimage(x0, y0, Math.abs(sx2 - sx1), Math.abs(sy2 - sy1));
		return image(sub, new AffineTransform(kx, 0, 0, ky, dx1 + (x0 - sx1)*kx, dy1 + (y0 - sy1)*ky), bgcolor);
	}

	// ---- Shapes of Graphics

	@Override
	public void drawLine(int x1, int y1, int x2, int y2) { draw(new Line2D.Float(x1, y1, x2, y2)); }

	@Override
	public void drawRect(int x, int y, int width, int height) { draw(new Rectangle(x, y, width, height)); }

	@Override
	public void fillRect(int x, int y, int width, int height) { fill(new Rectangle(x, y, width, height)); }

	@Override
	public void clearRect(int x, int y, int width, int height) {
		Color c = color_;
		// Erasing is a fill in the background color, so a background with alpha 0 writes nothing.
		color_ = background_;
		fillRect(x, y, width, height);
		color_ = c;
	}

	@Override
	public void drawRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight) {
		draw(new RoundRectangle2D.Float(x, y, width, height, arcWidth, arcHeight));
	}

	@Override
	public void fillRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight) {
		fill(new RoundRectangle2D.Float(x, y, width, height, arcWidth, arcHeight));
	}

	@Override
	public void drawOval(int x, int y, int width, int height) { draw(new Ellipse2D.Float(x, y, width, height)); }

	@Override
	public void fillOval(int x, int y, int width, int height) { fill(new Ellipse2D.Float(x, y, width, height)); }

	@Override
	public void drawArc(int x, int y, int width, int height, int startAngle, int arcAngle) {
		// Drawn arcs are open; filled arcs close as a pie through the center.
		draw(new Arc2D.Float(x, y, width, height, startAngle, arcAngle, Arc2D.OPEN));
	}

	@Override
	public void fillArc(int x, int y, int width, int height, int startAngle, int arcAngle) {
		fill(new Arc2D.Float(x, y, width, height, startAngle, arcAngle, Arc2D.PIE));
	}

	@Override
	public void drawPolyline(int[] xPoints, int[] yPoints, int nPoints) {
		// Unlike drawPolygon, the path is left open, so the last point is not joined to the first.
		Path2D.Float p = new Path2D.Float();
		for (int i = 0; i < nPoints; i++) {
			if (i == 0) {
				p.moveTo(xPoints[i], yPoints[i]);
			} else {
				p.lineTo(xPoints[i], yPoints[i]);
			}
		}
		draw(p);
	}

	@Override
	public void drawPolygon(int[] xPoints, int[] yPoints, int nPoints) { draw(new Polygon(xPoints, yPoints, nPoints)); }

	@Override
	public void fillPolygon(int[] xPoints, int[] yPoints, int nPoints) { fill(new Polygon(xPoints, yPoints, nPoints)); }

	@Override
	public void copyArea(int x, int y, int width, int height, int dx, int dy) {
		// A PostScript stream cannot be read back.
	}

	// ---- Clip

	@Override
	public Shape getClip() {
		try {
			// The device clip is mapped back through the current transform: a clip (0, 0, 100,
			// 100) read after translate(10, 10) is (-10, -10, 100, 100). A transform that can't be
			// inverted gives null.
			return (clip_ == null) ? null : transform_.createInverse().createTransformedShape(clip_);
		} catch (NoninvertibleTransformException exc) {
			return null;
		}
	}

	@Override
	public Rectangle getClipBounds() {
		Shape c = getClip();
		return (c == null) ? null : c.getBounds();
	}

	/**
	 * The clip is fixed in device space at the time of the call, so later transform changes don't
	 * move it.
	 */
	@Override
	public void setClip(Shape clip) { clip_ = (clip == null) ? null : transform_.createTransformedShape(clip); }

	@Override
	public void setClip(int x, int y, int width, int height) { setClip(new Rectangle(x, y, width, height)); }

	@Override
	public void clipRect(int x, int y, int width, int height) { clip(new Rectangle(x, y, width, height)); }

	@Override
	public void clip(Shape s) {
		// With no clip the intersection is just the new shape, and a null shape removes the clip.
		if (s == null || clip_ == null) {
			setClip(s);
			return;
		}
		// Intersected in device space; the stream catches up at the next sync.
		Area a = new Area(clip_);
		a.intersect(new Area(transform_.createTransformedShape(s)));
		clip_ = a;
	}

	// ---- Transform

	@Override
	public void translate(int x, int y) { transform_.translate(x, y); }

	@Override
	public void translate(double tx, double ty) { transform_.translate(tx, ty); }

	@Override
	public void rotate(double theta) { transform_.rotate(theta); }

	@Override
	public void rotate(double theta, double x, double y) { transform_.rotate(theta, x, y); }

	@Override
	public void scale(double sx, double sy) { transform_.scale(sx, sy); }

	@Override
	public void shear(double shx, double shy) { transform_.shear(shx, shy); }

	@Override
	public void transform(AffineTransform tx) { transform_.concatenate(tx); }

	/**
	 * Copies the transform in, so later changes to the caller's object have no effect here.
	 */
	@Override
	public void setTransform(AffineTransform tx) { transform_ = new AffineTransform(tx); }

	@Override
	public AffineTransform getTransform() { return new AffineTransform(transform_); }

	// ---- State

	@Override
	public Graphics create() { return new PsGraphics2D(this); }

	/**
	 * Disposing of a copy does nothing; disposing of the document's graphics closes the
	 * levels its prolog opened. The writer is closed by PsDocument.close().
	 */
	@Override
	public void dispose() {
		// The two grestores undo the prolog's inner and outer gsave, and end pops its dictionary.
		// A copy's dispose writes nothing.
		if (root_ && !state_.closed) {
			state_.closed = true;
			doc_.psPrintln("grestore grestore end");
		}
	}

	@Override
	public Color getColor() { return color_; }

	@Override
	public void setColor(Color c) {
		// Null is ignored, and the current color is kept.
		if (c != null) {
			color_ = c;
			paint_ = c;
		}
	}

	@Override
	public Paint getPaint() { return paint_; }

	@Override
	public void setPaint(Paint paint) {
		// A non-Color paint is recorded, but color_ keeps its last value, and that is what drawing
		// uses.
		if (paint instanceof Color) {
			setColor((Color)paint);
		} else if (paint != null) {
			paint_ = paint;
		}
	}

	@Override
	public Color getBackground() { return background_; }

	@Override
	public void setBackground(Color color) { background_ = color; }

	@Override
	public Stroke getStroke() { return stroke_; }

	@Override
	public void setStroke(Stroke s) {
		if (s != null) {
			stroke_ = s;
		}
	}

	@Override
	public Font getFont() { return font_; }

	@Override
	public void setFont(Font font) {
		if (font != null) {
			font_ = font;
		}
	}

	/**
	 * Metrics come from the raster scratch graphics, not from the PostScript fonts used when
	 * textAsCurves is false.
	 */
	@Override
	public FontMetrics getFontMetrics(Font f) { return SCRATCH.getFontMetrics(f); }

	@Override
	public FontRenderContext getFontRenderContext() { return SCRATCH.getFontRenderContext(); }

	@Override
	public GraphicsConfiguration getDeviceConfiguration() { return SCRATCH.getDeviceConfiguration(); }

	@Override
	public Composite getComposite() { return composite_; }

	@Override
	public void setComposite(Composite comp) { composite_ = comp; }

	@Override
	public void setPaintMode() {
	}

	@Override
	public void setXORMode(Color c1) {
	}

	@Override
	public void setRenderingHint(RenderingHints.Key hintKey, Object hintValue) { hints_.put(hintKey, hintValue); }

	@Override
	public Object getRenderingHint(RenderingHints.Key hintKey) { return hints_.get(hintKey); }

	@Override
	public void setRenderingHints(Map<?, ?> hints) {
		// Replaces every hint, unlike addRenderingHints, which merges.
		hints_ = new RenderingHints(null);
		hints_.putAll(hints);
	}

	@Override
	public void addRenderingHints(Map<?, ?> hints) { hints_.putAll(hints); }

	@Override
	public RenderingHints getRenderingHints() { return (RenderingHints)hints_.clone(); }
}
