import java.io.IOException;

/**
 * Game state is held in static fields. The per-object tables are flat int arrays with fixed
 * strides, read into static scratch fields and written back by the load/store pairs.
 */
public final class TBIMidlet extends GameBase {
    public static long elapsedMillis;
    public static int state = -1;
    public static boolean stateFlag;
    public static int selectedIndex = -1;
    public static int cursorRow = -1;
    public static int cheatIndex = -1;
    public static int counter;
    public static short[] mapCoords;
    public static int[] objectTypes;
    public static int gameMode;
    public static int markerCoordIndex;
    public static int playTime;
    public static int cameraX;
    public static int cameraY;
    public static int cameraRight;
    public static int cameraBottom;
    public static int viewWidth;
    public static int viewHeight;
    public static int offsetX;
    public static int offsetY;
    public static boolean completed;
    public static int difficulty;
    public static final int[] difficultyLimits = {25, 20, 15};
    public static int levelIndex;
    public static int facingDir;
    public static int playerX;
    public static int health;
    public static int itemCount;
    public static int playerLeft;
    public static int playerRight;
    public static int playerTop;
    public static int playerBottom;
    public static int indicatorIndex;
    public static boolean finished;
    public static int menuX;
    public static int menuY;
    public static int menuWidth;
    public static int menuHeight;
    public static int textX;
    public static int textY;
    public static int textWidth;
    public static int textHeight;
    public static int scrollOffset;
    public static int scrollSpeed;
    public static int scrollLimit;
    public static int blinkTimer;
    public static int fadeTimer;
    public static int fadeLevel;
    public static int keyState;
    public static int keyPressed;
    public static int keyReleased;
    public static int lastKey;
    public static int repeatTimer;
    public static int messageIndex;
    public static int messageTimer;
    public static int dialogIndex;
    public static int dialogLine;
    public static int transitionTimer;
    public static int transitionStep;
    public static int loadStep;
    public static boolean jumping;
    public static boolean airborne2;
    public static boolean cameraLocked;
    public static boolean dodging;
    /**
     * Each slot is 8 ints: 0 landing level (-1 when free), 1 x speed, 2 y speed, 3 x and 4 y in
     * 16.16, 5 animation step, 6 state, 7 timer in ms.
     */
    private static int[] effectTable;
    private static int effectPrev;
    private static int effectSlot;
    private static int effectY;
    private static int effectVx;
    private static int effectVy;
    private static int effectX0;
    private static int effectY0;
    private static int effectStep;
    private static int effectBoost;
    private static int entityTimer;
    private static int prevEntityX;
    private static int boundLeft2;
    private static int boundRight2;
    private static int boundTop2;
    private static int boundBottom;
    private static Sprite imageBank;
    private static AnimatedTile entitySpriteSet;
    public static int enemyCount;
    /**
     * Each enemy is 5 ints: active flag, x, y (the bottom edge of every rectangle), animation
     * frame, sprite index 0 or 1.
     */
    public static int[] enemyData;
    private static int hitLeft2;
    private static int hitRight2;
    private static int hitTop2;
    private static int hitBottom;
    private static AnimatedTile[] enemySprites;
    private static Sprite enemyShadow;
    /**
     * These are redraw bits for drawHud, with 0x01 for the health bar and 0x02 for the clock. Some
     * parts are drawn only when several bits are set together.
     */
    public static int dirtyFlags;
    public static Sprite cornerSprite;
    public static Sprite coinSprite;
    public static AnimatedTile hudIcon;
    public static int hudFrame;
    private static int minutes;
    private static int seconds;
    private static int timeLimit;
    public static int panelSpeed;
    public static int panelOffset;
    private static int barValue;
    private static int barPrevValue;
    private static int barTarget;
    private static int barTimer;
    /**
     * The table holds 32 slots of 8 ints: type (-1 when free), flip, x and y in 16.16, animation
     * frame, life, x speed, y speed.
     */
    private static int[] projectileData;
    private static int projectileCursor;
    private static int projectileType;
    private static int projectileFlip;
    private static int projectileX;
    private static int projectileY;
    private static int projectileFrame;
    private static int projectileLife;
    private static int projectileVelX;
    private static int projectileVelY;
    public static Sprite projectileSprite;
    public static Sprite bossProjectileSprite;
    private static AnimatedTile[] projectileFrames;
    public static int platformCount;
    /**
     * Each platform is 2 ints: the mapCoords index of its x (its y follows), then 0 for object 11
     * or 1 for object 12.
     */
    public static int[] platformData;
    public static Sprite platformSprite;
    public static int platformLeft;
    public static int platformRight;
    public static int platformX;
    public static int platformY;
    public static final int[] tokenKindMap = {0, 1, 1, 1};
    public static final byte[] tokenFrameMap = {0, 0, 1, 2};
    public static int tokenCount;
    /**
     * Each token is 2 ints: kind 0-3 for objects 96-99, then the mapCoords index of its x.
     */
    public static int[] tokenData;
    public static Sprite tokenSpriteAlt;
    public static Sprite tokenSprite;
    public static int tokenLeft;
    public static int tokenRight;
    public static int tokenTop;
    public static int tokenBottom;
    public static int bonusScore;
    public static int levelWidth;
    public static int screenWidth;
    public static int columnX;

