/*
 * Runs a four-round scene as a state machine driven by updateSprites. In state 0 the hero moves
 * under input from handleKey. Reaching floorY turns the run into a rating and four target values.
 * States 1 to 3 play a timed follow-up that writes the targets into the map's digit slots. State 3
 * keeps the best average, then starts the next round or, after the fourth, shows results.
 * loadResources must run before resetState, which starts the first round through startDive, and
 * paintScene draws the hero over the map.
 */
import javax.microedition.lcdui.Graphics;

final class GameScene2 extends BaseScreen {
   private AnimatedSprite frontSprite;
   private AnimatedSprite backSprite;
   private AnimatedSprite hero;
   private int floorY;
   private int stage;
   private int variant;
   private short[] colIndex;
   private short[] rowIndex;
   private short[] tileValues;
   private short tileCursor;
   private int tileTimer;
   /**
    * Milliseconds spent under each of the three speed keys while the hero's sequence frame is
    * below 6; bucket 2 weighs most in the rating.
    */
   private int[] scores = new int[3];
   /**
    * Four values, each 10 times a clamped rating; they are shown as digits and averaged into the
    * round score.
    */
   private int[] targets = new int[4];
   /**
    * Bounds for the hero's frame width, read from its offsets; a width at rangeMin earns the top
    * width rating.
    */
   private int rangeMax;
   private int rangeMin;
   /**
    * Number of width bands between rangeMin and rangeMax, which picks the front and back sprite
    * sequences.
    */
   private int segmentCount;

   GameScene2() {
      this.segmentCount = 3;
   }

   /**
    * Reported score is three times the best round average.
    */
   final int getScore() {
      return super.score * 3;
   }

