/*
 * Shows an animated loading screen while it preloads the classes and images named in applet
 * parameters, then creates the main applet by class name and hosts it as a child, acting as that
 * applet's stub. setBounds rebuilds the off-screen buffer, font and shapes through initGraphics,
 * and paint draws them into the buffer before copying it to the screen. The loading thread started
 * by start() runs run(), which advances classesLoaded while a timer repaints. paint reads
 * classesLoaded to choose between a spinning ring and a progress bar. callMethod lets a page call
 * public methods of the hosted applet.
 */
package org.cydalor;

import java.applet.Applet;
import java.applet.AppletStub;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Timer;
import java.util.TimerTask;

public class Cydalor  extends Applet implements Runnable, AppletStub{

	  Graphics2D og;
	  int numOfClasses;
	  /**
	   * Stays at -1 until the class list is parsed; paint shows the ring while this is below 1 and
	   * the bar from the first loaded item on.
	   */
	  int classesLoaded = -1;
	  Color bgC = Color.WHITE;
	  Color fgC = Color.BLACK;
	  /**
	   * Static, so it is shared by every instance in the same class loader; it maps a main class
	   * name to its loaded class so a later run skips the preload list.
	   */
	  static Hashtable<String,Class> classes;
	  Applet applet;
	  Thread loading;
	  int NUM_CIRCLES = 10;
	  double RING_RADIUS = 0; // overwritten in initGraphics
	  double CIRCLE_SPACING = 0.75; // a ratio of how much bubbles should be spread apart
	  Ellipse2D[] circles; // will hold a pool of Ellipse2Ds
	  RoundRectangle2D.Float progress;
	  RoundRectangle2D.Float innerProgress;
	  Color progC; // holds a reference to the precomputed progress bar color 
	  Font f;
	  double stringWidth;
	  String preloadMessage = "";

	  long start = System.currentTimeMillis();
	  Image img;
	  int FRAMERATE = 60;
	  static final int FRAMES_PER_REVOLUTION = 60;
	  static final double BLEND_DIST = 0.75; // 0.0 for extremes / 1.0 for smooth blend
	  static final double BLEND_FORWARD = 0.15; // how many ellipses should be gone
	  int frameCount = 0;
	  final public String PARAM_SPLIT = "!!###!!"; // unusual Java String delimiter

	  public void calcFontSize(){
		  
		  // get message from parameters or fall back to a generic one
		  String pm = getParameter("preloader_message");
		  if(pm == null){
			  pm = "Loading Java applet...";
		  }
		  preloadMessage = pm;
		  f = new Font("SansSerif", Font.PLAIN, 24 );
		  Font baseFont = f.deriveFont(100.0f);
		  // Measuring at 100 points makes aspect the text width per point of font size, since
		  // width grows linearly with size.
		  Rectangle2D r2d = og.getFontMetrics(baseFont).getStringBounds(pm, og);
		  double aspect = r2d.getWidth()/100.0d;
		  double maxW = getWidth()*0.75/aspect;
		  // Integer division: a 300 px high applet gives 75, and a 400 px wide one with aspect 11
		  // gives maxW about 27.3, so size is 27.3 and stringWidth about 300.
		  double maxH = getHeight()/4;
		  double size = Math.min(32, Math.min(maxW,maxH));
		  // copes with very small maximum sizes
		  if(size <= 5){
			  // At 5 points or less the text is blanked, but the font and width are still set so
			  // paint keeps working.
			  preloadMessage = "";
		  }
		  stringWidth = size*aspect;
		  f = f.deriveFont((float)size);
		  setFont(f);
	  }
	  
	  /**
	   * Accepts "#RRGGBB" through Color.decode, or three comma-separated integers with optional
	   * parentheses such as "(0,128,255)"; spaces are not trimmed, so parseInt rejects " 128", and
	   * values outside 0 to 255 make the Color constructor throw.
	   */
	  public Color parseColor(String s){
		  if(s.startsWith("#")){
			  return Color.decode(s);
		  }else{
			  s = s.replaceAll("[()]", "");
			  String[] chunks = s.split(",");
			  return new Color(Integer.parseInt(chunks[0]),Integer.parseInt(chunks[1]),Integer.parseInt(chunks[2]));
		  }
	  }
	  
