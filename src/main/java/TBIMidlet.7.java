import java.io.IOException;

public final class TBIMidlet extends GameBase
{

  public static boolean musicEnabled;
  public static int currentIndex = -1;
  public static int counter2;
  public static short[] mapCoords;
  public static int[] objectTypes;
  public static int gameMode2;
  public static int cameraLeft;
  public static int cameraTop;
  public static int cameraX;
  public static int cameraRight2;
  public static int cameraBottom2;
  public static int halfWidth;
  public static boolean bouncing;
  public static int mapIndex = 0;
  public static boolean canDrop;
  public static int airTime;
  public static int facingDir;
  public static int playerX;
  public static int playerY;
  public static int dropOffset;
  public static int groundY;
  public static int cooldown;
  public static int ammo;
  public static int attackRange2;
  public static int boundLeft;
  public static int boundRight;
  public static int boundTop;
  public static int bottomBound;
  public static int baseY2;
  public static boolean finished2;
  public static int cachedX;
  public static int enemyCount;
  public static int hitCount;
  public static int levelCount;
  public static int[] bulletData;
  public static int activeCount;
  public static int slotIndex;
  public static int entityType;
  public static int state;
  public static int ageTicks;
  public static int animFrame2;
  public static int animIndex;
  public static int direction;
  public static int baseline;
  public static int bulletVelX;
  public static int accelY;
  public static int posXFixed;
  public static int posX;
  public static int baseY;
  public static int energy;
  public static int retries;
  public static int jumpTimer;
  public static int attackPhase;
  public static int actionFlag;
  public static int animFrame;
  public static int airborne;
  public static int bulletSpeedLimit;
  public static int gameState;
  public static int subPhase;
  public static boolean jumping;
  public static boolean airborne2;
  public static boolean cameraLocked;
  public static boolean dodging;
  public static int comboStep;
  public static int hitLeft;
  public static int hitRight;
  public static int hitTop;
  public static int bottomEdge;
  public static int entityCount;
  public static final int[] hitboxData = {-12, 12, -37, 0, -12, 12, -37, 0, -12, 12, -37, 0, -13, 13, -37, 0, -13, 13, -37, 0, -4, 4, -4, 4, -12, 12, -37, 0, -12, 12, -37, 0};
  public static int dirtyFlags;
  public static int fontSize;
  public static int hitFlash;
  public static int groundLimit;
  public static int checkY;
  public static int columnCount;
  public static int[] objectData;
  public static int boxLeft;
  public static int boxRight;
  public static int boxTop;
  public static int boxBottom;
  public static long elapsedMillis;
  public static int counter;
  private static int lastX;
  private static boolean canAttack;
  private static boolean heavy;
  private static boolean closeToPlayer;
  private static boolean animDone;
  private static int holdTicks;
  private static int pendingTarget;
  private static int pendingFlags;
  private static int animFrame3;
  private static boolean levelDone;
  private static int[] actionQueue;
  private static final int[] attackTable = {4697616, 4257176, 4257176, 4257176, 2935968, 0, 4257176, 6605984};
  private static int[] effectTable;
  private static int effectSlot;
  private static int effectPrev;
  private static int effectY;
  private static int effectVx;
  private static int effectVy;
  private static int effectX0;
  private static int effectY0;
  private static int effectStep;
  private static int effectBoost;
  private static Sprite imageBank;
  private static AnimatedTile entitySpriteSet;

  private static final void initStateTable()
  {
    bulletData[1] = 10;
    bulletData[2] = 0;
    bulletData[4] = 0;
    bulletData[3] = 1;
    bulletData[16] = 1;
    // Each entity owns a 28-int block in bulletData; the second block starts at 29. Slot 25 gets
    // an even value here and an odd one in the second block, so parity tells the two apart.
    bulletData[25] = (randomRange(0, 1) << 1);
    bulletData[27] = 0;

    bulletData[29] = 10;
    bulletData[30] = 0;
    bulletData[32] = 0;
    bulletData[31] = 1;
    bulletData[44] = 1;
    bulletData[53] = ((randomRange(0, 1) << 1) + 1);
    bulletData[55] = 0;

    holdTicks = 0;

    levelDone = true;
    pendingFlags = 0;
  }

