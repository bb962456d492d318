/*
 * Runs a timed event in which a runner sweeps back and forth along a track while pieces wait at
 * slot positions on a row below it. rollDirection lays out a new set of pieces at the start and at
 * each turn; handleKey collects a piece when its key bit is down while the runner is near it, and
 * updateSprites counts pieces the runner leaves behind as misses. Once spawnSlots has run more
 * than five times the points become a score from 0 to 1000, and states 1 and 2 show the result
 * before setActive.
 */
import javax.microedition.lcdui.Graphics;

final class CreditsScreen extends BaseScreen
{
  private AnimatedSprite counter;
  private AnimatedSprite runner;
  private AnimatedSprite pointer;
  private AnimatedSprite[] pieces;
  private int direction = 1;
  private int holdTimer;
  private int baseY;
  private int trackStart;
  private int trackMin;
  private int trackMax;
  private int totalScore;
  private int hitCount;
  private int matches;
  private int pendingHits;
  /**
   * One entry per slot: above 0 is a waiting piece's kind, 0 collected, -1 missed; each piece's
   * width field holds the index of its slot.
   */
  private short[] slots;
  private int[][] lanePatterns = { { 61, 61, 61, 61, 61, 61, 4, 4, 8, 8, 12, 12, 16, 20, 24 }, { 60, 60, 60, 60, 60, 60, 28, 28, 32, 32, 36, 36, 40, 44, 48 } };
  private boolean[] armed = new boolean[10];
  /**
   * Indexed by piece kind: armed[k] is set when bit flagBits[k] is down in the current handleKey
   * call.
   */
  private int[] flagBits = { 256, 2048, 2, 4096, 8, 32, 16, 8192, 4, 16384 };
  private int spawnCount;

  private int slotPosition(int slot, int dir)
  {
    // With trackMin 20, trackMax 220 and 18 slots, slot 3 lies 3 * 200 / 18 = 33 in, at x 53
    // heading right or 187 heading left, so slots count from the end the runner starts at.
    int i = slot * (this.trackMax - this.trackMin) / this.slots.length;
    if (dir == 1)
      return this.trackMin + i;
    return this.trackMax - i;
  }

  // 0 when 15 or more apart, up to 3 when closer than 4
  private static int proximity(int distance)
  {
    int i = 0;
    distance = Math.abs(distance);
    if (distance < 15)
    {
      i++;
      if (distance < 8)
      {
        i++;
        if (distance < 4)
          i++;
      }
    }
    return i;
  }

  final int getScore()
  {
    return this.score * 3;
  }