    /**
     * Updates the falling entities and their landing or flash states.
     */
    private static void updateEntities2() {
	// airborne2 is cleared once per pass and set again by any boost-1 entity that is still
	// falling.
	for (effectSlot = 0, airborne2 = false;;) {
	    if (effectTable[effectSlot + 6] == 2 ||
		effectTable[effectSlot + 6] == 3 ||
		effectTable[effectSlot + 6] == 4) {

		effectTable[effectSlot + 7] -= GameBase.frameDelta;

		if (effectTable[effectSlot + 7] < 0) {
		    if (effectTable[effectSlot + 6] == 3 ||
			effectTable[effectSlot + 6] == 4) {
			dodging = false;
		    }
		    // Both the state and field 0 become -1, so neither loop touches the slot again.
		    effectTable[effectSlot + 6] = -1;
		    effectTable[effectSlot + 0] = -1;
		}
		// This runs after the expiry test, so a state-3 entity whose timer already fell below zero
		// is freed and never becomes state 4. Otherwise state 3 covers the first 1000 ms of its
		// 1500 ms timer and state 4 the last 500 ms.
		if (effectTable[effectSlot + 7] < 500 &&
		    effectTable[effectSlot + 6] == 3) {
		    jumping = true;
		    cameraLocked = false;
		    effectTable[effectSlot + 6] = 4;
		}

	    }
	    else if (effectTable[effectSlot + 0] != -1) {
		loadEntity();
		effectStep = entitySpriteSet.advance(effectStep, GameBase.frameDelta);
		prevEntityX = effectX0;
		effectX0 += effectVx * elapsedMillis >> 16;

		// gravity
		effectVy += elapsedMillis * 32296096L >> 16;
		// The line above raised effectVy by elapsedMillis*32296096>>16, which is 7884 for a 16 ms
		// frame. The long factor keeps that product from overflowing int, and the compound
		// assignments narrow the shifted result back to int. Positions are 16.16 fixed point.
		effectY0 += elapsedMillis * effectVy >> 16;

		computeEntityBounds();

		// An entity lands when it reaches its landing level while moving down, or when it crosses
		// a platform edge. checkPlatformCollision runs only when the first test fails, so only
		// then can it move effectX0.
		if ((boundBottom >= effectY && effectVy > 0) ||
		    checkPlatformCollision()) {
		    if (effectBoost == 1) {
			int px = effectX0 >> 16;
			// An entity on the side opposite facingDir gets the short 100 ms state 2. Otherwise it
			// gets state 3 for 1500 ms, with the camera locked and dodging set.
			if ((px > playerX && facingDir == -1) ||
			    (px < playerX && facingDir == 1)) {
			    effectBoost = 2;
			    entityTimer = 100;
			}
			else {
			    effectBoost = 3;
			    entityTimer = 1500;
			    cameraLocked = true;
			    dodging = true;
			}
		    }
		    else if (effectBoost == 0) {
			// Boost 0 turns into a turret at the landing point. Storing -1 in field 0 frees the
			// slot, and effectPrev keeps that slot.
			spawnTurret(effectX0 >> 16, effectY);
			effectY = -1;
			effectPrev = effectSlot;
		    }
		}
		else {
		    if (effectBoost == 1) {
			airborne2 = true;
		    }
		}
		storeEntity();
	    }
	    // The slot is read before the end test, so the table needs at least one slot and a length
	    // that is a multiple of 8.
	    if ((effectSlot += 8) >= effectTable.length) {
		break;
	    }
	}
    }

    /**
     * Draws the falling entities, or the screen flash of a flashing entity.
     */
    private static void drawEntities() {
	for (effectSlot = 0;;) {
	    if (effectTable[effectSlot + 6] >= 2) {
		if (effectTable[effectSlot + 7] > 0) {
		    setDrawColor(-1);
		    // The fill toggles every 50 ms of the remaining timer. A timer of 120 gives 2, so the
		    // screen is filled; 60 gives 1, so nothing is drawn.
		    if ((effectTable[effectSlot + 7] / 50) % 2 == 0) {
			Renderer.graphics.fillRect(0, 0, viewWidth, viewHeight);
			// Once a fill is drawn, the remaining slots are not drawn this frame.
			break;
		    }
		}
	    }
	    else if (effectTable[effectSlot + 0] != -1) {
		loadEntity();
		computeEntityBounds();

		if (boundLeft2 < cameraRight && boundRight2 > cameraX &&
		    boundTop2 < cameraBottom && boundBottom > cameraY) {
		    entitySpriteSet.draw(effectStep, imageBank, (effectX0 >> 16) - cameraX, (effectY0 >> 16) - cameraY, 0);
		}
	    }
	    if ((effectSlot += 8) >= effectTable.length) { break; }
	}
    }

