/*
 * MIDlet entry point that registers itself with Scene and maps the lifecycle calls to run states
 * 0, 1 and 2, starting LoadingScreen only from state 0.
 */
import javax.microedition.midlet.MIDlet;

public class Joymaster extends MIDlet {

    public void startApp() {
        if (Scene.getRunState() == 0) {
            try {
                Scene.startScene(new LoadingScreen());
            } catch (Exception e) {
            }
        }
        Scene.setRunState(1);
    }

    public void pauseApp() {
        Scene.setRunState(2);
    }

    public void destroyApp(boolean unconditional) {
        Scene.setRunState(0);
    }

    public Joymaster() {
        Scene.initialize(this);
    }
}
