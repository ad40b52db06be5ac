import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * A moving kart in a lane. Positions and speeds are 16.16 fixed point, and getPosX() and getPosY()
 * drop the fraction. Status values: 0 is inactive and not drawn, 2 is driving, 3 follows grab(), 4
 * follows release(), and 1 is set by case 3 once motion has ended.
 */
public final class Kart {
	static int payMark;
	static int lossMark = 16777215;
	final static int imgOffsets[] = {
	0, 427, 987, 1568, 2342, 3173, 3963, 4694, 5497, 6089, 6758, 7443, 7896
	};
	final static int imgLengths[] = {
	427, 560, 581, 774, 831, 790, 731, 803, 592, 669, 685, 453, 448	
	};
	/**
	 * Frames per image. Frames are stacked vertically, each one image height / imgFrames pixels tall.
	 */
	static int imgFrames[] = {
	1, 2, 2, 3, 3, 3, 3, 3, 2, 2, 1, 1, 1 
	};
	int cutoffPicks = 0;
	static int imgLevel = -1;
	static Image[] img = new Image[13];
	
	Kart[] row;
	// speed, 16.16 fixed point
	int speed;
	// taken off speed while the kart slows, 16.16 fixed point
	int braking;
	// x position, 16.16 fixed point
	int posX;
	// y position, 16.16 fixed point
	int posY;
	int width;
	int kind;
	int frame;
	int mark;
	boolean leftward;
	int status = 0;
	static Racer rider;
	static GameScene scene;
	/**
	 * For each level, the image indexes that randomize() may pick; only these are loaded.
	 */
	static int[][] imgAllow = {
		{3, 6, 7, 8, 9, 11}, 
		{3, 5, 6, 8, 9, 11, 12},
		{1, 2, 3, 4, 5, 6, 8, 10, 12},
		{0, 1, 2, 4, 5, 8, 10, 12}
	};
	
	static int[][] speedAllow = {
		{40, 50, 60, 70, 80, 90, 100, 110, 120},
		{40, 50, 60, 70, 80, 90, 100, 110, 120, 130},
		{40, 50, 60, 70, 80, 90, 100, 110, 120, 130, 140},
		{40, 50, 60, 70, 80, 90, 100, 110, 120, 130, 140, 150, 160, 180, 200}
	};
	
	static int[] speedMax = {
		300, 160, 280, 160, 160, 180, 160, 120, 100, 100, 120, 100, 180
	};
	
	/**
	 * Makes the next three randomize() calls take their target speed from getCutoff(), but only
	 * when mark equals payMark.
	 */
	public final void markBonus() {
		if (mark == payMark) { cutoffPicks = 3; }
	}
	
	public Kart(GameScene pScene, Kart[] pRow, int pX, int pY, boolean pLeftward) {
		scene = pScene;
		// scene must be set first, because both calls read its level. Images must load before
		// randomize(), which reads img[kind].getWidth().
		loadImages(scene.game.level);
		randomize();
		row = pRow;
		leftward = pLeftward;
		posX = pX << 16;
		// A kart with leftward false starts with its right edge at pX instead of its left.
		if (!pLeftward) { posX -= (width << 16); }
		posY = pY << 16;
		status = 2;
	}
	
	/**
	 * The field order must match load() exactly. The final flag records whether the player's Racer
	 * holds this kart.
	 */
	final void save(DataOutputStream pOut) {
		try {
			pOut.writeInt(cutoffPicks);
			pOut.writeInt(speed);
			pOut.writeInt(braking);
			pOut.writeInt(posX);
			pOut.writeInt(posY);
			pOut.writeInt(width);
			pOut.writeInt(kind);
			pOut.writeInt(frame);
			pOut.writeInt(mark);
			pOut.writeBoolean(leftward);
			pOut.writeInt(status);
			pOut.writeBoolean(rider != null && rider.attached == this);
		} catch (Exception e) { System.out.println((new StringBuffer()).append("E:load").append(e.getMessage()).toString()); }
	}
	
