/*
 * Shows a menu of item pictures laid out in centred rows, with the picture for item id n cut from
 * cell n of a two-column sheet. updateSprites animates the spacing: state 0 closes it from 1000
 * down to 80 and then allows input, and state 2 opens it again until setActive(true) is called.
 * handleKey moves the selection and confirms it. indexOffset and indexMap turn a slot into an item
 * id, and a non-negative disabledFlags entry marks an item and blocks confirming it. paintScene
 * draws slots, pictures, markers and the header and footer text taken from Game.texts.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class ItemCarousel extends BaseScreen {
    private Image iconImage;

    private Image markerImage;

    private Image highlightImage;

    private short[][] iconFrames;

    private short[][] markerFrames;

    private short[][] highlightFrames;

    private Image sheet;

    private Image background2;

    private int[] slotX;

    private int[] slotY;
    
    short[] indexMap;
    
    short[] disabledFlags;

    private int titleId;

    private int firstItemId;

    int indexOffset;

    private int itemCount;

    private int columns;

    private int rows;

    private int cellWidth;

    private int cellHeight;

    private int centerX;

    private int centerY;

    private int perRow;

    private int slideSpeed;

    private int selected;

    boolean showDifficulty;

    /**
     * The sheet is always split into two columns and rowCount rows, so each cell is a fixed
     * fraction of the image.
     */
    final void setSheet(int id, int extra, int rowCount) {
        this.sheet = Game.resources.readImage(id);
        this.columns = 2;
        this.rows = rowCount;
        this.cellWidth = this.sheet.getWidth() / this.columns;
        this.cellHeight = this.sheet.getHeight() / this.rows;
    }

    /**
     * Each row is centred on cx and the block of rows is centred on cy. slide feeds Game.scale to
     * give the gap between cells.
     */
    final void layoutItems(int count, int slide, int cx, int cy, int perRow) {
        this.itemCount = count;
        this.centerX = cx;
        this.centerY = cy;
        this.perRow = perRow;
        int step = Game.scale(Game.screenWidth, slide);
        int stepX = step + this.cellWidth;
        int stepY = step + this.cellHeight;
        this.slotX = new int[count];
        this.slotY = new int[count];
        // Rounds up: 5 items at 4 per row give 2 rows, of 4 and 1 items, and the single item is
        // centred at cx.
        int rowCount = count / perRow + (count % perRow == 0 ? 0 : 1);
        int idx = 0;
        int startY = cy - (rowCount - 1) * (step + this.cellHeight) / 2;
        for (int row = 0; row < rowCount; row++) {
            int rowLen = count - row * perRow;
            if (rowLen > perRow) {
                rowLen = perRow;
            }
            int startX = cx - (rowLen - 1) * (step + this.cellWidth) / 2;
            for (int col = 0; col < rowLen; col++) {
                this.slotX[idx] = startX + col * stepX;
                this.slotY[idx] = startY + row * stepY;
                idx++;
            }
        }
    }

    /**
     * Spacing changes by 2 * delta per step, and the layout is rebuilt only while it is changing.
     */
    public final void updateSprites(int delta) {
        boolean moved = false;
        if (this.state == 0) {
            this.slideSpeed -= delta << 1;
            if (this.slideSpeed < 80) {
                this.slideSpeed = 80;
                this.state = 1;
            }
            moved = true;
        }
        if (this.state == 2) {
            this.slideSpeed += delta << 1;
            if (this.slideSpeed > 1000) {
                this.setActive(true);
            }
            moved = true;
        }
        if (moved) {
            this.layoutItems(this.itemCount, this.slideSpeed, this.centerX, this.centerY, this.perRow);
        }
    }

    public final int handleKey(int keys) {
        // Confirming works only after the slide-in finishes and only on an item without a disabled
        // flag.
        if (this.state == 1 && (keys & 32) != 0 && (disabledFlags == null || disabledFlags[this.selectedItem()] < 0)) {
            this.state = 2;
        }
        if (this.state < 2) {
            if ((keys & 8) != 0) {
                this.selected--;
            }
            if ((keys & 16) != 0) {
                this.selected++;
            }
            if ((keys & 4) != 0) {
                this.selected += this.perRow;
            }
            if ((keys & 2) != 0) {
                this.selected -= this.perRow;
            }
            // Vertical moves jump by perRow, and the result is clamped, so moving past either end
            // stops at the first or last slot.
            this.selected = Game.clamp(this.selected, 0, this.itemCount - 1);
        }
        return keys;
    }

    /**
     * The offset is applied before the map lookup, so indexMap is indexed by the offset slot.
     */
    final int mapIndex(int index) {
        index += this.indexOffset;
        if (indexMap != null) {
            index = this.indexMap[index];
        }
        return index;
    }

    /**
     * Starts with the spacing fully open and the selection on the first slot without a disabled
     * flag.
     */
    public final void resetState() {
        this.showLives = false;
        this.slideSpeed = 1000;
        this.selected = 0;
        while (this.disabledFlags != null && this.selected < this.itemCount && this.disabledFlags[this.selectedItem()] >= 0) {
            this.selected++;
        }
    }

    /**
     * Reads from the shared reader's current position; each image is followed by its frame table.
     */
    public final void loadResources() {
        this.level = -1;
        this.background2 = Game.resources.readImage(60);
        this.iconImage = Game.resources.readImage(63);
        this.iconFrames = Game.resources.readShortMatrix(1);
        this.markerImage = Game.resources.readImage(61);
        this.markerFrames = Game.resources.readShortMatrix(1);
        this.highlightImage = Game.resources.readImage(65);
        this.highlightFrames = Game.resources.readShortMatrix(1);
    }

    final int selectedItem() {
        return this.mapIndex(this.selected);
    }

    final void setTexts(int titleId, int firstItemId) {
        this.titleId = titleId;
        this.firstItemId = firstItemId;
    }

    public final void paintScene(Graphics graphics) {
        Game.drawBackground(graphics, this.background2, 80, 0, Game.panelX, Game.screenWidth, Game.panelY);
        int i = 0;
        while (i < this.itemCount) {
            int slot = i;
            Graphics target = graphics;
            ItemCarousel self = this;
            int mapped = self.mapIndex(slot);
            int x = self.slotX[slot];
            int y = self.slotY[slot];
            // With 4 per row the highlight frames are used, otherwise the icon frames. Frame 1 is
            // drawn under every slot and frame 0 is added for the selection.
            if (self.perRow == 4) {
                AnimatedSprite.drawRegionAt(self.highlightImage, target, self.highlightFrames[1], 0, x, y, 3);
                if (slot == self.selected) {
                    AnimatedSprite.drawRegionAt(self.highlightImage, target, self.highlightFrames[0], 0, x, y, 3);
                }
            } else {
                AnimatedSprite.drawRegionAt(self.iconImage, target, self.iconFrames[1], 0, x, y, 3);
                if (slot == self.selected) {
                    AnimatedSprite.drawRegionAt(self.iconImage, target, self.iconFrames[0], 0, x, y, 3);
                }
            }
            Image sheetImage = self.sheet;
            int column = mapped;
            ItemCarousel columnOwner = self;
            // Item id 5 comes from column 1 and row 2 of the sheet.
            int srcX = column % columnOwner.columns * columnOwner.cellWidth;
            int row = mapped;
            ItemCarousel rowOwner = self;
            AnimatedSprite.drawRegion(sheetImage, target, srcX, row / rowOwner.columns * rowOwner.cellHeight, self.cellWidth, self.cellHeight, 0, x, y, 3);
            // The flag value selects which marker frame is drawn.
            if (self.disabledFlags != null && self.disabledFlags[mapped] >= 0) {
                AnimatedSprite.drawRegionAt(self.markerImage, target, self.markerFrames[self.disabledFlags[mapped]], 0, x, y, 3);
            }
            i++;
        }
        InfoPanel header = this.headerLabel;
        char[] headerText = Game.texts[this.titleId];
        InfoPanel headerRef = header;
        header.line1 = headerText;
        char[] footerText = Game.texts[this.firstItemId + this.selectedItem()];
        if (this.showDifficulty) {
            // Overwrites the last character of the shared text array in place with '1' +
            // difficulty, so difficulty 0 shows '1'.
            footerText[footerText.length - 1] = (char) (49 + this.difficulty);
        }
        InfoPanel footer = this.footerLabel;
        char[] footerLine = footerText;
        InfoPanel footerRef = footer;
        footer.line1 = footerLine;
        this.drawFrame(graphics, false);
    }
}
