/*
 * Runs a full-screen picture viewer and slideshow on its own thread, with menus, transitions, a
 * bitmap font and saved per-picture views. The run loop first loads colors, text, fonts, images
 * and saved settings in mode 0, then each 50 ms frame calls runState for the current mode,
 * repaints synchronously through repaintNow and applies any mode change queued with requestMode.
 * Modal menus, popups and transitions run their own blocking loops inside runState, so paint and
 * the loops share static state: mode, menuKind, text layouts, clip records and the animation slot
 * arrays. Key and command callbacks only set volatile key fields, which the game thread reads and
 * clears with resetInput.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotOpenException;

//-----------------------------------------------------------------------------

public final class PictureCanvas extends Canvas implements Runnable, CommandListener
{
    /**
     * Start time in milliseconds of each animation slot. Every anim array is indexed by the same
     * slot number; the code uses 0 for the loading bar and exit text, 1 for the menu slide, 2 and
     * 3 for label and help scrolling, 4 for the slideshow timer, 5 for transitions and splash
     * waits and 6 for the selection flash.
     */
    private static long[] animStart;
    /**
     * Run time in milliseconds of a time-based animation; stepAnim divides by it, so a time-based
     * start needs a non-zero value.
     */
    private static int[] animDuration;
    /**
     * Milliseconds since the slot started, refreshed by stepAnim in time-based mode and forced to
     * the full duration by finishAnim.
     */
    private static int[] animElapsed;
    /**
     * number of fixed steps; 0 or less makes the animation time based
     */
    private static int[] animSteps;
    /**
     * Number of stepAnim calls since the slot started; it keeps counting after the animation is
     * done, and paint in mode 0 sizes the loading bar from slot 0's count.
     */
    private static int[] animStepCount;
    /**
     * delta value for each iteration
     */
    private static int[] animStepSize;
    /**
     * number of times to run the animation, -1 repeats forever
     */
    private static int[] animRepeat;
    /**
     * Set by stepAnim when the last step or the duration is reached; a repeat restart clears it
     * again, so callers see true only after the final run.
     */
    private static boolean[] animDone;
    /**
     * When true each repeat swaps the end points, so the value runs back and forth.
     */
    private static boolean[] animYoyo;
    /**
     * Set by finishAnim; the next stepAnim then marks the slot done and jumps to the target value.
     */
    private static boolean[] animStopped;
    /**
     * Start value of the current run; time-based values are computed from it.
     */
    private static int[] animFrom;
    /**
     * Target value; stepAnim always snaps the value to it when the run ends, so integer rounding
     * never leaves it short.
     */
    private static int[] animTo;
    /**
     * Latest value returned by stepAnim.
     */
    private static int[] animValue;

    /**
     * Starts at 2 only so the arrays below get a size at class load; loadFont overwrites it with
     * the number of fonts in the packed font file.
     */
    private static int fontCount = 2;
    /**
     * main font slot
     */
    private static int fontSlot = 1;
    /**
     * Cached line height of each font, filled by loadFont from lineHeightOf; allocated with the
     * initial count of 2.
     */
    private static int[] fontLineHeight = new int[fontCount];

    /**
     * Image shown centered by showLoading while resources load.
     */
    private static Image loadingImage;

    /**
     * First read from the first value of id.txt as the number of picture ids to probe, then
     * replaced by the number of pictures actually found.
     */
    private static int itemCount;
    /**
     * Length of every animation array, set to itemCount + 10 at startup; paint in mode 0 also
     * divides by it to size the loading bar.
     */
    private static int animSlots = 50;

    /**
     * Upper bound of the slideshow delay slider in seconds.
     */
    private static int maxDelay = 20;
    /**
     * id of currently displayed picture
     */
    private static int currentItem = 0;
    /**
     * index of selected picture
     */
    private static int selectedIndex = 0;
    /**
     * index of previously displayed picture
     */
    private static int prevIndex = 0;
    /**
     * Index in pictureIds where the slideshow starts; set by a slider bound to var id 0 and read
     * when the main menu starts the slideshow.
     */
    private static int slideshowStart = 0;
    /**
     * slideshow delay in seconds
     */
    private static int slideDelay = 3;
    /**
     * transition type
     */
    private static int transitionType = 1;

    /**
     * Whether slideshow modes draw the play, pause, menu and arrow buttons; bound to switch var id
     * 15 and saved.
     */
    private static boolean showButtons = true;
    /**
     * Whether slideshow modes draw the "n/total" counter; bound to switch var id 14 and saved.
     */
    private static boolean showCounter = true;

    /**
     * Optional image drawn over the menu background; mbX and mbY center it on screen.
     */
    private static Image mbImage = null;
    private static int mbX = 0, mbY = 0;

    /**
     * Optional tile drawn over the whole screen behind pictures and menus; null falls back to a
     * plain fill.
     */
    private static Image bgImage = null;
    /**
     * Currently decoded picture; it is dropped before each new load and after scaleToPixels has
     * copied its pixels.
     */
    private static Image pictureImage = null;
    /**
     * Scaled and rotated ARGB pixels made by scaleToPixels; drawn with drawRGB instead of
     * pictureImage when zoom is enabled.
     */
    private static int[] zoomPixels = null;
    /**
     * Size of the drawn picture in screen pixels; after scaleToPixels it is the visible scaled
     * region, given unrotated, so odd rotations swap it when drawing.
     */
    private static int pictureW = 0, pictureH = 0;
    /**
     * Full size of the picture at the current zoom factor.
     */
    private static int zoomW = 0, zoomH = 0;

    /**
     * player menu buttons
     */
    private static Image menuImage = null, playImage = null, pauseImage = null, switchImage = null;
    /**
     * space between counter labels
     */
    private static int labelGap = 0;

    /**
     * transition progress
     */
    private static int shape = 0;
    /**
     * picture positions on screen
     */
    private static int pictureX = 0, pictureY = 0;

    /**
     * Whether drawOverlay draws text 9 at the bottom right of the screen.
     */
    private static boolean showHelp = true;
    /**
     * True while playTransition steps its animation; paint draws drawScreen in modes 4, 6 and 10
     * only then.
     */
    private static boolean showTransition = false;
    /**
     * While true drawScreen draws the splash image instead of the picture.
     */
    private static boolean splashMode = true;
    /**
     * Set when a picture is stepped to while the slideshow is paused, so mode 11 returns to the
     * pause mode after the new picture loads.
     */
    private static boolean afterPlay = false;
    private static boolean stateFlag = false;
    /**
     * splash image
     */
    private static Image splashImage = null;
    /**
     * elapsed slideshow time when paused
     */
    private static long playElapsed = 0L;

    /**
     * Icons drawn in the transition selector for values 1, 2 and 3.
     */
    private static Image peepImage = null, pressImage = null, squaresImage = null;
    /**
     * Hint images drawn in zoom phase 1; each is cut in halves by clipping and shown at opposite
     * screen edges.
     */
    private static Image zoomIcons = null, rotateIcons = null;

    /**
     * Fill color behind pictures; mode 0 sets it to colorBg.
     */
    private static int pictureBgColor = -1;
    /**
     * Color of the transition cover shapes.
     */
    private static int coverColor = -16777216;
    /**
     * Fill color of drawScreen while splashMode is on.
     */
    private static int textColor = -1;

    /**
     * user-defined key codes mapped to the select action
     */
    private static int[] leftKeys = null;
    /**
     * user-defined key codes mapped to the back action
     */
    private static int[] rightKeys = null;

    /**
     * True once mode 10 has loaded the slideshow picture; while false, mode 11 and the end of
     * playTransition send control back to mode 10.
     */
    private static boolean hasPicture = false;

    /**
     * When true, drawScreen paints the cover color instead of the picture for one frame;
     * playTransition sets it for revealing transitions and drawScreen clears it after each draw.
     */
    private static boolean skipDraw = true;
    /**
     * soft key command mode read from the key list
     */
    private static int uiMode = 0;

    /**
     * 0 browse, 1 zoom and rotate, 2 pan
     */
    private static int zoomPhase = 0;

    /**
     * zoomEnabled, autoZoom and outline come from the "zoom", "autozoom" and "outline" app
     * properties; scrollable shows the switch icon; fitPending makes scaleToPixels pick rotation
     * and zoom anew; overflow means only part of the picture is visible.
     */
    private static boolean zoomEnabled = false, scrollable = false, autoZoom = false, fitPending = false,
            overflow = false, outline = false;
    /**
     * current zoom factor percentage
     */
    private static int zoomPercent = 100, prevZoom = 100;
    /**
     * rotation of currently displayed picture in quarter turns
     */
    private static int rotation = 0;
    /**
     * Pan offset of the view; in zoom mode it is in source pixels, otherwise in screen pixels. The
     * prev values let mode 9 undo a move blocked at an edge.
     */
    private static int panX = 0, panY = 0, prevPanX = 0, prevPanY = 0;

    /**
     * Edge flags set by scaleToPixels when the visible region was pinned against an image border;
     * mode 9 uses them to undo pans past that border.
     */
    private static boolean edgeLeft = false, edgeTop = false, edgeRight = false, panRestored = false;

    /**
     * Incremented on each load in mode 8; the reset key only acts when it is above 1, and a reset
     * sets it back to 0.
     */
    private static int zoomEvents = 1;

    /**
     * stored zoom, rotation and pan of each picture
     */
    private static int[] settings = null;
    /**
     * ids of available pictures
     */
    private static int[] pictureIds = null;
    /**
     * Number of entries used in pictureIds and settings.
     */
    private static int pictureCount = 0;

    /**
     * Layout of the exit text shown by mode 14.
     */
    private static int[] creditsLines = null;
    /**
     * Write position in the output buffer and read index in the source pixels while scaleToPixels
     * copies a picture.
     */
    private static int drawCursor = 0, drawIndex = 0;
    /**
     * text ids of the confirmation answers
     */
    private static int confirmYesText = 6, confirmNoText = 7;
    /**
     * Palette defaults; mode 0 replaces them from id.txt or with its own fallback values.
     */
    private static int colorNone = -1, colorRed = -65536, colorGray = -2894893,
            colorMenuBg = -5952982, colorDark = -5952982, colorBg = -1, colorOrange = -40121,
            colorBlue = -5374161, colorGreen = -16741493, colorBorder = -65536;

    /**
     * Time of the last slider change; a held arrow key changes a slider value at most once per
     * second.
     */
    private static long lastArrowTime = 0L;

    /**
     * Size of the menu or popup box in pixels.
     */
    private static int menuW, menuH;
    /**
     * Size of one arrow frame; menu_arrows.png holds five frames side by side.
     */
    private static int arrowW = 0, arrowH = 0;
    /**
     * menu position on screen
     */
    private static int menuX, menuY;
    /**
     * available menu area
     */
    private static int areaH, areaW;

    /**
     * Horizontal offset subtracted from the selected label while it scrolls.
     */
    private static int scrollX = 0;
    /**
     * Horizontal offset subtracted from the help text while it scrolls.
     */
    private static int scrollY = 0;
    /**
     * Height of one menu row: the main font line height plus half its gap.
     */
    private static int lineStep = 0;
    /**
     * number of visible menu lines
     */
    private static int visibleLines = 0;
    /**
     * First menu row drawn when the menu scrolls.
     */
    private static int firstLine = 0;
    /**
     * Last menu row drawn; drawMenu moves the window by one row per paint to follow the selection.
     */
    private static int lastLine = 0;
    /**
     * footer and header heights of the menu
     */
    private static int extraH = 0, topH = 0;
    /**
     * textTop is the y offset of the first row inside the menu; narrowSliderW and sliderW are the
     * widths of "<  >" and "<    >" in font 0.
     */
    private static int textTop = 0, narrowSliderW = 0, sliderW = 0;
    /**
     * True when the rows do not fit the available height and only a window of them is drawn.
     */
    private static boolean scrolling = false;
    /**
     * selection highlight flash toggle
     */
    private static boolean toggleState = true;

    /**
     * menu position on screen when shown
     */
    private static int popupY;
    /**
     * Left edge the menu slides to, computed by layoutMenu to center the menu.
     */
    private static int popupX;

    /**
     * Menus slide in and out from the left when the "animations" app property is "true".
     */
    private static boolean animMenu = false;

    /**
     * itemHelp is the help line of the selected item (text id + 19), drawn in the footer; hintText
     * is drawn in the header.
     */
    private static char[] itemHelp, hintText;

    /**
     * Arrow frames and the two switch icons used by the menus.
     */
    private static Image arrowsImage, checkOkImage, checkNoImage;
    /**
     * current text layout
     */
    private static int[] lineInfo;

    /**
     * Milliseconds left before the shown text page turns by itself.
     */
    private static int pageTimeLeft;

    /**
     * Property names read by text(-3), text(-4) and text(-5).
     */
    private static String[] appPropNames = {"MIDlet-Version", "SOFTKEY1", "SOFTKEY2"};

    /**
     * Colors chosen by the digit after '^' in setText.
     */
    private static int[] colorCodes;

    /**
     * Inline color ranges of the current text as pairs: (start << 16) + length, then the color.
     */
    private static int[] inlineStyles;

    /**
     * Offset table of the packed file: entry i and i + 1 bound chunk i, so n entries describe n -
     * 1 chunks.
     */
    private static int[] fontIndex;

    /**
     * Forward-only stream over the packed file; it stays open between chunk reads.
     */
    private static DataInputStream fontStream;

    /**
     * Current byte offset of fontStream, counted after the three skipped header bytes; -1 when no
     * file is open.
     */
    private static int fontDataPos = -1;

    /**
     * Path of the open packed file, or null.
     */
    private static String fontPath;

    /**
     * 0 shows the list menu, 1 the text popup, -1 neither; paint picks drawMenu or drawOverlay
     * from it.
     */
    private static int menuKind = -1;

    /**
     * Text of the current popup or dialog after '^' codes are stripped.
     */
    private static char[] currentText;

    /**
     * item labels
     */
    private static char[][] items;

    /**
     * Parallel item arrays, capacity 26: ids returned by runMenu, disabled flags, kinds (0 plain,
     * 1 switch, 2 icon selector, 3 numeric slider), current values, ranges packed as (max << 16) +
     * min, and the var id of the setting each item is bound to, -1 for none.
     */
    private static short[] itemIds;

    private static boolean[] itemDisabled;

    private static byte[] itemKinds;

    private static short[] itemValues;

    private static int[] itemRanges;

    private static int[] itemVarIds;

    private static int menuState;

    /**
     * Index of the highlighted item, -1 until runMenu picks one.
     */
    private static int selected;

    /**
     * Number of items added since initMenu.
     */
    private static int menuItemCount;

    private static int menuCount;

    /**
     * For popups the low byte picks the box position and bit 0x800 hides the page arrows; 3 marks
     * the yes/no dialog; -1 only while setText sizes a popup.
     */
    private static int menuStyle;

    /**
     * Loop exit flag of runMenu and showPopup, with the chosen item id and whether the cancel item
     * or key ended the loop.
     */
    private static boolean menuDone = false;

    private static int menuResult = -1;

    private static boolean menuCancelled = false;

    /**
     * Milliseconds after the last page turn after which a popup moves on with no key; negative
     * waits for keys 1, 3, 9 or 10, and -1 is replaced by the page display time.
     */
    private static int cancelDelay;

    /**
     * Time of the last popup page turn.
     */
    private static long cancelTime;

    /**
     * Key action that closes a popup as cancelled; mode 7 sets it to 11, the back action.
     */
    private static int cancelId = -999;

    /**
     * Mode to return to when a modal menu or popup ends.
     */
    private static int savedMode;

    /**
     * True while every item is a plain item; only then does runMenu drop the id and value arrays
     * at the end.
     */
    private static boolean ownsItems;

    /**
     * Buffer filled through the stream from openWrite and written as one record by flushRecord.
     */
    private static ByteArrayOutputStream saveBuffer;

    /**
     * Record store opened by readRecord or openWrite; callers close it with closeStore.
     */
    private static RecordStore recordStore;
    /**
     * encoded text strings
     */
    private static byte[][] textStrings;
    /**
     * character map for decoding text strings
     */
    private static int[] textCharMap;

    /**
     * Scratch buffer used by setText; text(-2) returns its contents and empties it.
     */
    private static StringBuffer textBuffer =
            new StringBuffer();

    /**
     * Clip rectangle last set by clipRect, unclamped; clipIntersect and saveClip read it.
     */
    private static int clipX, clipY, clipW, clipH;
    /**
     * Base delays in milliseconds; index 1 sets the page base time (three times it) and the extra
     * time per word.
     */
    private static int[] stepTimes =
            new int[]{750, 500, 250};

    /**
     * base display time of a text page
     */
    private static int pageBaseTime = 3 * stepTimes[1];

    /**
     * extra display time per word
     */
    private static int pageWordTime = stepTimes[1];

    /**
     * The hyphen drawn after a line that was split inside a word.
     */
    private static char[] dashText = new char[]{'-'};

    private static Image[] fontImages;
    /**
     * char map of each font
     */
    private static String[] fontChars;

    /**
     * Per glyph, source x (bits 24-31), source y (16-23), width (8-15) and height (0-7) in the
     * font image.
     */
    private static int[][] glyphX;
    /**
     * Per glyph, x offset (bits 24-31), y offset (16-23), advance (8-15) and cell height (0-7).
     */
    private static int[][] glyphW;
    /**
     * line height and line gap of each font
     */
    private static short[] fontMetrics;
    /**
     * space width and char spacing of each font
     */
    private static short[] fontSpacing;
    /**
     * flag specifying that one char is mapped per glyph
     */
    private static boolean[] oneCharPerGlyph;
    /**
     * flag specifying if rectangle data is stored for each glyph
     */
    private static boolean[] fontHasRects;
    /**
     * optional glyph rectangles [font index][glyph index]
     */
    private static int[][][] glyphRects;
    /**
     * current color of each font
     */
    private static int[] colorState;

    private static int[] glyphRowIndex;

    /**
     * Digit buffer reused by drawNumeric; it only grows.
     */
    private static char[] numBuf;

    /**
     * Single style entry used by drawLines when no inline colors are given.
     */
    private static int[] defaultLineInfo = new int[]{0, 0};

    /**
     * The one canvas instance, set by the constructor, used by the static methods.
     */
    private static PictureCanvas canvas;
    /**
     * Owning MIDlet, used to load resources, read app properties and request exit.
     */
    private static MainMidlet midlet;

    /**
     * Display the canvas makes itself current on in run.
     */
    private static Display display;

    /**
     * The loop in run keeps going only while the running thread is this one; shutdown clears it to
     * stop the loop.
     */
    private static volatile Thread gameThread;
    //current, previous and scheduled modes
    private static volatile int mode;
    /**
     * Modes used: 0 startup, 1 resume, 2 modal menu or popup, 3 paused, 4 splash, 5 prompt, 6
     * transition, 7 main menu, 8 load picture, 9 view picture, 10 load slideshow picture, 11
     * slideshow playing, 12 slideshow paused, 14 exit text, 15 splash wait. pendingMode is -1 when
     * no change is queued.
     */
    private static int prevMode = -1, pendingMode = -1;
    /**
     * Ends the run loop, after which the MIDlet is asked to exit.
     */
    private static boolean exitFlag = false;
    /**
     * While true, hideNotify requests no pause and pauseGame returns at once; states that run
     * blocking loops set it.
     */
    private static boolean inPaint = true;
    /**
     * Set by hideNotify; updateTimers on the game thread then runs pauseGame.
     */
    private static volatile boolean pauseRequested = false;
    /**
     * Average length in milliseconds of one system timer tick, measured in run; sleepFor only
     * adapts its scale for sleeps longer than this.
     */
    private static int timerResolution;
    /**
     * Start time of the current frame; frame pacing and updateTimers(-1) measure from it.
     */
    private static long frameStart;
    /**
     * Difference between the planned and the actual sleep of the last frame, added to the next
     * sleep; capped at 1000.
     */
    private static int lagCompensation;
    private static long totalTime, paintTime;
    /**
     * skip canvas paint() call
     */
    private static volatile boolean skipPaint = true, painting = false;

    /**
     * Graphics of the paint call in progress; it is null outside paint.
     */
    private static Graphics screenGraphics;

    //screen and resources
    private static int screenW, screenH;
    /**
     * Image paint draws instead of the current mode while not null.
     */
    private static Image loadingOverlay;
    //key events
    private static boolean keyHandled = false;
    /**
     * Raw code of the last pressed key, -99999 after release or reset.
     */
    private static volatile int lastKeyCode = -99999;
    /**
     * pending key action
     */
    private static volatile int pendingKey = 0;

    /**
     * Raw code of the last key press, cleared to -99999 by commands and resetInput but not by
     * release.
     */
    private static volatile int lastKeyRaw = -99999;
    /**
     * current key action (0 == none)
     */
    private static volatile int keyAction = 0;
    /**
     * Set by every key press or command, cleared by resetInput.
     */
    private static volatile boolean keyPressedFlag = false;
    //timing
    private static int frameScale = 1024;

