/*
 * MIDlet entry point whose constructor creates an AppController bound to this MIDlet and shows it
 * as the current screen. startApp and pauseApp only set flags, and destroyApp asks the controller
 * to shut down.
 */
package fennovia;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.AppController;

public class fennovia_2 extends MIDlet {
	public final String VERSION = "1.03";
	public AppController cHandler;
	private Display display;
	public boolean bStarted = false;
	public boolean bPaused = false;
	
	public fennovia_2() {		
		display = Display.getDisplay(this);
		cHandler = new AppController(this);
		display.setCurrent(cHandler);
	}
	
	public void startApp(){
        if (!bStarted)
        	bStarted = true;
	}

	public void pauseApp(){
		bPaused = true;
	}
	
	public void destroyApp(boolean unconditional){
		cHandler.shutdown();
		display = null;
		System.gc();
	}
	
	public boolean Download_version(String connInfo)
	{
		try {
    		// Returns false when platformRequest throws; otherwise returns its result, which in
    		// MIDP is true when the MIDlet must exit before the request can be served.
    		return platformRequest("http://"+connInfo);
		} catch (Exception e) {
		}
		return false;
	}		

}
