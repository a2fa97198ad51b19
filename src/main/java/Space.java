/*
 * Tracks one sprite's place, its home spot, a target it glides toward and a blink animation.
 * Callers set the target with move, setTarget or goHome, then call updateSpace once per frame,
 * which steps the position and counts blinktime down. getImage picks the frame from blinktime.
 * status counts setTarget calls, and only a Space with status 0 can be clicked or sent home.
 */
import java.awt.image.BufferedImage;

public class Space
{
	int xpos,ypos,position,xtarg,ytarg,xhome,yhome;
	BufferedImage [] imageP;
	int status,movement;
	int blinktime =0;
	boolean onPad;
	
	public boolean onPad()
	{
		return onPad;
	}
	
	public void setPad(boolean pad)
	{
		onPad=pad;
	}
	
	public Space(int _xpos,int _ypos,int _position,BufferedImage [] _imageP)
	{
		xpos=_xpos;
		ypos=_ypos;
		xhome=xpos;
		yhome=ypos;
		position=_position;
		status=0;
		imageP=_imageP;
		xtarg=xpos;
		ytarg=ypos;
		movement=0;
		onPad=false;
		
		
	}
	
	public BufferedImage getImage()
	{
		// As blinktime counts down from 15 to 0, the frame rises from 0 to 3 and falls back to 0;
		// the &15 mask reaches only the first 16 entries.
		int[] blinks = {0,0,1,1,2,2,2,3,3,3,2,2,1,1,0,0,0,0}; 
		return imageP[blinks[(blinktime&15)]];
	}
	
	public int getX()
	{
		return xpos;
	}
	
	public int getY()
	{
		return ypos;
	}
	
	private void blink()
	{
		if (blinktime ==0)
		{
			blinktime = 15;
		}
	}
	
	
	public boolean isMoving()
	{
		return movement>0;
	}
	
	
	public synchronized void move(int x,int y)
	{
		// The target is the top-left corner that centres the image on (x,y). With movement 0, the
		// next update jumps straight there.
		xtarg=x-imageP[0].getWidth()/2;
		ytarg=y-imageP[0].getHeight()/2;
	}
	
	
	public void setTarget(int x,int y)
	{
		xtarg=x-imageP[0].getWidth()/2;
		ytarg=y-imageP[0].getHeight()/2;
		movement=10;
		status++;
		blink();
		
	}
	
	public boolean isClicked(int x,int y)
	{
		
		int offx = 35;
		int offy = 15;
		int bfy = -10;
		int bfx = -4;
	
		if ((status==0)&&(x>xpos+offx+bfx)&&(x<xpos+imageP[0].getWidth()-offx+bfx)&&(y>ypos+offy +bfy)&&(y<ypos+imageP[0].getHeight()-offy+bfy))
		{
			return true;
		}
		return false;
	}
	
	public void updateSpace(boolean blinking)
	{
		if ((blinking)&&(Math.random()<0.002))
		{
			blink();
		}
		
		if (blinktime>0)
		{
			blinktime--;
		}
		
		if (movement>0)
		{
			double relx,rely,scale;
			relx=xtarg-xpos;
			rely=ytarg-ypos;
			scale=Math.sqrt((relx*relx)+(rely*rely));
			// Each step covers at most a tenth of the distance, plus one pixel away from zero; for
			// a 100-pixel gap with movement 10, scale caps at 0.1, giving a step of 10+1 = 11
			// pixels.
			scale/=movement;
			if (scale>0.1)
			{
				scale=0.1;
			}
			
			relx*=scale;
			rely*=scale;
			if (relx>0)
			{
				relx++;
			}
			if (relx<0)
			{
				relx--;
			}
			if (rely>0)
			{
				rely++;
			}
			if (rely<0)
			{
				rely--;
			}
			
			
			xpos+=(int)relx;
			ypos+=(int)rely;
			movement--;
		}
		else
		{
			xpos=xtarg;
			ypos=ytarg;
		}


	}
	
	public void goHome()
	{
		if (status>0)
		{
			return;
		}
		
		xtarg=xhome;
		ytarg=yhome;
		movement=96;
	}
	
	public void grabbed()
	{
		blink();
		movement=14;
	}
	
	
}
