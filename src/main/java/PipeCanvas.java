/*
 * A pipe-connecting puzzle runs on this full-screen canvas, moving between splash, menu, help,
 * high-score, level-entry, about, board and confirmation screens chosen by screenState. Key
 * presses in keyPressed change screens through setState, which starts a thread running run; run
 * paces each screen (splash timing, cursor blinking, flow animation) and requests repaints, and
 * paint draws whatever screen is current. A PipePuzzle holds the game, while setupBoard builds
 * TileSheet sprites for cells, pipe ends, flow markers and the cursor, and syncSpritesWithBoard
 * copies cell flags into sprite frames. Scores, settings and an unfinished game are written as one
 * record by saveSettings and read back by loadSettings. Counters such as frameCounter, charLimit
 * and dirtyFrames are shared by the screens, each giving them its own meaning, and every method
 * except the constructor returns at once unless its guard token matches the same-numbered
 * Guard.tokens entry.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public class PipeCanvas extends FullCanvas implements Runnable {

    /**
     * UI strings looked up by index; entries 10 to 14 are the five difficulty names, so texts[10 +
     * difficulty] gives a label, and entry 45 is the help text whose "~" markers drawWrappedText
     * interprets.
     */
    public static String[] texts;

    /**
     * Fill colour of the board rectangle behind the sprites; setupBoard replaces it with
     * bgColors[difficulty] whenever it rebuilds the sprites.
     */
    public static int bgColor;

    // Colours selected by the "~" markers in wrapped text
    public static int[] pipeColors;
    private Font smallPlainFont;
    private Font smallBoldFont;
    private Font mediumPlainFont;
    private Font mediumBoldFont;
    private Font largeBoldFont;
    /**
     * Chooses the screen in keyPressed, paint and run: 0 splash, 1 menu, 2 help, 3 high scores, 6
     * level-number entry, 7 about, 10 board, and 11, 12 and 13 the quit, score-reset and restart
     * confirmations; setState is the only method that assigns it after construction.
     */
    public static int screenState;
    private static int menuRowCount;
    /**
     * Height of the area above the menu list: the header image height when "hdrm" or "hdrs" loads,
     * otherwise the menu font height plus one.
     */
    private static int headerHeight;
    /**
     * Height of a soft-key label strip; layouts subtract it from the 208-pixel screen height to
     * keep the bottom line free for labels.
     */
    private static int lineHeight;
    private static Font menuFont;
    private static Font infoFont;
    /**
     * Count of required images that failed to load; the constructor clears it, so only failures
     * after that point, during initGame, make initGame throw.
     */
    private static int loadErrors;
    /**
     * Per-screen counter that setState resets: the splash page in state 0, the first character of
     * the help page, the about page number, the blink bit of the level-entry cursor, and the ticks
     * of the flow animation.
     */
    private static int frameCounter;
    /**
     * In state 0 run adds one per 100 ms tick; once it passes titleDelay the splash advances a
     * page, titleTicks restarts and titleDelay becomes 100 until paint sets the delay for the page
     * it drew.
     */
    private static int titleTicks;
    private static int titleDelay;
    private Image logoImage;
    private Image titleImage;
    private Image wp2pImage;
    private Image headerImage;
    private Image rubiksImage;
    private Image backImage;
    /**
     * Top edge of backImage, which is bottom-aligned; 208, the screen bottom, when there is no
     * image.
     */
    private int backY;
    private static Display display;
    // Difficulty, also selects the board background colour
    private static int difficulty;
    /**
     * Best score per difficulty, raised by updateBestScore, cleared from the reset dialog and
     * stored by saveSettings.
     */
    private int[] bestScores;
    /**
     * One value per difficulty, passed to the PipePuzzle constructor and stored as a short with
     * the scores.
     */
    private int[] levelSeeds;
    /**
     * Playing time of the current level; updateElapsedTime derives it from startMillis, and it is
     * saved along with an unfinished game.
     */
    public long elapsedMillis;
    private Thread gameThread;
    private boolean running;
    /**
     * Argument startLevel receives when the board screen is entered: -1 resumes the current board,
     * 0 generates a new level, a typed number n plays level n - 1, and -10, set after each start,
     * only rebuilds the sprites.
     */
    private int pendingLevel;
    /**
     * Clock value elapsedMillis is measured from; -1 defers the start to the next board paint, so
     * time in menus or behind the intro panel is not counted.
     */
    private long startMillis;

    /**
     * True when no level is in progress: the menu then lacks 继续, saveSettings stores no board, and
     * on the board screen run animates the flow instead of blinking the cursor.
     */
    public static boolean gameOver;
    private long frameStartMillis;

    /**
     * Score of the last solved level, shown in the result panel.
     */
    private static int lastScore;

    /**
     * Set when lastScore beat the stored best for its difficulty; it adds the blinking record line
     * to the result panel.
     */
    public static boolean newBest;

    public PipePuzzle board;

    /**
     * While true a panel covers the board: the intro panel of a new level when there is no caption
     * line, or the panel of a solved level; a confirm key clears it.
     */
    private boolean flowActive;
    private int cellWidth;
    private int cellHeight;

    /**
     * Set at the end of initGame, so run loads assets only on its first start.
     */
    private boolean assetsLoaded;
    private int boardX;
    private int boardY;
    private int boardPixelWidth;
    private int boardPixelHeight;
    /**
     * Graphics of the paint in progress, kept so drawResultPanel can draw without a parameter; it
     * is meaningful only during paint.
     */
    private Graphics canvasGraphics;
    private int cellCount;
    /**
     * Number of coming paints that redraw the whole screen rather than only changed parts;
     * setState, hideNotify, startLevel and page turns raise it and paint counts it down.
     */
    private int dirtyFrames;
    /**
     * True while startLevel rebuilds the board, so paint and run skip the board screen meanwhile.
     */
    private boolean busy;
    private Image pipeImage;
    private Image endImage;
    /**
     * One pipe sprite per board cell in row-major order; its frame is the cell's connection flags.
     */
    private TileSheet[] cellSprites;
    /**
     * One moving marker per pipe, up to 7, animated by advanceFlow after a level is solved.
     */
    private TileSheet[] flowSprites;
    /**
     * Two end markers per pipe, up to 14; both ends of pipe n show frame n + 1.
     */
    private TileSheet[] endSprites;
    private TileSheet cursorSprite;
    /**
     * Difficulty the sprites were last built for; setupBoard rebuilds only when this differs, and
     * initGame sets -1 to force the first build.
     */
    private int loadedDifficulty;
    /**
     * Meaning depends on the screen: where the help page stopped drawing, the last about page
     * number, or the count of non-zero best scores that enables the reset label.
     */
    private static int charLimit;
    /**
     * Up to three digits typed on the level-entry screen, never starting with 0.
     */
    private String levelInput;

    /**
     * Board background per difficulty 0..4.
     */
    private final static int[] bgColors;

    /**
     * Time the current run iteration took; the thread then waits only for the rest of
     * frameDelayMillis.
     */
    private long frameWorkMillis;

    private long frameDelayMillis;

    /**
     * Start index of each line laid out by drawWrappedText; entry i + 1 is the index after line
     * i's trailing space or newline, so 16 entries hold at most 15 lines.
     */
    private int[] lineStarts;
    private int wrapLineCount;

    /**
     * Layout values paint recomputes for the screen it is drawing.
     */
    public int margin;

    public int drawY;

    public int headerY;

    public int numberWidth;
    public int textRowHeight;
    public int loopIndex;

    /**
     * Height of the level caption above the board; 0 when it is hidden.
     */
    public static int captionHeight;

    /**
     * Cell sizes of the available "b" images.
     */
    private static int[] sizeCandidates;

    /**
     * Current flow direction of each pipe.
     */
    public int[] flowDirs;

    /**
     * Row 0: length of each scoring time bracket (tenths of a second).
     * Rows 1-5: per difficulty the base score, the penalties per bracket
     * and the minimum score.
     */
    private int[][] levelTables;

    /**
     * All sprites drawn on the board.
     */
    private TileSheet[] spriteList;

    /**
     * Number of sprites in spriteList.
     */
    private int spriteCount;

    /**
     * Entries shown in the menu: 8 while a game can be continued, 7 otherwise.
     */
    private String[] menuItems;
    /**
     * 1 when the 继续 entry is absent, else 0; adding it to a list position gives the item number
     * keyPressed switches on.
     */
    private int firstItemIndex;
    private int menuSize;
    /**
     * Rows that fit below the header; a longer list scrolls.
     */
    private int visibleRows;
    /**
     * List position of the highlighted entry, not the item number.
     */
    private int selectedItem;
    /**
     * List position of the first visible row.
     */
    private int topItem;
    private String menuTitle;
    /**
     * Height above the list taken by the header image or text title.
     */
    private int menuTextHeight;
    private int menuAreaHeight;
    private int menuOffsetY;
    /**
     * Top of the highlighted row from the last full list draw, used to place the icon.
     */
    private int selectionY;
    private Font menuRowFont;
    private int rowHeight;
    private int rowPadding;
    /**
     * Left edge of the scroll-bar strip and right edge of the value column.
     */
    private int scrollBarX;
    private int menuAreaPixels;
    /**
     * Strip of 11 board-cell frames; the frame whose index equals the highlighted item number is
     * drawn left of the row.
     */
    private Image menuIconImage;
    private int menuCellWidth;
    /**
     * After layoutMenu, the height of one icon, taken equal to menuCellWidth.
     */
    private int sampleRows;
    /**
     * Set when list rows must be redrawn; otherwise paintMenuList refreshes only the icon column.
     */
    private boolean menuDirty;
    // Next record to write in the record store
    private static int recordIndex;

    /**
     * Each token is compared with the same-numbered Guard.tokens entry at the top of methods; on a
     * mismatch the method returns at once, doing nothing or returning 0 or null.
     */
    public static int guardToken0 = 65149;
    public static int guardToken1 = 33599;
    public static int guardToken2 = 25359;
    public static int guardToken3 = 31929;
    public static int guardToken4 = 11773;
    public static int guardToken5 = 61846;
    public static int guardToken6 = 3417;
    public static int guardToken7 = 62343;

    static {
        texts = new String[]{"\u7ee7\u7eed", // 0 继续
                "\u65b0\u6e38\u620f", "\u8bf4\u660e", "\u9ad8\u5206", "\u7b49\u7ea7",
                "\u58f0\u97f3", "\u9009\u62e9\u5173\u5361", "\u5173\u4e8e", // 7
                "\u5f00", "\u5173", "\u65b0\u624b", "\u7b80\u5355", "\u4e2d\u7b49",
                "\u56f0\u96be", "\u4e13\u5bb6", // 14
                "\u9009\u62e9", "\u8fd4\u56de", "\u9000\u51fa", "\u66f4\u591a",
                "\u65b0\u6e38\u620f", "\u83dc\u5355", "\u5f97\u5206", "\u8fc7\u5173", // 22
                "\u53d6\u6d88", "\u5f00\u59cb\u6e38\u620f", "\u606d\u559c",
                "\u65b0\u7eaa\u5f55!", "\u6e38\u620f\u7ed3\u675f", "\u4fe1\u606f", "\u7248\u672c", // 29
                ".", "\u5f00\u53d1", "\u51fa\u7248", "", "presents", "\u8f93\u5165\u60f3\u73a9\u7684\u5173\u5361:", // 35
                "\u6682\u505c", "\u91cd\u6765", "\u5173\u5361", "\u4ece\u6765\u8fd9\u5173!",
                "\u79bb\u5f00\u6e38\u620f!", "\u91cd\u7f6e\u9ad8\u5206\u699c!", "\u4f60\u786e\u5b9a?", // 42
                "\u786e\u5b9a", "\u53d6\u6d88", "~d\u8bf4\u660e\n~0\u628a\u76f8\u540c\u7684\u6570\u5b57\u7528\u7ba1\u9053\u8fde\u63a5\u8d77\u6765,\n\u4f8b\u59821\u8fde\u63a51,2\u8fde\u63a52,\u7b49\u7b49.\n\u64a4\u6d88\u79fb\u52a8\u7684\u8bdd,\u53ea\u80fd\u8fd4\u56de.\n\u6bcf\u4e00\u5173\u90fd\u53ea\u6709\u552f\u4e00\u7684\u4e00\u79cd\u89e3\u6cd5!\n\n~d\u5173\u5361\u96be\u5ea6:\n~0\u5728\u6e38\u620f\u4e2d\u6709\u4e94\u79cd\u96be\u5ea6:\n\u65b0\u624b, \u7b80\u5355, \u4e2d\u7b49, \u56f0\u96be, \u4e13\u5bb6.\n\u8bf7\u5728\u4e3b\u83dc\u5355\u4e2d\u9009\u62e9\u4f60\u60f3\u8fdb\u884c\u7684\n\u6e38\u620f\u96be\u5ea6.\n\n~d\u8bc4\u5206\u6807\u51c6:\n~0\u8d62\u5f97\u5206\u6570\u7684\u591a\u5c11\u53d6\u51b3\u4e8e\u4f60\u89e3\u51b3\n\u65b9\u6848\u6240\u7528\u7684\u65f6\u95f4\u548c\u6e38\u620f\u7684\u96be\u5ea6.\n\u5728\u6bcf\u4e00\u4e2a\u96be\u5ea6\u4e2d,\n\u6700\u9ad8\u5f97\u5206\u4f1a\u88ab\u4fdd\u5b58.\n\n~d\u9009\u62e9\u4e00\u4e2a\u5173\u5361\u73a9:\n~0\u6e38\u620f\u542b\u67091000\u72ec\u7279\u62fc\u56fe.\u6bcf\u4e00\u79cd\n\u62fc\u56fe\u90fd\u5bf9\u5e94\u4e00\u4e2a\u6570\u5b57.\n\u5728\u6b63\u5e38\u6a21\u5f0f\u4e2d,\u4f60\u80fd\u5728\u5c4f\u5e55\u7684\u53f3\n\u4e0a\u65b9\u770b\u5230\u4ee3\u8868\u5f53\u524d\u5173\u5361\u7684\u6570\u5b57.\n\u4f60\u53ef\u4ee5\u5728\u4e3b\u83dc\u5355\u4e2d\u7684\"\u9009\u62e9\u5173\u5361\"\n\u6765\u8f93\u5165\u4e00\u4e2a\u6570\u5b57\u6765\u8fdb\u884c\u6e38\u620f.\u5982\n\u679c\u4f60\u8fd9\u6837\u5f00\u59cb\u4e86\u6e38\u620f,\u90a3\u4e48\u4f60\u5c06\n\u4f1a\u5931\u53bb\u5148\u524d\u7684\u5f97\u5206,\u4f46\u4f60\u4ecd\u7136\u80fd\n\u7ee7\u7eed\u6e38\u620f.\n\u8fd9\u4e2a\u6e38\u620f\u6709\u6781\u5176\u7279\u522b\u7684\u4e24\u70b9:\na)-\u901a\u8fc7\u89e3\u5f00\u90a3\u96be\u9898\u800c\u6709\u79cd\u81ea\u8c6a,\n\u8fd9\u540c\u65f6\u4e5f\u662f\u4e00\u79cd\u5bf9\u81ea\u5df1\u7684\u6311\u6218.\n\u4f60\u4e5f\u53ef\u4ee5\u5bf9\u4f60\u7684\u670b\u53cb\u63d0\u51fa\u6311\u6218.\nb)-\u4f60\u5982\u679c\u95ef\u5173\u5931\u8d25\u4e86,\u8fd8\u53ef\u4ee5\u7ee7\n\u7eed\u73a9\u5176\u4ed6\u7684\u5173\u5361.\u4ee5\u540e\u5982\u679c\u8fd8\u60f3\n\u73a9\u4f60\u5931\u8d25\u7684\u5173\u5361,\u90a3\u4e48\u4f60\u8fd8\u80fd\u56de\n\u53bb\u7ee7\u7eed\u5f00\u59cb\u5b83.\n\n~d\u5f97\u5206\u548c\u6280\u5de7:\n~0-\u5728\u6e38\u620f\u4e2d\u6bcf\u4e00\u4e2a\u5173\u5361\u90fd\u662f\u7535\u8111\n\u8bbe\u8ba1\u597d\u7684,\u89e3\u51b3\u8fd9\u96be\u9898\u53ea\u6709\u552f\u4e00\n\u7684\u4e00\u79cd\u65b9\u6cd5,\u4f60\u53ea\u80fd\u81ea\u5df1\u601d\u8003.\n\u4f60\u8981\u77e5\u9053\u6bcf\u5173\u53ea\u6709\u4e00\u79cd\u89e3\u6cd5,\u4f60\n\u53ea\u80fd\u5c3d\u91cf\u6392\u9664\u9519\u8bef,\u627e\u5bfb\u6b63\u786e\u7684\n\u65b9\u6cd5.\n\n-\u8bd5\u7740\u4ece\u8ff7\u9898\u91cc\u627e\u51fa\u8bbe\u8ba1\u8005\u7684\u610f\n\u56fe---\u8fd9\u5728\u56f0\u96be\u7684\u5173\u5361\u4e2d\u5bf9\u4f60\u5341\n\u5206\u6709\u5e2e\u52a9.\n\n-\u4e0d\u8981\u60f3\u592a\u7b80\u5355\u7684\u89e3\u51b3.\u4f60\u80fd\u4ece\u7ba1\n\u9053\u7684\u5177\u4f53\u9014\u5f84\u4e2d\u627e\u5230\u4e00\u4e9b\u89e3\u9898\n\u5e2e\u52a9.\u5b83\u5f80\u5f80\u6709\u5229\u4e8e\u501f\u9274,\u5373\u4f7f\u4f60\n\u770b\u4e0d\u5230.\u5982\u679c\u4e24\u4e2a\u7ba1\u9053\u76f8\u4ea4,\u90a3\u4e48\n\u53e6\u5916\u4e00\u7ba1\u9053\u5c06\u4f1a\u88ab\u65b0\u7ba1\u9053\u6321\u4f4f\n\u4e00\u90e8\u5206.\u4f60\u53ef\u4ee5\u968f\u65f6\u8fd4\u56de\u5230\u7ba1\u9053\n\u5f00\u59cb\u65f6. \n\n-\u5982\u679c\u4f60\u5220\u9664\u4e00\u6761\u9519\u8bef\u7684\u7ebf\u8def,\n\u90a3\u4e48\u4f60\u5c06\u4f1a\u53d1\u73b0\u66f4\u9002\u5408\u4f60\u89e3\u9898\n\u7684\u7ebf\u8def.\u4f46\u662f\u8fd9\u91cc\u6709\u51e0\u70b9\u8bf4\u660e:\n1.\u53ea\u8981\u5149\u6807\u79fb\u52a8,\u5c31\u4f1a\u7ed8\u5236\u51fa\u7ebf\n\u8def. \n\n2.\u753b\u4e00\u4e2a\u8fdc\u79bb\u9519\u8bef\u7ebf\u8def\u7684\u957f\u7ebf\n\u8def,\u4f7f\u9519\u8bef\u8def\u7ebf\u88ab\u622a\u65ad. \n\n3.\u628a\u5212\u7ebf\u65b9\u5f0f\u53d8\u56de\u5230\u79fb\u52a8\u5149\u6807\n\u7684\u65b9\u5f0f. \n\n4.\u7ed3\u675f\u4e00\u6bb5\u9519\u8bef\u7684\u7ebf\u8def. \n\n5.\u5c06\u79fb\u52a8\u5149\u6807\u7684\u65b9\u5f0f\u53d8\u6362\u6210\u5212\n\u7ebf\u65b9\u5f0f. \n\n6.\u628a\u9519\u8bef\u8def\u7ebf\u62c9\u5f00. \n\n7.\u7528\u540c\u6837\u7684\u65b9\u5f0f\u62c9\u5f00\u53e6\u4e00\u90e8\u5206\n\u9519\u8bef\u7684\u7ebf\u8def---\u5b83\u5f80\u5f80\u4e0d\u5982\u6539\u6389\n\u6574\u4e2a\u7ebf\u8def,\u7136\u540e\u4ece\u65b0\u653e\u7f6e\u7ebf\u8def.\n\n\n~d\u63a7\u5236\u65b9\u5f0f:\n~0\u8fdb\u5165\u83dc\u5355\u540e\u7528\u5bfc\u822a\u952e\u79fb\u52a8\u6216\u70b9\n\u51fb\u5bf9\u5e94\u7684\u6570\u5b57\u6765\u9009\u62e9\u9009\u9879.\n\u7528\u5de6\u53f3\u8f6f\u952e\u5bf9\u5e94\u5c4f\u5e55\u5de6\u4e0b&\u53f3\n\u4e0b\u7684\u9009\u9879.\n\n~d\u64cd\u7eb5\u65b9\u5f0f:\n~0\n\u4e0a,\u4e0b,\u5de6,\u53f3 - \n\u79fb\u52a8\n\n*,0-9,\u548c\u4e2d\u5fc3\u952e- \n\u79fb\u52a8/\u5212\u7ebf\n\n # - \n\u91cd\u7f6e\u672c\u5173\n" // 45
        };

        // Initial board fill, replaced per difficulty by setupBoard.
        bgColor = 0xBBBBFF;
        // A marker picks its colour by its second character minus '0', 'a' or 'A', so "~0" selects
        // index 0 (black) and "~d" index 3.
        pipeColors = new int[]{0x000000, 0xAA0000, 0x00AA00, 0x0000AA,
                0xAAAAAA};

        // Board background per difficulty, read as bgColors[difficulty].
        bgColors = new int[]{0x99, 0x880000, 0x4400, 0x660022, 0x551155};
    }

    /**
     * Fonts, scoring tables and splash images are prepared here and the canvas is shown, but
     * nothing animates until setState starts the thread, which loads the game assets in initGame.
     */
    public PipeCanvas(Display display) {
        this.smallPlainFont = Font.getFont(Font.FACE_PROPORTIONAL,
                Font.STYLE_PLAIN, Font.SIZE_SMALL);
        this.smallBoldFont = Font.getFont(Font.FACE_PROPORTIONAL,
                Font.STYLE_BOLD, Font.SIZE_SMALL);
        this.mediumPlainFont = Font.getFont(Font.FACE_PROPORTIONAL,
                Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        this.mediumBoldFont = Font.getFont(Font.FACE_PROPORTIONAL,
                Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        this.largeBoldFont = Font.getFont(Font.FACE_PROPORTIONAL,
                Font.STYLE_BOLD, Font.SIZE_LARGE);
        this.bestScores = new int[5];
        this.levelSeeds = new int[5];
        this.flowSprites = new TileSheet[7];
        this.endSprites = new TileSheet[14];
        this.levelInput = "";
        this.lineStarts = new int[16];
        this.flowDirs = new int[7];
        // Penalty column k of rows 1-5 applies to the bracket whose length is row 0 column k;
        // column 10 has length 0, which makes it absorb all remaining time, and column 11 holds
        // the minimum score.
        this.levelTables = new int[][]{
                // time brackets
                {0, 600, 600, 600,
                        600, 600, 1200, 1200, 3000, 3000, 0, 0},
                // 新手
                {10000, 100, 30, 10,
                        10, 5, 2, 1, 0, 0, 0, 100},
                // 简单
                {30000, 450, 50, 40,
                        20, 10, 5, 1, 1, 1, 0, 500},
                // 中等
                {60000, 500, 200, 100,
                        50, 20, 10, 10, 5, 3, 2, 1000},
                // 困难
                {100000, 600, 250, 150,
                        120, 100, 50, 30, 20, 10, 5, 3000},
                // 专家
                {175000, 800, 450, 350,
                        300, 200, 160, 100, 50, 30, 20, 5000}
        };
        PipeCanvas.display = display;
        screenState = 0;
        titleDelay = 5;
        menuRowCount = 3;
        menuFont = this.mediumBoldFont;
        // Both start at the menu font height plus one; headerHeight is replaced by the header
        // image height below if one loads.
        lineHeight = headerHeight = menuFont.getHeight() + 1;
        logoImage = loadImage("wlogo");
        wp2pImage = loadImage("wlogo0");
        rubiksImage = loadImage("rubiks");
        headerImage = loadImage("hdrm");
        // "hdrs" is tried only when "hdrm" is missing.
        if (headerImage == null) {
            headerImage = loadImage("hdrs");
        }
        if (headerImage != null) {
            headerHeight = headerImage.getHeight();
        }
        titleImage = loadImage("title");
        // Clearing the count makes every image loaded here optional: a missing one stays null and
        // the screens skip it.
        loadErrors = 0;
        display.setCurrent(this);
    }

    /**
     * Registers a sprite for drawing.
     */
    private void addSprite(TileSheet sprite) {
        // Appends to spriteList, whose 111 slots come from allocateSprites; setupBoard adds one
        // sprite per cell plus 7 + 14 + 1, so an 8 by 11 board uses 110 of them.
        if (guardToken7 != Guard.tokens[7]) {
            return;
        }
        this.spriteList[this.spriteCount++] = sprite;
    }

    /**
     * Writes a record at recordIndex and advances it.
     */
    private void saveRecord(RecordStore rs, byte[] record) {
        // A store with fewer records than recordIndex gets a new record, otherwise record
        // recordIndex is overwritten; with recordIndex 1 the first save into an empty store adds
        // record 1 and later saves replace it. A failure is swallowed and recordIndex stays
        // unchanged.
        if (guardToken4 != Guard.tokens[4]) {
            return;
        }
        try {
            if (rs.getNumRecords() < recordIndex) {
                rs.addRecord(record, 0, record.length);
            } else {
                rs.setRecord(recordIndex, record, 0, record.length);
            }
            recordIndex++;
        } catch (Exception e) {
        }
    }

    private void buildMenu(boolean gameOver) {
        if (guardToken4 != Guard.tokens[4]) {
            return;
        }
        PipeCanvas.gameOver = gameOver;
        // With gameOver the list has 7 entries and "继续" (item 0) is left out. Item indices stay
        // absolute, so setMenuItem then skips item 0.
        this.menuItems = new String[gameOver ? 7 : 8];
        // Must follow the array allocation, because it derives menuSize and firstItemIndex from
        // the array length and setMenuItem depends on both.
        layoutSelection();
        setMenuItem(0, texts[0]); // 继续
        setMenuItem(1, texts[1]); // 新游戏
        setMenuItem(2, texts[2]); // 说明
        setMenuItem(3, texts[3]); // 高分
        setMenuItem(6, texts[6]); // 选择关卡
        setMenuItem(7, texts[7]); // 关于
        // Items 4 and 5 show current values and are filled here from difficulty and the sound
        // flag.
        refreshMenuLabels();
        // Highlights the first entry present: 继续 when the game can continue, else 新游戏.
        selectItem(this.firstItemIndex);
    }

    /**
     * Computes the score of a solved level and records a new best score.
     */
    private void updateBestScore() {
        if (guardToken2 != Guard.tokens[2]) {
            return;
        }
        // The score starts at the difficulty's base and loses, bracket by bracket, the tenths
        // spent in that bracket times its penalty divided by ten, then is raised to the minimum.
        // For 简单 (row 2) after 95 s, elapsed is 950: bracket 1 takes 600 tenths costing 27000,
        // leaving 3000; bracket 2 takes the remaining 350 costing 1750, giving 1250, above the 500
        // minimum.
        updateElapsedTime();
        int elapsed = (int) (this.elapsedMillis / 100L);
        int level = this.board.levelIndex + 1;
        int value = this.levelTables[level][0];
        int bracket = 1;
        int dt;

        // Stops once the time is used up or after bracket 10.
        while (bracket < 11 && elapsed > 0) {
            dt = this.levelTables[0][bracket];
            // A zero-length bracket, or one longer than the time left, consumes all remaining
            // time.
            if (dt == 0 || dt > elapsed) {
                dt = elapsed;
            }
            value -= dt * this.levelTables[level][bracket] / 10;
            elapsed -= dt;
            bracket++;
        }
        int minimum = this.levelTables[level][11];
        if (value < minimum) {
            value = minimum;
        }
        newBest = false;
        // Back to the 0-based difficulty index that bestScores uses.
        level--;
        lastScore = value;
        if (value > this.bestScores[level]) {
            this.bestScores[level] = lastScore;
            newBest = true;
        }
    }


    public void setFontStyle(Graphics g, int style) {
        if (guardToken7 != Guard.tokens[7]) {
            return;
        }
        // Keeps the face and size of the current font and changes only its style.
        Font font = g.getFont();
        g.setFont(Font.getFont(font.getFace(), style, font.getSize()));
    }

    private void drawBackground(Graphics g, String title) {
        if (guardToken6 != Guard.tokens[6]) {
            return;
        }
        // The clip is reset to the whole 176 by 208 screen first, since callers may leave a
        // smaller clip set.
        g.setClip(0, 0, 177, 209);
        g.setColor(0x99BBEE);
        g.fillRect(0, 0, 176, 208);

        // Text a caller draws next keeps this colour unless a title is drawn, which switches it to
        // black.
        g.setColor(0x5599);
        g.setFont(menuFont);
        if (backImage != null) {
            g.drawImage(backImage, 88, backY,
                    Graphics.TOP | Graphics.HCENTER);
        }

        g.setFont(mediumBoldFont);
        if (title != null) {
            g.drawString(title, 88, 3, Graphics.TOP | Graphics.HCENTER);
            g.setColor(0);
        }
    }

    private void closeStore(RecordStore rs) {
        if (guardToken7 != Guard.tokens[7]) {
            return;
        }
        // Errors on closing are ignored; for a null store left by a failed open, the call throws
        // and the catch absorbs it.
        try {
            rs.closeRecordStore();
        } catch (Exception e) {
        }
    }

    /**
     * Draws up to two texts and two images centred in a column.
     * @param str1 text above
     * @param img1 first image
     * @param img2 second image
     * @param str2 text below
     */
    private void drawColumn(Graphics g, int top, int height, String str1,
                            Image img1, Image img2, String str2) {
        if (guardToken6 != Guard.tokens[6]) {
            return;
        }
        // The items present are stacked with equal gaps of at most 5 pixels and the block is
        // centred in the height. For height 200 with two 14-pixel texts and a 50-pixel image, 122
        // pixels remain, the two gaps of 61 are capped to 5, and the block starts 56 pixels below
        // top.
        int fontHeight = g.getFont().getHeight();
        int c1h, c2h, i1h, i2h;
        c1h = c2h = i1h = i2h = 0;
        int splits = 0;
        if (str1 != null && str1.length() > 0) {
            splits++;
            c1h = fontHeight;
        }
        if (img1 != null) {
            splits++;
            i1h = img1.getHeight();
        }
        if (img2 != null) {
            splits++;
            i2h = img2.getHeight();
        }
        if (str2 != null && str2.length() > 0) {
            splits++;
            c2h = fontHeight;
        }

        if (splits > 0) {
            int contentHeight = c1h + i1h + i2h + c2h;
            int spaceCount = 0;
            int remainSpace = (height - contentHeight);
            // There is one gap fewer than items; a single item gets no gap and is just centred.
            if (--splits > 0) {
                spaceCount = remainSpace / splits;
                if (spaceCount > 5) {
                    spaceCount = 5;
                }
            }
            int y = top + (remainSpace - spaceCount * splits) / 2;

            if (c1h != 0) {
                // The first text is anchored at its bottom on y + c1h, so its last line ends where
                // the next item begins.
                drawWrappedText(g, str1, 0, 88, y + c1h, 176, 208, 1,
                        Graphics.BOTTOM | Graphics.HCENTER);
                y += c1h + spaceCount;
            }
            if (i1h != 0) {
                g.drawImage(img1, 88, y, Graphics.TOP | Graphics.HCENTER);
                y += i1h + spaceCount;
            }
            if (i2h != 0) {
                g.drawImage(img2, 88, y, Graphics.TOP | Graphics.HCENTER);
                y += i2h + spaceCount;
            }
            if (c2h != 0) {
                drawWrappedText(g, str2, 0, 88, y, 176, 208, 1,
                        Graphics.TOP | Graphics.HCENTER);
            }
        }
    }

    public void drawDialog(Graphics g, String title) {
        if (guardToken7 != Guard.tokens[7]) {
            return;
        }
        // The title is wrapped to end a third of headerHeight above the screen centre at 104, the
        // question texts[42] starts the same distance below it, and the left key shows texts[43]
        // and the right texts[44], matching keyPressed where left confirms and right cancels.
        drawBackground(g, null);
        if (headerImage != null) {
            g.drawImage(headerImage, 88, 2, Graphics.TOP | Graphics.HCENTER);
        }
        g.setFont(menuRowFont);
        int centreY = 104;
        drawWrappedText(g, title, 0, 88, centreY - headerHeight / 3, 176, centreY,
                1, Graphics.BOTTOM | Graphics.HCENTER);
        g.setColor(0);
        drawWrappedText(g, texts[42], 0, 88, centreY + headerHeight / 3, 176,
                centreY, 1, Graphics.TOP | Graphics.HCENTER);
        drawTextLine(g, texts[43], 1);
        drawTextLine(g, texts[44], 0);
    }

    private void drawTextLine(Graphics g, String s, int position) {
        if (guardToken2 != Guard.tokens[2]) {
            return;
        }
        // Position 1 draws at the left soft key and 0 at the right.
        drawLabel(g, s, position, true);
    }

    /**
     * Draws a label: position 0 is the right soft key, 1 the left soft key,
     * any other value is the bottom line of a centred label.
     */
    private void drawLabel(Graphics g, String s, int position, boolean y1) {
        if (guardToken7 != Guard.tokens[7]) {
            return;
        }
        // The box is one pixel wider than the text and lineHeight tall; a 40-pixel label at the
        // right key occupies x 135 to 175. Any other position centres the box on x 88 with its
        // bottom at that y value.
        int w = menuFont.stringWidth(s) + 1;
        int bottom = 208;
        int left;
        switch (position) {
            case 0:
                left = 176 - w;
                break;
            case 1:
                left = 0;
                break;
            default:
                left = 88 - w / 2;
                bottom = position;
                break;
        }
        int y = bottom - lineHeight;
        g.setColor(0x5599);
        g.fillRect(left, y, w, lineHeight);
        g.setColor(0xBFCDF5);
        g.setFont(menuFont);
        g.drawString(s, left + 1, y + 1, Graphics.TOP | Graphics.LEFT);
    }

    private void drawResultPanel() {
        if (guardToken7 != Guard.tokens[7]) {
            return;
        }
        // The panel holds two rows (difficulty and level) plus 4 pixels, and one more row each for
        // the congratulation line, the score when the level counts, and the record line. With fh
        // 18 and all three, rh is 94; the panel is centred above the soft-key strip and clamped to
        // the top.
        infoFont = largeBoldFont;
        int fh = infoFont.getHeight() + 2;
        int rh = fh * 2 + 4;
        if (gameOver) {
            rh += fh;
            if (!board.unscored) {
                rh += fh;
                if (newBest) {
                    rh += fh;
                }
            }
        }
        int sy = (208 - lineHeight - rh) / 2;
        if (sy < 0) {
            sy = 0;
        }
        canvasGraphics.setColor(0xFFFFFF);
        canvasGraphics.fillRect(5, sy, 164, rh);
        canvasGraphics.setColor(0);
        canvasGraphics.drawRect(5, sy, 164, rh);
        sy += 3;
        int y = sy;
        canvasGraphics.setFont(infoFont);
        // The congratulation line appears only after solving; before a new level starts the panel
        // just introduces it.
        if (gameOver) {
            setFontStyle(canvasGraphics, Font.STYLE_BOLD);
            canvasGraphics.setColor(0x5599);
            canvasGraphics.drawString(texts[25], 88, y, Graphics.TOP
                    | Graphics.HCENTER);
            y += fh;
        }
        setFontStyle(canvasGraphics, Font.STYLE_PLAIN);
        canvasGraphics.setColor(0);
        canvasGraphics.drawString(texts[4] + ":", 9, y,
                Graphics.TOP | Graphics.LEFT);
        canvasGraphics.drawString(texts[10 + board.levelIndex], 167,
                y, Graphics.TOP | Graphics.RIGHT);
        y += fh;
        canvasGraphics.drawString(texts[38] + ":", 9, y,
                Graphics.TOP | Graphics.LEFT);
        canvasGraphics.drawString(String.valueOf(board.levelNumber + 1),
                167, y, Graphics.TOP | Graphics.RIGHT);
        y += fh;
        if (gameOver && !board.unscored) {
            if (newBest) {
                // blinking "new record"
                if ((frameCounter & 0x20) < 20) {
                    setFontStyle(canvasGraphics, Font.STYLE_BOLD);
                    canvasGraphics.setColor(0x5599);
                    canvasGraphics.drawString(texts[26], 88, y
                            + fh, Graphics.TOP | Graphics.HCENTER);
                }
                // The score line turns red for a new best.
                canvasGraphics.setColor(0xE00000);
            }
            setFontStyle(canvasGraphics, Font.STYLE_PLAIN);
            canvasGraphics.drawString(texts[21] + ":", 9, y,
                    Graphics.TOP | Graphics.LEFT);
            canvasGraphics.drawString(String.valueOf(lastScore), 167, y,
                    Graphics.TOP | Graphics.RIGHT);
        }
        // The left key reads back after solving and start before playing.
        drawTextLine(canvasGraphics, gameOver ? texts[16] : texts[24], 1);
    }

    /**
     * Word-wraps and draws text starting at chStart; "~" followed by a digit,
     * a lower-case or an upper-case letter switches style and colour.
     * @return the index where drawing stopped
     */
    private int drawWrappedText(Graphics g, String str, int chStart, int x,
                                int y, int endX, int endY, int lineSpace, int anchor) {
        if (guardToken6 != Guard.tokens[6]) {
            return 0;
        }
        // Works in two passes. The first splits the text from chStart into lines at spaces and
        // newlines, adding words while the width stays within endX, and records each line start;
        // endY serves as a height budget, not a coordinate. The second pass moves y up for VCENTER
        // or BOTTOM by the height used and draws each line top-anchored. The returned index is
        // where the next page begins, which the help screen uses for paging.
        Font f = g.getFont();
        int fontHeight = f.getHeight();
        String substr;
        int length = str.length();
        int topY = endY;
        int linebreak = -1;
        int chHead = chStart;
        this.lineStarts[0] = chStart;
        int maxWidth = 0;
        wrapLineCount = 0;
        while (chStart < length) {
            // linebreak holds the next newline at or after the line head; -1 forces a new search
            // once a line ends.
            if (linebreak < 0
                    && (linebreak = str.indexOf("\n", chHead)) < 0) {
                linebreak = length;
            }
            int chEnd;
            if ((chEnd = str.indexOf(" ", chStart)) < 0) {
                chEnd = length;
            }
            if (chEnd > linebreak) {
                chEnd = linebreak;
            }

            substr = str.substring(chHead, chEnd);
            // Markers count only at the start of a line, and this measuring pass applies their
            // style so that widths match what is drawn.
            if (substr.startsWith("~")) {
                char ch = substr.charAt(1);
                if (ch >= '0' && ch <= '9') {
                    f = Font.getFont(f.getFace(), Font.STYLE_PLAIN, f.getSize());
                } else if (ch >= 'a' && ch <= 'j') {
                    // A bold marker after "~a" ends the page once more than a third of the height
                    // is used, so a help heading starts a new page instead of falling near the
                    // bottom.
                    if (ch >= 'b' && endY < topY - topY / 3) {
                        break;
                    }
                    f = Font.getFont(f.getFace(), Font.STYLE_BOLD, f.getSize());
                } else {
                    f = Font.getFont(f.getFace(), Font.STYLE_ITALIC, f.getSize());
                }
                substr = substr.substring(2);
            }
            int lineWidth;
            // A single word wider than endX is still taken whole when it is the first on its line.
            if ((lineWidth = f.stringWidth(substr) - 1) <= endX || chStart == chHead) {
                // the line still fits: take the next word
                if ((chStart = chEnd + 1) < length && chEnd < linebreak) {
                    continue;
                }
                linebreak = -1;
            }
            if (maxWidth < lineWidth) {
                maxWidth = lineWidth;
            }
            if (maxWidth > endX) {
                maxWidth = endX;
            }
            chHead = chStart;
            // The line ends here; chStart is past the separator, so the drawn substring leaves it
            // out.
            this.lineStarts[++wrapLineCount] = chStart;
            endY -= fontHeight;
            // Each line costs fontHeight + lineSpace; with a 180 budget, a 14-pixel font and
            // lineSpace 1, layout stops after the twelfth line, when 1 pixel is left, or earlier
            // at the end of the text.
            if (endY < fontHeight + lineSpace || chStart >= length) {
                break;
            }
            endY -= lineSpace;
        }
        // Height consumed by the laid-out lines, used for vertical anchoring.
        int h = topY - endY;
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= h / 2;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            y -= h;
        }

        // Only the horizontal anchor is kept; y has already been adjusted, so lines are drawn from
        // their top.
        anchor = anchor & (Graphics.LEFT | Graphics.RIGHT | Graphics.HCENTER);
        anchor |= Graphics.TOP;

        h = fontHeight + lineSpace;
        for (int i = 0; i < wrapLineCount; ++i) {
            substr = str.substring(this.lineStarts[i], this.lineStarts[i + 1]
                    - 1);
            // A marker's colour carries into following lines without one, and its style stays on
            // the Graphics font.
            if (substr.startsWith("~")) {
                f = g.getFont();
                int ch = substr.charAt(1);
                if (ch >= '0' && ch <= '9') {
                    g.setFont(Font.getFont(f.getFace(), Font.STYLE_PLAIN, f
                            .getSize()));
                    ch -= '0';
                } else if (ch >= 'a' && ch <= 'j') {
                    g.setFont(Font.getFont(f.getFace(), Font.STYLE_BOLD, f
                            .getSize()));
                    ch -= 'a';
                } else {
                    g.setFont(Font.getFont(f.getFace(),
                            Font.STYLE_ITALIC, f.getSize()));
                    ch -= 'A';
                }
                // The colour index is the marker character minus its range base.
                g.setColor(pipeColors[ch]);
                g.drawString(substr.substring(2), x, y, anchor);
            } else {
                g.drawString(substr, x, y, anchor);
            }
            y += h;
        }
        return chStart;
    }

    private int pickCellSize(int height, int width, int topRows) {
        if (guardToken0 != Guard.tokens[0]) {
            return 0;
        }
        // Returns the largest stored cell size that fits rows by columns within 207 - topRows by
        // 175 pixels. For 8 rows, 11 columns and topRows 29, rows allow 178 / 8 = 22 and columns
        // 175 / 11 = 15, so the last stored candidate of at most 15 is chosen; 0 means none fits.
        int h = (208 - 1 - topRows) / height;
        int w = 175 / width;
        if (h > w) {
            h = w;
        }
        int i = sizeCandidates.length;
        // Scanning from the end favours the highest-numbered "b" image among those that fit; zero
        // padding is skipped.
        while (--i >= 0) {
            if ((sizeCandidates[i] > 0 && sizeCandidates[i] <= h)) {
                return sizeCandidates[i];
            }
        }
        return 0;
    }

    private void initGame() throws Exception {
        if (guardToken5 != Guard.tokens[5]) {
            return;
        }
        // Order matters: computeCellSizes fills sizeCandidates, which layoutMenu reads, and
        // loadSettings sets gameOver, difficulty and scores before layoutMenu builds the menu from
        // them.
        this.assetsLoaded = false;
        this.backY = 208;
        this.backImage = loadImageOptional("mback", false);
        if (this.backImage != null) {
            this.backY = 208 - this.backImage.getHeight();
        }
        this.board = new PipePuzzle(levelSeeds);
        computeCellSizes();
        loadSettings();
        // -1 matches no difficulty, so the first setupBoard builds the sprites.
        this.loadedDifficulty = -1;
        layoutMenu();
        // A required image missing during these steps aborts start-up, and run shows the exception
        // in a form.
        if (loadErrors != 0) {
            throw new Exception("不能装载componenst");
        }
        this.assetsLoaded = true;
    }

    public void computeCellSizes() {
        if (guardToken7 != Guard.tokens[7]) {
            return;
        }
        // Reserved height: a caption line plus the soft-key strip.
        int h = menuFont.getHeight() + lineHeight;
        sizeCandidates = new int[10];
        for (int i = 0; i < sizeCandidates.length; ++i) {
            sizeCandidates[i] = 0;
        }
        // Probes "b9" to "b29", storing each found image's height minus one, up to ten entries;
        // setupBoard and layoutMenu add one again to name the same image.
        for (int b = 9, k = 0; b < 30 && k < sizeCandidates.length; b++) {
            this.endImage = loadImageOptional("b" + b, false);
            if (this.endImage != null) {
                sizeCandidates[k++] = this.endImage.getHeight() - 1;
                // The probe image is released at once; only its size is kept.
                this.endImage = null;
            }
        }
        System.gc();
        // Compares the best cell size for an 11-wide, 8-high board with an 8-wide, 11-high one,
        // reserving only the soft-key strip when nothing fits with the caption. With 29 pixels
        // reserved the wide layout allows 15 pixels and the tall one 16, so a 16-pixel candidate
        // makes the board flip.
        int wideSize = pickCellSize(8, 11, h);
        if (wideSize == 0) {
            wideSize = pickCellSize(8, 11, lineHeight);
        }
        int tallSize = pickCellSize(11, 8, h);
        if (tallSize == 0) {
            tallSize = pickCellSize(11, 8, lineHeight);
        }
        PipePuzzle.setFlipped(tallSize > wideSize);
    }

    private static Image loadImage(String name) {
        if (guardToken0 != Guard.tokens[0]) {
            return null;
        }
        return loadImageOptional(name, true);
    }

    private static Image loadImageOptional(String name, boolean required) {
        if (guardToken2 != Guard.tokens[2]) {
            return null;
        }
        Image image = null;
        try {
            // The image is read from "/name.png" among the application resources; a missing one
            // yields null and is counted in loadErrors only when required.
            image = Image.createImage("/" + name + ".png");
        } catch (IOException e) {
            if (required) {
                loadErrors++;
            }
        }
        return image;
    }

    private void drawBoard(Graphics g) {
        if (guardToken3 != Guard.tokens[3]) {
            return;
        }
        // Sprites are drawn in the order setupBoard registered them (cells, flow markers, end
        // markers, cursor), so later ones cover earlier ones. Each is clipped to one tile, and its
        // sheet is offset by tileX and tileY so only the current frame shows.
        g.setColor(bgColor);
        g.fillRect(boardX, boardY, boardPixelWidth, boardPixelHeight);
        for (int k = 0; k < this.spriteCount; ++k) {
            TileSheet spr = this.spriteList[k];
            if (spr.visible) {
                g.setClip(spr.anchorX, spr.anchorY, spr.tileWidth,
                        spr.tileHeight);
                g.drawImage(spr.image, spr.anchorX - spr.tileX, spr.anchorY
                        - spr.tileY, Graphics.TOP | Graphics.LEFT);
            }
        }
        // Restores the full-screen clip left narrowed by the last sprite.
        g.setClip(0, 0, 177, 209);
    }

    public void hideNotify() {
        if (guardToken4 != Guard.tokens[4]) {
            return;
        }
        // Two full redraws once the canvas is shown again, since what it showed may have been
        // covered.
        dirtyFrames = 2;
        Game.pause();
    }

    /**
     * Starts the flow animation from the first end of every pipe.
     */
    private void startFlow() {
        if (guardToken4 != Guard.tokens[4]) {
            return;
        }
        TileSheet spr;
        // Each pipe's marker starts on its first end (index 2i in rows and cols) with direction 0,
        // so advanceFlow takes the direction from that cell. Setting gameOver limits board input
        // to leaving or a new level and makes run call advanceFlow every 30 ms.
        this.cursorSprite.setVisible(false);
        for (int i = 0; i < board.pairCount; i++) {
            int flowRow = board.rows[i * 2];
            int flowCol = board.cols[i * 2];
            this.flowDirs[i] = 0;
            spr = this.flowSprites[i];
            spr.setAnchor(boardX + flowCol * cellWidth, boardY + flowRow
                    * cellHeight);
            spr.setVisible(true);
        }
        gameOver = true;
        dirtyFrames = 1;
        frameCounter = 0;
    }

    private void setupBoard() {
        if (guardToken7 != Guard.tokens[7]) {
            return;
        }
        // Sprites and images are rebuilt only when the difficulty changed; later levels of the
        // same difficulty only move and show end markers.
        if (this.loadedDifficulty != board.levelIndex) {
            // Keeps texts[10 + levelIndex] and the levelTables rows within range.
            if (board.levelIndex >= 5) {
                board.levelIndex = 4;
            }
            allocateSprites();
            captionHeight = menuFont.getHeight();
            // Cell size with caption and soft-key strip reserved; if nothing fits, the first
            // stored candidate is used.
            this.cellWidth = pickCellSize(board.rowCount, board.columnCount,
                    captionHeight + lineHeight);
            this.cellHeight = pickCellSize(board.rowCount, board.columnCount, lineHeight);
            if (this.cellWidth == 0) {
                this.cellWidth = sizeCandidates[0];
            }
            this.cellHeight = this.cellWidth;
            System.out.println("used size: " + (this.cellWidth + 1));
            // Candidates are image heights minus one, so adding one names the image again.
            this.endImage = loadImage("b" + (this.cellWidth + 1));
            this.pipeImage = loadImage("p" + (this.cellWidth + 1));
            bgColor = bgColors[difficulty];
            // One extra pixel closes the grid on the right and bottom; 11 columns of 15 pixels
            // give 166 pixels and boardX 5.
            this.boardPixelWidth = board.columnCount * this.cellWidth + 1;
            this.boardPixelHeight = board.rowCount * this.cellHeight + 1;
            this.boardX = (176 - this.boardPixelWidth) / 2;
            // The board is centred vertically between the caption and the soft-key strip.
            this.boardY = captionHeight
                    + (208 - captionHeight - this.boardPixelHeight - lineHeight)
                    / 2;
            this.cellCount = board.rowCount * board.columnCount;
            this.cellSprites = new TileSheet[this.cellCount];
            int y = this.boardY;

            for (int row = 0, cell = 0; row < board.rowCount; ++row) {
                for (int col = 0, x = this.boardX; col < board.columnCount; ++col) {
                    // The pipe sheet has 13 frames; the end sheet has 11, of which 1 to 7 number
                    // pipe ends and 9 and 10 show the cursor.
                    this.cellSprites[cell] = new TileSheet(pipeImage, 13, 1);
                    this.cellSprites[cell].setVisible(true);
                    this.cellSprites[cell].setAnchor(x, y);
                    addSprite(this.cellSprites[cell]);
                    x += this.cellWidth;
                    ++cell;
                }
                y += this.cellHeight;
            }
            for (int l = 0; l < 7; l++) {
                this.flowSprites[l] = new TileSheet(endImage, 11, 1);
                addSprite(this.flowSprites[l]);
            }
            for (int l = 0; l < 14; l++) {
                this.endSprites[l] = new TileSheet(endImage, 11, 1);
                // Ends 2n and 2n + 1 share frame n + 1, so both ends of a pipe carry the same
                // number.
                this.endSprites[l].setFrame(1 + (l / 2));
                addSprite(this.endSprites[l]);
            }
            this.cursorSprite = new TileSheet(endImage, 11, 1);
            addSprite(this.cursorSprite);
            this.loadedDifficulty = board.levelIndex;
            System.gc();
        }
        // For every level: show end markers for the level's pipes, hide the rest and all flow
        // markers, then match cell frames to the board.
        int l = 0;
        for (; l < board.pairCount * 2; l++) {
            this.endSprites[l].setVisible(true);
            this.endSprites[l].setAnchor(this.boardX + board.cols[l]
                    * this.cellWidth, this.boardY + board.rows[l]
                    * this.cellHeight);
        }
        for (; l < 14; l++) {
            this.endSprites[l].setVisible(false);
        }
        for (l = 0; l < 7; l++) {
            this.flowSprites[l].setVisible(false);
        }
        this.cursorSprite.setVisible(false);
        syncSpritesWithBoard();
    }

    private void layoutMenu() {
        if (guardToken2 != Guard.tokens[2]) {
            return;
        }
        // With a header image, a third of its height is added as a gap and no text title is drawn.
        this.menuTextHeight = headerHeight;
        if (this.headerImage != null) {
            this.menuTextHeight += this.menuTextHeight / 3;
            this.menuTitle = null;
        } else {
            this.menuTitle = "--- Pipelines ---";
        }
        int available;
        this.menuRowFont = this.smallBoldFont;
        this.rowPadding = 1;
        available = 208 - lineHeight;
        this.menuAreaHeight = available;
        // Uses medium bold rows with 2 pixels of padding when at least 100 pixels remain above the
        // soft-key strip.
        if (available >= 100) {
            this.menuRowFont = this.mediumBoldFont;
            this.rowPadding = 2;
        }
        this.rowHeight = this.menuRowFont.getHeight() + this.rowPadding * 2;

        // With lineHeight 15, available is 193; a 40-pixel header gives menuTextHeight 53, and
        // 18-pixel rows fit 140 / 18 = 7.
        this.visibleRows = (available - this.menuTextHeight)
                / this.rowHeight;

        this.menuCellWidth = 2;
        // largest cell size that is smaller than a menu row
        this.sampleRows = sizeCandidates.length;
        while (--this.sampleRows > 0) {
            if (sizeCandidates[this.sampleRows] <= 0) {
                continue;
            }
            if (sizeCandidates[this.sampleRows] < this.rowHeight) {
                break;
            }
        }
        this.menuIconImage = loadImageOptional("b"
                + (sizeCandidates[this.sampleRows] + 1), false);
        if (this.menuIconImage != null) {
            // The icon strip holds 11 frames side by side, so one frame is a twelfth-less... one
            // eleventh of the width, and icons are treated as square.
            this.menuCellWidth = this.menuIconImage.getWidth() / 11;
            this.sampleRows = this.menuCellWidth;
        }
        // The menu is built with the gameOver value read by loadSettings.
        buildMenu(gameOver);
    }

    private void allocateSprites() {
        if (guardToken6 != Guard.tokens[6]) {
            return;
        }
        // Old sprites are dropped before the collector runs; setupBoard fills the new list.
        this.spriteList = new TileSheet[111];
        this.spriteCount = 0;
        System.gc();
    }

    public void keyPressed(int keyCode) {
        if (guardToken6 != Guard.tokens[6]) {
            return;
        }
        // centre key (-5) acts as the left soft key (-6) outside the game
        if (keyCode == -5 && screenState != 10) {
            keyCode = -6;
        }
        int action = 0;
        // Other negative codes are device keys mapped to game actions. Off the board, directions
        // become the Canvas UP, LEFT, RIGHT and DOWN values that handleMenuKey compares, and FIRE
        // becomes the left soft key; on the board keyCode stays and the action is used further
        // down.
        if (keyCode < 0 && keyCode != -6 && keyCode != -7) {
            action = getGameAction(keyCode);
            if (screenState != 10) {
                switch (action) {
                    case UP:
                    case LEFT:
                    case RIGHT:
                    case DOWN:
                        keyCode = action;
                        break;
                    case FIRE:
                        keyCode = -6;
                        break;
                    default:
                        break;
                }
            }
        }
        switch (screenState) {
            // A key during the logo pages jumps to the title page and drops the logo; once the
            // title has shown for more than one tick, a key opens the menu.
            case 0:
                if (frameCounter < 3) {
                    logoImage = null;
                    titleTicks = 0;
                    frameCounter = 3;
                    repaint();
                } else if (titleTicks > 1) {
                    returnToTitle();
                }
                return;
            case 1:
                if (keyCode == -6) {
                    // Item number, independent of whether 继续 is listed.
                    int selection = selectedIndex();
                    switch (selection) {
                        case 0:
                            // -1 resumes the saved board; 0 generates a new level.
                            pendingLevel = -1;
                            setState(10);
                            break;
                        case 1:
                            pendingLevel = 0;
                            setState(10);
                            break;
                        case 2:
                        case 3:
                        case 6:
                            setState(selection);
                            break;
                        case 4:
                            // Cycles 0 to 4. Changing difficulty abandons a running game: the menu
                            // is rebuilt without 继续 and the highlight stays on 等级.
                            if (++difficulty >= 5) {
                                difficulty = 0;
                            }
                            if (!gameOver) {
                                buildMenu(true);
                                selectItem(4);
                                break;
                            }
                            // With no game running only the label changes.
                            refreshMenuLabels();
                            break;
                        case 5:
                            Game.soundOn = !Game.soundOn;
                            refreshMenuLabels();
                            break;
                        case 7:
                            openInfo();
                            break;
                        default:
                            break;
                    }
                } else {
                    // Up, down, digits and the right key go to the list handler.
                    handleMenuKey(keyCode);
                }
                repaint();
                return;
            case 2:
                if (keyCode == -6) {
                    // The next help page begins where paint stopped drawing; once that index
                    // reaches the end of the help text, the about screen opens instead.
                    if ((frameCounter = charLimit) >= texts[45].length()) {
                        openInfo();
                    }
                    repaint();
                    return;
                }
                // fall through
            case 7:
                // About pages advance up to charLimit, the last page set by page 0; dirtyFrames is
                // needed because the about screen draws only on full redraws.
                if (keyCode == -6) {
                    if (frameCounter < charLimit) {
                        frameCounter++;
                        dirtyFrames = 1;
                        repaint();
                    }
                    return;
                }
                // fall through
            case 3:
                // On high scores the left key asks for a reset, only while some score is non-zero.
                // Other keys on the help, about and high-score screens break to the shared
                // handling below, where the right key returns to the menu.
                if (keyCode == -6) {
                    if (charLimit > 0) {
                        setState(12);
                    }
                    return;
                }
                break;
            case 6: {
                int length = levelInput.length();
                // The right key deletes the last digit, and leaves for the menu when nothing is
                // typed.
                if (keyCode == -7) {
                    if (length > 0) {
                        levelInput = levelInput.substring(0, length - 1);
                        repaint();
                    } else {
                        setState(1);
                    }
                    return;
                }
                if (keyCode == -6) {
                    // Empty input cannot parse and sounds an error; a number n reaches startLevel,
                    // which plays level n - 1.
                    try {
                        pendingLevel = Integer.parseInt(levelInput);
                        setState(10);
                    } catch (NumberFormatException e) {
                        Game.playSound(0, true);
                    }
                    return;
                }
                // At most three digits and no leading zero, so the number lies in 1 to 999.
                if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9 && length < 3
                        && (length > 0 || keyCode > KEY_NUM0)) {
                    levelInput = levelInput
                            + Integer.toString(keyCode - KEY_NUM0);
                    repaint();
                }
                return;
            }
            case 11:
                // Quit dialog: the shared handling below quits on the left key and opens the menu
                // on the right.
                break;
            case 12:
                if (keyCode == -6) {
                    // Scores are cleared and saved at once.
                    for (int i = 0; i < 5; i++) {
                        bestScores[i] = 0;
                    }
                    saveSettings();
                    setState(3);
                    return;
                }
                if (keyCode == -7) {
                    setState(3);
                }
                return;
            case 13:
                if (keyCode == -6) {
                    // The left key resets the board and the right key keeps it; both re-enter the
                    // board with pendingLevel -1, and timing resumes from the elapsedMillis frozen
                    // when the dialog opened.
                    board.reset();
                } else if (keyCode != -7) {
                    return;
                }
                pendingLevel = -1;
                setState(10);
                return;
            default: {
                // A panel over the board accepts only confirm keys, which close it and force two
                // full redraws.
                if (flowActive) {
                    if (keyCode == -6 || keyCode == -7
                            || keyCode == -5 || action == FIRE) {
                        flowActive = false;
                        dirtyFrames = 2;
                        repaint();
                    }
                    return;
                }

                if (gameOver) {
                    // After solving, the right key returns to the menu, highlighting 选择关卡 for a
                    // level chosen by number; the left key starts a new generated level, which is
                    // refused for such levels.
                    if (keyCode == -7) {
                        leaveGame(true);
                        if (board.unscored) {
                            selectItem(6);
                        }
                    } else if ((keyCode == -6 || keyCode == -5
                            || action == FIRE) && !board.unscored) {
                        startLevel(0);
                        repaint();
                    }
                    return;
                }

                boolean moveLine = false;
                switch (keyCode) {
                    // The right key or # freezes the time and asks before restarting.
                    case -7:
                    case KEY_POUND:
                        updateElapsedTime();
                        setState(13);
                        return;
                    case -6:
                        // The left key returns to the menu, saving the unfinished game.
                        leaveGame(true);
                        return;
                    case -5:
                    // Centre, star and digit keys toggle between moving the cursor and drawing.
                    case KEY_STAR:
                    case KEY_NUM0:
                    case KEY_NUM1:
                    case KEY_NUM2:
                    case KEY_NUM3:
                    case KEY_NUM4:
                    case KEY_NUM5:
                    case KEY_NUM6:
                    case KEY_NUM7:
                    case KEY_NUM8:
                    case KEY_NUM9:
                        action = FIRE;
                        break;
                    default:
                        break;
                }
                // Directions use the same bits as cell connections: 1 up, 2 right, 4 down, 8 left.
                switch (action) {
                    case UP:
                        moveLine = board.move(1);
                        break;
                    case LEFT:
                        moveLine = board.move(8);
                        break;
                    case RIGHT:
                        moveLine = board.move(2);
                        break;
                    case DOWN:
                        moveLine = board.move(4);
                        break;
                    case FIRE:
                        moveLine = board.toggleDrag();
                        break;
                    default:
                        break;
                }
                // Only a move that changed the board updates sprites, checks for completion and
                // plays a sound.
                if (moveLine) {
                    syncSpritesWithBoard();
                    if (board.finished) {
                        // Levels chosen by number are not scored.
                        if (!board.unscored) {
                            updateBestScore();
                        }
                        board.status = 2;
                        startFlow();
                        flowActive = true;
                        repaint();
                        // serviceRepaints shows the new board before the sounds are played.
                        serviceRepaints();
                    } else {
                        repaint();
                        serviceRepaints();
                    }

                    // Status 1 plays sounds 0 and 1 alternately, three times each; any other
                    // status plays the sound with its number, and -1 marks it handled.
                    if (board.status == 1) {
                        Game.playSound(0, true);
                        Game.playSound(1, true);
                        Game.playSound(0, true);
                        Game.playSound(1, true);
                        Game.playSound(0, true);
                        Game.playSound(1, true);
                    } else {
                        Game.playSound(board.status, false);
                    }
                    board.status = -1;
                }
                return;
            }
        }
        // Shared handling: the left key quits and the right key returns to the menu.
        if (keyCode == -6) {
            Game.quit();
            return;
        }
        if (keyCode == -7) {
            returnToTitle();
        }
    }

    public void pauseGame() {
        if (guardToken7 != Guard.tokens[7]) {
            return;
        }
        // Ends the run loop, hides the canvas and saves progress without switching to the menu; a
        // later setState waits for this thread to exit before starting another.
        this.running = false;
        display.setCurrent(null);
        leaveGame(false);
    }

    private void returnToTitle() {
        if (guardToken7 != Guard.tokens[7]) {
            return;
        }
        frameCounter = 1000;
        // Splash images are dropped to free memory; openInfo reloads them for the about pages.
        rubiksImage = null;
        wp2pImage = null;
        titleImage = null;
        logoImage = null;
        setState(1);
    }

    private void loadSettings() {
        if (guardToken4 != Guard.tokens[4]) {
            return;
        }
        // Layout: for each of 5 difficulties a short level seed and an int best score, then sound
        // flag, difficulty byte and a saved-game flag. If the flag is set, these follow: level
        // number (short, 0-based), unscored flag, elapsed ms and the board state.
        RecordStore rs = null;
        // These defaults stay when the store is missing or the data ends early; values read before
        // a failure are kept.
        gameOver = true;
        this.elapsedMillis = 0L;
        difficulty = 0;
        try {
            // The store is opened without being created.
            rs = RecordStore.openRecordStore("设置", false);
            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            recordIndex = 1;
            // Records 1 to 19 are concatenated until the first one that cannot be read;
            // saveSettings writes all data as record 1.
            while (recordIndex < 20) {
                try {
                    bout.write(rs.getRecord(recordIndex));
                } catch (Exception e) {
                    break;
                }
                recordIndex++;
            }
            ByteArrayInputStream bin = new ByteArrayInputStream(bout
                    .toByteArray());
            DataInputStream ds = new DataInputStream(bin);
            for (int i = 0; i < 5; i++) {
                levelSeeds[i] = ds.readShort();
                this.bestScores[i] = ds.readInt();
            }
            Game.soundOn = ds.readBoolean();
            byte level;
            // A difficulty outside 0 to 4 leaves the default 0.
            if ((level = ds.readByte()) >= 0 && level < 5) {
                difficulty = level;
            }
            if (ds.readBoolean()) {
                this.board.startLevel(ds.readShort());
                this.board.unscored = ds.readBoolean();
                this.elapsedMillis = ds.readLong();
                // The game resumes only when the board reports its state as read; otherwise the
                // menu offers no 继续.
                gameOver = !this.board.readState(bin);
            }
        } catch (Exception e) {
        }
        // Runs after a failure too; closeStore absorbs the error of a null store.
        closeStore(rs);
    }

    private void layoutSelection() {
        if (guardToken5 != Guard.tokens[5]) {
            return;
        }
        // A list of 7 or fewer lacks 继续, so positions start at item 1. The list area holds up to
        // visibleRows rows and is centred below the header; 8 items with 7 visible rows of 18
        // pixels give 126 pixels and a 5-pixel scroll-bar strip instead of 2.
        this.firstItemIndex = ((this.menuSize = this.menuItems.length) <= 7) ? 1 : 0;
        this.menuAreaPixels = Math.min(this.menuSize, this.visibleRows)
                * this.rowHeight;
        this.menuOffsetY = (this.menuAreaHeight - this.menuTextHeight - this.menuAreaPixels)
                / 2;
        this.scrollBarX = 176 - ((this.menuSize > this.visibleRows) ? 5 : 2);
    }

    private int selectedIndex() {
        if (guardToken5 != Guard.tokens[5]) {
            return 0;
        }
        // Converts the highlighted position to the item number keyPressed switches on.
        return this.selectedItem + this.firstItemIndex;
    }

    private int handleMenuKey(int keyCode) {
        if (guardToken5 != Guard.tokens[5]) {
            return 0;
        }
        // The right key asks to quit; up and down wrap around the list.
        switch (keyCode) {
            case -7:
                setState(11);
                return 0;
            case UP:
                if (--this.selectedItem < 0) {
                    this.selectedItem = this.menuSize - 1;
                }
                scrollTo(this.selectedItem);
                return 0;
            case DOWN:
                if (++this.selectedItem >= this.menuSize) {
                    this.selectedItem = 0;
                }
                scrollTo(this.selectedItem);
                return 0;
            default:
                break;
        }
        // A digit key jumps to the item with that number, so 3 highlights 高分; numbers not in the
        // list are ignored.
        if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
            if ((keyCode = keyCode - KEY_NUM0) >= this.firstItemIndex
                    && keyCode < this.firstItemIndex + this.menuSize) {
                scrollTo(keyCode - this.firstItemIndex);
            }
            return 0;
        }
        // Any other key comes back unchanged.
        return keyCode;
    }

    private void paintMenuList(Graphics g) {
        if (guardToken6 != Guard.tokens[6]) {
            return;
        }
        int x;
        int y;
        int remainSpace;
        // A full redraw of background, header and list happens while dirtyFrames is set; a list
        // reaching below backY forces one on every paint, since clearing only the list area would
        // erase part of the back image.
        x = this.menuCellWidth;
        y = this.menuTextHeight + this.menuOffsetY;
        if (this.backImage != null) {
            if (y + this.menuAreaPixels > this.backY) {
                dirtyFrames = 1;
            }
            if (dirtyFrames != 0) {
                drawBackground(g, this.menuTitle);
                menuDirty = true;
                if (this.headerImage != null) {
                    g.drawImage(this.headerImage, 88, 2, Graphics.TOP
                            | Graphics.HCENTER);
                }
            }
        } else if (dirtyFrames != 0) {
            drawBackground(g, this.menuTitle);
            if (this.headerImage != null) {
                g.drawImage(this.headerImage, 88, 2, Graphics.TOP
                        | Graphics.HCENTER);
            }
            menuDirty = true;
        }
        // Without a full redraw the list area is cleared in the background colour before rows are
        // drawn.
        g.setColor(0x99BBEE);
        if (this.menuDirty) {
            if (dirtyFrames == 0) {
                g.fillRect(0, y, 176, this.menuAreaPixels);
            }
            // The scroll bar is a line plus a thumb rowHeight - 2 tall placed by position: with 8
            // items in 126 pixels the step is 124 / 8 = 15, so item 3 starts at 46, and the last
            // item pins the thumb to the bottom.
            if (this.menuSize > this.visibleRows) {
                remainSpace = this.rowHeight - 2;
                int barY = this.selectedItem == this.menuSize - 1 ? (this.menuAreaPixels
                        - remainSpace - 1)
                        : (1 + this.selectedItem
                        * ((this.menuAreaPixels - 2) / this.menuSize));
                g.setColor(0x5599);
                g.drawLine(this.scrollBarX + 2, y, this.scrollBarX + 2, y
                        + this.menuAreaPixels - 1);

                g.fillRect(this.scrollBarX + 1, y + barY, 3, remainSpace);
            }

            // The clip keeps row text out of the scroll-bar strip.
            g.setClip(0, y, this.scrollBarX - 1, this.menuAreaPixels);
            g.setFont(this.menuRowFont);
            for (int i = 0, idx = this.topItem; i < this.visibleRows; ++idx) {
                if (i >= this.menuSize) {
                    break;
                }
                g.setColor(0);
                if (idx == this.selectedItem) {
                    g.fillRect(x, y, 176, this.rowHeight);
                    g.setColor(0x99BBEE);
                    this.selectionY = y;
                }
                String item = this.menuItems[idx];
                int dv = item.indexOf(":");
                // A "label:value" entry such as 等级:新手 shows the label at the left and the value
                // right-aligned in an accent colour.
                if (dv > 0) {
                    String s = item.substring(0, ++dv);
                    g.drawString(s, x + 1, y + this.rowPadding, Graphics.TOP
                            | Graphics.LEFT);
                    g.setColor((idx == this.selectedItem) ? 0xBFCDF5 : 0x5599);
                    s = item.substring(dv);
                    g.drawString(s, this.scrollBarX - 1, y + this.rowPadding,
                            Graphics.TOP | Graphics.RIGHT);
                } else {
                    g.drawString(item, x + 1, y + this.rowPadding,
                            Graphics.TOP | Graphics.LEFT);
                }
                ++i;
                y += this.rowHeight;
            }

            g.setClip(0, 0, 177, 209);
            this.menuDirty = false;
        } else {
            // Rows unchanged: only the icon column is cleared before the icon frame is drawn
            // again.
            g.fillRect(0, y, this.menuCellWidth, this.menuAreaPixels);
        }
        if (this.menuIconImage != null) {
            // The icon is centred vertically in the highlighted row, and the strip is shifted left
            // by item number times frame width so the visible frame matches the item number.
            remainSpace = this.selectionY
                    + (this.rowHeight - this.sampleRows) / 2;
            g.setClip(0, remainSpace, this.menuCellWidth, this.sampleRows);
            g.drawImage(this.menuIconImage, -(this.selectedItem + this.firstItemIndex)
                            * this.menuCellWidth, remainSpace,
                    Graphics.TOP | Graphics.LEFT);
            g.setClip(0, 0, 177, 209);
        }
        // The left key selects and the right key exits, as handled in keyPressed.
        drawTextLine(g, texts[15], 1);
        drawTextLine(g, texts[17], 0);
    }

    private void setMenuItem(int index, String item) {
        if (guardToken6 != Guard.tokens[6]) {
            return;
        }
        // Converts an item number to a list position; out-of-range numbers, such as item 0 in a
        // 7-entry list, and null text are ignored.
        if ((index -= this.firstItemIndex) < 0 || index >= this.menuSize) {
            return;
        }
        if (item != null) {
            this.menuItems[index] = item;
            this.menuDirty = true;
        }
    }

    private void scrollTo(int index) {
        if (guardToken3 != Guard.tokens[3]) {
            return;
        }
        this.selectedItem = index;
        // Moves the window just enough to keep the selection visible: with 5 visible rows and top
        // 0, selecting position 6 sets top to 2.
        if (this.topItem > this.selectedItem) {
            this.topItem = this.selectedItem;
        } else if (this.topItem <= this.selectedItem - this.visibleRows) {
            this.topItem = this.selectedItem - this.visibleRows + 1;
        }
        this.menuDirty = true;
        repaint();
    }

    private void selectItem(int index) {
        if (guardToken6 != Guard.tokens[6]) {
            return;
        }
        // Takes an item number; items not in the list are ignored.
        index -= this.firstItemIndex;
        if (index >= 0 && index < this.menuSize) {
            scrollTo(index);
        }
    }

    public void paint(Graphics g) {
        if (guardToken3 != Guard.tokens[3]) {
            return;
        }
        // Kept for drawResultPanel, which has no Graphics parameter.
        this.canvasGraphics = g;
        int titleHeight, rubiksHeight, headerImageHeight;
        switch (screenState) {
            case 0: // splash screens
                switch (frameCounter) {
                    case 0:
                    case 1:
                    case 2:
                        // Without a logo the page passes after one tick; with a logo titleDelay 10
                        // keeps it for about 11 ticks of 100 ms.
                        titleDelay = 1;
                        if (logoImage != null) {
                            g.setColor(0xFFFFFF);
                            g.fillRect(0, 0, 176, 208);
                            g.setColor(0x5599);
                            g.setFont(smallPlainFont);
                            drawColumn(g, 2, 204, texts[33], null, logoImage,
                                    texts[34]);
                            titleDelay = 10;
                        }
                        return;
                    case 3:
                        if (titleImage != null) {
                            g.setColor(0x4477BB);
                            g.fillRect(0, 0, 176, 208);
                            titleHeight = titleImage.getHeight();
                            rubiksHeight = (rubiksImage != null) ? rubiksImage
                                    .getHeight() : 0;
                            headerImageHeight = (headerImage != null) ? headerImage.getHeight() : 0;
                            // The title image sits at the bottom, the rubiks image at the top and
                            // the header above the title. When all three exceed the screen height,
                            // the title is lowered to make room, losing at most a sixth of its
                            // height off the bottom, the rubiks image is centred in the space
                            // above, and the header is drawn 5 pixels above the bottom edge.
                            // Otherwise the header rests on the title and the rubiks image is
                            // placed half the spare space down.
                            this.drawY = 208 - titleHeight;
                            if (titleHeight + rubiksHeight + headerImageHeight > 208) {
                                if (this.drawY < rubiksHeight) {
                                    this.drawY = rubiksHeight;
                                    if (rubiksHeight > 208 - titleHeight + titleHeight / 6) {
                                        this.drawY = 208 - titleHeight + titleHeight / 6;
                                    }
                                }
                                if ((this.margin = (this.drawY - rubiksHeight) / 2) < 0) {
                                    this.margin = 0;
                                }
                                this.headerY = 208 - headerImageHeight - 5;
                            } else {
                                this.margin = (this.drawY - rubiksHeight - headerImageHeight) / 2;
                                this.headerY = this.drawY - headerImageHeight;
                            }
                            g.drawImage(titleImage, 88, this.drawY,
                                    Graphics.TOP | Graphics.HCENTER);
                            if (rubiksHeight > 0) {
                                g.drawImage(rubiksImage, 88, this.margin,
                                        Graphics.TOP | Graphics.HCENTER);
                            }
                            if (headerImageHeight > 0) {
                                g.drawImage(headerImage, 88,
                                        this.headerY, Graphics.TOP
                                                | Graphics.HCENTER);
                            }
                            // 35 ticks later run raises frameCounter from 99 to 100, whose case
                            // opens the menu; without a title image the menu opens at once.
                            titleDelay = 35;
                            frameCounter = 99;
                            return;
                        }
                        // fall through
                    case 100:
                        returnToTitle();
                        break;
                    default:
                        break;
                }
                return;
            case 1: // main menu
                paintMenuList(this.canvasGraphics);
                break;
            case 2: // help
                drawBackground(g, null);
                g.setFont(smallPlainFont);
                // The text budget leaves a strip at top and bottom, and the text is centred on 104
                // - lineHeight.
                this.textRowHeight = 208 - lineHeight * 2;
                this.drawY = 104 - lineHeight;
                this.margin = 10;
                if (frameCounter < texts[45].length()) {
                    g.setColor(pipeColors[0]);
                    // The stop index is what the 更多 key pages to.
                    charLimit = drawWrappedText(g, texts[45], frameCounter,
                            this.margin, this.drawY, 176 - this.margin
                                    * 2, this.textRowHeight, 1,
                            Graphics.VCENTER | Graphics.LEFT);
                }
                drawTextLine(g, texts[18], 1);
                drawTextLine(g, texts[16], 0);
                return;
            case 3: // high scores
                drawBackground(g, texts[3]);
                infoFont = this.largeBoldFont;
                this.drawY = 40;
                this.textRowHeight = 24;
                g.setFont(infoFont);
                g.setColor(0);
                // charLimit counts non-zero scores; the key handler checks it before offering a
                // reset.
                charLimit = 0;
                this.loopIndex = 0;
                while (this.loopIndex < 5) {
                    g.drawString(texts[10 + this.loopIndex] + ":", 1,
                            this.drawY, Graphics.TOP | Graphics.LEFT);
                    if (this.bestScores[this.loopIndex] > 0) {
                        g.drawString(String.valueOf(this.bestScores[this.loopIndex]),
                                175, this.drawY,
                                Graphics.TOP | Graphics.RIGHT);
                        charLimit++;
                    } else {
                        g.drawString("-", 175,
                                this.drawY,
                                Graphics.TOP | Graphics.RIGHT);
                    }
                    this.drawY += this.textRowHeight;
                    this.loopIndex++;
                }
                if (charLimit > 0) {
                    drawTextLine(g, texts[22], 1);
                }
                drawTextLine(g, texts[16], 0);
                return;
            case 6: // level number input
                drawBackground(g, null);
                if (this.headerImage != null) {
                    g.drawImage(this.headerImage, 88, 2, Graphics.TOP
                            | Graphics.HCENTER);
                }
                // The box is sized for " 999 " in the large bold font and placed just above the
                // screen centre.
                this.numberWidth = this.largeBoldFont.stringWidth(" 999 ");
                this.textRowHeight = this.largeBoldFont.getHeight() + 4;
                drawWrappedText(g, texts[35], 0, 88, headerHeight + 30,
                        156, 208, 1,
                        Graphics.TOP | Graphics.HCENTER);
                this.drawY = 104 - this.textRowHeight;
                g.setColor(0);

                g.drawRect(88 - this.numberWidth / 2, this.drawY,
                        this.numberWidth - 2, this.textRowHeight);

                g.setFont(this.mediumPlainFont);
                g.drawString("(1-999)", 88,
                        this.drawY + this.textRowHeight + 4, Graphics.TOP
                                | Graphics.HCENTER);

                g.setFont(this.largeBoldFont);
                g.drawString(levelInput, 88, this.drawY + 4, Graphics.TOP
                        | Graphics.HCENTER);
                // run toggles frameCounter every 200 ms, blinking a bar just after the digits.
                if (frameCounter != 0) {
                    this.numberWidth = this.largeBoldFont.stringWidth(levelInput)
                            / 2;
                    g.drawRect(88 + this.numberWidth, this.drawY + 2, 1,
                            this.textRowHeight - 4);
                }
                // Start and back labels appear only with input; when empty only the right label
                // shows, and that key leaves the screen.
                if (levelInput.length() > 0) {
                    drawTextLine(g, texts[24], 1);
                    drawTextLine(g, texts[22], 0);
                    return;
                }
                drawTextLine(g, texts[23], 0);
                return;
            case 7: // about
                // The about screen draws only on full redraws; the key handler sets dirtyFrames
                // when turning pages.
                if (dirtyFrames != 0) {
                    drawBackground(this.canvasGraphics, texts[28]);
                    this.drawY = 0;
                    switch (frameCounter) {
                        case 0:
                            this.canvasGraphics.setFont(smallBoldFont);
                            drawColumn(this.canvasGraphics, this.drawY, 208 - this.drawY
                                            - lineHeight, null, this.rubiksImage,
                                    this.headerImage, texts[29] + ": 1.3" + texts[30]
                                            + "6");
                            // Page 0 sets the last page number: pages 1 and 2 follow.
                            charLimit = 2;
                            break;
                        case 1:
                            this.canvasGraphics.setFont(smallPlainFont);
                            this.canvasGraphics.setColor(0xFFFFFF);
                            this.canvasGraphics.fillRect(0, 0, 176, 208);
                            this.canvasGraphics.setColor(0x5599);
                            drawColumn(this.canvasGraphics, this.drawY, 208 - this.drawY
                                            - lineHeight, texts[31], logoImage,
                                    this.wp2pImage, (this.wp2pImage != null) ? null
                                            : "(C)2003 Example Studio");
                            break;
                        case 2:
                            this.canvasGraphics.setFont(smallPlainFont);
                            drawColumn(this.canvasGraphics, this.drawY, 208 - this.drawY
                                            - lineHeight, texts[32], logoImage,
                                    titleImage, null);
                            break;
                        default:
                            break;
                    }
                    // 更多 shows only before the last page.
                    if (frameCounter < charLimit) {
                        drawTextLine(this.canvasGraphics, texts[18], 1);
                    }
                    drawTextLine(this.canvasGraphics, texts[16], 0);
                }
                break;
            case 10: // game board
                // Skipped while startLevel is rebuilding the board.
                if (busy) {
                    return;
                }
                try {
                    if (dirtyFrames != 0) {
                        drawBackground(this.canvasGraphics, null);
                        // The caption with difficulty and level number is drawn only on full
                        // redraws, with no panel showing and when caption space exists; soft-key
                        // labels are added while playing.
                        if (!this.flowActive && captionHeight > 0) {
                            this.drawY = (this.boardY - captionHeight) / 2;
                            this.canvasGraphics.setFont(menuFont);
                            this.canvasGraphics.drawString(
                                    texts[10 + this.board.levelIndex], 1,
                                    this.drawY, Graphics.LEFT | Graphics.TOP);
                            this.canvasGraphics.drawString("# "
                                            + (this.board.levelNumber + 1), 175,
                                    this.drawY, Graphics.RIGHT | Graphics.TOP);
                            if (!gameOver) {
                                drawTextLine(this.canvasGraphics, texts[36], 1);
                                drawTextLine(this.canvasGraphics, texts[37], 0);
                            }
                        }
                    }
                    if (!gameOver && !this.flowActive) {
                        // Cursor visibility follows board.blink through cursorVisible; frame 9
                        // while moving, 10 while dragging.
                        this.cursorSprite.setVisible(this.board.cursorVisible);
                        if (this.board.cursorVisible) {
                            this.cursorSprite.setAnchor(this.boardX + this.board.cursorCol * this.cellWidth, this.boardY + this.board.cursorRow * this.cellHeight);
                            this.cursorSprite.setFrame((!this.board.dragMode) ? 9 : 10);
                        }
                    }
                    if (!gameOver) {
                        drawBoard(this.canvasGraphics);
                        if (this.flowActive) {
                            drawResultPanel();
                            break;
                        }
                        // The first board paint of a level starts timing from elapsedMillis, so a
                        // resumed game keeps counting: with 12000 saved, startMillis becomes now -
                        // 12000.
                        if (this.startMillis < 0L) {
                            this.startMillis = System.currentTimeMillis()
                                    - this.elapsedMillis;
                        }
                        break;
                    }

                    // After solving, the board is drawn under the panel only for the first three
                    // ticks; afterwards only the panel is refreshed.
                    if (this.flowActive) {
                        if (frameCounter < 3) {
                            drawBoard(this.canvasGraphics);
                        }
                        drawResultPanel();
                        break;
                    }
                    // With the panel dismissed the board shows the flowing markers; the 新游戏 label
                    // appears only for scored levels.
                    drawBoard(this.canvasGraphics);
                    if (!this.board.unscored) {
                        drawTextLine(this.canvasGraphics, texts[19], 1);
                    }
                    drawTextLine(this.canvasGraphics, texts[20], 0);
                    break;
                } catch (Exception e) {
                    break;
                }
            case 11: // quit confirmation
                drawDialog(g, texts[40]);
                return;
            case 12: // reset high scores confirmation
                drawDialog(g, texts[41]);
                return;
            case 13: // restart level confirmation
                drawDialog(g, texts[39]);
                return;
            default:
                return;
        }
        // Counts down full redraws for the menu, about and board screens, the only ones that reach
        // this point.
        if (dirtyFrames > 0) {
            dirtyFrames--;
        } else if (dirtyFrames < 0) {
            dirtyFrames = 0;
        }
    }

    public void leaveGame(boolean full) {
        if (guardToken5 != Guard.tokens[5]) {
            return;
        }
        // Sound stops on every exit from a game.
        Game.stopSound();
        if (screenState == 10) {
            // Freezes the time so the saved game holds it.
            if (!gameOver) {
                updateElapsedTime();
            }

            // A full exit rebuilds the menu, which lists 继续 while the level is unfinished.
            if (full) {
                buildMenu(gameOver);
                setState(1);
            }
        }
        // Settings are saved on every call, including from pauseGame.
        saveSettings();
    }

    private void startLevel(int selection) {
        if (guardToken0 != Guard.tokens[0]) {
            return;
        }
        // busy keeps paint and run away from the board during the rebuild.
        busy = true;
        Game.stopSound();
        try {
            // 0 generates a level at the current difficulty, n plays level n - 1, and negative
            // values keep the current board.
            if (selection >= 0) {
                if (selection == 0) {
                    this.board.generateLevel(difficulty, true);
                } else {
                    this.board.startLevel(selection - 1);
                }
                this.elapsedMillis = 0L;
                // A new level starts with the intro panel, which is kept below only when there is
                // no caption line.
                this.flowActive = true;
            }
            // setupBoard also runs for -1 and -10, so resumed and refreshed boards get fresh
            // sprite positions.
            setupBoard();
        } catch (Exception ex) {
        }
        // Any selection other than -10 clears gameOver and defers timing to the next paint; -10,
        // used by refresh, leaves the game state as it is.
        if (selection > -10) {
            if (flowActive) {
                flowActive = captionHeight <= 0;
            }
            gameOver = false;
            this.startMillis = -1L;
        }
        // Later re-entries through refresh then only rebuild the sprites.
        pendingLevel = -10;
        this.busy = false;
        // Three full redraws for the rebuilt board.
        dirtyFrames = 3;
    }

    public void run() {
        if (guardToken6 != Guard.tokens[6]) {
            return;
        }
        // The first start loads assets; a failure replaces the canvas with a form showing the
        // exception and ends the thread.
        if (!assetsLoaded) {
            try {
                initGame();
            } catch (Exception e) {
                Form errorForm = new Form("--- Error ---");
                errorForm.append(e.toString());
                display.setCurrent(errorForm);
                return;
            }
        }
        running = true;
        while (running) {
            frameStartMillis = System.currentTimeMillis();
            // Frame period defaults to 100 ms; states change it below.
            frameDelayMillis = 100L;
            switch (screenState) {
                case 0:
                    // Splash pages advance once titleTicks passes titleDelay.
                    if (++titleTicks > titleDelay) {
                        titleDelay = 100;
                        titleTicks = 0;
                        frameCounter++;
                        repaint();
                    }
                    break;
                case 1:
                    // The menu repaints every 500 ms.
                    frameCounter++;
                    repaint();
                    frameDelayMillis = 500L;
                    break;
                case 6: // blinking input cursor
                    frameCounter ^= 1;
                    repaint();
                    frameDelayMillis = 200L;
                    break;
                case 10:
                    if (!busy) {
                        if (!gameOver) {
                            // The board's blink step decides whether a repaint is needed; the
                            // cursor blinks every 300 ms while moving and 200 ms while drawing.
                            if (this.board.blink()) {
                                repaint();
                            }
                            frameDelayMillis = (!this.board.dragMode) ? 300
                                    : 200;
                            break;
                        }
                        // After solving, the flow markers step one pixel every 30 ms.
                        advanceFlow();
                        repaint();
                        frameDelayMillis = 30L;
                    }
                    break;
                default:
                    break;
            }
            try {
                serviceRepaints();
                this.frameWorkMillis = System.currentTimeMillis()
                        - frameStartMillis;
                // Sleeps only for the rest of the period; an interrupt just ends the wait early.
                if (this.frameWorkMillis < frameDelayMillis) {
                    synchronized (this) {
                        wait(frameDelayMillis - this.frameWorkMillis);
                    }
                }
            } catch (InterruptedException ex) {
            }
        }
        // Cleared so setState can tell that this thread has exited and start a new one.
        this.gameThread = null;
        this.running = false;
    }

    /**
     * Moves every flow sprite one pixel along its pipe.
     */
    private void advanceFlow() {
        if (guardToken2 != Guard.tokens[2]) {
            return;
        }
        TileSheet spr;
        // Also drives the blinking record line in the result panel.
        frameCounter++;
        for (int i = 0; i < board.pairCount; i++) {
            spr = this.flowSprites[i];
            // Marker positions live in the sprite anchors; x and y are relative to the board's
            // top-left corner.
            int y = spr.getAnchorY() - this.boardY;
            int x = spr.getAnchorX() - this.boardX;
            int row = y / this.cellHeight;
            int col = x / this.cellWidth;
            int dir = this.flowDirs[i];
            // The direction changes only when the marker sits exactly on a cell corner; row is
            // reused to hold that cell's connection flags.
            if ((x % this.cellWidth == 0) && (y % this.cellHeight == 0)) {
                row = this.board.cells[row][col].flags;
                // At the start, direction 0 takes the flags of the end cell.
                if (dir == 0) {
                    dir = row;
                } else if ((dir & row) == 0) {
                    if (row != 2 && row != 1 && row != 4 && row != 8) {
                        // A turn: keep the cell's connections minus oppositeFlags(dir).
                        dir = row & ~this.board
                                .oppositeFlags(dir);
                    } else {
                        // reached the other end: restart from the first end
                        x = this.board.cols[i * 2] * this.cellWidth;
                        y = this.board.rows[i * 2] * this.cellHeight;
                        dir = 0;
                    }
                }
                this.flowDirs[i] = dir;
            }
            // A single-bit direction moves the marker one pixel; any other value leaves it in
            // place.
            switch (dir) {
                case 1:
                    y--;
                    break;
                case 2:
                    x++;
                    break;
                case 4:
                    y++;
                    break;
                case 8:
                    x--;
                    break;
                default:
                    break;
            }
            spr.setAnchor(this.boardX + x, this.boardY + y);
        }
    }

    private void saveSettings() {
        if (guardToken1 != Guard.tokens[1]) {
            return;
        }
        RecordStore rs = null;
        try {
            // The store is created if missing; recordIndex 1 makes the single record written
            // record 1, the first one loadSettings reads.
            rs = RecordStore.openRecordStore("设置", true);
            recordIndex = 1;
            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            DataOutputStream ds = new DataOutputStream(bout);
            for (int i = 0; i < 5; ++i) {
                ds.writeShort(this.levelSeeds[i]);
                ds.writeInt(this.bestScores[i]);
            }
            ds.writeBoolean(Game.soundOn);
            ds.writeByte(difficulty);
            // The layout mirrors loadSettings; the board is stored only while gameOver is false.
            if (!gameOver) {
                ds.writeBoolean(true);
                ds.writeShort(this.board.levelNumber);
                ds.writeBoolean(this.board.unscored);
                ds.writeLong(this.elapsedMillis);
                // DataOutputStream writes straight through to bout, so the board state follows the
                // fields written above in order.
                this.board.writeState(bout);
            } else {
                ds.writeBoolean(false);
            }
            saveRecord(rs, bout.toByteArray());
        } catch (Exception e) {
            // A failure is only logged; the store is still closed.
            System.out.println("writeRs: " + e);
        }
        closeStore(rs);
    }

    private void syncSpritesWithBoard() {
        if (guardToken7 != Guard.tokens[7]) {
            return;
        }
        // Walks cellSprites in the row-major order setupBoard created them, using each cell's
        // connection flags as the frame.
        int i = 0;
        for (int y = 0; y < board.rowCount; ++y) {
            for (int x = 0; x < board.columnCount; ++i, ++x) {
                this.cellSprites[i].setFrame(this.board.cells[y][x].flags);
            }
        }
    }

    public void setState(int newState) {
        if (guardToken5 != Guard.tokens[5]) {
            return;
        }
        // After pauseGame stopped the loop, waits until the old thread has cleared gameThread so
        // two loops never run at once.
        if (!running) {
            while (this.gameThread != null) {
                try {
                    Thread.sleep(100L);
                } catch (InterruptedException e) {
                }
            }
        }
        // Finishes any pending paint of the old screen before the state changes.
        serviceRepaints();
        screenState = newState;
        // Entering the board starts a level from pendingLevel.
        if (newState == 10) {
            startLevel(this.pendingLevel);
        }
        // Each new screen gets two full redraws and a fresh frameCounter.
        dirtyFrames = 2;
        frameCounter = 0;
        repaint();
        // Starts the loop thread when none is running, including on the first call.
        if (this.gameThread == null) {
            this.gameThread = new Thread(this);
            this.gameThread.start();
        }
    }

    public void refresh() {
        if (guardToken2 != Guard.tokens[2]) {
            return;
        }
        // Re-entering the current state forces full redraws; on the board, pendingLevel -10 keeps
        // the game as it is.
        setState(screenState);
    }

    private void openInfo() {
        if (guardToken3 != Guard.tokens[3]) {
            return;
        }
        // Reloads the images returnToTitle dropped, then opens the about screen on page 0.
        this.wp2pImage = loadImage("wp2p");
        this.logoImage = loadImage("wlogo");
        this.rubiksImage = loadImage("rubiks");
        this.titleImage = loadImage("title");
        setState(7);
    }

    private void refreshMenuLabels() {
        if (guardToken2 != Guard.tokens[2]) {
            return;
        }
        // Written as "label:value" so paintMenuList splits them into two columns; called after
        // every difficulty or sound change.
        setMenuItem(4, texts[4] + ":" + texts[10 + difficulty]); // 等级
        setMenuItem(5, texts[5] + ":" + (Game.soundOn ? texts[8] : texts[9])); // 声音
    }

    private void updateElapsedTime() {
        if (guardToken7 != Guard.tokens[7]) {
            return;
        }
        // Updates only once timing has started, which excludes the -1 of a deferred start, and
        // while the clock has moved forward; otherwise elapsedMillis stays unchanged.
        long now = System.currentTimeMillis();
        if (this.startMillis > 0L && now > this.startMillis) {
            this.elapsedMillis = now - this.startMillis;
        }
    }
}