    // ---------------------------------------------------------
    //  Auxiliary methods to read and write to the entity arrays
    // ---------------------------------------------------------

    /**
     * Reads the entity data from the {@link #effectTable} arrays for the entity at slot {@link #effectSlot} and stores them locally.
     */
    private static final void loadEntity() {
	effectY = effectTable[effectSlot + 0];
	effectVx = effectTable[effectSlot + 1];
	effectVy = effectTable[effectSlot + 2];
	effectX0 = effectTable[effectSlot + 3];
	effectY0 = effectTable[effectSlot + 4];
	effectStep = effectTable[effectSlot + 5];
	entityTimer = effectTable[effectSlot + 7];
	effectBoost = effectTable[effectSlot + 6];
    }

    /**
     * Stores the entity data from the local variables to the internal {@link #effectTable} arrays to the entity at slot {@link #effectSlot}.
     */
    private static final void storeEntity() {
	effectTable[effectSlot + 0] = effectY;
	effectTable[effectSlot + 1] = effectVx;
	effectTable[effectSlot + 2] = effectVy;
	effectTable[effectSlot + 3] = effectX0;
	effectTable[effectSlot + 4] = effectY0;
	effectTable[effectSlot + 5] = effectStep;
	effectTable[effectSlot + 7] = entityTimer;
	effectTable[effectSlot + 6] = effectBoost;
    }

    /**
     * Computes the bounds for the current entity, using an 8x8 square around {@link #effectX0 x} and {@link #effectY0 y}.
     */
    private static final void computeEntityBounds() {
	boundLeft2 = (effectX0 >> 16) - 4;
	boundRight2 = (effectX0 >> 16) + 4;
	boundTop2 = (effectY0 >> 16) - 4;
	boundBottom = (effectY0 >> 16) + 4;
    }

    /**
     * Checks the current entity against the side edges of the platforms on its landing level.
     *
     * @return <code>true</code> if the entity crossed a platform edge, <code>false</code> otherwise.
     */
    private static boolean checkPlatformCollision() {
	for (int i = 0 ; i < platformCount ; i++) {
	    loadPlatform(i);

	    // A platform with y above 0x6a belongs to level 0xe0, otherwise to level 0x6a. Only
	    // platforms on the entity's landing level collide.
	    if ((platformY > 0x6a ? 0xe0 : 0x6a) == effectY) {
		// An edge counts only if it was crossed this frame, judged by the box from prevEntityX.
		// The left-edge snap puts the box's right side exactly on platformLeft.
		if (boundRight2 > platformLeft && (prevEntityX >> 16) + 4 <= platformLeft) {
		    effectX0 = (platformLeft - 4) << 16;
		    return true;
		} else if (boundLeft2 <= platformRight && (prevEntityX >> 16) - 4 > platformRight) {
		    effectX0 = (platformRight - 4) << 16;
		    return true;
		}
	    }
	}
	return false;
    }

    // -----------------
    //  Enemies methods
    // -----------------

    /**
     * Loads enemies.
     */
    private static void initEnemies() throws IOException {
        if (gameMode == 3) {
            enemyCount = 4;
        }

        if (enemyCount > 0) {
            enemyShadow = loadSprite(217, null, null, false, false);
            enemySprites = new AnimatedTile[2];
            enemySprites[0] = AnimatedTile.load(141, 1);

            enemySprites[1] = AnimatedTile.load(142, 0);
        }

        // The array is allocated even with no enemies. A zero-length array leaves the update and
        // draw loops empty, so the unloaded sprites are never used.
        enemyData = new int[5 * enemyCount];
        spawnEnemies();
    }

    /**
     * Unloads enemies.
     */
    private static void releaseEnemies() {
        enemyData = null;
        enemySprites = null;
        enemyShadow = null;
    }

