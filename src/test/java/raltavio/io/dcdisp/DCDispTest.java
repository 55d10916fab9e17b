/*
 * Runs DCDisp.main on a daemon thread and drives its Configuration and display windows from the
 * test thread, doing every widget read and write on the event thread. A security manager turns
 * System.exit on that thread into an exception and records the status, so each test can check that
 * the program ended with 0. start() must come before ok(), open() or close(), and close() waits
 * for the program thread to end. The tests cover saved settings, the TCP line protocol, resize
 * titles, saved window bounds and a failed bind.
 */
package raltavio.io.dcdisp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Canvas;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.Permission;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.TreeMap;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import javax.swing.DebugGraphics;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

// Drives the program as DCDisp.main joins it; run in target/test-run, where dcdisp.properties lives.
public class DCDispTest {

	/**
	 * Relative to the working directory; setUp deletes it so each test starts from defaults unless
	 * it writes one.
	 */
	private final File propsFile = new File("dcdisp.properties");
	private Thread runner;
	/**
	 * Written by checkExit on the program thread and read by the test thread, hence volatile.
	 */
	private volatile Integer exitStatus;

	@Before
	public void setUp() {
		propsFile.delete();
		// System.exit on the program's thread ends that thread instead of the test JVM
		System.setSecurityManager(new SecurityManager() {
			// An empty check grants every other permission, so installing the manager blocks
			// nothing else.
			@Override
			public void checkPermission(Permission perm) {
			}

			@Override
			public void checkExit(int status) {
				// Only the program thread's exit is trapped; an exit from any other thread goes
				// ahead.
				if (Thread.currentThread() == runner) {
					exitStatus = status;
					throw new SecurityException("exit " + status);
				}
			}
		});
	}

	@After
	public void tearDown() throws Exception {
		// Runs while the security manager is still installed, so an exit during stop is still
		// trapped.
		stop();
		System.setSecurityManager(null);
	}

	@Test
	public void startShowsSavedSettingsOrDefaults() throws Exception {
		int port = freePort();
		Properties saved = new Properties();
		saved.setProperty("port", String.valueOf(port));
		saved.setProperty("font", "Serif");
		saved.setProperty("fontSize", "20");
		saved.setProperty("colors", "WHITE_ON_BLACK");
		try (FileOutputStream out = new FileOutputStream(propsFile)) {
			saved.store(out, null);
		}
		// The expected string shows the port spinner, font field, size spinner and colour combo,
		// with the combo item printed as "White on Black".
		assertEquals(port + " Serif 20 White on Black", settings(start()));
		stop();
		propsFile.delete();
		// With the file gone, the Configuration window shows the default settings instead.
		assertEquals("17475 Monospaced 12 Black on White", settings(start()));
	}

	@Test
	public void okListensAndOpensDisplayWithChosenSettings() throws Exception {
		int port = freePort();
		JFrame config = start();
		onEdt(() -> {
			child(config, JTextField.class, 0).setText("Serif");
			// Spinner 1 is the font size; spinner 0 holds the port.
			child(config, JSpinner.class, 1).setValue(20);
			child(config, JComboBox.class, 0).setSelectedItem(ConfigFrame.Colors.WHITE_ON_BLACK);
			return null;
		});
		ok(config, port);
		Frame display = (Frame) window("Raltavio Display");
		Canvas canvas = (Canvas) display.getComponent(0);
		// The bracket holds the columns by rows that fit the display, 32x9 for these settings.
		assertEquals("Raltavio Display [32x9]", display.getTitle());
		assertEquals(new Font("Serif", Font.BOLD, 20), canvas.getFont());
		assertEquals(Color.BLACK, canvas.getBackground());
		assertEquals(Color.WHITE, canvas.getForeground());
		// Succeeds only if the program is listening on the chosen port.
		new Socket(InetAddress.getLoopbackAddress(), port).close();
		close(display);
	}

