/*
 * Simulates a bouncing sprite in 14-bit fixed point. update moves it sideways at a constant pixel
 * rate and vertically along a parabola measured from groundY, keeps it inside 0..maxX and 0..maxY,
 * and restarts the arc when it reaches the bottom. collide lets a caller test an overlap with a
 * rectangle and then steer or relaunch the ball. draw shows the animation cell that update picks.
 * toString and restore carry the motion state as a comma-separated record, so both must use the
 * same field order.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Ball {
    /**
     * Initial upward speed of each arc in pixels per second, indexed by tier, so tier must be 0 to
     * 3; landings and soft hits subtract from it.
     */
    private final int[] levelHeights = {95, 109, 127, 152};
    /**
     * Per-tier coefficient of the squared-time term. For example, at tier 0 the ball is 95 - 24 =
     * 71 pixels above groundY after one second and peaks near 95 / 48, about 2 seconds. toFixed is
     * static so this static initializer can call it.
     */
    public static final int[] speeds = {toFixed(24), toFixed(31), toFixed(42), toFixed(61)};
    private final int moveScale;
    private int posX;
    private int posY;
    private int direction;
    private int wallHits;
    private int maxX;
    private int maxY;
    /**
     * Launch height of the current arc; update recomputes posY from it and timer on every call.
     */
    private int groundY;
    private int width;
    private int height;
    private int count;
    private int jumpHeight;
    /**
     * Seconds since the current arc began, in fixed point; setting it to 0 starts a new arc.
     */
    private int timer;
    private int frame;
    private int bounceCount;
    /**
     * Counts soft top hits since the last full relaunch or landing; above 3, collide ignores soft
     * hits.
     */
    private int hitStreak;
    private int tier;
    /**
     * 0.091 seconds in fixed point, about 1490.
     */
    private int period;
    private boolean landed;
    private boolean movingRight;
    private Image image;

    /**
     * Sets only tier, period and image; position, bounds, direction and jump height stay zero
     * until restore fills them.
     */
    public Ball(int tier) {
        this.moveScale = 30;
        this.tier = tier;
        this.period = fixedDiv(toFixed(91), toFixed(1000));
        this.loadImage();
    }

    /**
     * Starts at rest on startY, moving right, with the full arc for its tier; maxX and maxY are
     * the right and bottom limits.
     */
    public Ball(int startX, int startY, int maxX, int maxY, int tier) {
        this.moveScale = 30;
        this.posX = startX;
        this.groundY = startY;
        this.posY = startY;
        this.direction = 1;
        this.wallHits = 1;
        this.updateDirection();
        this.maxX = maxX;
        this.maxY = maxY;
        this.tier = tier;
        this.period = fixedDiv(toFixed(91), toFixed(1000));
        this.hitStreak = 0;
        this.bounceCount = 0;
        this.timer = 0;
        this.count = 0;
        this.jumpHeight = this.levelHeights[tier];
        this.loadImage();
    }

    /**
     * The strip holds five frames side by side, so width is a fifth of the image width. A failed
     * load is swallowed, which leaves image null and width and height at 0.
     */
    private void loadImage() {
        try {
            this.image = Image.createImage("/game/ball.png");
            this.width = this.image.getWidth() / 5;
            this.height = this.image.getHeight();
        } catch (Exception e) {
        }
    }

    /**
     * The 13-by-13 clip exposes one cell, and shifting the strip left by frame * 13 brings that
     * cell under it; frame 2 draws the strip at posX - 26. The clip is then reset to the full
     * 176-by-208 area.
     */
    public void draw(Graphics g) {
        g.setClip(this.posX, this.posY, 13, 13);
        g.drawImage(this.image, this.posX - this.frame * 13, this.posY, 20);
        g.setClip(0, 0, 176, 208);
    }

    private void updateDirection() {
        if (this.direction > 0) {
            this.movingRight = true;
        } else {
            this.movingRight = false;
        }
    }

    public void update(int deltaTime) {
        // deltaTime is in milliseconds, so this adds seconds in fixed point; 50 ms adds 819, which
        // is 0.05 * 16384.
        this.timer = this.timer + this.fixedDiv(this.toFixed(deltaTime), this.toFixed(1000));
        // Integer pixels: 50 ms moves 50 * 30 / 1000 = 1 pixel, and frames under 34 ms move 0.
        this.posX = this.posX + this.direction * (deltaTime * this.moveScale / 1000);
        // Height above groundY is jumpHeight * t - speed * t², converted to pixels and subtracted
        // because screen y grows downward.
        int jumpY = this.fixedMul(this.toFixed(this.jumpHeight), this.timer);
        jumpY = jumpY - this.fixedMul(speeds[this.tier], this.fixedMul(this.timer, this.timer));
        this.posY = this.groundY - this.fromFixed(jumpY);
        if (this.posX < 0) {
            this.direction = 1;
            this.posX = 0;
        } else if (this.posX + this.width > this.maxX) {
            this.direction = -1;
            this.posX = this.maxX - this.width;
        }

        this.updateDirection();
        // Reaching the bottom sets the ball on the floor and starts a new arc, 10 pixels per
        // second weaker for each landing counted in bounceCount. landed stays true only for this
        // update.
        if (this.posY + this.height > this.maxY) {
            this.landed = true;
            ++this.bounceCount;
            this.hitStreak = 0;
            this.jumpHeight = this.levelHeights[this.tier] - this.bounceCount * 10;
            this.timer = 0;
            this.groundY = this.maxY - this.height;
            this.posY = this.groundY;
        } else {
            // Any airborne update clears bounceCount, so only landings in back-to-back updates
            // weaken the arc further.
            this.landed = false;
            this.bounceCount = 0;
            // Only the position is clamped at the top edge; the arc carries on and gravity brings
            // the ball back down.
            if (this.posY < 0) {
                this.wallHits = 1;
                this.posY = 0;
            }
        }

        // Frames run forward while the ball moves right and backward while it moves left, wrapping
        // within 0..4.
        if (this.movingRight) {
            ++this.frame;
            if (this.frame > 4) {
                this.frame = 0;
            }
        } else {
            --this.frame;
            if (this.frame < 0) {
                this.frame = 4;
            }
        }

    }

    /**
     * Returns true when the two boxes overlap, edges included, after adjusting the motion. onTop
     * with bounceHigh always relaunches, onTop alone gives weaker relaunches, and neither flag
     * treats the target as a solid side obstacle.
     */
    public boolean collide(int targetX, int targetY, int targetWidth, int targetHeight, boolean onTop, boolean bounceHigh) {
        boolean withinY = this.posY + this.height >= targetY && this.posY <= targetY + targetHeight;
        boolean withinX = this.posX + this.width >= targetX && this.posX <= targetX + targetWidth;
        if (withinY && withinX) {
            int centerX = this.posX + (this.width >> 1);
            int centerY = this.posY + (this.height >> 1);
            // The centre counts as above the target when it is within the top quarter, plus 20
            // pixels with both flags set. For example, a 40-pixel target at y 100 gives a limit of
            // 110, or 130 with both flags.
            if (centerY <= targetY + (targetHeight >> 2) + (!onTop || !bounceHigh ? 0 : 20)) {
                if (onTop) {
                    if (bounceHigh) {
                        this.hitStreak = 0;
                        this.jumpHeight = this.levelHeights[this.tier];
                        this.timer = 0;
                        this.groundY = this.posY;
                    } else if (this.hitStreak > 3) {
                        return false;
                    } else if (this.timer > this.period * 3) {
                        ++this.hitStreak;
                        this.jumpHeight = this.levelHeights[this.tier] - 4 * (this.hitStreak * this.hitStreak);
                        this.timer = 0;
                        this.groundY = this.posY;
                    }
                }

                // The quarter of the target under the centre steers the ball: the left quarter
                // sends it left, the right quarter sends it right, and the middle half keeps its
                // direction.
                if (centerX <= targetX + (targetWidth >> 2)) {
                    this.direction = -1;
                } else if (centerX > targetX + (targetWidth * 3 >> 2)) {
                    this.direction = 1;
                }
            } else if (!onTop && centerY <= targetY + (targetHeight * 3 >> 2)) {
                this.direction = -this.direction;
            } else if (!onTop) {
                this.wallHits = 1;
                if (centerX <= targetX + (targetWidth >> 2)) {
                    this.direction = -1;
                } else if (centerX > targetX + (targetWidth * 3 >> 2)) {
                    this.direction = 1;
                }
            }

            return true;
        } else {
            return false;
        }
    }

    public boolean hasLanded() {
        return this.landed;
    }

    // Fixed-point helpers with 14 fractional bits.
    private static  int toFixed(int value) {
        return value << 14;
    }

    private int fromFixed(int value) {
        return value >> 14;
    }

    /**
     * Widening to long keeps the product, which has 28 fraction bits, from overflowing before it
     * is shifted back.
     */
    private int fixedMul(int a, int b) {
        return (int)(((long)a * (long)b) >> 14);
    }

    /**
     * Shifting a up 28 bits before dividing and down 14 after leaves the quotient with 14 fraction
     * bits; b must not be 0.
     */
    private int fixedDiv(int a, int b) {
        return (int) (((((long)a << 28) / b) >> 14));
    }

    /**
     * Thirteen fields in the order restore reads them; the trailing ',.' ends the record. width,
     * height, tier and the image are not stored and come from the constructor.
     */
    public String toString() {
        return this.posX + "," + this.posY + "," + this.maxX + "," + this.maxY + "," + this.direction + "," + this.wallHits + "," + this.count + "," + this.jumpHeight + "," + this.timer + "," + this.bounceCount + "," + this.hitStreak + "," + this.groundY + "," + this.landed + ",.";
    }

    /**
     * Each pass splits off the text before the next comma and assigns it by position, stopping
     * when no comma remains. Without the '.', the comma after landed is the last one. Indexes past
     * 12 are ignored.
     */
    public void restore(String line) {
        int index = 0;
        while(Game.contains(line, ',')) {
            String[] parts = Game.splitOnce(line, ',');
            switch(index) {
            case 0:
                this.posX = Integer.parseInt(parts[0]);
                break;
            case 1:
                this.posY = Integer.parseInt(parts[0]);
                break;
            case 2:
                this.maxX = Integer.parseInt(parts[0]);
                break;
            case 3:
                this.maxY = Integer.parseInt(parts[0]);
                break;
            case 4:
                this.direction = Integer.parseInt(parts[0]);
                this.updateDirection();
                break;
            case 5:
                this.wallHits = Integer.parseInt(parts[0]);
                break;
            case 6:
                this.count = Integer.parseInt(parts[0]);
                break;
            case 7:
                this.jumpHeight = Integer.parseInt(parts[0]);
                break;
            case 8:
                this.timer = Integer.parseInt(parts[0]);
                break;
            case 9:
                this.bounceCount = Integer.parseInt(parts[0]);
                break;
            case 10:
                this.hitStreak = Integer.parseInt(parts[0]);
                break;
            case 11:
                this.groundY = Integer.parseInt(parts[0]);
                break;
            case 12:
                this.landed = parts[0].equals("true");
            }

            line = parts[1];
            ++index;
        }
    }

    /**
     * Puts the bottom edge at the given y; groundY and timer are untouched, so the next update
     * recomputes posY from them.
     */
    public void setBottomY(int bottom) {
        this.posY = bottom - this.height;
    }
}
