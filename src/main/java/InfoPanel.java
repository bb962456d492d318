/*
 * Draws a bordered panel from pieces of one sheet image, then fills it with text. cellRegions
 * holds {x, y, width, height} source rectangles. Entries 0, 2, 5 and 7 are the corners, 1 and 6
 * the top and bottom edges, and 3 and 4 the left and right edges. draw paints a black background,
 * tiles the edges and places the corners. It then draws either line1 and line2, or one entry per
 * column set by setColumns or setLabels.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class InfoPanel extends BaseSprite {
   private Image sheet;
   short[][] cellRegions;
   char[] line1;
   char[] line2;
   /**
    * Height of a band at the top of the inner area that holds line2; it moves the centre of the
    * main text down by half its size.
    */
   int extraHeight;
   char[][] rows;
   private short[] fontIds;
   private short[] xOffsets;
   private short[] alignments;
   short[] offsetsX;
   short[] offsetsY;
   /**
    * When false, only the text is drawn.
    */
   boolean framed = true;
   /**
    * Border thickness, taken as the width of the top-left corner piece.
    */
   int borderWidth;

   InfoPanel(Image image, short[][] regions) {
      this.sheet = image;
      this.cellRegions = regions;
      super.setAnchor(3);
      this.borderWidth = this.cellRegions[0][2];
   }

   final void setColumns(char[][] rows, short[] fontIds, short[] offsetXA, short[] anchors) {
      this.rows = rows;
      this.fontIds = fontIds;
      this.xOffsets = offsetXA;
      this.alignments = anchors;
   }

   /**
    * Builds five columns: rank with an '@' suffix, name, icon as one character, value, and
    * qualified as a decimal number.
    */
   final void setLabels(int rank, char[] name, int icon, char[] value, int qualified) {
      this.rows = new char[5][];
      // icon is folded toward 0 to 11 by one step of 6: -2 becomes 4 and 13 becomes 7; 10 and 11
      // print as 'a' and 'b'.
      if (icon < 0) {
         icon += 6;
      }

      if (icon > 11) {
         icon -= 6;
      }

      this.rows[0] = (rank + "@").toCharArray();
      this.rows[1] = name;
      this.rows[2] = (icon == 10 ? "a" : icon == 11 ? "b" : "" + icon).toCharArray();
      this.rows[3] = value;
      this.rows[4] = String.valueOf(qualified).toCharArray();
   }

   /**
    * Inner area uses the corner height as its inset top and bottom, and it excludes the
    * extraHeight band.
    */
   final int getInnerTop() {
      return super.screenY + this.extraHeight + this.cellRegions[0][3];
   }

   final int getInnerHeight() {
      return height - (this.cellRegions[0][3] << 1) - this.extraHeight;
   }

   final int getInnerWidth() {
      return super.width - (this.cellRegions[0][3] << 1);
   }

   final void drawCaption(Graphics g, int anchor, int x, int y, char[] text, int label) {
      this.setAnchor(anchor);
      this.setWorldPosition(x, y);
      this.draw(g);
      // anchor is reused to hold the panel's vertical centre, where the text is drawn with
      // Game.centerX as its x.
      anchor = super.screenY + (super.height >> 1);
      Game.drawTextRange(super.zOrder, g, text, label, 0, 100, Game.centerX, anchor, 3, 0, 0);
   }

   final void draw(Graphics g) {
      int overlapY;
      if (!super.visible) {
         return;
      }

      // Inner rectangle is the panel less borderWidth on every side; the edges run along it and
      // the corners fill the outer squares.
      int width = super.width - (this.borderWidth << 1);
      int height = super.height - (this.borderWidth << 1);
      int innerX = super.screenX + this.borderWidth;
      int innerY = super.screenY + this.borderWidth;
      int bottomY = innerY + height;
      int rightX = innerX + width;
      short[] top = this.cellRegions[1];
      short[] bottom = this.cellRegions[6];
      short hStep = top[2];
      Game.resetClip(g);
      short[] right;
      short[] left;
      short vStep;
      if (this.framed) {
         g.setColor(0);
         // Background is filled black before any border piece, so the pieces are drawn over it.
         if (this.extraHeight > 0) g.fillRect(innerX, innerY, width, this.extraHeight);
         g.fillRect(innerX, innerY, width, height);
         int drawX = innerX; // horizontal borders

         int i;
         // Edge pieces are laid hStep apart, and the last one is cut to the remaining width: width
         // 50 with hStep 16 draws 16, 16, 16 and 2.
         for (i = 0; i < width; drawX += hStep) {
            overlapY = width - i;
            if (overlapY > hStep) {
               overlapY = hStep;
            }

            // Anchor 20 is Graphics.TOP | Graphics.LEFT, so each piece's top-left corner lands on
            // the given point.
            AnimatedSprite.drawRegion(this.sheet, g, top[0], top[1], overlapY, top[3], 0,
                                      drawX, super.screenY, 20);
            AnimatedSprite.drawRegion(this.sheet, g, bottom[0], bottom[1], overlapY, bottom[3], 0,
                                      drawX, bottomY, 20);
            i += hStep;
         }

         left = this.cellRegions[3];
         right = this.cellRegions[4];
         // Side edges repeat by the left piece's height in the same way, with the last piece cut
         // to the remaining height.
         vStep = left[3];
         i = innerY;

         for (int offset = 0; offset < height; i += vStep) { // vertical border
            overlapY = height - offset;
            if (overlapY > vStep) {
               overlapY = vStep;
            }

            AnimatedSprite.drawRegion(this.sheet, g, left[0], left[1], left[2], overlapY, 0,
                                      super.screenX, i, 20);
            AnimatedSprite.drawRegion(this.sheet, g, right[0], right[1], right[2], overlapY, 0,
                                      rightX, i, 20);
            offset += vStep;
         }

         // draw corners
         left = this.cellRegions[0];
         AnimatedSprite.drawRegion(this.sheet, g, left[0], left[1], left[2], left[3], 0,
                                   super.screenX, super.screenY, 20);
         right = this.cellRegions[5];
         AnimatedSprite.drawRegion(this.sheet, g, right[0], right[1], right[2], right[3],
                                   0, super.screenX, bottomY, 20);
         left = this.cellRegions[2];
         AnimatedSprite.drawRegion(this.sheet, g, left[0], left[1], left[2], left[3], 0, rightX,
                                   super.screenY, 20);
         right = this.cellRegions[7];
         AnimatedSprite.drawRegion(this.sheet, g, right[0], right[1], right[2], right[3],
                                   0, rightX, bottomY, 20);
      }

      // Text is centred vertically in the inner area below the extraHeight band.
      int textY = this.getInnerTop() + (this.getInnerHeight() >> 1);
      if (this.rows == null) {
         // Without columns, line1 is wrapped around the panel's horizontal centre, and line2 is
         // centred in the top band, one pixel up.
         innerX = super.screenX + (super.width >> 1);
         if (this.line1 != null) {
            Game.drawWrapped(g, this.line1, 0, super.screenY, super.height, innerX, textY, 3,
                          super.zOrder, 8, 0);
         }

         if (this.line2 != null) {
            Game.drawText(super.zOrder, g, this.line2, innerX, innerY +
                    (this.extraHeight >> 1) - 1, 3, 0, 0);
         }
      } else {
         for (int i = 0; i < this.rows.length; ++i) {
            if (this.rows[i] != null) {
               // Each non-null column uses its own font, an x position from Game.scale of the
               // inner width and its offset, and its own alignment. offsetsX and offsetsY are
               // optional and count as 0 when null.
               Game.drawText(this.fontIds[i], g, this.rows[i],
                             innerX + Game.scale(width, this.xOffsets[i]), textY,
                             this.alignments[i], this.offsetsX == null ? 0 : (int) this.offsetsX[i],
                             this.offsetsY == null ? 0 : (int) this.offsetsY[i]);
            }
         }
      }

   }
}
