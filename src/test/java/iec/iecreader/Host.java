package iec.iecreader;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

/**
 * Starts the MIDlet once per JVM in MicroEmulator's headless host, as the README's start does,
 * and drives the canvas through its own pointer and paint calls.
 */
final class Host {

	/** The screenStates seen from the start on, each change once. */
	static final Vector states = new Vector();

	static synchronized janusApp app() {
		if (janusApp.instance == null) {
			Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system",
					"--resizableDevice", "320", "480", "iec.iecreader.janusApp" });
			waitFor(new Check() { public boolean ok() { return janusApp.instance != null && janusApp.instance.canvas != null; } });
			Thread recorder = new Thread() {
				public void run() {
					while (true) {
						Integer s = new Integer(janusApp.instance.canvas.readerScreen.screenState);
						if (states.isEmpty() || !states.lastElement().equals(s)) states.addElement(s);
						Utils.sleep(5);
					}
				}
			};
			recorder.setDaemon(true);
			recorder.start();
		}
		return janusApp.instance;
	}

	static ReaderCanvas canvas() {
		return app().canvas;
	}

	static ReaderScreen screen() {
		return canvas().readerScreen;
	}

	static File feedback;
	private static int serverPort;

	/** Sends the MIDlet's http requests to stubs/BookServer.java, started here once. */
	static synchronized void serverUp() throws Exception {
		if (serverPort == 0) {
			serverPort = freePort();
			feedback = File.createTempFile("feedback", ".txt");
			Class.forName("BookServer").getMethod("main", new Class[] { String[].class })
					.invoke(null, new Object[] { new String[] { "" + serverPort, feedback.getPath() } });
		}
		proxy(serverPort);
	}

	/** Sends the MIDlet's http requests to a port where nothing listens. */
	static void serverDown() throws Exception {
		proxy(freePort());
	}

	private static void proxy(int port) {
		System.setProperty("http.proxyHost", "localhost");
		System.setProperty("http.proxyPort", "" + port);
	}

	private static int freePort() throws IOException {
		ServerSocket s = new ServerSocket(0);
		s.close();
		return s.getLocalPort();
	}

	/** Waits for the contents screen with the list slid in. */
	static void contents() {
		final ReaderCanvas c = canvas();
		waitFor(new Check() { public boolean ok() { return c.readerScreen.screenState == 24; } });
		c.state = 0;
		// a toast that an earlier test left up would take the first tap
		ReaderScreen.toastUntil = 0;
		if (intField(c.readerScreen, "slideOffset") < 320) {
			swipe(250, 200, 60, 200);
			waitFor(new Check() { public boolean ok() { return intField(c.readerScreen, "slideOffset") == 320; } });
		}
	}

	/** Taps row n of the contents list. */
	static void row(int n) {
		tap(100, 85 + ReaderScreen.bodyFont.getHeight() * 3 * n + 5);
	}

	static void tap(int x, int y) {
		canvas().pointerPressed(x, y);
		canvas().pointerReleased(x, y);
	}

	static void swipe(int x0, int y0, int x1, int y1) {
		ReaderCanvas c = canvas();
		c.pointerPressed(x0, y0);
		for (int i = 1; i <= 5; i++) {
			c.pointerDragged(x0 + (x1 - x0) * i / 5, y0 + (y1 - y0) * i / 5);
		}
		c.pointerReleased(x1, y1);
	}

	/** Paints the canvas into a screen-sized image and returns its pixels. */
	static int[] paint() {
		Image img = Image.createImage(320, 480);
		Graphics g = img.getGraphics();
		canvas().paint(g);
		int[] rgb = new int[320 * 480];
		img.getRGB(rgb, 0, 320, 0, 0, 320, 480);
		return rgb;
	}

	static int pixel(int[] rgb, int x, int y) {
		return rgb[y * 320 + x] & 0xFFFFFF;
	}

	interface Check {
		boolean ok();
	}

	static void waitFor(Check c) {
		long end = System.currentTimeMillis() + 10000;
		while (!c.ok()) {
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
			Utils.sleep(10);
		}
	}

	static Object get(Object o, String name) {
		try {
			Field f = field(o, name);
			return f.get(o instanceof Class ? null : o);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	static int intField(Object o, String name) {
		return ((Integer) get(o, name)).intValue();
	}

	static void set(Object o, String name, Object value) {
		try {
			field(o, name).set(o instanceof Class ? null : o, value);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	private static Field field(Object o, String name) throws NoSuchFieldException {
		Field f = (o instanceof Class ? (Class) o : o.getClass()).getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}
}
