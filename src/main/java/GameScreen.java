/*
 * Runs the in-game screen on its own thread. Each pass of run updates and draws the current phase
 * (stage loading, play, stage results, credits or high-score name entry) into the canvas back
 * buffer, shows it, and pads the pass to about 70 ms. Loading builds a stage in seven steps, one
 * per pass. Play then follows a per-level event script that spawns units and groups and finally
 * starts the boss, while checkCollisions turns contacts into hits, pickups and score. Clearing a
 * stage loads the next level, or after level 7 leads to credits and name entry.
 */
import javax.microedition.lcdui.Graphics;

public final class GameScreen implements Runnable {

    /**
     * Supplies key state, the pause flag and the off-screen buffer. Its refresh is called once per
     * loop pass, so nothing drawn here is seen until then.
     */
    private GameCanvas canvas;
    /**
     * Scene singleton holding the ship, boss, unit pool and group pool. It is fetched in start, so
     * start must run before any phase code reads it.
     */
    private SceneManager world;

    /**
     * Graphics of the canvas back buffer. Every draw method in this class writes here, and the
     * clip set in the constructor is narrowed only by drawCredits, which restores it.
     */
    private Graphics graphics;
    /**
     * Volatile so that a stop call from another thread is seen by the loop. The loop finishes its
     * current pass, skips refresh and waiting, and then exits.
     */
    private volatile boolean running;
    /**
     * Counts loop passes, held still while paused or in the quit confirmation. It drives scroll
     * offsets, blinking and group launch timing. Loading sets it to -1 so the first play update
     * sees 0.
     */
    private int frame;
    /**
     * Pause state of play: updates stop and the PAUSE overlay is drawn until bit 128 is pressed.
     * run also sets it when the canvas reports a pause outside the menu.
     */
    private boolean paused;
    private int shipType;
    /**
     * Zero-based stage number with stage-specific branches for 0 to 7. Level 0 is shown as STAGE 1
     * and reads the script resource /sb1.
     */
    private int level;
    /**
     * Ship score captured when loading began, so drawResults can show score minus baseScore as
     * this stage's points.
     */
    private int baseScore;
    /**
     * Selects what each pass of run does: 0 loading, 1 play, 2 stage results, 3 credits, 4 name
     * entry.
     */
    private int phase;
    /**
     * Index of the next loading step; runSetupStep performs one step per pass so the bar is
     * redrawn between steps.
     */
    private int setupStep;
    /**
     * Width in pixels of the loading bar's fill, raised by each setup step until step 5 fills the
     * bar's inner width.
     */
    private int progress;
    /**
     * True while the in-game menu replaces play. inSubmenu and inConfirm are set only from its
     * main list, and each setting clears the other path, so at most one of them is true at a time.
     */
    private boolean inMenu;
    private boolean inSubmenu;
    private boolean inConfirm;
    private int menuIndex;
    /**
     * Row count of the in-game menu. Both the wrap in updateMenu and the row loop in drawMenu use
     * it.
     */
    private int menuCount;
    /**
     * Help page index into StringTable.helpTitles and StringTable.helpPages.
     */
    private int subIndex;
    /**
     * Pulse counter for the help page arrows. updateMenu and drawArrowText both advance it.
     */
    private int scrollTick;
    /**
     * Count of pickup types 10 and 11 collected this stage. It sets the stage-clear bonus and is
     * shown on the results screen.
     */
    private int stageItems;
    /**
     * Counts down by the points of each scoring kill. At zero or below, updateGame launches an
     * extra group and refills it to 150, so one drop comes per 150 points of kills, with any
     * excess discarded.
     */
    public int energy;
    /**
     * Set when the script reaches a kind 3 event. From then on, runScript stops and updateGame
     * runs the boss warmup, fight and end timer instead.
     */
    private boolean bossActive;
    private boolean showBanner;
    /**
     * True during the bomb flash. Together with bonusCooldown it blocks a second bomb until the
     * flash has run out.
     */
    private boolean bonusActive;
    /**
     * Frames since the last bomb, counted up to 5. Starting at 5 lets the first bomb of a stage go
     * off at once.
     */
    private int bonusCooldown;
    private int bannerTimer;
    /**
     * Play ticks since the script was loaded. It is compared for equality with column 0 of each
     * event.
     */
    private int scriptTick;
    /**
     * Row of events that runScript will test next.
     */
    private int scriptIndex;
    /**
     * One row per script line with 12 parsed integers: column 0 is the trigger tick and column 1
     * the event kind.
     */
    private int[][] events;
    /**
     * Frames since the boss was triggered. At 30 the boss spawns; above 30 it is ticked each frame
     * and no longer counts.
     */
    private int warmup;
    /**
     * Frames since the boss health reached zero. At 200 the stage ends.
     */
    private int endTimer;
    /**
     * Free-running tick used by the level 1 star field and advanced by the help pages and the
     * results screen as well as by play.
     */
    private int globalTick;
    /**
     * Frames the results screen has been shown. Input to leave it is accepted only from 50.
     */
    private int waitTicks;
    private boolean finishing;
    /**
     * Pixels the ship moves this frame when leaving a cleared stage. It starts at 2 and grows by 1
     * each frame.
     */
    private int exitSpeed;
    /**
     * Top y of the first credit line. It is reset to bottomEdge while the level 7 ship is leaving,
     * then moves up.
     */
    private int creditY;
    /**
     * Three-character name being entered. The slot at cursor blinks between the chosen letter and
     * Strings.cursorChar.
     */
    private StringBuffer nameBuffer;
    private int cursor;
    private int charIndex;
    private String currentChar;
    /**
     * High-score row that the new name belongs to. drawHighScores shows nameBuffer on that row
     * instead of the stored name.
     */
    private int newScoreIndex;
    /**
     * Tile grid for levels 2 and 3: each cell holds a sheet index plus one, with 0 meaning empty.
     * It stays null on other levels, where drawTiles is not called.
     */
    private int[][] tileFrames;
    private int tileWidth;
    private int tileHeight;
    /**
     * Horizontal scroll step per frame. It also feeds unit and group spawn speeds, and level 2 and
     * 3 code changes it during the boss fight.
     */
    private int scrollSpeed;

    public GameScreen() {
        // Seven rows: this must equal the row branches in drawMenu and the cases of the switch in
        // updateMenu.
        menuCount = 7;
        canvas = GalaxyOdyssey.canvas;
        graphics = canvas.bufferGraphics;
        // Full-screen clip for the buffer. drawCredits narrows it to the play field and puts it
        // back.
        graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        baseScore = 0;
        // Must run before any Strings field is read by the draw and name-entry code.
        Strings.init();
    }

    public final void start(int shipType, int level) {
        this.level = level;
        this.shipType = shipType;
        world = SceneManager.getInstance();
        // Phase 0 with setupStep at its current value, which is 0 on a new instance, starts
        // loading from step 0.
        phase = 0;
        // Set before the thread starts so that run's loop does not exit on its first check.
        running = true;
        new Thread(this).start();
        MusicPlayer.getInstance().releasePlayer();
    }

    public final void run() {
        try {
            while (running) {
                // While the canvas reports paused, nothing is updated or drawn. The local paused
                // flag is set so the pause overlay shows on return, except while the in-game menu
                // (or its quit confirmation) is open.
                if (canvas.paused) {
                    // Inside the menu the pause is not flagged, so returning from the platform
                    // pause shows the menu rather than the PAUSE overlay.
                    if (!inMenu) {
                        paused = true;
                    }
                } else {
                    // Start time of this pass, used below to pad the pass to 70 ms.
                    long currentTimeMillis = System.currentTimeMillis();
                    switch (phase) {
                        case 0:
                            runSetupStep();
                            drawLoadingBar();
                            break;
                        case 1:
                            updateGame();
                            drawGame();
                            break;
                        case 2:
                            updateStageClear();
                            drawResults();
                            break;
                        case 3:
                            drawCredits();
                            break;
                        case 4:
                            updateNameEntry();
                            drawHighScores();
                            break;
                    }
                    // The frame counter holds while paused or asking to quit. Scrolling and
                    // blinking freeze, and bomb and banner timing, which use their own counters,
                    // are unaffected.
                    if (!paused && !inConfirm) {
                        frame++;
                    }
                    // stop can clear running in the middle of a pass. Skipping refresh and the
                    // wait then lets the thread end without one more delay.
                    if (running) {
                        canvas.refresh();
                        long elapsed = System.currentTimeMillis() - currentTimeMillis;
                        // For example, a pass that took 30 ms waits 40 ms more. One that took 70
                        // ms or longer only yields, so slow passes are not padded.
                        if (elapsed < 70L) {
                            synchronized (this) {
                                wait(70L - elapsed);
                            }
                        } else {
                            Thread.yield();
                        }
                    }
                }
            }
        } catch (Exception ex) {
            // The loop sits inside this try, so any exception from a phase ends the game thread
            // for good.
            ex.printStackTrace();
        }
    }

    private void advanceLevel() {
        // updateStageClear reaches this only for levels below 7, so the guard passes there and
        // level runs from 1 to 7.
        if (level <= 6) {
            level++;
            progress = 0;
            // Resetting the step and the phase restarts loading from step 0 on the next pass,
            // which stops the music, saves the highest level and reloads images for the new level.
            setupStep = 0;
            phase = 0;
            MusicPlayer.getInstance().stopPlayback();
        }
    }

    private void updateNameEntry() {
        int keyState;
        // Name entry shows no pause overlay, so a pause flag left from play is cleared on every
        // pass of this phase.
        paused = false;
        if (SaveData.musicEnabled) {
            MusicPlayer.getInstance().restart();
        }
        // Bits 2 or 1024 step one letter back through Strings.alphabet, wrapping from the first
        // letter to the last.
        if (((keyState = canvas.pollKeyRepeat()) & 2) != 0 || (keyState & 1024) != 0) {
            charIndex--;
            if (charIndex < 0) {
                charIndex = Strings.alphabet.length - 1;
            }
            // The letter is written into the buffer at once so the displayed row changes on this
            // pass, and currentChar keeps it for the blink.
            nameBuffer.setCharAt(cursor, Strings.alphabet[charIndex].toCharArray()[0]);
            currentChar = Strings.alphabet[charIndex];
        }
        // Bits 4 or 65536 step one letter forward, wrapping from the last letter to the first.
        if ((keyState & 4) != 0 || (keyState & 65536) != 0) {
            charIndex++;
            if (charIndex > Strings.alphabet.length - 1) {
                charIndex = 0;
            }
            nameBuffer.setCharAt(cursor, Strings.alphabet[charIndex].toCharArray()[0]);
            currentChar = Strings.alphabet[charIndex];
        }
        // Confirming writes the chosen letter again because the blink may have left the cursor
        // glyph in that slot. The cursor then moves on, keeping charIndex, so the next slot starts
        // on the same letter.
        if ((keyState & 32) != 0 || (keyState & 8192) != 0 || (keyState & 128) != 0) {
            nameBuffer.setCharAt(cursor, Strings.alphabet[charIndex].toCharArray()[0]);
            cursor++;
            // The buffer holds three characters, so after the third confirmation the name is
            // stored on its row, saved, and control returns to the main menu. Clearing keys stops
            // the same press from acting there.
            if (cursor > 2) {
                GalaxyOdyssey.instance.showMenu(false);
                SaveData.highScoreNames[newScoreIndex] = nameBuffer.toString();
                SaveData.saveHighScores();
                canvas.clearKeys();
                return;
            }
        }
        // blink the cursor character
        if (frame % 5 == 0) {
            // Every fifth frame the slot flips between Strings.cursorChar and currentChar. After a
            // move, currentChar still holds the previous slot's letter, so that letter is what
            // blinks in the new slot.
            if (String.valueOf(nameBuffer.charAt(cursor)).equals(Strings.cursorChar)) {
                nameBuffer.setCharAt(cursor, currentChar.toCharArray()[0]);
            } else {
                nameBuffer.setCharAt(cursor, Strings.cursorChar.toCharArray()[0]);
            }
        }
    }

