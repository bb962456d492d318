/*
 * Runs a six-lane sprint and, when constructed with mirrored set, a hurdle variant with one marker
 * per lane. Each lane has two sprites: a runner moved by its Gauge value, and a second sprite used
 * in the blocks and while airborne. jumpHurdle, leaveBlocks and the landing check hand over
 * between them by enabling one and disabling the other. updateSprites runs a start sequence keyed
 * to elapsed time, taps the rival gauges at random, moves every lane, records finishing order and,
 * once all lanes have crossed the line and left the screen, fills the result rows. resetState
 * shuffles appearances, builds a fresh Gauge for each rival and puts the player's gauge into its
 * lane.
 */
import javax.microedition.lcdui.Image;

final class RaceStage extends BaseScreen {

    private AnimatedSprite playerSprite;
    private AnimatedSprite barSprite;
    private AnimatedSprite timerSprite;
    private AnimatedSprite counterSprite;
    private AnimatedSprite hudSprite;

    private Gauge[] racers;
    /**
     * Race time accumulated from the start (state above 5) until finished; it is shown in caption
     * and stored as each lane's finish time.
     */
    private int elapsed2;
    /**
     * Time not yet spent on rival taps; it stays below tickInterval after each update.
     */
    private int tickAccum;
    private int tickInterval = 100;

    /**
     * Appearance index for each lane, shuffled in resetState; the lane whose value equals
     * Game.athlete % 6 becomes the player's.
     */
    private short[] lanes = {0, 1, 2, 3, 4, 5};
    /**
     * Next place to award; it starts at 1, so 0 in finishOrder means the lane has not finished.
     */
    private int finishCount;

    private int[] finishTimes;
    private int[] finishOrder;
    /**
     * startOffsets holds each lane's x distance from lane 0's runner at the start; driftOffsets
     * holds the vertical value of an airborne sprite.
     */
    private int[] startOffsets;
    private int[] driftOffsets;

    private AnimatedSprite[] racerSprites;
    private AnimatedSprite[] laneSprites;
    /**
     * For each lane, rivalRunners and rivalSprites point into laneSprites and racerSprites through
     * the shuffled lanes.
     */
    private AnimatedSprite[] rivalSprites;
    private AnimatedSprite[] rivalRunners;
    private AnimatedSprite[] markers;

    private int playerLane;
    private boolean mirrored;

    RaceStage(boolean mirrored) {
        this.mirrored = mirrored;
    }

    /**
     * Inverse of the player's finish time: 10200 gives 25500000 / 10200 = 2500, and no recorded
     * time gives 0.
     */
    final int getScore() {
        if (score > 0) {
            return 25500000 / score;
        }
        return 0;
    }

    /**
     * Moves the lane from its runner to the second sprite at the same spot, with sequence 5 and a
     * starting vertical value of -10500; it does nothing if the runner is already disabled.
     */
    private void jumpHurdle(int index) {
        AnimatedSprite runner = rivalRunners[index];
        AnimatedSprite rival = rivalSprites[index];

        if (runner.enabled) {
            runner.enabled = false;
            rival.setPos(runner.posX, runner.posY);
            rival.enabled = true;
            rival.setSequence(5);
            driftOffsets[index] = -10500;
        }
    }

    /**
     * Releases a lane still in the blocks (second sprite enabled, sequence below 5) by enabling
     * the runner at sequence 0; a sprite in sequence 5 is left alone.
     */
    private void leaveBlocks(int index) {
        if (rivalSprites[index].enabled && rivalSprites[index].seqIndex < 5) {
            rivalRunners[index].enabled = true;
            rivalSprites[index].enabled = false;
            rivalRunners[index].setSequence(0);
        }
    }

    /**
     * x is 300 past the lane's start offset, and y is the lane's runner y relative to lane 0 plus
     * 95, so lane 0 gets y 95.
     */
    private void placeMarker(int index) {
        int base = rivalRunners[0].posY - 95;
        markers[index].setPos(300 + startOffsets[index], rivalRunners[index].posY - base);
    }

