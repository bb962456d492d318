/**
 * Runs a scrolling level in which the player's speed is kept in speed2, within 3000 to 12000 while
 * running. Obstacles are spawned ahead of the camera from spawnTable patterns into a pool of six
 * enemy sprites, each paired with a spark sprite. Which branch of updateSprites runs is chosen by
 * player.seqFrame: rows 1 and 3 move the player along the ground and row 2 follows a vertical arc.
 * Hits are found by comparing strips of boxes, and hits and timer ticks are added into score2.
 * loadResources builds the sprites from templates, resetState adds them to the scene, and then
 * updateSprites and handleKey run each step until the player passes the end of the map.
 */
final class GameScene extends BaseScreen {
    private AnimatedSprite blockTemplate;
    private AnimatedSprite player;
    private AnimatedSprite effectTemplate;
    private AnimatedSprite cameraSprite;
    private AnimatedSprite[] enemies;
    private AnimatedSprite[] sparks;
    private AnimatedSprite[] hitEffects;
    private short[][] spawnTable;
    private short[][] hitBoxes;
    private short[][] boxTable;
    private int speed2;
    private int startY;
    private int sparkIndex;
    private int spawnX;
    private int score2;
    private boolean running2;

    /**
     * A lower time gives a higher score: 50000 yields 3000. Zero gives 0 instead of dividing by
     * zero.
     */
    final int getScore() {
        return this.score > 0 ? 150000000 / this.score : 0;
    }

