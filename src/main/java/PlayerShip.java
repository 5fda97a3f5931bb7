/*
 * Models the player's ship: its position, lives, bombs, power-up modes, a pool of 20 reused
 * projectile sprites, collision tests and drawing from a five-frame sprite sheet. move reads a bit
 * mask of input, moves the ship and may call shoot, which fills pool slots in turn under
 * per-weapon cooldowns. tick advances the entry slide, blinking, mode timers, the death animation
 * and the bullets, and render draws them. takeHit starts a death that tick turns into respawn or
 * exitScreen after three ticks. The warp, weapon mode and shield overlay share one counter, timer,
 * and setHitbox swaps the collision box each time one of these modes starts or ends.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class PlayerShip {
    /**
     * Top-left corner of the current sprite frame. Hitboxes, bullet spawn points and overlays are
     * all measured from posX and posY.
     */
    public int posX;
    public int posY;
    /**
     * One fifth of the sprite sheet width, set in the constructor. render picks frame n by
     * clipping at x = n * frameWidth.
     */
    public int frameWidth;
    public int frameHeight;
    /**
     * 0 = level, 1 = moving up, 2 = moving down. move resets it at the start of each call, and
     * render uses it to choose the sheet frame.
     */
    public int tilt;
    /**
     * 0 selects the first ship image, the higher speed and the first shot table in shoot. Any
     * other value selects the second image and table.
     */
    public int type;
    public int speed;
    /**
     * False while the ship slides in from the left edge. Until it turns true, tick moves the ship
     * right and move ignores horizontal input.
     */
    public boolean enteredScreen;
    public int lives;
    public int bombs;
    public int score;
    public Sprite[] bullets;
    private int animFrame;
    private Image sprite;
    /**
     * startExplosion vibrates only when this flag and SaveData.vibrationEnabled are both set.
     */
    public boolean vibrateOnDeath;
    public boolean invincible;
    /**
     * Counts ticks of post-respawn invincibility. Its parity sets visibility, and invincibility
     * ends once it passes 20.
     */
    public int blinkTimer;
    public boolean weaponMode;
    public boolean shield;
    /**
     * Read only while weaponMode is set. 0 fires a two-bullet pair, and any other value fires an
     * eight-bullet spread.
     */
    public int weaponType;
    /**
     * Hitbox offset from posX/posY plus its size. The default box is (10, 10, 27, 10). Weapon mode
     * uses (15, 2, 12, 25) and the warp uses (0, 7, 42, 17).
     */
    public int hitOffsetX;
    public int hitOffsetY;
    public int hitWidth;
    public int hitHeight;
    public boolean dead;
    /**
     * Explosion frame 0 to 2, used as an index into the three-frame explosion image while dead is
     * set.
     */
    private int explodeFrame;
    /**
     * When set, tick and render both return at once, so the ship and its bullets stop updating and
     * drawing. visible only hides the ship and its collisions.
     */
    public boolean hidden;
    /**
     * Shared by the warp, weapon mode and shield. activateWeapon and startWarp reset it to 0, and
     * each active mode adds 1 per tick. With two modes active, a 200-tick limit is reached in 100
     * ticks.
     */
    public int timer;
    public boolean warping;
    public boolean visible;
    /**
     * Ticks since the last main shot and since the last missile pair. tick raises both, and shoot
     * compares them to each weapon's cooldown.
     */
    public int shotTimer;
    /**
     * Next pool slot to fill. It wraps from 19 to 0, so a new shot reuses a slot whether or not
     * its old bullet is still visible.
     */
    private int bulletIndex;
    /**
     * Upgrade level 0 to 4, capped by upgradeWeapon and set to 0 when a life is lost. It selects
     * the case in shoot.
     */
    private int weaponLevel;
    private int missileTimer;

    /**
     * Bombs are capped at 5.
     */
    public final void addBomb() {
        if (this.bombs < 5) {
            this.bombs++;
        }
    }

    /**
     * Lives are capped at 5, the same cap as bombs.
     */
    public final void addLife() {
        if (this.lives < 5) {
            this.lives++;
        }
    }

    public PlayerShip(int type) {
        if (type == 0) {
            this.sprite = ImageAssets.getInstance().redShipImage;
        } else {
            this.sprite = ImageAssets.getInstance().blueShipImage;
        }
        // The sheet holds five frames side by side: 0 and 1 are the idle animation, 2 is tilting
        // down, 3 is tilting up and 4 is weapon mode.
        this.frameWidth = this.sprite.getWidth() / 5;
        this.frameHeight = this.sprite.getHeight();
        this.lives = 3;
        this.bombs = 2;
        this.hidden = false;
        this.shield = false;
        this.warping = false;
        this.weaponMode = false;
        this.type = type;
        // Speed scales with screen width. For screenWidth 240, ex = 240 / 50 - 2 = 2, so type 0
        // moves 8 pixels per tick and other types move 6. Below a width of 100, ex turns negative.
        int ex = (GameCanvas.screenWidth / 50) - 2;
        if (type == 0) {
            this.speed = ex + 6;
        } else {
            this.speed = ex + 4;
        }
        // The pool is filled with Sprite objects once here. Firing only reinitialises these
        // objects, so shoot never allocates.
        this.bullets = new Sprite[20];
        for (int i = 0; i < this.bullets.length; i++) {
            this.bullets[i] = new Sprite();
        }
        setHitbox(10, 10, 27, 10);
    }

    /**
     * Restores lives, bombs, score and the mode flags to their starting values and sets the ship
     * to slide in again. It does not change position, visibility, hidden, dead or weaponLevel.
     */
    public final void reset() {
        this.lives = 3;
        this.bombs = 2;
        this.score = 0;
        this.shield = false;
        this.warping = false;
        this.weaponMode = false;
        this.hidden = false;
        this.enteredScreen = false;
        setHitbox(10, 10, 27, 10);
    }

    /**
     * Enters weapon mode for up to 200 timer steps. It resets the shared timer, so a warp or
     * weapon period already running is cut off. It also switches to the tall, narrow weapon
     * hitbox.
     */
    public final void activateWeapon(int type) {
        clearEffects();
        this.timer = 0;
        this.weaponMode = true;
        this.weaponType = type;
        setHitbox(15, 2, 12, 25);
    }

    /**
     * Resets tilt, weapon mode and warp but leaves the shield and the hitbox as they are. The
     * caller, activateWeapon or startWarp, sets the hitbox next.
     */
    public final void clearEffects() {
        this.tilt = 0;
        this.weaponMode = false;
        this.warping = false;
    }

    /**
     * Only the size must be non-negative, and a negative width or height throws. The offsets may
     * be negative.
     */
    public final void setHitbox(int x, int y, int w, int h) {
        if (w < 0 || h < 0) {
            throw new IllegalArgumentException();
        }
        this.hitOffsetX = x;
        this.hitOffsetY = y;
        this.hitWidth = w;
        this.hitHeight = h;
    }

    /**
     * Uses strict inequalities, so boxes that only share an edge do not collide. For example, a
     * box ending at x = 137 does not hit one starting at 137.
     */
    private boolean intersects(int srcX, int srcY, int srcX2, int srcY2, int desX, int desY, int desX2, int desY2) {
        return desX < srcX2 && desY < srcY2 && desX2 > srcX && desY2 > srcY;
    }

    /**
     * Both boxes are converted from origin plus size into corner pairs before the test. The item's
     * box has no offset, while the ship adds its hitbox offset, so a ship at (100, 50) with the
     * default box tests against (110, 60) to (137, 70).
     */
    public final boolean collidesWithItem(BouncingSprite item) {
        if (!this.visible || this.dead) {
            return false;
        }
        int tmpx1 = item.x;
        int tmpy1 = item.y;
        int tmpx2 = tmpx1 + item.w;
        int tmpy2 = tmpy1 + item.h;
        int tmpx3 = this.posX + this.hitOffsetX;
        int tmpy3 = this.posY + this.hitOffsetY;
        int tmpx4 = tmpx3 + this.hitWidth;
        int tmpy4 = tmpy3 + this.hitHeight;
        // An item cannot collide until its frameCounter passes 2. Unlike hazards, invincibility
        // is not checked here.
        return item.frameCounter > 2 && intersects(tmpx1, tmpy1, tmpx2, tmpy2, tmpx3, tmpy3, tmpx4, tmpy4);
    }

    /**
     * A hazard counts only while it is active and not exploding. An invincible ship is never hit,
     * which covers the blink period after a respawn.
     */
    public final boolean collidesWithHazard(Hazard e) {
        if (!this.visible || !e.active || this.dead || e.exploding || this.invincible) {
            return false;
        }
        int tmpx1 = e.posX + e.hitOffsetX;
        int tmpy1 = e.posY + e.hitOffsetY;
        int tmpx2 = tmpx1 + e.hitWidth;
        int tmpy2 = tmpy1 + e.hitHeight;
        int tmpx3 = this.posX + this.hitOffsetX;
        int tmpy3 = this.posY + this.hitOffsetY;
        int tmpx4 = tmpx3 + this.hitWidth;
        int tmpy4 = tmpy3 + this.hitHeight;
        return intersects(tmpx1, tmpy1, tmpx2, tmpy2, tmpx3, tmpy3, tmpx4, tmpy4);
    }

    /**
     * Tests an enemy bullet's clip rectangle against the ship's hitbox. Unlike collidesWithHazard,
     * it does not check invincible, but blinking clears visible on alternate ticks, so a hit is
     * only found on visible ticks.
     */
    public final boolean collidesWithBullet(Sprite bullet) {
        if (!this.visible || !bullet.visible || this.dead) {
            return false;
        }
        int tmpx1 = bullet.posX + bullet.clipX;
        int tmpy1 = bullet.posY + bullet.clipY;
        int tmpx2 = tmpx1 + bullet.clipW;
        int tmpy2 = tmpy1 + bullet.clipH;
        int tmpx3 = this.posX + this.hitOffsetX;
        int tmpy3 = this.posY + this.hitOffsetY;
        int tmpx4 = tmpx3 + this.hitWidth;
        int tmpy4 = tmpy3 + this.hitHeight;
        return intersects(tmpx1, tmpy1, tmpx2, tmpy2, tmpx3, tmpy3, tmpx4, tmpy4);
    }

    /**
     * A hit is absorbed in this order: the weapon mode ends first, then the shield, and only then is a
     * life lost. Invincible, warping or already dead ships ignore the hit entirely.
     */
    public final void takeHit() {
        if (this.invincible || this.warping || this.dead) {
            return;
        }
        // Losing weapon mode only restores the default hitbox. The shield and lives are untouched,
        // and there is no explosion.
        if (this.weaponMode) {
            this.weaponMode = false;
            setHitbox(10, 10, 27, 10);
        } else {
            if (this.shield) {
                this.shield = false;
                return;
            }
            // lives can reach 0 here. tick then calls respawn, which hides the ship because lives
            // is no longer positive.
            this.lives--;
            this.weaponLevel = 0;
            startExplosion();
            // The ship's own bullets in flight are hidden so none survive the death.
            for (int i = 0; i < this.bullets.length; i++) {
                this.bullets[i].visible = false;
            }
        }
    }

    /**
     * Marks the ship dead and rewinds the explosion. tick then plays frames 0 to 2 before it
     * clears dead.
     */
    public final void startExplosion() {
        this.dead = true;
        this.explodeFrame = 0;
        // Vibration requires both the saved setting and the vibrateOnDeath flag.
        if (SaveData.vibrationEnabled && this.vibrateOnDeath) {
            GalaxyOdyssey.instance.vibrate();
        }
    }

    /**
     * Parks the ship just off the left edge and sets hidden, which stops all further ticking and
     * drawing, bullets included.
     */
    public final void exitScreen() {
        this.posX = -this.frameWidth;
        this.visible = false;
        this.hidden = true;
    }

    /**
     * With lives left, the ship reappears off the left edge, centred vertically, invincible and
     * blinking, and slides back in. For frameHeight 30 and centerY 160, posY = 160 - 15 = 145.
     * With no lives left, it is hidden instead.
     */
    public final void respawn() {
        if (this.lives > 0) {
            clearEffects();
            this.visible = true;
            this.invincible = true;
            this.blinkTimer = 0;
            this.enteredScreen = false;
            this.posX = -this.frameWidth;
            this.posY = GameCanvas.centerY - (this.frameHeight >> 1);
            return;
        }
        this.visible = false;
        this.hidden = true;
        this.posX = -this.frameWidth;
    }

    /**
     * input is a bit mask: 8 or 4096 moves left, 16 or 16384 moves right, 2 or 1024 moves up, 4 or
     * 65536 moves down, and 32 or 8192 fires. Each axis is clamped to the GameCanvas play area.
     */
    public final void move(int input) {
        this.tilt = 0;
        if (this.enteredScreen) {
            if ((input & 8) != 0 || (input & 4096) != 0) {
                this.posX -= this.speed;
                if (this.posX < GameCanvas.originX) {
                    this.posX = GameCanvas.originX;
                }
            }
            if ((input & 16) != 0 || (input & 16384) != 0) {
                this.posX += this.speed;
                if (this.posX + this.frameWidth > GameCanvas.rightEdge) {
                    this.posX = GameCanvas.rightEdge - this.frameWidth;
                }
            }
        }
        // Vertical movement works during the entry slide as well. When up and down are both
        // pressed, the moves cancel unless one was clamped, and down is tested last, so tilt ends
        // as 2.
        if ((input & 2) != 0 || (input & 1024) != 0) {
            this.posY -= this.speed;
            if (this.posY < GameCanvas.originY) {
                this.posY = GameCanvas.originY;
            }
            this.tilt = 1;
        }
        if ((input & 4) != 0 || (65536 & input) != 0) {
            this.posY += this.speed;
            if (this.posY + this.frameHeight > GameCanvas.bottomEdge) {
                this.posY = GameCanvas.bottomEdge - this.frameHeight;
            }
            this.tilt = 2;
        }
        // The fire bits call shoot only when SaveData.autoFireEnabled is off.
        if (((input & 32) != 0 || (8192 & input) != 0) && !SaveData.autoFireEnabled) {
            shoot();
        }
    }

    /**
     * Starts a warp of up to 200 timer steps with the widest hitbox. shoot does nothing while it
     * lasts, and takeHit ignores hits.
     */
    public final void startWarp() {
        clearEffects();
        setHitbox(0, 7, 42, 17);
        this.timer = 0;
        this.warping = true;
    }

    public final void tick() {
        if (this.hidden) {
            return;
        }
        // Death lasts three ticks: explodeFrame goes 0 to 1, then 1 to 2, and on the third tick
        // the death ends. Bullets and cooldown timers are frozen until then.
        if (this.dead) {
            if (this.explodeFrame < 2) {
                this.explodeFrame++;
                return;
            }
            this.dead = false;
            // Only a negative count leads to exitScreen. At 0 lives, respawn also hides the ship,
            // through its own branch.
            if (this.lives < 0) {
                exitScreen();
                return;
            } else {
                // Bombs return to their starting count of 2 after each death.
                this.bombs = 2;
                respawn();
                return;
            }
        }
        // The ship advances by speed until it reaches the screen centre. With frameWidth 40, speed
        // 8 and centerX 120, it starts at -40 and arrives after 20 ticks.
        if (!this.enteredScreen) {
            this.posX += this.speed;
            if (this.posX >= GameCanvas.centerX) {
                this.enteredScreen = true;
            }
        }
        if (this.invincible) {
            // Visibility alternates each tick, starting hidden at blinkTimer 0. The 22nd tick,
            // when blinkTimer becomes 21, ends invincibility and forces the ship visible.
            if (this.blinkTimer % 2 == 0) {
                this.visible = false;
            } else {
                this.visible = true;
            }
            this.blinkTimer++;
            if (this.blinkTimer > 20) {
                this.invincible = false;
                this.visible = true;
            }
        }
        if (this.warping) {
            this.timer++;
            // The warp ends after 200 timer steps and restores the default hitbox. If the shield
            // is also up, the timer rises twice per tick, so the warp lasts 100 ticks.
            if (this.timer >= 200) {
                this.warping = false;
                setHitbox(10, 10, 27, 10);
            }
        }
        // The shield only advances the shared timer, which drives the blinking shield overlay. With
        // shield and weapon mode both set, the timer advances twice per tick.
        if (this.shield) {
            this.timer++;
        }
        if (this.weaponMode) {
            this.timer++;
            if (this.timer >= 200) {
                this.weaponMode = false;
                setHitbox(10, 10, 27, 10);
            }
        }
        // Bullets update here, after the ship's own state. A hidden or dead ship returns earlier,
        // so its bullets freeze as well.
        updateBullets();
        this.shotTimer++;
        this.missileTimer++;
        // The idle animation alternates between sheet frames 0 and 1 each tick.
        this.animFrame++;
        if (this.animFrame > 1) {
            this.animFrame = 0;
        }
    }

    /**
     * Advances the round-robin pool index and wraps from the last slot back to 0.
     */
    private void nextBullet() {
        this.bulletIndex++;
        if (this.bulletIndex > this.bullets.length - 1) {
            this.bulletIndex = 0;
        }
    }

    public final void upgradeWeapon() {
        if (this.weaponLevel < 4) {
            this.weaponLevel++;
        }
    }

    public final void shoot() {
        if (this.warping) {
            return;
        }
        // Weapon mode replaces the normal shots. Type 0 fires two effect bullets from the nose
        // every 6 ticks, and other types fire eight from the centre top every 16 ticks. Eight
        // bullets fill 8 of the 20 pool slots at once.
        if (this.weaponMode) {
            if (this.weaponType == 0) {
                if (this.shotTimer >= 6) {
                    this.bullets[this.bulletIndex].initEffect(10, this.posX + this.frameWidth, this.posY + (this.frameHeight >> 2), -1);
                    nextBullet();
                    this.bullets[this.bulletIndex].initEffect(10, this.posX + this.frameWidth, this.posY + (this.frameHeight >> 2), 1);
                    nextBullet();
                    this.shotTimer = 0;
                    return;
                }
                return;
            }
            if (this.shotTimer >= 16) {
                this.bullets[this.bulletIndex].initEffect(1002, this.posX + (this.frameWidth >> 1), this.posY, 11);
                nextBullet();
                this.bullets[this.bulletIndex].initEffect(1003, this.posX + (this.frameWidth >> 1), this.posY, 12);
                nextBullet();
                this.bullets[this.bulletIndex].initEffect(1004, this.posX + (this.frameWidth >> 1), this.posY, 13);
                nextBullet();
                this.bullets[this.bulletIndex].initEffect(1005, this.posX + (this.frameWidth >> 1), this.posY, 14);
                nextBullet();
                this.bullets[this.bulletIndex].initEffect(1006, this.posX + (this.frameWidth >> 1), this.posY, 15);
                nextBullet();
                this.bullets[this.bulletIndex].initEffect(1007, this.posX + (this.frameWidth >> 1), this.posY, 16);
                nextBullet();
                this.bullets[this.bulletIndex].initEffect(1000, this.posX + (this.frameWidth >> 1), this.posY, 17);
                nextBullet();
                this.bullets[this.bulletIndex].initEffect(1001, this.posX + (this.frameWidth >> 1), this.posY, 18);
                nextBullet();
                this.shotTimer = 0;
                return;
            }
            return;
        }
        // Normal fire for type 0: the main shot is ready every 2 ticks. From level 2 up, a missile
        // pair is also fired from the upper and lower part of the ship every 2 ticks. The two
        // cooldowns reset separately, so one can fire without the other.
        if (this.type == 0) {
            switch (this.weaponLevel) {
                case 0:
                    if (this.shotTimer >= 2) {
                        this.bullets[this.bulletIndex].initShot(5, this.posX + this.frameWidth, this.posY + (this.frameHeight >> 2) + 4);
                        nextBullet();
                        this.shotTimer = 0;
                        break;
                    } else {
                        return;
                    }
                case 1:
                    if (this.shotTimer >= 2) {
                        this.bullets[this.bulletIndex].initShot(6, this.posX + this.frameWidth, this.posY + (this.frameHeight >> 2) + 4);
                        nextBullet();
                        this.shotTimer = 0;
                        break;
                    } else {
                        return;
                    }
                case 2:
                    if (this.shotTimer >= 2) {
                        this.bullets[this.bulletIndex].initShot(6, this.posX + this.frameWidth, this.posY + (this.frameHeight >> 2) + 4);
                        nextBullet();
                        this.shotTimer = 0;
                    }
                    // The lower missile's y is posY + frameHeight - frameHeight/2 + 6. For
                    // frameHeight 30 that is posY + 21, against posY + 5 for the upper missile.
                    if (this.missileTimer >= 2) {
                        this.bullets[this.bulletIndex].initShot(8, this.posX + this.frameWidth, this.posY + 5);
                        nextBullet();
                        this.bullets[this.bulletIndex].initShot(9, this.posX + this.frameWidth, (this.posY + this.frameHeight) - (this.frameHeight >> 1) + 6);
                        nextBullet();
                        this.missileTimer = 0;
                        break;
                    } else {
                        return;
                    }
                case 3:
                    if (this.shotTimer >= 2) {
                        this.bullets[this.bulletIndex].initShot(7, this.posX + this.frameWidth, this.posY + (this.frameHeight >> 2) + 4);
                        nextBullet();
                        this.shotTimer = 0;
                    }
                    if (this.missileTimer >= 2) {
                        this.bullets[this.bulletIndex].initShot(8, this.posX + this.frameWidth, this.posY + 5);
                        nextBullet();
                        this.bullets[this.bulletIndex].initShot(9, this.posX + this.frameWidth, (this.posY + this.frameHeight) - (this.frameHeight >> 1) + 6);
                        nextBullet();
                        this.missileTimer = 0;
                        break;
                    } else {
                        return;
                    }
                case 4:
                    if (this.shotTimer >= 2) {
                        this.bullets[this.bulletIndex].initShot(77, this.posX + this.frameWidth, this.posY + (this.frameHeight >> 2) + 4);
                        nextBullet();
                        this.shotTimer = 0;
                    }
                    if (this.missileTimer >= 2) {
                        this.bullets[this.bulletIndex].initShot(8, this.posX + this.frameWidth, this.posY + 5);
                        nextBullet();
                        this.bullets[this.bulletIndex].initShot(9, this.posX + this.frameWidth, (this.posY + this.frameHeight) - (this.frameHeight >> 1) + 6);
                        nextBullet();
                        this.missileTimer = 0;
                        break;
                    } else {
                        return;
                    }
            }
            return;
        }
        // Normal fire for other types: the main shot also has a 2-tick cooldown. From level 2,
        // paired missiles launch from the ship's horizontal centre, and their cooldown shrinks
        // from 10 ticks at level 2 to 5 at level 3 and 3 at level 4.
        switch (this.weaponLevel) {
            case 0:
                if (this.shotTimer >= 2) {
                    this.bullets[this.bulletIndex].initShot(1, this.posX + this.frameWidth, this.posY + (this.frameHeight >> 2));
                    nextBullet();
                    this.shotTimer = 0;
                    break;
                } else {
                    return;
                }
            case 1:
                if (this.shotTimer >= 2) {
                    this.bullets[this.bulletIndex].initShot(2, this.posX + this.frameWidth, this.posY + (this.frameHeight >> 2));
                    nextBullet();
                    this.shotTimer = 0;
                    break;
                } else {
                    return;
                }
            case 2:
                if (this.shotTimer >= 2) {
                    this.bullets[this.bulletIndex].initShot(2, this.posX + this.frameWidth, this.posY + (this.frameHeight >> 2));
                    nextBullet();
                    this.shotTimer = 0;
                }
                if (this.missileTimer >= 10) {
                    this.bullets[this.bulletIndex].initShot(3, centerX(), this.posY + (this.frameHeight >> 2) + 4);
                    nextBullet();
                    this.bullets[this.bulletIndex].initShot(33, centerX(), this.posY + (this.frameHeight >> 2) + 4);
                    nextBullet();
                    this.missileTimer = 0;
                    break;
                } else {
                    return;
                }
            case 3:
                if (this.shotTimer >= 2) {
                    this.bullets[this.bulletIndex].initShot(2, this.posX + this.frameWidth, this.posY + (this.frameHeight >> 2));
                    // This advances and wraps the index the same way nextBullet does.
                    this.bulletIndex++;
                    if (this.bulletIndex > this.bullets.length - 1) {
                        this.bulletIndex = 0;
                    }
                    this.shotTimer = 0;
                }
                if (this.missileTimer >= 5) {
                    this.bullets[this.bulletIndex].initShot(3, centerX(), this.posY + (this.frameHeight >> 2) + 4);
                    nextBullet();
                    this.bullets[this.bulletIndex].initShot(33, centerX(), this.posY + (this.frameHeight >> 2) + 4);
                    nextBullet();
                    this.missileTimer = 0;
                    break;
                } else {
                    return;
                }
            case 4:
                if (this.shotTimer >= 2) {
                    this.bullets[this.bulletIndex].initShot(2, this.posX + this.frameWidth, this.posY + (this.frameHeight >> 2));
                    this.bulletIndex++;
                    if (this.bulletIndex > this.bullets.length - 1) {
                        this.bulletIndex = 0;
                    }
                    this.shotTimer = 0;
                }
                if (this.missileTimer >= 3) {
                    this.bullets[this.bulletIndex].initShot(3, centerX(), this.posY + (this.frameHeight >> 2) + 4);
                    nextBullet();
                    this.bullets[this.bulletIndex].initShot(33, centerX(), this.posY + (this.frameHeight >> 2) + 4);
                    nextBullet();
                    this.missileTimer = 0;
                    break;
                } else {
                    return;
                }
        }
    }

    /**
     * Integer division rounds down, so a frameWidth of 41 gives posX + 20.
     */
    public final int centerX() {
        return this.posX + (this.frameWidth / 2);
    }

    public final int centerY() {
        return this.posY + (this.frameHeight / 2);
    }

    private void updateBullets() {
        for (int i = 0; i < this.bullets.length; i++) {
            this.bullets[i].update();
        }
    }

    /**
     * Bullets are drawn first and then the ship on top. Bullets still draw while the ship is
     * blinking invisible or dead, and only hidden suppresses them.
     */
    public final void render(Graphics g) {
        if (this.hidden) {
            return;
        }
        for (int i = 0; i < this.bullets.length; i++) {
            this.bullets[i].paint(g);
        }
        if (this.visible) {
            if (this.dead) {
                // The explosion sheet holds three frames of equal width, selected by explodeFrame.
                // It is drawn at a quarter of the ship frame in from the top-left corner.
                GameCanvas.drawClippedImage(g, ImageAssets.getInstance().explosionImage, (ImageAssets.getInstance().explosionImage.getWidth() / 3) * this.explodeFrame, 0, ImageAssets.getInstance().explosionImage.getWidth() / 3, ImageAssets.getInstance().explosionImage.getHeight(), this.posX + (this.frameWidth >> 2), this.posY + (this.frameHeight >> 2));
                return;
            }
            if (this.weaponMode) {
                // frameWidth << 2 clips sheet frame 4, the weapon-mode frame, and the tilt frames
                // are skipped.
                GameCanvas.drawClippedImage(g, this.sprite, this.frameWidth << 2, 0, this.frameWidth, this.frameHeight, this.posX, this.posY);
            } else {
                switch (this.tilt) {
                    case 0:
                        GameCanvas.drawClippedImage(g, this.sprite, this.frameWidth * this.animFrame, 0, this.frameWidth, this.frameHeight, this.posX, this.posY);
                        break;
                    case 1:
                        // Tilting up uses sheet frame 3 and tilting down uses frame 2 (frameWidth
                        // << 1).
                        GameCanvas.drawClippedImage(g, this.sprite, this.frameWidth * 3, 0, this.frameWidth, this.frameHeight, this.posX, this.posY);
                        break;
                    case 2:
                        GameCanvas.drawClippedImage(g, this.sprite, this.frameWidth << 1, 0, this.frameWidth, this.frameHeight, this.posX, this.posY);
                        break;
                }
                // The warp overlay is placed using the shield image's dimensions but drawn from
                // the two halves of muImage. Up to timer 150 it swaps halves every tick. After
                // that only the first half is drawn, on even ticks, so it flickers before the warp
                // ends at 200.
                if (this.warping) {
                    if (this.timer <= 150) {
                        if (this.timer % 2 == 0) {
                            GameCanvas.drawClippedImage(g, ImageAssets.getInstance().muImage, 0, 0, ImageAssets.getInstance().muImage.getWidth() >> 1, ImageAssets.getInstance().muImage.getHeight(), ((this.posX + this.frameWidth) - (ImageAssets.getInstance().shieldImage.getWidth() >> 1)) + (GameCanvas.centerX >> 2) - 3, (this.posY + (this.frameHeight >> 1)) - (ImageAssets.getInstance().shieldImage.getHeight() - (this.frameHeight >> 1)) - 1);
                            return;
                        } else {
                            GameCanvas.drawClippedImage(g, ImageAssets.getInstance().muImage, ImageAssets.getInstance().muImage.getWidth() >> 1, 0, ImageAssets.getInstance().muImage.getWidth() >> 1, ImageAssets.getInstance().muImage.getHeight(), ((this.posX + this.frameWidth) - (ImageAssets.getInstance().shieldImage.getWidth() >> 1)) + (GameCanvas.centerX >> 2) - 3, (this.posY + (this.frameHeight >> 1)) - (ImageAssets.getInstance().shieldImage.getHeight() - (this.frameHeight >> 1)) - 1);
                            return;
                        }
                    }
                    if (this.timer % 2 == 0) {
                        GameCanvas.drawClippedImage(g, ImageAssets.getInstance().muImage, 0, 0, ImageAssets.getInstance().muImage.getWidth() >> 1, ImageAssets.getInstance().muImage.getHeight(), ((this.posX + this.frameWidth) - (ImageAssets.getInstance().shieldImage.getWidth() >> 1)) + (GameCanvas.centerX >> 2) - 3, (this.posY + (this.frameHeight >> 1)) - (ImageAssets.getInstance().shieldImage.getHeight() - (this.frameHeight >> 1)) - 1);
                        return;
                    }
                    // The warp returns here, so the shield overlay is never drawn during a warp,
                    // even if the shield is set.
                    return;
                }
                if (this.shield) {
                    // The shield overlay alternates between the two halves of the shield image
                    // according to the parity of the shared timer.
                    if (this.timer % 2 == 0) {
                        // The overlay is offset right by a quarter of GameCanvas.centerX from the
                        // ship's nose. Vertically, its bottom is lined up with the ship's vertical
                        // centre.
                        GameCanvas.drawClippedImage(g, ImageAssets.getInstance().shieldImage, 0, 0, ImageAssets.getInstance().shieldImage.getWidth() >> 1, ImageAssets.getInstance().shieldImage.getHeight(), ((this.posX + this.frameWidth) - (ImageAssets.getInstance().shieldImage.getWidth() >> 1)) + (GameCanvas.centerX >> 2), (this.posY + (this.frameHeight >> 1)) - (ImageAssets.getInstance().shieldImage.getHeight() - (this.frameHeight >> 1)) - 2);
                    } else {
                        GameCanvas.drawClippedImage(g, ImageAssets.getInstance().shieldImage, ImageAssets.getInstance().shieldImage.getWidth() >> 1, 0, ImageAssets.getInstance().shieldImage.getWidth() >> 1, ImageAssets.getInstance().shieldImage.getHeight(), ((this.posX + this.frameWidth) - (ImageAssets.getInstance().shieldImage.getWidth() >> 1)) + (GameCanvas.centerX >> 2), (this.posY + (this.frameHeight >> 1)) - (ImageAssets.getInstance().shieldImage.getHeight() - (this.frameHeight >> 1)) - 2);
                    }
                }
            }
        }
    }
}
