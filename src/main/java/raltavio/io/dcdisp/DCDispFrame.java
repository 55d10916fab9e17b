/*
 * Shows the text lines sent through DCDisp on an AWT canvas, first sized for 32 columns by 9 rows
 * of the chosen bold font. setLine and clear are called from the network thread but only queue
 * jobs on the Swing event thread, so the lines array is read and changed only there. The window
 * bounds are stored in the shared properties under a key built from the font name and size, and
 * restored when that same font and size are used again. Closing the window saves those bounds and
 * calls DCDisp.close to stop the server loop.
 */
package raltavio.io.dcdisp;

import java.awt.Canvas;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Arrays;

import javax.swing.SwingUtilities;

public class DCDispFrame {
	private final DCDisp dcdisp;
	private final Frame frame;
	private final Font font;
	private final Canvas canvas;
	private final int fontSize;
	private final String propPrefix;
	/**
	 * Entry i holds line number i + 1; null entries are not drawn. The array starts with 10
	 * entries and grows when a higher line number arrives.
	 */
	private String lines[] = new String[10];
	private final ClearJob clearJob = new ClearJob();

	public DCDispFrame(DCDisp dcdisp, String fontName, int fontSize, ConfigFrame.Colors colors) {
		this.dcdisp = dcdisp;
		frame = new Frame("Raltavio Display");
		frame.addWindowListener(new WindowCloseListener());

		this.fontSize = fontSize;
		font = new Font(fontName, Font.BOLD, fontSize);
		FontMetrics fontMetrics = frame.getFontMetrics(font);
		canvas = new DCDispCanvas();
		// Width is 32 widths of '0' and height is 9 ascents, each plus a 3-pixel margin on both
		// sides; e.g. a charWidth of 7 and an ascent of 12 give 230 by 114.
		canvas.setSize((32 * fontMetrics.charWidth('0')) + 6, (9 * fontMetrics.getAscent()) + 6);
		if (colors == ConfigFrame.Colors.BLACK_ON_WHITE) {
			canvas.setBackground(Color.WHITE);
			canvas.setForeground(Color.BLACK);
		} else {
			canvas.setBackground(Color.BLACK);
			canvas.setForeground(Color.WHITE);
		}
		canvas.setFont(font);

		frame.add(canvas);
		frame.pack();
		frame.addComponentListener(new ResizeListener());
		
		// Bounds saved for one font name and size are not applied when a different font or size is
		// used.
		propPrefix = "disp." + font.getFontName() + "." + fontSize;
		// Only the x key is checked; missing y, w or h values fall back to 0.
		if (dcdisp.props.getProperty(propPrefix + ".x") != null) {
			Rectangle sz = new Rectangle();
			sz.x = dcdisp.getIntProp(propPrefix + ".x", 0);
			sz.y = dcdisp.getIntProp(propPrefix + ".y", 0);
			sz.width = dcdisp.getIntProp(propPrefix + ".w", 0);
			sz.height = dcdisp.getIntProp(propPrefix + ".h", 0);
			frame.setBounds(sz);
		}
		setTitle();
		frame.setVisible(true);
	}

	private void setTitle() {
		FontMetrics fontMetrics = frame.getFontMetrics(font);
		Dimension s = canvas.getSize();
		// Inverts the sizing formula on the current canvas: a width of 230 with charWidth 7 gives
		// (230 - 6) / 7 = 32 columns.
		int cols = (s.width - 6) / fontMetrics.charWidth('0');
		int rows = (s.height - 6) / fontMetrics.getAscent();
		frame.setTitle("Raltavio Display [" + cols + "x" + rows + "]");
	}

	private class ResizeListener extends ComponentAdapter {
		@Override
		public void componentResized(ComponentEvent e) {
			setTitle();
		}
	}

	void clear() {
		// A single ClearJob is reused because it holds no state.
		SwingUtilities.invokeLater(clearJob);
	}

	void setLine(int lineNo, String data) {
		SwingUtilities.invokeLater(new SetLineJob(lineNo, data));
	}

	private class DCDispCanvas extends Canvas {
		@Override
		public void paint(Graphics g) {
			if (g instanceof Graphics2D) {
				((Graphics2D) g).setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
						RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
			}
			FontMetrics fm = g.getFontMetrics();
			// The first baseline sits 3 pixels below the top, and lines are spaced by the ascent
			// alone, matching the height computed in the constructor.
			int y = fm.getAscent() + 3;
			int lineHeight = fm.getAscent();
			for (int i = 0; i < lines.length; i++) {
				String l = lines[i];
				if (l != null) {
					g.drawString(l, 3, y + (i * lineHeight));
				}
			}
		}
	}

	private class SetLineJob implements Runnable {
		private final int line;
		private final String text;

		SetLineJob(int line, String text) {
			this.line = line;
			this.text = text;
		}

		@Override
		public void run() {
			// Line numbers below 1 are ignored.
			if (line < 1) {
				return;
			}
			if (line >= lines.length) {
				lines = Arrays.copyOf(lines, line);
			}
			lines[line - 1] = text;
			canvas.repaint();
		}
	}

	private class ClearJob implements Runnable {
		@Override
		public void run() {
			for (int i = 0; i < lines.length; i++) {
				// The text is cleared, but the array keeps the length it grew to.
				lines[i] = null;
			}
			canvas.repaint();
		}
	}

	private class WindowCloseListener extends WindowAdapter {
		@Override
		public void windowClosing(WindowEvent e) {
			// The bounds are read before dispose so the saved values match the window as it was
			// last shown.
			Rectangle sz = frame.getBounds();
			dcdisp.props.setProperty(propPrefix + ".x", Integer.toString(sz.x));
			dcdisp.props.setProperty(propPrefix + ".y", Integer.toString(sz.y));
			dcdisp.props.setProperty(propPrefix + ".w", Integer.toString(sz.width));
			dcdisp.props.setProperty(propPrefix + ".h", Integer.toString(sz.height));
			frame.dispose();
			// close ends the server loop in DCDisp.run, which then writes the properties,
			// including these bounds, to disk.
			dcdisp.close();
		}
	}

}