  private static void setupLevel()
  {
    int entityBase;
    int tableBase;

    activeCount = 0;

    animFrame3 = bulletData.length;

    pendingTarget = 0;

    levelDone = false;
    pendingFlags = 0;

    if (gameMode2 == 3)
    {

      spawnEntity(7, -1);
      spawnEntity(7, 1);
      return;
    }

    if (gameMode2 == 7)
    {
      spawnEntity(8, -1);

      bulletData[1] = 1;
      bulletData[12] = 150;

      bulletData[13] = 106;
      // Slots 10 and 11 are the 16.16 forms of the positions in 12 and 13 and must be changed
      // together.
      bulletData[10] = 150 * 65536;
      bulletData[11] = 106 * 65536;
      bulletData[6] = 106;

      bulletData[7] = 11;
      bulletData[2] = 0;
      bulletData[4] = 0;
      bulletData[3] = 1;
      bulletData[17] = 0;
      bulletData[26] = 0;

      gameState = 0;
      subPhase = 0;
      jumping = false;
      comboStep = 0;
      hitCount = 0;
      airborne2 = false;
      cameraLocked = false;
      dodging = false;
      comboStep = 0;
      return;
    }

    entityBase = 0;
    for (int objIndex = 0; objIndex < objectTypes.length; objIndex++)
    {
      // Values of 96 and above are not spawn codes.
      if (objectTypes[objIndex] >= 96)
      {

        continue;
      }

      int lowType = objectTypes[objIndex] & 0xf;

      int highType = objectTypes[objIndex] >> 4;
      // Each nibble names an entity type 1 to 6. An object is used if either nibble is in range.
      if (((lowType <= 0) || (lowType > 6)) && ((highType <= 0) || (highType > 6)))
      {

        continue;
      }

      // Keep the entries ordered by map position
      for (tableBase = 0;
           (tableBase < entityBase) && (mapCoords[actionQueue[tableBase]] < mapCoords[(objIndex << 1)]);
           tableBase += 3)
      {
      }
      // Insertion sort. Shift later 3-int entries up one slot to open a place at tableBase.
      for (int moveIndex = entityBase; moveIndex > tableBase; moveIndex -= 3)
      {
        actionQueue[(moveIndex)] = actionQueue[(moveIndex - 3)];
        actionQueue[(moveIndex + 1)] = actionQueue[(moveIndex - 3 + 1)];
        actionQueue[(moveIndex + 2)] = actionQueue[(moveIndex - 3 + 2)];
      }
      // Entry layout: mapCoords index of the object's first coordinate (the sort key), then the
      // entity from the low nibble (facing -1), then the one from the high nibble (facing 1).
      actionQueue[(tableBase)] = (objIndex << 1);
      actionQueue[(tableBase + 1)] = spawnEntity(lowType, -1);
      actionQueue[(tableBase + 2)] = spawnEntity(highType, 1);
      entityBase += 3;
    }
  }

  private static boolean hasCollision()
  {
    refreshBounds();

    for (int idx = 0; idx < fontSize; idx++)
    {
      loadItem(idx);
      // Only items whose row is within 20 of the baseline count. A hit needs checkY to lie between
      // the two edges named in each pair.
      if (columnCount <= baseline + 20 && columnCount >= baseline - 20
          && (
          (hitLeft > checkY && boundRight <= checkY) || (hitRight < checkY && boundLeft >= checkY)))
      {

        return true;
      }
    }
    return false;
  }

  private static boolean snapToPlatform()
  {
    for (int idx = 0; idx < fontSize; idx++)
    {
      loadItem(idx);
      if (columnCount <= baseline + 20 && columnCount >= baseline - 20)
      {

        // hitboxData holds 4 ints per entityType: left, right, top and bottom offsets from the
        // position. For type 0 these are -12, 12, -37, 0.
        int offsetTop = hitboxData[(entityType << 2) + 1];
        // Snap only when the right edge crossed hitFlash during this step: before it, at lastX,
        // and past it now. An edge already past the line is not pulled back. posXFixed is kept in
        // step with posX.
        if (posX + offsetTop > hitFlash && lastX + offsetTop <= hitFlash)
        {

          posX = hitFlash - offsetTop;
          posXFixed = posX << 16;
          return true;
        }

        int offsetBottom = hitboxData[(entityType << 2) + 0];
        if (posX + offsetBottom <= groundLimit && lastX + offsetBottom > groundLimit)
        {

          posX = groundLimit - offsetBottom;
          posXFixed = posX << 16;
          return true;
        }
      }
    }
    return false;
  }

