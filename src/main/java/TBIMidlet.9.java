import java.io.IOException;

public final class TBIMidlet extends GameBase {
   private static final int MONSTER_ID = 195;
   private static final int OBJECTS1_ID = 198;
   private static final int TANK_SPRITE_ID = 196;
   private static final int CAR_SPRITE_ID = 193;

   public static long elapsedMillis;
   public static int pendingChoice = -1;
   public static int activeChoice = -1;
   public static boolean choiceMade;
   public static int tickCount;
   public static int tickLimit;
   public static short[] mapCoords;
   public static int[] objectTypes;
   public static short[][] mapLayers;
   public static int gameMode2;
   public static int levelNumber;
   public static int stageNumber;
   public static int worldWidth;
   public static int worldHeight;
   public static int cameraX;
   public static int cameraY;
   public static int cameraRight;
   public static int cameraBottom2;
   public static int scrollSpeed;
   public static boolean bouncing;
   public static int playerState;
   public static int airTime;
   public static int facingDir;
   public static int playerX;
   public static int playerPosY;
   public static int cursorIndex;
   public static int groundLimit;
   public static int playerFlags;
   public static int attackCooldown;
   public static int playerHealth;
   public static int boundLeft;
   public static int boundRight;
   public static int boundTop;
   public static int bottomBound;
   public static int itemKind;
   // 28 ints per entity
   public static int[] bulletData;
   public static int activeCount;
   public static int slotIndex;
   public static int entityType;
   public static int state;
   public static int ageTicks;
   public static int animFrame2;
   public static int animIndex;
   public static int direction;
   public static int bulletVelX;
   public static int accelY;
   public static int posX;
   public static int bulletSpeedLimit;
   public static int hitLeft;
   public static int hitRight;
   public static int hitTop;
   public static int bottomEdge;
   public static int entityCounter;
   public static final int[] animBase = new int[]
   {
      0,
      0,
      0,
      0,
      0,
      0,
      0,
      0
   };
   public static int scoreValue;
   public static int bonusValue;
   public static int livesLeft;
   public static int ammoCount;
   public static int timerValue;
   public static int comboCount;
   public static int menuIndex;
   public static int menuOffset;
   public static int menuCount;
   public static Sprite explosionImage;
   public static int explosionX;
   public static int explosionY;
   public static int explosionFrame;
   public static int explosionTimer;
   public static int explosionCount;
   public static int[] frameIndices;
   public static int frameLeft;
   public static int frameTop;
   public static int frameRight;
   public static int frameBottom;
   public static int frameOffsetX;
   public static int frameOffsetY;
   public static final short[] frameBoxData = new short[]
      {
         -7,
         7,
         -39,
         0,
         -23,
         23,
         -28,
         0,
         -8,
         8,
         -27,
         0,
         -14,
         14,
         -45,
         0
      };
   public static int bankSize;
   // 7 ints per sprite: kind, x, y, state, fixed-point x, x velocity, animation frame
   public static int[] spriteData;
   private static final int[] pendingIndices = new int[5];
   private static Sprite spriteSheet;
   public static int spriteLeft;
   public static int spriteRight;
   public static int spriteTop;
   public static int spriteBottom;
   private static int spriteBaseX;
   private static int spriteBaseY;
   private static int flyerCount;
   private static AnimatedTile flyerFrames;
   private static AnimatedTile missileFrames;
   private static final int[] hitBoxOffsets = new int[]
      {
         -10,
         10,
         -24,
         0,
         -5,
         5,
         -24,
         0
      };
   // 4 ints per turret: active, x, y, animation state
   public static int[] objectData;
   public static Sprite turretImage;
   private static AnimatedTile turretFrames;
   public static int boxLeft;
   public static int boxRight;
   public static int boxTop;
   public static int boxBottom;
   public static int tankCount;
   // 3 ints per tank: position source, position index, animation state
   public static int[] levelTiles;
   public static Sprite tankImage;
   private static AnimatedTile tankFrames;
   private static AnimatedTile tankTurretFrames;
   private static int tankTurretState;
   public static int tankLeft;
   public static int tankRight;
   public static int tankTop;
   public static int tankBottom;
   public static int tankX;
   public static int tankY;
   public static int[] carData;
   public static int[] carSlots;
   public static int carCount;
   public static int carBase;
   public static int carSlotBase;
   public static int carType;
   public static int carPosIndex;
   public static int carState;
   private static int tileX0;
   private static int tileY0;
   private static int tileX1;
   private static int tileY1;
   private static int tileX2;
   private static int tileY2;
   private static int tileX3;
   public static int carBoxLeft;
   public static int carBoxRight;
   public static int carBoxTop;
   public static int carBoxBottom;
   public static Sprite carImage;
   public static AnimatedTile[] carFrames;
   private static final short[] carBoxOffsets = new short[]
      { 
         -9,
         9,
         -12,
         0,
         -5,
         5,
         -7,
         0,
         -5,
         5,
         -6,
         0,
         -6,
         6,
         -7,
         0,
         -13,
         13,
         -9,
         0,
         -11,
         11,
         -8,
         0
      };