    private void drawHighScores() {
        // No drawing once stop has cleared running, because stop releases images the frame may
        // use.
        if (running) {
            graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            graphics.setColor(0);
            // Three fills, each 1 pixel smaller, leave a 1-pixel line of each of the first two
            // colours along the top and bottom. The side lines fall outside the screen because
            // those fills are wider than it.
            graphics.fillRect(-2, 0, GameCanvas.screenWidth + 4, GameCanvas.screenHeight);
            graphics.setColor(16777215);
            graphics.fillRect(-1, 1, GameCanvas.screenWidth + 2, GameCanvas.screenHeight - 2);
            graphics.setColor(6643319);
            graphics.fillRect(0, 2, GameCanvas.screenWidth, GameCanvas.screenHeight - 4);
            graphics.setFont(GameCanvas.smallFont);
            graphics.setColor(16777215);
            // Each string is centred on x with its top at y; rows below are 19 pixels apart from
            // y 54.
            graphics.drawString(StringTable.menuLabels[4], GameCanvas.halfWidth, 6, Graphics.TOP | Graphics.HCENTER);
            graphics.setFont(GameCanvas.largeFont);
            graphics.setColor(16777215);
            int lineY = 54;
            for (int idx = 0; idx < SaveData.highScores.length; idx++) {
                // The row of the new score shows the name buffer live, including the blinking
                // slot.
                if (newScoreIndex == idx) {
                    graphics.drawString(new StringBuffer(String.valueOf(idx + 1)).append(". ").append(nameBuffer.toString())
                            .append(" - ").append(SaveData.highScores[idx]).toString(), GameCanvas.halfWidth, lineY, Graphics.TOP | Graphics.HCENTER);
                } else {
                    graphics.drawString(new StringBuffer(String.valueOf(idx + 1)).append(". ").append(SaveData.highScoreNames[idx]).append(" - ")
                            .append(SaveData.highScores[idx]).toString(), GameCanvas.halfWidth, lineY, Graphics.TOP | Graphics.HCENTER);
                }
                lineY += 19;
            }
            drawSoftKeys(-1, 3);
        }
    }

    private void restartStage() {
        // Sends the next pass back to loading step 0 of the same level after world.resetScene.
        // Step 0 then takes baseScore from whatever score the ship holds.
        progress = 0;
        setupStep = 0;
        phase = 0;
        world.resetScene();
    }

    /**
     * Draws text between arrows whose gap shrinks once scrollTick reaches 5. In the help pages,
     * updateMenu also steps scrollTick and resets it after 10, so each frame adds two and the
     * arrows alternate about three frames wide and three narrow.
     */
    public final void drawArrowText(Graphics graphics, String text, int y) {
        if (scrollTick < 5) {
            graphics.drawString(new StringBuffer("<  ").append(text).append("  >").toString(), GameCanvas.halfWidth, y, Graphics.TOP | Graphics.HCENTER);
        } else {
            graphics.drawString(new StringBuffer("< ").append(text).append(" >").toString(), GameCanvas.halfWidth, y, Graphics.TOP | Graphics.HCENTER);
        }
        scrollTick++;
    }

    /**
     * Three modes are checked in order: the quit confirmation, the help pages, then the main
     * list. drawMenu must draw the same modes.
     */
    private void updateMenu() {
        // Inside the quit confirmation, bit 64 ends the application and bit 128 goes back to the
        // list. The frame counter does not advance while this is open.
        if (inConfirm) {
            int keyState;
            if (((keyState = canvas.pollKeyRepeat()) & 64) != 0) {
                GalaxyOdyssey.instance.destroyApp(true);
            }
            if ((keyState & 128) != 0) {
                inConfirm = false;
                return;
            }
        } else {
            if (inSubmenu) {
                int keyState;
                // Bit 64 leaves the help pages. Keys are cleared so the same press does not act on
                // the list next frame.
                if (((keyState = canvas.pollKeyRepeat()) & 64) != 0) {
                    inSubmenu = false;
                    canvas.clearKeys();
                }
                // The page index wraps in both directions over StringTable.helpTitles.
                if ((keyState & 8) != 0 || (keyState & 4096) != 0) {
                    subIndex--;
                    if (subIndex < 0) {
                        subIndex = StringTable.helpTitles.length - 1;
                    }
                }
                if ((keyState & 16) != 0 || (keyState & 16384) != 0) {
                    subIndex++;
                    if (subIndex > StringTable.helpTitles.length - 1) {
                        subIndex = 0;
                    }
                }
                // globalTick still runs here so time-based drawing keeps moving while the help
                // pages are open.
                globalTick++;
                // Counts scrollTick up to 10 and then back to 0. drawArrowText reads this count to
                // pick the arrow spacing.
                if (scrollTick < 10) {
                    scrollTick++;
                    return;
                }
                scrollTick = 0;
                return;
            }
            int keyState;
            // Bits 2 or 1024 move the highlight up and bits 4 or 65536 move it down, wrapping at
            // menuCount.
            if (((keyState = canvas.pollKeyRepeat()) & 2) != 0 || (keyState & 1024) != 0) {
                menuIndex--;
                if (menuIndex < 0) {
                    menuIndex = menuCount - 1;
                }
            }
            if ((keyState & 4) != 0 || (keyState & 65536) != 0) {
                menuIndex++;
                if (menuIndex > menuCount - 1) {
                    menuIndex = 0;
                }
            }
            // Bits 32, 8192 or 128 choose the highlighted row. Bit 128 is also the key that opened
            // the menu from play, which is why updateGame clears keys on opening it.
            if ((keyState & 32) != 0 || (keyState & 8192) != 0 || (keyState & 128) != 0) {
                switch (menuIndex) {
                    // The cases follow drawMenu's rows: resume, help pages, the music, hints and
                    // auto-fire toggles, exit, and quit confirmation. menuCount must stay equal to that
                    // row count.
                    case 0:
                        // Resuming restarts music, which was paused when the menu opened, only if
                        // it is enabled.
                        if (SaveData.musicEnabled) {
                            MusicPlayer.getInstance().play(1, 0);
                        }
                        inMenu = false;
                        canvas.clearKeys();
                        break;
                    case 1:
                        subIndex = 0;
                        inSubmenu = true;
                        break;
                    case 2:
                        SaveData.vibrationEnabled = false;
                        SaveData.musicEnabled = !SaveData.musicEnabled;
                        break;
                    case 3:
                        SaveData.hintsEnabled = !SaveData.hintsEnabled;
                        break;
                    case 4:
                        SaveData.autoFireEnabled = !SaveData.autoFireEnabled;
                        break;
                    case 5:
                        // Returning here skips the options save and key clearing below, since
                        // control has passed to the main menu.
                        GalaxyOdyssey.instance.showMenu(false);
                        return;
                    case 6:
                        inConfirm = true;
                        break;
                }
                // Every choice except leaving for the main menu saves the options, so toggles
                // persist at once.
                SaveData.saveOptions();
                canvas.clearKeys();
            }
        }
    }

    private void drawMenu() {
        if (running) {
            // The help page replaces the whole list. Its soft keys show only the left image, which
            // matches bit 64 leaving the pages in updateMenu.
            if (inSubmenu) {
                graphics.setColor(0);
                graphics.fillRect(-2, 0, GameCanvas.screenWidth + 4, GameCanvas.screenHeight);
                graphics.setColor(16777215);
                graphics.fillRect(-1, 1, GameCanvas.screenWidth + 2, GameCanvas.screenHeight - 2);
                graphics.setColor(6643319);
                graphics.fillRect(0, 2, GameCanvas.screenWidth, GameCanvas.screenHeight - 4);
                graphics.setFont(GameCanvas.smallFont);
                graphics.setColor(16777215);
                graphics.drawString(StringTable.menuLabels[3], GameCanvas.halfWidth, 5, Graphics.TOP | Graphics.HCENTER);
                int lineY = 40;
                graphics.setFont(GameCanvas.largeFont);
                graphics.setColor(16777215);
                // The header adds the page position, for example the second of five pages reads
                // title(2/5), and drawArrowText wraps it in arrows at y 40.
                drawArrowText(graphics, new StringBuffer(String.valueOf(StringTable.helpTitles[subIndex])).append("(").append(subIndex + 1).append("/").append(StringTable.helpTitles.length)
                        .append(")").toString(), 40);
                lineY += 20;
                // Page lines start 20 pixels below the header at y 60 and are 15 pixels apart.
                for (int lineIdx = 0; lineIdx < StringTable.helpPages[subIndex].length; lineIdx++) {
                    graphics.drawString(StringTable.helpPages[subIndex][lineIdx], GameCanvas.halfWidth, lineY, Graphics.TOP | Graphics.HCENTER);
                    lineY += 15;
                }
                drawSoftKeys(0, -1);
                return;
            }
            graphics.setColor(0);
            graphics.fillRect(-2, 0, GameCanvas.screenWidth + 4, GameCanvas.screenHeight);
            graphics.setColor(16777215);
            graphics.fillRect(-1, 1, GameCanvas.screenWidth + 2, GameCanvas.screenHeight - 2);
            graphics.setColor(6643319);
            graphics.fillRect(0, 2, GameCanvas.screenWidth, GameCanvas.screenHeight - 4);
            graphics.setFont(GameCanvas.largeFont);
            int lineY = 48;
            // Rows start at y 48 and are 18 pixels apart, so the seventh row sits at y 156. The
            // highlighted row uses a different colour from the rest.
            for (int idx = 0; idx < menuCount; idx++) {
                if (idx == menuIndex) {
                    graphics.setColor(16711680);
                } else {
                    graphics.setColor(16777215);
                }
                if (idx == 0) {
                    graphics.drawString(Strings.resumeLabel, GameCanvas.halfWidth, lineY, Graphics.TOP | Graphics.HCENTER);
                } else if (idx == 1) {
                    graphics.drawString(StringTable.menuLabels[3], GameCanvas.halfWidth, lineY, Graphics.TOP | Graphics.HCENTER);
                } else if (idx == 2) {
                    // Rows 2 to 4 show the label for the option's current state, read fresh from
                    // SaveData each frame, so a toggle shows on the next pass.
                    if (SaveData.musicEnabled) {
                        graphics.drawString(StringTable.settingLabels[0], GameCanvas.halfWidth, lineY, Graphics.TOP | Graphics.HCENTER);
                    } else {
                        graphics.drawString(StringTable.settingLabels[1], GameCanvas.halfWidth, lineY, Graphics.TOP | Graphics.HCENTER);
                    }
                } else if (idx == 3) {
                    if (SaveData.hintsEnabled) {
                        graphics.drawString(StringTable.settingLabels[2], GameCanvas.halfWidth, lineY, Graphics.TOP | Graphics.HCENTER);
                    } else {
                        graphics.drawString(StringTable.settingLabels[3], GameCanvas.halfWidth, lineY, Graphics.TOP | Graphics.HCENTER);
                    }
                } else if (idx == 4) {
                    if (SaveData.autoFireEnabled) {
                        graphics.drawString(StringTable.settingLabels[4], GameCanvas.halfWidth, lineY, Graphics.TOP | Graphics.HCENTER);
                    } else {
                        graphics.drawString(StringTable.settingLabels[5], GameCanvas.halfWidth, lineY, Graphics.TOP | Graphics.HCENTER);
                    }
                } else if (idx == 5) {
                    graphics.drawString(Strings.mainMenuLabel, GameCanvas.halfWidth, lineY, Graphics.TOP | Graphics.HCENTER);
                } else if (idx == 6) {
                    graphics.drawString(StringTable.menuLabels[7], GameCanvas.halfWidth, lineY, Graphics.TOP | Graphics.HCENTER);
                }
                lineY += 18;
            }
            // The confirmation is drawn over the list, so the list stays visible around the box.
            if (inConfirm) {
                // The box is four font lines high and centred on halfHeight. The quit question's
                // bottom sits 5 pixels above centre, and the note's top 5 pixels below it.
                int boxH = GameCanvas.largeFont.getHeight() << 2;
                graphics.setColor(0);
                // Worked example: with a 14-pixel font, boxH is 56 and the box spans halfHeight -
                // 28 to halfHeight + 28. Each inner fill is inset 1 more pixel, forming a two-line
                // border.
                graphics.fillRect(4, GameCanvas.halfHeight - (boxH >> 1), GameCanvas.screenWidth - 8, boxH);
                graphics.setColor(16777215);
                graphics.fillRect(5, GameCanvas.halfHeight - (boxH >> 1) + 1, GameCanvas.screenWidth - 10, boxH - 2);
                graphics.setColor(6643319);
                graphics.fillRect(6, GameCanvas.halfHeight - (boxH >> 1) + 2, GameCanvas.screenWidth - 12, boxH - 4);
                graphics.setColor(16777215);
                graphics.drawString(StringTable.quitQuestion, GameCanvas.centerX, GameCanvas.halfHeight - 5, Graphics.BOTTOM | Graphics.HCENTER);
                graphics.drawString(StringTable.quitNote, GameCanvas.centerX, GameCanvas.halfHeight + 5, Graphics.TOP | Graphics.HCENTER);
                drawSoftKeys(8, 2);
                return;
            }
            drawSoftKeys(-1, 3);
        }
    }

