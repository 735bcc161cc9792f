package game;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import z.playw.brain.Mid;

public final class GameCanvas extends Canvas {

    public static byte phase = 0;
    public static byte subState = 0;
    /** Sub-state restored once the wipe transition has finished. */
    public static byte savedSubState = 0;
    public static byte world;
    public static byte difficulty2;
    public static short lastChoice = -1;
    public static short[] counters;
    public static boolean dataReady;
    public static byte keyState = 0;
    public static boolean menuReady = true;
    public static boolean drawReady = true;
    public static boolean repaintReady = true;
    public static int timer = 0;
    public static Image screenImage;
    public static int loadTotal;
    public static long lastTick;
    public static int elapsedTicks = 0;
    public static String[] labels;
    public static GameFont font;
    public static Image[] images;
    public static int currentIndex = 0;
    public static int loadCount = 0;
    public static int borderY = 0x0;
    public static short[] board2;
    public static boolean[][][] blockGrid;
    public static String[] labels2;
    public static short[] chainData;
    public static byte[] bytesBuf;
    public static byte[] keyBytes;
    public static int depth = 0;
    public static String channel = "cm";
    public static int blockX;
    public static int blockY;
    public static int playTime;
    public static int totalTime;
    public static boolean hasSound;
    public static boolean answerYes = true;
    public static boolean answerNo = false;
    public static long baseTime = (long) 0;
    public static boolean running = false;
    public static int attempts;
    public static int actionCount;
    public static String[] messages;
    public static ListEntry[] algorithms;
    public static int rowHeight;
    public static int lastIndex;
    public static int bottomWall = 0x100;
    public static int channelToggle = 1 << 12;

    public int focus = -1;

    private int cursorY = 0;
    private int contentHeight;
    private int gap;
    private int scrollMode;
    private int viewTop;
    private int lastKey = -1;
    private int pending;
    private int lastVisible;
    private int cursorY2 = -1;
    public boolean cheatEnabled = false;
    public static byte lastDirection = -1;

    // -----------------------------------------------------------------
    // Per-frame update, advancing the clocks by 80 ms
    // -----------------------------------------------------------------

