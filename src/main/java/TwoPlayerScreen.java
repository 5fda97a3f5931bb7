/*
 * Runs a two-player game over a Bluetooth link in lockstep. Each pass of run's loop swaps a small
 * packet with the peer: frame number, keys, two pause flags and the auto-fire setting. The game
 * advances one step only when both sides are on the same frame. Each step goes through
 * updatePhase, which moves from loading a stage in small steps, to play, to the results screen, to
 * the credits. During play it updates the ships, units, groups and boss held by the shared
 * SceneManager, runs the collision checks, and draws into the canvas's buffer graphics, which run
 * shows with refresh about every 70 ms. shipA always takes this side's keys and shipB the peer's,
 * while GalaxyOdyssey.inGame picks which ship is handled first, placed higher at start and shown
 * on the HUD's left, so both peers treat the same ship the same way. startGame sets the state and
 * starts the thread, and stop ends the loop and releases the link and assets.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;

/**
 * Only running is volatile, so a change made by stop on another thread is seen by the loop. Every
 * other field is read and written by the loop thread without locks, and the game state they hold
 * has to change the same way on both peers for the lockstep to hold.
 */
public final class TwoPlayerScreen implements Runnable {
    /**
     * Source of key polls, of the device pause flag and of refresh. Its bufferGraphics is where
     * each frame is drawn before run calls refresh.
     */
    private GameCanvas canvas;
    private Graphics graphics;
    /**
     * Ship types as passed to startGame. They build the PlayerShip objects and pick the life icon
     * in drawHud, where the source x is half the icon strip times (1 - type). So type 1 takes the
     * first half and type 0 the second.
     */
    private int shipTypeA;
    private int shipTypeB;
    /**
     * Stage index. advanceStage steps it 0, 1, 5, 6, 7, turning 2 into 5, and the title subtracts
     * 3 from any stage above 2, so players see stages 1 to 5. It also picks the background, the
     * walls, the tile map, the event script resource and the boss bonus.
     */
    private int stage;
    /**
     * Shared SceneManager singleton that holds both ships, the unit and group pools and the boss;
     * this class reads and changes them directly.
     */
    private SceneManager sceneState;
    private volatile boolean running;
    /**
     * 0 loads a stage step by step, 1 is play, 2 is the results screen and 3 the credits;
     * updatePhase dispatches on it.
     */
    private int phase;
    /**
     * Step counter for scrolling and animation. run raises it after each step taken while
     * updatedThisFrame is set, and the last loading step sets it to -1. Backgrounds, tile
     * positions, the credits scroll and the timed group launch all read it, so it has to advance
     * on the same frames on both peers.
     */
    private int scrollTick;
    /**
     * This side's in-play pause. Key 0x40 or the device pause flag sets it. Key 0x80 clears it
     * during play, and loading, results and credits also clear it. It is sent to the peer in the
     * second pause flag.
     */
    private boolean paused;
    /**
     * Starts at 150 each stage and drops by the points of each scoring unit or part hit by either
     * ship, bombs included. At 0 or below, updatePlaying launches a group at the right edge and
     * sets it back to 150. For example, five hits of 30 points take it from 150 to 0.
     */
    public int spawnCountdown;
    /**
     * This side's keys for the current frame as a bit set. run polls it once per frame and sends
     * it to the peer, so both peers step with the same keys.
     */
    private int keyState;
    /**
     * The peer's keys from its last packet. They drive shipB and, on the side that is not inGame,
     * the restart and results confirm keys.
     */
    private int remoteKeyState;
    /**
     * The peer's last reported frame number. Starting at -1 keeps isSynced false until the peer's
     * packet for frame 0 arrives.
     */
    private int remoteTick;
    /**
     * True while either of the peer's pause flags is set. Play steps and the results screen stand
     * still while it holds.
     */
    private boolean peerPaused;
    private boolean localPaused;
    /**
     * True while the link is in use. It goes false on a disconnect or after more than 15 seconds
     * of waiting, and run then switches to pollInput and render, which no longer step the game.
     */
    private boolean syncActive;
    /**
     * Set when a frame's keys may be polled and sent, and when the loop should refresh and pace
     * itself. A side waiting on its peer clears it, so keys go out once per frame and not on every
     * waiting pass.
     */
    private boolean frameReady;
    /**
     * This side's frame number. It grows by one on each matched step and is the value sendState
     * reports.
     */
    private int frameCounter;
    /**
     * Loop passes spent waiting for the peer since the last matched step; 0 means not waiting.
     */
    private int idleFrames;
    private long lastFrameTime;
    /**
     * True when the last updatePlaying call ran a full play step. It is false after a paused step,
     * a menu step or a step halted by the peer's pause. It picks the key poll for the next frame
     * and decides whether scrollTick grows.
     */
    private boolean updatedThisFrame;
    /**
     * Time of the first waiting pass and the whole seconds waited since then; a matched step
     * zeroes both.
     */
    private long waitStart;
    private long waitSeconds;
    /**
     * Width in pixels of the loading bar fill; each load step raises it.
     */
    private int progressWidth;
    private int menuIndex;
    /**
     * Seven pause menu items, indexes 0 to 6, used both to wrap menuIndex and to draw the list.
     */
    private int menuSize = 7;
    private boolean inOptionsMenu;
    private boolean inExitConfirm;
    private boolean inPauseMenu;
    /**
     * Help page shown in the options view, an index into StringTable.helpTitles and helpPages.
     */
    private int helpPage;
    /**
     * Blink counter for the arrows that drawMenuItem puts around the help title. Below 5 the
     * arrows sit two spaces out, otherwise one.
     */
    private int helpTimer;
    /**
     * Scores at the start of the current stage. The results screen uses them, and startGame and
     * resetStage zero them.
     */
    private int startScoreA;
    private int startScoreB;
    /**
     * Next loading step in runStageStep, 0 to 6; advanceStage and resetStage set it back to 0.
     */
    private int stageStep;
    /**
     * Scrolling tile grid for stages 2 and 3, null for the others. The first index runs along the
     * scroll. The second counts up the screen from the bottom, with index 7 at originY. Values
     * below 1 are empty, and any other value v draws cell v - 1 of stageHeader.
     */
    private int[][] tileMap;
    /**
     * Pixels that tiles and backgrounds move per scrollTick. loadTileMap sets it per stage, and
     * drawBackground and the boss sequence change it. Events pass it to the units and groups they
     * spawn.
     */
    private int scrollSpeed;
    /**
     * Size of one stageHeader cell for the tile map: a third of its width, and a third or a half
     * of its height.
     */
    private int tileWidth;
    private int tileHeight;
    /**
     * Next row of eventScript to check. Rows are used in order and never revisited within a stage.
     */
    private int eventIndex;
    /**
     * Play steps since the stage's events were loaded, compared with column 0 of each script row.
     */
    private int eventTick;
    /**
     * One row per stage event, 12 integers each. Column 0 is the step, column 1 the kind, and the
     * rest are passed to spawn or launch.
     */
    private int[][] eventScript;
    /**
     * Counts up while WARNING shows before the boss spawns, and stays above 30 for the rest of the
     * fight.
     */
    private int warningTimer;
    /**
     * Steps since the boss's health reached 0 or less; at 200 the stage ends.
     */
    private int clearTimer;
    /**
     * Set by an event of kind 3. It starts the boss sequence and stops any further events.
     */
    private boolean bossActive;
    /**
     * The STAGE title shows for 31 drawn frames after loading: titleTimer counts 0 to 30 and
     * clears the flag on 30.
     */
    private boolean showStageTitle;
    /**
     * Bomb flash state. A bomb sets hitFlash and sets flashCount to 0, and each play step then
     * adds 1 up to 5, when hitFlash clears. A new bomb needs both reset, so one ship's bomb blocks
     * the other's for those steps.
     */
    private boolean hitFlash;
    private int flashCount;
    /**
     * Whether each ship auto-fires this frame. shipA uses the local setting, read on each loop
     * pass; shipB uses the setting the peer sent.
     */
    private boolean player1Fire;
    private boolean player2Fire;
    /**
     * Pickups of the two counted kinds this stage, for shipB here and shipA in stageItemsA. More
     * than 15 gives a life and 11 to 15 a bomb, and each pickup adds 10 points when the stage
     * ends.
     */
    private int stageItemsB;
    private int titleTimer;
    /**
     * Animation counter for the stage 1 starfield; loading sets it to 70 and it grows in full play
     * steps and results steps.
     */
    private int animTick;
    /**
     * Results screen steps. Input to leave the screen is taken only once this reaches 50, at least
     * 3.5 seconds at 70 ms per frame.
     */
    private int waitTick;
    /**
     * Set when the ships start flying off the results screen. exitStep is their speed, starting at
     * 2 and growing by 1 per step.
     */
    private boolean exiting;
    private int exitStep;
    /**
     * Y of the first credits line. It starts at bottomEdge and moves up one pixel every fourth
     * scrollTick.
     */
    private int creditsY;
    private int stageItemsA;

    /**
     * Takes the shared canvas and its buffer graphics and opens the clip to the whole screen. It
     * calls Strings.init before any of those strings are drawn.
     */
    public TwoPlayerScreen() {
        canvas = GalaxyOdyssey.canvas;
        graphics = canvas.bufferGraphics;
        graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        Strings.init();
    }

    /**
     * Sets the lockstep state and stage 0, then starts the loop thread. Every field set before
     * start is visible to the new thread, as Thread.start guarantees.
     */
    public final void startGame(int shipTypeA, int shipTypeB) {
        syncActive = true;
        frameReady = true;
        // Both sides start from frame 0. remoteTick -1 holds the first step until the peer's frame
        // 0 packet arrives, and frameReady lets the first pass poll and send at once.
        frameCounter = 0;
        remoteTick = -1;
        stage = 0;
        startScoreA = 0;
        startScoreB = 0;
        this.shipTypeA = shipTypeA;
        this.shipTypeB = shipTypeB;
        sceneState = SceneManager.getInstance();
        // Phase 0, with stageStep still 0 on a new screen, makes the first matched steps load
        // stage 0.
        phase = 0;
        running = true;
        new Thread(this).start();
        MusicPlayer.getInstance().releasePlayer();
    }

    // Packet from the peer: frame number, keys, two pause flags, fire flag.
    private boolean receiveState() {
        // Called on each lockstep pass. A null result skips all reads and still returns true,
        // leaving every remote value as it was, so isSynced keeps comparing against the last frame
        // heard.
        byte[] data = GalaxyOdyssey.bluetooth.receive();
        try {
            if (data != null) {
                ByteArrayInputStream byteIn = new ByteArrayInputStream(data);
                DataInputStream dataIn = new DataInputStream(byteIn);
                // The reads must match sendState's writes in order and type: two ints then three
                // booleans, eleven bytes in all.
                remoteTick = dataIn.readInt();
                remoteKeyState = dataIn.readInt();
                boolean flag;
                // peerPaused follows the peer's two pause flags ORed together. Music stops when it
                // turns on. When it turns off, track 1 restarts from the start, unless this side
                // is paused or in the pause menu.
                if ((flag = dataIn.readBoolean() | dataIn.readBoolean()) != peerPaused) {
                    peerPaused = flag;
                    if (peerPaused) {
                        MusicPlayer.getInstance().stopAndRelease();
                    } else if (SaveData.musicEnabled && !paused && !inPauseMenu) {
                        MusicPlayer.getInstance().play(1, 0);
                    }
                }
                // The peer's SaveData.autoFireEnabled arrives here and drives the second ship's
                // shooting, as the local value drives the first ship's in run.
                player2Fire = dataIn.readBoolean();
                byteIn.close();
                dataIn.close();
            }
            return true;
        } catch (Exception exception) {
            // A short or bad packet lands here. Any values read before the failure stay set, and
            // run does not look at the return value.
            exception.printStackTrace();
            return false;
        }
    }

    /**
     * Writes this side's frame number, keys, pause state and SaveData.autoFireEnabled. The layout must
     * stay in step with receiveState. A failed write returns false and is not retried; the frame
     * is sent again only once the wait passes 3 seconds.
     */
    private boolean sendState() {
        // Each call builds a fresh eleven-byte packet.
        ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
        DataOutputStream dataOut = new DataOutputStream(byteOut);
        try {
            // frameCounter is the frame this side is about to step and keyState the keys it will
            // step with, so the peer applies the same keys on that same frame.
            dataOut.writeInt(frameCounter);
            dataOut.writeInt(keyState);
            dataOut.writeBoolean(localPaused);
            // The first flag is the device pause, the second the in-game pause or the pause menu.
            // receiveState ORs them, so the peer learns only that this side is paused, not in
            // which way.
            dataOut.writeBoolean(paused | inPauseMenu);
            dataOut.writeBoolean(SaveData.autoFireEnabled);
            dataOut.flush();
            byteOut.flush();
            byte[] data = byteOut.toByteArray();
            if (!GalaxyOdyssey.bluetooth.send(data)) {
                throw new Exception("Write Message Failed.");
            }
            byteOut.close();
            dataOut.close();
            return true;
        } catch (Exception exception) {
            return false;
        }
    }

    /**
     * True only when the peer's last packet named the frame this side is on. frameCounter rises
     * only on a match, so neither side gets more than one frame ahead: at 10 against a peer at 9,
     * this side waits for the peer's packet for 10.
     */
    private boolean isSynced() {
        if (frameCounter == remoteTick) {
            return true;
        }
        return false;
    }