  public final void updateSprites(int delta)
  {
    super.updateSprites(delta);
    int j = delta * 3000 * this.direction;
    int k;
    if (this.state == 1)
    {
      this.runner.setSequence(1);
      if (isExpired())
      {
        BaseScreen.transformText(this.score, this.caption, 6);
        if (this.score >= this.limit)
        {
          this.runner.setSequence(69);
        }
        else
        {
          this.runner.setSequence(70);
          this.counter.trySequence(1);
        }
        this.state = 2;
        this.timer = 1500;
      }
    }
    else if (this.state == 2)
    {
      if (isExpired())
        setActive(this.score >= this.limit);
    }
    else
    {
      // While posY is above baseY the runner is airborne: quadraticOffset turns holdTimer and
      // delta into a vertical step, and holdTimer grows by 50 per unit of delta from the negative
      // value a jump sets.
      if (this.runner.posY < this.baseY)
      {
        k = BaseScreen.quadraticOffset(this.holdTimer, 50, delta);
        this.holdTimer += delta * 50;
        this.runner.moveBy(0, k);
      }
      else
      {
        this.runner.setSpeedLimit(2000);
        if (this.holdTimer != 0)
        {
          this.runner.setPos(this.runner.posX, this.baseY);
          this.runner.trySequence(1);
        }
        this.holdTimer = 0;
      }
      if ((this.runner.seqFrame != 6) && (this.runner.seqFrame != 7) && (this.runner.seqFrame != 10) && (this.runner.seqFrame != 14) && (this.runner.animIndex != 7))
      {
        this.runner.moveBy(j, 0);
        k = Game.clamp(this.runner.posX, this.trackMin, this.trackMax);
        if (k != this.runner.posX)
          this.runner.setPos(k, this.runner.posY);
      }
      for (int i = 0; i < this.slots.length; i++)
        if (this.slots[i] > 0)
        {
          int m = slotPosition(i, this.direction);
          int n;
          if (this.direction == 1)
            n = m - this.runner.posX;
          else
            n = this.runner.posX - m;
          // n is how far the slot lies ahead of the runner in its direction of travel, so below
          // -15 the runner has passed it and the piece counts as a miss.
          if (n < -15)
          {
            for (int i1 = 0; i1 < this.pieces.length; i1++)
              if (this.pieces[i1].width == i)
                this.pieces[i1].trySequence(4);
            this.slots[i] = -1;
            this.hitCount += 1;
            this.pendingHits += 1;
          }
        }
      if ((this.pendingHits > 0) && (this.runner.trySequence(4)))
      {
        this.counter.trySequence(1);
        this.pendingHits = 0;
      }
      if ((this.runner.seqIndex == 64) || (this.runner.seqIndex == 65) || (this.runner.seqIndex == 52) || (this.runner.seqIndex == 53))
      {
        this.pendingHits = 0;
        // Turning is allowed only in sequences 64, 65, 52 or 53 and within 30 of the far end, and
        // lays out fresh pieces for the way back.
        if ((this.direction == 1) && (this.trackMax - this.runner.posX < 30))
        {
          this.direction = -1;
          this.runner.setSequence(1);
          rollDirection();
        }
        else if ((this.direction == -1) && (this.runner.posX - this.trackMin < 30))
        {
          this.direction = 1;
          this.runner.setSequence(0);
          rollDirection();
        }
      }
      int[] pattern = null;
      if (this.runner.seqIndex == 65)
        pattern = this.lanePatterns[0];
      else if (this.runner.seqIndex == 64)
        pattern = this.lanePatterns[1];
      // A sequence drawn from a lane pattern whose seqFrame is below 6 starts a jump: lifting the
      // runner 1 above baseY switches on the airborne branch, with a negative holdTimer and a
      // random speed limit.
      if (pattern != null)
      {
        this.runner.setSequence(pattern[Game.random(0, pattern.length, true)]);
        if (this.runner.seqFrame < 6)
        {
          this.runner.posY -= 1;
          this.holdTimer = (-Game.random(22000, 8000, true));
          this.runner.setSpeedLimit(Game.random(500, 2400, true));
        }
      }
      int i = 0;
      for (k = 0; k < this.pieces.length; k++)
        if ((this.pieces[k].seqIndex >= 0) && (this.pieces[k].seqIndex <= 8))
        {
          int i2 = proximity(this.pieces[k].posX - this.runner.posX);
          i = Math.max(i, i2);
          this.pieces[k].setFrameIndex(i2);
        }
      this.pointer.setFrameIndex(i);
      if (this.spawnCount > 5)
      {
        // A miss weighs double and a match earns up to 3: 10 matches worth 24 with 2 misses give k
        // = (10 + 4) * 3 = 42 and a score of 1000 * 24 / 42 = 571, while all matches at 3 with no
        // misses give 1000.
        k = (this.matches + (this.hitCount << 1)) * 3;
        this.score = Game.clamp(1000 * this.totalScore / k, 0, 1000);
        showResults(this.score, this.limit - 100, 250, true, 6, this.record, this.limit);
        this.timer = 2000;
        this.state = 1;
      }
      this.pointer.setPos(this.runner.posX, this.trackStart);
      // The camera aims halfway between the ground line and the runner; on screens 128 high or
      // less its target stays within 5 above baseY, and the runner is kept 25 from the edge behind
      // it.
      k = this.baseY - (this.baseY - this.runner.posY) / 2;
      if ((Game.screenHeight <= 128) && (k < this.baseY - 5))
        k = this.baseY - 5;
      this.scene.followTarget(this.runner.posX, k, this.direction == 1 ? 25 : Game.screenWidth - 25, Game.centerY, delta * 3000);
    }
  }