   private static void loadFrameBounds(int frameId)
   {
      int i = frameId * 2;
      int frameOfs = frameIndices[i + 1];
      frameOffsetX = mapCoords[frameOfs++];
      frameOffsetY = mapCoords[frameOfs];
      int boundsId = (frameIndices[i] << 2);
      frameLeft = frameBoxData[boundsId];
      frameTop = frameBoxData[boundsId + 1];
      frameRight = frameBoxData[boundsId + 2];
      frameBottom = frameBoxData[boundsId + 3];
      frameLeft += frameOffsetX;
      frameTop += frameOffsetX;
      frameRight += frameOffsetY;
      frameBottom += frameOffsetY;
   }

   private static void loadPlayerSprites() throws IOException
   {
      spriteSheet = loadSprite(MONSTER_ID, null, null, false, false);
      spriteData = new int[bankSize * 7];
      spawnFromMap();
      if (flyerCount > 0)
      {
         flyerFrames = AnimatedTile.load(3, 0);
         missileFrames = AnimatedTile.load(2, 1);
      }
   }

   private static void releasePlayerSprites()
   {
      spriteSheet = null;
      spriteData = null;
      bankSize = 0;
      flyerFrames = null;
      missileFrames = null;
   }

   private static void updateEnemies2()
   {
      for (int i = 0; i < spriteData.length; i += 7)
      {
         if (spriteData[i + 3] != 0)
         {
            // Update animation
            if (spriteData[i + 3] == 2)
            {
               spriteData[i + 6] =
                  missileFrames.advance(spriteData[i + 6], frameDelta);
               // elapsedMillis is a long, so this product is computed in 64 bits and cannot
               // overflow before the shift. Element 4 holds x with 16 fraction bits, and element 1
               // gets its integer part next.
               spriteData[i + 4] += (int)(spriteData[i + 5] * elapsedMillis >> 16);
               spriteData[i + 1] = spriteData[i + 4] >> 16;

               // Check if need to delete sprite - outside visible area
               if (spriteData[i + 1] > cameraRight + 36
               || spriteData[i + 1] < cameraX - 36)
               {
                  spriteData[i + 3] = 0;
                  continue;
               }

               // Check hits against entities
               checkBulletHits(i);
            }
            // The box is reloaded here because checkBulletHits may have left other sprites' bounds
            // in the shared fields.
            loadSpriteBounds(i);

            for (int j = 0; j < objectData.length; j += 4)
            {
               if (objectData[j] != 0)
               {
                  if (spriteRight < cameraX
                  || spriteLeft > cameraRight
                  || spriteTop > cameraBottom2
                  || spriteBottom < cameraY)
                     continue;
                  computeTurretBox(j);
                  if (spriteLeft > boxRight
                  || spriteRight < boxLeft
                  || spriteTop > boxBottom
                  || spriteBottom < boxTop)
                     continue;
                  // Animation states keep the frame index above the two low status bits: state 13
                  // (binary 1101) is frame 3.
                  int typeBits = (objectData[j + 3] & 0xFFFC) >>> 2;
                  if (typeBits >= 1 && typeBits <= 3)
                  {
                     spriteData[i + 3] = 0;
                     int unused = 0;
                     // The new turret snaps to one of two ground rows: y 106 when the sprite base
                     // is at or above row 106, otherwise y 224.
                     int spawnY =
                        spriteBaseY <= 106 ? 106 : 224;
                     spawnTurret(spriteBaseX, spawnY);
                  }
               }
            }
         }
      }
   }

