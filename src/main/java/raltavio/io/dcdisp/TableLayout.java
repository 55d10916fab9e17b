/*
 * Lays out every child of one Swing container as a grid of cells, where each cell holds a
 * component or a nested grid; the outer layout object mostly routes AWT layout-manager callbacks
 * to the root grid. Components enter through a grid's add methods, which call host.add. The host
 * then calls back addLayoutComponent, and the shared addingComponent flag makes that callback
 * return without filing the component a second time. Sizes are not stored: each size query walks
 * the grid, taking the widest element per column and the tallest per row and adding LayoutStyle
 * gaps. layoutContainer gives the host's whole area to the root grid, which spreads the surplus or
 * deficit over the columns and rows that can stretch or shrink, recursing into nested grids.
 */
package raltavio.io.dcdisp;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager2;
import java.util.Arrays;

import javax.swing.JComponent;
import javax.swing.LayoutStyle;
import javax.swing.SwingConstants;

/**
 * Serves exactly one host: the size and layout callbacks reject any other container.
 */
public class TableLayout implements LayoutManager2
{

    /**
     * Every component in any group is a direct child of this container, so the bounds set by
     * nested groups are all in host coordinates.
     */
    private final Container host;
    private LayoutStyle style;
    /**
     * Grid that spans the host; the only group that adds the host's insets, and the only one that
     * can force its single column or row to stretch.
     */
    private final Group rootGroup;
    /**
     * True only while a group is inside host.add, so the addLayoutComponent callback this triggers
     * can tell a group started it; shared by every group of this layout.
     */
    private boolean addingComponent;

    public TableLayout(Container host, int rows, int cols)
    {
	this.host = host;

	// the style must be set before the root group is created, it copies it
	style = LayoutStyle.getInstance();
	// Registers this layout so that later host.add calls, including those made by groups, call
	// back addLayoutComponent.
	host.setLayout(this);

	rootGroup = new Group(rows, cols);
	// Only the root starts with container gaps on; groups made later by newGroup start with them
	// off.
	rootGroup.setContainerGaps(true);
    }

    // ------- LayoutManager interfaces -------
    @Override
    public float getLayoutAlignmentX(Container target)
    {
	// The host's alignment comes from the root group's alignX/alignY, which stay 0 until set.
	return rootGroup.getAlignmentX();
    }

    @Override
    public float getLayoutAlignmentY(Container target)
    {
	return rootGroup.getAlignmentY();
    }

    @Override
    public void addLayoutComponent(String name, Component comp)
    {
	// Reached through host.add(name, comp); the name is ignored and comp goes to the first free
	// root cell.
	rootGroup.addComponent(comp);
    }

    @Override
    public void addLayoutComponent(Component comp, Object constraints)
    {
	// A Position with no parent group means a root cell; any other non-null constraint is
	// rejected, and null means the first free root cell.
	if (constraints instanceof Position)
	{
	    Position pos = (Position) constraints;
	    if (pos.parent != null)
	    {
		pos.parent.addComponent(comp, pos.row, pos.col);
	    } else
	    {
		rootGroup.addComponent(comp, pos.row, pos.col);
	    }
	} else if (constraints != null)
	{
	    throw new IllegalArgumentException(constraints.getClass().getName() + ": unsupported constraint object type");
	} else
	{
	    // Also reached from a group's own host.add call; there rootGroup.addComponent sees
	    // addingComponent set and returns without placing comp, leaving the calling group to file
	    // it.
	    rootGroup.addComponent(comp);
	}
    }

    @Override
    public void removeLayoutComponent(Component comp)
    {
	// The root searches itself and then its subgroups, so a component held in a nested group also
	// has its cell freed.
	rootGroup.removeComponent(comp);
    }

    @Override
    public Dimension minimumLayoutSize(Container parent)
    {
	// Only the host this layout was built for may be measured or laid out.
	if (parent != host)
	{
	    throw new IllegalArgumentException("layout target is not host");
	}
	return rootGroup.getMinimumSize();
    }

    @Override
    public Dimension preferredLayoutSize(Container parent)
    {
	if (parent != host)
	{
	    throw new IllegalArgumentException("layout target is not host");
	}
	return rootGroup.getPreferredSize();
    }

    @Override
    public Dimension maximumLayoutSize(Container parent)
    {
	if (parent != host)
	{
	    throw new IllegalArgumentException("layout target is not host");
	}
	return rootGroup.getMaximumSize();
    }

    /**
     * Nothing to clear, because no sizes are kept between calls.
     */
    @Override
    public void invalidateLayout(Container parent)
    {
    }

