/*
 * Runs a timed tapping game on a three-by-three grid: cards are launched in rounds from the sides
 * of a scrolling map, fly along arcs under gravity, and a cell's key flips the first unflipped
 * card inside that cell. updateSprites drives a state machine (0 launches a round, 1 and 3 wait on
 * timers and banners, 2 moves cards and accepts presses, 5 shows results). handleKey spends the
 * round's press budget, counts hits and steers the camera toward the cards still unflipped.
 * loadResources must run before resetState, which dereferences the cards, cursor and map it
 * creates.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class PuzzleScene extends BaseScreen {
    /**
     * In cards, a seqIndex of -1 marks an idle or retired card, 0 an unflipped card in flight, and
     * any higher value a card already hit.
     */
    private AnimatedSprite cursorSprite; private AnimatedSprite[] cards;
    /**
     * Each cardPositions entry holds horizontal velocity, vertical velocity, animation rate and
     * accumulated animation time, in that order.
     */
    private Image frontImage; private Image backImage; private int[][] cardPositions;
    private int[] columnEdges; private int[] rowEdges; private int cardCount; private boolean flipPending;
    private int flipTimer; private int matchX; private int matchY;
    /**
     * One row per difficulty; each entry is the card count of one round, so difficulty 0 gives
     * nine rounds and 27 cards.
     */
    private int[][] gridPatterns = {{2,2,2,3,3,3,4,4,4}, {3,3,3,4,4,4,5,5,5}, {4,4,4,5,5,5,6,6,6}, {6,6,6,6,6,6,6,6,6}};
    private int totalPairs; private int matchedPairs; private int[] rowCounts; private int roundIndex;
    // key masks of the grid cells; the column and row of each cell follow below
    private int[] flipMasks = {-1, 2048, 2, 4096, 8, 32, 16, 8192, 4, 16384};
    private int[] columnIndexes = {0,0,1,2,0,1,2,0,1,2}; private int[] rowIndexes = {0,0,0,0,1,1,1,2,2,2};

    /**
     * Scales hits to 3000 for a full clear, e.g. 19 of 27 gives 57000 / 27 = 2111; the fallback of
     * 100 avoids dividing by zero before resetState.
     */
    final int getScore() { int total = totalPairs > 0 ? totalPairs : 100; return 3000 * matchedPairs / total; }

    /**
     * Picks one of seven slots centred on the cursor; with width 40 the left edge is posX - 140,
     * so a position equal to posX gives slot 140 / 40 = 3.
     */
    private void positionCursor(int position, int kind, boolean force) { int cardWidth = kind == 0 ? 60 : (kind == 1 ? 60 : 40);
        if (force || cursorSprite.seqIndex <= 6) { int index = (position - (cursorSprite.posX - cardWidth * 7 / 2)) / cardWidth;
            cursorSprite.setSequence(Game.clamp(index, 0, 6)); } }

    public final void updateSprites(int delta) { flipTimer -= delta; cursorSprite.advance(delta);
        positionCursor(scene.cameraX + Game.centerX, 2, false);
        // A press sets flipPending, and the flash image then shows for 50 units of delta.
        if (flipPending) { flipTimer = 50; flipPending = false; }
        // Rounds 1, 4 and 7 first show a numbered banner, e.g. roundIndex 4 gives 4 / 3 + 1 = 2;
        // the press budget is refilled to the round's card count.
        if (state == 1 && isExpired()) { if ((roundIndex - 1) % 3 == 0) {
                showText(Game.replaceToken(Game.texts[79], "#1", "" + (roundIndex / 3 + 1)), 2000, false); timer = 2000; state = 3; }
            else state = 2; remaining = cardCount; barDirty = true; }
        if (state == 2 && isExpired()) { boolean allDone = true;
            // The step is kept at least 1 so cards still move on very small deltas.
            for (int index = 0; index < cardCount; index++) { int step = delta * 3 / 4; if (step <= 0) step = 1;
                AnimatedSprite card = cards[index]; int[] motion = cardPositions[index];
                // Vertical motion goes through quadraticOffset and then velocity grows by speed
                // per step, giving a gravity arc.
                if (card.seqIndex >= 0) { card.moveBy(motion[0] * step, quadraticOffset(motion[1], speed, step));
                    motion[1] += speed * step; motion[3] += motion[2] * step;
                    int frame = Game.clamp(motion[3] / Game.stepDivisor, 0, card.frameIndices[card.seqFrame].length - 1);
                    // A card is retired once it leaves the map sideways or falls below y 155.
                    if (card.posX > scene.scrollWidth + 10 || card.posX < -10 || (motion[1] >= 0 && card.posY > 155))
                        card.setSequence(-1); else if (card.seqIndex == 0) { card.enabled = true; card.setFrame(frame); } }
                if (cards[index].seqIndex != -1) { cards[index].advance(delta); allDone = false; } }
            // The next round starts only when every card of this one is retired.
            if (allDone) state = 0; }
        if (state == 3 && isExpired()) { Game.playSound(5); timer = 500; state = 2; }
        // After the last round roundIndex equals rowCounts.length and the results state 5 follows.
        if (state == 0) { if (roundIndex < rowCounts.length) { cardCount = rowCounts[roundIndex]; roundIndex++;
                for (int index = 0; index < cardCount; index++) { if (cards[index].seqIndex == -1) {
                        int side = Game.random(0, 2, true); cards[index].setSequence(0); cards[index].enabled = false;
                        scene.placeSprite(cards[index], side); int[] motion = cardPositions[index];
                        motion[0] = Game.random(4000, 6500, true) * (side == 0 ? 1 : -1);
                        // Every card starts with the same upward speed; only its horizontal speed
                        // varies, signed by launch side.
                        motion[1] = -Game.random(6000, 6000, true); motion[2] = 100; motion[3] = 0; } }
                state = 1; timer = 2500; } else { state = 5; getClass(); timer = 1500; } }
        // The round passes when hits reach limit.
        if (state == 5 && isExpired()) { score = matchedPairs;
            showResults(score, limit, 5, true, 2, record, limit); setActive(matchedPairs >= limit); } }

    public final int handleKey(int keys) { int result = keys;
        for (int index = 0; index < flipMasks.length; index++)
            if (state == 2 && remaining > 0 && flipMasks[index] >= 0 && (keys & flipMasks[index]) != 0) {
                Game.playSound(1); remaining--; barDirty = true; int col = columnIndexes[index]; int row = rowIndexes[index];
                // Shift binds looser than plus, so the two edges are summed and halved, e.g. edges
                // 59 and 116 give 87.
                matchX = columnEdges[col] + columnEdges[col + 1] >> 1; matchY = rowEdges[row] + rowEdges[row + 1] >> 1;
                // The row is passed as the kind, so rows 0 and 1 use 60-pixel slots and row 2 uses
                // 40.
                flipPending = true; positionCursor(matchX + scene.cameraX, row, true); cursorSprite.trySequence(1);
                // Only the first unflipped card inside the cell's edges is hit, and the flash
                // moves to that card.
                for (int cardIndex = 0; cardIndex < cardCount; cardIndex++) if (cards[cardIndex].seqIndex == 0) {
                    int inset = 0; if (cards[cardIndex].seqIndex >= 0) { int localX = cards[cardIndex].posX - scene.cameraX; int localY = cards[cardIndex].posY - scene.cameraY;
                        if (localX >= columnEdges[col] && localX <= columnEdges[col + 1] && localY >= rowEdges[row] && localY <= rowEdges[row + 1]) inset = 1; }
                    if (inset != 0) { matchX = cards[cardIndex].posX - scene.cameraX; matchY = cards[cardIndex].posY - scene.cameraY;
                        cards[cardIndex].trySequence(cards[cardIndex].frameIndex + 1); matchedPairs++; break; } } }
        // The camera aims at the mean position of unflipped cards and scrolls at three quarters of
        // their mean horizontal speed; with none left the sums stay zero.
        updateCaption(); int sumX = 0, sumY = 0, count = 0, sumSpan = 0;
        for (int index = 0; index < cardCount; index++) if (cards[index].seqIndex == 0) { sumX += cards[index].posX; sumY += cards[index].posY;
            sumSpan += Math.abs(cardPositions[index][0]); count++; }
        if (count > 0) { sumX /= count; sumY /= count; sumSpan = (sumSpan /= count) * 3 / 4; }
        scene.setTarget(sumX - Game.centerX, sumY - Game.centerY); scene.scrollToward(sumSpan * step); return result; }

    public final void resetState() { mode = 2; hasBar = true; caption = new char[10]; mode = 2; speed = 5; roundIndex = 0;
        rowCounts = gridPatterns[difficulty]; matchedPairs = 0; totalPairs = 0;
        for (int index = 0; index < rowCounts.length; index++) totalPairs += rowCounts[index];
        // For difficulty 0 the total is 27, so 19 hits are needed.
        updateCaption(); limit = totalPairs - 8 - difficulty;
        // All cards start retired so the first state 0 launches a fresh round.
        for (int index = 0; index < cards.length; index++) { cards[index].setSequence(-1); scene.addSprite(cards[index]); }
        scene.addSprite(cursorSprite); cursorSprite.setPos(scene.scrollWidth / 2, scene.scrollHeight);
        scene.setTarget(scene.scrollWidth / 2 - Game.centerX, scene.scrollHeight); scene.centerOn(scene.targetX, scene.targetY); }

    public final void loadResources() { level = 2; scene = TileMap.createMap(193, 1);
        scene.loadTileset(198, 0); backImage = Game.resources.readImage(200); frontImage = Game.resources.readImage(201);
        AnimatedSprite template = AnimatedSprite.loadSprite(202, 203); template.width = 0;
        cursorSprite = AnimatedSprite.loadSprite(204, 205); cursorSprite.setSequence(0);
        cursorSprite.children[0] = AnimatedSprite.loadSprite(206, 207); cards = new AnimatedSprite[8]; cardPositions = new int[10][];
        for (int index = 0; index < cards.length; index++) { cards[index] = new AnimatedSprite(); cards[index].copyFrom(template);
            cardPositions[index] = new int[4]; } scene.setFrame(template.image, template.regions, 1);
        // Columns span the full width but rows use the smaller span, e.g. spanX 170 gives column
        // edges 3, 59, 116, 173.
        int spanX = Game.maxWidth - 6; int spanY = Game.screenHeight - 14 - 20 - 6; int min = Math.min(spanY, spanX);
        columnEdges = new int[4]; rowEdges = new int[4];
        for (int i = 0; i < 4; i++) { columnEdges[i] = 3 + spanX * i / 3; rowEdges[i] = 3 + min * i / 3; }
        layoutBox(Game.centerX, (Game.screenHeight - 14) / 2, 108, 54, 3);
        background = cursorSprite.image; frames = cursorSprite.regions[0]; }

    /**
     * Builds the caption as hits, a dash at index 2, then the total from index 3.
     */
    private void updateCaption() { Game.formatNumber(caption, matchedPairs, 0, 2, false); caption[2] = '-';
        Game.formatNumber(caption, totalPairs, 3, 2, false); }

    public final void paintScene(Graphics graphics) { super.paintScene(graphics);
        int x0 = columnEdges[0]; int y0 = rowEdges[0]; graphics.setClip(x0, y0, columnEdges[3] - x0 + 1, rowEdges[3] - y0 + 1);
        // Anchor 3 centres each image on one of the sixteen grid corners.
        for (int col = 0; col < 4; col++) for (int row = 0; row < 4; row++)
            graphics.drawImage(frontImage, columnEdges[col], rowEdges[row], 3);
        if (flipTimer > 0) graphics.drawImage(backImage, matchX, matchY, 3); }
}
