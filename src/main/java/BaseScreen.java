/*
 * Runs one mini-game screen from intro to result. runMenu builds the header, footer, body and
 * message panels and lets the subclass fill the scene through loadResources and resetState. It
 * then loops reading keys, advancing time and repainting until finished is set or the pause menu
 * returns a positive choice. Subclasses supply loadResources and resetState, may override
 * handleKey, updateSprites, paintScene and getScore, and end play through setActive. selectOption
 * runs its own blocking key loop for the pause menu and its confirmation, and showResults fills
 * Game.resultRows for the closing table. phase is 0 on the intro and pause-wait screens, 1 during
 * play and 2 on the result screen.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class BaseScreen {
    TileMap scene;
    /**
     * Set by setActive to stop the play loop in runMenu; runMenu clears it after resetState.
     */
    boolean finished;
    /**
     * Chooses the result header: text 7 when true, text 8 when false.
     */
    boolean active;
    int level;
    /**
     * Reset to 0 by runMenu before resetState; subclasses use it for their own step machine.
     */
    int state;
    /**
     * Ticks from Game.frameTime for the current pass of the play loop, capped at 80.
     */
    int step;
    int speed = 50;
    /**
     * Counted down by step on each pass while not finished; isExpired reports when it reaches zero
     * or below.
     */
    int timer;
    int elapsed;
    int originX;
    int originY;
    int difficulty;
    BaseCanvas canvas;
    boolean barDirty = true;
    boolean showLives = true;
    boolean pauseAllowed = true;
    InfoPanel view;
    /**
     * Ticks left for the message in view; view is shown only while this stays above zero.
     */
    int delay;
    InfoPanel headerLabel;
    InfoPanel footerLabel;
    InfoPanel bodyLabel;
    char[] caption;
    int score;
    int limit;
    int mode;
    Gauge gauge;
    Image background;
    short[] frames;
    int remaining = 0;
    boolean repaintAll = true;
    char[] recordText;
    char[] limitText;
    boolean hasBar;
    int phase;
    int result;
    int record;
    /**
     * selecting, input and popup hold values only while selectOption runs and are cleared when it
     * returns.
     */
    int selecting = 0;
    char[] hint;
    char[] input;
    char[][] options;
    int popupX;
    int popupY;
    int cursor;
    int optionCount;
    int boxWidth;
    int boxHeight;
    InfoPanel popup;
    /**
     * True while pauseMenu is open, except during the wait that option 1 shows.
     */
    boolean inMenu = false;
    char[] leftSoftkey = { 'w' };
    char[] rightSoftkey = { 'q' };
    char[] title = Game.loadText(Game.titleId);
    int offsetX = Game.centerX;
    int offsetY = 33;

    /**
     * Shows text in view for delayTicks ticks of the play loop. With autoSize the panel becomes
     * the text width plus 30 wide and 30 high, and is then placed again at its current world
     * position.
     */
    final void showText(char[] text, int delayTicks, boolean autoSize) {
        delay = delayTicks;
        view.line1 = text;
        if (autoSize) {
            view.setSize(
                Game.textWidth(view.line1, 0, 0, view.line1.length, 0, 0) + 30,
                30);
            view.setWorldPosition(view.worldX, view.worldY);
        }
    }

    final void layoutBox(int posX, int posY, int boxW, int boxH, int lineGap) {
        view.setSize(boxW, boxH);
        view.setAnchor(3);
        view.setWorldPosition(posX, posY);
    }

    /**
     * Ends play: the loop in runMenu stops after the current pass. Because result is 0, the result
     * screen follows when level is 0 or more, headed by text 7 if active is true, else text 8.
     */
    final void setActive(boolean active) {
        this.active = active;
        finished = true;
        result = 0;
    }

    /**
     * Stores Game.scaledSin and Game.scaledCos of the same two arguments in originX and originY;
     * GameScreen reads them crosswise as its shot offsets.
     */
    final void setOrigin(int px, int py) {
        originX = (int)Game.scaledSin((long)px, py);
        originY = (int)Game.scaledCos((long)px, py);
    }

    /**
     * The shift applies to the whole sum because + binds tighter than >>: base 2, linear 3 and t 4
     * give (8 + 48) >> 1 = 28.
     */
    static int quadraticOffset(int base, int linear, int t) {
        return base * t + linear * t * t >> 1;
    }

    final boolean isExpired() {
        return timer <= 0;
    }

    /**
     * Returns null for mode 0. Otherwise it passes text to a Game formatter and returns the same
     * array: modes 1 and 2 differ only in the last flag to Game.formatNumber, and modes 3 to 5 in
     * the flags to Game.formatTime.
     */
    static char[] transformText(int number, char[] text, int mode) {
        if (mode == 0)
            text = null;
        if (mode == 1)
            Game.formatNumber(text, number, 0, 0, true);
        if (mode == 2)
            Game.formatNumber(text, number, 0, 0, false);
        if (mode == 3)
            Game.formatTime(text, number, 0, false, true, true);
        if (mode == 4)
            Game.formatTime(text, number, 0, true, true, true);
        if (mode == 5)
            Game.formatTime(text, number, 0, true, true, false);
        if (mode == 6) {
            Game.formatNumber(text, number, 0, 0, true);
            // keep a single digit after the decimal point
            for (int idx = 0; idx < text.length; idx++)
                if (text[idx] == '.') {
                    // The '\0' written two places after the point ends the text there, so "12.345"
                    // becomes "12.3".
                    text[idx + 2] = '\0';
                    break;
                }
        }
        return text;
    }

    // Fills the six-row result table: the player's value plus five random rivals, sorted and ranked.
    final void showResults(int first, int base, int spread, boolean wrap, int mode, int limit, int threshold) {
        // values[0] holds the player's value before sorting. Rows 1 to 5 get base plus a
        // Game.random amount, clamped to 0..limit only when limit is positive.
        int[] values = new int[6];
        boolean wrapFlag = wrap;
        int maxLimit = limit;
        int[] work = values;
        int spreadVal = spread;
        int baseVal = base;
        int firstVal = first;
        work[0] = firstVal;
        for (int idx = 1; idx < work.length; idx++) {
            work[idx] = baseVal + Game.random(0, spreadVal, false);
            if (maxLimit > 0)
                work[idx] = Game.clamp(work[idx], 0, maxLimit);
        }
        Game.sort(work, wrapFlag);
        int rank;
        int pos;
        // Row of the player's value after Game.sort; if a rival ties it, this is whichever row
        // Game.findIndex returns.
        rank = pos = Game.findIndex(work, firstVal);
        int seed;
        int pos2;
        seed = Game.athlete;
        pos2 = rank;
        short[] order;
        order = new short[] {
        0, 1, 2, 3, 4, 5
        }
        ;
        Game.shuffle(order, order.length);
        // move the player's icon to the player's rank
        for (int idx = 0; idx < order.length; idx++) {
            if (order[idx] == seed % 6) {
                short swapped = order[pos2];
                order[pos2] = (short)seed;
                order[idx] = swapped;
            }
        }
        // Icons other than the player's are shifted by 6 times a Game.random pick, and the
        // player's entry is set back to Game.athlete.
        for (int idx = 0; idx < order.length; idx++)
            if (order[idx] != seed % 6)
                order[idx] += 6 * Game.random(0, 2, true);
            else
                order[idx] = (short)seed;
        short[] order1 = order;

        for (int idx = 0; idx < 6; idx++) {
            char[] buf = new char[10];

            char[] rowText = transformText(values[idx], buf, mode);
            // With wrap a row is highlighted when its value reaches threshold, otherwise when it
            // stays at or below it. GameScreen passes true with its pass mark, so rows at or above
            // the mark are marked.
            boolean highlighted = wrap ? values[idx] >= threshold : values[idx] <= threshold;
            // Text 73 labels the player's row and text 74 the others; the player's formatted value
            // is also kept in Game.playerResult.
            Game.resultRows[idx].setLabels(idx + 1, Game.texts[pos == idx ? 73 : 74], order1[idx], rowText, highlighted ? 1 : 0);
            if (idx == pos)
                Game.playerResult = rowText;
        }
    }

    // Returns the index just past the lineIndex-th 'N' separator, or -1 if there are fewer.
    static int findLineStart(char[] text, int lineIndex) {
        int pos = 0;
        for (int line = 0; line < lineIndex && (pos = Game.findChar(text, 'N', pos)) != -1;
            line++)
            pos++;
        return pos;
    }

    /**
     * Blocking list picker over text whose lines are separated by 'N'. It runs its own frame loop,
     * moving cursor with key bit 2 (up) and bit 4 (down) within 0..optionCount-1, and returns the
     * line index once bit 0x20 arrives. With allowCancel, bit 0x40 returns -1. animate keeps
     * updateSprites running behind the list.
     */
    public final int selectOption(char[] text, int cursorStart, int selectionStart, int selectionEnd, int padX, int padY,
                                int boxHeight, boolean animate, boolean allowCancel, char[] hintText) {

        selecting = 1;
        input = text;
        optionCount = 1;
        cursor = cursorStart;
        popupX = selectionStart;
        popupY = selectionEnd;
        boxWidth = 108;
        this.boxHeight = boxHeight;
        hint = hintText;
        if (allowCancel)
            Game.hintLevel = 2;
        // One option more than there are 'N' separators: "aNbNc" gives 3.
        for (int index = 0; index < text.length; index++)
            if (text[index] == 'N')
                optionCount++;
        canvas.setMask(102);
        int keys = 0;
        Game.frameTime();
        popup = Game.createPanel();
        popup.setSize(108, boxHeight);
        popup.setWorldPosition(selectionStart, selectionEnd);
        while ((keys & 0x20) == 0) {
            int step = Game.frameTime();
            if (animate)
                updateSprites(step);
            keys = canvas.pollMask();
            if ((keys & 2) != 0) {
                canvas.setMask(102);
                cursor--;
                if (cursor < 0) {
                    cursor = 0;
                } else if (text[findLineStart(text, cursor)] == 'I') {
                    continue;
                }
            }
            if ((keys & 4) != 0) {
                canvas.setMask(102);
                cursor++;
                if (cursor >= optionCount) {
                    cursor = optionCount - 1;
                } else if (text[findLineStart(text, cursor)] == 'I') {
                    continue;
                }
            }
            if (allowCancel && (keys & 0x40) != 0) {
                cursor = -1;
                break;
            }
            canvas.flushRepaint();
            barDirty = true;
            Game.sleep(2L);
        }
        popup = null;
        selecting = 0;
        input = null;
        return cursor;
    }

    // Pause menu; options 3 and 4 need a confirmation before the menu is left.
    private int pauseMenu() {
        inMenu = true;
        int pending = 0;
        int lastSel = 0;
        int sel;
        do {
            // Entry 0 of options shows the sound label matching the current setting and is
            // refreshed each time the menu reopens.
            options[0] = Game.soundOn ? Game.texts[14] : Game.texts[13];
            int optionBase = level >= 0 ? 23 : 22;
            // Screens with a negative level use list 22, and any positive pick from it is raised
            // by one to match list 23's numbering. Its second entry therefore toggles sound like
            // option 2. lastSel keeps the row before that shift, so the menu reopens on the entry
            // last chosen.
            lastSel = sel = selectOption(Game.texts[optionBase], lastSel, Game.centerX, Game.centerY, 0, 108,
                54, false, true, null);
            if (optionBase == 22 && sel > 0)
                sel++;
            // Cancel (-1) and the first entry (0) both close the menu with 0, and play resumes.
            if (sel <= 0)
                break;
            // Option 1 leaves the menu for phase 0 with footer text 9 until canvas.waitForKeys(0,
            // 96) returns, then restores phase and reopens the menu.
            if (sel == 1) {
                int savedPhase = phase;
                inMenu = false;
                phase = 0;
                footerLabel.line1 = Game.texts[9];
                canvas.flushRepaint();
                canvas.waitForKeys(0, 96);
                phase = savedPhase;
                inMenu = true;
            }
            if (sel == 2)
                Game.setSound(!Game.soundOn);
            if (sel != 3 && sel != 4)
                continue;
            // Options 3 and 4 are returned only when the confirmation list 21, shown with hint 20
            // or 19, answers with row 0; any other answer reopens the menu.
            if (selectOption(Game.texts[21], 0, Game.centerX, Game.centerY, 0, 108,
                    84, false, true, Game.texts[sel == 3 ? 20 : 19]) == 0)
                break;
        }
        while (true);
        inMenu = false;
        if (sel == -1)
            sel = 0;
        return sel;
    }

    int getScore() {
        return score;
    }

    abstract void loadResources();

    abstract void resetState();

    /**
     * Advances every actor, then steps every overlay. runMenu sets both arrays to null and
     * rebuilds them only after resetState, so this must not run between those points.
     */
    public void updateSprites(int ticks) {
    	int spriteTicks = ticks;
    	BaseScreen self = this;
        for (int i = 0; i < self.scene.actors.length; i++)
            self.scene.actors[i].advance(spriteTicks);
        
        int overlayTicks = ticks;
        BaseScreen self1 = this;
        for (int j = 0; j < self1.scene.overlays.length; j++)
            self1.scene.overlays[j].onStep(overlayTicks);
    }

    /**
     * The default ignores keys and returns 0; runMenu passes whatever is returned to
     * canvas.consumeKey.
     */
    public int handleKey(int key) {
        return 0;
    }

    final void drawFrame(Graphics graphics, boolean alternate) {
        Game.drawBackground(graphics, alternate ? 0 : 1);
        headerLabel.draw(graphics);
        footerLabel.draw(graphics);
    }

    /**
     * The caption sits one pixel above the 14-pixel bar strip when hasBar is set, otherwise one
     * pixel above the screen bottom.
     */
    final void drawCaption(Graphics graphics) {
        if (caption != null)
            Game.drawText(2, graphics, caption, offsetX, Game.screenHeight - (hasBar ? 14 : 0) - 1, offsetY,
                7, 0);
    }

    void paintScene(Graphics graphics) {
        scene.render(graphics);
    }

    /**
     * Runs the whole screen and returns result: 0 when play ended through setActive, a positive
     * pause-menu choice when the player left that way, or -1 if neither happened. Any exception is
     * swallowed and the current result is returned.
     */
    public final int runMenu() {
        result = -1;
        headerLabel = Game.createPanel();
        footerLabel = Game.createPanel();
        bodyLabel = Game.createPanel();
        view = Game.createPanel();
        headerLabel.setSize(108, 20);
        headerLabel.setWorldPosition(Game.centerX, Game.headerY);
        footerLabel.setSize(108, 20);
        footerLabel.setWorldPosition(Game.centerX, Game.footerY);
        bodyLabel.setSize(108, 82);
        bodyLabel.setWorldPosition(Game.centerX, Game.centerY);
        char[][] keysA;
        keysA = new char[2][];
        keysA[0] = leftSoftkey;
        recordText = new char[10];
        keysA[1] = recordText;
        char[][] keysB;
        keysB = new char[2][];
        keysB[0] = rightSoftkey;
        limitText = new char[10];
        keysB[1] = limitText;
        options = new char[5][];
        try {
        	BaseScreen self = this;
            // Resources are loaded only when scene is still null; a subclass that leaves it null
            // gets an empty TileMap.
            if (self.scene == null) {
                self.loadResources();
                if (self.scene == null)
                    self.scene = new TileMap();
            }
            TileMap sc;
            sc = self.scene;
            // Fresh vectors collect the sprites that resetState adds. actors and overlays stay
            // null until the copy below, so each run starts from the latest reset.
            sc.sprites = new Vector<AnimatedSprite>();
            sc.actors = null;
            sc.effects = new Vector<BaseSprite>();
            sc.overlays = null;
            self.state = 0;
            if (self.scene != null)
                self.scene.centerOn(0, 0);
            self.resetState();
            // With a bar, the scene viewport stops 14 pixels above the screen bottom.
            if (self.hasBar)
                self.scene.setViewport(0, 0, Game.screenWidth, Game.screenHeight - 14);
            self.finished = false;           
            TileMap sc1;
            sc1 = self.scene;
            // The vectors are copied into fixed arrays here; updateSprites walks only these
            // arrays.
            sc1.actors = new AnimatedSprite[sc1.sprites.size()];
            sc1.sprites.copyInto(sc1.actors);
            TileMap sc2;
            sc2 = self.scene;
            sc2.overlays = new BaseSprite[sc2.effects.size()];
            sc2.effects.copyInto(sc2.overlays);
            // The stored record for this level and difficulty, and the screen's limit, are
            // formatted with the subclass's mode.
            record = Game.getRecord(level, difficulty);
            transformText(record, recordText, mode);
            transformText(limit, limitText, mode);
            Game.prepareScreen();
            Game.invalidate();
          
            // intro screen
            if (level >= 0) {
                // Header and body texts are indexed by level (51 + level, 62 + level); play starts
                // only after canvas.waitForKeys(0, 32) returns.
                Game.hintLevel = 0;
                phase = 0;
                InfoPanel hdr = headerLabel;
                char[] hdrText = Game.texts[51 + level];
                hdr.line1 = hdrText;
                InfoPanel bodyView = bodyLabel;
                char[] bodyText = Game.texts[62 + level];
                bodyView.line1 = bodyText;
                InfoPanel footerView = footerLabel;
                char[] footerText = Game.texts[72];
                footerView.line1 = footerText;
                updateSprites(0);
                canvas.flushRepaint();
                canvas.waitForKeys(0, 32);
            }
          
            phase = 1;
            Game.invalidate();
            elapsed = 0;
            repaintAll = true;
            while (!finished) {
                int key = canvas.takeKeys();
                                 
                if (pauseAllowed) {
                    Game.hintLevel = 5;
                    // Key bits 0xc0 open the pause menu. A positive choice leaves the loop at once
                    // with that result and skips the result screen; 0 resumes with a full repaint.
                    if ((key & 0xc0) != 0) {
                        result = pauseMenu();
                        Game.hintLevel = 0;
                        Game.frameTime();
                        Game.invalidate();
                        if (result > 0)
                            break;
                        repaintAll = true;
                    }
                }
                step = Game.frameTime();
                // A 300-tick stall counts as 80, so timers and sprites move at most 80 ticks per
                // pass.
                if (step > 80)
                    step = 80;
                elapsed += step;
                delay -= step;
                if (delay > 0)
                    view.visible = true;
                else
                    view.visible = false;
                                    
                // handleKey runs before the timer and sprites are stepped, so a setActive call
                // from it stops both in the same pass.
                int next = handleKey(key);
                canvas.consumeKey(next);
                if (!finished) {
                    timer -= step;
                    updateSprites(step);
                }
                canvas.flushRepaint();
                Game.sleep(2L);
            }
            // result screen
            if (result == 0 && level >= 0) {
                Game.hintLevel = 0;
                phase = 2;
                Game.invalidate();
                updateSprites(0);
                InfoPanel hv = headerLabel;
                char[] hvText = Game.texts[active ? 7 : 8];
                hv.line1 = hvText;
                InfoPanel fv = footerLabel;
                char[] fvText = Game.texts[9];
                fv.line1 = fvText;
                InfoPanel bv = bodyLabel;
                char[] bvText = null;
                bv.line1 = bvText;
                canvas.flushRepaint();
                canvas.waitForKeys(0, 32);
            }
        } catch (Exception e) {
        }
        return result;
    }
}