    @Override
    public void layoutContainer(Container parent)
    {
	if (parent != host)
	{
	    throw new IllegalArgumentException("layout target is not host");
	}
	// The root gets the full host area from 0,0; host insets are added inside the root's own gap
	// calculation, not here.
	rootGroup.setBounds(0, 0, parent.getWidth(), parent.getHeight());
    }

    /**
     * The new group copies the layout's current style and stays detached until it is passed to
     * addGroup.
     */
    public Group newGroup(int rows, int cols)
    {
	return new Group(rows, cols);
    }

    public Group addGroup(Group gr, Position pos)
    {
	// A null parent in pos targets the root group.
	if (pos.parent != null)
	{
	    return pos.parent.addGroup(gr, pos.row, pos.col);
	} else
	{
	    return rootGroup.addGroup(gr, pos.row, pos.col);
	}
    }

    public Group addGroup(Group gr, int row, int col)
    {
	return rootGroup.addGroup(gr, row, col);
    }

    public <T extends Component> T addComponent(T comp, Position pos)
    {
	if (pos.parent != null)
	{
	    return pos.parent.addComponent(comp, pos.row, pos.col);
	} else
	{
	    return rootGroup.addComponent(comp, pos.row, pos.col);
	}
    }

    public <T extends Component> T addComponent(T comp, int row, int col)
    {
	return rootGroup.addComponent(comp, row, col);

    }

    public Group getRootGroup()
    {
	return rootGroup;
    }

    public LayoutStyle getLayoutStyle()
    {
	return style;
    }

    /**
     * Sets the LayoutStyle of this layout and of its root group.
     *
     * @param style LayoutStyle to use
     */
    public void setLayoutStyle(LayoutStyle style)
    {
	this.style = style;
	// Only the root group is updated; groups created earlier keep the style they copied, while
	// groups created afterwards copy the new one.
	rootGroup.style = style;
    }

    /**
     * Used to specify location of a component. This assumes a particular
     * group has been acquired and the components are being added to it.
     */
    public static class Position
    {
	/**
	 * Null means the root group; Position(row, col) leaves it null.
	 */
	Group parent;
	int row;
	int col;

	public Position(Group parent, int row, int col)
	{
	    this.parent = parent;
	    this.row = row;
	    this.col = col;
	}

	public Position(int row, int col)
	{
	    this.row = row;
	    this.col = col;
	}
    }

    /**
     * Beans Models are not used to represent components in a particular
     * location of the group. Implementations of GroupLayoutElement are used
     * instead in Group.
     */
    public interface GroupLayoutElement
    {
	/**
	 * Lets a cell hold either a component or a nested group, so sizing and placement recurse
	 * without checking the cell type.
	 */
	public Dimension getMinimumSize();

	public Dimension getPreferredSize();

	public Dimension getMaximumSize();

	public void setBounds(int x, int y, int width, int height);

	/**
	 * Fills and returns the given Dimension with the element's current size; setBounds measures
	 * with it before redistributing space.
	 */
	public Dimension getSize(Dimension dimension);

	public float getAlignmentX();

	public float getAlignmentY();
    }

    /**
     * Adapter that forwards size, bounds and alignment calls to the wrapped component.
     */
    class ComponentElement implements GroupLayoutElement
    {
	Component c;

	ComponentElement(Component c)
	{
	    // A null cell means an empty slot in the grid, so a null component must not be wrapped.
	    if (c == null)
	    {
		throw new IllegalArgumentException("null component");
	    }
	    this.c = c;
	}

	@Override
	public void setBounds(int x, int y, int width, int height)
	{
	    c.setBounds(x, y, width, height);
	}

	@Override
	public Dimension getMinimumSize()
	{
	    return c.getMinimumSize();
	}

	@Override
	public Dimension getPreferredSize()
	{
	    return c.getPreferredSize();
	}

	@Override
	public Dimension getMaximumSize()
	{
	    return c.getMaximumSize();
	}

	@Override
	public Dimension getSize(Dimension size)
	{
	    if (c.isValid())
	    {
		// accurate if the component has been laid out
		return c.getSize(size);
	    }
	    // Fills size in place, so the zero check below reads the component's stored size.
	    c.getSize(size);

	    // the following makes me really, really uncomfortable since
	    // it assumes a 0,0 is invalid. But I cannot think of a more
	    // accurate way to get the size, so we must do this
	    if (size.width == 0 && size.height == 0)
	    {
		return c.getPreferredSize();
	    }
	    return size;
	}

	@Override
	public float getAlignmentX()
	{
	    return c.getAlignmentX();
	}

