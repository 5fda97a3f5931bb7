/*
 * Drives the front-end menus. A background thread repeatedly runs the current state's input
 * handler and then its renderer, paces frames to about 70 ms, and pushes the canvas buffer to the
 * screen. Handlers read a key bitmask polled from the canvas and update shared fields: state, menu
 * indices, page and animation counters, and saved settings. Renderers read those same fields, so
 * when a handler switches screens the new screen is drawn from the next frame on. Local play ends
 * at GalaxyOdyssey.startGame through the ship select. Two-player play opens the link in
 * GalaxyOdyssey.bluetooth as host or joiner, then swaps an 11-byte record naming each side's ship
 * before startTwoPlayerGame.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

/**
 * Runs the menu screens as a state machine on its own thread. Each frame calls the handler and
 * then the draw method of the current state. States: -1 drawSplash, 0 drawTitle, 1
 * drawShipSelect, 2 drawStageSelect, 3 drawHelp, 4 drawHighScores, 5 drawSettings, 6 drawCredits,
 * 7 drawMessage, 8 drawTwoPlayerMenu, 9 drawBluetoothError, 10 drawConnecting, 11 drawJoinMenu,
 * 12 drawDeviceList, 13 drawStory. All drawing goes to the canvas buffer graphics and is shown by
 * refresh.
 */