   /**
    * Fired sprites (state 2) are held back and drawn after the rest, so they appear on top.
    */
   private static void drawActiveSprites()
   {
      int count = 0;
      for (int i = 0; i < spriteData.length; i += 7)
      {
         if (spriteData[i + 3] == 0)
            continue;
         loadSpriteBounds(i);
         if (spriteRight < cameraX
         || spriteLeft > cameraRight
         || spriteTop > cameraBottom2
         || spriteBottom < cameraY)
            continue;
         if (spriteData[i + 3] == 2)
         {
            // pendingIndices has five entries, so no more than five fired sprites can be visible
            // in one pass.
            pendingIndices[count++] = i;
         }
         else
         {
            drawSpriteAt(i);
         }
      }
      for (int i = 0; i < count; i++)
      {
         int index = pendingIndices[i];
         drawSpriteAt(index);
      }
   }

   private static void drawSpriteAt(int index)
   {
      int x = spriteData[index + 1] - cameraX;
      int y = spriteData[index + 2] - cameraY;
      if (spriteData[index + 0] == 1)
      {
         drawSprite(spriteSheet, 1, x, y, 33);
         return;
      }
      if (spriteData[index + 3] == 2)
      {
         missileFrames.draw(
            spriteData[index + 6],
            spriteSheet,
            x, y, 0);
         return;
      }
      flyerFrames.draw(
         spriteData[index + 6],
         spriteSheet,
         x, y, 0);
   }

   /**
    * Each map object of type 9 becomes kind 0 and each of type 8 becomes kind 1, seven ints apiece
    * in map order. bankSize must be at least the number of such objects.
    */
   private static void spawnFromMap()
   {
      int count = 0;
      flyerCount = 0;
      for (int i = 0; i < objectTypes.length; i++)
      {
         int pos = i << 1;
         if (objectTypes[i] == 9)
         {
            spriteData[count++] = 0;
            spriteData[count++] = mapCoords[pos];
            spriteData[count++] = mapCoords[pos + 1];
            spriteData[count++] = 1;
            spriteData[count++] = mapCoords[pos] << 16;
            spriteData[count++] = 0;
            spriteData[count++] = 1;
            flyerCount++;
         }
         else if (objectTypes[i] == 8)
         {
            spriteData[count++] = 1;
            spriteData[count++] = mapCoords[pos];
            spriteData[count++] = mapCoords[pos + 1];
            spriteData[count++] = 1;
            // Kind 1 leaves fixed-point x, velocity and frame at the zeros of the fresh array.
            count += 3;
         }
      }
   }

   /**
    * hitBoxOffsets has four entries per kind: left, right, top, bottom relative to the base point.
    * For kind 0 at (100, 50) the box is 90..110 by 26..50.
    */
   private static void loadSpriteBounds(int index)
   {
      int offset = spriteData[index++] << 2;
      spriteBaseX = spriteData[index++];
      spriteBaseY = spriteData[index];
      spriteLeft = hitBoxOffsets[offset++] + spriteBaseX;
      spriteRight = hitBoxOffsets[offset++] + spriteBaseX;
      spriteTop = hitBoxOffsets[offset++] + spriteBaseY;
      spriteBottom = hitBoxOffsets[offset] + spriteBaseY;
   }

   /**
    * Only an idle sprite (state 1) at a valid seven-int boundary can fire; anything else is
    * ignored.
    */
   private static void fireSprite(int index, int direction, boolean flag)
   {
      if (index < 0
      || index > spriteData.length - 7
      || spriteData[index + 3] != 1)
         return;
      spriteData[index + 3] = 2;
      // The velocity uses 16 fraction bits: 6973008 / 65536 is about 106.4 per unit of
      // elapsedMillis before the shift in the update.
      spriteData[index + 5] = direction * 6973008;
      if (direction > 0)
         spriteData[index + 6] = 1;
      else
         spriteData[index + 6] = missileFrames.randomFrame();
      // The launch effect is placed half a sheet frame ahead in the firing direction, and a
      // quarter or three quarters of the frame height above the base.
      int x = spriteData[index + 1]
         + direction
         * (spriteSheet.getWidth(0) / 2);
      int y;
      if (flag)
         y = spriteData[index + 2]
             - spriteSheet.getHeight(0) / 4;
      else
         y = spriteData[index + 2]
             - 3 * spriteSheet.getHeight(0) / 4;
      drawFrame(0, direction, x, y);
   }