	final void load(DataInputStream pIn) {
		try {
			cutoffPicks = pIn.readInt();
			speed = pIn.readInt();
			braking = pIn.readInt();
			posX = pIn.readInt();
			posY = pIn.readInt();
			width = pIn.readInt();
			kind = pIn.readInt();
			frame = pIn.readInt();
			mark = pIn.readInt();
			leftward = pIn.readBoolean();
			status = pIn.readInt();
			if (pIn.readBoolean()) {
				rider = scene.player;
				rider.attached = this;
			}
		} catch (Exception e) { System.out.println((new StringBuffer()).append("E:load").append(e.getMessage()).toString()); }
	}
	
	static final void clearImages() {
		for (int i = 0; i < img.length; i++) {
			img[i] = null;
		}
		imgLevel = -1;
	}

	private static final void loadImages(int pLevel) {
		// Images are kept until the level changes. Then all are dropped and only that
		// level's set is loaded.
		if (imgLevel == pLevel) { return; }
		clearImages();
		imgLevel = pLevel;
		
		for (int i = 0; i < imgAllow[imgLevel].length; i++) {
			int j = imgAllow[imgLevel][i];
			if (img[j] == null) { img[j] = MainCanvas.loadImage(imgOffsets[j], imgLengths[j], 3); }
		}
	}
	private void randomize() {
		Random random = GameScreen.random;
		kind = imgAllow[scene.game.level][Math.abs(random.nextInt()) % imgAllow[scene.game.level].length];
		frame = Math.abs(random.nextInt()) % imgFrames[kind];
		width = img[kind].getWidth();
		if (kind == 0 || kind == 8 || kind == 10 || kind == 11 || kind == 12) {
            mark = lossMark;
 		} else {
 				mark = payMark;
 			}
		speed = speedAllow[scene.game.level][Math.abs(random.nextInt()) % speedAllow[scene.game.level].length];
		// The speed is capped by speedMax for the image and then shifted to 16.16, e.g. 120
		// becomes 7864320.
		speed = Math.min(speedMax[kind], speed);
		speed <<= 16;
		if (cutoffPicks > 0) {
			// This override is not capped by speedMax.
			speed = scene.game.getCutoff(); speed <<= 16;
			cutoffPicks--;
		}
	}
	
	public final void recycle() {
		// Only the first kart in row recycles. It rotates to the end and is placed beyond the
		// kart that was last.
		if (row[0] != this) { return; }
		randomize();
		for (int i = 0; i < row.length - 1; i++) {
			row[i] = row[i + 1];
		}
		row[row.length - 1] = this;
		// Extra spacing of 88 to 263 pixels.
		int gap = 88 + Math.abs(GameScreen.random.nextInt()) % 176;
		int x;
		if (row.length == 1) {
			if (leftward) {
				x = gap + 176;
				posX = x << 16;
			} else {
				x = -(gap + width);
				posX = x << 16;
			}
			status = 2;
			return;
		}
		Kart last = row[row.length - 2];
		if (leftward) {
			x = last.getPosX() + 2 * last.width + gap;
			// Karts with leftward true respawn at or beyond the right screen edge.
			if (x < 176) { x = 176; }
		} else {
			x = last.getPosX() - 2 * width - gap;
			// Other karts respawn fully past the left edge.
			if (x > -width) { x = -width; }
		}
		posX = x << 16;
		status = 2;
	}
	
	final void update(Kart pAhead, int pDelta) {		
		// Motion follows speed - braking, so raising braking toward speed slows the kart and
		// braking == speed halts it. For example, with speed = 80 << 16, braking 0 and pDelta 8:
		// 5120 * 8 / 8 * 5 = 25600, about 0.39 pixels.
		int step = (speed - braking >> 10) * pDelta / 8 * 5;
		posX += leftward ? -step : step;
		switch (status) {
		case 0:
			break;
		case 1:
			break;
		case 2:
			adjustSpeed(pAhead, pDelta);
			// The kart goes inactive once it is wholly past the far edge of the 176-pixel screen.
			if ((!leftward && getPosX() > 176) || (leftward && getPosX() < -width)) {
				status = 0;
			}
			break;
			
		case 3:
			// With no motion left, the kart settles in status 1.
			if (step <= 0) { status = 1; break; }
			if (rider != null) {
				int reach = GameScene.tileWidth;
				int near = GameScene.tileWidth / 8;
				int distance;
				if (leftward) {
					distance = getPosX() - rider.getPosX();
					if (distance > reach) { break; }
				} else {
					distance = rider.getPosX() - (getPosX() + width);
					if (distance > reach) { break; }
				}
				// 0x00140000 is 20 in 16.16. Between an eighth of a tile and a full tile from the
				// racer, braking is held at 20 or less.
				if (distance > near && braking > 0x00140000) {
					braking = 0x00140000;
					break;
				}
			}
			// The step is speedMax * 64 * pDelta, e.g. 160 * 64 = 10240 per unit of pDelta.
			braking += (speedMax[kind] << 16 >> 10) * pDelta;
			if (braking > speed) { braking = speed; }
			break;
			
		case 4:
			braking -= (speedMax[kind] << 16 >> 10) * pDelta;
			if (braking < 0) { braking = 0; status = 2; }
			break;
		}
	}
	
