/*
 * Lays out a container's components on a fixed grid of columns and rows, each component covering a
 * rectangle of cells given by its FGConstraint. addLayoutComponent checks and stores one
 * constraint per component. measure computes column widths and row heights, first from single-cell
 * components and then by widening the tracks that multi-cell components span. layoutContainer
 * measures preferred and minimum sizes, places column and row edges between those bounds, hands
 * out extra space by weight or padding, then sizes and aligns each component inside its cells.
 */
package net.renvovel.ui;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager2;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.Hashtable;

public class FlexingGridLayout implements LayoutManager2 {
	private int gridWidth_, gridHeight_;
	private int hGap_, vGap_;
	private boolean hRigid_, vRigid_;
	private boolean padTop_, padBottom_;
	
	/**
	 * Components with no entry here are skipped by both measuring and placement, so setBounds is
	 * never called on them.
	 */
	private Hashtable<Component, FGConstraint> constraints_;

	/**
	 * Relative shares of spanning excess and leftover space; every weight starts at 1, and
	 * negative settings are stored as 0.
	 */
	private float[] colWeight_;
	private float[] rowWeight_;
	
	/**
	 * Output of measure, one slot per column or row. layoutContainer reads these right after its
	 * own two measure calls, so any other measure call in between would change what it reads.
	 */
	private int[] prefWidths_;
	private int[] prefHeights_;
	private int[] minWidths_;
	private int[] minHeights_;
	
	public FlexingGridLayout() {
		this(1, 1, 0, 0);
	}
	
	public FlexingGridLayout(Dimension size) {
		this(size.width, size.height, 0, 0);
	}

	public FlexingGridLayout(int width, int height) {
		this(width, height, 0, 0);
	}
	
	public FlexingGridLayout(Dimension size, int hGap, int vGap) {
		this(size.width, size.height, hGap, vGap);
	}
	
	public FlexingGridLayout(int width, int height, int hGap, int vGap) {
		setGridSize(width, height);
		hGap_ = hGap;
		vGap_ = vGap;
		constraints_ = new Hashtable<Component, FGConstraint>();
	}
	
	public Dimension getGridSize() {
		return new Dimension(gridWidth_, gridHeight_);
	}
	
	public void setGridSize(Dimension size) {
		setGridSize(size.width, size.height);
	}
	
	/**
	 * Replaces every per-track array, so earlier row and column weights are reset to 1;
	 * constraints already stored are not rechecked against the new size.
	 */
	public void setGridSize(int w, int h) {
		if (w <= 0 || h <= 0)
			throw new IllegalArgumentException("Dimensions must be > 0");

		gridWidth_ = w;
		gridHeight_ = h;
		
		prefWidths_ = new int[w];
		prefHeights_ = new int[h];
		minWidths_ = new int[w];
		minHeights_ = new int[h];
		
		colWeight_ = new float[w];
		rowWeight_ = new float[h];
		for (int i = 0; i < w; i++)
			colWeight_[i] = 1.0f;
		for (int i = 0; i < h; i++)
			rowWeight_[i] = 1.0f;
	}
	
	public void setRigidWidth(boolean b) { hRigid_ = b; }
	public void setRigidHeight(boolean b) { vRigid_ = b; }
	
	/**
	 * Only the top and bottom flags are stored; right and left are accepted and not used.
	 */
	public void setPadded(boolean top, boolean right, boolean bottom, boolean left)
		{padTop_ = top;  padBottom_ = bottom;}
	public void setPadBottom(boolean b) { padBottom_ = b; }
	
	
	public void setRowWeight(int row, float weight) {
		if (row < 0)				throw new IllegalArgumentException("Invalid row index: " + row + " < 0");
		if (row >= gridHeight_)		throw new IllegalArgumentException("Invalid row index: " + row + " >=" + gridHeight_);

		// A row with weight 0 takes no share of leftover space; for example, -2 is stored as 0.
		if (weight < 0)
			rowWeight_[row] = 0.0f;
		else
			rowWeight_[row] = weight;
	}

	public void setColumnWeight(int col, float weight) {
		if (col < 0)				throw new IllegalArgumentException("Invalid column index: " + col + " < 0");
		if (col >= gridWidth_)		throw new IllegalArgumentException("Invalid column index: " + col + " >= " + gridWidth_);

		if (weight < 0)
			colWeight_[col] = 0.0f;
		else
			colWeight_[col] = weight;
	}
	
