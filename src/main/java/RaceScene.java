/**
 * Runs a run-up and jump event over three attempts: carSprite runs at a speed set by a gauge the
 * player pumps, a second gauge, trackState, appears past x 400 for takeoff, and playerSprite then
 * flies an arc whose launch values come from both gauges. updateSprites advances a numbered state
 * machine each tick, handleKey feeds key bits to the two gauges and swaps the car for the player
 * at takeoff, and startJump resets the shared sprites and gauges between attempts. The best
 * landing distance is kept in score and checked against a difficulty limit after the third
 * attempt.
 */
final class RaceScene extends BaseScreen {
    private AnimatedSprite playerSprite; private AnimatedSprite carSprite; private AnimatedSprite trailSprite;
    private AnimatedSprite hudSprite; private AnimatedSprite laneSprite; private Gauge trackState;
    /**
     * lastSpeed holds the takeoff x, finishX the landing x and trackBottomY the ground y of the
     * current attempt.
     */
    private int lastSpeed; private int trackBottomY; private int speedBoost; private int finishX; private int raceCount;

    private void setLaneDirection(int direction) { laneSprite.setSequence(direction);
        // Direction 0 gives the two frame slots +1 and -1; any other direction swaps the signs.
        scene.frameSlots[0][1] = (short)(direction == 0 ? 1 : -1); scene.frameSlots[1][1] = (short)(direction == 0 ? -1 : 1); }

    /**
     * originY serves as horizontal speed and originX as vertical speed, which grows by speed each
     * step.
     */
    private void advanceCar(int step) { playerSprite.moveBy(originY * step, quadraticOffset(originX, speed, step));
        originX += speed * step; }

    final int getScore() { return score * 3; }

    public final int handleKey(int keys) { int result = 0;
        // The takeoff gauge is drawn 50 pixels right of the running car.
        if (trackState.visible) { trackState.setWorldPosition(carSprite.posX - scene.cameraX + 50, carSprite.posY - scene.cameraY);
            // The first press in phase 0 hides the car and puts the flying sprite at its position.
            if (carSprite.seqIndex == 0 && (keys & 2) != 0) { if (trackState.phase == 0) { carSprite.enabled = false; playerSprite.setSequence(0);
                playerSprite.setPos(carSprite.posX, carSprite.posY); playerSprite.enabled = true; } trackState.handleInput(2); }
            else trackState.handleInput(0); }
        // The three gauge keys return as 56, the same bits.
        if ((keys & 0x38) != 0) { gauge.handleInput(1); result = 56; } return result; }

    public final void updateSprites(int delta) { super.updateSprites(delta); gauge.onStep(delta);
        if (state == 0) { timer = 1500; state++; }
        if (state == 1 && isExpired()) { Game.playSound(5); gauge.visible = true; carSprite.setSequence(0); state++; }
        if (state == 2 && carSprite.posX > 400) { gauge.visible = false; trackState.visible = true; state++; }
        if (state == 3) { if (playerSprite.enabled) { playerSprite.setSequence(0); if (trackState.phase == 2)
                { setOrigin(Game.scale(gauge.value, 1400), trackState.getAccumulated()); originX = -originX;
                lastSpeed = playerSprite.posX; state++; } }
            else if (carSprite.posX > 545) { carSprite.setSequence(1); state = 10; } }
        // state 40: the player keeps sliding while the hud sprite follows it
        if (state == 40) { if (originY > 0) { playerSprite.moveBy(originY * delta, 0); originY -= delta * 100;
                hudSprite.setPos(playerSprite.posX, playerSprite.posY); }
            else { hudSprite.enabled = false; state = 6; timer = 500; } }
        if (state == 5) { barDirty = true; advanceCar(delta);
            if (playerSprite.posY >= trackBottomY) { Game.playSound(4); playerSprite.setPos(playerSprite.posX, trackBottomY);
                playerSprite.setSequence(3); finishX = playerSprite.posX;
                // Landings faster than 18000 slide in state 40 before scoring.
                if (originY > 18000) { hudSprite.setSequence(0); hudSprite.enabled = true;
                    hudSprite.setPos(playerSprite.posX, playerSprite.posY); state = 40; }
                else { state = 6; timer = 500; } } }
        // The rise ends when vertical speed turns non-negative; this block follows state 5, so the
        // descent starts on the next tick.
        if (state == 4) { barDirty = true; advanceCar(delta); if (originX >= 0) { playerSprite.setSequence(2); state++; } }
        if (state == 6 && isExpired()) { playerSprite.enabled = false; carSprite.enabled = true;
            carSprite.setPos(playerSprite.posX, trackBottomY); carSprite.setSequence(1); timer = 1500;
            // Distance is four points per pixel past 515, e.g. a landing at x 640 gives 500, then
            // clamped to 0..5000.
            trackState.visible = false; speedBoost = (finishX - 515) * 100 / 25;
            speedBoost = Game.clamp(speedBoost, 0, 5000);
            // The jump counts only if takeoff was at or before 515 and the distance exceeds 300.
            if (lastSpeed <= 515 && speedBoost > 300) { state++; setLaneDirection(1); }
            else state = 10; }
        if (state == 7 && isExpired()) { Game.formatNumber(caption, speedBoost, 0, 0, true); timer = 1500; state = 20;
            // score keeps the best distance over all attempts.
            if (speedBoost > score) score = speedBoost;
            if (speedBoost >= limit) { carSprite.enabled = false; trailSprite.enabled = true; trailSprite.setSequence(0);
                trailSprite.setPos(carSprite.posX, carSprite.posY); }
            else carSprite.setSequence(2); }
        if (state == 10) { timer = 1500; trackState.visible = false; gauge.visible = false; state++; }
        if (state == 11 && isExpired()) { carSprite.setSequence(2); setLaneDirection(2);
            showText(Game.texts[34], 1500, false); trackState.visible = false; timer = 1500; state = 20; }
        // raceCount is 1 during the first attempt, so results follow the third.
        if (state == 20 && isExpired()) { if (raceCount < 3) startJump(); else {
                showResults(score, limit - 50, 150, true, 1, record, limit); setActive(score >= limit); } }
        // While the car runs, its speed and animation limit come from the run-up gauge.
        AnimatedSprite focus; if (carSprite.enabled) { carSprite.setSpeedLimit(gauge.getProgress());
            if (carSprite.seqIndex == 0) carSprite.moveBy(gauge.value * delta, 0); focus = carSprite; }
        else focus = playerSprite; int margin = Game.centerX;
        if (carSprite.enabled && carSprite.seqIndex == 0) margin = 20;
        // The camera holds still during takeoff phase 1 and keeps the running car 20 pixels from
        // the edge.
        if (trackState.phase != 1) scene.followTarget(focus.posX, focus.posY, margin, Game.screenHeight - 45, delta * 3000); }