	@Override
	public float getAlignmentY()
	{
	    return c.getAlignmentY();
	}

	@Override
	public String toString()
	{
	    // Shown in the slot-is-full error messages.
	    return c.getClass().getName();
	}
    }

    /**
     * Rectangular grid of cells stored row by row; a group can be a cell of another group, forming
     * a tree rooted at rootGroup.
     */
    public class Group implements GroupLayoutElement
    {

	final int rows, cols;

	/**
	 * Used by an enclosing group to position this group when it is not stretched; both start at 0,
	 * meaning left and top.
	 */
	float alignX, alignY;

	/**
	 * Row-major cells, null for an empty slot; cell (row, col) is at index row * cols + col.
	 */
	final GroupLayoutElement[] elems;

	/**
	 * Entry g - 1 holds the placement for the gap above row g, so valid gap numbers run from 1 to
	 * rows - 1; all start as RELATED.
	 */
	final LayoutStyle.ComponentPlacement[] rowPlacement;

	final LayoutStyle.ComponentPlacement[] colPlacement;
	/**
	 * When true, edge rows and columns get LayoutStyle container gaps and, for the root, the host
	 * insets.
	 */
	boolean containerGaps;

	/**
	 * Set by addGroup; a group can have only one parent.
	 */
	private Group parent;
	/**
	 * Copied from the layout when the group is created; later changes to the layout's style do not
	 * reach it.
	 */
	LayoutStyle style;

	Group(int rows, int cols)
	{
	    this.rows = rows;
	    this.cols = cols;
	    this.elems = new GroupLayoutElement[rows * cols];
	    style = TableLayout.this.style;
	    // rows and cols must each be at least 1, or these lengths are negative and construction
	    // throws NegativeArraySizeException.
	    rowPlacement = new LayoutStyle.ComponentPlacement[rows - 1];
	    colPlacement = new LayoutStyle.ComponentPlacement[cols - 1];
	    Arrays.fill(rowPlacement, LayoutStyle.ComponentPlacement.RELATED);
	    Arrays.fill(colPlacement, LayoutStyle.ComponentPlacement.RELATED);
	}

	public int getRows()
	{
	    return rows;
	}

	public int getColumns()
	{
	    return cols;
	}

	@Override
	public float getAlignmentX()
	{
	    return alignX;
	}

	@Override
	public float getAlignmentY()
	{
	    return alignY;
	}

	public void setAlignmentX(float x)
	{
	    this.alignX = x;
	}

	public void setAlignmentY(float y)
	{
	    this.alignY = y;
	}

	/**
	 * Returns the LayoutStyle for this Group.
	 *
	 * @return LayoutStyle for this Group
	 */
	public LayoutStyle getLayoutStyle()
	{
	    return style;
	}

	/**
	 * Sets the LayoutStyle for this Group.
	 *
	 * @param style LayoutStyle to use
	 */
	public void setLayoutStyle(LayoutStyle style)
	{
	    this.style = style;
	}

	public void setRowPlacement(int gap, LayoutStyle.ComponentPlacement pt)
	{
	    // Gap 1 lies between rows 0 and 1; gap 0 or gap rows falls outside the array and throws.
	    rowPlacement[gap - 1] = pt;
	}

	public void setColumnPlacement(int gap, LayoutStyle.ComponentPlacement pt)
	{
	    colPlacement[gap - 1] = pt;
	}

	/**
	 * Returns the component placement to use for the specified gap.
	 *
	 * @param gap gap to use
	 * @return the component placement to use for the specified gap
	 */
	public LayoutStyle.ComponentPlacement getRowPlacement(int gap)
	{
	    return rowPlacement[gap - 1];
	}

	/**
	 * Returns the component placement to use for the specified gap.
	 *
	 * @param gap gap to use
	 * @return the component placement to use for the specified gap
	 */
	public LayoutStyle.ComponentPlacement getColumnPlacement(int gap)
	{
	    return colPlacement[gap - 1];
	}

	/**
	 * Files comp in the first empty cell in row-major order. If this group's own host.add
	 * triggered the call, it returns at once; if comp was added to the host directly, it is only
	 * filed; if comp has no parent, it is added to the host and then filed.
	 */
	public <T extends Component> T addComponent(T comp)
	{
	    if (comp.getParent() == host)
	    {
		if (addingComponent)
		{
		    // component is being added to the host by this group
		    return comp;
		}
	    } else
	    {
		if (comp.getParent() != null)
		{
		    throw new IllegalStateException("component parent wrong");
		}
		// The full check comes before host.add, so a full group never leaves the host with a
		// component that has no cell.
		if (!Arrays.asList(elems).contains(null))
		{
		    throw new IllegalStateException("group is full");
		}
		try
		{
		    // The flag tells the addLayoutComponent callback from host.add to return early;
		    // finally clears it even if host.add throws.
		    addingComponent = true;
		    host.add(comp);
		} finally
		{
		    addingComponent = false;
		}
	    }

	    for (int i = 0; i < elems.length; i++)
	    {
		if (elems[i] == null)
		{
		    elems[i] = new ComponentElement(comp);
		    return comp;
		}
	    }

	    throw new IllegalStateException("group is full");
	}