    private void runSetupStep() {
        // Every loading pass stops music and clears keys, so presses made while loading do not
        // carry into play. Step 6 starts the stage music after this stop.
        MusicPlayer.getInstance().stopPlayback();
        canvas.clearKeys();
        switch (setupStep) {
            case 0:
                // SaveData.highestLevel is saved only when it grows.
                if (level > SaveData.highestLevel) {
                    SaveData.highestLevel = level;
                    SaveData.saveHighestLevel();
                }
                // The null check covers the case where no scene has been built yet, leaving
                // baseScore as it was.
                if (world.shipA != null) {
                    baseScore = world.shipA.score;
                }
                world.resetFlags();
                // Images of the previous stage are released before step 1 and step 2 load the new
                // ones.
                ImageAssets.getInstance().releaseEnemyImages();
                ImageAssets.getInstance().releaseGameImages();
                break;
            case 1:
                // Per-stage counters are reset here, before the scene and script are built, so a
                // restart or a new level starts clean.
                stageItems = 0;
                energy = 150;
                bossActive = false;
                endTimer = 0;
                warmup = 0;
                world.groupIndex = 0;
                world.unitIndex = 0;
                scriptIndex = 0;
                showBanner = true;
                bonusActive = false;
                globalTick = 70;
                // A cooldown of 5 means a bomb is available from the first play frame.
                bonusCooldown = 5;
                bannerTimer = 0;
                ImageAssets.getInstance().loadGameImages();
                progress = 20;
                break;
            case 2:
                ImageAssets.getInstance().loadStageImages(level);
                progress = 50;
                break;
            case 3:
                // initScene runs before the score is restored, so whatever score it leaves is
                // replaced by baseScore and the player keeps points from earlier stages.
                world.initScene(shipType);
                world.shipA.visible = true;
                world.shipA.score = baseScore;
                world.shipA.respawn();
                progress = 60;
                break;
            case 4:
                // The script clock restarts with the script so that tick values in the file count
                // from the start of play.
                scriptTick = 0;
                loadScript();
                progress = 70;
                break;
            case 5:
                loadTiles();
                // Fills the bar's inner width exactly: the bar is screenWidth minus two sixteenths
                // wide and the fill starts 1 pixel in. For example, a 176-pixel screen with
                // 11-pixel sixteenths gives 176 - 22 - 2 = 152.
                progress = GameCanvas.screenWidth - (GameCanvas.sixteenthWidth << 1) - 2;
                break;
            case 6:
                // Switching to play here means the same pass still draws the loading bar. frame is
                // -1 so that run's increment makes the first play update see 0.
                phase = 1;
                frame = -1;
                if (SaveData.musicEnabled) {
                    MusicPlayer.getInstance().play(1, 0);
                    break;
                }
                break;
        }
        try {
            // This 50 ms sleep comes on top of run's 70 ms pacing, so each loading step stays on
            // screen for a while.
            Thread.sleep(50L);
        } catch (Exception ex) {
        }
        // After step 6 the counter passes 6 with no matching case, but the phase has already
        // changed, so no further step runs.
        setupStep++;
    }

    private void loadTiles() {
        // Cleared first so that levels without a grid keep tileFrames null.
        tileFrames = null;
        // Default step is half a sixteenth. For example, with 12-pixel sixteenths, the default is
        // 6, level 2 uses 4, and levels 3 and 7 use 12.
        scrollSpeed = GameCanvas.sixteenthWidth >> 1;
        if (level == 2) {
            // drawTiles places grid cell col at row 7 - col, so it expects grid rows of at most
            // eight cells.
            tileFrames = SceneManager.getInstance().loadGrid("/m3", 311, 8);
            // The tile sheet in stageHeader has three columns: level 2 splits it into three rows
            // and level 3 into two.
            tileWidth = ImageAssets.getInstance().stageHeader.getWidth() / 3;
            tileHeight = ImageAssets.getInstance().stageHeader.getHeight() / 3;
            scrollSpeed = GameCanvas.sixteenthWidth / 3;
        } else if (level == 3) {
            tileFrames = SceneManager.getInstance().loadGrid("/m4", 361, 8);
            tileWidth = ImageAssets.getInstance().stageHeader.getWidth() / 3;
            tileHeight = ImageAssets.getInstance().stageHeader.getHeight() / 2;
            scrollSpeed = GameCanvas.sixteenthWidth;
        } else if (level == 6) {
            scrollSpeed = 1;
        } else if (level == 7) {
            scrollSpeed = GameCanvas.sixteenthWidth;
        }
    }

    private void drawTiles() {
        // The ship's hit box is taken once, before the loops, as left, top, right and bottom
        // edges.
        int shipLeft = world.shipA.posX + world.shipA.hitOffsetX;
        int shipTop = world.shipA.posY + world.shipA.hitOffsetY;
        int shipRight = shipLeft + world.shipA.hitWidth;
        int shipBottom = shipTop + world.shipA.hitHeight;

        // The outer index moves along x (row * tileWidth) and the inner index along y, flipped so
        // that col 0 lands on the lowest of eight rows.
        for (int row = 0; row < tileFrames.length; row++) {
            for (int col = tileFrames[row].length - 1; col >= 0; col--) {
                int tileId;
                // A zero cell is empty. Any other value minus one picks a sheet cell: tileId 4
                // takes column 4 % 3 = 1 and row 4 / 3 = 1.
                if ((tileId = tileFrames[row][col] - 1) >= 0) {
                    // The whole grid slides left by scrollSpeed pixels per frame. With speed 4 at
                    // frame 10, a tile of row 2 and width 20 starts at x = 40 - 40 = 0.
                    int left = -(frame * scrollSpeed) + row * tileWidth;
                    int right = -(frame * scrollSpeed) + row * tileWidth + tileWidth;
                    int top = GameCanvas.originY + (7 - col) * tileHeight;
                    int bottom = GameCanvas.originY + (7 - col) * tileHeight + tileHeight;
                    // Tiles fully off either side are neither drawn nor tested for collision.
                    if (left + tileWidth >= 0 && left <= GameCanvas.rightEdge) {
                        GameCanvas.drawClippedImage(graphics, ImageAssets.getInstance().stageHeader, tileId % 3 * tileWidth, tileId / 3 * tileHeight, tileWidth, tileHeight, left, top);
                        // corner tiles of stage 4 only collide on half their area
                        if (level == 3) {
                            // The edges shrink only after drawing, so the art is unchanged. tileId
                            // 0 keeps its lower-right quarter, 2 its lower-left, 3 its upper-right
                            // and 5 its upper-left.
                            if (tileId == 0) {
                                left += tileWidth >> 1;
                                top += tileHeight >> 1;
                            } else if (tileId == 2) {
                                right -= tileWidth >> 1;
                                top += tileHeight >> 1;
                            } else if (tileId == 3) {
                                left += tileWidth >> 1;
                                bottom -= tileHeight >> 1;
                            } else if (tileId == 5) {
                                right -= tileWidth >> 1;
                                bottom -= tileHeight >> 1;
                            }
                        }

                        // Tiles hurt the ship only while there is no boss or the boss still has
                        // health. Once the boss is beaten, the terrain stops doing damage.
                        if ((bossActive && world.boss.health > 0 || !bossActive) && rectsOverlap(left, top, right, bottom, shipLeft, shipTop, shipRight, shipBottom)) {
                            world.shipA.takeHit();
                        }
                    }
                }
            }
        }
    }

    /**
     * A negative index leaves that corner empty. The images are pinned to the lower corners.
     */
    private void drawSoftKeys(int leftIdx, int rightIdx) {
        // The colour and font set here do not affect the images below, but they remain set on
        // graphics for whatever is drawn next.
        graphics.setColor(0);
        graphics.setFont(GameCanvas.largeFont);
        if (leftIdx >= 0) {
            graphics.drawImage(ImageAssets.getInstance().subButtonImages[leftIdx], 0, GameCanvas.screenHeight, Graphics.BOTTOM | Graphics.LEFT);
        }
        if (rightIdx >= 0) {
            graphics.drawImage(ImageAssets.getInstance().subButtonImages[rightIdx], GameCanvas.screenWidth, GameCanvas.screenHeight, Graphics.BOTTOM | Graphics.RIGHT);
        }
    }