//-----------------------------------------------------------------------------

    private static void startAnim(int idx, int from, int to, int duration, int steps, int repeat, boolean yoyo)
    {
        // A repeat count of 0 runs once like 1; -1 repeats forever.
        if (repeat == 0)
        {
            repeat = 1;
        }

        // Every field of the slot is reset so a restart also clears a previous stop or done state.
        animStart[idx] = System.currentTimeMillis();
        animFrom[idx] = from;
        animValue[idx] = from;
        animTo[idx] = to;
        animStopped[idx] = false;
        animDone[idx] = false;

        animDuration[idx] = duration;
        animSteps[idx] = steps;
        animStepCount[idx] = 0;
        animRepeat[idx] = repeat;
        animYoyo[idx] = yoyo;

        // Fixed-step runs move by (to - from) / steps per call, e.g. 0 to 10 in 5 steps moves 2
        // each time; integer division can leave a remainder, which the snap to the target at the
        // end covers. Time-based runs keep the whole distance here and scale it by elapsed time.
        animStepSize[idx] = (steps > 0) ? ((to - from) / steps) : to - from;
    }

    private static int stepAnim(int idx)
    {
        // The count grows on every call, also after the run is done.
        animStepCount[idx]++;

        if (animStopped[idx])
        {
            // A stopped slot ends now without moving its value further.
            animDone[idx] = true;
        }
        else
        {
            if (animSteps[idx] > 0)
            {
                // Fixed-step mode: one step per call, done once the call count reaches the step
                // count.
                animValue[idx] = animValue[idx] + animStepSize[idx];
                animDone[idx] = animStepCount[idx] >= animSteps[idx];
            }
            else
            {
                // Time-based mode: value = from + elapsed * (to - from) / duration, e.g. 0 to 1000
                // over 3000 ms gives 500 at 1500 ms.
                animElapsed[idx] = (int)(System.currentTimeMillis() - animStart[idx]);
                animDone[idx] = animElapsed[idx] >= animDuration[idx];
                animValue[idx] = animFrom[idx] + (animElapsed[idx] * animStepSize[idx] / animDuration[idx]);
            }
        }

        if (animDone[idx])
        {
            animValue[idx] = animTo[idx];
            int repeat = animRepeat[idx];
            // Remaining runs are counted down by restarting the slot; -1 restarts it forever.
            if (repeat > 1 || repeat == -1)
            {
                int from = animFrom[idx];
                int to = animTo[idx];

                if (repeat > 1)
                {
                    repeat--;
                }

                // Yoyo swaps the end points so the next run goes back, e.g. -30 to 130 and then
                // 130 to -30.
                if (animYoyo[idx])
                {
                    to = animFrom[idx];
                    from = animTo[idx];
                }

                // startAnim clears animDone, so callers never see the slot done between repeats.
                startAnim(idx, from, to, animDuration[idx], animSteps[idx], repeat, animYoyo[idx]);
            }
        }

        return animValue[idx];
    }

    private static int stepAndFlush(int idx, int sleep)
    {
        // repaintNow blocks until paint has run, so the new value is on screen before this
        // returns.
        int v = stepAnim(idx);
        repaintNow();

        if (sleep > 0)
        {
            sleepFor(sleep);
        }

        return v;
    }

    private static void finishAnim(int idx)
    {
        // Ends any repeats and marks the slot stopped without setting animDone; the next stepAnim
        // finishes it.
        animStepCount[idx]++;
        animRepeat[idx] = 0;
        animStopped[idx] = true;

        // Fixed-step slot: the count is set one below the step total so the next stepAnim call
        // reaches it.
        if (animSteps[idx] > 0)
        {
            animElapsed[idx] = (int)(System.currentTimeMillis() - animStart[idx]);
            animStepCount[idx] = animSteps[idx] - 1;
            return;
        }

        // Time-based slot: elapsed is set to the full duration.
        animElapsed[idx] = animDuration[idx];
    }

