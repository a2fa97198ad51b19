/*
 * Runs the applet inside a closable frame when started from main, and prints a line on each key
 * press. Escape clears appRunning, which ends the loop in run that sleeps 10 ms per pass; an
 * interrupt during that sleep calls the applet's stop.
 */
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JApplet;
import javax.swing.JFrame;

public class Test extends JApplet implements KeyListener 
{
public static void main(String[] args)
{
	Test app=new Test();
	app.init();	
	app.start();
	
	final JFrame jf = new JFrame();
	jf.add(app);
	jf.pack();
	jf.setVisible(true);
	// Closing the window disposes it and ends the whole process.
	jf.addWindowListener(new WindowAdapter(){
	  public void windowClosing(WindowEvent e) {
    jf.dispose();
    System.exit(0);
}});
}
public void init(){
	addKeyListener(this);
	setFocusable(true);	// the key listener hears only a focused applet
}
		public void keyPressed(KeyEvent e)
	{
		System.out.println("pressed");	
		if (e.getKeyCode() == KeyEvent.VK_ESCAPE)
			stopRunning();
	}
	public void keyReleased(KeyEvent e)
	{
		
	
		
	}
	public void keyTyped(KeyEvent e){}
	
public void stopRunning()
{
	appRunning=false;
}	

boolean appRunning=true;
public void  run()
{
	appRunning=true;
	while (appRunning)
	{
	
	
		//this tries to surrender some cpu cycles		
		try{Thread.sleep(10);}catch (InterruptedException e){stop();}
	}
}
}
