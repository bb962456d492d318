/*
 * Drives the whole program from a single thread and draws whatever that thread is currently doing.
 * The run method loads resources and then steps through a splash screen, an optional language
 * picker, intro paragraphs and a sound prompt. After that it loops between a stage hub, athlete
 * and event carousels, the events themselves, medal ceremonies and score screens, and finally
 * destroys the MIDlet. Each step fills shared fields such as backdrop, titleText, textWriter and
 * sprites, sets state, then calls flushRepaint in a polling loop. paint reads state to pick a
 * drawing branch, so those fields must be set before the repaint and cleared afterwards.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * The run thread owns every field and paint only reads them, apart from originX and originY and
 * the titleText overwrite in state 16. Full-screen BaseScreen instances take over drawing through
 * state 4.
 */
public final class GameMidletCanvas extends BaseCanvas implements Runnable {

    /**
     * Kept so run can call notifyDestroyed at the end, and so scrollText can read the
     * MIDlet-Version property.
     */
    private MIDlet midlet;
    /**
     * Selects the paint branch. 4 is a running BaseScreen, 5 the splash, 10 the final score, 11
     * scrolling text, 14 the sound prompt, 15 intro paragraphs, 16 the language picker and 17 the
     * medal ceremony.
     */
    private int state;
    /**
     * Background image for the current state; it is loaded before the state is set and nulled
     * afterwards to free memory.
     */
    private Image backdrop;
    /**
     * Loaded with the splash and passed to StageResult as its fade image; the medal ceremony
     * reuses it as the scrolling centre strip.
     */
    private Image overlay;
    /**
     * Holds nine flying sprites during scrollText, or three ceremony sprites in state 17. Ceremony
     * entries may be null and paint skips those.
     */
    private AnimatedSprite[] sprites;
    /**
     * Per-sprite horizontal speed, index-aligned with sprites, used only by scrollText.
     */
    private int[] spriteSpeeds;
    /**
     * Character offset of the heading inside labelText, computed by findLine and drawn above the
     * scrolling band in state 11.
     */
    private int cursor;
    private char[] labelText;
    /**
     * Text shown by the current state. States 10, 11, 14, 15, 16 and 17 all reuse this field, so
     * each step resets it.
     */
    private char[] titleText;
    /**
     * In state 15 it is the index of the paragraph being shown. In state 11 it is the scroll
     * offset in pixels, equal to elapsed milliseconds divided by 70.
     */
    private int frameCounter;
    /**
     * Top-left corner of the centred splash image, recomputed on every state 5 paint.
     */
    private int originX;
    private int originY;
    /**
     * Panel reused by several states, each of which sets its size, anchor and text again before
     * drawing.
     */
    private InfoPanel textWriter;
    /**
     * Set by run just before showFinalScore, which draws texts[2] at the top when it is true.
     */
    private boolean newRecord;
    /**
     * Top y of the 80-pixel band in which state 11 scrolls text.
     */
    private int listTop;
    /**
     * Screen that paint delegates to while state is 4; runScreen sets it and clearScreen drops it.
     */
    private BaseScreen screen;
    /**
     * Difficulty per stage. The row is Game.stageIndex and the column is the number of events
     * already finished, 0 to 9. For example, stage 1 with six events done gives difficulty 2.
     */
    private short[][] difficultyTable = {{0, 0, 0, 0, 0, 1, 1, 1, 1, 1}, {0, 0, 0, 1, 1, 1, 2, 2, 2, 3}, {2, 2, 2, 2, 2, 2, 2, 3, 3, 3}};

    /**
     * Any parse failure sets language to -1, which later makes run show the language picker. When
     * the property is absent, language keeps whatever value it already had.
     */
    GameMidletCanvas(AbsoluteSummerSports midlet) {
        state = 0;
        this.midlet = midlet;
        try {
            String lang = this.midlet.getAppProperty("default-lang");
            if (lang != null)
                Game.language = Integer.parseInt(lang);
        } catch (Throwable e) {
            Game.language = -1;
        }
    }

    /**
     * Shows the campaign score with its panel for up to 5000 ms, or until Game.shouldExit. It then
     * frees the panel and background so later states start clean.
     */
    private void showFinalScore() {
        state = 10;
        backdrop = Game.resources.readImage(60);
        // Fills the "#1" token of texts[3] with the current score; state 10 draws it wrapped near
        // the bottom edge.
        titleText = Game.replaceToken(Game.texts[3], "#1", "" + Game.score);
        textWriter = Game.createPanel();
        textWriter.setSize(108, 54);
        textWriter.setWorldPosition(Game.centerX, Game.centerY);
        textWriter.line1 = Game.texts[29];
        Game.setDelay(96);
        Game.resetTimer();
        Game.hintLevel = 2;
        while (Game.elapsed() < 5000) {
            flushRepaint();
            if (Game.shouldExit())
                break;
            Game.sleep(2L);
        }
        textWriter = null;
        backdrop = null;
    }

