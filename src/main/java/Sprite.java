/*
 * A reusable projectile or effect. initShot sets up straight player shots, initEffect sets up
 * enemy effects, bursts and the drawn beam, and initHoming sets up shots aimed at a ship. Each
 * sets the image strip, cell, damage, velocity and a tick countdown. startFlash turns any of them
 * into a three-cell explosion. update runs once per tick: it counts timer down, hides the sprite
 * at zero, and chooses the movement by type, style and whether the shot is aimed. The choices are
 * plain velocity through move, chasing the nearest active Hazard from SceneManager for type 10, or
 * fixed-point steering along a table direction.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite {
    /**
     * Ticks left to live. update decrements it each call and hides the sprite when it is zero or
     * below; some types and styles act at particular values of it.
     */
    public int timer;
    public int type;
    public int damage;
    /**
     * The tick at which type 35 and styles 6 and 7 reverse vertical velocity; the type 35 branch
     * sets it to half the 40-tick life.
     */
    public int halfLife;
    private int velX;
    private int velY;
    /**
     * Motion pattern chosen by initEffect. Plain and aimed shots use zero.
     */
    private int style;
    public int frame;
    private Image image;
    public int posX;
    public int posY;
    /**
     * Top of the band that type 35 is drawn in: its starting top plus its height.
     */
    private int baseY;
    public int clipX;
    public int clipY;
    public int clipW;
    public int clipH;
    /**
     * For type 10, becomes true only when a search finds no live Hazard; after that the shot flies
     * straight and never searches again.
     */
    private boolean targeted;
    private boolean homing;
    /**
     * Index into the direction tables, fixed when an aimed shot is created.
     */
    private int direction;
    public boolean animating;
    public boolean visible = false;
    private Hazard target;
    /**
     * Per-direction step in thousandths, used by steer: index 0 moves straight up, 4 right, 8 down
     * and 12 left, and the indices between them lie between those neighbours.
     */
    private static final int[] COS_TABLE = { 1000, 924, 707, 383, 0, -383, -707, -924, -1000, -924, -707, -383, 0, 383, 707, 924 };
    private static final int[] SIN_TABLE = { 0, 383, 707, 924, 1000, 924, 707, 383, 0, -383, -707, -924, -1000, -924, -707, -383 };
    /**
     * Position in thousandths of a pixel for steered motion, so fractional steps add up across
     * ticks instead of being lost to rounding.
     */
    private int fixedX;
    private int fixedY;
    public int width;
    public int height;

    public final void setImage(Image img, int w, int h) { image = img; width = w; height = h; }

    public final void paint(Graphics g) {
        if (visible) {
            // Explosions and ordinary sprites both draw the width-wide cell numbered frame from a
            // horizontal strip; only type 35 is drawn with rectangles instead.
            if (animating) { GameCanvas.drawClippedImage(g, this.image, width * frame, 0, width, this.height, posX, posY);
            } else if (type == 35) {
                // Clipping to the band from baseY means the beam, which starts entirely above the
                // band, is revealed as it moves down; the full-screen clip is restored afterwards.
                g.setClip(0, baseY, GameCanvas.screenWidth, this.height);
                // Four fills, each narrower by one pixel on both sides and one pixel shorter than
                // the last, stack the colours inward.
                g.setColor(0x5352AC); g.fillRect(posX, posY, width, this.height);
                g.setColor(0x0088FF); g.fillRect(posX + 1, posY, width - 2, this.height - 1);
                g.setColor(0x98F8FF); g.fillRect(posX + 2, posY, width - 4, this.height - 2);
                g.setColor(0xFFFF81); g.fillRect(posX + 3, posY, width - 6, this.height - 3);
                g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            } else GameCanvas.drawClippedImage(g, this.image, width * frame, 0, width, this.height, posX, posY);
        }
    }

    public final void setPosition(int x, int y) { posX = x; posY = y; }

    public final void initShot(int shotType, int x, int y) {
        // The bullet strip is cut into 19 equal cells, which matches the wrap at 19 in nextFrame.
        setImage(ImageAssets.getInstance().bulletImage,
            ImageAssets.getInstance().bulletImage.getWidth() / 19, ImageAssets.getInstance().bulletImage.getHeight());
        homing = false;
        timer = 8;
        type = shotType;
        setPosition(x, y);
        animating = false;
        velX = 0;
        velY = 0;
        style = 0;
        // Most types fly right at 20 px per tick and live 8 ticks; types 8 and 9 also drift 5 up
        // or down. Types 3 and 333 rise, and 33 and 334 fall, at a third of sixteenthWidth for 20
        // ticks; for example, sixteenthWidth 15 gives velY -5 for type 3.
        switch (type) {
            case 0: damage = 2; frame = 0; velX = 20; velY = 0; break;
            case 1: damage = 4; frame = 1; velX = 20; velY = 0; break;
            case 2: damage = 4; frame = 2; velX = 20; velY = 0; break;
            case 3:
                damage = 5; frame = 3; velX = 0;
                velY = -(GameCanvas.sixteenthWidth / 3); timer = 20; break;
            case 4: damage = 2; frame = 4; velX = 20; velY = 0; break;
            case 5: damage = 3; frame = 5; velX = 20; velY = 0; break;
            case 6: damage = 3; frame = 6; velX = 20; velY = 0; break;
            case 7: damage = 5; frame = 7; velX = 20; velY = 0; break;
            case 8: damage = 2; frame = 8; velX = 20; velY = -5; break;
            case 9: damage = 2; frame = 9; velX = 20; velY = 5; break;
            case 33:
                damage = 5; frame = 3; velX = 0;
                velY = GameCanvas.sixteenthWidth / 3; timer = 20; break;
            case 77: damage = 6; frame = 7; velX = 20; velY = 0; break;
            case 333:
                damage = 10; frame = 3; velX = 0;
                velY = -(GameCanvas.sixteenthWidth / 3); timer = 20; break;
            case 334:
                damage = 10; frame = 3; velX = 0;
                velY = GameCanvas.sixteenthWidth / 3; timer = 20; break;
            default: break;
        }
        // The clip covers the whole cell; initShot never uses the reduced box that initEffect and
        // initHoming give types 14 to 16.
        setClip(0, 0, width, this.height);
        visible = true;
    }

    public final void initEffect(int effectType, int x, int y, int effectStyle) {
        setImage(ImageAssets.getInstance().bulletImage,
            ImageAssets.getInstance().bulletImage.getWidth() / 19, ImageAssets.getInstance().bulletImage.getHeight());
        homing = false;
        damage = 5;
        timer = 60;
        animating = false;
        type = effectType;
        style = effectStyle;
        setPosition(x, y);
        velX = 0;
        velY = 0;
        // Type 35 skips the strip setup and takes the drawn-beam branch below.
        if (type != 35) {
            // Types from 1000 up index the attack strip of eight cells, so type 1003 shows cell 3.
            // Type 36 keeps its old cell unless style 3 resets it.
            if (type >= 1000) {
                setImage(ImageAssets.getInstance().attackImage,
                    ImageAssets.getInstance().attackImage.getWidth() >> 3, ImageAssets.getInstance().attackImage.getHeight());
                frame = type - 1000;
            } else if (type != 36) frame = type;
            // Styles 1, 2, 6 and 7 move left at half a sixteenth with vertical drift. Styles 11 to
            // 18 form an eight-way burst of 40 ticks and damage 100, going clockwise from straight
            // up. Styles 111 to 182 split those directions into finer angles, and styles 21 to 26
            // fan leftward from -5 to 5 vertically.
            switch (style) {
                case 1:
                    velX = -(GameCanvas.sixteenthWidth >> 1); velY = -7; break;
                case 2:
                    velX = -(GameCanvas.sixteenthWidth >> 1); velY = 7; break;
                case 3:
                    if (type == 36) {
                        setImage(ImageAssets.getInstance().enemy13Image,
                            ImageAssets.getInstance().enemy13Image.getWidth(), ImageAssets.getInstance().enemy13Image.getHeight());
                        frame = 0;
                        velX = -4;
                    } else { velX = -7; velY = 0; }
                    break;
                case 4: velX = 7; velY = 0; break;
                case 6: velX = -(GameCanvas.sixteenthWidth >> 1); velY = -5; break;
                case 7: velX = -(GameCanvas.sixteenthWidth >> 1); velY = 5; break;
                case 11:
                    damage = 100; timer = 40;
                    velX = 0; velY = -6; break;
                case 12:
                    damage = 100; timer = 40;
                    velX = 3; velY = -3; break;
                case 13:
                    damage = 100; timer = 40;
                    velX = 6; velY = 0; break;
                case 14:
                    damage = 100; timer = 40;
                    velX = 3; velY = 3; break;
                case 15:
                    damage = 100; timer = 40;
                    velX = 0; velY = 6; break;
                case 16:
                    damage = 100; timer = 40;
                    velX = -3; velY = 3; break;
                case 17:
                    damage = 100; timer = 40;
                    velX = -6; velY = 0; break;
                case 18:
                    damage = 100; timer = 40;
                    velX = -3; velY = -3; break;
                case 21: velX = -6; velY = -5; break;
                case 22: velX = -6; velY = -3; break;
                case 23: velX = -6; velY = -1; break;
                case 24: velX = -6; velY = 1; break;
                case 25: velX = -6; velY = 3; break;
                case 26: velX = -6; velY = 5; break;
                case 111: timer = 40; velX = 1; velY = -5; break;
                case 112: timer = 40; velX = 2; velY = -4; break;
                case 121: timer = 40; velX = 4; velY = -2; break;
                case 122: timer = 40; velX = 5; velY = -1; break;
                case 131: timer = 40; velX = 5; velY = 1; break;
                case 132: timer = 40; velX = 4; velY = 2; break;
                case 141: timer = 40; velX = 2; velY = 4; break;
                case 142: timer = 40; velX = 1; velY = 5; break;
                case 151: timer = 40; velX = -1; velY = 5; break;
                case 152: timer = 40; velX = -2; velY = 4; break;
                case 161: timer = 40; velX = -4; velY = 2; break;
                case 162: timer = 40; velX = -5; velY = 1; break;
                case 171: timer = 40; velX = -5; velY = -1; break;
                case 172: timer = 40; velX = -4; velY = -2; break;
                case 181: timer = 40; velX = -2; velY = -4; break;
                case 182: timer = 40; velX = -1; velY = -5; break;
                default: break;
            }
            // Type 10 overrides the style's velocity: velY is 3*style, so style 2 moves 6 px down
            // per tick. Clearing targeted and target lets update pick a target again.
            if (type == 10) {
                targeted = false; target = null;
                damage = 100; timer = 40;
                velX = 10; velY = 3 * style;
                visible = true;
            }
            // Types 14 to 16 get a 7 by 7 clip box instead of the full cell.
            if (type == 14 || type == 15 || type == 16) setClip(0, 0, 7, 7);
            else setClip(0, 0, width, this.height);
            visible = true;
        } else {
            timer = 40;
            // With sixteenthWidth 16 the beam is 8 wide and 160 tall. It moves right by style and
            // down 8 per tick, and the flip at halfLife 20 makes it travel down for 20 ticks and
            // then back up for 20.
            width = GameCanvas.sixteenthWidth >> 1;
            this.height = GameCanvas.sixteenthWidth * 10;
            frame = 0;
            velX = style;
            velY = GameCanvas.sixteenthWidth >> 1;
            baseY = posY + this.height;
            halfLife = timer >> 1;
            setClip(0, 0, width, this.height);
            visible = true;
        }
    }

    /**
     * Aims only once: the direction comes from where the ship is at creation and never changes, so
     * the shot travels in a straight line through steer for up to 100 ticks.
     */
    public final void initHoming(int shotType, int x, int y, PlayerShip ship) {
        setImage(ImageAssets.getInstance().bulletImage,
            ImageAssets.getInstance().bulletImage.getWidth() / 19, ImageAssets.getInstance().bulletImage.getHeight());
        homing = true;
        animating = false;
        timer = 100;
        type = shotType;
        velX = 0;
        velY = 0;
        setPosition(x, y);
        style = 0;
        // Must come after setImage and setPosition, because the direction is worked out from this
        // sprite's centre, which depends on both.
        direction = computeDirection(ship);
        frame = type;
        if (type == 14 || type == 15 || type == 16) setClip(0, 0, 7, 7);
        else setClip(0, 0, width, this.height);
        visible = true;
    }

    public final void startFlash() {
        // Switches to the explosion strip of three cells; update then advances cells 0, 1 and 2
        // and hides the sprite, whatever timer holds.
        animating = true; frame = 0;
        setImage(ImageAssets.getInstance().explosionImage,
            ImageAssets.getInstance().explosionImage.getWidth() / 3, ImageAssets.getInstance().explosionImage.getHeight());
    }

    public final void update() {
        int i;
        if (animating) {
            if (frame < 2) frame++;
            else { animating = false; visible = false; }
        } else if (timer <= 0) { visible = false; homing = false;
        } else {
            switch (type) {
                case 3:
                case 33:
                case 333:
                case 334:
                    frame = 3;
                    // A type 3 shot rises while timer goes from 20 to 17. From 16 down to just
                    // above half a sixteenth, vertical motion stops and velX grows by half a
                    // sixteenth each tick; with sixteenthWidth 16 it gains 8 per tick for ticks 16
                    // to 9, reaching 64.
                    if (timer < 17 && timer > (GameCanvas.sixteenthWidth >> 1)) {
                        velX += GameCanvas.sixteenthWidth >> 1; velY = 0;
                    }
                    break;
                case 10:
                    // From tick 34 on, a type 10 shot looks for a new target whenever it has none
                    // or its target has gone inactive. It first takes the first active unit.
                    if (timer < 35 && !targeted) {
                        if (target == null || !target.active) {
                            for (i = 0; i < SceneManager.getInstance().units.length; i++) {
                                if (SceneManager.getInstance().units[i].active) {
                                    target = SceneManager.getInstance().units[i]; break;
                                }
                            }
                            // The scan continues from the chosen slot and keeps the active unit
                            // nearest in X; on a tie the earlier unit stays.
                            for (; i < SceneManager.getInstance().units.length; i++) {
                                if (SceneManager.getInstance().units[i].active) {
                                    if (Math.abs(posX - SceneManager.getInstance().units[i].posX) <
                                        Math.abs(posX - target.posX)) target = SceneManager.getInstance().units[i];
                                }
                            }
                            // With no live unit, the shot flies right at 15 and targeted stops all
                            // further searches.
                            if (target == null || !target.active) { velX = 15; velY = 0; targeted = true;
                            } else setVelocity(posX - (target.posX + 5), posY - (target.posY + 5), 15, 1);
                        }
                    }
                    // Re-aims every fourth tick at a point 5 px inside the target's corner, so a
                    // moving target is followed in steps.
                    if (timer % 4 == 0 && target != null && target.active)
                        setVelocity(posX - (target.posX + 5), posY - (target.posY + 5), 15, 1);
                    nextFrame();
                    // Cycles the cells 10, 11, 12 and 13.
                    if (frame == 14) frame = 10;
                    break;
                case 17:
                    nextFrame();
                    // nextFrame wraps 18 to 0, which is mapped back to 17, so the sprite
                    // alternates between cells 17 and 18.
                    if (frame == 0) frame = 17;
                    break;
                case 35:
                    if (timer == halfLife) velY *= -1;
                    break;
                default: break;
            }
            // Aimed shots ignore velX, velY and style and move along their table direction at half
            // a sixteenth per tick.
            if (homing) steer(GameCanvas.sixteenthWidth >> 1, direction);
            else {
                switch (style) {
                    case 6:
                    case 7:
                        if (timer == halfLife) velY *= -1;
                        break;
                    case 21: case 22: case 23:
                    case 24: case 25: case 26:
                        // Fan styles spread only until timer 25. Starting from 60 that is 35
                        // ticks, so style 21 climbs 175 px before flying flat.
                        if (timer == 25) velY = 0;
                        break;
                    default: break;
                }
                move(velX, velY);
            }
            timer--;
        }
    }

    public final void move(int dx, int dy) { posX += dx; posY += dy; }
    public final void nextFrame() { frame++; if (frame >= 19) frame = 0; }

    /**
     * Sets each velocity component's sign to point from this sprite toward the point given by the
     * negated offset, then shrinks the magnitudes to speed or below according to constraint. Any
     * other constraint value leaves velX and velY at plus or minus 1.
     */
    private void setVelocity(int dx, int dy, int speed, int constraint) {
        if (dx >= 0) velX = -1;
        else { velX = 1; dx *= -1; }
        if (dy >= 0) velY = -1;
        else { velY = 1; dy *= -1; }
        switch (constraint) {
            case 1:
                if (dx <= speed && dy <= speed) {
                    velX *= dx; velY *= dy;
                } else {
                    // Halves both components together, which roughly keeps the heading: with speed
                    // 15, (100, 40) becomes (50, 20), then (25, 10), then (12, 5).
                    for (; dx > speed || dy > speed; dx = dx >> 1) dy = dy >> 1;
                    velX *= dx; velY *= dy;
                }
                break;
            case 2:
                if (dx <= speed && dy <= speed) {
                    velX *= dx; velY *= dy;
                } else {
                    // Halves each component separately, so the heading can change: with speed 15,
                    // (100, 40) becomes (12, 10).
                    for (; dx > speed; dx = dx >> 1);
                    for (; dy > speed; dy = dy >> 1);
                    velX *= dx; velY *= dy;
                }
                break;
            default: break;
        }
    }

    private void steer(int speed, int dirIndex) {
        // Speed in pixels times the table's thousandths gives a step in thousandths. The sine
        // entry drives x and the negated cosine drives y, so with speed 5 index 4 adds 5000 to
        // fixedX, which is 5 px right.
        moveFixed(SIN_TABLE[dirIndex] * speed, -COS_TABLE[dirIndex] * speed);
    }

    private void moveFixed(int fxDx, int fxDy) {
        int cx = this.posX;
        int cy = this.posY;
        int errX = cx * 1000 - fixedX;
        int errY = cy * 1000 - fixedY;
        // If something moved the sprite more than one pixel away from the fixed-point position,
        // the fixed values are reset from the pixel position; smaller differences keep the
        // fraction built up so far.
        if (Math.abs(errX) > 1000 || Math.abs(errY) > 1000) {
            fixedX = cx * 1000; fixedY = cy * 1000;
        }
        fixedX += fxDx; fixedY += fxDy;
        // Integer division truncates toward zero, so 50400 thousandths gives 50 px and the
        // remaining 400 carries into later ticks.
        setPosition(fixedX / 1000, fixedY / 1000);
    }

    private int computeDirection(PlayerShip ship) {
        // Within 6 px of the same row the shot goes straight left (12) or right (4). Within 6 px
        // of the same column it goes down (8) or up (0). Otherwise the quadrant decides, and a
        // near-equal gap picks the diagonal. For example, a ship 20 px left and 18 px up gives a
        // difference of 2, so the result is 14, which steers up-left.
        if (ship.centerY() <= this.centerY() + 6 && ship.centerY() >= this.centerY() - 6)
            return (ship.posX < this.posX) ? 12 : 4;
        if (ship.centerX() >= this.centerX() - 6 && ship.centerX() <= this.centerX() + 6)
            return (ship.posY > this.posY) ? 8 : 0;
        if (ship.centerX() <= this.centerX() && ship.centerY() <= this.centerY()) {
            int dist = angleDistance(ship);
            if (dist <= 6) return 14;
            else if (Math.abs(ship.centerX() - this.centerX()) > Math.abs(ship.posY - this.centerY())) return 13;
            else return 15;
        }
        if (ship.centerX() <= this.centerX() && ship.centerY() >= this.centerY()) {
            int dist = angleDistance(ship);
            if (dist <= 6) return 10;
            else if (Math.abs(ship.centerX() - this.centerX()) > Math.abs(ship.posY - this.centerY())) return 11;
            else return 9;
        }
        if (ship.centerX() >= this.centerX() && ship.centerY() >= this.centerY()) {
            int dist = angleDistance(ship);
            if (dist <= 6) return 6;
            else if (Math.abs(ship.centerX() - this.centerX()) > Math.abs(ship.posY - this.centerY())) return 5;
            else return 7;
        }
        if (ship.centerX() >= this.centerX() && ship.centerY() <= this.centerY()) {
            int dist = angleDistance(ship);
            if (dist <= 5) return 2;
            else if (Math.abs(ship.centerX() - this.centerX()) > Math.abs(ship.posY - this.centerY())) return 3;
            else return 1;
        }
        return -1;
    }

    private int angleDistance(PlayerShip ship) {
        // The difference between the horizontal gap to the ship's centre and the vertical gap to
        // its top edge; small values mean the ship lies near a diagonal.
        return Math.abs(Math.abs(ship.centerX() - this.centerX()) - Math.abs(ship.posY - this.centerY()));
    }

    public final void setClip(int x, int y, int w, int h) {
        // A negative size is rejected with an exception, and the fields keep their old values.
        if (w < 0 || h < 0) throw new IllegalArgumentException();
        clipX = x; clipY = y; clipW = w; clipH = h;
    }

    /**
     * Uses integer halves, so an odd width of 7 places the centre 3 px from the left edge.
     */
    public final int centerX() { return posX + (width / 2); }
    public final int centerY() { return posY + (this.height / 2); }
}