	/**
	 * The gap excludes one kart's width, chosen by direction. Under 22 pixels, braking grows while
	 * the neighbour's speed - braking is smaller; under 2 pixels, the kart halts. Over 44 pixels,
	 * braking eases toward 0, and between 22 and 44 it is left unchanged.
	 */
	private void adjustSpeed(Kart pAhead, int pDelta) {
		if (pAhead == null) {
			if (braking > 0) {
				braking -= (speedMax[kind] << 16 >> 10) * pDelta;
				if (braking < 0) { braking = 0; }
			}
			return;
		}
		int distance = Math.abs(pAhead.getPosX() - getPosX());
		int gap;
		if (leftward) {
			gap = distance - pAhead.width;
		} else {
			gap = distance - width;
		}
		if (gap < 22) {
			if (pAhead.speed - pAhead.braking < speed - braking) {
				braking += (speedMax[kind] << 16 >> 10) * pDelta;
				if (braking > speed) { braking = speed; }
			}
			if (gap < 2) { braking = speed; return; }
		} else {
			if (braking > 0 && gap > 44) {
				braking -= (speedMax[kind] << 16 >> 10) * pDelta;
				if (braking < 0) { braking = 0; }
			}
		}
	}
	
	final boolean isSpecial() {
		if (kind == 8 && frame == 0) { return true; }
		return false;
	}
	
	static int getFrameHeight(int pKind) {
		Image image;
		if ((image = img[pKind]) == null) { return 0; }
		return image.getHeight() / imgFrames[pKind];
	}
	
	static void drawImage(Graphics pGraphics, int pX, int pY, int pKind) {
		Image image;
		if ((image = img[pKind]) == null) { return; }
		int frameHeight = image.getHeight() / imgFrames[pKind];
		int imageWidth = image.getWidth();
		// Centres the image horizontally on pX and shows only its first frame.
		int left = pX - imageWidth / 2;
		pGraphics.setClip(left, pY, imageWidth, frameHeight);
		pGraphics.drawImage(image, left, pY, Graphics.TOP | Graphics.LEFT);
	}
	
	final void draw(Graphics pGraphics) {
		switch (status) {
		case 0:
			break;
		case 1:
		case 2:
		case 3:
		case 4:
			if (img[kind] == null) { break; }
			int x = getPosX();
			// getPosY() less Racer.cameraY is the sprite bottom, and the clip shows one frame above it.
			int bottom = getPosY() - Racer.cameraY;
			int frameHeight = img[kind].getHeight() / imgFrames[kind];
			pGraphics.setClip(x, bottom - frameHeight, width, frameHeight);
			if (leftward) {
				// The image is shifted up by frame + 1 frame heights so the chosen frame lands in
				// the clip.
				pGraphics.drawImage(img[kind], x, bottom - frameHeight * (frame + 1), Graphics.TOP | Graphics.LEFT);
			} else {
				// Sprite.TRANS_MIRROR draws the frame horizontally flipped.
				pGraphics.drawRegion(img[kind], 0, frameHeight * frame, width, frameHeight, Sprite.TRANS_MIRROR, x, bottom - frameHeight, Graphics.TOP | Graphics.LEFT);
			}
			pGraphics.setClip(0, 0, 176, 208);
			break;
		}
	}
	
	final int getPosX() {
		return (posX >> 16);
	}
	
	final int getPosY() {
		return (posY >> 16);
	}
	final void grab(Racer pRacer) {
		status = 3;
		rider = pRacer;
	}
	
	final void release() {
		status = 4;
		rider = null;
	}

}
