package org.cydalor;

import static org.junit.Assert.*;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import javax.imageio.ImageIO;

import org.cydalor.plugin.JavaPlugin;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import processing.core.PGraphicsJava2D;

public class CydalorTest {

	/**
	 * Holds every page built here, so close() can tear each one down even when a test fails
	 * partway.
	 */
	ArrayList<JavaPlugin> pages = new ArrayList<JavaPlugin>();

	@Before
	public void forgetPreloads(){
		Cydalor.classes = null;
	}

	@After
	public void close(){
		for(JavaPlugin p : pages){
			p.applet.destroy();
			p.frame.dispose();
		}
	}

	// the page as the plug-in joins it, before init() and start()
	Cydalor page(String ...params) throws Exception {
		JavaPlugin p = new JavaPlugin("org.cydalor.Cydalor", params);
		pages.add(p);
		return (Cydalor)p.applet;
	}

	// started, and waited for until it has launched or given up
	Cydalor launch(String ...params) throws Exception {
		Cydalor c = page(params);
		// Starts the page just added, the last in pages, which shows its frame and calls init()
		// and start().
		pages.get(pages.size()-1).start();
		// Waits at most 20 seconds; if the loading thread is still running, the asserts that
		// follow see whatever state it has reached.
		c.loading.join(20000);
		return c;
	}

	Example started(Cydalor c) throws Exception {
		Example ex = (Example)c.applet;
		// Polls every 50 ms, up to 100 times (about five seconds), until the hosted sketch has
		// counted three frames.
		for(int i = 0; i < 100 && ex.frameCount < 3; i++){
			Thread.sleep(50);
		}
		assertTrue(ex.frameCount >= 3);
		return ex;
	}

	// painted on the event thread, as the host's own repaints are
	BufferedImage paint(Cydalor c) throws Exception {
		BufferedImage shot = new BufferedImage(c.getWidth(), c.getHeight(), BufferedImage.TYPE_INT_RGB);
		// invokeAndWait blocks until paint has finished on the event thread, so the image can be
		// read straight afterwards.
		EventQueue.invokeAndWait(() -> c.paint(shot.getGraphics()));
		return shot;
	}

	@Test
	public void preloaderSpinsRingInItsColours() throws Exception {
		Cydalor c = page("preloader_background=#000000", "preloader_foreground=(255,0,0)", "preloader_message=Wait");
		assertEquals("Wait", c.preloadMessage);
		int[][] reds = new int[2][c.circles.length];
		for(int frame = 0; frame < 2; frame++){
			BufferedImage shot = paint(c);
			assertEquals(0x000000, shot.getRGB(0, 0) & 0xFFFFFF);
			for(int i = 0; i < c.circles.length; i++){
				// Circle centres are relative to the middle of the page, so half the width and
				// height is added to reach the pixel.
				int x = (int)c.circles[i].getCenterX()+c.getWidth()/2;
				int y = (int)c.circles[i].getCenterY()+c.getHeight()/2;
				reds[frame][i] = new Color(shot.getRGB(x, y)).getRed();
			}
		}
		// bubbles from nearly the foreground to the background, turning
		assertTrue(Arrays.stream(reds[0]).max().getAsInt() > 150);
		assertEquals(0, Arrays.stream(reds[0]).min().getAsInt());
		assertFalse(Arrays.equals(reds[0], reds[1]));
	}

	@Test
	public void absentOrOversizedParametersFallBack() throws Exception {
		Cydalor c = page();
		assertEquals("Loading Java applet...", c.preloadMessage);
		assertEquals(Color.WHITE, c.bgC);
		assertEquals(new Color(0x33, 0x99, 0xCC), c.fgC);
		// A 60 by 40 page is expected to give an empty message rather than the default one.
		assertEquals("", page("width=60", "height=40").preloadMessage);
	}

	@Test
	public void parsesEachColourForm() throws Exception {
		Cydalor c = page();
		Color teal = new Color(0, 128, 128);
		assertEquals(teal, c.parseColor("#008080"));
		assertEquals(teal, c.parseColor("0,128,128"));
		assertEquals(teal, c.parseColor("(0,128,128)"));
	}