   public final void updateSprites(int dt) {
      if (this.frontSprite.enabled) {
         this.frontSprite.advance(dt);
         this.backSprite.advance(dt);
      }

      if (super.state == 0) {
         // Frame count before advancing decides whether input still steers; only the first six
         // sequence frames do.
         int prevFrames = this.hero.seqFrame;
         this.hero.advance(dt);
         if (prevFrames < 6) {
            // key cycles 0, 1, 2, 0, 1, 2 over those frames; it picks a speed limit from
            // cellLayers[0], raised by 100 per variant step, and the scores bucket that collects
            // this frame's time.
            int key = prevFrames % 3;
            this.hero.setSpeedLimit(this.scene.cellLayers[0][key] + this.variant * 100);
            this.scores[key] += dt;
            this.hero.moveBy(super.originY * dt, quadraticOffset(super.originX, super.speed, dt));
            // originX grows by speed each millisecond, so successive quadraticOffset calls see a
            // rising base value.
            super.originX += super.speed * dt;
         }

         // Contact with the floor line ends the input phase once and moves the scene to state 1.
         if (this.hero.bottom + this.hero.frameH >= this.floorY) {
            // Width rating: a width at rangeMin gives 100 and one at rangeMax gives 0. For
            // example, rangeMin 10, rangeMax 50 and width 20 give 100 - 1000/40 = 75. Anything
            // under 15 becomes a -25 penalty.
            int heroUpdateScore =
                    100 - 100 * (this.hero.frameW - this.rangeMin) / (this.rangeMax - this.rangeMin);
            if (heroUpdateScore < 15) {
               heroUpdateScore = -25;
            }

            int animIndex;
            // Divisor from the hero's animation index: 0 to 2 gives 1, 3 to 5 gives 2 doubled to
            // 4, and 6 to 8 gives 3 doubled to 6.
            if ((animIndex = this.hero.animIndex / 3 + 1) > 1) {
               animIndex <<= 1;
            }

            int total = 0;
            int biasSum = 0;

            int atk;
            // biasSum weights bucket k by k+1, so time only in bucket 2 gives a share of 100
            // below, and time only in bucket 0 gives 33.
            for (atk = 0; atk < this.scores.length; ++atk) {
               biasSum += this.scores[atk] * (atk + 1);
               total += this.scores[atk];
            }

            // Rating = (weighted key share + 5 + width rating + 2*variant) / (2*divisor); share
            // 100, width 75, variant 2 and divisor 1 give (100+5+75+4)/2 = 92.
            total = (biasSum * 100 / (total * 3) + 5 + heroUpdateScore + (this.variant << 1))
                    / (animIndex << 1);

            for (atk = 0; atk < this.targets.length; ++atk) {
               this.targets[atk] =
                       10 * Game.clamp(0, 100, total + Game.random(0, 5, false));
            }

            Game.playSound(3);
            this.frontSprite.setPos(this.hero.posX, this.floorY);
            this.backSprite.setPos(this.hero.posX, this.floorY);
            int legendDistance;
            // Width band: rangeMin 10, rangeMax 50 and three segments make bands 13 wide, so width
            // 40 gives 30/13 = 2. That passes through Game.clamp with the last band index as its
            // bound.
            legendDistance = (this.rangeMax - this.rangeMin) / this.segmentCount;
            atk = Game.clamp((this.hero.frameW - this.rangeMin) / legendDistance, 0, this.segmentCount
                    - 1);
            // Back sprite plays the band's sequence, and the front one plays the matching sequence
            // offset by segmentCount.
            this.backSprite.setSequence(atk);
            this.frontSprite.setSequence(atk + this.segmentCount);
            this.frontSprite.enabled = true;
            this.backSprite.enabled = true;
            this.hero.setSpeedLimit(0);
            super.state = 1;
         }
      }

      if (super.state == 1) {
         this.hero.moveBy(0, quadraticOffset(super.originX, super.speed, dt));
         // State 1 goes on until the hero passes the bottom of the scroll area, then state 2 waits
         // 2000 ms.
         if (this.hero.posY > this.scene.scrollHeight) {
            super.state = 2;
            this.hero.setSequence(52);
            super.timer = 2000;
         }
      }

      int accumulatedScore;
      int playerScore;
      // Round value is the integer average of the four targets (sum shifted right by 2); it is
      // computed every frame but used only in states 2 and 3.
      for (playerScore = 0, accumulatedScore = 0; accumulatedScore < this.targets.length;
              ++accumulatedScore) {
         playerScore += this.targets[accumulatedScore];
      }

      accumulatedScore = playerScore >> 2;
      if (super.state == 2 && this.isExpired()) {
         this.hero.advance(dt);
         // After the wait the hero moves toward smaller posY and is set onto floorY once it passes
         // it.
         this.hero.moveBy(0, -4000 * dt);
         if (this.hero.posY < this.floorY) {
            this.hero.setPos(this.hero.posX, this.floorY);

            for (playerScore = 0; playerScore < this.targets.length; ++playerScore) {
               // Each target is shown as digits in its own pair of map slots.
               this.setRowValue(this.targets[playerScore], playerScore);
            }

            transformText(accumulatedScore, super.caption, 6);
            super.state = 3;
            super.timer = 3000;
         }
      }

      if (super.state == 3) {
         this.hero.advance(dt);
         if (this.isExpired()) {
            // Only the best round average is kept as score.
            super.score = Math.max(accumulatedScore, super.score);
            // startDive has already raised stage, so 4 here means the fourth round has ended.
            if (this.stage == 4) {
               this.showResults(super.score, super.limit, 150, true, 6, super.record, super.limit);
               // setActive is told whether the best average reaches the difficulty limit.
               this.setActive(super.score >= super.limit);
               super.state = 4;
            } else {
               this.startDive();
            }
         }
      }

      // cycle the animated tiles every 100 ms
      this.tileTimer -= dt;
      if (this.tileTimer < 0) {
         TileMap tileMap = this.scene;
         short[] colIndex = this.colIndex;
         short[] rowIndex = this.rowIndex;
         // Every listed cell gets the same tile value; colIndex and rowIndex are parallel arrays,
         // and tileCursor wraps over tileValues.
         short tileValue = this.tileValues[this.tileCursor];

         for (int i = 0; i < colIndex.length; ++i) {
            tileMap.tileGrid[rowIndex[i]][colIndex[i]] = tileValue;
         }

         this.tileTimer = 100;
         ++this.tileCursor;
         this.tileCursor = (short) (this.tileCursor % this.tileValues.length);
      }

      // Asks the map to put the hero at the screen centre; TileMap.centerOn keeps the camera
      // inside the map.
      this.scene.centerOn(this.hero.posX - Game.centerX, this.hero.posY - Game.centerY);
   }

   private void setRowValue(int value, int target) {
      // value is divided by 10 so the two slots show its hundreds and tens digits: 450 gives 4 and
      // 5, and anything from 1000 up shows 1 and 0.
      int digits = value / 10;
      int cellIndex;
      // The first frame slot of type 3 starts the digit pairs, and target t uses slots base+2t and
      // base+2t+1. Nothing is written when that slot is missing or is slot 0.
      if ((cellIndex = this.scene.indexOfCell(3)) > 0) {
         cellIndex += target << 1;
         short hundreds = -1;
         short tens = -1;
         if (digits >= 100) {
            hundreds = 1;
            tens = 0;
         } else if (digits >= 0) {
            hundreds = (short) (digits / 10);
            tens = (short) (digits % 10);
         }

         this.scene.frameSlots[cellIndex][1] = hundreds;
         this.scene.frameSlots[cellIndex + 1][1] = tens;
      }

   }