	@Override
	public void addLayoutComponent(String name, Component comp) {
		/*
		 * nop whatsoever
		 */
	}
	@Override
	public void addLayoutComponent(Component comp, Object constraints) {
		if (constraints == null) throw new IllegalArgumentException("Constraints are null");
		
		
		FGConstraint fgc = null;
		// A Rectangle or Point is wrapped with CENTER and MIDDLE alignment and no fill; any other
		// type is rejected.
		if (constraints instanceof FGConstraint) {
			fgc = (FGConstraint) constraints;
		} else if (constraints instanceof Rectangle) {
			fgc = new FGConstraint((Rectangle) constraints);
		} else if (constraints instanceof Point) {
			fgc = new FGConstraint((Point) constraints);
		} else {
			throw new IllegalArgumentException("Invalid constraints for FG");
		}	
		
		String cclass = comp.getClass().toString();
		Rectangle r = fgc.getLocation();
		
		// The cell rectangle must lie wholly inside the grid: in a 3-column grid, x=1 with width 2
		// passes (1+2=3), while width 3 fails.
		if (r.x < 0)
			throw new IllegalArgumentException("Cannot add " + cclass + " to layout: Location " + r.x + " < 0");
		if (r.y < 0)
			throw new IllegalArgumentException("Cannot add " + cclass + " to layout: Location " + r.y + " < 0");
		if (r.x >= gridWidth_)
			throw new IllegalArgumentException("Cannot add " + cclass + " to layout: Location " + r.x + " >= width");
		if (r.y >= gridHeight_)
			throw new IllegalArgumentException("Cannot add " + cclass + " to layout: Location " + r.y + " >= height");
		if (r.width < 1)
			throw new IllegalArgumentException("Cannot add " + cclass + " to layout: Width " + r.width + " < 0");
		if (r.height < 1)
			throw new IllegalArgumentException("Cannot add " + cclass + " to layout: Height " + r.height + " < 0");
		if (r.x + r.width > gridWidth_)
			throw new IllegalArgumentException("Cannot add " + cclass + " to layout: " + r.x + " + " + r.width + " > width");
		if (r.y + r.height > gridHeight_)
			throw new IllegalArgumentException("Cannot add " + cclass + " to layout: " + r.y + " + " + r.height + " > height");

		// Adding a component again replaces its earlier constraint; the FGConstraint object itself
		// is stored.
		constraints_.put(comp, fgc);
	}
	
	@Override
	public void removeLayoutComponent(Component comp) {
		constraints_.remove(comp);
	}
	
	@Override
	public Dimension preferredLayoutSize(Container parent) {
		return measure(parent, true);
	}
	@Override
	public Dimension minimumLayoutSize(Container parent) {
		return measure(parent, false);
	}

