/*
 * Plays the running MIDlet through its menu and timed key presses, waiting on the game's state
 * while its timer runs. It covers a new game, pausing and resuming, continuing a saved level, the
 * end of a game in and out of the top five, sound, help and the gallery. All tests share one app
 * instance, and each ends back at the menu, so choose() in the next test starts from there.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Each menu item and the game itself, played through keys as a player plays them. */
public class GameplayTest extends PhoneTest {

    static final int PLAYING = 2, PAUSED = 3, TITLE = 11, INPUT_WAIT = 13;

    static void waitForState(final int state) throws Exception {
        waitFor(new Condition() {
            public boolean holds() throws Exception {
                // PLAYING counts only once the phase is INPUT_WAIT as well, so waiting for it
                // means waiting until the board has dropped in.
                return game.state == state && (state != PLAYING || get(game, "phase").equals(new Integer(INPUT_WAIT)));
            }
        }, 5000);
    }

    static void waitForMenu() throws Exception {
        waitFor(new Condition() {
            public boolean holds() {
                return app.currentScreen == app.menuScreen;
            }
        }, 3000);
    }

    /** Pauses with 0 and ends the game from the menu, back to the title. */
    static void endGame() throws Exception {
        key('0');
        waitForMenu();
        // Item 8 is only on the pause menu, so the game must already be paused.
        endFromPauseMenu();
    }

    /** End game (item 8) from the pause menu: the title and the full menu. */
    static void endFromPauseMenu() throws Exception {
        choose(8);
        assertEquals(TITLE, game.state);
        assertArrayEquals(new int[] { 1, 2, 3, 4, 5, 6, 7 }, enabledIds());
    }

    @Test
    public void newGameDealsABoardWithOneSpecialTileAndAMove() throws Exception {
        choose(1);
        assertSame(game, app.currentScreen);
        assertEquals("start message", new Integer(0), get(game, "transitionType"));
        waitForState(PLAYING);
        Cell[][] slots = (Cell[][]) get(game, "slots");
        int specials = 0;
        for (int x = 0; x < 6; x++) {
            for (int y = 0; y < 6; y++) {
                // The special tile is colour 0.
                specials += slots[x][y].color == 0 ? 1 : 0;
            }
        }
        assertEquals(1, specials);
        // hasPossibleMove is private and is called by reflection.
        assertTrue(((Boolean) call(game, "hasPossibleMove")).booleanValue());
        Cursor cursor = (Cursor) get(game, "cursor");
        // Left then up from the corner should leave the cursor where it is. Right then down then
        // takes it to (1,1).
        key('4');
        key('2');
        assertEquals("the cursor stays on the board", 0, cursor.col + cursor.row);
        key('6');
        key('8');
        assertEquals(1, cursor.col);
        assertEquals(1, cursor.row);
        int time = timeLeft();
        // 1.3 s on the running timer must lower timeLeft.
        Thread.sleep(1300);
        assertTrue("the time bar drains", timeLeft() < time);
        endGame();
    }

    @Test
    public void pauseShowsItsMenuAndResumeGoesOnWithoutThePausedTime() throws Exception {
        choose(1);
        waitForState(PLAYING);
        key('0');
        waitForMenu();
        assertEquals(PAUSED, game.state);
        // While paused, only resume (0), sound (4), exit (5), help (6) and end game (8) can be
        // chosen.
        assertArrayEquals(new int[] { 0, 4, 5, 6, 8 }, enabledIds());
        int time = timeLeft();
        // The 2.2 s spent paused must not show up in timeLeft once the game resumes.
        Thread.sleep(2200);
        choose(0);
        assertSame(game, app.currentScreen);
        assertEquals(PLAYING, game.state);
        assertEquals(time, timeLeft());

        // the phone hiding the canvas pauses too
        app.display.setCurrent(new Form("call"));
        // With another Displayable shown in place of the canvas, the pause menu comes back.
        waitForMenu();
        assertEquals(PAUSED, game.state);
        // the phone resumes the MIDlet: the running timer, screens and open record stores stay
        java.util.Timer timer = app.updateTimer;
        RecordStore scores = (RecordStore) app.recordStores.get("ScoreData");
        // Calling startApp a second time must keep the existing timer, game screen and open
        // ScoreData store.
        app.startApp();
        assertSame(timer, app.updateTimer);
        assertSame(game, app.gameScreen);
        assertSame(scores, app.recordStores.get("ScoreData"));
        // The canvas is made current again so the menu can take keys.
        app.display.setCurrent(app.canvas);
        endFromPauseMenu();
    }