    public final void updateSprites(int delta) {
        super.updateSprites(delta);
        // The camera sprite tracks the player's x on the fixed ground line.
        this.cameraSprite.setPos(player.posX, this.startY);
        // Once the player passes spawnX, a new batch is laid out starting at the right edge of the
        // view. The pattern is a row id picked at random from the difficulty's row.
        if (player.posX > this.spawnX) {
            short[] patterns = this.spawnTable[difficulty];
            int viewEnd = Game.screenWidth + scene.cameraX;
            short pattern = patterns[Game.random(0, patterns.length, true)];
            int spawnBase = viewEnd;
            GameScene self = this;
            this.spawnX = spawnBase;
            // Pattern rows hold pairs of (enemy sequence, gap to the next enemy). Spawning stops
            // at the end of the pattern or near the map's end.
            for (int entry = 0; self.spawnX < self.scene.scrollWidth - Game.margin && entry < self.spawnTable[pattern].length; entry += 2) {
                short spriteId = self.spawnTable[pattern][entry];
                int spawnPos = self.spawnX;
                short sequence = spriteId;
                GameScene owner = self;
                int slot = 0;
                // Takes the first slot that is disabled or lies fully left of the camera. If none
                // is found the entry is dropped, but spawnX still advances by its gap.
                while (true) {
                    if (slot >= owner.enemies.length) {
                        break;
                    }

                    // reuse a slot that is free or already scrolled out of view
                    if (!owner.enemies[slot].enabled || owner.enemies[slot].posX + Game.margin < owner.scene.cameraX) {
                        owner.enemies[slot].setSequence(sequence);
                        owner.sparks[slot].setSequence(sequence + 12);
                        owner.enemies[slot].setPos(spawnPos, owner.startY - 14);
                        owner.sparks[slot].setPos(spawnPos, owner.startY - 14);
                        owner.enemies[slot].enabled = true;
                        owner.sparkIndex++;
                        owner.sparkIndex %= 6;
                        break;
                    }
                    slot++;
                }
                self.spawnX += self.spawnTable[pattern][entry + 1];
            }
        }
        // In row 3, speed decays by 10 per delta unit. Below 3000 the player tries branch 4;
        // otherwise the animation speed follows speed2 / 3 and the player moves speed2 * delta
        // sub-pixel units.
        if (player.seqFrame == 1 || player.seqFrame == 3) {
            this.running2 = true;
            if (player.seqFrame == 3) {
                this.speed2 -= delta * 10;
            }
            if (this.speed2 < 3000) {
                player.trySequence(4);
            } else {
                player.setSpeedLimit(this.speed2 / 3);
                player.moveBy(this.speed2 * delta, 0);
            }
        }
        // In the arc, horizontal speed is originY, the vertical step comes from
        // BaseScreen.quadraticOffset, and originX grows by speed * delta each step. The frame is
        // picked from originX: within plus or minus 5000 gives frame 1, above gives 2, below gives
        // 0.
        if (player.seqFrame == 2) {
            player.moveBy(originY * delta, BaseScreen.quadraticOffset(originX, speed, delta));
            originX += speed * delta;
            if (originY > 0) {
                if (Math.abs(originX) < 5000) {
                    player.setFrameIndex(1);
                } else if (originX > 0) {
                    player.setFrameIndex(2);
                } else {
                    player.setFrameIndex(0);
                }
            }
            // Landing is detected when the player drops below the ground line; it is clamped back
            // and branch 3 is tried.
            if (player.posY > this.startY) {
                player.setPos(player.posX, this.startY);
                player.trySequence(3);
            }
        }
        for (int index = 0; index < this.enemies.length; index++) {
            AnimatedSprite enemy;
            int seq = (enemy = this.enemies[index]).seqIndex;
            // Enemies whose sequence is above 5, or that have no horizontal overlap with the
            // player, are skipped.
            if (seq > 5 || player.posX > enemy.posX + enemy.frameW
                    || player.posX + player.width < enemy.posX) {
                continue;
            }
            // On the ground the player uses box set 3; in the arc it uses the frame index 0 to 2
            // chosen above.
            int hitSet = 3;
            if (player.seqFrame == 2) {
                hitSet = player.frameIndex;
            }
            short[] enemyParts = this.hitBoxes[seq];
            int enemyX = enemy.posX;
            short[] playerParts = this.boxTable[hitSet];
            int playerX = player.posX;
            int dy = enemy.posY - player.posY;
            int boxLeft = playerX;
            short[] boxes = playerParts;
            int partStart = enemyX;
            short[] parts = enemyParts;
            boolean hit = false;
            // the player's boxes and the enemy's parts are laid out left to right as (width, height) pairs
            search:
            for (int box = 0; box < boxes.length; box += 2) {
                short boxW = boxes[box];
                short boxH = boxes[box + 1];
                int partLeft = partStart;
                for (int part = 0; part < parts.length; part += 2) {
                    // A hit needs horizontal overlap plus dy + boxH below the part's height.
                    // Example: a box at 100 of width 10 against a part at 105 of width 20
                    // overlaps, since 100 <= 125 and 110 >= 105.
                    if (boxLeft <= partLeft + parts[part] && boxLeft + boxW >= partLeft
                            && dy + boxH < parts[part + 1]) {
                        hit = true;
                        break search;
                    }
                    partLeft += parts[part];
                }
                boxLeft += boxW;
            }
            if (hit) {
                // A hit counts only if the enemy accepts branch 1, and it adds 3000 to the time.
                if (enemy.trySequence(1)) {
                    score2 += 3000;
                    // For sequence 5 with more than 20 pixels of overlap, only effects 1 and 2
                    // play, and speed is kept.
                    if (seq == 5 && player.posX + player.width - enemy.posX > 20) {
                        Game.playSound(3);
                        for (int fx = 0; fx < 2; fx++) {
                            hitEffects[fx].setSequence(fx + 1);
                            hitEffects[fx].setPos(enemy.posX + enemy.frameW / 2, enemy.posY + 25);
                        }
                    } else {
                        Game.playSound(4);
                        // If the player refuses branch 5, speed drops to 0. Otherwise it falls to
                        // four fifths, so 10000 becomes 8000.
                        if (!player.trySequence(5)) {
                            this.speed2 = 0;
                        } else {
                            this.speed2 = (this.speed2 << 2) / 5;
                        }
                        for (int fx = 0; fx < 2; fx++) {
                            hitEffects[fx].setSequence(fx + 3);
                            hitEffects[fx].setPos(enemy.posX + enemy.frameW / 2 - 15, enemy.posY);
                        }
                    }
                }
            }
        }
        // Finishing past the map's end by 50 pixels shows the results, and setActive receives
        // whether the time is within limit.
        if (player.posX > scene.scrollWidth + 50) {
            this.score = this.score2;
            showResults(this.score, this.limit, 10000, false, 4, 0, this.limit);
            this.setActive(this.score <= this.limit);
        }
        if (player.posX <= 0) {
            player.setPos(0, player.posY);
        }
        this.gauge.setValue(this.speed2);
        // The timer runs only once the player has first been in row 1 or 3.
        if (this.running2) {
            this.score2 += delta;
            Game.formatTime(this.caption, this.score2, 0, true, true, false);
        }
        scene.followTarget(player.posX, player.posY, 10, Game.cameraDelay, delta * 3000);
    }

