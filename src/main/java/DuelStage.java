/*
 * Runs a one-on-one bout in which player A follows key bits and player B follows a randomized
 * opponent routine, both being AnimatedSprites that share one child sprite. Each update compares
 * reach and width values from resource tables to find hits, turns entries into sequences 4 and 12
 * into points, writes score digits and cooldown arrows into map cells, and ends when a leader with
 * at least 15 points returns to its idle sequence. handleKey turns key bits into sequence requests
 * through applyHitFlags for both sprites, and the difficulty tables chosen in resetState tune the
 * opponent. loadResources must run first, because it reads the tables and builds both sprites.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class DuelStage extends BaseScreen {

    private AnimatedSprite playerA;
    private AnimatedSprite playerB;
    private AnimatedSprite banner;
    /**
     * Indexed by animation index: when positive, hitTableB gives a striker's reach width, and
     * hitTableA gives the width of the sprite being reached.
     */
    private short[] hitTableA;
    private short[] hitTableB;
    /**
     * Animation codes: code 1 makes an incoming hit play sound 2 and set the striker to frame 6;
     * the opponent routine also reads codes 2 and 5.
     */
    private short[] flagTable;
    /**
     * Horizontal offsets per sequence and frame, applied by clampPosition once for each frame
     * change.
     */
    private short[][] frameTable;

    private int scoreLeft;
    private int scoreRight;
    /**
     * Horizontal bounds taken from cells 0 and 1 of the map's first cell layer.
     */
    private int leftLimit;
    private int rightLimit;
    /**
     * Map cell indexes: digitX to digitX+3 hold the two two-digit scores, and arrowX and arrowX+1
     * hold the arrows.
     */
    private int digitX;
    private int arrowX;
    /**
     * Countdowns that keep the last scorer's arrow shown; they start at -1 so both arrows begin
     * hidden.
     */
    private int leftCooldown;
    private int rightCooldown;

    /**
     * Indexed by difficulty 0-3 in resetState: decision interval, attack chance, dodge chance,
     * speed limit base and reaction chance.
     */
    private int[] accelTable = {100, 60, 40, 20};
    private int[] tuneTable = {70, 75, 80, 90};
    private int[] chanceTable = {5, 8, 10, 15};
    private int[] timeTable = {1400, 1450, 1500, 1550};
    private int[] reactTable = {20, 40, 50, 70};

    private int reactChance;
    private int decisionTimer;
    private int decisionInterval;
    private int aggression;
    private int dodgeChance;
    private int baseTime;

    /**
     * Each left point adds 200 and each right point takes 100, clamped to 0..3000: 15-10 gives
     * 3000 - 1000 = 2000, and 16-1 gives 3100, clamped to 3000.
     */
    final int getScore() {
        int diff;
        return Game.clamp(diff = scoreLeft * 200 - scoreRight * 100, 0, 3000);
    }

    /**
     * Key bits become sequence requests: 8 asks for sequence 3 only right of leftLimit, 0x10 asks
     * for sequence 4 only left of rightLimit, 2 asks for 5 and 0x20 for 2. Every set bit is tried,
     * in that order.
     */
    private void applyHitFlags(AnimatedSprite sprite, int flags) {
        if ((flags & 8) != 0 && sprite.posX > leftLimit) {
            sprite.trySequence(3);
        }

        if ((flags & 0x10) != 0 && sprite.posX < rightLimit) {
            sprite.trySequence(4);
        }

        if ((flags & 2) != 0) {
            sprite.trySequence(5);
        }

        if ((flags & 0x20) != 0) {
            sprite.trySequence(2);
        }
    }

    /**
     * The offset applies only when frameChanged is set and the table has an entry. The flag is
     * then cleared, so the shift happens once per frame, and x is clamped to
     * leftLimit..rightLimit. Sequences or frames outside the table leave both position and flag
     * untouched.
     */
    private void clampPosition(AnimatedSprite sprite) {
        int seq = sprite.seqIndex;
        int frame = sprite.frameIndex;

        if (sprite.frameChanged && seq >= 0 && seq < frameTable.length &&
                frameTable[seq] != null && frame < frameTable[seq].length) {
            sprite.offsetBy(frameTable[seq][frame], 0);
            sprite.frameChanged = false;

            if (sprite.posX < leftLimit) {
                sprite.setPos(leftLimit, sprite.posY);
            }

            if (sprite.posX > rightLimit) {
                sprite.setPos(rightLimit, sprite.posY);
            }
        }
    }

    /**
     * With flip 2 the box is measured back from the sprite's right edge: posX 100, width 40 and
     * box 10 give 130.
     */
    private static int getEffectiveX(AnimatedSprite sprite, int width) {
        return sprite.posX + (sprite.flip == 2 ? sprite.width - width : 0);
    }

    /**
     * Tests whether two horizontal spans overlap, with touching counted: spans starting at 100
     * (width 20) and at 120 meet, so it returns true.
     */
    private boolean willCollide(AnimatedSprite a, int aw, AnimatedSprite b, int bw) {
        int ea = getEffectiveX(a, aw);
        int eb = getEffectiveX(b, bw);

        if (ea < eb) {
            if (ea + aw >= eb)
                return true;
            return false;
        }

        if (eb + bw >= ea) {
            return true;
        }

        return false;
    }

    /**
     * Caption reads left score, '-', right score, each score written as two characters at offsets
     * 0 and 3.
     */
    private void updateCaption() {
        Game.formatNumber(caption, scoreLeft, 0, 2, false);
        caption[2] = '-';
        Game.formatNumber(caption, scoreRight, 3, 2, false);
    }

    public final void updateSprites(int elapsed) {
        if (banner != null) {
            banner.advance(elapsed);
        }

        // Both reaches come from hitTableB and both target widths from hitTableA, looked up by
        // each sprite's own animation index; a reach of 0 or less means no strike.
        int animA = playerA.animIndex;
        int animB = playerB.animIndex;
        short reachA = Game.readTable(hitTableB, animA, 0);
        short reachB = Game.readTable(hitTableB, animB, 0);
        int hitB = reachA > 0 && willCollide(playerA, reachA, playerB, Game.readTable(hitTableA, animB, 0)) ? 1 : 0;
        int hitA = reachB > 0 && willCollide(playerB, reachB, playerA, Game.readTable(hitTableA, animA, 0)) ? 1 : 0;

        // A hit makes B try sequence 1, and if B's animation is coded 1 the striker also jumps to
        // frame 6 with sound 2. The mirrored check below is independent, so both can fire in one
        // update.
        if (hitB != 0) {
            if (flagTable[animB] == 1) {
                Game.playSound(2);
                playerA.setFrameIndex(6);
            }
            playerB.trySequence(1);
        }

        if (hitA != 0) {
            if (flagTable[animA] == 1) {
                Game.playSound(2);
                playerB.setFrameIndex(6);
            }
            playerA.trySequence(1);
        }

        // changed is cleared after scoring, so a sequence 4 or 12 lasting several updates counts
        // one point; B entering these sequences scores for the left side.
        if (playerB.changed && (playerB.seqIndex == 4 || playerB.seqIndex == 12)) {
            Game.playSound(4);
            leftCooldown = 1500;
            scoreLeft++;
            updateCaption();
            playerB.changed = false;
        }

        // Tens and units go into adjacent cells, so 12 writes 1 and then 2.
        scene.setCellValue(digitX, scoreLeft / 10);
        scene.setCellValue(digitX + 1, scoreLeft % 10);

        if (playerA.changed && (playerA.seqIndex == 4 || playerA.seqIndex == 12)) {
            if (playerA.changed) {
                Game.playSound(4);
            }

            rightCooldown = 1500;
            scoreRight++;
            updateCaption();
            playerA.changed = false;
        }

        scene.setCellValue(digitX + 2, scoreRight / 10);
        scene.setCellValue(digitX + 3, scoreRight % 10);
        // Countdowns keep falling after expiry; an expired side writes -1 into its arrow cell.
        leftCooldown -= elapsed;
        rightCooldown -= elapsed;

        int arrowLeft = -1;
        if (leftCooldown > 0)
            arrowLeft = 0;
        scene.setCellValue(arrowX, arrowLeft);

        int arrowRight = -1;
        if (rightCooldown > 0)
            arrowRight = 1;
        scene.setCellValue(arrowX + 1, arrowRight);

        // The leader needs 15 points and must be in its idle sequence (0 for A, 8 for B, as set in
        // resetState). Switching to 16 or 19 stops this from re-arming the timer on later updates.
        if (scoreLeft > scoreRight && scoreLeft >= 15 && playerA.seqIndex == 0) {
            playerA.setSequence(16);
            timer = 3000;
        }

        if (scoreRight > scoreLeft && scoreRight >= 15 && playerB.seqIndex == 8) {
            playerB.setSequence(19);
            timer = 3000;
        }

        // Results report 100 for a left win and 0 otherwise; result rows 0-2 get '1' in row 4 and
        // rows 3-5 get '0'.
        if (isExpired() && (playerA.seqIndex == 16 || playerB.seqIndex == 19)) {
            boolean leftWins = scoreLeft > scoreRight;
            showResults(leftWins ? 100 : 0, 50, 50, true, 0, 200, 50);

            for (int i = 0; i < 6; i++) {
                Game.resultRows[i].rows[4][0] = i < 3 ? '1' : '0';
            }

            setActive(leftWins);
        }

        playerA.advance(elapsed);
        playerB.advance(elapsed);

        // Offsets are applied after advance, so a frame entered this update shifts the sprite at
        // once.
        clampPosition(playerA);
        clampPosition(playerB);

        updateCamera(elapsed);
    }

    /**
     * Centers on the midpoint of the two players but never lets the view's left edge pass player
     * A; with A at 100, B at 500 and a centerX of 120, the result 180 is capped to 100.
     * Vertically, A sits screenHeight - 30 below the view's top.
     */
    private void updateCamera(int elapsed) {
        int centerX;
        if ((centerX = (playerA.posX + playerB.posX >> 1) - Game.centerX) > playerA.posX) {
            centerX = playerA.posX;
        }

        scene.setTarget(centerX, playerA.posY - Game.screenHeight + 30);
        scene.scrollToward(elapsed * 2000);
    }

    public final int handleKey(int keys) {
        // Once the scores differ and either side has 15, input is returned untouched and neither
        // sprite gets new requests.
        if (scoreLeft != scoreRight && (scoreLeft >= 15 || scoreRight >= 15)) {
            return keys;
        }

        // Within 50 px of B, bit 0x10 is dropped so A cannot request sequence 4 at close range;
        // the bit is known to be set, so subtracting 16 clears only it.
        if (playerB.posX - playerA.posX < 50 && (keys & 0x10) != 0) {
            keys -= 16;
        }

        applyHitFlags(playerA, keys);

        AnimatedSprite bot = playerB;
        AnimatedSprite botRef = playerB;
        AnimatedSprite player = playerA;

        // simple opponent AI: chooses movement and attack flags for player B
        AnimatedSprite opponent = botRef;
        DuelStage self = this;
        int botKeys = 0;
        int playerAnim = player.animIndex;
        int approachKey;
        int retreatKey;

        // approachKey and retreatKey are the direction bits toward and away from player A.
        if (opponent.posX < player.posX) {
            approachKey = 16;
            retreatKey = 8;
        } else {
            approachKey = 8;
            retreatKey = 16;
        }

        int distance;
        // Distance keeping runs on every call: beyond 87 px the opponent steps in, and under 63 px
        // it backs off.
        if ((distance = Math.abs(opponent.posX - player.posX)) > 87) {
            botKeys |= approachKey;
        }

        if (distance < 63) {
            botKeys |= retreatKey;
        }

        // The random choices happen only when decisionTimer runs out, which is once per
        // decisionInterval of step; higher difficulty uses shorter intervals, so choices come more
        // often.
        if ((self.decisionTimer -= self.step) <= 0) {
            self.decisionTimer = self.decisionInterval;

            // When the opponent's sequence is above 20, a roll below reactChance adds bit 32.
            if (opponent.seqIndex > 20 && Game.random(0, 100, true) < self.reactChance) {
                botKeys |= 32;
            }

            // Far away, it closes in on a roll below aggression / 3 unless A's animation is coded
            // 2 or 5. Close, with A coded 2, it requests bit 2 on a roll below the full
            // aggression.
            if (distance > 75 && self.flagTable[playerAnim] != 2 && self.flagTable[playerAnim] != 5 &&
                    Game.random(0, 100, true) < self.aggression / 3) {
                botKeys |= approachKey;
            }

            if (distance < 82 && self.flagTable[playerAnim] == 2 && Game.random(0, 100, true) < self.aggression) {
                botKeys |= 2;
            }

            if (distance < 78 && Game.random(0, 100, true) < self.dodgeChance) {
                botKeys |= 32;
            }
        }

        applyHitFlags(bot, botKeys);
        return keys;
    }

    public final void resetState() {
        hasBar = false;
        caption = new char[10];
        baseTime = timeTable[difficulty];
        decisionInterval = accelTable[difficulty];
        aggression = tuneTable[difficulty];
        dodgeChance = chanceTable[difficulty];
        reactChance = reactTable[difficulty];
        playerA.setSequence(0);
        playerB.setSequence(8);
        // A's speed limit uses the previous difficulty's time, and difficulty 0 uses its own:
        // difficulty 2 gives A 1450 and B 1500.
        playerA.setSpeedLimit(timeTable[difficulty > 0 ? difficulty - 1 : 0]);
        playerB.setSpeedLimit(baseTime);

        if (banner != null) {
            banner.setSequence(0);
            scene.attachSprite(banner, 2);
        }

        scene.attachSprite(playerA, 0);
        scene.attachSprite(playerB, 1);
        scoreLeft = 0;
        scoreRight = 0;
        updateCaption();
        // updateCamera(0) sets the target without scrolling, and centerOn then snaps the view to
        // it.
        updateCamera(0);
        scene.centerOn(scene.targetX, scene.targetY);
        leftCooldown = -1;
        rightCooldown = -1;
    }

    public final void loadResources() {
        level = 3;
        scene = TileMap.createMap(162, 1);
        scene.loadTileset(208, 0);
        scene.loadTileset(167, 1);
        scene.loadTileset(141, 2);
        banner = AnimatedSprite.loadSprite(169, 170);
        AnimatedSprite childSprite = AnimatedSprite.loadSprite(177, 178);
        playerA = AnimatedSprite.loadSprite(171, -1);
        // Resource 172 holds image bytes used twice: as a plain image for A, and recolored with
        // opponentPalettes[0] for B.
        byte[] imageData = Game.resources.readBytes(172);
        // After seek(173) the four tables are read one after another, so their order must match
        // the resource.
        Game.resources.seek(173);
        frameTable = Game.resources.readShortMatrix(1);
        hitTableA = Game.resources.readShortArray(1);
        hitTableB = Game.resources.readShortArray(1);
        flagTable = Game.resources.readShortArray(1);
        scene.setCellState(0, 4, 4);
        digitX = scene.indexOfCell(2);
        arrowX = scene.indexOfCell(3);

        AnimatedSprite first = playerA;
        int firstSlot = 0;
        AnimatedSprite firstChild = childSprite;
        AnimatedSprite firstOwner = first;
        // The same childSprite instance becomes children[0] of both players.
        first.children[0] = firstChild;
        playerA.drawAfter = false;
        playerB = new AnimatedSprite();
        // B starts from A's data, then gets width 0 and its own child, limits and image.
        playerB.copyFrom(playerA);
        AnimatedSprite second = playerB;
        int secondSlot = 0;
        AnimatedSprite secondChild = childSprite;
        AnimatedSprite secondOwner = second;
        second.children[0] = secondChild;
        playerB.width = 0;
        playerB.drawAfter = false;
        leftLimit = scene.cellLayers[0][0];
        rightLimit = scene.cellLayers[0][1];

        AnimatedSprite firstRef = playerA;
        Image image = Image.createImage(imageData, 0, imageData.length);
        AnimatedSprite firstTarget = firstRef;
        firstRef.image = image;
        AnimatedSprite secondRef = playerB;
        Image secondImage = Game.decodeImage(imageData, Game.opponentPalettes[0]);
        AnimatedSprite secondTarget = secondRef;
        secondRef.image = secondImage;
        scene.setFrame(scene.frameImages[1], scene.frameRects[1], 3);
    }

    /**
     * Player A is drawn once more over the scene, using the current view and camera.
     */
    public final void paintScene(Graphics graphics) {
        super.paintScene(graphics);
        playerA.drawFrame(graphics, scene.viewX, scene.viewY, scene.viewWidth, scene.viewHeight,
                scene.cameraX, scene.cameraY, false);
    }
}