	  /**
	   * Rebuilds everything that depends on size; og must exist before calcFontSize, which
	   * measures text with it.
	   */
	  public void initGraphics(){
		  img = createImage(getWidth(), getHeight());
		  og = (Graphics2D)img.getGraphics();
		  og.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		  og.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		 
		  calcFontSize();
		  String bgC_param = getParameter("preloader_background");
		  if(bgC_param != null){
			  bgC = parseColor(bgC_param);
		  }else{
			  bgC = Color.WHITE;
		  }
		  String fgC_param = getParameter("preloader_foreground");
		  if(fgC_param != null){
			  fgC = parseColor(fgC_param);
		  }else{
			  fgC = parseColor("#3399CC");
		  }
		  // A quarter of the way from the foreground toward the background, used to fill the
		  // progress bar.
		  progC = tintColor(fgC,bgC, 0.25);
		 
		  double x = 0; 
		  double y = 0;

		  // this thing needs seriously cleaning up
		  
		  // calculate Bubble circle positions
		  RING_RADIUS = Math.max(Math.min(getHeight(), getWidth())/15.0,10);
		  NUM_CIRCLES=10;
		  double inc = 2 * Math.PI / NUM_CIRCLES;
		  double dir = 0;
		  
		  // calculate max circle size from its position on the circumference, then scale them to be comfortably spaced out
		  double circleRadius = Math.PI * RING_RADIUS / NUM_CIRCLES * CIRCLE_SPACING; 
		  
		  // initialise bubble array
		  circles = new Ellipse2D[NUM_CIRCLES];
		  
		  for (int i = 0; i < circles.length; i++){ 
					Ellipse2D.Double e = new Ellipse2D.Double();
					double cx = x+RING_RADIUS * Math.cos(dir);
					double cy = y+RING_RADIUS * Math.sin(dir);
					// The ring is built around the origin; paint moves it to the centre with a
					// translation.
					e.setFrameFromCenter(cx, cy, cx+circleRadius, cy+circleRadius);
					circles[i] = e;
					dir += inc;
		  }
		  
		  progress = new RoundRectangle2D.Float();
		  innerProgress = new RoundRectangle2D.Float();
		  // Centred horizontally once translated, half the width wide and RING_RADIUS high,
		  // sitting just above the centre point.
		  progress.setRoundRect(-getWidth()/4, -RING_RADIUS, getWidth()/2 , RING_RADIUS, RING_RADIUS/10,RING_RADIUS/10);
		  repaint();
	 }

	  /**
	   * Called by the hosted applet through its stub; the resize is applied at the origin and
	   * fills the new size.
	   */
	  public void appletResize(int width, int height) {
	    if (applet != null){
	      applet.setBounds(0, 0, width, height);
	    }
	  }
	  
	  @Override
	  public void setBounds(int x, int y, int width, int height) {
		  // Each resize rebuilds the buffer and geometry, so paint always draws at the current
		  // size.
		  super.setBounds(x, y, width, height);
		  initGraphics();
		  repaint();
	  }

	  public void destroy() {
	    if (applet != null){
	      applet.destroy();
	    }
	  }

	  public void init() {
	    setLayout(null);
	    setBackground(bgC);
	    if(classes == null){
	      classes = new Hashtable<String,Class>();
	    }
	  }
	  