  private static void bounceOffWalls()
  {
    // Walls only push on the ground, and not in states 10 or 11 or after mode 7 has finished.
    if ((baseline != groundY) || (state == 10) || ((gameMode2 == 7) && (finished2))
        || (state == 11))
    {

      return;
    }
    if ((playerX <= posX) && (hitLeft < boundRight))
    {

      // Move by the overlap so the left edge sits on boundRight. The hitbox offset is kept.
      posX = (boundRight - (hitLeft - posX));
      posXFixed = (posX << 16);
    }
    else if ((playerX >= posX) && (hitRight > boundLeft))
    {

      posX = (boundLeft - (hitRight - posX));
      posXFixed = (posX << 16);
    }
  }

  private static void checkBumpers()
  {
    if ((state == 8) || (state == 10))
    {

      return;
    }

    for (int bumperIndex = 0; bumperIndex < 20; bumperIndex++)
    {
      int base = bumperIndex * 4;
      // One bit of actionFlag per bumper, so each of the 20 bumpers triggers once until the bit is
      // cleared. Bumpers with a zero first int are skipped.
      if ((objectData[base] == 0) || ((actionFlag & (1 << bumperIndex)) != 0))
      {

        continue;
      }

      computeTurretBox(base);

      if ((boxRight < cameraX) || (boxLeft > cameraRight2) || (boxLeft > hitRight)
          || (boxRight < hitLeft) || (boxTop > bottomEdge) || (boxBottom < hitTop))
      {

        continue;
      }

      // Bits 2 to 15 of the fourth int hold the type. Only types 1 to 3 push.
      int bumperType = (objectData[(base + 3)] & 0xfffc) >> 2;
      if ((bumperType < 1) || (bumperType > 3))
      {

        continue;
      }

      actionFlag |= (1 << bumperIndex);
      consumeEnergy(8);

      // Already in state 7, the bumper is used up and energy taken, but the knockback is not
      // restarted. The return also stops the scan for this call.
      if (state == 7)
      {

        return;
      }
      setState2(7);

      int bumperX = objectData[(base + 1)];

      // Turn to face the bumper.
      if (((direction == 1) && (posX > bumperX)) || ((direction == -1) && (posX < bumperX)))
      {
        direction = (-direction);
      }

      int distance = posX - bumperX;
      long absDistance = (distance > 0) ? (distance << 16) : (-distance << 16);

      int horizontalRatio = 0;
      // If posX equals bumperX, neither branch runs and the ratios stay 0 and 1. The clamp below
      // then gives a straight-up launch.
      int verticalRatio = 1;
      if (posX - bumperX > 0)
      {
        // Horizontal share as a 16.16 fraction: distance over the half width plus 16. With
        // distance 10 and posX - hitLeft 12 it is 10*65536/28 = 23405 (about 0.36), and the
        // vertical share is 42131.
        horizontalRatio = (int) ((absDistance << 16) / (65536 * (15 + posX - hitLeft + 1)));

        verticalRatio = 65536 - horizontalRatio;
      }
      else if (posX - bumperX < 0)
      {
        int ratio = (int) ((absDistance << 16) / (65536 * (15 + hitRight - posX + 1)));

        verticalRatio = 65536 - ratio;
        horizontalRatio = -ratio;
      }
      // horizontalRatio times 112 in 16.16. The example above gives about 40 per tick sideways.
      bulletVelX = (int) ((long) horizontalRatio * 112 * 65536 >> 16);
      accelY = (int) (-224L * verticalRatio * 65536 >> 16);
      // Every launch goes up with at least 168 in 16.16, even when the vertical share is small.
      if (accelY > -168 * 65536)
      {
        accelY = -168 * 65536;
      }
    }
  }

  private static void initGame()
      throws IOException
  {
    enemyCount = 256;
    levelCount = 1;
    loadSpriteSets();
    loadAnimFrames();
    // Allocated after the sprite loads and before setupLevel, which writes into this array and
    // actionQueue.
    bulletData = new int[28 * levelCount];
    entityCount = 0;
    actionQueue = new int[entityCount * 3];
    setupLevel();
  }

  private static final void updateState3()
  {

    switch (gameState)
    {
      case 0:
        updateEntry();
        break;
      case 1:
        updateChase();
        break;
      case 2:
        updateAttack();
    }
  }