    @Test
    public void continueStartsTheSavedLevel() throws Exception {
        saveLevel(5);
        choose(3);
        waitForState(PLAYING);
        assertEquals(5, game.level);
        endGame();
    }

    @Test
    public void gameOverInTheTopFiveTakesAvatarAndInitialsAndStoresThem() throws Exception {
        choose(1);
        waitForState(PLAYING);
        key('0');
        waitForMenu();
        choose(0);
        game.score = 120;
        // The score is set after resuming, and mode 15 is the entry screen for a top-five score.
        timeOut(15);
        key('8'); // avatar 1
        key('6');
        key('8'); // first initial b
        key('6');
        key('6');
        key('2'); // third initial z
        key('6');
        key('6'); // done
        key('5');
        waitForMenu();
        assertEquals(TITLE, game.state);
        assertEquals("1 baz 120", storedScores()[0]);
        assertArrayEquals(new int[] { 1, 2, 3, 4, 5, 6, 7 }, enabledIds());

        // high scores shows the table, and fire returns to the menu
        choose(2);
        assertSame(game, app.currentScreen);
        assertEquals(16, game.mode);
        assertEquals("baz", game.highscoreNames[0]);
        key('5');
        waitForMenu();
        assertEquals("back at the title, though the game was paused once", TITLE, game.state);
    }

    @Test
    public void gameOverOutsideTheTopFiveShowsGameOverAndDone() throws Exception {
        // The stored table is captured first, so the end of the game can be shown to leave it
        // unchanged.
        String[] before = storedScores();
        choose(1);
        waitForState(PLAYING);
        timeOut(18);
        key('6');
        key('5');
        waitForMenu();
        assertEquals(TITLE, game.state);
        assertArrayEquals(before, storedScores());
    }

    @Test
    public void soundSwitchesTheMusicOffAndOn() throws Exception {
        choose(4);
        // choose leaves the selection on the sound item. Its label frame shows whether sound is on
        // or off.
        MenuItem sound = (MenuItem) app.menuScreen.rootMenu.items.elementAt(app.menuScreen.rootMenu.selected);
        assertFalse(app.soundPlayer.soundEnabled);
        assertEquals("off", sound.labels[sound.frameIndex]);
        // The player is fetched before toggling, so its state can be checked after it is closed.
        Player stopped = (Player) get(app.soundPlayer, "player");
        key('5');
        assertTrue(app.soundPlayer.soundEnabled);
        assertEquals("on", sound.labels[sound.frameIndex]);
        assertEquals("the stopped player is released", Player.CLOSED, stopped.getState());

        // a phone that could not start the music at the title has no player to stop
        set(app.soundPlayer, "player", null);
        // With the player field emptied, fire still switches sound off.
        key('5');
        assertFalse(app.soundPlayer.soundEnabled);
    }

    @Test
    public void helpHasThreePagesTurnedWithLeftAndRight() throws Exception {
        choose(6);
        TextScreen help = game.helpForm;
        assertSame(help, app.currentScreen);
        assertTrue(help.useCustomFont);
        assertEquals(3, ((String[]) get(help, "pages")).length);
        key('6');
        key('6');
        assertEquals(new Integer(2), get(help, "pageIndex"));
        key('4');
        assertEquals(new Integer(1), get(help, "pageIndex"));
        key('5');
        waitForMenu();
        assertTrue(app.menuScreen.visible);
    }

    @Test
    public void galleryShowsThreeEntriesLockedUntilLevel4() throws Exception {
        // A saved level of 4 unlocks only the first picture.
        saveLevel(4);
        choose(7);
        assertSame(game.galleryPage, app.currentScreen);
        String[] pages = (String[]) get(game.galleryPage, "pages");
        assertEquals(3, pages.length);
        assertTrue(pages[0].indexOf("<img>8.0.124</img>") < 0);
        assertTrue(pages[2].indexOf("<img>8.0.124</img>") >= 0);
        key('5');
        waitForMenu();
    }
}