	@Test
	public void preloadsClassesAndImagesWithProgress() throws Exception {
		new File("target").mkdirs();
		// Writes a real 4 by 4 GIF for the list to find, while target/missing.jpg is never
		// written.
		ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "gif", new File("target/preload.gif"));
		Cydalor c = launch("preloader_mainClass=org.cydalor.Example",
				"preloader_classList=java.util.ArrayList, target/preload.gif,target/missing.jpg,org.cydalor.Example");
		// a missing image is passed over
		assertEquals(4, c.numOfClasses);
		// The space before target/preload.gif is kept, yet all four entries are expected to count,
		// so entries are expected to be trimmed.
		assertEquals(4, c.classesLoaded);
		assertTrue(c.applet instanceof Example);
		// a full progress bar at the centre
		int bar = paint(c).getRGB(c.getWidth()/2, c.getHeight()/2-(int)c.RING_RADIUS/2);
		assertEquals(c.progC.getRGB(), bar);
	}

	@Test
	public void missingClassLaunchesNothing() throws Exception {
		Cydalor c = launch("preloader_mainClass=org.cydalor.Example", "preloader_classList=java.util.ArrayList,no.such.Missing");
		// ArrayList loads, then the missing class ends loading, so one is counted and no applet is
		// made.
		assertEquals(1, c.classesLoaded);
		assertNull(c.applet);
	}

	@Test
	public void launchesExampleAsItsStub() throws Exception {
		Cydalor c = launch("message=Hi");
		// With no preloader_mainClass, classesLoaded is expected to stay at -1 while Example is
		// still launched.
		assertEquals(-1, c.classesLoaded);
		Example ex = started(c);
		assertSame(c, ex.getParent());
		assertEquals(c.getSize(), ex.getSize());
		assertEquals("Hi", ex.getParameter("message"));
		assertEquals(c.getDocumentBase(), ex.getDocumentBase());
		assertSame(c.getAppletContext(), ex.getAppletContext());
		// the preloader's animation has stopped
		int frames = c.frameCount;
		// Waits 300 ms; an unchanged frameCount shows the preloader's animation is no longer
		// running.
		Thread.sleep(300);
		assertEquals(frames, c.frameCount);
		// a main class with nothing to preload
		assertTrue(launch("preloader_mainClass=org.cydalor.Example").applet instanceof Example);
	}

	@Test
	public void passesOnResizeStopAndDestroy() throws Exception {
		Cydalor c = launch();
		Example ex = started(c);
		c.appletResize(200, 100);
		assertEquals(new Dimension(200, 100), ex.getSize());
		// stop() and destroy() on the page are expected to reach the hosted sketch, setting paused
		// and then finished.
		c.stop();
		assertTrue(ex.paused);
		c.destroy();
		assertTrue(ex.finished);
	}

	@Test
	public void callsHostedMethodsFromScript() throws Exception {
		Example ex = started(launch());
		Cydalor c = (Cydalor)ex.getParent();
		c.callMethod("setMessage", "Hello");
		assertEquals("Hello", ex.message);
		// An unknown method name is expected to be ignored, since any exception that escaped would
		// fail the test.
		c.callMethod("noSuchMethod", "Bye");
		// two params: there is no setMessage(String,String)
		c.callMethod("setMessage", "a!!###!!b");
		// The message is still Hello, so the two-parameter call changed nothing.
		assertEquals("Hello", ex.message);
	}

	@Test
	public void exampleDrawsRedMessageOnWhite() throws Exception {
		Example ex = started(launch("width=320", "height=240", "message=Hi"));
		assertEquals(320, ex.width);
		assertEquals(240, ex.height);
		assertEquals(200, ex.xs.length);
		assertEquals("Hi", ex.message);
		BufferedImage drawn = (BufferedImage)((PGraphicsJava2D)ex.g).image;
		// the sketch draws on its own thread: look again until a frame is whole
		boolean red = false;
		// Checks x 100 to 129 and y 125 to 149 for pure red, trying up to 40 times 50 ms apart.
		for(int i = 0; i < 40 && !red; i++, Thread.sleep(50)){
			for(int x = 100; x < 130; x++){
				for(int y = 125; y < 150; y++){
					red |= drawn.getRGB(x, y) == Color.RED.getRGB();
				}
			}
		}
		assertTrue(red);
	}

	@Test
	public void secondVisitLaunchesWithoutPreloading() throws Exception {
		String[] params = {"preloader_mainClass=org.cydalor.Example", "preloader_classList=java.util.ArrayList"};
		assertEquals(1, launch(params).classesLoaded);
		// The first launch preloaded and recorded its class, so this second launch in the same
		// test is expected to skip preloading.
		Cydalor again = launch(params);
		assertEquals(-1, again.classesLoaded);
		assertTrue(again.applet instanceof Example);
	}
}