    /**
     * Scrolls a multi-line text upward through an 80-pixel band while nine sprites fly across it
     * from left to right. It returns when the text has fully passed or Game.shouldExit is true.
     */
    private void scrollText(int actionIndex) {
        state = 11;
        // Picks the text to show. A negative index loads text 80, index 0 loads 61, and any n
        // above 0 loads n + 61, so index 3 loads text 64.
        titleText = Game.loadText(actionIndex >= 0 ? actionIndex != 0 ? (actionIndex + 62) - 1 : 61 : 80);
        if (actionIndex < 0) {
            try {
                // Replace runs of 'x' placeholders with the MIDlet version
                char[] appVer = midlet.getAppProperty("MIDlet-Version").toCharArray();
                // Any exception here, including a missing version property, is swallowed and
                // leaves the text as loaded.
                if (appVer != null) {
                    // Scanning stops six characters before the end, and a replacement starts only
                    // where three 'x' characters follow each other.
                    for (int i = 0; i < titleText.length - 6; i++) {
                        if (titleText[i] == 'x' && titleText[i + 1] == 'x' && titleText[i + 2] == 'x') {
                            int j;
                            // Overwrites the whole run of 'x' with version characters and pads
                            // with spaces once the version is used up. A version of "1.0" turns
                            // "xxxxx" into "1.0" followed by two spaces.
                            for (j = 0; j < titleText.length && titleText[i + j] == 'x'; j++)
                                titleText[i + j] = j >= appVer.length ? ' ' : appVer[j];

                        }
                    }

                }
            } catch (Throwable e) {
            }
        }
        // Heading list: text 15 for the negative case, otherwise text 16.
        labelText = Game.loadText(actionIndex >= 0 ? 16 : 15);
        cursor = Game.findLine(labelText, 0, actionIndex < 0 ? 7 : actionIndex);
        // Total text height in pixels, at eight pixels per line. Twenty lines give 160.
        int maxX = Game.countLines(titleText, 0) << 3;
    
        // Centres the 80-pixel band vertically; with a 208-pixel screen the band starts at y 64.
        listTop = Game.screenHeight - 80 >> 1;
        backdrop = Game.resources.readImage(60);
        // One child sprite is shared by all nine copies of basesprite, and a random variant of it
        // is picked from resource 72 onward.
        AnimatedSprite animsprite0 = AnimatedSprite.loadSpriteData(91, 72 + Game.random(0, 3, true), Game.secondaryPalettes[6]);
        AnimatedSprite basesprite = AnimatedSprite.loadSpriteData(89, 90, Game.primaryPalettes[6]);
        sprites = new AnimatedSprite[9];
        spriteSpeeds = new int[9];
        int i;
        for (i = 0; i < 9; i++) {
            sprites[i] = new AnimatedSprite();
            sprites[i].copyFrom(basesprite);
            sprites[i].setSequence(0);
            spriteSpeeds[i] = Game.random(3000, 3000, true);
            // The starting position lies far off to the right, so on the first frame the wrap test
            // below moves each sprite to a random spot left of the screen.
            sprites[i].setPos(10000, 10000);
            sprites[i].children[0] = animsprite0;
            sprites[i].setSpeedLimit(spriteSpeeds[i]);
        }

        frameCounter = 0;
        Game.resetTimer();
        Game.setDelay(96);
        Game.hintLevel = 2;
        // Scrolls until the text has risen by its own height plus the band height. For 20 lines
        // that is 240 pixels, or about 16.8 seconds at one pixel per 70 ms.
        while (frameCounter < maxX + 80) {
            i = Game.frameTime();
            // Derived from elapsed time rather than counted per frame, so scroll speed does not
            // depend on frame rate.
            frameCounter = Game.elapsed() / 70;
            flushRepaint();
            if (Game.shouldExit())
                break;
            for (int j = 0; j < 9; j++) {
                sprites[j].advance(i);
                // The distance moved is frame time multiplied by the sprite's speed, which keeps
                // motion tied to time.
                sprites[j].moveBy(i * spriteSpeeds[j], 0);
                // A sprite that leaves the right edge reappears between 50 and twice the screen
                // width to the left, at a random height inside the band margins.
                if (sprites[j].posX > Game.screenWidth + 20)
                    sprites[j].setPos(-Game.random(50, 2 * Game.screenWidth, true), Game.random(40, Game.screenHeight - 40, true));
            }

            Game.sleep(2L);
        }
        // Frees the images and sprites. labelText is kept and is overwritten by the next call.
        backdrop = null;
        sprites = null;
        spriteSpeeds = null;
        titleText = null;
    }

    /**
     * Runs a StageResult screen of the given kind, handing it the current backdrop and overlay.
     * run calls this during the splash while both are loaded.
     */
    private void showStageResult(int p_stage) {
        StageResult stageResulte = new StageResult(p_stage);
        stageResulte.backImage = backdrop;
        stageResulte.fadeImage = overlay;
        runScreen(stageResulte);
    }

