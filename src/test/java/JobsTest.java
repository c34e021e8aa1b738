/*
 * Drives the game through Phone one job at a time: start-up, menus, mode and character choice,
 * practice and challenge rounds, continues, saving on quit, high scores, options, help, hiding and
 * sound. Several tests build a round with Phone.save, ball and targets, store it as the saved game
 * and reach it through Continue, so play starts from a known state. Results come from painted text
 * runs, white highlighted runs, single pixels compared with image colours, fields parsed from
 * saveState, record store contents and the stream of the Sound that is playing. Timed behaviour is
 * polled with waitFor deadlines.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;

import org.junit.Test;

/** One test for each job the game offers a player, played on the emulated phone. */
public class JobsTest {

    /** A practice round whose next touch of the ball, falling onto the rider's head, is the 50th. */
    static final String PRACTICE_AT_49 = Phone.save("score=49", Phone.ball(90, 138, 0), "null.");
    /** A round over, its panel about to close with a total of 120. */
    static final String ROUND_OVER_AT_120 = Phone.save("state=32 stateTimer=26 distance=120", Phone.ball(10, 100, 0), "null.");

    /**
     * Uses reset rather than menu so the logo phase is seen. FIRE during the logo must leave the
     * splash in place, and the prompt must take at least 1500 ms to appear.
     */
    @Test
    public void startShowsLogoThenSplashWithIntroAndFireOpensTheMenu() throws Exception {
        Phone.reset();
        long started = System.currentTimeMillis();
        Phone.start();
        assertTrue(Phone.screen() instanceof SplashScreen);
        // The logo paints no text runs, which tells it apart from the intro phase that paints the
        // prompt.
        assertTrue("the logo has no text", Phone.texts().isEmpty());
        Phone.press(Phone.FIRE);
        assertTrue("FIRE waits for the intro", Phone.screen() instanceof SplashScreen);

        Phone.waitShows("Fogo para iniciar", 4000);
        assertTrue(System.currentTimeMillis() - started >= 1500);
        // play() wraps the checked exception so the condition can be a BooleanSupplier; waitFor
        // treats a RuntimeException as not yet true.
        Phone.waitFor("the intro sound", () -> Arrays.equals(Game.encodedText1, play()), 2000);
        Phone.press(Phone.FIRE);
        assertTrue(Phone.screen() instanceof MenuScreen);
        // Opening the menu must leave no Sound in the playing state.
        assertNull(Phone.playing());
    }

    @Test
    public void mainMenuWrapsAndQuitRemovesAFinishedGame() throws Exception {
        // A round saved in state 32 with stateTimer 26 closes its panel by itself once continued,
        // so the menu is reached with a finished round behind it.
        Phone.continueSaved(Phone.save("state=32 stateTimer=26", Phone.ball(10, 100, 0), "null."));
        Phone.waitFor("the finished round to return to the menu", () -> Phone.shows("Novo jogo"), 3000);
        List<String> menu = Phone.texts();
        assertTrue(menu.containsAll(Arrays.asList("Game", "Novo jogo", "Ponto m\u00e1ximo", "Op\u00e7\u00f5es", "Instru\u00e7\u00f5es", "Sair")));
        // The finished round is not offered again, so the bar starts on Novo jogo.
        assertFalse("a finished round is not continued", menu.contains("Continue"));
        assertEquals("Novo jogo", Phone.selected());
        // The ball image's top-left colour; ballTop looks for it in column 160 of the painted
        // menu, and a change in its row shows the ball moves.
        int ball = Phone.colourOf(Image.createImage("/game/ball.png"), 0, 0);
        int top = ballTop(ball);
        Phone.waitFor("the ball to bounce", () -> ballTop(ball) != top, 1000);
        // UP from Novo jogo wraps round to Instruções, and DOWN comes back.
        Phone.press(Phone.UP);
        assertEquals("Instru\u00e7\u00f5es", Phone.selected());
        Phone.press(Phone.DOWN);
        assertEquals("Novo jogo", Phone.selected());

        // The right soft key quits; the saved-game store must then be empty because the round was
        // finished.
        Phone.press(Phone.SOFT_RIGHT);
        assertFalse("the MIDlet ended", Phone.running());
        assertNull(Phone.record(Phone.SAVED_GAME));
    }