    private void update() {
        baseTime += 80L;
        actionCount += 80;
        advanceFrame();
        playSound(lastDirection);
        phaseSwitch: switch (phase) {
            case 0:
                updateStage();
                return;
            case 1:
                restartLevel();
                return;
            case 2:
                switch (subState) {
                    case 0: {
                        focus = -1;
                        playTime = 0;
                        blockX = 0;
                        blockY = 0;
                        releaseLevelData();
                        loadIntroImages();
                        MessageBox.show(0, 4, labels[61 + world].toCharArray(), labels[49 + world].toCharArray(), font, this, 1);
                        releaseLevelData();
                        loadStageAssets();
                        generatePuzzle();
                        subState = 1;
                        break phaseSwitch;
                    }
                    case 1:
                        if (stepBoard()) {
                            countPlay();
                            subState = 4;
                            if (lastChoice == 1) {
                                difficulty2 = bytesBuf[world];
                            }
                            actionCount = 0;
                            PlayQP.advance();
                            PlayQP.advance();
                            PlayQP.apply(PlayQP.current());
                            setSoundState((byte) 0, false, false);
                            break phaseSwitch;
                        }
                        return;
                    case 3:
                        generatePuzzle();
                        countPlay();
                        break phaseSwitch;
                    case 5: {
                        advanceTimer();
                        byte next;
                        switch (world) {
                            case 0:
                                if (actionCount > 2000 + difficulty2 * 1000) {
                                    for (int i = 0; i < 36; i += 4) {
                                        board2[i + 2] = 7;
                                    }
                                    next = 10;
                                    break;
                                }
                                break phaseSwitch;
                            case 2:
                                if (actionCount > 2000) {
                                    next = 6;
                                    break;
                                }
                                break phaseSwitch;
                            case 4:
                                updateEnemies();
                                return;
                            case 5:
                                updatePieces();
                                return;
                            default:
                                break phaseSwitch;
                        }
                        subState = next;
                        break phaseSwitch;
                    }
                    case 6:
                        advanceTimer();
                        switch (world) {
                            case 0:
                                updateRound();
                                return;
                            default:
                                return;
                        }
                    case 7:
                    case 9:
                        advanceTimer();
                        switch (world) {
                            case 2:
                                if (subState == 7) {
                                    stepClock();
                                } else {
                                    while (!stepClock()) {}
                                }
                                board2[14] += 80;
                                break;
                            case 4: {
                                boolean allOver = true;
                                if (board2[64] >= 0) {
                                    board2[64] += 80;
                                }
                                for (int i = 0; i < 60; i += 5) {
                                    if (board2[i + 1] == 6 || board2[i + 1] == 7) {
                                        board2[i + 0] += 50;
                                        if (board2[i + 0] > 1000) {
                                            board2[i + 0] = 1000;
                                        } else {
                                            allOver = false;
                                        }
                                    }
                                }
                                if (allOver) {
                                    if (board2[63] == 1) {
                                        if (board2[62] - 1 != difficulty2) {
                                            subState = 6;
                                            break;
                                        }
                                        actionCount = 0;
                                        subState = 8;
                                        hasSound = answerYes;
                                        blockX++;
                                        break;
                                    }
                                    actionCount = 0;
                                    subState = 8;
                                    hasSound = answerNo;
                                    blockY++;
                                }
                                return;
                            }
                            default:
                                break;
                        }
                        break phaseSwitch;
                    case 8:
                        advanceTimer();
                        switch (world) {
                            case 0:
                                updateRound();
                                break;
                            default:
                                break;
                        }
                        if (actionCount > 2500) {
                            if (!roundsFinished()) {
                                subState = 3;
                                break phaseSwitch;
                            }
                            subState = 0;
                            phase = 3;
                            break phaseSwitch;
                        }
                        return;
                    case 10:
                        advanceTimer();
                        break;
                    case 11:
                        if (actionCount > 5000) {
                            actionCount = 0;
                            subState = 12;
                            break phaseSwitch;
                        }
                        return;
                    case 12:
                        if (actionCount > 2000) {
                            subState = 0;
                            phase = 3;
                            break phaseSwitch;
                        }
                        return;
                    default:
                        return;
                }
                updateRound();
                return;
            case 3:
                if (subState == 0) {
                    loadMenuImages();
                    computeResults();
                    board2[5] = (short) getRank(board2[3]);
                    int code;
                    byte sound;
                    if (board2[5] != -1) {
                        code = 69 + board2[5];
                        sound = 5;
                    } else {
                        if (blockY <= 2 && blockX >= 8 && board2[0] < 75)
                            code = 84;
                        else if (blockY <= 3 && blockX >= 7 && board2[0] == 100)
                            code = 85;
                        else
                            code = blockY > 5 ? 86 : 87;
                        sound = 1;
                    }
                    setSoundState(sound, false, true);
                    MessageBox.show(0, 3, labels[code].toCharArray(), labels[49 + world].toCharArray(), font, this, 1);
                    if (board2[5] != -1) {
                        applyRank();
                    }
                    // keyBytes per level: 0 = normal, 1 = completed, -1 = warned
                    if (lastChoice == 1) {
                        int key = 0;
                        if (board2[5] != 0 && (board2[5] != 1 || keyBytes[world] != 1 || difficulty2 == 2)) {
                            if (board2[5] == 1 && difficulty2 != 2) {
                                keyBytes[world] = 1;
                                key = 81;
                            } else if (board2[4] < 20 && keyBytes[world] != -1 && difficulty2 != 0) {
                                keyBytes[world] = -1;
                                key = 82;
                            } else if (board2[4] < 20 && keyBytes[world] == -1 && difficulty2 != 0) {
                                keyBytes[world] = 0;
                                key = 83;
                                decreaseLevel(world);
                            }
                        } else {
                            keyBytes[world] = 0;
                            key = 80;
                            increaseLevel(world);
                        }
                        if (key != 0) {
                            MessageBox.show(0, 3, labels[key].toCharArray(), labels[49 + world].toCharArray(), font, this, 1);
                        }
                        if (board2[5] == 0 && !isUnlocked(3 * (1 + world / 2 * 2))) {
                            unlockLevel(3 * (1 + world / 2 * 2));
                            MessageBox.show(0, 3,
                                    (labels[92] + labels[49 + (1 + world / 2 * 2)]).toCharArray(),
                                    labels[49 + (1 + world / 2 * 2)].toCharArray(), font, this, 1);
                        }
                    } else if ((board2[5] == 1 || board2[5] == 0) && difficulty2 < 2 && !isUnlocked(world * 3 + difficulty2 + 1)) {
                        // Unlock the next difficulty of the current stage.
                        unlockLevel(world * 3 + difficulty2 + 1);
                        setSoundState((byte) 4, false, true);
                        MessageBox.show(0, 3,
                                (labels[93] + " " + labels[49 + world]).toCharArray(),
                                labels[49 + world].toCharArray(), font, this, 1);
                    }
                    if (recordScore(board2[3])) {
                        setSoundState((byte) 2, false, true);
                        MessageBox.show(0, 3,
                                (labels[75] + " " + formatTime(chainData[world * 2 + 1]) + " " + chainData[world * 2]).toCharArray(),
                                labels[49 + world].toCharArray(), font, this, 1);
                    }
                    saveSettings();
                    if (lastChoice == 1) {
                        int idx = world >> 1;
                        counters[idx] = board2[3];
                        if (world < 6) {
                            advanceLevel();
                            break;
                        }
                        phase = 5;
                        subState = 0;
                    } else {
                        releaseLevelData();
                        initAssets();
                        phase = 1;
                        setScreen((byte) 0, (byte) 1);
                    }
                    return;
                }
                break;
            case 4:
                if (subState == 0) {
                    ResourceLoader.prepare();
                    images[15] = ResourceLoader.loadImage("splashscreen.png");
                    actionCount = 0;
                    subState = 1;
                    return;
                }
                if (actionCount > 5000) {
                    phase = 1;
                    subState = 0;
                    MessageBox.show(0, 1, String.valueOf(labels[73]).toCharArray(), labels[72].toCharArray(), font, this, 1);
                    setScreen((byte) 0, (byte) 1);
                    return;
                }
                break;
            case 5:
                if (subState == 1) {
                    if (updateWipe()) {
                        subState = savedSubState;
                        return;
                    }
                    break;
                }
                if (subState == 0) {
                    releaseLevelData();
                    initRound();
                    savedSubState = subState;
                    subState = 1;
                    actionCount = 0;
                    return;
                }
                if (subState == 3 && actionCount > 1000) {
                    subState++;
                    return;
                }
                break;
            case 6:
                if (subState != 1 && subState != 2) {
                    if (subState == 0 && updateWipe()) {
                        subState = 3;
                    }
                    flushKey();
                    return;
                }
                layoutMenu();
                subState = 0;
                return;
            case 7:
                if (subState == 0) {
                    showLevelMap();
                    subState = 1;
                    return;
                }
                flushKey();
                return;
            case 8:
                if (isFrameDone()) {
                    running = false;
                }
                break;
            default:
                break;
        }
    }

