/*
 * Moves one item sprite across the play area and draws it from a sheet of twelve equal frames.
 * launch sets the path and a moving frame, and update advances the sprite once per tick.
 * resetFrame starts a three-step end sequence (frames 0 to 2), after which update deactivates the
 * sprite.
 */
import javax.microedition.lcdui.Graphics;

public final class BouncingSprite {
	/**
	 * Each frame is a twelfth of the sheet's width; draw picks frame frameCounter by offsetting w
	 * * frameCounter into the sheet.
	 */
	public int x, y, w = ImageAssets.getInstance().itemImage.getWidth() / 12, h = ImageAssets.getInstance().itemImage.getHeight();
	private int dx, dy;
	public int frameCounter, kind;
	public boolean active;
	public int bounceCount;
	public static int HORIZONTAL_KIND = 0;
	public BouncingSprite() {
		active = false;
	}
	public final void resetFrame() {
		frameCounter = 0;
	}
	public final void launch(final int index, final int itemCount, final int kind, final int shipSpeed, final int xOffset, final int yOffset) {
		// Any frame above 2 means the sprite is moving; for example, itemCount 2 shows frame 5.
		frameCounter = itemCount + 3;
		this.kind = kind;
		active = true;
		x = xOffset;
		y = yOffset;
		if (this.kind == HORIZONTAL_KIND) {
      dx = -shipSpeed;
      dy = 0;
		} else {
			bounceCount = 0;
			// Screen y grows downwards, so index 0 goes up-right, 1 down-right, 2 up-left and 3
			// down-left, two pixels per tick.
			switch (index % 4){
				//   diagonal direction chosen by index
				case 0:{
          dx = 2;
          dy = -2;
          break;
        }
        case 1:{
          dx = 2;
          dy = 2;
          break;
        }
				case 2:{
          dx = -2;
          dy = -2;
          break;
        }
        case 3:{
          dx = -2;
          dy = 2;
          break;
        }
			} //switch

		}
	}
	public final void update() {
		if (active) {
      if (frameCounter <= 2) {
				frameCounter++;
				if (frameCounter > 2) {
				   frameCounter = 0;
				   active = false;
        }
			} else {
				if (kind == HORIZONTAL_KIND) {
          if (x + w < GameCanvas.originX) {
            active = false;
          }
					move();
				} else {
					// After more than 20 wall contacts the sprite stops reflecting and leaves the
					// area. Each tick it spends outside adds one, so it deactivates on reaching
					// 24.
					if (bounceCount > 20) {
						if (x < GameCanvas.originX || x + w > GameCanvas.rightEdge || y < GameCanvas.originY || y + h > GameCanvas.bottomEdge) {
              bounceCount++;
            }
            if (bounceCount >= 24) {
               active = false;
            }
					} else {
						if (x < GameCanvas.originX) {
              if (dx < 0) {
                dx = -dx;
              }
              bounceCount++;
            }
						if (x + w > GameCanvas.rightEdge) {
              if (dx > 0) {
                dx = -dx;
              }
              bounceCount++;
            }
						if (y < GameCanvas.originY) {
              if (dy < 0) {
                dy = -dy;
              }
              bounceCount++;
            }
						if (y + h > GameCanvas.bottomEdge) {
              if (dy > 0){
                dy = -dy;
              }
              bounceCount++;
            }
					}
					move();
				}
			}
		}
	}
	public final void move() {
    x += dx;
    y += dy;
  }
	public final void draw(final Graphics g) {
		if (active) {
			GameCanvas.drawClippedImage(g, ImageAssets.getInstance().itemImage, (w * frameCounter), 0, w, h, x, y);
		}
	}
}