    /**
     * Draws either the pause screen, the active BaseScreen when state is 4, or one of the run
     * thread's own states. The key hint markers are drawn last, in every case except the paused
     * one.
     */
    public final void paint(Graphics g) {
        
        // While paused, only a black screen and the pause text are drawn, and nothing below runs.
        if (BaseCanvas.paused) {
            Game.resetClip(g);
            g.setColor(0);
            g.fillRect(0, 0, Game.screenWidth, Game.screenHeight);
            Game.drawTextRange(0, g, Game.texts[72], 0, 0, 100, Game.centerX, Game.centerY, 3, 0, 0);
            return;
        }
 
        // State 4 draws entirely from the screen's fields. That screen is assumed non-null because
        // runScreen sets it before switching state.
        if (state == 4) {
            BaseScreen l = screen;
            Graphics gl = g;
            // A full black clear happens once per request, because the flag is reset straight
            // away.
            if (l.repaintAll) {
                gl.setColor(0);
                gl.fillRect(0, 0, Game.screenWidth, Game.screenHeight);
                l.repaintAll = false;
            }
            l.paintScene(gl);
            if (l.view.visible)
                l.view.draw(gl);
            if (l.phase == 1) {
                // The bottom bar is 14 pixels high and is redrawn only when barDirty is set, then
                // the flag is cleared. Between requests the bar keeps whatever was last drawn
                // there.
                if (l.hasBar && l.barDirty) {
                    Game.resetClip(gl);
                    gl.setColor(0);
                    gl.fillRect(0, Game.screenHeight - 14, Game.screenWidth, 14);
                    gl.setColor(9803157);
                    gl.fillRect(0, Game.screenHeight - 14 + 1, Game.screenWidth, 1);
                    // The two vertical separators sit 41 pixels in from each side edge.
                    int k = Game.screenWidth - 41 - 1;
                    gl.drawLine(41, Game.screenHeight - 9, 41, (Game.screenHeight - 9) + 6);
                    gl.drawLine(k, Game.screenHeight - 9, k, (Game.screenHeight - 9) + 6);
                    k = Game.screenHeight - 2;
                    int k1 = Game.screenHeight - 3;
                    Game.drawText(5, gl, l.leftSoftkey, 10, k1, 36, 0, 0);
                    Game.drawText(0, gl, l.recordText, 17, k, 36, 0, 0);
                    // The right softkey is placed left of the limit text, so the limit text is
                    // measured first.
                    int l1 = Game.textWidth(l.limitText, 0, 0, l.limitText.length, 0, 0);
                    Game.drawText(0, gl, l.limitText, Game.screenWidth - 10, k, 40, 0, 0);
                    Game.drawText(5, gl, l.rightSoftkey, (Game.screenWidth - l1 - 7) - 10 + 1, k1, 36, 0, 0);
                    // Draws one icon per remaining unit as a row centred on centerX, standing on
                    // the bottom edge.
                    if (l.remaining > 0) {
                        Image l2 = l.background;
                        short[] al = l.frames;
                        int k6 = l.remaining;
                        int k7 = Game.centerX;
                        int k8 = Game.screenHeight;
                        short[] al2 = al;
                        int l9 = 2;
                        int k10 = k8;
                        int j10 = k6;
                        // Row start is centerX minus half the row width, where the row width is
                        // icon width times count plus 2 pixels per gap. With 10-pixel icons and 3
                        // remaining the row is 34 wide and starts at centerX minus 17.
                        int j11 = k7 - (al2[2] * j10 + l9 * (j10 - 1)) / 2;
                        Image image = l2;
               
                        Graphics g3 = gl;
                        Image image1 = image;
                        Graphics g4 = g3;
                        Graphics g5 = g4;
                        Graphics g6 = g5;
                        short[] al5 = al2;
                        if (j10 > 0) {
                           Game.resetClip(g6);
      
                           int i12 = 1;
                           int j12 = k10;
                           int k12 = j11;
                           for (; i12 <= j10; i12++) {
                           
                                // Each icon's top is placed one icon height above the screen
                                // bottom; anchor 20 is top and left.
                                AnimatedSprite.drawRegionAt(image1, g6, al5, 0, k12, j12 - al5[3], 20);
               
                              k12 += al5[2] + 2;
                                 }
                              }
                           }
                    l.barDirty = false;
                }
                if (l.gauge != null)
                    l.gauge.draw(gl);
                // Life icons run leftward from the top-right corner, each step being the icon
                // width plus 2. For an 8-pixel icon, lives 1 and 2 are drawn at screenWidth minus
                // 15 and minus 25.
                if (l.showLives) {
                    int l4 = Game.lifeIcon.getWidth();
                    Game.resetClip(gl);
                    for (int j6 = 1; j6 <= Game.lives; j6++)
                        gl.drawImage(Game.lifeIcon, (Game.screenWidth - 7 + 2) - j6 * (l4 + 2), 7, 20);

                    Game.drawText(0, gl, l.title, 7, 7, 20, 0, 0);
                }
                l.drawCaption(gl);
            } else if (l.phase == 0 || l.phase == 2) {
                l.drawFrame(gl, true);
                l.bodyLabel.draw(gl);
                // Phase 2 lays six result rows over the body label and draws five separator lines.
                if (l.phase == 2) {
                    int j2 = l.bodyLabel.screenY;
                    // Row step is the body height less 16, divided by 5. The remainder is split
                    // above and below, so a 98-pixel body gives a step of 16 and an offset of 1.
                    int k2 = (l.bodyLabel.height - 16) / 5;
                    int l2 = j2 + ((l.bodyLabel.height - 16) - 5 * k2 >> 1);
                
                    // The six rows come from Game.resultRows and are resized and repositioned on
                    // every paint.
                    for (int j3 = 0; j3 < 6; j3++) {
                        InfoPanel infopanel = Game.resultRows[j3];
                        infopanel.setSize(l.headerLabel.width, 16);
                        infopanel.setAnchor(17);
                        infopanel.setWorldPosition(Game.centerX, l2 + j3 * k2);
                        infopanel.framed = false;
                        infopanel.draw(gl);
                    }

                    // The five separators are 96 pixels long and 13 pixels apart, starting 14
                    // pixels below the body top.
                    Game.resetClip(gl);
                    gl.setColor(6513507);
                    int i4 = l.bodyLabel.screenX + 6;
                    int i5 = l.bodyLabel.screenY + 14;
                    for (int j5 = 0; j5 < 5; j5++) {
                        gl.drawLine(i4, i5, i4 + 96, i5);
                        i5 += 13;
                    }

                }
            }
            
            // The dim image is drawn over the scene whenever the screen reports an open menu.
            if (l.inMenu)
                Game.drawImage(gl, Game.dimImage, 0, 0, Game.screenWidth, Game.screenHeight);
            // While an option is being chosen, the current option line from input is drawn in a
            // popup, with arrows where more options exist.
            if (l.selecting > 0) {
                // The option's text runs from its line start to the next 'N' separator, or to the
                // end of input.
                int i3 = BaseScreen.findLineStart(l.input, l.cursor);
                int k3 = Game.findChar(l.input, 'N', i3);
                if (k3 == -1)
                    k3 = l.input.length;
                int k4 = l.popupY;
                // The popup box and its hint are drawn only for a positive box size. The hint is
                // raised by a scaled part of the box height and the option text moves down by the
                // same amount.
                if (l.boxWidth > 0 && l.boxHeight > 0) {
                    l.popup.draw(gl);
                    if (l.hint != null) {
                        int j5 = Game.scale(l.boxHeight, 200);
                        Game.drawWrapped(gl, l.hint, 0, 0, Game.screenHeight, l.popupX, k4 - j5, 3, 0, 8, 0);
                        k4 += j5;
                    }
                }
                int j4 = k3 - i3;
                // A line starting with '#' is a reference: the digit after it, minus '0', indexes
                // into options.
                if (l.input[i3] == '#') {
                    int k5 = l.input[i3 + 1] - 48;
                    Game.drawText(0, gl, l.options[k5], l.popupX, k4, 3, 0, 0);
                } else {
                    Game.drawTextRange(0, gl, l.input, i3, i3, j4, l.popupX, k4, 3, 0, 0);
                }
                // An up arrow is drawn when earlier options exist and a down arrow when later ones
                // do, each 11 pixels from the option text.
                if (l.cursor > 0)
                    Game.drawText(0, gl, Game.arrowLeft, l.popupX, k4 - 11, 3, 0, 0);
                if (l.cursor < l.optionCount - 1)
                    Game.drawText(0, gl, Game.arrowRight, l.popupX, k4 + 11, 3, 0, 0);
            }
            
        } else {
        
            // Medal ceremony. The backdrop scrolls down in the two side columns while the overlay
            // strip scrolls up in the middle, and both wrap by their own heights.
            if (state == 17) {
                int w = (Game.screenWidth - (overlay.getWidth())) >> 1;
                // Scroll positions advance one pixel per 200 ms of elapsed time.
                int t = Game.elapsed() / 200;
                int y = t % overlay.getHeight();
                t = t % backdrop.getHeight();
                Game.drawImage(g, backdrop, 0, -backdrop.getHeight() + t, w, Game.screenHeight + backdrop.getHeight());
                Game.drawImage(g, backdrop, Game.screenWidth - w - 5, -backdrop.getHeight() + t, w + 8, Game.screenHeight + backdrop.getHeight());
                Game.setAlpha(g, 1);
                Game.drawImage(g, overlay, w, -y, overlay.getWidth(), Game.screenHeight + y);
              
                // Only non-null sprites are drawn; the second copy exists only for event 7.
                for (int i = 0; i < sprites.length; i++) {
                    if (sprites[i] == null) {
                        continue;
                    }
                    sprites[i].draw(g);
                }
           
                // The ceremony text panel is anchored to the bottom centre and is 10 pixels wider
                // than the screen, so its side frames fall off-screen.
                textWriter.setAnchor(33);
               
                textWriter.line1 = titleText;
                textWriter.setSize(Game.screenWidth + 10, 30);
                textWriter.setWorldPosition(Game.centerX, Game.screenHeight);
                textWriter.framed = true;
                textWriter.draw(g);
                
            }
            
             // Sound prompt: the question panel sits at 45% of the screen height, above an empty
             // bottom bar.
             if (state == 14) {
                Game.drawBackground(g, backdrop, 80, 0, 0, Game.screenWidth, Game.screenHeight);
                textWriter.setAnchor(3);
                textWriter.setSize(Game.screenWidth + 10, Game.scale(Game.screenHeight, 400));
                int k = Game.scale(Game.screenHeight, 450);
                textWriter.setWorldPosition(Game.centerX, k);
                textWriter.line1 = titleText;
                textWriter.draw(g);
                textWriter.setAnchor(33);
                textWriter.setSize(Game.screenWidth + 14, 24);
                textWriter.setWorldPosition(Game.centerX, Game.screenHeight + 4);
                textWriter.line1 = null;
                textWriter.draw(g);
                // Two further spots in titleText, found by findLine, are drawn as labels 9 pixels
                // above the bottom in the left and right corners.
                k = Game.findLine(titleText, 1, 0);
                int k1;
                Game.drawTextRange(0, g, titleText, k, k, 100, 3, k1 = Game.screenHeight - 9, 6, 0, 0);
          

                k = Game.findLine(titleText, 1, 1);
                Game.drawTextRange(0, g, titleText, k, k, 100, Game.screenWidth - 3, k1, 10, 0, 0);
            }
            // Language picker: five language names are listed 8 pixels apart around the centre,
            // and cursor marks surround the current language.
            if (state == 16) {
                Game.drawBackground(g, backdrop, 80, 0, 0, Game.screenWidth, Game.screenHeight);
             
                    textWriter.setAnchor(3);
                    textWriter.setSize(108, 56);
                    textWriter.setWorldPosition(Game.centerX, Game.centerY);
                    textWriter.line1 = null;
                    textWriter.draw(g);
                
                for (int i = 0; i < 5; i++) {
                    titleText = Game.names[i][15];
                    int k = Game.findLine(Game.names[i][15], 0, 6);
                    int l = Game.centerY - 20 + (i << 3) + 4;
                

                        int k1 = Game.drawTextRange(0, g, titleText, k, k, 100, Game.centerX, l, 3, 0, 0);
                        int l1 = Game.textWidth(titleText, 0, k, k1 - k, 0, 0);
                        l1 >>= 1;
                        // The cursor marks sit 8 pixels beyond each side of the measured
                        // half-width of the selected name.
                        if (i == Game.language) {
                            Game.drawTextRange(0, g, Game.cursorLeft, 0, 0, 100, Game.centerX - l1 - 8, l, 6, 0, 0);
                            Game.drawTextRange(0, g, Game.cursorRight, 0, 0, 100, Game.centerX + l1 + 8, l, 10, 0, 0);
                        }
                        
                    
                  
                }
             
            }
            
            // Final score: the panel is centred, the score text sits at the bottom, and the record
            // banner appears at the top only if newRecord.
            if (state == 10) {
                Game.drawBackground(g, backdrop, 80, 0, 0, Game.screenWidth, Game.screenHeight);
           
                    textWriter.draw(g);
                Game.drawWrapped(g, titleText, 0, 0, Game.screenHeight, Game.centerX, Game.screenHeight - 10, 33, 0, 8, 0);
                if (newRecord)
                    Game.drawText(0, g, Game.texts[2], Game.centerX, 10, 17, 0, 0);
            
            }
       
            
            // Intro: one paragraph of titleText, chosen by frameCounter, is drawn wrapped and
            // centred on black.
            if (state == 15) {
               
                Game.resetClip(g);
                g.setColor(0);
                g.fillRect(0, 0, Game.screenWidth, Game.screenHeight);
                int l = Game.findLine(titleText, frameCounter, 0);
                Game.drawWrapped(g, titleText, l, 0, Game.screenHeight, Game.centerX, Game.centerY, 3, 0, 8, 0);
         
            }
          
            // Scrolling text: lines are drawn from the band bottom upward by frameCounter pixels,
            // then the strips above and below the band are filled over.
            if (state == 11) {
          
                // Index of the first line that can still be visible; each 8 pixels scrolled past
                // the 80-pixel band skips one line. frameCounter 100 gives 2, and values below 80
                // give 0.
                int k = ((frameCounter - 80) / 8);
                if (k < 0)
                    k = 0;
                int l = listTop + 80 - frameCounter;
                int i1 = listTop + 80;
                int j1 = Game.findLine(titleText, 0, k);

                Game.drawBackground(g, backdrop, 80, 0, listTop, Game.screenWidth, 80);
           
                for (int k1 = 0; k1 < 9; k1++)
                    sprites[k1].drawFrame(g, 0, listTop, Game.screenWidth, 80, 0, 0, false);

                l += k << 3;
                // Draws line after line until the text ends, findLine fails, or the baseline
                // reaches the band bottom.
                while (j1 >= 0 && j1 < titleText.length) {
                    j1 = Game.drawTextRange(0, g, titleText, j1, 0, 100, Game.centerX, l, 17, 0, -1);
                    l += 8;
                    if (l >= i1)
                        break;
                    // Moves one past the position returned by drawTextRange before drawing the
                    // next line.
                    j1++;
                }
              
                // The fills use the colour left on g by earlier drawing and cover overflow above
                // and below the band before the heading is drawn.
                Game.resetClip(g);
                g.fillRect(0, 0, Game.screenWidth, listTop);
                g.fillRect(0, i1, Game.screenWidth, listTop);
                Game.drawTextRange(0, g, labelText, cursor, 0, 100, Game.centerX, listTop - 1, 33, 0, -1);
            }
         
            // Splash: the backdrop is centred on black, and its corner is stored in originX and
            // originY.
            if (state == 5) {
          
                Game.resetClip(g);
                g.setColor(0);
                g.fillRect(0, 0, Game.screenWidth, Game.screenHeight);
                originX = Game.centerX - backdrop.getWidth() / 2;
                originY = Game.centerY - backdrop.getHeight() / 2;
                g.drawImage(backdrop, originX, originY, 20);
            
            }
            
        }
        // hintLevel bit 2 picks which marker goes at the bottom-left, and values of 4 or more add
        // one at the bottom-right. run uses 2 for a single left marker and 5 for markers on both
        // sides.
        if (Game.hintLevel > 0) {
            Game.drawText(0, g, (Game.hintLevel & 2) == 0 ? Game.arrowRight : Game.cursorRight, 2, Game.screenHeight - 2, 36, 0, 0);
            if (Game.hintLevel >= 4)
                Game.drawText(0, g, Game.arrowRight, Game.screenWidth - 2, Game.screenHeight - 2, 40, 0, 0);
        }
    }