    /** Hands over the accumulated time and prepares the entry list shown in phase 7. */
    private void showLevelMap() {
        Tracker.record(baseTime, 0, 1, 0);
        baseTime = 0L;
        rowHeight = 6 + font.height * 2;
        lastIndex = rowHeight * algorithms.length;
        drawRow(3, new int[] {3, 55, 170, 130}, algorithms.length, rowHeight, 0, false, 1, null);
    }

    private void handleKey(char key) {
        phaseSwitch: switch (phase) {
            case 0:
                resetMenuIndex();
                return;
            case 1:
                lastKey = -1;
                handleGameKey(key);
                return;
            case 2:
                if (key == '\u0001') {
                    Mid.pauseGame();
                }
                if (cheatEnabled) {
                    if (key == '1') {
                        blockX = 0;
                        blockY = 10;
                        playTime = 414000;
                        subState = 8;
                    } else if (key == '3') {
                        blockX = 10;
                        blockY = 0;
                        subState = 8;
                    } else if (key == '7') {
                        blockX = 5;
                        blockY = 5;
                        subState = 8;
                    } else if (key == '9') {
                        playTime = (thresholds[world * 2 + difficulty2 * 16] << 2) / 3;
                    }
                }
                switch (world) {
                    case 0:
                        if (subState == 6) {
                            handleGridKey(key);
                        }
                        break;
                    case 1:
                        if (subState != 6 && subState != 7) {
                            break;
                        }
                        inputNumberDigit(key);
                        return;
                    case 2:
                        if (subState == 6) {
                            inputTimeOfDay(key);
                            return;
                        }
                        if (subState == 7) {
                            return;
                        }
                        break;
                    case 3:
                        if (subState == 6) {
                            inputClockDigit(key);
                            return;
                        }
                        break;
                    case 4:
                        if (subState != 6 && subState != 7) {
                            break;
                        }
                        moveCursor(key);
                        return;
                    case 5:
                        if (subState != 6 && subState != 7) {
                            break;
                        }
                        inputSequence(key);
                        return;
                    case 6:
                    case 7:
                        if (subState != 6 && subState != 7) {
                            break;
                        }
                        inputAnswerDigit(key);
                        return;
                    default:
                        break;
                }
                break;
            case 4: {
                phase = 1;
                subState = 0;
                MessageBox.show(0, 1, String.valueOf(labels[73]).toCharArray(), labels[72].toCharArray(), font, this, 1);
                setScreen((byte) 0, (byte) 1);
                return;
            }
            case 5:
                if (focus != -1 && key == '\u0001' || focus == -1 && (key == '\0' || key == '5')) {
                    if (subState == 2) {
                        subState = 3;
                        actionCount = 0;
                        return;
                    }
                    if (subState >= 3) {
                        if (focus == -1) {
                            saveSettings();
                            releaseLevelData();
                            initAssets();
                            phase = 1;
                            subState = 0;
                            if (Mid.extrasEnabled
                                    && MessageBox.show(1, 1, messages[0].toCharArray(), labels[19].toCharArray(), font, this, 3) == 1
                                    && sendRequest((byte) 1)) {
                                phase = 7;
                                subState = 0;
                            }
                            Mid.sendEvent(channel);
                            setScreen((byte) 0, (byte) 1);
                            break;
                        }
                        releaseLevelData();
                        initAssets();
                        phase = 1;
                        subState = 0;
                        return;
                    }
                }
                break;
            case 6:
                lastKey = -1;
                handleMenuKey(key);
                return;
            case 7:
                switch (key) {
                    case '\0':
                    case '\u0002':
                    case '5':
                        phase = 1;
                        subState = 0;
                        refreshView();
                        break;
                    case '\u0005':
                    case '2':
                        scrollList(1);
                        break phaseSwitch;
                    case '\u0006':
                    case '8':
                        scrollList(0);
                        break phaseSwitch;
                    default:
                        break;
                }
                return;
            default:
                break;
        }
    }

