import javax.microedition.midlet.MIDlet;

public class Joymaster extends MIDlet {

    public void startApp() {
        // Shows the loading screen only on first start; a resume from pause keeps the current
        // screen.
        if (GameCanvas2.getRunState() == 0) {
            try {
                GameCanvas2.startScene(new LoadingScreen());
            } catch (Exception e) {
            }
        }
        // Marks the app as running, both on first start and on resume.
        GameCanvas2.setRunState(1);
    }

    public void pauseApp() {
        GameCanvas2.setRunState(2);
    }

    public void destroyApp(boolean unconditional) {
        GameCanvas2.setRunState(0);
    }

    public Joymaster() {
        GameCanvas2.initialize(this);
    }
}