   private void startDive() {
      // Hero sequence and caption text follow the round number before it is raised, so the rounds
      // use text entries 75 to 78.
      this.hero.setSequence(this.stage);
      super.showText(Game.texts[75+stage], 3000, true);
      ++this.stage;
      // Hero restarts at the map's first cell-frame position.
      this.scene.placeSprite(this.hero, 0);
      this.hero.setSpeedLimit(0);
      this.hero.offsetBy(0, Game.computeOffset(this.hero));
      this.hero.bottom = 0;
      this.frontSprite.enabled = false;
      this.backSprite.enabled = false;
      this.tileCursor = 0;

      // All four digit pairs are rewritten before the round starts.
      for (int i = 0; i < 4; ++i) {
         this.setRowValue(-1, i);
      }

      super.state = 0;
      super.caption[0] = 0;
   }

   public final void resetState() {
      super.hasBar = true;
      super.mode = 6;
      super.caption = new char[10];
      Game.fillArray(this.scores, 0);
      Game.fillArray(this.targets, 0);
      // Both sprites are added to the map once per reset; they stay disabled until floor contact
      // turns them on.
      this.scene.addSprite(this.frontSprite);
      this.scene.addSprite(this.backSprite);
      super.score = 0;
      this.stage = 0;
      this.startDive();
   }

   public final void loadResources() {
      super.level = 1;
      // Score limit grows with difficulty from 600 to 900, so difficulty must be 0 to 3.
      super.limit = (new int[] {600, 700, 800, 900})[super.difficulty];
      // Map, tilesets and sprites are read in this order from the shared resource reader, whose
      // matrix reads continue after the last image read.
      this.scene = TileMap.createMap(132, 1);
      this.scene.loadTileset(137, 0);
      this.scene.loadTileset(139, 1);
      this.scene.loadTileset(208, 2);
      this.scene.loadTileset(141, 3);
      this.scene.setCellState(2, 4, 8);
      this.backSprite = AnimatedSprite.loadSprite(143, 144);
      this.backSprite.width = 0;
      this.backSprite.setSpeedLimit(2000);
      this.frontSprite = new AnimatedSprite();
      this.frontSprite.copyFrom(this.backSprite);
      this.frontSprite.width = 0;
      this.frontSprite.setSpeedLimit(2000);
      this.stage = 0;
      // Hero palette is chosen by Game.athlete modulo 6.
      this.hero = AnimatedSprite.loadSpriteData(145, 146, Game.primaryPalettes[Game.athlete % 6]);
      this.hero.width = 0;
      // Width bounds come from the hero's first offset entry, with rangeMin raised by 5.
      this.rangeMax = this.hero.offsets[0][0];
      this.rangeMin = this.hero.offsets[0][1] + 5;
      this.layoutBox(Game.centerX, 20, 0, 0, 3);
      super.speed = 40;
      // Floor line sits 23 pixels above the bottom of the map.
      this.floorY = this.scene.scrollHeight - 23;
      // Tile animation tables are the map's own cell layers, not copies, so a change to one shows
      // in the other.
      this.colIndex = this.scene.cellLayers[2];
      this.rowIndex = this.scene.cellLayers[1];
      this.tileValues = this.scene.cellLayers[3];
   }

   public final int handleKey(int keyState) {
      int result = keyState;
      int fr = this.hero.frameIndex;
      int ft = this.hero.frameTimer;
      if (super.state == 0) {
         // Key bit 8, while the sequence index is below 4, fixes variant from the shown frame. If
         // sequence 1 starts, it also sets the origin, so variant 2 gives 21800 and 262.
         if ((keyState & 8) != 0) {
            if (this.hero.seqIndex < 4) {
               this.variant = this.hero.frameIndex;
               if (this.hero.trySequence(1)) {
                  this.setOrigin(15000 + 3400 * this.variant, 260 + this.variant);
               }
            } else if (this.hero.trySequence(1)) {
               this.hero.setFrameIndex(fr);
               this.hero.frameTimer = ft;
            }
         }

         // Key bit 16 does the same for sequence 2.
         if ((keyState & 16) != 0 && this.hero.trySequence(2)) {
            this.hero.setFrameIndex(fr);
            this.hero.frameTimer = ft;
         }
      }

      // Key state is returned unchanged.
      return result;
   }

   public final void paintScene(Graphics g) {
      super.paintScene(g);
      // Hero is drawn after the map, with its fourth extent taken from the floor's screen row
      // floorY - cameraY through Game.clamp.
      this.hero.drawFrame(g, this.scene.viewX, this.scene.viewY, this.scene.viewWidth, Game.clamp(0, this.scene.scrollHeight, this.floorY - this.scene.cameraY), this.scene.cameraX, this.scene.cameraY, false);
   }
}
