import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class XConnection extends MIDlet{
	
	public static XConnection instance;
	private boolean started = true;
	public static Clock canvas;

		public XConnection() {
			instance = this;
		}
		
		public void startApp() {
			if(this.started) {
				canvas = new Clock();
				Display.getDisplay(this).setCurrent(canvas);
				Thread myThread = new Thread(canvas);
				myThread.start();		
				started = false;
			}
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