//-----------------------------------------------------------------------------
    /**
     * load binary font data
     */
    private static void loadFont()
    {
        // The packed file holds two chunks per font, the glyph image at an even index and its
        // metrics at the next odd one. The first open reads only the offset table to count fonts,
        // e.g. 5 table entries give 4 chunks and 2 fonts.
        String path = "/FONT.bin";
        boolean shouldClose = false;

        // An open stream on the same path is reused; otherwise it is opened just to read the table
        // and closed again.
        if (fontStream == null ||
                fontDataPos == -1 ||
                !path.equals(fontPath))
        {
            openFontFile(path);
            shouldClose = true;
        }

        int count = fontIndex.length - 1;

        if (shouldClose)
        {
            closeFontFile();
        }

        int fonts = count / 2;
        fontCount = fonts;

        fontImages = new Image[fonts];
        fontChars = new String[fonts];
        glyphX = new int[fonts][];
        fontSpacing = new short[fonts];
        oneCharPerGlyph = new boolean[fonts];
        glyphW = new int[fonts][];
        fontMetrics = new short[fonts];
        fontHasRects = new boolean[fonts];
        glyphRects = new int[fonts][][];
        colorState = new int[fonts];
        glyphRowIndex = new int[fonts];

        // With one font, slot 0 also serves as the main font slot.
        if (fontCount == 1)
        {
            fontSlot = 0;
        }

        // The file is reopened so the chunks below, read in rising order, come off one forward
        // stream without reopening it.
        openFontFile("/FONT.bin");

        for (int i = 0; i < fontCount; ++i)
        {
            Image img = loadImage("/FONT.bin", i << 1);
            byte[] data = readResource("/FONT.bin", (i << 1) + 1);

            fontImages[i] = img;

            DataInputStream stream = new DataInputStream(new ByteArrayInputStream(data));

            try
            {
                // Metrics chunk layout: glyph count, flags (bit 0 one char per glyph, bit 1
                // rectangles stored), spacing short (high byte space width, low byte signed char
                // spacing), metrics short (high byte line height with gap, low byte gap), then one
                // record per glyph.
                short glyphCount = stream.readShort();
                byte flags = stream.readByte();
                oneCharPerGlyph[i] = (flags & 0x01) == 1;
                fontHasRects[i] = (flags & 0x02) == 2;
                fontSpacing[i] = stream.readShort();
                fontMetrics[i] = stream.readShort();

                int[] sizes = glyphW[i] = new int[glyphCount];
                // Fonts with two chars per glyph store pairs, so indexOf(ch) >> 1 gives the glyph,
                // e.g. a char found at position 5 belongs to glyph 2.
                int shift = oneCharPerGlyph[i] ? 0 : 1;
                char[] chars = new char[glyphCount << shift];
                int[] positions = glyphX[i] = new int[glyphCount];
                int[][] rects = glyphRects[i] = new int[glyphCount][];

                for (int j = 0; j < glyphCount; ++j)
                {
                    chars[j << shift] = stream.readChar();

                    if (shift > 0)
                    {
                        chars[(j << shift) + 1] = stream.readChar();
                    }

                    // Each rectangle is one int: x, y, width and height in one byte each, filled
                    // in the font color by drawText.
                    if (fontHasRects[i])
                    {
                        byte numRects = stream.readByte();
                        rects[j] = new int[numRects];

                        for (int k = 0; k < numRects; ++k)
                        {
                            rects[j][k] = stream.readInt();
                        }
                    }

                    positions[j] = stream.readInt();
                    sizes[j] = stream.readInt();
                }

                fontChars[i] = String.valueOf(chars);

                // Read errors are swallowed, leaving the arrays for that font partly filled.
                stream.close();
            }
            catch (Exception e)
            {
            }

            glyphRowIndex[i] = 0;
            // Cached per font for the counter and menu layout.
            fontLineHeight[i] = lineHeightOf(i);
        }

        closeFontFile();
    }

    private static void runState()
    {
        // By default a state may be paused; states that run blocking loops set inPaint to true to
        // hold pauses off.
        inPaint = false;

        switch (mode)
        {
            case 1:
                requestMode(7, true);
                break;
            //splash
            case 4:
                // Arriving from the main menu means exit was confirmed, so after the splash
                // control goes to mode 14.
                boolean fromMenu = prevMode == 7;
                inPaint = true;
                splashMode = true;
                // Plays transition type 3 one way, holds the centered splash for two seconds with
                // type -1, then plays type 3 back.
                playTransition(3, false);
                pictureX = screenW - splashImage.getWidth() >> 1;
                pictureY = screenH - splashImage.getHeight() >> 1;
                playTransition(-1, true);
                playTransition(3, true);

                if (fromMenu)
                {
                    requestMode(14, false);
                    break;
                }

                // Text 40 is the opening prompt; when it is empty the prompt is skipped and the
                // splash waits 3 seconds in mode 15.
                char[] text = text(40);

                if (text.length == 0)
                {
                    // Slot 5 runs 0 to 10 over 3000 ms; mode 15 only checks whether it is done.
                    startAnim(5, 0, 10, 3000, -1, 1, false);
                    requestMode(15, false);
                    break;
                }

                requestMode(5, false);
                break;
            //prompt
            case 5:
                inPaint = true;
                // initMenu and layoutMenu set the available area and arrow sizes the popup layout
                // needs.
                initMenu(0);
                layoutMenu();
                showHelp = false;
                showPopup(text(40), -2, 4);
                showHelp = true;
                startAnim(5, 0, 10, 3000, -1, 1, false);
                requestMode(15, false);
                break;
            //menu
            case 7:
                inPaint = true;
                // Building the main menu: six items, where item 1 is a numeric slider bound to var
                // id 1, so moving it changes selectedIndex over 0 to itemCount - 1.
                stateFlag = false;
                splashMode = false;
                pictureImage = null;

                initMenu(0);
                // The back action closes popups opened from this menu as cancelled.
                cancelId = 11;
                addItem(0, text(0), false);
                addSlider(1, text(1), 0, itemCount - 1, selectedIndex, 1, true, false);
                addItem(2, text(2), false);
                addItem(3, text(3), false);
                addItem(4, text(4), false);
                addItem(5, text(5), false);

                hintText = text(38);
                // Passing item id 5 makes the back key choose the exit item.
                int res = runMenu(5);

                switch (res)
                {
                    // Start the slideshow at slideshowStart, restoring that picture's stored view.
                    case 0:
                        hasPicture = false;
                        selectedIndex = slideshowStart;
                        currentItem = pictureIds[selectedIndex];
                        restoreSetting(selectedIndex);
                        requestMode(10, false);
                        resetInput();
                        break;
                    // Show the picture chosen by the slider; mode 8 loads it in browse phase.
                    case 1:
                        restoreSetting(selectedIndex);
                        zoomPhase = 0;
                        requestMode(8, false);
                        resetInput();
                        break;
                    //settings
                    case 2:
                        // Settings submenu: transition type 0..3 shown as icons, delay 1..maxDelay
                        // seconds shown as a number, switches for counter and buttons, item 16 to
                        // clear stored views and item 9 as back.
                        initMenu(0);
                        addSlider(12, text(12), 0, 3, transitionType, 12, false, false);
                        addSlider(13, text(13), 1, maxDelay, slideDelay, 13, true, false);
                        addSwitch(14, text(14), showCounter, 14, false);
                        addSwitch(15, text(15), showButtons, 15, false);
                        addItem(16, text(16), false);
                        addItem(9, text(9), false);

                        hintText = text(2);
                        res = runMenu(9);

                        switch (res)
                        {
                            case 16:
                                // showMessage returns 0 for yes; zeroed entries make
                                // restoreSetting treat every picture as never viewed.
                                if (showMessage(text(41), null) == 0)
                                {
                                    for (int i = 0; i < pictureCount; i++)
                                    {
                                        settings[i] = 0;
                                    }
                                }
                                break;
                        }
                        break;
                    case 3:
                        // Text 18 and text 17 shown as popups that wait for keys (-2); style 4 and
                        // 1 both center the box.
                        showPopup(text(18), -2, 4);
                        break;
                    case 4:
                        showPopup(text(17), -2, 1);
                        break;
                    //exit
                    case 5:
                        // On yes, mode 4 plays the splash again and, seeing prevMode 7, goes on to
                        // save and exit.
                        res = showMessage(text(37), null);

                        if (res == 0)
                        {
                            requestMode(4, false);
                        }

                        break;
                }
                break;
            //loading
            case 8:
                // Counts loads so the reset key in mode 9 only acts after a load since the last
                // reset.
                zoomEvents++;
                inPaint = true;
                // 99 draws the loading image once; -1 only clears the overlay field, so the image
                // stays until the next paint.
                showLoading(99);
                showLoading(-1);

                // The old picture and pixel buffer are dropped and collected before the next one
                // is decoded, so both are not held at once.
                pictureImage = null;
                zoomPixels = null;

                gcMany();

                currentItem = pictureIds[selectedIndex];
                pictureImage = loadImage("/i" + currentItem + ".png", -1);
                pictureH = pictureImage.getHeight();
                pictureW = pictureImage.getWidth();
                // Centers the picture; subtraction binds before the shift, so a 200 pixel wide
                // picture on a 240 pixel screen gets x = 20.
                pictureX = screenW - pictureImage.getWidth() >> 1;
                pictureY = screenH - pictureImage.getHeight() >> 1;

                if (zoomEnabled)
                {
                    // scaleToPixels sets pictureW and pictureH to the visible scaled region; odd
                    // rotations show it turned, so width and height swap when centering.
                    zoomPixels = scaleToPixels(pictureImage, zoomPercent, rotation);

                    if ((rotation % 2) > 0)
                    {
                        pictureX = screenW - pictureH >> 1;
                        pictureY = screenH - pictureW >> 1;
                    }
                    else
                    {
                        pictureX = screenW - pictureW >> 1;
                        pictureY = screenH - pictureH >> 1;
                    }
                }

                // A picture counts as scrollable when zoom is on or it exceeds the screen by more
                // than one pixel.
                scrollable = zoomEnabled || pictureH - 1 > screenH || pictureW - 1 > screenW;
                requestMode(9, false);
                break;
            //zoom/pan/browse picture
            case 9:
                inPaint = true;

                // Keys 9 and 10 cycle zoomPhase 0 browse, 1 zoom and rotate, 2 pan. Phase 1 is
                // skipped without zoom, and phase 2 falls back to 0 when nothing is hidden, e.g.
                // zoom off and a 400 pixel wide picture on a 240 pixel screen goes 0, 2, 0.
                switch (keyAction)
                {
                    case 9:
                    case 10:
                        zoomPhase = zoomPhase + 1;

                        if (zoomPhase > 2)
                        {
                            zoomPhase = 0;
                        }

                        if (zoomPhase == 1 && !zoomEnabled)
                        {
                            zoomPhase = 2;

                            if (pictureW - 1 > screenW || pictureH - 1 > screenH)
                            {
                                overflow = true;
                            }
                        }

                        if (zoomPhase == 2 && !overflow)
                        {
                            zoomPhase = 0;
                        }

                        break;
                    // Back stores the current view of this picture and returns to the main menu.
                    case 11:
                        storeSetting(selectedIndex, zoomPercent, panX, panY, rotation);
                        requestMode(7, false);
                        break;
                    //reset view
                    case 18:
                        if (zoomEvents > 1)
                        {
                            if (zoomEnabled)
                            {
                                zoomPercent = 100;
                                rotation = 0;
                                panX = 0;
                                panY = 0;
                                pictureX = 0;
                                pictureY = 0;
                                zoomPhase = 0;
                                zoomEvents = 0;
                                fitPending = true;
                                requestMode(8, true);
                                break;
                            }

                            zoomEvents = 0;
                            panX = 0;
                            panY = 0;
                            zoomPhase = 0;
                        }
                        break;
                }

                switch (zoomPhase)
                {
                    //navigate pictures
                    case 0:
                        switch (keyAction)
                        {
                            // Right and left store the current view, move to the next or previous
                            // picture and restore its stored view before reloading.
                            case 2:
                                storeSetting(selectedIndex, zoomPercent, panX, panY, rotation);
                                currentItem = nextItem(true);
                                restoreSetting(selectedIndex);
                                requestMode(8, true);
                                break;
                            case 4:
                                storeSetting(selectedIndex, zoomPercent, panX, panY, rotation);
                                currentItem = nextItem(false);
                                restoreSetting(selectedIndex);
                                requestMode(8, true);
                                break;
                        }
                        break;
                    //zoom + rotation
                    case 1:
                        // Zoom steps by 20: up is allowed while the factor is at most 400 and down
                        // while at least 40, so it ranges from 20 to 420. Left and right turn a
                        // quarter turn, wrapping 3 to 0 and 0 to 3.
                        panRestored = false;

                        switch (keyAction)
                        {
                            case 1:
                                if (zoomPercent <= 400)
                                {
                                    prevZoom = zoomPercent;
                                    zoomPercent = zoomPercent + 20;
                                    requestMode(8, false);
                                }
                                break;
                            case 2:
                                if (rotation < 3)
                                {
                                    rotation++;
                                }
                                else
                                {
                                    rotation = 0;
                                }

                                requestMode(8, true);
                                break;
                            case 3:
                                if (zoomPercent >= 40)
                                {
                                    prevZoom = zoomPercent;
                                    zoomPercent = zoomPercent - 20;
                                    requestMode(8, false);
                                }
                                break;
                            case 4:
                                if (rotation > 0)
                                {
                                    rotation--;
                                }
                                else
                                {
                                    rotation = 3;
                                }

                                requestMode(8, true);
                                break;
                        }
                        break;
                    //pan
                    case 2:
                        // Pan step of 10 pixels, negated for rotations 2 and 3; odd rotations swap
                        // the axes so each arrow moves the view in its screen direction.
                        int d = 10;
                        panRestored = false;
                        prevPanX = panX;
                        prevPanY = panY;
                        boolean moved = false;

                        if (rotation > 1)
                        {
                            d = -10;
                        }

                        switch (keyAction)
                        {
                            case 1:
                                if (rotation % 2 == 0)
                                {
                                    panY = panY - d;
                                }
                                else
                                {
                                    panX = panX - d;
                                }
                                moved = true;
                                break;
                            case 2:
                                if (rotation % 2 == 0)
                                {
                                    panX = panX + d;
                                }
                                else
                                {
                                    panY = panY - d;
                                }
                                moved = true;
                                break;
                            case 3:
                                if (rotation % 2 == 0)
                                {
                                    panY = panY + d;
                                }
                                else
                                {
                                    panX = panX + d;
                                }
                                moved = true;
                                break;
                            case 4:
                                if (rotation % 2 == 0)
                                {
                                    panX = panX - d;
                                }
                                else
                                {
                                    panY = panY + d;
                                }
                                moved = true;
                                break;
                        }

                        // With zoom on, a pan past the border flagged by scaleToPixels is undone,
                        // and moved stays false when nothing changed, so no reload is requested.
                        if (zoomEnabled)
                        {
                            if (edgeLeft && panX >= prevPanX)
                            {
                                panX = prevPanX;

                                if (panY == prevPanY)
                                {
                                    moved = false;
                                }
                            }

                            if (edgeTop && panY >= prevPanY)
                            {
                                panY = prevPanY;

                                if (panX == prevPanX)
                                {
                                    moved = false;
                                }
                            }

                            if (edgeRight && panX <= prevPanX)
                            {
                                panX = prevPanX;

                                if (panY == prevPanY)
                                {
                                    moved = false;
                                }
                            }

                            if (panX < 0)
                            {
                                panX = 0;
                            }

                            if (panY < 0)
                            {
                                panY = 0;
                            }

                            if (panX == 0 && panY == prevPanY && panX == prevPanX)
                            {
                                moved = false;
                            }

                            if (panY == 0 && panX == prevPanX && panY == prevPanY)
                            {
                                moved = false;
                            }
                        }
                        if (!zoomEnabled)
                        {
                            // Without zoom the pan is limited to -pictureX..pictureX, e.g. a 400
                            // pixel wide picture on a 240 pixel screen has pictureX = -80, so panX
                            // stays within -80 to 80; any clamp also cancels the reload.
                            if (pictureX > panX)
                            {
                                panX = pictureX;
                                moved = false;
                            }

                            if (pictureY > panY)
                            {
                                panY = pictureY;
                                moved = false;
                            }

                            if (-pictureX < panX)
                            {
                                panX = -pictureX;
                                moved = false;
                            }

                            if (-pictureY < panY)
                            {
                                panY = -pictureY;
                                moved = false;
                            }
                        }

                        // A real move reloads through mode 8 so the picture is drawn at the new
                        // pan.
                        if (moved)
                        {
                            requestMode(8, false);
                        }

                        break;
                }

                resetInput();
                break;
            //slideshow
            case 10:
                resetInput();

                // The covering transition runs over the old picture except when coming from the
                // menu or from the pause mode.
                if (prevMode != 7 && prevMode != 12)
                {
                    playTransition(transitionType, true);
                }

                // Coming back from the pause mode the picture is already loaded, so loading is
                // skipped.
                if (prevMode != 12)
                {
                    showLoading(99);
                    showLoading(-1);

                    inPaint = false;
                    pictureImage = null;

                    // prevIndex is the number the slideshow counter shows while this picture is
                    // up.
                    prevIndex = selectedIndex;
                    currentItem = pictureIds[selectedIndex];

                    gcMany();
                    pictureImage = loadImage("/i" + currentItem + ".png", -1);
                    pictureX = screenW - pictureImage.getWidth() >> 1;
                    pictureY = screenH - pictureImage.getHeight() >> 1;

                    // The stored view is restored before scaling so the slideshow shows each
                    // picture as it was last left.
                    restoreSetting(selectedIndex);

                    if (zoomEnabled)
                    {
                        zoomPixels = scaleToPixels(pictureImage, zoomPercent, rotation);

                        if ((rotation % 2) > 0)
                        {
                            pictureX = screenW - pictureH >> 1;
                            pictureY = screenH - pictureW >> 1;
                        }
                        else
                        {
                            pictureX = screenW - pictureW >> 1;
                            pictureY = screenH - pictureH >> 1;
                        }
                    }

                    hasPicture = true;
                    inPaint = false;
                }

                // Select keys pause, back stops the timer and returns to the menu, any other case
                // reveals the picture and starts the timer.
                switch (keyAction)
                {
                    //pause
                    case 9:
                    case 10:
                        resetInput();
                        requestMode(12, false);
                        break;
                    //exit
                    case 11:
                        finishAnim(4);
                        requestMode(7, true);
                        break;
                    default:
                        if (prevMode != 12)
                        {
                            playTransition(transitionType, false);
                        }

                        if (prevMode != 12)
                        {
                            // Slot 4 only serves as a timer: it runs 0 to 1 over slideDelay
                            // seconds, e.g. 3 seconds gives 3000 ms, and only its done flag is
                            // read.
                            startAnim(4, 0, 1, slideDelay * 1000, -1, 1, false);
                        }
                        else
                        {
                            // Resume after pause moves the start time back by the time played
                            // before the pause so the timer keeps its progress.
                            animStart[4] = System.currentTimeMillis() - playElapsed;
                        }

                        requestMode(11, false);
                        break;
                }
                break;
            //slideshow play
            case 11:
                // Without a loaded picture the next frame goes back to loading.
                if (!hasPicture)
                {
                    requestMode(10, false);
                }

                // A picture stepped to during a pause returns to the pause mode once shown.
                if (afterPlay)
                {
                    requestMode(12, false);
                }

                switch (keyAction)
                {
                    case 2:
                        currentItem = nextItem(true);
                        requestMode(10, false);
                        break;
                    case 4:
                        currentItem = nextItem(false);
                        requestMode(10, false);
                        break;
                    //pause
                    case 9:
                    case 10:
                        resetInput();
                        requestMode(12, true);
                        break;
                    //exit
                    case 11:
                        requestMode(7, true);
                        break;
                }

                // The timer is stepped every frame; when its time is up the next picture is
                // chosen, unless afterPlay is set, and mode 10 starts at once.
                stepAnim(4);

                if (animDone[4])
                {
                    if (!afterPlay)
                    {
                        currentItem = nextItem(true);
                    }

                    requestMode(10, true);
                }
                break;
            //pause
            case 12:
                afterPlay = false;
                // The elapsed slideshow time is kept so resuming carries on from where it stopped;
                // it is read while the timer still runs, on the first paused frame.
                if (!animStopped[4])
                {
                    playElapsed = System.currentTimeMillis() - animStart[4];
                }

                // Marking slot 4 stopped is what makes the check above skip on later paused
                // frames.
                finishAnim(4);

                switch (keyAction)
                {
                    // Stepping while paused loads the new picture and, through afterPlay, comes
                    // back to pause.
                    case 2:
                        currentItem = nextItem(true);
                        afterPlay = true;
                        requestMode(10, false);
                        break;
                    case 4:
                        currentItem = nextItem(false);
                        afterPlay = true;
                        requestMode(10, false);
                        break;
                    //resume
                    case 9:
                    case 10:
                        // Clearing the stop lets mode 10, seeing prevMode 12, shift the timer
                        // start back by playElapsed, e.g. paused at 1200 ms of a 3000 ms delay,
                        // the next picture comes 1800 ms after resuming.
                        animStopped[4] = false;
                        requestMode(10, false);
                        break;
                    //exit
                    case 11:
                        finishAnim(4);
                        requestMode(7, false);
                        break;
                }
                resetInput();
                break;
            //save and show exit message
            case 14:
                // Saves settings, then shows text 39 laid out for the full screen for 3 seconds
                // while paint in mode 14 draws it; an empty text exits at once.
                inPaint = true;
                saveState();
                char[] exitText = text(39);

                if (exitText.length == 0)
                {
                    exitFlag = true;
                }
                else
                {
                    creditsLines = layoutText(exitText, '\0', screenW, screenH, 0, 2, true);

                    // Slot 0 is reused here as a 3000 ms wait; this loop blocks the game thread
                    // and repaints on each step.
                    startAnim(0, 0, 1000, 3000, -1, 0, false);

                    while (!animDone[0])
                    {
                        stepAndFlush(0, 0);
                    }

                    exitFlag = true;
                }
                break;
            //splash
            case 15:
                inPaint = true;
                // The splash wait ends when slot 5 is done or was stopped, e.g. by a pause.
                stepAnim(5);

                if (animDone[5] || animStopped[5])
                {
                    requestMode(7, false);
                }
                break;
        }
    }

    private static void pauseAnims(boolean pausing)
    {
        // Resuming restarts the slideshow timer from zero with the full delay; pausing stops the
        // timer and the transition slot.
        if (!pausing)
        {
            startAnim(4, 0, 1, slideDelay * 1000, -1, 1, false);
        }
        else
        {
            finishAnim(4);
            finishAnim(5);
        }
    }

    private static Image currentLoadingImage()
    {
        try
        {
            return loadingImage;
        }
        catch (Exception e)
        {
            return null;
        }
    }

    private static int[] parseIntList(char[] str)
    {
        // Parses a comma list of decimal or "0x" hex numbers, e.g. "0x1F,12" gives {31, 12}. A
        // token "UI" or "UI_SWITCH" sets uiMode, and once uiMode is non-zero every call returns
        // null after its first token. An empty token makes Integer.valueOf throw, which the
        // callers in mode 0 catch.
        if (str == null)
        {
            return null;
        }

        int count = 0;

        for (int i = 0; i < str.length; ++i)
        {
            if (str[i] == ',')
            {
                // The array gets one slot more than the number of commas.
                count++;
            }
        }

        int[] arr = new int[count + 1];
        int bufIndex = 0;
        int index = 0;

        for (int i = 0; i < str.length; ++i)
        {
            // Tokens are copied into a fresh 12 char buffer; trim removes the unused zero chars
            // after the token.
            char[] chars = new char[12];

            while (i < str.length && str[i] != ',')
            {
                chars[bufIndex] = str[i];
                i++;
                bufIndex++;
            }

            bufIndex = 0;

            String val = String.valueOf(chars).trim();

            if (val.equals("UI"))
            {
                uiMode = 1;
            }

            if (val.equals("UI_SWITCH"))
            {
                uiMode = 2;
            }

            if (uiMode != 0)
            {
                return null;
            }

            if (val.length() > 2)
            {
                // Only the second char is checked for the hex prefix.
                if (val.charAt(1) == 'x')
                {
                    arr[index] = Integer.parseInt(val.substring(2), 16);
                }
                else if (!val.equals(""))
                {
                    arr[index] = Integer.valueOf(val);
                }
            }
            else
            {
                arr[index] = Integer.valueOf(val);
            }

            index++;
        }

        return arr;
    }

    /**
     * plays a screen transition of the given type
     */
    private static void playTransition(int transition, boolean reverse)
    {
        // The requested type is set for the duration of the call because paint's drawScreen reads
        // transitionType; the user setting is put back at the end.
        int savedTransition = transitionType;
        transitionType = transition;

        // A revealing run (false) covers the first frame fully; a covering run (true) draws the
        // picture under the shapes from the start.
        if (!reverse)
        {
            skipDraw = true;
        }
        else
        {
            skipDraw = false;
        }

        int prevState = mode;

        // Queues mode 6; the requestMode at the end of this method replaces it.
        requestMode(6, false);

        switch (transitionType)
        {
            // Type -1 runs 0 to 0 over 2 seconds, a pure wait with no cover shape.
            case -1:
                // A slot that is still running is continued instead of restarted.
                if (animDone[5] || animStopped[5])
                {
                    startAnim(5, 0, 0, 2000, -1, 1, false);
                }
                break;
            // Circle diameter runs between 0 and 1.5 screen widths plus 10, e.g. 370 for a 240
            // pixel wide screen; growing reveals, shrinking covers.
            case 1:
                if (animDone[5] || animStopped[5])
                {
                    if (!reverse)
                    {
                        startAnim(5, 0, screenW + (screenW >> 1) + 10, 1000, -1, 1, false);
                    }
                    else
                    {
                        startAnim(5, screenW + (screenW >> 1) + 10, 0, 1000, -1, 1, false);
                    }
                }
                break;
            // Top and bottom bars run between 0 and half the screen height plus 10, e.g. 159 for
            // 298 pixels, so at full size they overlap.
            case 2:
                if (animDone[5] || animStopped[5])
                {
                    if (reverse)
                    {
                        startAnim(5, 0, (screenH >> 1) + 10, 1000, -1, 1, false);
                    }
                    else
                    {
                        startAnim(5, (screenH >> 1) + 10, 0, 1000, -1, 1, false);
                    }
                }
                break;
            // Squares run between 0 and one eighth of the screen height plus 5, e.g. 42 for 298
            // pixels, more than the grid spacing of 298 >> 3 = 37, so at full size they close.
            case 3:
                if (animDone[5] || animStopped[5])
                {
                    if (reverse)
                    {
                        startAnim(5, 0, (screenH >> 3) + 5, 1000, -1, 1, false);
                    }
                    else
                    {
                        startAnim(5, (screenH >> 3) + 5, 0, 1000, -1, 1, false);
                    }
                }
                break;
            default:
                repaintNow();
                break;
        }

        showTransition = true;

        // Steps as fast as paints allow, since the time-based slot sets the speed; updateTimers
        // lets a queued pause interrupt, which also ends the loop.
        while (!animDone[5])
        {
            updateTimers(-1);

            if (pauseRequested)
            {
                showTransition = false;
                break;
            }

            shape = stepAndFlush(5, 0);
        }

        // One more step draws the final state.
        shape = stepAndFlush(5, 0);

        showTransition = false;

        // Stopping the slot lets the next call start a fresh animation on it.
        finishAnim(5);

        transitionType = savedTransition;

        // Without a slideshow picture, mode 10 is entered at once; otherwise the mode active at
        // the call is queued again.
        if (!hasPicture)
        {
            requestMode(10, true);
        }
        else
        {
            requestMode(prevState, false);
        }
    }

    private static void drawScreen(int type)
    {
        Graphics g = screenGraphics;

        // Draws the background layer: the splash or the picture normally, only the cover color on
        // a skipDraw frame outside splash mode.
        if (!skipDraw)
        {
            if (splashMode)
            {
                g.setColor(textColor);
            }
            else
            {
                g.setColor(pictureBgColor);
            }

            g.fillRect(0, 0, screenW, screenH);

            if (splashMode)
            {
                pictureX = screenW - splashImage.getWidth() >> 1;
                pictureY = screenH - splashImage.getHeight() >> 1;
                g.drawImage(splashImage, pictureX, pictureY, 0);
            }
            else
            {
                if (bgImage != null)
                {
                    tileImage(g, bgImage, 0, 0, screenW, screenH);
                }
                else
                {
                    g.setColor(pictureBgColor);
                    g.fillRect(0, 0, screenW, screenH);
                }

                if (zoomEnabled)
                {
                    if (zoomPixels != null)
                    {
                        try
                        {
                            if ((rotation % 2) > 0)
                            {
                                g.drawRGB(zoomPixels, 0, pictureH, pictureX, pictureY, pictureH, pictureW, false);
                            }
                            else
                            {
                                g.drawRGB(zoomPixels, 0, pictureW, pictureX, pictureY, pictureW, pictureH, false);
                            }
                        }
                        catch (Exception e)
                        {
                        }
                    }
                }
                else if (pictureImage != null)
                {
                    g.drawImage(pictureImage, pictureX - panX, pictureY - panY, 0);
                }
            }
        }
        else if (!splashMode)
        {
            g.setColor(coverColor);
            g.fillRect(0, 0, screenW, screenH);
        }

        // Sets the color the cover shapes below are filled in.
        if (splashMode)
        {
            g.setColor(0xff000000);
        }
        else
        {
            g.setColor(coverColor);
        }

        clipRect(g, 0, 0, screenW, screenH);

        switch (type)
        {
            // Type 0 covers the whole screen.
            case 0:
                g.setColor(coverColor);
                g.fillRect(0, 0, screenW, screenH);
                break;
            //circle opening from the screen center
            case 1:
                // Type 1 fills everything outside a square of side shape centered on screen, then
                // uses a midpoint circle of radius shape / 2 to fill the corners between square
                // and circle, leaving a round hole. E.g. shape 100 on 240 by 298 keeps the square
                // x 70 to 170, y 99 to 199.
                int centerX = screenW >> 1;
                int centerY = screenH >> 1;

                int[] clip = saveClip(g);
                int half = shape >> 1;

                clipIntersect(g, 0, 0, screenW, screenH);

                if (centerY - half > 0)
                {
                    g.fillRect(0, 0, screenW, centerY - half);
                }

                if (centerY + half < screenH)
                {
                    g.fillRect(0, centerY + half, screenW, screenH - centerY - half);
                }

                if (centerX - half > 0)
                {
                    g.fillRect(0, 0, centerX - half, screenH);
                }

                if (centerX + half < screenW)
                {
                    g.fillRect(centerX + half, 0, screenW - centerX - half, screenH);
                }

                int x = 0;
                int y = half;
                // Starting error of the midpoint circle, about 5/4 minus the radius, since shape
                // << 1 is about four times half.
                int err = (5 - (shape << 1)) / 4;
                int squareLeft = centerX - half;
                int squareRight = centerX + half;

                // midpoint circle; fills the area between the circle and the square around it
                while (x <= y)
                {
                    int bottomY = centerY + y;
                    int topY = centerY - y;
                    int rightX = centerX + y;
                    int leftX = centerX - y;

                    // At x 0 only the four extreme points exist; at x == y the diagonal points are
                    // drawn once, since the mirrored lines would repeat them.
                    if (x == 0)
                    {
                        g.drawLine(squareLeft, bottomY, squareRight, bottomY);
                        g.drawLine(squareLeft, topY, squareRight, topY);
                        g.drawLine(rightX, centerY, squareRight, centerY);
                        g.drawLine(leftX, centerY, squareLeft, centerY);
                    }
                    else
                    {
                        int innerRightX = centerX + x;
                        int innerLeftX = centerX - x;

                        if (x == y)
                        {
                            g.drawLine(innerRightX, bottomY, squareRight, bottomY);
                            g.drawLine(innerLeftX, bottomY, squareLeft, bottomY);
                            g.drawLine(innerRightX, topY, squareRight, topY);
                            g.drawLine(innerLeftX, topY, squareLeft, topY);
                        }
                        else
                        {
                            int innerBottomY = centerY + x;
                            int innerTopY = centerY - x;

                            g.drawLine(innerRightX, bottomY, squareRight, bottomY);
                            g.drawLine(innerLeftX, bottomY, squareLeft, bottomY);
                            g.drawLine(innerRightX, topY, squareRight, topY);
                            g.drawLine(innerLeftX, topY, squareLeft, topY);
                            g.drawLine(rightX, innerBottomY, squareRight, innerBottomY);
                            g.drawLine(leftX, innerBottomY, squareLeft, innerBottomY);
                            g.drawLine(rightX, innerTopY, squareRight, innerTopY);
                            g.drawLine(leftX, innerTopY, squareLeft, innerTopY);
                        }
                    }

                    x++;

                    // Midpoint rule: y steps in only when the error is not negative.
                    if (err < 0)
                    {
                        err += x * 2 + 1;
                        continue;
                    }

                    y--;
                    err += 2 * (x - y) + 1;
                }

                restoreClip(g, clip);
                break;
            // Type 2 draws bars of height shape at the top and bottom; the bottom fill's height
            // overshoots and is clipped.
            case 2:
                g.fillRect(0, 0, screenW, shape);
                g.fillRect(0, screenH - shape, screenW, screenH);
                break;
            // Type 3 draws a 9 by 9 grid of squares centered on multiples of one eighth of the
            // screen, so the last row and column sit on the screen edge.
            case 3:
                for (int j = 0; j < 9; j++)
                {
                    for (int i = 0; i < 9; i++)
                    {
                        g.fillRect(j * (screenW >> 3) - (shape >> 1), i * (screenH >> 3) - (shape >> 1), shape, shape);
                    }
                }
                break;
        }

        skipDraw = false;
    }

    private static int nextItem(boolean dir)
    {
        // Moves selectedIndex one step, wrapping at both ends, e.g. with 5 pictures index 4
        // forward gives 0, and returns that picture's id.
        prevIndex = selectedIndex;

        if (dir)
        {
            selectedIndex++;
        }
        else
        {
            selectedIndex--;
        }

        if (selectedIndex < 0)
        {
            selectedIndex = pictureCount - 1;
        }

        if (selectedIndex > pictureCount - 1)
        {
            selectedIndex = 0;
        }

        return pictureIds[selectedIndex];
    }

    /**
     * get scaled and rotated pixels of the visible part of the picture
     */
    private static int[] scaleToPixels(Image image, int zoomFactor, int rot)
    {
        // out sizes start as the whole image and become the source region that fits the screen;
        // start is the region's top-left in source pixels, taken from the pan.
        int outWidth = image.getWidth();
        int outHeight = image.getHeight();
        int startX = panX;
        int startY = panY;
        int originalWidth = outWidth;
        int originalHeight = outHeight;

        boolean clipHeight = false;
        boolean clipWidth = false;
        edgeRight = false;

        // Full zoomed size, e.g. 400 by 300 at 60 percent gives 240 by 180.
        zoomW = originalWidth * zoomFactor / 100;
        zoomH = originalHeight * zoomFactor / 100;

        boolean landscape = screenW - screenH > 0;

        // On a first view the picture is turned a quarter when its orientation differs from the
        // screen's, e.g. a 400 by 300 picture on a 240 by 298 screen gets rotation 3.
        if (fitPending)
        {
            fitPending = false;
            rot = 0;

            if (screenW <= screenH)
            {
                if (originalWidth > originalHeight)
                {
                    rot = 3;
                }
            }
            else if (originalWidth < originalHeight)
            {
                rot = 3;
            }

            rotation = rot;

            // Auto zoom fits the side that overshoots more, e.g. 400 by 300 at rotation 3 on 240
            // by 298: 102 > 60, so fit = 298 * 100 / 400 = 74, rounded down to a multiple of 4 as
            // 72, then kept within 20 to 400.
            if (autoZoom)
            {
                int fit;

                if (rot % 2 == 0)
                {
                    if (originalWidth - screenW > originalHeight - screenH)
                    {
                        fit = screenW * 100 / originalWidth;
                    }
                    else
                    {
                        fit = screenH * 100 / originalHeight;
                    }
                }
                else if (originalWidth - screenH > originalHeight - screenW)
                {
                    fit = screenH * 100 / originalWidth;
                }
                else
                {
                    fit = screenW * 100 / originalHeight;
                }

                zoomFactor = fit / 4 << 2;

                if (zoomFactor > 400)
                {
                    zoomFactor = 400;
                }

                if (zoomFactor < 20)
                {
                    zoomFactor = 20;
                }

                zoomPercent = zoomFactor;
                rotation = rot;
                panRestored = false;
                zoomW = originalWidth * zoomFactor / 100;
                zoomH = originalHeight * zoomFactor / 100;
            }
        }

        int diff;

        // Even rotation: a zoomed side larger than the screen is cut to the screen size in source
        // pixels, e.g. a 240 pixel screen at 200 percent shows 120 source columns.
        if (rot % 2 == 0)
        {
            if (zoomW > screenW)
            {
                outWidth = screenW * 100 / zoomFactor;
            }

            if (zoomH > screenH)
            {
                outHeight = screenH * 100 / zoomFactor;
            }

            // diff is half the difference of the region's sides, sign-flipped on a landscape
            // screen; odd rotations shift startX and startY and the pan by it, and it is dropped
            // for even rotations further down.
            diff = outWidth - outHeight >> 1;

            if (landscape)
            {
                diff = -diff;
            }
        }
        else
        {
            // Odd rotation: the zoomed height is compared with the screen width and the zoomed
            // width with the screen height, since the region is shown turned.
            if (zoomH > screenW)
            {
                outHeight = screenW * 100 / zoomFactor;
                clipHeight = true;
            }

            if (zoomW > screenH)
            {
                outWidth = screenH * 100 / zoomFactor;
                clipWidth = true;
            }

            diff = outWidth - outHeight >> 1;

            if (landscape)
            {
                diff = -diff;
            }

            // A cut height moves startX back by diff; going below 0 pins it, flags edgeRight and
            // sets the pan to diff.
            if (clipHeight)
            {
                startX = startX - diff;

                if (startX < 0)
                {
                    edgeRight = true;
                    startX = 0;
                    panX = diff;
                }
            }

            if (clipWidth)
            {
                if (startY > 0)
                {
                    startY = startY + diff;
                }

                if (startY < 0)
                {
                    startY = 0;
                    panY = diff;
                }
            }
        }

        // keep the view centered when the zoom changed
        if (!panRestored && prevZoom != zoomFactor)
        {
            // E.g. even rotation, 240 pixel screen, zoom 100 to 120: the region shrinks from 240
            // to 200 columns, so startX and panX move right by (200 - 240) >> 1 = -20 subtracted,
            // i.e. 20, keeping the same center.
            if (rot % 2 == 0)
            {
                startX -= outWidth - screenW * 100 / prevZoom >> 1;
                startY -= outHeight - screenH * 100 / prevZoom >> 1;
                panX -= outWidth - screenW * 100 / prevZoom >> 1;
                panY -= outHeight - screenH * 100 / prevZoom >> 1;
            }
            else
            {
                startY -= outHeight - screenW * 100 / prevZoom >> 1;
                startX -= outWidth - screenH * 100 / prevZoom >> 1;
                panY -= outHeight - screenW * 100 / prevZoom >> 1;
                panX -= outWidth - screenH * 100 / prevZoom >> 1;
            }

            prevZoom = zoomFactor;
        }

        // overflow tells mode 9 that some of the picture is hidden, which enables the pan phase.
        overflow = false;

        if (outWidth < originalWidth || outHeight < originalHeight)
        {
            overflow = true;
        }

        // Displayed size of the region, e.g. 200 source columns at 120 percent give 240 pixels.
        pictureW = outWidth * zoomFactor / 100;
        pictureH = outHeight * zoomFactor / 100;

        if (startX < 0)
        {
            startX = 0;
        }

        if (startY < 0)
        {
            startY = 0;
        }

        edgeLeft = false;
        edgeTop = false;

        // Keeps the region inside the image; reaching the last column or row sets edgeLeft or
        // edgeTop, which block further panning that way in mode 9.
        if (outWidth + startX >= originalWidth)
        {
            startX = originalWidth - outWidth;
            edgeLeft = true;
        }

        if (outHeight + startY >= originalHeight)
        {
            startY = originalHeight - outHeight;
            edgeTop = true;
        }

        if (startX < 0)
        {
            startX = 0;
        }

        if (startY < 0)
        {
            startY = 0;
        }

        if (panX < 0)
        {
            panX = 0;
        }

        if (panY < 0)
        {
            panY = 0;
        }

        if (rot % 2 == 0)
        {
            diff = 0;
        }

        // The pan is pulled back to the same limit, shifted by diff for odd rotations.
        if (edgeLeft && outWidth + panX > originalWidth)
        {
            panX = originalWidth - outWidth + diff;
        }

        if (edgeTop && outHeight + panY > originalHeight)
        {
            panY = originalHeight - outHeight + diff;
        }

        if (panX < 0)
        {
            panX = 0;
        }

        if (panY < 0)
        {
            panY = 0;
        }

        // Cleared so a restored pan skips the recentering only once.
        panRestored = false;
        zoomW = originalWidth * zoomFactor / 100;
        zoomH = originalHeight * zoomFactor / 100;

        int destW = pictureW;
        int destH = pictureH;

        if (image == null)
        {
            return null;
        }

        // The output buffer and a full ARGB copy of the source are allocated; the Image is then
        // dropped and collected before the copy loop runs.
        int[] pixels = new int[destW * destH];
        int srcW = image.getWidth();
        int srcH = image.getHeight();
        int[] src = new int[srcW * srcH];
        image.getRGB(src, 0, srcW, 0, 0, srcW, srcH);

        pictureImage = null;
        gcMany();

        int rows = 0;
        // Each output row moves rowStep source rows plus one more whenever the summed remainder
        // exceeds destH, e.g. 200 source rows into 240 output rows gives step 0 and remainder 200,
        // so about five source rows are used per six output rows.
        int rowStep = outHeight / destH;
        int rowRem = outHeight % destH;
        int rowErr = 0;
        drawCursor = 0;
        drawIndex = 0;
        int rowAdvance = 1;
        int colAdvance = 1;
        int cols = 0;

        // choose the source walking direction for the rotation
        switch (rot)
        {
            // Rotation 0 starts at the region's top-left and walks right, then down.
            case 0:
                rowAdvance = srcW;
                colAdvance = 1;
                drawIndex = startX + startY * srcW;
                rows = destH;
                cols = destW;
                break;
            // Rotation 1 starts at the region's bottom-left; each output row walks up a source
            // column, then moves one column right, so output rows count destW.
            case 1:
                rowAdvance = 1;
                colAdvance = -srcW;
                drawIndex = src.length - srcW - (srcH - (startY + outHeight)) * srcW + startX;
                rows = destW;
                cols = destH;
                break;
            // Rotation 2 starts at the region's bottom-right and walks everything backward,
            // turning the picture upside down.
            case 2:
                rowAdvance = -srcW;
                colAdvance = -1;
                drawIndex = src.length - 1 - (srcH - (startY + outHeight)) * srcW - (srcW - (startX + outWidth));
                rows = destH;
                cols = destW;
                break;
            // Rotation 3 starts at the region's top-right; each output row walks down a source
            // column, then moves one column left.
            case 3:
                rowAdvance = -1;
                colAdvance = srcW;
                drawIndex = srcW - 1 + startY * srcW - (srcW - (startX + outWidth));
                rows = destW;
                cols = destH;
                break;
        }

        // Output pixels are written in order, so the buffer row length is the drawn width for even
        // rotations and the drawn height for odd ones, as paint passes to drawRGB.
        while (rows-- > 0)
        {
            int colStep = outWidth / destW;
            int colRem = outWidth % destW;
            int colErr = 0;
            int index = drawIndex;
            int count = cols;

            while (count-- > 0)
            {
                pixels[drawCursor++] = src[index];
                index += colAdvance * colStep;

                colErr += colRem;

                if (colErr > destW)
                {
                    colErr -= destW;
                    index += colAdvance;
                }
            }

            drawIndex += rowAdvance * rowStep;

            if (srcW < destW)
            {
                drawIndex -= rowAdvance * rowStep;
            }

            rowErr += rowRem;

            if (rowErr > destH)
            {
                rowErr -= destH;
                drawIndex += rowAdvance;
            }
        }

        return pixels;
    }

    /**
     * packs zoom, pan and rotation of a picture into one int
     */
    private static void storeSetting(int pictureIndex, int zoomFactor, int x, int y, int rot)
    {
        // Zoom mode packs zoom / 4, x, y and rotation in decimal fields: zoom 120, x 35, y 48,
        // rotation 1 gives 30 * 10000000 + 350000 + 480 + 1 = 300350481. Fields stay apart only
        // for x and y below 1000, and zoom / 4 is why zoom factors are kept to multiples of 4.
        if (zoomEnabled)
        {
            settings[pictureIndex] = zoomFactor / 4 * 10000000 + x * 10000 + y * 10 + rot;
            return;
        }

        // Without zoom, x and y are shifted by 1000 to allow negative pans, e.g. x -80 and y 20
        // give 920 * 10000 + 1020 = 9201020.
        settings[pictureIndex] = (x + 1000) * 10000 + (y + 1000);
    }

    private static void restoreSetting(int pictureIndex)
    {
        // A zero entry means the picture has no stored view: defaults are set and fitPending lets
        // scaleToPixels choose rotation and zoom.
        panRestored = false;

        if (settings[pictureIndex] == 0)
        {
            zoomPercent = 100;
            panX = 0;
            panY = 0;
            rotation = 0;
            fitPending = true;
            return;
        }

        if (zoomEnabled)
        {
            // Reverses storeSetting, e.g. 300350481 gives zoom 120, x 35, y 48, rotation 1;
            // panRestored stops scaleToPixels from recentering this pan.
            zoomPercent = (settings[pictureIndex] / 10000000) << 2;
            panX = (settings[pictureIndex] % 10000000) / 10000;
            panY = (settings[pictureIndex] % 10000) / 10;
            rotation = settings[pictureIndex] % 10;
            panRestored = true;
        }
        else
        {
            panX = (settings[pictureIndex] / 10000) - 1000;
            panY = (settings[pictureIndex] % 10000) - 1000;
        }

        fitPending = false;
    }

    /**
     * sets the text to display; "^n" switches to color code n
     */
    private static void setText(char[] text, int type, int align)
    {
        // Marker pairs are removed and each one closes a style range with the color in effect
        // before it. E.g. "ab^1cd" becomes "abcd" with ranges (0 << 16) + 2 in colorNone and (2 <<
        // 16) + 2 in colorCodes[1]. Up to 39 markers fit the 80 slot buffer.
        currentText = text;

        if (text == null)
        {
            lineInfo = null;
            return;
        }

        int p = 0;
        int[] colorPos = new int[80];
        int color = colorNone;
        int colorId = 0;
        StringBuffer buf = textBuffer;

        buf.setLength(0);
        buf.append(text);

        int index;

        for (index = 0; index < buf.length(); ++index)
        {
            if (buf.charAt(index) == '^')
            {
                int code = buf.charAt(index + 1) - '0';
                buf.delete(index, index + 2);
                colorPos[colorId << 1] = (p << 16) + index - p;
                colorPos[(colorId << 1) + 1] = color;
                p = index;

                // A digit beyond the color table keeps the previous color.
                if (code < colorCodes.length)
                {
                    color = colorCodes[code];
                }

                colorId++;
            }
        }

        // The last range runs from the last marker to the end of the text.
        if (colorId > 0)
        {
            colorPos[colorId << 1] = (p << 16) + index - p;
            colorPos[(colorId << 1) + 1] = color;
            colorId++;
            inlineStyles = new int[colorId << 1];
            System.arraycopy(colorPos, 0, inlineStyles, 0, inlineStyles.length);
        }
        else
        {
            inlineStyles = null;
        }

        char[] str = new char[buf.length()];
        buf.getChars(0, str.length, str, 0);
        buf.setLength(0);

        currentText = str;

        // Type 0 lays out in the menu box, 1 on the full screen, 2 in a popup box first sized by
        // layoutFor with menuStyle -1 and reduced by a margin and two arrow heights, 3 in the menu
        // box.
        switch (type)
        {
            case 0:
                lineInfo = layoutText(str, '\0', menuW, menuH, 0, 2, true);
                pageTimeLeft = lineInfo[14];
                break;
            case 1:
                lineInfo = layoutText(str, '\0', screenW, screenH, 0, 2, true);
                break;
            //popup
            case 2:
                menuStyle = -1;
                layoutFor(type);
                lineInfo = layoutText(str, '\0', menuW - 10, menuH - (arrowH << 1), 0, 2, true);
                break;
            case 3:
                lineInfo = layoutText(str, '\0', menuW, menuH, 0, 2, true);
                break;
        }

        // After layout the page time is reset and the box is placed by the requested style.
        pageTimeLeft = lineInfo[14];
        menuStyle = align;
        layoutFor(type);
    }

    private static void layoutFor(int type)
    {
        // Popups: the low byte of menuStyle places the box; any other value sizes it to three
        // quarters of the screen at the bottom right, e.g. 240 by 298 gives 180 by 222 at (60,
        // 76).
        switch (type)
        {
            //popup
            case 2:
                switch (menuStyle & 0xff)
                {
                    //relatively to bottom
                    case 0:
                        menuX = screenW - menuW >> 1;
                        menuY = screenH - menuH - 15;
                        return;
                    //center screen
                    case 1:
                        menuX = screenW - menuW >> 1;
                        menuY = screenH - menuH >> 1;
                        return;
                    case 2:
                        menuX = 10;
                        menuY = 10;
                        return;
                    case 3:
                        menuX = screenW - menuW >> 1;
                        menuY = 15;
                        return;
                    case 4:
                        menuX = screenW - menuW >> 1;
                        menuY = screenH - menuH >> 1;
                        return;
                }

                menuW = (screenW >> 2) * 3;
                menuH = (screenH >> 2) * 3;
                menuX = screenW - menuW;
                menuY = screenH - menuH;
                return;
            // Type 3 spans the screen less 20 pixels, is as tall as the tallest page plus three
            // lines and sits 10 pixels above the bottom.
            case 3:
                menuW = screenW - 20;
                menuH = lineInfo[8] + (3 * lineHeightOf(0));
                menuX = screenW - menuW >> 1;
                menuY = screenH - menuH - 10;
                break;
        }
    }

    /**
     * advances the shown text pages on timeout or key press
     */
    private static void updatePages(int elapsed, int type)
    {
        boolean forward;

        switch (type)
        {
            // Text shown with a menu turns pages when its time runs out; in the yes/no dialog, up
            // turns back and down forward at once.
            case 0:
                pageTimeLeft = pageTimeLeft - elapsed;
                forward = true;

                if (menuStyle == 3 && (keyAction == 1 || keyAction == 3))
                {
                    pageTimeLeft = 0;

                    if (keyAction == 1)
                    {
                        forward = false;
                    }

                    resetInput();
                }

                if (pageTimeLeft <= 0)
                {
                    if (forward)
                    {
                        nextPage(currentText, lineInfo);
                    }
                    else
                    {
                        previousPage(currentText, lineInfo);
                    }

                    pageTimeLeft = lineInfo[14];
                }

                break;
            //popup
            case 2:
                // The cancel key closes the popup as cancelled.
                if (keyAction == cancelId)
                {
                    menuDone = true;
                    menuCancelled = true;
                    break;
                }

                // Keys other than 1, 3, 9 and 10, including no key, only count once cancelDelay is
                // not negative and has passed since the last page turn.
                if (keyAction != 9 && keyAction != 10 && keyAction != 3 && keyAction != 1
                        && (cancelDelay < 0 || System.currentTimeMillis() - cancelTime <= cancelDelay))
                {
                    break;
                }

                // Up turns back; anything else turns forward, and forward on the last page closes
                // the popup, marked cancelled when a select key closed it.
                forward = keyAction != 1;

                if (forward && isLayoutDone(lineInfo))
                {
                    menuDone = true;
                    menuCancelled = keyAction == 9 || keyAction == 10;
                }
                else
                {
                    if (forward)
                    {
                        nextPage(currentText, lineInfo);
                    }
                    else
                    {
                        previousPage(currentText, lineInfo);
                    }

                    layoutFor(type);

                    cancelTime = System.currentTimeMillis();

                    // A delay of -1 takes the display time of the page just shown.
                    if (cancelDelay == -1)
                    {
                        cancelDelay = lineInfo[14];
                    }
                }

                resetInput();

                break;
        }
    }

    private static void slideMenu(boolean slideIn)
    {
        // Slides the menu from 45 pixels past the left edge to popupX, or back, over 500 ms; the
        // loop blocks and repaints each step.
        if (animMenu)
        {
            if (slideIn)
            {
                startAnim(1, -menuW - 45, popupX, 500, -1, 1, false);
            }
            else
            {
                startAnim(1, popupX, -menuW - 45, 500, -1, 1, false);
            }

            while (!animDone[1])
            {
                menuX = stepAndFlush(1, 0);
            }
        }
        else
        {
            repaintNow();
        }
    }

    private static void drawArrows(Graphics g, int frame, int x, int y)
    {
        // The image holds five equal frames side by side; frame n is shown by clipping to one
        // frame and shifting the image left by n frame widths.
        if (arrowsImage != null)
        {
            int[] arr = saveClip(g);

            int w = arrowsImage == null ? 0 : arrowsImage.getWidth() / 5;

            clipRect(g, x, y, w, arrowsImage.getHeight());
            g.drawImage(arrowsImage, x - (frame * w), y, Graphics.TOP | Graphics.LEFT);

            restoreClip(g, arr);
        }
    }

    private static void drawMenu()
    {
        // Nothing is drawn before a menu has been built.
        if (items == null)
        {
            return;
        }

        Graphics g = screenGraphics;
        clipRect(g, 0, 0, screenW, screenH);

        colorState[0] = colorNone;

        g.setColor(0xff000000);
        g.fillRect(0, 0, screenW, screenH);

        //confirmation dialog
        if (menuStyle == 3)
        {
            // Yes/no dialog: the question in a box from one sixth to five sixths of the screen
            // width, then the two answers at the bottom corners.
            int boxX = screenW / 6;
            int boxY = screenH >> 2;
            int boxW = screenW / 6 << 2;

            lineInfo = layoutText(currentText, '\0', boxW, screenH, 0, -1, false);
            int boxH = lineInfo[6];

            clipRect(g, 0, 0, screenW, screenH);

            if (bgImage != null)
            {
                tileImage(g, bgImage, 0, 0, screenW, screenH);
            }

            g.setColor(colorDark);
            g.fillRect(boxX, boxY - 2, boxW, boxH + 4);
            g.setColor(colorBorder);
            g.drawRect(boxX, boxY - 2, boxW, boxH + 4);

            colorState[0] = colorRed;

            // Type 9 centers the block on x and centers each line.
            drawLines(screenW >> 1, boxY, 16711935, 9, currentText, lineInfo, null);

            colorState[0] = colorNone;

            lineInfo = layoutText(items[0], '\0', boxW, menuH, 0, -1, false);
            // Type 16 anchors the first answer's bottom at the bottom left; type 22 anchors the
            // second's bottom right and right-aligns it.
            drawLines(2, screenH - 2, 16711935, 16, items[0], lineInfo, null);
            lineInfo = layoutText(items[1], '\0', boxW, menuH, 0, -1, false);
            drawLines(screenW - 2, screenH - 2, 16711935, 22, items[1], lineInfo, null);
            return;
        }

        if (bgImage != null)
        {
            tileImage(g, bgImage, 0, 0, screenW, screenH);
        }
        else
        {
            g.setColor(colorBg);
            g.fillRect(0, 0, screenW, screenH);
        }

        if (mbImage != null)
        {
            g.drawImage(mbImage, mbX, mbY, 0);
        }

        clipRect(g, menuX, menuY, menuW + 1, menuH + extraH);

        g.setColor(colorDark);
        g.fillRect(menuX, menuY, menuW, menuH + extraH);
        g.setColor(colorBorder);
        g.drawRect(menuX, menuY, menuW, menuH + extraH);

        // The row window follows the selection by one row per paint; arrows show when rows are
        // hidden above or below.
        if (scrolling)
        {
            if (selected > lastLine && lastLine != menuItemCount)
            {
                firstLine++;
                lastLine++;
            }

            if (selected < firstLine && firstLine != 0)
            {
                firstLine--;
                lastLine--;
            }

            if (firstLine > 0)
            {
                drawArrows(g, 1, menuX + (menuW >> 1), menuY + 2 + topH);
            }

            if (lastLine < menuItemCount - 1)
            {
                drawArrows(g, 2, menuX + (menuW >> 1), menuY + menuH - 2 - arrowH);
            }
        }
        else
        {
            // Without scrolling every row is drawn.
            firstLine = 0;
            visibleLines = menuItemCount - 1;
            lastLine = visibleLines;
        }

        for (int i = firstLine; i <= lastLine; ++i)
        {
            // Row width includes the control drawn beside the label.
            int itemWidth = measureText(0, items[i], 0, items[i].length);
            int menuInnerW = menuW - (arrowW << 1) - 5;

            switch (itemKinds[i])
            {
                case 1:
                    itemWidth = itemWidth + 5 + checkOkImage.getWidth();
                    break;
                case 2:
                case 3:
                    itemWidth = itemWidth + sliderW + 2;
                    break;
            }

            int helpWidth = measureText(fontSlot, itemHelp, 0, itemHelp.length);

            // scroll a help text that does not fit back and forth
            if (helpWidth > menuInnerW)
            {
                if (!animDone[3] && !animStopped[3])
                {
                    scrollY = stepAnim(3);

                    if (scrollY < 0)
                    {
                        scrollY = 0;
                    }

                    if (scrollY > helpWidth - menuInnerW)
                    {
                        scrollY = helpWidth - menuInnerW;
                    }
                }
                else
                {
                    // The help text scrolls from -30 to its overflow plus 30 and back forever; the
                    // clamp to 0..overflow makes it rest at each end. E.g. a help text 300 pixels
                    // wide in a 200 pixel box runs -30 to 130 over 300 * 300 >> 3 = 11250 ms.
                    startAnim(3, -30, helpWidth - menuInnerW + 30, helpWidth * helpWidth >> 3, -1, -1, true);
                    scrollY = 0;
                }
            }

            if (selected == i)
            {
                if (itemWidth > menuInnerW)
                {
                    if (!animDone[2] && !animStopped[2])
                    {
                        scrollX = stepAnim(2);

                        if (scrollX < 0)
                        {
                            scrollX = 0;
                        }

                        if (scrollX > itemWidth - menuInnerW)
                        {
                            scrollX = itemWidth - menuInnerW;
                        }
                    }
                    else
                    {
                        // A selected label that does not fit scrolls the same way, over its width
                        // times 15 ms.
                        startAnim(2, -40, itemWidth - menuInnerW + 40, itemWidth * 15, -1, -1, true);
                        scrollX = 0;
                    }
                }
                else
                {
                    scrollX = 0;
                }

                // The selected row is drawn in a highlight color while toggleState is set.
                if (toggleState)
                {
                    colorState[0] = colorRed;
                }
                else
                {
                    colorState[0] = colorNone;
                }

                // The selection arrow is drawn at the left of the selected row, vertically
                // centered on it.
                drawArrows(g, 0, menuX + (arrowW >> 1), menuY + lineStep * (i - firstLine) + (lineStep >> 1) - 2
                        + textTop);
            }

            clipRect(g, menuX + (arrowW << 1), menuY + 1, menuInnerW, menuH - 4);

            if (itemDisabled[i])
            {
                colorState[0] = colorGray;
            }

            if (selected != i)
            {
                scrollX = 0;
            }

            // Value controls sit right-aligned in the box.
            int valueX = menuX + (arrowW << 1) + menuInnerW - sliderW;
            int iconY = menuY + lineStep * (i - firstLine) + (lineStep >> 2) + textTop;

            // Widths used to center the value between the brackets.
            int ltWidth = measureText(0, "<".toCharArray(), 0, "<".toCharArray().length);
            int spaceWidth = measureText(0, "    ".toCharArray(), 0, "    ".toCharArray().length);

            switch (itemKinds[i])
            {
                //switch
                case 1:
                {
                    // Switch: the label is clipped short of the check icon, which shows the on or
                    // off state.
                    int[] arr2 = saveClip(g);

                    clipRect(g, menuX + (arrowW << 1), menuY + 1, menuInnerW - (checkOkImage.getWidth() + 5), menuH - 4);
                    drawText(0, items[i], 0, items[i].length, menuX + (arrowW << 1) - scrollX, menuY
                            + lineStep * (i - firstLine) + textTop);
                    restoreClip(g, arr2);

                    int checkX = menuX + (arrowW << 1) + menuInnerW - checkOkImage.getWidth() - 2;

                    if (itemValues[i] != 0)
                    {
                        g.drawImage(checkOkImage, checkX, iconY, 0);
                        break;
                    }

                    g.drawImage(checkNoImage, checkX, iconY, 0);
                    break;
                }
                //transition selector
                case 2:
                {
                    int[] arr2 = saveClip(g);

                    clipRect(g, menuX + (arrowW << 1), menuY + 1, menuInnerW - narrowSliderW - 2, menuH - 4);
                    drawText(0, items[i], 0, items[i].length, menuX + (arrowW << 1) - scrollX, menuY
                            + lineStep * (i - firstLine) + textTop);
                    restoreClip(g, arr2);

                    drawText(0, "<    >".toCharArray(), 0, "<    >".toCharArray().length, valueX,
                            menuY + lineStep * (i - firstLine) + textTop);

                    // Centers the icon in the gap between the brackets; value 0 shows no icon.
                    int offset = (spaceWidth + peepImage.getWidth() >> 1) - peepImage.getWidth() + 2;

                    switch (itemValues[i])
                    {
                        case 1:
                            g.drawImage(peepImage, valueX + ltWidth + offset, iconY + 1, 0);
                            break;
                        case 2:
                            g.drawImage(pressImage, valueX + ltWidth + offset, iconY + 1, 0);
                            break;
                        case 3:
                            g.drawImage(squaresImage, valueX + ltWidth + offset, iconY + 1, 0);
                            break;
                    }
                    break;
                }
                //numeric slider
                case 3:
                {
                    int offset = (spaceWidth + (ltWidth << 1) >> 1) - (ltWidth << 1);

                    int[] arr2 = saveClip(g);

                    clipRect(g, menuX + (arrowW << 1), menuY + 1, menuInnerW - sliderW - 2, menuH - 4);
                    drawText(0, items[i], 0, items[i].length, menuX + (arrowW << 1) - scrollX, menuY
                            + lineStep * (i - firstLine) + textTop);
                    restoreClip(g, arr2);

                    drawText(0, "<    >".toCharArray(), 0, "<    >".toCharArray().length, valueX,
                            menuY + lineStep * (i - firstLine) + textTop);

                    // Item 13, the delay, shows its value as is; other sliders show value + 1, so
                    // picture index 0 reads as 01.
                    if (itemIds[i] == 13)
                    {
                        drawNumeric(0, itemValues[i], 2, valueX + ltWidth + offset, menuY + lineStep * (i - firstLine)
                                + textTop, false, true);
                        break;
                    }

                    drawNumeric(0, itemValues[i] + 1, 2, valueX + ltWidth + offset, menuY + lineStep * (i - firstLine)
                            + textTop, false, true);
                    break;
                }
                default:
                    drawText(0, items[i], 0, items[i].length, menuX + (arrowW << 1) - scrollX, menuY
                            + lineStep * (i - firstLine) + textTop);
                    break;
            }

            colorState[0] = colorNone;
        }

        // Header and footer bars are filled and outlined over the row area.
        clipRect(g, menuX + 1, menuY, menuW - 1, menuH + extraH + 1 + topH);
        g.setColor(colorMenuBg);
        g.fillRect(menuX, menuY + menuH, menuW, extraH);
        g.fillRect(menuX, menuY, menuW, topH);
        g.setColor(colorOrange);
        clipRect(g, menuX - 1, menuY, menuW + 2, menuH + extraH + 1 + topH);
        g.drawRect(menuX, menuY + menuH, menuW, extraH);
        g.drawRect(menuX, menuY, menuW, topH);
        clipRect(g, menuX + 1, menuY, menuW - 1, menuH + extraH + 1 + topH);

        // Help text is drawn in the main font slot in its own color.
        colorState[fontSlot] = colorBlue;

        if (hintText != null)
        {
            drawText(0, hintText, 0, hintText.length, menuX + (arrowW << 1), menuY + 1);
        }

        if (itemHelp != null)
        {
            drawText(fontSlot, itemHelp, 0, itemHelp.length, menuX + (arrowW << 1) - scrollY, menuY + menuH + 1);
        }
    }

    private static void drawOverlay()
    {
        // Draws a text popup: background, box, the current page of text, page arrows and a help
        // hint.
        Graphics g = screenGraphics;

        if (bgImage != null)
        {
            tileImage(g, bgImage, 0, 0, screenW, screenH);
        }
        else
        {
            g.setColor(colorBg);
            g.fillRect(0, 0, screenW, screenH);
        }

        if (mbImage != null)
        {
            g.drawImage(mbImage, mbX, mbY, 0);
        }

        g.setColor(colorDark);
        g.fillRect(menuX, menuY, menuW, menuH);
        g.setColor(colorBorder);
        g.drawRect(menuX, menuY, menuW, menuH);

        int flags;

        // Style 1 centers each line.
        if (menuStyle == 1)
        {
            flags = 1;
        }
        else
        {
            flags = 0;
        }

        colorState[0] = colorNone;

        drawLines(menuX + 5, menuY + arrowH, 16711935, flags, currentText, lineInfo, inlineStyles);

        // Bit 0x800 hides the arrows; the up arrow shows after the first page, and frame 3
        // replaces frame 2 on the last page.
        if ((menuStyle & 0x800) == 0)
        {
            if (lineInfo[3] > 0)
            {
                drawArrows(g, 1, menuX + (menuW >> 1), menuY);
            }

            if (lineInfo[4] <= lineInfo[0])
            {
                int frame = 2;

                if (lineInfo[4] == lineInfo[0])
                {
                    frame = 3;
                }

                drawArrows(g, frame, menuX + (menuW >> 1), menuY + menuH - arrowH);
            }
        }
        colorState[0] = colorNone;

        // Hint text 9 is right-aligned at the bottom of the screen.
        if (showHelp)
        {
            drawText(0, text(9), 0, text(9).length, screenW - measureText(0, text(9), 0, text(9).length), screenH
                    - lineStep);
        }
    }

    private static void toggleFlag()
    {
        if (menuKind == 2 && menuCount == 0)
        {
            toggleState = !toggleState;
        }
    }

    private static void loadItemHelp(int itemId)
    {
        // Stopping both scroll slots makes drawMenu restart them for the new label and help text.
        finishAnim(2);
        finishAnim(3);

        itemHelp = text(itemId + 19);
        scrollY = 0;
    }

    private static int swapState(int newMode, int kind)
    {
        // Switches mode directly, skipping the pending queue, and returns the mode it replaced for
        // restoring later.
        int prevState = mode;
        menuKind = kind;
        mode = newMode;

        return prevState;
    }

    private static void layoutMenu()
    {
        // The arrow image is loaded once; a failed load leaves arrow sizes 0.
        if (arrowsImage == null)
        {
            try
            {
                arrowsImage = loadImage("/menu_arrows.png", -1);
            }
            catch (Exception e)
            {
            }
        }

        menuH = 0;
        menuW = 0;

        arrowW = arrowsImage == null ? 0 : arrowsImage.getWidth() / 5;
        arrowH = arrowsImage == null ? 0 : arrowsImage.getHeight();

        lineStep = lineHeightOf(0) + (lineGapOf(fontSlot) >> 1);

        narrowSliderW = measureText(0, "<  >".toCharArray(), 0, "<  >".toCharArray().length);
        sliderW = measureText(0, "<    >".toCharArray(), 0, "<    >".toCharArray().length);

        // The menu is as wide as its widest row, including controls, plus margins, but no wider
        // than the area set by initMenu.
        for (int i = 0; i < menuItemCount; ++i)
        {
            int itemWidth = measureText(0, items[i], 0, items[i].length);

            if (itemKinds[i] == 1)
            {
                itemWidth = itemWidth + lineStep + checkNoImage.getWidth();
            }

            if (itemKinds[i] == 2)
            {
                itemWidth = itemWidth + lineStep + narrowSliderW + 2;
            }

            if (itemKinds[i] == 3)
            {
                itemWidth = itemWidth + lineStep + sliderW + 2;
            }

            if (itemWidth > menuW)
            {
                menuW = itemWidth;
            }
        }

        menuW = menuW + arrowW + 20;

        if (menuW > areaW)
        {
            menuW = areaW;
        }

        // Footer and header heights from the main and first fonts plus half the gap.
        extraH = fontLineHeight[fontSlot] + (lineGapOf(fontSlot) >> 1);
        topH = fontLineHeight[0] + (lineGapOf(fontSlot) >> 1);

        menuH = lineStep * menuItemCount + extraH + topH;

        // Rows that fit the area less two arrows and three rows, e.g. lineStep 20, area 223 and
        // arrows 10 give 10 - 3 = 7. Fewer than 3 widens the area to the whole screen less the
        // footer and pins the menu to the top.
        visibleLines = (areaH - (arrowH << 1)) / lineStep - 3;

        boolean tooSmall = false;

        if (visibleLines < 3)
        {
            areaH = screenH - extraH;
            tooSmall = true;
        }

        visibleLines = (areaH - (arrowH << 1)) / lineStep - 3;

        // A menu taller than the area is cut to it and scrolls.
        if (menuH > areaH)
        {
            menuH = areaH;
            scrolling = true;
            firstLine = 0;
        }
        else
        {
            scrolling = false;
            visibleLines = menuItemCount;
        }

        textTop = menuH;

        if (scrolling)
        {
            textTop = textTop - (arrowH << 1);
        }

        // Centers the visible rows vertically in the box, then moves them 7 pixels down.
        textTop = (textTop - lineStep * visibleLines >> 1) + 7;

        lastLine = visibleLines;

        popupX = screenW - menuW >> 1;
        popupY = screenH - menuH >> 1;

        if (tooSmall)
        {
            popupY = 0;
        }

        // A sliding menu starts off screen at the left; slideMenu moves it in.
        if (animMenu)
        {
            menuX = -menuW - 40;
            menuY = popupY;
        }
        else
        {
            menuX = screenW - menuW >> 1;
            menuY = popupY;
        }

        menuState = 2;
    }

    /**
     * flashes the selection highlight
     */
    private static void flashSelection()
    {
        // Slot 6 runs 0 to 3 over 160 ms in steps with 20 ms sleeps; odd values turn the highlight
        // on, even ones off.
        startAnim(6, 0, 3, 160, -1, 0, false);

        while (!animDone[6])
        {
            toggleState = (stepAndFlush(6, 20) & 1) == 1;
            toggleFlag();
        }

        toggleState = true;
    }

    private static void saveState()
    {
        // Record layout, which loadState reads in the same order: transition type, delay, current
        // item, buttons flag, counter flag, picture count, then one packed view per picture.
        DataOutputStream stream = openWrite("applSave", false);

        try
        {
            stream.writeInt(transitionType);
            stream.writeInt(slideDelay);
            stream.writeInt(currentItem);

            stream.writeBoolean(showButtons);
            stream.writeBoolean(showCounter);

            stream.writeInt(pictureCount);

            for (int i = 0; i < pictureCount; i++)
            {
                stream.writeInt(settings[i]);
            }

            // Everything is written as one record; any failure, including a null stream from
            // openWrite, is swallowed.
            if (saveBuffer.size() > 0)
            {
                flushRecord();
            }

            saveBuffer = null;
            closeStore(recordStore);
        }
        catch (Exception e)
        {
        }
    }

    private static boolean loadState()
    {
        // Reads the newest record of the save store; a missing store leaves the stream null, the
        // first read throws and false is returned.
        boolean result = true;
        byte[] buffer = readRecord("applSave");
        closeStore(recordStore);
        DataInputStream stream = buffer == null ? null : new DataInputStream(new ByteArrayInputStream(buffer));
        int count;

        try
        {
            transitionType = stream.readInt();
            slideDelay = stream.readInt();
            currentItem = stream.readInt();

            showButtons = stream.readBoolean();
            showCounter = stream.readBoolean();

            count = stream.readInt();

            // Stored views are taken only when the picture count matches, so a different picture
            // set starts with no stored views.
            if (count == pictureCount)
            {
                for (int i = 0; i < pictureCount; i++)
                {
                    settings[i] = stream.readInt();
                }
            }
        }
        catch (Exception e)
        {
            result = false;
        }

        return result;
    }

    /**
     * read a resource file, or a chunk of it when idx is not negative
     */
    private static byte[] readResource(String path, int idx)
    {
        // A non-negative index reads that chunk of a packed file; otherwise the whole resource.
        if (idx >= 0)
        {
            return readFontChunk(path, idx);
        }

        return readResourceBytes(path);
    }

    private static final byte[] readResourceBytes(String path)
    {
        // Reads the resource byte by byte; a missing resource gives null, and a read error returns
        // what was read so far.
        showLoading(0);
        showLoading(-1);

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();

        try
        {
            InputStream stream = midlet.getClass().getResourceAsStream(path);

            if (stream == null)
            {
                return null;
            }

            int c;

            while ((c = stream.read()) != -1)
            {
                bytes.write(c);
            }

            stream.close();
        }
        catch (Exception e)
        {
        }

        return bytes.toByteArray();
    }

    private static Image loadImage(String imagePath, int chunk)
    {
        // Missing or empty data gives null; invalid data makes createImage throw to the caller.
        byte[] bytes = readResource(imagePath, chunk);

        return bytes != null && bytes.length != 0 ? Image.createImage(bytes, 0, bytes.length) : null;
    }

    private static void openFontFile(String path)
    {
        // A null path closes the file; the same path keeps the open stream and its position.
        if (path == null)
        {
            closeFontFile();
            return;
        }

        if (path.equals(fontPath))
        {
            return;
        }

        try
        {
            if (fontStream != null)
            {
                fontStream.close();
            }

            fontPath = path;
            InputStream stream = midlet.getClass().getResourceAsStream(path);

            if (stream == null)
            {
                return;
            }

            // After three skipped bytes comes a header of fontDataPos bytes, one int per table
            // entry, the first being fontDataPos itself. E.g. 20 gives 5 entries and leaves the
            // stream at offset 20, the start of chunk 0.
            fontStream = new DataInputStream(stream);
            fontStream.readFully(new byte[3]);

            fontDataPos = fontStream.readInt();
            fontIndex = new int[fontDataPos >> 2];
            fontIndex[0] = fontDataPos;

            for (int i = 1; i < fontIndex.length; ++i)
            {
                fontIndex[i] = fontStream.readInt();
            }
        }
        catch (Exception e)
        {
        }
    }

    private static void closeFontFile()
    {
        try
        {
            if (fontStream != null)
            {
                fontStream.close();
            }

            fontStream = null;
            fontIndex = null;
            fontPath = null;
            fontDataPos = -1;
        }
        catch (Exception e)
        {
        }
    }

    /**
     * read selected chunk of a packed file
     */
    private static byte[] readFontChunk(String path, int idx)
    {
        // Reads chunk idx, the bytes from fontIndex[idx] to fontIndex[idx + 1]. A file opened here
        // is closed afterwards and the previously open file, if any, reopened.
        showLoading(0);

        byte[] bytes = null;

        try
        {
            boolean openedHere = false;
            String currentPath = fontPath;

            if (fontStream == null || fontDataPos == -1 || !path.equals(currentPath))
            {
                openFontFile(path);
                openedHere = true;
            }

            int from = fontIndex[idx];
            int to = fontIndex[idx + 1];

            // the stream can only move forward, reopen it to go back
            if (from < fontDataPos)
            {
                // Clearing fontPath forces openFontFile to reopen from the start.
                fontPath = null;
                openFontFile(path);
            }

            // The stream is positioned at fontDataPos, so reading past the difference lands on the
            // chunk start; e.g. fontDataPos 40 and from 120 reads past 80 bytes.
            fontStream.readFully(new byte[from - fontDataPos]);
            bytes = new byte[to - from];
            fontStream.readFully(bytes);

            // The stream now sits at the chunk end, ready for the next chunk without skipping.
            fontDataPos = to;

            if (openedHere)
            {
                closeFontFile();

                if (currentPath != null)
                {
                    openFontFile(currentPath);
                }
            }
        }
        catch (Exception e)
        {
        }

        System.gc();

        showLoading(-1);

        return bytes;
    }