	@Test
	public void linesOverTcp() throws Exception {
		int port = freePort();
		Frame display = open(port);
		ByteArrayOutputStream err = new ByteArrayOutputStream();
		PrintStream stderr = System.err;
		System.setErr(new PrintStream(err, true));
		// 3000 'x' characters, to check that a long line arrives whole.
		String longText = new String(new char[3000]).replace('\0', 'x');
		try (Socket client = new Socket(InetAddress.getLoopbackAddress(), port)) {
			send(client, "01Hello\n02World\n0CTwelve\n");
			assertEquals("{1=Hello, 2=World, 12=Twelve}", poll(() -> shown(display), "{1=Hello, 2=World, 12=Twelve}"));
			send(client, "00\\C\nX\nzz1\n00junk\n01After\n02" + longText + "\n");
			String want = "{1=After, 2=" + longText + "}";
			assertEquals(want, poll(() -> shown(display), want));
		} finally {
			System.setErr(stderr);
		}
		for (String bad : new String[] { "X", "zz1", "00junk" }) {
			// Each rejected line is written to stderr after ": " and ends there.
			assertTrue(err.toString(), err.toString().contains(": " + bad + System.lineSeparator()));
		}
		// Once the client socket closes, the display is empty.
		assertEquals("{}", poll(() -> shown(display), "{}"));
		// A new connection is accepted after the first one ends.
		try (Socket second = new Socket(InetAddress.getLoopbackAddress(), port)) {
			send(second, "01Again\n");
			assertEquals("{1=Again}", poll(() -> shown(display), "{1=Again}"));
		}
		close(display);
	}

	@Test
	public void resizeRetitlesWithColumnsAndRowsThatFit() throws Exception {
		Frame display = open(freePort());
		onEdt(() -> {
			Component canvas = display.getComponent(0);
			FontMetrics fm = canvas.getFontMetrics(canvas.getFont());
			Insets in = display.getInsets();
			// The frame's insets plus exactly 40 widths of '0' and 12 ascents, plus 6 pixels on
			// each axis.
			display.setSize(in.left + in.right + 40 * fm.charWidth('0') + 6,
					in.top + in.bottom + 12 * fm.getAscent() + 6);
			return null;
		});
		assertEquals("Raltavio Display [40x12]", poll(display::getTitle, "Raltavio Display [40x12]"));
		close(display);
	}

	@Test
	public void closeSavesBoundsAndSettingsForNextStart() throws Exception {
		int port = freePort();
		Frame display = open(port);
		Rectangle bounds = new Rectangle(30, 40, 500, 300);
		onEdt(() -> {
			display.setBounds(bounds);
			return null;
		});
		// Waits until the new bounds have been applied to the frame.
		assertEquals(bounds, poll(display::getBounds, bounds));
		close(display);
		Properties saved = new Properties();
		try (FileInputStream in = new FileInputStream(propsFile)) {
			saved.load(in);
		}
		// The bounds keys name the font, its style and its size, so bounds are stored separately
		// for each font setting.
		assertEquals(port + " Monospaced 12 BLACK_ON_WHITE 30 40 500 300", String.join(" ",
				saved.getProperty("port"), saved.getProperty("font"), saved.getProperty("fontSize"),
				saved.getProperty("colors"), saved.getProperty("disp.Monospaced.bold.12.x"),
				saved.getProperty("disp.Monospaced.bold.12.y"), saved.getProperty("disp.Monospaced.bold.12.w"),
				saved.getProperty("disp.Monospaced.bold.12.h")));
		// With the same settings, the reopened display takes the saved bounds.
		Frame reopened = open(port);
		assertEquals(bounds, reopened.getBounds());
		close(reopened);
	}

	@Test
	public void bindErrorOpensNoDisplayAndEnds() throws Exception {
		// Keeping this port bound makes the program's own bind fail.
		try (ServerSocket taken = new ServerSocket(0)) {
			ok(start(), taken.getLocalPort());
			Window dialog = window("Bind Error");
			// Disposing the error dialog lets the program go on and exit.
			SwingUtilities.invokeLater(dialog::dispose);
			runner.join(10000);
		}
		assertEquals(Integer.valueOf(0), exitStatus);
		assertNull(onEdt(() -> find("Raltavio Display")));
	}

	private JFrame start() throws Exception {
		// Daemon, so a program that never returns cannot keep the test JVM alive.
		runner = new Thread(() -> {
			try {
				DCDisp.main(new String[0]);
			} catch (Exception e) {
				// the trapped exit, or the interrupt of stop()
			}
		});
		runner.setDaemon(true);
		runner.start();
		return (JFrame) window("Configuration");
	}