    /**
     * Key bits are tested separately, so several actions can happen in one call. The return value
     * is 2 after starting an arc and 8 when braking takes speed below 3000.
     */
    public final int handleKey(int keys) {
        int result = 0;
        if ((keys & 16) != 0) {
            player.trySequence(1);
            if (player.seqFrame == 1) {
                // Speed rises by step * 10, clamped to 3000..12000.
                this.speed2 = Game.clamp(this.speed2 + this.step * 10, 3000, 12000);
            }
        }
        // The arc starts with horizontal speed speed2 and a vertical start of -24000 - speed2 / 2,
        // so at speed 8000 it starts at -28000.
        if ((keys & 2) != 0 && player.trySequence(2)) {
            this.setOrigin(this.speed2 * 3, 70);
            this.originY = this.speed2;
            this.originX = -24000 - (this.speed2) / 2;
            result = 2;
        }
        if ((keys & 8) != 0 && this.running2) {
            // From row 0, branch 4 zeroes the speed and reverses originX.
            if (player.seqFrame == 0 && player.trySequence(4)) {
                this.speed2 = 0;
                this.setOrigin(15000, 135);
                this.originX = -this.originX;
            }
            if (player.seqFrame == 1) {
                // Braking is clamped at 0 rather than at the gauge's 3000 floor.
                this.speed2 = Game.clamp(this.speed2 - this.step * 10, 0, 12000);
                if (this.speed2 < 3000) {
                    result = 8;
                }
            }
        }
        return result;
    }

    /**
     * Enemies are parked at x -1000 and disabled so that the spawn loop sees every slot as free.
     * startY is read after the player is attached, so the ground line is wherever the scene places
     * the player.
     */
    public final void resetState() {
        this.mode = 5;
        this.hasBar = true;
        this.limit = 90000;
        this.cameraSprite.setSequence(0);
        scene.addSprite(this.cameraSprite);
        this.running2 = false;
        this.speed2 = 0;
        this.score2 = 0;
        this.spawnX = 0;
        this.caption = new char[8];
        for (int i = 0; i < this.enemies.length; i++) {
            scene.addSprite(this.enemies[i]);
            this.enemies[i].enabled = false;
            this.enemies[i].setPos(-1000, 0);
        }
        scene.attachSprite(player, 0);
        player.setSequence(0);
        for (int i = 0; i < 2; i++) {
            scene.addSprite(this.hitEffects[i]);
        }
        for (int i = 0; i < this.sparks.length; i++) {
            scene.addSprite(this.sparks[i]);
        }
        this.startY = player.posY;
    }

    /**
     * The three tables after seek(184) must be read in this order to match the resource.
     */
    public final void loadResources() {
        this.level = 8;
        this.gauge = Game.createGauge();
        this.gauge.minValue = 3000;
        this.gauge.maxValue = 12000;
        this.scene = TileMap.createMap(179, 3);
        Game.resources.seek(184);
        this.hitBoxes = Game.resources.readShortMatrix(2);
        this.boxTable = Game.resources.readShortMatrix(2);
        this.spawnTable = Game.resources.readShortMatrix(2);
        this.blockTemplate = AnimatedSprite.loadSprite(187, 188);
        this.player = AnimatedSprite.loadSprite(189, 190);
        this.effectTemplate = AnimatedSprite.loadSprite(191, 192);
        // A width of 0 means the mirrored transforms add no width offset for the effect sprites.
        this.effectTemplate.width = 0;
        this.cameraSprite = new AnimatedSprite();
        this.cameraSprite.copyFrom(this.effectTemplate);
        this.hitEffects = new AnimatedSprite[2];
        for (int i = 0; i < 2; i++) {
            this.hitEffects[i] = new AnimatedSprite();
            this.hitEffects[i].copyFrom(this.effectTemplate);
        }
        this.enemies = new AnimatedSprite[6];
        this.sparks = new AnimatedSprite[6];
        // Every enemy and spark shares the block template's tables and image through copyFrom.
        for (int i = 0; i < this.enemies.length; i++) {
            this.enemies[i] = new AnimatedSprite();
            this.sparks[i] = new AnimatedSprite();
            this.enemies[i].copyFrom(this.blockTemplate);
            this.sparks[i].copyFrom(this.blockTemplate);
        }
        this.scene.loadTileset(208, 0);
        this.scene.setFrame(this.blockTemplate.image, this.blockTemplate.regions, 1);
    }
}