	public <T extends Component> T addComponent(T comp, int row, int column)
	{
	    // Unlike the other overload, the requested cell is checked first, so a taken cell throws
	    // before the component joins the host. row and col are not range-checked separately: col
	    // must stay below cols, or the index lands in another row's cell.
	    int index = elementIndex(row, column);
	    if (elems[index] != null)
	    {
		throw new IllegalStateException("(" + row + ", " + column + "): slot is full: " + elems[index]);
	    }
	    if (comp.getParent() == host)
	    {
		if (addingComponent)
		{
		    // component is being added to the host by this group
		    return comp;
		}
	    } else
	    {
		if (comp.getParent() != null)
		{
		    throw new IllegalStateException("component parent wrong");
		}
		try
		{
		    addingComponent = true;
		    host.add(comp);
		} finally
		{
		    addingComponent = false;
		}
	    }

	    elems[index] = new ComponentElement(comp);
	    return comp;
	}

	/**
	 * Only links the tree; no host.add happens here, because a group's components join the host
	 * when they are added to that group.
	 */
	public Group addGroup(Group gr, int row, int column)
	{
	    int index = elementIndex(row, column);
	    if (elems[index] != null)
	    {
		throw new IllegalStateException("(" + row + ", " + column + "): slot is full: " + elems[index]);
	    }
	    // Stops the same group from being placed in two cells or under two parents.
	    if (gr.parent != null)
	    {
		throw new IllegalStateException("group is already attached");
	    }
	    elems[index] = gr;
	    gr.parent = this;
	    return gr;
	}

	private int getDepth()
	{
	    return parent == null ? 0 : parent.getDepth() + 1;
	}

	/**
	 * Removes the specified component from this group or any subgroup.
	 * <p>
	 * Note: This does NOT remove this component from its container.
	 *
	 * @param c the component to remove
	 * @return <code>true</code> if this group contains <code>c</code>;
	 *         otherwise, returns <code>false</code>
	 */
	public boolean removeComponent(Component c)
	{
	    // Direct cells are searched before subgroups, and only the first match is cleared.
	    for (int i = 0; i < elems.length; i++)
	    {
		if (elems[i] instanceof ComponentElement && ((ComponentElement) elems[i]).c == c)
		{
		    elems[i] = null;
		    return true;
		}
	    }

	    for (int i = 0; i < elems.length; i++)
	    {
		if (elems[i] instanceof Group && ((Group) elems[i]).removeComponent(c))
		{
		    return true;
		}
	    }
	    return false;
	}

	int elementIndex(int row, int col)
	{
	    // Example: with 3 columns, cell (1, 2) is at index 5.
	    return row * cols + col;
	}

	GroupLayoutElement elementAt(int row, int col)
	{
	    return elems[row * cols + col];
	}

	Component componentAt(int row, int col)
	{
	    // Returns null both for an empty cell and for a nested group.
	    GroupLayoutElement elem = elementAt(row, col);
	    if (elem instanceof Group)
	    {
		return null;
	    }

	    if (elem instanceof ComponentElement)
	    {
		return ((ComponentElement) elem).c;
	    }
	    return null;
	}

	/**
	 * Finds the first Swing component down a column, descending into a nested group's left column,
	 * so gap sizes have a JComponent to query; non-JComponent cells are passed over, and null
	 * means the column has none.
	 */
	JComponent jComponentAtCol(int col)
	{
	    for (int r = 0; r < rows; r++)
	    {
		GroupLayoutElement el = elementAt(r, col);
		if (el instanceof Group)
		{
		    Group g = (Group) el;
		    JComponent j = g.jComponentAtCol(0);
		    if (j != null)
		    {
			return j;
		    }
		} else if (el instanceof ComponentElement)
		{
		    if(!(((ComponentElement) el).c instanceof JComponent))
		    {
			// non-Swing components are skipped
			continue;
		    }
		    return ((JComponent) ((ComponentElement) el).c);
		}
	    }

	    return null;
	}

