import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Runs the Game MIDlet inside MicroEmulator, in this JVM, on a 176x208 screen with memory record
 * stores, and plays it as a player would: keys go to the canvas the MIDlet shows, and results are
 * read from what it paints and stores.
 */
final class Phone {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    static final String SCORES = "kuhs", SETTINGS = "kupf", SAVED_GAME = "kugs";

    private static Common emulator;
    static Game game;

    private Phone() {
    }

    /** Ends the running MIDlet and empties the game's record stores. */
    static void reset() throws Exception {
        if (emulator == null) {
            System.setProperty("java.awt.headless", "true");
            Headless.main(new String[] {"--resizableDevice", "176", "208", "--propertiesjad",
                    "target/classes/META-INF/MANIFEST.MF", "--appclassloader", "system", "Game"});
            emulator = (Common) MIDletBridge.getMicroEmulator();
            game = (Game) MIDletBridge.getCurrentMIDlet();
        }
        stop();
        for (String store : new String[] {SCORES, SETTINGS, SAVED_GAME}) {
            try {
                RecordStore.deleteRecordStore(store);
            } catch (Exception absent) {
            }
        }
    }

    /** Hides and ends the running MIDlet, as the phone does when it is switched off. */
    static void stop() throws Exception {
        if (running()) {
            hide();
            MIDletBridge.getMIDletAccess(game).destroyApp(true);
        }
    }

    /** The phone hides the game: the canvas, when shown, is told, and the MIDlet is paused. */
    static void hide() {
        if (canvas() != null) {
            canvas().hideNotify();
        }
        minimize();
    }

    /** MicroEmulator's window is minimized: the MIDlet is paused, and the canvas is not told. */
    static void minimize() {
        MIDletBridge.getMIDletAccess(game).pauseApp();
    }

    /** The phone shows the game again. */
    static void show() throws Exception {
        MIDletBridge.getMIDletAccess(game).startApp();
    }

    /** Stores one record, as the game would have left it. */
    static void put(String store, String record) throws Exception {
        byte[] bytes = record.getBytes();
        RecordStore rs = RecordStore.openRecordStore(store, true);
        rs.addRecord(bytes, 0, bytes.length);
        rs.closeRecordStore();
    }

    /** The store's first record, or null. */
    static String record(String store) throws Exception {
        RecordStore rs = RecordStore.openRecordStore(store, true);
        try {
            return rs.getNumRecords() == 0 ? null : new String(rs.enumerateRecords(null, null, false).nextRecord());
        } finally {
            rs.closeRecordStore();
        }
    }

    /** Starts the MIDlet, keeping whatever the record stores hold. */
    static Game start() {
        emulator.initMIDlet(true);
        game = (Game) MIDletBridge.getCurrentMIDlet();
        waitFor("the game's canvas", () -> canvas() != null, 2000);
        return game;
    }

    /** A fresh phone holding the given records (store, record, ...), with the main menu shown. */
    static Game menu(String... records) throws Exception {
        reset();
        for (int i = 0; i < records.length; i += 2) {
            put(records[i], records[i + 1]);
        }
        start();
        toMenu();
        return game;
    }

    /** From the main menu, a new game in the mode with the character that the keys move to. */
    static GameScreen newGame(String mode, int... keys) {
        choose("Novo jogo");
        choose(mode);
        for (int key : keys) {
            press(key);
        }
        press(FIRE);
        waitFor("the game", () -> screen() instanceof GameScreen, 3000);
        return (GameScreen) screen();
    }

    /** Waits out the logo and the intro, then opens the main menu with FIRE. */
    static void toMenu() {
        waitFor("the splash to accept FIRE", () -> {
            press(FIRE);
            return canvas().getScreen() instanceof MenuScreen;
        }, 5000);
    }

    static boolean running() {
        return MIDletBridge.getCurrentMIDlet() == game;
    }

    static Displayable current() {
        return Display.getDisplay(game).getCurrent();
    }

    static GameCanvas canvas() {
        return current() instanceof GameCanvas ? (GameCanvas) current() : null;
    }

    static Screen screen() {
        return canvas().getScreen();
    }

    static void press(int keyCode) {
        GameCanvas canvas = canvas();
        canvas.keyPressed(keyCode);
        canvas.keyReleased(keyCode);
    }

    /** Moves the menu bar down to the label and chooses it. */
    static void choose(String label) {
        for (int i = 0; i < 6 && !label.equals(selected()); i++) {
            press(DOWN);
        }
        if (!label.equals(selected())) {
            fail("no menu entry " + label + " in " + texts());
        }
        press(FIRE);
    }

    /** The round as GameScreen serialises it, split into its fields. */
    static String[] round() {
        return new String(((GameScreen) screen()).saveState()).split("[,.]");
    }