    /**
     * Updates enemies.
     */
    private static void updateEnemies() {
	for (int off = enemyData.length - 5 ; off >= 0 ; off -= 5) {
	    if (enemyData[off + 0] == 0) {
		continue;
	    }

	    enemyData[off + 3] = enemySprites[enemyData[off + 4]]
		.advance(enemyData[off + 3], GameBase.frameDelta);

	    // Once a boss-mode level is finished, enemies skip the player checks and only face the
	    // removal test below.
	    if (gameMode != 3 || !finished) {
		setEnemyBounds(off, 1);

		// Touching the player turns the enemy into a turret at its position. Horizontal overlap is
		// strict, vertical overlap inclusive.
		if (hitLeft2 < playerRight && hitRight2 > playerLeft
		 && hitTop2 <= playerBottom && hitBottom >= playerTop) {

		    spawnTurret(enemyData[off + 1], enemyData[off + 2]);
		    enemyData[off + 0] = 0;
		    continue;
		}

		// A sprite-0 enemy wakes only when the player enters the wider mode-2 rectangle, switching
		// to sprite 1 at frame 1. While player checks run, it never reaches the removal test.
		if (enemyData[off + 4] == 0) {
		    setEnemyBounds(off, 2);

		    if (hitLeft2 < playerRight && hitRight2 > playerLeft
		     && hitTop2 <= playerBottom && hitBottom >= playerTop) {
			enemyData[off + 4]++;
			enemyData[off + 3] = 1;
		    }

		    continue;
		}
	    }

	    // An enemy is removed when its advanced frame value has the low two bits clear. Enemies
	    // start at frame 1, so a new animation is not removed at once.
	    if ((enemyData[off + 3] & 3) == 0) {
		spawnTurret(enemyData[off + 1], enemyData[off + 2]);
		enemyData[off + 0] = 0;
	    }
	}
    }

    /**
     * Draws enemies.
     */
    private static void drawEnemies() {
        for (int off = enemyData.length - 5 ; off >= 0 ; off -= 5) {
            if (enemyData[off + 0] == 0) {
                continue;
            }

            setEnemyBounds(off, 0);

            if (hitLeft2 < cameraRight && hitRight2 > cameraX
             && hitTop2 < cameraBottom && hitBottom > cameraY) {

                enemySprites[enemyData[off + 4]].draw(enemyData[off + 3], enemyShadow, enemyData[off + 1] - cameraX, enemyData[off + 2] - cameraY, 0);
            }
        }
    }

    /**
     * Places the enemies: four fixed slots in boss mode, else one per enemy object of the map.
     */
    private static void spawnEnemies() {
        // Boss mode relies on enemyCount 4. It creates four inactive slots at x 64 or
        // levelWidth-64 and y 0x6a or 0xe0.
        if (gameMode == 3) {
            enemyData[0 + 0] = 0;
            enemyData[0 + 1] = 64;
            enemyData[0 + 2] = 0x6a;

            enemyData[5 + 0] = 0;
            enemyData[5 + 1] = levelWidth - 64;
            enemyData[5 + 2] = 0x6a;

            enemyData[10 + 0] = 0;
            enemyData[10 + 1] = 64;
            enemyData[10 + 2] = 0xe0;

            enemyData[15 + 0] = 0;
            enemyData[15 + 1] = levelWidth - 64;
            enemyData[15 + 2] = 0xe0;

            return;
        }

        // enemyCount must equal the number of type-7 objects. Objects are walked from last to
        // first, so slots hold them in reverse map order.
        for (int off = 0, obj = objectTypes.length - 1 ; obj >= 0 ; obj--) {
            if (objectTypes[obj] == 7) {
                enemyData[off + 0] = 1;
                enemyData[off + 1] = mapCoords[obj << 1];
                enemyData[off + 2] = mapCoords[(obj << 1) + 1];
                enemyData[off + 3] = 1;
                enemyData[off + 4] = 0;

                off += 5;
            }
        }
    }

    /**
     * Sets the collision rectangle of the enemy in {@link #hitLeft2}, {@link #hitRight2}, {@link #hitTop2} and {@link #hitBottom}.
     *
     * @param off the enemy offset
     * @param mode 1 for the hit rectangle, 2 for the extended rectangle, anything else for the drawing rectangle.
     */
    private static final void setEnemyBounds(int off, int mode) {
        // All three rectangles sit above y. Mode 1 is 6x2, mode 2 is 18x4, and drawing is 12x5
        // pixels, centred on x.
        hitLeft2 = enemyData[off + 1];
        hitRight2 = enemyData[off + 1];
        hitTop2 = enemyData[off + 2];
        hitBottom = enemyData[off + 2];

        if (mode == 1) {
            hitLeft2 -= 3;
            hitRight2 += 3;

            hitTop2 -= 2;
            hitBottom += 0;

        } else if (mode == 2) {
            hitLeft2 -= 9;
            hitRight2 += 9;

            hitTop2 -= 4;
            hitBottom += 0;

        } else {
            hitLeft2 -= 6;
            hitRight2 += 6;

            hitTop2 -= 5;
            hitBottom += 0;
        }
    }

    // ------------
    //  HUD methods
    // ------------