	/**
	 * Same as jComponentAtCol but across a row, descending into a nested group's top row.
	 */
	JComponent jComponentAtRow(int row)
	{
	    for (int c = 0; c < cols; c++)
	    {
		GroupLayoutElement el = elementAt(row, c);
		if (el instanceof Group)
		{
		    Group g = (Group) el;
		    JComponent j = g.jComponentAtRow(0);
		    if (j != null)
		    {
			return j;
		    }
		} else if (el instanceof ComponentElement)
		{
		    if(!(((ComponentElement) el).c instanceof JComponent))
		    {
			// non-Swing components are skipped
			continue;
		    }
		    return (JComponent) ((ComponentElement) el).c;
		}
	    }

	    return null;
	}

	/**
	 * Like jComponentAtCol, but returns any component, including non-Swing ones.
	 */
	Component componentAtCol(int col)
	{
	    for (int r = 0; r < rows; r++)
	    {
		GroupLayoutElement el = elementAt(r, col);
		if (el instanceof Group)
		{
		    Group g = (Group) el;
		    Component j = g.componentAtCol(0);
		    if (j != null)
		    {
			return j;
		    }
		} else if (el instanceof ComponentElement)
		{
		    return ((ComponentElement) el).c;
		}
	    }

	    return null;
	}

	Component componentAtRow(int row)
	{
	    for (int c = 0; c < cols; c++)
	    {
		GroupLayoutElement el = elementAt(row, c);
		if (el instanceof Group)
		{
		    Group g = (Group) el;
		    Component j = g.componentAtRow(0);
		    if (j != null)
		    {
			return j;
		    }
		} else if (el instanceof ComponentElement)
		{
		    return ((ComponentElement) el).c;
		}
	    }

	    return null;
	}

	/**
	 * Returns the container gap on that side when gaps are enabled, plus the host inset on that
	 * side, which only the root receives.
	 */
	private int getContainerGapTop(JComponent comp, Insets i)
	{
	    int size = containerGaps ? style.getContainerGap(comp, SwingConstants.NORTH, host) : 0;
	    if (i != null)
	    {
		size += i.top;
	    }
	    return size;
	}

	private int getContainerGapBottom(JComponent comp, Insets i)
	{
	    int size = containerGaps ? style.getContainerGap(comp, SwingConstants.SOUTH, host) : 0;
	    if (i != null)
	    {
		size += i.bottom;
	    }
	    return size;
	}

	private int getContainerGapLeft(JComponent comp, Insets i)
	{
	    int size = containerGaps ? style.getContainerGap(comp, SwingConstants.WEST, host) : 0;
	    if (i != null)
	    {
		size += i.left;
	    }
	    return size;
	}

	private int getContainerGapRight(JComponent comp, Insets i)
	{
	    int size = containerGaps ? style.getContainerGap(comp, SwingConstants.EAST, host) : 0;
	    if (i != null)
	    {
		size += i.right;
	    }
	    return size;
	}

	private Insets getInsets()
	{
	    // Only the root's edges touch the host border, so nested groups get null and add no
	    // insets.
	    return (this == rootGroup) ? host.getInsets() : null;
	}

	/**
	 * Adds column widths, row heights and the gaps between them into size, which the caller must
	 * start at zero. A gap between neighbours needs a JComponent on both sides; an edge gap needs
	 * containerGaps and a JComponent at that edge. Example: two columns 50 and 80 wide holding
	 * JComponents, gaps on: left gap + 50 + preferred gap + 80 + right gap.
	 */
	Dimension getDimension(int[] colWidths, int[] rowHeights, Dimension size)
	{
	    Insets i = getInsets();
	    for (int col = 0; col < cols; col++)
	    {
		if (col == 0 && containerGaps)
		{
		    JComponent comp = jComponentAtCol(col);
		    if (comp != null)
		    {
			size.width += getContainerGapLeft(comp, i);
			// With a single column, the first column is also the last, so both edge gaps are added
			// here.
			if (col + 1 == cols)
			{
			    // it's all we have
			    size.width += getContainerGapRight(comp, i);
			}
		    }
		} else if (col > 0)
		{
		    JComponent before = jComponentAtCol(col - 1);
		    JComponent after = jComponentAtCol(col);
		    if (before != null && after != null)
		    {
			// getColumnPlacement(col) is the placement for the gap left of column col, which
			// selects the spacing LayoutStyle returns.
			size.width += style.getPreferredGap(before, after, getColumnPlacement(col),
				SwingConstants.EAST, host);
		    }
		    if (col + 1 == cols && after != null && containerGaps)
		    {
			size.width += getContainerGapRight(after, i);
		    }
		}
		size.width += colWidths[col];
		// A sum past Integer.MAX_VALUE wraps negative, as large maximum sizes can cause; it is
		// clamped to MAX_VALUE and the remaining columns are skipped.
		if (size.width < 0)
		{
		    size.width = Integer.MAX_VALUE;
		    break;
		}
	    }
	    for (int row = 0; row < rows; row++)
	    {
		if (row == 0 && containerGaps)
		{
		    JComponent comp = jComponentAtRow(row);
		    if (comp != null)
		    {
			size.height += getContainerGapTop(comp, i);
			if (row + 1 == rows)
			{
			    // it's all we have
			    size.height += getContainerGapBottom(comp, i);
			}
		    }
		} else if (row > 0)
		{
		    JComponent before = jComponentAtRow(row - 1);
		    JComponent after = jComponentAtRow(row);
		    if (before != null && after != null)
		    {
			size.height += style.getPreferredGap(before, after, getRowPlacement(row),
				SwingConstants.SOUTH, host);
		    }

		    if (row + 1 == rows && after != null && containerGaps)
		    {
			size.height += getContainerGapBottom(after, i);
		    }
		}
		size.height += rowHeights[row];
		if (size.height < 0)
		{
		    size.height = Integer.MAX_VALUE;
		    break;
		}
	    }
	    return size;
	}