    @Test
    public void newGameOffersBothModesAndGoesBack() throws Exception {
        Phone.menu();
        Phone.choose("Novo jogo");
        assertTrue(Phone.texts().containsAll(Arrays.asList("Selecionar", "Praticar", "Desafio", "Voltar")));
        // The mode menu opens on Praticar, and the right soft key returns to the main menu with
        // Novo jogo still selected.
        assertEquals("Praticar", Phone.selected());
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals("Novo jogo", Phone.selected());
    }

    @Test
    public void characterChoiceStartsTheGameWithThatCharacter() throws Exception {
        Phone.menu();
        Phone.choose("Novo jogo");
        // Desafio opens a SplashScreen, which the right soft key leaves for the menu.
        Phone.choose("Desafio");
        assertTrue(Phone.screen() instanceof SplashScreen);
        Phone.press(Phone.SOFT_RIGHT);
        assertTrue("the right soft key goes back", Phone.screen() instanceof MenuScreen);

        Phone.choose("Novo jogo");
        Phone.choose("Praticar");
        int grid = Phone.colourOf(Image.createImage("/game/characters.png"), 0, 0);
        int covered = Phone.colourOf(Image.createImage("/game/bg.png"), 0, 0);
        // The selected cell at (56, 72) must blink from the grid colour to the background colour
        // and back.
        Phone.waitFor("the first cell to blink", () -> Phone.pixel(56, 72) == covered, 1500);
        Phone.waitFor("the first cell to blink back", () -> Phone.pixel(56, 72) == grid, 1500);
        // RIGHT then DOWN from the first cell, then FIRE, must start the game with character 3.
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the game", () -> Phone.screen() instanceof GameScreen, 3000);
        assertEquals(3, Phone.roundField("character"));
        assertTrue(Phone.shows("Comece!"));
        // Character 3's rider is drawn from /chr/4.png, one past its index.
        assertEquals("the rider comes from /chr/4.png", Phone.colourOf(Image.createImage("/chr/4.png"), 0, 0), Phone.pixel(100, 170));
        // Index 33 is the ball's jump height: 25 round fields, one empty piece left by splitting
        // ",.", then the ball's field 7.
        assertEquals("character 3's ball height", "152", Phone.round()[33]);
    }

    @Test
    public void practiceScoresTouchesClearsAtFiftyAndEndsWhenTheBallLands() throws Exception {
        // The ball at (90, 138) drops from rest onto the rider at x 88, and that touch is the
        // 50th, which clears level 0.
        Phone.continueSaved(PRACTICE_AT_49);
        assertTrue(Phone.shows("Comece!"));
        Phone.press(Phone.FIRE);
        Phone.waitShows("N\u00edvel completo", 2000);
        Phone.waitFor("level 1 to wait for a key", () -> Phone.shows("Comece!"), 15000);
        assertEquals(1, Phone.roundField("level"));
        // The 50 touches are carried into distance on the way to level 1.
        assertEquals(50, Phone.roundField("distance"));
        // Level 1's background comes from /bg/2.png, checked at one pixel.
        assertEquals("level 1 has its own background", Phone.colourOf(Image.createImage("/bg/2.png"), 0, 0), Phone.pixel(5, 170));

        Phone.press(Phone.FIRE);
        // With no key pressed the ball lands and ends the round; the score line starts with
        // "Pontos: 5".
        Phone.waitShows("Fim do jogo", 8000);
        assertTrue(Phone.texts().stream().anyMatch(text -> text.startsWith("Pontos: 5")));
    }