//-----------------------------------------------------------------------------
//menu logic

    private static void initMenu(int style)
    {
        // Fresh arrays for up to 26 items; style 1 is stored as 0. The menu may take three
        // quarters of the screen in each direction.
        showLoading(3);
        showLoading(-1);
        items = new char[26][];
        itemIds = new short[26];
        itemKinds = new byte[26];
        itemValues = new short[26];
        itemRanges = new int[26];
        itemVarIds = new int[26];
        menuState = -1;
        itemDisabled = new boolean[26];
        selected = -1;
        menuItemCount = 0;
        menuStyle = style;

        if (style == 1)
        {
            menuStyle = 0;
        }

        ownsItems = true;
        menuH = -1;
        menuW = -1;
        areaH = (screenH >> 2) * 3;
        areaW = (screenW >> 2) * 3;
    }

    private static void addItem(int id, char[] label, boolean select)
    {
        // Plain items are bound to no setting; the kind stays 0 from the fresh array.
        itemIds[menuItemCount] = (short)id;
        itemVarIds[menuItemCount] = -1;
        items[menuItemCount] = label;
        if (select)
        {
            selected = menuItemCount;
        }

        menuItemCount++;
    }

    private static void addSwitch(int id, char[] label, boolean active, int varId, boolean flag)
    {
        // Switch items store 1 or 0 and are bound to a setting by varId.
        itemIds[menuItemCount] = (short)id;
        items[menuItemCount] = label;
        itemKinds[menuItemCount] = 1;
        itemValues[menuItemCount] = (short)(active ? 1 : 0);
        itemVarIds[menuItemCount] = varId;
        menuItemCount++;
        ownsItems = false;
    }

    private static void addSlider(int id, char[] label, int min, int max, int value, int varId, boolean numeric, boolean flag)
    {
        // The range packs max above min, e.g. 1..20 gives (20 << 16) + 1; runMenu reads min as the
        // low short and max as the shifted high half, which matches only for min ≥ 0.
        itemIds[menuItemCount] = (short)id;
        items[menuItemCount] = label;

        itemKinds[menuItemCount] = (byte)(numeric ? 3 : 2);

        itemValues[menuItemCount] = (short)value;
        itemRanges[menuItemCount] = ((short)max << 16) + (short)min;
        itemVarIds[menuItemCount] = varId;
        menuItemCount++;
        ownsItems = false;
    }

    private static int runMenu(int cancelItemId)
    {
        // Runs a modal menu until an item is chosen and returns its id. The item with cancelItemId
        // is what the back keys choose; the loop from the end leaves the first match.
        menuCancelled = false;

        layoutMenu();

        int menuItemIndex = -1;

        for (int i = menuItemCount - 1; i >= 0; --i)
        {
            if (itemIds[i] == cancelItemId)
            {
                menuItemIndex = i;
            }
        }

        // An empty menu returns -1 at once.
        if (menuItemCount <= 0)
        {
            return -1;
        }

        menuCount = menuItemCount;

        // Without a preselected item the first enabled one is used, else item 0.
        if (selected < 0)
        {
            for (int i = 0; i < menuItemCount; i++)
            {
                if (!itemDisabled[i])
                {
                    selected = i;
                    break;
                }
            }

            if (selected < 0)
            {
                selected = 0;
            }
        }

        loadItemHelp(itemIds[selected]);

        menuDone = false;
        menuResult = -1;
        resetInput();

        // Mode 2 with menu kind 0 makes paint draw the list menu.
        savedMode = swapState(2, 0);
        slideMenu(true);

        // Elapsed time of the first frame for page timing; later frames use frameDelay's value.
        int time = 50;

        while (!menuDone)
        {
            frameStart = System.currentTimeMillis();
            int currentSelected = selected;
            boolean consumeKey = true;
            int savedPending = pendingKey;
            int savedAction = keyAction;

            switch (keyAction)
            {
                // Up and down wrap around the item list; the dialog ignores them.
                case 1:
                    if (menuStyle != 3)
                    {
                        selected--;

                        if (selected < 0)
                        {
                            selected = menuItemCount - 1;
                        }
                    }
                    break;
                case 2:
                case 4:
                    // Left and right change enabled sliders. While the key is held the action is
                    // kept for the next frame, and the value changes at most once per second,
                    // wrapping at the ends, e.g. right on delay 20 with max 20 gives 1.
                    if (menuStyle != 3 && (itemKinds[selected] == 2 || itemKinds[selected] == 3) && !itemDisabled[selected])
                    {
                        // keep the key held so the value keeps changing
                        consumeKey = false;

                        // keyReleased has cleared pendingKey, so the action is consumed this
                        // frame.
                        if (pendingKey != keyAction)
                        {
                            consumeKey = true;
                        }

                        int value = itemValues[selected];
                        int high = itemRanges[selected] >> 16;
                        short low = (short)itemRanges[selected];
                        int step = 0;

                        // The first change comes at once when the last one is more than a second
                        // old.
                        if (keyAction != 0 && System.currentTimeMillis() - lastArrowTime > 1000
                                && (itemKinds[selected] == 2 || itemKinds[selected] == 3))
                        {
                            lastArrowTime = System.currentTimeMillis();
                            step = 1;
                        }

                        if (keyAction == 4 && value >= low)
                        {
                            value -= step;

                            if (value < low)
                            {
                                value = high;
                            }
                        }

                        if (keyAction == 2 && value <= high)
                        {
                            value += step;

                            if (value > high)
                            {
                                value = low;
                            }
                        }

                        itemValues[selected] = (short)value;

                        // The new value is written to the setting the item is bound to.
                        if (itemVarIds[selected] >= 0)
                        {
                            switch (itemVarIds[selected])
                            {
                                case 0:
                                    slideshowStart = value;
                                    break;
                                case 1:
                                    selectedIndex = value;
                                    break;
                                case 12:
                                    transitionType = value;
                                    break;
                                case 13:
                                    slideDelay = value;
                                    break;
                            }
                        }
                    }
                    break;
                case 3:
                    if (menuStyle != 3)
                    {
                        selected++;

                        if (selected >= menuItemCount)
                        {
                            selected = 0;
                        }
                    }

                    break;
                case 9:
                case 10:
                    // Select: sliders do nothing, except item 1, whose select opens the chosen
                    // picture.
                    byte kind = itemKinds[selected];
                    short id = itemIds[selected];
                    boolean activate = true;

                    if (kind == 2)
                    {
                        activate = false;
                    }

                    if (kind == 3)
                    {
                        activate = false;
                    }

                    if (id == 1)
                    {
                        activate = true;
                    }

                    if (activate)
                    {
                        // In the yes/no dialog select always returns the first item; the back keys
                        // return the cancel item, so showMessage gives 0 or 1.
                        if (menuStyle == 3)
                        {
                            if (!itemDisabled[0])
                            {
                                menuResult = itemIds[0];
                                menuDone = true;
                            }
                        }
                        else
                        {
                            switch (itemKinds[selected])
                            {
                                case 0:
                                case 2:
                                case 3:
                                case 4:
                                    if (!itemDisabled[selected])
                                    {
                                        menuResult = itemIds[selected];
                                        menuDone = true;
                                    }
                                    break;
                                // A switch flips between 0 and 1, flashes and updates its bound
                                // flag without closing the menu.
                                case 1:
                                    if (!itemDisabled[selected])
                                    {
                                        itemValues[selected] = (short)(1 - itemValues[selected]);
                                        flashSelection();

                                        if (itemVarIds[selected] >= 0)
                                        {
                                            boolean value = itemValues[selected] == 1;

                                            switch (itemVarIds[selected])
                                            {
                                                case 14:
                                                    showCounter = value;
                                                    break;
                                                case 15:
                                                    showButtons = value;
                                                    break;
                                            }
                                        }
                                    }
                                    break;
                            }
                        }

                        // A chosen item flashes before the menu closes.
                        if (menuDone)
                        {
                            flashSelection();
                        }
                    }

                    break;
                case 11:
                case 14:
                    // Back keys choose the cancel item when the menu has one.
                    if (menuItemIndex >= 0)
                    {
                        menuResult = itemIds[menuItemIndex];
                        menuDone = true;
                        selected = menuItemIndex;
                        flashSelection();
                        menuDone = true;
                    }
                    break;
            }

            // A consumed key is cleared; a held slider key is put back for the next frame.
            if (consumeKey)
            {
                resetInput();
            }
            else
            {
                pendingKey = savedPending;
                keyAction = savedAction;
            }

            if (currentSelected != selected)
            {
                loadItemHelp(itemIds[selected]);
            }

            // refresh item values from the settings they are bound to
            for (int i = 0; i < menuItemCount; i++)
            {
                // Bound items are read back from their settings each frame, so the menu shows
                // changes from any source; an unknown var id shows 0.
                if (itemVarIds[i] >= 0)
                {
                    short value;

                    if (itemKinds[i] == 1)
                    {
                        boolean on;

                        switch (itemVarIds[i])
                        {
                            case 14:
                                on = showCounter;
                                break;
                            case 15:
                                on = showButtons;
                                break;
                            default:
                                on = false;
                                break;
                        }

                        value = (short)(on ? 1 : 0);
                    }
                    else
                    {
                        switch (itemVarIds[i])
                        {
                            case 0:
                                value = (short)slideshowStart;
                                break;
                            case 1:
                                value = (short)selectedIndex;
                                break;
                            case 12:
                                value = (short)transitionType;
                                break;
                            case 13:
                                value = (short)slideDelay;
                                break;
                            default:
                                value = 0;
                                break;
                        }
                    }

                    itemValues[i] = value;
                }
            }

            toggleFlag();

            // Text shown with the menu turns pages by elapsed time.
            if (!menuDone && currentText != null)
            {
                updatePages(time, 0);
            }

            repaintNow();

            // frameDelay paces the loop at about 50 ms per frame and returns the elapsed time.
            time = frameDelay();
        }

        // Slides the menu out and returns to the mode saved when it opened.
        slideMenu(false);
        swapState(savedMode, -1);

        items = null;
        itemKinds = null;
        itemRanges = null;
        itemVarIds = null;
        setText(null, -1, -1);
        itemHelp = null;

        itemDisabled = null;

        // menuCancelled tells whether the cancel item was the result.
        if (menuItemIndex >= 0)
        {
            menuCancelled = menuResult == itemIds[menuItemIndex];
        }

        // Only menus of plain items drop their id and value arrays.
        if (ownsItems)
        {
            itemIds = null;
            itemValues = null;
            menuItemCount = 0;
        }

        // Resets the frame start so the outer loop does not count the menu's time.
        frameStart = System.currentTimeMillis();
        return menuResult;
    }

    private static int showMessage(char[] label, char[][] labels)
    {
        // Yes/no dialog over the full screen with yes preselected; returns 0 for yes and 1 for no
        // or back.
        initMenu(3);
        setText(label, 1, 3);
        addItem(0, text(confirmYesText), true);
        addItem(1, text(confirmNoText), false);
        return runMenu(1);
    }

    private static void showPopup(char[] message, int delay, int style)
    {
        // Shows a text popup and blocks until it is closed; delay is passed on to cancelDelay.
        setText(message, 2, style);

        cancelDelay = delay;

        if (delay == -1)
        {
            cancelDelay = pageTimeLeft;
        }

        // A pending cancel key survives the input reset, so it still closes the popup.
        boolean cancelPressed = keyAction == cancelId;
        resetInput();

        if (cancelPressed)
        {
            keyAction = cancelId;
        }

        // Mode 2 with menu kind 1 makes paint draw the popup.
        savedMode = swapState(2, 1);
        menuKind = 1;
        cancelTime = System.currentTimeMillis();
        menuDone = false;
        menuCancelled = false;

        while (!menuDone)
        {
            frameStart = System.currentTimeMillis();

            // Popups turn pages only on keys or cancelDelay, so no elapsed time is passed.
            updatePages(-2, 2);

            toggleFlag();

            repaintNow();
            frameDelay();
        }

        swapState(savedMode, -1);
        savedMode = -1;
        setText(null, -1, -1);

        frameStart = System.currentTimeMillis();

        // The cancel key is kept after closing so the caller's state can react to it.
        cancelPressed = keyAction == cancelId;
        resetInput();

        if (cancelPressed)
        {
            keyAction = cancelId;
        }
    }

    private static int frameDelay()
    {
        // Sleeps for what is left of a 50 ms frame plus the last correction, e.g. a frame that
        // took 30 ms sleeps 20. Sleeping 5 ms too long makes the correction -5, so the next sleep
        // is 5 ms shorter.
        long t = System.currentTimeMillis();

        int time = (int)(50L - t + frameStart + lagCompensation);

        if (time > 0)
        {
            sleepFor(time);
        }
        else
        {
            sleepFor(1);
        }

        long t2 = System.currentTimeMillis();

        int elapsed = (int)(t2 - frameStart);
        lagCompensation = (int)(time - (t2 - t));

        if (lagCompensation > 1000)
        {
            lagCompensation = 1000;
        }

        return updateTimers(elapsed);
    }

    private static void closeStore(RecordStore store)
    {
        // Each open needs its own close, so close is repeated until the store reports it is no
        // longer open.
        if (store == null)
        {
            return;
        }

        boolean closed = false;

        while (!closed)
        {
            try
            {
                store.closeRecordStore();
            }
            catch (RecordStoreNotOpenException ex)
            {
                closed = true;
            }
            catch (Exception e)
            {
            }
        }
    }

    private static byte[] readRecord(String name)
    {
        // Returns the newest record, id getNextRecordID - 1, and leaves the store open in
        // recordStore; null when the store is missing or the read fails.
        try
        {
            recordStore = RecordStore.openRecordStore(name, false);

            return recordStore.getRecord(recordStore.getNextRecordID() - 1);
        }
        catch (Exception ex)
        {
            return null;
        }
    }

    private static DataOutputStream openWrite(String name, boolean flag)
    {
        // An existing store is deleted and created again, so the save store holds one record; the
        // returned stream writes into saveBuffer until flushRecord.
        try
        {
            recordStore = RecordStore.openRecordStore(name, true);

            if (recordStore.getNumRecords() > 0)
            {
                closeStore(recordStore);
                RecordStore.deleteRecordStore(name);
                recordStore = RecordStore.openRecordStore(name, true);
            }

            saveBuffer = new ByteArrayOutputStream();

            return new DataOutputStream(saveBuffer);
        }
        catch (Exception e)
        {
            return null;
        }
    }

    private static void flushRecord()
    {
        // Adds the buffered bytes as a new record and empties the buffer.
        byte[] record = saveBuffer.toByteArray();

        try
        {
            recordStore.addRecord(record, 0, record.length);
            saveBuffer.reset();
        }
        catch (Exception e)
        {
        }
    }

    /**
     * read the encoded text table
     */
    private static void loadTextTable(InputStream stream)
    {
        // Reads a little-endian header: string count, longest string length, number of char map
        // ranges (four bytes each: start byte, range length, 16-bit char base), two skipped bytes
        // and a 16-bit count of two-byte entries to skip. Then come the strings, each ending with
        // 255. Errors are swallowed, leaving the table as far as read.
        try
        {
            int count = (stream.read() & 0xff) | ((stream.read() & 0xff) << 8);
            textStrings = new byte[count][];

            int maxLength = (stream.read() & 0xff) | ((stream.read() & 0xff) << 8);

            int len = stream.read() * 3;

            textCharMap = new int[len];

            for (int i = 0; i < len; i += 3)
            {
                textCharMap[i] = stream.read() & 0xff;
                textCharMap[i + 1] = stream.read() & 0xff;

                int low = stream.read() & 0xff;
                textCharMap[i + 2] = low | ((stream.read() & 0xff) << 8);
            }

            stream.read();
            stream.read();

            int num = ((stream.read() & 0xff) | ((stream.read() & 0xff) << 8)) << 1;

            for (int i = 0; i < num; ++i)
            {
                stream.read();
            }

            byte[] temp = new byte[maxLength];

            for (int index = 0; index < textStrings.length; ++index)
            {
                int size = 0;
                int dat;

                // every string ends with 255
                while ((dat = stream.read() & 0xff) != 255)
                {
                    // A string longer than the stated maximum overflows temp and ends the read.
                    temp[size] = (byte)dat;
                    size++;
                }

                textStrings[index] = new byte[size];
                System.arraycopy(temp, 0, textStrings[index], 0, size);
            }

            stream.close();
        }
        catch (Exception e)
        {
        }
    }

    /**
     * -2 returns the text buffer, -3 and below read application properties
     */
    private static char[] text(int id)
    {
        // Returns the buffered text from setText's buffer and empties it.
        if (id == -2)
        {
            char[] array = new char[textBuffer.length()];
            textBuffer.getChars(0, array.length, array, 0);
            textBuffer.setLength(0);

            return array;
        }
        if (id <= -3)
        {
            // -3, -4 and -5 read MIDlet-Version, SOFTKEY1 and SOFTKEY2.
            return appProperty(appPropNames[-id - 3]);
        }
        // Ids outside the table give an empty text.
        if (id < 0 || id >= textStrings.length)
        {
            return new char[0];
        }

        char[] textString = new char[textStrings[id].length];

        for (int i = 0; i < textString.length; ++i)
        {
            // Each byte is mapped through the first range that contains it: base + (byte - start),
            // e.g. a range (10, 5, 1000) maps byte 12 to 1002.
            int t = 0;
            int chr = textStrings[id][i] & 0xff;

            while (t < textCharMap.length && ((chr < textCharMap[t]) || chr >= textCharMap[t] + textCharMap[t + 1]))
            {
                t += 3;
            }

            textString[i] = (char)(chr - textCharMap[t] + textCharMap[t + 2]);
        }

        return textString;
    }

    private static char[] appProperty(String name)
    {
        String value;

        // A missing property gives an empty array.
        if ((value = midlet.getAppProperty(name)) == null)
        {
            value = "";
        }

        return value.toCharArray();
    }

    private static void setClipClamped(Graphics g, int x, int y, int width, int height)
    {
        // A negative origin is moved to 0 and the size reduced, e.g. x -10 and width 50 become 0
        // and 40; negative sizes become 0.
        if (x < 0)
        {
            width += x;
            x = 0;
        }

        if (y < 0)
        {
            height += y;
            y = 0;
        }

        if (width < 0)
        {
            width = 0;
        }

        if (height < 0)
        {
            height = 0;
        }

        g.setClip(x, y, width, height);
    }

    private static void clipRect(Graphics g, int x, int y, int width, int height)
    {
        // Stores the unclamped rectangle so clipIntersect and saveClip can use it.
        clipX = x;
        clipY = y;
        clipW = width;
        clipH = height;

        setClipClamped(g, x, y, width, height);
    }

    private static void clipIntersect(Graphics g, int x, int y, int width, int height)
    {
        // Intersects with the clip stored by clipRect; setClipClamped cuts negative origins and
        // sizes.
        int x1 = clipX > x ? clipX : x;
        // Every call intersects with the rectangle of the last clipRect, not with the previous
        // intersect, e.g. stored 0,0,240,298 and 200,10,100,20 give 200,10,40,20.
        int y1 = clipY > y ? clipY : y;
        int x2 = clipX + clipW < x + width ? clipX + clipW : x + width;
        int y2 = clipY + clipH < y + height ? clipY + clipH : y + height;

        setClipClamped(g, x1, y1, x2 - x1, y2 - y1);
    }

    private static int[] saveClip(Graphics g)
    {
        // Saves both the device clip and the logical clipRect rectangle.
        int[] clip = new int[8];

        clip[0] = g.getClipX();
        clip[1] = g.getClipY();
        clip[2] = g.getClipWidth();
        clip[3] = g.getClipHeight();

        clip[4] = clipX;
        clip[5] = clipY;
        clip[6] = clipW;
        clip[7] = clipH;

        return clip;
    }

    private static void restoreClip(Graphics g, int[] clip)
    {
        // The logical rectangle is restored first; the device clip is then set to its saved value.
        clipRect(g, clip[4], clip[5], clip[6], clip[7]);
        setClipClamped(g, clip[0], clip[1], clip[2], clip[3]);
    }

    private static void tileImage(Graphics g, Image image, int x, int y, int width, int height)
    {
        // Tiles from (0, 0) across width by height, clipped to that area; x and y are not used.
        int[] clip = saveClip(g);

        clipIntersect(g, 0, 0, width, height);

        int ix = image.getWidth();
        int iy = image.getHeight();

        for (int xi = 0; xi < width; xi += ix)
        {
            for (int yi = 0; yi < height; yi += iy)
            {
                g.drawImage(image, xi, yi, Graphics.TOP | Graphics.LEFT);
            }
        }

        restoreClip(g, clip);
    }

    private static void gcMany()
    {
        // Asks for collection four times in a row before large allocations.
        for (int i = 0; i < 4; i++)
        {
            System.gc();
        }
    }

    private static int measureText(int slot, char[] text, int start, int count)
    {
        // Sums each glyph's advance plus the char spacing, with the space width for spaces and
        // nothing for chars the font lacks, then removes one trailing spacing. E.g. advances 5 and
        // 6 with spacing 1 give 6 + 7 - 1 = 12.
        int width = 0;
        String glyphs = fontChars[slot];
        int[] sizes = glyphW[slot];
        int spaceWidth = fontSpacing[slot] >>> 8;
        byte spacing = (byte)fontSpacing[slot];

        int shift = !oneCharPerGlyph[slot] ? 1 : 0;

        for (int i = start + count - 1; i >= start; i--)
        {
            char ch = text[i];
            int k = glyphs.indexOf(ch) >> shift;

            if (k >= 0)
            {
                width = width + ((sizes[k] >>> 8 & 0xff) + spacing);
            }
            else if (ch == ' ')
            {
                width = width + (spaceWidth + spacing);
            }
        }

        return width - spacing;
    }

    private static int charWidth(int slot, char ch, boolean flag2)
    {
        // Width of one char including the spacing after it; 0 for a char the font lacks.
        int width = 0;
        String glyphs = fontChars[slot];
        int[] sizes = glyphW[slot];
        int spaceWidth = fontSpacing[slot] >>> 8;
        byte spacing = (byte)fontSpacing[slot];

        int shift = !oneCharPerGlyph[slot] ? 1 : 0;

        int k = glyphs.indexOf(ch) >> shift;

        if (k >= 0)
        {
            width = (sizes[k] >>> 8 & 0xff) + spacing;
        }
        else if (ch == ' ')
        {
            width = spaceWidth + spacing;
        }

        return width;
    }

    /**
     * get single line height
     */
    private static int lineHeightOf(int slot)
    {
        // High byte is the line pitch with gap, low byte the gap, e.g. 14 and 2 give a line height
        // of 12.
        return (fontMetrics[slot] >>> 8) - (fontMetrics[slot] & 0xff);
    }

    /**
     * get line gap
     */
    private static int lineGapOf(int slot)
    {
        return fontMetrics[slot] & 0xff;
    }

    private static void drawText(int slot, char[] text, int offset, int count, int destX, int destY)
    {
        // Draws each glyph by placing the whole font image so the glyph's source rectangle lands
        // at the glyph's offset in its cell, and clipping to that rectangle. E.g. source x 40, x
        // offset 1 and destX 100 place the image at 61 and clip from 101.
        if (count <= 0)
        {
            return;
        }

        Graphics g = screenGraphics;

        String glyphs = fontChars[slot];
        int[] positions = glyphX[slot];
        int[] sizes = glyphW[slot];
        int spaceWidth = fontSpacing[slot] >>> 8;
        byte spacing = (byte)fontSpacing[slot];
        Image image = fontImages[slot];

        int shift = !oneCharPerGlyph[slot] ? 1 : 0;

        int colorValue = colorState[slot];
        boolean hasRects = fontHasRects[slot];
        int[][] rects = null;

        int n = offset + count;

        int[] clip = saveClip(g);

        // Fonts with rectangles fill them in the current font color before the image part.
        if (hasRects)
        {
            rects = glyphRects[slot];
            screenGraphics.setColor(colorValue);
        }

        for (int i = offset; i < n; ++i)
        {
            char chr = text[i];
            int k = glyphs.indexOf(chr) >> shift;

            if (k >= 0)
            {
                int pos = positions[k];
                int size = sizes[k];

                int dx = size >>> 24;
                int dy = size >>> 16 & 0xff;
                int sx = destX - (pos >>> 24) + dx;
                int sy = destY - (pos >>> 16 & 0xff) + dy;

                int w = pos >>> 8 & 0xff;
                int h = pos & 0xff;
                int advance = size >>> 8 & 0xff;
                int cellH = size & 0xff;
                int dxx = destX + dx;
                int dyy = destY + dy;

                // Because clipIntersect always starts from the clipRect rectangle, the second call
                // below replaces this cell clip rather than narrowing it.
                clipIntersect(g, destX, destY, advance, cellH);

                // 16711935 marks a color that skips the glyph rectangles
                if (hasRects && colorValue != 16711935)
                {
                    int[] glyph = rects[k];

                    for (int j = glyph.length - 1; j >= 0; j--)
                    {
                        int r = glyph[j];

                        g.fillRect(destX + (r >>> 24), destY + (r >>> 16 & 0xff), r >>> 8 & 0xff, r & 0xff);
                    }
                }

                if (w > 0 && h > 0)
                {
                    clipIntersect(g, dxx, dyy, w, h);
                    g.drawImage(image, sx, sy, 0);
                }

                // Moves to the next cell: advance plus char spacing.
                destX += advance + spacing;
            }
            else if (chr == ' ')
            {
                destX += spaceWidth + spacing;
            }
        }

        // Puts back the clip saved on entry.
        restoreClip(g, clip);
    }

    private static void drawString(int slot, String s, int x, int y)
    {
        char[] text = s.toCharArray();
        drawText(slot, text, 0, text.length, x, y);
    }

    /**
     * draws a number with two digits
     */
    private static void drawNumeric(int slot, int num, int length, int x, int y, boolean flag, boolean leadingZero)
    {
        // The length argument is replaced by 2, plus 1 for a sign, so only the last two digits
        // show, e.g. 7 gives "07", 123 gives "23" and -5 gives "-05".
        boolean negative = num < 0;

        if (num < 0)
        {
            negative = true;
            num = -num;
        }

        length = 2 + (negative ? 1 : 0);

        if (numBuf == null || numBuf.length < length)
        {
            numBuf = new char[length];
        }

        for (int i = length - 1; i >= 0; i--)
        {
            numBuf[i] = '0';
            numBuf[i] += num % 10;
            num /= 10;
        }

        if (negative)
        {
            numBuf[0] = negative ? '-' : '+';
        }

        drawText(slot, numBuf, 0, length, x, y);
    }

    /**
     * breaks text into lines. Layout data: [0] number of lines; [1] lines per page; [2] lines on current page;
     * [3] first line of current page; [4] first line of next page; [5] max. width; [6] text height; [7] page height;
     * [8] max. page height; [13] font slot; [14] page display time; [15] line gap; [16] width; [17..] line start
     * and length. With markup, '\' breaks the line, '~' and '_' end the page and '|' is a space.
     */
    private static int[] layoutText(char[] text, char type, int width, int height, int id, int lineGap, boolean markup)
    {
        // Lines are found by scanning at most width divided by the width of 'i' chars from each
        // line start, e.g. width 200 and an 'i' 4 pixels wide scan up to 50 chars; at most 100
        // lines are kept.
        showLoading(4);
        int n = text.length;
        int lines = 0;
        int maxWidth = 0;

        int[] lineArray = new int[100];

        int w = charWidth(0, 'i', true);

        if (w <= 0)
        {
            w = 2;
        }

        int lineSize = Math.max(width / w, 1);
        int lineStart = 0;
        int total = text.length;

        for (; n >= 0 && lines < 100; lines++)
        {
            int lineWidth = 0;
            n = Math.min(lineSize, total - lineStart);

            int fit = -1;
            int textEnd = -1;
            int pageBreak = -1;
            int lineBreak = -1;
            int space = -1;
            boolean hyphen = false;

            if (n <= 0)
            {
                break;
            }

            for (int i = 0; i < n && textEnd == -1 && lineBreak == -1; i++)
            {
                // fit grows while the measured width still fits; once it no longer fits, the scan
                // stops at the first char after a space has been seen.
                if (lineWidth <= width)
                {
                    fit = i + 1;
                }
                else if (space >= 0)
                {
                    break;
                }

                char ch = text[lineStart + i];

                if (ch == ' ')
                {
                    space = i;
                }
                else if (markup)
                {
                    if (lineBreak == -1 && ch == '\\')
                    {
                        lineBreak = i;
                    }
                    else if (pageBreak == -1 && ch == '~')
                    {
                        pageBreak = i;
                    }
                    else if (pageBreak == -1 && ch == '_')
                    {
                        pageBreak = i;
                    }
                    else if (textEnd == -1 && i == n - 1 && lineStart + n == text.length)
                    {
                        textEnd = i + 1;
                    }
                    else if (ch == '|')
                    {
                        // '|' is turned into a space in the caller's array.
                        text[lineStart + i] = ' ';
                        ch = ' ';
                    }
                }

                lineWidth += charWidth(0, ch, true);
            }

            // Later checks win: a page break beats the text end, which beats a line break, which
            // beats the last space.
            if (space > -1)
            {
                n = space;
            }

            if (lineBreak > -1)
            {
                n = lineBreak;
            }

            if (textEnd > -1)
            {
                n = textEnd;
            }

            if (pageBreak > -1)
            {
                n = pageBreak;
            }

            int skip = 1;

            // no break found inside the width, split the word with a hyphen
            if (fit < n)
            {
                // A word wider than the line is cut three chars before the fit point and shown
                // with a hyphen, and the next line starts at the cut with no char skipped.
                n = fit - 3;
                skip = 0;
                hyphen = true;
            }

            w = measureText(0, text, lineStart, n);

            if (w > maxWidth)
            {
                maxWidth = w;
            }

            // Entry: start << 16, length in the low bits and 32768 as the hyphen flag, so lengths
            // stay below 32768.
            lineArray[lines] = (lineStart << 16) + n + (hyphen ? 32768 : 0);
            // Skipping one char drops the space or break mark that ended the line.
            lineStart += n + skip;
        }

        int[] data = new int[lines + 17];

        int lineHeight = lineHeightOf(0) + lineGap;
        // Lines per page, e.g. height 222 with line height 12 plus gap 2 gives 15.
        int perPage = height / lineHeight;

        data[0] = lines;
        data[15] = lineGap;
        data[1] = perPage;
        data[3] = -1;
        data[4] = 0;
        data[5] = maxWidth;
        data[6] = lines * lineHeight;
        data[16] = width;

        if (lines > 0)
        {
            data[11] = perPage * lineHeight / lines;
            data[12] = perPage * lineHeight % lines;
        }

        data[10] = -1;
        data[9] = 0;
        data[13] = 0;
        System.arraycopy(lineArray, 0, data, 17, lines);
        data[8] = 0;

        // All pages are run through once to find the tallest page in data[8]; the last nextPage
        // wraps back to the first page.
        while (!isLayoutDone(data))
        {
            nextPage(text, data);

            if (data[8] < data[7])
            {
                data[8] = data[7];
            }
        }

        nextPage(text, data);

        showLoading(-1);
        return data;
    }

    /**
     * goes back to the previous page
     */
    private static void previousPage(char[] text, int[] data)
    {
        if (data[3] <= 0)
        {
            return;
        }

        int target = data[3];
        data[3] = -1;
        data[4] = 0;

        while (data[4] < target || data[3] == -1)
        {
            nextPage(text, data);
        }
    }

    /**
     * advances the layout to the next page
     */
    private static void nextPage(char[] text, int[] data)
    {
        // After the last page the layout wraps to the first.
        if (isLayoutDone(data))
        {
            data[3] = -1;
            data[4] = 0;
        }

        int pageStart = data[3] = data[4];
        int pageLines = data[1];

        // The last page may hold fewer lines than a full page.
        if (pageLines > data[0] - pageStart)
        {
            pageLines = data[0] - pageStart;
        }

        int height = 0;
        int words = 0;
        // Display time is the base plus one word time per counted word, e.g. 1500 + 4 * 500 = 3500
        // ms; a space-separated run counts when it is longer than about three chars.
        data[14] = pageBaseTime;
        int maxWidth = 0;

        while (height < pageLines)
        {
            int entry = pageStart + 17 + height;

            int start = data[entry] >>> 16;
            int len = data[entry] & 0x7fff;
            int lastSpace = start;
            maxWidth = data[16];

            int w = measureText(data[13], text, start, len);

            if (w > maxWidth)
            {
                maxWidth = w;
            }

            for (int pos = start; pos < start + len; ++pos)
            {
                if (text[pos] == ' ')
                {
                    if ((pos - lastSpace) > 3)
                    {
                        words++;
                    }

                    lastSpace = pos;
                }
            }

            if (start + len - lastSpace > 3)
            {
                words++;
            }

            height++;

            if (text.length <= start + len)
            {
                continue;
            }

            char next = text[start + len];

            // '_' ends the page and drops the word time; '~' only ends the page.
            if (next == '_')
            {
                words = 0;
            }

            if (next == '~' || next == '_')
            {
                break;
            }
        }

        data[4] = pageStart + height;
        data[2] = height;
        data[14] += words * pageWordTime;
        data[7] = height * (lineHeightOf(data[13]) + data[15]);

        data[5] = maxWidth;
        // Page counter, reset to -1 by layoutText.
        data[10]++;
    }

    private static boolean isLayoutDone(int[] data)
    {
        if (data == null)
        {
            return true;
        }

        return data[4] >= data[0];
    }

    private static void drawLines(int x, int y, int colorValue, int type, char[] text, int[] data, int[] styles)
    {
        // Without a layout the text is laid out at screen width. Type bits: 1 centers and 2
        // right-aligns lines within the widest line; 4 and 8 anchor x at the right or the center;
        // 16 and 32 anchor y at the bottom or the center; 64 keeps the block on screen. E.g. 41
        // centers the block on x and y and centers each line.
        if (data == null)
        {
            data = layoutText(text, '\0', screenW, 1000, 0, 2, true);
        }

        int slot = data[13];

        if (styles == null)
        {
            styles = defaultLineInfo;
            styles[0] = text.length;
            styles[1] = colorState[slot];
        }

        int lineHeight = lineHeightOf(slot) + data[15];

        // Drawing starts at the current page's first line and stops at the page height.
        int i = 17 + data[3];

        int w = data[5];

        switch (type & 12)
        {
            case 4:
                x = x - data[5];
                break;
            case 8:
                x = x - (data[5] >> 1);
                break;
        }

        switch (type & 48)
        {
            case 16:
                y -= data[7];
                break;
            case 32:
                y -= data[7] >> 1;
                break;
        }

        // keep the text on screen
        if ((type & 64) != 0)
        {
            if (x < 0)
            {
                x = 0;
            }
            else if (x + data[5] > screenW)
            {
                x = screenW - data[5];
            }

            if (y < 0)
            {
                y = 0;
            }
        }

        int end = data[7] + y;
        int colorId = 0;
        int n = (styles[0] >>> 16) + (styles[0] & 0xffff);

        while (i < data.length && y + lineHeight <= end)
        {
            int h = 0;
            int start = data[i] >>> 16;
            int count = data[i] & 0xffff;

            // Style ranges that end before this line are skipped; n is the end of the current
            // range.
            while (start > n)
            {
                colorId += 2;
                n = (styles[colorId] >>> 16) + (styles[colorId] & 0xffff);
            }

            colorState[slot] = styles[colorId + 1];

            boolean hyphen = false;

            if (count >>> 15 == 1)
            {
                count &= 0x7fff;
                hyphen = true;
            }

            int lineW = measureText(slot, text, start, count);

            switch (type & 3)
            {
                case 1:
                    h = w - lineW >> 1;
                    break;
                case 2:
                    h = w - lineW;
                    break;
            }

            if (h < 0)
            {
                h = 0;
            }

            int d = 0;

            // draw the parts of the line in their inline colors
            while (start + count > n)
            {
                // Draws the part up to the range end, then moves on to the next color.
                int cp = n - start;

                if (cp > 0)
                {
                    drawText(slot, text, start, cp, x + h + d, y);
                    d = d + measureText(slot, text, start, cp) + (byte)fontSpacing[slot];
                    start += cp;
                    count -= cp;
                }

                colorId += 2;
                n = (styles[colorId] >>> 16) + (styles[colorId] & 0xffff);
                colorState[slot] = styles[colorId + 1];
            }

            drawText(slot, text, start, count, x + h + d, y);

            if (hyphen)
            {
                drawText(slot, dashText, 0, 1, x + h + lineW, y);
            }

            y += lineHeight;
            i++;
            // data[4] follows the drawn lines, so paging resumes after the last line shown.
            data[4] = i - 17;

            // A page break char after the line ends the page.
            if (text.length > start + count)
            {
                char next = text[start + count];

                if (next == '~' || next == '_')
                {
                    break;
                }
            }
        }
    }