    /**
     * Makes the screen current, lets it reach this canvas, switches paint to state 4 and blocks in
     * runMenu. An exception returns -1. Callers here read the screen's own fields instead of the
     * returned value.
     */
    private int runScreen(BaseScreen l) {
        screen = l;
        l.canvas = this;
        state = 4;
        try {
            return l.runMenu();
        } catch (Exception e) {
            // The screen stays current after an exception, so state 4 painting continues until
            // clearScreen or a new state.
            return -1;
        }
    }

    /**
     * Drops the current screen and resets shared Game state between screens.
     */
    private void clearScreen() {
        screen = null;
        Game.reset();
    }

    /**
     * Maps an event index to its screen. Indices 0 and 4 share RaceStage with a different flag, 9
     * is credits, and any other index gives null.
     */
    private static BaseScreen createScreen(int p_i) {
        if (p_i == 0)
            return new RaceStage(false);
        if (p_i == 1)
            return new GameScene2();
        if (p_i == 2)
            return new PuzzleScene();
        if (p_i == 3)
            return new DuelStage();
        if (p_i == 4)
            return new RaceStage(true);
        if (p_i == 5)
            return new RaceScene();
        if (p_i == 6)
            return new ChaseStage();
        if (p_i == 7)
            return new GameScreen();
        if (p_i == 8)
            return new GameScene();
        if (p_i == 9)
            return new CreditsScreen();
        return null;
    }

