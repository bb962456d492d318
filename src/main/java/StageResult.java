/*
 * Drives several menu and display screens, picked by the stage number given to the constructor:
 * stages 0 and 4 show a backdrop with a blinking panel and run the main menu loop, stage 1 lists
 * three record rows, stage 2 flies 15 sprites across an image until all have left, and stage 3
 * pages through a text over moving sprites. loadResources builds only what the stage uses,
 * resetState sets its start positions and hint level, and handleKey sets finished when the screen
 * is done.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class StageResult extends BaseScreen
{
  private int menuY;
  private int menuHeight;
  private char[] hintText;
  private int hintIndex;
  private int inputCount;
  private int stage;
  Image backImage;
  Image fadeImage;
  private InfoPanel infoPanel;
  private InfoPanel[] panels = new InfoPanel[3];
  private AnimatedSprite leftSprite;
  private AnimatedSprite rightSprite;
  private int frameTicks;
  int result;
  int choiceB;
  int choiceC;
  int pendingValue = 0;
  private boolean pendingKey = false;
  boolean skipFlag = false;
  private AnimatedSprite templateSprite;
  private AnimatedSprite[] sprites;
  private int[] dx;
  private int[] dy;

  StageResult(int stage)
  {
    this.stage = stage;
    this.menuHeight = Game.scale(Game.screenHeight, 150);
    this.menuY = Game.scale(Game.screenHeight, 900);
  }

  public final void updateSprites(int delta)
  {
    this.frameTicks += delta;
    // Stage 2 is finished only when every sprite has gone past the right edge or the top; stage 3
    // never ends here but moves each leaving sprite back to a random spot left of the screen.
    if ((this.stage == 2) || (this.stage == 3))
    {
      if (this.stage == 2)
        this.finished = true;
      for (int i = 0; i < 15; i++)
      {
        this.sprites[i].advance(delta);
        this.sprites[i].moveBy(delta * this.dx[i], delta * this.dy[i]);
        if ((this.sprites[i].posX >= Game.screenWidth) || (this.sprites[i].posY <= 0))
        {
          if (this.stage == 3)
            this.sprites[i].setPos(-Game.random(20, Game.screenWidth, true), Game.random(Game.centerY, Game.centerY, true));
        }
        else
          this.finished = false;
      }
    }
    if (this.stage == 3)
      this.rightSprite.advance(delta);
  }

  public final int handleKey(int keys)
  {
    int original = keys;
    // pendingKey, set by loadResources for stage 4, makes the first call act as if bit 32 were
    // pressed, so that stage opens the menu at once; the caller still gets its original keys back.
    if (this.pendingKey)
    {
      this.pendingKey = false;
      keys |= 32;
    }
    // Any of bits 32, 64 or 128 moves to the next line of the text; when findLine finds none the
    // index stays on the last line and the screen finishes.
    if ((this.stage == 3) && ((keys & 0xE0) != 0))
    {
      this.inputCount += 1;
      int j = this.hintIndex;
      this.hintIndex = Game.findLine(this.hintText, 0, this.inputCount);
      if (this.hintIndex < 0)
      {
        this.hintIndex = j;
        this.finished = true;
      }
    }
    if ((this.stage == 0) || (this.stage == 4))
    {
      // The menu starts on option 1 when Game.retry is set, otherwise on 0.
      this.result = (Game.retry ? 1 : 0);
      if ((keys & 0x20) != 0)
        while (true)
        {
          this.state = 1;
          Game.hintLevel = 0;
          this.options[0] = Game.texts[(Game.soundOn ? 14 : 13)];
          if (this.skipFlag)
          {
            this.skipFlag = false;
            this.result = 5;
          }
          else
          {
            this.result = selectOption(Game.texts[15], this.result, Game.centerX, this.menuY, 0, 108, this.menuHeight, true, false, null);
          }
          if (this.result == 2)
          {
            Game.setSound(!Game.soundOn);
            Game.playMusic(0);
            continue;
          }
          if (this.result == 6)
          {
            Game.switchLanguage(++Game.language);
            continue;
          }
          // Options 0 and 1, the latter only when retry is off, need a second choice, stored in
          // choiceB.
          if ((this.result == 0) || ((this.result == 1) && (!Game.retry)))
          {
            this.choiceB = selectOption(Game.texts[24], 1, Game.centerX, this.menuY, 0, 108, this.menuHeight, true, true, null);
            if (this.choiceB == -1)
              continue;
          }
          if (this.result == 5)
          {
            this.pendingValue = selectOption(Game.texts[16], Math.max(this.pendingValue, 0), Game.centerX, this.menuY, 0, 108, this.menuHeight, true, true, null);
            if (this.pendingValue == -1)
              continue;
          }
          // Option 3 asks two questions in turn, and cancelling either goes back to the main menu.
          if (this.result == 3)
          {
            this.choiceC = selectOption(Game.texts[18], 0, Game.centerX, this.menuY, 0, 108, this.menuHeight, true, true, null);
            if (this.choiceC == -1)
              continue;
            this.choiceB = selectOption(Game.texts[17], 0, Game.centerX, this.menuY, 0, 108, this.menuHeight, true, true, null);
            if (this.choiceB == -1)
              continue;
          }
          // option 8 only finishes after a second selection returns 0
          if ((this.result != 8) || (selectOption(Game.texts[21], 0, Game.centerX, Game.centerY, 0, 108, 84, true, true, Game.texts[19]) == 0))
          {
            this.finished = true;
            break;
          }
        }
    }
    // Stage 1 ends on bit 32 or 64.
    if ((this.stage == 1) && ((keys & 0x60) != 0))
      this.finished = true;
    return original;
  }

  public final void resetState()
  {
    this.frameTicks = 0;
    this.showLives = false;
    this.hintIndex = 0;
    Game.hintLevel = 0;
    // Stage 3 places its two sprites a third of centerY below the screen centre, the right one 5
    // higher.
    if (this.stage == 3)
    {
      Game.hintLevel = 5;
      this.rightSprite.setSequence(1);
      this.leftSprite.setSequence(0);
      this.rightSprite.setPos(Game.centerX, -5 + Game.centerY + Game.centerY / 3);
      this.leftSprite.setPos(Game.centerX, Game.centerY + Game.centerY / 3);
    }
    if (this.stage == 1)
      Game.hintLevel = 2;
  }

  public final void loadResources()
  {
    this.level = -1;
    this.infoPanel = Game.createPanel();
    this.pauseAllowed = false;
    if (this.stage == 3)
    {
      // A randomly chosen text resource supplies the pages, and the second sprite is hung on the
      // first as its child.
      this.hintText = Game.loadText(81 + Game.random(0, 13, true));
      this.rightSprite = AnimatedSprite.loadSpriteData(224, 225, Game.primaryPalettes[7]);
      AnimatedSprite attached = AnimatedSprite.loadSpriteData(226, 75, Game.secondaryPalettes[7]);
      this.rightSprite.children[0] = attached;
      this.leftSprite = AnimatedSprite.loadSprite(237, 239);
      this.backImage = Game.resources.readImage(193);
      this.infoPanel.setSize(Game.screenWidth + 14, 30);
    }
    if ((this.stage == 2) || (this.stage == 3))
    {
      this.sprites = new AnimatedSprite[15];
      this.dx = new int[15];
      this.dy = new int[15];
      if (this.stage == 2)
        this.templateSprite = AnimatedSprite.loadSprite(51, 52);
      else
        this.templateSprite = AnimatedSprite.loadSpriteData(51, 52, Game.effectVariants[0]);
      for (int i = 0; i < 15; i++)
      {
        this.sprites[i] = new AnimatedSprite();
        this.sprites[i].copyFrom(this.templateSprite);
        this.sprites[i].setPos(-Game.random(20, Game.screenWidth, true), Game.random(Game.centerY, Game.centerY, true));
        this.sprites[i].setSequence(Game.random(0, 3, true));
        this.dx[i] = Game.random(3500 + i * 300, 500, true);
        this.dy[i] = (-Game.random(1000, 1000, true));
        this.sprites[i].setSpeedLimit(this.dx[i]);
      }
    }
    if (this.stage == 1)
    {
      this.headerLabel.line1 = Game.texts[1];
      this.footerLabel.line1 = Game.texts[9];
      this.backImage = Game.resources.readImage(60);
      short[] columnStyles = { 6, 3, 10 };
      short[] columnModes = { 0, 6, 2 };
      short[] columnPositions = { 100, 500, 940 };
      short[] offsetX = { 0, 3, 0 };
      short[] offsetY = { 0, 0, -2 };
      // Rows start at j and are (screenHeight - 2j) / 2 apart, so the third row sits at
      // screenHeight - j, as far from the bottom as the first is from the top.
      int j = Game.scale(Game.screenHeight, 340);
      int k = (Game.screenHeight - j * 2) / 2;
      for (int m = 0; m < 3; m++)
      {
        this.panels[m] = Game.createPanel();
        this.panels[m].setSize(Game.screenWidth, 0);
        this.panels[m].framed = false;
        this.panels[m].offsetsX = offsetX;
        this.panels[m].offsetsY = offsetY;
        this.panels[m].setWorldPosition(Game.centerX, j + k * m);
        // The middle column is bestMedals[m] '0' characters long; the right one is the formatted
        // best score.
        char[] digits = new char[Game.bestMedals[m]];
        Game.fill(digits, 48);
        char[][] columns = { Game.texts[(m + 25)], digits, Game.formatRecord(Game.bestScores[m]) };
        this.panels[m].setColumns(columns, columnModes, columnPositions, columnStyles);
      }
    }
    if ((this.stage == 0) || (this.stage == 4))
    {
      this.fadeImage = null;
      this.backImage = Game.resources.readImage(59);
      this.infoPanel.line1 = Game.texts[0];
      this.infoPanel.setSize(108, this.menuHeight);
      this.infoPanel.setWorldPosition(Game.centerX, this.menuY);
      if (this.stage == 4)
        this.pendingKey = true;
      // When the game is paused, music is not started now; setting resumeMusic lets the resume key
      // in BaseCanvas start it instead.
      if (BaseCanvas.paused)
      {
        BaseCanvas.resumeMusic = true;
      }
      else
      {
        Game.playMusic(0);
      }
    }
  }

  public final void paintScene(Graphics graphics)
  {
    int m;
    int i;
    if (this.stage == 1)
    {
      Game.drawBackground(graphics, this.backImage, 80, 0, 0, Game.screenWidth, Game.screenHeight);
      drawFrame(graphics, false);
      for (i = 0; i < 3; i++)
        this.panels[i].draw(graphics);
    }
    if (this.stage == 2)
    {
      Game.setClip(graphics, 0, 0, Game.screenWidth, Game.screenHeight);
      graphics.fillRect(0, 0, Game.screenWidth, Game.screenHeight);
      int j = 0;
      for (m = 0; m < this.sprites.length; m++)
      {
        this.sprites[m].draw(graphics);
        // Sprites up to index length / 3 are drawn inside the full-screen clip and under the
        // centred image, the rest over it.
        if (m == this.sprites.length / 3)
        {
          Game.resetClip(graphics);
          graphics.drawImage(this.backImage, Game.centerX, Game.centerY, 3);
        }
        j += this.sprites[m].posX;
      }
      j /= this.sprites.length;
      // once the sprites have on average crossed the middle, switch to the second image
      if ((j >= Game.centerX) && (this.fadeImage != null))
        this.backImage = this.fadeImage;
    }
    if (this.stage == 3)
    {
      // The background is drawn no taller than the screen; the current text line goes at the
      // bottom edge and a fixed text at the top.
      Game.drawImage(graphics, this.backImage, 0, 0, Game.screenWidth, Math.min(this.backImage.getHeight(), Game.screenHeight));
      for (i = 0; i < this.sprites.length; i++)
        this.sprites[i].draw(graphics);
      this.rightSprite.draw(graphics);
      this.leftSprite.draw(graphics);
      this.infoPanel.drawCaption(graphics, 33, Game.centerX, Game.screenHeight + this.infoPanel.borderWidth, this.hintText, this.hintIndex);
      this.infoPanel.drawCaption(graphics, 17, Game.centerX, -this.infoPanel.borderWidth, Game.texts[94], 0);
    }
    if ((this.stage == 0) || (this.stage == 4))
    {
      Game.resetClip(graphics);
      // A black fill is needed only when the image is smaller than the screen in either direction.
      if ((this.backImage.getWidth() < Game.screenWidth) || (this.backImage.getHeight() < Game.screenHeight))
      {
        graphics.setColor(0);
        graphics.fillRect(0, 0, Game.screenWidth, Game.screenHeight);
      }
      Game.resetClip(graphics);
      graphics.drawImage(this.backImage, Game.centerX, Game.centerY, 3);
      // While state is 0 the panel shows for 1600 of every 3000 ticks of frameTicks, which makes
      // it blink.
      if ((this.state == 0) && (this.frameTicks % 3000 < 1600))
      {
        this.backImage.getHeight();
        this.infoPanel.draw(graphics);
      }
    }
  }
}