    @Test
    public void challengeHitScoresByLaneAndClearingStartsTheNextLevel() throws Exception {
        // The ball at (30, 62) lies on a lane 4 target at (30, 60) aged 20, and collected 9 is one
        // short of level 0's goal of 10, painted as x09.
        Phone.continueSaved(Phone.save("mode=1 collected=9 continues=2", Phone.ball(30, 62, 0), Phone.targets("30,60,0,20,4")));
        assertTrue(Phone.texts().containsAll(Arrays.asList("Acerte 10 blocos!", "x09")));
        Phone.press(Phone.FIRE);
        Phone.waitShows("N\u00edvel completo", 2000);
        Phone.waitShows("Acerte 12 blocos!", 15000);
        assertEquals(1, Phone.roundField("level"));
        // Lane 4 is worth 200 points, added to distance.
        assertEquals("lane 4 scores 200", 200, Phone.roundField("distance"));
        // The counter starts again at x00 for level 1's goal of 12.
        assertTrue(Phone.shows("x00"));
    }

    @Test
    public void continueOfferRestoresLivesAndTakesOneContinue() throws Exception {
        // A ball at y 163 with no jump lands at once; with one life left this opens the continue
        // panel counting down from 10, with 2 continues.
        Phone.continueSaved(Phone.save("mode=1 lives=1 continues=2", Phone.ball(10, 163, 0), Phone.targets()));
        Phone.press(Phone.FIRE);
        Phone.waitShows("Continuar", 2000);
        assertTrue(Phone.texts().containsAll(Arrays.asList("10", "Continuar: 2")));
        assertArrayEquals(Game.encodedText5, Phone.playing());

        Phone.press(Phone.FIRE);
        assertTrue(Phone.shows("Acerte 10 blocos!"));
        // Accepting restores 3 lives and spends one continue.
        assertEquals(3, Phone.roundField("lives"));
        assertEquals(1, Phone.roundField("continues"));

        // cloudX advances about once per 91 ms; after 910 ms more than elapsed/91 + 2 steps would
        // mean more than one update thread is running.
        Phone.press(Phone.FIRE);
        long started = System.currentTimeMillis();
        int clouds = (Integer) Phone.read(Phone.screen(), "cloudX");
        Phone.pause(910);
        int ticks = (Integer) Phone.read(Phone.screen(), "cloudX") - clouds;
        assertTrue("one update thread: " + ticks, ticks <= (System.currentTimeMillis() - started) / 91 + 2);
    }

    @Test
    public void leavingDuringPlayAndContinuingReturnsToTheSameRound() throws Exception {
        Phone.menu();
        Phone.newGame("Praticar");
        Phone.press(Phone.FIRE);
        Phone.pause(300);
        // The left soft key during play goes to the menu with Continue selected.
        Phone.press(Phone.SOFT_LEFT);
        assertTrue(Phone.screen() instanceof MenuScreen);
        assertEquals("Continue", Phone.selected());

        Phone.pause(200);
        Phone.press(Phone.FIRE);
        // The continued round waits for a key in state 1, so its serialised fields must not change
        // over 300 ms.
        String[] left = Phone.round();
        assertTrue(Phone.shows("Comece!"));
        Phone.pause(300);
        assertArrayEquals("the round waits for a key", left, Phone.round());
        assertEquals(1, Phone.roundField("state"));
    }

