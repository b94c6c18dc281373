import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class PauseTest {

    @Test
    public void theLeftSoftKeyPausesAHandThatResumesOrQuits() throws Exception {
        Emulator.start("pause");
        MahjongGame game = Emulator.startHand();
        Emulator.deal(game, HandTest.PLAYER, HandTest.OPPONENT, 10);
        Emulator.awaitPlayersDraw(game);

        Emulator.key(Emulator.LEFT_SOFT);
        Emulator.awaitScene(MainMenuScreen.class);
        assertEquals(3, MahjongGame.stateBeforePause);
        Emulator.action(Canvas.FIRE);
        Emulator.await("hand resumed", () -> GameCanvas2.current == game);
        assertEquals(3, MahjongGame.state);
        assertEquals(1, Emulator.getInt(game, "drawn"));

        Emulator.key(Emulator.LEFT_SOFT);
        GameCanvas2 pause = Emulator.awaitScene(MainMenuScreen.class);
        Emulator.action(Canvas.DOWN);
        Emulator.action(Canvas.DOWN);
        assertEquals(2, Emulator.getInt(pause, "selection"));
        Emulator.action(Canvas.FIRE);
        Emulator.awaitScene(EndScreen.class);
        assertSame(EndScreen.class, GameCanvas2.current.getClass());
    }
}
