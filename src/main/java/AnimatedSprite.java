/*
 * Plays frame animations built from tables read out of game resources. A sequence names a row of
 * frame ids with a duration for each frame and a transform, and a branch table names the sequence
 * to switch to. advance adds elapsed time and steps through the row. Past the row's end it starts
 * a follow-up sequence through setSequence, which sets the frame size via setFrame. drawFrame
 * turns the pixel position, the frame's pivot and the transform into a top-left origin, then draws
 * every part of the frame from one image along with any attached child sprites. Position is kept
 * both in pixels and in sub-pixel units of Game.scale.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class AnimatedSprite {
    Image image;

    /**
     * Element 0 is the anchor passed to Game.toScreenX and Game.toScreenY when drawFrame places
     * the pivot.
     */
    private short[] anchorData;

    /**
     * One row per image rectangle: x, y, width and height within the image.
     */
    short[][] regions;

    /**
     * Per frame id, triples of region index, x offset and y offset that make up the frame.
     */
    private short[][] partOffsets;

    /**
     * Per frame id, the unrotated width at 0 and height at 1.
     */
    short[][] offsets;

    /**
     * Per frame id, the pivot point (x, y) measured inside the frame.
     */
    short[][] positions;

    /**
     * Per frame id, groups of four values: child slot, child frame id, x offset and y offset. When
     * this sprite is drawn as a child, elements 2 and 3 of its row act as its own attach point.
     */
    private short[][] childRefs;

    /**
     * Per sequence row, the frame ids shown in order.
     */
    short[][] frameIndices;

    /**
     * Per sequence row, one duration per frame, in the same units as the delta given to advance.
     */
    private short[][] durations;

    /**
     * Per sequence, the branch targets. Entry 0 is the default follow-up at sequence end, and a
     * negative entry means no branch.
     */
    private short[][] nextFrames;

    /**
     * Per sequence, the row into frameIndices and durations at 0 and the transform at 1.
     */
    private short[][] sequences;

    int seqFrame;

    /**
     * Set whenever a sequence is assigned or runs out; this class never clears it.
     */
    boolean changed;

    /**
     * Set by advance each time it moves on to a new frame.
     */
    boolean frameChanged;

    /**
     * When true, children are drawn before this sprite's parts, so the parts cover them.
     */
    boolean drawAfter;

    /**
     * Cleared by setSequence(-2); drawFrame draws nothing while it is false.
     */
    private boolean active;

    boolean enabled;

    /**
     * Added to the x origin for the mirrored transforms in drawFrame.
     */
    int width;

    int posX;

    int posY;

    /**
     * Sub-pixel position. moveBy accumulates here so that fractions of a pixel carry over between
     * calls.
     */
    private int subX;

    private int subY;

    /**
     * Written at the end of drawFrame from drawY, adjusted by h and z.
     */
    int bottom;

    int frameW;

    int frameH;

    /**
     * Top-left origin computed by drawFrame and read by drawChildren.
     */
    private int drawX;

    private int drawY;

    /**
     * When above zero, frame durations are scaled by 1024 divided by this value.
     */
    private int speedLimit;

    int minSpeed;

    /**
     * A MIDP Sprite transform constant passed to Graphics.drawRegion; values 4 to 7 turn the image
     * by a quarter turn.
     */
    int flip;

    /**
     * -1 before any sequence is set; any negative value halts advance and trySequence.
     */
    int seqIndex;

    int animIndex;

    int frameTimer;

    int frameLength;

    int frameIndex;

    /**
     * Decremented by every delta passed to advance, whether or not the animation runs.
     */
    private int remaining;

    AnimatedSprite[] children;

    /**
     * Branch taken at the end of the current sequence; -1 selects the default entry 0.
     */
    private int pendingNext;

    /**
     * Starts with no sequence or frame, drawable, untransformed and with two empty child slots.
     */
    AnimatedSprite() {
        this.drawAfter = true;
        this.pendingNext = -1;
        this.width = 40;
        this.animIndex = -1;
        this.seqIndex = -1;
        this.seqFrame = -1;
        this.active = true;
        this.enabled = true;
        this.flip = 0;
        this.children = new AnimatedSprite[2];
    }

    /**
     * Moves the shared resource reader to resId and reads the ten tables in a fixed order that
     * must match the resource layout. If reading throws, the trace is printed and any table not
     * yet read stays null. The image is read only for a non-negative imageId.
     */
    static AnimatedSprite loadSprite(int resId, int imageId) {
        AnimatedSprite sprite = new AnimatedSprite();
        try {
            Game.resources.seek(resId);
            ResourceReader reader = Game.resources;
            AnimatedSprite target = sprite;
            try {
                target.anchorData = reader.readShortArray(1);
                target.regions = reader.readShortMatrix(2);
                target.partOffsets = reader.readShortMatrix(2);
                target.offsets = reader.readShortMatrix(2);
                target.positions = reader.readShortMatrix(1);
                target.childRefs = reader.readShortMatrix(1);
                target.frameIndices = reader.readShortMatrix(1);
                target.durations = reader.readShortMatrix(2);
                target.sequences = reader.readShortMatrix(1);
                target.nextFrames = reader.readShortMatrix(1);
            } catch (Exception e) {
                Exception e1 = e;
                e.printStackTrace();
            }
            if (imageId >= 0) {
                Image image = Game.resources.readImage(imageId);
                target = sprite;
                sprite.image = image;
            }
        } catch (Exception e) {
        }
        return sprite;
    }

    /**
     * Reads the tables without an image, then builds the image with Game.decodeImage from the raw
     * bytes of imageId together with data. If that throws, image stays null.
     */
    static AnimatedSprite loadSpriteData(int resId, int imageId, byte[] data) {
        AnimatedSprite sprite = loadSprite(resId, -1);
        try {
            Image image = Game.decodeImage(Game.resources.readBytes(imageId), data);
            AnimatedSprite animatedSprite = sprite;
            sprite.image = image;
        } catch (Exception e) {
        }
        return sprite;
    }

    /**
     * A negative id is ignored and the previous frame stays. Transforms 4 to 7 turn the frame by a
     * quarter turn, so width and height swap: a 30 by 10 frame under transform 5 gives frameW 10
     * and frameH 30.
     */
    final void setFrame(int frame) {
        if (frame < 0) {
            return;
        }
        this.animIndex = frame;
        if (this.flip != 0 && this.flip != 2 && (this.flip == 5 || this.flip == 6 || this.flip == 7
                || this.flip == 4)) {
            this.frameW = this.offsets[frame][1];
            this.frameH = this.offsets[frame][0];
            return;
        }
        this.frameW = this.offsets[frame][0];
        this.frameH = this.offsets[frame][1];
    }

    /**
     * Example: a duration of 100 with speedLimit 2048 becomes 100 * 1024 / 2048 = 50, so a higher
     * limit shortens frames. Without duration tables, frameLength is left unchanged.
     */
    private void updateDuration() {
        if (this.durations != null) {
            this.frameLength = this.durations[this.seqFrame][this.frameIndex];
            if (this.speedLimit > 0) {
                this.frameLength = this.frameLength << 10;
                this.frameLength /= this.speedLimit;
            }
            this.frameTimer = 0;
        }
    }

    final void setSpeedLimit(int limit) {
        if (limit < this.minSpeed) {
            limit = this.minSpeed;
        }
        this.speedLimit = limit;
    }

    /**
     * The transform is stored before setFrame is called, so the frame size follows the new
     * orientation.
     */
    final void setSequence(int sequence) {
        if (sequence >= 0) {
            this.seqIndex = sequence;
            this.seqFrame = this.sequences[this.seqIndex][0];
            this.frameIndex = 0;
            short newFlip = this.sequences[this.seqIndex][1];
            AnimatedSprite self = this;
            if (self.flip != newFlip) {
                self.flip = newFlip;
            }
            this.setFrame(this.frameIndices[this.seqFrame][0]);
            this.updateDuration();
        } else {
            // Any negative sequence stops the animation; -2 also hides the sprite.
            if (sequence == -2) {
                int l = 0;
                AnimatedSprite self = this;
                if (active) {
                    self.active = false;
                }
            }
            this.seqIndex = sequence;
        }
        this.changed = true;
    }

    /**
     * Succeeds only while the sprite is enabled, a sequence is running, and the branch exists and
     * is non-negative. With a row {3, -1}, branch 0 switches to sequence 3, while branch 1 returns
     * false and changes nothing.
     */
    final boolean trySequence(int branch) {
        int choice = 0;
        choice = branch;
        short next;
        AnimatedSprite self = this;
        if (enabled && self.seqIndex >= 0 && self.nextFrames[self.seqIndex].length > choice
                && (next = self.nextFrames[self.seqIndex][choice]) >= 0) {
            self.setSequence(next);
            return true;
        }
        return false;
    }

    /**
     * Jumps to a frame of the current sequence row and restarts its timer; index must lie within
     * that row.
     */
    final void setFrameIndex(int index) {
        this.frameTimer = 0;
        this.frameIndex = index;
        this.setFrame(this.frameIndices[this.seqFrame][this.frameIndex]);
        this.updateDuration();
    }

    /**
     * The timer runs only when a duration is set, the sprite is enabled and a sequence is active.
     * A call takes at most one frame step, and the timer restarts at 0, so leftover time is
     * dropped. Returns seqIndex after any switch so the caller can see the change.
     */
    final int advance(int delta) {
        this.remaining -= delta;
        if (this.frameLength > 0 && this.enabled && this.seqIndex >= 0) {
            this.frameTimer += delta;
            if (this.frameTimer >= this.frameLength) {
                this.frameTimer = 0;
                this.frameIndex++;
                this.frameChanged = true;
                // Past the last frame, the pending branch or else the default follow-up is
                // started. A negative default stops the animation.
                if (this.frameIndex >= this.frameIndices[this.seqFrame].length) {
                    this.changed = true;
                    if (this.pendingNext != -1) {
                        short next;
                        if ((next = nextFrames[seqIndex][pendingNext]) >= 0) {
                            setSequence(next);
                        } else {
                            setSequence(nextFrames[seqIndex][0]);
                        }
                        pendingNext = -1;
                    } else {
                        setSequence(nextFrames[seqIndex][0]);
                    }
                } else {
                    setFrame(frameIndices[seqFrame][frameIndex]);
                    updateDuration();
                }
            }
        }
        return seqIndex;
    }

    /**
     * Shares the source's table arrays and image by reference. It then sizes the current frame
     * from the source's frame id under this sprite's own transform. Sequence, timers and position
     * are not taken from the source.
     */
    final void copyFrom(AnimatedSprite source) {
        this.anchorData = source.anchorData;
        this.regions = source.regions;
        this.partOffsets = source.partOffsets;
        this.offsets = source.offsets;
        this.positions = source.positions;
        this.childRefs = source.childRefs;
        this.frameIndices = source.frameIndices;
        this.durations = source.durations;
        this.sequences = source.sequences;
        this.nextFrames = source.nextFrames;
        this.width = source.width;
        Image sourceImage = source.image;
        AnimatedSprite self = this;
        this.image = sourceImage;
        this.setFrame(source.animIndex);
    }

    /**
     * dx and dy are in sub-pixel units. setPos resets sub-pixels to a whole-pixel multiple, so the
     * exact sums are stored afterwards. With Game.scale 1000, subX 1500 and dx 700 give posX 2,
     * while subX keeps 2200.
     */
    final void moveBy(int dx, int dy) {
        int newSubX = this.subX + dx;
        int newSubY = this.subY + dy;
        this.setPos(newSubX / Game.scale, newSubY / Game.scale);
        this.subX = newSubX;
        this.subY = newSubY;
    }

    /**
     * Resets the sub-pixel position to an exact multiple of Game.scale, dropping any fraction.
     */
    final void setPos(int x, int y) {
        this.posX = x;
        this.posY = y;
        this.subX = this.posX * Game.scale;
        this.subY = this.posY * Game.scale;
    }

    final void offsetBy(int dx, int dy) {
        this.setPos(this.posX + dx, this.posY + dy);
    }

    static void drawRegion(Image sheet, Graphics graphics, int regionX, int regionY, int regionWidth,
            int regionHeight, int flip, int screenX, int screenY, int anchor) {
        graphics.drawRegion(sheet, regionX, regionY, regionWidth, regionHeight, 0, screenX, screenY,
                anchor);
    }

    static void drawRegionAt(Image sheet, Graphics graphics, short[] region, int flip, int screenX,
            int screenY, int anchor) {
        graphics.drawRegion(sheet, region[0], region[1], region[2], region[3],
                0, screenX, screenY, anchor);
    }

    /**
     * Clips to the whole screen and applies no offsets.
     */
    final void draw(Graphics graphics) {
        this.drawFrame(graphics, 0, 0, Game.screenWidth, Game.screenHeight, 0, 0, false);
    }

    /**
     * Reads drawX and drawY, so it must run after drawFrame has computed them. Under transform 2
     * the x offset is measured from the right edge: with drawX 100, frameW 40 and offset 10, a
     * child sits at 110, or at 130 when mirrored. Children take this sprite's transform and are
     * drawn in child mode. Empty child slots are skipped.
     */
    final void drawChildren(Graphics graphics, int x, int z, int clipW, int clipH, int w, int h) {
        if (animIndex < childRefs.length && childRefs[animIndex] != null) {
            short[] refs = childRefs[animIndex];
            for (int idx = 0; idx < refs.length; idx += 4) {
                AnimatedSprite child;
                if ((child = children[refs[idx]]) != null) {
                    child.setFrame(refs[idx + 1]);
                    child.posY = drawY + refs[idx + 3];
                    if (flip == 2) {
                        child.posX = drawX + frameW - refs[idx + 2];
                    } else {
                        child.posX = drawX + refs[idx + 2];
                    }
                    child.flip = flip;
                    child.drawFrame(graphics, x, z, clipW, clipH, w, h, true);
                }
            }
        }
    }

    /**
     * x and z shift the drawing and set the clip origin, while w and h are subtracted from the
     * position.
     */
    final void drawFrame(Graphics graphics, int x, int z, int clipW, int clipH, int w, int h,
            boolean horizontal) {
        if (enabled && active) {
            // The size is reset to unrotated values for the pivot maths; swapFlag restores the
            // rotated values at the end.
            frameW = offsets[animIndex][0];
            frameH = offsets[animIndex][1];
            drawX = posX + x - w;
            drawY = posY + z - h;
            // dx and dy give the pivot relative to the frame's anchor point.
            int dx = positions[animIndex][0]
                    - Game.toScreenX(frameW, anchorData[0]);
            int dy = positions[animIndex][1]
                    - Game.toScreenY(frameH, anchorData[0]);
            int swapFlag = 0;
            // Each transform shifts the origin by its own rule. Quarter turns swap the roles of dx
            // and dy and set swapFlag.
            if (!horizontal) {
                if (flip == 0) {
                    drawY += dy;
                    drawX += dx;
                } else if (flip == 2) {
                    drawY += dy;
                    drawX += width - frameW - dx + 1;
                } else if (flip == 5) {
                    drawY += dx;
                    drawX += -dy - frameH + 1;
                    swapFlag = 1;
                } else if (flip == 3) {
                    drawY += -dy - frameH + 1;
                    drawX += -dx - frameW + 1;
                } else if (flip == 6) {
                    drawY += -dx - frameW + 1;
                    drawX += dy;
                    swapFlag = 1;
                } else if (flip == 7) {
                    drawY += -frameW - dx + 1;
                    drawX += width - dy - frameH + 1;
                    swapFlag = 1;
                } else if (flip == 1) {
                    drawY += -dy - frameH + 1;
                    drawX += width + dx;
                } else if (flip == 4) {
                    drawY += dx;
                    drawX += width + dy;
                    swapFlag = 1;
                }
            } else {
                // In child mode the parent has already set posX and posY, so only this frame's
                // attach point is subtracted.
                short[] rect = childRefs[animIndex];
                drawY = posY - rect[3];
                if (flip == 2) {
                    drawX = posX - frameW + rect[2];
                } else {
                    drawX = posX - rect[2];
                }
            }
            if (childRefs != null && drawAfter) {
                drawChildren(graphics, x, z, clipW, clipH, w, h);
            }
            graphics.setClip(x, z, clipW, clipH);
            // Under transform 0, parts are placed from the left. Any other transform mirrors the x
            // offset inside the frame: with frameW 40, offset 5 and width 10, a part lands at
            // drawX + 5 untransformed and at drawX + 25 otherwise.
            for (int offset = 0; offset < partOffsets[animIndex].length; offset += 3) {
                short part = partOffsets[animIndex][offset];
                short[] region = regions[part];
                int partY = drawY + partOffsets[animIndex][offset + 2];
                int partX;
                if (flip == 0) {
                    partX = drawX + partOffsets[animIndex][offset + 1];
                } else {
                    partX = drawX + (frameW - partOffsets[animIndex][offset + 1]) - region[2];
                }
                // Anchor 20 is Graphics.TOP | Graphics.LEFT.
                graphics.drawRegion(image, region[0], region[1], region[2],
                        region[3], flip, partX, partY, 20);
            }
            if (childRefs != null && !drawAfter) {
                drawChildren(graphics, x, z, clipW, clipH, w, h);
            }
            if (swapFlag != 0) {
                frameW = offsets[animIndex][1];
                frameH = offsets[animIndex][0];
            }
            bottom = drawY + h - z;
        }
    }

}