    public final void updateSprites(int elapsed) {
        super.updateSprites(elapsed);
        gauge.onStep(elapsed);

        // The start runs on this.elapsed: text 31 after 1500, text 32 and a gauge reset after
        // 4500, then text 33 and the start signal after 7500, leading to state 6.
        if (state == 0 && this.elapsed > 1500) {
            showText(Game.texts[31], 1500, true);
            state++;
        }

        if (state == 1 && this.elapsed > 4500) {
            Game.playSound(5);
            showText(Game.texts[32], 1500, true);
            gauge.visible = true;
            gauge.reset();

            for (int i = 0; i < rivalSprites.length; i++) {
                rivalSprites[i].setSequence(1);
                rivalSprites[i].frameTimer = Game.random(0, 500, true);
            }

            timer = 1500;
            state++;
        }

        if (state == 2 && this.elapsed > 7500) {
            showText(Game.texts[33], 5000, true);
            timerSprite.setSequence(1);
            Game.playSound(1);

            for (int i = 0; i < rivalSprites.length; i++) {
                rivalSprites[i].setSequence(3);
                rivalSprites[i].frameTimer = Game.random(0, 500, true);
            }

            state = 6;
        }

        // State 6 lasts for the rest of the race; each update releases any rival lane still in the
        // blocks, while the player's lane waits for key bit 2.
        if (state == 6) {
            for (int i = 0; i < rivalSprites.length; i++) {
                if (i != playerLane) {
                    Game.random(1200, 400, true);
                    leaveBlocks(i);
                }
            }
        }

        if (state > 5 && !finished) {
            elapsed2 += elapsed;
            Game.formatTime(caption, elapsed2, 0, false, true, true);
        }

        if (mirrored) {
            int counter = 0;
            // A marker behind the camera moves 220 ahead, and is placed back at its lane start
            // once it would sit within 100 of the map's end. A runner within 20 px before a
            // standing marker knocks it to sequence 1 and loses 20000 gauge value.
            for (int i = 0; i < 6; i++) {
                if (markers[i].posX + markers[i].frameW < scene.cameraX) {
                    markers[i].setSequence(0);
                    markers[i].offsetBy(220, 0);

                    if (markers[i].posX > scene.scrollWidth - 100) {
                        placeMarker(i);
                    }
                }

                if (markers[i].seqIndex == 0 && rivalRunners[i].posX + 20 >= markers[i].posX &&
                        rivalRunners[i].posX <= markers[i].posX) {
                    markers[i].setSequence(1);
                    racers[i].setValue(racers[i].value - 20000);
                }
            }
        }

        // Each enabled rival lane gets one tap roll, succeeding below 60, for each whole
        // tickInterval in tickAccum, and the remainder carries over: an interval of 60 and 130
        // accumulated gives two rolls and keeps 10. remaining restarts from tickAccum for every
        // lane, so all lanes get the same number of rolls.
        tickAccum += elapsed;
        for (int i = 0; i < rivalRunners.length; i++) {
            if (i != playerLane && rivalRunners[i].enabled) {
                int remaining = tickAccum;
                while (remaining >= tickInterval) {
                    if (Game.random(0, 100, true) < 60)
                        racers[i].handleInput(1);
                    remaining -= tickInterval;
                }

                racers[i].onStep(elapsed);

                // A rival jumps once its runner is within 30 px before a standing marker.
                if (rivalRunners[i].posX < markers[i].posX &&
                        markers[i].posX - rivalRunners[i].posX < 30 &&
                        markers[i].seqIndex == 0) {
                    jumpHurdle(i);
                }
            }
        }

        tickAccum %= tickInterval;
        // finished starts true and is cleared by any lane still short of the line or still before
        // scrollWidth + 60.
        finished = true;

        for (int i = 0; i < rivalRunners.length; i++) {
            Gauge racer;
            // The gauge value is the lane's speed: an enabled runner advances value * elapsed
            // until it passes scrollWidth + 60.
            int step = (racer = racers[i]).value;

            if (rivalRunners[i].enabled && rivalRunners[i].posX < scene.scrollWidth + 60)
                rivalRunners[i].moveBy(step * elapsed, 0);

            rivalRunners[i].setSpeedLimit(racers[i].getProgress());

            // Airborne motion: quadraticOffset uses the vertical value, which grows by speed *
            // elapsed on each update. When the sprite drops past the runner's y, the runner takes
            // over at the sprite's x.
            if (rivalSprites[i].enabled && rivalSprites[i].seqIndex == 5) {
                rivalSprites[i].moveBy(step * elapsed, BaseScreen.quadraticOffset(driftOffsets[i], speed, elapsed));
                driftOffsets[i] += speed * elapsed;
                if (rivalSprites[i].posY > rivalRunners[i].posY) {
                    AnimatedSprite runner = rivalRunners[i];
                    AnimatedSprite rival = rivalSprites[i];
                    runner.setPos(rival.posX, runner.posY);
                    runner.enabled = true;
                    rival.enabled = false;
                }
            }

            // The line is at 2356 plus the lane's start offset; a lane gets its time and place
            // only the first time it is past the line.
            if (rivalRunners[i].posX <= 2356 + startOffsets[i]) {
                finished = false;
            } else {
                if (rivalRunners[i].posX < scene.scrollWidth + 60)
                    finished = false;

                if (finishOrder[i] == 0) {
                    finishTimes[i] = elapsed2;
                    finishOrder[i] = finishCount;
                    finishCount++;

                    if (i == playerLane)
                        gauge.visible = false;
                }
            }
        }

        // Reached only when every lane has crossed, so each place 1..6 belongs to one lane and the
        // search below ends.
        if (finished) {
            short[] looks = new short[6];

            for (int i = 0; i < lanes.length; i++) {
                if (lanes[i] != Game.athlete % 6) {
                    // Rival looks add 6 times a random value to the lane's appearance index; the
                    // player's lane keeps Game.athlete.
                    looks[i] = (short) (lanes[i] + 6 * Game.random(0, 2, true));
                } else {
                    looks[i] = (short) Game.athlete;
                }
            }

            for (int i = 0; i < 6; i++) {
                InfoPanel row = Game.resultRows[i];
                int lane;
                for (lane = 0; finishOrder[lane] != i + 1; ) lane++;

                char[] timeText;
                Game.formatTime(timeText = new char[10], finishTimes[lane], 0, false, true, true);

                if (lane == playerLane)
                    Game.playerResult = timeText;

                // The player's row uses text 73 and rivals use text 74; the last value is 1 when
                // that time is within limit.
                row.setLabels(i + 1, Game.texts[lane == playerLane ? 73 : 74],
                        looks[lane], timeText, finishTimes[lane] <= limit ? 1 : 0);
            }

            // Lower times are better: the player passes when its time does not exceed the
            // difficulty limit.
            score = finishTimes[playerLane];
            setActive(score <= limit);
        }

        if (state == 11 && isExpired())
            finished = true;

        int maxX = 0;
        // counterSprite follows the leading lane's progress, normalized by start offsets, with a
        // small random jitter once the race has started.
        for (int i = 0; i < rivalRunners.length; i++) {
            maxX = Math.max(maxX, (rivalRunners[i].enabled ? rivalRunners[i].posX : rivalSprites[i].posX) -
                    startOffsets[i] - startOffsets[1]);
        }

        counterSprite.setPos(maxX + 20 + (state > 5 ? Game.random(0, 2, true) : 0), counterSprite.posY);

        // The camera follows whichever sprite of the player's pair is enabled; the horizontal
        // offset changes above gauge value 15000, and before the start it depends on start
        // offsets.
        AnimatedSprite focus = rivalRunners[playerLane].enabled ? rivalRunners[playerLane] : rivalSprites[playerLane];
        int offsetX = 20;
        Gauge player;
        if ((player = gauge).value > 15000)
            offsetX = mirrored ? 40 : Game.centerX;

        if (state <= 5)
            offsetX = -startOffsets[5 - playerLane] + 20;

        scene.followTarget(focus.posX, focus.posY, offsetX, Game.centerY, elapsed * 3000);
    }

