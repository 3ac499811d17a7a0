/*
 * Draws and animates three screens from shared state: the level map (three rows of 33 cells in
 * groups of 11, read from GameFlow.currentRow and currentCol), the car-select panel with its
 * preview wheel, gauges and minimap, and the race scene with parallax sky, track outline, racers,
 * particles and HUD. Camera and world positions are 12-bit fixed point, so drawing shifts them
 * right by 12 to get pixels, and race objects are placed relative to playerCar.viewX and viewY.
 * The update methods (update, updateEffects, updateFireworks, updateHud, updateCarSelect) advance
 * timers and particle arrays that the matching paint methods then read. loadSprites builds sprites
 * lazily by index and must run before any paint that uses them, and attachCars supplies the cars
 * that the race methods dereference.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

final class RaceView
{
	/**
	 * One car sprite per map row, built in loadSprites case 1; carSprite is switched to the
	 * current row's entry by enterCarSelect and prepareRace.
	 */
	private Sprite[] carSprites;
	private Sprite carSprite;
	/**
	 * Flame anchor offsets in pixels, indexed by rotation frame (0 to 31) and flame slot (0 or 1),
	 * read once from the car sprite's frame data; flameY has the same shape.
	 */
	private int[][] flameX;
	private int[][] flameY;
	private Sprite sparkSprite;
	private Sprite starSprite;
	private Sprite lockSprite;
	private String statusText;
	/**
	 * Camera position in 12-bit fixed point; shifting right by 12 gives whole pixels, so 8192 is 2
	 * pixels.
	 */
	private int cameraX, cameraY;
	/**
	 * Where advanceCamera moves the camera to; clampCamera and centerCamera set these.
	 */
	private int targetCameraX, targetCameraY;
	/**
	 * Per-tick camera step in fixed point; its sign must point towards the target or advanceCamera
	 * leaves that axis alone.
	 */
	private int cameraVelX, cameraVelY;
	private int mapHeight;
	private Sprite[] rowBackgrounds;
	/**
	 * Time spent in the current row change, running from 0 to 1500 and reset to 0 when the change
	 * ends.
	 */
	private int phaseTicks;
	private Sprite[][] cellMarkers;
	private Sprite[][] moveAnims;
	private Sprite moveSprite;
	/**
	 * fromRow and toRow differ only while a row change plays; moveDirection is 1 for forward and 0
	 * for back.
	 */
	private int fromRow, toRow, moveDirection;
	private Sprite cellSprite;
	/**
	 * Pixel position of each of a row's 33 cells, relative to the map origin, filled from the row
	 * marker frame data in loadSprites case 3.
	 */
	private int[][] cellOffsetX;
	private int[][] cellOffsetY;
	private Sprite[] arrowSprites;
	private int scrollTicks;
	private int headerHeight;
	private String headerText;
	private Car playerCar;
	private Car ghostCar;
	/**
	 * Per-streak multipliers for the firework wave phase, picked by (part + streak) so
	 * neighbouring streaks wave at different rates.
	 */
	private static final int[] primeSteps = {
			23, 29, 31, 37, 41, 43, 47, 53, 59, 61, 67
	};

	// maps an angle in degrees to one of the 32 rotation frames
	private static int angleToFrame(int angle) {
		// Example: angle 0 gives 355 * 32 / 360 = 31, so frame 0; angle 90 gives 85 * 32 / 360 =
		// 7, so frame 24. Frames count down as the angle grows, and the 5-degree offset centres
		// each 11.25-degree slice on its frame. Angles below -355 make the remainder negative and
		// the frame past 31.
		return 31 - (((angle + 360 - 5) % 360 << 5) / 360);
	}

	private int sceneTicks;
	private Sprite smokeSprite;
	private Sprite dustSprite;
	private Sprite ghostSprite;
	/**
	 * Two spark animation choices per car part, each 0 or 1, picked at random once when
	 * loadSprites case 0 first runs.
	 */
	private int[][] flameTypes;
	/**
	 * Sixteen rows of six ints: type, age, x, y, velocity x and velocity y, with positions in
	 * fixed point. spawnDebris appends at particleCount, which only attachCars resets.
	 */
	private int[][] particles;
	private int particleCount;
	/**
	 * Indexed as [row][group][layer]; drawLayer picks the row and group from GameFlow.lastRow and
	 * lastCol.
	 */
	private Sprite[][][] bgLayerSprites;
	private Sprite decorSprite;
	private int randomOffset;
	/**
	 * Picks the decor placement in drawLayer's layer 0; set by prepareRace, where 5 means no
	 * decor.
	 */
	private int decorState;
	private Sprite[][] laneTiles;
	private Sprite[][] laneCaps;
	private Sprite[] crowdTiles;
	private Sprite[] crowdCaps;
	private Sprite startCap;
	private Sprite finishCap;
	private Sprite startTile;
	private int debrisCount;
	/**
	 * Debris bodies: up to 8 per race, and debrisCount is reset only by attachCars.
	 */
	private boolean[] fromGhost = new boolean[8];
	private int[] debrisX = new int[8];
	private int[] debrisY = new int[8];
	private int[] debrisVelX = new int[8];
	private int[] debrisVelY = new int[8];
	private int[] debrisAngle = new int[8];
	private Sprite glowSprite;
	private Sprite debrisSprite;
	private Sprite puffSprite;
	/**
	 * Bubble ring cursor; it is incremented before the write, so after attachCars the first bubble
	 * lands in slot 1.
	 */
	private int ringIndex = 0;
	private int[] bubbleX = new int[8];
	private int[] bubbleY = new int[8];
	/**
	 * Age in ticks, capped at 240; 240 also marks a slot as empty, so paintRacers skips it.
	 */
	private int[] bubbleAge = new int[8];
	private boolean[] bubbleIsGhost = new boolean[8];
	/**
	 * Ticks since the last bubble spawn; spawnFrom waits until it reaches 120.
	 */
	private int sinceBubbles;
	/**
	 * Exhaust puffs as [part][slot][x, y, velocity x, velocity y, age]; an age of
	 * Integer.MIN_VALUE marks a free slot and a negative age one that is not drawn yet.
	 */
	private int[][][] puffs;
	/**
	 * Counts down from 1000 after a bonus starts; shakeX and shakeY are fixed-point offsets added
	 * to the camera while it runs.
	 */
	private int shakeTimer = 0;
	private int shakeX = 0;
	private int shakeY = 0;
	private boolean bonusShown = false;
	private boolean flashing = false;
	private Sprite burstSprite;
	private int burstX;
	private int burstY;
	private Sprite confettiSprite;
	private int fireworkTimer = 0;
	/**
	 * Firework trails as [part][streak][segment][x0, y0, x1, y1]; a segment whose x0 is
	 * Integer.MIN_VALUE is not drawn.
	 */
	private int[][][][] fireworks = new int[4][4][5][4];
	private boolean fireworksOn = false;
	private boolean fireworksReset = false;
	/**
	 * Colour pairs for firework streaks: entries 0 to 2 follow GameFlow.currentRow, and entry 3 is
	 * used once the combo level is above 1.
	 */
	private static final int[][] fireworkColors = {
		{42186, 11401432},
		{14960128, 16297728},
		{16619549, 16645986},
		{3256576, 10612224},
	};
	/**
	 * Gradient top and bottom colours for the sky, indexed [lastRow][group]; paintSky passes them
	 * to Gradient.fill.
	 */
	public static final int[][][] skyColors = {
		{
			{16580721, 16776960},
			{16724787, 16777011},
			{16756224, 16318342}
		},
		{
			{899062, 16777063},
			{3394815, 16777113},
			{103594, 16113743}
		},
		{
			{10682491, 16761419},
			{10886026, 16751435},
			{6686419, 16761419}
		}
	};
	/**
	 * Two track colours per [currentRow][group]; paintScene blends between them along the track
	 * unless the combo level is 3 or more.
	 */
	private static final int[][][] roadColors = {
		{
			{39880, 55469},
			{27848, 55469},
			{27848, 55469}
		},
		{
			{12650752, 16731150},
			{12650752, 16731150},
			{16751630, 16724736}
		},
		{
			{16750848, 16776960},
			{16750848, 16776960},
			{16750848, 16776960}
		}
	};
	private int[] confettiX;
	private int[] confettiY;
	private int[] confettiVelX;
	private int[] confettiVelY;
	private int[] burstDelays;
	/**
	 * Two sets of 20 burst particles, each holding x, y, velocity x, velocity y, age (-1 when
	 * dead), lifetime and kind; they only exist while confettiOn is set.
	 */
	private int[][][] burstSets;
	/**
	 * Remaining time in which dead burst sets are reseeded; once it runs out the sets are left to
	 * die.
	 */
	private int confettiLife;
	private boolean confettiOn = false;
	private Sprite trailHead;
	private Sprite trailTail;
	private Sprite signSprite;
	private Sprite checkpointPulse;
	private Sprite targetFlash;
	private Sprite speedPanel;
	private Sprite digitSprite;
	private Sprite speedMedal;
	private Sprite scoreDigits;
	private Sprite bonusDigits;
	private Sprite scoreLabel;
	private Sprite bonusLabel;
	private Sprite markerLeft;
	private Sprite markerRight;
	private Sprite progressMarker;
	private Sprite progressStart;
	private Sprite progressTile;
	private Sprite progressEnd;
	private boolean playerCrashed;
	/**
	 * Last target point shown by the HUD; 0 means none yet, so the first target found does not
	 * restart targetFlash.
	 */
	private int lastTarget;
	/**
	 * Sign frame for the next turn (0 to 2), or -1 when no turn sign lies ahead.
	 */
	public int turnDirection;
	public boolean turnVisible;
	private int[] trailX = new int[4];
	private int[] trailY = new int[4];
	private Sprite rankDigit;
	private Sprite rankLabel;
	private Sprite comboSprite;
	private int rankTicks = 0;
	private int lastComboLevel = 1;
	private int gaugeTicks;
	private Sprite wheelSprite;
	private Sprite leftLampOff;
	private Sprite rightLampOff;
	private Sprite leftLampOn;
	private Sprite rightLampOn;
	private boolean leftPressed;
	private boolean rightPressed;
	/**
	 * One gauge per column of tier stats, taken from the first tier's row.
	 */
	private static final int gaugeCount = Config.tierStats[0].length;
	private Sprite[] gaugeSprites = new Sprite[gaugeCount];
	/**
	 * Bar rectangle relative to each gauge sprite's position, read from the first gauge's frame
	 * data.
	 */
	private int gaugeX, gaugeY, gaugeW, gaugeH;
	/**
	 * Fill of each gauge in percent, 0 to 100, moved towards gaugeTarget by animateGauges.
	 */
	private int[] gaugeFill = new int[gaugeCount];
	private int[] gaugeTarget = new int[gaugeCount];
	/**
	 * Value of gaugeTicks when the tier last changed; animateGauges measures its 300-tick easing
	 * from here.
	 */
	private int animStart;
	private Sprite skyEdge;
	private Sprite groundEdge;
	private Sprite sideTile;
	private Sprite floorTile;
	private Sprite needleSprite;
	/**
	 * Right shifts for parallax per [lastRow][layer]: a shift of 6 moves that layer 1/64 as far as
	 * the view, 1 moves it half as far.
	 */
	private static final int[][] shiftTable = {
		{6, 3, 1},
		{6, 3, 1},
		{6, 3, 1},
	};
	/**
	 * Layer heights in pixels above the screen bottom at the top of the track (layerStart) and at
	 * the bottom (layerEnd).
	 */
	private static final int[] layerStart = { 40, -55, -190 };
	private static final int[] layerEnd = { 120, 135, 190 };
	/**
	 * Per digit place (hundreds, tens, units), the displayed speed from which the medal replaces
	 * that digit.
	 */
	private static final int[] speedThresholds = { 320, 305, 290 };
	private String footerText;
	private Sprite cursorSprite;

	/**
	 * Each axis moves by velocity * dt only while its velocity points towards the target, and is
	 * clamped so it never overshoots. Example: cameraX 0, target 8192, velocity 10 and dt 1000
	 * give 10000, which is clamped to 8192.
	 */
	public final void advanceCamera(int dt) {
		if (cameraVelX > 0 && targetCameraX > cameraX) {
			cameraX += cameraVelX * dt;
			if (targetCameraX < cameraX)
				cameraX = targetCameraX;
		} else if (cameraVelX < 0 && targetCameraX < cameraX) {
			cameraX += cameraVelX * dt;
			if (targetCameraX > cameraX)
				cameraX = targetCameraX;
		}
		if (cameraVelY > 0 && targetCameraY > cameraY) {
			cameraY += cameraVelY * dt;
			if (targetCameraY < cameraY)
				cameraY = targetCameraY;
		} else if (cameraVelY < 0 && targetCameraY < cameraY) {
			cameraY += cameraVelY * dt;
			if (targetCameraY > cameraY)
				cameraY = targetCameraY;
		}
	}

	/**
	 * Camera plus shake, converted to whole pixels; paintScene draws the race relative to this
	 * point.
	 */
	private int screenX() {
		return (cameraX + shakeX) >> 12;
	}

	private int screenY() {
		return (cameraY + shakeY) >> 12;
	}

	/**
	 * Setting fromRow to toRow ends any row change still running, and the camera is snapped
	 * without a glide.
	 */
	public final void enterMap() {
		fromRow = toRow;
		phaseTicks = 0;
		clampCamera(false);
		cameraX = 0;
		clampCamera(false);
		updateStatusText();
		headerText = Platform.getText(9);
	}

	private boolean isMoving() {
		return fromRow != toRow;
	}

	/**
	 * True only with no row change running and the cursor on an unlocked cell; addSoftkeys uses it
	 * to offer the extra key.
	 */
	public final boolean canSelect() {
		return !isMoving() && GameFlow.unlockedCells[GameFlow.currentRow][GameFlow.currentCol];
	}

	/**
	 * (currentCol / 11) * 11 is the first cell of the group. The level name is shown only once
	 * that cell is unlocked, and the row name otherwise. Example: column 25 checks cell 22.
	 */
	private void updateStatusText() {
		statusText = (GameFlow.unlockedCells[GameFlow.currentRow][(GameFlow.currentCol / 11) * 11]) ? GameFlow
				.formatLevelName(GameFlow.currentRow, GameFlow.currentCol) : GameFlow
				.getRowName(GameFlow.currentRow);
	}

	/**
	 * Vertical limits are half the excess of the map height over the screen, either side of
	 * centre. If the map is shorter than the screen the limits cross and the result is always maxY.
	 * With glide set, the camera glides there over about 1000 ticks. A gap under 1000 fixed units
	 * gives zero velocity and the camera stays put.
	 */
	private void clampCamera(boolean glide) {
		// Unary minus binds before the shifts, so an odd excess gives limits one pixel apart in
		// size. Example: map 401 pixels high on a 320-pixel screen gives -41 and 40 pixels.
		int minY = -(mapHeight - Platform.getHeight()) >> 1 << 12;
		int maxY = (mapHeight - Platform.getHeight()) >> 1 << 12;
		// The target is raised by the header height less the softkey bar height, so the cell group
		// sits in the space left between them.
		int offset = headerHeight;
		offset -= Platform.getSoftkeyHeight();
		targetCameraY = (getTargetY() - offset) << 12;
		targetCameraY = Math.min(maxY, Math.max(minY, targetCameraY));
		if (glide)
			cameraVelY = (targetCameraY - cameraY) / 1000;
		else {
			cameraVelY = 0;
			cameraY = targetCameraY;
		}
	}

	private int getTargetY() {
		// The middle cell of the group (offset 5 of 11) sets the camera height; for column 25 this
		// reads cell 27.
		return cellOffsetY[GameFlow.currentRow][(GameFlow.currentCol / 11) * 11 + 5];
	}

	public final void update(int dt) {
		if (fromRow != toRow) {
			// Once phaseTicks reaches 1500 no phase sets these, so slide stays 0, cameraX ends at
			// 0 and the sprite is shown at its start.
			int animTicks = 0;
			int slide = 0;
			int halfWidth = Platform.getWidth() >> 1;
			phaseTicks += dt;
			// A row change runs three 500-tick phases: slide out, middle animation, slide in.
			// Moving forward plays fromRow's three animations in order. Moving back plays toRow's
			// animations in reverse, with animTicks counting down so each one runs backwards.
			if (phaseTicks < 500) {
				if (moveDirection == 1) {
					moveSprite = moveAnims[fromRow][0];
					slide = halfWidth * phaseTicks / 500;
					animTicks = phaseTicks;
				} else {
					moveSprite = moveAnims[toRow][2];
					slide = -(halfWidth * phaseTicks) / 500;
					animTicks = 500 - phaseTicks;
				}
			} else if (phaseTicks < 1000) {
				if (moveDirection == 1) {
					moveSprite = moveAnims[fromRow][1];
					animTicks = phaseTicks - 500;
				} else {
					moveSprite = moveAnims[toRow][1];
					animTicks = 1000 - phaseTicks;
				}
				// onInput has already moved GameFlow.currentRow, so during the hidden middle phase
				// the camera snaps to the new row's group.
				clampCamera(false);
				cameraX = 0;
			} else if (phaseTicks < 1500) {
				if (moveDirection == 1) {
					moveSprite = moveAnims[fromRow][2];
					slide = -halfWidth + halfWidth * (phaseTicks - 1000) / 500;
					animTicks = phaseTicks - 1000;
				} else {
					moveSprite = moveAnims[toRow][0];
					slide = halfWidth - halfWidth * (phaseTicks - 1000) / 500;
					animTicks = 1500 - phaseTicks;
				}
			} else {
				// The change is complete: the row is committed and softkeys are rebuilt, since
				// canSelect now depends on the new row.
				cameraX = 0;
				phaseTicks = 0;
				fromRow = toRow;
				addSoftkeys();
			}
			// Quadratic easing of the slide. The pixel offset slide runs from 0 to half the screen
			// width, halfWidth, and the camera moves slide * slide / halfWidth. Example: halfWidth =
			// 120 and slide = 60 give 30 pixels, shifted into fixed point. The screen must be at least
			// 2 pixels wide, or this divides by zero.
			cameraX = (slide * slide) / halfWidth << 12;
			if (slide < 0)
				cameraX = -cameraX;
			// The sprite is rewound and advanced by the phase time, so its frame follows
			// phaseTicks and not the number of update calls.
			moveSprite.setFrame(0);
			moveSprite.advance(animTicks);
			cameraVelX = 0;
			targetCameraX = cameraX;
		} else {
			cameraX = 0;
			targetCameraX = 0;
			cameraVelX = 0;
		}
		cursorSprite.advance(dt);
		scrollTicks += dt;
		// arrows that are not pressed cycle through their idle frames
		for (int arrow = 0; arrow != arrowSprites.length; arrow++) {
			// Animation 0 is the released state set by onKey; pressed arrows keep their pressed
			// animation and are not cycled here. Frames change every 100 ticks.
			if (arrowSprites[arrow].getAnimation() == 0) {
				int frameCount = arrowSprites[0].getFrameCount();
				arrowSprites[arrow].setFrame(scrollTicks / 100 % frameCount);
			}
		}
		// Row changes set cameraVelX to 0, so here only a vertical glide from clampCamera(true)
		// can still move the camera.
		advanceCamera(dt);
	}

	public final void addSoftkeys() {
		Platform.clearSoftkeys();
		// This softkey is always added; the second one depends on canSelect.
		Platform.addSoftkey(39, 3);
		// The extra softkey is offered only when standing still on an unlocked cell.
		if (canSelect()) {
			Platform.addSoftkey(0, 1);
		}
	}

	/**
	 * phaseTicks is not reset here. It relies on the previous transition or enterMap() having left it
	 * at 0.
	 */
	private void startRowChange(int from, int to, int direction) {
		fromRow = from;
		toRow = to;
		moveDirection = direction;
		// Zeroing the vertical velocity stops any glide, so the camera holds still until update's
		// middle phase snaps it.
		cameraVelY = 0;
	}

	private void drawRow(Graphics g, int row) {
		// The map origin is the screen centre moved by the camera, so a positive cameraX shifts
		// the row left.
		int originX = (Platform.getWidth() >> 1) - (cameraX >> 12);
		int originY = (Platform.getHeight() >> 1) - (cameraY >> 12);
		rowBackgrounds[row].paint(g, originX, originY);
		int activeCol = GameFlow.currentCol / 11;
		// Three markers, one per group; frame 1 lights the group holding the cursor, and only on
		// the current row.
		for (int marker = 0; marker != 3; marker++) {
			cellMarkers[row][marker].setFrame((marker == activeCol && row == GameFlow.currentRow) ? 1
					: 0);
			cellMarkers[row][marker].paint(g, originX, originY);
		}
		for (int col = 0; col != 33; col++) {
			// Frame 0 locked, 1 unlocked and played, 2 unlocked and not played yet.
			if (GameFlow.unlockedCells[row][col]) {
				if (Game.cellFlags[row][col] == 0) {
					cellSprite.setFrame(2);
				} else {
					cellSprite.setFrame(1);
				}
			} else {
				cellSprite.setFrame(0);
			}
			cellSprite.paint(g, originX + cellOffsetX[row][col], originY
					+ cellOffsetY[row][col]);
		}
		if (row == GameFlow.currentRow && !GameFlow.inMenu) {
			int cy = originY + getTargetY();
			// Side arrows and the cursor appear only when the group's first cell is unlocked.
			// Otherwise the lock is drawn.
			if (GameFlow.unlockedCells[GameFlow.currentRow][activeCol * 11]) {
				cursorSprite.paint(g, originX + cellOffsetX[row][GameFlow.currentCol], originY
						+ cellOffsetY[row][GameFlow.currentCol]);
				arrowSprites[2].paint(g, originX - (Platform.getWidth() >> 1), cy);
				arrowSprites[3].paint(g, originX + (Platform.getWidth() >> 1), cy);
			} else {
				lockSprite.paint(g, originX, cy);
			}
			// The up and down arrows are drawn whether or not the group is locked.
			arrowSprites[0].paint(g, originX, cy);
			arrowSprites[1].paint(g, originX, cy);
		}
	}

	public final void paint(Graphics g) {
		if (fromRow == toRow) {
			drawRow(g, GameFlow.currentRow);
		} else {
			// The old row shows during the first 500 ticks and the new row from then until 1500,
			// with the row-change sprite drawn on top.
			if (phaseTicks < 500) {
				drawRow(g, fromRow);
			} else if (phaseTicks > 1 && phaseTicks < 1500) {
				drawRow(g, toRow);
			}
			moveSprite.paint(g, Platform.getWidth() >> 1, Platform.getHeight() >> 1);
		}
		// The clip is reset to the full screen before the header is drawn, so nothing drawn
		// earlier limits it.
		g.setClip(0, 0, Platform.getWidth(), Platform.getHeight());
		int fontHeight = DCThrill.font.getHeight();
		int max = Math.max(fontHeight, starSprite.getHeight());
		DCThrill.font.drawString(g, headerText, 5, 5, Graphics.TOP | Graphics.LEFT);
		// The status line sits below the header: 5 margin, header font height and 5 gap, then
		// centred in the taller of font and star. Example: font 12 and star 16 give centreY 30 and
		// textY 24.
		int centreY = fontHeight + 5 + 5 + max / 2;
		int textY = centreY - fontHeight / 2;
		// Text width is the screen less the star and three 5-pixel margins: left, between text and
		// star, and right.
		int clipW = Platform.getWidth() - 15 - starSprite.getWidth();
		int textX = 5;
		// The existing clip is saved so it can be restored after the status text is clipped to its
		// own box.
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipWidth = g.getClipWidth();
		int clipHeight = g.getClipHeight();
		g.setClip(5, textY, clipW, clipHeight);
		// a status text wider than its space scrolls left, pauses, and scrolls back
		int phase = scrollTicks % 3000;
		// Example: text 60 pixels too wide, at phase 500, gives textX 5 - 30 = -25; from 2500 to
		// 3000 the text rests at 5.
		int overflow = DCThrill.font.stringWidth(statusText) - clipW;
		if (overflow > 0) {
			if (phase < 1000) {
				textX = 5 - overflow * phase / 1000;
			} else if (phase < 1500) {
				textX = 5 - overflow;
			} else if (phase < 2500) {
				textX = 5 - (overflow - overflow * (phase - 1500) / 1000);
			}
		}
		DCThrill.font.drawString(g, statusText, textX, textY, Graphics.TOP | Graphics.LEFT);
		g.setClip(clipX, clipY, clipWidth, clipHeight);
		starSprite.setFrame(GameFlow.getStarRating(GameFlow.currentRow, GameFlow.currentCol));
		starSprite.paint(g, Platform.getWidth() - 5 - starSprite.getWidth(), centreY - starSprite.getHeight() / 2);
	}

	public final void onKey(int eventType, int key) {
		// A press (eventType == 0) selects animation 1 and a release selects animation 0.
		int animation = (eventType == 0) ? 1 : 0;
		int arrow;
		// Keys 2 and 8 animate the two centre arrows, 4 the left-edge arrow and 6 the right-edge
		// arrow; other keys change nothing.
		switch (key) {
		case Canvas.KEY_NUM2:
			arrow = 0;
			break;
		case Canvas.KEY_NUM4:
			arrow = 2;
			break;
		case Canvas.KEY_NUM6:
			arrow = 3;
			break;
		case Canvas.KEY_NUM8:
			arrow = 1;
			break;
		default:
			return;
		}
		arrowSprites[arrow].setAnimation(animation, -1, false);
	}

	public final void onInput(int flags) {
		int group = GameFlow.currentCol / 11;
		// Odd groups (columns 11 to 21) step the other way, so left moves to a higher column
		// there.
		boolean reversed = group % 2 == 1;
		// Stepping inside a group is allowed only when the group's first cell is unlocked, and it
		// wraps within the group's 11 cells.
		if ((flags & 0x0001) != 0) {
			if (GameFlow.unlockedCells[GameFlow.currentRow][(GameFlow.currentCol / 11) * 11]) {
				if (!reversed) {
					GameFlow.currentCol--;
					// Java division truncates towards zero, so -1 / 11 is 0 and would pass the
					// group check; the explicit -1 test wraps column 0 to 10.
					if ((GameFlow.currentCol / 11 != group) || GameFlow.currentCol == -1) {
						GameFlow.currentCol += 11;
					}
				} else {
					GameFlow.currentCol++;
					if ((GameFlow.currentCol / 11 != group)) {
						GameFlow.currentCol -= 11;
					}
				}
				updateStatusText();
				Game.view.addSoftkeys();
			}
		} else if ((flags & 0x0002) != 0) {
			if (GameFlow.unlockedCells[GameFlow.currentRow][(GameFlow.currentCol / 11) * 11]) {
				if (!reversed) {
					GameFlow.currentCol++;
					if ((GameFlow.currentCol / 11 != group)) {
						GameFlow.currentCol -= 11;
					}
				} else {
					GameFlow.currentCol--;
					if ((GameFlow.currentCol / 11 != group) || GameFlow.currentCol == -1) {
						GameFlow.currentCol += 11;
					}
				}
				updateStatusText();
				Game.view.addSoftkeys();
			}
		} else if ((flags & 0x0004) != 0) {
			if (!Game.view.isMoving()) {
				group--;
				int groupStart = group * 11;
				int oldRow = GameFlow.currentRow;
				// The column is mirrored inside the group: offset k becomes 10 - k. Example:
				// column 13 (offset 2) moves up to column 8 (offset 8).
				int target = groupStart + (11 - GameFlow.currentCol % 11 - 1);
				// A negative target means the cursor was in group 0, so the move goes to the
				// previous row, wrapping from row 0 to row 2.
				if (target < 0) {
					if (GameFlow.currentRow != 0) {
						GameFlow.currentRow--;
					} else {
						GameFlow.currentRow = 2;
					}
					// The new row is entered at its last group with the same offset, not mirrored.
					// Example: column 3 becomes 25.
					GameFlow.currentCol = 11 * (3 - 1) + GameFlow.currentCol % 11;
					Game.view.startRowChange(oldRow, GameFlow.currentRow, 0);
				} else {
					GameFlow.currentCol = target;
					Game.view.clampCamera(true);
				}
			}
			// These refresh even when the move was ignored because a row change was playing.
			updateStatusText();
			Game.view.addSoftkeys();
		} else if ((flags & 0x0008) != 0) {
			if (!Game.view.isMoving()) {
				group++;
				int groupStart = group * 11;
				int oldRow = GameFlow.currentRow;
				int target = groupStart + (11 - GameFlow.currentCol % 11 - 1);
				// A target of 33 or more means the cursor was in group 2; the move goes to the
				// next row, wrapping from row 2 to row 0.
				if (target >= 33) {
					if (GameFlow.currentRow != 2) {
						GameFlow.currentRow++;
					} else {
						GameFlow.currentRow = 0;
					}
					// The next row is entered at group 0 with the same offset. Example: column 25
					// becomes 3.
					GameFlow.currentCol %= 11;
					Game.view.startRowChange(oldRow, GameFlow.currentRow, 1);
				} else {
					GameFlow.currentCol = target;
					Game.view.clampCamera(true);
				}
			}
			updateStatusText();
			Game.view.addSoftkeys();
		}
	}

	public final void updateEffects(int dt) {
		sceneTicks += dt;
		// Debris falls: dt / 4 is added to the vertical velocity each call, then positions move by
		// velocity * dt.
		for (int i = 0; i != debrisCount; i++) {
			debrisVelY[i] += dt >> 2;
			debrisX[i] += debrisVelX[i] * dt;
			debrisY[i] += debrisVelY[i] * dt;
		}
		// Bubbles age until 240, which paintRacers treats as gone, so slots expire on their own.
		for (int i = 0; i != 8; i++) {
			bubbleAge[i] += dt;
			if (bubbleAge[i] > 240) {
				bubbleAge[i] = 240;
			}
		}
		sinceBubbles += dt;
		boolean spawned = spawnFrom(playerCar);
		if (ghostCar != null) {
			// The ghost is tried even when the player has spawned, because |= evaluates both sides
			// and sinceBubbles is only reset after both.
			spawned |= spawnFrom(ghostCar);
		}
		if (spawned) {
			sinceBubbles = 0;
		}
		// Puffs start a quarter of the car height behind each part, scattered by up to a third of
		// the height.
		int radius = carSprite.getHeight() >> 2;
		int spread = carSprite.getHeight() / 3;
		for (int part = 0; part < puffs.length && part < playerCar.partCount; part++) {
			int[][] trail = puffs[part];
			for (int slot = 0; slot < trail.length; slot++) {
				int[] particleState = trail[slot];
				if (particleState[4] == Integer.MIN_VALUE) {
					int level = playerCar.getComboLevel();
					// Free slots refill only above combo level 1, and the number of usable slots
					// grows with the level: level 2 allows 6 slots (5 + 10 / 9), level 9 allows
					// 10.
					if (playerCar.getComboLevel() > 1 && slot < 5 + level * 5 / 9) {
						int cx = MathUtil.cosScaled(playerCar.angles[part], radius)
								+ MathUtil.nextInt() % spread;
						// The offset is subtracted along the part's heading, so the puff starts
						// behind the part.
						int px = playerCar.getX(part) - (cx << 12);
						int cy = MathUtil.sinScaled(playerCar.angles[part], radius)
								+ MathUtil.nextInt() % spread;
						int py = playerCar.getY(part) - (cy << 12);
						particleState[0] = px;
						particleState[1] = py;
						int jitterX = Fixed.div(MathUtil.nextInt() % 10, 10)
								+ Fixed.mul(Fixed.div(MathUtil.nextInt() % 5, 10), playerCar.velX >> 1);
						particleState[2] = (playerCar.velX >> 2) + jitterX;
						int jitterY = Fixed.div(MathUtil.nextInt() % 10, 10)
								+ Fixed.mul(Fixed.div(MathUtil.nextInt() % 10, 10), playerCar.velY >> 1);
						particleState[3] = (playerCar.velY >> 2) + jitterY;
						// The start age is -(nextInt() % 62), between -61 and 61; a negative age
						// delays drawing, which spreads puffs out in time.
						particleState[4] = -(MathUtil.nextInt() % 62);
					}
				} else {
					particleState[4] += dt;
					// After 250 ticks the slot is freed for reuse.
					if (particleState[4] >= 250) {
						particleState[4] = Integer.MIN_VALUE;
					} else {
						// Fixed.div(dt, 20) is dt / 20 in fixed point, so velocity is applied per
						// 20 ticks.
						int off = Fixed.div(dt, 20);
						particleState[0] += Fixed.mul(particleState[2], off);
						particleState[1] += Fixed.mul(particleState[3], off);
					}
				}
			}
		}
		for (int i1 = 0; i1 != particleCount; i1++) {
			int[] particleState = particles[i1];
			// Age runs the particle through three stages: spark until 320, smoke until 620, then
			// dust, matching the sprites paintScene picks.
			if (particleState[1] < 620) {
				particleState[1] += dt;
				if (particleState[1] >= 620) {
					// On entering the dust stage both velocities drop to an eighth. Example: a
					// vertical velocity of 80 becomes 10.
					particleState[4] >>= 3;
					particleState[5] >>= 3;
				}
			} else {
				particleState[1] += dt;
			}
			if (particleState[1] < 620) {
				// Gravity only acts before the dust stage, so dust drifts at a constant speed.
				particleState[5] += dt >> 2;
			}
			particleState[2] += particleState[4] * dt;
			particleState[3] += particleState[5] * dt;
		}
		if (flashing) {
			if (burstSprite.isFinished()) {
				flashing = false;
			} else {
				burstSprite.advance(dt);
			}
		}
		// A bonus start places a burst at part 0, shows the bonus score, and starts a 1000-tick
		// shake.
		if (playerCar.getEffectStart() > 0) {
			bonusShown = true;
			burstSprite.setFrame(0);
			burstX = playerCar.getX(0);
			burstY = playerCar.getY(0);
			flashing = true;
			shakeTimer = 1000;
		} else if (playerCar.getEffectEnd() > 0) {
			bonusShown = false;
		}
		if (shakeTimer > 0) {
			shakeTimer -= dt;
			if (shakeTimer <= 0) {
				clearEffects();
			} else {
				// screen shake that fades out over the remaining time
				int angle = (1000 - shakeTimer) * 4680 / 1000;
				// The amplitude is 1/64 of the screen size in fixed point and shrinks with the
				// time left. Example: width 240 gives 15360 (3.75 pixels), halved at shakeTimer
				// 500; the two axes use different rates, 4680 and 6120, so the shake is not a
				// straight line.
				int amplitudeX = (Platform.getWidth() << 12 >> 6) * shakeTimer / 1000;
				shakeX = Fixed.mul(MathUtil.sin(angle), amplitudeX);
				angle = (1000 - shakeTimer) * 6120 / 1000;
				int amplitudeY = (Platform.getHeight() << 12 >> 6) * shakeTimer / 1000;
				shakeY = Fixed.mul(MathUtil.sin(angle), amplitudeY);
			}
		}
		if (confettiOn) {
			for (int i = 0; i != 6; i++) {
				confettiX[i] += confettiVelX[i] * dt;
				confettiY[i] += confettiVelY[i] * dt;
			}
			// Burst particles die once they leave the screen by more than an eighth of its width.
			int margin = Platform.getWidth() >> 3;
			if (confettiLife > 0) {
				confettiLife -= dt;
			}
			boolean anyAlive = false;
			for (int set = 0; set < burstSets.length; set++) {
				// A negative delay counts up towards 0 before the set starts moving or drawing.
				if (burstDelays[set] < 0) {
					burstDelays[set] += dt;
				} else {
					int[][] burst = burstSets[set];
					boolean alive = false;
					for (int i1 = 0; i1 < burst.length; i1++) {
						int[] particleState = burst[i1];
						if (particleState[4] != -1) {
							particleState[4] += dt;
							// A particle dies when its age passes its lifetime.
							if (particleState[4] > particleState[5]) {
								particleState[4] = -1;
							} else {
								if (particleState[0] >= -margin << 12
										&& particleState[0] <= (Platform.getWidth() + margin) << 12
										&& particleState[1] >= -margin << 12
										&& particleState[1] <= (Platform.getHeight() + margin) << 12) {
									alive = true;
									int off = Fixed.div(dt, 20);
									particleState[0] += Fixed.mul(particleState[2], off);
									particleState[1] += Fixed.mul(particleState[3], off);
									// Drag of 0.98 and gravity of 1/100 are applied once per call,
									// whatever dt is.
									int drag = Fixed.div(98, 100);
									particleState[2] = Fixed.mul(particleState[2], drag);
									particleState[3] = Fixed.mul(particleState[3], drag);
									int grav = Fixed.div(1, 100);
									particleState[3] += grav;
								} else {
									particleState[4] = -1;
								}
							}
						}
					}
					if (alive) {
						anyAlive = true;
					}
					// A set whose particles are all dead is reseeded with a new delay of up to 999
					// ticks while confettiLife lasts.
					if (confettiLife > 0 && !alive) {
						seedBurst(burst);
						burstDelays[set] = -(Math.abs(MathUtil.nextInt()) % 1000);
					}
				}
			}
			// The arrays are freed only after confettiOn is cleared, and paintScene reads them
			// only while it is set.
			if (confettiLife <= 0 && !anyAlive) {
				confettiOn = false;
				burstSets = null;
				burstDelays = null;
			}
		}
	}

	public final void updateFireworks(int dt) {
		int radius = carSprite.getHeight() >> 2;
		int spread = carSprite.getHeight() / 3;
		// Fireworks start at fireworkSpeed and stop below fireworkStopSpeed; between the two they
		// keep their current state.
		if (playerCar.speed >= Config.fireworkSpeed && !fireworksOn) {
			fireworksOn = true;
			fireworksReset = true;
			// A random start time gives each run a different wave phase, and fireworksReset makes
			// the next pass clear every segment.
			fireworkTimer = 60000 + MathUtil.nextInt() % 60000;
		} else if (playerCar.speed < Config.fireworkStopSpeed) {
			fireworksOn = false;
		}
		if (fireworksOn) {
			// The timer grows by 20 per call, not by elapsed time, so the wave speed follows the
			// call rate.
			fireworkTimer += 20;
			for (int part = 0; part < fireworks.length && part < playerCar.partCount; part++) {
				int[][][] streaks = fireworks[part];
				for (int s = 0; s < streaks.length; s++) {
					int[][] streak = streaks[s];
					if (fireworksReset) {
						for (int seg = 0; seg < streak.length; seg++) {
							int[] segment = streak[seg];
							for (int k = 0; k < segment.length; k++) {
								segment[k] = Integer.MIN_VALUE;
							}
						}
					} else {
						// shift the streak back by one segment and add a new head
						for (int seg = streak.length - 2; seg >= 0; seg--) {
							int[] segment = streak[seg];
							int[] next = streak[seg + 1];
							next[0] = segment[0];
							next[1] = segment[1];
							next[2] = segment[2];
							next[3] = segment[3];
							if (seg == 0) {
								// The head sways sideways on a sine wave with amplitude half the
								// scatter width.
								int wavePhase = primeSteps[(part + s) % primeSteps.length] * fireworkTimer / 1000;
								int width = spread << 12;
								int wave = Fixed.mul(MathUtil.sin(wavePhase), width >> 1);
								// Each streak is offset across the trail: s from 0 to 3 gives
								// -1/2, -1/4, 0 and +1/4 of the width, plus the radius behind the
								// part.
								int along = (radius << 12) + s * width / 4 - (width >> 1);
								int sin = MathUtil.sin(playerCar.angles[part]);
								int cos = MathUtil.cos(playerCar.angles[part]);
								int dx = Fixed.mul(cos, along) - Fixed.mul(sin, wave);
								int dy = Fixed.mul(sin, along) + Fixed.mul(cos, wave);
								int headX = playerCar.getX(part) - dx;
								int headY = playerCar.getY(part) - dy;
								// Segment 0 runs from the previous head to the new one; right
								// after a reset its x0 is Integer.MIN_VALUE, so paintCar skips it
								// for one frame.
								if (segment[2] == 0) {
									segment[0] = headX;
									segment[1] = headY;
								} else {
									segment[0] = segment[2];
									segment[1] = segment[3];
								}
								segment[2] = headX;
								segment[3] = headY;
							}
						}
					}
				}
			}
			// Cleared only after the whole pass, so every part and streak is wiped in the same
			// call.
			fireworksReset = false;
		}
	}

	private boolean spawnFrom(Car car) {
		// Bubbles spawn at most once every 120 ticks, only while the car sparks and has not
		// crashed.
		if (car.sparking && !car.isCrashed()
				&& sinceBubbles >= 120) {
			for (int part = 0; part != car.partCount; part++) {
				if (++ringIndex == 8) {
					ringIndex = 0;
				}
				// 1 << 12 + 2 is 1 << 14, since + binds before <<, so each bubble is scattered by
				// under 4 pixels in each direction.
				bubbleX[ringIndex] = car.getX(part)
						+ MathUtil.nextInt() % (1 << 12 + 2);
				bubbleY[ringIndex] = car.getY(part)
						+ MathUtil.nextInt() % (1 << 12 + 2);
				bubbleAge[ringIndex] = 0;
				bubbleIsGhost[ringIndex] = car.isGhost;
			}
			return true;
		}
		return false;
	}

	public final void paintScene(Graphics g) {
		paintSky(g);
		paintLayer(g, 0);
		paintLayer(g, 1);
		paintLayer(g, 2);
		int screenX = screenX();
		int screenY = screenY();
		// From combo level 3 the track uses a fixed pair of colours instead of the row and group
		// colours.
		int trackColor1 = playerCar.getComboLevel() >= 3 ? 5434153 : roadColors[GameFlow.currentRow][GameFlow.currentCol / 11][0];
		int trackColor2 = playerCar.getComboLevel() >= 3 ? 1686275 : roadColors[GameFlow.currentRow][GameFlow.currentCol / 11][1];
		g.setStrokeStyle(Graphics.SOLID);
		boolean inGap = false;
		boolean ghostDrawn = false;
		boolean isVisible = false;
		int start = 0;
		int visibleStart = 0;
		// sections are collected while on screen and drawn once the visible run ends
		for (int section = 0; section != Track.sectionEnds.length; section++) {
			int end = Track.sectionEnds[section];
			// A section's span on screen runs from visibleStart, which is the start of the current
			// visible run, to the section's last point.
			int startX = screenX + ((Track.getX(visibleStart) - playerCar.viewX) >> 12);
			int endX = screenX + ((Track.getX(end - 1) - playerCar.viewX) >> 12);
			// A section counts as visible when its span overlaps the screen widened by 112 pixels
			// each side, in either direction of travel. The last section never counts, so a run
			// still open at the end is drawn there.
			if (section != Track.sectionEnds.length - 1
					&& (startX <= endX && startX < Platform.getWidth() + 112 && endX >= -112
							|| startX > endX && endX < Platform.getWidth() + 112 && startX >= -112)) {
				isVisible = true;
				visibleStart = end;
			} else if (isVisible) {
				isVisible = false;
				paintLanes(g, screenX, screenY, start, end, 0);
				int point = start;
				int lx = Track.getX(start) - playerCar.viewX;
				int ly = Track.getY(point) - playerCar.viewY;
				point++;
				int anchorLX = lx;
				int anchorLY = ly;
				// The right rail is 28 pixels to the side of the track point, at right angles to
				// the track, in the same fixed point as positions.
				int rx = lx + MathUtil.cos(Track.angles[point]) * 28;
				int anchorRX = rx;
				int ry = ly + MathUtil.sin(Track.angles[point]) * 28;
				int anchorRY = ry;
				for (; point < end; point++) {
					// Racers are drawn in between the track lines, 8 points past their segment, so
					// nearer track lines overlap them. The ghost is drawn at most once per frame.
					if (ghostCar != null && !ghostDrawn
							&& ghostCar.segment[0] == point - 8) {
						paintRacers(g, screenX, screenY, true);
						ghostDrawn = true;
					}
					if (point - 8 == playerCar.segment[0]
							|| Track.pointX.length - point < 8) {
						if (ghostCar != null && !ghostDrawn
								&& ghostCar.segment[0] - playerCar.segment[0] < 15) {
							paintRacers(g, screenX, screenY, true);
							ghostDrawn = true;
						}
						paintRacers(g, screenX, screenY, false);
					}
					int oldX = lx;
					int oldY = ly;
					lx = Track.getX(point) - playerCar.viewX;
					ly = Track.getY(point) - playerCar.viewY;
					int oldX2 = rx;
					int oldY2 = ry;
					rx = lx + MathUtil.cos(Track.angles[point]) * 28;
					ry = ly + MathUtil.sin(Track.angles[point]) * 28;
					// Cross lines blend over 100-point bands, (point + 50) >> 1, and the blend
					// direction flips each band. Example: point 150 gives 100, an even band at
					// blend 0.
					if (((point + 50 >> 1) / 50 & 1) == 0) {
						g.setColor(MathUtil.mixColor(trackColor1, trackColor2,
								(point + 50 >> 1) % 50, 50));
					} else {
						g.setColor(MathUtil.mixColor(trackColor2, trackColor1,
								(point + 50 >> 1) % 50, 50));
					}
					// The outline is a ladder of two rails and cross lines; anchors hold the last
					// cross line, and gaps close and reopen it.
					if (Track.isGap(point)) {
						if (!inGap) {
							inGap = true;
							g.drawLine(screenX + (anchorLX >> 12),
									screenY + (anchorLY >> 12), screenX + (oldX2 >> 12),
									screenY + (oldY2 >> 12));
							g.drawLine(screenX + (oldX >> 12),
									screenY + (oldY >> 12), screenX + (anchorRX >> 12),
									screenY + (anchorRY >> 12));
							g.drawLine(screenX + (oldX >> 12),
									screenY + (oldY >> 12), screenX + (oldX2 >> 12),
									screenY + (oldY2 >> 12));
							// The point is processed again with inGap now set, so on that pass
							// nothing more is drawn for it.
							point--;
						}
					} else if (inGap) {
						inGap = false;
						anchorLX = lx;
						anchorLY = ly;
						anchorRX = rx;
						anchorRY = ry;
						g.drawLine(screenX + (lx >> 12),
								screenY + (ly >> 12), screenX + (rx >> 12),
								screenY + (ry >> 12));
					} else {
						// A new cross line and diagonal brace are drawn only when both diagonals
						// to the last anchors exceed 155648, which is 38 pixels.
						if (MathUtil.distance(lx - anchorRX, ly - anchorRY) > 155648
								&& MathUtil.distance(rx - anchorLX, ry - anchorLY) > 155648) {
							g.drawLine(screenX + (lx >> 12),
									screenY + (ly >> 12), screenX + (anchorRX >> 12),
									screenY + (anchorRY >> 12));
							g.drawLine(screenX + (anchorLX >> 12),
									screenY + (anchorLY >> 12), screenX + (rx >> 12),
									screenY + (ry >> 12));
							anchorLX = lx;
							anchorLY = ly;
							anchorRX = rx;
							anchorRY = ry;
						}
						if ((point / 50 & 1) == 0) {
							g.setColor(MathUtil.mixColor(trackColor1, trackColor2, point % 50, 50));
						} else {
							g.setColor(MathUtil.mixColor(trackColor2, trackColor1, point % 50, 50));
						}
						g.drawLine(screenX + (lx >> 12),
								screenY + (ly >> 12), screenX + (oldX >> 12),
								screenY + (oldY >> 12));
						// Each rail is drawn twice, one pixel apart, to make it two pixels thick.
						g.drawLine(screenX + (lx >> 12),
								screenY + (ly >> 12) + 1,
								screenX + (oldX >> 12), screenY
										+ (oldY >> 12) + 1);
						g.drawLine(screenX + (rx >> 12),
								screenY + (ry >> 12), screenX + (oldX2 >> 12),
								screenY + (oldY2 >> 12));
						g.drawLine(screenX + (rx >> 12),
								screenY + (ry >> 12) + 1,
								screenX + (oldX2 >> 12), screenY
										+ (oldY2 >> 12) + 1);
					}
				}
				paintLanes(g, screenX, screenY, start, end, 1);
				start = end;
			} else {
				start = end;
				visibleStart = end;
			}
		}
		for (int i1 = 0; i1 != debrisCount; i1++) {
			// Debris is drawn at 1.5 times its distance from the view position.
			Sprite sprite = fromGhost[i1] ? ghostSprite : carSprite;
			sprite.setFrame(angleToFrame(debrisAngle[i1]));
			sprite.paint(g, screenX + ((debrisX[i1] - playerCar.viewX) * 3 / 2 >> 12),
					screenY + ((debrisY[i1] - playerCar.viewY) * 3 / 2 >> 12));
		}
		for (int i1 = 0; i1 != particleCount; i1++) {
			int[] particleState = particles[i1];
			int type = particleState[0];
			int age = particleState[1];
			Sprite sprite;
			// The sprite and its frame follow the particle's age stage, with the animation chosen
			// by the particle's type.
			if (age < 320) {
				sprite = sparkSprite;
				sprite.setAnimation(type, -1, false);
				sprite.advance(age);
			} else if (age < 620) {
				sprite = smokeSprite;
				sprite.setAnimation(type, -1, false);
				sprite.advance(age - 320);
			} else {
				sprite = dustSprite;
				sprite.setAnimation(type, -1, false);
				sprite.advance(age - 620);
			}
			sprite.paint(g,
					screenX + ((particleState[2] - playerCar.viewX) >> 12),
					screenY + ((particleState[3] - playerCar.viewY) >> 12));
		}
		if (confettiOn) {
			for (int i1 = 0; i1 != 6; i1++) {
				// Confetti sways sideways by up to a quarter of its width as sceneTicks runs, each
				// piece out of phase by 100.
				confettiSprite.paint(g,
						screenX + ((confettiX[i1] - playerCar.viewX) >> 12)
								+ MathUtil.cosScaled(sceneTicks / 5 + i1 * 100,
										confettiSprite.getWidth() >> 2),
						screenY + ((confettiY[i1] - playerCar.viewY) >> 12));
			}
			for (int set = 0; set < burstSets.length; set++) {
				if (burstDelays[set] >= 0) {
					int[][] burst = burstSets[set];
					for (int i1 = 0; i1 < burst.length; i1++) {
						int[] particleState = burst[i1];
						if (particleState[4] != -1) {
							Sprite sprite;
							if (particleState[6] == 0) {
								sprite = puffSprite;
							} else if (particleState[6] == 1) {
								sprite = glowSprite;
							} else {
								sprite = debrisSprite;
							}
							// The animation loops twice over the lifetime. Example: lifetime 2000
							// and age 1500 give cycle 1000, the middle frame.
							int cycle = (particleState[4] << 1) % particleState[5];
							sprite.setFrame((sprite.getFrameCount() - 1) * cycle / particleState[5]);
							// Burst particles are seeded in screen coordinates, so they are drawn
							// without the view offset.
							sprite.paint(g, particleState[0] >> 12, particleState[1] >> 12);
						}
					}
				}
			}
		}
	}

	public final void addElapsed(int dt) {
		sceneTicks += dt;
	}

	public final void paintBackground(Graphics g) {
		paintSky(g);
		// With the view fixed at 50 between 0 and 100, the layers sit halfway up their range and
		// scroll with time by sceneTicks / 16.
		drawLayer(g, 0, sceneTicks >> 4, 50, 0, 100);
		drawLayer(g, 1, sceneTicks >> 4, 50, 0, 100);
	}

	private void paintSky(Graphics g) {
		int group = GameFlow.lastCol / 11;
		int viewY = playerCar.viewY >> 12;
		int topY = Track.minY >> 12;
		// The sky rises by up to 80 pixels as the view moves from the track top to its bottom;
		// maxY must differ from minY. Example: a view halfway down gives 40.
		int skyH = Math.max(0, 80 * (viewY - topY) / ((Track.maxY >> 12) - topY));
		Gradient.fill(g, 0, -skyH, Platform.getWidth(),
				(Platform.getHeight() * 3) / 4, skyColors[GameFlow.lastRow][group][0],
				skyColors[GameFlow.lastRow][group][1], 4);
		// The quarter below the gradient is filled with the colour currently set in the graphics
		// context.
		g.fillRect(0, ((Platform.getHeight() * 3) / 4) - skyH, Platform.getWidth(), Platform.getHeight() / 4 + skyH);
	}

	private void paintRacers(Graphics g, int sx, int sy, boolean isGhost) {
		if (isGhost) {
			// The ghost is placed by its distance from the player's view; paintCar then adds its
			// own offset from the ghost's view.
			int rx = (ghostCar.getX(0) - playerCar.viewX) >> 12;
			int ry = (ghostCar.getY(0) - playerCar.viewY) >> 12;
			paintCar(g, sx + rx, sy + ry, ghostCar);
		} else {
			paintCar(g, sx, sy, playerCar);
		}
		for (int i = 0; i != 8; i++) {
			// Each racer's pass draws only its own bubbles, with different sprites for ghost and
			// player.
			if (bubbleAge[i] != 240) {
				if (bubbleIsGhost[i] == isGhost) {
					Sprite sprite = isGhost ? debrisSprite : glowSprite;
					sprite.setFrame(0);
					sprite.advance(bubbleAge[i]);
					sprite.paint(g, sx
							+ ((bubbleX[i] - playerCar.viewX) >> 12), sy
							+ ((bubbleY[i] - playerCar.viewY) >> 12));
				}
			}
		}
		if (!isGhost) {
			for (int part = 0; part < puffs.length
					&& part < playerCar.partCount; part++) {
				int[][] partPuffs = puffs[part];
				for (int slot = 0; slot < partPuffs.length; slot++) {
					int[] particleState = partPuffs[slot];
					if (particleState[4] >= 0) {
						// The puff frame grows with age across the 250-tick life. Example: 11
						// frames and age 125 give frame 5.
						int frame = (puffSprite.getFrameCount() - 1)
								* particleState[4] / 250;
						puffSprite.setFrame(frame);
						puffSprite.paint(g, sx
								+ ((particleState[0] - playerCar.viewX) >> 12), sy
								+ ((particleState[1] - playerCar.viewY) >> 12));
					}
				}
			}
		}
		// The bonus burst is drawn only in the player's pass.
		if (flashing && !isGhost) {
			burstSprite.paint(g, sx + ((burstX - playerCar.viewX) >> 12), sy
					+ ((burstY - playerCar.viewY) >> 12));
		}
	}

	private void paintCar(Graphics g, int sx, int sy, Car car) {
		Sprite sprite;
		// Ghosts use ghostSprite and combo levels above 1 use comboSprite, whichever tier
		// animation enterCarSelect set.
		if (car.isGhost) {
			sprite = ghostSprite;
		} else if (car.getComboLevel() > 1) {
			sprite = comboSprite;
		} else {
			sprite = carSprite;
		}
		for (int part = 0; part != car.partCount; part++) {
			int frame = angleToFrame(car.angles[part]);
			int x = sx + ((car.getX(part) - car.viewX) >> 12);
			int y = sy + ((car.getY(part) - car.viewY) >> 12);
			// Flames show only while that part has thrust, at the anchors for its rotation frame.
			if (car.thrust[part] > 0) {
				for (int flame = 0; flame != 2; flame++) {
					// Ghost cars always use spark animation 2. Otherwise each part's two flames
					// keep the animation picked at load time.
					sparkSprite.setAnimation(car.isGhost ? 2 : flameTypes[part][flame], 0, true);
					sparkSprite.setFrame(frame);
					sparkSprite.paint(g,
							x + flameX[frame][flame], y
									+ flameY[frame][flame]);
				}
			}
			sprite.setFrame(frame);
			sprite.paint(g, x, y);
		}
		if (fireworksOn && !car.isGhost) {
			// The two colours blend from head to tail along each streak.
			int color1 = fireworkColors[playerCar.getComboLevel() > 1 ? 3
					: GameFlow.currentRow][0];
			int color2 = fireworkColors[playerCar.getComboLevel() > 1 ? 3
					: GameFlow.currentRow][1];
			for (int part = 0; part < fireworks.length
					&& part < playerCar.partCount; part++) {
				int[][][] streaks = fireworks[part];
				for (int s = 0; s < streaks.length; s++) {
					int[][] streak = streaks[s];
					for (int seg = 0; seg < streak.length; seg++) {
						int[] segment = streak[seg];
						if (segment[0] != Integer.MIN_VALUE) {
							g.setColor(MathUtil.mixColor(color1,
									color2, seg, streak.length));
							g.drawLine(
									sx + ((segment[0] - car.viewX) >> 12),
									sy + ((segment[1] - car.viewY) >> 12),
									sx + ((segment[2] - car.viewX) >> 12),
									sy + ((segment[3] - car.viewY) >> 12));
						}
					}
				}
			}
		}
	}

	private void paintLanes(Graphics g, int sx, int sy, int from,
			int to, int pass) {
		for (int point = from; point < to; point++) {
			// Start and finish markers are placed at point 8 and at finishIndex - 6, and are drawn
			// only in the front pass (pass == 1).
			final boolean isStart = point == 8 && pass == 1;
			final boolean isFinish = point == playerCar.finishIndex - 6 && pass == 1;
			final boolean startFinish = isStart || isFinish;
			// Posts are drawn at points flagged in Track.hasPost, plus the start at point 8 and
			// the finish at finishIndex - 6 in the front pass.
			if (Track.hasPost[point] || startFinish) {
				int x = sx + ((Track.getX(point) - playerCar.viewX) >> 12);
				int y = sy + ((Track.getY(point) - playerCar.viewY) >> 12);
				if (!startFinish) {
					// posts are pushed away from or towards the screen centre for a depth effect
					final int depthX = 18 * (x - (Platform.getWidth() >> 1))
							/ Platform.getWidth();
					final int depthY = 25 * (y - (Platform.getHeight() >> 1))
							/ Platform.getHeight();
					if (pass == 0) {
						x -= depthX;
						y -= depthY;
					} else {
						x += depthX;
						y += depthY;
					}
				}
				Sprite tile;
				if (startFinish) {
					tile = startTile;
				} else if (playerCar.getComboLevel() >= 3) {
					tile = crowdTiles[pass];
				} else {
					tile = laneTiles[GameFlow.currentRow][pass];
				}
				// The tile is repeated downwards from the post to the bottom of the screen, and
				// the cap is drawn on top.
				for (int y0 = y; y0 < Platform.getHeight(); y0 += tile.getHeight()) {
					tile.paint(g, x, y0);
				}
				Sprite cap;
				if (isStart) {
					cap = startCap;
				} else if (isFinish) {
					cap = finishCap;
				} else if (playerCar.getComboLevel() >= 3) {
					cap = crowdCaps[pass];
				} else {
					cap = laneCaps[GameFlow.currentRow][pass];
				}
				cap.paint(g, x, y);
			}
		}
	}

	private void paintLayer(Graphics g, int layer) {
		drawLayer(g, layer, playerCar.viewX >> 12, playerCar.viewY >> 12,
				Track.minY >> 12, Track.maxY >> 12);
	}

	private void drawLayer(Graphics g, int layer, final int viewX,
			final int viewY, final int minY, final int maxY) {
		// The shift sets how fast this layer follows the view. Example: viewX 1000 with shift 6
		// gives -1000 >> 6 = -16, since the shift rounds down.
		final int shift = shiftTable[GameFlow.lastRow][layer];
		final int start = layerStart[layer];
		final int end = layerEnd[layer];
		int group = GameFlow.lastCol / 11;
		final int width = bgLayerSprites[GameFlow.lastRow][group][layer].getWidth();
		int clampedY = Math.max(minY, Math.min(maxY, viewY));
		// Java's % keeps the sign, so x lies strictly between -width and width.
		int x = ((-viewX) >> shift) % width;
		// Example: layer 0 sits 40 pixels above the bottom at minY and 120 at maxY. maxY
		// must differ from minY.
		int y = Platform.getHeight() - (start + (clampedY - minY) * (end - start) / (maxY - minY));
		if (layer == 0) {
			// State 0 drifts right with time from a random offset; the others sit at fixed
			// fractions of the screen, and state 3 sinks slowly.
			switch (decorState) {
				case 0:
					decorSprite.paint(g, sceneTicks / 300 - randomOffset, y - Platform.getHeight() / 2);
					break;
				case 1:
					decorSprite.paint(g, Platform.getWidth() / 2, y + Platform.getHeight() / 16);
					break;
				case 2:
				case 4:
					decorSprite.paint(g, Platform.getWidth() * 3 / 4, y - (Platform.getHeight() << 1) / 3);
					break;
				case 3:
					decorSprite.paint(g, Platform.getWidth() / 4, y - sceneTicks / 500);
					break;
				default:
					break;
			}
		}
		for (; x < Platform.getWidth(); x += width) {
			bgLayerSprites[GameFlow.lastRow][group][layer].paint(g, x, y);
		}
	}

	public final void centerCamera(boolean glide) {
		Car player = Game.player;
		// Only the upper limits are capped, at 28672 and 16384; values below them pass unchanged.
		int velX = Math.min(player.velX, 28672);
		int velY = Math.min(player.velY, 16384);
		// Look-ahead reaches up to 13% of the screen. Example: width 240, velX 14336 and rangeX 31
		// give 120 - 15 = 105 pixels.
		int rangeX = Platform.getWidth() * 13 / 100;
		int rangeY = Platform.getHeight() * 13 / 100;
		// look ahead in the direction of travel
		targetCameraX = (Platform.getWidth() >> 1) - velX * rangeX / 28672 << 12;
		targetCameraY = (Platform.getHeight() >> 1) - velY * rangeY / 16384 << 12;
		// In the air the target is raised by an eighth of the screen height; on a wide screen on
		// the ground it is lowered by the same amount.
		if (playerCar.isInAir()) {
			targetCameraY -= Platform.getHeight() >> 3 << 12;
		} else if (Platform.getWidth() > Platform.getHeight()) {
			targetCameraY += Platform.getHeight() >> 3 << 12;
		}
		if (glide) {
			// Gliding covers the gap in about 1000 ticks horizontally and 700 vertically, through
			// advanceCamera.
			cameraVelX = (targetCameraX - cameraX) / 1000;
			cameraVelY = (targetCameraY - cameraY) / 700;
			return;
		}
		cameraVelY = 0;
		cameraVelX = 0;
		cameraX = targetCameraX;
		cameraY = targetCameraY;
	}

	public final void stopEffects() {
		clearEffects();
		bonusShown = false;
		confettiOn = false;
	}

	private final void clearEffects() {
		// Resetting shakeX and shakeY removes the offset that screenX and screenY add.
		shakeTimer = 0;
		shakeX = 0;
		shakeY = 0;
	}

	public final void spawnDebris(int x, int y, int flames, boolean withBody, int part, boolean ofGhost) {
		int angle = playerCar.angles[part];
		if (withBody) {
			// Only the player's part 0 sets playerCrashed.
			if (part == 0 && !ofGhost) {
				playerCrashed = true;
			}
			// The body slot is taken from debrisCount, which only attachCars resets.
			int index = debrisCount++;
			fromGhost[index] = ofGhost;
			debrisX[index] = x;
			debrisY[index] = y;
			Car car = ofGhost ? ghostCar : playerCar;
			// Half of velocity / 20 (velocity / 40 in all) is inherited, plus a random sideways
			// part of up to 99 either way.
			debrisVelX[index] = (car.velX / 20 >> 1) + (MathUtil.nextInt() >> 5) % 100;
			debrisVelY[index] = car.velY / 20 >> 1;
			debrisAngle[index] = angle;
		}
		for (int flame = 0; flame != flames; flame++) {
			// One particle per flame, at that flame's anchor for the part's rotation frame.
			int index = particleCount++;
			int frame = angleToFrame(angle);
			int px = x + flameX[frame][flame];
			int py = y + flameY[frame][flame];
			particles[index][0] = ofGhost ? 2 : flameTypes[part][flame];
			// The age starts between 50 and 299, so part of the spark stage is skipped and
			// particles age out at different times.
			particles[index][1] = 50 + Math.abs((MathUtil.nextInt() >> 5) % 250);
			particles[index][2] = px;
			particles[index][3] = py;
			// Horizontal velocity is random up to 199 either way; vertical velocity starts between
			// 300 and 499 and gravity adds to it in updateEffects.
			particles[index][4] = (MathUtil.nextInt() >> 5) % 200;
			particles[index][5] = 300 + Math.abs((MathUtil.nextInt() >> 5) % 200);
		}
	}

	public final void attachCars(Car player, Car ghost) {
		playerCar = player;
		ghostCar = ghost;
		playerCar.view = this;
		if (ghostCar != null) {
			ghostCar.view = this;
		}
		// All bubbles start as expired so none from an earlier race are drawn.
		for (int i = 0; i != 8; i++) {
			bubbleAge[i] = 240;
		}
		debrisCount = 0;
		particleCount = 0;
		sceneTicks = 0;
		playerCrashed = false;
		// The camera is snapped to its target so the race does not open with a glide.
		centerCamera(false);
		stopEffects();
		// targetFlash starts on its last frame so no flash plays until paintHud sees the target
		// change.
		if (targetFlash != null) {
			lastTarget = 0;
			targetFlash.setFrame(targetFlash.getFrameCount() - 1);
		}
	}

	public final void startBurst(int delay) {
		// For 5000 ticks dead burst sets are reseeded in updateEffects.
		confettiLife = 5000;
		burstDelays = new int[2];
		// Two sets of 20 particles with seven ints each, laid out as seedBurst fills them.
		burstSets = new int[2][20][7];
		for (int set = 0; set < burstSets.length; set++) {
			seedBurst(burstSets[set]);
			burstDelays[set] = -(Math.abs(MathUtil.nextInt()) % 1000);
		}
		confettiOn = true;
		confettiX = new int[6];
		confettiY = new int[6];
		confettiVelX = new int[6];
		confettiVelY = new int[6];
		for (int piece = 0; piece != 6; piece++) {
			// 1 | (piece - 3) * 100 keeps the modulus from ever being zero. For piece = 3 it is 1, so
			// that piece gets no random offset. For piece = 0 it is -299.
			confettiX[piece] = -((MathUtil.nextInt() % (1 | (piece - 3) * 100)) << 12)
					+ Track.getX((playerCar.finishIndex - 8) + 1)
					+ (Platform.getWidth() << 11);
			// Pieces start near the point after finishIndex - 8, half a screen width to the right
			// (width << 11 is width / 2 in fixed point) and a full height below.
			confettiY[piece] = -((MathUtil.nextInt() % (1 | (piece - 3) * 60)) << 12)
					+ Track.getY((playerCar.finishIndex - 8) + 1)
					+ (Platform.getHeight() << 12);
			// Horizontal velocity is -30 plus nextInt() % 20, so pieces drift left.
			confettiVelX[piece] = (MathUtil.nextInt() % 20) - 30;
			confettiVelY[piece] = (MathUtil.nextInt() % 50) - Platform.getHeight();
		}
	}

	private static void seedBurst(int[][] burst) {
		final int w = Platform.getWidth();
		final int h = Platform.getHeight();
		// The centre is picked inside the middle half of the screen: from a quarter of the size up
		// to just under three quarters.
		final int x = (w >> 2) + (Math.abs(MathUtil.nextInt())
				% (w - (w >> 1))) << 12;
		final int y = (h >> 2) + (Math.abs(MathUtil.nextInt())
				% (h - (h >> 1))) << 12;
		// The speed limit grows with the screen size and becomes a fixed-point value over 100.
		// Example: a 240-pixel side gives 1300 + 250 = 1550, about 15.5.
		int speedLimit = 1300
				+ Math.min(w, h) * Math.min(w, h) / 230;
		speedLimit = Fixed.div(speedLimit, 100);
		// Speed is at least half the limit, so it is never 0 and the modulo below never divides by
		// zero.
		final int speed = Math.max(
				Math.abs(MathUtil.nextInt()) % speedLimit, speedLimit >> 1);
		for (int particle = 0; particle < burst.length; particle++) {
			final int[] particleState = burst[particle];
			int velX = MathUtil.nextInt() % speed;
			int velY = MathUtil.nextInt() % speed;
			// About half the particles become kind 1 or 3 at half speed; the rest are kind 0,
			// which paintScene draws as puffs.
			if (Math.abs(MathUtil.nextInt()) % 2 == 1) {
				if (Math.abs(MathUtil.nextInt()) % 2 == 1) {
					particleState[6] = 1;
				} else {
					particleState[6] = 3;
				}
				velX >>= 1;
				velY >>= 1;
			} else {
				particleState[6] = 0;
			}
			particleState[0] = x;
			particleState[1] = y;
			particleState[2] = velX;
			particleState[3] = velY;
			particleState[4] = 0;
			particleState[5] = 2000 + MathUtil.nextInt() % 500 - 250;
		}
	}

	public final boolean isNotBursting() {
		return !confettiOn;
	}

	public final void updateHud(int ticks) {
		// checkpointPulse, targetFlash, trailTail and speedMedal advance every call; the rank
		// label only while rankTicks runs.
		checkpointPulse.advance(ticks);
		targetFlash.advance(ticks);
		trailTail.advance(ticks);
		speedMedal.advance(ticks);
		if (rankTicks > 0) {
			rankLabel.advance(ticks);
			rankTicks -= ticks;
		}
		int level = playerCar.getComboLevel();
		// Each rise in combo level restarts the 2000-tick rank display from its first frame.
		if (level > lastComboLevel) {
			rankTicks = 2000;
			rankLabel.setFrame(0);
		}
		lastComboLevel = level;
	}

	public final void paintHud(Graphics g) {
		speedPanel.setFrame(playerCrashed ? 1 : 0);
		speedPanel.paint(g, 0, 0);
		if (!playerCrashed) {
			// The HUD speed is speed * 30 in whole units.
			int speed = playerCar.speed * 30 >> 12;
			short[] data = speedPanel.getFrameData();
			// Each digit anchor in the panel's frame data is five shorts: one skipped, another
			// skipped, x, y and two skipped.
			int pos = speedPanel.getFrameDataOffset() + 1;
			for (int place = 0; place != 3; place++) {
				pos++;
				short xc = data[pos++];
				short yc = data[pos++];
				pos += 2;
				// Example: speed 300 shows 3 and 0, and the units place shows the medal because
				// 300 is at least 290.
				if (speed >= speedThresholds[place]) {
					speedMedal.paint(g, xc, yc);
				} else {
					int value = speed;
					// The value is divided by 10 once per place to the right. Example: 215 at the
					// hundreds place gives 2.
					for (int k = 0; k != 3 - place - 1; k++) {
						value /= 10;
					}
					digitSprite.setFrame(value % 10);
					digitSprite.paint(g, xc, yc);
				}
			}
		} else {
			// A crashed player sees random glow frames scattered over the speed panel instead of
			// digits.
			glowSprite.setFrame(Math.abs(MathUtil.nextInt())
					% glowSprite.getFrameCount());
			glowSprite.paint(g,
					MathUtil.nextInt() % speedPanel.getWidth(),
					MathUtil.nextInt() % speedPanel.getHeight());
		}
		int spacing = progressTile.getWidth();
		int startX = speedPanel.getWidth() + (spacing >> 1);
		// The bar ends left of the score, leaving room for five score digits.
		int endX = Platform.getWidth()
				- scoreLabel.getAnchorX()
				- (scoreLabel.getWidth() >> 2)
				- scoreDigits.getWidth() * 5 - (spacing >> 1);
		int barX = startX;
		// The bar is built from tiles that fill the span between startX and endX.
		int count = (endX - startX) / spacing;
		progressStart.paint(g, barX, 0);
		for (int i = 0; i != count - 1; i++) {
			barX += spacing;
			progressTile.paint(g, barX, 0);
		}
		progressEnd.paint(g, endX - spacing, 0);
		// Progress runs from track point 8 to finishIndex and is capped at the full length; that
		// length must not be zero.
		int progressBase = Track.pointX[8] >> 12;
		int progressLength = (Track.pointX[playerCar.finishIndex]
				- Track.pointX[8] >> 12);
		int progressCurrent = (playerCar.distance[0] >> 12) - progressBase;
		progressMarker.paint(g, startX + (endX - startX) * Math.min(progressCurrent, progressLength) / progressLength, 0);
		int screenW = Platform.getWidth();
		int nextTarget = Integer.MAX_VALUE;
		int playerPoint = Game.player.segment[0];
		int signCount = Track.signs[0].length;
		int passed = 0;
		// Track.signs[0] holds sign types and Track.signs[1] their points; passed counts signs
		// already behind the player, which makes it the index of the next one.
		for (int i = 0; i < signCount; i++) {
			if (Track.signs[1][i] < playerPoint) {
				passed++;
			}
		}
		if (passed < signCount) {
			// Types 31, 32 and 33 become sign frames 2, 1 and 0; any other type shows no sign.
			switch (Track.signs[0][passed]) {
				case 31:
					turnDirection = 2;
					break;
				case 32:
					turnDirection = 1;
					break;
				case 33:
					turnDirection = 0;
					break;
				default:
					turnDirection = -1;
					break;
			}
			turnVisible = false;
			int ahead;
			if ((ahead = Track.pointX[Track.signs[1][passed]] - playerCar.distance[0]) > 0
					&& turnDirection != -1) {
				nextTarget = Track.signs[1][passed];
				// The sign sits right of centre in proportion to its distance, in long arithmetic
				// to avoid overflow. Example: distance 409600 on a 240-pixel screen gives 24
				// pixels.
				int signX = (Platform.getWidth() >> 1) + ((int) ((long) screenW * ahead / 1000L) >> 12);
				signSprite.setFrame(turnDirection);
				signSprite.paint(g, signX, Platform.getHeight() - signSprite.getHeight());
				// turnVisible is set only when the whole sign is inside the right edge.
				if (signX < Platform.getWidth() - signSprite.getWidth()) {
					turnVisible = true;
				}
			}
		} else {
			turnDirection = -1;
		}
		int nearest = Integer.MAX_VALUE;
		// Finds the nearest checkpoint still ahead of the player.
		for (int i = 0; i < Game.checkpoints.length; i++) {
			int checkpoint;
			int distance;
			if ((checkpoint = Game.checkpoints[i]) > playerPoint
					&& (distance = Track.pointX[checkpoint] - playerCar.distance[0]) > 0
					&& distance < nearest) {
				nearest = distance;
				nextTarget = Math.min(checkpoint, nextTarget);
			}
		}
		// 4096000 is the distance that maps to one screen width right of centre, so the pulse
		// appears only once that checkpoint is that close.
		if (nearest < 4096000) {
			checkpointPulse.paint(g, (Platform.getWidth() >> 1) + (screenW * nearest / 1000 >> 12),
					Platform.getHeight() - signSprite.getHeight());
		}
		// The flash restarts whenever the nearest target changes, but not the first time one
		// appears.
		if (lastTarget != nextTarget && lastTarget != 0) {
			targetFlash.setFrame(0);
		}
		lastTarget = nextTarget;
		targetFlash.paint(g, Platform.getWidth() >> 1, Platform.getHeight() - signSprite.getHeight());
		int level = playerCar.getComboLevel();
		if (rankTicks > 0 && level > 1) {
			// The side marker depends on the car's player number.
			Sprite marker = playerCar.playerNumber == 1 ? markerLeft : markerRight;
			marker.paint(g, marker.getWidth(), Platform.getHeight() - marker.getHeight());
			int camX = cameraX >> 12;
			int camY = cameraY >> 12;
			int digitH = rankDigit.getHeight();
			int half = Platform.getHeight() >> 1;
			// the rank digit rises from the car while the level-up display runs
			int rise = half - half * rankTicks / 2000;
			int carX = camX + ((playerCar.getX(0) - playerCar.viewX) >> 12);
			int carY = camY + ((playerCar.getY(0) - playerCar.viewY) >> 12) - digitH;
			// Frame 0 is combo level 2; the display only runs above level 1.
			rankDigit.setFrame(level - 2);
			rankDigit.paint(g, carX, carY - rise);
			rankLabel.paint(g, marker.getWidth(), Platform.getHeight() - marker.getHeight());
			rankLabel.paint(g, carX, carY);
		}
		Sprite digits;
		Sprite label;
		if (bonusShown) {
			digits = bonusDigits;
			label = bonusLabel;
		} else {
			digits = scoreDigits;
			label = scoreLabel;
			label.setFrame(Game.character);
		}
		int score = playerCar.score;
		label.paint(g, Platform.getWidth(), 0);
		// Digits are laid out right to left from the label; a score of 0 draws no digits.
		int x = Platform.getWidth() - label.getAnchorX() - (label.getWidth() >> 2);
		DCThrill.font.getHeight();
		while (score != 0) {
			int digit = score % 10;
			try {
				digits.setFrame(digit);
				x -= digits.getWidth();
				digits.paint(g, x, 0);
			} catch (Exception e) {
				e.printStackTrace();
			}
			score = score / 10;
		}
	}

	public final void paintTrail(Graphics g, int mode) {
		int sx = cameraX >> 12;
		int sy = cameraY >> 12;
		// Mode 1 records the part positions and draws heads. Any other non-zero mode draws tails
		// at the recorded spots. riderCount / 2 must not exceed 4.
		if (mode != 0 && !playerCar.isCrashed()) {
			if (mode == 1) {
				trailTail.setFrame(0);
				for (int part = 0; part != playerCar.riderCount / 2; part++) {
					if (mode == 1) {
						trailHead.setFrame(Game.character);
						trailX[part] = playerCar.getX(part);
						trailY[part] = playerCar.getY(part);
					}
					trailHead.paint(g,
							sx + ((trailX[part] - playerCar.viewX) >> 12),
							sy + ((trailY[part] - playerCar.viewY) >> 12));
				}
			} else {
				for (int part = 0; part != playerCar.riderCount / 2; part++) {
					trailTail.paint(g,
							sx + ((trailX[part] - playerCar.viewX) >> 12),
							sy + ((trailY[part] - playerCar.viewY) >> 12));
				}
			}
		}
	}

	public final void enterCarSelect() {
		gaugeTicks = 0;
		// Gauges restart empty and then fill towards the targets set next.
		for (int gauge = 0; gauge != gaugeCount; gauge++) {
			gaugeFill[gauge] = 0;
		}
		updateGaugeTargets();
		animStart = 0;
		leftPressed = false;
		rightPressed = false;
		carSprite = carSprites[GameFlow.currentRow];
		carSprite.setAnimation(GameFlow.targetTier, -1, false);
		comboSprite.setAnimation(GameFlow.targetTier, -1, false);
		ghostSprite.setAnimation(GameFlow.ghostTier, -1, false);
		// Footer text is the localized text 16 followed by the best score for the current cell.
		footerText = Platform.getText(16) + " "
				+ GameFlow.bestScores[GameFlow.currentRow][GameFlow.currentCol];
		GameFlow.makeTitlePanel();
	}

	private void updateGaugeTargets() {
		for (int gauge = 0; gauge != gaugeCount; gauge++) {
			// Tiers above the unlocked tier show empty gauges.
			if (GameFlow.targetTier <= GameFlow.unlockedTier) {
				gaugeTarget[gauge] = Config.tierStats[GameFlow.targetTier][gauge];
			} else {
				gaugeTarget[gauge] = 0;
			}
		}
	}

	public final void paintCarSelect(Graphics g, int y) {
		int panelBottom = Platform.getHeight() - Platform.getSoftkeyHeight();
		// The upper panel reaches at least half the panel height and at least two gauge rows below
		// y.
		int upperBottom = Math.max(panelBottom >> 1, y + (gaugeSprites[0].getHeight() << 1));
		Gradient.fill(g, 0, y, Platform.getWidth(), upperBottom, 8057849, 2642088, 2);
		int wheelX = Platform.getWidth() >> 2;
		int wheelY = y + (upperBottom - y >> 1);
		wheelSprite.paint(g, wheelX, wheelY);
		if (!GameFlow.inMenu) {
			Sprite sprite = leftPressed ? leftLampOn : leftLampOff;
			sprite.paint(g, wheelX, wheelY);
			sprite = rightPressed ? rightLampOn : rightLampOff;
			sprite.paint(g, wheelX, wheelY);
		}
		// the preview car drives around the wheel following the track's angles
		int cycle = Track.pointCount * 30;
		// The preview moves one track point every 30 ticks. Example: 200 points and gaugeTicks
		// 3000 give point 100.
		int previewPoint = gaugeTicks % cycle * Track.pointCount / cycle % Track.pointCount;
		int frame = angleToFrame(Track.angles[previewPoint]);
		// The frame is turned back into degrees and negated, because angleToFrame counts frames
		// the other way. The car circles 13 pixels from the wheel centre.
		int degrees = frame * 360 / 32;
		// The car circles 13 pixels from the centre; cos in fixed point times 13, shifted by 12,
		// gives pixels.
		int carX = wheelX + (MathUtil.cos(-degrees) * 13 >> 12);
		int carY = wheelY + (MathUtil.sin(-degrees) * 13 >> 12);
		for (int flame = 0; flame != 2; flame++) {
			// The preview always uses flame animations 0 and 1, not the random flameTypes.
			sparkSprite.setAnimation(flame, -1, false);
			sparkSprite.setFrame(frame);
			sparkSprite.paint(g, carX + flameX[frame][flame], carY + flameY[frame][flame]);
		}
		carSprite.setFrame(frame);
		carSprite.paint(g, carX, carY);
		// A locked tier gets the lock drawn over the wheel.
		if (GameFlow.targetTier > GameFlow.unlockedTier) {
			lockSprite.paint(g, Platform.getWidth() >> 2, y + (upperBottom - y >> 1));
		}
		animateGauges();
		int rowH = gaugeSprites[0].getHeight();
		int gaugeLeft = Platform.getWidth() >> 1;
		// The gauge stack is centred vertically in the upper panel.
		int gaugeTop = y + (upperBottom - y >> 1) - (rowH * gaugeCount >> 1);
		for (int gauge = 0; gauge != gaugeCount; gauge++) {
			g.setColor(3355494);
			g.fillRect(gaugeLeft + gaugeX, gaugeTop + gaugeY, gaugeW, gaugeH);
			// The bar colour blends between the two colours by its fill percent, and its width is
			// the same share of gaugeW.
			g.setColor(MathUtil.mixColor(16711680, 65280, gaugeFill[gauge], 100));
			g.fillRect(gaugeLeft + gaugeX, gaugeTop + gaugeY, gaugeW * gaugeFill[gauge] / 100, gaugeH);
			gaugeSprites[gauge].paint(g, gaugeLeft, gaugeTop);
			gaugeTop += rowH;
		}
		g.setColor(3355494);
		g.fillRect(0, upperBottom, Platform.getWidth(), panelBottom);
		int margin = starSprite.getHeight() >> 1;
		for (int x = 0; x < Platform.getWidth(); x += skyEdge.getWidth()) {
			skyEdge.paint(g, x, upperBottom);
			groundEdge.paint(g, x, panelBottom - groundEdge.getHeight());
		}
		// minimap of the track section around the preview car
		int mapBottom = panelBottom;
		// The minimap is clipped to the area below the edge tiles, down to the softkey bar.
		int mapTop = upperBottom + margin;
		g.setClip(0, mapTop, Platform.getWidth(), mapBottom - mapTop);
		// The track's base line sits a quarter of the map height above its bottom.
		int baseLine = mapBottom - (mapBottom - mapTop >> 2);
		int tripCycle = Track.pointCount * 30;
		int current = gaugeTicks % tripCycle * Track.pointCount / tripCycle % Track.pointCount;
		// The view spans 45 points either side of the preview point, later widened by 15 more for
		// drawing.
		int first = current - 45;
		int last = current + 45;
		if (last >= Track.pointCount) {
			last = Track.pointCount - 1;
		}
		if (first < 0) {
			first = 0;
		}
		// The horizontal centre averages 160 points from first - 80, the vertical centre 30 points
		// from first, all at 1/9 scale.
		int trackS = first - 80;
		int trackV = first + 80;
		int rangeS = first;
		int rangeV = first + 30;
		int padding = 0;
		if (trackS < 0) {
			padding = trackS;
			trackS = 0;
		}
		if (rangeS < 0) {
			rangeS = 0;
		}
		if (trackV > Track.pointCount - 1) {
			trackV = Track.pointCount - 1;
		}
		if (rangeV > Track.pointCount - 1) {
			rangeV = Track.pointCount - 1;
		}
		int xCount = trackV - trackS;
		int yCount = rangeV - rangeS;
		int sumX = padding * 132;
		int sumY = 0;
		for (int point = trackS; point < trackV; point++) {
			sumX += (Track.pointX[point] >> 12) / 9;
		}
		for (int point = rangeS; point < rangeV; point++) {
			sumY += (Track.pointY[point] >> 12) / 9;
		}
		int avgX = sumX / xCount;
		int avgY = sumY / yCount;
		int w = Platform.getWidth();
		int h = Platform.getHeight();
		// The map corner puts the average a quarter screen right of the left edge and an eighth
		// down.
		int sxCorner = avgX - w / 4;
		int syCorner = avgY + h / 8;
		int rowTileH = floorTile.getHeight();
		int rows = h / rowTileH + 1;
		int rowW = sideTile.getWidth();
		int tileCols = w / rowW + 2;
		int columnX = w / 9;
		int rowY = h * 6 / 7;
		// Floor and side tiles scroll with the corner modulo their size, so they seem fixed to the
		// map.
		for (int i = 0; i < rows; i++) {
			floorTile.paint(g, columnX, i * rowTileH - syCorner % rowTileH);
		}
		for (int i = 0; i < tileCols; i++) {
			sideTile.paint(g, i * rowW - sxCorner % rowW, rowY);
		}
		int offsetY = baseLine - syCorner;
		g.setColor(10079487);
		// Start and end marks are drawn only when they fall inside the left column and screen
		// width.
		int endX = (Track.pointX[Track.pointCount - 1] >> 12) / 9 - sxCorner;
		int startX;
		if ((startX = (Track.pointX[0] >> 12) / 9 - sxCorner) > columnX) {
			g.fillRect(startX - 1, (Track.pointY[0] >> 12) / 9 + offsetY - 4, 2, 8);
		}
		if (endX < w) {
			g.fillRect(endX, (Track.pointY[Track.pointCount - 1] >> 12) / 9 + offsetY - 4, 2, 8);
		}
		// Drawing covers 60 points either side of the preview, clamped to the track.
		first -= 15;
		last += 15;
		if (first < 0) {
			first = 0;
		}
		if (last > Track.pointCount - 1) {
			last = Track.pointCount - 1;
		}
		g.setColor(10079487);
		int needleX = 0;
		int needleY = 0;
		// last is capped at pointCount - 1, so pointX[point + 1] stays in range. Only segments
		// ending right of the left column are drawn.
		for (int point = first; point < last; point++) {
			if (!Track.isGap(point)) {
				int x0 = (Track.pointX[point] >> 12) / 9 - sxCorner;
				int y0 = (Track.pointY[point] >> 12) / 9;
				int x1;
				if ((x1 = (Track.pointX[point + 1] >> 12) / 9) - sxCorner > columnX) {
					int y1 = (Track.pointY[point + 1] >> 12) / 9 + offsetY;
					g.drawLine(x0, y0 + offsetY, x1 - sxCorner, y1);
					g.drawLine(x0, y0 + offsetY + 1, x1 - sxCorner, y1 + 1);
				}
				// The needle marks the preview point, 4 pixels above it; if that point is a gap it
				// stays at 0,0.
				if (point == current) {
					needleX = x0;
					needleY = y0 + offsetY - 4;
				}
			}
		}
		needleSprite.paint(g, needleX, needleY);
		DCThrill.font.drawString(g, statusText, margin, upperBottom + margin, Graphics.TOP | Graphics.LEFT);
		DCThrill.font.drawString(g, footerText, margin,
				panelBottom - margin - (DCThrill.font.getHeight() >> 1) - (starSprite.getHeight() >> 1),
				Graphics.TOP | Graphics.LEFT);
		starSprite.setFrame(GameFlow.getStarRating(GameFlow.currentRow, GameFlow.currentCol));
		starSprite.paint(g, Platform.getWidth() - starSprite.getWidth() - margin,
				panelBottom - starSprite.getHeight() - margin);
		g.setClip(0, 0, Platform.getWidth(), Platform.getHeight());
		g.setColor(2642088);
		g.fillRect(0, panelBottom, Platform.getWidth(), Platform.getHeight());
	}

	public final void onCarSelectKey(int eventType, int key) {
		if (eventType == 0) {
			if (key == Canvas.KEY_NUM4) {
				// Keys 4 and 6 cycle the target tier with wrap-around and light the matching lamp
				// until release.
				if (GameFlow.targetTier == 0) {
					GameFlow.targetTier = GameFlow.tierCount - 1;
				} else {
					GameFlow.targetTier--;
				}
				leftPressed = true;
			} else if (key == Canvas.KEY_NUM6) {
				if (GameFlow.targetTier == GameFlow.tierCount - 1) {
					GameFlow.targetTier = 0;
				} else {
					GameFlow.targetTier++;
				}
				rightPressed = true;
			}
			// Gauges are first eased with the old targets, so a new change starts from the fill
			// already shown.
			animateGauges();
			updateGaugeTargets();
			animStart = gaugeTicks;
			// The rotation frame is saved and restored around setAnimation so the preview car
			// keeps its heading.
			int lastFrame = carSprite.getFrame();
			carSprite.setAnimation(GameFlow.targetTier, -1, false);
			carSprite.setFrame(lastFrame);
			comboSprite.setAnimation(GameFlow.targetTier, -1, false);
		} else if (eventType == 1) {
			if (key == Canvas.KEY_NUM4) {
				leftPressed = false;
			} else if (key == Canvas.KEY_NUM6) {
				rightPressed = false;
			}
		}
	}

	private void animateGauges() {
		for (int gauge = 0; gauge != gaugeCount; gauge++) {
			// Each call closes the gap by the fraction of 300 ticks that has passed since
			// animStart, and snaps to the target after that. Example: target 80, fill 0 and 150
			// ticks give 40.
			if (gaugeTicks - animStart < 300) {
				gaugeFill[gauge] += (gaugeTarget[gauge] - gaugeFill[gauge])
						* (gaugeTicks - animStart) / 300;
			} else {
				gaugeFill[gauge] = gaugeTarget[gauge];
			}
		}
	}

	public final void updateCarSelect(int dt) {
		gaugeTicks += dt;
		wheelSprite.advance(dt);
		leftLampOff.advance(dt);
		rightLampOff.advance(dt);
		needleSprite.advance(dt);
	}

	public final void loadSprites(int index, boolean free) {
		switch (index) {
			case 0:
				// Each group is built only while its field is null, so repeated calls load once;
				// confettiSprite is the exception and is rebuilt on every case-0 call.
				if (smokeSprite == null) {
					int[] ids = {65622, 65715, 65691};
					int[] ids2 = {65645, 65625, 65633};
					smokeSprite = new Sprite(ImageSet.loadFrames(ids2, false), false);
					dustSprite = new Sprite(ImageSet.loadFrames(ids, false), false);
				}
				if (ghostSprite == null) {
					int[] ids = {65586, 65683, 65704};
					ghostSprite = new Sprite(ImageSet.loadFrames(ids, false), false);
				}
				if (comboSprite == null) {
					int[] ids = {65717, 65702, 65602};
					comboSprite = new Sprite(ImageSet.loadFrames(ids, false), false);
					rankDigit = new Sprite(ImageSet.load(65627, false), false);
					rankLabel = new Sprite(ImageSet.load(65643, false), false);
					rankLabel.setAnimation(0, 1, true);
				}
				if (particles == null) {
					particles = new int[16][];
					for (int i2 = 0; i2 != 16; i2++) {
						particles[i2] = new int[6];
					}
					// Up to four car parts get a flame type; paintCar and spawnDebris index this
					// by part.
					flameTypes = new int[4][];
					for (int i3 = 0; i3 != 4; i3++) {
						flameTypes[i3] = new int[2];
						for (int i4 = 0; i4 != 2; i4++) {
							flameTypes[i3][i4] = Math.abs((MathUtil.nextInt() >> 5) % 2);
						}
					}
				}
				if (bgLayerSprites == null) {
					int[][][] ids = {
						{{65655, 65714, 65642}, {65624, 65686, 65687}, {65639, 65684, 65597}},
						{{65616, 65623, 65648}, {65698, 65654, 65590}, {65629, 65690, 65614}},
						{{65693, 65594, 65582}, {65688, 65679, 65589}, {65692, 65631, 65644}}
					};
					bgLayerSprites = new Sprite[3][][];
					for (int i1 = 0; i1 != 3; i1++) {
						bgLayerSprites[i1] = new Sprite[3][];
						for (int i2 = 0; i2 != 3; i2++) {
							bgLayerSprites[i1][i2] = new Sprite[3];
							for (int i3 = 0; i3 != 3; i3++) {
								bgLayerSprites[i1][i2][i3] = new Sprite(ImageSet.load(ids[i1][i2][i3],
										false), false);
							}
						}
					}
					// Decor frames are loaded as one sprite whose animation prepareRace picks.
					int[] decorIds = {65598, 131080, 131079, 65606, 65585};
					decorSprite = new Sprite(ImageSet.loadFrames(decorIds, false), false);
				}
				if (laneTiles == null) {
					int[][] ids = {{65581, 65709}, {65661, 65689}, {65650, 65609}};
					int[][] ids2 = {{65659, 65603}, {65663, 65664}, {65599, 65628}};
					laneTiles = new Sprite[3][];
					laneCaps = new Sprite[3][];
					for (int i1 = 0; i1 != 3; i1++) {
						laneTiles[i1] = new Sprite[2];
						laneCaps[i1] = new Sprite[2];
						for (int i2 = 0; i2 != 2; i2++) {
							laneTiles[i1][i2] = new Sprite(ImageSet.load(ids[i1][i2], false), false);
							laneCaps[i1][i2] = new Sprite(ImageSet.load(ids2[i1][i2], false), false);
						}
					}
					int[] crowdTileIds = {65668, 65665};
					int[] crowdCapIds = {65667, 65666};
					crowdTiles = new Sprite[2];
					crowdCaps = new Sprite[2];
					for (int i1 = 0; i1 != 2; i1++) {
						crowdTiles[i1] = new Sprite(ImageSet.load(crowdTileIds[i1], false), false);
						crowdCaps[i1] = new Sprite(ImageSet.load(crowdCapIds[i1], false), false);
					}
					int[] startCapIds = {65677, 131076, 65728};
					int[] finishCapIds = {131072, 131073, 131077};
					int[] startTileIds = {65678, 131074, 65724};
					startCap = new Sprite(ImageSet.loadFrames(startCapIds, false), false);
					finishCap = new Sprite(ImageSet.loadFrames(finishCapIds, false), false);
					startTile = new Sprite(ImageSet.loadFrames(startTileIds, false), false);
				}
				if (glowSprite == null) {
					glowSprite = new Sprite(ImageSet.load(65712, false), true);
					debrisSprite = new Sprite(ImageSet.load(65636, false), true);
				}
				if (puffs == null) {
					puffs = new int[4][10][5];
					puffSprite = new Sprite(ImageSet.load(65620, false), false);
				}
				if (burstSprite == null) {
					burstSprite = new Sprite(ImageSet.load(65621, false), false);
				}
				confettiSprite = new Sprite(ImageSet.load(131078, false), false);
				break;
			case 1:
				int[][] carIds = {
					{65600, 65607, 65646},
					{65723, 65721, 65726},
					{131075, 65727, 65725}
				};
				// Every row's car sprite is built, and carSprite is set to the current row's.
				if (carSprites == null) {
					carSprites = new Sprite[3];
					for (int i2 = 0; i2 != 3; i2++) {
						carSprites[i2] = new Sprite(ImageSet.loadFrames(carIds[i2], false), true);
					}
					carSprite = carSprites[GameFlow.currentRow];
				}
				if (flameX == null) {
					flameX = new int[32][];
					flameY = new int[32][];
					// flame anchor points are stored in the frame data of each rotation frame
					for (int i2 = 0; i2 != 32; i2++) {
						flameX[i2] = new int[2];
						flameY[i2] = new int[2];
						// Anchors come from the current row's car sprite and are used for every
						// row.
						carSprite.setFrame(i2);
						short[] data = carSprite.getFrameData();
						// Each anchor record is five shorts: one skipped, then slot, x, y and two
						// skipped; the slot picks which flame receives it.
						int pos = carSprite.getFrameDataOffset() + 1;
						for (int point = 0; point != 2; point++) {
							short slot = data[pos++];
							short x = data[pos++];
							short y = data[pos++];
							pos += 2;
							flameX[i2][slot] = x;
							flameY[i2][slot] = y;
						}
					}
					int[] flameIds = {65613, 65656, 65608};
					sparkSprite = new Sprite(ImageSet.loadFrames(flameIds, false), false);
				}
				if (starSprite == null) {
					starSprite = new Sprite(ImageSet.load(65706, false), false);
				}
				if (lockSprite == null) {
					lockSprite = new Sprite(ImageSet.load(65670, false), false);
				}
				break;
			case 2:
				return;
			case 3:
				// With free set this case loads nothing, and it releases nothing either.
				if (rowBackgrounds == null && !free) {
					int[] ids = {65611, 65713, 65601};
					int[][] markerIds = {
						{65591, 65617, 65707},
						{65619, 65662, 65580},
						{65647, 65593, 65653}
					};
					rowBackgrounds = new Sprite[3];
					for (int i1 = 0; i1 != 3; i1++) {
						rowBackgrounds[i1] = new Sprite(ImageSet.load(ids[i1], false), false);
					}
					mapHeight = rowBackgrounds[0].getHeight();
					cellMarkers = new Sprite[3][];
					for (int i1 = 0; i1 != 3; i1++) {
						cellMarkers[i1] = new Sprite[3];
						for (int i2 = 0; i2 != 3; i2++) {
							cellMarkers[i1][i2] = new Sprite(ImageSet.load(markerIds[i1][i2], false), false);
						}
					}
					int[][] moveIds = {
						{65708, 65660, 65716},
						{65588, 65610, 65699},
						{65626, 65697, 65612}
					};
					moveAnims = new Sprite[3][];
					for (int i1 = 0; i1 != 3; i1++) {
						moveAnims[i1] = new Sprite[3];
						for (int i2 = 0; i2 != 3; i2++) {
							moveAnims[i1][i2] = new Sprite(ImageSet.load(moveIds[i1][i2], false), false);
						}
					}
					cellSprite = new Sprite(ImageSet.load(65630, false), false);
					cursorSprite = new Sprite(ImageSet.load(65615, false), true);
					cellOffsetX = new int[3][];
					cellOffsetY = new int[3][];
					// cell positions are stored in the frame data of the row markers
					for (int i1 = 0; i1 != 3; i1++) {
						cellOffsetX[i1] = new int[33];
						cellOffsetY[i1] = new int[33];
						// Each of a row's three markers holds 11 cell records with explicit slots
						// from 0 to 32.
						for (int i2 = 0; i2 != 3; i2++) {
							short[] data = cellMarkers[i1][i2].getFrameData();
							int pos = cellMarkers[i1][i2].getFrameDataOffset() + 1;
							for (int cell = 0; cell != 11; cell++) {
								short slot = data[pos++];
								short x = data[pos++];
								short y = data[pos++];
								pos += 2;
								cellOffsetX[i1][slot] = x;
								cellOffsetY[i1][slot] = y;
							}
						}
					}
					arrowSprites = new Sprite[4];
					arrowSprites[0] = new Sprite(ImageSet.loadFrames(new int[]{65637, 65657}, false), true);
					arrowSprites[1] = new Sprite(ImageSet.loadFrames(new int[]{65634, 65641}, false), true);
					arrowSprites[2] = new Sprite(ImageSet.loadFrames(new int[]{65584, 65638}, false), true);
					arrowSprites[3] = new Sprite(ImageSet.loadFrames(new int[]{65710, 65632}, false), true);
					// headerHeight reads starSprite, so case 1 must have run before this.
					int fontHeight = DCThrill.font.getHeight();
					int max = Math.max(fontHeight, starSprite.getHeight());
					headerHeight = fontHeight + 5 + 5 + max;
				}
				break;
			case 4:
				if (!free) {
					if (wheelSprite == null) {
						wheelSprite = new Sprite(ImageSet.load(65682, false), true);
						leftLampOff = new Sprite(ImageSet.load(65703, false), true);
						rightLampOff = new Sprite(ImageSet.load(65695, false), true);
						leftLampOn = new Sprite(ImageSet.load(65604, false), true);
						rightLampOn = new Sprite(ImageSet.load(65711, false), true);
						int[] gaugeIds = {65635, 65705};
						// gaugeIds supplies two images, so this loop expects gaugeCount of at most
						// 2.
						for (int i2 = 0; i2 != gaugeCount; i2++) {
							gaugeSprites[i2] = new Sprite(ImageSet.load(gaugeIds[i2], false), false);
						}
						// the bar area of the gauges is stored in the first gauge's frame data
						short[] data = gaugeSprites[0].getFrameData();
						// The bar rectangle starts two shorts past the frame data offset: x, y,
						// width and height.
						int pos = gaugeSprites[0].getFrameDataOffset() + 2;
						gaugeX = data[pos++];
						gaugeY = data[pos++];
						gaugeW = data[pos++];
						gaugeH = data[pos];
					}
					if (skyEdge == null) {
						skyEdge = new Sprite(ImageSet.load(65596, false), false);
						groundEdge = new Sprite(ImageSet.load(65640, false), false);
						sideTile = new Sprite(ImageSet.load(65680, false), false);
						floorTile = new Sprite(ImageSet.load(65651, false), false);
						needleSprite = new Sprite(ImageSet.load(65681, false), true);
					}
				}
				break;
			case 5:
				if (!free) {
					if (scoreLabel == null) {
						scoreLabel = new Sprite(ImageSet.load(65595, false), false);
						bonusLabel = new Sprite(ImageSet.load(65583, false), false);
					}
					if (markerLeft == null) {
						markerLeft = new Sprite(ImageSet.load(65672, false), false);
						markerRight = new Sprite(ImageSet.load(65671, false), false);
						signSprite = new Sprite(ImageSet.load(65618, false), false);
						trailHead = new Sprite(ImageSet.load(65701, false), false);
						trailTail = new Sprite(ImageSet.load(65718, false), false);
						scoreDigits = new Sprite(ImageSet.load(65652, false), false);
						bonusDigits = new Sprite(ImageSet.load(65587, false), false);
						checkpointPulse = new Sprite(ImageSet.load(65669, false), true);
						targetFlash = new Sprite(ImageSet.load(65694, false), false);
						targetFlash.setFrame(targetFlash.getFrameCount() - 1);
						speedPanel = new Sprite(ImageSet.load(65658, false), false);
						digitSprite = new Sprite(ImageSet.load(65696, false), false);
						speedMedal = new Sprite(ImageSet.load(65592, false), true);
						progressMarker = new Sprite(ImageSet.load(65673, false), false);
						progressStart = new Sprite(ImageSet.load(65674, false), false);
						progressTile = new Sprite(ImageSet.load(65675, false), false);
						progressEnd = new Sprite(ImageSet.load(65676, false), false);
					}
					if (markerLeft == null && markerRight == null) {
						markerLeft = new Sprite(ImageSet.load(65672, false), false);
						markerRight = new Sprite(ImageSet.load(65671, false), false);
					}
				}
				break;
			default:
				break;
		}
	}

	public final void prepareRace() {
		carSprite = carSprites[GameFlow.currentRow];
		// Start and finish sprites use the current row's animation.
		startCap.setAnimation(GameFlow.currentRow, 0, false);
		finishCap.setAnimation(GameFlow.currentRow, 0, false);
		startTile.setAnimation(GameFlow.currentRow, 0, false);
		// decorState follows lastRow: group 0 to 2 for row 0, 3 or 5 for row 1, 4 for row 2.
		switch (GameFlow.lastRow) {
			case 0:
				// decorState 5 draws nothing, since the switch in drawLayer has no case for it. A
				// lastRow outside 0 to 2 keeps the previous state.
				decorState = GameFlow.lastCol / 11;
				break;
			case 1:
				// Row 1 uses decor 3 from column 11 on and decor 5 (none) before that, selected by
				// currentCol and not lastCol.
				if (GameFlow.currentCol >= 11) {
					decorState = 3;
					break;
				}
				decorState = 5;
				break;
			case 2:
				decorState = 4;
				break;
			default:
				break;
		}
		// State 5 has no animation, so setAnimation is skipped and drawLayer draws nothing for it.
		if (decorState != 5) {
			decorSprite.setAnimation(decorState, -1, false);
		}
		int screenW = Platform.getWidth();
		// The offset lies within about half the screen width either side, so state-0 decor starts
		// at a varying place.
		randomOffset = MathUtil.nextInt() % screenW - (screenW >> 1);
		turnDirection = -1;
	}
}
