/*
 * Checks board rules by calling update directly from the tests. Helpers write a chosen colour grid
 * into the game's private slots by reflection, swap tiles through key presses, and step until the
 * score, phase or pending action changes. The @Before zeroes the high-score table, saves level 0
 * and resets unlockedLevel, so saved levels and rankings start from a known state. The tests cover
 * runs and their scores, swaps that fail, the colour-0 special tile, refilling a board with no
 * move, per-level settings, finishing levels, ranking a final score, unsigned record fields and
 * gallery locks.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules the board rests on. The MIDlet's timer is stopped and the game loop is stepped by
 * hand, so every step of a move can be seen.
 */
public class GameRulesTest extends PhoneTest {

    /**
     * These are the game's own numbers: PLAYING and TRANSITION are compared with game.state, and
     * INPUT_WAIT with the private phase field.
     */
    static final int PLAYING = 2, TRANSITION = 6, INPUT_WAIT = 13;

    @BeforeClass
    public static void stopTimer() {
        // With the MIDlet's update timer cancelled, the board moves on only when step is called,
        // so lay and set write fields between updates.
        app.updateTimer.cancel();
    }

    @Before
    public void noScoresOrLevels() {
        for (int i = 0; i < 5; i++) {
            game.highscoreScores[i] = 0;
        }
        saveLevel(0);
        game.unlockedLevel = 0;
    }

    static void step() {
        game.update();
    }

    static void press(int code) {
        // One update runs while the key is held, so the loop sees the key down for exactly one
        // step before it is released.
        app.canvas.keyPressed(code);
        step();
        app.canvas.keyReleased(code);
    }

    /** Starts a level as the menu does and steps until its board has dropped in. */
    static void play(int level) throws Exception {
        game.startLevel(level);
        // Waits at most 300 steps, sleeping 5 ms after each one, so the wait spans wall-clock time
        // as well as steps, until the game is in PLAYING and the phase is INPUT_WAIT.
        for (int i = 0; i < 300 && !(game.state == PLAYING && get(game, "phase").equals(new Integer(INPUT_WAIT))); i++) {
            step();
            Thread.sleep(5);
        }
        // If the bound runs out first, the test fails here instead of going on with a level that
        // is still starting.
        assertEquals(PLAYING, game.state);
    }

    /** Steps until the move in progress has finished. */
    static void settle() throws Exception {
        // Stops once the phase is INPUT_WAIT and no action is pending, or after 500 steps; it
        // asserts nothing, so a move that never settles shows up in the checks that follow.
        for (int i = 0; i < 500 && !(get(game, "phase").equals(new Integer(INPUT_WAIT)) && get(game, "pendingAction").equals(new Integer(0))); i++) {
            step();
        }
    }

    static Cell[][] slots() throws Exception {
        return (Cell[][]) get(game, "slots");
    }

    /** A board with no run and no legal move: colour (x + 2y) % 4 + 1. */
    static int[][] plain() {
        int[][] b = new int[6][6];
        for (int x = 0; x < 6; x++) {
            for (int y = 0; y < 6; y++) {
                // Along a row, x steps the colour by one, so row 0 reads 1,2,3,4,1,2. Down a
                // column, y steps it by two, so column 0 reads 1,3,1,3,1,3. Neither line ever
                // holds three equal colours.
                b[x][y] = (x + 2 * y) % 4 + 1;
            }
        }
        return b;
    }

    static void lay(int[][] colours) throws Exception {
        Cell[][] s = slots();
        for (int x = 0; x < 6; x++) {
            for (int y = 0; y < 6; y++) {
                // Every cell is checked to have step 1 once a move settles, so cells are laid with
                // that value. Positions go 24 pixels per slot, so slot (2,3) sits at (48,72).
                s[x][y].color = colours[x][y];
                s[x][y].step = 1;
                s[x][y].x = x * 24;
                s[x][y].y = y * 24;
            }
        }
    }

    static int[][] board() throws Exception {
        Cell[][] s = slots();
        int[][] b = new int[6][6];
        for (int x = 0; x < 6; x++) {
            for (int y = 0; y < 6; y++) {
                // Copies the colours into a fresh array, so it can be compared with plain() or
                // checked by anyRun.
                b[x][y] = s[x][y].color;
            }
        }
        return b;
    }

    /** Moves the cursor to (x, y), selects it and swaps it with its neighbour that way. */
    static void swap(int x, int y, int direction) throws Exception {
        Cursor cursor = (Cursor) get(game, "cursor");
        // The cursor fields are set directly. The first 5 selects the cell, the direction key
        // turns to its neighbour and the second 5 confirms; each press runs one update.
        cursor.col = x;
        cursor.row = y;
        press('5');
        press(direction);
        press('5');
    }

    /** Steps until the score changes, and returns it. */
    static long firstScore() {
        long before = game.score;
        // Gives up after 100 steps and returns the unchanged score, which the caller's assertion
        // then reports.
        for (int i = 0; i < 100 && game.score == before; i++) {
            step();
        }
        return game.score;
    }