    private boolean rectsOverlap(int left, int top, int right, int bottom, int otherLeft, int otherTop, int otherRight, int otherBottom) {
        // Strict comparisons mean that boxes sharing only an edge do not overlap. For example,
        // right = 10 against otherLeft = 10 returns false.
        if (otherLeft < right && otherTop < bottom && otherRight > left && otherBottom > top) {
            return true;
        }
        return false;
    }

    // reads the stage script: a line count header, then one "|"-separated event of 12 values per line
    private void loadScript() {
        java.lang.String[] header;
        int lineCount;
        java.lang.String[] lines;
        // The per-level number is passed through to readResourceLines together with the /sb
        // resource name. Its meaning is defined there.
        int resourceIndex = 0;
        switch (level) {
            case 0:
                resourceIndex = 6532;
                break;
            case 1:
                resourceIndex = 4187;
                break;
            case 2:
                resourceIndex = 9276;
                break;
            case 3:
                resourceIndex = 1574;
                break;
            case 4:
                resourceIndex = 2544;
                break;
            case 5:
                resourceIndex = 3617;
                break;
            case 6:
                resourceIndex = 6063;
                break;
            case 7:
                resourceIndex = 27;
                break;
        }

        // The first read takes one line, the count. The second read returns that many lines
        // starting again from the header, so the header reappears as lines[0]. For level 2 the
        // resource is /sb3.
        lineCount = Integer.parseInt((header = GameCanvas.readResourceLines(new StringBuffer("/sb").append(level + 1).toString(), 1, resourceIndex))[0]);
        lines = GameCanvas.readResourceLines(new StringBuffer("/sb").append(level + 1).toString(), lineCount, resourceIndex);

        // One event per line after the header. Each row must hold eleven | separators: with fewer,
        // indexOf gives -1, substring throws, and run's catch ends the game thread.
        events = new int[lines.length - 1][12];

        for (int row = 0; row < events.length; row++) {
            int col;
            // Each pass parses the text before the first | and cuts it off. After eleven passes
            // only the last value remains, and column 11 parses it.
            for (col = 0; col < events[row].length - 1; col++) {
                int bar = lines[row + 1].indexOf("|");
                events[row][col] = Integer.parseInt(lines[row + 1].substring(0, bar));
                lines[row + 1] = lines[row + 1].substring(bar + 1);
            }
            events[row][col] = Integer.parseInt(lines[row + 1]);
        }
    }

    private void drawLoadingBar() {
        graphics.setColor(0);
        graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        graphics.setColor(16777215);
        // The bar sits on the screen's middle line, one sixteenth tall and inset one sixteenth on
        // each side. The label sits just above it.
        graphics.fillRect(GameCanvas.sixteenthWidth, GameCanvas.halfHeight, GameCanvas.screenWidth - (GameCanvas.sixteenthWidth << 1), GameCanvas.sixteenthWidth);
        graphics.setFont(GameCanvas.largeFont);
        graphics.drawString(Strings.loadingLabel, GameCanvas.halfWidth, GameCanvas.halfHeight - 1, Graphics.BOTTOM | Graphics.HCENTER);
        graphics.setColor(8553090);
        // The fill is inset 1 pixel and drawn with width progress, so the step values 20, 50, 60
        // and 70 grow the bar in pixels rather than percent.
        graphics.fillRect(GameCanvas.sixteenthWidth + 1, GameCanvas.halfHeight + 1, progress, GameCanvas.sixteenthWidth - 2);
    }

    // fires every script event scheduled for the current tick: 0 spawns a unit, 1 a group, 3 starts the boss
    private void runScript() {
        if (scriptIndex <= events.length - 1) {
            do {
                // Only events whose tick equals scriptTick fire, and the loop stops at the first
                // one that does not. Rows must therefore be in ascending tick order. A row whose
                // tick has already passed never matches, and every later row waits behind it.
                if (scriptTick != events[scriptIndex][0]) {
                    return;
                }
                if (events[scriptIndex][1] == 0) {
                    // Unit types 10, 11, 101 and 70 to 78 take the current scrollSpeed as their
                    // fifth spawn argument in place of column 6, so they move with the scenery.
                    if (events[scriptIndex][2] != 10 && events[scriptIndex][2] != 101
                            && events[scriptIndex][2] != 11
                            && (events[scriptIndex][2] < 70 || events[scriptIndex][2] > 78)) {
                        world.units[world.unitIndex].spawn(events[scriptIndex][2], events[scriptIndex][3], events[scriptIndex][4], events[scriptIndex][5], events[scriptIndex][6], events[scriptIndex][7], events[scriptIndex][8], events[scriptIndex][9], events[scriptIndex][10],
                                events[scriptIndex][11]);
                    } else {
                        world.units[world.unitIndex].spawn(events[scriptIndex][2], events[scriptIndex][3], events[scriptIndex][4], events[scriptIndex][5], scrollSpeed, events[scriptIndex][7], events[scriptIndex][8], events[scriptIndex][9], events[scriptIndex][10], events[scriptIndex][11]);
                    }
                    world.nextUnit();
                } else if (events[scriptIndex][1] == 1) {
                    // Positions are given in sixteenths from the play origin. For example, column
                    // 4 = 3 with 11-pixel sixteenths launches at originX + 33, and the speed is
                    // scrollSpeed plus column 6.
                    world.groups[world.groupIndex].launch(frame, events[scriptIndex][2], events[scriptIndex][3], scrollSpeed + events[scriptIndex][6], GameCanvas.originX + events[scriptIndex][4] * GameCanvas.sixteenthWidth, GameCanvas.originY + events[scriptIndex][5] * GameCanvas.sixteenthWidth);
                    world.nextGroup();
                } else if (events[scriptIndex][1] == 3) {
                    // Entering the boss resets warmup. runScript then stops being called, so any
                    // rows after this one never fire.
                    bossActive = true;
                    warmup = 0;
                }
                // Rows of any other kind are skipped without effect.
                scriptIndex++;
            } while (scriptIndex <= events.length - 1);

        }
    }

    private void updateGame() {
        if (!paused) {
            // While the menu is open, the world is neither updated nor collided, so play is
            // frozen. frame still advances unless the quit confirmation is up.
            if (inMenu) {
                updateMenu();
                return;
            }
            int keyState = canvas.pollKeyOnce();
            // After game over the ship is hidden: bit 64 restarts the stage from loading, and bit
            // 128 goes to the high-score check. No other input is read.
            if (world.shipA.hidden) {
                bonusActive = false;
                if ((keyState & 64) != 0) {
                    restartStage();
                    return;
                }
                if ((keyState & 128) != 0) {
                    checkHighScore();
                    return;
                }
            } else {
                // Bit 64 pauses play and the music. The paused branch at the end of this method
                // then waits for bit 128.
                if ((keyState & 64) != 0) {
                    paused = true;
                    canvas.clearKeys();
                    MusicPlayer.getInstance().pause();
                    return;
                }
                // Bit 128 opens the menu on its first row with no submenu or confirmation.
                // Clearing keys stops the same press from choosing that row.
                if ((keyState & 128) != 0) {
                    MusicPlayer.getInstance().pause();
                    inMenu = true;
                    menuIndex = 0;
                    inSubmenu = false;
                    inConfirm = false;
                    canvas.clearKeys();
                    return;
                }
                // A bomb needs bit 32768, at least one bomb, no flash in progress and a cooldown
                // of 5. It clears every unit bullet except kind 35 and deals 100 damage to every
                // unit. If a boss is up, the boss takes the same damage, and on level 3 so do its
                // living parts.
                if ((keyState & 32768) != 0 && world.shipA.bombs > 0 && !bonusActive && bonusCooldown >= 5) {
                    bonusCooldown = 0;
                    bonusActive = true;
                    world.shipA.bombs--;
                    // Every unit slot is damaged, including ones not in play. Points are counted
                    // only where scoring is set after the damage, and they lower energy as well.
                    for (int i1 = 0; i1 < world.units.length; i1++) {
                        for (int i2 = 0; i2 < world.units[i1].bullets.length; i2++) {
                            if (world.units[i1].bullets[i2].type != 35) {
                                world.units[i1].bullets[i2].visible = false;
                            }
                        }
                        world.units[i1].damage(100);
                        if (world.units[i1].scoring) {
                            world.shipA.score += world.units[i1].points;
                            energy -= world.units[i1].points;
                        }
                    }
                    if (bossActive) {
                        world.boss.damage(100);
                        for (int i1 = 0; i1 < world.boss.enemyBullets.length; i1++) {
                            world.boss.enemyBullets[i1].visible = false;
                        }
                        if (level == 3) {
                            for (int i1 = 0; i1 < world.boss.parts.length; i1++) {
                                if (world.boss.parts[i1].active) {
                                    world.boss.parts[i1].damage(100);
                                    if (world.boss.parts[i1].scoring) {
                                        world.shipA.score += world.boss.parts[i1].points;
                                        energy -= world.boss.parts[i1].points;
                                    }
                                }
                            }
                        }
                    }
                }
                // Worked trace: a bomb sets the cooldown to 0 and this line raises it to 1 in the
                // same frame. Frames with 2 and 4 flash, 5 ends the count, the next frame clears
                // bonusActive, and the frame after that can bomb again.
                if (bonusActive && bonusCooldown < 5) {
                    bonusCooldown++;
                } else {
                    bonusActive = false;
                }
                // The ship ticks and fires before it moves, so shots start from the position of
                // the previous frame.
                world.shipA.tick();
                // The ship fires only while SaveData.autoFireEnabled is set. On level 3 it also needs
                // scrollSpeed to be at most half a sixteenth width.
                if (SaveData.autoFireEnabled && (level != 3 || scrollSpeed <= GameCanvas.sixteenthWidth >> 1)) {
                    world.shipA.shoot();
                }
                world.shipA.move(keyState);
            }
            // Units and groups are updated for all slots on every unpaused frame, including game
            // over, so the world keeps moving behind the GAME OVER text.
            for (int i1 = 0; i1 < world.units.length; i1++) {
                world.units[i1].update();
            }
            for (int i1 = 0; i1 < world.groups.length; i1++) {
                world.groups[i1].update();
            }
            checkCollisions();
            if (bossActive) {
                // Worked example: level 4 adds 1400, that is 1000 plus 100 per level. The boss is
                // switched off and the ship's bullets are hidden before the results phase.
                if (endTimer >= 200) {
                    switch (level) {
                        case 0:
                            world.shipA.score += 1000;
                            break;
                        case 1:
                            world.shipA.score += 1100;
                            break;
                        case 2:
                            world.shipA.score += 1200;
                            break;
                        case 3:
                            world.shipA.score += 1300;
                            break;
                        case 4:
                            world.shipA.score += 1400;
                            break;
                        case 5:
                            world.shipA.score += 1500;
                            break;
                        case 6:
                            world.shipA.score += 1600;
                            break;
                        case 7:
                            world.shipA.score += 1700;
                            break;
                    }
                    phase = 2;
                    world.boss.active = false;
                    waitTicks = 0;
                    finishing = false;
                    for (int i1 = 0; i1 < world.shipA.bullets.length; i1++) {
                        world.shipA.bullets[i1].visible = false;
                    }
                } else if (warmup > 30) {
                    // The end timer counts only frames where the boss health is zero or less after
                    // its tick, so 200 such frames pass between the kill and the results.
                    world.boss.tick();
                    if (world.boss.health <= 0) {
                        if (level == 3) {
                            // On level 3, scrolling stops once the boss is beaten, which also
                            // freezes the background offsets there.
                            scrollSpeed = 0;
                        }
                        endTimer++;
                    }
                } else if (warmup == 30) {
                    world.boss.spawn(level);
                    endTimer = 0;
                    warmup++;
                } else {
                    warmup++;
                }
            } else if (!world.shipA.hidden) {
                runScript();
            }
            if (energy <= 0) {
                // The extra group enters at the right edge on the vertical centre, with a kind
                // chosen by frame % 4 and a speed argument of 0.
                world.groups[world.groupIndex].launch(frame, frame % 4, 1, 0, GameCanvas.rightEdge, GameCanvas.centerY);
                world.nextGroup();
                energy = 150;
            }
            // Both clocks advance on every unpaused play frame, including the frame that opens the
            // menu.
            globalTick++;
            scriptTick++;
        } else {
            int keyState;
            // While paused, only bit 128 is read. It resumes play and restarts music if enabled.
            if (((keyState = canvas.pollKeyRepeat()) & 128) != 0) {
                paused = false;
                canvas.clearKeys();
                if (SaveData.musicEnabled) {
                    MusicPlayer.getInstance().play(1, 0);
                }
            }
        }
    }