	  @SuppressWarnings("deprecation")
	public void loadImage(String s){
		  Image image = getImage(getDocumentBase(), s); 
		  int iw = -1;
		  int ih = -1;
		  // poll until the image dimensions are known or it fails to load
		  while(iw < 0 && (checkImage(image, this) & (ERROR|ABORT)) == 0){
			  try {
				  Thread.sleep(100);
			  } catch (InterruptedException e) {
			  }
			  iw = image.getWidth(this);
		  }
		  while(ih < 0 && (checkImage(image, this) & (ERROR|ABORT)) == 0){
			  try {
				  Thread.sleep(100);
			  }catch(InterruptedException e){
				  System.out.println(e);
			  }
			  ih = image.getHeight(this);
		  }
	  }
	  
	  /**
	   * Linear blend where d=0 gives c1 and d=1 gives c2; black toward (200,100,40) at 0.25 gives
	   * (50,25,10).
	   */
	  public Color tintColor(Color c1, Color c2, double d){ // 0...1
		  int r = c1.getRed()+((int)((c2.getRed()-c1.getRed())*d));
		  int g = c1.getGreen()+((int)((c2.getGreen()-c1.getGreen())*d));
		  int b = c1.getBlue()+((int)((c2.getBlue()-c1.getBlue())*d));
		  return new Color(r,g,b);
	  }

	  public void paint(Graphics g) {
		  // nothing to draw until the off-screen buffer exists
		  if(og == null){
			  return;
		  }
		  
		  frameCount++;
		  
		  og.setColor(bgC);
		  og.fillRect(0, 0, getWidth(), getHeight());
		  
		  // calculate center point (for convenience)  
		  float x = getWidth()/2;
		  float y = getHeight()/2;
		  
		  // create new transform instance to get things centered easier
		  AffineTransform cc = AffineTransform.getTranslateInstance(x, y);
		  
		  // nothing loaded yet
		  if(classesLoaded < 1){
			  // Cycles from 0 toward 1 every 60 frames, so one turn of the ring takes 60 repaints.
			  double anim = (double)(frameCount%FRAMES_PER_REVOLUTION)/FRAMES_PER_REVOLUTION;
			  
			  // animate spinning ring
			  for (int i = 0; i < circles.length; i++){
					
					// offset the colour using current frame's value
					double tint = ((float)1-((float)i/circles.length)+anim)%1;
					// tintOut is the blend toward the background: 0 is full foreground and 1 is
					// invisible. With anim 0, circle 9 has tint 0.1 and gets 1-0.1/0.15, about
					// 0.33, while circle 5 has tint 0.5 and gets about 0.67.
					double tintOut = Math.min(tint/BLEND_DIST,1);
					if(tint>=0 && tint <= BLEND_FORWARD){
						tintOut=1-tint/BLEND_FORWARD;
					}
				     
					{
						 Color cir = tintColor(fgC, bgC, tintOut);
						 og.setPaint(cir);
						 og.fill(cc.createTransformedShape(circles[i]));
					}
			  }
		  }
		  // still loading classes
		  else{
			  double status = (double)classesLoaded/(double)numOfClasses;
			  Shape barOutline = cc.createTransformedShape(progress);
			  // The fill reuses the outline's geometry with its width scaled by progress, so 3 of
			  // 12 items fills a quarter.
			  innerProgress.setRoundRect(progress.getMinX(), progress.getMinY(), progress.getWidth()*status, progress.getHeight(),progress.getArcWidth(), progress.getArcHeight() );
			  Shape barFill = cc.createTransformedShape(innerProgress);
			  og.setPaint(progC);
			  og.fill(barFill);
			  og.setPaint(fgC);
			  og.setStroke(new BasicStroke( (float)progress.getHeight()/10));
			  og.draw(barOutline);
		  }
		  
		  // if ring isn't taking up too much space, display a message
		  if(!(RING_RADIUS*2 > getHeight()/4)){
			  // draw text on screen without rotation
			  og.setFont(f);
			  og.setColor(fgC);
			  // The text is centred on its measured width and placed above the ring or bar, clear
			  // of RING_RADIUS.
			  int tx = (int)(x-(stringWidth/2));
			  int ty = (int)(y-(f.getSize2D()*0.75)-RING_RADIUS);
			  og.drawString(preloadMessage, tx, ty );
		  }
		  
		  g.drawImage(img, 0, 0, null);
	  }

