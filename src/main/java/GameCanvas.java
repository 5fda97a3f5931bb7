/*
 * Full-screen canvas that draws through an off-screen buffer and turns device key codes into a bit
 * set the game polls. loadLayout reads screen size, play-area bounds, key codes and fonts from the
 * /pi resource into static fields that sprites and other drawing code use. Key events set press
 * and release bits, and the poll methods report and consume them. drawClippedImage draws one
 * rectangle of an image inside the current clip.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas {

  // Polling-Related Definitions
  public static int playHeight, halfWidth, playWidth, halfHeight, originX, originY, rightEdge, bottomEdge, quarterHeight,
      quarterWidth, screenWidth, screenHeight, sixteenthWidth, centerX, centerY;
  // Variables
  private Image buffer;
  /**
   * keybits_now holds keys pressed since the last poll, and keybits_later holds keys released
   * since then. Releases are cleared from keybits_now only after the next poll has reported them,
   * so a tap between two polls is still seen once.
   */
  private int keybits_now, keybits_later;
  public Graphics bufferGraphics;

  // Drawing context
  public static Font smallFont, largeFont;

  private int[] keyMap;
  /**
   * Virtual codes, in the same order as the key-code lines of the layout file; mapKey returns the
   * entry at the position where the device code was found.
   */
  private int[] virtualMap = {
        -6, -7, -1, -3, -2, -4, -5, Canvas.KEY_NUM0, Canvas.KEY_NUM1, Canvas.KEY_NUM2, Canvas.KEY_NUM3, Canvas.KEY_NUM4,
        Canvas.KEY_NUM5, Canvas.KEY_NUM6, Canvas.KEY_NUM7, Canvas.KEY_NUM8, Canvas.KEY_NUM9, Canvas.KEY_STAR, Canvas.KEY_POUND, -8
      };
  // Variables
  private int repeatStart;
  public boolean paused;
  /**
   * Constructor for the GameCanvas object
   */
  public GameCanvas() {
    super();
// Set fullscreen mode (no status bars)
    setFullScreenMode(true);
    loadLayout();
// Off-screen buffer the size of the screen
    buffer = Image.createImage(screenWidth, screenHeight);
    bufferGraphics = buffer.getGraphics();
  }

  public final void paint(final Graphics graphics) {
    graphics.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
  }

  public final void refresh() {
    this.repaint();
    this.serviceRepaints();
  }

  /**
   *  Resets key polling values.
   */
  public final void clearKeys() {
    keybits_now = 0;
    keybits_later = 0;
  }

  /**
   *  Gets polling keys.
   *
   *@return    Returns the polling keys
   */
  public final int pollKeys() {
    final int keys_now = keybits_now;
    // Released keys are dropped after this poll while held keys stay set; bits 0x40 and 0x80
    // (virtual -6 and -7) are cleared on every poll, so they report once per press even while
    // held.
    keybits_now &= ~keybits_later;
    keybits_later = 0;
    keybits_now &= ~0x40; //   REMOVE MENU BIT
    keybits_now &= ~0x80; //   REMOVE MENU BIT
    return keys_now;
  }


  // Methods
  private final void loadLayout() {
// Display Data
    final String dispData[] = GameCanvas.readResourceLines("/pi",29, 112);
// Screen Bounds
    screenWidth = Integer.parseInt(dispData[1]);
    screenHeight = Integer.parseInt(dispData[2]);
    halfWidth = (screenWidth >> 1);
    halfHeight = (screenHeight >> 1);
    quarterWidth = (screenWidth >> 2);
    quarterHeight = (screenHeight >> 2);
    sixteenthWidth = (screenWidth >> 4);
// Virtual Screen
    int playY;
    // The play area is a square screenWidth on a side, moved down by a top margin chosen by screen
    // height; example: 176x208 gives sixteenthWidth 11, originY 24, bottomEdge 200 and center (88,
    // 112).
    if (screenHeight == 177)
    {
      playY = 1;
      playHeight = screenWidth;
    } else if (screenHeight == 204)
    {
      originX = 0;
      playY = sixteenthWidth;
      playHeight = screenWidth;
    } else if (screenHeight == 208)
    {
      originX = 0;
      playY = (sixteenthWidth << 1) + 2;
      playHeight = screenWidth;
    } else
    {
      originX = 0;
      playY = sixteenthWidth * 3;
      playHeight = screenWidth;
    } //if-else
    playWidth = screenWidth;
    originY = playY;
    rightEdge = originX + playWidth;  //  screenWidth
    bottomEdge = originY + playHeight;
    centerX = originX + (playWidth >> 1);
    centerY = originY + (playHeight >> 1);
// Virtual Keys
    keyMap = new int[virtualMap.length];
    // Lines 3 to 22 hold the device codes, in virtualMap's order.
    for (int i = 0; i < keyMap.length; i++)
      keyMap[i] = Integer.parseInt(dispData[3 + i]);
// Fonts
    smallFont = Font.getFont(Integer.parseInt(dispData[23]), Integer.parseInt(dispData[24]), Integer.parseInt(dispData[25]));// small
    largeFont = Font.getFont(Integer.parseInt(dispData[26]), Integer.parseInt(dispData[27]), Integer.parseInt(dispData[28]));// large
  }

  /**
   * Returns 0 for a code not in the layout, which matches no case in keyPressed or keyReleased, so
   * the key is ignored; with duplicate codes the first match wins.
   */
  private int mapKey(final int keycode) {
    for (int i = 0; i < keyMap.length; i++) {
      if (keycode == keyMap[i]) {
        return virtualMap[i];
      }
    }
    return 0;
  }
  public final void keyPressed(final int keycode) {
    final int virtualKeyCode = mapKey(keycode);
// Translate keypresses to their bitfield values
    switch (virtualKeyCode) {
      case -8:
        keybits_now |= 0x100000;
        // Each press also clears that key's pending release, so a key released and pressed again
        // between polls stays held.
        keybits_later &= ~0x100000;
        break;

      case -1:
      case -2:
      case -3:
      case -4:
      case -5:
      case -6:
      case -7:
        // Virtual codes -1 to -7 become bits 0x2 to 0x80, using the negated code as the shift.
        keybits_now |= 1 << -virtualKeyCode;
        keybits_later &= ~(1 << -virtualKeyCode);

        return;
      case Canvas.KEY_STAR:
        keybits_now |= 0x40000;
        keybits_later &= ~0x40000;
        return;
      case Canvas.KEY_POUND:
        keybits_now |= 0x80000;
        keybits_later &= ~0x80000;
        return;
      case Canvas.KEY_NUM0:
      case Canvas.KEY_NUM1:
      case Canvas.KEY_NUM2:
      case Canvas.KEY_NUM3:
      case Canvas.KEY_NUM4:
      case Canvas.KEY_NUM5:
      case Canvas.KEY_NUM6:
      case Canvas.KEY_NUM7:
      case Canvas.KEY_NUM8:
      case Canvas.KEY_NUM9: {
        // number keys occupy the bits from 0x100 (KEY_NUM0) upwards
        final int numberBit = 128 << (virtualKeyCode - 47);
        // KEY_NUM9 (57) gives 128 << 10 = 0x20000, just below the star bit 0x40000.
        keybits_now |= numberBit;
        keybits_later &= ~numberBit;
        return;
      }
    } //if
  }
  public final void keyReleased(final int which) {
    final int virtualKeyCode = mapKey(which);
// Deregister keypresses
    switch (virtualKeyCode) {
      case -8:
        keybits_later |= 0x100000;
        break;
      case -1:
      case -2:
      case -3:
      case -4:
      case -5:
      case -6:
      case -7:
        keybits_later |= 1 << -virtualKeyCode;
        return;
      case Canvas.KEY_STAR:
        keybits_later |= 0x40000;
        return;
      case Canvas.KEY_POUND:
        keybits_later |= 0x80000;
        return;
      case Canvas.KEY_NUM0:
      case Canvas.KEY_NUM1:
      case Canvas.KEY_NUM2:
      case Canvas.KEY_NUM3:
      case Canvas.KEY_NUM4:
      case Canvas.KEY_NUM5:
      case Canvas.KEY_NUM6:
      case Canvas.KEY_NUM7:
      case Canvas.KEY_NUM8:
      case Canvas.KEY_NUM9:
        keybits_later |= 128 << (virtualKeyCode - 47);
        return;
    }//switch
  } //  keyReleased()

  public final int pollKeyRepeat() {
    int pressed = pollKeys();
    // Reports keys only on every fourth call: at repeatStart 0 to 2 the poll is still consumed but
    // 0 is returned. A nonzero result at 3 restarts the count, so a held key shows on calls 4, 8,
    // 12 after pollKeyOnce, while with no keys at 3 the next press shows at once.
    if (repeatStart == 3) {
      if (pressed != 0) {
        repeatStart = 0;
      }
    } else {
      pressed = 0;
      repeatStart++;
    }
    return pressed;
  }

  public final int pollKeyOnce() {
    repeatStart = 0;
    return pollKeys();
  }
  public static final String[] readResourceLines(final String resourcePath,  final int lines, final int fallback) {
    final String[] dispData = new String[lines];
    int max;
    int i = 0;

    InputStream stream;
    DataInputStream dstream;
    String record;
    stream = "a".getClass().getResourceAsStream(resourcePath);

    dstream = new DataInputStream(stream);

    try {
      max = dstream.available();
      // If available() reports 0, the buffer size falls back to the given byte count, which is 112
      // for the layout.
      max = max == 0 ? fallback : max;
      final byte[] prepRecord = new byte[max];
      dstream.readFully(prepRecord);
      dstream.close();

      record = new String(prepRecord, "ISO8859-1"); 

      // Each of the first lines-1 entries ends at a CRLF, and the last takes text up to a further
      // CRLF or else the rest; any exception stops parsing and leaves the later entries null.
      int index = 0;
// get all datas
      for (i = 0; i < dispData.length - 1; i++) {
        index = record.indexOf("\r\n");
        dispData[i] = record.substring(0, index); // current setting
        record = record.substring(index + 2); // next setting
      }//for I
      index = record.indexOf("\r\n");
      if (index > 0) {
        dispData[i] = record.substring(0, index); // current setting
      } else {
        dispData[i] = record;
      }
    } catch (final Exception exc) {}
    return dispData;
  }
  public final void hideNotify() {
// Kill the music, if needed
    MusicPlayer.getInstance().stopPlayback();
    paused = true;
    super.hideNotify();
  }
  /**
   * Music restarts only when no transition is flagged and music is enabled in SaveData; clearing
   * the key bits drops presses recorded before the canvas was hidden.
   */
  public final void showNotify() {
// Check for transition or pause
    if (!GalaxyOdyssey.transitioning) {
// If we aren't transitioning, run the music
      if (SaveData.musicEnabled) {
        MusicPlayer.getInstance().restart();
      }
    } else {
// If we are transitioning, kill the music
      MusicPlayer.getInstance().stopPlayback();
    }
    paused = false;
// Reset the input states
    clearKeys();
    super.showNotify();
  }

  // Support methods
  public static final void drawClippedImage(final Graphics g, final Image sourceImage, final int x, final int y, int xSize, int ySize, final int dstX, final int dstY) {
    int clipX = g.getClipX();
    int clipY = g.getClipY();
    final int clipWidth = g.getClipWidth();
    final int clipHeight = g.getClipHeight();
    // Nothing is drawn when the target rectangle lies wholly outside the clip.
    if (clipX >= dstX + xSize || clipY >= dstY + ySize || clipX + clipWidth <= dstX || clipY + clipHeight <= dstY) {
      return;
    }
    int newX, newY;
    // Narrows the clip to the part of the target inside the old clip; example: clip x 0 width 176,
    // dstX -5, xSize 16 gives newX 0 and width 11.
    if (dstX < clipX) {
      newX = clipX;
      if (dstX + xSize > clipX + clipWidth) {
        xSize = clipWidth;
      } else {
        xSize += dstX - clipX;
      }//else
    } else {
      newX = dstX;
      if (dstX + xSize > clipX + clipWidth) {
        xSize = clipX + clipWidth - dstX;
      }
    }//else
    if (dstY < clipY) {
      newY = clipY;
      if (dstY + ySize > clipY + clipHeight) {
        ySize = clipHeight;
      } else {
        ySize += dstY - clipY;
      }
    } else {
      newY = dstY;
      if (dstY + ySize > clipY + clipHeight) {
        ySize = clipY + clipHeight - dstY;
      }
    }
    g.setClip(newX, newY, xSize, ySize);
    // The whole image is drawn offset so that source point (x, y) lands on (dstX, dstY), and the
    // narrowed clip shows only that rectangle; the old clip is restored afterwards.
    g.drawImage(sourceImage, dstX - x, dstY - y, 0);
    g.setClip(clipX, clipY, clipWidth, clipHeight);
  }
}
