/*
 * Holds a grid of 20-pixel tiles with a camera. It draws the visible part together with positioned
 * frames from frameSlots, then actors and overlays, and can repeat the map horizontally wrapFactor
 * times. createMap reads the sheet image and four matrices in sequence from Game.resources. The
 * camera keeps a pixel position, cameraX/cameraY, and a finer position, pixelX/pixelY, scaled by
 * Game.tileScale. centerOn, scrollBy, scrollToward and followTarget move it, and render uses it to
 * choose what to draw.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class TileMap {
   int viewX;
   int viewY;
   int viewWidth;
   int viewHeight;
   /**
    * Camera position in Game.tileScale units; it can hold the fraction of a pixel that cameraX
    * drops.
    */
   private int pixelX;
   private int pixelY;
   int cameraX;
   int cameraY;
   int targetX;
   int targetY;
   /**
    * Number of horizontal copies of the map; above 1, render repeats the map across the seam.
    */
   private int wrapFactor;
   /**
    * True until followTarget's first call, which jumps to the target instead of scrolling.
    */
   private boolean firstPlacement = true;
   private int lastX;
   private int lastY;
   short[][] tileGrid;
   private int columns;
   private int rows;
   int scrollWidth;
   int scrollHeight;
   private int mapPixelWidth;
   private int mapPixelHeight;
   private Image tileSheet;
   private int tilesPerRow;
   short[][] cellLayers;
   short[][] cellFrames;
   Vector sprites;
   AnimatedSprite[] actors;
   Vector effects;
   BaseSprite[] overlays;
   /**
    * Rows of {image slot, frame index, x, y, optional transform}; a negative frame index hides the
    * entry.
    */
   short[][] frameSlots;
   /**
    * Images and their source rectangles, indexed by frame slot; there are ten slots.
    */
   Image[] frameImages;
   short[][][] frameRects;

   /**
    * A viewport wider or taller than the map is cut to the map size and centred: screen width 240
    * with scrollWidth 200 gives viewX 20 and viewWidth 200.
    */
   final void setViewport(int x, int y, int w, int h) {
      this.viewX = x;
      this.viewY = y;
      this.viewWidth = w;
      this.viewHeight = h;
      if (w > this.scrollWidth) {
         this.viewX = (w - this.scrollWidth) / 2;
         this.viewWidth = this.scrollWidth;
      }

      if (h > this.scrollHeight) {
         this.viewY = (h - this.scrollHeight) / 2;
         this.viewHeight = this.scrollHeight;
      }

   }

   static TileMap createMap(int imageid, int v) {
      TileMap map;
      (map = new TileMap()).wrapFactor = v;
      // Image is read first; tileGrid, frameSlots, cellFrames and cellLayers follow it in the data
      // in that order.
      map.tileSheet = Game.resources.readImage(imageid);
      // Sheet holds rows of 20-pixel tiles, and tilesPerRow maps a tile number to a sheet cell.
      map.tilesPerRow = map.tileSheet.getWidth() / 20;
      map.tileGrid = Game.resources.readShortMatrix(1);
      map.rows = map.tileGrid.length;
      map.columns = map.tileGrid[0].length;
      map.mapPixelWidth = map.columns * 20;
      map.mapPixelHeight = map.rows * 20;
      map.scrollWidth = map.mapPixelWidth * map.wrapFactor;
      map.scrollHeight = map.mapPixelHeight;
      map.centerOn(map.cameraX, map.cameraY);
      map.frameSlots = Game.resources.readShortMatrix(2);
      map.cellFrames = Game.resources.readShortMatrix(2);
      map.cellLayers = Game.resources.readShortMatrix(2);
      map.frameImages = new Image[10];
      map.frameRects = new short[10][][];
      map.setViewport(0, 0, Game.screenWidth, Game.screenHeight);
      return map;
   }

   final void setTarget(int x, int y) {
      this.targetX = x;
      this.targetY = y;
   }

   /**
    * Camera is held between 0 and the scroll size minus the view size, and the fine position is
    * reset to match.
    */
   final void centerOn(int x, int y) {
      this.cameraX = Game.clamp(x, 0, this.scrollWidth - this.viewWidth);
      this.cameraY = Game.clamp(y, 0, this.scrollHeight - this.viewHeight);
      this.pixelX = this.cameraX * Game.tileScale;
      this.pixelY = this.cameraY * Game.tileScale;
   }

   /**
    * Moves in fine units. The camera follows the new position, while pixelX/pixelY keep the
    * unrounded value (held at 0 or above), so small steps add up across calls.
    */
   private void scrollBy(int dx, int dy) {
      int newX = this.pixelX + dx;
      int newY = this.pixelY + dy;
      this.centerOn(newX / Game.tileScale, newY / Game.tileScale);
      this.pixelX = newX;
      this.pixelY = newY;
      if (this.pixelX < 0) {
         this.pixelX = 0;
      }

      if (this.pixelY < 0) {
         this.pixelY = 0;
      }

   }

   /**
    * Steps toward the target by at most limit fine units per axis and returns true while the
    * camera has not reached it; pixelX 0, target 100 units and limit 30 moves 30.
    */
   final boolean scrollToward(int limit) {
      int tpx = this.targetX * Game.tileScale;
      int bpx = this.targetY * Game.tileScale;
      this.scrollBy(Game.clamp(tpx - this.pixelX, -limit, limit), Game.clamp(bpx - this.pixelY, -limit, limit));
      return this.cameraX != this.targetX || this.cameraY != this.targetY;
   }

   /**
    * First call jumps to the target. Later calls shift the camera by the hero's movement since the
    * last call, then ease toward the target at speed.
    */
   final void followTarget(int heroX, int heroY, int offsetX, int offsetY, int speed) {
      this.setTarget(heroX - offsetX, heroY - offsetY);
      if (this.firstPlacement) {
         this.centerOn(heroX - offsetX, heroY - offsetY);
         this.firstPlacement = false;
      } else {
         this.scrollBy((heroX - this.lastX) * Game.tileScale, (heroY - this.lastY) * Game.tileScale);
      }

      this.scrollToward(speed);
      this.lastX = heroX;
      this.lastY = heroY;
   }

   final void addEffect(BaseSprite e) {
      this.effects.addElement(e);
   }

   final void addSprite(AnimatedSprite s) {
      this.sprites.addElement(s);
   }

   final void placeSprite(AnimatedSprite s, int index) {
      // Sprite is placed at the x and y stored in cell frame index.
      s.setPos(this.cellFrames[index][1], this.cellFrames[index][2]);
   }

   final void attachSprite(AnimatedSprite s, int index) {
      this.placeSprite(s, index);
      this.addSprite(s);
   }

   final void loadFrames(int firstSlot, int count) {
      // Image ids 218 to 223 are shuffled, and the first count are loaded into consecutive slots
      // from firstSlot, so count is at most 6. All of them share one rectangle the size of the
      // first image.
      short[] shuffledOffset = new short[6];

      for (int i = 0; i < 6; ++i) {
         shuffledOffset[i] = (short) (i + 218);
      }

      Game.shuffle(shuffledOffset, 50);
      Image[] images = new Image[count];

      for (int i = 0; i < count; ++i) {
         images[i]=Game.resources.readImage(shuffledOffset[i]);
      }

      short[][] rects = new short[][]{{0, 0, (short)
              images[0].getWidth(), (short) images[0].getHeight()}};

      for (int i = 0; i < count; ++i) {
         this.setFrame(images[i], rects, firstSlot + i);
      }

   }

   final void setFrame(Image image, short[][] rects, int index) {
      this.frameImages[index] = image;
      this.frameRects[index] = rects;
   }

   final void loadTileset(int id, int slot) {
      // Each tileset image is followed in the data by its source rectangles.
      Image image = Game.resources.readImage(id);
      short[][] rects = Game.resources.readShortMatrix(2);
      this.setFrame(image, rects, slot);
   }

   final void setCellState(int id, int param, int range) {
      for (int i = 0; i < this.frameSlots.length; ++i) {
         short[] cell;
         // Each frame slot of type id gets a random frame index, kept when below 4 and otherwise
         // set to -1, which hides it.
         if ((cell = this.frameSlots[i])[0] == id) {
            short val;
            if ((val = (short) Game.random(0, range, true)) < 4) {
               cell[1] = val;
            } else {
               cell[1] = -1;
            }
         }
      }

   }

   /**
    * Returns the first frame slot of this type, or -1.
    */
   final int indexOfCell(int type) {
      for (int i = 0; i < this.frameSlots.length; ++i) {
         if (this.frameSlots[i][0] == type) {
            return i;
         }
      }

      return -1;
   }

   final void setCellValue(int index, int value) {
      this.frameSlots[index][1] = (short) value;
   }

   private void drawFrames(Graphics g, Image[] images, short[][] matrix, short[][][] slots,
                           int dx, int dy, int w, int h) {
      if (matrix == null) {
         return;
      }

      // Frame x and y are in map pixels; adding offsetX and offsetY turns them into screen
      // positions for a view whose left edge is at dx, dy.
      int offsetX = this.viewX - dx;
      int offsetY = this.viewY - dy;
      int clipX = offsetX + dx;
      int clipY = offsetY + dy;
      g.setClip(this.viewX, this.viewY, this.viewWidth, this.viewHeight);
      g.clipRect(clipX, clipY, w, h);
      // Nothing is drawn when the view and the given area do not overlap.
      if (g.getClipWidth() > 0 && g.getClipHeight() > 0) {
         int limitX = dx + this.viewWidth;
         int limitY = dy + this.viewHeight;

         for (int i = 0; i < matrix.length; ++i) {
            short[] s;
            /*
             * 0: image slot
             * 1: frame index
             * 2: x
             * 3: y
             * 4: optional transformation
             */
            if ((s = matrix[i])[1] >= 0) {
               // An entry is drawn only when part of its rectangle lies inside dx..dx+viewWidth
               // and dy..dy+viewHeight.
               if (s[2] < limitX && s[3] < limitY) {
                  if (s[0] >= 0 && images[s[0]] != null) {
                     short[] frame = slots[s[0]][s[1]];
                     if (s[2] + frame[2] > dx && s[3] + frame[3] > dy) {
                        clipX = s[2] + offsetX;
                        clipY = s[3] + offsetY;
                        g.drawRegion(images[s[0]], frame[0], frame[1], frame[2], frame[3],
                                s.length > 4 ? s[4] : 0, clipX, clipY, 20);
                     }
                  }
               }
            }
         }

      } else {
         return;
      }
   }

   private void drawTileLayer(Graphics g, int scrollX, int scrollY, int w, int h) {
      // Visible columns run from scrollX/20 to the first column past scrollX + w, capped at the
      // map width: scrollX 35 and w 100 give columns 1 to 6, with column 1 drawn at viewX - 15.
      int dx = this.viewX - scrollX;
      int dy = this.viewY - scrollY;
      int left = scrollX / 20;
      int top = scrollY / 20;
      int rightX = dx + left * 20;
      int nextY = dy + top * 20;
      g.setClip(this.viewX, this.viewY, this.viewWidth, this.viewHeight);
      g.clipRect(dx + scrollX, dy + scrollY, w, h);
      if (g.getClipWidth() > 0 && g.getClipHeight() > 0) {
         int right = (scrollX + w) / 20;
         int bottom = (scrollY + h) / 20;
         if ((scrollX + w) % 20 != 0) {
            ++right;
         }

         if (right > this.columns) {
            right = this.columns;
         }

         if ((scrollY + h) % 20 != 0) {
            ++bottom;
         }

         if (bottom > this.rows) {
            bottom = this.rows;
         }

         int startY = nextY;
         if (top < 0) {
            top = 0;
         }

         if (left < 0) {
            left = 0;
         }

         for (int row = top; row < bottom; ++row) {
            int startX = rightX;

            for (int col = left; col < right; ++col) {
               short tile;
               // Negative tile numbers leave the cell empty; tile n comes from sheet column n %
               // tilesPerRow and sheet row n / tilesPerRow.
               if ((tile = this.tileGrid[row][col]) >= 0) {
                  int srcX = tile % this.tilesPerRow;
                  int srcY = tile / this.tilesPerRow;
                  g.drawRegion(this.tileSheet, srcX * 20, srcY * 20, 20, 20, 0, startX, startY, 20);
               }

               startX += 20;
            }

            startY += 20;
         }

      } else {
         return;
      }
   }

   final void render(Graphics g) {
      int scrollX = this.cameraX;
      int i;
      // With wrapping, scrollX is taken modulo one map width. When the view runs past the map's
      // right edge, the map's start is drawn first with viewX moved to the seam, then viewX is
      // restored. mapPixelWidth 400, cameraX 1000 and viewWidth 240 give scrollX 200 and a seam
      // 200 pixels into the view.
      if (this.wrapFactor > 1) {
         scrollX %= this.mapPixelWidth;
         if (this.mapPixelWidth - scrollX < this.viewWidth) {
            i = this.viewX;
            this.viewX = i + this.mapPixelWidth - scrollX;
            this.drawTileLayer(g, 0, this.cameraY, this.viewWidth, this.viewHeight);
            this.drawFrames(g, this.frameImages, this.frameSlots, this.frameRects, 0, this.cameraY, this.viewWidth, this.viewHeight);
            this.viewX = i;
         }
      }

      this.drawTileLayer(g, scrollX, this.cameraY, this.viewWidth, this.viewHeight);
      this.drawFrames(g, this.frameImages, this.frameSlots, this.frameRects, scrollX, this.cameraY, this.viewWidth, this.viewHeight);

      // Actors with a non-negative sequence index, then every overlay, are drawn over the map in
      // array order.
      for (i = 0; i < this.actors.length; ++i) {
         if (this.actors[i].seqIndex >= 0) {
            this.actors[i].drawFrame(g, this.viewX, this.viewY, this.viewWidth, this.viewHeight, this.cameraX, this.cameraY, false);
         }
      }

      for (i = 0; i < this.overlays.length; ++i) {
         this.overlays[i].draw(g);
      }

   }
}
