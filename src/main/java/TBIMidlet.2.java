import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class TBIMidlet extends GameBase {
	// 16.16 fixed-point length of the current frame
	public static long deltaFixed;
	public static int nextScreen = -1;
	public static int gameCounter;
	public static boolean gameFlag;
	private static boolean pendingReset;
	/**
	 * All per-level tables hold 8 entries and are indexed by levelIndex, so they must stay the
	 * same length.
	 */
	public static final int[] levelResources = {184, 190, 191, 189, 185, 186, 187, 188};
	public static final int[] levelWeapons = {0, -1, -1, 1, 2, -1, 3, -1};
	public static final boolean[] tallLevels = {false, true, true, true, true, true, false, false};
	public static final boolean[] openLevels = {false, false, false, true, false, false, false, true};
	public static int failTimer;
	public static int updateFlags;
	public static short[] objectCoords;
	public static int[] objectTypes;
	public static short[][] objectData;
	public static short[] colorRects;
	public static int[] rectColors;
	public static int levelIndex;
	public static int nextLevel;
	public static int exitIndex;
	public static int timeLeft;
	public static boolean levelLoaded;
	public static boolean levelUnloaded = true;
	public static int scrollSlack;
	public static int cameraX;
	public static int cameraY;
	public static int cameraRight;
	public static int cameraBottom;
	public static int viewWidth;
	public static int viewHeight;
	public static int halfWidth;
	public static int halfHeight;
	public static int centerX;
	public static int centerY;
	public static int targetX;
	public static int targetY;
	public static int cameraSpeed;
	public static int centerXFixed;
	public static int centerYFixed;
	public static int minCameraX = 0;
	public static int bounceDir = 1;
	public static boolean cameraAccelerating;
	public static boolean cameraShaking;
	public static boolean demoMode;
	public static boolean profileFlag;
	public static String username;
	public static int savedLevel;
	public static int difficulty;
	public static int progressState;
	/**
	 * Indexed by difficulty, 0 to 2.
	 */
	public static final int[] maxHealth = {25, 20, 15};
	public static int finishTimer;
	public static boolean finishing;
	private static Sprite playerImage;
	public static Sprite[] spriteSheets;
	private static AnimatedTile[] playerAnims;
	public static AnimatedTile[] weaponAnims;
	private static int playerAnim;
	private static int weaponAnim;
	public static int playerAnimTime;
	private static int weaponAnimTime;
	public static int playerState;
	public static int stateTime;
	private static int stateCounter;
	public static int facing;
	public static int playerX;
	public static int playerY;
	public static int previousX;
	public static int playerXFixed;
	public static int playerYFixed;
	public static int velocityX;
	public static int velocityY;
	private static int accelX;
	private static int accelY;
	private static boolean actionLocked;
	public static int attachedObject;
	public static int groundY;
	public static int ceilingY;
	public static int startX;
	public static int startY;
	public static int invulnerableTime;
	public static boolean playerDead;
	public static int bonusCount;
	public static int inputMask;
	public static int health;
	public static int ammo;
	public static int playerTop;
	public static int playerBottom;
	public static int weapon;
	/**
	 * This table, weaponProjectiles and muzzleOffsets (3 entries each: x, y below state 9, y
	 * otherwise) are indexed by weapon 0 to 3.
	 */
	private static final int[] weaponAmmo = {5, 8, 12, 4};
	private static int burstShots;
	private static int nextShotFrame;
	private static final int[] weaponProjectiles = {4, 4, 4, 5};
	private static final int[] muzzleOffsets = {8, -34, -20, 8, -34, -20, 0, -26, -12, 2, -25, -12};
	public static boolean exitTriggered;
	public static int[] drawList;
	public static int drawSplit;
	public static int effectState;
	public static int effectTimer;
	public static int effectFrame;
	public static int enemyState;
	public static int enemyTimer;
	public static int enemyFrame;
	public static int hudState;
	public static int hudTimer;
	public static int hudFrame;
	public static int projectileState;
	public static int projectileTimer;
	public static int projectileFrame;
	public static int itemState;
	public static int itemTimer;
	public static int tokenState;
	public static int tokenTimer;
	private static int timerValue;
	private static int timerLimit;
	private static int timerColor;
	private static int tileMapState;
	public static int actorState;
	public static int actorTimer;
	public static int actorFrame;
	public static boolean scriptedScene;
	public static int turretState;
	public static int turretTimer;
	public static int repaintFlags;
	public static int exitFadeStart;
	public static int exitFade;
	public static int tankState;
	public static int tankTimer;
	public static int carState;
	public static int carTimer;
	public static int carFrame;
	public static int pageIndex;
	public static int pageCount;
	public static int[] objectTable;
	public static boolean timeUp;
	public static int timerState;
	public static int timerPhase;
	public static int timerKind;
	public static int levelWidth;
	public static int screenWidth;
	public static int screenHeight;

	private static void releaseLevelData() {
		releaseTileMap();
		releaseItems();
		releaseHud();
		releaseLevel();
		releaseSprites();
		releaseTokens();
		releaseActors();
		releaseEnemies();
		releaseTanks();
		releaseCars();
		releaseProjectiles();
		releaseTurrets();
		clearPageCaches();
		releaseEffects();
		objectCoords = null;
		objectTypes = null;
		objectData = null;
		colorRects = null;
		rectColors = null;
		resetLevelState();
		levelLoaded = false;
		levelUnloaded = true;
	}

	private static void advanceTime() {
		if (timerState == 1) {
			if (timerPhase == 0) {
				GameHost.resetInput();
			}
			updateTimer();
			repaintFlags = 31;
			return;
		}
		// timerKind 0 returns to screen 2. Otherwise nextLevel picks the screen: above 0 gives 9,
		// 0 (wrapped past the last level) gives 16, negative gives 12. Wrapping on difficulty 1
		// sets progressState to 2 unless it is already 3.
		if (timerPhase == 1) {
			stopTimer();
			if (timerKind != 0) {
				if (nextLevel > 0) {
					nextScreen = 9;
					return;
				}
				if (nextLevel == 0) {
					nextScreen = 16;
					if (progressState != 3 && difficulty == 1) {
						progressState = 2;
						return;
					}
				} else {
					nextScreen = 12;
				}
				return;
			}
			GameHost.showScreen(2);
		}
		updateFlags |= 1;
		// The clock stops in state 19 and above, and never goes below zero.
		if (playerState < 19) {
			timeLeft -= GameBase.frameDelta;
			timeLeft = timeLeft >= 0 ? timeLeft : 0;
		}
		timeUp = timeLeft == 0;
		if (timeUp) {
			inputMask = -1;
			failTimer += GameBase.frameDelta;
			repaintFlags = 31;
			// After 2000 the message is hidden, because paintGame draws it only while failTimer >=
			// 0. The transition then restarts with nextLevel unchanged.
			if (failTimer > 2000) {
				failTimer = -1;
				loadingImage(false);
				return;
			}
			return;
		}
		if (playerDead) {
			loadingImage(false);
		}
		updatePlayer();
		updateVelocity();
		// Leave through the right edge once the player is 12 pixels past it, the exit fade has
		// reached -22.0 in 16.16, and no kind-1 timer is running. In demo mode this also needs
		// finishing for over 3500, unless the level is open.
		if (playerX - 12 > levelWidth && timerKind != 1 && exitFade <= -1441792 && (finishing && finishTimer > 3500 && demoMode || !demoMode || openLevels[levelIndex])) {
			loadingImage(true);
		}
		// In demo mode, once finishing starts, the world freezes and only the HUD keeps updating.
		if (finishing && demoMode) {
			updateHud();
			return;
		}
		updateLevel();
		updateCars();
		updateEnemies();
		updateActors();
		updateTanks();
		// Health is clamped to 0..maxHealth[difficulty] after the updates that can change it and
		// before the rest run.
		if (health < 0) {
			health = 0;
		} else if (health > maxHealth[difficulty]) {
			health = maxHealth[difficulty];
		}
		updateTurrets();
		updateEffects();
		updateProjectiles();
		updateHud();
		updateCamera();
		if (GameHost.screenState == 2) {
			nextScreen = 11;
		}
	}

	private static void paintGame() {
		if (timerState == 0 && timerKind == 1) {
			return;
		}
		clearViewport(0, -15658735);
		if (colorRects != null) {
			drawColorRects();
		}
		drawTileMap(cameraX, cameraY, viewWidth, viewHeight);
		drawItems();
		drawTanks();
		drawTokens();
		drawActors();
		drawTurrets();
		// while attached to an object the player is drawn before or after the enemies, depending on the object's layer
		if (playerState == 14 && (objectTable[attachedObject * 3 + 2] & 0xfffc) >> 2 < 3) {
			drawPlayer();
		}
		if (playerState == 16 && (objectTable[attachedObject * 3 + 2] & 0xfffc) >> 2 > 2) {
			drawPlayer();
		}
		renderRange(0, drawSplit);
		drawEnemies();
		// In states 14 and 16 the player is drawn only by the layer checks above.
		if (playerState != 14 && playerState != 16) {
			drawPlayer();
		}
		drawCars();
		drawEffects();
		drawProjectiles();
		renderRange(drawSplit, drawList.length);
		if (failTimer >= 0) {
			setDrawColor(-1);
			String[] lines = wrapText(getString(48), screenWidth);
			drawStrings(lines, 1, 0, screenWidth >> 1, screenHeight >> 1, 3);
		}
		drawHud();
		if (timerState != 0) {
			drawProgressBar();
		}
	}

	private static void drawColorRects() {
		int length = rectColors.length;
		for (int index = 0; index < length; index++) {
			// each rectangle is stored as x, y, width, height
			int offset = index * 4;
			short rectX = colorRects[offset++];
			short rectY = colorRects[offset++];
			int top = rectY - cameraY;
			int left = rectX - cameraX;
			// Right and bottom are inclusive, hence the -1 here and the +1 in fillRect. Rectangles
			// entirely left of or above the view fail the >= 0 test.
			if (left < viewWidth && top < viewHeight) {
				int right = left + colorRects[offset++] - 1;
				int bottom = top + colorRects[offset] - 1;
				if (right >= 0 && bottom >= 0) {
					if (left < 0) {
						left = 0;
					}
					if (right >= viewWidth) {
						right = viewWidth - 1;
					}
					if (top < 0) {
						top = 0;
					}
					if (bottom >= viewHeight) {
						bottom = viewHeight - 1;
					}
					setDrawColor(rectColors[index]);
					GameHost.graphics.fillRect(left, top, right - left + 1, bottom - top + 1);
				}
			}
		}
	}

	private static void loadingImage(boolean fromBeta) {
		if (fromBeta) {
			// Advancing past the last of the 8 levels wraps nextLevel to 0, which advanceTime
			// treats as the end of the game.
			nextLevel = levelIndex + 1;
			if (nextLevel >= levelResources.length) {
				nextLevel = 0;
			}
		}
		startTimer(1);
	}

	private static void initCamera() {
		setViewport(0);
		viewWidth = screenWidth;
		viewHeight = screenHeight;
		halfWidth = viewWidth >> 1;
		halfHeight = viewHeight >> 1;
		int top = 0;
		if (tallLevels[levelIndex]) {
			if (236 < screenHeight) {
				// A 236-high play area is centred when the screen is taller; otherwise it is
				// bottom-aligned if the player starts on the lower ground row. A 320-high screen
				// gives top -42.
				top = -(screenHeight - 236 >> 1);
			} else if (startY > 106) {
				top = 236 - screenHeight;
			}
		} else if (118 < screenHeight) {
			// The 118-high area sits 22 rows below the centre of a taller screen. A 240-high
			// screen gives top -72.
			top = -(screenHeight - 22 - 118 >> 1) - 22;
		} else {
			top = 118 - screenHeight;
		}
		cameraY = top;
		cameraX = 0;
		cameraRight = viewWidth;
		cameraBottom = cameraY + viewHeight;
		centerX = halfWidth;
		centerY = cameraBottom + cameraY >> 1;
		targetX = centerX;
		targetY = centerY;
		centerXFixed = centerX << 16;
		centerYFixed = centerY << 16;
		minCameraX = 0;
		scrollSlack = viewWidth;
		cameraAccelerating = false;
		cameraShaking = false;
		cameraSpeed = 250;
	}

	private static void updateCamera() {
		if (cameraAccelerating) {
			// Adds deltaFixed × 1000, rounded to the nearest integer; a deltaFixed of 0x8000 (0.5)
			// adds 500. The cap of 1000 makes the camera jump the whole remaining gap in one
			// update.
			cameraSpeed = (int) (cameraSpeed + (deltaFixed * 1000L + 32768L >> 16));
			if (cameraSpeed > 1000) {
				cameraSpeed = 1000;
			}
		}
		// dx and dy are 16.16 distances, so a gap wider than 32767 pixels overflows the shift.
		int dx = targetX - centerX << 16;
		int dy = targetY - centerY << 16;
		// move towards the target at cameraSpeed per mille of the remaining distance per time unit
		int velX = (int) (((long) dx << 16) / deltaFixed);
		// Dividing by deltaFixed and multiplying back cancels out, so each update moves
		// cameraSpeed/1000 of the remaining gap whatever the frame length. With a 40-pixel gap and
		// speed 250 the camera moves 10 pixels. deltaFixed must be nonzero, or the division above
		// throws ArithmeticException.
		int stepX = (int) (velX * (((long) cameraSpeed << 16) / 1000L) >> 16);
		centerXFixed += (int) (stepX * deltaFixed >> 16);
		int velY = (int) (((long) dy << 16) / deltaFixed);
		int stepY = (int) (velY * (((long) cameraSpeed << 16) / 1000L) >> 16);
		centerYFixed += (int) (stepY * deltaFixed >> 16);
		centerX = centerXFixed + 32768 >> 16;
		centerY = centerYFixed + 32768 >> 16;
		if (cameraShaking) {
			bounceDir *= -1;
			centerY += bounceDir;
		}
		// This first placement only fills cameraX and cameraRight for the clamp below; the second
		// call applies the clamped centre.
		setCameraPosition(centerX, centerY);
		// The left clamp takes precedence, so a level narrower than the view stays aligned to
		// minCameraX.
		if (cameraX < minCameraX) {
			centerX = minCameraX + halfWidth;
			centerXFixed = centerX << 16;
		} else if (cameraRight > levelWidth) {
			centerX = levelWidth - halfWidth;
			centerXFixed = centerX << 16;
		}
		setCameraPosition(centerX, centerY);
		// Only level 3 skips the ratchet, so only there can the camera scroll back past the
		// furthest point reached.
		if (levelIndex != 3) {
			updateMaxScroll();
		}
	}

	private static void setCameraPosition(int cx, int cy) {
		cameraX = -halfWidth;
		cameraRight = halfWidth;
		cameraY = -halfHeight;
		cameraBottom = halfHeight;
		cameraX += cx;
		cameraRight += cx;
		cameraY += cy;
		cameraBottom += cy;
	}

	private static void resetCameraTarget() {
		int top = 0;
		setViewport(0);
		if (236 < screenHeight) {
			top = -(screenHeight - 236 >> 1);
		} else if (groundY == 224) {
			top = 236 - screenHeight;
		}
		// Centres on a view whose top edge is at top. A 320-high screen gives top -42 and targetY
		// 118.
		targetY = (top << 1) + viewHeight >> 1;
	}

	/**
	 * minCameraX only ever grows, keeping the view at most scrollSlack behind the furthest scroll.
	 * With scrollSlack 240 and cameraX 500, minCameraX becomes 260.
	 */
	private static void updateMaxScroll() {
		int scrolled = cameraX - scrollSlack;
		if (cameraX > scrollSlack && minCameraX < scrolled) {
			minCameraX = scrolled;
		}
	}

	private static void loadSettings() {
		try {
			byte[] bytes = GameHost.loadRecord("pBourn");
			if (bytes == null) {
				throw new IOException();
			}
			DataInputStream dis = new DataInputStream(new ByteArrayInputStream(bytes));
			short version = dis.readShort();
			// Any missing record, wrong version or short read falls back to the defaults below.
			// saveSettings must write the same fields in the same order.
			if (version != 10101) {
				throw new Exception();
			}
			demoMode = dis.readBoolean();
			profileFlag = dis.readBoolean();
			username = dis.readUTF();
		} catch (Exception e) {
			demoMode = false;
			profileFlag = false;
			username = "";
		}
	}

	private static void saveSettings() {
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			dos.writeShort(10101);
			dos.writeBoolean(demoMode);
			dos.writeBoolean(profileFlag);
			dos.writeUTF(username);
			GameHost.saveRecord("pBourn", baos.toByteArray());
		} catch (Exception e) {
			GameHost.saveRecord("pBourn", null);
		}
	}

	private static void loadProgress() {
		savedLevel = -1;
		try {
			byte[] bytes = GameHost.loadRecord("gBourn");
			if (bytes == null) {
				throw new IOException();
			}
			DataInputStream dis = new DataInputStream(new ByteArrayInputStream(bytes));
			short version = dis.readShort();
			// A failed read keeps savedLevel at -1, but one that fails partway keeps the fields
			// already read.
			if (version != 1001) {
				throw new Exception();
			}
			if (version >= 1) {
				savedLevel = dis.readByte();
				difficulty = dis.readByte();
				progressState = dis.readByte();
			}
		} catch (Exception e) {
		}
	}

	private static void saveProgress() {
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			dos.writeShort(1001);
			dos.writeByte(savedLevel);
			dos.writeByte(difficulty);
			// Only 0 and 3 are ever stored: states 0 and 1 save as 0, every other state as 3.
			if (progressState != 0 && progressState != 1) {
				dos.writeByte(3);
			} else {
				dos.writeByte(0);
			}
			GameHost.saveRecord("gBourn", baos.toByteArray());
		} catch (Exception e) {
			GameHost.saveRecord("gBourn", null);
		}
	}

	private static void loadSprites() throws IOException {
		playerImage = loadSprite(209, null, null, false, true);
		spriteSheets = new Sprite[3];
		spriteSheets[0] = loadSprite(226, null, null, false, true);
		spriteSheets[1] = loadSprite(227, null, null, false, true);
		spriteSheets[2] = loadSprite(228, null, null, false, true);
		playerAnims = new AnimatedTile[29];
		playerAnims[0] = AnimatedTile.create(117, 1);
		playerAnims[1] = AnimatedTile.create(118, 1);
		playerAnims[2] = AnimatedTile.create(119, 1);
		playerAnims[3] = AnimatedTile.create(120, 1);
		playerAnims[4] = AnimatedTile.create(121, 1);
		playerAnims[5] = AnimatedTile.create(122, 1);
		playerAnims[6] = AnimatedTile.create(109, 0);
		playerAnims[7] = AnimatedTile.create(98, 0);
		playerAnims[8] = AnimatedTile.create(93, 1);
		playerAnims[9] = AnimatedTile.create(94, 1);
		playerAnims[10] = AnimatedTile.create(95, 1);
		playerAnims[11] = AnimatedTile.create(104, 0);
		playerAnims[12] = AnimatedTile.create(103, 0);
		playerAnims[13] = AnimatedTile.create(105, 0);
		playerAnims[14] = AnimatedTile.create(106, 0);
		playerAnims[15] = AnimatedTile.create(100, 0);
		playerAnims[16] = AnimatedTile.create(99, 0);
		playerAnims[17] = AnimatedTile.create(101, 0);
		playerAnims[18] = AnimatedTile.create(102, 0);
		playerAnims[19] = AnimatedTile.create(116, 0);
		playerAnims[20] = AnimatedTile.create(108, 0);
		playerAnims[21] = AnimatedTile.create(96, 0);
		playerAnims[22] = AnimatedTile.create(113, 0);
		playerAnims[23] = AnimatedTile.create(115, 0);
		playerAnims[24] = AnimatedTile.create(110, 0);
		playerAnims[25] = AnimatedTile.create(112, 0);
		playerAnims[26] = AnimatedTile.create(111, 0);
		playerAnims[27] = AnimatedTile.create(107, 0);
		playerAnims[28] = AnimatedTile.create(114, 0);
		weaponAnims = new AnimatedTile[32];
		weaponAnims[0] = AnimatedTile.create(77, 0);
		weaponAnims[1] = AnimatedTile.create(1, 0);
		weaponAnims[2] = AnimatedTile.create(76, 0);
		weaponAnims[3] = AnimatedTile.create(0, 0);
		weaponAnims[4] = AnimatedTile.create(83, 1);
		weaponAnims[5] = AnimatedTile.create(82, 1);
		weaponAnims[6] = AnimatedTile.create(81, 0);
		weaponAnims[7] = AnimatedTile.create(74, 1);
		weaponAnims[8] = AnimatedTile.create(79, 0);
		weaponAnims[9] = AnimatedTile.create(75, 0);
		weaponAnims[10] = AnimatedTile.create(78, 0);
		weaponAnims[29] = AnimatedTile.create(80, 0);
		weaponAnims[11] = AnimatedTile.create(134, 0);
		weaponAnims[12] = AnimatedTile.create(133, 0);
		weaponAnims[13] = AnimatedTile.create(140, 1);
		weaponAnims[14] = AnimatedTile.create(139, 1);
		weaponAnims[15] = AnimatedTile.create(138, 0);
		weaponAnims[16] = AnimatedTile.create(131, 1);
		weaponAnims[17] = AnimatedTile.create(136, 0);
		weaponAnims[18] = AnimatedTile.create(132, 0);
		weaponAnims[19] = AnimatedTile.create(135, 0);
		weaponAnims[30] = AnimatedTile.create(137, 0);
		weaponAnims[20] = AnimatedTile.create(156, 0);
		weaponAnims[21] = AnimatedTile.create(155, 0);
		weaponAnims[22] = AnimatedTile.create(162, 1);
		weaponAnims[23] = AnimatedTile.create(161, 1);
		weaponAnims[24] = AnimatedTile.create(160, 0);
		weaponAnims[25] = AnimatedTile.create(153, 1);
		weaponAnims[26] = AnimatedTile.create(158, 0);
		weaponAnims[27] = AnimatedTile.create(154, 0);
		weaponAnims[28] = AnimatedTile.create(157, 0);
		weaponAnims[31] = AnimatedTile.create(159, 0);
		loadMap();
	}

	private static void loadMap() {
		weapon = levelWeapons[levelIndex];
		if (weapon > -1) {
			ammo = weaponAmmo[weapon];
		} else {
			ammo = 0;
		}
		playerState = 19;
		setPlayerState(19);
		inputMask = -1;
		stateTime = 0;
		stateCounter = 0;
		facing = 1;
		// The player always starts 48 pixels left of the level, in state 19 with input locked.
		playerX = -48;
		groundY = 106;
		// object type 14 marks the start position
		for (int i = 0; i < objectTypes.length; i++) {
			if (objectTypes[i] == 14) {
				startX = objectCoords[i << 1];
				if (tallLevels[levelIndex]) {
					startY = objectCoords[(i << 1) + 1];
					groundY = startY;
					// Tall levels have two ground rows, 106 and 224, chosen by which side of 118
					// the start lies.
					if (groundY < 118) {
						groundY = 106;
					} else {
						groundY = 224;
					}
				} else {
					groundY = 106;
				}
				break;
			}
		}
		ceilingY = groundY - 96;
		playerY = groundY;
		playerXFixed = playerX << 16;
		playerYFixed = playerY << 16;
		velocityX = 0;
		velocityY = 0;
		accelX = 0;
		accelY = 0;
		actionLocked = false;
		invulnerableTime = 0;
		health = maxHealth[difficulty];
		attachedObject = -1;
		playerDead = false;
		bonusCount = 0;
		burstShots = 0;
		nextShotFrame = 0;
		exitTriggered = false;
		finishing = false;
		finishTimer = 0;
	}

	private static void releaseSprites() {
		playerImage = null;
		spriteSheets = null;
		playerAnims = null;
		weaponAnims = null;
	}

	private static void updatePlayer() {
		stateTime += GameBase.frameDelta;
		invulnerableTime = Math.max(invulnerableTime - GameBase.frameDelta, 0);
		playerAnimTime = playerAnims[playerAnim].update(playerAnimTime, GameBase.frameDelta);
		weaponAnimTime = weaponAnims[weaponAnim].update(weaponAnimTime, GameBase.frameDelta);
		if (finishing) {
			finishTimer += GameBase.frameDelta;
		}
		readControls();
		updateActions();
		// fire the remaining shots of a burst on every second animation frame
		if (burstShots > 0 && (playerState == 4 || playerState == 10) && (playerAnimTime & 0xfffc) >> 2 >= nextShotFrame) {
			int offset = weapon * 3;
			// The x offset is multiplied by facing so the muzzle mirrors when facing left.
			spawnProjectile(weaponProjectiles[weapon], facing, playerX + muzzleOffsets[offset] * facing, playerY + (playerState < 9 ? muzzleOffsets[offset + 1] : muzzleOffsets[offset + 2]), groundY);
			burstShots--;
			nextShotFrame += 2;
		}
		accelX = 0;
		// Constant gravity of 32296096, about 492.8 in 16.16. Velocity is updated before position,
		// and +32768 >> 16 rounds to whole pixels.
		accelY = 32296096;
		velocityX += (int) (deltaFixed * accelX >> 16);
		velocityY += (int) (deltaFixed * accelY >> 16);
		playerXFixed += (int) (deltaFixed * velocityX >> 16);
		playerYFixed += (int) (deltaFixed * velocityY >> 16);
		previousX = playerX;
		playerX = playerXFixed + 32768 >> 16;
		playerY = playerYFixed + 32768 >> 16;
		updatePlayerBounds();
		if (playerBottom >= groundY) {
			playerY = groundY;
			playerYFixed = playerY << 16;
			velocityY = 0;
			if (playerState == 3) {
				velocityX = 0;
				setPlayerState(0);
			}
		} else if (playerTop < ceilingY) {
			// Hitting the ceiling pushes the player 40 below it and forces state 3. Landing from
			// state 3 stops horizontal motion and returns to state 0.
			playerY = ceilingY + 40;
			playerYFixed = playerY << 16;
			velocityY = 0;
			setPlayerState(3);
		}
		// States 14 to 16 and 19 and above skip collisions, pickups and the goal check.
		if (playerState < 19 && (playerState < 14 || playerState > 16)) {
			updatePlayerBounds();
			checkCollisions();
			updatePlayerBounds();
			checkPickups();
			checkGoal();
			if (levelIndex == 7) {
				if (scriptedScene) {
					if (playerState == 1) {
						setPlayerState(0);
						velocityX = 0;
					}
					inputMask = -1;
				} else {
					inputMask = 0;
				}
			}
			// exitIndex indexes objectCoords directly. Input locks at once, but state 19 and the
			// fade start at -1100960 (-16.8 in 16.16) only from states 0, 1 or 9.
			if (!openLevels[levelIndex] && playerX > objectCoords[exitIndex] || exitTriggered) {
				inputMask = -1;
				if (playerState == 0 || playerState == 9 || playerState == 1) {
					exitFadeStart = -1100960;
					setPlayerState(19);
					if (levelIndex == 3) {
						playSound(9);
					}
				}
			}
		}
		updateAnimation();
	}

	private static void drawPlayer() {
		// blink while invulnerable
		if (playerState != 15 && !playerDead && (invulnerableTime <= 0 || invulnerableTime % 240 >= 120)) {
			playerAnims[playerAnim].draw(playerAnimTime, playerImage, playerX - cameraX, playerY - cameraY, facing < 0 ? 4 : 0);
			if (weapon != -1 && playerState != 18) {
				// Weapons 0 and 1 share sheet 0; weapons 2 and 3 use sheets 1 and 2.
				int sheet = weapon > 0 ? weapon - 1 : weapon;
				weaponAnims[weaponAnim].draw(weaponAnimTime, spriteSheets[sheet], playerX - cameraX, playerY - cameraY, facing < 0 ? 4 : 0);
			}
			if (playerState == 20) {
				setDrawColor(-1);
				drawString(getString(53), 1, 0, screenWidth >> 1, screenHeight >> 1, 3);
			}
		}
	}
}