   /**
    * Returns the spriteData offset of the closest idle kind 0 sprite that overlaps the player
    * bounds and lies strictly ahead, or -1.
    */
   private static int findNearestTarget()
   {
      int best = -1;
      int bestDist = Integer.MAX_VALUE;
      if (bankSize > 0)
      {
         refreshPlayerPos();
         for (int i = 0; i < spriteData.length; i += 7)
         {
            if (spriteData[i + 0] != 0)
               continue;
            if (spriteData[i + 3] != 1)
               continue;
            loadSpriteBounds(i);
            if (spriteRight >= boundLeft
            && spriteLeft <= boundRight
            && spriteTop <= bottomBound
            && spriteBottom >= boundTop)
            {
               // Distance is measured along the facing direction: facing -1 with the sprite at 80
               // and the player at 100 gives 20. Zero or negative means level or behind.
               int dist = (spriteData[i + 1] - playerX) * facingDir;
               if (dist <= 0)
                  continue;
               if (dist < bestDist)
               {
                  bestDist = dist;
                  best = i;
               }
            }
         }
      }
      return best;
   }

   private static void checkBulletHits(int spriteIndex)
   {
      loadSpriteBounds(spriteIndex);
      // activeCount counts ints, so slots are walked from the last 28-int block down to offset 0.
      slotIndex = activeCount - 28;
      while (slotIndex >= 0)
      {
         int type;
         // Types 0, 7 and 8 are never hit. In gameMode2 3, entities whose element 26 is positive
         // are also skipped.
         if ((type = bulletData[slotIndex + 1]) != 0
         && type != 8
         && type != 7
         && (gameMode2 != 3 || bulletData[slotIndex + 26] <= 0))
         {
            loadState();
            computeHitboxes();
            if (spriteRight < hitLeft
            || spriteLeft > hitRight
            || spriteTop > bottomEdge
            || spriteBottom < hitTop)
            {
               // A miss moves on without saveState, because nothing was changed.
               slotIndex -= 28;
               continue;
            }
            int y = spriteBottom - hitBoxOffsets[3] / 2;
            // side is the missile's travel direction. The entity is turned to face against it
            // unless it already does.
            int side = spriteData[spriteIndex + 5] > 0 ? 1 : -1;
            boolean away = side * direction < 0;
            if (!away)
               direction = -direction;
            int frameIdx = (animFrame2 & 0xFFFC) >> 2;
            // Type 4 in these states and frame ranges only shows a single effect, and takes no
            // energy loss or knockback.
            if (entityType == 4
            && (state == 1
                || state == 3
                || state == 5
                   && (frameIdx < 3
                   || frameIdx > 8)
                || state == 6
                   && (frameIdx < 3
                   || frameIdx > 18)))
            {
               drawFrame(
                  0,
                  side,
                  posX + 16 * direction,
                  y);
            }
            else
            {
               drawFrame(
                  1,
                  side,
                  posX + -8 * direction,
                  y);
               drawFrame(
                  0,
                  side,
                  posX + 8 * direction,
                  y);
               consumeEnergy(1);
               // Knockback is 112 << 16 away from the facing direction and 112 << 16 upward. The
               // speed limit changes only in modes 7 and 3.
               bulletVelX = 112 * (65536 * -direction);
               accelY = -112 * 65536;
               if (gameMode2 == 7)
                  bulletSpeedLimit = 3000;
               else if (gameMode2 == 3)
                  bulletSpeedLimit = 1500;
               state = 7;
               ageTicks = 0;
               animFrame2 = 1;
               // Restarts at the seventh animation in that type's block.
               animIndex =
                  animBase[entityType]
                  + 7
                  - 1;
            }
            saveState();
         }
         slotIndex -= 28;
      }
   }

   private static void finishLayer() throws IOException
   {
      turretImage = loadSprite(OBJECTS1_ID, null, null, false, false);
      turretFrames = AnimatedTile.load(20, 0);
      // There are 20 turret slots of four ints: active, x, y, animation state.
      objectData = new int[80];
      int k = 0;
      for (int i = 0; i < 20; i++)
      {
         objectData[k++] = 0;
         objectData[k++] = 0;
         objectData[k++] = 0;
         objectData[k++] = 0;
      }
   }