    static int roundField(String name) {
        return Integer.parseInt(round()[Arrays.asList(FIELDS).indexOf(name)]);
    }

    private static final String[] FIELDS = ("mode character level state scrollDir playerX playerY distance extra"
            + " hitTimer lives collected lastBonus stateTimer savedFrame score stepScore frame frameWidth"
            + " frameHeight continues countdown scoreReady ascending skyHidden").split(" ");
    private static final String FRESH = "0 0 0 2 0 88 144 0 0 0 3 0 0 0 2 0 0 2 21 24 0 0 true true false";

    /**
     * A saved game in the format Game.loadGame reads: a running practice round at level 0 with
     * three lives, changed by "name=value" pairs, then the ball and the targets ("null." in
     * practice).
     */
    static String save(String changes, String ball, String targets) {
        String[] values = FRESH.split(" ");
        for (String change : changes.split(" ")) {
            if (change.isEmpty()) {
                continue;
            }
            String[] pair = change.split("=");
            values[Arrays.asList(FIELDS).indexOf(pair[0])] = pair[1];
        }
        return String.join(",", values) + ",." + ball + targets;
    }

    /** A ball at (x, y) setting off upwards with the given jump height; with 0 it drops from rest. */
    static String ball(int x, int y, int jump) {
        return x + "," + y + ",176,175,1,1,0," + jump + ",0,0,0," + y + ",false,.";
    }

    /** The target field holding targets given as "x,y,frame,age,lane". */
    static String targets(String... targets) {
        StringBuilder field = new StringBuilder("0,0,false,.");
        for (String target : targets) {
            field.append(target).append(",true,.");
        }
        return field.toString();
    }

    /** Stores the saved game and other records, starts the phone and continues the game. */
    static void continueSaved(String saved, String... otherRecords) throws Exception {
        String[] records = Arrays.copyOf(new String[] {SAVED_GAME, saved}, 2 + otherRecords.length);
        System.arraycopy(otherRecords, 0, records, 2, otherRecords.length);
        menu(records);
        choose("Continue");
    }

    /** The stream of the last Sound the game made, when it is playing; null otherwise. */
    static byte[] playing() throws Exception {
        Object sound = read(game, "sound");
        return ((com.nokia.mid.sound.Sound) sound).getState() == 0 ? (byte[]) read(sound, "data") : null;
    }

    static Object read(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /** What the current screen paints now, as text runs. */
    static List<String> texts() {
        return recorded().texts;
    }

    static boolean shows(String text) {
        return texts().contains(text);
    }

    /** The text painted in white, which is how menus and tables mark the selected entry. */
    static List<String> highlighted() {
        return recorded().white;
    }

    static String selected() {
        List<String> highlighted = highlighted();
        return highlighted.isEmpty() ? null : highlighted.get(0);
    }

    private static Recorder recorded() {
        Recorder recorder = new Recorder();
        screen().paint(recorder);
        return recorder;
    }

    /** What the current screen paints now, as a picture. */
    static Image snapshot() {
        Image image = Image.createImage(176, 208);
        screen().paint(image.getGraphics());
        return image;
    }

    static int pixel(int x, int y) {
        return colourOf(snapshot(), x, y);
    }

    static int colourOf(Image image, int x, int y) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xffffff;
    }

    static void waitShows(String text, long millis) {
        waitFor("\"" + text + "\" on screen", () -> shows(text), millis);
    }

    static void waitFor(String what, BooleanSupplier condition, long millis) {
        long deadline = System.currentTimeMillis() + millis;
        while (true) {
            try {
                if (condition.getAsBoolean()) {
                    return;
                }
            } catch (RuntimeException notYet) {
            }
            if (System.currentTimeMillis() > deadline) {
                fail("timed out waiting for " + what);
            }
            pause(20);
        }
    }

    static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** A Graphics that keeps the text drawn on it, and the runs drawn in white. */
    static final class Recorder extends Graphics {
        final List<String> texts = new ArrayList<String>();
        final List<String> white = new ArrayList<String>();
        private Font font = Font.getDefaultFont();
        private int colour;

        public void drawString(String text, int x, int y, int anchor) {
            texts.add(text);
            if (colour == 0xffffff) {
                white.add(text);
            }
        }

        public void setColor(int rgb) {
            colour = rgb & 0xffffff;
        }

        public int getColor() {
            return colour;
        }

        public void setFont(Font font) {
            this.font = font;
        }

        public Font getFont() {
            return font;
        }

        public void setClip(int x, int y, int width, int height) {
        }

        public void drawImage(Image image, int x, int y, int anchor) {
        }

        public void drawLine(int x1, int y1, int x2, int y2) {
        }

        public void drawRect(int x, int y, int width, int height) {
        }

        public void fillRect(int x, int y, int width, int height) {
        }

        public void fillRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight) {
        }
    }
}