    static boolean anyRun(int[][] b) {
        for (int x = 0; x < 6; x++) {
            for (int y = 0; y < 6; y++) {
                // Looks for three in a row starting at each cell, rightward only while x < 4 and
                // downward only while y < 4, so index x + 2 or y + 2 stays within 5.
                if (x < 4 && b[x + 1][y] == b[x][y] && b[x + 2][y] == b[x][y]) {
                    return true;
                }
                if (y < 4 && b[x][y + 1] == b[x][y] && b[x][y + 2] == b[x][y]) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void swapIntoRunOfThreeClearsItScoresAddsTimeAndRefills() throws Exception {
        play(0);
        int[][] b = plain();
        // Row 0 becomes 5,5,3 with a 5 below at (2,1). Moving down with 8 swaps (2,0) and (2,1),
        // which completes 5,5,5 across row 0.
        b[0][0] = 5;
        b[1][0] = 5;
        b[2][1] = 5;
        lay(b);
        int time = timeLeft();
        swap(2, 0, '8');
        // Clearing three tiles at level 0 scores 30, and the timer gains exactly 2.
        assertEquals(30, firstScore());
        assertEquals(time + 2, timeLeft());
        // Counts are indexed by colour minus one, so colour 5's three tiles land at index 4.
        int[] cleared = (int[]) get(game, "clearedCounts");
        assertEquals(3, cleared[4]);
        settle();
        // the cleared run is refilled and chains are cleared until none is left
        assertFalse(anyRun(board()));
        // After settling, every slot must be at rest with a colour from 1 to 6, so no new colour-0
        // tile may appear here.
        Cell[][] s = slots();
        for (int x = 0; x < 6; x++) {
            for (int y = 0; y < 6; y++) {
                assertEquals(1, s[x][y].step);
                assertTrue(s[x][y].color > 0 && s[x][y].color < 7);
            }
        }
        // Chained runs may add more points, so only a lower bound is checked.
        assertTrue(game.score >= 30);
    }

    @Test
    public void runOfFourAtLevelOneScores50TimesTwo() throws Exception {
        play(1);
        int[][] b = plain();
        // Row 0 reads 5,5,_,5 and a 5 waits below the gap, so the swap makes a run of four, which
        // is worth 100 at level 1.
        b[0][0] = 5;
        b[1][0] = 5;
        b[3][0] = 5;
        b[2][1] = 5;
        lay(b);
        swap(2, 0, '8');
        assertEquals(100, firstScore());
    }

    @Test
    public void swapThatMakesNoRunSwapsBack() throws Exception {
        play(0);
        lay(plain());
        swap(0, 0, '6');
        // Straight after the swap the tiles have traded places: (0,0) holds plain's (1,0) colour,
        // 2. Settling then swaps them back.
        assertEquals(2, board()[0][0]);
        settle();
        assertArrayEquals(plain(), board());
        assertEquals(0, game.score);
    }

    @Test
    public void specialTileClearsEveryTileOfTheOtherColour() throws Exception {
        play(2);
        int[][] b = plain();
        // Colour 0 marks the special tile. Its right-hand neighbour at (1,0) is colour 2, and
        // plain() holds nine 2s, so the swap should score 9 × 5 × 3 = 135.
        b[0][0] = 0;
        lay(b);
        int twos = 0;
        for (int x = 0; x < 6; x++) {
            for (int y = 0; y < 6; y++) {
                twos += b[x][y] == 2 ? 1 : 0;
            }
        }
        swap(0, 0, '6');
        assertEquals(twos * 5 * 3, firstScore());
        assertEquals(twos, ((int[]) get(game, "clearedCounts"))[1]);
    }

    @Test
    public void noLegalMoveLeftRefillsTheBoardWithItsMessage() throws Exception {
        play(0);
        lay(plain());
        set(game, "pendingAction", new Integer(7));
        step();
        assertEquals(TRANSITION, game.state);
        assertEquals(new Integer(2), get(game, "transitionType"));
        assertFalse(java.util.Arrays.deepEquals(plain(), board()));
    }

    @Test
    public void levelsSetColoursTargetsAndDrain() throws Exception {
        // Each row is {level, colorCount, targetCount, timeDrain}. For example, level 4 has 7
        // colours, a target of 7 and a drain of 2.
        int[][] expected = { { 0, 7, 3, 1 }, { 4, 7, 7, 2 }, { 5, 8, 3, 2 }, { 8, 8, 6, 3 }, { 12, 9, 5, 5 } };
        for (int i = 0; i < expected.length; i++) {
            play(expected[i][0]);
            assertEquals(expected[i][1], ((Integer) get(game, "colorCount")).intValue());
            assertEquals(expected[i][2], ((Integer) get(game, "targetCount")).intValue());
            assertEquals(expected[i][3], ((Integer) get(game, "timeDrain")).intValue());
        }
    }

    static void clearTargets() throws Exception {
        int[] cleared = (int[]) get(game, "clearedCounts");
        int target = ((Integer) get(game, "targetCount")).intValue();
        // Fills colorCount - 1 entries. When colorCount is 7 that is indices 0 to 5, the counts
        // for colours 1 to 6.
        for (int c = 0; c < ((Integer) get(game, "colorCount")).intValue() - 1; c++) {
            cleared[c] = target;
        }
        // One update is enough for the game to see the targets met.
        step();
    }

    @Test
    public void clearingEveryTargetRaisesTheLevelScoresAndSavesIt() throws Exception {
        play(2);
        clearTargets();
        // Finishing level 2 moves the game to level 3, gives 300 points, saves level 3 and starts
        // transition type 1. Finishing level 3 uses type 5 instead.
        assertEquals(3, game.level);
        assertEquals(300, game.score);
        assertEquals(3, storedLevel());
        assertEquals(TRANSITION, game.state);
        assertEquals(new Integer(1), get(game, "transitionType"));
        play(3);
        clearTargets();
        assertEquals("level 4 is a milestone", new Integer(5), get(game, "transitionType"));
        assertEquals(4, storedLevel());
    }

    @Test
    public void finishingLevel14WinsAndLeaves14Saved() throws Exception {
        play(14);
        clearTargets();
        // After the last level, state 4 is reached, and the level stays 14 both in play and in
        // storage. Replaying level 14 uses 9 colours.
        assertEquals(4, game.state);
        assertEquals(14, game.level);
        assertEquals(14, storedLevel());
        assertEquals(14, game.unlockedLevel);
        play(game.unlockedLevel);
        assertEquals(9, ((Integer) get(game, "colorCount")).intValue());
    }

    @Test
    public void unsignedFieldsReadBackAreWrittenBackInPlace() {
        // 200 and 60000 lie above the signed 8-bit and 16-bit maxima of 127 and 32767. They
        // therefore read back equal only if these fields are kept unsigned.
        byte[] types = { 7, 8, 3 };
        app.initRecordStore("Unsigned", types, 1);
        Vector v = app.decodeRecord(app.readRecords("Unsigned", 0, 1)[0], types);
        v.setElementAt(new Integer(200), 0);
        v.setElementAt(new Integer(60000), 1);
        v.setElementAt(new Integer(7), 2);
        app.writeRecord("Unsigned", 0, v, types);
        assertEquals(v, app.decodeRecord(app.readRecords("Unsigned", 0, 1)[0], types));
    }

    @Test
    public void gameOverRanksTheScoreInTheTopFive() throws Exception {
        int[] table = { 500, 400, 300, 200, 100 };
        play(0);
        // The score of 300 ties the entry at index 2, and a timeLeft of -1 ends the game on the
        // next update.
        System.arraycopy(table, 0, game.highscoreScores, 0, 5);
        game.score = 300;
        set(game, "timeLeft", new Integer(-1));
        step();
        // a tie goes below the entry it ties with; the rest shift down and the last drops off
        assertEquals(15, game.mode);
        // The tie ranks at index 3, below the equal entry, so 200 shifts down and 100 drops off.
        assertEquals(3, game.insertRank);
        assertArrayEquals(new int[] { 500, 400, 300, 300, 200 }, game.highscoreScores);

        // The table is not reset, so this round ranks against the result of the first.
        play(0);
        // 200 ties the last entry, at index 4, so it would rank at 5, outside the table, which
        // stays as it was.
        game.score = 200;
        set(game, "timeLeft", new Integer(-1));
        step();
        assertEquals("outside the top five: game over screen", 18, game.mode);
        assertEquals(5, game.insertRank);
        assertArrayEquals(new int[] { 500, 400, 300, 300, 200 }, game.highscoreScores);
    }

    @Test
    public void galleryUnlocksAtLevels4And9And14() throws Exception {
        // Each pair is {saved level, locked pictures}: 3 leaves all three locked, 4 and 8 leave
        // two, 9 leaves one and 14 leaves none.
        int[][] levels = { { 3, 3 }, { 4, 2 }, { 8, 2 }, { 9, 1 }, { 14, 0 } };
        for (int i = 0; i < levels.length; i++) {
            saveLevel(levels[i][0]);
            game.handleMenuAction(new MenuItem(7, "gallery", 1, 0), true);
            String[] pages = (String[]) get(game.galleryPage, "pages");
            int locked = 0;
            for (int p = 0; p < pages.length; p++) {
                // A locked page is one that contains this image tag.
                locked += pages[p].indexOf("<img>8.0.124</img>") >= 0 ? 1 : 0;
            }
            assertEquals(3, pages.length);
            assertEquals("locked pictures at level " + levels[i][0], levels[i][1], locked);
            // Fire closes the gallery before the next round opens it again.
            game.galleryPage.keyPressed('5');
        }
    }
}
