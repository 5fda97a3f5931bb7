import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The stage boss. It is inert until spawn: it then flies in from the right, sweeps up and down in
 * front of the right edge and fires at the ship until its health is gone, when it bursts for a
 * while and disappears. Level 3's boss carries six destructible parts and takes damage only once
 * they are all done; level 7's carries two shields that stop shots and never break.
 */
public final class Boss {
    public boolean active;
    public int health;
    public Sprite[] enemyBullets;
    public Hazard[] parts;
    private int level;
    private int posX;
    private int posY;
    private int dirY;
    private int age;
    private int endTick;
    private int shotIndex;
    private Image body;

    /**
     * withParts gives the boss its six part slots.
     */
    public Boss(boolean withParts) {
        enemyBullets = new Sprite[20];
        for (int i = 0; i < enemyBullets.length; i++) enemyBullets[i] = new Sprite();
        parts = new Hazard[withParts ? 6 : 0];
        for (int i = 0; i < parts.length; i++) parts[i] = new Hazard();
    }

    public final void spawn(int level) {
        ImageAssets a = ImageAssets.getInstance();
        this.level = level;
        if (level == 3) body = a.stage4Image;
        else if (level == 1 || level == 6) body = a.speakerImage;
        else body = a.supporterImage;
        posX = GameCanvas.rightEdge;
        posY = GameCanvas.centerY - (body.getHeight() >> 1);
        dirY = 2;
        age = 0;
        endTick = 0;
        health = 400 + 100 * level;
        // Parts are barrier units (type 76) of this stage, placed by tick around the body.
        if (level == 3) for (int i = 0; i < 6; i++) parts[i].spawn(76, 0, 16, 0, 0, 60, 300, 0, 0, 0);
        if (level == 7) for (int i = 0; i < 2; i++) parts[i].spawn(76, 0, 16, 0, 0, 1, 0, 0, 0, 0);
        active = true;
        placeParts();
    }

    private boolean partsDone() {
        for (int i = 0; i < parts.length; i++) if (parts[i].active) return false;
        return true;
    }

    /**
     * Level 3's parts stand in two columns of three before the body; level 7's two shields slide
     * up and down past each other in front of it, always within its height.
     */
    private void placeParts() {
        for (int i = 0; i < parts.length; i++) {
            Hazard p = parts[i];
            if (!p.active || p.exploding) continue;
            int w = p.hitWidth + 4;
            int h = p.hitHeight + 4;
            if (level == 3) {
                p.posX = posX - w * (1 + i / 3);
                p.posY = posY + (body.getHeight() >> 1) - h * 3 / 2 + h * (i % 3);
            } else {
                int range = body.getHeight() - h;
                int swing = (age * 2) % (range * 2);
                if (swing > range) swing = range * 2 - swing;
                p.posX = posX - w - 4;
                p.posY = i == 0 ? posY + swing : posY + range - swing;
            }
        }
    }

    public final void tick() {
        for (int i = 0; i < enemyBullets.length; i++) enemyBullets[i].update();
        if (!active) return;
        if (health <= 0) {
            endTick++;
            return;
        }
        age++;
        if (posX > GameCanvas.rightEdge - body.getWidth() - GameCanvas.sixteenthWidth) posX -= 2;
        else {
            posY += dirY;
            if (posY < GameCanvas.originY || posY + body.getHeight() > GameCanvas.bottomEdge) dirY = -dirY;
        }
        placeParts();
        for (int i = 0; i < parts.length; i++) parts[i].update();
        PlayerShip ship = SceneManager.getInstance().current;
        int cy = posY + (body.getHeight() >> 1);
        if (age % (20 - level) == 0) shoot(14, posX, cy, 0, ship);
        if (age % 45 == 0) for (int s = 21; s <= 26; s++) shoot(15, posX, cy, s, ship);
        if (level == 3) {
            for (int i = 0; i < 6; i++) if (parts[i].active && !parts[i].exploding && (age + i * 8) % 50 == 0) shoot(16, parts[i].posX, parts[i].posY, 0, ship);
        }
    }

    /**
     * Style 0 aims at the ship; level 7 draws its shots with the stage's own bullet image.
     */
    private void shoot(int type, int x, int y, int style, PlayerShip ship) {
        Sprite b = enemyBullets[shotIndex];
        shotIndex = (shotIndex + 1) % enemyBullets.length;
        if (style == 0) b.initHoming(type, x, y, ship);
        else b.initEffect(type, x, y, style);
        if (level == 7) {
            Image img = ImageAssets.getInstance().stageBullet;
            b.setImage(img, img.getWidth(), img.getHeight());
            b.frame = 0;
            b.setClip(0, 0, img.getWidth(), img.getHeight());
        }
    }

    /**
     * Only a living boss takes damage; the hit that ends it clears its shots and parts.
     */
    public final void damage(int amount) {
        if (!active || health <= 0 || level == 3 && !partsDone()) return;
        health -= amount;
        if (health <= 0) {
            for (int i = 0; i < enemyBullets.length; i++) enemyBullets[i].visible = false;
            for (int i = 0; i < parts.length; i++) parts[i].active = false;
        }
    }

    public final boolean hits(PlayerShip s) {
        if (!s.visible || s.dead) return false;
        return overlaps(s.posX + s.hitOffsetX, s.posY + s.hitOffsetY, s.hitWidth, s.hitHeight);
    }

    public final boolean hits(Sprite b) {
        if (!b.visible || b.animating) return false;
        return overlaps(b.posX + b.clipX, b.posY + b.clipY, b.clipW, b.clipH);
    }

    private boolean overlaps(int x, int y, int w, int h) {
        return active && health > 0 && x < posX + body.getWidth() - 4 && y < posY + body.getHeight() - 4 && x + w > posX + 4 && y + h > posY + 4;
    }

    /**
     * After its end the boss shows 45 ticks of explosions spread over its body, then nothing.
     */
    public final void draw(Graphics g) {
        if (!active) return;
        if (health > 0) {
            Image fire = ImageAssets.getInstance().fireImage;
            if (age % 2 == 0) g.drawImage(fire, posX + body.getWidth(), posY + ((body.getHeight() - fire.getHeight()) >> 1), Graphics.TOP | Graphics.LEFT);
            g.drawImage(body, posX, posY, Graphics.TOP | Graphics.LEFT);
            for (int i = 0; i < parts.length; i++) parts[i].draw(g);
        } else if (endTick < 45) {
            Image e = ImageAssets.getInstance().explosionImage;
            int w = e.getWidth() / 3;
            int x = posX + (endTick * 7) % Math.max(1, body.getWidth() - w);
            int y = posY + (endTick * 11) % Math.max(1, body.getHeight() - e.getHeight());
            GameCanvas.drawClippedImage(g, e, w * (endTick % 3), 0, w, e.getHeight(), x, y);
        }
        for (int i = 0; i < enemyBullets.length; i++) enemyBullets[i].paint(g);
    }
}
