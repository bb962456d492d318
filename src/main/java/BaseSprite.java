/*
 * An abstract drawable with a world position that is turned into a top-left screen position
 * through an anchor, using Game.toScreenX and Game.toScreenY. Subclasses supply draw and may
 * override onStep.
 */
import javax.microedition.lcdui.Graphics;

abstract class BaseSprite {
    boolean visible;

    int width;

    int height;

    int screenX;

    int screenY;

    int worldX;

    int worldY;

    private int anchor;

    int zOrder;

    BaseSprite() {
        this.visible = true;
        this.zOrder = 0;
    }

    final void setWorldPosition(int worldX, int worldY) {
        this.worldX = worldX;
        this.worldY = worldY;
        this.screenX = this.worldX - Game.toScreenX(this.width, this.anchor);
        this.screenY = this.worldY - Game.toScreenY(this.height, this.anchor);
    }

    /**
     * Recomputes the screen position at once under the new anchor.
     */
    final void setAnchor(int anchor) {
        this.anchor = anchor;
        this.setWorldPosition(this.worldX, this.worldY);
    }

    /**
     * Does not recompute screenX or screenY; call setWorldPosition afterwards if the anchor
     * depends on size.
     */
    void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    void onStep(int delta) {
    }

    abstract void draw(Graphics graphics);
}
