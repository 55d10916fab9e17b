/*
 * Program entry point: it loads dcdisp.properties, shows the ConfigFrame on the Swing thread, then
 * blocks until setConfig supplies a port. After that it accepts one TCP connection at a time,
 * splits the incoming bytes into newline-terminated commands, and forwards them to a DCDispFrame
 * to set or clear display lines. When close sets quit and closes the sockets, the loops end, the
 * properties are saved and the JVM exits. The main thread and the Swing thread share port,
 * listenSocket and display, and they hand off through synchronized wait and notify.
 */
package raltavio.io.dcdisp;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.BindException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.nio.charset.Charset;
import java.util.Properties;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

public class DCDisp {

	/**
	 * -1 means "not configured yet"; waitPort blocks until setConfig replaces it.
	 */
	private int port = -1;
	private DCDispFrame display;
	/**
	 * Volatile because close sets it on the event thread while the main thread polls it.
	 */
	private volatile boolean quit;
	private ServerSocket listenSocket;
	private Socket connSocket;
	Properties props = new Properties();
	private static final Charset UTF8 = Charset.forName("UTF-8");
	private final byte[] readBuf = new byte[1024];
	/**
	 * Decoded text received after the last returned line, or part of a line that has no newline
	 * yet; it survives between read calls.
	 */
	private String cmdPart;

	private DCDisp() {
	}

	private int getPort() {
		return port;
	}

	/**
	 * Looping on the condition guards against spurious wakeups; the notify in setConfig ends the
	 * wait.
	 */
	private synchronized void waitPort() throws InterruptedException {
		while (getPort() == -1) {
			wait();
		}
	}

	/**
	 * port is set even when binding fails, so waitPort still returns and run, seeing listenSocket
	 * null, exits; the display is only created once the socket is bound.
	 */
	synchronized void setConfig(int port, String fontName, int fontSize, ConfigFrame.Colors colors) {
		this.port = port;
		try {
			listenSocket = new ServerSocket(port, 10);
		} catch (BindException e) {
			JOptionPane
					.showMessageDialog(null,
							"Network socket is already in use.\nRaltavio Display is already runnig?\n",
							"Bind Error", JOptionPane.ERROR_MESSAGE);
		} catch (IOException e) {
			JOptionPane.showMessageDialog(null, "Could not create network socket:\n" + e,
					"Socket Error", JOptionPane.ERROR_MESSAGE);
		}
		
		if (listenSocket != null) {
			display = new DCDispFrame(this, fontName, fontSize, colors);
		}

		notify();
	}