    // -----------------------------------------------------------------
    // Input handlers
    // -----------------------------------------------------------------

    /** Digit entry of a "hh:mm" answer; '*' or '\t' deletes. */
    private static void inputClockDigit(char key) {
        if (key >= '0' && key <= '9') {
            String a = labels2[0].substring(0, board2[15]);
            String b = labels2[0].substring(board2[15] + 1, 5);
            labels2[0] = a + String.valueOf(key) + b;
            board2[15]++;
            if (board2[15] == 2)
                board2[15]++;
            if (board2[15] == 5) {
                if (parseClock(labels2[0]) == board2[14] - board2[13]) {
                    hasSound = answerYes;
                    blockX++;
                } else {
                    hasSound = answerNo;
                    blockY++;
                }
                actionCount = 0;
                subState = 8;
            }
            return;
        }
        if (key == '\t' || key == '*') {
            if (board2[15] == 3)
                board2[15]--;
            if (board2[15] > 0) {
                String a = labels2[0].substring(0, board2[15] - 1);
                String b = labels2[0].substring(board2[15], 5);
                labels2[0] = a + "_" + b;
                board2[15]--;
            }
        }
    }

    private static void inputNumberDigit(char key) {
        if (key >= '0' && key <= '9') {
            String a = labels2[1].substring(0, board2[1]);
            String b = labels2[1].substring(board2[1] + 1, difficulty2 + 1);
            labels2[1] = a + String.valueOf(key) + b;
            board2[1]++;
            if (board2[1] == difficulty2 + 1) {
                if (parseInt(labels2[1]) == board2[2]) {
                    hasSound = answerYes;
                    blockX++;
                } else {
                    hasSound = answerNo;
                    blockY++;
                }
                actionCount = 0;
                subState = 8;
            }
            return;
        }
        if ((key == '\t' || key == '*') && board2[1] > 0) {
            String a = labels2[1].substring(0, board2[1] - 1);
            String b = labels2[1].substring(board2[1], difficulty2 + 1);
            labels2[1] = a + "_" + b;
            board2[1]--;
        }
    }

