/*
 * Checks the rules under the jobs, partly through the running MIDlet and partly by calling Ball,
 * BlockField, TextView and Game's static helpers directly. The phone is reset once for the class,
 * and each MIDlet test then builds its own round with Phone.save and continueSaved, presses keys
 * and reads fields back from saveState. The direct tests restore Ball and BlockField from
 * serialised strings and read results from toString or return values.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the jobs rest on: round play, saving, scores, the ball, the targets, the help text. */
public class RulesTest {

    /**
     * Creates the emulator and empties the stores once; continueSaved resets again for each round
     * it builds.
     */
    @BeforeClass
    public static void phone() throws Exception {
        Phone.reset();
    }

    @Test
    public void challengeAtLevelThreeKeepsItsTargetsThroughQuitAndRestart() throws Exception {
        // One lane 4 target under the ball at (30, 62), and a lane 3 target at (120, 60).
        Phone.continueSaved(Phone.save("mode=1 level=3 continues=2", Phone.ball(30, 62, 0),
                Phone.targets("30,60,0,20,4", "120,60,1,20,3")));
        String restored = new String(((GameScreen) Phone.screen()).saveState());
        // Loaded targets are written back in the same format.
        assertTrue(restored, restored.endsWith(".30,60,0,20,4,true,.120,60,1,20,3,true,."));
        Phone.press(Phone.FIRE);
        Phone.waitFor("the first target hit", () -> Phone.roundField("collected") == 1, 2000);
        Phone.press(Phone.SOFT_LEFT);
        Phone.pause(200);
        Phone.press(Phone.SOFT_RIGHT);
        assertFalse(Phone.running());
        String saved = Phone.record(Phone.SAVED_GAME);
        // After the hit and quitting, the record starts with mode 1, character 0, level 3, state
        // 1; the hit target is saved hidden, and the second target follows with its age now
        // starting with 2.
        assertTrue(saved, saved.startsWith("1,0,3,1,") && saved.contains(",false,.120,60,1,2"));

        Phone.start();
        Phone.toMenu();
        Phone.choose("Continue");
        assertEquals(saved, new String(((GameScreen) Phone.screen()).saveState()));
    }

    @Test
    public void riderWalksWithinTheScreenAndAJumpRunsItsTime() throws Exception {
        // State 1 waits for a key, so the first FIRE only resumes and starts no jump.
        Phone.continueSaved(Phone.save("state=1", Phone.ball(10, 100, 95), "null."));
        Phone.press(Phone.FIRE);
        assertEquals("a key only resumes", 0, Phone.roundField("scrollDir"));
        Phone.canvas().keyPressed(Phone.RIGHT);
        // Walking stops at x 155, which is 176 less the rider's frame width of 21.
        Phone.waitFor("the right edge", () -> Phone.roundField("playerX") == 176 - 21, 3000);
        Phone.canvas().keyReleased(Phone.RIGHT);
        assertEquals(0, Phone.roundField("scrollDir"));
        Phone.canvas().keyPressed(Phone.LEFT);
        Phone.waitFor("walking left", () -> Phone.roundField("playerX") < 150, 1000);
        Phone.canvas().keyReleased(Phone.LEFT);

        // FIRE starts a jump: scrollDir 4, frame height 31 and the rider 15 above the floor at
        // 144; landing restores height 24.
        Phone.press(Phone.FIRE);
        assertEquals(4, Phone.roundField("scrollDir"));
        assertEquals(31, Phone.roundField("frameHeight"));
        assertEquals(144 - 15, Phone.roundField("playerY"));
        Phone.waitFor("the landing", () -> Phone.roundField("playerY") == 144, 1500);
        assertEquals(24, Phone.roundField("frameHeight"));
        assertEquals(0, Phone.roundField("scrollDir"));
    }

    @Test
    public void aLandingBallAndAFadedTargetEachCostALife() throws Exception {
        // The landing ball and a lane 0 target each cost a life, 3 down to 1. The target's age 157
        // reaches 158, which is 14400 / 91, after one update, so it fades. The landing also takes
        // 250 off 300.
        Phone.continueSaved(Phone.save("mode=1 score=300 continues=2", Phone.ball(10, 163, 0),
                Phone.targets("100,60,0,157,0")));
        Phone.press(Phone.FIRE);
        Phone.waitFor("two lives lost", () -> Phone.roundField("lives") == 1, 2000);
        assertEquals("a landing costs 250", 50, Phone.roundField("score"));
    }