	/**
	 * Runs on the event thread when the display window closes; closing the sockets makes a blocked
	 * accept or read throw SocketException, which run ignores because quit is already true.
	 */
	void close() {
		quit = true;
		try {
			closeConnSocket();
		} catch (IOException e) {
			e.printStackTrace();
		}
		try {
			closeListenSocket();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private synchronized void closeListenSocket() throws IOException {
		if (listenSocket != null) {
			if (!listenSocket.isClosed()) {
				listenSocket.close();
			}
			listenSocket = null;
		}
	}

	private synchronized void closeConnSocket() throws IOException {
		if (connSocket != null) {
			if (!connSocket.isClosed()) {
				connSocket.close();
			}
			connSocket = null;
		}
	}
	
	// Reads one newline-terminated command; bytes after the newline are kept in cmdPart.
	private String read(InputStream in) throws IOException {
		int start = 0;
		int end = 0;
		if (cmdPart != null) {
			int nlIdx = cmdPart.indexOf('\n');
			if (nlIdx != -1) {
				String line = cmdPart.substring(0, nlIdx);
				cmdPart = cmdPart.substring(nlIdx + 1);
				if (cmdPart.length() == 0) {
					cmdPart = null;
				}
				return line;
			}
		}
		
		// start == end means every buffered byte was scanned without finding a newline, so more
		// must be read. Example: receiving "01AB\n02C" stops start at 4, returns "01AB" and leaves
		// "02C" in cmdPart; a later "D\n" then yields "02CD".
		while (start == end) {
			// A full buffer with no newline is moved into cmdPart and the buffer restarts at 0.
			if (end == readBuf.length) {
				String part = new String(readBuf, UTF8);
				if (cmdPart == null) {
					cmdPart = part;
				} else {
					cmdPart = cmdPart + part;
				}
				end = start = 0;
			}
			int len = in.read(readBuf, end, readBuf.length - end);
			// At end of stream any partial line is dropped and null tells run the client is gone.
			if (len == -1) {
				cmdPart = null;
				return null;
			}
			end += len;
			while (start < end && readBuf[start] != '\n') {
				start++;
			}
		}
		
		String line = new String(readBuf, 0, start, UTF8);
		if (cmdPart != null) {
			line = cmdPart + line;
			cmdPart = null;
		}
		// Bytes after the newline are kept for the next call.
		if (start + 1 < end) {
			cmdPart = new String(readBuf, start + 1, end - (start + 1), UTF8);
		}
		return line;
	}

	private void handleCommand(String cmd) {
		if (cmd.length() < 2) {
			throw new IllegalArgumentException("too short");
		}
		int lineNo = Integer.parseInt(cmd.substring(0, 2), 16);
		// Two characters such as "-1" parse to a negative number, which is rejected here.
		if (lineNo < 0) {
			throw new IllegalArgumentException("invalid line number");
		}
		String data = cmd.substring(2);
		if (lineNo == 0) {
			if (!data.equals("\\C")) {
				throw new IllegalArgumentException("can't handle");
			}
			display.clear();
		} else {
			display.setLine(lineNo, data);
		}
	}

	private void run() throws Exception {
		File props_file = new File("dcdisp.properties");
		if (props_file.exists()) {
			FileInputStream in = new FileInputStream(props_file);
			props.load(in);
			in.close();
		}

		// invokeAndWait returns only after UIStart has run on the event thread.
		SwingUtilities.invokeAndWait(new UIStart());

		waitPort();
		// Null here means setConfig could not bind the port.
		if (listenSocket == null) {
			System.exit(0);
			return;
		}
		
		while (!quit) {
			// Each new connection starts from a blank display.
			display.clear();
			// A local copy is taken because close can set the field to null at any moment.
			ServerSocket ls = listenSocket;
			if (ls == null) {
				break;
			}
			try {
				connSocket = ls.accept();
			} catch (SocketException e) {
				if (!quit) {
					throw e;
				}
				continue;
			}
			InputStream in = connSocket.getInputStream();

			while (!quit) {
				String cmd;
				try {
					cmd = read(in);
				} catch (SocketException e) {
					if (!quit) {
						throw e;
					}
					cmd = null;
				}
				if (cmd == null) {
					break;
				}
				try {
					handleCommand(cmd);
				} catch (IllegalArgumentException e) {
					// A bad command is logged and skipped; the connection stays open.
					System.err.println("invalid command (" + e.getMessage() + ": " + cmd);
				}
			}
			// Once the client disconnects, the loop goes back to accept the next one.
			closeConnSocket();
		}

		closeListenSocket();

		// The saved properties include the window bounds that DCDispFrame stored on close.
		FileOutputStream out = new FileOutputStream(props_file);
		props.store(out, null);

		System.exit(0);
	}

	private class UIStart implements Runnable {
		@Override
		public void run() {
			// Nimbus is applied only when no look and feel was chosen through the swing.defaultlaf
			// system property.
			if (System.getProperty("swing.defaultlaf") == null) {
				for (UIManager.LookAndFeelInfo info : UIManager.getInstalledLookAndFeels()) {
					if ("Nimbus".equals(info.getName())) {
						try {
							UIManager.setLookAndFeel(info.getClassName());
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}
			new ConfigFrame(DCDisp.this);
		}
	}

	/**
	 * Returns def both when the key is missing and when its value is not an integer.
	 */
	int getIntProp(String key, int def) {
		String v = props.getProperty(key);
		if (v != null) {
			try {
				return Integer.parseInt(v);
			} catch (NumberFormatException e) {
			}
		}
		return def;
	}

	String getProp(String key, String def) {
		String v = props.getProperty(key);
		return v != null ? v : def;
	}

	public static void main(String args[]) throws Exception {
		new DCDisp().run();
	}

}
