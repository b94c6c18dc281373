/*
 * Pauses a rigged hand with the left soft key after the player's draw. FIRE resumes the same game
 * in state 3 with the drawn tile kept, and the third pause entry returns to the main menu.
 */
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
        Emulator.awaitScene(PauseMenuScreen.class);
        // stateBeforePause holds state 3, which the resumed hand is back in.
        assertEquals(3, MahjongGame.stateBeforePause);
        Emulator.action(Canvas.FIRE);
        Emulator.await("hand resumed", () -> Scene.current == game);
        assertEquals(3, MahjongGame.state);
        assertEquals(1, Emulator.getInt(game, "drawn"));

        Emulator.key(Emulator.LEFT_SOFT);
        Scene pause = Emulator.awaitScene(PauseMenuScreen.class);
        Emulator.action(Canvas.DOWN);
        Emulator.action(Canvas.DOWN);
        assertEquals(2, Emulator.getInt(pause, "selection"));
        Emulator.action(Canvas.FIRE);
        Emulator.awaitScene(HomeScreen.class);
        assertSame(HomeScreen.class, Scene.current.getClass());
    }
}