    private static void inputSequence(char key) {
        if (key >= '0' && key <= '9') {
            labels2[board2[7]] = String.valueOf(key);
            board2[7]++;
            if (board2[7] == 3) {
                if (labels2[0].equals(String.valueOf(board2[0])) &&
                    labels2[1].equals(String.valueOf(board2[1])) &&
                    labels2[2].equals(String.valueOf(board2[2]))) {
                    hasSound = answerYes;
                    blockX++;
                } else {
                    hasSound = answerNo;
                    blockY++;
                }
                actionCount = 0;
                subState = 8;
                return;
            }
        } else if ((key == '\t' || key == '*') && board2[7] > 0) {
            labels2[board2[7] - 1] = "_";
            board2[7]--;
        }
    }

    private static boolean isExpected(int count) {
        if (world == 7 && board2[1] == count ||
            world == 6 && countPlacements() == count)
                return true;
        return false;
    }

    private void inputAnswerDigit(char key) {
        // board2 slot holding the entry position
        int slot = 17;
        if (world == 7)
            slot = 2;
        if (key >= '0' && key <= '9') {
            String a = labels2[0].substring(0, board2[slot]);
            String b = labels2[0].substring(board2[slot] + 1, 2);
            labels2[0] = a + String.valueOf(key) + b;
            board2[slot]++;
            if (board2[slot] == 2) {
                if (isExpected(parseInt(labels2[0]))) {
                    hasSound = answerYes;
                    blockX++;
                } else {
                    hasSound = answerNo;
                    blockY++;
                }
                actionCount = 0;
                subState = 8;
            }
            return;
        }
        if ((key == '\t' || key == '*') && board2[slot] > 0) {
            String a = labels2[0].substring(0, board2[slot] - 1);
            String b = labels2[0].substring(board2[slot], 2);
            labels2[0] = a + "_" + b;
            board2[slot]--;
        }
    }

    private static void inputTimeOfDay(char key) {
        if (key >= '0' && key <= '9') {
            String a = labels2[0].substring(0, board2[10]);
            String b = labels2[0].substring(board2[10] + 1, 5);
            labels2[0] = a + String.valueOf(key) + b;
            board2[10]++;
            if (board2[10] == 2)
                board2[10]++;
            if (board2[10] == 5) {
                int time1 = board2[4] + board2[5] * 60;
                int time2 = board2[0] + board2[1] * 60;
                if (time1 - time2 < 0) {
                    short diff = (short) ((720 - (time1 - time2)) / 20);
                    if (diff > 10)
                        diff = 10;
                    board2[12] = diff;
                } else {
                    board2[12] = (short) ((time1 - time2) / 20);
                }
                if (board2[12] == 0)
                    board2[12] = 1;
                subState = 7;
            }
            return;
        }
        if (key == '\t' || key == '*') {
            if (board2[10] == 3)
                board2[10]--;
            if (board2[10] > 0) {
                String a = labels2[0].substring(0, board2[10] - 1);
                String b = labels2[0].substring(board2[10], 5);
                labels2[0] = a + "_" + b;
                board2[10]--;
            }
        }
    }

    /** Moves over the 3x4 grid (columns in board2[60], rows in board2[61]) and picks a cell. */
    private static void moveCursor(char key) {
        switch (key) {
            case '\0':
            case '\u0002':
            case '5': {
                if (board2[62] - 1 != difficulty2) {
                    int index = (board2[61] * 3 + board2[60]) * 5;
                    if (board2[index + 1] != 6 && board2[index + 1] != 7) {
                        boolean hit = board2[index + 4] == 1;
                        board2[64] = (short) (hit ? 0 : -1);
                        board2[index + 1] = (short) (hit ? 6 : 7);
                        board2[63] = (short) (hit ? 1 : 0);
                        board2[64] = 0;
                        board2[62]++;
                        subState = hit ? (byte) 7 : (byte) 9;
                    }
                }
                break;
            }
            case '\u0003':
            case '4': {
                if (board2[60] == 0)
                    board2[60] = 2;
                else
                    board2[60]--;
                return;
            }
            case '\u0004':
            case '6': {
                if (board2[60] == 2)
                    board2[60] = 0;
                else
                    board2[60]++;
                return;
            }
            case '\u0005':
            case '2': {
                if (board2[61] == 0)
                    board2[61] = 3;
                else
                    board2[61]--;
                return;
            }
            case '\u0006':
            case '8': {
                if (board2[61] == 3)
                    board2[61] = 0;
                else
                    board2[61]++;
                return;
            }
            default:
                break;
        }
    }

    // -----------------------------------------------------------------
    // Menu helpers
    // -----------------------------------------------------------------

    private static void resetMenuIndex() {
        elapsedTicks = 3;
    }
}
