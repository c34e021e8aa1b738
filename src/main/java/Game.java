/*
 * Runs the application lifecycle and its persistence around the game screens. The constructor
 * reads the sound flag and checks for a saved game, then builds the canvas and the screens that
 * share it; startApp, destroyApp and the show and start methods choose which screen the canvas
 * displays. Data lives in three record stores: one for the sound flag, one for a saved game that
 * destroyApp writes and loadGame replays, and one with a score record per difficulty. inGame and
 * loadRequested decide on exit whether the saved game is written, kept or deleted.
 */
import com.nokia.mid.sound.Sound;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.TextBox;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public class Game extends MIDlet
        implements CommandListener
{

    public static Font plainFont = Font.getFont(32, 0, 0);
    public static Font boldFont = Font.getFont(32, 1, 0);
    public static Font titleFont = Font.getFont(32, 1, 16);
    /**
     * The only command on the name entry box; its label is text 30.
     */
    public static Command okCommand = new Command(getText(30), 4, 1);
    private GameScreen gameCanvas;
    private SplashScreen splashScreen;
    private MenuScreen menuScreen;
    private TextBox nameBox;
    private Sound sound;
    /**
     * Kept from finishLevel until commandAction stores the named high score.
     */
    private int newScoreDifficulty;
    private int newScore;
    private int continues;
    private boolean soundEnabled;
    /**
     * True while there is a game to continue; on exit it decides between saving and deleting the
     * saved game.
     */
    private boolean inGame;
    /**
     * True while a save found at start-up has been neither loaded nor replaced; destroyApp then
     * leaves that save as it is.
     */
    private boolean loadRequested;
    private GameCanvas screenManager;
    /**
     * Byte arrays built from hex text when the class loads and passed to Sound.
     */
    public static final byte encodedText1[] = hexToBytes("024a3a794dc1b185cda081cd8dc99595b8c004003520cb662164d42c28932c9365724cb2934cae55950bb2d184572ecb44d000");
    public static final byte encodedText2[] = hexToBytes("024a3a713195d995b1d5c0c0c9b995dc04003320cb662164d42c28932c9365724cb25515c932a1361265a49865734d00");
    public static final byte encodedText3[] = hexToBytes("024a3a659d85b59481bdd995c804001b0ccb6a3942b4374294354274334254310000");
    public static final byte encodedText4[] = hexToBytes("024a3a759d85b594818dbdb5c1b195d19404001d14cb65684285685e86687166a86685d856856200");
    public static final byte encodedText5[] = hexToBytes("024a3a61b1bdcd95b1a599940400091ccbe45800");
    private final String highScoreStoreName = "kuhs";
    private final String settingsStoreName = "kupf";
    private final String savedGameStoreName = "kugs";
    /**
     * Shared by every store method, each of which opens a store, works on it and closes it, so
     * these calls must not overlap.
     */
    private RecordStore recordStore;
    private RecordEnumeration recordEnum;

    public Game()
    {
        // Creating a sound here gives stopSound an object to query before anything has played.
        sound = new Sound(encodedText1, 1);
        newScoreDifficulty = 0;
        newScore = 0;
        continues = 0;
        inGame = false;
        loadRequested = false;
        // If the store fails, soundEnabled keeps its default of false and no saved game is
        // offered.
        try
        {
            soundEnabled = loadSoundSetting();
            loadRequested = readSavedGame() != null;
            inGame = loadRequested;
        }
        catch(Exception e)
        {
        }
        screenManager = new GameCanvas(this);
        gameCanvas = new GameScreen(this, screenManager);
        splashScreen = new SplashScreen(this, screenManager);
        menuScreen = new MenuScreen(this, screenManager, inGame);
    }

    protected void pauseApp()
    {
        stopSound();
        notifyPaused();
    }

    protected void startApp()
    {
        // A null screen means either that name entry is pending, because showNameEntry clears the
        // canvas screen, or that nothing has been shown yet.
        Screen nextScreen = screenManager.getScreen();
        if(nextScreen == null)
        {
            if(nameBox != null)
            {
                Display.getDisplay(this).setCurrent(nameBox);
                return;
            }
            screenManager.setScreen(splashScreen);
        } else
        if(nextScreen instanceof GameScreen)
            resumeGame();
        if(Display.getDisplay(this).getCurrent() != screenManager)
            Display.getDisplay(this).setCurrent(screenManager);
    }

    /**
     * A game that can be continued is written to the store unless the earlier save is still
     * unloaded; otherwise any saved game is deleted.
     */
    protected void destroyApp(boolean unconditional)
    {
        stopSound();
        if(inGame)
        {
            if(!loadRequested)
                saveGame(gameCanvas.saveState());
        } else
        {
            deleteSavedGame();
        }
    }

    public void quitGame()
    {
        // destroyApp runs first so the save is written or deleted before the MIDlet ends.
        destroyApp(false);
        notifyDestroyed();
    }

    public void resumeGame()
    {
        showMainMenu(inGame);
    }

    public void repaint()
    {
        screenManager.repaint();
    }

    public void showMainMenu(boolean canContinue)
    {
        inGame = canContinue;
        menuScreen.start(inGame);
        screenManager.setScreen(menuScreen);
    }

    public void showCharacterSelect(int mode)
    {
        menuScreen.stopTimer();
        splashScreen.start(mode);
        screenManager.setScreen(splashScreen);
    }

    /**
     * Any nonzero gameMode gets 2 continues. Clearing loadRequested lets destroyApp overwrite the
     * stored save.
     */
    public void startGame(int gameMode, int difficulty)
    {
        loadRequested = false;
        inGame = true;
        continues = gameMode != 0 ? 2 : 0;
        gameCanvas.startLevel(gameMode, difficulty, 0);
        screenManager.setScreen(gameCanvas);
    }

    /**
     * The record reads 'mode,difficulty,score,' and then '.'-terminated parts. For example,
     * '1,0,300,A.B.' starts mode 1 at difficulty 0 with score 300, then calls restoreState with
     * 'A' and index 0, then 'B' and index 1.
     */
    public void loadGame()
    {
        menuScreen.stopTimer();
        if(loadRequested)
        {
            // Cleared first so a later exit saves the resumed game over the old record.
            loadRequested = false;
            int ball = 0;
            // Not null here, since loadRequested is only set when the constructor found a record.
            byte raw[] = readSavedGame();
            String mainFields[] = splitOnce(new String(raw), ',');
            int savedMode = Integer.parseInt(mainFields[0]);
            String diffFields[] = splitOnce(mainFields[1], ',');
            int savedDifficulty = Integer.parseInt(diffFields[0]);
            String scoreFields[] = splitOnce(diffFields[1], ',');
            int savedScore = Integer.parseInt(scoreFields[0]);
            gameCanvas.startLevel(savedMode, savedDifficulty, savedScore);
            String ballData = scoreFields[1];
            while(contains(ballData, '.'))
            {
                String ballFields[] = splitOnce(ballData, '.');
                gameCanvas.restoreState(ballFields[0], ball++);
                ballData = ballFields[1];
            }

            screenManager.setScreen(gameCanvas);
        } else
        if(gameCanvas != null)
        {
            gameCanvas.resumeGame();
            screenManager.setScreen(gameCanvas);
        }
    }

    /**
     * The score and its difficulty are kept for commandAction.
     */
    public void finishLevel(int score, int difficulty)
    {
        // Clearing inGame makes a later exit delete the saved game.
        inGame = false;
        newScore = score;
        newScoreDifficulty = difficulty;
        Runtime.getRuntime().gc();
        if(isHighScore(difficulty, score))
            showNameEntry(score, difficulty);
        else
            showMainMenu(false);
    }

    public void showNameEntry(int score, int diff)
    {
        // At most 6 characters of any kind, prefilled with text 23. Clearing the canvas screen
        // lets startApp come back to this box after a pause.
        nameBox = new TextBox(getText(36), getText(23), 6, 0);
        nameBox.addCommand(okCommand);
        nameBox.setCommandListener(this);
        screenManager.setScreen(null);
        Display.getDisplay(this).setCurrent(nameBox);
    }

    public void commandAction(Command c, Displayable d)
    {
        if(d instanceof TextBox)
        {
            // Uses the score and difficulty that finishLevel kept, then shows the score list for
            // that difficulty.
            saveHighScore(newScoreDifficulty, newScore, ((TextBox)d).getString());
            nameBox = null;
            menuScreen.start(false);
            menuScreen.showScores(newScoreDifficulty);
            screenManager.setScreen(menuScreen);
            Display.getDisplay(this).setCurrent(screenManager);
        }
    }

    /**
     * settings[0] is the sound flag, which is stored; settings[1] asks for every high score to be
     * deleted.
     */
    public void applySettings(boolean settings[])
    {
        soundEnabled = settings[0];
        saveSoundSetting(soundEnabled);
        if(settings[1])
            deleteHighScores();
        settings = null;
    }

    public int getContinues()
    {
        return continues;
    }

    public void setContinues(int continues)
    {
        this.continues = continues;
    }

    /**
     * 0 gives four labels starting with text 4; 1 adds text 3 in front; 2 gives the two modes; any
     * other value gives the two options.
     */
    public static String[] getMenuLabels(int which)
    {
        if(which == 0)
            return new String[] {
                getText(4), getText(5), getText(6), getText(7)
            };
        if(which == 1)
            return new String[] {
                getText(3), getText(4), getText(5), getText(6), getText(7)
            };
        if(which == 2)
            return new String[] {
                getText(11), getText(12)
            };
        else
            return new String[] {
                getText(26), getText(27)
            };
    }

    /**
     * Does nothing with sound off. Otherwise it stops the current clip and plays stream, at gain
     * 255 when triggerOnly is set and 128 otherwise.
     */
    public void playSound(byte stream[], boolean triggerOnly)
    {
        if(soundEnabled)
        {
            stopSound();
            sound = new Sound(stream, 1);
            sound.setGain(triggerOnly ? 0xff : 128);
            sound.play(1);
        }
    }

    public void stopSound()
    {
        if(sound != null && sound.getState() == 0)
            sound.stop();
    }

    /**
     * Two hex digits per byte, so 'ff' becomes -1 after the cast. An odd final digit is dropped,
     * and a pair that fails to parse leaves 0.
     */
    public static byte[] hexToBytes(String hexString)
    {
        byte bytes[] = new byte[hexString.length() / 2];
        for(int i = 0; i < bytes.length; i++)
        {
            String byteString = hexString.substring(i * 2, i * 2 + 2);
            try
            {
                bytes[i] = (byte)Integer.parseInt(byteString, 16);
            }
            catch(NumberFormatException nfe) { }
        }

        return bytes;
    }

    /**
     * Only item 1 follows the stored setting; every other item reports on.
     */
    public boolean isSoundOn(int item)
    {
        switch(item)
        {
        case 1: // '\001'
            return soundEnabled;
        }
        return true;
    }

    /**
     * token must be present, because an index of -1 makes substring throw; callers check contains
     * first. For example, ('3,7,.', ',') gives {'3', '7,.'}.
     */
    public static String[] splitOnce(String srcString, char token)
    {
        int splitIndex = srcString.indexOf(token);
        String parts[] = {
            srcString.substring(0, splitIndex), srcString.substring(splitIndex + 1, srcString.length())
        };
        return parts;
    }

    public static boolean contains(String srcString, char token)
    {
        return srcString.indexOf(token) != -1;
    }

    public void openStore(String storeName)
           throws Exception
    {
        // The true flag creates the store if it does not exist.
        recordStore = RecordStore.openRecordStore(storeName, true);
    }

    public void closeStore()
           throws Exception
    {
        recordStore.closeRecordStore();
    }

    /**
     * Returns true when the store is empty; otherwise only the first character of the first record
     * counts, and 't' means on. Store errors go to the caller.
     */
    public boolean loadSoundSetting()
           throws Exception
    {
        boolean sound = true;
        openStore("kupf");
        recordEnum = recordStore.enumerateRecords(null, null, false);
        if(recordEnum.hasNextElement())
        {
            String s = new String(recordEnum.nextRecord());
            sound = s.charAt(0) == 't';
        }
        recordEnum.destroy();
        closeStore();
        return sound;
    }

    /**
     * Overwrites the first record or adds one, so the store keeps a single 't' or 'f' record;
     * failures are ignored.
     */
    public void saveSoundSetting(boolean sound)
    {
        try
        {
            openStore("kupf");
            recordEnum = recordStore.enumerateRecords(null, null, false);
            byte as[] = ((sound) ? "t" : "f").getBytes();
            if(recordEnum.hasNextElement())
                recordStore.setRecord(recordEnum.nextRecordId(), as, 0, as.length);
            else
                recordStore.addRecord(as, 0, as.length);
            recordEnum.destroy();
            closeStore();
        }
        catch(Exception e) { }
    }

    /**
     * Compares only against the stored score for the same difficulty. With none stored, any
     * positive score qualifies; an equal score does not; a read or parse failure gives false.
     */
    public boolean isHighScore(int difficulty, int score)
    {
        if(score == 0)
            return false;
        int topScore = 0;
        boolean needsUpdate = false;
        try
        {
            String arr[][] = readHighScores();
            if(arr[difficulty][0] != null)
                topScore = Integer.parseInt(arr[difficulty][0]);
            if(topScore < score)
                needsUpdate = true;
        }
        catch(Exception e) { }
        return needsUpdate;
    }

    /**
     * The record 'difficulty;score;name;', such as '1;450;ABC;', replaces the one stored for that
     * difficulty.
     */
    public void saveHighScore(int difficulty, int score, String name)
    {
        try
        {
            StringBuffer record = new StringBuffer();
            record.append(Integer.toString(difficulty)).append(";").append(Integer.toString(score)).append(";").append(name).append(";");
            writeRecordAt(new String(record).getBytes(), difficulty);
        }
        catch(Exception e) { }
    }

    /**
     * Each record is split on ';': the first field picks the row, and the next two fill [row][0]
     * with the score and [row][1] with the name. A row with no record stays null, and a failure
     * returns whatever was read before it.
     */
    public String[][] readHighScores()
    {
        String scores[][] = new String[2][2];
        try
        {
            StringBuffer current = new StringBuffer();
            openStore("kuhs");
            for(recordEnum = recordStore.enumerateRecords(null, null, false); recordEnum.hasNextElement();)
            {
                int setIndex = 0;
                int fieldIndex = 0;
                StringBuffer recBuff = new StringBuffer(new String(recordEnum.nextRecord()));
                for(int i = 0; i < recBuff.length(); i++)
                {
                    char c = recBuff.charAt(i);
                    if(c == ';')
                    {
                        if(fieldIndex == 0)
                            setIndex = Integer.parseInt(current.toString());
                        if(fieldIndex > 0)
                            scores[setIndex][fieldIndex - 1] = current.toString();
                        fieldIndex++;
                        current = new StringBuffer();
                    } else
                    {
                        current.append(c);
                    }
                }

            }

            recordEnum.destroy();
            closeStore();
            return scores;
        }
        catch(Exception e) { }
        return scores;
    }

    /**
     * Overwrites the record whose first character is the digit for index ('0' is 48) and otherwise
     * adds one; only single-digit indexes can match.
     */
    public void writeRecordAt(byte newRecord[], int index)
           throws Exception
    {
        boolean needsAdd = true;
        openStore("kuhs");
        for(recordEnum = recordStore.enumerateRecords(null, null, false); recordEnum.hasNextElement();)
        {
            int recordId = recordEnum.nextRecordId();
            if(new String(recordStore.getRecord(recordId)).charAt(0) - 48 == index)
            {
                recordStore.setRecord(recordId, newRecord, 0, newRecord.length);
                needsAdd = false;
                break;
            }
        }

        if(needsAdd)
            recordStore.addRecord(newRecord, 0, newRecord.length);
        recordEnum.destroy();
        closeStore();
    }

    /**
     * Removes the whole store; openStore recreates it empty the next time.
     */
    public void deleteHighScores()
    {
        try
        {
            RecordStore.deleteRecordStore("kuhs");
        }
        catch(Exception e) { }
    }

    /**
     * Keeps a single saved game by overwriting the first record when one exists.
     */
    public void saveGame(byte rec[])
    {
        try
        {
            openStore("kugs");
            recordEnum = recordStore.enumerateRecords(null, null, false);
            if(recordEnum.hasNextElement())
                recordStore.setRecord(recordEnum.nextRecordId(), rec, 0, rec.length);
            else
                recordStore.addRecord(rec, 0, rec.length);
            closeStore();
        }
        catch(Exception e) { }
    }

    /**
     * Returns null when the store has no record or cannot be opened.
     */
    public byte[] readSavedGame()
    {
        byte savedData[] = null;
        try
        {
            openStore("kugs");
            recordEnum = recordStore.enumerateRecords(null, null, false);
            if(recordEnum.hasNextElement())
                savedData = recordEnum.nextRecord();
            closeStore();
        }
        catch(Exception e) { }
        return savedData;
    }

    public void deleteSavedGame()
    {
        try
        {
            openStore("kugs");
            recordEnum = recordStore.enumerateRecords(null, null, false);
            if(recordEnum.hasNextElement())
                recordStore.deleteRecord(recordEnum.nextRecordId());
            closeStore();
        }
        catch(Exception e) { }
    }

    /**
     * Interface labels by id; 8, 9 and any id not listed give null.
     */
    public static String getText(int id)
    {
        switch(id)
        {
        case 0: // '\0'
            return "Continuar";

        case 5: // '\005'
            return "Ponto m\u00E1ximo";

        case 6: // '\006'
            return "Op\u00E7\u00F5es";

        case 7: // '\007'
            return "Instru\u00E7\u00F5es";

        case 23: // '\027'
            return "Header";

        case 35: // '#'
            return "Vazio";

        case 36: // '$'
            return "Entre o nome:";

        case 11: // '\013'
            return "Praticar";

        case 12: // '\f'
            return "Desafio";

        case 14: // '\016'
            return "Continuar: ";

        case 20: // '\024'
            return "Pontos: ";

        case 16: // '\020'
            return "Comece!";

        case 15: // '\017'
            return "Fogo para continuar";

        case 25: // '\031'
            return "Voc\u00EA conseguiu";

        case 18: // '\022'
            return "blocos!";

        case 17: // '\021'
            return "Acerte ";

        case 24: // '\030'
            return "Muito bem!";

        case 19: // '\023'
            return "N\u00EDvel completo";

        case 22: // '\026'
            return "Ponto m\u00E1ximo";

        case 21: // '\025'
            return "Parab\u00E9ns!";

        case 4: // '\004'
            return "Novo jogo";

        case 3: // '\003'
            return "Continue";

        case 2: // '\002'
            return "Fogo para iniciar";

        case 26: // '\032'
            return "Som";

        case 27: // '\033'
            return "Zerar pontos";

        case 28: // '\034'
            return "Sair";

        case 13: // '\r'
            return "Zerar pontos";

        case 10: // '\n'
            return "Selecionar";

        case 1: // '\001'
            return "Fim do jogo";

        case 8: // '\b'
        case 9: // '\t'
        default:
            return null;

        case 29: // '\035'
            return "Voltar";

        case 34: // '"'
            return "Voltar";

        case 31: // '\037'
            return "Done";

        case 30: // '\036'
            return "OK";

        case 32: // ' '
            return "Sele\347\343o";

        case 33: // '!'
            return "Marcar";
        }
    }

    /**
     * A '\n' ends a paragraph and '\n\n' leaves a blank line; TextView wraps everything else to
     * fit the screen.
     */
    public static String getHelpText()
    {
        return
        "Controles:\n" +
        "Use a seta esquerda e a direita para posicionar seu personagem sob a bola. Pressione fogo para pular. Pule para fazer com que a bola bata no topo da tela. \n\n" +
        "Pr\u00E1tica:\n" +
        "Mantenha a bola no ar e veja quantas vezes voc\u00EA bate na bola sem tocar o ch\u00E3o.\n\n" +
        "Desafio:\n" +
        "Direcione a bola com a parte de cima em dire\u00E7\u00E3o aos blocos que aparecer\u00E3o acima.\n\n" +
        "Os blocos brilham bem antes de desaparecerem. Se um bloco desaparecer antes que voc\u00EA possa bater nele ou se a bola bater no ch\u00E3o, voc\u00EA perder\u00E1 pontos de vida. Se voc\u00EA perder tr\u00EAs pontos de vida, o jogo acaba. Mas, ter\u00E1 a op\u00E7\u00E3o de continuar. Voc\u00EA poder\u00E1 continuar tr\u00EAs vezes at\u00E9 completar o jogo.";
    }

}