    /**
     * Loads the game HUD elements.
     */
    private static void initHud() throws IOException {
        cornerSprite = loadSprite(
            213,
            new byte[] {
                0, 1, 2, 3, 4, 5, 6, 7, 8, 9,
                10, 11, 12, 13, 14, 15, 16, 17, 18, 19,
                20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 0},
            new byte[] {
                0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 4},
            false,
            false
        );

        coinSprite = loadSprite(197, null, null, false, false);

        hudIcon = AnimatedTile.load(19, 1);

        resetHud();
    }

    /**
     * Unloads the game HUD elements.
     */
    private static void releaseHud() {
        cornerSprite = null;
        coinSprite = null;
        hudIcon = null;
    }

    /**
     * Updates the game HUD elements.
     */
    private static void updateHud() {
        hudFrame = hudIcon.advance(hudFrame, GameBase.frameDelta);

        seconds = (playTime / 1000) % 60;

        if (minutes != playTime / 60000) {
            minutes = playTime / 60000;
        }

        dirtyFlags |= 0x02; //time

        if (levelIndex >= 19) {
            int prevOffset = panelOffset;
            // panelOffset is 16.16, clamped between -22<<16 (-1441792) and 0 to match the 22-pixel
            // clip in drawHud. At speed 1100960, a 16 ms frame moves it 268 units.
            panelOffset += elapsedMillis * panelSpeed >> 16;

            if (panelOffset > 0) {
                panelOffset = 0;
            }
            else if (panelOffset < -1441792) {
                panelOffset = -1441792;
            }

            if (prevOffset != panelOffset) {
                dirtyFlags = 0x01 | 0x02 | 0x04 | 0x08 | 0x10; //everything
            }
        }

        barTimer += GameBase.frameDelta;

        // Snapping to the exact target removes the rounding left by the slide.
        if (barTimer >= 500) {
            barTimer = 500;
            barValue = barTarget << 16;
        }

        int healthValue = health;
        // A health change restarts the 500 ms slide from the bar's current value, so a change
        // mid-slide continues from where the bar is.
        if (barTarget != healthValue) {
            barTimer = 0;
            barTarget = healthValue;
            barPrevValue = barValue;
        }

        if (barValue != barTarget << 16) {
            barValue = barPrevValue + (int) ((((barTarget << 16) - barPrevValue) * divideFixed(barTimer, 500L)) >> 16);
            dirtyFlags |= 0x01; //health
        }

        dirtyFlags = 0x01 | 0x02 | 0x04 | 0x08 | 0x10;
    }

    /**
     * Draws the game HUD elements.
     */
    private static void drawHud() {
        if (gameMode != 3) {
            if (cameraRight >= levelWidth - 80) {
                int sx = mapCoords[markerCoordIndex] - cameraX;
                int sy = mapCoords[markerCoordIndex + 1] - cameraY;
                hudIcon.draw(hudFrame, coinSprite, sx, sy, 0);
            }
        }

        if (levelIndex >= 19) {
            setClipRect(0, panelOffset >> 16, Renderer.width, 22 - (panelOffset >> 16));
        } else {
            setBackground(1);
        }

        int centerX = screenWidth >> 1;

        if ((dirtyFlags & (0x01 | 0x08)) == (0x01 | 0x08)) {
            drawSprite(cornerSprite, 0, centerX, 11, 10);
            drawSprite(cornerSprite, 1, columnX - 88 + 7, 10, 6);
            drawSprite(cornerSprite, 3, centerX - 17, 10, 6);
        }

        if ((dirtyFlags & (0x02 | 0x04 | 0x10)) == (0x02 | 0x04 | 0x10)) {
            drawSprite(cornerSprite, 30, centerX, 11, 6);

            if (indicatorIndex != -1) {
                drawSprite(cornerSprite, 0x0006 + indicatorIndex, centerX + 40, 10, 3);
                drawSprite(cornerSprite, 0x000a + indicatorIndex, centerX + 60, 10, 3);
            }
        }

        if ((dirtyFlags & 0x01) != 0) {
            drawSprite(cornerSprite, 2, columnX - 88 + 18, 10, 6);

            // A full bar is 40 px. Health 10 with a limit of 20 gives 10*65536*40/20>>16 = 20 px.
            // difficulty must be 0-2.
            int barW = (barValue * 40 / difficultyLimits[difficulty]) >> 16;

            setDrawColor(-10083806);
            Renderer.graphics.fillRect(columnX - 88 + 18 + 1, 8, barW, 1);

            setDrawColor(-4504525);
            Renderer.graphics.fillRect(columnX - 88 + 18 + 1, 9, barW, 1);

            setDrawColor(-1157820);
            Renderer.graphics.fillRect(columnX - 88 + 18 + 1, 10, barW, 2);
        }

        if ((dirtyFlags & 0x02) != 0) {
            drawSprite(cornerSprite, 4, centerX + 17, 10, 10);

            // the clock blinks during the first seconds
            if (playTime > timeLimit || (playTime % 1000) < 500) {
                // Digit frames are 0x0f plus the digit, 15 to 24. The colon (frame 14) shows on
                // odd seconds.
                drawSprite(cornerSprite, 0x000f + minutes, centerX + 17 - 2 - 5 - 1 - 5 - 1 - 1 - 1, 10, 10);
                if ((seconds & 1) > 0) {
                    drawSprite(cornerSprite, 14, centerX + 17 - 2 - 5 - 1 - 5 - 1, 10, 10);
                }
                drawSprite(cornerSprite, 0x000f + seconds / 10, centerX + 17 - 2 - 5 - 1, 10, 10);
                drawSprite(cornerSprite, 0x000f + seconds % 10, centerX + 17 - 2, 10, 10);
            }
        }

        if ((dirtyFlags & 0x04) != 0) {
            drawSprite(cornerSprite, 5, columnX + 88 - 7, 10, 10);

            // Above 99 items, the single frame 0x19 replaces the two digits.
            if (itemCount > 99) {
                drawSprite(cornerSprite, 0x0019, columnX + 88 - 7 - 3, 10, 10);
            } else if (indicatorIndex != -1) {
                drawSprite(cornerSprite, 0x000f + itemCount / 10, columnX + 88 - 7 - 2 - 5 - 1, 10, 10);
                drawSprite(cornerSprite, 0x000f + itemCount % 10, columnX + 88 - 7 - 2, 10, 10);
            }
        }

        // In state 13 the flags are kept, so every part is drawn again next frame.
        if (state != 13) { dirtyFlags = 0x00; }
    }