   private static void clearTurrets()
   {
      // Only the active flag is cleared. Position and animation are overwritten by spawnTurret on
      // reuse.
      for (int i = 0; i < 20; i++)
         objectData[i * 4] = 0;
   }

   private static void releaseTurrets()
   {
      objectData = null;
      turretImage = null;
      turretFrames = null;
   }

   private static void updateTurrets()
   {
      int any = 0;
      for (int i = 0; i < 20; i++)
      {
         int base = i * 4;
         if (objectData[base] == 0)
            continue;
         // Status bits 0 mean the animation has ended. The slot is freed, and bit i is dropped
         // from attackCooldown and from every entity's element 19. Those masks are indexed by
         // turret slot, which the 20-slot limit keeps within an int.
         if ((objectData[base + 3] & 3) == 0)
         {
            objectData[base] = 0;
            attackCooldown &= ~(1 << i);
            for (int k = 0; k < activeCount; k += 28)
            {
               bulletData[k + 19] &= ~(1 << i);
            }
         }
         else
         {
            objectData[base + 3] =
               turretFrames.advance(
                  objectData[base + 3],
                  frameDelta);
            int frame;
            // Only turrets in frames 0..3 that overlap the camera horizontally set bouncing.
            if ((frame = (objectData[base + 3] & 0xFFFC) >> 2)
                <= 3)
            {
               computeTurretBox(base);
               if (boxLeft < cameraRight
               && boxRight > cameraX)
                  any = 1;
            }
         }
      }
      if (any != 0)
         bouncing = true;
      else
         bouncing = false;
   }

   private static void drawTurrets()
   {
      for (int i = 0; i < 20; i++)
      {
         int base = i * 4;
         if (objectData[base] == 0)
            continue;
         computeTurretBox(base);
         if (boxRight < cameraX)
            continue;
         if (boxLeft > cameraRight)
            continue;
         if (boxTop > cameraBottom2)
            continue;
         if (boxBottom < cameraY)
            continue;
         int x = objectData[base + 1];
         int y = objectData[base + 2];
         int dx = x - cameraX;
         int dy = y - cameraY;
         turretFrames.draw(
            objectData[base + 3],
            turretImage,
            dx, dy, 0);
      }
   }

   private static void spawnTurret(int x, int y)
   {
      int slot = 0;
      // When all 20 slots are busy, the spawn is dropped silently.
      while (objectData[slot] != 0)
      {
         slot += 4;
         if (slot >= 80)
            return;
      }
      objectData[slot] = 1;
      objectData[slot + 1] = x;
      objectData[slot + 2] = y;
      objectData[slot + 3] = 1;
      computeTurretBox(slot);
      // The 300 is queued only for turrets spawned within the horizontal view.
      if (boxLeft > cameraRight || boxRight < cameraX)
         return;
      queueValue(300);
   }

   private static void computeTurretBox(int index)
   {
      int x = objectData[index + 1];
      int y = objectData[index + 2];
      // The box is 30 wide and 50 tall, anchored at bottom centre: (100, 224) gives 85..115 by
      // 174..224.
      boxLeft = x - 15;
      boxRight = x + 15;
      boxTop = y - 50;
      boxBottom = y + 0;
   }

   private static void loadTankSprites() throws IOException
   {
      if (tankCount == 0)
         return;
      tankImage = loadSprite(TANK_SPRITE_ID, null, null, false, false);
      tankFrames = AnimatedTile.load(17, 0);
      tankTurretFrames = AnimatedTile.load(18, 1);
      // Each tank has three ints: source, index, animation state. Source 0 is a type 10 map object
      // with index i*2 into mapCoords. Sources 1 and 2 are columns 0-1 and 2-3 of one mapLayers
      // row. So tankCount must equal the type 10 count plus twice the number of rows.
      levelTiles = new int[tankCount * 3];
      int k = 0;
      for (int i = 0; i < objectTypes.length; i++)
      {
         if (objectTypes[i] == 10)
         {
            levelTiles[k++] = 0;
            levelTiles[k++] = i * 2;
            levelTiles[k++] = 0;
         }
      }
      for (int i = 0; i < mapLayers.length; i++)
      {
         levelTiles[k++] = 1;
         levelTiles[k++] = i;
         levelTiles[k++] = 0;
         levelTiles[k++] = 2;
         levelTiles[k++] = i;
         levelTiles[k++] = 0;
      }
   }