  private static final void updateEntry()
  {
    switch (state)
    {
      case 1:

        bulletVelX = 0;
        direction = -1;

        if (posX - playerX < 100)
        {
          setState2(2);
          return;
        }
        break;
      case 2:
        direction = 1;
        bulletVelX = (direction * attackTable[entityType]);
        if (posX > 1000)
        {

          setState2(1);
          gameState = 1;
          return;
        }
        // Walk-in pauses at 400, 600 and 800 (each stop raises hitCount), then hands over to the
        // chase phase past 1000.
        if (posX > 400 + hitCount * 200)
        {
          hitCount++;
          setState2(1);
        }
        break;
    }
  }

  private static final void updateChase()
  {
    switch (state)
    {
      case 1:

        bulletVelX = 0;
        direction = -1;

        if (finished2)
        {
          return;
        }

        switch (subPhase)
        {
          // Each subPhase walks to its own mark (1000, 1200, 1400, 1600). The matching mark in
          // state 2 below must stay equal, or the entity flips between walking and standing.
          case 0:
            if (posX < 1000)
            {

              setState2(2);
            }
            else if (posX - playerX < 120)
            {
              attackPhase = 1;

              if (heavy)
              {
                setState2(5);
              }
              else
              {
                setState2(6);
              }

            }

            break;
          case 1:
            if (posX < 1200)
            {

              setState2(2);
            }
            else if (posX - playerX < 140)
            {
              attackPhase = 1;
              setState2(12);
            }

            break;
          case 2:
            if ((posX < 1400) && (comboStep == 0))
            {

              setState2(2);
            }
            else if ((posX - playerX < 140) && (comboStep == 0))
            {
              attackPhase = 1;
              setState2(12);
            }
            else if (jumping && (!cameraLocked) && (!airborne2) && (comboStep == 1))
            {

              comboStep = 0;
              attackPhase = 1;

              if (heavy)
              {
                setState2(5);
              }
              else
              {
                setState2(6);
              }
            }
            else if ((!jumping) && (!cameraLocked) && (!airborne2) && (comboStep == 1))
            {

              comboStep = 0;
              subPhase += 1;
            }

            break;
          case 3:
            if ((posX < 1600) && (comboStep == 0))
            {

              setState2(2);
            }
            else if ((posX - playerX < 140) && ((comboStep == 0) || (comboStep == 1)))
            {

              attackPhase = 1;
              setState2(12);
            }
            else if (jumping && (!cameraLocked) && (!airborne2) && (comboStep == 2))
            {

              comboStep = 0;
              attackPhase = 1;

              if (heavy)
              {
                setState2(5);
              }
              else
              {
                setState2(6);
              }
            }
            else if ((!jumping) && (!cameraLocked) && (!airborne2) && (comboStep == 2))
            {

              comboStep = 0;

              gameState = 2;
              setState2(2);
              subPhase = chooseAction();
            }

            break;
        }

        break;
      // Walk right until the current subPhase's mark, then stand (state 1) and pick an attack.
      case 2:
        direction = 1;
        bulletVelX = (direction * attackTable[entityType]);

        switch (subPhase)
        {
          case 0:

            if (posX > 1000)
            {
              setState2(1);
            }

            break;
          case 1:

            if (posX > 1200)
            {
              setState2(1);
            }

            break;
          case 2:

            if (posX > 1400)
            {
              setState2(1);
            }

            break;
          case 3:

            if (posX > 1600)
            {
              setState2(1);
            }

            break;
        }

        break;
      case 5:
      case 6:

        // Bits 2 to 15 of animFrame2 hold the frame index. The strike lands from frame 1 on, once
        // per attackPhase.
        if ((attackPhase > 0) && (((animFrame2 & 0xfffc) >> 2) >= 1))
        {

          if ((posX - playerX <= 176) && (canAttack) && ((heavy) || (state != 5)) && (playerY < baseY + 19) && (airTime < 17) && (cooldown == 0))
          {

            facingDir = (-direction);
            dropOffset = (-1467984 * facingDir);

            ammo -= 2;

            setState(17);

            drawFrame(1, direction, playerX + -8 * facingDir, baseY + (state == 5 ? -30 : -19));

            drawFrame(0, direction, playerX + 8 * facingDir, playerY + (heavy ? -35 : -25));

            dirtyFlags |= 1;
          }

          attackPhase -= 1;
          jumpTimer -= 1;
          if (entityType == 3)
          {

            animFrame = 3;
            airborne = 1;
          }
          else
          {

            animFrame = 1;
            airborne = 1;
          }
        }

        if (animDone)
        {

          switch (subPhase)
          {
            case 0:

              subPhase += 1;
              setState2(1);

              break;
            case 2:

              subPhase += 1;
              jumping = false;
              setState2(1);

              break;
            case 3:

              gameState = 2;
              subPhase = chooseAction();
              jumping = false;
              setState2(2);

              break;
          }
        }
        break;
      case 7:

        if (animDone && baseY == baseline)
        {

          if (energy <= 0)
          {
            setState2(8);
          }
          else
          {

            bulletVelX = 0;
            jumping = false;
            cameraLocked = false;
            airborne2 = false;
            comboStep = 0;

            setState2(1);
            // Pulls ageTicks back by 200. In updateAttack this delays the idle-attack trigger at
            // 1500.
            ageTicks -= 200;
          }
        }

        break;
      case 8:

        bulletSpeedLimit = 0;

        if (animDone)
        {

          // Post-decrement: with retries at 2 the entity recovers twice, and the third defeat
          // finishes the fight.
          if (retries-- > 0)
          {
            setState2(1);
            bulletVelX = 0;
            ageTicks -= 200;
          }
          else
          {

            setState2(1);
            finished2 = true;
            playSound(19);
          }
        }

        break;
      case 12:
        if ((attackPhase > 0) && (((animFrame2 & 0xfffc) >> 2) >= 1))
        {
          int targetX = playerX + (halfWidth >> 1);

          if ((subPhase == 3) && (comboStep == 1))
          {
            targetX = playerX - (halfWidth >> 1);
          }

          spawnProjectile(posX + 21 * direction, baseY - 30, targetX, groundY, 32768, 56755);

          attackPhase -= 1;
          jumpTimer -= 1;
        }

        if (animDone)
        {

          switch (subPhase)
          {
            case 1:

              subPhase += 1;
              setState2(1);
              break;
            case 2:

              comboStep += 1;
              setState2(1);
              break;
            case 3:

              comboStep += 1;
              setState2(1);
              break;
          }
        }
    }
  }