    private void checkCollisions() {

        // Level walls hurt only while there is no boss or the boss is alive. A hit that kills the
        // ship returns at once, skipping every later check this frame.
        if (bossActive && world.boss.health > 0 || !bossActive) {
            if (level == 4) {
                // Level 4's wall is the strip of stageHeader height above bottomEdge, which is
                // where drawBackground draws that image.
                if (world.shipA.posY + world.shipA.hitOffsetY + world.shipA.hitHeight > GameCanvas.bottomEdge - ImageAssets.getInstance().stageHeader.getHeight()) {
                    world.shipA.takeHit();
                    if (world.shipA.dead) {
                        return;
                    }
                }
            } else if (level == 5) {
                // Level 5's walls are half a stageHeader high at the top and bottom of the play
                // field, which matches the half-hidden images drawBackground places there.
                if (world.shipA.posY + world.shipA.hitOffsetY < GameCanvas.originY + (ImageAssets.getInstance().stageHeader.getHeight() >> 1)
                        || world.shipA.posY + world.shipA.hitOffsetY + world.shipA.hitHeight > GameCanvas.bottomEdge - (ImageAssets.getInstance().stageHeader.getHeight() >> 1)) {
                    world.shipA.takeHit();
                    if (world.shipA.dead) {
                        return;
                    }
                }
            } else if (level == 7 && (world.shipA.posX + world.shipA.hitOffsetX < ImageAssets.getInstance().stageHeader.getWidth() >> 1
                    || world.shipA.posX + world.shipA.hitOffsetX + world.shipA.hitWidth > GameCanvas.rightEdge - (ImageAssets.getInstance().stageHeader.getWidth() >> 1))) {
                world.shipA.takeHit();
                if (world.shipA.dead) {
                    return;
                }
            }
        }
        for (int i1 = 0; i1 < world.groups.length; i1++) {
            // The group's frameCounter names the pickup type. Types outside 3 to 11 give nothing,
            // but the group is still reset after contact.
            if (world.shipA.collidesWithItem(world.groups[i1])) {
                // Pickup types 3 to 11 add fixed points. Only types 10 and 11 count toward
                // stageItems, which sets the stage-clear bonus and rank.
                switch (world.groups[i1].frameCounter) {
                    case 3:
                        world.shipA.upgradeWeapon();
                        world.shipA.score += 10;
                        break;
                    case 4:
                        world.shipA.addBomb();
                        world.shipA.score += 10;
                        break;
                    case 5:
                        world.shipA.addLife();
                        world.shipA.score += 10;
                        break;
                    case 6:
                        world.shipA.shield = true;
                        world.shipA.score += 20;
                        break;
                    case 7:
                        world.shipA.activateWeapon(0);
                        world.shipA.score += 50;
                        break;
                    case 8:
                        world.shipA.activateWeapon(1);
                        world.shipA.score += 50;
                        break;
                    case 9:
                        world.shipA.score += 60;
                        world.shipA.startWarp();
                        break;
                    case 10:
                        world.shipA.score += 1000;
                        stageItems++;
                        break;
                    case 11:
                        world.shipA.score += 50;
                        stageItems++;
                        break;
                }
                world.groups[i1].resetFrame();
            }
        }
        // Touching the boss body costs a hit. If that leaves lives below zero, the remaining
        // checks are skipped for this frame.
        if (world.boss.hits(world.shipA)) {
            world.shipA.takeHit();
            if (world.shipA.lives < 0) {
                return;
            }
        }
        for (int i1 = 0; i1 < world.boss.enemyBullets.length; i1++) {
            if (world.shipA.collidesWithBullet(world.boss.enemyBullets[i1])) {
                world.shipA.takeHit();
                // A boss bullet that hits the ship is hidden so it cannot hit again.
                world.boss.enemyBullets[i1].visible = false;
            }
        }
        for (int i1 = 0; i1 < world.units.length; i1++) {
            // Ramming a unit hurts both the ship and the unit (100 damage). Points from it count
            // toward score and energy like a shot kill.
            if (world.shipA.collidesWithHazard(world.units[i1])) {
                world.shipA.takeHit();
                world.units[i1].damage(100);
                if (world.units[i1].scoring) {
                    world.shipA.score += world.units[i1].points;
                    energy -= world.units[i1].points;
                }
            }
            for (int i2 = 0; i2 < world.units[i1].bullets.length; i2++) {
                if (world.shipA.collidesWithBullet(world.units[i1].bullets[i2])) {
                    world.shipA.takeHit();
                    // Bullets of type 35 stay visible after hitting the ship, matching the bomb,
                    // which also leaves them in play.
                    if (world.units[i1].bullets[i2].type != 35) {
                        world.units[i1].bullets[i2].visible = false;
                    }
                }
            }
        }
        if (level == 7) {
            for (int i1 = 0; i1 < world.boss.parts.length; i1++) {
                // On level 7, boss parts hurt the ship on contact but take no damage from it. When
                // the ship dies, units with pattern 6 are given 100 damage.
                if (world.shipA.collidesWithHazard(world.boss.parts[i1])) {
                    world.shipA.takeHit();
                }
            }
            if (world.shipA.dead) {
                for (int i1 = 0; i1 < world.units.length; i1++) {
                    if (world.units[i1].pattern == 6) {
                        world.units[i1].damage(100);
                    }
                }
            }
        } else if (level == 3) {
            // On level 3 only parts 0 to 5 are tested. A part in state 3 neither hurts the ship
            // nor takes damage.
            for (int i1 = 0; i1 < 6; i1++) {
                if (world.shipA.collidesWithHazard(world.boss.parts[i1]) && world.boss.parts[i1].state != 3) {
                    world.shipA.takeHit();
                    world.boss.parts[i1].damage(100);
                    if (world.boss.parts[i1].scoring) {
                        world.shipA.score += world.boss.parts[i1].points;
                        energy -= world.boss.parts[i1].points;
                    }
                }
            }
        }
        // The inner loops do not stop at the first hit, so within this pass one bullet is tested
        // against the boss, the parts and every unit.
        for (int i1 = 0; i1 < world.shipA.bullets.length; i1++) {
            if (world.boss.hits(world.shipA.bullets[i1])) {
                // Boss damage is the bullet's own damage value. Boss kills add no points here; the
                // boss bonus is added in updateGame once the end timer reaches 200.
                world.boss.damage(world.shipA.bullets[i1].damage);
                world.shipA.bullets[i1].startFlash();
            }
            if (level == 7) {
                for (int i2 = 0; i2 < world.boss.parts.length; i2++) {
                    // On level 7, a bullet touching a boss part only flashes. The part takes no
                    // damage.
                    if (world.boss.parts[i2].hitBy(world.shipA.bullets[i1])) {
                        world.shipA.bullets[i1].startFlash();
                    }
                }
            } else if (level == 3) {
                for (int i2 = 0; i2 < 6; i2++) {
                    // On level 3, the first six parts take bullet damage unless they are in state
                    // 3, and any points they yield also lower energy.
                    if (world.boss.parts[i2].hitBy(world.shipA.bullets[i1]) && world.boss.parts[i2].state != 3) {
                        world.shipA.bullets[i1].startFlash();
                        world.boss.parts[i2].damage(world.shipA.bullets[i1].damage);
                        if (world.boss.parts[i2].scoring) {
                            world.shipA.score += world.boss.parts[i2].points;
                            energy -= world.boss.parts[i2].points;
                        }
                    }
                }
            }
            for (int i2 = 0; i2 < world.units.length; i2++) {
                if (world.units[i2].hitBy(world.shipA.bullets[i1])) {
                    world.units[i2].damage(world.shipA.bullets[i1].damage);
                    world.shipA.bullets[i1].startFlash();
                    if (world.units[i2].scoring) {
                        world.shipA.score += world.units[i2].points;
                        energy -= world.units[i2].points;
                    }
                }
            }
        }
    }