  public final int handleKey(int keys)
  {
    // A match needs proximity above 0, so the slot must be under 15 away; clearing armed[kind]
    // lets one press collect one piece of a kind, and setting the slot to 0 keeps the miss check
    // from counting it.
    for (int j = 0; j < this.armed.length; j++)
      this.armed[j] = (keys & this.flagBits[j]) != 0;
    for (int j = 0; j < this.slots.length; j++)
    {
      short kind = this.slots[j];
      if ((kind > 0) && (this.armed[kind]))
      {
        int m = slotPosition(j, this.direction);
        int n = proximity(m - this.runner.posX);
        if (n > 0)
        {
          for (int i = 0; i < this.pieces.length; i++)
            if (this.pieces[i].width == j)
              this.pieces[i].trySequence(n);
          this.matches += 1;
          this.totalScore += n;
          this.slots[j] = 0;
          this.armed[kind] = false;
          this.runner.trySequence(2);
        }
      }
    }
    return keys;
  }

  private void spawnSlots(int count, int headMargin, int tailMargin, int pieceCount)
  {
    this.slots = new short[count];
    this.spawnCount += 1;
    for (int i = 0; i < pieceCount; i++)
    {
      int j = Game.random(1, 9, true);
      // Two draws can hit the same slot, the later kind replacing the earlier, so fewer than
      // pieceCount pieces may show.
      int k = Game.random(headMargin, count - headMargin - tailMargin, true);
      this.slots[k] = ((short)j);
    }
    int j = 0;
    for (int k = 0; k < this.slots.length; k++)
      if (this.slots[k] > 0)
      {
        this.pieces[j].width = k;
        this.pieces[j].setSequence(this.slots[k] - 1);
        this.pieces[j].setPos(slotPosition(k, this.direction), this.trackStart);
        j++;
      }
    for (int k = j; k < this.pieces.length; k++)
      this.pieces[k].setSequence(-1);
    this.pendingHits = 0;
  }

  private void rollDirection()
  {
    if (this.difficulty == 0)
      spawnSlots(18, 4, 4, 7);
    if (this.difficulty == 1)
      spawnSlots(24, 6, 6, 14);
    if ((this.difficulty == 2) || (this.difficulty == 3))
      spawnSlots(27, 6, 6, this.difficulty == 2 ? 18 : 24);
  }

  public final void resetState()
  {
    this.hasBar = true;
    this.mode = 6;
    this.limit = new int[] { 600, 650, 700, 800 }[this.difficulty];
    this.counter.width = this.counter.offsets[0][0];
    this.counter.setSequence(0);
    this.scene.attachSprite(this.counter, 1);
    this.runner.width = 0;
    this.runner.setSequence(0);
    this.scene.attachSprite(this.runner, 0);
    // The track spans from the runner's x after attachSprite to the mirrored point at the far end
    // of the scroll width.
    this.trackMin = this.runner.posX;
    this.baseY = this.runner.posY;
    this.trackMax = (this.scene.scrollWidth - this.trackMin);
    this.hitCount = 0;
    this.totalScore = 0;
    this.matches = 0;
    this.spawnCount = 0;
    for (int i = 0; i < this.pieces.length; i++)
      this.scene.addSprite(this.pieces[i]);
    this.pointer.setSequence(9);
    this.trackStart = (this.baseY + 30);
    this.pointer.setPos(0, this.trackStart);
    this.scene.addSprite(this.pointer);
    rollDirection();
  }

  public final void loadResources()
  {
    this.level = 9;
    this.caption = new char[10];
    this.scene = TileMap.createMap(147, 1);
    this.scene.loadTileset(152, 0);
    this.scene.loadTileset(154, 1);
    this.counter = AnimatedSprite.loadSprite(156, 157);
    this.runner = AnimatedSprite.loadSpriteData(158, 159, Game.primaryPalettes[(Game.athlete % 6)]);
    AnimatedSprite pieceTemplate = AnimatedSprite.loadSprite(160, 161);
    this.pieces = new AnimatedSprite[30];
    for (int i = 0; i < this.pieces.length; i++)
    {
      this.pieces[i] = new AnimatedSprite();
      this.pieces[i].copyFrom(pieceTemplate);
    }
    this.pointer = new AnimatedSprite();
    this.pointer.copyFrom(pieceTemplate);
  }

  public final void paintScene(Graphics graphics)
  {
    super.paintScene(graphics);
  }
}