  private static final void updateAttack()
  {
    switch (state)
    {
      case 1:

        bulletVelX = 0;
        direction = -1;

        // Past 1800 the entity holds its ground. Before that it walks right to it.
        if (posX < 1800)
        {

          setState2(2);
          return;
        }

        // When the player is near, mapIndex is set to posX - 160, which moves the camera's left
        // limit along.
        if ((posX - playerX < 160) && (cameraX > posX - 160))
        {
          mapIndex = posX - 160;
        }

        if (finished2)
        {
          return;
        }

        // With no combo flag set and ageTicks under 1500, the entity waits.
        if ((!jumping) && (!cameraLocked) && (!airborne2) && (bulletSpeedLimit <= 0) && (ageTicks < 1500))
        {

          return;
        }
        if (posX - playerX > 176)
        {

          return;
        }
        // A new action is chosen only between combos, so a combo in progress keeps its subPhase.
        if ((attackPhase == 0) && (comboStep == 0))
        {
          subPhase = chooseAction();
        }

        switch (subPhase)
        {
          case -1:
            attackPhase = 1;

            if (heavy)
            {
              setState2(3);
            }
            else
            {
              setState2(4);
            }
            break;
          case 0:
            attackPhase = 1;

            if (heavy)
            {
              setState2(5);
            }
            else
            {
              setState2(6);
            }
            break;
          case 1:
            attackPhase = 1;
            setState2(12);
            break;
          case 2:

            if (comboStep == 0)
            {
              attackPhase = 1;
              setState2(12);
            }
            else if (jumping && (!cameraLocked) && (!airborne2) && (comboStep == 1))
            {

              comboStep = 0;
              attackPhase = 1;

              if (heavy)
              {
                setState2(5);
              }
              else
              {
                setState2(6);
              }
            }
            else if ((!jumping) && (!cameraLocked) && (!airborne2) && (comboStep == 1))
            {

              comboStep = 0;
              subPhase = chooseAction();
            }

            break;
          case 3:

            if ((comboStep == 0) || (comboStep == 1))
            {

              attackPhase = 1;
              setState2(12);
            }
            else if (jumping && (!cameraLocked) && (!airborne2) && (comboStep == 2))
            {

              comboStep = 0;
              attackPhase = 1;

              if (heavy)
              {
                setState2(5);
              }
              else
              {
                setState2(6);
              }
            }
            else if ((!jumping) && (!cameraLocked) && (!airborne2) && (comboStep == 2))
            {

              comboStep = 0;
              subPhase = chooseAction();
            }

            break;
        }

        break;
      case 2:
        direction = 1;

        bulletVelX = (direction * attackTable[entityType]);

        if (posX > 1800)
        {

          setState2(1);
          return;
        }

        break;
      case 3:
      case 4:

        // Melee lands only on frames 1 to 2, with the player on the facing side and within 37 of
        // the entity's reach edge.
        if ((attackPhase == 1) && (((animFrame2 & 0xfffc) >> 2) >= 1) && (((animFrame2 & 0xfffc) >> 2) <= 2) && (canAttack) && (airTime < 17) && ((heavy) || (state != 3) || (entityType == 2)) && (cooldown == 0) && (direction * (playerX - posX) >= 0) && ((direction == -1) && (posX - 37 < boundRight) || (direction == 1) && (posX + 37 > boundLeft)))
        {

          facingDir = (-direction);
          dropOffset = (-1467984 * facingDir);

          // Types 2 and 3 take 2 ammo, others 1.
          ammo -= ((entityType == 3) ? 2 : (entityType == 2) ? 2 : 1);

          setState(17);

          drawFrame(1, direction, playerX + -8 * facingDir, playerY + (heavy ? -35 : -25));

          dirtyFlags |= 1;

          attackPhase = 0;
        }

        if (animDone)
        {

          subPhase = chooseAction();
          bulletSpeedLimit = 0;
          setState2(1);
          return;
        }

        break;
      case 5:
      case 6:

        if ((attackPhase > 0) && (((animFrame2 & 0xfffc) >> 2) >= 1))
        {

          if ((posX - playerX <= 176) && (canAttack) && ((heavy) || (state != 5)) && (playerY < baseY + 19) && (airTime < 17) && (cooldown == 0))
          {

            facingDir = (-direction);
            dropOffset = (-1467984 * facingDir);

            ammo -= 2;

            setState(17);

            drawFrame(1, direction, playerX + -8 * facingDir, baseY + (state == 5 ? -30 : -19));

            drawFrame(0, direction, playerX + 8 * facingDir, playerY + (heavy ? -35 : -25));

            dirtyFlags |= 1;
          }

          attackPhase -= 1;
          jumpTimer -= 1;
          if (entityType == 3)
          {

            animFrame = 3;
            airborne = 1;
          }
          else
          {

            animFrame = 1;
            airborne = 1;
          }
        }

        if (animDone)
        {

          switch (subPhase)
          {
            case 0:

              subPhase = chooseAction();
              setState2(1);

              break;
            case 2:

              subPhase = chooseAction();
              jumping = false;
              setState2(1);

              break;
            case 3:

              subPhase = chooseAction();
              jumping = false;
              setState2(1);

              break;
          }

          bulletSpeedLimit = 0;
        }
        break;
      case 7:

        if ((animDone) && (baseY == baseline))
        {

          if (energy <= 0)
          {
            setState2(8);
          }
          else
          {

            bulletVelX = 0;
            jumping = false;
            cameraLocked = false;
            airborne2 = false;
            comboStep = 0;

            bulletVelX = 0;
            subPhase = chooseAction();

            setState2(1);
            ageTicks -= 200;
          }
        }

        break;
      case 8:

        bulletVelX = 0;
        bulletSpeedLimit = 0;

        if (animDone)
        {

          if (retries-- > 0)
          {
            setState2(1);
            ageTicks -= 200;
          }
          else
          {

            setState2(1);
            finished2 = true;
            playSound(19);
          }
        }

        break;
      case 12:
        if ((attackPhase > 0) && (((animFrame2 & 0xfffc) >> 2) >= 1))
        {
          int targetX = playerX + (halfWidth >> 1);

          if ((subPhase == 3) && (comboStep == 1))
          {
            targetX = playerX - (halfWidth >> 1);
          }
          else if (subPhase == 1)
          {
            // Aim at the player, but never closer than 30 in front of the entity.
            targetX = playerX;

            if (posX - targetX < 30)
            {
              targetX = posX - 30;
            }
          }

          spawnProjectile(posX + 21 * direction, baseY - 30, targetX, groundY, 32768, 56755);

          attackPhase -= 1;
          jumpTimer -= 1;
        }

        if (animDone)
        {

          switch (subPhase)
          {
            case 1:

              subPhase = chooseAction();
              setState2(1);

              break;
            case 2:

              comboStep += 1;
              setState2(1);

              break;
            case 3:

              comboStep += 1;
              setState2(1);

              break;
          }

          bulletSpeedLimit = 0;
        }
    }
  }