    /**
     * Each lockstep pass receives, polls and sends keys once per frame, then steps when both
     * frames match and counts the wait when they don't. The end of the pass refreshes and paces to
     * about 70 ms whenever frameReady is set.
     */
    public final void run() {
        try {
            while (running) {
                localPaused = this.canvas.paused;
                if (syncActive) {
                    receiveState();
                    // Read on each pass, so a change made in the pause menu takes effect from the
                    // next step and goes out in the next packet.
                    player1Fire = SaveData.autoFireEnabled;
                    if (frameReady) {
                        keyState = 0;
                        // The poll follows updatedThisFrame. pollKeyOnce is used after a full play
                        // step; pollKeyRepeat is used at the start and after a step that was
                        // paused, in a menu or halted by the peer's pause.
                        if (updatedThisFrame) {
                            keyState = this.canvas.pollKeyOnce();
                        } else {
                            keyState = this.canvas.pollKeyRepeat();
                        }
                        sendState();
                        // Cleared so that later waiting passes for this frame neither poll nor
                        // send again.
                        frameReady = false;
                    }
                    // Losing the link ends the lockstep. The link is closed, frameReady lets this
                    // pass still refresh, and later passes run pollInput and render.
                    if (!GalaxyOdyssey.bluetooth.connected) {
                        GalaxyOdyssey.bluetooth.close();
                        syncActive = false;
                        frameReady = true;
                    } else if (isSynced()) {
                        // Both sides are on the same frame: advance the game one step.
                        if (localPaused) {
                            // With the device paused no update runs, but the frame still counts,
                            // so the peer keeps stepping and reads the pause from this side's
                            // flags. The in-game pause is set unless the pause menu is open.
                            if (!inPauseMenu) {
                                paused = true;
                            }
                        } else {
                            updatePhase();
                            if (updatedThisFrame) {
                                scrollTick++;
                            }
                        }
                        // A matched step clears the wait and sets frameReady, so the next pass
                        // polls and sends the next frame.
                        frameCounter++;
                        idleFrames = 0;
                        waitStart = 0L;
                        waitSeconds = 0L;
                        frameReady = true;
                    } else {
                        if (idleFrames == 0) {
                            // The first waiting pass stamps the start time, and later passes
                            // measure from it.
                            waitStart = System.currentTimeMillis();
                        }
                        idleFrames++;
                        frameReady = false;
                    }
                    // Waiting, in whole seconds. Up to 3, the loop neither refreshes nor sleeps;
                    // it keeps polling receive. Past 3, it refreshes and resends each pass.
                    // Past 5, the resend stops again (see the end of the loop). Past 15, the link
                    // is dropped. Integer division means 3.9 s still counts as 3.
                    if (idleFrames > 0) {
                        waitSeconds = (System.currentTimeMillis() - waitStart) / 1000L;
                        if (waitSeconds > 15L) {
                            GalaxyOdyssey.bluetooth.close();
                            syncActive = false;
                            // Timing out leaves the lockstep just as a disconnect does.
                            frameReady = true;
                        } else if (waitSeconds > 3L) {
                            frameReady = true;
                        }
                    }
                    // The waiting notice is drawn over the last frame. boxHeight is two small-font
                    // lines plus 20, e.g. 2*12+20 = 44 pixels. The first line is anchored at its
                    // bottom and the second at its top, so they sit above and below the middle.
                    if (waitSeconds > 3L) {
                        int boxHeight = (GameCanvas.smallFont.getHeight() << 1) + 20;
                        graphics.setColor(0);
                        // The black box is centred on halfHeight and spans the screen width,
                        // covering the middle of the frozen frame.
                        graphics.fillRect(0, GameCanvas.halfHeight - (boxHeight >> 1), GameCanvas.screenWidth, boxHeight);
                        graphics.setFont(GameCanvas.smallFont);
                        graphics.setColor(16777215);
                        graphics.drawString(StringTable.partnerPausedText, GameCanvas.halfWidth, GameCanvas.halfHeight - 5, Graphics.BOTTOM | Graphics.HCENTER);
                        graphics.setFont(GameCanvas.largeFont);
                        graphics.drawString(StringTable.waitingForPartnerText, GameCanvas.halfWidth, GameCanvas.halfHeight + 5, Graphics.TOP | Graphics.HCENTER);
                    }
                } else {
                    pollInput();
                    render();
                }
                if (running && frameReady) {
                    // refresh shows the buffer. The pass is then padded to 70 ms since the last
                    // one: 25 ms used gives a 45 ms wait, and a pass that took longer only yields.
                    this.canvas.refresh();
                    long elapsed;
                    if ((elapsed = System.currentTimeMillis() - lastFrameTime) < 70L) {
                        // wait serves as a timed sleep here, and Object.wait requires holding this
                        // object's monitor.
                        synchronized (this) {
                            wait(70L - elapsed);
                        }
                    } else {
                        Thread.yield();
                    }
                    lastFrameTime = System.currentTimeMillis();
                    if (waitSeconds > 5L) {
                        // Cleared after the refresh, so the next pass skips the send. The timeout
                        // check sets it again before the refresh, so past 5 seconds the notice
                        // keeps refreshing without resends.
                        frameReady = false;
                    }
                }
            }
            return;
        } catch (Exception exception) {
            exception.printStackTrace();
            return;
        }
    }

    /**
     * Input after the link is gone: only key 0x80 acts, returning to the main menu. frameReady
     * keeps the loop refreshing at the 70 ms pace.
     */
    private void pollInput() {
        keyState = canvas.pollKeyRepeat();
        if ((keyState & 0x80) != 0) {
            GalaxyOdyssey.instance.showMenu(false);
        }
        frameReady = true;
    }

    /**
     * Draws the scene as it stood at the last step, never updated, with a band in the middle
     * holding StringTable.version and soft key icon 1 on the right.
     */
    private void render() {
        if (running) {
            graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            drawBackground();
            drawHud();
            graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            sceneState.boss.draw(graphics);
            // Units of types 70 to 75 are drawn in a first pass and all others in a second, so the
            // first group sits beneath every other unit.
            for (int index = 0; index < sceneState.units.length; index++) {
                if (sceneState.units[index].type >= 70 && sceneState.units[index].type <= 75) {
                    sceneState.units[index].draw(graphics);
                }
            }
            for (int index = 0; index < sceneState.units.length; index++) {
                if (sceneState.units[index].type < 70 || sceneState.units[index].type > 75) {
                    sceneState.units[index].draw(graphics);
                }
            }
            for (int index = 0; index < sceneState.groups.length; index++) {
                sceneState.groups[index].draw(graphics);
            }
            // In this view shipB is drawn over shipA, the reverse of renderPlaying.
            sceneState.shipA.render(graphics);
            sceneState.shipB.render(graphics);
            graphics.setColor(0);
            graphics.fillRect(0, GameCanvas.halfHeight - 20, GameCanvas.screenWidth, 40);
            graphics.setFont(GameCanvas.smallFont);
            graphics.setColor(16777215);
            graphics.drawString(StringTable.version, GameCanvas.halfWidth, GameCanvas.halfHeight - (GameCanvas.smallFont.getHeight() >> 1), Graphics.TOP | Graphics.HCENTER);
            drawSoftKeys(-1, 1);
            return;
        }
    }

    /**
     * Each step updates the current phase and then draws it. Credits do both inside updateCredits,
     * and any other phase value does nothing.
     */
    private void updatePhase() {
        switch (phase) {
            case 0:
                runStageStep();
                drawLoadingBar();
                return;
            case 1:
                updatePlaying();
                renderPlaying();
                return;
            case 2:
                updateResults();
                drawResults();
                return;
            case 3:
                updateCredits();
                break;
            default:
                break;
        }
    }

    /**
     * Moves to the next stage and restarts loading. Stage 1 goes to 5 in place of 2, so from 0 the
     * order is 0, 1, 5, 6, 7. Stages above 6 are left as they are, and stage 7 goes to the credits
     * from updateResults. Music stops here, and the last loading step starts it again.
     */
    private void advanceStage() {
        if (stage <= 6) {
            stage++;
            if (stage == 2) {
                stage = 5;
            }
            progressWidth = 0;
            stageStep = 0;
            phase = 0;
            MusicPlayer.getInstance().stopAndRelease();
        }
    }

    /**
     * Restart after both ships are lost. Scores go back to 0, fresh PlayerShip objects replace
     * both ships, and loading restarts at step 0 of the same stage.
     */
    private void resetStage() {
        startScoreA = 0;
        startScoreB = 0;
        progressWidth = 0;
        stageStep = 0;
        phase = 0;
        sceneState.resetShips();
        sceneState.shipA = null;
        sceneState.shipB = null;
        sceneState.shipA = new PlayerShip(shipTypeA);
        sceneState.shipB = new PlayerShip(shipTypeB);
    }

    /**
     * Pause menu input, handled on this side only. In the exit confirm, bit 0x40 quits the app and
     * 0x80 goes back. Options-page arrows wrap through StringTable.helpTitles. The main list wraps
     * over menuSize items, 0 to 6.
     */
    private void handleMenuInput() {
        if (inExitConfirm) {
            if ((keyState & 0x40) != 0) {
                GalaxyOdyssey.bluetooth.close();
                GalaxyOdyssey.instance.destroyApp(true);
            }
            if ((keyState & 0x80) != 0) {
                inExitConfirm = false;
                return;
            }
        } else {
            // In the options view only 0x40 leaves; the arrows change page, and the keys of the
            // main list are not handled.
            if (inOptionsMenu) {
                if ((keyState & 0x40) != 0) {
                    inOptionsMenu = false;
                    canvas.clearKeys();
                }
                // Keys 8 or 0x1000 go back a page and 0x10 or 0x4000 go forward. With 4 titles,
                // back from page 0 gives 3 and forward from 3 gives 0.
                if ((keyState & 8) != 0 || (keyState & 0x1000) != 0) {
                    helpPage--;
                    if (helpPage < 0) {
                        helpPage = StringTable.helpTitles.length - 1;
                    }
                }
                if ((keyState & 0x10) != 0 || (keyState & 0x4000) != 0) {
                    helpPage++;
                    if (helpPage > StringTable.helpTitles.length - 1) {
                        helpPage = 0;
                    }
                }
                // Here helpTimer climbs to 10 and wraps to 0, while drawMenuItem also adds 1 per
                // draw, so the arrow spacing flips every few steps.
                animTick++;
                if (helpTimer < 10) {
                    helpTimer++;
                    return;
                }
                helpTimer = 0;
                return;
            }
            // Keys 2 or 0x400 move up and 4 or 0x10000 move down, wrapping: up from 0 gives 6,
            // down from 6 gives 0.
            if ((keyState & 2) != 0 || (keyState & 0x400) != 0) {
                menuIndex--;
                if (menuIndex < 0) {
                    menuIndex = menuSize - 1;
                }
            }
            if ((keyState & 4) != 0 || (keyState & 0x10000) != 0) {
                menuIndex++;
                if (menuIndex > menuSize - 1) {
                    menuIndex = 0;
                }
            }
            // Keys 0x20, 0x2000 or 0x80 choose the highlighted item.
            if ((keyState & 0x20) != 0 || (keyState & 0x2000) != 0 || (keyState & 0x80) != 0) {
                switch (menuIndex) {
                    case 0:
                        // Resuming restarts track 1 from its start unless music is off or the peer
                        // is paused. Clearing inPauseMenu also clears the second pause flag in the
                        // next packet.
                        if (SaveData.musicEnabled && !peerPaused) {
                            MusicPlayer.getInstance().play(1, 0);
                        }
                        inPauseMenu = false;
                        canvas.clearKeys();
                        break;
                    case 1:
                        inOptionsMenu = true;
                        break;
                    case 2:
                        // Choosing this item also sets SaveData.vibrationEnabled to false,
                        // whichever way music turns.
                        SaveData.vibrationEnabled = false;
                        SaveData.musicEnabled = !SaveData.musicEnabled;
                        break;
                    case 3:
                        SaveData.hintsEnabled = !SaveData.hintsEnabled;
                        break;
                    case 4:
                        // The new auto-fire value reaches player1Fire on the next loop pass and
                        // the peer's player2Fire with the next packet.
                        SaveData.autoFireEnabled = !SaveData.autoFireEnabled;
                        break;
                    case 5:
                        // Returning to the main menu closes the link and returns before the
                        // options are saved.
                        GalaxyOdyssey.bluetooth.close();
                        GalaxyOdyssey.instance.showMenu(false);
                        return;
                    case 6:
                        inExitConfirm = true;
                        break;
                    default:
                        break;
                }
                // Every other choice saves the options, including choices that change none of
                // them, such as resume and the options view.
                SaveData.saveOptions();
                canvas.clearKeys();
            }
        }
    }

    /**
     * Draws text centred at y between arrow marks, spaced wider while helpTimer is below 5, and
     * advances helpTimer on each call.
     */
    public final void drawMenuItem(Graphics graphics, String text, int y) {
        if (helpTimer < 5) {
            graphics.drawString(new StringBuffer("<  ").append(text).append("  >").toString(), GameCanvas.halfWidth, y, Graphics.TOP | Graphics.HCENTER);
        } else {
            graphics.drawString(new StringBuffer("< ").append(text).append(" >").toString(), GameCanvas.halfWidth, y, Graphics.TOP | Graphics.HCENTER);
        }
        helpTimer++;
    }