    @Test
    public void quittingSavesTheRoundAndTheNextStartContinuesIt() throws Exception {
        Phone.menu();
        // RIGHT moves the choice to character 1 before FIRE starts the challenge.
        GameScreen played = Phone.newGame("Desafio", Phone.RIGHT);
        Phone.press(Phone.FIRE);
        Phone.pause(1500);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.pause(200);
        Phone.press(Phone.SOFT_RIGHT);
        assertFalse(Phone.running());
        String saved = new String(played.saveState());
        // Mode 1, character 1, level 0, state 1 in FIELDS order.
        assertTrue(saved.startsWith("1,1,0,1,"));
        assertEquals(saved, Phone.record(Phone.SAVED_GAME));

        Phone.start();
        Phone.toMenu();
        assertEquals("Continue", Phone.selected());
        Phone.press(Phone.FIRE);
        // The restarted round must serialise to exactly the stored record.
        assertEquals(saved, new String(((GameScreen) Phone.screen()).saveState()));
    }

    @Test
    public void newHighScoreAsksForTheNameAndShowsItInTheTable() throws Exception {
        // The scores record holds 100 for mode 0; the round's 120 beats it, so closing the panel
        // asks for a name in a TextBox.
        Phone.continueSaved(ROUND_OVER_AT_120, Phone.SCORES, "0;100;OLD;");
        Phone.waitFor("the name entry", () -> Phone.current() instanceof TextBox, 3000);
        TextBox name = (TextBox) Phone.current();
        assertEquals("Entre o nome:", name.getTitle());
        name.setString("ANA");
        Phone.game.commandAction(Game.okCommand, name);
        // The mode 0 record is replaced, not added to.
        assertEquals("0;120;ANA;", Phone.record(Phone.SCORES));
        Phone.waitFor("the score table", () -> Phone.canvas() != null, 2000);
        // The table paints the new entry's name and score in white.
        assertEquals(Arrays.asList("ANA", "120"), Phone.highlighted());

        Phone.press(Phone.FIRE);
        assertEquals("Novo jogo", Phone.selected());
    }

    @Test
    public void highScoreTableShowsEachModeAndGoesBack() throws Exception {
        Phone.menu(Phone.SCORES, "1;350;BOB;");
        Phone.choose("Ponto m\u00e1ximo");
        // Only mode 1 has a record, so Vazio and BOB with 350 are painted, and nothing is white
        // because no entry is new.
        assertEquals(Arrays.asList("Ponto m\u00e1ximo", "Praticar", "Desafio", "Vazio", "BOB", "350", "Voltar"), Phone.texts());
        assertTrue(Phone.highlighted().isEmpty());
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals("Ponto m\u00e1ximo", Phone.selected());
    }

    @Test
    public void optionsStoreTheSoundSettingAndClearTheScores() throws Exception {
        Phone.menu(Phone.SCORES, "0;100;OLD;");
        Phone.choose("Op\u00e7\u00f5es");
        assertEquals("Som", Phone.selected());
        // Marcar appears only while the selected option is unchecked, so its absence means Som
        // starts on.
        assertFalse("Som starts checked", Phone.shows("Marcar"));
        Phone.press(Phone.FIRE);
        assertTrue(Phone.shows("Marcar"));
        Phone.press(Phone.DOWN);
        assertEquals("Zerar pontos", Phone.selected());
        // The left soft key marks Zerar pontos and the right one applies: Som is stored as "f",
        // the scores store is emptied, and the confirmation stays at least 1500 ms before the menu
        // returns.
        Phone.press(Phone.SOFT_LEFT);
        long applied = System.currentTimeMillis();
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals("f", Phone.record(Phone.SETTINGS));
        assertNull(Phone.record(Phone.SCORES));
        assertTrue(Phone.shows("Zerar pontos"));
        Phone.waitShows("Novo jogo", 4000);
        assertTrue(System.currentTimeMillis() - applied >= 1500);

        // A full stop and start must read Som back from the store.
        Phone.stop();
        Phone.start();
        Phone.toMenu();
        Phone.choose("Op\u00e7\u00f5es");
        assertTrue("Som is read back unchecked", Phone.shows("Marcar"));
    }