    private void drawGame() {
        if (running) {
            // The menu is drawn instead of the play field, not over it.
            if (inMenu) {
                drawMenu();
                return;
            }
            // Drawing order sets layering: background, boss, units of type 70 to 75, other units,
            // groups, ship, then the text overlays, HUD and soft keys on top.
            drawBackground();
            world.boss.draw(graphics);
            for (int i1 = 0; i1 < world.units.length; i1++) {
                if (world.units[i1].type >= 70 && world.units[i1].type <= 75) {
                    world.units[i1].draw(graphics);
                }
            }
            for (int i1 = 0; i1 < world.units.length; i1++) {
                if (world.units[i1].type < 70 || world.units[i1].type > 75) {
                    world.units[i1].draw(graphics);
                }
            }
            for (int i1 = 0; i1 < world.groups.length; i1++) {
                world.groups[i1].draw(graphics);
            }
            world.shipA.render(graphics);
            int stage = level;
            if (showBanner) {
                graphics.setColor(16711680);
                graphics.setFont(GameCanvas.largeFont);
                graphics.drawString(new StringBuffer("STAGE ").append(stage + 1).append(Strings.stageStartSuffix).toString(), GameCanvas.centerX,
                        GameCanvas.centerY - (GameCanvas.smallFont.getHeight() >> 1), Graphics.TOP | Graphics.HCENTER);
                // Worked trace: the banner draws while bannerTimer runs 0 to 30 and is turned off
                // on the draw at 30, so it shows for 31 frames.
                if (bannerTimer >= 30) {
                    bannerTimer = 0;
                    showBanner = false;
                }
                bannerTimer++;
            }
            // WARNING shows on every fourth warmup frame (0, 4, up to 28). The stage-clear text
            // shows from the first frame the end timer counts until the results phase takes over.
            if (bossActive && endTimer < 300) {
                if (warmup > 30 && endTimer > 0) {
                    graphics.setColor(16711680);
                    graphics.setFont(GameCanvas.largeFont);
                    graphics.drawString(new StringBuffer("STAGE ").append(stage + 1).append(Strings.stageClearSuffix).toString(), GameCanvas.centerX,
                            GameCanvas.centerY - (GameCanvas.smallFont.getHeight() >> 1), Graphics.TOP | Graphics.HCENTER);
                } else if (warmup % 4 == 0) {
                    graphics.setColor(16711680);
                    graphics.setFont(GameCanvas.largeFont);
                    graphics.drawString("WARNING", GameCanvas.centerX, GameCanvas.centerY - (GameCanvas.smallFont.getHeight() >> 1), Graphics.TOP | Graphics.HCENTER);
                }
            }
            // During a bomb the play field is filled every other cooldown value, which gives the
            // flash traced in updateGame.
            if (bonusActive && bonusCooldown % 2 == 0) {
                graphics.setColor(16777215);
                graphics.fillRect(GameCanvas.originX, GameCanvas.originY, GameCanvas.playWidth, GameCanvas.playHeight);
            }
            if (world.shipA.hidden) {
                graphics.setColor(16711680);
                graphics.setFont(GameCanvas.largeFont);
                graphics.drawString("GAME OVER", GameCanvas.centerX, GameCanvas.centerY - (GameCanvas.smallFont.getHeight() >> 1), Graphics.TOP | Graphics.HCENTER);
            }
            // The PAUSE band is 40 pixels tall and centred on the screen's middle line.
            if (paused) {
                graphics.setColor(0);
                graphics.fillRect(0, GameCanvas.halfHeight - 20, GameCanvas.screenWidth, 40);
                graphics.setFont(GameCanvas.smallFont);
                graphics.setColor(16777215);
                graphics.drawString("PAUSE", GameCanvas.halfWidth, GameCanvas.halfHeight - (GameCanvas.smallFont.getHeight() >> 1), Graphics.TOP | Graphics.HCENTER);
            }
            // The HUD is drawn after the overlays so its top and bottom bars cover anything drawn
            // outside the play field.
            drawHud();
            // Each state has its own soft key images: paused shows only the right one, game over
            // and play each show a pair.
            if (paused) {
                drawSoftKeys(-1, 7);
            } else if (world.shipA.hidden) {
                drawSoftKeys(6, 1);
            } else {
                drawSoftKeys(5, 4);
            }
        }
    }