    public final void resetState() {
        mode = 3;
        hasBar = true;
        int[] mirroredLimits = {12500, 11500, 10500, 9500};
        int[] normalLimits = {12000, 11000, 10000, 9300};
        // Mirrored mode allows more time, for example 12500 instead of 12000 at difficulty 0;
        // harder levels also give rivals shorter tap intervals.
        int[] limits = mirrored ? mirroredLimits : normalLimits;
        int[] intervals = {100, 80, 60, 40};
        limit = limits[difficulty];
        tickInterval = intervals[difficulty];
        timerSprite.setSequence(0);
        counterSprite.setSequence(2);
        scene.attachSprite(timerSprite, 6);
        scene.attachSprite(counterSprite, 7);
        finishCount = 1;
        Game.shuffle(lanes, 100);

        for (int i = 0; i < 6; i++) {
            if (mirrored) {
                markers[i].setSequence(0);
                scene.addSprite(markers[i]);
            }

            rivalRunners[i] = laneSprites[lanes[i]];
            rivalRunners[i].setSequence(0);
            scene.attachSprite(rivalRunners[i], i);
            // Runners start disabled and the second sprites enabled, so every lane begins in the
            // blocks.
            rivalRunners[i].enabled = false;
            // Measured after attaching to slot i and relative to lane 0, so startOffsets[0] is 0.
            startOffsets[i] = rivalRunners[i].posX - rivalRunners[0].posX;
            finishOrder[i] = 0;

            rivalSprites[i] = racerSprites[lanes[i]];
            rivalSprites[i].setSequence(0);
            scene.attachSprite(rivalSprites[i], i);
            rivalSprites[i].enabled = true;

            if (mirrored)
                placeMarker(i);
        }

        gauge.reset();
        gauge.visible = false;

        // Each rival gauge gets a random boost to minValue and the player's maxValue; the player's
        // slot is then overwritten with gauge, so keys drive that lane.
        for (int i = 0; i < racers.length; i++) {
            racers[i] = new Gauge();
            racers[i].visible = true;
            racers[i].minValue += Game.random(0, 4000, true);
            racers[i].maxValue = gauge.maxValue;
        }

        layoutBox(Game.centerX, Game.centerY, 0, 0, 3);
        view.zOrder = 0;
        view.setAnchor(3);
        view.setSize(Game.centerX, 20);
        view.setWorldPosition(Game.centerX, Game.centerY);
        view.framed = true;
        playerLane = 0;

        // playerLane stays 0 if no shuffled lane matches the athlete's appearance.
        for (int i = 0; i < 6; i++) {
            if (lanes[i] == Game.athlete % 6) {
                playerLane = i;
                break;
            }
        }

        racers[playerLane] = gauge;
        elapsed2 = 0;
    }