    @Test
    public void theRoundEndsWhenTheCountdownRunsOutOrNoContinueIsLeft() throws Exception {
        // State 16 with countdown 1 is the continue panel about to run out; it ends the round and
        // plays encodedText3.
        Phone.continueSaved(Phone.save("mode=1 state=16 countdown=1 continues=1", Phone.ball(10, 100, 0), Phone.targets()));
        assertTrue(Phone.texts().containsAll(Arrays.asList("Continuar", "1", "Continuar: 1")));
        Phone.waitShows("Fim do jogo", 2500);
        assertArrayEquals(Game.encodedText3, Phone.playing());

        // With no continues left, losing the last life goes straight to Fim do jogo.
        Phone.continueSaved(Phone.save("mode=1 lives=1", Phone.ball(10, 163, 0), Phone.targets()));
        Phone.press(Phone.FIRE);
        Phone.waitShows("Fim do jogo", 2000);
        assertFalse(Phone.shows("Continuar"));
    }

    @Test
    public void clearingLevelNineEndsTheChallengeWithTheTotal() throws Exception {
        // Level 9 asks for 28 targets, 10 + 2 × 9; the hit makes 28, and the total of 1200 is
        // distance 1000 plus 200 for lane 4.
        Phone.continueSaved(Phone.save("mode=1 level=9 collected=27 distance=1000 continues=2",
                Phone.ball(30, 62, 0), Phone.targets("30,60,0,20,4")));
        assertTrue(Phone.shows("Acerte 28 blocos!"));
        Phone.press(Phone.FIRE);
        Phone.waitShows("Muito bem!", 2000);
        assertTrue(Phone.texts().containsAll(Arrays.asList("Voc\u00ea conseguiu", "Pontos: 1200")));
        assertArrayEquals(Game.encodedText4, Phone.playing());
    }

    @Test
    public void practiceLevelsMultiplyByTheCharacterAndTurnAtBothEnds() throws Exception {
        // Character 2 multiplies the 50 points by 3; at level 9 practice turns back to 8, and
        // ascending (index 23) becomes false.
        Phone.continueSaved(Phone.save("character=2 level=9 score=49", Phone.ball(90, 138, 0), "null."));
        Phone.press(Phone.FIRE);
        Phone.waitShows("N\u00edvel completo", 2000);
        assertEquals("50 times (character + 1)", 150, Phone.roundField("score"));
        assertEquals(8, Phone.roundField("level"));
        assertEquals("false", Phone.round()[23]);

        // At level 0 with ascending false it turns upward again, to level 1.
        Phone.continueSaved(Phone.save("level=0 score=49 ascending=false", Phone.ball(90, 138, 0), "null."));
        Phone.press(Phone.FIRE);
        Phone.waitShows("N\u00edvel completo", 2000);
        assertEquals(1, Phone.roundField("level"));
        assertEquals("true", Phone.round()[23]);
    }

    @Test
    public void highScoresAreKeptPerModeAndBeatenOnlyByMore() throws Exception {
        Phone.reset();
        Game game = Phone.start();
        // Scores must be strictly greater: 0 never qualifies, and 500 does not beat a stored 500.
        assertFalse("0 never qualifies", game.isHighScore(0, 0));
        assertTrue(game.isHighScore(0, 1));
        game.saveHighScore(1, 350, "BOB");
        game.saveHighScore(0, 40, "ANA");
        game.saveHighScore(1, 500, "CID");
        // One row per mode, each as score then name, with the later mode 1 score replacing the
        // earlier.
        assertArrayEquals(new String[][] {{"40", "ANA"}, {"500", "CID"}}, game.readHighScores());
        RecordStore store = RecordStore.openRecordStore(Phone.SCORES, false);
        assertEquals("one record per mode", 2, store.getNumRecords());
        store.closeRecordStore();
        assertFalse(game.isHighScore(1, 500));
        assertTrue(game.isHighScore(1, 501));
    }

    @Test
    public void ballLandsLowerTurnsAtWallsAndBouncesOffTheRider() throws Exception {
        // Jump 0 drops from rest, and updates of 91 run until it lands or 100 steps pass.
        Ball ball = new Ball(80, 100, 176, 175, 0);
        for (int i = 0; i < 100 && !ball.hasLanded(); i++) {
            ball.update(91);
        }
        assertTrue(ball.hasLanded());
        // Fields 1, 7 and 8: y rests at 162 and the next jump height is 85.
        assertEquals("on the floor, relaunched 10 lower", Arrays.asList("162", "85", "0"), fields(ball, 1, 7, 8));

        ball = new Ball(163, 100, 176, 175, 0);
        ball.update(91);
        // Field 4 is the direction; at x 163 moving right it turns to -1.
        assertEquals("the right wall", Arrays.asList("163", "-1"), fields(ball, 0, 4));
        // Restored at x 1 moving left, it stops at 0 and turns to 1.
        ball.restore("1,100,176,175,-1,1,0,95,0,0,0,100,false,");
        ball.update(91);
        assertEquals("the left wall", Arrays.asList("0", "1"), fields(ball, 0, 4));

        ball.restore("90,139,176,175,1,1,0,95,5000,0,0,139,false,");
        // The rider box is (88, 151, 21, 24) with the head flag and no jump; the bounce sets the
        // height to 91 and counts one head bounce in field 10.
        assertTrue(ball.collide(88, 151, 21, 24, true, false));
        assertEquals("a head bounce", Arrays.asList("91", "0", "1", "139"), fields(ball, 7, 8, 10, 11));
        ball.restore("90,139,176,175,1,1,0,95,5000,0,4,139,false,");
        // With field 10 at 4 a head touch misses, but a jumping rider still bounces the ball and
        // resets the count.
        assertFalse("after four head bounces the ball falls through", ball.collide(88, 151, 21, 24, true, false));
        assertTrue("a jump always bounces", ball.collide(88, 136, 21, 31, true, true));
        assertEquals(Arrays.asList("95", "0", "0"), fields(ball, 7, 8, 10));

        ball.restore("90,139,176,175,1,1,0,95,5000,0,0,139,false,");
        // Without the head flag an overlapping box reverses the direction, and a box far away
        // misses.
        assertTrue(ball.collide(100, 130, 20, 40, false, false));
        assertEquals("a side hit turns it back", "-1", fields(ball, 4).get(0));
        assertFalse(ball.collide(150, 20, 20, 20, false, false));
    }

