/*
 * A Processing sketch that can be hosted by the preloader: 200 circles drift at random while a
 * message is drawn over them, sized from the width and height parameters.
 */
package org.cydalor;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.util.Random;

import processing.core.PApplet;
import processing.core.PGraphicsJava2D;

public class Example extends PApplet {

	int w;
	int h;
	
	int LENGTH = 200;
	float[] xs = new float[LENGTH];
	float[] ys = new float[LENGTH];
	int[] rs = new int[LENGTH];
	Random rand = new Random();

	private Font f;
	String message= "Wasn't it worth the wait??!?";
	

	@Override
	public void setup() {
	    // Requires numeric width and height parameters, or parseInt throws.
	    w= Integer.parseInt(getParameter("width"));
	    h= Integer.parseInt(getParameter("height"));
	    size(w, h);
	    frameRate(30);
	    for (int i = 0; i < LENGTH; i++){
            xs[i] = rand.nextInt(w);
            ys[i] = rand.nextInt(h);
            rs[i] = rand.nextInt(w/20);
        }
	    f = new Font("SansSerif", Font.BOLD, 32 );
	    
	    String msg = getParameter("message");
	    if(msg != null){
	      message = msg;
	    }
	}

	@Override
	public void draw() {
		background(255);
		for (int i = 0; i < LENGTH; i++){
			stroke(0);
			// Each frame moves a point up to 2 px each way; going below zero wraps it to the far
			// edge.
			xs[i]=(float) (xs[i]+((rand.nextDouble()-0.5)*4));
			if(xs[i] < 0){
				xs[i] = w;
			}
			
			ys[i]=(float) (ys[i]+((rand.nextDouble()-0.5)*4));
			if(ys[i] < 0){
				ys[i] = h;
			}
			
			// The int cast truncates, so a size of 5 times 0.999 becomes 4 while 5 times 1.002
			// stays 5; a size of zero is re-rolled.
			rs[i]=(int) (rs[i]*(1+(rand.nextDouble()-0.5)*0.005));
			if(rs[i] <= 0){
				rs[i] = rand.nextInt(w/20);
			}
			ellipse(xs[i], ys[i], rs[i], rs[i]);
		}
		
		// The text is drawn with Java2D, giving it a font and colour apart from the sketch's own
		// style.
		Graphics2D og = ((PGraphicsJava2D) g).g2;
		og.setFont(f);
		og.setColor(Color.RED);
		og.drawString(message, 100, 150 );
	}

    /**
     * A public method with one String parameter, so the preloader's callMethod can reach it.
     */
    public void setMessage(String message)
    {
      this.message=message;
    }

}