    public final int handleKey(int input) {
        int result = input;

        // Bit 2 jumps in mirrored mode and, from state 3 on, leaves the blocks, capping delay at
        // 500.
        if ((input & 2) != 0) {
            if (mirrored && rivalRunners[playerLane].enabled)
                jumpHurdle(playerLane);

            if (state >= 3 && rivalSprites[playerLane].seqIndex != 5) {
                if (delay > 500)
                    delay = 500;
                leaveBlocks(playerLane);
            }
        }

        // Any of bits 8, 0x10 or 0x20 taps the player's gauge; the input is returned unchanged.
        if ((input & 0x38) != 0)
            gauge.handleInput(1);

        return result;
    }

    public final void loadResources() {
        // level is 4 in mirrored mode and 0 otherwise.
        level = mirrored ? 4 : 0;
        caption = new char[5];
        gauge = Game.createGauge();
        gauge.range = 4000;
        scene = TileMap.createMap(78, 1);
        timerSprite = AnimatedSprite.loadSprite(83, 84);
        scene.setFrame(timerSprite.image, timerSprite.regions, 0);
        barSprite = AnimatedSprite.loadSprite(87, -1);
        byte[] barImageData = Game.resources.readBytes(88);
        playerSprite = AnimatedSprite.loadSprite(89, -1);
        byte[] runnerImageData = Game.resources.readBytes(90);

        // Three accessory images are recolored into six, image i % 3 with secondaryPalettes[i];
        // each accessory later becomes children[0] of both sprites of lane i.
        byte[][] accessoryData = new byte[3][];
        for (int i = 0; i < 3; i++) {
            accessoryData[i] = Game.resources.readBytes(i + 72);
        }

        AnimatedSprite[] accessories = new AnimatedSprite[6];
        AnimatedSprite accessoryTemplate = AnimatedSprite.loadSprite(91, -1);

        for (int i = 0; i < 6; i++) {
            accessories[i] = new AnimatedSprite();
            accessories[i].copyFrom(accessoryTemplate);
            AnimatedSprite accessory = accessories[i];
            Image image = Game.decodeImage(accessoryData[i % 3], Game.secondaryPalettes[i]);
            AnimatedSprite accessoryRef = accessory;
            accessory.image = image;
        }

        hudSprite = AnimatedSprite.loadSprite(85, 86);
        counterSprite = new AnimatedSprite();
        counterSprite.copyFrom(timerSprite);
        finishTimes = new int[6];
        finishOrder = new int[6];
        startOffsets = new int[6];
        driftOffsets = new int[6];
        rivalRunners = new AnimatedSprite[6];
        rivalSprites = new AnimatedSprite[6];
        racerSprites = new AnimatedSprite[6];
        laneSprites = new AnimatedSprite[6];
        markers = new AnimatedSprite[6];

        // Both sprites of a lane are copies recolored with the same primaryPalettes entry; runner
        // sprites get minSpeed 4000.
        for (int i = 0; i < 6; i++) {
            laneSprites[i] = new AnimatedSprite();
            laneSprites[i].copyFrom(playerSprite);
            AnimatedSprite runner = laneSprites[i];
            Image image = Game.decodeImage(runnerImageData, Game.primaryPalettes[i]);
            AnimatedSprite runnerRef = runner;
            runner.image = image;

            AnimatedSprite lane = laneSprites[i];
            lane.getClass();
            lane.minSpeed = 4000;
            AnimatedSprite laneOwner = laneSprites[i];
            AnimatedSprite laneChild = accessories[i];
            int laneSlot = 0;
            AnimatedSprite laneChildRef = laneChild;
            AnimatedSprite laneOwnerRef = laneOwner;
            laneOwner.children[0] = laneChildRef;

            racerSprites[i] = new AnimatedSprite();
            racerSprites[i].copyFrom(barSprite);
            AnimatedSprite racer = racerSprites[i];
            Image racerImage = Game.decodeImage(barImageData, Game.primaryPalettes[i]);
            AnimatedSprite racerRef = racer;
            racer.image = racerImage;
            AnimatedSprite racerOwner = racerSprites[i];
            AnimatedSprite racerChild = accessories[i];
            int racerSlot = 0;
            AnimatedSprite racerChildRef = racerChild;
            AnimatedSprite racerOwnerRef = racerOwner;
            racerOwner.children[0] = racerChildRef;

            markers[i] = new AnimatedSprite();
            markers[i].copyFrom(hudSprite);
        }

        scene.loadTileset(212, 1);
        scene.loadTileset(214, 2);
        // Allocated with empty slots; resetState fills every one.
        racers = new Gauge[6];
    }
}
