import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Holds up to maxBlocks targets at random positions. Each one also shows its lane in a row of five
 * 14-pixel cells at y 188.
 */
public class BlockField {
	private final int columns = 5;
	private Block blocks[];
	private int cellWidth;
	private int cellHeight;
	private int level;
	private int spawnTimer;
	private int maxBlocks;
	private int spawnRange;
	private int activeCount;
	private int nextFrame;
	private int difficulty;
	private boolean fadedFlag;
	private Random random;
	private Image spriteSheet;

	public BlockField(Image sprites) {
		random = new Random();
		spriteSheet = sprites;
		// The sheet holds five frames side by side, so a 100-pixel-wide sheet gives 20-pixel
		// cells.
		cellWidth = spriteSheet.getWidth() / 5;
		cellHeight = spriteSheet.getHeight();
	}

	public void startLevel(int lvl, int diff) {
		level = lvl;
		difficulty = diff;
		// Levels 0 to 7 give 1 to 4 blocks and higher levels give 5. spawnRange is 100 - 10 *
		// level, so level 3 gives 70.
		maxBlocks = blockCountForLevel(level);
		spawnRange = spawnIntervalFor(level);
		blocks = new Block[maxBlocks];
		nextFrame = 0;
		activeCount = 0;
		spawnBlock();
	}

	public void update() {
		if(activeCount == 0) {
			spawnBlock();
		} else {
			// A new block needs the minimum delay to have passed, a free slot and a roll of 0,
			// about 1 chance in spawnRange per tick.
			if(spawnTimer > Block.frameDelays[difficulty] / 455 && activeCount < maxBlocks && Math.abs(random.nextInt() % spawnRange) < 1)
				spawnBlock();
			else
				spawnTimer++;
		}
		for(int i = 0; i < blocks.length; i++)
			if(blocks[i] != null) {
				blocks[i].update();
				// Fading blocks are dropped, and the loss is reported once through consumeFadedFlag.
				if(blocks[i].isFading()) {
					fadedFlag = true;
					removeBlock(i);
				}
			}

	}

	private void spawnBlock() {
		if(activeCount == maxBlocks)
			return;
		for(int j = 0; j != blocks.length; j++)
			if(blocks[j] == null) {
				// nextFrame picks the sprite frame and cycles 0 to 4.
				blocks[j] = new Block(randomSpawnPosition(), nextFrame, difficulty);
				activeCount++;
				nextFrame = nextFrame + 1 != 5 ? nextFrame + 1 : 0;
				spawnTimer = 0;
				break;
			}

	}

	/**
	 * x is 0 to 159 and y is 40 to 99. The draw is repeated while it lies within 20 pixels
	 * horizontally of an existing block.
	 */
	private int[] randomSpawnPosition() {
		int position[] = {
				Math.abs(random.nextInt() % 160), Math.abs(random.nextInt() % 60) + 40
		};
		for(int i = 0; i < blocks.length; i++)
			if(blocks[i] != null && Math.abs(blocks[i].getX() - position[0]) <= 20) {
				position = randomSpawnPosition();
				break;
			}

		return position;
	}

	private int spawnIntervalFor(int lvl) {
		return 100 - lvl * 10;
	}

	private int blockCountForLevel(int lvl) {
		switch(lvl) {
		case 0: // '\0'
		case 1: // '\001'
			return 1;

		case 2: // '\002'
		case 3: // '\003'
			return 2;

		case 4: // '\004'
		case 5: // '\005'
			return 3;

		case 6: // '\006'
		case 7: // '\007'
			return 4;
		}
		return 5;
	}

	public void paint(Graphics graphics) {
		for(int col = 0; col < 5; col++)
			graphics.drawRect(2 + col * 14, 188, 14, 14);

		for(int i = 0; i < blocks.length; i++)
			if(blocks[i] != null) {
				if(blocks[i].isVisible()) {
					graphics.setClip(blocks[i].getX(), blocks[i].getY(), cellWidth, cellHeight);
					graphics.drawImage(spriteSheet, -(blocks[i].getFrame() * cellWidth) + blocks[i].getX(), blocks[i].getY(), 20);
				}
				// The lane cell moves left as the lane counts down from 4.
				graphics.setClip(3 + blocks[i].getLane() * 14, 189, 13, 13);
				graphics.drawImage(spriteSheet, -(blocks[i].getFrame() * cellWidth) + blocks[i].getLane() * 14 + 2, 188, 20);
				graphics.setClip(0, 0, 128, 128);
			}

	}

	public int checkHit(Ball player) {
		int awardedPoints = 0;
		for(int i = 0; i < blocks.length; i++)
			if(blocks[i] != null && blocks[i].isHittable() && player.collide(blocks[i].getX(), blocks[i].getY(), cellWidth, cellHeight, false, false)) {
				awardedPoints = pointsFor(blocks[i].getLane());
				removeBlock(i);
				i = blocks.length;
			}

		return awardedPoints;
	}

	/**
	 * Lane 4 gives 200, lane 3 gives 100, lane 2 gives 75, lane 1 gives 50, and any other lane
	 * gives 25.
	 */
	private int pointsFor(int lane) {
		switch(lane) {
		case 1: // '\001'
			return 50;

		case 2: // '\002'
			return 75;

		case 3: // '\003'
			return 100;

		case 4: // '\004'
			return 200;
		}
		return 25;
	}

	public boolean consumeFadedFlag() {
		if(fadedFlag) {
			fadedFlag = false;
			return true;
		} else {
			return false;
		}
	}

	private void removeBlock(int id) {
		blocks[id] = null;
		activeCount--;
	}

	public String toString() {
		String bFieldState = new String();
		// Header "spawnTimer,nextFrame,fadedFlag,." followed by one record per block, in the format
		// loadState reads.
		bFieldState = new StringBuffer().append(bFieldState).append(spawnTimer).append(",").append(nextFrame).append(",").append(fadedFlag).append(",.").toString();
		for(int i = 0; i < blocks.length; i++)
			if(blocks[i] != null)
				bFieldState = new StringBuffer().append(bFieldState).append(blocks[i].toString()).toString();

		return bFieldState;
	}

	public void loadState(String data, int newGame) {
		switch(newGame) {
		case 0: // '\0'
			// Removes the block that startLevel always spawns at slot 0, before the saved blocks are
			// added.
			removeBlock(0);
			for(int j = 0; Game.contains(data, ',');) {
				String load[] = Game.splitOnce(data, ',');
				switch(j) {
				case 0: // '\0'
					spawnTimer = Integer.parseInt(load[0]);
					break;

				case 1: // '\001'
					nextFrame = Integer.parseInt(load[0]);
					break;

				case 2: // '\002'
					fadedFlag = load[0].equals("true");
					break;
				}
				data = load[1];
				j++;
			}
			break;

		case 1: // '\001'
			// Restored blocks fill slots from activeCount upward.
			blocks[activeCount] = new Block(difficulty);
			blocks[activeCount++].loadState(data);
			break;
		}
	}
}