   private static void resetTanks()
   {
      // levelTiles exists only when loadTankSprites found tanks.
      if (levelTiles == null)
         return;
      for (int i = 2; i < levelTiles.length; i += 3)
         levelTiles[i] = 0;
   }

   private static void releaseTanks()
   {
      tankImage = null;
      levelTiles = null;
      tankFrames = null;
      tankTurretFrames = null;
      tankCount = 0;
   }

   private static void updateTanks()
   {
      if (tankCount == 0)
         return;
      for (int i = 0; i < levelTiles.length; i += 3)
      {
         int k = i + 2;
         int flags;
         // An ended animation keeps its status bits, but its frame bits are cleared.
         if ((flags = levelTiles[k] & 3) == 0)
         {
            levelTiles[k] &= ~0xFFFC;
            continue;
         }
         // tankTurretState is shared by all tanks and is advanced once per animating tank.
         tankTurretState =
            tankTurretFrames.advance(
               tankTurretState,
               frameDelta);
         levelTiles[k] =
            tankFrames.advance(
               levelTiles[k],
               frameDelta);
      }
   }

   private static void drawTanks()
   {
      for (int i = 0; i < tankCount; i++)
      {
         computeTankBox(i);
         if (tankRight < cameraX)
            continue;
         // The right-hand cull allows for the explosion drawn at tankLeft - 6.
         if (tankLeft - 6 - explosionImage.getWidth(0)
          > cameraRight)
            continue;
         if (tankBottom < cameraY)
            continue;
         if (tankTop > cameraBottom2)
            continue;
         tankTurretFrames.draw(
            tankTurretState,
            tankImage,
            tankX - cameraX,
            tankY - cameraY,
            0);
         int stage = (levelTiles[i * 3 + 2] & 0xFFFC) >> 2;
         // The player is drawn between the turret layer and the body. During airTime 14 this
         // happens from stage 3 onward, and during airTime 16 before it.
         if (airTime == 14 && cursorIndex == i && stage > 2)
            drawPlayer();
         if (airTime == 16 && cursorIndex == i && stage < 3)
            drawPlayer();
         tankFrames.draw(
            levelTiles[i * 3 + 2],
            tankImage,
            tankX - cameraX,
            tankY - cameraY,
            0);
         // Only layer-sourced tanks (source 1 or 2) get the explosion. Its frame flips when the
         // tank's base is above y 118.
         if (levelTiles[i * 3] != 0)
         {
            int flip = 1;
            if (tankY > 118)
               flip = 0;
            drawSprite(
               explosionImage,
               flip,
               tankLeft - 6 - cameraX,
               tankTop + 19 - cameraY,
               24);
         }
      }
   }

   /**
    * Restarts the first tank that is horizontally on screen and overlaps the player bounds, and
    * returns its index or -1.
    */
   private static int findTankAt()
   {
      int found = -1;
      refreshPlayerPos();
      for (int i = 0; i < tankCount; i++)
      {
         computeTankBox(i);
         if (tankRight >= cameraX
         && tankLeft <= cameraRight
         && tankLeft <= boundRight
         && tankRight >= boundLeft
         && tankTop <= bottomBound
         && tankBottom >= boundTop)
         {
            levelTiles[i * 3 + 2] = 1;
            tankTurretState = 1;
            found = i;
            break;
         }
      }
      return found;
   }

   private static void steerTank(int i)
   {
      levelTiles[i * 3 + 2] = 1;
      tankTurretState = 1;
      for (int k = 0; k < activeCount; k += 28)
      {
         if (bulletData[k + 1] != 0
         && bulletData[k + 1] != 8)
         {
            computeTankBox(i);
            slotIndex = k;
            loadState();
            computeHitboxes();
            if (tankLeft > hitRight
            || tankRight < hitLeft
            || tankTop > bottomEdge
            || tankBottom < hitTop)
               saveState();
            else
            {
               // The entity is turned to face the tank, and then pushed opposite that facing.
               // 5871936 / 65536 is about 89.6 in whole units.
               if (direction == 1 && posX >= tankX
               || direction == -1 && posX <= tankX)
                  direction = -direction;
               consumeEnergy(1);
               bulletVelX = 5871936 * -direction;
               state = 7;
               ageTicks = 0;
               animFrame2 = 1;
               animIndex =
                  animBase[entityType]
                  + 7
                  - 1;
               saveState();
            }
         }
      }
   }

