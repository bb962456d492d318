/*
 * Steps a bar or dial gauge once per tick through onStep, as BaseScreen.updateSprites does for its
 * overlays, takes presses through handleInput, and draws only while visible. The constructor picks
 * the mode. Bar mode sizes itself from frames, so frames must be set before setSize runs. reset
 * restores startValue and clears the dial's phase and count.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Gauge sprite with two modes.
 *
 * <p>Bar mode (0): a horizontal bar drawn from two image regions; its value
 * drains every tick and is pushed up by input.
 *
 * <p>Dial mode (1): accumulates ticks while running and draws four dots
 * along the dial's hand.
 */
final class Gauge extends BaseSprite
{
	private int mode;
	private Image icon;
	int maxValue, minValue;
	private int startValue;
	int midValue;
	private int stepSize;
	int multiplier;
	private int maxStep;
	int range, speed, value;
	private short[][] frames;
	private int frameIndex, frameOffset, barWidth, barHeight;
	int phase;
	private int accumulated;
	private Image fillImage;

	Gauge() {
        mode = 0;
        maxValue = 30000;
        minValue = 3000;
        startValue = 3000;
        midValue = 3500;
        stepSize = 75;
        multiplier = 7;
        maxStep = 300;
        range = 750;
        speed = 8;
    }

	Gauge(Image image, short[][] regions) {
        mode = 0;
        maxValue = 30000;
        minValue = 3000;
        startValue = 3000;
        midValue = 3500;
        stepSize = 75;
        multiplier = 7;
        maxStep = 300;
        range = 750;
        speed = 8;
        icon = image;
        frames = regions;
        setSize(Game.screenWidth - 82 - 10, 0);
    }

	Gauge(Image image, Image image2) {
        mode = 0;
        maxValue = 30000;
        minValue = 3000;
        startValue = 3000;
        midValue = 3500;
        stepSize = 75;
        multiplier = 7;
        maxStep = 300;
        range = 750;
        speed = 8;
        // mode is set before setSize, so the dial takes the plain size branch and does not read
        // frames, which this constructor leaves unset.
        mode = 1;
        icon = image;
        fillImage = image2;
        setAnchor(36);
        setSize(image.getWidth(), image.getHeight());
        startValue = 20;
    }

	/**
	 * Value as a fraction of range in 1/1024 units: 375 of 750 gives 512.
	 */
	final int getProgress() {
        return (value << 10) / range;
    }
	    
    final void setSize(int width, int height) {
        if (mode == 0) {
            frameIndex = 0;
            frameOffset = 0;
            barWidth = width;
            barHeight = frames[0][3];
            super.setSize(width, barHeight);
        } else {
            super.setSize(width, height);
        }
    }
	
    final void setValue(int i)
    {
        // Clamps to minValue..maxValue, which is 3000..30000 by default.
        value = Game.clamp(i, minValue, maxValue);
    }

	final void reset() {
        value = startValue;
        phase = 0;
        accumulated = 0;
    }

    final int getAccumulated() {
        // Dial count per unit of value; handleInput caps it at 80.
        return accumulated / value;
    }

    final void onStep(int ticks) {
        if (!visible) {
            return;
        }
        if (mode == 0) {
        	// The bar drains by speed per tick: 8 * 20 = 160 for a 20-tick step with the defaults.
        	setValue(value - (speed * ticks));
        } else if (phase == 1) {
            accumulated += ticks;
        }
    }

    final int handleInput(int press) {
        if (!visible) {
            return 0;
        }
        if (mode == 0 && press == 1) {
            // Each press adds less as the bar fills, never less than maxStep and never more than
            // midValue: at 3000 the push is 3500, and at 10500 it is 3500 - 100 * 7 = 2800.
            int delta = Game.clamp((midValue - (((value - minValue) / stepSize) * multiplier)), maxStep, midValue);
            setValue(value + delta);
        }
        if (mode == 1) {
            // This test comes before the start test, so the start press (2) does not also stop the
            // dial in the same call; any later press other than 2 stops it.
            if (phase == 1 && press != 2) {
                phase = 2;
            }
            if (phase == 0 && press == 2) {
                phase = 1;
            }
            // Reaching 80 stops the dial and pins accumulated at value * 80, so getAccumulated
            // returns exactly 80.
            if (getAccumulated() >= 80) {
                phase = 2;
                accumulated = value * (80);
            }
        }
        return 0;
    }

	final void draw(Graphics g) {
        if (!visible) {
            return;
        }
        Game.resetClip(g);
        if (mode == 0) {
            // Fill fraction in 1/1024 units: with barWidth 90 and value 16500, (13500 << 10) /
            // 27000 = 512 and filled = 45. The empty part starts at filled rounded down to a
            // multiple of 3, and the filled part is drawn over it.
            int remaining = ((value - minValue) << 10) / (maxValue - minValue);
            int filled = (barWidth * remaining) >> 10;
            int gapWidth = filled % 3;
            int trimmed = filled - gapWidth;
            Game.drawRegion(g, icon, screenX + trimmed, screenY, barWidth - trimmed, barHeight, frames[0][0], frames[0][1], frames[0][2], frames[0][3]);
            Game.drawRegion(g, icon, screenX, screenY, filled, barHeight, frames[1][0], frames[1][1], frames[1][2], barHeight);
        } else {
        	g.drawImage(icon, screenX, screenY, 20);
            int progress = getAccumulated();
            Game.resetClip(g);
            for (int idx = 0; idx <= 3; idx++) {
                // The four dots use 4, 8, 12 and 16 as the first argument to Game.scaledCos and
                // Game.scaledSin and the dial count as the second. They are placed from just
                // inside the bottom-left corner and drawn with anchor 36 (BOTTOM | LEFT).
                int angle = (4 + (idx << 2));
                int px = (screenX + (int) Game.scaledCos((long) angle, progress) + 2);
                int py = (screenY - (int) Game.scaledSin((long) angle, progress) + height - 2);
                g.drawImage(fillImage, px, py, 36);
            }
        }
    }
}