    /**
     * The pause menu screen, drawn over the whole buffer in place of play. Three nested fills
     * (black, white, then the panel colour), each one pixel further in, make a frame. The sides
     * reach 2 pixels past the screen, so only the top and bottom edges of the frame show.
     */
    private void renderMenu() {
        if (running) {
            if (inOptionsMenu) {
                graphics.setColor(0);
                graphics.fillRect(-2, 0, GameCanvas.screenWidth + 4, GameCanvas.screenHeight);
                graphics.setColor(16777215);
                graphics.fillRect(-1, 1, GameCanvas.screenWidth + 2, GameCanvas.screenHeight - 2);
                graphics.setColor(6643319);
                graphics.fillRect(0, 2, GameCanvas.screenWidth, GameCanvas.screenHeight - 4);
                graphics.setFont(GameCanvas.smallFont);
                graphics.setColor(16777215);
                graphics.drawString(StringTable.menuLabels[3], GameCanvas.halfWidth, 5, Graphics.TOP | Graphics.HCENTER);
                // The title row sits at y 40 and page lines start at y 60, 15 pixels apart; a
                // 4-line page puts its last line at y 105.
                int y = 40;
                int unusedY = 0;
                graphics.setFont(GameCanvas.largeFont);
                graphics.setColor(16777215);
                drawMenuItem(graphics, new StringBuffer(String.valueOf(StringTable.helpTitles[helpPage])).append("(").append(helpPage + 1).append("/").append(StringTable.helpTitles.length)
                        .append(")").toString(), 40);
                y += 20;
                for (int line = 0; line < StringTable.helpPages[helpPage].length; line++) {
                    graphics.drawString(StringTable.helpPages[helpPage][line], GameCanvas.halfWidth, y, Graphics.TOP | Graphics.HCENTER);
                    y += 15;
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
            // Items start at y 48 and are 18 pixels apart, so the last of the 7 sits at 156. The
            // chosen item is red and the rest white.
            int y = 48;
            for (int item = 0; item < menuSize; item++) {
                if (item == menuIndex) {
                    graphics.setColor(16711680);
                } else {
                    graphics.setColor(16777215);
                }
                if (item == 0) {
                    graphics.drawString(Strings.resumeLabel, GameCanvas.halfWidth, y, Graphics.TOP | Graphics.HCENTER);
                } else if (item == 1) {
                    graphics.drawString(StringTable.menuLabels[3], GameCanvas.halfWidth, y, Graphics.TOP | Graphics.HCENTER);
                } else if (item == 2) {
                    // Each setting item shows one of two labels from StringTable.settingLabels, by
                    // its current value: 0 or 1 for music, 2 or 3 for hints, 4 or 5 for auto-fire.
                    if (SaveData.musicEnabled) {
                        graphics.drawString(StringTable.settingLabels[0], GameCanvas.halfWidth, y, Graphics.TOP | Graphics.HCENTER);
                    } else {
                        graphics.drawString(StringTable.settingLabels[1], GameCanvas.halfWidth, y, Graphics.TOP | Graphics.HCENTER);
                    }
                } else if (item == 3) {
                    if (SaveData.hintsEnabled) {
                        graphics.drawString(StringTable.settingLabels[2], GameCanvas.halfWidth, y, Graphics.TOP | Graphics.HCENTER);
                    } else {
                        graphics.drawString(StringTable.settingLabels[3], GameCanvas.halfWidth, y, Graphics.TOP | Graphics.HCENTER);
                    }
                } else if (item == 4) {
                    if (SaveData.autoFireEnabled) {
                        graphics.drawString(StringTable.settingLabels[4], GameCanvas.halfWidth, y, Graphics.TOP | Graphics.HCENTER);
                    } else {
                        graphics.drawString(StringTable.settingLabels[5], GameCanvas.halfWidth, y, Graphics.TOP | Graphics.HCENTER);
                    }
                } else if (item == 5) {
                    graphics.drawString(Strings.mainMenuLabel, GameCanvas.halfWidth, y, Graphics.TOP | Graphics.HCENTER);
                } else if (item == 6) {
                    graphics.drawString(StringTable.menuLabels[7], GameCanvas.halfWidth, y, Graphics.TOP | Graphics.HCENTER);
                }
                y += 18;
            }
            if (inExitConfirm) {
                // The confirm box is four large-font lines tall and centred, with the same
                // three-layer frame inset 4, 5 and 6 pixels from the sides. The question sits
                // above the middle and the note below.
                int boxHeight = GameCanvas.largeFont.getHeight() << 2;
                graphics.setColor(0);
                graphics.fillRect(4, GameCanvas.halfHeight - (boxHeight >> 1), GameCanvas.screenWidth - 8, boxHeight);
                graphics.setColor(16777215);
                graphics.fillRect(5, GameCanvas.halfHeight - (boxHeight >> 1) + 1, GameCanvas.screenWidth - 10, boxHeight - 2);
                graphics.setColor(6643319);
                graphics.fillRect(6, GameCanvas.halfHeight - (boxHeight >> 1) + 2, GameCanvas.screenWidth - 12, boxHeight - 4);
                graphics.setColor(16777215);
                graphics.drawString(StringTable.quitQuestion, GameCanvas.centerX, GameCanvas.halfHeight - 5, Graphics.BOTTOM | Graphics.HCENTER);
                graphics.drawString(StringTable.quitNote, GameCanvas.centerX, GameCanvas.halfHeight + 5, Graphics.TOP | Graphics.HCENTER);
                drawSoftKeys(8, 2);
                return;
            }
            drawSoftKeys(-1, 3);
            return;
        }
    }

    // Loads the next stage in small steps, one per frame, while the loading bar is shown.
    private void runStageStep() {
        // Keys are cleared at each step, so presses made while loading are dropped. One step runs
        // per matched frame, so both peers load in step.
        canvas.clearKeys();
        switch (stageStep) {
            case 0:
                // SaveData.highestLevel is saved only when it grows.
                if (stage > SaveData.highestLevel) {
                    SaveData.highestLevel = stage;
                    SaveData.saveHighestLevel();
                }
                // Scores at stage start are kept so the results screen can show this stage's points
                // as score minus the start value.
                if (sceneState.shipA != null) {
                    startScoreA = sceneState.shipA.score;
                }
                if (sceneState.shipB != null) {
                    startScoreB = sceneState.shipB.score;
                }
                // Images are released here and loaded again in steps 1 and 2.
                sceneState.resetFlags();
                ImageAssets.getInstance().releaseEnemyImages();
                ImageAssets.getInstance().releaseGameImages();
                break;
            case 1:
                // Per-stage play state starts over: no pause or menu, counters at 0, the title
                // showing, and flashCount at 5 so a bomb can be used at once.
                paused = false;
                inPauseMenu = false;
                stageItemsA = 0;
                stageItemsB = 0;
                spawnCountdown = 150;
                bossActive = false;
                clearTimer = 0;
                warningTimer = 0;
                sceneState.unitIndex = 0;
                sceneState.groupIndex = 0;
                eventIndex = 0;
                showStageTitle = true;
                hitFlash = false;
                animTick = 70;
                flashCount = 5;
                titleTimer = 0;
                ImageAssets.getInstance().loadGameImages();
                progressWidth = 20;
                break;
            case 2:
                ImageAssets.getInstance().loadStageImages(stage);
                progressWidth = 50;
                break;
            case 3:
                // After initScenes, the scores kept in step 0 are written back and both ships
                // reset. Only shipA, this side's ship, vibrates on death.
                sceneState.initScenes(shipTypeA, this.shipTypeB);
                sceneState.shipA.vibrateOnDeath = true;
                sceneState.shipB.vibrateOnDeath = false;
                sceneState.shipA.score = startScoreA;
                sceneState.shipA.reset();
                sceneState.shipB.reset();
                sceneState.shipB.score = startScoreB;
                // Both ships fly in from the left edge, blinking, as a single ship does.
                sceneState.shipA.respawn();
                sceneState.shipB.respawn();
                // The inGame side's ship starts at centerY - 60 and the other at centerY + 30, so
                // both peers place the same ship in the same spot.
                if (GalaxyOdyssey.inGame) {
                    sceneState.shipA.posY = GameCanvas.centerY - 60;
                    sceneState.shipB.posY = GameCanvas.centerY + 30;
                } else {
                    sceneState.shipB.posY = GameCanvas.centerY - 60;
                    sceneState.shipA.posY = GameCanvas.centerY + 30;
                }
                progressWidth = 60;
                break;
            case 4:
                eventTick = 0;
                // eventTick is zeroed before the script loads and rises only in full play steps,
                // so event times count from the start of play.
                loadEventScript();
                progressWidth = 70;
                break;
            case 5:
                loadTileMap();
                // The last fill matches the bar's inner width. The bar is screenWidth minus two
                // sixteenthWidth wide and the fill starts 1 pixel in; with screenWidth 240 and
                // sixteenthWidth 15 that is 240 - 30 - 2 = 208.
                progressWidth = GameCanvas.screenWidth - (GameCanvas.sixteenthWidth << 1) - 2;
                break;
            case 6:
                // Play starts on the next step, and track 1 starts here if music is enabled.
                phase = 1;
                scrollTick = -1;
                if (SaveData.musicEnabled) {
                    MusicPlayer.getInstance().play(1, 0);
                }
                break;
            default:
                break;
        }
        try {
            // Each load step sleeps 50 ms inside the 70 ms frame; an interrupted sleep is ignored.
            Thread.sleep(50L);
        } catch (Exception ex) {}
        // stageStep keeps counting after step 6. Phase 1 keeps runStageStep from running again
        // until advanceStage or resetStage sets stageStep back to 0.
        stageStep++;
    }

    private void loadTileMap() {
        // The previous stage's map is dropped first, so stages without a map keep tileMap null.
        tileMap = null;
        // The default is half a sixteenthWidth per tick. Stage 2 uses a third, stage 3 and stage 7
        // a full sixteenthWidth, and stage 6 one pixel.
        scrollSpeed = GameCanvas.sixteenthWidth >> 1;
        if (stage == 2) {
            tileMap = SceneManager.getInstance().loadGrid("/m3", 311, 8);
            // Stage 2 cuts stageHeader into a 3 by 3 grid of cells; stage 3 cuts it into 3 columns
            // and 2 rows.
            tileWidth = ImageAssets.getInstance().stageHeader.getWidth() / 3;
            tileHeight = ImageAssets.getInstance().stageHeader.getHeight() / 3;
            scrollSpeed = GameCanvas.sixteenthWidth / 3;
            return;
        }
        if (stage == 3) {
            tileMap = SceneManager.getInstance().loadGrid("/m4", 361, 8);
            tileWidth = ImageAssets.getInstance().stageHeader.getWidth() / 3;
            tileHeight = ImageAssets.getInstance().stageHeader.getHeight() / 2;
            scrollSpeed = GameCanvas.sixteenthWidth;
            return;
        }
        if (stage == 6) {
            scrollSpeed = 1;
            return;
        }
        if (stage == 7) {
            scrollSpeed = GameCanvas.sixteenthWidth;
        }
    }

    // Draws the scrolling tile map and hits ships that touch a solid tile.
    private void checkTileCollisions() {
        // The inGame side's ship is tested first on both peers.
        PlayerShip primary;
        PlayerShip secondary;
        if (GalaxyOdyssey.inGame) {
            primary = sceneState.shipA;
            secondary = sceneState.shipB;
        } else {
            primary = sceneState.shipB;
            secondary = sceneState.shipA;
        }
        // Hit boxes are worked out once, before the loop, from position plus offset and size.
        int pLeft = primary.posX + primary.hitOffsetX;
        int pTop = primary.posY + primary.hitOffsetY;
        int pRight = pLeft + primary.hitWidth;
        int pBottom = pTop + primary.hitHeight;
        int sLeft = secondary.posX + secondary.hitOffsetX;
        int sTop = secondary.posY + secondary.hitOffsetY;
        int sRight = sLeft + secondary.hitWidth;
        int sBottom = sTop + secondary.hitHeight;
        for (int row = 0; row < tileMap.length; row++) {
            for (int col = tileMap[row].length - 1; col >= 0; col--) {
                int tile;
                // A stored value v above 0 draws cell v - 1, at column (v - 1) % 3 and row (v - 1)
                // / 3 of stageHeader; for example, 5 gives cell 4, column 1, row 1.
                if ((tile = tileMap[row][col] - 1) >= 0) {
                    // The first index sets x: entry r starts at r tile widths, moved left by
                    // scrollTick times scrollSpeed. The second index sets y: entry 7 sits at
                    // originY and entry 0 seven tiles lower.
                    int tLeft = -(scrollTick * scrollSpeed) + row * tileWidth;
                    int tRight = -(scrollTick * scrollSpeed) + row * tileWidth + tileWidth;
                    int tTop = GameCanvas.originY + (7 - col) * tileHeight;
                    int tBottom = GameCanvas.originY + (7 - col) * tileHeight + tileHeight;
                    // Only tiles that overlap the screen horizontally are drawn and tested.
                    if (tLeft + tileWidth >= 0 && tLeft <= GameCanvas.rightEdge) {
                        GameCanvas.drawClippedImage(graphics, ImageAssets.getInstance().stageHeader, tile % 3 * tileWidth, tile / 3 * tileHeight, tileWidth, tileHeight, tLeft, tTop);
                        // In stage 3, cells 0, 2, 3 and 5 hit only with one quarter of the tile:
                        // bottom-right for 0, bottom-left for 2, top-right for 3 and top-left for
                        // 5.
                        if (stage == 3) {
                            if (tile == 0) {
                                tLeft += tileWidth >> 1;
                                tTop += tileHeight >> 1;
                            } else if (tile == 2) {
                                tRight -= tileWidth >> 1;
                                tTop += tileHeight >> 1;
                            } else if (tile == 3) {
                                tLeft += tileWidth >> 1;
                                tBottom -= tileHeight >> 1;
                            } else if (tile == 5) {
                                tRight -= tileWidth >> 1;
                                tBottom -= tileHeight >> 1;
                            }
                        }
                        // No tile hits once a boss fight has brought boss.health to zero or below;
                        // otherwise they always apply.
                        if (bossActive && sceneState.boss.health > 0 || !bossActive) {
                            if (overlaps(tLeft, tTop, tRight, tBottom, pLeft, pTop, pRight, pBottom)) {
                                primary.takeHit();
                            }
                            if (overlaps(tLeft, tTop, tRight, tBottom, sLeft, sTop, sRight, sBottom)) {
                                secondary.takeHit();
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Draws subButtonImages entries in the bottom corners, 1 pixel in from the edges; a negative
     * index leaves that corner empty.
     */
    private void drawSoftKeys(int leftIcon, int rightIcon) {
        if (leftIcon >= 0) {
            graphics.drawImage(ImageAssets.getInstance().subButtonImages[leftIcon], 1, GameCanvas.screenHeight - 1, Graphics.BOTTOM | Graphics.LEFT);
        }
        if (rightIcon >= 0) {
            graphics.drawImage(ImageAssets.getInstance().subButtonImages[rightIcon], GameCanvas.screenWidth - 1, GameCanvas.screenHeight - 1, Graphics.BOTTOM | Graphics.RIGHT);
        }
    }

    /**
     * Rectangles are given as left, top, right, bottom. The tests are strict, so boxes that only
     * touch do not overlap: a right edge at 10 against a left edge at 10 gives false.
     */
    private boolean overlaps(int ax1, int ay1, int ax2, int ay2, int bx1, int by1, int bx2, int by2) {
        if (bx1 < ax2 && by1 < ay2 && bx2 > ax1 && by2 > ay1) {
            return true;
        }
        return false;
    }

    // The first line holds the line count; each following line has 12 '|'-separated numbers.
    private void loadEventScript() {
        String[] header;
        // The resource is "/sb" followed by stage + 1, so stage 5 reads "/sb6". Its first line is
        // read once for the count, then that many lines are read again from the start.
        int parseInt = Integer.parseInt((header = GameCanvas.readResourceLines(new StringBuffer("/sb").append(stage + 1).toString(), 1, 0))[0]);
        String[] lines = GameCanvas.readResourceLines(new StringBuffer("/sb").append(stage + 1).toString(), parseInt, 0);
        // lines[0] is not part of the script, so there is one row fewer than the lines read, and
        // row r comes from lines[r + 1].
        eventScript = new int[lines.length - 1][12];
        for (int row = 0; row < eventScript.length; row++) {
            int col;
            // Eleven fields are cut off at each '|' and the remainder is the twelfth. A line with
            // fewer fields makes indexOf return -1 and substring throw, which reaches run's catch
            // and ends the loop.
            for (col = 0; col < eventScript[row].length - 1; col++) {
                int indexOf = lines[row + 1].indexOf("|");
                eventScript[row][col] = Integer.parseInt(lines[row + 1].substring(0, indexOf));
                lines[row + 1] = lines[row + 1].substring(indexOf + 1);
            }
            eventScript[row][col] = Integer.parseInt(lines[row + 1]);
        }
    }

    /**
     * Black screen with a white bar one sixteenthWidth tall at halfHeight, the loading label just
     * above it, and a fill of progressWidth inside the bar with a 1-pixel margin.
     */
    private void drawLoadingBar() {
        graphics.setColor(0);
        graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        graphics.setColor(16777215);
        graphics.fillRect(GameCanvas.sixteenthWidth, GameCanvas.halfHeight, GameCanvas.screenWidth - (GameCanvas.sixteenthWidth << 1), GameCanvas.sixteenthWidth);
        graphics.setFont(GameCanvas.largeFont);
        graphics.drawString(Strings.loadingLabel, GameCanvas.halfWidth, GameCanvas.halfHeight - 1, Graphics.BOTTOM | Graphics.HCENTER);
        graphics.setColor(8553090);
        graphics.fillRect(GameCanvas.sixteenthWidth + 1, GameCanvas.halfHeight + 1, progressWidth, GameCanvas.sixteenthWidth - 2);
        graphics.setColor(16711680);
    }

    private void runEvents() {
        // Fires every row timed for the current eventTick. It stops at the first row with a
        // different time and leaves eventIndex there, so rows must be sorted by time; a row whose
        // time has already passed holds back every row after it.
        if (eventIndex <= eventScript.length - 1) {
            do {
                if (eventTick != eventScript[eventIndex][0]) {
                    return;
                }
                // Kind 0 spawns into the pooled unit at unitIndex using columns 2 to 11. Unit
                // types 10, 11, 101 and 70 to 78 take scrollSpeed in place of column 6.
                if (eventScript[eventIndex][1] == 0) {
                    if (eventScript[eventIndex][2] != 10 && eventScript[eventIndex][2] != 101 && eventScript[eventIndex][2] != 11 && (eventScript[eventIndex][2] < 70 || eventScript[eventIndex][2] > 78)) {
                        sceneState.units[sceneState.unitIndex].spawn(eventScript[eventIndex][2], eventScript[eventIndex][3], eventScript[eventIndex][4], eventScript[eventIndex][5], eventScript[eventIndex][6], eventScript[eventIndex][7], eventScript[eventIndex][8], eventScript[eventIndex][9], eventScript[eventIndex][10],
                                eventScript[eventIndex][11]);
                    } else {
                        sceneState.units[sceneState.unitIndex].spawn(eventScript[eventIndex][2], eventScript[eventIndex][3], eventScript[eventIndex][4], eventScript[eventIndex][5], scrollSpeed, eventScript[eventIndex][7], eventScript[eventIndex][8], eventScript[eventIndex][9], eventScript[eventIndex][10], eventScript[eventIndex][11]);
                    }
                    sceneState.nextUnit();
                } else if (eventScript[eventIndex][1] == 1) {
                    sceneState.groups[sceneState.groupIndex].launch(scrollTick, eventScript[eventIndex][2], eventScript[eventIndex][3], scrollSpeed + eventScript[eventIndex][6], GameCanvas.originX + eventScript[eventIndex][4] * GameCanvas.sixteenthWidth, GameCanvas.originY + eventScript[eventIndex][5] * GameCanvas.sixteenthWidth);
                    sceneState.nextGroup();
                } else if (eventScript[eventIndex][1] == 3) {
                    bossActive = true;
                    warningTimer = 0;
                }
                eventIndex++;
            } while (eventIndex <= eventScript.length - 1);
            return;
        }
    }

    private void updatePlaying() {
        // While paused only 0x80 is read. Resuming restarts the music unless music is off or the
        // peer is paused.
        if (paused) {
            if ((keyState & 0x80) != 0) {
                paused = false;
                canvas.clearKeys();
                if (SaveData.musicEnabled && !peerPaused) {
                    MusicPlayer.getInstance().restart();
                }
            }
            updatedThisFrame = false;
            return;
        }
        if (inPauseMenu) {
            handleMenuInput();
            updatedThisFrame = false;
            return;
        }
        // Pausing with 0x40 or opening the menu with 0x80 does not return, so the rest of this
        // step still runs and the next step takes the paused or menu path.
        if ((keyState & 0x40) != 0) {
            paused = true;
            canvas.clearKeys();
            MusicPlayer.getInstance().pause();
        }
        if ((keyState & 0x80) != 0) {
            MusicPlayer.getInstance().pause();
            inPauseMenu = true;
            menuIndex = 0;
            inOptionsMenu = false;
            inExitConfirm = false;
            canvas.clearKeys();
        }
        // While the peer is paused, the whole play update is skipped.
        if (!peerPaused) {
            // With both ships gone the game is over. 0x40 from the inGame side restarts the stage
            // on both peers on the same step, since the other peer reads it from remoteKeyState.
            // 0x80 leaves to the main menu on this side only.
            if (sceneState.shipA.hidden && sceneState.shipB.hidden) {
                hitFlash = false;
                if (GalaxyOdyssey.inGame) {
                    if ((keyState & 0x40) != 0) {
                        resetStage();
                    }
                } else if ((remoteKeyState & 0x40) != 0) {
                    resetStage();
                }
                if ((keyState & 0x80) != 0) {
                    GalaxyOdyssey.bluetooth.close();
                    GalaxyOdyssey.instance.showMenu(false);
                }
            } else {
                // current is the inGame side's ship, or the other ship while that one is hidden.
                // The inGame side's bomb is tried first on both peers, so if both bomb on one step
                // and the first one can, only it goes off.
                if (GalaxyOdyssey.inGame) {
                    if (sceneState.shipA.hidden) {
                        sceneState.current = sceneState.shipB;
                    } else {
                        sceneState.current = sceneState.shipA;
                    }
                    if ((keyState & 0x8000) != 0) {
                        useBombA();
                    }
                    if ((remoteKeyState & 0x8000) != 0) {
                        useBombB();
                    }
                } else {
                    if (sceneState.shipB.hidden) {
                        sceneState.current = sceneState.shipA;
                    } else {
                        sceneState.current = sceneState.shipB;
                    }
                    if ((remoteKeyState & 0x8000) != 0) {
                        useBombB();
                    }
                    if ((keyState & 0x8000) != 0) {
                        useBombA();
                    }
                }
                // After a bomb on step n, flashCount climbs to 5 by step n + 4, and hitFlash
                // clears on step n + 5.
                if (hitFlash && flashCount < 5) {
                    flashCount++;
                } else {
                    hitFlash = false;
                }
                // shipA is always driven by local keys and shipB by the peer's.
                if (!sceneState.shipA.hidden) {
                    sceneState.shipA.tick();
                    // A ship fires when its auto-fire is on. In stage 3 it fires only once
                    // scrollSpeed is down to half a sixteenthWidth or less, for example 8 or below
                    // when sixteenthWidth is 16; the boss slow-down in drawBackground brings it
                    // there.
                    if (player1Fire && (stage != 3 || scrollSpeed <= GameCanvas.sixteenthWidth >> 1)) {
                        sceneState.shipA.shoot();
                    }
                    sceneState.shipA.move(keyState);
                }
                if (!sceneState.shipB.hidden) {
                    sceneState.shipB.tick();
                    if (player2Fire && (stage != 3 || scrollSpeed <= GameCanvas.sixteenthWidth >> 1)) {
                        sceneState.shipB.shoot();
                    }
                    sceneState.shipB.move(remoteKeyState);
                }
            }
            // Units and groups update even when both ships are gone.
            for (int index = 0; index < sceneState.units.length; index++) {
                sceneState.units[index].update();
            }
            for (int index = 0; index < sceneState.groups.length; index++) {
                sceneState.groups[index].update();
            }
            handleCollisions();
            // Boss sequence, per frame. warningTimer counts 0 to 30 while WARNING blinks, and at
            // 30 the boss starts. After that the boss updates each frame. Once its health is 0 or
            // less, clearTimer counts up, and at 200 the stage ends. At 70 ms per frame that last
            // part takes at least 14 seconds.
            if (bossActive) {
                // The bonus to both ships is 1000 plus 100 per stage index, so stage 5 gives 1500
                // each. Results then start, with the boss turned off and both ships' shots hidden.
                if (clearTimer >= 200) {
                    switch (stage) {
                        case 0:
                            sceneState.shipA.score += 1000;
                            sceneState.shipB.score += 1000;
                            break;
                        case 1:
                            sceneState.shipA.score += 1100;
                            sceneState.shipB.score += 1100;
                            break;
                        case 2:
                            sceneState.shipA.score += 1200;
                            sceneState.shipB.score += 1200;
                            break;
                        case 3:
                            sceneState.shipA.score += 1300;
                            sceneState.shipB.score += 1300;
                            break;
                        case 4:
                            sceneState.shipA.score += 1400;
                            sceneState.shipB.score += 1400;
                            break;
                        case 5:
                            sceneState.shipA.score += 1500;
                            sceneState.shipB.score += 1500;
                            break;
                        case 6:
                            sceneState.shipA.score += 1600;
                            sceneState.shipB.score += 1600;
                            break;
                        case 7:
                            sceneState.shipA.score += 1700;
                            sceneState.shipB.score += 1700;
                            break;
                        default:
                            break;
                    }
                    this.phase = 2;
                    sceneState.boss.active = false;
                    waitTick = 0;
                    exiting = false;
                    for (int index = 0; index < sceneState.shipA.bullets.length; index++) {
                        sceneState.shipA.bullets[index].visible = false;
                    }
                    for (int index = 0; index < sceneState.shipB.bullets.length; index++) {
                        sceneState.shipB.bullets[index].visible = false;
                    }
                } else if (warningTimer > 30) {
                    sceneState.boss.tick();
                    if (sceneState.boss.health <= 0) {
                        // In stage 3 the scroll stops once the boss is out of energy.
                        if (stage == 3) {
                            scrollSpeed = 0;
                        }
                        clearTimer++;
                    }
                } else if (warningTimer == 30) {
                    sceneState.boss.spawn(stage);
                    clearTimer = 0;
                    warningTimer++;
                } else {
                    warningTimer++;
                }
            } else if (!sceneState.shipA.hidden || !sceneState.shipB.hidden) {
                runEvents();
            }
            // The timed group launch passes scrollTick % 4, which is the same on both peers
            // because scrollTick advances in step.
            if (spawnCountdown <= 0) {
                sceneState.groups[sceneState.groupIndex].launch(scrollTick, scrollTick % 4, 1, 0, GameCanvas.rightEdge, GameCanvas.centerY);
                sceneState.nextGroup();
                spawnCountdown = 150;
            }
            // These counters advance only in full play steps, so time spent paused or in the menu
            // does not move event times.
            animTick++;
            eventTick++;
            updatedThisFrame = true;
            return;
        }
        updatedThisFrame = false;
    }

    /**
     * Bomb for shipA. It needs the ship visible, a bomb left and the previous flash finished,
     * with flashCount back at 5. Every unit takes 100 damage and loses its parts other than type
     * 35. Points from scoring units go to shipA and count down spawnCountdown. In a boss fight
     * the boss also takes 100 and its bullets vanish; in stage 3 each active boss is hit too.
     */
    private void useBombA() {
        if (!sceneState.shipA.hidden && sceneState.shipA.bombs > 0 && !hitFlash && flashCount >= 5) {
            // hitFlash now blocks any other bomb until flashCount is back at 5.
            flashCount = 0;
            hitFlash = true;
            sceneState.shipA.bombs--;
            for (int index = 0; index < sceneState.units.length; index++) {
                for (int sub = 0; sub < sceneState.units[index].bullets.length; sub++) {
                    // Bullets of type 35 stay visible through a bomb, as they do after hitting a
                    // ship.
                    if (sceneState.units[index].bullets[sub].type != 35) {
                        sceneState.units[index].bullets[sub].visible = false;
                    }
                }
                sceneState.units[index].damage(100);
                if (sceneState.units[index].scoring) {
                    sceneState.shipA.score += sceneState.units[index].points;
                    spawnCountdown -= sceneState.units[index].points;
                }
            }
            if (bossActive) {
                sceneState.boss.damage(100);
                for (int index = 0; index < sceneState.boss.enemyBullets.length; index++) {
                    sceneState.boss.enemyBullets[index].visible = false;
                }
                if (stage == 3) {
                    for (int index = 0; index < sceneState.boss.parts.length; index++) {
                        if (sceneState.boss.parts[index].active) {
                            sceneState.boss.parts[index].damage(100);
                            if (sceneState.boss.parts[index].scoring) {
                                sceneState.shipA.score += sceneState.boss.parts[index].points;
                                spawnCountdown -= sceneState.boss.parts[index].points;
                            }
                        }
                    }
                    return;
                }
                return;
            }
            return;
        }
    }

    /**
     * Same as useBombA but for shipB; the two must stay in step.
     */
    private void useBombB() {
        if (!sceneState.shipB.hidden && sceneState.shipB.bombs > 0 && !hitFlash && flashCount >= 5) {
            flashCount = 0;
            hitFlash = true;
            sceneState.shipB.bombs--;
            for (int index = 0; index < sceneState.units.length; index++) {
                for (int sub = 0; sub < sceneState.units[index].bullets.length; sub++) {
                    if (sceneState.units[index].bullets[sub].type != 35) {
                        sceneState.units[index].bullets[sub].visible = false;
                    }
                }
                sceneState.units[index].damage(100);
                if (sceneState.units[index].scoring) {
                    // Points from this bomb go to shipB, while spawnCountdown is shared by both
                    // ships.
                    sceneState.shipB.score += sceneState.units[index].points;
                    spawnCountdown -= sceneState.units[index].points;
                }
            }
            if (bossActive) {
                sceneState.boss.damage(100);
                for (int index = 0; index < sceneState.boss.enemyBullets.length; index++) {
                    sceneState.boss.enemyBullets[index].visible = false;
                }
                if (stage == 3) {
                    for (int index = 0; index < sceneState.boss.parts.length; index++) {
                        if (sceneState.boss.parts[index].active) {
                            sceneState.boss.parts[index].damage(100);
                            if (sceneState.boss.parts[index].scoring) {
                                sceneState.shipB.score += sceneState.boss.parts[index].points;
                                spawnCountdown -= sceneState.boss.parts[index].points;
                            }
                        }
                    }
                    return;
                }
                return;
            }
            return;
        }
    }

    /**
     * All pickup, enemy and bullet checks for one frame. primary is the inGame side's ship on both
     * peers, so checks run in the same order everywhere. stageItemsA counts shipA's pickups of
     * the two counted kinds, stageItemsB shipB's.
     */
    private void handleCollisions() {
        PlayerShip primary;
        PlayerShip secondary;
        if (GalaxyOdyssey.inGame) {
            primary = sceneState.shipA;
            secondary = sceneState.shipB;
        } else {
            primary = sceneState.shipB;
            secondary = sceneState.shipA;
        }
        // Counted pickups per ship in this call. At the end they are added to stageItemsA or
        // stageItemsB according to which ship was primary.
        int primaryHits = 0;
        int secondaryHits = 0;
        // Stage walls hit ships unless a boss fight has brought boss.health to zero or below.
        // Stage 4 has a floor as tall as stageHeader, stage 5 a floor and ceiling half that
        // height, and stage 7 side walls half of stageHeader's width.
        if (bossActive && sceneState.boss.health > 0 || !bossActive) {
            if (stage == 4) {
                // For example, with bottomEdge 300 and a 40-pixel stageHeader, a hit box whose
                // bottom passes 260 is a hit.
                if (primary.posY + primary.hitOffsetY + primary.hitHeight > GameCanvas.bottomEdge - ImageAssets.getInstance().stageHeader.getHeight()) {
                    primary.takeHit();
                }
                if (secondary.posY + secondary.hitOffsetY + secondary.hitHeight > GameCanvas.bottomEdge - ImageAssets.getInstance().stageHeader.getHeight()) {
                    secondary.takeHit();
                }
            } else if (stage == 5) {
                if (primary.posY + primary.hitOffsetY < GameCanvas.originY + (ImageAssets.getInstance().stageHeader.getHeight() >> 1) || primary.posY + primary.hitOffsetY + primary.hitHeight > GameCanvas.bottomEdge - (ImageAssets.getInstance().stageHeader.getHeight() >> 1)) {
                    primary.takeHit();
                }
                if (secondary.posY + secondary.hitOffsetY < GameCanvas.originY + (ImageAssets.getInstance().stageHeader.getHeight() >> 1)
                        || secondary.posY + secondary.hitOffsetY + secondary.hitHeight > GameCanvas.bottomEdge - (ImageAssets.getInstance().stageHeader.getHeight() >> 1)) {
                    secondary.takeHit();
                }
            } else if (stage == 7) {
                if (primary.posX + primary.hitOffsetX < ImageAssets.getInstance().stageHeader.getWidth() >> 1 || primary.posX + primary.hitOffsetX + primary.hitWidth > GameCanvas.rightEdge - (ImageAssets.getInstance().stageHeader.getWidth() >> 1)) {
                    primary.takeHit();
                }
                if (secondary.posX + secondary.hitOffsetX < ImageAssets.getInstance().stageHeader.getWidth() >> 1 || secondary.posX + secondary.hitOffsetX + secondary.hitWidth > GameCanvas.rightEdge - (ImageAssets.getInstance().stageHeader.getWidth() >> 1)) {
                    secondary.takeHit();
                }
            }
        }
        // Each group here is an item, and its frameCounter is the item kind. Primary is checked
        // before secondary, and resetFrame runs right after a pickup, before the other ship's
        // check on that group.
        for (int index = 0; index < sceneState.groups.length; index++) {
            if (primary.collidesWithItem(sceneState.groups[index])) {
                // 3 calls upgradeWeapon, 4 addBomb and 5 addLife, each for 10 points; 6 sets
                // shield for 20; 7 and 8 activate weapons 0 and 1 for 50; 9 starts a warp for 60;
                // 10 gives 1000 and 11 gives 50, and only these two are counted. Other kinds give
                // nothing but still reset.
                switch (sceneState.groups[index].frameCounter) {
                    case 3:
                        primary.upgradeWeapon();
                        primary.score += 10;
                        break;
                    case 4:
                        primary.addBomb();
                        primary.score += 10;
                        break;
                    case 5:
                        primary.addLife();
                        primary.score += 10;
                        break;
                    case 6:
                        primary.shield = true;
                        primary.score += 20;
                        break;
                    case 7:
                        primary.activateWeapon(0);
                        primary.score += 50;
                        break;
                    case 8:
                        primary.activateWeapon(1);
                        primary.score += 50;
                        break;
                    case 9:
                        primary.score += 60;
                        primary.startWarp();
                        break;
                    case 10:
                        primary.score += 1000;
                        primaryHits++;
                        break;
                    case 11:
                        primary.score += 50;
                        primaryHits++;
                        break;
                    default:
                        break;
                }
                sceneState.groups[index].resetFrame();
            }
            if (secondary.collidesWithItem(sceneState.groups[index])) {
                switch (sceneState.groups[index].frameCounter) {
                    case 3:
                        secondary.upgradeWeapon();
                        secondary.score += 10;
                        break;
                    case 4:
                        secondary.addBomb();
                        secondary.score += 10;
                        break;
                    case 5:
                        secondary.addLife();
                        secondary.score += 10;
                        break;
                    case 6:
                        secondary.shield = true;
                        secondary.score += 20;
                        break;
                    case 7:
                        secondary.activateWeapon(0);
                        secondary.score += 50;
                        break;
                    case 8:
                        secondary.activateWeapon(1);
                        secondary.score += 50;
                        break;
                    case 9:
                        secondary.score += 60;
                        secondary.startWarp();
                        break;
                    case 10:
                        secondary.score += 1000;
                        secondaryHits++;
                        break;
                    case 11:
                        secondary.score += 50;
                        secondaryHits++;
                        break;
                    default:
                        break;
                }
                sceneState.groups[index].resetFrame();
            }
        }
        // Counts go back to ships A and B. On the inGame side primary is shipA; on the other side
        // it is shipB.
        if (GalaxyOdyssey.inGame) {
            stageItemsA += primaryHits;
            stageItemsB += secondaryHits;
        } else {
            stageItemsB += primaryHits;
            stageItemsA += secondaryHits;
        }
        // Touching the boss hits a ship, and a boss bullet that hits is hidden.
        if (sceneState.boss.hits(primary)) {
            primary.takeHit();
        }
        if (sceneState.boss.hits(secondary)) {
            secondary.takeHit();
        }
        for (int index = 0; index < sceneState.boss.enemyBullets.length; index++) {
            if (primary.collidesWithBullet(sceneState.boss.enemyBullets[index])) {
                primary.takeHit();
                sceneState.boss.enemyBullets[index].visible = false;
            }
            if (secondary.collidesWithBullet(sceneState.boss.enemyBullets[index])) {
                secondary.takeHit();
                sceneState.boss.enemyBullets[index].visible = false;
            }
        }
        for (int index = 0; index < sceneState.units.length; index++) {
            // Touching a unit hits the ship and deals the unit 100 damage, with the unit's points
            // going to that ship if the unit is scoring. Unit bullets also hit, and all except
            // type 35 vanish on contact.
            if (primary.collidesWithHazard(sceneState.units[index])) {
                primary.takeHit();
                sceneState.units[index].damage(100);
                if (sceneState.units[index].scoring) {
                    primary.score += sceneState.units[index].points;
                    spawnCountdown -= sceneState.units[index].points;
                }
            }
            for (int sub = 0; sub < sceneState.units[index].bullets.length; sub++) {
                if (primary.collidesWithBullet(sceneState.units[index].bullets[sub])) {
                    primary.takeHit();
                    if (sceneState.units[index].bullets[sub].type != 35) {
                        sceneState.units[index].bullets[sub].visible = false;
                    }
                }
            }
            if (secondary.collidesWithHazard(sceneState.units[index])) {
                secondary.takeHit();
                sceneState.units[index].damage(100);
                if (sceneState.units[index].scoring) {
                    secondary.score += sceneState.units[index].points;
                    spawnCountdown -= sceneState.units[index].points;
                }
            }
            for (int sub = 0; sub < sceneState.units[index].bullets.length; sub++) {
                if (secondary.collidesWithBullet(sceneState.units[index].bullets[sub])) {
                    secondary.takeHit();
                    if (sceneState.units[index].bullets[sub].type != 35) {
                        sceneState.units[index].bullets[sub].visible = false;
                    }
                }
            }
        }
        // In stage 7, boss parts hit on contact but take no damage here. While a ship's dead flag
        // is set, every unit with pattern 6 takes 100 damage.
        if (stage == 7) {
            for (int index = 0; index < sceneState.boss.parts.length; index++) {
                if (primary.collidesWithHazard(sceneState.boss.parts[index])) {
                    primary.takeHit();
                }
            }
            if (primary.dead) {
                for (int index = 0; index < sceneState.units.length; index++) {
                    if (sceneState.units[index].pattern == 6) {
                        sceneState.units[index].damage(100);
                    }
                }
            }
            for (int index = 0; index < sceneState.boss.parts.length; index++) {
                if (secondary.collidesWithHazard(sceneState.boss.parts[index])) {
                    secondary.takeHit();
                }
            }
            if (secondary.dead) {
                for (int index = 0; index < sceneState.units.length; index++) {
                    if (sceneState.units[index].pattern == 6) {
                        sceneState.units[index].damage(100);
                    }
                }
            }
        } else if (stage == 3) {
            // Stage 3 checks only the first six parts and skips any in state 3.
            for (int index = 0; index < 6; index++) {
                if (primary.collidesWithHazard(sceneState.boss.parts[index]) && sceneState.boss.parts[index].state != 3) {
                    primary.takeHit();
                    sceneState.boss.parts[index].damage(100);
                    if (sceneState.boss.parts[index].scoring) {
                        primary.score += sceneState.boss.parts[index].points;
                        spawnCountdown -= sceneState.boss.parts[index].points;
                    }
                }
                if (secondary.collidesWithHazard(sceneState.boss.parts[index]) && sceneState.boss.parts[index].state != 3) {
                    secondary.takeHit();
                    sceneState.boss.parts[index].damage(100);
                    if (sceneState.boss.parts[index].scoring) {
                        secondary.score += sceneState.boss.parts[index].points;
                        spawnCountdown -= sceneState.boss.parts[index].points;
                    }
                }
            }
        }
        // Both ships' bullets are walked with primary's array length, so secondary's array must be
        // at least as long. Each hit on the boss or a unit deals the bullet's damage and starts
        // its flash.
        for (int index = 0; index < primary.bullets.length; index++) {
            if (sceneState.boss.hits(primary.bullets[index])) {
                sceneState.boss.damage(primary.bullets[index].damage);
                primary.bullets[index].startFlash();
            }
            if (sceneState.boss.hits(secondary.bullets[index])) {
                sceneState.boss.damage(secondary.bullets[index].damage);
                secondary.bullets[index].startFlash();
            }
            if (stage == 7) {
                // In stage 7, a part hit by a bullet only starts the bullet's flash in this
                // method.
                for (int sub = 0; sub < sceneState.boss.parts.length; sub++) {
                    if (sceneState.boss.parts[sub].hitBy(primary.bullets[index])) {
                        primary.bullets[index].startFlash();
                    }
                    if (sceneState.boss.parts[sub].hitBy(secondary.bullets[index])) {
                        secondary.bullets[index].startFlash();
                    }
                }
            } else if (stage == 3) {
                // Bullets against stage 3 parts follow the same rule of six parts with state 3
                // skipped, and they also deal damage and give points.
                for (int sub = 0; sub < 6; sub++) {
                    if (sceneState.boss.parts[sub].hitBy(primary.bullets[index]) && sceneState.boss.parts[sub].state != 3) {
                        primary.bullets[index].startFlash();
                        sceneState.boss.parts[sub].damage(primary.bullets[index].damage);
                        if (sceneState.boss.parts[sub].scoring) {
                            primary.score += sceneState.boss.parts[sub].points;
                            spawnCountdown -= sceneState.boss.parts[sub].points;
                        }
                    }
                    if (sceneState.boss.parts[sub].hitBy(secondary.bullets[index]) && sceneState.boss.parts[sub].state != 3) {
                        secondary.bullets[index].startFlash();
                        sceneState.boss.parts[sub].damage(secondary.bullets[index].damage);
                        if (sceneState.boss.parts[sub].scoring) {
                            secondary.score += sceneState.boss.parts[sub].points;
                            spawnCountdown -= sceneState.boss.parts[sub].points;
                        }
                    }
                }
            }
            for (int sub = 0; sub < sceneState.units.length; sub++) {
                if (sceneState.units[sub].hitBy(primary.bullets[index])) {
                    sceneState.units[sub].damage(primary.bullets[index].damage);
                    primary.bullets[index].startFlash();
                    // Points are added on every hit while the unit reports scoring, and each
                    // addition also lowers spawnCountdown.
                    if (sceneState.units[sub].scoring) {
                        primary.score += sceneState.units[sub].points;
                        spawnCountdown -= sceneState.units[sub].points;
                    }
                }
                if (sceneState.units[sub].hitBy(secondary.bullets[index])) {
                    sceneState.units[sub].damage(secondary.bullets[index].damage);
                    secondary.bullets[index].startFlash();
                    if (sceneState.units[sub].scoring) {
                        secondary.score += sceneState.units[sub].points;
                        spawnCountdown -= sceneState.units[sub].points;
                    }
                }
            }
        }
    }

    private void renderPlaying() {
        if (running) {
            // With the pause menu open, the menu replaces the whole play view.
            if (inPauseMenu) {
                renderMenu();
                return;
            }
            // Drawing goes back to front: background, boss, units of types 70 to 75, other units,
            // groups, ships, then notices, the bomb flash, the pause band and the HUD on top.
            drawBackground();
            sceneState.boss.draw(graphics);
            for (int index = 0; index < sceneState.units.length; index++) {
                if (sceneState.units[index].type >= 70 && sceneState.units[index].type <= 75) {
                    sceneState.units[index].draw(graphics);
                }
            }
            for (int index = 0; index < sceneState.units.length; index++) {
                if (sceneState.units[index].type < 70 || sceneState.units[index].type > 75) {
                    sceneState.units[index].draw(graphics);
                }
            }
            for (int index = 0; index < sceneState.groups.length; index++) {
                sceneState.groups[index].draw(graphics);
            }
            // shipA, the local ship, is drawn last and so ends up on top.
            sceneState.shipB.render(graphics);
            sceneState.shipA.render(graphics);
            // peerPaused here is the peer's pause state from receiveState, shown as a band with
            // partnerPausedText.
            if (peerPaused) {
                graphics.setColor(0);
                graphics.fillRect(0, GameCanvas.halfHeight - 20, GameCanvas.screenWidth, 40);
                graphics.setFont(GameCanvas.smallFont);
                graphics.setColor(16777215);
                graphics.drawString(StringTable.partnerPausedText, GameCanvas.halfWidth, GameCanvas.halfHeight - (GameCanvas.smallFont.getHeight() >> 1), Graphics.TOP | Graphics.HCENTER);
            } else if (sceneState.shipA.hidden) {
                graphics.setColor(16711680);
                graphics.setFont(GameCanvas.largeFont);
                graphics.drawString("GAME OVER", GameCanvas.centerX, GameCanvas.centerY - (GameCanvas.smallFont.getHeight() >> 1), Graphics.TOP | Graphics.HCENTER);
            } else {
                // The shown number skips the gap in stage indexes: 0 and 1 show as 1 and 2, and 5,
                // 6 and 7 as 3, 4 and 5.
                int stageNum;
                if ((stageNum = this.stage) > 2) {
                    stageNum -= 3;
                }
                if (showStageTitle) {
                    graphics.setColor(16711680);
                    graphics.setFont(GameCanvas.largeFont);
                    graphics.drawString(new StringBuffer("STAGE ").append(stageNum + 1).append(Strings.stageStartSuffix).toString(), GameCanvas.centerX,
                            GameCanvas.centerY - (GameCanvas.smallFont.getHeight() >> 1), Graphics.TOP | Graphics.HCENTER);
                    // The title is drawn with titleTimer at 0 through 30, 31 frames, then cleared.
                    if (titleTimer >= 30) {
                        titleTimer = 0;
                        showStageTitle = false;
                    }
                    titleTimer++;
                }
                // The stage-clear text shows once the boss is drained; before that, WARNING blinks
                // on every fourth warningTimer value.
                if (bossActive && clearTimer < 300) {
                    if (warningTimer > 30 && clearTimer > 0) {
                        graphics.setColor(16711680);
                        graphics.setFont(GameCanvas.largeFont);
                        graphics.drawString(new StringBuffer("STAGE ").append(stageNum + 1).append(Strings.stageClearSuffix).toString(), GameCanvas.centerX,
                                GameCanvas.centerY - (GameCanvas.smallFont.getHeight() >> 1), Graphics.TOP | Graphics.HCENTER);
                    } else if (warningTimer % 4 == 0) {
                        graphics.setColor(16711680);
                        graphics.setFont(GameCanvas.largeFont);
                        graphics.drawString("WARNING", GameCanvas.centerX, GameCanvas.centerY - (GameCanvas.smallFont.getHeight() >> 1), Graphics.TOP | Graphics.HCENTER);
                    }
                }
            }
            // The white flash covers the play area on steps where flashCount is even, so it blinks
            // after a bomb.
            if (hitFlash && flashCount % 2 == 0) {
                graphics.setColor(16777215);
                graphics.fillRect(GameCanvas.originX, GameCanvas.originY, GameCanvas.playWidth, GameCanvas.playHeight);
            }
            if (paused) {
                graphics.setColor(0);
                graphics.fillRect(0, GameCanvas.halfHeight - 20, GameCanvas.screenWidth, 40);
                graphics.setFont(GameCanvas.smallFont);
                graphics.setColor(16777215);
                graphics.drawString("PAUSE", GameCanvas.halfWidth, GameCanvas.halfHeight - (GameCanvas.smallFont.getHeight() >> 1), Graphics.TOP | Graphics.HCENTER);
            }
            drawHud();
            if (paused) {
                drawSoftKeys(-1, 7);
                return;
            }
            // Game over soft keys show icons 6 and 1 on the inGame side, whose 0x40 restarts, and
            // only icon 1 on the other side.
            if (sceneState.shipA.hidden && sceneState.shipB.hidden) {
                if (GalaxyOdyssey.inGame) {
                    drawSoftKeys(6, 1);
                    return;
                }
                drawSoftKeys(-1, 1);
                return;
            }
            drawSoftKeys(5, 4);
            return;
        }
    }

    /**
     * In the HUD the inGame side's score and lives go on the left and the other's on the right, on
     * both peers. The bomb counter always shows shipA. Scores are drawn as exactly six digits
     * with leading zeros.
     */
    private void drawHud() {
        // onePlayerImage holds three cells side by side; cell 0 labels the left score and cell 1
        // the right.
        int digitW = ImageAssets.getInstance().onePlayerImage.getWidth() / 3;
        int unusedA = 0;
        int unusedB = 0;
        int unusedC = 0;
        graphics.setColor(0);
        // Black bars above originY and below bottomEdge clear the HUD areas each frame.
        graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.originY);
        graphics.fillRect(0, GameCanvas.bottomEdge, GameCanvas.screenWidth, GameCanvas.screenHeight - GameCanvas.bottomEdge);
        GameCanvas.drawClippedImage(graphics, ImageAssets.getInstance().onePlayerImage, 0, 0, digitW, ImageAssets.getInstance().onePlayerImage.getHeight(), 1, 2);
        int scoreA;
        if (GalaxyOdyssey.inGame) {
            scoreA = sceneState.shipA.score;
        } else {
            scoreA = sceneState.shipB.score;
        }
        int place = 100000;
        int digitSlot = ImageAssets.getInstance().numberImage.getWidth() / 10;
        int xPos = 0;
        int unusedD = 0;
        // The left score is drawn from the 100000s digit down, so 4520 gives 0, 0, 4, 5, 2, 0.
        // Each digit picks a tenth of numberImage, so the score must stay below 1000000 for the
        // first digit to fall within 0 to 9.
        for (int digit = 0; digit < 6; digit++) {
            int value = scoreA / place;
            scoreA -= place * value;
            place /= 10;
            xPos = 1 + digitW + (GameCanvas.sixteenthWidth >> 1) + digit * digitSlot;
            GameCanvas.drawClippedImage(graphics, ImageAssets.getInstance().numberImage, digitSlot * value, 0, digitSlot, ImageAssets.getInstance().numberImage.getHeight(), xPos, 2);
        }
        int scoreB;
        if (GalaxyOdyssey.inGame) {
            scoreB = sceneState.shipB.score;
        } else {
            scoreB = sceneState.shipA.score;
        }
        int slotW = ImageAssets.getInstance().numberImage.getWidth() / 10;
        // The right score is drawn from its last digit leftwards with % 10, so only its low six
        // digits show. xPos ends at the leftmost digit, which places the label beside it.
        for (int digit = 0; digit < 6; digit++) {
            int value = scoreB % 10;
            scoreB /= 10;
            xPos = GameCanvas.rightEdge - 1 - slotW - digit * slotW;
            GameCanvas.drawClippedImage(graphics, ImageAssets.getInstance().numberImage, slotW * value, 0, slotW, ImageAssets.getInstance().numberImage.getHeight(), xPos, 2);
        }
        GameCanvas.drawClippedImage(graphics, ImageAssets.getInstance().onePlayerImage, digitW, 0, digitW, ImageAssets.getInstance().onePlayerImage.getHeight(), xPos - (GameCanvas.sixteenthWidth >> 1) - digitW, 2);
        // Lives are capped at 5 for display and the ship in play is left out, so 3 lives show 2
        // icons and 7 lives show 4.
        int shipsA;
        int leftType;
        if (GalaxyOdyssey.inGame) {
            if (sceneState.shipA.lives < 5) {
                shipsA = sceneState.shipA.lives;
            } else {
                shipsA = 5;
            }
            leftType = this.shipTypeA;
        } else {
            if (sceneState.shipB.lives < 5) {
                shipsA = sceneState.shipB.lives;
            } else {
                shipsA = 5;
            }
            leftType = this.shipTypeB;
        }
        int lifeY = (GameCanvas.sixteenthWidth >> 1) + ImageAssets.getInstance().onePlayerImage.getHeight() + 1;
        // Left icons run rightwards from a quarter sixteenthWidth in; right icons run leftwards
        // from rightEdge.
        for (int life = 0; life < shipsA - 1; life++) {
            int lifeX = (GameCanvas.sixteenthWidth >> 2) + life * (ImageAssets.getInstance().lifeImage.getWidth() >> 1);
            GameCanvas.drawClippedImage(graphics, ImageAssets.getInstance().lifeImage, (ImageAssets.getInstance().lifeImage.getWidth() >> 1) * (1 - leftType), 0, ImageAssets.getInstance().lifeImage.getWidth() >> 1, ImageAssets.getInstance().lifeImage.getHeight(), lifeX,
                    lifeY);
        }
        int shipsB;
        int bType;
        if (GalaxyOdyssey.inGame) {
            if (sceneState.shipB.lives < 5) {
                shipsB = sceneState.shipB.lives;
            } else {
                shipsB = 5;
            }
            bType = this.shipTypeB;
        } else {
            if (sceneState.shipA.lives < 5) {
                shipsB = sceneState.shipA.lives;
            } else {
                shipsB = 5;
            }
            bType = this.shipTypeA;
        }
        for (int life = 0; life < shipsB - 1; life++) {
            int lifeX = GameCanvas.rightEdge - (GameCanvas.sixteenthWidth >> 2) - (ImageAssets.getInstance().lifeImage.getWidth() >> 1) - life * (ImageAssets.getInstance().lifeImage.getWidth() >> 1);
            GameCanvas.drawClippedImage(graphics, ImageAssets.getInstance().lifeImage, (ImageAssets.getInstance().lifeImage.getWidth() >> 1) * (1 - bType), 0, ImageAssets.getInstance().lifeImage.getWidth() >> 1, ImageAssets.getInstance().lifeImage.getHeight(), lifeX,
                    lifeY);
        }
        // The bomb counter is cell 4 of the 12-cell itemImage plus one digit, capped at 5, drawn
        // at x 26.
        int bombsA;
        if (sceneState.shipA.bombs < 5) {
            bombsA = sceneState.shipA.bombs;
        } else {
            bombsA = 5;
        }
        GameCanvas.drawClippedImage(graphics, ImageAssets.getInstance().itemImage, ImageAssets.getInstance().itemImage.getWidth() / 12 * 4, 0, ImageAssets.getInstance().itemImage.getWidth() / 12, ImageAssets.getInstance().itemImage.getHeight(), 2,
                GameCanvas.bottomEdge - ImageAssets.getInstance().itemImage.getHeight() + 4);
        GameCanvas.drawClippedImage(graphics, ImageAssets.getInstance().numberImage, slotW * bombsA, 0, slotW, ImageAssets.getInstance().numberImage.getHeight(), 26, GameCanvas.bottomEdge - 11);
    }

    private void drawBackground() {
        // Stage 0 draws four colour bands, each four sixteenthWidth tall, then parallax layers:
        // stageFrame moves at half of scrollTick and three rows of stageTop move 2, 4 and 8 pixels
        // per tick. At scrollTick 10 the offsets are 5, 20, 40 and 80, each taken modulo the image
        // width.
        if (stage == 0) {
            graphics.setColor(2386873);
            graphics.fillRect(0, GameCanvas.originY, GameCanvas.playWidth, GameCanvas.sixteenthWidth * 4);
            graphics.setColor(2716095);
            graphics.fillRect(0, GameCanvas.originY + GameCanvas.sixteenthWidth * 4, GameCanvas.playWidth, GameCanvas.sixteenthWidth * 4);
            graphics.setColor(2849221);
            graphics.fillRect(0, GameCanvas.originY + GameCanvas.sixteenthWidth * 8, GameCanvas.playWidth, GameCanvas.sixteenthWidth * 4);
            graphics.setColor(2981319);
            graphics.fillRect(0, GameCanvas.originY + GameCanvas.sixteenthWidth * 12, GameCanvas.playWidth, GameCanvas.sixteenthWidth * 4);
            int x = -((scrollTick >> 1) % ImageAssets.getInstance().stageFrame.getWidth());
            int tileW = ImageAssets.getInstance().stageFrame.getWidth();
            for (int column = 0; column < 9; column++) {
                graphics.drawImage(ImageAssets.getInstance().stageFrame, x, 0, Graphics.TOP | Graphics.LEFT);
                x += tileW;
            }
            int x1 = -((scrollTick << 1) % ImageAssets.getInstance().stageTop.getWidth());
            int tileW1 = ImageAssets.getInstance().stageTop.getWidth();
            for (int column = 0; column < 8; column++) {
                graphics.drawImage(ImageAssets.getInstance().stageTop, x1, GameCanvas.bottomEdge - (GameCanvas.sixteenthWidth + (GameCanvas.sixteenthWidth >> 1)) - 5, Graphics.BOTTOM | Graphics.LEFT);
                x1 += tileW1;
            }
            int x2 = -((scrollTick << 2) % ImageAssets.getInstance().stageTop.getWidth());
            for (int column = 0; column < 8; column++) {
                graphics.drawImage(ImageAssets.getInstance().stageTop, x2, GameCanvas.bottomEdge - GameCanvas.sixteenthWidth, Graphics.BOTTOM | Graphics.LEFT);
                x2 += tileW1;
            }
            int x3 = -((scrollTick << 3) % ImageAssets.getInstance().stageTop.getWidth());
            for (int column = 0; column < 8; column++) {
                graphics.drawImage(ImageAssets.getInstance().stageTop, x3, GameCanvas.bottomEdge, Graphics.BOTTOM | Graphics.LEFT);
                x3 += tileW1;
            }
            return;
        }
        // Stage 1 draws a black screen with single-pixel stars, each drawLine having equal ends,
        // moving left at rates set by animTick. A star at rate 3 with a 240-pixel play width sits
        // at x 240 - (3 * animTick) % 240.
        if (stage == 1) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            graphics.setColor(16777215);
            graphics.drawLine(GameCanvas.playWidth - animTick % GameCanvas.playWidth, GameCanvas.sixteenthWidth * 2, GameCanvas.playWidth - animTick % GameCanvas.playWidth, GameCanvas.sixteenthWidth * 2);
            graphics.drawLine(GameCanvas.playWidth - animTick * 3 % GameCanvas.playWidth, GameCanvas.sixteenthWidth * 3, GameCanvas.playWidth - animTick * 3 % GameCanvas.playWidth, GameCanvas.sixteenthWidth * 3);
            graphics.drawLine(GameCanvas.playWidth - animTick * 2 % GameCanvas.playWidth, GameCanvas.sixteenthWidth * 4, GameCanvas.playWidth - animTick * 2 % GameCanvas.playWidth, GameCanvas.sixteenthWidth * 4);
            graphics.drawLine(GameCanvas.playWidth - animTick / 1 % GameCanvas.playWidth, GameCanvas.sixteenthWidth * 6, GameCanvas.playWidth - animTick / 1 % GameCanvas.playWidth, GameCanvas.sixteenthWidth * 6);
            graphics.drawLine(GameCanvas.playWidth - animTick / 3 % GameCanvas.playWidth, GameCanvas.sixteenthWidth * 8, GameCanvas.playWidth - animTick / 3 % GameCanvas.playWidth, GameCanvas.sixteenthWidth * 8);
            graphics.drawLine(GameCanvas.playWidth - animTick / 2 % GameCanvas.playWidth, GameCanvas.sixteenthWidth * 9, GameCanvas.playWidth - animTick / 2 % GameCanvas.playWidth, GameCanvas.sixteenthWidth * 9);
            graphics.drawLine(GameCanvas.playWidth - animTick / 3 % GameCanvas.playWidth, GameCanvas.sixteenthWidth * 10, GameCanvas.playWidth - animTick / 3 % GameCanvas.playWidth, GameCanvas.sixteenthWidth * 10);
            graphics.drawLine(GameCanvas.playWidth - animTick / 4 % GameCanvas.playWidth, GameCanvas.sixteenthWidth * 11, GameCanvas.playWidth - animTick / 4 % GameCanvas.playWidth, GameCanvas.sixteenthWidth * 11);
            graphics.drawLine(GameCanvas.playWidth - animTick % GameCanvas.playWidth, GameCanvas.sixteenthWidth * 12, GameCanvas.playWidth - animTick % GameCanvas.playWidth, GameCanvas.sixteenthWidth * 12);
            graphics.drawLine(GameCanvas.playWidth - animTick / 2 % GameCanvas.playWidth, GameCanvas.sixteenthWidth * 13, GameCanvas.playWidth - animTick / 2 % GameCanvas.playWidth, GameCanvas.sixteenthWidth * 13);
            graphics.drawLine(GameCanvas.playWidth - animTick / 1 % GameCanvas.playWidth, GameCanvas.sixteenthWidth * 14, GameCanvas.playWidth - animTick / 1 % GameCanvas.playWidth, GameCanvas.sixteenthWidth * 14);
            graphics.drawLine(GameCanvas.playWidth - animTick / 1 % GameCanvas.playWidth, GameCanvas.sixteenthWidth * 6, GameCanvas.playWidth - animTick / 1 % GameCanvas.playWidth, GameCanvas.sixteenthWidth * 6);
            graphics.drawLine(GameCanvas.playWidth - animTick / 3 % GameCanvas.playWidth, GameCanvas.sixteenthWidth * 8, GameCanvas.playWidth - animTick / 3 % GameCanvas.playWidth, GameCanvas.sixteenthWidth * 8);
            graphics.drawLine(GameCanvas.playWidth - animTick / 2 % GameCanvas.playWidth, GameCanvas.sixteenthWidth * 9, GameCanvas.playWidth - animTick / 2 % GameCanvas.playWidth, GameCanvas.sixteenthWidth * 9);
            graphics.drawLine(GameCanvas.playWidth - animTick * 3 % GameCanvas.playWidth, GameCanvas.sixteenthWidth * 10, GameCanvas.playWidth - animTick * 3 % GameCanvas.playWidth, GameCanvas.sixteenthWidth * 10);
            graphics.drawLine(GameCanvas.playWidth - animTick * 2 % GameCanvas.playWidth, GameCanvas.sixteenthWidth * 11, GameCanvas.playWidth - animTick * 2 % GameCanvas.playWidth, GameCanvas.sixteenthWidth * 11);
            graphics.drawLine(GameCanvas.playWidth - animTick % GameCanvas.playWidth, GameCanvas.sixteenthWidth * 12, GameCanvas.playWidth - animTick % GameCanvas.playWidth, GameCanvas.sixteenthWidth * 12);
            return;
        }
        if (stage == 2) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            // Stage 2 stops scrolling once the boss sequence begins. This change is made while
            // drawing, which runs on each play step on both peers, so it lands on the same frame
            // on both.
            if (bossActive) {
                scrollSpeed = 0;
            }
            checkTileCollisions();
            return;
        }
        if (stage == 3) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            // In stage 3 during the boss, cell 1 of the top row repeats along the top and bottom
            // of the play area, and tile collisions no longer run. The speed drops by 1 on each
            // fifth tick until it reaches half a sixteenthWidth, so 16 falls to 8 over 40 ticks.
            if (bossActive) {
                // With tileWidth 20, scrollSpeed 8 and scrollTick 45, the offset is (45 % 20) * 8
                // = 40, so the walls start at x -40.
                int x = -(scrollTick % tileWidth * scrollSpeed);
                for (int column = 0; column < 20; column++) {
                    GameCanvas.drawClippedImage(graphics, ImageAssets.getInstance().stageHeader, tileWidth, 0, tileWidth, tileHeight, x, GameCanvas.originY);
                    GameCanvas.drawClippedImage(graphics, ImageAssets.getInstance().stageHeader, tileWidth, 0, tileWidth, tileHeight, x, GameCanvas.bottomEdge - tileHeight);
                    x += tileWidth;
                }
                if (scrollTick % 5 == 0 && scrollSpeed > GameCanvas.sixteenthWidth >> 1) {
                    scrollSpeed--;
                    return;
                }
                return;
            }
            checkTileCollisions();
            return;
        }
        // Stage 4 draws a filled backdrop with a stageFrame row standing on a stageHeader floor at
        // bottomEdge; the floor's height matches the wall test in handleCollisions.
        if (stage == 4) {
            graphics.setColor(4957625);
            graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            int x = -(scrollTick % ImageAssets.getInstance().stageHeader.getWidth() * scrollSpeed);
            int tileW = ImageAssets.getInstance().stageHeader.getWidth();
            for (int column = 0; column < 15; column++) {
                graphics.drawImage(ImageAssets.getInstance().stageFrame, x, GameCanvas.bottomEdge - ImageAssets.getInstance().stageHeader.getHeight(), Graphics.BOTTOM | Graphics.LEFT);
                graphics.drawImage(ImageAssets.getInstance().stageHeader, x, GameCanvas.bottomEdge, Graphics.BOTTOM | Graphics.LEFT);
                x += tileW;
            }
            return;
        }
        // Stage 5 draws stageHeader rows half outside the play area at the top and bottom,
        // matching the half-height walls in handleCollisions.
        if (stage == 5) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            int x = -(scrollTick % ImageAssets.getInstance().stageHeader.getWidth() * scrollSpeed);
            int tileW = ImageAssets.getInstance().stageHeader.getWidth();
            for (int column = 0; column < 15; column++) {
                graphics.drawImage(ImageAssets.getInstance().stageHeader, x, GameCanvas.originY - (ImageAssets.getInstance().stageHeader.getHeight() >> 1), Graphics.TOP | Graphics.LEFT);
                graphics.drawImage(ImageAssets.getInstance().stageHeader, x, GameCanvas.bottomEdge + (ImageAssets.getInstance().stageHeader.getHeight() >> 1), Graphics.BOTTOM | Graphics.LEFT);
                x += tileW;
            }
            return;
        }
        // Stage 6 moves one pixel per tick, the speed set by loadTileMap.
        if (stage == 6) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            int x = -(scrollTick % ImageAssets.getInstance().stageFrame.getWidth() * scrollSpeed);
            int tileW = ImageAssets.getInstance().stageFrame.getWidth();
            for (int column = 0; column < 10; column++) {
                graphics.drawImage(ImageAssets.getInstance().stageFrame, x, GameCanvas.originY, Graphics.TOP | Graphics.LEFT);
                x += tileW;
            }
            return;
        }
        if (stage == 7) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            // Stage 7 scrolls downward. Tiles start at bottomEdge plus the offset and stack
            // upward, 29 per side, anchored top-left on the left and top-right on the right.
            int x = scrollTick % ImageAssets.getInstance().stageHeader.getHeight() * scrollSpeed + GameCanvas.bottomEdge;
            int tileH = ImageAssets.getInstance().stageHeader.getHeight();
            for (int row = 28; row >= 0; row--) {
                graphics.drawImage(ImageAssets.getInstance().stageHeader, GameCanvas.originX - (ImageAssets.getInstance().stageHeader.getWidth() >> 1), x, Graphics.TOP | Graphics.LEFT);
                graphics.drawImage(ImageAssets.getInstance().stageHeader, GameCanvas.rightEdge + (ImageAssets.getInstance().stageHeader.getWidth() >> 1), x, Graphics.TOP | Graphics.RIGHT);
                x -= tileH;
            }
            return;
        }
    }

    private void updateResults() {
        // The results screen moves on only while the peer is not paused.
        paused = false;
        if (!peerPaused) {
            animTick++;
            if (exiting) {
                // Keys are polled and dropped while the ships fly off.
                canvas.pollKeyOnce();
                // After the last stage the ships fly up, faster each step. Once shipA is above
                // originY the credits start with the stage 0 images; until then creditsY is kept
                // at bottomEdge.
                if (stage >= 7) {
                    sceneState.shipA.posY -= exitStep;
                    sceneState.shipB.posY -= exitStep;
                    exitStep++;
                    if (sceneState.shipA.posY < GameCanvas.originY) {
                        ImageAssets.getInstance().loadStageImages(0);
                        phase = 3;
                    }
                    creditsY = GameCanvas.bottomEdge;
                    return;
                }
                // Otherwise the ships fly right at speeds 2, 3, 4 and so on, covering 2 + 3 + 4 +
                // 5 = 14 pixels after four steps.
                sceneState.shipA.posX += exitStep;
                sceneState.shipB.posX += exitStep;
                exitStep++;
                // The fly-right ends only when both ships are past rightEdge. Pickup bonus: more
                // than 15 gives a life and 11 to 15 gives a bomb; each counted pickup also
                // adds 10 points.
                if (sceneState.shipA.posX > GameCanvas.rightEdge && sceneState.shipB.posX > GameCanvas.rightEdge) {
                    phase = 0;
                    if (stageItemsA > 15) {
                        sceneState.shipA.addLife();
                    } else if (stageItemsA > 10) {
                        sceneState.shipA.addBomb();
                    }
                    if (stageItemsB > 15) {
                        sceneState.shipB.addLife();
                    } else if (stageItemsB > 10) {
                        sceneState.shipB.addBomb();
                    }
                    sceneState.shipA.score += stageItemsA * 10;
                    sceneState.shipB.score += stageItemsB * 10;
                    advanceStage();
                    return;
                }
            } else if (waitTick >= 50) {
                if (GalaxyOdyssey.inGame) {
                    if ((keyState & 0x80) != 0 || (keyState & 0x2000) != 0 || (keyState & 0x20) != 0) {
                        exiting = true;
                        exitStep = 2;
                        return;
                    }
                } else if ((remoteKeyState & 0x80) != 0 || (remoteKeyState & 0x2000) != 0 || (remoteKeyState & 0x20) != 0) {
                    exiting = true;
                    exitStep = 2;
                    return;
                }
            } else {
                waitTick++;
            }
        }
    }

    private void updateCredits() {
        // Credits run until creditsY falls below -(playHeight + 80) or this side presses 0x80.
        // They then end for this side only, through stop and the main menu.
        paused = false;
        if (SaveData.musicEnabled) {
            MusicPlayer.getInstance().restart();
        }
        if (this.creditsY > -(GameCanvas.playHeight + 80) && (keyState & 0x80) == 0) {
            // Stage is set to 0 so that drawBackground shows the stage 0 scene behind the credits.
            stage = 0;
            drawBackground();
            int x;
            int y;
            // The ships alternate between frames 0 and 1 of their 5-frame strips on even and odd
            // scrollTick.
            if (scrollTick % 2 == 0) {
                x = 0;
                y = 0;
            } else {
                y = ImageAssets.getInstance().redShipImage.getWidth() / 5;
                x = ImageAssets.getInstance().blueShipImage.getWidth() / 5;
            }
            // Three red ships and two blue ships are drawn at fixed spots.
            GameCanvas.drawClippedImage(graphics, ImageAssets.getInstance().redShipImage, y, 0, ImageAssets.getInstance().redShipImage.getWidth() / 5, ImageAssets.getInstance().redShipImage.getHeight(), GameCanvas.sixteenthWidth * 3,
                    GameCanvas.centerY - GameCanvas.sixteenthWidth - (ImageAssets.getInstance().redShipImage.getHeight() >> 1));
            GameCanvas.drawClippedImage(graphics, ImageAssets.getInstance().redShipImage, y, 0, ImageAssets.getInstance().redShipImage.getWidth() / 5, ImageAssets.getInstance().redShipImage.getHeight(), GameCanvas.sixteenthWidth * 3,
                    GameCanvas.centerY + GameCanvas.sixteenthWidth - (ImageAssets.getInstance().redShipImage.getHeight() >> 1));
            GameCanvas.drawClippedImage(graphics, ImageAssets.getInstance().redShipImage, y, 0, ImageAssets.getInstance().redShipImage.getWidth() / 5, ImageAssets.getInstance().redShipImage.getHeight(), GameCanvas.sixteenthWidth * 8,
                    GameCanvas.centerY - (ImageAssets.getInstance().redShipImage.getHeight() >> 1));
            GameCanvas.drawClippedImage(graphics, ImageAssets.getInstance().blueShipImage, x, 0, ImageAssets.getInstance().blueShipImage.getWidth() / 5, ImageAssets.getInstance().blueShipImage.getHeight(), GameCanvas.sixteenthWidth * 8,
                    GameCanvas.centerY - GameCanvas.sixteenthWidth * 3 - (ImageAssets.getInstance().blueShipImage.getHeight() >> 1));
            GameCanvas.drawClippedImage(graphics, ImageAssets.getInstance().blueShipImage, x, 0, ImageAssets.getInstance().blueShipImage.getWidth() / 5, ImageAssets.getInstance().blueShipImage.getHeight(), GameCanvas.sixteenthWidth * 8,
                    GameCanvas.halfHeight + GameCanvas.sixteenthWidth * 4 - (ImageAssets.getInstance().blueShipImage.getHeight() >> 1));
            // Credit lines are clipped to the play area and spaced two large-font lines apart, and
            // they move up 1 pixel every fourth scrollTick.
            graphics.setClip(0, GameCanvas.originY, GameCanvas.screenWidth, GameCanvas.playHeight);
            int textY = this.creditsY;
            graphics.setFont(GameCanvas.largeFont);
            graphics.setColor(0);
            for (int line = 0; line < Strings.creditLines.length; line++) {
                graphics.drawString(Strings.creditLines[line], GameCanvas.halfWidth, textY, Graphics.TOP | Graphics.HCENTER);
                textY += GameCanvas.largeFont.getHeight() << 1;
            }
            if (scrollTick % 4 == 0) {
                this.creditsY--;
            }
            graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            drawSoftKeys(-1, 1);
            return;
        }
        stop();
        GalaxyOdyssey.instance.showMenu(false);
    }

    private void drawResults() {
        // Drawn only in phase 2. When the results update has just set phase 0 or 3, this frame is
        // skipped.
        if (running && this.phase != 0 && this.phase != 3) {
            drawBackground();
            sceneState.boss.draw(graphics);
            sceneState.shipA.render(graphics);
            sceneState.shipB.render(graphics);
            drawHud();
            // While the ships fly off, only the scene and the HUD are drawn.
            if (exiting) {
                if (GalaxyOdyssey.inGame && waitTick >= 50) {
                    drawSoftKeys(-1, 3);
                    return;
                }
            } else {
                graphics.setColor(0);
                // The panel spans the play area with four sixteenthWidth free above and below,
                // framed black and then white around the panel colour.
                graphics.drawRect(GameCanvas.sixteenthWidth >> 1, GameCanvas.originY + (GameCanvas.sixteenthWidth << 2), GameCanvas.rightEdge - (GameCanvas.sixteenthWidth >> 1) * 2, GameCanvas.playHeight - (GameCanvas.sixteenthWidth << 2) * 2);
                graphics.setColor(16777215);
                graphics.drawRect((GameCanvas.sixteenthWidth >> 1) + 1, GameCanvas.originY + (GameCanvas.sixteenthWidth << 2) + 1, GameCanvas.rightEdge - (GameCanvas.sixteenthWidth >> 1) * 2 - 2, GameCanvas.playHeight - (GameCanvas.sixteenthWidth << 2) * 2 - 2);
                graphics.setColor(6643319);
                graphics.fillRect((GameCanvas.sixteenthWidth >> 1) + 2, GameCanvas.originY + (GameCanvas.sixteenthWidth << 2) + 2, GameCanvas.rightEdge - (GameCanvas.sixteenthWidth >> 1) * 2 - 3, GameCanvas.playHeight - (GameCanvas.sixteenthWidth << 2) * 2 - 3);
                graphics.setColor(16777215);
                int lineY = GameCanvas.originY + (GameCanvas.sixteenthWidth << 2) + 6;
                // The panel shows shipA's numbers only: points this stage as score minus
                // startScoreA, counted pickups, their sum with 10 per pickup, and a bonus text for
                // more than 15, 11 to 15 or fewer pickups. Lines are one large-font height plus 1
                // apart. 2300 points and 12 pickups give a total of 2420 and bonusMidText.
                graphics.drawString(new StringBuffer(String.valueOf(Strings.stageScoreLabel)).append(sceneState.shipA.score - startScoreA).toString(), GameCanvas.centerX, lineY, Graphics.TOP | Graphics.HCENTER);
                int lineY1 = lineY + (GameCanvas.largeFont.getHeight() + 1);
                graphics.drawString(new StringBuffer(String.valueOf(Strings.itemsLabel)).append(stageItemsA).toString(), GameCanvas.centerX, lineY1, Graphics.TOP | Graphics.HCENTER);
                int lineY2 = lineY1 + (GameCanvas.largeFont.getHeight() + 1);
                graphics.drawString(new StringBuffer(String.valueOf(Strings.totalLabel)).append(sceneState.shipA.score - startScoreA + stageItemsA * 10).toString(), GameCanvas.centerX, lineY2,
                        Graphics.TOP | Graphics.HCENTER);
                int lineY3 = lineY2 + (GameCanvas.largeFont.getHeight() + 1);
                graphics.drawString(Strings.bonusLabel, GameCanvas.centerX, lineY3, Graphics.TOP | Graphics.HCENTER);
                int lineY4 = lineY3 + (GameCanvas.largeFont.getHeight() + 1);
                if (stageItemsA > 15) {
                    graphics.drawString(Strings.bonusHighText, GameCanvas.centerX, lineY4, Graphics.TOP | Graphics.HCENTER);
                } else if (stageItemsA > 10) {
                    graphics.drawString(Strings.bonusMidText, GameCanvas.centerX, lineY4, Graphics.TOP | Graphics.HCENTER);
                } else {
                    graphics.drawString(Strings.bonusNoneText, GameCanvas.centerX, lineY4, Graphics.TOP | Graphics.HCENTER);
                }
                // Only the inGame side shows the confirm key, since only its keys end the screen.
                if (GalaxyOdyssey.inGame && waitTick >= 50) {
                    drawSoftKeys(-1, 3);
                }
            }
        }
    }

    /**
     * Clears running so the loop ends after the pass in progress, then closes the link and
     * releases the images and the scene.
     */
    public final void stop() {
        running = false;
        GalaxyOdyssey.bluetooth.close();
        ImageAssets.getInstance().releaseEnemyImages();
        ImageAssets.getInstance().releaseGameImages();
        sceneState.release();
    }
}