	public Dimension getMinimumSize()
	{
	    // Each column is as wide as its widest element and each row as tall as its tallest.
	    // Example: cells 40x20 and 60x10 in one column give width 60 and row heights 20 and 10.
	    int[] colWidths = new int[cols];
	    int[] rowHeights = new int[rows];

	    for (int col = 0; col < cols; col++)
	    {
		for (int row = 0; row < rows; row++)
		{
		    GroupLayoutElement elem = elementAt(row, col);
		    if (elem != null)
		    {
			Dimension size = elem.getMinimumSize();
			if (size.width > colWidths[col])
			{
			    colWidths[col] = size.width;
			}
			if (size.height > rowHeights[row])
			{
			    rowHeights[row] = size.height;
			}
		    }
		}
	    }

	    return getDimension(colWidths, rowHeights, new Dimension());
	}

	public Dimension getPreferredSize()
	{
	    // Same per-column and per-row maxima as getMinimumSize, taken from preferred sizes.
	    int[] colWidths = new int[cols];
	    int[] rowHeights = new int[rows];

	    for (int col = 0; col < cols; col++)
	    {
		for (int row = 0; row < rows; row++)
		{
		    GroupLayoutElement elem = elementAt(row, col);
		    if (elem != null)
		    {
			Dimension size = elem.getPreferredSize();
			if (size.width > colWidths[col])
			{
			    colWidths[col] = size.width;
			}
			if (size.height > rowHeights[row])
			{
			    rowHeights[row] = size.height;
			}
		    }
		}
	    }

	    return getDimension(colWidths, rowHeights, new Dimension());
	}

	public Dimension getMaximumSize()
	{
	    // Also takes the largest maximum per column and row; one element with a huge maximum can
	    // push the total past Integer.MAX_VALUE, which getDimension clamps.
	    int[] colWidths = new int[cols];
	    int[] rowHeights = new int[rows];

	    for (int col = 0; col < cols; col++)
	    {
		for (int row = 0; row < rows; row++)
		{
		    GroupLayoutElement elem = elementAt(row, col);
		    if (elem != null)
		    {
			Dimension size = elem.getMaximumSize();
			if (size.width > colWidths[col])
			{
			    colWidths[col] = size.width;
			}
			if (size.height > rowHeights[row])
			{
			    rowHeights[row] = size.height;
			}
		    }
		}
	    }

	    return getDimension(colWidths, rowHeights, new Dimension());
	}

	/**
	 * Returns this group's size. This may not be accurate, if the components
	 * contained in this group have not been layed out for example.
	 */
	public Dimension getSize(Dimension size)
	{
	    return getSize(size, new int[cols], new int[rows]);
	}

	/**
	 * maxWidth and maxHeight receive the largest element size of each
	 * column and row
	 */
	Dimension getSize(Dimension size, int[] maxWidth, int[] maxHeight)
	{
	    // getDimension adds to size, so it must start at zero; tmp is reused for every element.
	    size.width = 0;
	    size.height = 0;

	    // Compute the size of each component.
	    Dimension tmp = new Dimension();
	    for (int col = 0; col < cols; col++)
	    {
		for (int row = 0; row < rows; row++)
		{
		    GroupLayoutElement elem = elementAt(row, col);
		    if (elem != null)
		    {
			Dimension elemSize = elem.getSize(tmp);
			if (elemSize.width > maxWidth[col])
			{
			    maxWidth[col] = elemSize.width;
			}
			if (elemSize.height > maxHeight[row])
			{
			    maxHeight[row] = elemSize.height;
			}
		    }
		}
	    }
	    return getDimension(maxWidth, maxHeight, size);
	}

