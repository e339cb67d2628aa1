/*
 * Receives the canvas paint and key callbacks. paint draws each visible layer of the application's
 * layer array in array order, clipped to that layer's width and height. Key presses and releases
 * update two bitmasks of game actions and are then passed on to the current screen, and hiding the
 * canvas pauses the application.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class Context extends Canvas {
    
	private int heldActions;
    private int releasedActions;
    
    
	public Context () 
	{
		super ();
	}


	public void paint (Graphics g) 
	{
		// draw only visible layers
		for (int i = 0; i < MainApp.instance.layers.length; i++) 
		{
			
			Page l = MainApp.instance.layers[i];
			if (!l.visible)
				continue;
			
			g.setClip(0, 0, l.width, l.height);
			
			l.paint(g);
			
			
		}

	}

	public void hideNotify () 
	{
		MainApp.instance.pauseApp ();
	}
	
	public void keyPressed(int keyCode)
	{
		int p = getGameAction (keyCode);
		
		if (p != 0 && keyCode != 0) {
			// Each game action code becomes one bit, so several actions fit in one int. A press
			// sets the held bit and clears the released bit, and a release does the reverse.
			p = 1 << p;
			heldActions |= p;				
			releasedActions &= ~p;
		}
		MainApp.instance.currentScreen.keyPressed(keyCode);
		
	}
	
	public void keyReleased(int keyCode)
	{
		int p = getGameAction (keyCode);
		
		if (p != 0 && keyCode != 0) {
			p = 1 << p;
			releasedActions |= p;
			heldActions &= ~p;
		}
		MainApp.instance.currentScreen.keyReleased (keyCode);
				
	}
	
	public int getHeldActions() {
        return heldActions;
    }

	public void resetKeys() 
	{
		heldActions = 0;
		releasedActions = 0;
	}


}
