/**
 * Holds one block's position, sprite frame, age in ticks, lane and visibility, and advances them
 * through update. The level picks a delay from frameDelays that sets how fast lane counts down and
 * when blinking starts. Hittability, blinking and fading all follow from age and level, and
 * toString and loadState carry the state across saves.
 */
public class Block {
	private int x;
	private int y;
	private int frame;
	private int age;
	private int lane;
	private int level;
	private boolean visible;
	public static final int[] frameDelays = {
		14400, 11250, 8750, 7000
	};
	/**
	 * All other fields stay at their defaults, so visible is false and lane is 0 until loadState
	 * fills them.
	 */
	public Block(int lvl) {
		level = lvl;
	}

	public Block(int coord[], int spriteFrame, int lvl) {
		x = coord[0];
		y = coord[1];
		frame = spriteFrame;
		level = lvl;
		age = 0;
		lane = 4;
		visible = true;
	}

	public boolean isVisible() {
		return visible;
	}

	public void update() {
		age++;
		// At level 0 this is every 14400 / 455 = 31 ticks, so lane drops from 4 to 3 at age 31.
		if(age % (frameDelays[level] / 455) == 0)
			lane--;
		if(isBlinking() && age % 5 == 0)
			visible = !visible;
	}

	public boolean isHittable() {
		return age > 10;
	}

	public int getX() {
		return x;
	}

	public int getY() {
		return y;
	}

	public int getFrame() {
		return frame;
	}

	public int getLane() {
		return lane;
	}

	public boolean isBlinking() {
		// At level 0 the second blink phase starts at 57600 / 455 = 126, four lane steps in.
		return !isHittable() || age >= 4 * frameDelays[level] / 455;
	}

	public boolean isFading() {
		// 91 is 455 / 5, so a block fades after five lane steps. At level 0 that is age 158.
		return age >= frameDelays[level] / 91;
	}

	public String toString() {
		// Field order must match loadState. Each field ends in ',' and the block record ends in
		// '.'.
		return new StringBuffer().append(x).append(",").append(y).append(",").append(frame).append(",").append(age).append(",").append(lane).append(",").append(visible).append(",.").toString();
	}

	public void loadState(String data) {
		for(int i = 0; Game.contains(data, ',');) {
			String fields[] = Game.splitOnce(data, ',');
			// i counts fields in toString order; text after the sixth field matches no case.
			switch(i) {
			case 0: // '\0'
				x = Integer.parseInt(fields[0]);
				break;

			case 1: // '\001'
				y = Integer.parseInt(fields[0]);
				break;

			case 2: // '\002'
				frame = Integer.parseInt(fields[0]);
				break;

			case 3: // '\003'
				age = Integer.parseInt(fields[0]);
				break;

			case 4: // '\004'
				lane = Integer.parseInt(fields[0]);
				break;

			case 5: // '\005'
				visible = fields[0].equals("true");
				break;
			}
			data = fields[1];
			i++;
		}

		data = null;
	}

}