    /**
     * Resets the HUD elements.
     */
    private static void resetHud() {
        // Until playTime passes this limit, the clock digits blink 500 ms on and 500 ms off.
        timeLimit = 20 * 1000; // 20 seconds
        minutes   = (playTime / 1000) / 60;
        seconds   = (playTime / 1000) % 60;
        panelSpeed = 1100960;
        panelOffset = -1441792;
        // The bar starts full, and barTimer at 500 means no slide is running.
        barValue  = (difficultyLimits[difficulty] << 16);
        barPrevValue = (difficultyLimits[difficulty] << 16);
        barTarget = difficultyLimits[difficulty];
        barTimer   = 500;
        hudFrame   = 1;
        dirtyFlags |= (0x01 | 0x02 | 0x04 | 0x08 | 0x10);
    }

    // ----------------------------------
    //  Character projectiles methods
    // ----------------------------------

    /**
     * Loads the projectiles.
     */
    private static void initProjectiles() throws IOException {
        projectileSprite = loadSprite(229, null, null, false, true);
        projectileFrames = new AnimatedTile[6 + (gameMode == 3 ? 1 : 0)];
        if (gameMode == 3) {
            bossProjectileSprite = loadSprite(220, null, null, false, false);
        }
        projectileFrames[0] = AnimatedTile.load(22, 0);
        projectileFrames[1] = AnimatedTile.load(21, 0);
        projectileFrames[2] = AnimatedTile.load(23, 0);
        projectileFrames[3] = AnimatedTile.load(25, 0);
        projectileFrames[4] = AnimatedTile.load(24, 1);
        projectileFrames[5] = AnimatedTile.load(26, 1);
        if (gameMode == 3) {
            projectileFrames[6] = AnimatedTile.load(181, 1);
        }

        projectileData = new int[8 * 32];
        clearProjectiles();
    }

    /**
     * Unloads the projectiles.
     */
    private static void releaseProjectiles() {
        projectileData = null;
        projectileSprite = null;
        bossProjectileSprite = null;
        projectileFrames = null;
    }

    /**
     * Updates the character projectiles.
     */
    private static void updateProjectiles() {
	for (int slot = projectileData.length - 8 ; slot >= 0 ; slot -= 8) {
	    if (projectileData[slot + 0] < 0) {
		continue;
	    }

	    loadProjectile(slot);

	    // A frame value with the low two bits clear ends the projectile. Its slot becomes the
	    // cursor, so the next spawn reuses it, and this also clears the full marker.
	    if ((projectileFrame & 0x03) == 0) {
		projectileType = -1;
		projectileCursor = slot;
		storeProjectile(slot);

	    }
	    else {
		if (projectileType == 4 || projectileType == 5) {
		    // bouncing projectiles fall under gravity
		    projectileVelY += elapsedMillis * 32296096L >> 16;
		    projectileX += elapsedMillis * projectileVelX >> 16;
		    projectileY += elapsedMillis * projectileVelY >> 16;

		    if (projectileY > projectileLife << 16) {
			projectileY = projectileLife << 16;
			// The projectile is pinned to the ground level kept in life, and its vertical speed is
			// reversed and cut to 5/8. For example, 4000000 becomes -2500000.
			projectileVelY = (-5 * projectileVelY) >> 3;

			// Below 2031616 (31<<16) the bouncing stops: type 4 or 5 becomes 2 or 3 and restarts
			// at frame 1.
			if (Math.abs(projectileVelY) < 2031616) {
			    projectileType -= 2;
			    projectileFrame = 1;
			}
		    }
		}
		else if (gameMode == 3 && projectileType == 6) {
		    // Type 6 exists only in boss mode, where life counts down in ms.
		    if ((projectileLife -= GameBase.frameDelta) <= 0) {
			projectileType = -1;
			projectileCursor = slot;
			storeProjectile(slot);

			continue;
		    }
		}

		projectileFrame = projectileFrames[projectileType].advance(projectileFrame, GameBase.frameDelta);
		storeProjectile(slot);
	    }
	}
    }