	private void ok(JFrame config, int port) throws Exception {
		onEdt(() -> {
			// Spinner 0 is the port.
			child(config, JSpinner.class, 0).setValue(port);
			return null;
		});
		// not waited for: a Bind Error dialog is modal
		SwingUtilities.invokeLater(child(config, JButton.class, 0)::doClick);
	}

	private Frame open(int port) throws Exception {
		ok(start(), port);
		return (Frame) window("Raltavio Display");
	}

	private void close(Frame display) throws Exception {
		onEdt(() -> {
			// Dispatched as a close request from the window system, which ends the program with
			// status 0.
			display.dispatchEvent(new WindowEvent(display, WindowEvent.WINDOW_CLOSING));
			return null;
		});
		runner.join(10000);
		assertFalse(runner.isAlive());
		assertEquals(Integer.valueOf(0), exitStatus);
	}

	// Ends a program still waiting at its Configuration window, and drops any window left open.
	private void stop() throws Exception {
		// Interrupting ends a program still waiting at its Configuration window.
		runner.interrupt();
		runner.join(10000);
		onEdt(() -> {
			// Disposing every window stops a later find from matching a window left over from this
			// test.
			for (Window w : Window.getWindows()) {
				w.dispose();
			}
			return null;
		});
	}

	private static String settings(JFrame config) throws Exception {
		return onEdt(() -> child(config, JSpinner.class, 0).getValue() + " "
				+ child(config, JTextField.class, 0).getText() + " " + child(config, JSpinner.class, 1).getValue()
				+ " " + child(config, JComboBox.class, 0).getSelectedItem());
	}

	/**
	 * Searches only the direct children of the content pane and returns the nth one of the given
	 * type in their order; fewer than n+1 matches throws IndexOutOfBoundsException.
	 */
	private static <T> T child(JFrame frame, Class<T> type, int n) {
		List<T> found = new ArrayList<>();
		for (Component c : frame.getContentPane().getComponents()) {
			if (type.isInstance(c)) {
				found.add(type.cast(c));
			}
		}
		return found.get(n);
	}

	// The text the display's canvas draws, by line number.
	private static String shown(Frame display) {
		Canvas canvas = (Canvas) display.getComponent(0);
		Map<Integer, String> lines = new TreeMap<>();
		Graphics g = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB).getGraphics();
		g.setFont(canvas.getFont());
		canvas.paint(new DebugGraphics(g) {
			@Override
			public void drawString(String s, int x, int y) {
				lines.put((y - 3) / getFontMetrics().getAscent(), s);
			}
		});
		return lines.toString();
	}

	private static void send(Socket socket, String text) throws Exception {
		socket.getOutputStream().write(text.getBytes(StandardCharsets.UTF_8));
	}

	private static int freePort() throws Exception {
		// Port 0 lets the system choose a free port; it is closed again before the program binds
		// it.
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	private static Window find(String title) {
		for (Window w : Window.getWindows()) {
			// Frames and Dialogs are matched by title prefix, so "Raltavio Display" also matches
			// "Raltavio Display [32x9]"; other windows have no title here.
			String t = w instanceof Frame ? ((Frame) w).getTitle() : w instanceof Dialog ? ((Dialog) w).getTitle() : "";
			if (w.isShowing() && t.startsWith(title)) {
				return w;
			}
		}
		return null;
	}

	private static Window window(String title) throws Exception {
		// Waits until the window is showing, and the failure message names the window that never
		// appeared.
		assertEquals("window " + title, true, poll(() -> find(title) != null, true));
		return onEdt(() -> find(title));
	}

	// Asks c on the event thread until it answers want, or 10 s pass; returns its last answer.
	private static <T> T poll(Callable<T> c, T want) throws Exception {
		T v = onEdt(c);
		// At most 100 retries 100 ms apart, about 10 seconds.
		for (int i = 0; i < 100 && !Objects.equals(v, want); i++) {
			Thread.sleep(100);
			v = onEdt(c);
		}
		return v;
	}

	private static <T> T onEdt(Callable<T> c) throws Exception {
		FutureTask<T> task = new FutureTask<>(c);
		SwingUtilities.invokeAndWait(task);
		// An exception thrown by c comes back wrapped in an ExecutionException.
		return task.get();
	}
}
