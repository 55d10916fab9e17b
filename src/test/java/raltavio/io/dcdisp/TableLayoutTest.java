/*
 * Checks that TableLayout places components in grid cells and nested groups, with the first index
 * giving the row and the second the column, and that it rejects a second component in a filled
 * slot, an add into a full group and a constraint of the wrong type.
 */
package raltavio.io.dcdisp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.awt.Label;

import javax.swing.JLabel;
import javax.swing.JPanel;

import org.junit.Test;

public class TableLayoutTest {

	@Test
	public void nestedGroupAndPositionPlaceComponentsInTheirCells() {
		JPanel host = new JPanel();
		TableLayout layout = new TableLayout(host, 2, 1);
		// A one-row, two-column group in the second row, under "top".
		TableLayout.Group nested = layout.addGroup(layout.newGroup(1, 2), 1, 0);
		JLabel top = layout.addComponent(new JLabel("top"), 0, 0);
		JLabel left = new JLabel("left");
		JLabel right = new JLabel("right");
		// Added before "left" yet placed to its right: the Position constraint, not the order of
		// adding, decides the cell.
		host.add(right, new TableLayout.Position(nested, 0, 1));
		host.add(left, new TableLayout.Position(nested, 0, 0));
		// Sizing the host to its preferred size gives each cell room enough that the cell edges
		// can be compared.
		host.setSize(host.getPreferredSize());
		host.doLayout();
		assertTrue(left.getY() >= top.getY() + top.getHeight());
		assertEquals(left.getY(), right.getY());
		assertTrue(right.getX() >= left.getX() + left.getWidth());
	}

	@Test
	public void plainAwtComponentIsLaidOutInItsCell() {
		JPanel host = new JPanel();
		TableLayout layout = new TableLayout(host, 2, 2);
		JLabel swing = layout.addComponent(new JLabel("swing"), 0, 0);
		// A plain AWT Label in the diagonal cell must land right of and below the Swing label.
		Label awt = layout.addComponent(new Label("awt"), 1, 1);
		host.setSize(host.getPreferredSize());
		host.doLayout();
		assertTrue(awt.getX() >= swing.getX() + swing.getWidth());
		assertTrue(awt.getY() >= swing.getY() + swing.getHeight());
	}

	@Test
	public void refusesFullSlotFullGroupAndOtherConstraints() {
		JPanel host = new JPanel();
		TableLayout layout = new TableLayout(host, 1, 1);
		layout.addComponent(new JLabel(), 0, 0);
		assertTrue(assertThrows(IllegalStateException.class, () -> layout.addComponent(new JLabel(), 0, 0))
				.getMessage().contains("slot is full"));
		// With no constraint the component goes to the next slot of the top grid, and its only
		// slot is already taken.
		assertEquals("group is full", assertThrows(IllegalStateException.class, () -> host.add(new JLabel()))
				.getMessage());
		// A String constraint is refused, and the message starts with its class name.
		assertEquals("java.lang.String: unsupported constraint object type",
				assertThrows(IllegalArgumentException.class, () -> host.add(new JLabel(), "north")).getMessage());
	}
}