//-----------------------------------------------------------------------------
    public PictureCanvas(MIDlet app, Display appDisplay)
    {
        // Stores the instance and its context in static fields and starts in mode 0.
        canvas = this;
        midlet = (MainMidlet)app;
        display = appDisplay;
        mode = 0;
    }

    public synchronized final void start()
    {
        // A call while running switches to mode 1, which the loop turns into a pause that keeps
        // the previous mode; the thread is only created once.
        if (mode != 0)
        {
            prevMode = mode;
            mode = 1;
        }

        if (gameThread == null)
        {
            gameThread = new Thread(this);
            gameThread.start();
        }
    }

    public final void hideNotify()
    {
        // Becoming hidden requests a pause unless a blocking state holds pauses off.
        if (!inPaint && !pauseRequested)
        {
            pauseRequested = true;
        }
    }

    public static void shutdown()
    {
        // The loop in run exits at its next check because the running thread no longer matches.
        gameThread = null;
    }

    private static void pauseGame()
    {
        // Shows the pause screen in mode 3, repainting every 200 ms until any key arrives, then
        // restores the mode, clears input and restarts the slideshow timer.
        if (inPaint || !pauseRequested)
        {
            return;
        }

        pauseRequested = false;
        inPaint = true;
        pauseAnims(true);
        keyAction = 0;

        int nextMode = mode;
        mode = 3;

        while (keyAction == 0)
        {
            repaintNow();
            sleepFor(200);
        }

        repaintNow();
        resetInput();
        mode = nextMode;
        pauseAnims(false);

        frameStart = System.currentTimeMillis();
        pauseRequested = false;
        inPaint = false;
    }

    public final void run()
    {
        // Retries every 20 ms until the display shows this canvas.
        setFullScreenMode(true);

        while (display.getCurrent() != this)
        {
            display.setCurrent(this);

            try
            {
                Thread.sleep(20L);
            }
            catch (Exception e)
            {
            }
        }

        setFullScreenMode(true);

        while (screenW == 0 || screenH == 0)
        {
            screenW = getWidth();
            screenH = getHeight();

            screenW = 240;
            screenH = 298;

            try
            {
                Thread.sleep(100L);
            }
            catch (Exception e)
            {
            }
        }

        repaintNow();

        gcMany();

        // measure the timer resolution
        timerResolution = 0;

        for (int i = 0; i < 8; i++)
        {
            long t1 = System.currentTimeMillis();
            long t2;

            // Waits for a tick boundary, then measures the next tick; eight samples are averaged
            // with >> 3.
            while ((t2 = System.currentTimeMillis()) == t1)
            {
                Thread.yield();
            }

            int t3;

            while ((t3 = (int)(System.currentTimeMillis() - t2)) == 0)
            {
                Thread.yield();
            }

            timerResolution += t3;
        }

        timerResolution >>= 3;

        // One frame per pass: run the mode, repaint, sleep to about 50 ms, then apply a queued
        // mode change.
        while (Thread.currentThread() == gameThread && !exitFlag)
        {
            frameStart = System.currentTimeMillis();

            switch (mode)
            {
                //startup
                case 0:
                    // Startup: id.txt holds a comma list of the picture id count followed by
                    // eleven colors in the order assigned below; the last byte of the file is not
                    // copied. Any failure keeps fallback colors and a count of 0.
                    inPaint = true;

                    try
                    {
                        byte[] bytes = readResource("/id.txt", -1);
                        char[] charArray = new char[bytes.length];

                        for (int i = 0; i < bytes.length - 1; i++)
                        {
                            charArray[i] = (char)bytes[i];
                        }

                        int[] arr = parseIntList(charArray);
                        itemCount = arr[0];
                        colorNone = arr[1];
                        colorRed = arr[2];
                        colorBg = arr[3];
                        colorOrange = arr[4];
                        colorBlue = arr[5];
                        colorBorder = arr[6];
                        colorDark = arr[7];
                        colorMenuBg = arr[8];
                        coverColor = arr[9];
                        colorGreen = arr[10];
                        textColor = arr[11];
                        pictureBgColor = colorBg;
                    }
                    catch (Exception e)
                    {
                        colorNone = -1;
                        colorRed = -65536;
                        colorBg = -1644806;
                        colorOrange = -40121;
                        colorBlue = -5374161;
                        colorBorder = -65536;
                        colorDark = -5952982;
                        colorMenuBg = -16777077;
                        coverColor = -16777216;
                        pictureBgColor = colorBg;
                    }

                    // Colors for the '^0', '^1' and '^2' markers.
                    colorCodes = new int[3];

                    colorCodes[0] = colorNone;
                    colorCodes[1] = colorRed;
                    colorCodes[2] = colorGreen;
                    // The ten fixed loading steps below plus one per probed picture make slot 0's
                    // step count reach animSlots, so the loading bar ends full.
                    animSlots = itemCount + 10;
                    pictureIds = new int[itemCount];
                    animStart = new long[animSlots];
                    animDuration = new int[animSlots];
                    animElapsed = new int[animSlots];
                    animSteps = new int[animSlots];
                    animStepCount = new int[animSlots];
                    animStepSize = new int[animSlots];
                    animRepeat = new int[animSlots];
                    animDone = new boolean[animSlots];
                    animYoyo = new boolean[animSlots];
                    animStopped = new boolean[animSlots];
                    animFrom = new int[animSlots];
                    animTo = new int[animSlots];
                    animValue = new int[animSlots];

                    // slot 0 drives the loading bar
                    startAnim(0, 0, 10, -1, 5, 1, false);
                    stepAndFlush(0, 1);

                    String path = "/t.t";
                    showLoading(0);
                    showLoading(-1);

                    InputStream stream = midlet.getClass().getResourceAsStream(path);

                    // A missing text file leaves the text table empty.
                    loadTextTable(stream == null ? null : new DataInputStream(stream));

                    stepAndFlush(0, 1);

                    loadFont();

                    // Half the counter width: the width of "00" in the main font plus 5 pixels.
                    labelGap = measureText(fontSlot, "00/".toCharArray(), 0, 2) + 5;
                    stepAndFlush(0, 1);
                    loadingImage = loadImage("/loading.png", -1);
                    menuImage = loadImage("/menu.png", -1);
                    playImage = loadImage("/play.png", -1);
                    pauseImage = loadImage("/pause.png", -1);
                    switchImage = loadImage("/switch.png", -1);

                    stepAndFlush(0, 1);

                    peepImage = loadImage("/peep.png", -1);
                    pressImage = loadImage("/press.png", -1);
                    squaresImage = loadImage("/squares.png", -1);

                    checkNoImage = loadImage("/checkNO.png", -1);
                    checkOkImage = loadImage("/checkOK.png", -1);

                    stepAndFlush(0, 1);

                    // Both images are optional; a missing mb image throws and leaves it
                    // unpositioned.
                    try
                    {
                        bgImage = loadImage("/mbr.png", -1);
                    }
                    catch (Exception e)
                    {
                    }

                    try
                    {
                        mbImage = loadImage("/mb.png", -1);
                        mbX = screenW - mbImage.getWidth() >> 1;
                        mbY = screenH - mbImage.getHeight() >> 1;
                    }
                    catch (Exception e2)
                    {
                    }

                    stepAndFlush(0, 1);
                    splashImage = loadImage("/splash.png", -1);
                    splashMode = true;
                    stepAndFlush(0, 1);

                    try
                    {
                        // Soft key code lists from SOFTKEY1 and SOFTKEY2; the value "UI" or
                        // "UI_SWITCH" instead selects the command mode below.
                        leftKeys = parseIntList(text(-4));
                        rightKeys = parseIntList(text(-5));
                    }
                    catch (Exception e)
                    {
                    }

                    animMenu = String.valueOf(appProperty("animations")).equals("true");
                    zoomEnabled = String.valueOf(appProperty("zoom")).equals("true");
                    autoZoom = String.valueOf(appProperty("autozoom")).equals("true");
                    outline = String.valueOf(appProperty("outline")).equals("true");

                    // Commands carry action 10 or 11 as priority, which commandAction turns into a
                    // key action; UI_SWITCH adds them in the other order.
                    if (uiMode == 1)
                    {
                        canvas.addCommand(new Command(" ", Command.OK, 10));
                        canvas.addCommand(new Command(" ", Command.OK, 11));
                        canvas.setCommandListener(canvas);
                    }
                    else if (uiMode == 2)
                    {
                        canvas.addCommand(new Command(" ", Command.OK, 11));
                        canvas.addCommand(new Command(" ", Command.OK, 10));
                        canvas.setCommandListener(canvas);
                    }

                    stepAndFlush(0, 1);

                    // Probes "/i<n>.png" for each n below the count and keeps only ids that exist,
                    // e.g. files i0 and i2 with count 3 give ids {0, 2} and a count of 2.
                    for (int i = 0; i < itemCount; ++i)
                    {
                        int pictureId = i;

                        if (readResource("/i" + pictureId + ".png", -1) != null)
                        {
                            pictureIds[pictureCount] = pictureId;
                            pictureCount++;
                        }

                        stepAndFlush(0, 1);
                    }

                    settings = new int[pictureCount];
                    itemCount = pictureCount;
                    stepAndFlush(0, 1);

                    // Settings are loaded after their array exists and the real picture count is
                    // known.
                    loadState();

                    // Leaves the slideshow timer idle.
                    finishAnim(4);

                    zoomIcons = loadImage("/zoomicons.png", -1);
                    rotateIcons = loadImage("/rotateicons.png", -1);

                    stepAndFlush(0, 1);

                    requestMode(4, false);

                    inPaint = true;
                    finishAnim(5);
                    break;
                // Mode 1 goes back to the interrupted mode and shows the pause screen.
                case 1:
                    mode = prevMode;
                    pauseGame();
                    break;
                default:
                    runState();
                    break;
            }

            // Frame pacing matches frameDelay.
            repaintNow();

            long t = System.currentTimeMillis();
            int time = (int)(50L - t + frameStart + lagCompensation);

            if (time > 0)
            {
                sleepFor(time);
            }
            else
            {
                sleepFor(1);
            }

            long t2 = System.currentTimeMillis();
            int elapsed = (int)(t2 - frameStart);

            lagCompensation = (int)(time - (t2 - t));

            if (lagCompensation > 1000)
            {
                lagCompensation = 1000;
            }

            updateTimers(elapsed);

            // Queued changes are applied only here, so a state's change takes effect on the next
            // frame, with prevMode naming the state that asked.
            applyPending();
        }

        if (exitFlag)
        {
            midlet.exitRequested();
        }
    }

    private static void requestMode(int newMode, boolean applyImmediately)
    {
        // A later request replaces an earlier one; true applies it at once.
        pendingMode = newMode;

        if (applyImmediately)
        {
            applyPending();
        }
    }

    private static void applyPending()
    {
        if (pendingMode >= 0)
        {
            prevMode = mode;
            mode = pendingMode;
            pendingMode = -1;
        }
    }

    private static int updateTimers(int delta)
    {
        // -1 measures the time since the frame start. A queued pause runs only on the game thread
        // outside blocking states, and afterwards 50 ms is reported so the pause does not count as
        // elapsed time.
        if (delta == -1)
        {
            delta = (int)(System.currentTimeMillis() - frameStart);
        }

        paintTime += delta;
        totalTime += delta;

        if (pauseRequested && Thread.currentThread() == gameThread && !inPaint)
        {
            pauseRequested = true;
            pauseGame();
            delta = 50;
        }

        return delta;
    }

    /**
     * sleeps and adapts the scale to the real sleep duration
     */
    private static int sleepFor(int time)
    {
        // Sleep time is scaled by frameScale (1024 means unchanged), which adapts to how long
        // sleeps really last, e.g. 20 ms that took 25 sets it to 20 * 1024 / 25 = 819, so the next
        // 20 ms request sleeps 16. It only adapts for sleeps above the timer resolution that last
        // over twice it.
        long t1 = System.currentTimeMillis();
        int scaled = time * frameScale >> 10;

        try
        {
            Thread.sleep(scaled);
        }
        catch (Exception e)
        {
        }

        int actual = (int)(System.currentTimeMillis() - t1);

        if (actual > 0)
        {
            if (scaled > timerResolution && actual > timerResolution << 1)
            {
                frameScale = scaled * 1024 / actual;
            }
        }
        else
        {
            actual = scaled;
        }

        return actual;
    }

    private static void showLoading(int pass)
    {
        // -1 clears the overlay; only the game thread draws it, and passes 0, 3 and 4 draw
        // nothing.
        if (pass == -1)
        {
            loadingOverlay = null;
            return;
        }

        if (Thread.currentThread() != gameThread)
        {
            return;
        }

        if (pass == 0)
        {
            return;
        }

        if (pass == 3)
        {
            return;
        }

        if (pass == 4)
        {
            return;
        }

        loadingOverlay = currentLoadingImage();
        repaintNow();
    }

    public final void paint(Graphics g)
    {
        // Only paints requested by repaintNow are drawn; other repaints are ignored.
        if (skipPaint)
        {
            return;
        }

        painting = true;

        // The device clip becomes the logical clip so clipIntersect starts from it.
        screenGraphics = g;
        clipX = g.getClipX();
        clipY = g.getClipY();
        clipW = g.getClipWidth();
        clipH = g.getClipHeight();

        clipRect(g, 0, 0, screenW, screenH);

        // While loading, only the overlay image is drawn.
        if (loadingOverlay != null)
        {
            screenGraphics.drawImage(loadingOverlay, screenW - loadingOverlay.getWidth() >> 1, screenH - loadingOverlay.getHeight() >> 1, Graphics.TOP | Graphics.LEFT);
        }
        else
        {
            clipRect(g, 0, 0, screenW, screenH);

            // Breaking out of this block skips menu drawing; a plain break from the switch falls
            // through to the popup or menu chosen by menuKind.
            drawState:
            {
                switch (mode)
                {
                    //loading bar
                    case 0:
                        if (screenW != 0 && animStepCount != null)
                        {
                            g.setColor(0xff000000);
                            g.fillRect(0, 0, screenW, screenH);
                            int barX = screenW >> 2;
                            int barY = screenH >> 1;
                            int barW = screenW >> 1;
                            int barH = screenH >> 4;
                            g.setColor(0xffffffff);
                            g.drawRect(barX - 2, barY - 2, barW + 4, barH + 4);
                            // The bar's width grows with slot 0's step count out of animSlots, cut
                            // by the clip.
                            clipRect(g, barX, barY, animStepCount[0] * barW / animSlots, barH);

                            // The bar is drawn in sixteen segments, blending each channel from
                            // startColor to endColor by position.
                            int segment = barW >> 4;
                            int endColor = 0xffffff;
                            int startColor = 0xffffff;
                            int segmentW = segment;
                            int advance = segment;
                            int x = barX;

                            // fill the bar with a gradient from startColor to endColor
                            for (int pos = 0; pos < barW; pos += segment)
                            {
                                if (pos + segment > barW)
                                {
                                    segmentW = segment = barW - pos;
                                }

                                int ratio = pos * 100 / barW;
                                int inverse = 100 - ratio;
                                g.setColor((((startColor >>> 24) * inverse + (endColor >>> 24) * ratio) / 100 << 24)
                                        + (((startColor >>> 16 & 0xff) * inverse + (endColor >>> 16 & 0xff) * ratio) / 100 << 16)
                                        + (((startColor >>> 8 & 0xff) * inverse + (endColor >>> 8 & 0xff) * ratio) / 100 << 8)
                                        + ((startColor & 0xff) * inverse + (endColor & 0xff) * ratio) / 100);
                                g.fillRect(x, barY, segmentW, barH);
                                x += advance;
                            }
                        }
                        break drawState;
                    //paused
                    case 3:
                    {
                        clipRect(g, 0, 0, screenW, screenH);
                        g.setColor(0xff000000);
                        g.fillRect(0, 0, screenW, screenH);
                        char[] message = text(36);
                        int len = measureText(0, message, 0, message.length);
                        drawText(0, message, 0, message.length, screenW - len >> 1, (screenH >> 1) - lineHeightOf(0));
                        break drawState;
                    }
                    // Modes 4, 6 and 10 draw the transition only while one runs.
                    case 4:
                        if (showTransition)
                        {
                            drawScreen(transitionType);
                        }
                        break drawState;
                    case 5:
                        clipRect(g, 0, 0, screenW, screenH);
                        g.setColor(colorBg);
                        g.fillRect(0, 0, screenW, screenH);
                        colorState[0] = colorNone;
                        break drawState;
                    case 6:
                        if (showTransition)
                        {
                            drawScreen(transitionType);
                        }
                        break drawState;
                    case 7:
                        break;
                    case 8:
                        if (loadingOverlay != null)
                        {
                            g.drawImage(loadingOverlay, screenW - loadingOverlay.getWidth() >> 1, screenH - loadingOverlay.getHeight() >> 1, Graphics.TOP | Graphics.LEFT);
                        }
                        break drawState;
                    case 9:
                        if (bgImage != null)
                        {
                            tileImage(g, bgImage, 0, 0, screenW, screenH);
                        }
                        else
                        {
                            g.setColor(pictureBgColor);
                            g.fillRect(0, 0, screenW, screenH);
                        }

                        if (zoomEnabled)
                        {
                            if (zoomPixels != null)
                            {
                                try
                                {
                                    if ((rotation % 2) > 0)
                                    {
                                        g.drawRGB(zoomPixels, 0, pictureH, pictureX, pictureY, pictureH, pictureW, false);
                                    }
                                    else
                                    {
                                        g.drawRGB(zoomPixels, 0, pictureW, pictureX, pictureY, pictureW, pictureH, false);
                                    }
                                }
                                catch (Exception e)
                                {
                                }
                            }
                        }
                        else if (pictureImage != null)
                        {
                            g.drawImage(pictureImage, pictureX - panX, pictureY - panY, 0);
                        }

                        // The menu button sits at the bottom right, placed using the play image's
                        // height.
                        g.drawImage(menuImage, screenW - menuImage.getWidth(), screenH - playImage.getHeight(), 0);

                        if (scrollable)
                        {
                            g.drawImage(switchImage, 0, screenH - switchImage.getHeight(), 0);
                        }

                        switch (zoomPhase)
                        {
                            //browse pictures
                            case 0:
                                drawArrows(g, 0, screenW - arrowW - 2, screenH >> 1);
                                drawArrows(g, 4, 2, screenH >> 1);

                                // Unless outline is set, four copies of the counter, one pixel
                                // left, right, up and down, are drawn first in one color, then the
                                // counter on top in another.
                                if (!outline)
                                {
                                    colorState[fontSlot] = 0xff000000;
                                    drawNumeric(fontSlot, selectedIndex + 1, 2, (screenW >> 1) - labelGap - 1, screenH - fontLineHeight[fontSlot], false, true);
                                    drawString(fontSlot, "/", (screenW >> 1) - 1, screenH - fontLineHeight[fontSlot]);
                                    drawNumeric(fontSlot, itemCount, 2, (screenW >> 1) + labelGap - 5 - 1, screenH - fontLineHeight[fontSlot], false, true);
                                    drawNumeric(fontSlot, selectedIndex + 1, 2, (screenW >> 1) - labelGap + 1, screenH - fontLineHeight[fontSlot], false, true);
                                    drawString(fontSlot, "/", (screenW >> 1) + 1, screenH - fontLineHeight[fontSlot]);
                                    drawNumeric(fontSlot, itemCount, 2, (screenW >> 1) + labelGap - 5 + 1, screenH - fontLineHeight[fontSlot], false, true);
                                    drawNumeric(fontSlot, selectedIndex + 1, 2, (screenW >> 1) - labelGap, screenH - fontLineHeight[fontSlot] - 1, false, true);
                                    drawString(fontSlot, "/", screenW >> 1, screenH - fontLineHeight[fontSlot] - 1);
                                    drawNumeric(fontSlot, itemCount, 2, (screenW >> 1) + labelGap - 5, screenH - fontLineHeight[fontSlot] - 1, false, true);
                                    drawNumeric(fontSlot, selectedIndex + 1, 2, (screenW >> 1) - labelGap, screenH - fontLineHeight[fontSlot] + 1, false, true);
                                    drawString(fontSlot, "/", screenW >> 1, screenH - fontLineHeight[fontSlot] + 1);
                                    drawNumeric(fontSlot, itemCount, 2, (screenW >> 1) + labelGap - 5, screenH - fontLineHeight[fontSlot] + 1, false, true);
                                    colorState[fontSlot] = 0xffffffff;
                                }

                                drawNumeric(fontSlot, selectedIndex + 1, 2, (screenW >> 1) - labelGap, screenH - fontLineHeight[fontSlot], false, true);
                                drawString(fontSlot, "/", screenW >> 1, screenH - fontLineHeight[fontSlot]);
                                drawNumeric(fontSlot, itemCount, 2, (screenW >> 1) + labelGap - 5, screenH - fontLineHeight[fontSlot], false, true);
                                break;
                            //zoom & rotation hints
                            case 1:
                                // Each hint image is cut in halves by clipping, one half at each
                                // of two opposite edges.
                                if (rotateIcons != null)
                                {
                                    int[] arr = saveClip(g);
                                    int iconH = rotateIcons.getHeight();
                                    int halfW = rotateIcons.getWidth() >> 1;
                                    clipRect(g, 0, screenH - iconH >> 1, halfW, iconH);
                                    g.drawImage(rotateIcons, 0, screenH >> 1, Graphics.LEFT | Graphics.VCENTER);
                                    clipRect(g, screenW - halfW, screenH - iconH >> 1, halfW, iconH);
                                    g.drawImage(rotateIcons, screenW, screenH >> 1, Graphics.RIGHT | Graphics.VCENTER);

                                    if (zoomIcons != null)
                                    {
                                        int halfH = zoomIcons.getHeight() >> 1;
                                        int zoomIconW = zoomIcons.getWidth();
                                        clipRect(g, screenW - zoomIconW >> 1, 0, zoomIconW, halfH);
                                        g.drawImage(zoomIcons, screenW >> 1, 0, Graphics.HCENTER | Graphics.TOP);
                                        clipRect(g, screenW - zoomIconW >> 1, screenH - halfH, zoomIconW, halfH);
                                        g.drawImage(zoomIcons, screenW >> 1, screenH, Graphics.HCENTER | Graphics.BOTTOM);
                                        restoreClip(g, arr);
                                    }
                                }
                                break;
                            //pan hints
                            case 2:
                                drawArrows(g, 0, screenW - arrowW - 2, screenH >> 1);
                                drawArrows(g, 4, 2, screenH >> 1);
                                drawArrows(g, 1, screenW - arrowW >> 1, 2);
                                drawArrows(g, 2, screenW - arrowW >> 1, screenH - arrowH - 2);
                                break;
                        }
                        break drawState;
                    case 10:
                        if (showTransition)
                        {
                            drawScreen(transitionType);
                        }
                        break drawState;
                    case 11:
                        if (bgImage != null)
                        {
                            tileImage(g, bgImage, 0, 0, screenW, screenH);
                        }
                        else
                        {
                            g.setColor(pictureBgColor);
                            g.fillRect(0, 0, screenW, screenH);
                        }

                        if (zoomEnabled)
                        {
                            if (zoomPixels != null)
                            {
                                try
                                {
                                    if ((rotation % 2) > 0)
                                    {
                                        g.drawRGB(zoomPixels, 0, pictureH, pictureX, pictureY, pictureH, pictureW, false);
                                    }
                                    else
                                    {
                                        g.drawRGB(zoomPixels, 0, pictureW, pictureX, pictureY, pictureW, pictureH, false);
                                    }
                                }
                                catch (Exception e)
                                {
                                }
                            }
                        }
                        else if (pictureImage != null)
                        {
                            g.drawImage(pictureImage, pictureX - panX, pictureY - panY, 0);
                        }

                        if (showButtons)
                        {
                            g.drawImage(pauseImage, 0, screenH - playImage.getHeight(), 0);
                            g.drawImage(menuImage, screenW - menuImage.getWidth(), screenH - playImage.getHeight(), 0);
                            drawArrows(g, 0, screenW - arrowW - 2, screenH >> 1);
                            drawArrows(g, 4, 2, screenH >> 1);
                        }

                        if (showCounter)
                        {
                            if (!outline)
                            {
                                colorState[fontSlot] = 0xff000000;
                                drawNumeric(fontSlot, selectedIndex + 1, 2, (screenW >> 1) - labelGap - 1, screenH - fontLineHeight[fontSlot], false, true);
                                drawString(fontSlot, "/", (screenW >> 1) - 1, screenH - fontLineHeight[fontSlot]);
                                drawNumeric(fontSlot, itemCount, 2, (screenW >> 1) + labelGap - 5 - 1, screenH - fontLineHeight[fontSlot], false, true);
                                drawNumeric(fontSlot, selectedIndex + 1, 2, (screenW >> 1) - labelGap + 1, screenH - fontLineHeight[fontSlot], false, true);
                                drawString(fontSlot, "/", (screenW >> 1) + 1, screenH - fontLineHeight[fontSlot]);
                                drawNumeric(fontSlot, itemCount, 2, (screenW >> 1) + labelGap - 5 + 1, screenH - fontLineHeight[fontSlot], false, true);
                                drawNumeric(fontSlot, selectedIndex + 1, 2, (screenW >> 1) - labelGap, screenH - fontLineHeight[fontSlot] - 1, false, true);
                                drawString(fontSlot, "/", screenW >> 1, screenH - fontLineHeight[fontSlot] - 1);
                                drawNumeric(fontSlot, itemCount, 2, (screenW >> 1) + labelGap - 5, screenH - fontLineHeight[fontSlot] - 1, false, true);
                                drawNumeric(fontSlot, selectedIndex + 1, 2, (screenW >> 1) - labelGap, screenH - fontLineHeight[fontSlot] + 1, false, true);
                                drawString(fontSlot, "/", screenW >> 1, screenH - fontLineHeight[fontSlot] + 1);
                                drawNumeric(fontSlot, itemCount, 2, (screenW >> 1) + labelGap - 5, screenH - fontLineHeight[fontSlot] + 1, false, true);
                                colorState[fontSlot] = 0xffffffff;
                            }

                            // The slideshow counter shows prevIndex, the picture loaded by mode
                            // 10.
                            drawNumeric(fontSlot, prevIndex + 1, 2, (screenW >> 1) - labelGap, screenH - fontLineHeight[fontSlot], false, true);
                            drawString(fontSlot, "/", screenW >> 1, screenH - fontLineHeight[fontSlot]);
                            drawNumeric(fontSlot, itemCount, 2, (screenW >> 1) + labelGap - 5, screenH - fontLineHeight[fontSlot], false, true);
                        }

                        break drawState;
                    case 12:
                        if (bgImage != null)
                        {
                            tileImage(g, bgImage, 0, 0, screenW, screenH);
                        }
                        else
                        {
                            g.setColor(pictureBgColor);
                            g.fillRect(0, 0, screenW, screenH);
                        }

                        if (zoomEnabled)
                        {
                            if (zoomPixels != null)
                            {
                                try
                                {
                                    if ((rotation % 2) > 0)
                                    {
                                        g.drawRGB(zoomPixels, 0, pictureH, pictureX, pictureY, pictureH, pictureW, false);
                                    }
                                    else
                                    {
                                        g.drawRGB(zoomPixels, 0, pictureW, pictureX, pictureY, pictureW, pictureH, false);
                                    }
                                }
                                catch (Exception e)
                                {
                                }
                            }
                        }
                        else if (pictureImage != null)
                        {
                            g.drawImage(pictureImage, pictureX - panX, pictureY - panY, 0);
                        }

                        if (showButtons)
                        {
                            g.drawImage(playImage, 0, screenH - playImage.getHeight(), 0);
                            g.drawImage(menuImage, screenW - menuImage.getWidth(), screenH - playImage.getHeight(), 0);
                            drawArrows(g, 0, screenW - arrowW - 2, screenH >> 1);
                            drawArrows(g, 4, 2, screenH >> 1);
                        }

                        if (showCounter)
                        {
                            if (!outline)
                            {
                                colorState[fontSlot] = 0xff000000;
                                drawNumeric(fontSlot, selectedIndex + 1, 2, (screenW >> 1) - labelGap - 1, screenH - fontLineHeight[fontSlot], false, true);
                                drawString(fontSlot, "/", (screenW >> 1) - 1, screenH - fontLineHeight[fontSlot]);
                                drawNumeric(fontSlot, itemCount, 2, (screenW >> 1) + labelGap - 5 - 1, screenH - fontLineHeight[fontSlot], false, true);
                                drawNumeric(fontSlot, selectedIndex + 1, 2, (screenW >> 1) - labelGap + 1, screenH - fontLineHeight[fontSlot], false, true);
                                drawString(fontSlot, "/", (screenW >> 1) + 1, screenH - fontLineHeight[fontSlot]);
                                drawNumeric(fontSlot, itemCount, 2, (screenW >> 1) + labelGap - 5 + 1, screenH - fontLineHeight[fontSlot], false, true);
                                drawNumeric(fontSlot, selectedIndex + 1, 2, (screenW >> 1) - labelGap, screenH - fontLineHeight[fontSlot] - 1, false, true);
                                drawString(fontSlot, "/", screenW >> 1, screenH - fontLineHeight[fontSlot] - 1);
                                drawNumeric(fontSlot, itemCount, 2, (screenW >> 1) + labelGap - 5, screenH - fontLineHeight[fontSlot] - 1, false, true);
                                drawNumeric(fontSlot, selectedIndex + 1, 2, (screenW >> 1) - labelGap, screenH - fontLineHeight[fontSlot] + 1, false, true);
                                drawString(fontSlot, "/", screenW >> 1, screenH - fontLineHeight[fontSlot] + 1);
                                drawNumeric(fontSlot, itemCount, 2, (screenW >> 1) + labelGap - 5, screenH - fontLineHeight[fontSlot] + 1, false, true);
                                colorState[fontSlot] = 0xffffffff;
                            }

                            drawNumeric(fontSlot, prevIndex + 1, 2, (screenW >> 1) - labelGap, screenH - fontLineHeight[fontSlot], false, true);
                            drawString(fontSlot, "/", screenW >> 1, screenH - fontLineHeight[fontSlot]);
                            drawNumeric(fontSlot, itemCount, 2, (screenW >> 1) + labelGap - 5, screenH - fontLineHeight[fontSlot], false, true);
                        }

                        break drawState;
                    case 14:
                        clipRect(g, 0, 0, screenW, screenH);
                        g.setColor(colorBg);
                        g.fillRect(0, 0, screenW, screenH);
                        // Draws the exit text centered on screen.
                        drawLines(screenW >> 1, screenH >> 1, 16711935, 41, text(39), creditsLines, inlineStyles);
                        break drawState;
                    case 15:
                        if (bgImage != null)
                        {
                            tileImage(g, bgImage, 0, 0, screenW, screenH);
                        }
                        else
                        {
                            g.setColor(colorBg);
                            g.fillRect(0, 0, screenW, screenH);
                        }

                        if (mbImage != null)
                        {
                            g.drawImage(mbImage, mbX, mbY, 0);
                        }

                        break drawState;
                    default:
                        if (!exitFlag)
                        {
                            clipRect(g, 0, 0, screenW, screenH);
                            g.setColor(0xff000000);
                            g.fillRect(0, 0, screenW, screenH);
                            char[] message = text(36);
                            int len = measureText(0, message, 0, message.length);
                            drawText(0, message, 0, message.length, screenW - len >> 1, (screenH >> 1) - lineHeightOf(0));
                            break;
                        }
                        break drawState;
                }

                if (menuKind == 1)
                {
                    drawOverlay();
                }
                else
                {
                    drawMenu();
                }
            }

            // Mode 2 draws the list menu or the popup chosen by menuKind.
            if (mode == 2)
            {
                switch (menuKind)
                {
                    case 0:
                        drawMenu();
                        break;
                    case 1:
                        drawOverlay();
                        break;
                }
            }
        }

        screenGraphics = null;
        painting = false;
    }

    private static void repaintNow()
    {
        // Does nothing inside paint; serviceRepaints blocks until paint has run, so each drawing
        // happens at a known point of the game thread.
        if (painting)
        {
            return;
        }

        skipPaint = false;
        canvas.repaint();
        canvas.serviceRepaints();
        skipPaint = true;
    }

    public final void sizeChanged(int width, int height)
    {
    }

    public final void keyPressed(int key)
    {
        // Maps keys to actions: '2' up 1, '4' left 4, '6' right 2, '8' down 3, '5' select 9, '0'
        // reset 18, '*' 12, '#' 13 and '1', '3', '7', '9' to 5, 6, 7, 8. Listed soft keys give 10
        // and 11, other keys use their game action, and unknown ones 17.
        keyPressedFlag = true;
        lastKeyRaw = key;
        lastKeyCode = key;

        int userKey = key;
        int mapped;

        if (key == 0)
        {
            mapped = 0;
        }
        else
        {
            // Soft key lists are checked before digits; a code in both lists counts as the second.
            if (leftKeys != null)
            {
                for (int i = 0; i < leftKeys.length; i++)
                {
                    if (key == leftKeys[i])
                    {
                        userKey = 66666;
                    }
                }
            }

            if (rightKeys != null)
            {
                for (int i = 0; i < rightKeys.length; i++)
                {
                    if (key == rightKeys[i])
                    {
                        userKey = 77777;
                    }
                }
            }

            mapped = userKey;
        }

        switch (mapped)
        {
            case '#':
                pendingKey = 13;
                break;
            case '*':
                pendingKey = 12;
                break;
            case '0':
                pendingKey = 18;
                break;
            case '1':
                pendingKey = 5;
                break;
            case '2':
                pendingKey = 1;
                break;
            case '3':
                pendingKey = 6;
                break;
            case '4':
                pendingKey = 4;
                break;
            case '5':
                pendingKey = 9;
                break;
            case '6':
                pendingKey = 2;
                break;
            case '7':
                pendingKey = 7;
                break;
            case '8':
                pendingKey = 3;
                break;
            case '9':
                pendingKey = 8;
                break;
            case 66666:
                pendingKey = 10;
                break;
            case 77777:
                pendingKey = 11;
                break;
            default:
                try
                {
                    int action = canvas.getGameAction(key);

                    switch (action)
                    {
                        case UP:
                            pendingKey = 1;
                            break;
                        case LEFT:
                            pendingKey = 4;
                            break;
                        case RIGHT:
                            pendingKey = 2;
                            break;
                        case DOWN:
                            pendingKey = 3;
                            break;
                        case FIRE:
                            pendingKey = 9;
                            break;
                        default:
                            pendingKey = 17;
                            break;
                    }
                }
                catch (Exception e)
                {
                }
                break;
        }

        keyAction = pendingKey;
    }

    public final void commandAction(Command c, Displayable s)
    {
        // The command's priority, 10 or 11, becomes the key action directly.
        lastKeyRaw = -99999;
        lastKeyCode = -99999;
        pendingKey = keyAction = c.getPriority();

        keyPressedFlag = true;
    }

    public final void keyReleased(int key)
    {
        // Only the pending key is cleared; the action stays for the loop, and runMenu tells a
        // released slider key by this difference.
        pendingKey = 0;
        lastKeyCode = -99999;
    }

    private static void resetInput()
    {
        // Clears every key field so each press is handled once.
        keyAction = 0;
        pendingKey = 0;
        lastKeyRaw = -99999;
        lastKeyCode = -99999;
        keyPressedFlag = false;
    }
}
