/**
 * Runs a throwing event in which the hero builds a gauge, switches sequence on a key press, and,
 * once the hero is in sequence 3, sends the target sprite on an arc until it falls to the hero's
 * height. updateSprites drives a numbered state machine whose waits use the timer and isExpired:
 * states 0-1 play the approach, states 2-3 measure and show the distance, states 10-11 show a
 * fixed message when the hero passes a limit, and state 12 either starts another throw or posts
 * results after the third. handleKey feeds the gauge and triggers the switch. loadResources must
 * run before resetState, which adds the sprites and starts the first throw.
 */
final class ChaseStage extends BaseScreen {

    private AnimatedSprite hero;
    private AnimatedSprite target;
    private AnimatedSprite marker;
    private InfoPanel view2;
    /**
     * Offsets indexed by the hero's animation index, read from resources; state 1 adds the current
     * one to the hero's x to test against 90.
     */
    private short[] path;

    /**
     * Distance score of the current throw; startThrow sets it back to 0.
     */
    private int score3;
    /**
     * Counts the 4-pixel steps taken on frame 2 of sequence 1; cleared for each throw.
     */
    private int hits;
    /**
     * Throws started since resetState; once it reaches 3, state 12 posts results instead of
     * starting another throw.
     */
    private int resets;

    public final int handleKey(int keys) {
        Gauge g;
        // Bit 0x10, while the gauge is shown and above its minimum, moves the hero to sequence 2
        // and hides the gauge, so later presses of either bit do nothing for this throw.
        if (gauge.visible && (keys & 0x10) != 0 && (g = gauge).value > gauge.minValue) {
                hero.setSequence(2);
                gauge.visible = false;
            }

        // Bit 0x20 feeds one step into the gauge; the key mask is returned unchanged.
        if (gauge.visible && (keys & 0x20) != 0)
            gauge.handleInput(1);
        return keys;
    }

    public final void updateSprites(int elapsed) {
        if (state == 0) {
            gauge.visible = false;
            timer = 1500;
            state++;
        }

        if (state == 1 && isExpired()) {
            // seqIndex is written directly rather than through setSequence, and this branch runs
            // only once because the check then fails.
            if (hero.seqIndex == 0) {
                Game.playSound(5);
                hero.seqIndex = 1;
                gauge.visible = true;
            }

            // Passing 90 sends the throw to state 10, so it ends with the message and no score.
            if (hero.posX + path[hero.animIndex] > 90)
                state = 10;

            // frameChanged is cleared after use, so the step and the hits count happen once per
            // visit to frame 2, not once per update.
            if (hero.seqIndex == 1 && hero.frameIndex == 2 && hero.frameChanged) {
                hero.offsetBy(4, 0);
                hits++;
                hero.frameChanged = false;
            }
        }

        // Animation and gauge advance only below state 10, which freezes the scene while the
        // message shows and while state 12 waits.
        if (state < 10) {
            super.updateSprites(elapsed);
            gauge.onStep(elapsed);
        }

        if (state == 2) {
            timer = 1500;
            state++;
        }

        if (state == 3 && isExpired()) {
            char[] text = new char[10];
            // Example: a target 270 px ahead of the hero gives 270 * 100 / 27 = 1000.
            score3 = (target.posX - hero.posX) * 100 / 27;
            Game.formatNumber(text, score3, 0, 0, true);
            InfoPanel panel = view2;
            int value = 2;
            InfoPanel info = panel;
            panel.zOrder = value;
            InfoPanel panel1 = view2;
            char[] text1 = text;
            InfoPanel info1 = panel1;
            panel1.line1 = text1;
            view2.visible = true;
            timer = 1500;
            state = 12;
            // score keeps the best throw across attempts.
            if (score3 > score)
                score = score3;
        }

        if (state == 10) {
            gauge.visible = false;
            state++;
            timer = 1500;
        }

        if (state == 11 && isExpired()) {
            InfoPanel panel = view2;
            int value = 0;
            InfoPanel info = panel;
            panel.zOrder = value;
            InfoPanel panel1 = view2;
            char[] text = Game.texts[34];
            InfoPanel info1 = panel1;
            panel1.line1 = text;
            view2.setAnchor(3);
            view2.setSize(Game.centerX, 20);
            view2.setWorldPosition(Game.centerX, Game.centerY);
            view2.framed = true;
            view2.visible = true;
            state++;
            timer = 1500;
        }

        // resets is already 1 after the first startThrow, so throws 1 and 2 restart here and the
        // third ends the event.
        if (state == 12 && isExpired())
            if (resets < 3) {
                startThrow();
            } else {
                // setActive gets whether the best throw reached the difficulty limit.
                showResults(score, limit - 200, 400, true, 1, record, limit);
                setActive(score >= limit);
            }

        // Flight step: originY * elapsed moves the target horizontally and -originX * elapsed
        // vertically, and originX shrinks by speed * elapsed on each update, so the path bends
        // back down.
        if (state < 10 && target.enabled && target.seqIndex == 0) {
            target.moveBy(originY * elapsed, -originX * elapsed);
            originX -= speed * elapsed;

            // The target lands once it reaches the hero's y and is snapped to that y before the
            // distance is taken in state 3.
            if (target.posY >= hero.posY) {
                target.setPos(target.posX, hero.posY);
                target.setSequence(1);
                Game.playSound(4);
                state = 2;
            }

            // Marker sequence is 2 when the target is more than 25 past it, 1 when the target is
            // within (marker - 25, marker + 25], and otherwise 0.
            if (marker != null) {
                marker.setSequence(0);
                if (marker.posX - target.posX < 25)
                    marker.setSequence(1);
                if (target.posX - marker.posX > 25) {
                    marker.setSequence(2);
                }
            }
        }

        // Launch runs once per throw because enabling the target stops this block from repeating;
        // setOrigin gets the gauge value doubled and 40.
        if (hero.seqIndex == 3 && !target.enabled) {
            target.setPos(hero.posX + 42, hero.posY - 40);
            target.enabled = true;
            Gauge g;
            setOrigin((g = gauge).value << 1, 40);
        }

        // Camera follows the target while it is in flight and the hero otherwise.
        AnimatedSprite focus = hero;
        if (target.enabled)
            focus = target;
        scene.setTarget(focus.posX - Game.centerX, focus.posY - Game.centerY);
        scene.scrollToward(elapsed * 40000);
    }