    @Test
    public void targetsScoreByLaneOnceShownAndAFadeIsReportedOnce() throws Exception {
        BlockField field = new BlockField(Image.createImage("/game/symbols.png"));
        field.startLevel(9, 0);
        // Mirrors the saved layout: a header first with index 0, then each target with index 1.
        field.loadState("0,0,false,", 0);
        int[] lanes = {4, 3, 2, 1, 0};
        for (int i = 0; i < lanes.length; i++) {
            field.loadState((i * 30) + ",60,0,20," + lanes[i] + ",true,", 1);
        }
        int[] points = new int[lanes.length];
        for (int i = 0; i < lanes.length; i++) {
            // A ball two pixels right of each target scores by lane: 200, 100, 75, 50, 25 for
            // lanes 4 down to 0.
            points[i] = field.checkHit(new Ball(i * 30 + 2, 62, 176, 175, 0));
        }
        assertArrayEquals(new int[] {200, 100, 75, 50, 25}, points);

        // Age 5 is still appearing, so it scores 0.
        field.loadState("0,60,0,5,4,true,", 1);
        assertEquals("a target still appearing can't be hit", 0, field.checkHit(new Ball(2, 62, 176, 175, 0)));
        // Age 157 fades after one update; the faded flag is reported once, then cleared.
        field.loadState("60,60,0,157,0,true,", 1);
        field.update();
        assertTrue(field.consumeFadedFlag());
        assertFalse(field.consumeFadedFlag());
    }

    @Test
    public void helpTextWrapsEveryWordIntoTheWidth() throws Exception {
        TextView help = new TextView();
        List<String> lines = new ArrayList<String>();
        List<String> page = page(help);
        lines.addAll(page);
        // Scrolls until the page stops changing, at most 100 times, keeping each new bottom line,
        // index 6.
        for (int i = 0; i < 100; i++) {
            help.scrollDown();
            List<String> next = page(help);
            if (next.equals(page)) {
                break;
            }
            lines.add(next.get(6));
            page = next;
        }
        for (String line : lines) {
            // Every line must fit under 130 pixels in the plain font.
            assertTrue(line, Game.plainFont.stringWidth(line) < 130);
        }
        assertTrue("a blank line between paragraphs", lines.contains(""));
        // The joined lines must give back the help text word for word.
        assertEquals(Arrays.asList(Game.getHelpText().trim().split("\\s+")),
                Arrays.asList(String.join(" ", lines).trim().split("\\s+")));
    }

    @Test
    public void hexDigitsMakeBytesAndSplitOnceCutsAtTheFirstToken() {
        // Each pair of hex digits becomes one byte, so "ff" gives -1.
        assertArrayEquals(new byte[] {10, -1}, Game.hexToBytes("0aff"));
        assertArrayEquals("an odd last digit is dropped", new byte[] {10}, Game.hexToBytes("0af"));
        assertArrayEquals("a pair that isn't hex leaves 0", new byte[] {0, 1}, Game.hexToBytes("zz01"));
        assertArrayEquals(new String[] {"a", "b,c"}, Game.splitOnce("a,b,c", ','));
        // A lone separator splits into two empty strings.
        assertArrayEquals(new String[] {"", ""}, Game.splitOnce(",", ','));
    }

    /**
     * Picks pieces of Ball.toString by their comma index.
     */
    private static List<String> fields(Ball ball, int... indices) {
        String[] all = ball.toString().split(",");
        List<String> picked = new ArrayList<String>();
        for (int index : indices) {
            picked.add(all[index]);
        }
        return picked;
    }

    /**
     * The first seven text runs are one page of help lines.
     */
    private static List<String> page(TextView help) {
        Phone.Recorder recorder = new Phone.Recorder();
        help.paint(recorder);
        return recorder.texts.subList(0, 7);
    }
}