    private void startJump() { carSprite.enabled = true; carSprite.setSequence(1); scene.placeSprite(carSprite, 0);
        playerSprite.enabled = false; trailSprite.enabled = false; caption[0] = 0; trackState.reset(); trackState.value = 10;
        trackState.visible = false; gauge.reset(); gauge.visible = false; barDirty = true; setLaneDirection(0);
        // The ground line is taken from where placeSprite put the car.
        caption = new char[5]; trackBottomY = carSprite.posY; state = 0; raceCount++; }

    public final void resetState() { mode = 1; hasBar = true; caption = new char[10];
        // The pass mark per difficulty is 600, 700, 800 or 900, and getScore triples it.
        limit = new int[]{600, 700, 800, 900}[difficulty]; scene.attachSprite(laneSprite, 1);
        scene.addSprite(carSprite); scene.addSprite(playerSprite); scene.addSprite(trailSprite);
        scene.addSprite(hudSprite); scene.addEffect(trackState); layoutBox(Game.centerX, Game.centerY, 0, 0, 3);
        view.zOrder = 0; view.setAnchor(3); view.setSize(Game.centerX, 20);
        // startJump raises raceCount from 0 to 1 for the first attempt.
        view.setWorldPosition(Game.centerX, Game.centerY); view.framed = true; raceCount = 0; startJump(); }

    public final void loadResources() { level = 5; gauge = Game.createGauge();
        gauge.range = 3000; trackState = new Gauge(Game.resources.readImage(92), Game.resources.readImage(93));
        scene = TileMap.createMap(94, 1); laneSprite = AnimatedSprite.loadSprite(99, 100);
        hudSprite = AnimatedSprite.loadSprite(101, 102); int variant = Game.athlete % 6;
        // The athlete number picks one of six palette pairs, and its remainder by three picks the
        // child sprite set.
        int group = variant % 3; byte[] dataA = Game.primaryPalettes[variant]; byte[] dataB = Game.secondaryPalettes[variant];
        carSprite = AnimatedSprite.loadSpriteData(89, 90, dataA); carSprite.children[0] = AnimatedSprite.loadSpriteData(91, 72 + group, dataB);
        playerSprite = AnimatedSprite.loadSpriteData(103, 104, dataA); playerSprite.children[0] = AnimatedSprite.loadSpriteData(117, 69 + group, dataB);
        scene.loadTileset(210, 0); scene.loadTileset(212, 2); scene.loadTileset(214, 1); scene.setFrame(laneSprite.image, laneSprite.regions, 3);
        scene.loadTileset(216, 4); scene.loadFrames(5, 3); trailSprite = AnimatedSprite.loadSpriteData(224, 225, dataA);
        trailSprite.children[0] = AnimatedSprite.loadSpriteData(226, 75 + group, dataB); }
}