    private void drawHud() {
        int lifeW = ImageAssets.getInstance().onePlayerImage.getWidth() / 3;
        int digitX = 0;
        int lifeX = 0;
        int lifeY = 0;
        graphics.setColor(0);
        // Both HUD bars are filled first, hiding any background drawn beyond originY or
        // bottomEdge.
        graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.originY);
        graphics.fillRect(0, GameCanvas.bottomEdge, GameCanvas.screenWidth, GameCanvas.screenHeight - GameCanvas.bottomEdge);
        GameCanvas.drawClippedImage(graphics, ImageAssets.getInstance().onePlayerImage, 0, 0, lifeW, ImageAssets.getInstance().onePlayerImage.getHeight(), 1, 2);
        int score = world.shipA.score;
        int place = 100000;
        int digitW = ImageAssets.getInstance().numberImage.getWidth() / 10;
        int xPos = 0;
        int xEnd = 0;
        // Digits are taken most significant first: score 1234 gives 0, 0, 1, 2, 3, 4 from place
        // 100000 down. Six places cover scores up to 999999.
        for (int d1 = 0; d1 < 6; d1++) {
            int digit = score / place;
            score -= place * digit;
            place /= 10;
            xPos = 1 + lifeW + (GameCanvas.sixteenthWidth >> 1) + d1 * digitW;
            GameCanvas.drawClippedImage(graphics, ImageAssets.getInstance().numberImage, digitW * digit, 0, digitW, ImageAssets.getInstance().numberImage.getHeight(), xPos, 2);
        }
        int hiScore;
        // The right-hand number is the larger of the stored best score and the current score.
        if (SaveData.highScores[0] > world.shipA.score) {
            hiScore = SaveData.highScores[0];
        } else {
            hiScore = world.shipA.score;
        }
        int hiDigitW = ImageAssets.getInstance().numberImage.getWidth() / 10;
        // This number is drawn from its last digit leftwards, starting one digit width in from
        // rightEdge. xEnd ends on its leftmost digit.
        for (int d2 = 0; d2 < 6; d2++) {
            int digit = hiScore % 10;
            hiScore /= 10;
            xEnd = GameCanvas.rightEdge - 1 - hiDigitW - d2 * hiDigitW;
            GameCanvas.drawClippedImage(graphics, ImageAssets.getInstance().numberImage, hiDigitW * digit, 0, hiDigitW, ImageAssets.getInstance().numberImage.getHeight(), xEnd, 2);
        }
        // The label cell is placed left of the number using xEnd from the loop above, so it
        // follows the number's width.
        GameCanvas.drawClippedImage(graphics, ImageAssets.getInstance().onePlayerImage, lifeW * 2, 0, lifeW, ImageAssets.getInstance().onePlayerImage.getHeight(), xEnd - (GameCanvas.sixteenthWidth >> 1) - lifeW, 2);
        int livesShown;
        if (world.shipA.lives < 5) {
            livesShown = world.shipA.lives;
        } else {
            livesShown = 5;
        }
        // One fewer icon than lives is drawn, with at most five counted: 3 lives show 2 icons, and
        // 7 lives show 4.
        for (int d3 = 0; d3 < livesShown - 1; d3++) {
            int lifeIconX = (GameCanvas.sixteenthWidth >> 2) + d3 * (ImageAssets.getInstance().lifeImage.getWidth() >> 1);
            int lifeIconY = (GameCanvas.sixteenthWidth >> 1) + ImageAssets.getInstance().onePlayerImage.getHeight() + 1;
            // The icon cell is 1 - shipType, so ship type 0 uses the right half of lifeImage and
            // type 1 the left half.
            GameCanvas.drawClippedImage(graphics, ImageAssets.getInstance().lifeImage, (ImageAssets.getInstance().lifeImage.getWidth() >> 1) * (1 - shipType), 0, ImageAssets.getInstance().lifeImage.getWidth() >> 1, ImageAssets.getInstance().lifeImage.getHeight(), lifeIconX,
                    lifeIconY);
        }
        int bombsShown;
        if (world.shipA.bombs < 5) {
            bombsShown = world.shipA.bombs;
        } else {
            bombsShown = 5;
        }
        for (int d4 = 0; d4 < bombsShown; d4++) {
            // Bombs are capped at five and laid out leftwards from the right edge, two bomb widths
            // apart, each anchored at its top right.
            int bombX = GameCanvas.rightEdge - (GameCanvas.sixteenthWidth >> 1) - d4 * (ImageAssets.getInstance().bombImage.getWidth() << 1);
            int bombY = (GameCanvas.sixteenthWidth >> 1) + ImageAssets.getInstance().onePlayerImage.getHeight() + 1;
            graphics.drawImage(ImageAssets.getInstance().bombImage, bombX, bombY, Graphics.TOP | Graphics.RIGHT);
        }
    }

    private void drawBackground() {
        // Level 0 paints four colour bands of four sixteenths each, then layers scroll at
        // different speeds. stageFrame moves half a pixel per frame and the three stageTop rows
        // move 2, 4 and 8 pixels per frame.
        if (level == 0) {
            graphics.setColor(2386873);
            graphics.fillRect(0, GameCanvas.originY, GameCanvas.playWidth, GameCanvas.sixteenthWidth * 4);
            graphics.setColor(2716095);
            graphics.fillRect(0, GameCanvas.originY + GameCanvas.sixteenthWidth * 4, GameCanvas.playWidth, GameCanvas.sixteenthWidth * 4);
            graphics.setColor(2849221);
            graphics.fillRect(0, GameCanvas.originY + GameCanvas.sixteenthWidth * 8, GameCanvas.playWidth, GameCanvas.sixteenthWidth * 4);
            graphics.setColor(2981319);
            graphics.fillRect(0, GameCanvas.originY + GameCanvas.sixteenthWidth * 12, GameCanvas.playWidth, GameCanvas.sixteenthWidth * 4);
            // The offset wraps at the image width. For example, with a 40-pixel image at frame 25,
            // the 2-pixel layer gives 50 % 40 = 10, so the first copy starts at x -10.
            int bgX = -((frame >> 1) % ImageAssets.getInstance().stageFrame.getWidth());
            int bgW = ImageAssets.getInstance().stageFrame.getWidth();
            for (int c1 = 0; c1 < 9; c1++) {
                graphics.drawImage(ImageAssets.getInstance().stageFrame, bgX, 0, Graphics.TOP | Graphics.LEFT);
                bgX += bgW;
            }
            int topX = -((frame << 1) % ImageAssets.getInstance().stageTop.getWidth());
            int topW = ImageAssets.getInstance().stageTop.getWidth();
            for (int c2 = 0; c2 < 8; c2++) {
                graphics.drawImage(ImageAssets.getInstance().stageTop, topX, GameCanvas.bottomEdge - (GameCanvas.sixteenthWidth + (GameCanvas.sixteenthWidth >> 1)) - 5, Graphics.BOTTOM | Graphics.LEFT);
                topX += topW;
            }
            int midX = -((frame << 2) % ImageAssets.getInstance().stageTop.getWidth());
            for (int c3 = 0; c3 < 8; c3++) {
                graphics.drawImage(ImageAssets.getInstance().stageTop, midX, GameCanvas.bottomEdge - GameCanvas.sixteenthWidth, Graphics.BOTTOM | Graphics.LEFT);
                midX += topW;
            }
            int lowX = -((frame << 3) % ImageAssets.getInstance().stageTop.getWidth());
            for (int c4 = 0; c4 < 8; c4++) {
                graphics.drawImage(ImageAssets.getInstance().stageTop, lowX, GameCanvas.bottomEdge, Graphics.BOTTOM | Graphics.LEFT);
                lowX += topW;
            }
            return;
        }
        if (level == 1) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            int starX = -(frame % ImageAssets.getInstance().stageFrame.getWidth());
            int starW = ImageAssets.getInstance().stageFrame.getWidth();
            for (int c1 = 0; c1 < 9; c1++) {
                graphics.drawImage(ImageAssets.getInstance().stageFrame, starX, GameCanvas.originY, Graphics.TOP | Graphics.LEFT);
                starX += starW;
            }
            graphics.setColor(16777215);
            // Each drawLine has equal end points, so each draws one pixel. A star moves left by
            // globalTick times its rate and wraps across playWidth. Stars at several heights move
            // at different rates.
            graphics.drawLine(GameCanvas.playWidth - globalTick % GameCanvas.playWidth, GameCanvas.sixteenthWidth * 2, GameCanvas.playWidth - globalTick % GameCanvas.playWidth, GameCanvas.sixteenthWidth * 2);
            graphics.drawLine(GameCanvas.playWidth - globalTick * 3 % GameCanvas.playWidth, GameCanvas.sixteenthWidth * 3, GameCanvas.playWidth - globalTick * 3 % GameCanvas.playWidth, GameCanvas.sixteenthWidth * 3);
            graphics.drawLine(GameCanvas.playWidth - globalTick * 2 % GameCanvas.playWidth, GameCanvas.sixteenthWidth * 4, GameCanvas.playWidth - globalTick * 2 % GameCanvas.playWidth, GameCanvas.sixteenthWidth * 4);
            graphics.drawLine(GameCanvas.playWidth - globalTick / 1 % GameCanvas.playWidth, GameCanvas.sixteenthWidth * 6, GameCanvas.playWidth - globalTick / 1 % GameCanvas.playWidth, GameCanvas.sixteenthWidth * 6);
            graphics.drawLine(GameCanvas.playWidth - globalTick / 3 % GameCanvas.playWidth, GameCanvas.sixteenthWidth * 8, GameCanvas.playWidth - globalTick / 3 % GameCanvas.playWidth, GameCanvas.sixteenthWidth * 8);
            graphics.drawLine(GameCanvas.playWidth - globalTick / 2 % GameCanvas.playWidth, GameCanvas.sixteenthWidth * 9, GameCanvas.playWidth - globalTick / 2 % GameCanvas.playWidth, GameCanvas.sixteenthWidth * 9);
            graphics.drawLine(GameCanvas.playWidth - globalTick / 3 % GameCanvas.playWidth, GameCanvas.sixteenthWidth * 10, GameCanvas.playWidth - globalTick / 3 % GameCanvas.playWidth, GameCanvas.sixteenthWidth * 10);
            return;
        }
        if (level == 2) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            // On level 2, the boss stops scrolling by zeroing scrollSpeed. The background, tiles
            // and any later spawns using scrollSpeed all stop with it.
            if (bossActive) {
                scrollSpeed = 0;
            }
            int tileW = ImageAssets.getInstance().stageFrame.getWidth();
            // The offset is the frame's position within one image width times half the speed. For
            // example, width 40, speed 5 and frame 45 give 5 * 2 = 10, so the copies start at x
            // -10.
            int bgX = -(frame % tileW * (scrollSpeed >> 1));
            for (int c1 = 0; c1 < 9; c1++) {
                graphics.drawImage(ImageAssets.getInstance().stageFrame, bgX, GameCanvas.originY, Graphics.TOP | Graphics.LEFT);
                bgX += tileW;
            }
            drawTiles();
            return;
        }
        if (level == 3) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            int tileW = ImageAssets.getInstance().stageFrame.getWidth();
            int bgX = -(frame % tileW * (scrollSpeed >> 1));
            for (int c1 = 0; c1 < 18; c1++) {
                graphics.drawImage(ImageAssets.getInstance().stageFrame, bgX, GameCanvas.originY, Graphics.TOP | Graphics.LEFT);
                bgX += tileW;
            }
            if (bossActive) {
                // During level 3's boss fight, the tile grid is replaced by rows of sheet cell 1
                // along the top and bottom edges of the play field.
                int tileX = -(frame % tileWidth * scrollSpeed);
                for (int c2 = 0; c2 < 20; c2++) {
                    GameCanvas.drawClippedImage(graphics, ImageAssets.getInstance().stageHeader, tileWidth, 0, tileWidth, tileHeight, tileX, GameCanvas.originY);
                    GameCanvas.drawClippedImage(graphics, ImageAssets.getInstance().stageHeader, tileWidth, 0, tileWidth, tileHeight, tileX, GameCanvas.bottomEdge - tileHeight);
                    tileX += tileWidth;
                }
                // Every fifth frame the speed drops by one until it reaches half a sixteenth. With
                // 11-pixel sixteenths it goes from 11 to 5 in 30 frames, and only then does
                // updateGame allow auto-fire on this level.
                if (frame % 5 == 0 && scrollSpeed > GameCanvas.sixteenthWidth >> 1) {
                    scrollSpeed--;
                }
            } else {
                drawTiles();
            }
            return;
        }
        if (level == 4) {
            graphics.setColor(4957625);
            graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            // Level 4 scrolls stageFrame at a quarter of scrollSpeed, just above the floor strip.
            // The floor itself moves at full speed and is the wall checkCollisions tests.
            int bgX = -(frame % ImageAssets.getInstance().stageFrame.getWidth() * (scrollSpeed >> 2));
            int tileW = ImageAssets.getInstance().stageFrame.getWidth();
            int tileX = -(frame % ImageAssets.getInstance().stageHeader.getWidth() * scrollSpeed);
            int headerW = ImageAssets.getInstance().stageHeader.getWidth();
            for (int c1 = 0; c1 < 15; c1++) {
                graphics.drawImage(ImageAssets.getInstance().stageFrame, bgX, GameCanvas.bottomEdge - ImageAssets.getInstance().stageHeader.getHeight(), Graphics.BOTTOM | Graphics.LEFT);
                graphics.drawImage(ImageAssets.getInstance().stageHeader, tileX, GameCanvas.bottomEdge, Graphics.BOTTOM | Graphics.LEFT);
                bgX += tileW;
                tileX += headerW;
            }
            return;
        }
        if (level == 5) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            int tileW = ImageAssets.getInstance().stageFrame.getWidth();
            int bgX = -(frame % tileW * (scrollSpeed >> 1));
            for (int c1 = 0; c1 < 12; c1++) {
                graphics.drawImage(ImageAssets.getInstance().stageFrame, bgX, GameCanvas.originY, Graphics.TOP | Graphics.LEFT);
                bgX += tileW;
            }
            int tileX = -(frame % ImageAssets.getInstance().stageHeader.getWidth() * scrollSpeed);
            int headerW = ImageAssets.getInstance().stageHeader.getWidth();
            for (int c2 = 0; c2 < 15; c2++) {
                // Half of each stageHeader copy lies outside the play field at the top and at the
                // bottom. The visible halves are the walls checkCollisions tests on level 5.
                graphics.drawImage(ImageAssets.getInstance().stageHeader, tileX, GameCanvas.originY - (ImageAssets.getInstance().stageHeader.getHeight() >> 1), Graphics.TOP | Graphics.LEFT);
                graphics.drawImage(ImageAssets.getInstance().stageHeader, tileX, GameCanvas.bottomEdge + (ImageAssets.getInstance().stageHeader.getHeight() >> 1), Graphics.BOTTOM | Graphics.LEFT);
                tileX += headerW;
            }
            return;
        }
        if (level == 6) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            int bgX = -(frame % ImageAssets.getInstance().stageFrame.getWidth() * scrollSpeed);
            int tileW = ImageAssets.getInstance().stageFrame.getWidth();
            for (int c1 = 0; c1 < 10; c1++) {
                graphics.drawImage(ImageAssets.getInstance().stageFrame, bgX, GameCanvas.originY, Graphics.TOP | Graphics.LEFT);
                bgX += tileW;
            }
            // With scrollSpeed 1 on this level, the column moves 3 pixels per frame from the right
            // edge and jumps back every screenWidth / 2 frames. For example, a 176-pixel screen
            // returns every 88 frames.
            int shipX = GameCanvas.screenWidth - frame % (GameCanvas.screenWidth / 2) * (scrollSpeed * 3);
            int shipY = GameCanvas.originY;
            for (int c2 = 0; c2 < 5; c2++) {
                graphics.drawImage(ImageAssets.getInstance().stageHeader, shipX, shipY, Graphics.TOP | Graphics.LEFT);
                shipY += ImageAssets.getInstance().stageHeader.getHeight();
            }
            int footW = ImageAssets.getInstance().stageFooter.getWidth();
            // The footers move 6 pixels per frame, are spaced three widths apart and are shifted
            // two thirds of their height outside the play field at the top and the bottom.
            int footX = -(frame % (footW * 3) * (scrollSpeed * 6));
            for (int c3 = 0; c3 < 13; c3++) {
                graphics.drawImage(ImageAssets.getInstance().stageFooter, footX, GameCanvas.originY - ImageAssets.getInstance().stageFooter.getHeight() / 3 * 2, Graphics.TOP | Graphics.LEFT);
                graphics.drawImage(ImageAssets.getInstance().stageFooter, footX, GameCanvas.bottomEdge + ImageAssets.getInstance().stageFooter.getHeight() / 3 * 2, Graphics.BOTTOM | Graphics.LEFT);
                footX += footW * 3;
            }
            return;
        }
        if (level == 7) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            int frameH = ImageAssets.getInstance().stageFrame.getHeight();
            // Level 7 scrolls vertically: copies are drawn upward from below bottomEdge, and the
            // offset grows with frame, so the scenery moves down the screen.
            int rowY = frame % frameH * (scrollSpeed >> 1) + GameCanvas.bottomEdge;
            for (int c1 = 0; c1 < 15; c1++) {
                graphics.drawImage(ImageAssets.getInstance().stageFrame, 0, GameCanvas.originY + rowY, Graphics.TOP | Graphics.LEFT);
                rowY -= frameH;
            }
            int headerH = ImageAssets.getInstance().stageHeader.getHeight();
            int colY = frame % headerH * scrollSpeed + GameCanvas.bottomEdge;
            // The side columns at originX and rightEdge are offset half an image width outward and
            // scroll down at full speed. They line up with the side walls that checkCollisions
            // tests on this level.
            for (int c2 = 28; c2 >= 0; c2--) {
                graphics.drawImage(ImageAssets.getInstance().stageHeader, GameCanvas.originX - (ImageAssets.getInstance().stageHeader.getWidth() >> 1), colY, Graphics.TOP | Graphics.LEFT);
                graphics.drawImage(ImageAssets.getInstance().stageHeader, GameCanvas.rightEdge + (ImageAssets.getInstance().stageHeader.getWidth() >> 1), colY, Graphics.TOP | Graphics.RIGHT);
                colY -= headerH;
            }
        }
    }

    private void updateStageClear() {
        // The results screen never shows a pause, so the flag is cleared on each pass, and music
        // is restarted here if enabled.
        paused = false;
        if (SaveData.musicEnabled) {
            MusicPlayer.getInstance().restart();
        }
        globalTick++;
        if (finishing) {
            canvas.pollKeyOnce();
            // After the final level the ship flies upward, accelerating, and leaving the top
            // switches to the credits with level 0's images loaded. creditY is reset on each of
            // these frames so the credits begin at the bottom.
            if (level >= 7) {
                world.shipA.posY -= exitSpeed;
                exitSpeed++;
                if (world.shipA.posY < GameCanvas.originY) {
                    ImageAssets.getInstance().loadStageImages(0);
                    phase = 3;
                }
                creditY = GameCanvas.bottomEdge;
                return;
            }
            // Otherwise the ship accelerates to the right. Starting at 2, it has moved 2 + 3 + 4 +
            // 5 + 6 = 20 pixels after five frames.
            world.shipA.posX += exitSpeed;
            exitSpeed++;
            if (world.shipA.posX > GameCanvas.rightEdge) {
                phase = 0;
                // This bonus matches the rank shown in drawResults: more than 15 stage items gives
                // a life, 11 to 15 gives a bomb, and each item also adds 10 points.
                if (stageItems > 15) {
                    world.shipA.addLife();
                } else if (stageItems > 10) {
                    world.shipA.addBomb();
                }
                // Each stage item adds 10 points, so 12 items give a bomb and 120 points.
                world.shipA.score += stageItems * 10;
                advanceLevel();
                return;
            }
        } else {
            int pressed = canvas.pollKeyOnce();
            // For the first 50 frames input is polled but ignored. After that, bits 128, 8192 or
            // 32 start the exit.
            if (waitTicks >= 50) {
                if ((pressed & 128) != 0 || (pressed & 8192) != 0 || (pressed & 32) != 0) {
                    finishing = true;
                    exitSpeed = 2;
                    return;
                }
            } else {
                waitTicks++;
            }
        }
    }

    private void checkHighScore() {
        // Keys are cleared so the press that led here does not also act in name entry or the main
        // menu.
        canvas.clearKeys();
        int found = 0;

        for (int idx = 0; idx < SaveData.highScores.length; idx++) {
            // The score goes into the first row it strictly beats. Equal scores do not push a row
            // down: with rows 500, 300, 100, a score of 300 takes the third row.
            if (world.shipA.score > SaveData.highScores[idx]) {
                // Lower rows shift down one place from the bottom up, so the last row is dropped
                // and nothing is overwritten before it is copied.
                for (int shift = SaveData.highScores.length - 1; shift > idx; shift--) {
                    SaveData.highScoreNames[shift] = SaveData.highScoreNames[shift - 1];
                    SaveData.highScores[shift] = SaveData.highScores[shift - 1];
                }
                SaveData.highScoreNames[idx] = "";
                SaveData.highScores[idx] = world.shipA.score;
                found = 1;
                // The score is saved with an empty name straight away. updateNameEntry saves again
                // once the name is complete.
                SaveData.saveHighScores();

                newScoreIndex = idx;
                cursor = 0;
                // The buffer starts as the first letter followed by two cursor glyphs, which gives
                // the three slots that updateNameEntry edits.
                nameBuffer = new StringBuffer();
                nameBuffer.append(Strings.alphabet[0]);
                currentChar = Strings.alphabet[0];
                nameBuffer.append(Strings.cursorChar);
                nameBuffer.append(Strings.cursorChar);
                break;
            }
        }
        if (found != 0) {
            phase = 4;
            return;
        }
        // A score that beats no row goes straight back to the main menu.
        GalaxyOdyssey.instance.showMenu(false);
    }

    private void drawCredits() {
        int sx1;
        int sx2;
        paused = false;
        if (SaveData.musicEnabled) {
            MusicPlayer.getInstance().restart();
        }
        int keyState = canvas.pollKeyRepeat();
        // Credits roll until their top passes playHeight + 80 pixels above the origin, or until
        // bit 128 is held. Either way the high-score check follows.
        if (creditY > -(GameCanvas.playHeight + 80) && (keyState & 128) == 0) {
            // Setting level to 0 makes drawBackground draw level 0's layers, matching the images
            // updateStageClear loaded.
            level = 0;
            drawBackground();
            // The ship images are five-cell strips, and frame parity alternates between cells 0
            // and 1.
            if (frame % 2 == 0) {
                sx1 = 0;
                sx2 = 0;
            } else {
                sx2 = ImageAssets.getInstance().redShipImage.getWidth() / 5;
                sx1 = ImageAssets.getInstance().blueShipImage.getWidth() / 5;
            }
            // Clipping to the play field keeps the ships and credit text off the HUD bars.
            graphics.setClip(0, GameCanvas.originY, GameCanvas.screenWidth, GameCanvas.playHeight);
            GameCanvas.drawClippedImage(graphics, ImageAssets.getInstance().redShipImage, sx2, 0, ImageAssets.getInstance().redShipImage.getWidth() / 5, ImageAssets.getInstance().redShipImage.getHeight(), GameCanvas.sixteenthWidth * 3,
                    GameCanvas.centerY - GameCanvas.sixteenthWidth - (ImageAssets.getInstance().redShipImage.getHeight() >> 1));
            GameCanvas.drawClippedImage(graphics, ImageAssets.getInstance().redShipImage, sx2, 0, ImageAssets.getInstance().redShipImage.getWidth() / 5, ImageAssets.getInstance().redShipImage.getHeight(), GameCanvas.sixteenthWidth * 3,
                    GameCanvas.centerY + GameCanvas.sixteenthWidth - (ImageAssets.getInstance().redShipImage.getHeight() >> 1));
            GameCanvas.drawClippedImage(graphics, ImageAssets.getInstance().redShipImage, sx2, 0, ImageAssets.getInstance().redShipImage.getWidth() / 5, ImageAssets.getInstance().redShipImage.getHeight(), GameCanvas.sixteenthWidth * 8,
                    GameCanvas.centerY - (ImageAssets.getInstance().redShipImage.getHeight() >> 1));
            GameCanvas.drawClippedImage(graphics, ImageAssets.getInstance().blueShipImage, sx1, 0, ImageAssets.getInstance().blueShipImage.getWidth() / 5, ImageAssets.getInstance().blueShipImage.getHeight(), GameCanvas.sixteenthWidth * 8,
                    GameCanvas.centerY - GameCanvas.sixteenthWidth * 3 - (ImageAssets.getInstance().blueShipImage.getHeight() >> 1));
            GameCanvas.drawClippedImage(graphics, ImageAssets.getInstance().blueShipImage, sx1, 0, ImageAssets.getInstance().blueShipImage.getWidth() / 5, ImageAssets.getInstance().blueShipImage.getHeight(), GameCanvas.sixteenthWidth * 8,
                    GameCanvas.halfHeight + GameCanvas.sixteenthWidth * 4 - (ImageAssets.getInstance().blueShipImage.getHeight() >> 1));
            graphics.setClip(0, GameCanvas.originY, GameCanvas.screenWidth, GameCanvas.playHeight);
            int textY = creditY;
            graphics.setFont(GameCanvas.largeFont);
            graphics.setColor(0);
            for (int idx = 0; idx < Strings.creditLines.length; idx++) {
                graphics.drawString(Strings.creditLines[idx], GameCanvas.centerX, textY, Graphics.TOP | Graphics.HCENTER);
                // Credit lines are two font heights apart, and the block rises one pixel every
                // fourth frame.
                textY += GameCanvas.largeFont.getHeight() << 1;
            }
            if (frame % 4 == 0) {
                creditY--;
            }
            // The full-screen clip is restored before the soft keys, which sit outside the play
            // field.
            graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            drawSoftKeys(-1, 1);
            return;
        }
        checkHighScore();
        graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    }

    private void drawResults() {
        // updateStageClear runs first in the same pass and may have switched to loading or
        // credits. This check stops the results from being drawn over that phase's first frame.
        if (running && phase != 0 && phase != 3) {
            drawBackground();
            world.boss.draw(graphics);
            world.shipA.render(graphics);
            drawHud();
            if (finishing) {
                drawSoftKeys(-1, 3);
            } else {
                graphics.setColor(0);
                // The box is inset half a sixteenth from the left and four sixteenths from the top
                // and bottom of the play field. The two 1-pixel outlines frame the fill.
                graphics.drawRect(GameCanvas.sixteenthWidth >> 1, GameCanvas.originY + (GameCanvas.sixteenthWidth << 2), GameCanvas.rightEdge - (GameCanvas.sixteenthWidth >> 1) * 2, GameCanvas.playHeight - (GameCanvas.sixteenthWidth << 2) * 2);
                graphics.setColor(16777215);
                graphics.drawRect((GameCanvas.sixteenthWidth >> 1) + 1, GameCanvas.originY + (GameCanvas.sixteenthWidth << 2) + 1, GameCanvas.rightEdge - (GameCanvas.sixteenthWidth >> 1) * 2 - 2, GameCanvas.playHeight - (GameCanvas.sixteenthWidth << 2) * 2 - 2);
                graphics.setColor(6643319);
                graphics.fillRect((GameCanvas.sixteenthWidth >> 1) + 2, GameCanvas.originY + (GameCanvas.sixteenthWidth << 2) + 2, GameCanvas.rightEdge - (GameCanvas.sixteenthWidth >> 1) * 2 - 3, GameCanvas.playHeight - (GameCanvas.sixteenthWidth << 2) * 2 - 3);
                graphics.setColor(16777215);
                int lineY1 = GameCanvas.originY + (GameCanvas.sixteenthWidth << 2) + 6;
                // The stage score is the score minus baseScore. The total adds stageItems * 10,
                // the same amount updateStageClear adds when the ship leaves.
                graphics.drawString(new StringBuffer(String.valueOf(Strings.stageScoreLabel)).append(world.shipA.score - baseScore).toString(), GameCanvas.centerX, lineY1, Graphics.TOP | Graphics.HCENTER);
                int lineY2 = lineY1 + (GameCanvas.largeFont.getHeight() + 1);
                graphics.drawString(new StringBuffer(String.valueOf(Strings.itemsLabel)).append(stageItems).toString(), GameCanvas.centerX, lineY2, Graphics.TOP | Graphics.HCENTER);
                int lineY3 = lineY2 + (GameCanvas.largeFont.getHeight() + 1);
                graphics.drawString(new StringBuffer(String.valueOf(Strings.totalLabel)).append(world.shipA.score - baseScore + stageItems * 10).toString(), GameCanvas.centerX, lineY3, Graphics.TOP | Graphics.HCENTER);
                int lineY4 = lineY3 + (GameCanvas.largeFont.getHeight() + 1);
                graphics.drawString(Strings.bonusLabel, GameCanvas.centerX, lineY4, Graphics.TOP | Graphics.HCENTER);
                int lineY5 = lineY4 + (GameCanvas.largeFont.getHeight() + 1);
                // More than 15 items shows the highest bonus text, and 11 to 15 the middle one,
                // matching the life and bomb given in updateStageClear.
                if (stageItems > 15) {
                    graphics.drawString(Strings.bonusHighText, GameCanvas.centerX, lineY5, Graphics.TOP | Graphics.HCENTER);
                } else if (stageItems > 10) {
                    graphics.drawString(Strings.bonusMidText, GameCanvas.centerX, lineY5, Graphics.TOP | Graphics.HCENTER);
                } else {
                    graphics.drawString(Strings.bonusNoneText, GameCanvas.centerX, lineY5, Graphics.TOP | Graphics.HCENTER);
                }
                // The soft key appears only once the 50-frame wait in updateStageClear is over and
                // input is accepted.
                if (waitTicks >= 50) {
                    drawSoftKeys(-1, 3);
                }
            }
        }
    }

    public final void stop() {
        // The loop exits after its current pass. The draw methods check running, so they do not
        // use the images released here.
        running = false;
        ImageAssets.getInstance().releaseEnemyImages();
        ImageAssets.getInstance().releaseGameImages();
        world.release();
    }
}