   private static void computeTankBox(int i)
   {
      switch (levelTiles[i * 3 + 0])
      {
         case 0:
            {
               int k = levelTiles[i * 3 + 1];
               tankX = mapCoords[k++];
               tankY = mapCoords[k];
            }
            break;
         case 1:
            {
               int k = levelTiles[i * 3 + 1];
               tankX = mapLayers[k][0];
               tankY = mapLayers[k][1];
            }
            break;
         case 2:
            {
               int k = levelTiles[i * 3 + 1];
               tankX = mapLayers[k][2];
               tankY = mapLayers[k][3];
            }
            break;
      }
      // Tank boxes are 34 wide and 52 tall, anchored at bottom centre.
      tankLeft = -17;
      tankRight = 17;
      tankTop = -52;
      tankBottom = 0;
      tankLeft += tankX;
      tankRight += tankX;
      tankTop += tankY;
      tankBottom += tankY;
   }

   private static void loadCarSprites() throws IOException
   {
      carImage = loadSprite(CAR_SPRITE_ID, null, null, false, false);
      // carFrames is indexed by car type 0..5.
      carFrames = new AnimatedTile[6];
      carFrames[0] = AnimatedTile.load(6, 1);
      carFrames[1] = AnimatedTile.load(8, 1);
      carFrames[2] = AnimatedTile.load(7, 1);
      carFrames[3] = AnimatedTile.load(5, 1);
      carFrames[4] = AnimatedTile.load(9, 1);
      carFrames[5] = AnimatedTile.load(10, 1);
      carData = new int[carCount * 3];
      // Four dropped-item slots of seven ints each.
      carSlots = new int[7 * 4];
      initCars();
   }

   private static void releaseCars()
   {
      carImage = null;
      carFrames = null;
      carData = null;
      carSlots = null;
      carCount = 0;
   }

   private static void updateCars()
   {
      for (int i = 0; i < carCount; i++)
      {
         // carBase selects the car's three-int block in carData.
         carBase = i * 3;
         loadRowOffsets();
         if (carType == -1)
            continue;
         computeCarBox(carType);
         if (carBoxRight > cameraX
         && carBoxLeft < cameraRight
         && carBoxBottom > cameraY
         && carBoxTop < cameraBottom2)
         {
            carState =
               carFrames[carType].advance(
                  carState,
                  frameDelta);
            storeCarState();
         }
      }
      for (int i = 0; i < 4; i++)
      {
         // carSlotBase is set before each restore/save pair.
         carSlotBase = i * 7;
         restoreTileBuffer();
         if (tileX0 == -1)
            continue;
         // Lifetime starts at 3000 in spawnCar and counts down by frameDelta. At zero the slot is
         // marked free, though this pass still finishes.
         tileX2 -= frameDelta;
         if (tileX2 <= 0)
            tileX0 = -1;
         // tileX3 is vertical velocity and tileY2 is y, both with 16 fraction bits. The constant
         // adds gravity per elapsedMillis.
         tileX3 += (int)(elapsedMillis * 32296096L >> 16);
         tileY2 += (int)(elapsedMillis * tileX3 >> 16);
         tileY1 = tileY2 >> 16;
         // On reaching the ground row, the item rebounds at three quarters of its speed. A rebound
         // under 31 << 16 (2031616) stops it: 4000000 becomes -3000000, and 2000000 becomes 0.
         if (tileY1 > tileY0)
         {
            tileY1 = tileY0;
            tileY2 = tileY0 << 16;
            tileX3 = -3 * tileX3 / 4;
            if (Math.abs(tileX3) < 2031616)
               tileX3 = 0;
         }
         saveTileBuffer();
      }
   }