  private static final int chooseAction()
  {
    int action = 0;

    int distance = posX - playerX;

    // Results: -1 or 0 when close, 0 or 1 under 80, otherwise 0 to 3. -1 and 0 are melee states; 1
    // to 3 start projectile sequences.
    if (closeToPlayer)
    {
      action = randomRange(-1, 0);
    }
    else if ((!closeToPlayer) && (distance < 80))
    {
      action = randomRange(0, 1);
    }
    else if (distance >= 80)
    {
      action = randomRange(0, 3);
    }

    return action;
  }

  private static void initEffects()
      throws IOException
  {
    imageBank = loadSprite(206, null, null, false, true);
    entitySpriteSet = AnimatedTile.create(46, 1);

    // Ten slots of 8 ints each.
    effectTable = new int[80];
    resetEffects();
  }

  private static void resetEffects()
  {
    for (int slot = 0; slot < effectTable.length; slot += 8)
    {
      // A negative first int marks the slot free for spawnProjectile's scan.
      effectTable[(slot + 0)] = -1;
      effectTable[(slot + 7)] = 0;
      effectTable[(slot + 6)] = 0;
    }
    effectSlot = 0;
  }

  private static void spawnProjectile(int fromX, int fromY, int toX, int toY, int cosAngle, int sinAngle)
  {
    // effectSlot equal to the table length is the "table full" marker set at the end of this
    // method; the shot is dropped.
    if (effectSlot == effectTable.length)
    {

      return;
    }
    effectPrev = effectSlot;
    prepareEntity();

    // In mode 7 from subPhase 2 on, each shot sets airborne2. That holds back the combo branches
    // that need !airborne2 until it is cleared.
    if ((gameMode2 == 7) && (subPhase > 1))
    {
      effectBoost = 1;
      airborne2 = true;
    }
    else
    {
      effectBoost = 0;
    }

    effectY = toY;

    long deltaX = toX - fromX << 16;
    long deltaY = toY - fromY << 16;

    int sign = 1;
    if (deltaX < 0L)
    {
      deltaX *= -1L;
      sign = -1;
    }

    // Ballistic launch speed in 16.16 fixed point for reaching (deltaX, deltaY) at the angle given
    // by cosAngle/sinAngle, which are 16.16 fractions (32768 is 0.5, 56755 is about 0.866). deltaX
    // is already made positive, so the side is carried by sign.
    long speedSquared = -(deltaX * deltaX >> 16) * 32296096L
        / (2L * ((-deltaY * (cosAngle * cosAngle >> 16) >> 16) - (deltaX * (cosAngle * sinAngle >> 16) >> 16)));

    // The quotient's sign depends on the relative heights, so take its magnitude before the square
    // root.
    speedSquared = speedSquared < 0L ? -speedSquared : speedSquared;

    long speed = sqrtFixed(speedSquared);

    // The horizontal speed is computed for a rightward shot; sign turns it back towards toX.
    effectVx = ((int) (speed * cosAngle >> 16));
    effectVx *= sign;
    effectVy = ((int) (speed * sinAngle >> 16));
    // Negated, so a positive sinAngle gives a negative y velocity.
    effectVy *= -1;

    effectX0 = (fromX << 16);
    effectY0 = (fromY << 16);
    effectStep = 1;

    storeEntity();

    // Advance to the next free slot; mark the table full when none is left
    int startSlot = effectSlot;
    // Slots are 8 ints wide and wrap at the end. A slot is free when its first int is negative. If
    // the scan returns to where it began, every slot is taken and effectSlot becomes the full
    // marker.
    do
    {
      effectSlot += 8;
      if (effectSlot == effectTable.length)
      {
        effectSlot = 0;
      }
      if (effectSlot != startSlot)
      {
        continue;
      }
      effectSlot = effectTable.length;

      break;
    }
    while (effectTable[(effectSlot + 0)] >= 0);
  }

  private static void releaseEffects()
  {
    effectTable = null;
    imageBank = null;
    entitySpriteSet = null;
  }
}
