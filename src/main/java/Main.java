/*
 * A MIDlet that builds the game canvas once, shows and starts it in startApp, and stops it in
 * destroyApp, while pauseApp does nothing.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class Main extends MIDlet 
{
	//LCDUI objects
	private GameCanvas screen;
	public Display display = Display.getDisplay(this);
	
	static {System.gc();}
	
	
	//Constructor
	public Main() 
	{
		this.screen = new GameCanvas(this);
	}
	
	
	//Entry point
	public final void startApp() 
	{
		display.setCurrent(this.screen);
		this.screen.start();
	}
	
	
	//Exit point
	public final void pauseApp() {}
	public final void destroyApp(boolean unconditional) 
	{
		this.screen.stop();
	}
}