   private static void drawCars()
   {
      for (int i = 0; i < carCount; i++)
      {
         carBase = i * 3;
         loadRowOffsets();
         if (carType == -1)
            continue;
         computeCarBox(carType);
         if (carBoxRight > cameraX
         && carBoxLeft < cameraRight
         && carBoxBottom > cameraY
         && carBoxTop < cameraBottom2)
         {
            carFrames[carType].draw(
               carState,
               carImage,
               mapCoords[carPosIndex] - cameraX,
               mapCoords[carPosIndex + 1] - cameraY,
               0);
         }
      }
      for (int i = 0; i < 4; i++)
      {
         carSlotBase = i * 7;
         restoreTileBuffer();
         if (tileX0 == -1)
            continue;
         computeDropBox(tileX0);
         // blinks during the last part of its lifetime
         if (carBoxRight > cameraX
         && carBoxLeft < cameraRight
         && carBoxBottom > cameraY
         && carBoxTop < cameraBottom2
         && (tileX2 > 2500
            || tileX2 % 360 < 180))
            drawSprite(
               carImage,
               tileX0 - 2,
               tileX1 - cameraX,
               tileY1 - cameraY,
               33);
      }
   }

   private static void spawnCar()
   {
      int slot;
      // Free slots have -1 first. If all four are taken, slot 0 is overwritten.
      for (slot = 0; slot < 4 && carSlots[slot * 7 + 0] != -1; slot++)
      {
      }
      if (slot >= 4)
         slot = 0;
      carSlotBase = slot * 7;
      restoreTileBuffer();
      // The stored kind is offset by 2, and drawCars subtracts it again to get the image frame.
      tileX0 = itemKind + 2;
      tileY0 = groundLimit;
      // The drop is placed 6 pixels ahead of the player.
      tileX1 = playerX + (facingDir < 0 ? -12 : 12) / 2;
      // y has 16 fraction bits: it starts 19 units above the player when airTime is 9, otherwise
      // 30 above.
      tileY2 = playerPosY + (airTime == 9 ? -19 * 65536 : -30 * 65536);
      tileX3 = 0;
      tileX2 = 3000;
      saveTileBuffer();
   }

   private static void initCars()
   {
      tileX0 = -1;
      int k = 0;
      // Objects 240..245 map to car types 1, 0, 2, 3, 4, 5. Each car stores type, animation state
      // 1 and its mapCoords offset, so carCount must match the number of these objects.
      for (int i = 0; i < objectTypes.length; i++)
      {
         if (objectTypes[i] == 240)
         {
            carData[k++] = 1;
            carData[k++] = 1;
            carData[k++] = i << 1;
         }
         else if (objectTypes[i] == 241)
         {
            carData[k++] = 0;
            carData[k++] = 1;
            carData[k++] = i << 1;
         }
         else if (objectTypes[i] == 242)
         {
            carData[k++] = 2;
            carData[k++] = 1;
            carData[k++] = i << 1;
         }
         else if (objectTypes[i] == 243)
         {
            carData[k++] = 3;
            carData[k++] = 1;
            carData[k++] = i << 1;
         }
         else if (objectTypes[i] == 244)
         {
            carData[k++] = 4;
            carData[k++] = 1;
            carData[k++] = i << 1;
         }
         else if (objectTypes[i] == 245)
         {
            carData[k++] = 5;
            carData[k++] = 1;
            carData[k++] = i << 1;
         }
      }
      for (int i = 0; i < 4; i++)
      {
         carSlotBase = i * 7;
         tileX0 = -1;
         tileY0 = 0;
         tileX1 = 0;
         tileY1 = 0;
         tileX2 = 0;
         tileY2 = 0;
         tileX3 = 0;
         saveTileBuffer();
      }
   }

   private static void computeCarBox(int type)
   {
      // carBoxOffsets has four entries per type: left, right, top, bottom.
      int offset = type << 2;
      carBoxLeft = mapCoords[carPosIndex]
         + carBoxOffsets[offset + 0];
      carBoxRight = mapCoords[carPosIndex]
         + carBoxOffsets[offset + 1];
      carBoxTop = mapCoords[carPosIndex + 1]
         + carBoxOffsets[offset + 2];
      carBoxBottom = mapCoords[carPosIndex + 1]
         + carBoxOffsets[offset + 3];
   }

   private static void storeCarState()
   {
      carData[carBase + 1] = carState;
      carData[carBase + 0] = carType;
   }
}