    /**
     * Draws the character projectiles.
     */
    private static void drawProjectiles() {
	for (int slot = projectileData.length - 8 ; slot >= 0 ; slot -= 8) {

	    if (projectileData[slot + 0] < 0) {
		continue;
	    }

	    loadProjectile(slot);
	    int sx = (projectileX >> 16);
            int sy = (projectileY >> 16) - cameraY;

            // The boss projectile keeps x in screen space; only y follows the camera.
            if (gameMode != 3 || projectileType != 6) {
                sx = sx - cameraX;
            }

            // Only types 2 to 5 are culled, and only horizontally.
            if( projectileType >= 2 && projectileType <=5 ){
                if( sx < 0 || sx > viewWidth ){
                    continue;
                }
            }

            projectileFrames[projectileType].draw(projectileFrame, gameMode == 3 && projectileType == 6 ? bossProjectileSprite : projectileSprite, sx, sy, projectileFlip);
	}
    }

    /**
     * Spawns a projectile in the next free slot.
     * @param type the projectile type
     * @param dir the direction the projectile is moving (left = -1; right = 1)
     * @param x the x coordinate
     * @param y the y coordinate
     * @param life the projectile life, or the ground level of bouncing projectiles
     */
    private static void spawnProjectile(int type, int dir, int x, int y, int life) {
        // A cursor equal to the table length means every slot is taken, so the spawn is dropped.
        if (projectileCursor == projectileData.length) {
            return;
        }
        projectileType = type;
        // Flip 4 mirrors the sprite. Type 1 uses the opposite of dir.
        projectileFlip = (type == 1 ? -dir : dir) < 0 ? 4 : 0;
        projectileX = x << 16;
        projectileY = y << 16;
        projectileFrame = 1;
        projectileLife = life;
        if (type == 4 || type == 5) {
            // The factor is negative, so a bouncing projectile flies against dir and starts
            // upward. Other types keep the leftover speeds, which they never read.
            projectileVelX = randomRange(10, 30) * dir * -44016;
            projectileVelY = randomRange(20, 35) * -293552;
        }
        storeProjectile(projectileCursor);

        // look for the next free slot; none left marks the table as full
        int start = projectileCursor;
        do {
            projectileCursor += 8;
            if (projectileCursor == projectileData.length) {
                projectileCursor = 0;
            }
            // Returning to the start means there is no free slot. The start slot was just filled,
            // so the search cannot stop there. The table length must be a multiple of 8.
            if (projectileCursor == start) {
                projectileCursor = projectileData.length;
                return;
            }
        } while (projectileData[projectileCursor + 0] >= 0);
    }

    /**
     * Spawns a projectile whose life is the current play time.
     * @param type the projectile type
     * @param dir the direction the projectile is moving (left = -1; right = 1)
     * @param x the x coordinate
     * @param y the y coordinate
     */
    private static void drawFrame(int type, int dir, int x, int y) {
	// The current play time becomes the projectile's life.
	spawnProjectile(type, dir, x, y, playTime);
    }

    /**
     * Marks every projectile slot as free.
     */
    private static void clearProjectiles() {
	for (int slot = projectileData.length - 8 ; slot >= 0 ; slot -= 8) {
	    projectileData[slot + 0] = -1;
	}

	projectileCursor = 0;
    }

    /**
     * Reads the projectile at the given slot into the local variables.
     */
    private static void loadProjectile(int slot) {
        projectileType = projectileData[slot + 0];
        projectileFlip = projectileData[slot + 1];
        projectileX = projectileData[slot + 2];
        projectileY = projectileData[slot + 3];
        projectileFrame = projectileData[slot + 4];
        projectileLife = projectileData[slot + 5];
        projectileVelX = projectileData[slot + 6];
        projectileVelY = projectileData[slot + 7];
    }

