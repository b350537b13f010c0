/*
 * Builds the applet named by code in an AWT frame sized from its width and height parameters and
 * acts as its stub and context, while main sends each stdin line to callMethod.
 */
package org.cydalor.plugin;

/*
 * stand-in for the browser's java plug-in: does what it did for
 * <applet code="org.cydalor.Cydalor" width=.. height=..> and its <param>s,
 * given as name=value arguments, and plays the page's script: each line
 * on standard input, "name params", calls callMethod(name, params)
 */

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;

public class JavaPlugin implements AppletStub, AppletContext {

	Hashtable<String,String> params = new Hashtable<String,String>();
	URL base;
	public Frame frame;
	public Applet applet;

	public JavaPlugin(String code, String ...args) throws Exception {
		params.put("width", "640");
		params.put("height", "480");
		for(String a : args){
			int eq = a.indexOf('=');
			params.put(a.substring(0, eq), a.substring(eq+1));
		}
		// the page's folder
		base = new File(".").getCanonicalFile().toURI().toURL();
		int w = Integer.parseInt(params.get("width"));
		int h = Integer.parseInt(params.get("height"));
		frame = new Frame(code);
		frame.setLayout(null);
		applet = (Applet)Class.forName(code).getDeclaredConstructor().newInstance();
		applet.setStub(this);
		frame.add(applet);
		// the applet's off-screen buffer needs a displayable component
		frame.addNotify();
		Insets in = frame.getInsets();
		frame.setSize(w+in.left+in.right, h+in.top+in.bottom);
		applet.setBounds(in.left, in.top, w, h);
		frame.addWindowListener(new WindowAdapter(){
			public void windowClosing(WindowEvent e){
				applet.stop();
				applet.destroy();
				System.exit(0);
			}
		});
	}

	public void start(){
		frame.setVisible(true);
		applet.init();
		applet.start();
	}

	public static void main(String[] args) throws Exception {
		JavaPlugin plugin = new JavaPlugin("org.cydalor.Cydalor", args);
		plugin.start();
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for(String line; (line = in.readLine()) != null;){
			String[] call = line.trim().split(" ", 2);
			if(call[0].length() > 0){
				plugin.applet.getClass().getMethod("callMethod", String.class, String.class)
					.invoke(plugin.applet, call[0], call.length > 1 ? call[1] : "");
			}
		}
	}

	public boolean isActive(){
		return true;
	}

	public URL getDocumentBase(){
		return base;
	}

	public URL getCodeBase(){
		return base;
	}

	public String getParameter(String name){
		return params.get(name);
	}

	public AppletContext getAppletContext(){
		return this;
	}

	public void appletResize(int width, int height){
		applet.setSize(width, height);
	}

	public Image getImage(URL url){
		return Toolkit.getDefaultToolkit().createImage(url);
	}

	public Applet getApplet(String name){
		// Gives null for any name in this stub, whereas an applet context returns the page's
		// applet with that name.
		return null;
	}

	public Enumeration<Applet> getApplets(){
		return Collections.enumeration(Collections.singleton(applet));
	}

	public AudioClip getAudioClip(URL url){
		return null;
	}

	public void showDocument(URL url){
	}

	public void showDocument(URL url, String target){
	}

	public void showStatus(String status){
	}

	public void setStream(String key, InputStream stream){
	}

	public InputStream getStream(String key){
		return null;
	}

	public Iterator<String> getStreamKeys(){
		return Collections.emptyIterator();
	}
}
