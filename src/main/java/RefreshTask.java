/*
 * On each timer run, calls update on every active layer whose updateInterval in milliseconds has
 * passed since its lastUpdate, then restamps lastUpdate.
 */
import java.util.TimerTask;

public class RefreshTask extends TimerTask {

    public void run() {
        for (int i = 0; i < MainApp.instance.layers.length; i++) {
            Page currentScreen = MainApp.instance.layers[i];
            if (!currentScreen.active || System.currentTimeMillis() - currentScreen.lastUpdate < currentScreen.updateInterval) {
                continue;
            }
            currentScreen.update();
            currentScreen.lastUpdate = System.currentTimeMillis();
        }
    }
}
