/*
 * Plays a three-round aiming game on top of BaseScreen. startRound draws a strength from a
 * difficulty band and a direction in 45-degree steps, and turns them into a fixed offset between
 * the aim point and where each shot lands. updateSprites drives a step machine through a round
 * message, a countdown and aiming. handleKey moves the aim in state 2, and a fire press sets state
 * 3, where fireShot places the next of six shot sprite pairs and scores it by distance from the
 * target centre against the ring widths in curve. After the third round's sixth shot the results
 * table is filled and setActive ends play, passing when score reaches limit.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class GameScreen extends BaseScreen
{
    private Image backdrop, titleImage;
    private InfoPanel cursor2;
    private  AnimatedSprite playerSprite, shadowSprite;
    /**
     * Shots fired this round, 0 to 6; remaining shows 6 minus this.
     */
    private  int hitCount;
    /**
     * Six pairs of shot sprites, one pair per shot in a round; a disabled enemies entry marks a
     * free slot.
     */
    private  AnimatedSprite[] enemies, targets;
    private  AnimatedSprite cannon;
    private int maxSpeed;
    private int baseSpeed = 50;
    /**
     * offsetX2 and offsetY2 hold the round's landing offset, added to the aim's x and subtracted
     * from its y in fireShot. spawnRate scales the random drift added to the velocities on each
     * tick.
     */
    private int distance, offsetX2, offsetY2, spawnRate;
    /**
     * centerX and centerY are the target image's centre in scene coordinates, set in
     * loadResources.
     */
    private int velocityX, velocityY, centerX, centerY;
    private int frameDelta = 0;
    private int roundsCompleted, targetValue, angle;
    /**
     * Ring widths from the map's first cell layer; fireShot adds them up to find which ring a shot
     * landed in.
     */
    private short[] curve;
	private int lane;

    GameScreen()  {}

    final int getScore() {
        return score * 17;
    }

    /**
     * Replaces BaseScreen's version without calling it and advances only playerSprite. The states
     * are tested in order within one call, so a change can fall through. For example, 3 moves to
     * 10, and 10 moves at once to 2 with a fresh 1500-tick timer, which keeps the cannon disabled
     * until that timer runs out.
     */
    public final void updateSprites(int ticks) {
        frameDelta = ticks;
        // State 0 waits 700 ticks. State 1 then shows the round message (text 79 with #1 replaced
        // by the round number) for 1500. State 8 plays sound 5 and waits 500 more before aiming.
        if (state == 0) {
            timer = 700;
            cannon.enabled = false;
            state = 1;
        }
        if (state == 1 && isExpired()) {
            showText(Game.replaceToken(Game.texts[79], "#1", roundsCompleted+""), 1500, false);
            timer = 1500;
            state = 8;
        }
        if (state == 8 && isExpired()) {
            timer = 500;
            Game.playSound(5);
            state = 2;
        }
        // Aiming re-enables the cannon on every pass once timer has run out. The cursor2 view
        // opens when playerSprite is on sequence 12, and sequence 11 is started if it is on
        // neither.
        if (state == 2 && isExpired()) {
            cannon.enabled = true;
            if (playerSprite.seqIndex == 12)
                cursor2.visible = true;
            else if (playerSprite.seqIndex != 11)
                playerSprite.setSequence(11);
        }
        if (state == 3) {
            timer = 1500;
            playerSprite.setSequence(13);
            cannon.enabled = false;
            fireShot();
            // Fewer than six shots keeps the round going; the sixth sends it to state 4, which
            // ends the round once the 1500-tick timer expires.
            if (hitCount < enemies.length)
                state = 10;
            else
                state = 4;
        }
        if (state == 10) {
            timer = 1500;
            cannon.enabled = false;
            state = 2;
        }
        // the aim drifts randomly while the view is shown
        if (cursor2.visible) {
            // Velocity moves the aim before the random change is added, and each axis is then
            // clamped to ±maxSpeed, for example ±1800 on difficulty 0.
            cannon.moveBy(frameDelta * velocityX, frameDelta * velocityY);
            velocityX += Game.random(0, frameDelta * spawnRate, false);
            velocityY += Game.random(0, frameDelta * spawnRate, false);
            velocityX = Game.clamp(velocityX, -maxSpeed,
                maxSpeed);
            velocityY = Game.clamp(velocityY, -maxSpeed,
                maxSpeed);
            // The aim stays inside the scroll area, and the scene is centred so the aim sits in
            // the middle of the cursor2 inner area.
            int clampedX = Game.clamp(cannon.posX, 0, scene.scrollWidth);
            int clampedY = Game.clamp(cannon.posY, 0, scene.scrollHeight);
            if (clampedX != cannon.posX || clampedY != cannon.posY)
                cannon.setPos(clampedX, clampedY);
            scene.centerOn(
                cannon.posX - (cursor2.getInnerWidth() >> 1),
                cannon.posY - (cursor2.getInnerHeight() >> 1));
        }
        if (state == 4 && isExpired())
            if (roundsCompleted < 3) {
                startRound();
            } else {
                cursor2.visible = false;
                // Rivals get limit - 10 plus Game.random(0, 20, false), capped at the stored
                // record when it is positive; rows at or above limit are highlighted.
                showResults(score, limit - 10, 20, true, 2, record, limit);
                setActive(score >= limit);
            }

        playerSprite.advance(frameDelta);
    }

	/**
	 * Fires into the first free shot slot and does nothing if all six are in use.
	 */
	private void fireShot() {
        for(int idx = 0; idx < enemies.length; idx++)
            if(!enemies[idx].enabled) {
            	Game.playSound(4);
                enemies[idx].enabled = true;
                targets[idx].enabled = true;
                int x2 = cannon.posX + offsetX2;
                int y2 = cannon.posY - offsetY2;
                // angle receives Game.distance of the landing point from the target centre and is
                // used only for scoring.
                int angle = Game.distance(x2 - centerX, y2 - centerY);
				// lane cycles 1 to 8 between shots (8 becomes 1, 3 becomes 4) and picks the
				// enemies sprite's sequence.
				lane = lane % 8 + 1;
                enemies[idx].setSequence(lane);
                targets[idx].setSequence(0);
                enemies[idx].setPos(x2, y2);
                targets[idx].setPos(x2, y2);
                hitCount++;
                remaining = 6 - hitCount;
                barDirty = true;
                int baseScore = score;
                int i = angle;
                GameScreen self = this;
                int k = 0;
                int l = 10;
                int j = 0;
                // points drop by one for each ring of the curve the shot lies beyond
                while (true) {
                    // Points are 10 minus the ring index. With curve {5, 5, 5} and distance 7, the
                    // sums are 5 and then 10, giving 9 points; a shot beyond every ring scores 0.
                    if (j >= self.curve.length) {
                        j = 0;
                        break;
                    }
                    k += self.curve[j];
                    if (i <= k) {
                        j = l;
                     
                        break;
                    }
                    l--;
                    j++;
                }
                
                score = baseScore + j;
                Game.formatNumber(caption, score, 0, 0, false);
                // After the shuffles, actors is rebuilt with all targets first, then all enemies,
                // then cannon at index 12, filling the same 13 entries resetState added.
                Game.shuffleSprites(enemies, enemies.length);
                Game.shuffleSprites(targets, targets.length);
                for(int slot = 0; slot < targets.length; slot++)
                    scene.actors[slot] = targets[slot];

                for(int slot = 0; slot < enemies.length; slot++)
                    scene.actors[slot + targets.length] = enemies[slot];

                scene.actors[enemies.length + targets.length] = cannon;
                return;
            }

    }

	/**
	 * Clears all shot slots and rolls the round's strength and direction. It ends in state 0, so
	 * updateSprites replays the round intro.
	 */
	private void startRound() {
        for(int idx = 0; idx < enemies.length; idx++)
        {
            enemies[idx].enabled = false;
            targets[idx].enabled = false;
        }

        hitCount = 0;
        remaining = 6 - hitCount;
        barDirty = true;
        playerSprite.setSequence(10);
        playerSprite.setPos(Game.centerX, Game.screenHeight - 14 - 5);
        // On screens under 128 pixels tall the player is moved 14 pixels lower.
        if(Game.screenHeight < 128)
            playerSprite.offsetBy(0, 14);
        // thresholds give each difficulty a band: on difficulty 1 the low end is 20 and the span
        // passed to Game.random is 60 - 20 = 40.
        int[] thresholds = {5, 20, 60, 90, 92};
        int j = thresholds[difficulty];
        GameScreen self = this;
        self.targetValue = Game.random(j, Game.clamp(thresholds[difficulty + 1], 0, 100) - j, true);
        int k = Game.random(0, 7, true);
        self.angle = k * 45;
        self.shadowSprite.setSequence(k + 2);
        self.shadowSprite.setPos(self.cursor2.screenX + 10 * 2, self.cursor2.screenY + 8);
        // The two digits of targetValue are written as characters into positions 0 and 2 of line2,
        // which is the array Game.texts[11] itself; 47 gives '4' and '7'.
        self.cursor2.line2[0] = (char)(48 + self.targetValue / 10);
        self.cursor2.line2[2] = (char)(48 + self.targetValue % 10);
        // Strength becomes a distance by integer division, 50 * 47 / 125 = 18. setOrigin splits it
        // by angle, and the two results are swapped into offsetX2 and offsetY2.
        self.distance = (int)((self.baseSpeed * self.targetValue) / 125);
        self.setOrigin(self.distance, self.angle);
        self.offsetX2 = self.originY;
        self.offsetY2 = self.originX;
        lane = Game.random(1, 8, true);
        cursor2.visible = false;
        roundsCompleted++;
        state = 0;
    }

	/**
	 * Difficulty picks the pass mark, the drift cap and the drift rate from the tables, so it must
	 * be 0 to 3.
	 */
	public final void resetState() {
        mode = 2;
        hasBar = true;
        int[] values1 = {
            140, 144, 148, 150
        };
        int[] values2 = {
            1800, 2400, 3000, 3500
        };
        int[] values3 = {
            80, 100, 120, 140
        };
        limit = values1[difficulty];
        maxSpeed = values2[difficulty];
        spawnRate = values3[difficulty];
        score = 0;
        roundsCompleted = 0;
        // Sprites are added as enemy/target pairs and then the cannon, 13 in all; runMenu copies
        // them into scene.actors, and fireShot overwrites that array in place.
        for(int idx = 0; idx < enemies.length; idx++)
        {
            scene.addSprite(enemies[idx]);
            scene.addSprite(targets[idx]);
        }

        scene.addSprite(cannon);
        startRound();
    }

	/**
	 * Renders the fixed backdrop once into an offscreen image, loads the target map and sprites,
	 * and sets up cursor2, the panel through which the scene is shown.
	 */
	public final void loadResources() {
            level = 7;
            caption = new char[4];
            Image image;
            image = Game.resources.readImage(121);
            // The backdrop is at most 176 pixels wide and no taller than the play area above the
            // 14-pixel bar. Image 121 is drawn against its bottom edge, and image 120 is centred 6
            // pixels above the bottom (anchor 33 is HCENTER | BOTTOM).
            backdrop = Image.createImage(Math.min(176, Game.screenWidth), Math.min(image.getHeight(), (Game.screenHeight - 14)));
            Graphics g;
            g = backdrop.getGraphics();
            int top = backdrop.getHeight() - image.getHeight();
            Game.drawImage(g, image, 0, top, backdrop.getWidth(), backdrop.getHeight() - top);
            Game.refreshCache();
            g.drawImage(Game.resources.readImage(120), backdrop.getWidth() / 2, backdrop.getHeight() - 6, 33);
            Game.refreshCache();

            scene = TileMap.createMap(122, 1);
            titleImage = Game.resources.readImage(127);
            scene.setFrame(titleImage, new short[][] {
                        {
                            0, 0, (short)titleImage.getWidth(), (short)titleImage.getHeight()
                        }
                    }, 0);

            cursor2 = Game.createPanel();
            int panelHeight = Game.scale(Game.screenHeight, 650);
            cursor2.setSize(98, Math.min(panelHeight, 86));
            cursor2.setAnchor(17);
            cursor2.setWorldPosition(Game.centerX, -2);
            cursor2.extraHeight = 10;
            cursor2.line2 = Game.texts[11];
            scene.setViewport(cursor2.screenX, cursor2.screenY, cursor2.width, cursor2.height);
            cannon = AnimatedSprite.loadSprite(128, 129);
            cannon.setSequence(0);
            cannon.setPos(Game.centerX, Game.centerY);
            AnimatedSprite shotTemplate;
            shotTemplate = AnimatedSprite.loadSprite(130, 131);
            shotTemplate.width = 0;
            enemies = new AnimatedSprite[6];
            targets = new AnimatedSprite[6];
            for(int idx = 0; idx < enemies.length; idx++)
            {
                enemies[idx] = new AnimatedSprite();
                targets[idx] = new AnimatedSprite();
                enemies[idx].copyFrom(shotTemplate);
                targets[idx].copyFrom(shotTemplate);
            }

            // The target centre is the first frame slot's entries 2 and 3 plus half the image
            // size; fireShot measures every shot from here.
            centerX = scene.frameSlots[0][2] + (titleImage.getWidth() >> 1);
            centerY = scene.frameSlots[0][3] + (titleImage.getHeight() >> 1);
            offsetX = 5;
            offsetY = 36;
            showLives = false;
            titleImage.getWidth();
            curve = scene.cellLayers[0];
            playerSprite = new AnimatedSprite();
            playerSprite.copyFrom(cannon);
            shadowSprite = new AnimatedSprite();
            shadowSprite.copyFrom(cannon);
            shadowSprite.width = 0;
            background = playerSprite.image;
            frames = playerSprite.regions[0];
            layoutBox(Game.centerX, (Game.screenHeight - 14) / 2, 108, 54, 3);
    }

	/**
	 * Draws the backdrop with its bottom on the bar line (anchor 17 is HCENTER | TOP at
	 * screenHeight - 14 - height). While cursor2 is visible it draws the panel, the shadow and the
	 * scene, with the viewport set to cursor2's inner area; the player sprite and score caption
	 * are drawn every frame.
	 */
	public final void paintScene(Graphics graphics) {
        graphics.drawImage(backdrop, Game.centerX, Game.screenHeight - 14 - backdrop.getHeight(), 17);
        int viewX = cursor2.screenX + cursor2.cellRegions[0][3];
        scene.setViewport(viewX, cursor2.getInnerTop(), cursor2.getInnerWidth(), cursor2.getInnerHeight());
        if(cursor2.visible)
        {
            cursor2.draw(graphics);
            Game.resetClip(graphics);
            shadowSprite.draw(graphics);
            scene.render(graphics);
        }
        playerSprite.drawFrame(graphics, 0, 0, Game.screenWidth, Game.screenHeight - 14, 0, 0, false);
        drawCaption(graphics);
    }

    /**
     * Arrow bits move the aim only in state 2, by 5000 * frameDelta per axis (100000 for a 20-tick
     * frame). Fire (0x20) sets state 3 only while the cannon is enabled but is consumed either
     * way. In other states all keys are returned for canvas.consumeKey.
     */
    public final int handleKey(int keys) {
    	
        int handled = 0;
        int move = 5000 * frameDelta;
        if(state == 2)
        {
            if((keys & 8) != 0)
                cannon.moveBy(-move, 0);
            if((keys & 0x10) != 0)
                cannon.moveBy(move, 0);
            if((keys & 2) != 0)
                cannon.moveBy(0, -move);
            if((keys & 4) != 0)
                cannon.moveBy(0, move);
            if((keys & 0x20) != 0)
            {
                if(cannon.enabled)
                    state = 3;
                handled = 32;
            }
        } else
        {
            handled = keys;
        }
        return handled;
    }
}