    private void startThrow() {
        resets++;
        hero.setSequence(0);
        scene.placeSprite(hero, 0);
        marker.setSequence(0);
        marker.width = marker.frameW;
        target.enabled = false;
        target.setSequence(0);
        gauge.reset();
        barDirty = true;
        view2.visible = false;
        scene.centerOn(hero.posX - Game.centerX, hero.posY - Game.centerY);
        state = 0;
        score3 = 0;
        hits = 0;
    }

    /**
     * Difficulty picks the required score of 1200, 1500, 1800 or 2000; sprites are added to the
     * scene only here, while startThrow resets them.
     */
    public final void resetState() {
        mode = 1;
        hasBar = true;
        int[] b = {1200, 1500, 1800, 2000};
        limit = b[difficulty];
        resets = 0;
        scene.addSprite(hero);
        scene.attachSprite(marker, 1);
        scene.addSprite(target);
        gauge.speed = 0;
        gauge.multiplier = 0;
        gauge.range = 1000;
        speed = 70;
        view2.setWorldPosition(Game.centerX, Game.centerY);
        view2.framed = false;
        scene.addEffect(view2);
        startThrow();
    }

    public final void loadResources() {
        level = 6;
        scene = TileMap.createMap(105, 1);
        path = Game.resources.readShortArray(1);
        scene.loadTileset(111, 0);
        marker = AnimatedSprite.loadSprite(113, 114);
        int slot = Game.athlete % 6;
        // The child's palette and animation data depend on Game.athlete % 6; it becomes the hero's
        // children[0].
        AnimatedSprite child = AnimatedSprite.loadSpriteData(117, 69 + slot % 3, Game.secondaryPalettes[slot]);
        hero = AnimatedSprite.loadSpriteData(115, 116, Game.primaryPalettes[slot]);
        AnimatedSprite heroRef = hero;
        int zero = 0;
        AnimatedSprite childRef = child;
        AnimatedSprite owner = heroRef;
        heroRef.children[0] = childRef;
        target = AnimatedSprite.loadSprite(118, 119);
        gauge = Game.createGauge();
        view2 = Game.createPanel();
        scene.loadTileset(210, 1);
        scene.loadTileset(214, 2);
        scene.loadTileset(216, 3);
        scene.loadFrames(4, 2);
    }
}