    @Test
    public void instructionsScrollBetweenBothEnds() throws Exception {
        Phone.menu();
        Phone.choose("Instru\u00e7\u00f5es");
        List<String> first = Phone.texts();
        assertEquals("Controles:", first.get(1));
        // Index 1 is the first help line, after the title.
        assertEquals("the title, seven lines and Voltar", 9, first.size());
        // UP at the top changes nothing; DOWN moves the text by one line.
        Phone.press(Phone.UP);
        assertEquals(first, Phone.texts());
        Phone.press(Phone.DOWN);
        assertEquals(first.get(2), Phone.texts().get(1));

        // After 100 presses the bottom is reached, and one more DOWN changes nothing.
        for (int i = 0; i < 100; i++) {
            Phone.press(Phone.DOWN);
        }
        List<String> last = Phone.texts();
        assertTrue(last.get(7).endsWith("completar o jogo."));
        Phone.press(Phone.DOWN);
        assertEquals(last, Phone.texts());
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals("Instru\u00e7\u00f5es", Phone.selected());
    }

    @Test
    public void hidingStopsPlayAndSoundAndResumingComesBackThroughTheMenu() throws Exception {
        Phone.continueSaved(Phone.save("mode=1 continues=2", Phone.ball(10, 163, 0), Phone.targets()));
        Phone.press(Phone.FIRE);
        Phone.waitFor("the life-lost sound", () -> Arrays.equals(Game.encodedText5, play()), 2000);
        // minimize pauses the MIDlet without hideNotify, and the sound must stop anyway.
        Phone.minimize();
        assertNull(Phone.playing());
        Phone.show();
        // Showing again lands on the menu with Continue selected, and the keys must still work.
        Phone.pause(300);
        assertTrue(Phone.screen() instanceof MenuScreen);
        assertEquals("Continue", Phone.selected());
        Phone.press(Phone.DOWN);
        assertEquals("keys work after the resume", "Novo jogo", Phone.selected());
        Phone.press(Phone.UP);
        Phone.choose("Continue");
        String[] left = Phone.round();
        Phone.pause(300);
        assertArrayEquals("the round waits for a key", left, Phone.round());
        assertEquals(1, Phone.roundField("state"));

        // Hiding during play freezes the round, so its fields must not change over 300 ms.
        Phone.press(Phone.FIRE);
        Phone.hide();
        String[] hidden = Phone.round();
        Phone.pause(300);
        assertArrayEquals("play stops while hidden", hidden, Phone.round());

        // Hiding and showing during the name entry must bring back the same TextBox.
        Phone.continueSaved(ROUND_OVER_AT_120);
        Phone.waitFor("the name entry", () -> Phone.current() instanceof TextBox, 3000);
        TextBox name = (TextBox) Phone.current();
        Phone.hide();
        Phone.show();
        Phone.pause(300);
        assertTrue(Phone.current() == name);
    }

    @Test
    public void soundPlaysTheEventStreamOnlyWhenSomIsOn() throws Exception {
        Phone.continueSaved(PRACTICE_AT_49);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the level-cleared sound", () -> Arrays.equals(Game.encodedText2, play()), 2000);

        // SETTINGS "f" is what Options stores with Som off, so the same level clear plays nothing.
        Phone.continueSaved(PRACTICE_AT_49, Phone.SETTINGS, "f");
        Phone.press(Phone.FIRE);
        Phone.waitShows("N\u00edvel completo", 2000);
        assertNull(Phone.playing());
    }

    /** How far down the menu's ball is, in the column it bounces in. */
    static int ballTop(int ball) {
        // Scans column 160 from row 0 to 174; -1 means the ball is not there.
        Image menu = Phone.snapshot();
        for (int y = 0; y < 175; y++) {
            if (Phone.colourOf(menu, 160, y) == ball) {
                return y;
            }
        }
        return -1;
    }

    /** The playing stream, for conditions that can't throw. */
    static byte[] play() {
        // Turns the checked exception into a RuntimeException so lambdas can call it.
        try {
            return Phone.playing();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