    /**
     * Writes the local projectile variables to the given slot.
     */
    private static void storeProjectile(int slot) {
        projectileData[slot + 0] = projectileType;
        projectileData[slot + 1] = projectileFlip;
        projectileData[slot + 2] = projectileX;
        projectileData[slot + 3] = projectileY;
        projectileData[slot + 4] = projectileFrame;
        projectileData[slot + 5] = projectileLife;
        projectileData[slot + 6] = projectileVelX;
        projectileData[slot + 7] = projectileVelY;
    }

    // ------------------
    //  Platform methods
    // ------------------

    /**
     * Loads the platforms from the map objects 11 and 12.
     */
    private static void initPlatforms() throws IOException {
        // Boss mode loads the sprite even when there are no platforms.
        if (platformCount == 0 && gameMode != 3) {
            return;
        }
        platformSprite = loadSprite(239, null, null, false, false);
        // platformCount must equal the number of objects 11 and 12.
        platformData = new int[platformCount * 2];
        int pos = 0;
        for (int obj = 0; obj < objectTypes.length; obj++) {
            if (objectTypes[obj] == 11) {
                platformData[pos++] = obj << 1;
                platformData[pos++] = 0;
            }
            if (objectTypes[obj] == 12) {
                platformData[pos++] = obj << 1;
                platformData[pos++] = 1;
            }
        }
    }

    /**
     * Unloads the platforms.
     */
    private static void releasePlatforms() {
        platformSprite = null;
        platformData = null;
        platformCount = 0;
    }

    /**
     * Draws the visible platforms.
     */
    private static void drawPlatforms() {
        for (int i = 0; i < platformCount; i++) {
            // Kind-1 platforms are not drawn but still collide in checkPlatformCollision.
            if (platformData[i * 2 + 1] != 1) {
                loadPlatform(i);
                if (platformRight >= cameraX && platformLeft <= cameraRight) {
                    // The one-pixel nudge affects only this draw; loadPlatform reads y again.
                    if (platformY > 118) {
                        platformY++;
                    }
                    drawSprite(platformSprite, 2, platformX - cameraX, platformY - cameraY, 33);
                }
            }
        }
    }

    /**
     * Loads the position and horizontal extent of the given platform.
     */
    private static void loadPlatform(int index) {
        int idx = platformData[index * 2];
        platformX = mapCoords[idx++];
        platformY = mapCoords[idx];
        // Each platform spans 13 px either side of its x, 26 px in all.
        platformLeft = -13;
        platformRight = 13;
        platformLeft += platformX;
        platformRight += platformX;
    }

    // ------------------
    //  Token methods
    // ------------------

    /**
     * Loads the tokens from the map objects 96 to 99.
     */
    private static void initTokens() throws IOException {
        // tokenCount must equal the number of objects 96 to 99.
        tokenData = new int[tokenCount * 2];
        byte[] frames = {tokenFrameMap[1], tokenFrameMap[2], tokenFrameMap[3]};
        byte[] offsets = {0, 0, 0};
        tokenSprite = loadSprite(223, null, null, false, false);
        tokenSpriteAlt = loadSprite(230, frames, offsets, false, false);
        int pos = 0;
        for (int obj = 0; obj < objectTypes.length; obj++) {
            if (objectTypes[obj] == 96) {
                tokenData[pos++] = 0;
                tokenData[pos++] = obj << 1;
            } else if (objectTypes[obj] == 97) {
                tokenData[pos++] = 1;
                tokenData[pos++] = obj << 1;
            } else if (objectTypes[obj] == 98) {
                tokenData[pos++] = 2;
                tokenData[pos++] = obj << 1;
            } else if (objectTypes[obj] == 99) {
                tokenData[pos++] = 3;
                tokenData[pos++] = obj << 1;
            }
        }
    }

    /**
     * Unloads the tokens.
     */
    private static void releaseTokens() {
        tokenSprite = null;
        tokenSpriteAlt = null;
        tokenData = null;
        tokenCount = 0;
    }

    /**
     * Draws the visible tokens.
     */
    private static void drawTokens() {
        for (int i = 0; i < tokenCount; i++) {
            int off = i * 2;
            loadToken(i);
            if (tokenRight >= cameraX && tokenLeft <= cameraRight && tokenTop <= cameraBottom && tokenBottom >= cameraY) {
                int idx = tokenData[off + 1];
                // Kind 0 uses tokenSprite and kinds 1-3 use tokenSpriteAlt; tokenFrameMap picks
                // the frame.
                switch (tokenKindMap[tokenData[off]]) {
                    case 0:
                        drawSprite(tokenSprite, tokenFrameMap[tokenData[off]], mapCoords[idx] - cameraX, mapCoords[idx + 1] - cameraY, 33);
                        break;
                    case 1:
                        drawSprite(tokenSpriteAlt, tokenFrameMap[tokenData[off]], mapCoords[idx] - cameraX, mapCoords[idx + 1] - cameraY, 33);
                        break;
                    default:
                        break;
                }
            }
        }
    }
}
