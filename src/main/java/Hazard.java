import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One enemy unit from a stage script, or one part of a boss. It moves by its pattern, fires its
 * own pooled bullets at the ship and explodes when its hit points run out. Its bullets keep
 * flying and drawing after the unit itself has gone.
 */
public final class Hazard {
    public boolean active;
    public boolean exploding;
    public int posX;
    public int posY;
    public int hitOffsetX;
    public int hitOffsetY;
    public int hitWidth;
    public int hitHeight;
    public Sprite[] bullets;
    public int type;
    public int pattern;
    public int points;
    /**
     * True only after the damage call that destroyed this unit, so its points are added once.
     */
    public boolean scoring;
    /**
     * 3 once the unit is destroyed.
     */
    public int state;
    private int hitPoints;
    private int speed;
    private int shotType;
    private int shotStyle;
    private int fireInterval;
    private int stopX;
    private int age;
    private int explodeFrame;
    private int shotIndex;
    private Image image;

    public Hazard() {
        bullets = new Sprite[5];
        for (int i = 0; i < bullets.length; i++) bullets[i] = new Sprite();
    }

    /**
     * Takes script columns 2 to 11: type (picture), movement pattern, x and y in sixteenthWidth
     * steps from the play-field origin, speed, hit points, points, shot type (0 fires nothing),
     * shot style (0 aims at the ship, else an initEffect style) and the ticks between shots.
     * Pattern 0 flies straight left, 1 weaves up and down, 2 stops at its x column for 60 ticks
     * and then leaves, 3 follows the ship's height and 6 heads for the ship.
     */
    public final void spawn(int type, int pattern, int col, int row, int speed, int hitPoints, int points, int shotType, int shotStyle, int fireInterval) {
        this.type = type;
        this.pattern = pattern;
        this.speed = speed;
        this.hitPoints = hitPoints;
        this.points = points;
        this.shotType = shotType;
        this.shotStyle = shotStyle;
        this.fireInterval = fireInterval;
        stopX = GameCanvas.originX + col * GameCanvas.sixteenthWidth;
        posX = pattern == 2 ? GameCanvas.rightEdge : stopX;
        posY = GameCanvas.originY + row * GameCanvas.sixteenthWidth;
        image = pictureOf(type);
        hitOffsetX = 2;
        hitOffsetY = 2;
        hitWidth = image.getWidth() - 4;
        hitHeight = image.getHeight() - 4;
        age = 0;
        state = 0;
        scoring = false;
        exploding = false;
        active = true;
    }

    /**
     * Types 70 to 78 are the current stage's barriers: 70 to 75 and 76 to 78 count through the
     * barrier images that stage has loaded.
     */
    private static Image pictureOf(int type) {
        ImageAssets a = ImageAssets.getInstance();
        if (type < 70 || type > 78) return a.enemyImages[type];
        Image[] all = { a.stage1Barrier1, a.stage1Barrier2, a.stage2Barrier, a.stageBarrierB1, a.stageBarrierB2, a.stage4Barrier,
            a.stageBarrierS5a, a.stageBarrierS5b, a.stageBarrier1, a.stageBarrier2, a.stageBarrierS7, a.stageBarrierS8 };
        int loaded = 0;
        for (int i = 0; i < all.length; i++) if (all[i] != null) all[loaded++] = all[i];
        return all[(type >= 76 ? type - 76 : type - 70) % loaded];
    }

    public final void update() {
        for (int i = 0; i < bullets.length; i++) bullets[i].update();
        if (!active) return;
        if (exploding) {
            if (explodeFrame < 2) explodeFrame++;
            else { exploding = false; active = false; }
            return;
        }
        age++;
        PlayerShip ship = SceneManager.getInstance().current;
        switch (pattern) {
            case 1:
                posX -= speed;
                posY += (age / 10) % 2 == 0 ? 2 : -2;
                break;
            case 2:
                if (posX > stopX) posX -= speed;
                else if (age > 60) posX -= speed;
                break;
            case 3:
                posX -= speed;
                if (ship != null && ship.centerY() > posY + (image.getHeight() >> 1)) posY++;
                else if (ship != null) posY--;
                break;
            case 6:
                if (ship != null) {
                    posX += ship.posX < posX ? -speed : speed;
                    posY += ship.posY < posY ? -(speed >> 1) : (speed >> 1);
                } else posX -= speed;
                break;
            default:
                posX -= speed;
                break;
        }
        if (shotType != 0 && fireInterval > 0 && age % fireInterval == 0 && posX < GameCanvas.rightEdge) fire(ship);
        if (posX + image.getWidth() < GameCanvas.originX || posX > GameCanvas.rightEdge + (GameCanvas.sixteenthWidth << 2)
            || posY + image.getHeight() < GameCanvas.originY || posY > GameCanvas.bottomEdge) active = false;
    }

    private void fire(PlayerShip ship) {
        Sprite b = bullets[shotIndex];
        shotIndex = (shotIndex + 1) % bullets.length;
        int x = posX;
        int y = posY + (image.getHeight() >> 1) - 3;
        if (shotStyle == 0 && ship != null) b.initHoming(shotType, x, y, ship);
        else b.initEffect(shotType, x, y, shotStyle);
    }

    /**
     * Inactive or exploding units take no damage. The call that brings the hit points to zero
     * starts the explosion and sets scoring.
     */
    public final void damage(int amount) {
        scoring = false;
        if (!active || exploding) return;
        hitPoints -= amount;
        if (hitPoints <= 0) {
            scoring = true;
            exploding = true;
            explodeFrame = 0;
            state = 3;
        }
    }

    /**
     * A visible player bullet that is not already flashing, overlapping the hit box.
     */
    public final boolean hitBy(Sprite b) {
        if (!active || exploding || !b.visible || b.animating) return false;
        int x = posX + hitOffsetX;
        int y = posY + hitOffsetY;
        return b.posX + b.clipX < x + hitWidth && b.posY + b.clipY < y + hitHeight
            && b.posX + b.clipX + b.clipW > x && b.posY + b.clipY + b.clipH > y;
    }

    public final void draw(Graphics g) {
        if (active) {
            if (exploding) {
                Image e = ImageAssets.getInstance().explosionImage;
                int w = e.getWidth() / 3;
                GameCanvas.drawClippedImage(g, e, w * explodeFrame, 0, w, e.getHeight(), posX + ((image.getWidth() - w) >> 1), posY + ((image.getHeight() - e.getHeight()) >> 1));
            } else g.drawImage(image, posX, posY, Graphics.TOP | Graphics.LEFT);
        }
        for (int i = 0; i < bullets.length; i++) bullets[i].paint(g);
    }
}