    /**
     * Runs the whole program flow. Any exception or error stops it, after which notifyDestroyed is
     * still reached.
     */
    public final void run() {
        // When true, the next hub StageResult opens in mode 4 instead of mode 0.
        boolean flag = false;
        // When true, the next hub opens on carouselInitial with skipFlag set, returning the player
        // to the item whose text was just shown.
        boolean flag1 = false;
        int carouselInitial = 0;
        try {
            setFullScreen(true);
            Game.setCanvas(this);
            // Loads the splash image first and shows it in state 5 before the slower font, sound
            // and preference loading. The timer is reset here so the splash delays below measure
            // from this point.
            Game.resources.open("bbfijo", 57913);
            backdrop = Game.resources.readImage(0);
            state = 5;
            flushRepaint();
            Game.resetTimer();
            overlay = Game.resources.readImage(1);
            Game.loadShared(Game.resources);
     
            Game.initFonts(7);
        
            Game.loadFont(3, 0);
          
            Game.loadFont(7, 2);
            Game.loadFont(11, 3);
            Game.loadFont(15, 4);
            Game.loadFont(19, 5);
            Game.sound.loadSound(Game.resources.readBytes(23), 0, 0);
            Game.sound.loadSound(Game.resources.readBytes(24), 1, 1);
            Game.sound.loadSound(Game.resources.readBytes(25), 1, 2);
            Game.sound.loadSound(Game.resources.readBytes(26), 1, 3);
            Game.sound.loadSound(Game.resources.readBytes(27), 1, 4);
            Game.sound.loadSound(Game.resources.readBytes(28), 1, 5);
            
            Game.initPrefs();
       
            Game.loadPrefs();
  
            // True when no language was chosen yet, either because the constructor hit a failure
            // or because language is still -1 after loading preferences.
            boolean languageReady = Game.language == -1;
            Game.setLanguage(Game.language);
            // Switches to the main resource file once everything from the first one has been read.
            Game.resources.release();
            Game.resources.open("bb", 133768);
            
            // Keeps the splash up for at least 2 seconds, then shows StageResult kind 2 until the
            // 3-second mark.
            Game.sleep(2000 - Game.elapsed());
            showStageResult(2);
            Game.sleep(3000 - Game.elapsed());
            backdrop = null;
            overlay = null;
       
            // The picker cycles Game.language through 0 to 4 and ends on any key in bits 0xe0. The
            // mask 230 also enables bits 2 and 4, which step left and right.
            if (languageReady) {
                state = 16;
                Game.hintLevel = 0;
                backdrop = Game.resources.readImage(60);
                textWriter = Game.createPanel();
                setMask(230);
                Game.language = 0;
                for (int i1 = 0; (i1 & 0xe0) == 0;) {
                    flushRepaint();
                    i1 = pollMask();
                    if ((i1 & 2) != 0) {
                        Game.playClick();
                        // Wraps around, so stepping left from 0 gives 4 and stepping right from 4
                        // gives 0.
                        if (--Game.language < 0)
                            Game.language = 4;
                    }
                    if ((i1 & 4) != 0) {
                        Game.playClick();
                        if (++Game.language >= 5)
                            Game.language = 0;
                    }
                    
                    Game.sleep(10L);
                }

                Game.playClick();
                Game.setLanguage(Game.language);
                titleText = null;
                backdrop = null;
                textWriter = null;
            }

            // Shows texts[4] one paragraph at a time, calling waitForKeys between them, until
            // findLine finds no paragraph at the current index.
            state = 15;
            titleText = Game.texts[4];
            frameCounter = 0;
            for (Game.hintLevel = 5; Game.findLine(titleText, frameCounter, 0) != -1;) {
                flushRepaint();
                waitForKeys(5000, 65535);
                frameCounter++;
            }
            titleText = null;
            
            // Sound prompt: polls until any key in mask 32504 arrives. Sound is on when that key
            // falls in bits 0x54b0.
            state = 14;
            Game.hintLevel = 0;
     
            titleText = Game.texts[30];
            backdrop = Game.resources.readImage(60);
            textWriter = Game.createPanel();
            setMask(32504);
            int i1;
            for (i1 = 0; i1 == 0;) {
                flushRepaint();
                i1 = pollMask();
                Game.sleep(5L);
            }

            titleText = null;
            backdrop = null;
            textWriter = null;
       
            
            Game.soundOn = (i1 & 0x54b0) != 0;
       
            // Set once the stage carousel is left with exit code 4; ends the game
            boolean quit = false;
            // Hub loop. Each pass shows the StageResult hub and acts on its result code. Code 8
            // leaves the loop, and so does code 1 once the event loop below ends on choice 4.
            while (true) {
                StageResult levelResulte = new StageResult(flag ? 4 : 0);
                flag = false;
            
                if (flag1) {
                    levelResulte.pendingValue = carouselInitial;
                    levelResulte.skipFlag = true;
                    carouselInitial = 0;
                    flag1 = false;
                }
                runScreen(levelResulte);
                // choiceB is read as the difficulty and choiceC as the event index for a single
                // event, and result is the action code.
                int l = levelResulte.choiceB;
                int j1 = levelResulte.choiceC;
                int k1 = levelResulte.result;
           
                clearScreen();
            
                // Code 4 loads an extra font into slot 6 for StageResult kind 1, then unloads it
                // with -1 before returning to the hub.
                if (k1 == 4) {
                    Game.clearState();
                    Game.loadFont(55, 6);
                    runScreen(new StageResult(1));
                    clearScreen();
                    Game.loadFont(-1, 6);
                    flag = true;
                }
                
                // Code 5 scrolls the text for the selected item and then reopens the hub on that
                // same item.
                if (k1 == 5) {
                    Game.clearState();
                    scrollText(levelResulte.pendingValue);
                    carouselInitial = levelResulte.pendingValue;
                    flag1 = true;
                    flag = true;
                }
               
                // Code 7 scrolls text 80, with the version filled in, and reopens the hub without
                // restoring an item.
                if (k1 == 7) {
                    Game.clearState();
                    scrollText(-1);
                    flag = true;
                    flag1 = false;
                }
                
                if (k1 != 8) {
                    // Code 3 plays one event outside a campaign. The event name's last character
                    // becomes the difficulty digit, '1' plus l, so l 2 gives '3'.
                    if (k1 == 3) {
                        char[] c = Game.texts[j1 + 51];
                        c[c.length - 1] = (char) (l + 49);
                        BaseScreen l2 = createScreen(j1);
                        l2.difficulty = l;
                        Game.score = 0;
                        Game.clearState();
                        runScreen(l2);
                        // Medals count only when the event ends with result 0; a save happens only
                        // when recordMedal returns true.
                        if (l2.result == 0 && Game.recordMedal(j1, l, l2.score))
                            Game.save();
                        clearScreen();
                    }
                
                    ItemCarousel carousel = null;
                    int choice = 0;
                    // Code 0, or code 1 with no pending retry, starts a new campaign by picking
                    // the stage and then the athlete. Code 1 with retry set skips straight to the
                    // event loop.
                    if (k1 == 0 || k1 == 1 && !Game.retry) {
                        Game.selectStage(l);
           
                        carousel = new ItemCarousel();
                        carousel.setSheet(67, 2, 6);
                        carousel.layoutItems(12, 0, Game.centerX, Game.centerY, 4);
                        carousel.setTexts(37, 38);

                        runScreen(carousel);
               
                        choice = carousel.result;
                        Game.athlete = carousel.selectedItem();
                        k1 = 1;
                    }
                
                    stage:
                    {
                        // Campaign loop: pick an event, play it, record the outcome, and repeat
                        // until lives run out, all ten events are done, or the player leaves.
                        if (k1 == 1) {
              
                            // Counts events already finished, which are those whose disabled entry
                            // is 0 or more; this count also selects the difficulty column.
                            int j = 0;
                            for (int l3 = 0; l3 < Game.disabled.length; l3++)
                                if (Game.disabled[l3] >= 0)
                                    j++;

                            do {
                       
                                int k2 = 0;
                                // The event carousel is shown when the previous choice was 0, or 5
                                // after a failed event. Other choices skip straight to the tests
                                // below.
                                if (choice == 0 || choice == 5) {
                      
                                    if (carousel == null)
                                        carousel = new ItemCarousel();
                                    carousel.showDifficulty = true;
                                    carousel.indexMap = Game.indexMap;
                                    carousel.disabledFlags = Game.disabled;
                                    carousel.setSheet(68, 2, 5);
                                    carousel.layoutItems(5, 0, Game.centerX, Game.centerY, 3);
                                    carousel.setTexts(50, 51);
                  
                                    l = difficultyTable[Game.stageIndex][j];
                                    carousel.difficulty = l;

                                    boolean flag4 = true;
                                    for (int l4 = 0; l4 < 5; l4++)
                                        if (Game.disabled[carousel.mapIndex(l4)] < 0) {
                                            flag4 = false;
                                            break;
                                        }

                                    // When all of the first five mapped events are finished, the
                                    // carousel starts at offset 5 so the second five are shown.
                                    carousel.indexOffset = (flag4 ? 5 : 0);
                                    runScreen(carousel);
                         
                                    choice = carousel.result;
                                    k2 = carousel.selectedItem();
                                }
                       
                                carousel = null;
                                clearScreen();
                                Game.clearState();
                                BaseScreen l3 = null;
                                boolean flag6 = false;
                                int j5 = 0;
                                int k5 = 0;
                                if (choice == 0) {
                         
                                    l3 = createScreen(k2);
                                    l3.difficulty = l;
                                    try {
                               
                                        runScreen(l3);
                                        flag6 = l3.active;
                                        j5 = l3.score;
                                        // Campaign points add the event's points, 1000 if the
                                        // event reports active, and 250 per difficulty level. 1200
                                        // points, active, at difficulty 2 gives 2700.
                                        k5 = l3.getScore() + (flag6 ? 1000 : 0) + l * 250;
                                        choice = l3.result;
                      
                                    } catch (Exception _ex) {
                                        // Any exception or error inside an event sends the player
                                        // back to the event carousel with choice 5.
                                        choice = 5;
                                    } catch (Error error) {
                                        choice = 5;
                                    }
                                }
                   
                                Game.loadFont(0, 1);
                                clearScreen();
                                boolean flag2 = false;
                                if (choice == 0) {
                                    // Marks the event finished: 0 if it reported active, 1
                                    // otherwise. A finish without active also costs a life.
                                    Game.disabled[k2] = (short) (flag6 ? 0 : 1);
                                    Game.retry = false;
                                    j++;
                                    flag2 = true;
                                    if (!flag6)
                                        Game.lives--;
                                    Game.score += k5;
                                    // The campaign goes on while lives are 0 or more and fewer
                                    // than ten events are done. Otherwise flag2 stays true and the
                                    // campaign ends below.
                                    if (Game.lives >= 0 && j < 10) {
                                        Game.retry = true;
                                        flag2 = false;
                                    }
                                    boolean flag7;
                                    // Progress is saved after every finished event, whether or not
                                    // a new medal was earned.
                                    if (flag7 = Game.recordMedal(k2, l, j5))
                                        Game.medals++;
                                    Game.save();
                     
                                    if (flag7) {
                                        int l2 = k2;
                                        state = 17;
                                        // Ceremony text is the medal line, an 'N' line break, the
                                        // player name, a space and the event name, in a
                                        // 50-character buffer.
                                        titleText = new char[50];
                                        Game.appendText(titleText, Game.texts[6]);
                                        Game.appendText(titleText, "N".toCharArray());
                                        Game.appendText(titleText, Game.playerName);
                                        Game.appendText(titleText, " ".toCharArray());
                                        Game.appendText(titleText, Game.texts[l2 + 51]);
                                        textWriter = Game.createPanel();
                                        backdrop = Game.resources.readImage(60);
                          
                                        sprites = new AnimatedSprite[3];
                                        int ai7[];
                           
                                        int ai6[] = {0, 1, 0, 1, 0, 0};
                                        int i4;
                                        // Sprite resource for each event, where 0 skips the
                                        // ceremony. Event 3 therefore shows no ceremony at all.
                                        if ((i4 = (ai7 = new int[]{225, 234, 236, 0, 225, 225, 225, 228, 230, 232})[l2]) != 0) {
                              
                                            // The athlete value modulo 6 picks the palette, and
                                            // that result modulo 3 picks the child sprite variant
                                            // for resource 225.
                                            int l7 = Game.athlete % 6;
                                            int k7 = l7 % 3;
                                            sprites[1] = AnimatedSprite.loadSprite(i4 - 1, -1);
                                            byte abyte0[] = Game.resources.readBytes(i4);
                                            AnimatedSprite tile = sprites[1];
                                            // Resources 225, 232 and 234 are recoloured with the
                                            // athlete's palette; any other resource is decoded as
                                            // a plain image.
                                            Image tile1 = i4 == 225 ? Game.decodeImage(abyte0, Game.primaryPalettes[l7]) : i4 == 232 ? Game.decodeImage(abyte0, Game.floorPalettes[l7]) : i4 == 234 ? Game.decodeImage(abyte0, Game.divePalettes[ai6[l7]]) : Image.createImage(abyte0, 0, abyte0.length);
                                            tile.image = tile1;
                                            sprites[1].width = 0;
                                            if (i4 == 225) {
                                                sprites[1].children[0] = AnimatedSprite.loadSpriteData(226, k7 + 75, Game.secondaryPalettes[l7]);
                                                sprites[1].setSequence(1);
                                            } else {
                                                sprites[1].setSequence(0);                                      
                                                if (l2 == 7) {
                                                    sprites[2] = new AnimatedSprite();
                                                    sprites[2].copyFrom(sprites[1]);
                                                    sprites[2].setSequence(1);
                                                }
                                            }
                                     
                                            // sprites[0] is a fixed sprite drawn beneath the
                                            // athlete, since paint draws the array in index order.
                                            sprites[0] = AnimatedSprite.loadSprite(237, 238);
                                            sprites[0].setSequence(0);
                                            overlay = Game.resources.readImage(240);
                                            textWriter.framed = false;
                                            textWriter.setSize(0, 45);
                                            Game.setDelay(96);
                                            Game.resetTimer();
                                            // The ceremony runs for up to 30 seconds with no key
                                            // hints, re-centring and animating every sprite each
                                            // frame.
                                            for (Game.hintLevel = 0; Game.elapsed() < 30000;) {
                                                int l4 = Game.frameTime();
                                                for (int i5 = 0; i5 < sprites.length; i5++) {
                                                    if (sprites[i5] == null)
                                                        continue;
                                                    sprites[i5].setPos(Game.centerX, Game.centerY - 15);
                                                    sprites[i5].advance(l4);
                                                }

                                                flushRepaint();
                                                if (Game.shouldExit())
                                                    break;
                                                Game.sleep(2L);
                                            }

                                            titleText = null;
                                            backdrop = null;
                                            overlay = null;
                                            sprites = null;
                                        }
                                    }
                                }
                  
                                // Campaign over. With lives left, meaning all ten events were
                                // done, a result screen and text 80 are shown first.
                                if (flag2) {
                                    if (Game.lives >= 0) {
                                        showStageResult(3);
                                        scrollText(-1);
                                    }
                          
                                    int k3;
                        
                                    // A score that ties or beats the stage's best replaces it and
                                    // its medal count, and sets newRecord.
                                    if (Game.bestScores[k3 = Game.stageIndex] <= Game.score) {
                                        Game.bestScores[k3] = Game.score;
                                        Game.bestMedals[k3] = (short) Game.medals;
                                        newRecord = true;
                                    } else {
                                        newRecord = false;
                                    }
            
                                    showFinalScore();
                           
                                    Game.save();
              
                                    // Leaves the campaign and returns to the hub with quit still
                                    // false.
                                    break stage;
                                }
              
                                if (choice == 3)
                                    break stage;
                            } while (choice != 4);
                            // Reached only after the loop ends with choice 4; it leads to the
                            // resources being released and the hub loop ending.
                            quit = true;
                        }
                    }
                    // Every path except quit or code 8 goes back to the hub.
                    if (!quit)
                        continue;
                }
                Game.resources.release();
                break;
            }
        } catch (Exception _ex) {

        } catch (Error error) {

        }
       
        // Reached after a normal exit and after any swallowed exception or error alike.
        midlet.notifyDestroyed();
    }
}