	@Override
	public Dimension maximumLayoutSize(Container target) {
		// No upper bound, so the container may grow without limit.
		return new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE);
	}
	
	/**
	 * Returns the grid's total preferred or minimum size, including gaps and insets, and leaves
	 * the per-column and per-row values in the matching field arrays.
	 */
	private Dimension measure(Container parent, boolean preferred) {
		Dimension size = new Dimension(0, 0);
		// An empty container measures 0 by 0, ignoring insets, and its arrays are left as they
		// were.
		if (parent.getComponentCount() == 0) return size;
		
		int[] widths = (preferred) ? prefWidths_ : minWidths_;
		int[] heights = (preferred) ? prefHeights_ : minHeights_;

		// The arrays are reused across calls, so they are zeroed before maxima are taken.
		for (int i = 0; i < gridWidth_; i++) widths[i] = 0;
		for (int i = 0; i < gridHeight_; i++) heights[i] = 0;
		
		/*
		 * for each single-cell-wide (or -high) constraint {
		 *   column width (row height) = MAX(column width, current component's width (height))
		 * }
		 */
		for (Component c : parent.getComponents()) {
			if (c == null)	continue;
			FGConstraint fgc = constraints_.get(c);
			if (fgc == null)	continue;
			
			Rectangle r = fgc.getLocation();
			
			Dimension psize = c.getPreferredSize();
			Dimension msize = c.getMinimumSize();	
		
			// Raise the preferred size to the minimum size,
			// unless the preferred size was set explicitly.
			if ((msize.width > psize.width) && !c.isPreferredSizeSet())
				psize.width = msize.width;
			if ((msize.height > psize.height) && !c.isPreferredSizeSet())
				psize.height = msize.height;
			
			// Once preferred has been raised to minimum, the chosen size is capped by the
			// component's maximum size.
			Dimension csize = (preferred) ? psize : msize;

			Dimension xsize = c.getMaximumSize();
			if (csize.width > xsize.width)
				csize.width = xsize.width;
			if (csize.height > xsize.height)
				csize.height = xsize.height;
			
			// Only one-cell components set track sizes in this pass, so spanning components in the
			// next pass see what single cells already demand.
			if (r.width == 1)
				widths[r.x] = Math.max(widths[r.x], csize.width);
			if (r.height == 1)
				heights[r.y] = Math.max(heights[r.y], csize.height);

		}
		/*
		 * for each spanning constraint {
		 *   excess = current component's width - (sum of spanned column widths + gaps)
		 *   if excess > 0, add it to the spanned columns, by column weight
		 *   (rows: split evenly, unless top or bottom padding is on)
		 * }
		 */ 
		for (Component c : parent.getComponents()) {
			if (c == null)	continue;
			FGConstraint fgc = constraints_.get(c);
			if (fgc == null)	continue;
			Rectangle r = fgc.getLocation();
			
			Dimension psize = c.getPreferredSize();
			Dimension msize = c.getMinimumSize();
			
			if ((msize.width > psize.width) && !c.isPreferredSizeSet())
				psize.width = msize.width;
			if ((msize.height > psize.height) && !c.isPreferredSizeSet())
				psize.height = msize.height;
			
			Dimension csize = (preferred) ? psize : msize;
			Dimension xsize = c.getMaximumSize();
			if (csize.width > xsize.width)
				csize.width = xsize.width;
			if (csize.height > xsize.height)
				csize.height = xsize.height;
						
			// Spanning example: columns of 30 and 40 with gap 5 allocate 75. A 100-wide component
			// leaves an excess of 25, which weights 1 and 1 split as 12.5 each, truncated to 12.
			// With all weights 0, the excess is split evenly by integer division.
			if (r.width > 1) {
				int allocated = (r.width - 1) * hGap_;
				float weight = 0.0f;
				for (int j = 0; j < r.width; j++) {
					int x = r.x + j;
					if (x >= gridWidth_) {
						// Setting allocated to Short.MAX_VALUE makes the excess non-positive for
						// any width up to that value, so nothing is added.
						allocated = Short.MAX_VALUE;
						break;
					}
					weight += colWeight_[x];
					allocated += widths[x];					
				}
				int excess = csize.width - allocated;
				if (excess > 0) {
					// Distribute excess by column weight, or evenly if no weight
					if (weight > 0) {
						float distribute = (float) excess / weight;
						for (int j = 0; j < r.width; j++)
							widths[r.x + j] += (int) (colWeight_[r.x + j] * distribute);
					} else {
						int distribute = excess / r.width;
						for (int j = 0; j < r.width; j++)
							widths[r.x + j] += distribute;
					}//endIF								
				}//endif
			}//endIF
			
			if (r.height > 1) {
				int allocated = (r.height - 1) * vGap_;
				for (int j = 0; j < r.height; j++) {
					int y = r.y + j;
					if (y >= gridHeight_) {
						allocated = Short.MAX_VALUE;
						break;
					}
					allocated += heights[y];
				}
				int excess = csize.height - allocated;
				// Rows ignore weights: the excess is split evenly, and with either padding flag
				// on, a spanning component adds no height at all.
				if (excess > 0 && !(padTop_ || padBottom_)) {
					// Evenly distribute excess
					int distribute = excess / r.height;
					for (int j = 0; j < r.height; j++)
						heights[r.y + j] += distribute;
				}
			}
		} //endfor
		// Rigid mode makes every column as wide as the widest one, and likewise for rows below.
		if (hRigid_) {
			int maxwidth = max(widths);
			for (int i = 0; i < gridWidth_; i++)
				widths[i] = maxwidth;
		}
		if (vRigid_) {
			int maxheight = max(heights);
			for (int i = 0; i < gridHeight_; i++)
				heights[i] = maxheight;
		}
		
		Insets ins = parent.getInsets();
		for (int i = 0; i < gridWidth_; i++)
			size.width += widths[i];
		for (int i = 0; i < gridHeight_; i++)
			size.height += heights[i];
		// A grid of n tracks has n-1 gaps; for example, 3 columns with an hGap of 4 add 8.
		size.width += hGap_ * (gridWidth_ - 1) + ins.left + ins.right;
		size.height += vGap_ * (gridHeight_ - 1) + ins.top + ins.bottom;
		
		return size;
	}
	
	@Override
	public void layoutContainer(Container parent) {
		// Holding the AWT tree lock keeps the component list stable while bounds are assigned.
		synchronized (parent.getTreeLock()) {
			if (parent.getComponentCount() == 0) return;
			
			Dimension laySize = parent.getSize();
			Insets insets = parent.getInsets();
			// Both calls rewrite the preferred and minimum width and height arrays that the edge
			// loops below read.
			Dimension prefSize = measure(parent, true);
			Dimension minSize = measure(parent, false);
			
			// Edge arrays have one extra slot because each loop writes the left or top edge of the
			// next track; the last slot lies past the grid.
			int[] leftEdge = new int[gridWidth_ + 1];
			int[] topEdge = new int[gridHeight_ + 1];
			int[] rightEdge = new int[gridWidth_ + 1];
			int[] bottomEdge = new int[gridHeight_ + 1];
			
			leftEdge[0] = insets.left;
			topEdge[0] = insets.top;

			int xExcess = 0, yExcess = 0;
			// Calculate edges of each column 
			if (laySize.width <= minSize.width) {
				for (int i = 0; i < gridWidth_; i++) {
					// Go minimum width under all circumstances
					rightEdge[i] = leftEdge[i] + minWidths_[i];
					leftEdge[i + 1] = rightEdge[i] + hGap_;
				}
				xExcess = 0;
			} else if (laySize.width < prefSize.width) {
				// Go proportionally between min and pref width 
				double ratio = (double) (laySize.width - minSize.width) / (prefSize.width - minSize.width);
				for (int i = 0; i < gridWidth_; i++) {
					int dx = prefWidths_[i] - minWidths_[i];
					rightEdge[i] = leftEdge[i] + minWidths_[i] + (int) (ratio * dx);
					leftEdge[i + 1] = rightEdge[i] + hGap_;
				}
				xExcess = 0;
			} else {
				for (int i = 0; i < gridWidth_; i++) {
					// Can go preferred width; still have excess
					rightEdge[i] = leftEdge[i] + prefWidths_[i];
					leftEdge[i + 1] = rightEdge[i] + hGap_;
				}
				// Only this case leaves space beyond the preferred size, which is handed out
				// further down.
				xExcess = laySize.width - prefSize.width;
			}//endif
		
			// Rows follow the same three cases as columns.
			if (laySize.height <= minSize.height) {
				for (int i = 0; i < gridHeight_; i++) {
					bottomEdge[i] = topEdge[i] + minHeights_[i];
					topEdge[i + 1] = bottomEdge[i] + vGap_;
				}
				yExcess = 0;
			} else if (laySize.height < prefSize.height) {
				double ratio = (double) (laySize.height - minSize.height) / (prefSize.height - minSize.height);
				for (int i = 0; i < gridHeight_; i++) {
					int dy = prefHeights_[i] - minHeights_[i];
					bottomEdge[i] = topEdge[i] + minHeights_[i] + (int) (ratio * dy);
					topEdge[i + 1] = bottomEdge[i] + vGap_;
				}
				yExcess = 0;
			} else {
				for (int i = 0; i < gridHeight_; i++) {
					bottomEdge[i] = topEdge[i] + prefHeights_[i];
					topEdge[i + 1] = bottomEdge[i] + vGap_;
				}
				yExcess = laySize.height - prefSize.height;
			}//endif
			
			
			// Distribute excess horizontal space by column weight
			if (xExcess > 0) {
				float tweight = sum(colWeight_);
				if (tweight > 0) {
					// prevAdded carries the space already given to earlier columns, so each later
					// column shifts right by that amount as well as widening. Example: weights 1
					// and 3 with an excess of 100 widen column 0 by 25, while column 1 starts 25
					// further right and widens by 75.
					int prevAdded = 0;
					for (int i = 0; i < gridWidth_; i++) {
						int addHere = (int) ((colWeight_[i] / tweight) * xExcess);
						rightEdge[i] += addHere + prevAdded;
						leftEdge[i + 1] += addHere + prevAdded;
						prevAdded += addHere;
					}
				}
			}
			if (yExcess > 0) {
				// With both pad flags, all rows shift down by half the excess, centering the grid.
				// padTop alone shifts rows by the whole excess, so they sit at the bottom.
				// padBottom alone leaves rows at the top with the space below them. With neither
				// flag, rows grow by weight as columns do.
				if (padTop_ && padBottom_) {
					int ptop = yExcess / 2;
					for (int i = 0; i < gridHeight_; i++) {
						bottomEdge[i] += ptop;
						topEdge[i] += ptop;
					}
				} else if (!padBottom_) {
					if (padTop_) {
						for (int i = 0; i < gridHeight_; i++) {
							bottomEdge[i] += yExcess;
							topEdge[i] += yExcess;
						}
					} else {
						// Distribute excess vertical space by row weight
						float tweight = sum(rowWeight_);
						if (tweight > 0) {
							int prevAdded = 0;
							for (int i = 0; i < gridHeight_; i++) {
								int addHere = (int) ((rowWeight_[i] / tweight) * yExcess);
								bottomEdge[i] += addHere + prevAdded;
								topEdge[i + 1] += addHere + prevAdded;
								prevAdded += addHere;
							}
						}
					}//endif
				}//endif
			}//endif
			 
			
			// Place components within their regions
			for (Component c : parent.getComponents()) {
				if (c != null) {
					FGConstraint fgc = constraints_.get(c);
					
					if (fgc != null) {
						Rectangle r = fgc.getLocation();
						double hAlignment = fgc.getHAlignment();
						double vAlignment = fgc.getVAlignment();
	
						if (r.x < gridWidth_ && r.y < gridHeight_) {
							// A component's region runs from the left or top edge of its first
							// cell to the right or bottom edge of its last cell, inner gaps
							// included.
							int left = leftEdge[r.x];
							int top = topEdge[r.y];
							int right;
							if (r.x + r.width <= gridWidth_)
								right = rightEdge[r.x + r.width - 1];
							else
								right = rightEdge[gridWidth_ - 1];
							int bottom;
							if (r.y + r.height <= gridHeight_)
								bottom = bottomEdge[r.y + r.height - 1];
							else
								bottom = bottomEdge[gridHeight_ - 1];
							int w = right - left, h = bottom - top;
						
							Dimension cprefSize = c.getPreferredSize();
							Dimension cmaxSize = c.getMaximumSize();
							// Without fill, the region shrinks to the component's preferred size
							// and then to its maximum; non-positive sizes are not used as limits.
							if (!fgc.isFill()) {
								if (w > cprefSize.width && cprefSize.width > 0)
									w = cprefSize.width;
								if (w > cmaxSize.width && cmaxSize.width > 0)
									w = cmaxSize.width;
								if (h > cprefSize.height && cprefSize.height > 0)
									h = cprefSize.height;
								if (h > cmaxSize.height && cmaxSize.height > 0)
									h = cmaxSize.height;
							}
							
							// dx is the unused width in the region; an alignment of 0.5 with a dx
							// of 40 shifts the component 20 right.
							int dx = (right - left) - w;
							if (dx > 0) {
								if (hAlignment >= 0.0 && hAlignment <= 1.0) {
									int shift = (int) (hAlignment * (float) dx);
									left += shift;
								} else if (hAlignment == FGConstraint.FILL) {
									w = right - left;
								} else {
									// Other values defer to the component's own X alignment; if
									// that lies outside 0 to 1, the component stays at the left
									// edge.
									if (c.getAlignmentX() < 0.0 || c.getAlignmentX() > 1.0) {
										// Caveat emptor, use GridBagLayout
									} else {
										// Use component's alignment preference
										int shift = (int) (c.getAlignmentX() * dx);
										left += shift;
									}
								}//endif
							}//endif
							int dy = (bottom - top) - h;
							if (dy > 0) {
								// FILL gets no special case vertically, so -1 falls through to the
								// component's Y alignment.
								if (vAlignment >= 0.0 && vAlignment <= 1.0 ) {
									int shift = (int) (vAlignment * (float) dy);
									top += shift;
								} else {
									if (c.getAlignmentY() < 0.0 || c.getAlignmentY() > 1.0) {
										// Caveat emptor, use GridBagLayout
									} else {
										// Use component's alignment preference
										int shift = (int) (c.getAlignmentY() * dy);
										top += shift;
									}//endif
								}//endif
							}//endif
							c.setBounds(left, top, w, h);
						}//endif
					}//endif
				}//endif
			}//endfor component

		}//endSYNCHRO
	}

	/**
	 * No stored result needs clearing, because measure recomputes the track arrays on each call.
	 */
	@Override
	public void invalidateLayout(Container target) {
		/*
		 * nop
		 */
	}
	
	@Override
	public float getLayoutAlignmentX(Container target) {
		return 0.5F;
	}
	
	@Override
	public float getLayoutAlignmentY(Container target) {
		return 0.5F;
	}
	
	/**
	 * Returns Integer.MIN_VALUE when given no values; the arrays passed here always have at least
	 * one element, since grid sizes are positive.
	 */
	private static int max(int... intvals) {
		int max = Integer.MIN_VALUE;
		for (int ival : intvals)
			max = Math.max(max, ival);
		return max;
	}
	
	/**
	 * Any NaN weight makes the total NaN, and since NaN > 0 is false, the callers then skip
	 * distributing the excess.
	 */
	private static float sum(float... fvals) {
		float sum = 0.0f;
		for (float fval : fvals) {
			if (Float.isNaN(fval)) return Float.NaN;
			sum += fval;
		}
		return sum;
	}
}