	  public void run() {
		// Repaints about every 16 ms after a 50 ms delay, so the animation runs while this thread
		// blocks on loading.
		final Timer t = new Timer();
		t.schedule(new TimerTask() {
			  public void run() {
				  repaint();
			  }
			}, 50, 1000/FRAMERATE);
	    repaint();
	    if (applet != null){
	      return;
	    }else {
	      try {
	    	  String cname = getParameter("preloader_mainClass");
	    	  if(cname != null){
		    	  // The preload list is only walked when this main class is not yet cached.
		    	  if(classes.get(cname) == null){
			    	  // load class loading string
			    	  String classList = getParameter("preloader_classList");
			    	  // parse it
			    	  StringTokenizer classesTokenizer = new StringTokenizer(classList == null ? "" : classList, ",");
			    	  numOfClasses = classesTokenizer.countTokens();
			    	  repaint();
			    	  Thread.sleep(50);
			    	  repaint();
			    	  classesLoaded=0;
			    	  // lazily loop thru known classes
			  	      while(classesLoaded<numOfClasses){
			  	    	  String s = classesTokenizer.nextToken().trim();
			  	    	  // images are fetched, everything else is loaded as a class
			  	    	  if(s.toUpperCase().indexOf(".GIF")>0 || s.toUpperCase().indexOf(".JPG")>0 ){
			  	    		  loadImage(s);
			  	    	  }else{
			  	    		Class.forName(s);
			  	    	  }
			  	    	  classesLoaded++;
			  	    	  Thread.sleep(50);
			  	    	  repaint();
			  	      }
			  	      // Caching the main class under its own name lets later runs skip the list.
			  	      classes.put(cname, Class.forName(cname));
		    	  }
	    	  }
	    	  // actual applet
	    	  if(cname == null){
	    		  cname = "org.cydalor.Example";
	    	  }
	    	  if(applet == null){
	    		  // Reflection needs a public no-argument constructor, and the class must be an
	    		  // Applet.
	    		  applet = (Applet)Class.forName(cname).newInstance();
	    	  }
		      // Setting the stub before init routes the child's getParameter, getDocumentBase and
		      // appletResize calls back to this preloader.
		      applet.setStub(this);
		      add(applet);
		      applet.setBounds(0, 0, getSize().width, getSize().height);
		      applet.init();
		      applet.validate();
		      applet.setVisible(true);
		      applet.start();
		      // The hosted applet now covers the area, so repainting stops.
		      t.cancel();
		      t.purge();
	      }
	      catch (Exception e) {
	        e.printStackTrace();
	      }
	    }
	  }

	  public void start() {
	    if (loading == null){
	      // Only one loading thread is ever made, so a later start() does not load again.
	      loading = new Thread(this);
	      loading.start();
	    }
	  }

	  public void stop() {
	    if (applet != null) {
	      applet.stop();
	      return;
	    }
	  }

	  public void update(Graphics g) {
	    // Skips the default clear, since paint covers the whole area with the buffer.
	    paint(g);
	  }
	  
	  /*
	   *  invokes a public method of the hosted applet by name
	   */
	  
	  public void callMethod(String name, String params){
		  // PARAM_SPLIT is used as a regular expression; its characters have no special meaning,
		  // so it splits literally, and the result is discarded.
		  callMethod(name,params.split(PARAM_SPLIT));
	  }
	  
	  /**
	   * getMethod needs the exact runtime classes of the arguments, so the String overload only
	   * reaches public methods whose parameters are all String; errors are printed and give null.
	   */
	  private Object callMethod(String name, Object ...params){
		if(applet != null){
			Class[] classes = new Class[params.length];
			for(int n = 0; n<params.length;n++){
				classes[n] = params[n].getClass();
			}
			Object result = null;
			try {
				result = applet.getClass().getMethod(name, classes).invoke(applet, params);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return result;
		}
		return null;
		
	}
	
}