public final class MenuScreen
implements Runnable {
    /**
     * Canvas whose buffer every frame draws into. Its pollKeyRepeat bitmask feeds each handler,
     * and its paused flag holds the frame loop.
     */
    private GameCanvas gameCanvas;
    private Graphics graphics;
    /**
     * Used only by start, to make the canvas the current displayable.
     */
    private Display display;
    /**
     * Read by updateState once per frame. Handlers write it, and the new value chooses the handler
     * and drawer from the following frame on.
     */
    private int state;
    /**
     * Written by stop from whatever thread calls it and read by the menu thread. volatile makes
     * that write visible to the loop without a lock.
     */
    private volatile boolean running;
    /**
     * Colour for rows that are not highlighted. The highlighted row always uses 16711680.
     */
    private int unselectedColor = 0x000000;
    /**
     * True while the quit dialog covers the title. handleTitleInput then reads keys for the dialog
     * only, and drawTitle paints the box.
     */
    private boolean dialogOpen;
    /**
     * Frame counter for the splash blink. drawSplash explains its cycle.
     */
    private int blinkCounter;
    /**
     * Advanced once per frame by run and never reset here. drawBackground derives the offset of
     * every scrolling row from it.
     */
    private int scrollTick;
    /**
     * Highlighted row of the two-player menu. It is kept after leaving that screen because
     * handleShipSelectInput reads it to choose between hosting and joining.
     */
    private int menuIndex;
    /**
     * Highlighted row of the join menu. The ship select sets it to 0 each time it opens state 11.
     */
    private int optionIndex;
    /**
     * False while the device search runs. handleDeviceListInput sets it once isDiscoveryDone
     * reports true, and handleJoinMenu clears it before each new search.
     */
    private boolean listReady;
    /**
     * Set together with listReady: true when getDeviceNames returned an array, false when it
     * returned null.
     */
    private boolean listHasItems;
    /**
     * Highlighted device row, clamped to 0..listItems.length - 1 and reset to 0 whenever a new
     * list arrives.
     */
    private int listIndex;
    private String[] listItems;
    /**
     * Highlighted title entry, wrapping over menuLabels. Entry 7 opens the quit dialog instead of
     * a screen.
     */
    private int mainMenuIndex;
    /**
     * Stepped through 0..7 by the 256 key bit on the title.
     */
    private int pulseFrame;
    /**
     * Chosen stage, 0-based. Stage select shows it as STAGE stageIndex + 1, and the ship select
     * passes it to startGame. Title entry 0 resets it to 0.
     */
    private int stageIndex;
    /**
     * Only 0 or 1; selects the red or blue ship.
     */
    private int shipType;
    /**
     * Frame counter for the ship select streaks and ship frames. The ship select, help and story
     * handlers each advance it once per frame. Title entry 0 and stage confirm set it to 50.
     */
    private int animTick;
    /**
     * Highlighted settings row, wrapping within settingCount.
     */
    private int settingsIndex;
    /**
     * Number of settings rows. handleSettings wraps within it and drawSettings draws that many
     * rows. The switch cases 0..2 and the label pairs 0..5 cover exactly three rows.
     */
    private int settingCount = 3;
    /**
     * Current page of the help or story screen. It indexes helpTitles and helpPages, or
     * storyTitles and storyPages.
     */
    private int pageIndex;
    /**
     * Blink phase for the arrows around a page title. Both the page handlers and drawArrowText
     * advance it; drawArrowText traces the cycle.
     */
    private int arrowPhase;

    /**
     * Requires GalaxyOdyssey.canvas and GalaxyOdyssey.instance to be set before construction.
     */
    public MenuScreen() {
        // Both globals are read once here. The fields keep these references even if the globals
        // are later replaced.
        this.gameCanvas = GalaxyOdyssey.canvas;
        // The buffer Graphics is cached. Every draw method writes through it, and only refresh
        // puts the result on screen.
        this.graphics = this.gameCanvas.bufferGraphics;
        this.display = Display.getDisplay(GalaxyOdyssey.instance);
    }

    /**
     * Runs on the caller's thread until the menu thread is started, so all loading in the logo
     * path blocks the caller. With showLogo false the menu enters state 7, which reloads common
     * images and reaches the title on its first frame.
     */
    public final void start(boolean showLogo) {
        // Setting the canvas that is already current again would queue a hideNotify for it
        // after its showNotify on some hosts, leaving the canvas paused.
        if (this.display.getCurrent() != this.gameCanvas) this.display.setCurrent(this.gameCanvas);
        // The logo screen is drawn and refreshed before the slow loads below, so it stays visible
        // while title images, the record store, saved data and strings load.
        if (showLogo) {
            ImageAssets.getInstance().loadLogos();
            this.graphics.setColor(0xFFFFFF);
            this.graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            this.graphics.drawImage(ImageAssets.getInstance().logo, GameCanvas.halfWidth, GameCanvas.halfHeight - GameCanvas.sixteenthWidth, Graphics.BOTTOM | Graphics.HCENTER);
            this.graphics.drawImage(ImageAssets.getInstance().waitImage, GameCanvas.halfWidth, GameCanvas.halfHeight + GameCanvas.sixteenthWidth, Graphics.TOP | Graphics.HCENTER);
            this.gameCanvas.refresh();
            ImageAssets.getInstance().loadTitle();
            // The store is opened before loadAll reads it. Saved flags must be loaded before the
            // music check below reads them.
            SaveData.initStore();
            SaveData.loadAll();
            StringTable.loadStrings();
            // State -1 has no case of its own in updateState. It is served by the default branch,
            // the splash.
            this.state = -1;
            // Music starts if either the music or the vibration flag is set. returnToTitle checks only
            // the music flag.
            if (SaveData.musicEnabled || SaveData.vibrationEnabled) {
                MusicPlayer.getInstance().play(0, 0);
            }
            // Clears any quit dialog left from an earlier visit, so the title opens on the plain
            // menu.
            this.dialogOpen = false;
        } else {
            this.state = 7;
        }
        // A new link object with a fixed service identifier is created on every start and replaces
        // any earlier one. The two-player screens all reach it through GalaxyOdyssey.bluetooth.
        GalaxyOdyssey.bluetooth = new BluetoothClient("532131415161718191A1B1C1D1E1F119");
        // Resets the clip to the whole screen, so menu frames are not cut by a clip left from
        // earlier drawing.
        this.graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        // running must be true before the thread starts, or the loop in run would end at once.
        this.running = true;
        new Thread(this).start();
        // Drops keys pressed during loading. run clears them again as it begins.
        this.gameCanvas.clearKeys();
    }

    /**
     * Paints the shared backdrop: four flat colour bands of 4 * sixteenthWidth each, then rows of
     * tiles, each repeating one image side by side and scrolling left at a speed tied to
     * scrollTick.
     */
    private void drawBackground() {
        this.graphics.setColor(2386873);
        this.graphics.fillRect(0, 0, GameCanvas.playWidth, GameCanvas.originY + GameCanvas.sixteenthWidth * 4);
        this.graphics.setColor(2716095);
        this.graphics.fillRect(0, GameCanvas.originY + GameCanvas.sixteenthWidth * 4, GameCanvas.playWidth, GameCanvas.sixteenthWidth * 4);
        this.graphics.setColor(2849221);
        this.graphics.fillRect(0, GameCanvas.originY + GameCanvas.sixteenthWidth * 8, GameCanvas.playWidth, GameCanvas.sixteenthWidth * 4);
        this.graphics.setColor(2981319);
        this.graphics.fillRect(0, GameCanvas.originY + GameCanvas.sixteenthWidth * 12, GameCanvas.playWidth, GameCanvas.sixteenthWidth * 4);
        // Unary minus binds before %, so the offset is -(scrollTick / 2) reduced by the tile width
        // and lies in (-width, 0]. Example: scrollTick 100 and width 40 give -50 % 40 = -10, so
        // the first tile starts 10 pixels off the left edge.
        int x = - (this.scrollTick >> 1) % ImageAssets.getInstance().stageFrame.getWidth();
        int width = ImageAssets.getInstance().stageFrame.getWidth();
        for (int i = 0; i < 9; ++i) {
            this.graphics.drawImage(ImageAssets.getInstance().stageFrame, x, 0, Graphics.TOP | Graphics.LEFT);
            x += width;
        }
        // The three stageTop rows that follow scroll 2, 4 and 8 pixels per frame, from the highest
        // row to the lowest.
        x = - (this.scrollTick << 1) % ImageAssets.getInstance().stageTop.getWidth();
        width = ImageAssets.getInstance().stageTop.getWidth();
        for (int i = 0; i < 8; ++i) {
            // Anchored at the bottom, so y is the bottom edge of each tile.
            this.graphics.drawImage(ImageAssets.getInstance().stageTop, x, GameCanvas.bottomEdge - (GameCanvas.sixteenthWidth + (GameCanvas.sixteenthWidth >> 1)) - 5, Graphics.BOTTOM | Graphics.LEFT);
            x += width;
        }
        // width still holds stageTop's width from above, and this row and all later ones rely on
        // it.
        x = - (this.scrollTick << 2) % ImageAssets.getInstance().stageTop.getWidth();
        for (int i = 0; i < 8; ++i) {
            this.graphics.drawImage(ImageAssets.getInstance().stageTop, x, GameCanvas.bottomEdge - GameCanvas.sixteenthWidth, Graphics.BOTTOM | Graphics.LEFT);
            x += width;
        }
        x = - (this.scrollTick << 3) % ImageAssets.getInstance().stageTop.getWidth();
        for (int i = 0; i < 8; ++i) {
            this.graphics.drawImage(ImageAssets.getInstance().stageTop, x, GameCanvas.bottomEdge, Graphics.BOTTOM | Graphics.LEFT);
            x += width;
        }
        // When the play area reaches the bottom of the screen, nothing lies below bottomEdge. The
        // two extra rows are therefore drawn only on taller screens.
        if (GameCanvas.bottomEdge == GameCanvas.screenHeight) return;
        // Here the minus is applied after %. For a non-negative tick that gives the same value as
        // the other rows' form. This row moves 12 pixels per frame and the last one 16.
        x = - (this.scrollTick * 12 % ImageAssets.getInstance().stageTop.getWidth());
        for (int i = 0; i < 6; ++i) {
            this.graphics.drawImage(ImageAssets.getInstance().stageTop, x, GameCanvas.screenHeight - GameCanvas.sixteenthWidth, Graphics.BOTTOM | Graphics.LEFT);
            x += width;
        }
        x = - (this.scrollTick << 4) % ImageAssets.getInstance().stageTop.getWidth();
        for (int i = 0; i < 6; ++i) {
            this.graphics.drawImage(ImageAssets.getInstance().stageTop, x, GameCanvas.screenHeight, Graphics.BOTTOM | Graphics.LEFT);
            x += width;
        }
    }

    private void waitForKey() {
        // Any nonzero key bitmask ends the splash. The title handler runs from the next frame.
        if (this.gameCanvas.pollKeyRepeat() == 0) return;
        this.state = 0;
    }

    /**
     * Shows the text while blinkCounter is at most 5. After the first pass, the counter reaching
     * 10 drops to 0 and the ++ makes it 1. Counters 1..5 then show the text and 6..10 hide it, a
     * 10-frame cycle split five and five.
     */
    private void drawSplash() {
        this.graphics.drawImage(ImageAssets.getInstance().smallLogo, GameCanvas.halfWidth, GameCanvas.screenHeight, Graphics.BOTTOM | Graphics.HCENTER);
        if (this.blinkCounter <= 5) {
            this.graphics.setColor(0xFFFFFF);
            this.graphics.setFont(GameCanvas.largeFont);
            this.graphics.drawString(StringTable.splashText, GameCanvas.halfWidth, GameCanvas.screenHeight - (GameCanvas.sixteenthWidth << 2), Graphics.BOTTOM | Graphics.HCENTER);
        } else if (this.blinkCounter == 10) {
            this.blinkCounter = 0;
        }
        ++this.blinkCounter;
    }

    /**
     * Serves state 7. It switches to state 0 at once, so updateState still calls drawMessage for
     * this one frame and the title is drawn from the next frame on.
     */
    private void returnToTitle() {
        ImageAssets.getInstance().loadCommonImages();
        this.state = 0;
        this.dialogOpen = false;
        if (!SaveData.musicEnabled) return;
        MusicPlayer.getInstance().play(0, 0);
    }

    private void drawMessage() {
        this.graphics.setColor(0);
        this.graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        this.graphics.setFont(GameCanvas.largeFont);
        // Bottom-anchored half a font height above halfHeight, so the text's box ends just above
        // the middle of the screen.
        this.graphics.drawString(Strings.messageText, GameCanvas.halfWidth, GameCanvas.halfHeight - (GameCanvas.largeFont.getHeight() >> 1), Graphics.BOTTOM | Graphics.HCENTER);
    }

    /**
     * Frame loop of the menu thread. Each pass updates the current state, advances scrollTick,
     * shows the buffer, then waits out the rest of a 70 ms budget.
     */
    public final void run() {
        try {
            this.gameCanvas.clearKeys();
            while (this.running) {
                // While the canvas is paused nothing is updated or drawn and scrollTick holds
                // still. Frames resume as soon as paused clears.
                if (this.gameCanvas.paused) continue;
                long l = System.currentTimeMillis();
                this.updateState();
                ++this.scrollTick;
                // stop may have been called while updateState ran. The refresh is then skipped and
                // the loop ends at its next check.
                if (!this.running) continue;
                this.gameCanvas.refresh();
                l = System.currentTimeMillis() - l;
                // Example: a 30 ms frame waits 40 ms, while a frame of 70 ms or more only yields,
                // so slow frames run back to back. wait needs this object's monitor, hence the
                // synchronized block; a notify on this object would end the wait early.
                if (l < 70L) {
                    synchronized (this) {
                        this.wait(70L - l);
                        continue;
                    }
                }
                Thread.yield();
            }
            return;
        }
        catch (Exception e) {
            e.printStackTrace();
            return;
        }
    }

    private void updateState() {
        // Each case runs the handler before the drawer, so when a handler switches state the
        // drawer of the old state still runs in this frame. Drawers such as drawConnecting
        // therefore return early when their screen has just been left.
        switch (this.state) {
            case 0: {
                this.handleTitleInput();
                this.drawTitle();
                return;
            }
            case 1: {
                this.handleShipSelectInput();
                this.drawShipSelect();
                return;
            }
            case 2: {
                this.handleStageSelect();
                this.drawStageSelect();
                return;
            }
            case 3: {
                this.handleHelpInput();
                this.drawHelp();
                return;
            }
            case 4: {
                this.handleHighScoresInput();
                this.drawHighScores();
                return;
            }
            case 5: {
                this.handleSettings();
                this.drawSettings();
                return;
            }
            case 6: {
                this.handleCreditsInput();
                this.drawCredits();
                return;
            }
            case 7: {
                this.returnToTitle();
                this.drawMessage();
                return;
            }
            case 8: {
                this.handleTwoPlayerMenu();
                this.drawTwoPlayerMenu();
                return;
            }
            case 9: {
                this.handleBluetoothErrorInput();
                this.drawBluetoothError();
                return;
            }
            case 10: {
                this.handleConnecting();
                this.drawConnecting();
                return;
            }
            case 11: {
                this.handleJoinMenu();
                this.drawJoinMenu();
                return;
            }
            case 12: {
                this.handleDeviceListInput();
                this.drawDeviceList();
                return;
            }
            case 13: {
                this.handleStoryInput();
                this.drawStory();
                return;
            }
            // State -1, set by start after the logo, shows the splash until any key is pressed.
            default: {
                this.waitForKey();
                this.drawSplash();
                return;
            }
        }
    }

    /**
     * State 8. menuIndex is clamped, not wrapped. Entry 2 opens the pages of state 13; the others
     * go to the ship select. handleShipSelectInput later reads menuIndex to choose between
     * startServer and state 11.
     */
    private void handleTwoPlayerMenu() {
        int keys;
        // Back leaves for the title without touching menuIndex. Title entry 2 resets it to 0 on
        // the next visit anyway.
        if (((keys = this.gameCanvas.pollKeyRepeat()) & 64) != 0) {
            this.state = 0;
            return;
        }
        // Up and down stop at the ends rather than wrapping. Example: with three labels, menuIndex
        // stays within 0..2.
        if ((keys & 2) != 0 || (keys & 1024) != 0) {
            if (this.menuIndex > 0) {
                --this.menuIndex;
            }
        }
        if ((keys & 4) != 0 || (keys & 65536) != 0) {
            if (this.menuIndex < StringTable.twoPlayerLabels.length - 1) {
                ++this.menuIndex;
            }
        }
        if ((keys & 32) != 0 || (keys & 8192) != 0 || (keys & 128) != 0) {
            if (this.menuIndex == 2) {
                this.pageIndex = 0;
                this.state = 13;
                return;
            }
            // Ship select opens on ship 0, and menuIndex is left as chosen for
            // handleShipSelectInput. animTick is not set on this path, so the streaks continue
            // from its last value.
            this.shipType = 0;
            this.state = 1;
        }
    }

    private void drawTwoPlayerMenu() {
        this.drawBackground();
        this.graphics.setFont(GameCanvas.smallFont);
        this.graphics.setColor(0xFFFFFF);
        this.graphics.drawString(StringTable.menuLabels[2], GameCanvas.halfWidth, GameCanvas.sixteenthWidth, Graphics.TOP | Graphics.HCENTER);
        this.graphics.setFont(GameCanvas.largeFont);
        // Rows start 4 * sixteenthWidth down and step by one and a half font heights. Example: a
        // 14-pixel font gives 14 + 7 = 21 pixels per row.
        int y = GameCanvas.sixteenthWidth * 4;
        int i = 0;
        while (i < StringTable.twoPlayerLabels.length) {
            if (i == this.menuIndex) {
                this.graphics.setColor(16711680);
            } else {
                this.graphics.setColor(this.unselectedColor);
            }
            this.graphics.drawString(StringTable.twoPlayerLabels[i], GameCanvas.halfWidth, y, Graphics.TOP | Graphics.HCENTER);
            y += GameCanvas.largeFont.getHeight() + (GameCanvas.largeFont.getHeight() >> 1);
            ++i;
        }
        // Left button image 0 and right image 3, the pair most list screens here use.
        this.drawButtons(0, 3);
    }

    /**
     * State 10. While the link has started, confirm cancels back to the ship select. Once a peer
     * connects, this side is marked inGame and exchangeData runs in this same frame. If the link
     * has not started, the screen falls to state 9.
     */
    private void handleConnecting() {
        int keys = this.gameCanvas.pollKeyRepeat();
        if (GalaxyOdyssey.bluetooth.started) {
            if ((keys & 32) != 0 || (keys & 8192) != 0 || (keys & 128) != 0) {
                GalaxyOdyssey.bluetooth.close();
                this.state = 1;
                return;
            }
            // Until the link reports connected, each frame returns here and drawConnecting redraws
            // the waiting screen.
            if (!GalaxyOdyssey.bluetooth.connected) return;
            GalaxyOdyssey.inGame = true;
            // exchangeData blocks this menu thread until the peer's record arrives or the link
            // drops, so no frames are drawn meanwhile.
            this.exchangeData();
            return;
        }
        // Whenever started is false, the link is closed before state 9 shows the error.
        GalaxyOdyssey.bluetooth.close();
        this.state = 9;
    }

    private void drawConnecting() {
        // Skips the frame in which handleConnecting has just closed the link and left for state
        // 9.
        if (!GalaxyOdyssey.bluetooth.started) return;
        this.drawBackground();
        this.graphics.setFont(GameCanvas.smallFont);
        this.graphics.setColor(0xFFFFFF);
        this.graphics.drawString(StringTable.hostTitle, GameCanvas.halfWidth, GameCanvas.sixteenthWidth, Graphics.TOP | Graphics.HCENTER);
        this.graphics.setColor(this.unselectedColor);
        this.graphics.setFont(GameCanvas.largeFont);
        // Fixed y positions from 50 to 120 place these lines whatever the screen height. The local
        // name and address are upper-cased, and the address is wrapped in the bracket strings.
        this.graphics.drawString(StringTable.waitingOnText, GameCanvas.halfWidth, 50, Graphics.TOP | Graphics.HCENTER);
        this.graphics.drawString(StringTable.thisDeviceText, GameCanvas.halfWidth, 65, Graphics.TOP | Graphics.HCENTER);
        this.graphics.drawString(GalaxyOdyssey.bluetooth.localName.toUpperCase(), GameCanvas.halfWidth, 80, Graphics.TOP | Graphics.HCENTER);
        this.graphics.drawString(new StringBuffer().append(StringTable.openBracket).append(GalaxyOdyssey.bluetooth.localAddress.toUpperCase()).append(StringTable.closeBracket).toString(), GameCanvas.halfWidth, 95, Graphics.TOP | Graphics.HCENTER);
        this.graphics.setColor(16711680);
        this.graphics.drawString(StringTable.pleaseWaitText, GameCanvas.halfWidth, 120, Graphics.TOP | Graphics.HCENTER);
        this.drawButtons(-1, 3);
    }

    /**
     * State 11. optionIndex wraps over joinLabels. Option 0 starts a device search and opens state
     * 12 with the list not yet built.
     */
    private void handleJoinMenu() {
        int keys;
        if (((keys = this.gameCanvas.pollKeyRepeat()) & 64) != 0) {
            this.state = 1;
            return;
        }
        if ((keys & 2) != 0 || (keys & 1024) != 0) {
            // The index wraps both ways. Example: with two labels, up from 0 goes to 1 and down
            // from 1 goes to 0.
            --this.optionIndex;
            if (this.optionIndex < 0) {
                this.optionIndex = StringTable.joinLabels.length - 1;
            }
        }
        if ((keys & 4) != 0 || (keys & 65536) != 0) {
            ++this.optionIndex;
            if (this.optionIndex > StringTable.joinLabels.length - 1) {
                this.optionIndex = 0;
            }
        }
        if ((keys & 32) != 0 || (keys & 8192) != 0 || (keys & 128) != 0) {
            if (this.optionIndex == 0) {
                // startDiscovery's result picks the screen. True opens the device list in its
                // searching phase; false closes the link and shows the error.
                if (GalaxyOdyssey.bluetooth.startDiscovery()) {
                    this.listReady = false;
                    this.state = 12;
                    return;
                }
                GalaxyOdyssey.bluetooth.close();
                this.state = 9;
                return;
            }
            // Any other option acts only when hasLastHost is set. It reconnects to the stored
            // lastHostUrl as the service URL; otherwise confirm does nothing.
            if (SaveData.hasLastHost) {
                BluetoothClient bluetoothClient = GalaxyOdyssey.bluetooth;
                bluetoothClient.setServiceUrl(SaveData.lastHostUrl);
                if (bluetoothClient.openChannel()) {
                    // inGame false marks this side as the joiner before exchangeData runs. The
                    // hosting side sets it true in handleConnecting.
                    GalaxyOdyssey.inGame = false;
                    SaveData.hasLastHost = true;
                    // Stores the link's serviceUrl, so the next reconnect uses what the link
                    // reports.
                    SaveData.lastHostUrl = GalaxyOdyssey.bluetooth.serviceUrl;
                    SaveData.saveProfile();
                    this.exchangeData();
                    return;
                }
                // A failed openChannel closes the link and shows the error screen. The menu stays
                // on state 9 until back.
                GalaxyOdyssey.bluetooth.close();
                this.state = 9;
            }
        }
    }

    private void drawJoinMenu() {
        this.drawBackground();
        this.graphics.setFont(GameCanvas.smallFont);
        this.graphics.setColor(0xFFFFFF);
        this.graphics.drawString(StringTable.menuLabels[2], GameCanvas.halfWidth, GameCanvas.sixteenthWidth, Graphics.TOP | Graphics.HCENTER);
        this.graphics.setFont(GameCanvas.largeFont);
        // Rows use the same start and spacing as the two-player menu, with optionIndex
        // highlighted.
        int y = GameCanvas.sixteenthWidth * 4;
        int i = 0;
        while (i < StringTable.joinLabels.length) {
            if (i == this.optionIndex) {
                this.graphics.setColor(16711680);
            } else {
                this.graphics.setColor(this.unselectedColor);
            }
            this.graphics.drawString(StringTable.joinLabels[i], GameCanvas.halfWidth, y, Graphics.TOP | Graphics.HCENTER);
            y += GameCanvas.largeFont.getHeight() + (GameCanvas.largeFont.getHeight() >> 1);
            ++i;
        }
        this.drawButtons(0, 3);
    }

    private void drawDeviceList() {
        // Nothing is drawn unless the link reports searching. That covers the frame in which the
        // handler has just closed the link.
        if (!GalaxyOdyssey.bluetooth.searching) return;
        this.drawBackground();
        this.graphics.setFont(GameCanvas.smallFont);
        this.graphics.setColor(0xFFFFFF);
        this.graphics.drawString(StringTable.menuLabels[2], GameCanvas.halfWidth, GameCanvas.sixteenthWidth, Graphics.TOP | Graphics.HCENTER);
        this.graphics.setFont(GameCanvas.largeFont);
        // Three layouts: a ready list with names, a ready list without names, or a search still
        // running.
        if (this.listReady) {
            if (this.listHasItems) {
                int y = GameCanvas.sixteenthWidth * 4;
                int i = 0;
                while (i < this.listItems.length) {
                    if (i == this.listIndex) {
                        this.graphics.setColor(16711680);
                    } else {
                        this.graphics.setColor(this.unselectedColor);
                    }
                    this.graphics.drawString(this.listItems[i], GameCanvas.halfWidth, y, Graphics.TOP | Graphics.HCENTER);
                    y += GameCanvas.largeFont.getHeight() + (GameCanvas.largeFont.getHeight() >> 1);
                    ++i;
                }
                this.drawButtons(0, 3);
                return;
            }
            // With no names only the left button image is drawn. That matches the handler, which
            // reacts only to back in this case.
            this.graphics.drawString(StringTable.noDevicesText, GameCanvas.halfWidth, 55, Graphics.TOP | Graphics.HCENTER);
            this.drawButtons(0, -1);
            return;
        } else {
            this.graphics.setColor(16711680);
            this.graphics.drawString(StringTable.pleaseWaitText, GameCanvas.halfWidth, 60, Graphics.TOP | Graphics.HCENTER);
            this.graphics.setColor(this.unselectedColor);
            // While searching, the screen shows getDeviceCount and a percentage of
            // getSearchedCount over it, both read fresh each frame.
            int deviceCount = GalaxyOdyssey.bluetooth.getDeviceCount();
            this.graphics.drawString(new StringBuffer().append(StringTable.devicesLabel).append(deviceCount).toString(), GameCanvas.halfWidth, 85, Graphics.TOP | Graphics.HCENTER);
            int searchedCount = GalaxyOdyssey.bluetooth.getSearchedCount();
            // Integer percentage, truncated. Example: 2 of 3 gives 66. With no devices searched it
            // shows 0.
            int percent = searchedCount <= 0 ? 0 : searchedCount * 100 / deviceCount;
            this.graphics.drawString(new StringBuffer().append(StringTable.searchLabel).append(percent).append(StringTable.percentSign).toString(), GameCanvas.halfWidth, 100, Graphics.TOP | Graphics.HCENTER);
            this.drawButtons(-1, 3);
            return;
        }
    }

    private void handleBluetoothErrorInput() {
        // Only back leaves, and it goes to the title rather than to any two-player screen.
        if ((this.gameCanvas.pollKeyRepeat() & 64) == 0) return;
        this.state = 0;
    }

    private void drawBluetoothError() {
        this.drawBackground();
        this.graphics.setFont(GameCanvas.smallFont);
        this.graphics.setColor(0xFFFFFF);
        this.graphics.drawString(StringTable.bluetoothTitle, GameCanvas.halfWidth, GameCanvas.sixteenthWidth, Graphics.TOP | Graphics.HCENTER);
        this.graphics.setFont(GameCanvas.largeFont);
        this.graphics.setColor(this.unselectedColor);
        this.graphics.drawString(StringTable.connectionFailedText, GameCanvas.halfWidth, GameCanvas.sixteenthWidth * 4, Graphics.TOP | Graphics.HCENTER);
        this.drawButtons(0, -1);
    }

    /**
     * State 13. pageIndex wraps over 0..storyTitles.length - 2, so the last storyTitles entry never
     * becomes a page. Back sets state 8 without returning, so left and right are still applied
     * this frame.
     */
    private void handleStoryInput() {
        int keys;
        if (((keys = this.gameCanvas.pollKeyRepeat()) & 64) != 0) {
            this.state = 8;
        }
        if ((keys & 8) != 0 || (keys & 4096) != 0) {
            --this.pageIndex;
            if (this.pageIndex < 0) {
                this.pageIndex = StringTable.storyTitles.length - 2;
            }
        }
        if ((keys & 16) != 0 || (keys & 16384) != 0) {
            ++this.pageIndex;
            if (this.pageIndex > StringTable.storyTitles.length - 2) {
                this.pageIndex = 0;
            }
        }
        // animTick and arrowPhase advance every frame. arrowPhase resets once it has passed 10,
        // and drawArrowText advances it again in the same frame.
        ++this.animTick;
        if (this.arrowPhase < 10) {
            ++this.arrowPhase;
            return;
        }
        this.arrowPhase = 0;
    }

    private void drawStory() {
        this.drawBackground();
        this.graphics.setFont(GameCanvas.smallFont);
        this.graphics.setColor(0xFFFFFF);
        this.graphics.drawString(StringTable.menuLabels[3], GameCanvas.halfWidth, 5, Graphics.TOP | Graphics.HCENTER);
        int y = 40;
        this.graphics.setFont(GameCanvas.largeFont);
        this.graphics.setColor(this.unselectedColor);
        // The counter's total is storyTitles.length - 1, matching the page range. Example: with
        // four titles the pages read (1/3) to (3/3). storyPages needs an entry for each of these
        // pages.
        this.drawArrowText(this.graphics, new StringBuffer().append(StringTable.storyTitles[this.pageIndex]).append("(").append(this.pageIndex + 1).append("/").append(StringTable.storyTitles.length - 1).append(")").toString(), 40);
        int lineY = y + 20;
        int i = 0;
        while (i < StringTable.storyPages[this.pageIndex].length) {
            this.graphics.drawString(StringTable.storyPages[this.pageIndex][i], GameCanvas.halfWidth, lineY, Graphics.TOP | Graphics.HCENTER);
            // Body lines step 16 pixels, starting 20 below the title.
            lineY += 16;
            ++i;
        }
        this.drawButtons(0, 3);
    }

    /**
     * A negative index hides that button. The left button is anchored at the bottom-left corner,
     * the right one at the bottom-right.
     */
    private void drawButtons(int leftIndex, int rightIndex) {
        this.graphics.setColor(0);
        this.graphics.setFont(GameCanvas.largeFont);
        if (leftIndex >= 0) {
            // Images come from ImageAssets.subButtonImages, so any non-negative index must lie
            // within that array.
            this.graphics.drawImage(ImageAssets.getInstance().subButtonImages[leftIndex], 0, GameCanvas.screenHeight, Graphics.BOTTOM | Graphics.LEFT);
        }
        if (rightIndex < 0) return;
        this.graphics.drawImage(ImageAssets.getInstance().subButtonImages[rightIndex], GameCanvas.screenWidth, GameCanvas.screenHeight, Graphics.BOTTOM | Graphics.RIGHT);
    }

    private void handleTitleInput() {
        // Runs on every title frame, so the logos are released as soon as the title shows and
        // again on each later frame.
        ImageAssets.getInstance().releaseLogos();
        if (this.dialogOpen) {
            int keys;
            // With the dialog open, back calls destroyApp(true) and the 128 bit closes the dialog.
            // The menu keys are not read, so the highlight cannot move under the dialog.
            if (((keys = this.gameCanvas.pollKeyRepeat()) & 64) != 0) {
                GalaxyOdyssey.instance.destroyApp(true);
            }
            if ((keys & 128) == 0) return;
            this.dialogOpen = false;
            return;
        }
        int keys = this.gameCanvas.pollKeyRepeat();
        // The 256 bit steps pulseFrame through 0..7, wrapping 7 back to 0.
        if ((keys & 256) != 0) {
            ++this.pulseFrame;
            if (this.pulseFrame > 7) {
                this.pulseFrame = 0;
            }
        }
        // Up and down wrap over menuLabels. Example: with eight labels, up from 0 goes to 7, the
        // quit entry.
        if ((keys & 2) != 0 || (keys & 1024) != 0) {
            --this.mainMenuIndex;
            if (this.mainMenuIndex < 0) {
                this.mainMenuIndex = StringTable.menuLabels.length - 1;
            }
        }
        if ((keys & 4) != 0 || (keys & 65536) != 0) {
            ++this.mainMenuIndex;
            if (this.mainMenuIndex > StringTable.menuLabels.length - 1) {
                this.mainMenuIndex = 0;
            }
        }
        // mainMenuIndex is kept after leaving the title. The ship select screens read it to pick
        // their heading, the target of back, and what confirm starts.
        if (!((keys & 32) != 0 || (keys & 8192) != 0 || (keys & 128) != 0)) return;
        // Most entries reset the index their target screen uses, so that screen opens on its first
        // row. An index beyond 7 does nothing.
        switch (this.mainMenuIndex) {
            case 0: {
                this.shipType = 0;
                // animTick starts at 50, which sets where the streaks on the ship select begin.
                this.animTick = 50;
                this.stageIndex = 0;
                this.state = 1;
                return;
            }
            case 1: {
                // Stage select opens on stage 1. animTick is set later, when stage select
                // confirms.
                this.state = 2;
                this.stageIndex = 0;
                return;
            }
            case 2: {
                this.menuIndex = 0;
                this.state = 8;
                return;
            }
            case 3: {
                this.pageIndex = 0;
                this.state = 3;
                return;
            }
            case 4: {
                this.state = 4;
                return;
            }
            case 5: {
                this.settingsIndex = 0;
                this.state = 5;
                return;
            }
            case 6: {
                this.state = 6;
                return;
            }
            case 7: {
                // Entry 7 only opens the quit dialog, and the state stays 0.
                this.dialogOpen = true;
            }
        }
    }

    private void drawTitle() {
        this.drawBackground();
        this.graphics.setFont(GameCanvas.smallFont);
        this.graphics.setColor(0xFFFFFF);
        this.graphics.drawString(StringTable.version, GameCanvas.halfWidth, 2, Graphics.TOP | Graphics.HCENTER);
        this.graphics.setFont(GameCanvas.largeFont);
        // Rows start at a fixed y of 49 and step 18 pixels.
        int y = 49;
        int i = 0;
        while (i < StringTable.menuLabels.length) {
            if (i == this.mainMenuIndex) {
                this.graphics.setColor(16711680);
            } else {
                this.graphics.setColor(this.unselectedColor);
            }
            this.graphics.drawString(StringTable.menuLabels[i], GameCanvas.halfWidth, y, Graphics.TOP | Graphics.HCENTER);
            y += 18;
            ++i;
        }
        if (this.dialogOpen) {
            // The box is four font heights tall and centred on halfHeight. It is drawn as three
            // nested rectangles: black, then white inset 1 pixel, then a fill inset 2, leaving a
            // 1-pixel black and white border. Example: a 14-pixel font gives a 56-pixel box whose
            // top is halfHeight - 28.
            int boxHeight = GameCanvas.largeFont.getHeight() << 2;
            this.graphics.setColor(0);
            this.graphics.fillRect(4, GameCanvas.halfHeight - (boxHeight >> 1), GameCanvas.screenWidth - 8, boxHeight);
            this.graphics.setColor(0xFFFFFF);
            this.graphics.fillRect(5, GameCanvas.halfHeight - (boxHeight >> 1) + 1, GameCanvas.screenWidth - 10, boxHeight - 2);
            this.graphics.setColor(6643319);
            this.graphics.fillRect(6, GameCanvas.halfHeight - (boxHeight >> 1) + 2, GameCanvas.screenWidth - 12, boxHeight - 4);
            this.graphics.setColor(0xFFFFFF);
            // The question ends 5 pixels above centre and the note starts 5 below. These are
            // centred on centerX, while the menu rows use halfWidth.
            this.graphics.drawString(StringTable.quitQuestion, GameCanvas.centerX, GameCanvas.halfHeight - 5, Graphics.BOTTOM | Graphics.HCENTER);
            this.graphics.drawString(StringTable.quitNote, GameCanvas.centerX, GameCanvas.halfHeight + 5, Graphics.TOP | Graphics.HCENTER);
            // The dialog uses button images 8 and 2. Without it, only the right image 3 is shown.
            this.drawButtons(8, 2);
            return;
        }
        this.drawButtons(-1, 3);
    }

    /**
     * State 2. stageIndex wraps over 0..SaveData.highestLevel inclusive, which gives highestLevel + 1
     * entries. Example: highestLevel 2 lists STAGE 1 to STAGE 3.
     */
    private void handleStageSelect() {
        int keys;
        if (((keys = this.gameCanvas.pollKeyRepeat()) & 64) != 0) {
            this.state = 0;
            return;
        }
        if ((keys & 2) != 0 || (keys & 1024) != 0) {
            --this.stageIndex;
            if (this.stageIndex < 0) {
                this.stageIndex = SaveData.highestLevel;
            }
        }
        if ((keys & 4) != 0 || (keys & 65536) != 0) {
            ++this.stageIndex;
            if (this.stageIndex > SaveData.highestLevel) {
                this.stageIndex = 0;
            }
        }
        // Confirm goes to the ship select with ship 0. The chosen stageIndex is passed on to
        // startGame there.
        if ((keys & 32) == 0) {
            if ((keys & 8192) == 0) {
                if ((keys & 128) == 0) return;
            }
        }
        // shipType and animTick are reset as on title entry 0, while stageIndex keeps the chosen
        // stage.
        this.shipType = 0;
        this.animTick = 50;
        this.state = 1;
    }

    private void drawStageSelect() {
        // Draws nothing once stop has cleared running, so a frame that ends the menu leaves the
        // buffer as it was.
        if (!this.running) return;
        this.drawBackground();
        this.graphics.setFont(GameCanvas.smallFont);
        this.graphics.setColor(0xFFFFFF);
        this.graphics.drawString(StringTable.menuLabels[1], GameCanvas.halfWidth, 2, Graphics.TOP | Graphics.HCENTER);
        this.graphics.setFont(GameCanvas.largeFont);
        int y = 56;
        int i = 0;
        // Rows run from 0 to highestLevel inclusive, labelled from 1, starting at y 56 and
        // stepping 17 pixels.
        while (i <= SaveData.highestLevel) {
            if (i == this.stageIndex) {
                this.graphics.setColor(16711680);
            } else {
                this.graphics.setColor(this.unselectedColor);
            }
            this.graphics.drawString(new StringBuffer().append("STAGE ").append(i + 1).toString(), GameCanvas.halfWidth, y, Graphics.TOP | Graphics.HCENTER);
            y += 17;
            ++i;
        }
        this.drawButtons(0, 3);
    }

    /**
     * State 1. The selected ship gets a black band as tall as the ship image, centred 2 *
     * sixteenthWidth above halfHeight for ship 0 or below it for ship 1.
     */
    private void drawShipSelect() {
        if (!this.running) return;
        this.drawBackground();
        this.graphics.setFont(GameCanvas.smallFont);
        this.graphics.setColor(0xFFFFFF);
        // The heading follows the title entry that led here: entries 0 and 1 show their own label,
        // and any other entry shows the two-player label.
        if (this.mainMenuIndex == 0) {
            this.graphics.drawString(StringTable.menuLabels[0], GameCanvas.halfWidth, 2, Graphics.TOP | Graphics.HCENTER);
        } else if (this.mainMenuIndex == 1) {
            this.graphics.drawString(StringTable.menuLabels[1], GameCanvas.halfWidth, 2, Graphics.TOP | Graphics.HCENTER);
        } else {
            this.graphics.drawString(StringTable.menuLabels[2], GameCanvas.halfWidth, 2, Graphics.TOP | Graphics.HCENTER);
        }
        this.graphics.setColor(0);
        // The band's top is halfHeight - 2 * sixteenthWidth - h / 2, with h the red ship's height.
        // Example: halfHeight 104, sixteenthWidth 11 and h 20 give a band from y 72 to 91. The
        // band for ship 1 also uses the red ship's height.
        if (this.shipType == 0) {
            this.graphics.fillRect(0, GameCanvas.halfHeight - (GameCanvas.sixteenthWidth << 1) - (ImageAssets.getInstance().redShipImage.getHeight() >> 1), GameCanvas.screenWidth, ImageAssets.getInstance().redShipImage.getHeight());
            this.graphics.setColor(0xFFFFFF);
            // Each drawLine has equal end points, so it plots one white pixel. Its x is playWidth
            // - (animTick * k % playWidth) with k of 3, 2, 1 and 5, so the dots move left at
            // different speeds and wrap. Example: playWidth 176, animTick 50 and k 3 give 150, so
            // x is 26.
            this.graphics.drawLine(GameCanvas.playWidth - this.animTick * 3 % GameCanvas.playWidth, GameCanvas.halfHeight - (GameCanvas.sixteenthWidth << 1) - (ImageAssets.getInstance().redShipImage.getHeight() >> 1) + 1, GameCanvas.playWidth - this.animTick * 3 % GameCanvas.playWidth, GameCanvas.halfHeight - (GameCanvas.sixteenthWidth << 1) - (ImageAssets.getInstance().redShipImage.getHeight() >> 1) + 1);
            this.graphics.drawLine(GameCanvas.playWidth - this.animTick * 2 % GameCanvas.playWidth, GameCanvas.halfHeight - (GameCanvas.sixteenthWidth << 1) - (ImageAssets.getInstance().redShipImage.getHeight() >> 1) + ImageAssets.getInstance().redShipImage.getHeight() / 2, GameCanvas.playWidth - this.animTick * 2 % GameCanvas.playWidth, GameCanvas.halfHeight - (GameCanvas.sixteenthWidth << 1) - (ImageAssets.getInstance().redShipImage.getHeight() >> 1) + ImageAssets.getInstance().redShipImage.getHeight() / 2);
            this.graphics.drawLine(GameCanvas.playWidth - this.animTick % GameCanvas.playWidth, GameCanvas.halfHeight - (GameCanvas.sixteenthWidth << 1) - (ImageAssets.getInstance().redShipImage.getHeight() >> 1) + ImageAssets.getInstance().redShipImage.getHeight() / 3, GameCanvas.playWidth - this.animTick % GameCanvas.playWidth, GameCanvas.halfHeight - (GameCanvas.sixteenthWidth << 1) - (ImageAssets.getInstance().redShipImage.getHeight() >> 1) + ImageAssets.getInstance().redShipImage.getHeight() / 3);
            this.graphics.drawLine(GameCanvas.playWidth - this.animTick * 5 % GameCanvas.playWidth, GameCanvas.halfHeight - (GameCanvas.sixteenthWidth << 1) - (ImageAssets.getInstance().redShipImage.getHeight() >> 1) + ImageAssets.getInstance().redShipImage.getHeight() - 3, GameCanvas.playWidth - this.animTick * 5 % GameCanvas.playWidth, GameCanvas.halfHeight - (GameCanvas.sixteenthWidth << 1) - (ImageAssets.getInstance().redShipImage.getHeight() >> 1) + ImageAssets.getInstance().redShipImage.getHeight() - 3);
        } else {
            // The same four dots, mirrored into a band below halfHeight for ship 1.
            this.graphics.fillRect(0, GameCanvas.halfHeight + (GameCanvas.sixteenthWidth << 1) - (ImageAssets.getInstance().redShipImage.getHeight() >> 1), GameCanvas.screenWidth, ImageAssets.getInstance().redShipImage.getHeight());
            this.graphics.setColor(0xFFFFFF);
            this.graphics.drawLine(GameCanvas.playWidth - this.animTick * 3 % GameCanvas.playWidth, GameCanvas.halfHeight + (GameCanvas.sixteenthWidth << 1) - (ImageAssets.getInstance().redShipImage.getHeight() >> 1) + 1, GameCanvas.playWidth - this.animTick * 3 % GameCanvas.playWidth, GameCanvas.halfHeight + (GameCanvas.sixteenthWidth << 1) - (ImageAssets.getInstance().redShipImage.getHeight() >> 1) + 1);
            this.graphics.drawLine(GameCanvas.playWidth - this.animTick * 2 % GameCanvas.playWidth, GameCanvas.halfHeight + (GameCanvas.sixteenthWidth << 1) - (ImageAssets.getInstance().redShipImage.getHeight() >> 1) + ImageAssets.getInstance().redShipImage.getHeight() / 2, GameCanvas.playWidth - this.animTick * 2 % GameCanvas.playWidth, GameCanvas.halfHeight + (GameCanvas.sixteenthWidth << 1) - (ImageAssets.getInstance().redShipImage.getHeight() >> 1) + ImageAssets.getInstance().redShipImage.getHeight() / 2);
            this.graphics.drawLine(GameCanvas.playWidth - this.animTick % GameCanvas.playWidth, GameCanvas.halfHeight + (GameCanvas.sixteenthWidth << 1) - (ImageAssets.getInstance().redShipImage.getHeight() >> 1) + ImageAssets.getInstance().redShipImage.getHeight() / 3, GameCanvas.playWidth - this.animTick % GameCanvas.playWidth, GameCanvas.halfHeight + (GameCanvas.sixteenthWidth << 1) - (ImageAssets.getInstance().redShipImage.getHeight() >> 1) + ImageAssets.getInstance().redShipImage.getHeight() / 3);
            this.graphics.drawLine(GameCanvas.playWidth - this.animTick * 5 % GameCanvas.playWidth, GameCanvas.halfHeight + (GameCanvas.sixteenthWidth << 1) - (ImageAssets.getInstance().redShipImage.getHeight() >> 1) + ImageAssets.getInstance().redShipImage.getHeight() - 3, GameCanvas.playWidth - this.animTick * 5 % GameCanvas.playWidth, GameCanvas.halfHeight + (GameCanvas.sixteenthWidth << 1) - (ImageAssets.getInstance().redShipImage.getHeight() >> 1) + ImageAssets.getInstance().redShipImage.getHeight() - 3);
        }
        // The ship images are strips of frames each width / 5 wide. The selected ship
        // alternates between frames 0 and 1 on even and odd ticks; the other one stays on frame 1.
        if (this.animTick % 2 == 0 && this.shipType == 0) {
            GameCanvas.drawClippedImage(this.graphics, ImageAssets.getInstance().redShipImage, 0, 0, ImageAssets.getInstance().redShipImage.getWidth() / 5, ImageAssets.getInstance().redShipImage.getHeight(), GameCanvas.halfWidth - (ImageAssets.getInstance().redShipImage.getWidth() >> 3), GameCanvas.halfHeight - (GameCanvas.sixteenthWidth << 1) - (ImageAssets.getInstance().redShipImage.getHeight() >> 1));
        } else {
            GameCanvas.drawClippedImage(this.graphics, ImageAssets.getInstance().redShipImage, ImageAssets.getInstance().redShipImage.getWidth() / 5, 0, ImageAssets.getInstance().redShipImage.getWidth() / 5, ImageAssets.getInstance().redShipImage.getHeight(), GameCanvas.halfWidth - (ImageAssets.getInstance().redShipImage.getWidth() >> 3), GameCanvas.halfHeight - (GameCanvas.sixteenthWidth << 1) - (ImageAssets.getInstance().redShipImage.getHeight() >> 1));
        }
        // The blue ship sits 2 * sixteenthWidth below halfHeight, mirroring the red one. Both are
        // shifted left of halfWidth by an eighth of their strip width.
        if (this.animTick % 2 == 0 && this.shipType == 1) {
            GameCanvas.drawClippedImage(this.graphics, ImageAssets.getInstance().blueShipImage, 0, 0, ImageAssets.getInstance().blueShipImage.getWidth() / 5, ImageAssets.getInstance().blueShipImage.getHeight(), GameCanvas.halfWidth - (ImageAssets.getInstance().blueShipImage.getWidth() >> 3), GameCanvas.halfHeight + (GameCanvas.sixteenthWidth << 1) - (ImageAssets.getInstance().blueShipImage.getHeight() >> 1));
        } else {
            GameCanvas.drawClippedImage(this.graphics, ImageAssets.getInstance().blueShipImage, ImageAssets.getInstance().blueShipImage.getWidth() / 5, 0, ImageAssets.getInstance().blueShipImage.getWidth() / 5, ImageAssets.getInstance().blueShipImage.getHeight(), GameCanvas.halfWidth - (ImageAssets.getInstance().blueShipImage.getWidth() >> 3), GameCanvas.halfHeight + (GameCanvas.sixteenthWidth << 1) - (ImageAssets.getInstance().blueShipImage.getHeight() >> 1));
        }
        this.drawButtons(0, 3);
    }

    private void handleSettings() {
        int keys;
        // Up and down wrap over settingCount rows. Back is checked only after confirm, so a
        // confirm and a back in one poll both take effect.
        if (((keys = this.gameCanvas.pollKeyRepeat()) & 2) != 0 || (keys & 1024) != 0) {
            --this.settingsIndex;
            if (this.settingsIndex < 0) {
                this.settingsIndex = this.settingCount - 1;
            }
        }
        if ((keys & 4) != 0 || (keys & 65536) != 0) {
            ++this.settingsIndex;
            if (this.settingsIndex > this.settingCount - 1) {
                this.settingsIndex = 0;
            }
        }
        if ((keys & 32) != 0 || (keys & 8192) != 0 || (keys & 128) != 0) {
            switch (this.settingsIndex) {
                // The first row toggles music and always clears vibrationEnabled, so after any
                // toggle only musicEnabled decides whether start plays music. Turning music on
                // calls play(0, 0) at once; turning it off stops and releases the player.
                case 0: {
                    SaveData.vibrationEnabled = false;
                    SaveData.musicEnabled = !SaveData.musicEnabled;
                    if (SaveData.musicEnabled) {
                        MusicPlayer.getInstance().play(0, 0);
                        break;
                    }
                    MusicPlayer.getInstance().stopAndRelease();
                    break;
                }
                case 1: {
                    SaveData.hintsEnabled = !SaveData.hintsEnabled;
                    break;
                }
                case 2: {
                    SaveData.autoFireEnabled = !SaveData.autoFireEnabled;
                    break;
                }
                default: {
                    break;
                }
            }
            // Options are written after each confirm, so every toggle is stored at once.
            SaveData.saveOptions();
        }
        if ((keys & 64) == 0) return;
        this.state = 0;
    }

    /**
     * Swaps one record with the peer over the open link, then starts the two-player game. Both
     * sides send first and read after, so neither waits on the other before sending.
     */
    private void exchangeData() {
        try {
            if (GalaxyOdyssey.inGame) {
                // Through DataOutputStream, the record is a big-endian int for shipType, an int 0
                // and three false booleans: 11 bytes in all. The reader below must consume the
                // fields in the same order.
                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
                dataOutputStream.writeInt(this.shipType);
                dataOutputStream.writeInt(0);
                dataOutputStream.writeBoolean(false);
                dataOutputStream.writeBoolean(false);
                dataOutputStream.writeBoolean(false);
                dataOutputStream.flush();
                byteArrayOutputStream.flush();
                byte[] data = byteArrayOutputStream.toByteArray();
                // The 100 ms wait after a successful send needs this object's monitor, hence
                // synchronized. If send returns false, the code goes straight on to wait for the
                // peer's record.
                if (GalaxyOdyssey.bluetooth.send(data)) {
                    synchronized (this) {
                        this.wait(100L);
                    }
                }
                byteArrayOutputStream.close();
                dataOutputStream.close();
                // Polls receive in a tight loop on the menu thread until a record arrives. If
                // connected turns false, the thrown Exception lands in the catch below, which
                // closes the link and shows state 9.
                while (true) {
                    if (!GalaxyOdyssey.bluetooth.connected) throw new Exception();
                    if ((data = GalaxyOdyssey.bluetooth.receive()) != null) break;
                }
                synchronized (this) {
                    this.wait(100L);
                }
                ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(data);
                DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
                // Only the first int, the peer's shipType, is kept; the other fields are read to
                // keep to the layout and are dropped. A record shorter than 11 bytes makes a read
                // throw, which also ends in state 9.
                int receivedValue = dataInputStream.readInt();
                dataInputStream.readInt();
                dataInputStream.readBoolean();
                dataInputStream.readBoolean();
                dataInputStream.readBoolean();
                byteArrayInputStream.close();
                dataInputStream.close();
                // The game starts with the local ship and the one the peer sent.
                GalaxyOdyssey.instance.startTwoPlayerGame(this.shipType, receivedValue);
                return;
            } else {
                // The joiner branch builds, sends and reads the same record. Only inGame, set by
                // the caller, tells the two sides apart.
                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
                dataOutputStream.writeInt(this.shipType);
                dataOutputStream.writeInt(0);
                dataOutputStream.writeBoolean(false);
                dataOutputStream.writeBoolean(false);
                dataOutputStream.writeBoolean(false);
                dataOutputStream.flush();
                byteArrayOutputStream.flush();
                byte[] data = byteArrayOutputStream.toByteArray();
                if (GalaxyOdyssey.bluetooth.send(data)) {
                    synchronized (this) {
                        this.wait(100L);
                    }
                }
                byteArrayOutputStream.close();
                dataOutputStream.close();
                while (true) {
                    if (!GalaxyOdyssey.bluetooth.connected) throw new Exception();
                    if ((data = GalaxyOdyssey.bluetooth.receive()) != null) break;
                }
                synchronized (this) {
                    this.wait(100L);
                }
                ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(data);
                DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
                int receivedValue = dataInputStream.readInt();
                dataInputStream.readInt();
                dataInputStream.readBoolean();
                dataInputStream.readBoolean();
                dataInputStream.readBoolean();
                byteArrayInputStream.close();
                dataInputStream.close();
                GalaxyOdyssey.instance.startTwoPlayerGame(this.shipType, receivedValue);
                return;
            }
        }
        catch (Exception e) {
            // Every failure here, whether from the streams, the link or a lost connection, closes
            // the link and shows the error screen.
            GalaxyOdyssey.bluetooth.close();
            this.state = 9;
            return;
        }
    }

    private void drawSettings() {
        this.drawBackground();
        this.graphics.setFont(GameCanvas.smallFont);
        this.graphics.setColor(0xFFFFFF);
        this.graphics.drawString(StringTable.menuLabels[5], GameCanvas.halfWidth, 2, Graphics.TOP | Graphics.HCENTER);
        this.graphics.setFont(GameCanvas.largeFont);
        // Rows start at y 70, 30 pixels apart. Row i shows settingLabels[2i] when its flag is on
        // and settingLabels[2i + 1] when it is off. Example: hints off shows settingLabels[3].
        int y = 70;
        int i = 0;
        while (i < this.settingCount) {
            if (i == this.settingsIndex) {
                this.graphics.setColor(16711680);
            } else {
                this.graphics.setColor(this.unselectedColor);
            }
            if (i == 0) {
                if (SaveData.musicEnabled) {
                    this.graphics.drawString(StringTable.settingLabels[0], GameCanvas.halfWidth, y, Graphics.TOP | Graphics.HCENTER);
                } else {
                    this.graphics.drawString(StringTable.settingLabels[1], GameCanvas.halfWidth, y, Graphics.TOP | Graphics.HCENTER);
                }
            } else if (i == 1) {
                if (SaveData.hintsEnabled) {
                    this.graphics.drawString(StringTable.settingLabels[2], GameCanvas.halfWidth, y, Graphics.TOP | Graphics.HCENTER);
                } else {
                    this.graphics.drawString(StringTable.settingLabels[3], GameCanvas.halfWidth, y, Graphics.TOP | Graphics.HCENTER);
                }
            } else if (i == 2) {
                if (SaveData.autoFireEnabled) {
                    this.graphics.drawString(StringTable.settingLabels[4], GameCanvas.halfWidth, y, Graphics.TOP | Graphics.HCENTER);
                } else {
                    this.graphics.drawString(StringTable.settingLabels[5], GameCanvas.halfWidth, y, Graphics.TOP | Graphics.HCENTER);
                }
            }
            y += 30;
            ++i;
        }
        this.drawButtons(0, 3);
    }

    private void handleHighScoresInput() {
        if ((this.gameCanvas.pollKeyRepeat() & 64) == 0) return;
        this.state = 0;
    }

    private void drawHighScores() {
        this.drawBackground();
        this.graphics.setFont(GameCanvas.smallFont);
        this.graphics.setColor(0xFFFFFF);
        this.graphics.drawString(StringTable.menuLabels[4], GameCanvas.halfWidth, 2, Graphics.TOP | Graphics.HCENTER);
        this.graphics.setFont(GameCanvas.largeFont);
        this.graphics.setColor(this.unselectedColor);
        int y = 54;
        int i = 0;
        // One row per highScores entry, as "n. name - score" numbered from 1, stepping 19 pixels
        // from y 54. highScoreNames is indexed in step, so it must be at least as long.
        while (i < SaveData.highScores.length) {
            this.graphics.drawString(new StringBuffer().append(i + 1).append(". ").append(SaveData.highScoreNames[i]).append(" - ").append(SaveData.highScores[i]).toString(), GameCanvas.halfWidth, y, Graphics.TOP | Graphics.HCENTER);
            y += 19;
            ++i;
        }
        this.drawButtons(0, -1);
    }

    private void handleCreditsInput() {
        if ((this.gameCanvas.pollKeyRepeat() & 64) == 0) return;
        this.state = 0;
    }

    private void drawCredits() {
        this.drawBackground();
        this.graphics.setFont(GameCanvas.smallFont);
        this.graphics.setColor(0xFFFFFF);
        this.graphics.drawString(StringTable.menuLabels[6], GameCanvas.halfWidth, 2, Graphics.TOP | Graphics.HCENTER);
        this.graphics.setFont(GameCanvas.largeFont);
        this.graphics.setColor(this.unselectedColor);
        int y = 48;
        int i = 0;
        // Credit lines step 13 pixels from y 48, all in the unselected colour.
        while (i < StringTable.creditLabels.length) {
            this.graphics.drawString(StringTable.creditLabels[i], GameCanvas.halfWidth, y, Graphics.TOP | Graphics.HCENTER);
            y += 13;
            ++i;
        }
        this.drawButtons(0, -1);
    }

    /**
     * Draws wide arrows while arrowPhase is below 5, narrow ones otherwise, then advances it.
     * Together with the page handlers it settles into a 6-frame cycle. The handler turns 11 into
     * 0, and this draw then sees 0; over the next frames it sees 2 and 4 (wide arrows), then 6, 8
     * and 10 (narrow ones).
     */
    public final void drawArrowText(Graphics graphics, String text, int y) {
        if (this.arrowPhase < 5) {
            graphics.drawString(new StringBuffer().append("<  ").append(text).append("  >").toString(), GameCanvas.halfWidth, y, Graphics.TOP | Graphics.HCENTER);
        } else {
            graphics.drawString(new StringBuffer().append("< ").append(text).append(" >").toString(), GameCanvas.halfWidth, y, Graphics.TOP | Graphics.HCENTER);
        }
        ++this.arrowPhase;
    }

    /**
     * State 3. pageIndex wraps over all of helpTitles. It is shared with state 13, whose range is
     * one shorter, so both entry paths reset it to 0.
     */
    private void handleHelpInput() {
        int keys;
        if (((keys = this.gameCanvas.pollKeyRepeat()) & 64) != 0) {
            this.state = 0;
        }
        if ((keys & 8) != 0 || (keys & 4096) != 0) {
            --this.pageIndex;
            if (this.pageIndex < 0) {
                this.pageIndex = StringTable.helpTitles.length - 1;
            }
        }
        if ((keys & 16) != 0 || (keys & 16384) != 0) {
            ++this.pageIndex;
            if (this.pageIndex > StringTable.helpTitles.length - 1) {
                this.pageIndex = 0;
            }
        }
        // Same per-frame advance of animTick and arrowPhase as on the story screen, so the arrows
        // blink the same way.
        ++this.animTick;
        if (this.arrowPhase < 10) {
            ++this.arrowPhase;
            return;
        }
        this.arrowPhase = 0;
    }

    private void drawHelp() {
        this.drawBackground();
        this.graphics.setFont(GameCanvas.smallFont);
        this.graphics.setColor(0xFFFFFF);
        this.graphics.drawString(StringTable.menuLabels[3], GameCanvas.halfWidth, 5, Graphics.TOP | Graphics.HCENTER);
        int y = 40;
        this.graphics.setFont(GameCanvas.largeFont);
        this.graphics.setColor(this.unselectedColor);
        // Unlike the story screen, the counter's total is helpTitles.length, so every title is a
        // page. helpPages needs one entry per title.
        this.drawArrowText(this.graphics, new StringBuffer().append(StringTable.helpTitles[this.pageIndex]).append("(").append(this.pageIndex + 1).append("/").append(StringTable.helpTitles.length).append(")").toString(), 40);
        int lineY = y + 20;
        int i = 0;
        while (i < StringTable.helpPages[this.pageIndex].length) {
            this.graphics.drawString(StringTable.helpPages[this.pageIndex][i], GameCanvas.halfWidth, lineY, Graphics.TOP | Graphics.HCENTER);
            // Help lines step 15 pixels, against 16 on story pages.
            lineY += 15;
            ++i;
        }
        this.drawButtons(0, 3);
    }

    public final void stop() {
        // The menu thread ends after its current frame and skips that frame's refresh. Stage
        // images are released on the caller's thread.
        this.running = false;
        ImageAssets.getInstance().releaseStage();
    }

    private void handleDeviceListInput() {
        // Two phases. While listReady is false the handler waits for discovery to finish or lets
        // confirm cancel; once it is ready, the handler moves the highlight and connects.
        int keys = this.gameCanvas.pollKeyRepeat();
        if (this.listReady) {
            if (this.listHasItems) {
                if ((keys & 2) != 0 || (keys & 1024) != 0) {
                    if (this.listIndex > 0) {
                        --this.listIndex;
                    }
                }
                // Up and down are clamped to the list, with no wrapping.
                if ((keys & 4) != 0 || (keys & 65536) != 0) {
                    if (this.listIndex < this.listItems.length - 1) {
                        ++this.listIndex;
                    }
                }
                if ((keys & 32) != 0 || (keys & 8192) != 0 || (keys & 128) != 0) {
                    // The selected row index is passed to the link as is. listIndex is clamped
                    // to the list, so it is always a valid row.
                    if (GalaxyOdyssey.bluetooth.connectDevice(this.listIndex)) {
                        // As in the reconnect path of handleJoinMenu, this marks the side as
                        // joiner and saves the link's serviceUrl as the last host before the
                        // exchange.
                        GalaxyOdyssey.inGame = false;
                        SaveData.hasLastHost = true;
                        SaveData.lastHostUrl = GalaxyOdyssey.bluetooth.serviceUrl;
                        SaveData.saveProfile();
                        this.exchangeData();
                    } else {
                        GalaxyOdyssey.bluetooth.close();
                        this.state = 9;
                    }
                }
                // Back closes the link and returns to the join menu. It is checked after confirm,
                // so a poll holding both acts on confirm first.
                if ((keys & 64) == 0) return;
                GalaxyOdyssey.bluetooth.close();
                this.state = 11;
                return;
            }
            if ((keys & 64) == 0) return;
            GalaxyOdyssey.bluetooth.close();
            this.state = 11;
            return;
        } else {
            // During the search, confirm rather than back cancels: the link is closed and the join
            // menu shows again.
            if ((keys & 32) != 0 || (keys & 8192) != 0 || (keys & 128) != 0) {
                GalaxyOdyssey.bluetooth.close();
                this.state = 11;
                return;
            }
            if (!GalaxyOdyssey.bluetooth.isDiscoveryDone()) return;
            // Names are fetched once discovery is done. A null result means no names and leaves
            // listHasItems false; a new list restarts listIndex at 0.
            this.listItems = GalaxyOdyssey.bluetooth.getDeviceNames();
            if (this.listItems != null) {
                this.listHasItems = true;
                this.listIndex = 0;
            } else {
                this.listHasItems = false;
            }
            this.listReady = true;
            return;
        }
    }

    /**
     * Back returns to the screen this path came from: the title for entry 0, stage select for
     * entry 1, state 8 otherwise. shipType is clamped to 0..1.
     */
    private void handleShipSelectInput() {
        int keys;
        if (((keys = this.gameCanvas.pollKeyRepeat()) & 64) != 0) {
            if (this.mainMenuIndex == 0) {
                this.state = 0;
                return;
            }
            if (this.mainMenuIndex == 1) {
                this.state = 2;
                return;
            }
            this.state = 8;
            return;
        }
        // Up selects ship 0 and down ship 1, clamped at both ends.
        if ((keys & 2) != 0 || (keys & 1024) != 0) {
            if (this.shipType > 0) {
                --this.shipType;
            }
        }
        if ((keys & 4) != 0 || (keys & 65536) != 0) {
            if (this.shipType < 1) {
                ++this.shipType;
            }
        }
        if ((keys & 32) != 0 || (keys & 8192) != 0 || (keys & 128) != 0) {
            // Title entries 0 and 1 start a local game with the ship and stage. The path through
            // state 8 uses menuIndex instead: 0 starts the server and waits in state 10, anything
            // else opens state 11 at option 0.
            if (this.mainMenuIndex == 0 || this.mainMenuIndex == 1) {
                GalaxyOdyssey.instance.startGame(this.shipType, this.stageIndex);
            } else if (this.menuIndex == 0) {
                GalaxyOdyssey.bluetooth.startServer();
                this.state = 10;
            } else {
                this.optionIndex = 0;
                this.state = 11;
            }
        }
        // Advances each frame on this screen, driving the streak dots and the frame alternation in
        // drawShipSelect.
        ++this.animTick;
    }
}
