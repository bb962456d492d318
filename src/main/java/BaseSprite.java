import javax.microedition.lcdui.Graphics;

abstract class BaseSprite {
    boolean visible;

    int x;

    int y;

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
        this.screenX = this.worldX - Game.toScreenX(this.x, this.anchor);
        this.screenY = this.worldY - Game.toScreenY(this.y, this.anchor);
    }

    final void setAnchor(int anchor) {
        this.anchor = anchor;
        this.setWorldPosition(this.worldX, this.worldY);
    }

    void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    void onStep(int delta) {
    }

    abstract void draw(Graphics graphics);
}