	/**
	 * Measures current sizes, takes the difference from the given size, decides which columns,
	 * rows and cells may absorb it, splits it evenly across those columns and rows, then walks the
	 * grid placing each element in host coordinates.
	 */
	public void setBounds(int x, int y, int width, int height)
	{
	    int[] maxWidth = new int[cols];
	    int[] maxHeight = new int[rows];
	    Dimension size = getSize(new Dimension(), maxWidth, maxHeight);
	    Insets ins = getInsets();

	    // From here width and height are the surplus (positive) or deficit (negative) to
	    // distribute, not the target. Example: target 300 wide, measured 240, gives width 60.
	    width -= size.width;
	    height -= size.height;

	    boolean[] widthResizable = new boolean[cols];
	    boolean[] heightResizable = new boolean[rows];
	    boolean[] elemWidthResizable = new boolean[cols * rows];
	    boolean[] elemHeightResizable = new boolean[cols * rows];
	    // When shrinking, every cell starts shrinkable and is ruled out below once its minimum
	    // reaches its current size.
	    if (width < 0)
	    {
		Arrays.fill(elemWidthResizable, true);
	    }
	    if (height < 0)
	    {
		Arrays.fill(elemHeightResizable, true);
	    }

	    Dimension actual = new Dimension();
	    for (int col = 0; col < cols; col++)
	    {
		for (int row = 0; row < rows; row++)
		{
		    if (col == 0)
		    {
			// Each column and row gets its default before any cell is checked: shrinkable when
			// there is a deficit, otherwise not stretchable until a cell shows it can grow.
			heightResizable[row] = height < 0;
		    }
		    if (row == 0)
		    {
			widthResizable[col] = width < 0;
		    }
		    GroupLayoutElement elem = elementAt(row, col);
		    if (elem != null)
		    {
			Dimension elemSize = elem.getSize(actual);
			if (width > 0)
			{ // attempt to resize up to max
			    Dimension max = elem.getMaximumSize();
			    if (max.width > elemSize.width)
			    {
				widthResizable[col] = true;
				elemWidthResizable[elementIndex(row, col)] = true;
			    }
			} else if (width < 0)
			{ // attempt to resize down to min
			    Dimension min = elem.getMinimumSize();
			    // A column cannot shrink once any of its cells has a minimum equal to the column's
			    // widest size.
			    if (min.width >= maxWidth[col])
			    {
				widthResizable[col] = false;
			    }
			    if (min.width >= elemSize.width)
			    {
				elemWidthResizable[elementIndex(row, col)] = false;
			    }
			} else
			{ // you get what you get, so resizable if max > actual
			    Dimension max = elem.getMaximumSize();
			    elemWidthResizable[elementIndex(row, col)] = max.width > elemSize.width;
			}

			if (height > 0)
			{ // attempt to resize up to max
			    Dimension max = elem.getMaximumSize();
			    if (max.height > elemSize.height)
			    {
				heightResizable[row] = true;
				elemHeightResizable[elementIndex(row, col)] = true;
			    }
			} else if (height < 0)
			{ // attempt to resize down to min
			    Dimension min = elem.getMinimumSize();
			    if (min.height >= maxHeight[row])
			    {
				heightResizable[row] = false;
			    }
			    if (min.height >= elemSize.height)
			    {
				elemHeightResizable[elementIndex(row, col)] = false;
			    }
			} else
			{ // you get what you get, so resizable if max > actual
			    Dimension max = elem.getMaximumSize();
			    elemHeightResizable[elementIndex(row, col)] = max.height > elemSize.height;
			}
		    }
		}
	    }
	    int numCols = 0;
	    for (boolean resize : widthResizable)
	    {
		if (resize)
		{
		    numCols++;
		}
	    }
	    // A single-column root takes the whole difference even if no cell can stretch, so a lone
	    // column still follows the host's width.
	    if (this == rootGroup && numCols == 0)
	    {
		if (cols == 1)
		{
		    numCols = 1;
		    widthResizable[0] = true;
		}
	    }
	    int numRows = 0;
	    for (boolean resize : heightResizable)
	    {
		if (resize)
		{
		    numRows++;
		}
	    }
	    if (this == rootGroup && numRows == 0)
	    {
		if (rows == 1)
		{
		    numRows = 1;
		    heightResizable[0] = true;
		}
	    }

	    // extra space given to each resizable column and row
	    int colExtra, rowExtra;
	    if (numCols > 0)
	    {
		// Integer division drops the remainder toward zero: 100 over 3 columns gives 33 each, -100
		// over 3 gives -33 each.
		colExtra = width / numCols;
	    } else
	    {
		colExtra = 0;
	    }
	    if (numRows > 0)
	    {
		rowExtra = height / numRows;
	    } else
	    {
		rowExtra = 0;
	    }
	    int dX, dY;
	    // x2 runs left to right over gaps and column widths; y2 restarts at y for every column,
	    // and the row gaps are recomputed for each column.
	    int x2 = x;

	    for (int col = 0; col < cols; col++)
	    {
		if (col == 0 && containerGaps)
		{
		    JComponent comp = jComponentAtCol(col);
		    if (comp != null)
		    {
			x2 += getContainerGapLeft(comp, ins);
		    }
		} else if (col > 0)
		{
		    JComponent before = jComponentAtCol(col - 1);
		    JComponent after = jComponentAtCol(col);
		    if (before != null && after != null)
		    {
			x2 += style.getPreferredGap(before, after, getColumnPlacement(col),
				SwingConstants.EAST, host);
		    }
		}
		int colW = maxWidth[col];

		if (widthResizable[col])
		{
		    colW += colExtra;
		}
		int y2 = y;
		for (int row = 0; row < rows; row++)
		{
		    if (row == 0 && containerGaps)
		    {
			JComponent jc = jComponentAtRow(row);
			if (jc != null)
			{
			    y2 += getContainerGapTop(jc, ins);
			}
		    } else if (row > 0)
		    {
			JComponent before = jComponentAtRow(row - 1);
			JComponent after = jComponentAtRow(row);
			if (before != null && after != null)
			{
			    y2 += style.getPreferredGap(before, after, getRowPlacement(row),
				    SwingConstants.SOUTH, host);
			}
		    }
		    int rowH = maxHeight[row];
		    if (heightResizable[row])
		    {
			rowH += rowExtra;
		    }
		    GroupLayoutElement elem = elementAt(row, col);
		    if (elem != null)
		    {
			Dimension elemSize = elem.getSize(actual);
			dX = colW;
			dY = rowH;
			int tmpX = x2;
			int tmpY = y2;
			// A fixed-size cell keeps its width and is shifted by alignment times the spare width.
			// Example: colW 120, width 80, alignment 0.5 moves it right by 20. If the column is
			// narrower than the cell, the cell gets the column width.
			if (!elemWidthResizable[elementIndex(row, col)] && elemSize.width > 0)
			{
			    // we're not resizable, align.
			    if (colW >= elemSize.width)
			    {
				dX = elemSize.width;
				tmpX += (int) (elem.getAlignmentX() * (colW - dX));
			    }
			} else if (width > 0)
			{ // we're being enlarged, but not beyond the maximum size
			    // A stretchable cell takes the column width when growing, but not past its
			    // maximum, and is aligned within what is left.
			    Dimension max = elem.getMaximumSize();
			    if (max.width < dX)
			    {
				dX = max.width;
				tmpX += (int) (elem.getAlignmentX() * (colW - dX));
			    }
			}
			if (!elemHeightResizable[elementIndex(row, col)] && elemSize.height > 0)
			{
			    // we're not resizable, align.
			    if (rowH >= elemSize.height)
			    {
				dY = elemSize.height;
				tmpY += (int) (elem.getAlignmentY() * (rowH - dY));
			    }
			} else if (height > 0)
			{ // we're being enlarged, but not beyond the maximum size
			    Dimension max = elem.getMaximumSize();
			    if (max.height < dY)
			    {
				dY = max.height;
				tmpY += (int) (elem.getAlignmentY() * (rowH - dY));
			    }
			}

			// For a nested group this recurses, so its cells are placed inside this cell.
			elem.setBounds(tmpX, tmpY, dX, dY);
		    }
		    // Advances by the row height even for empty cells, so rows stay lined up across
		    // columns.
		    y2 += rowH;
		}
		x2 += colW;
	    }
	}

	public void setContainerGaps(boolean containerGaps)
	{
	    // Read by both getDimension and setBounds, so it changes both measured sizes and
	    // placement.
	    this.containerGaps = containerGaps;
	}

	public boolean getContainerGaps()
	{
	    return containerGaps;
	}

	@Override
	public String toString()
	{
	    return "[group rows=" + rows + ", cols=" + cols + "]";
	}
    }
}
