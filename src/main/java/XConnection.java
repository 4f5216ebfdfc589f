/*
 * MIDlet that creates the Clock canvas once, shows it and runs it on its own thread, then forwards
 * start and pause to showNotify and hideNotify.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class XConnection extends MIDlet{
	
	public static XConnection instance;
	private boolean firstStart = true;
	public static Clock canvas;

		public XConnection() {
			instance = this;
		}
		
		public void startApp() {
			if(this.firstStart) {
				canvas = new Clock();
				Display.getDisplay(this).setCurrent(canvas);
				new Thread(canvas).start();
				firstStart = false;
			}
			// Every start, resumes included, marks the screen dirty.
			ScreenRenderer.dirty = true;
			canvas.showNotify();
		}

		public void pauseApp() {
			canvas.hideNotify();
		}

		public void destroyApp(boolean unconditional) {
			canvas=null;
			Display.getDisplay(this).setCurrent(null);
			notifyDestroyed();
			
		}
	
}
