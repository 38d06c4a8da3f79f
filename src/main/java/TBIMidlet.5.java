import java.io.IOException;

public final class TBIMidlet extends GameBase {
   public static long frameTime;
   public static int counter;
   public static boolean musicEnabled;
   private static boolean flagA;
   public static final boolean[] invulnerableLevels = new boolean[]{false, false, false, true, false, false, false, true};
   public static int counter2;
   public static int gameMode2;
   public static int cameraX;
   public static int cameraY;
   public static int cameraRight2;
   public static int cameraBottom2;
   public static int xOffset;
   public static int aimX;
   public static boolean gameOver;
   public static boolean bouncing;
   public static int scrollSpeed;
   public static boolean canDrop;
   public static int animPhase;
   public static int airTime;
   public static int facingDir;
   public static int playerX;
   public static int playerY;
   public static int posYFixed;
   public static int dropOffset;
   public static int gravity;
   public static int cursorIndex;
   public static int groundY;
   public static int ceilingY;
   public static int velocityX;
   public static int comboCount;
   public static int hitTimer;
   public static int cooldown;
   public static int attackCooldown;
   public static int disabledMask;
   public static int ammo;
   public static int attackRange2;
   public static int boundLeft;
   public static int boundRight;
   public static int boundTop;
   public static int bottomBound;
   public static int baseY2;
   public static boolean finished2;
   public static int enemyCount;
   public static int levelCount;
   // 28 ints per entity slot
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
   public static int ceilingY2;
   public static int bulletVelX;
   public static int accelY;
   public static int posXFixed;
   public static int fixedY;
   public static int posX;
   public static int baseY;
   public static int energy;
   public static int retries;
   public static int jumpTimer;
   public static int attackPhase;
   public static int attackRange;
   public static int hudLabelY;
   public static int accelX;
   public static int barFixed;
   public static int shotsLeft;
   public static int nextShotFrame;
   public static int facing;
   public static int bulletSpeedLimit;
   private static int lastX;
   private static boolean canAttack;
   private static boolean heavy;
   private static boolean blocked;
   private static boolean nearPlayer;
   private static boolean inStrikeRange;
   private static boolean closeToPlayer;
   private static boolean animDone;
   private static boolean canTurn;
   private static boolean facesTarget;
   private static boolean inRange;
   private static boolean hasBonus;
   private static boolean facesPlayer;
   private static int hazardCount;
   private static int pendingZ;
   private static boolean grounded;
   private static boolean waiting;
   private static boolean isAggressive;
   private static int holdTicks;
   private static int pendingFlags;
   public static int hitLeft;
   public static int hitRight;
   public static int hitTop;
   public static int bottomEdge;
   private static AnimatedTile[] animSets;
   private static Sprite[] frames;
   public static int entityCount;
   private static int[] actionQueue;
   public static final int[] hitboxData = new int[]{-12, 12, -37, 0, -12, 12, -37, 0, -12, 12, -37, 0, -13, 13, -37, 0, -13, 13, -37, 0, -4, 4, -4, 4, -12, 12, -37, 0, -12, 12, -37, 0};
   private static int[] frameIndexByType = new int[]{0, 0, 1, 2, 3, 4, 5, 0};
   public static final int[] animBase = new int[]{0, 0, 0, 0, 0, 0, 0, 0};
   /**
    * Walking speed per type in 16.16 fixed point; it is multiplied by direction.
    */
   private static final int[] attackTable = new int[]{4697616, 4257176, 4257176, 4257176, 2935968, 0, 4257176, 6605984};
   /**
    * Per-type divisor for the health bar width.
    */
   private static final int[] energyTable = new int[]{2, 2, 1, 4, 2, 7000, 8, 12};
   private static Sprite playerImage;
   private static AnimatedTile[] animSet2;
   private static Sprite shadowImage;
   private static AnimatedTile[] animSet3;
   private static boolean levelDone;
   public static int[] enemyData;
   public static int dirtyFlags;
   public static int levelRight;
   public static int screenWidth;

   private static void updateVelocity() {
      // Keeps the speed but takes its sign from facingDir; -7 facing 1 becomes 7.
      velocityX = facingDir * (velocityX < 0 ? -velocityX : velocityX);
      switch(airTime) {
      case 1:
      case 2:
      case 3:
      case 13:
      case 19:
         // Because velocityX now shares facingDir's sign, subtracting facingDir moves it one step
         // toward zero per call; with dropOffset 0 these cases fall into default.
         if (dropOffset != 0) {
            gameOver = true;
            if (velocityX != 0) {
               velocityX -= facingDir;
            }
            break;
         }
      default:
         scrollSpeed = 250;
         velocityX = facingDir * 10;
         aimX = playerX + velocityX;
         if (gameMode2 == 7) {
            aimX += 45;
         }

         gameOver = false;
      }

      // Recomputed after the switch so aimX follows the decayed speed too.
      aimX = playerX + velocityX;
      if (gameMode2 == 7) {
         aimX += 45;
      }

   }

   private static void initLevel2() throws IOException {
      loadSpriteSets();
      loadAnimFrames();
      if (gameMode2 == 3) {
         levelCount = 2;
      }

      // levelCount must be final before this allocation: 28 ints per slot, and setupLevel fills
      // the arrays afterwards.
      bulletData = new int[28 * levelCount];
      actionQueue = new int[entityCount * 3];
      setupLevel();
   }

   private static void releaseLevel() {
      playerImage = null;
      animSet2 = null;
      shadowImage = null;
      animSet3 = null;
      bulletData = null;
      animSets = null;
      frames = null;
      actionQueue = null;
      enemyCount = 0;
      levelCount = 0;
      entityCount = 0;
   }

   private static void updateEntities() {
      if (gameMode2 == 3) {
         if (!levelDone && playerX > levelRight >> 1) {
            reachHalfway();
         }

         // Offsets 25 and 53 are field 25 of slots 0 and 1; 53 = 28 + 25.
         isAggressive = bulletData[25] + bulletData[53] != 3;
         boolean wasWaiting = waiting;
         // holdTicks measures how long both slots have held value 10, or both not, and restarts at
         // every change.
         waiting = bulletData[1] == 10 && bulletData[29] == 10;
         if (wasWaiting != waiting) {
            holdTicks = 0;
         } else {
            holdTicks += GameBase.frameDelta;
         }

         if (bulletData[14] > 0 && bulletData[42] > 0 && pendingFlags == 2) {
            // Bit 0 of field 25 picks the right or left edge, and values above 1 pick the lower
            // row; 3 gives screenWidth - 20, y 204.
            spawnProjectile(6, 1, (bulletData[25] & 1) > 0 ? screenWidth - 20 : 20, (bulletData[25] > 1 ? 224 : 106) - 20, 2000);
            spawnProjectile(6, 1, (bulletData[53] & 1) > 0 ? screenWidth - 20 : 20, (bulletData[53] > 1 ? 224 : 106) - 20, 2000);
            pendingFlags = 0;
         }

         // Base 0 or 2 from the ground line; the right 40 px add one, the middle gives -1, and the
         // left 40 px keep the base.
         hazardCount = groundY == 106 ? 0 : 2;
         if (playerX >= levelRight - 40) {
            ++hazardCount;
         } else if (playerX > 40) {
            hazardCount = -1;
         }
      } else {
         loadPlayerSprites();
      }

      // Slots below activeCount get full physics and AI; slotIndex steps by 28, so this pass ends
      // at the first multiple of 28 not below activeCount.
      for(slotIndex = 0; slotIndex < activeCount; slotIndex += 28) {
         if (bulletData[slotIndex + 1] != 0) {
            loadState();
            if (state != 10) {
               animFrame2 = animSets[animIndex].advance(animFrame2, GameBase.frameDelta);
            }

            // Positions and velocities are 16.16 fixed point; multiplying by the long frameTime
            // keeps the product from overflowing int before the shift.
            posXFixed += (int)(bulletVelX * frameTime >> 16);
            if (state == 11) {
               // The subtraction binds before the shift, so fixedY = (baseline - n) << 16 with n =
               // frame index + 1; animPhase 8 gives n = 3 and pins the entity 3 px above baseline.
               fixedY = baseline - (((animPhase & 0xfffc) >> 2) + 1) << 16;
            } else {
               // Gravity is added to the vertical speed every update, scaled by frameTime, and is
               // reset to 0 only on landing or at the ceiling.
               accelY += (int)(frameTime * 32296096L >> 16);
               fixedY += (int)(frameTime * accelY >> 16);
            }

            lastX = posX;
            posX = posXFixed >> 16;
            baseY = fixedY >> 16;
            ageTicks += GameBase.frameDelta;
            if (invulnerableLevels[gameMode2]) {
               bulletSpeedLimit -= GameBase.frameDelta;
            }

            // accelX is a timer; the short-circuit means it only runs for types other than 5, and
            // the bar stays up until 1150 ticks.
            if (entityType != 5 && (accelX += GameBase.frameDelta) < 1150) {
               // The bar eases from hudLabelY to energy << 16 over 650 ticks; at accelX 325 it is
               // halfway.
               barFixed = hudLabelY - (hudLabelY - (energy << 16)) * Math.min(accelX, 650) / 650;
            }

            canTurn = posX < cameraRight2 && posX > cameraX;
            if (gameMode2 != 7) {
               // Entities may stray at most 36 px outside the camera before being turned back;
               // mode 7 has no such limit.
               if (posX > cameraRight2 + 36) {
                  posX = cameraRight2 + 36;
                  direction = -direction;
               } else if (posX < cameraX - 36) {
                  posX = cameraX - 36;
                  direction = -direction;
               }
            }

            // Landing clamps to baseline and zeroes vertical speed so gravity restarts from rest.
            if (baseY > baseline) {
               baseY = baseline;
               fixedY = baseY << 16;
               accelY = 0;
            }

            // Index 2 of a type's four hitbox ints is the top offset (-37 for most); this keeps
            // the top edge at ceilingY2.
            if (baseY + hitboxData[(entityType << 2) + 2] < ceilingY2) {
               baseY = ceilingY2 - hitboxData[(entityType << 2) + 2];
               fixedY = baseY << 16;
               accelY = 0;
            }

            computeHitboxes();
            checkBumpers();
            // Hitting a platform reverses direction; if that leaves the entity off the baseline it
            // also loses horizontal speed.
            if (snapToPlatform()) {
               if (baseY != baseline) {
                  bulletVelX = 0;
               }

               direction = -direction;
            }

            // Entities still beyond the margin go to state 0 and skip AI and saveState this frame.
            if (gameMode2 != 7 && (posX > cameraRight2 + 36 || posX < cameraX - 36)) {
               setState2(0);
            } else {
               // Bumpers and platform snapping may have moved the entity, so the boxes are
               // rebuilt.
               computeHitboxes();
               if ((airTime < 14 || airTime > 16) && airTime != 18 && state != 8) {
                  bounceOffWalls();
                  computeHitboxes();
               }

               // In state 7 distance stays 0 and the range flags are not recomputed this frame.
               int distance = 0;
               if (state != 7) {
                  // Gap between the player's box and the entity's box on the player's side; it is
                  // negative while they overlap.
                  distance = playerX < posX ? hitLeft - boundRight : boundLeft - hitRight;
                  canAttack = !hasCollision() && groundY == baseline && (airTime < 14 || airTime > 16) && airTime < 18;
                  // True when the entity faces the player or stands at the same x; canAttack with
                  // !blocked makes the entity turn toward the player.
                  blocked = (playerX - posX) * direction >= 0;
                  nearPlayer = canAttack && distance <= 45;
                  closeToPlayer = canAttack && distance <= 6;
               }

               // animFrame2 keeps the frame index in bits 2 and up and a phase in bits 0-1; 13 is
               // frame 3 with phase 1, and only phase 0 counts as done.
               animDone = (animFrame2 & 3) == 0;
               if (entityType == 4) {
                  inStrikeRange = canAttack && distance <= 20;
                  updateFlyerAI();
               } else if (entityType == 6) {
                  heavy = airTime < 9 || airTime > 13;
                  facesTarget = (facing & 1) == 0 ? hitLeft > cameraX : hitRight < cameraRight2;
                  inRange = state != 10 && ((facing & 1) == 0 ? posX >= 64 : posX <= levelRight - 64);
                  hasBonus = enemyData[facing * 5 + 0] == 0;
                  facesPlayer = groundY == baseline && ((facing & 1) == 0 ? posX > playerX : posX < playerX);
                  // Type 6 uses slots 0 and 28 as a pair; each reads its partner's fields 14-16.
                  int otherSlot = slotIndex == 0 ? 28 : 0;
                  pendingZ = bulletData[otherSlot + 16];
                  grounded = bulletData[otherSlot + 14] <= 0 && bulletData[otherSlot + 15] <= 0;
                  if (grounded) {
                     jumpTimer = 0;
                  }

                  updateBossAI();
                  // One shot per animation frame from nextShotFrame on; state 6 fires lower (-20)
                  // than state 5 (-34).
                  if (shotsLeft > 0 && (state == 5 || state == 6) && (animFrame2 & 0xfffc) >> 2 >= nextShotFrame) {
                     int baseOffset = 0;
                     int shotYOffset = state == 6 ? -20 : -34;
                     spawnProjectile(4, direction, posX + 8 * direction, baseY + shotYOffset, baseline);
                     --shotsLeft;
                     ++nextShotFrame;
                  }
               } else if (entityType == 7) {
                  heavy = airTime < 9 || airTime > 13;
                  updateChase();
               } else {
                  heavy = airTime < 9 || airTime > 13;
                  updateWalkerAI();
                  if (shotsLeft > 0 && (state == 5 || state == 6) && (animFrame2 & 0xfffc) >> 2 >= nextShotFrame) {
                     int shotYOffset;
                     if (entityType == 3) {
                        int baseOffset = 0;
                        shotYOffset = state == 6 ? -20 : -34;
                     } else {
                        int baseOffset = 0;
                        shotYOffset = state == 6 ? -20 : -34;
                     }

                     spawnProjectile(4, direction, posX + 8 * direction, baseY + shotYOffset, baseline);
                     --shotsLeft;
                     ++nextShotFrame;
                  }
               }

               saveState();
            }
         }
      }

      // slotIndex carries over from the loop above, so this pass covers only the slots after
      // activeCount, up to the end of bulletData.
      while(slotIndex < bulletData.length) {
         if (bulletData[slotIndex + 1] != 0) {
            loadState();
            animFrame2 = animSets[animIndex].advance(animFrame2, GameBase.frameDelta);
            canAttack = airTime < 14 || airTime > 16;
            animDone = (animFrame2 & 3) == 0;
            // Wandering moves by a fixed step per update, not scaled by time; the step reaches a
            // random point inside the bounds in jumpTimer updates, so 100 px over 10 updates is 10
            // px each.
            if (state == 1 && energy < 5000) {
               posXFixed += bulletVelX;
               fixedY += accelY;
               --jumpTimer;
               if (jumpTimer <= 0) {
                  jumpTimer = randomRange(10, 20);
                  bulletVelX = ((randomRange(boundLeft, boundRight) << 16) - posXFixed) / jumpTimer;
                  accelY = ((randomRange(boundTop, bottomBound) << 16) - fixedY) / jumpTimer;
               }
            }

            // round fixed-point position to the nearest pixel
            posX = posXFixed + 32768 >> 16;
            baseY = fixedY + 32768 >> 16;
            ageTicks += GameBase.frameDelta;
            // Half-open test: the floater counts as near only inside [boundLeft, boundRight) x
            // [boundTop, bottomBound) and while energy is below 6000.
            nearPlayer = energy < 6000 && posX >= boundLeft && posX < boundRight && baseY >= boundTop && baseY < bottomBound;
            updateDyingAI();
            saveState();
         }

         slotIndex += 28;
      }

   }

   private static void drawEntities(int start, int end) {
      for(slotIndex = start; slotIndex < end; slotIndex += 28) {
         if (bulletData[slotIndex + 1] != 0 && bulletData[slotIndex + 1] != 10) {
            loadState();
            computeHitboxes();
            canTurn = hitLeft < cameraRight2 && hitRight > cameraX && hitTop < cameraBottom2 && bottomEdge > cameraY;
            if (canTurn) {
               // State 8 shows only during its first 800 ticks, and then only in the second half
               // of each 280-tick period. Type 5 flickers on even frames once energy is 1000 or
               // less. On invulnerable levels the sprite shows only while the bulletSpeedLimit
               // countdown is spent or in the first half of each 500-tick period.
               if ((entityType != 5 && (state != 8 || state == 8 && ageTicks < 800 && ageTicks % 280 > 140) || entityType == 5 && (energy <= 1000 && ((animFrame2 & 0xfffc) >> 2) % 2 == 0 || energy > 1000)) && (!invulnerableLevels[gameMode2] || bulletSpeedLimit <= 0 || bulletSpeedLimit % 500 <= 250)) {
                  if (entityType == 5) {
                     animSets[animIndex].draw(animFrame2, frames[frameIndexByType[entityType]], posX - cameraX, baseY - cameraY, 0);
                  } else {
                     animSets[animIndex].draw(animFrame2, frames[frameIndexByType[entityType]], posX - cameraX, baseY - cameraY, direction < 0 ? 4 : 0);
                  }

                  if (entityType == 6 && slotIndex == 0) {
                     // Only slot 0 of a type 6 pair draws the overlay, indexed relative to
                     // animBase.
                     animSet2[animIndex - animBase[entityType]].draw(animFrame2, playerImage, posX - cameraX, baseY - cameraY, direction < 0 ? 4 : 0);
                  }

                  int partnerSlot = 0;
                  if (entityType == 6 && slotIndex == 0) {
                     partnerSlot = 28;
                  }

                  if ((entityType == 1 || entityType == 6 && (bulletData[partnerSlot + 14] > 0 || bulletData[partnerSlot + 15] > 0) || entityType == 7) && state != 8 && (!invulnerableLevels[gameMode2] || !finished2)) {
                     animSet3[animIndex - animBase[entityType]].draw(animFrame2, shadowImage, posX - cameraX, baseY - cameraY, direction < 0 ? 4 : 0);
                  }
               }

               if (entityType != 5 && accelX < 1150) {
                  // Scales the bar to 0..20 px: energy 2 and barFixed 1 << 16 give 65536 * 20 / 2
                  // >> 16 = 10. barFixed * 20 must stay within int range.
                  int barWidth = barFixed * 20 / energyTable[entityType] >> 16;
                  setDrawColor(-16777216);
                  GameHost.graphics.drawRect(posX - 10 - 1 - cameraX, hitTop - 8 - cameraY, 21, 3);
                  setDrawColor(-65536);
                  GameHost.graphics.fillRect(posX - 10 - cameraX, hitTop - 8 + 1 - cameraY, barWidth, 2);
                  setDrawColor(-986896);
                  GameHost.graphics.fillRect(posX - 10 + barWidth - cameraX, hitTop - 8 + 1 - cameraY, 20 - barWidth, 2);
               }
            }
         }
      }

   }

   private static final void updateWalkerAI() {
      if (state != 1) {
         switch(state) {
         case 2:
            if (canTurn && (nearPlayer && jumpTimer > 0 || closeToPlayer)) {
               bulletVelX = 0;
               attackRange = 200 + randomRange(0, 250);
               setState2(1);
            } else {
               if (canAttack && !blocked) {
                  direction = -direction;
               }

               bulletVelX = attackTable[entityType] * direction;
            }
            break;
         case 3:
         case 4:
            // Melee lands only on frames 1-2 (2 for type 2), with the player in front and within
            // 37 px. attackPhase is cleared so a swing hits at most once.
            if (attackPhase == 1 && (animFrame2 & 0xfffc) >> 2 >= (entityType == 2 ? 2 : 1) && (animFrame2 & 0xfffc) >> 2 <= 2 && canAttack && airTime < 17 && (heavy || state != 3 || entityType == 2) && cooldown == 0 && direction * (playerX - posX) >= 0 && (direction == -1 && posX - 37 < boundRight || direction == 1 && posX + 37 > boundLeft)) {
               facingDir = -direction;
               dropOffset = -1467984 * facingDir;
               // Types 2 and 3 take 2 ammo, the others 1.
               ammo -= entityType == 3 ? 2 : (entityType == 2 ? 2 : 1);
               setState(17);
               drawFrame(1, direction, playerX + -8 * facingDir, playerY + (heavy ? -35 : -25));
               dirtyFlags |= 1;
               attackPhase = 0;
            }

            if (animDone) {
               setState2(1);
            }
            break;
         case 5:
         case 6:
            if (attackPhase == 1 && (animFrame2 & 0xfffc) >> 2 >= 1) {
               // On a hit the player is pushed away from the attacker, since facingDir is opposite
               // to direction.
               if (canAttack && (heavy || state != 5) && (state != 6 || playerY <= baseY + 19) && airTime < 17 && cooldown == 0) {
                  facingDir = -direction;
                  dropOffset = -1467984 * facingDir;
                  ammo -= entityType == 3 ? 3 : 2;
                  setState(17);
                  drawFrame(1, direction, playerX + -8 * facingDir, baseY + (state == 5 ? -30 : -19));
                  drawFrame(0, direction, playerX + 8 * facingDir, playerY + (heavy ? -35 : -25));
                  dirtyFlags |= 1;
               }

               attackPhase = 0;
               // jumpTimer counts the ranged attacks left before the walker switches to melee.
               --jumpTimer;
               if (entityType == 3) {
                  shotsLeft = 3;
                  nextShotFrame = 1;
               } else {
                  shotsLeft = 1;
                  nextShotFrame = 1;
               }
            }

            if (animDone) {
               setState2(1);
            }
            break;
         case 7:
            if (animDone && baseY == baseline) {
               if (energy > 0) {
                  setState2(1);
                  bulletVelX = 0;
                  // Moving ageTicks back delays the next attack by 200 ticks.
                  ageTicks -= 200;
               } else {
                  setState2(8);
               }
            }
            break;
         case 8:
            if (animDone) {
               // Post-decrement: retries 1 allows exactly one more recovery, then the entity goes
               // to state 0.
               if (retries-- > 0) {
                  setState2(1);
                  bulletVelX = 0;
                  ageTicks -= 200;
               } else {
                  setState2(0);
               }
            } else {
               setDropSpeed();
            }
            break;
         default:
            break;
         }
      }

      // a state change above may already lead into the idle logic this frame
      if (state == 1) {
         if (canAttack && !blocked) {
            direction = -direction;
         }

         if (nearPlayer && canTurn) {
            if (jumpTimer > 0) {
               // attackRange is the random wait, 200 + randomRange(0, 250), set on entering idle.
               if (ageTicks > attackRange) {
                  attackPhase = 1;
                  if (heavy) {
                     setState2(5);
                     return;
                  }

                  setState2(6);
                  return;
               }
            } else {
               if (!closeToPlayer) {
                  bulletVelX = attackTable[entityType] * direction;
                  setState2(2);
                  return;
               }

               if (ageTicks > attackRange) {
                  attackPhase = 1;
                  if (!heavy && entityType != 2) {
                     setState2(4);
                     return;
                  }

                  setState2(3);
                  return;
               }
            }
         } else {
            bulletVelX = attackTable[entityType] * direction;
            setState2(2);
         }
      }

   }

   private static final void updateFlyerAI() {
      if (state != 1) {
         switch(state) {
         case 2:
            if (canAttack && !blocked) {
               direction = -direction;
            }

            bulletVelX = attackTable[entityType] * direction;
            if (nearPlayer) {
               bulletVelX = 0;
               attackRange = 450 + randomRange(0, 250);
               setState2(1);
            }
            break;
         case 3:
            // Flyer melee window is frames 3-4 with 25 px reach.
            if (attackPhase == 1 && (animFrame2 & 0xfffc) >> 2 >= 3 && (animFrame2 & 0xfffc) >> 2 <= 4 && canAttack && airTime < 17 && cooldown == 0 && direction * (playerX - posX) >= 0 && (direction == -1 && posX - 25 < boundRight || direction == 1 && posX + 25 > boundLeft)) {
               facingDir = -direction;
               dropOffset = -1467984 * facingDir;
               ammo -= 2;
               setState(17);
               drawFrame(1, direction, playerX + -8 * facingDir, playerY + (heavy ? -35 : -25));
               dirtyFlags |= 1;
               attackPhase = 0;
            }

            if (animDone) {
               attackRange = 450 + randomRange(0, 250);
               setState2(1);
            }
            break;
         case 5:
            if (attackPhase == 1 && (animFrame2 & 0xfffc) >> 2 >= 5) {
               fireAimedShot(posX + 15 * direction, baseY - 40, playerX, groundY, 16961, 63302);
               attackPhase = 0;
               --jumpTimer;
            }

            if (animDone) {
               attackRange = 450 + randomRange(0, 250);
               setState2(1);
            }
            break;
         case 6:
            if (animDone) {
               // Refills two ranged attacks.
               jumpTimer = 2;
               attackRange = 450 + randomRange(0, 250);
               setState2(1);
            }
            break;
         case 7:
            if (animDone && baseY == baseline) {
               if (energy > 0) {
                  attackRange = 450 + randomRange(0, 250);
                  setState2(1);
                  bulletVelX = 0;
                  ageTicks -= 200;
               } else {
                  setState2(8);
               }
            }
            break;
         case 8:
            if (animDone) {
               setState2(0);
            } else {
               setDropSpeed();
            }
            break;
         default:
            break;
         }
      }

      if (state == 1) {
         if (canAttack && !blocked) {
            direction = -direction;
         }

         if (ageTicks > attackRange) {
            if (closeToPlayer) {
               attackPhase = 1;
               setState2(3);
               return;
            }

            if (!inStrikeRange) {
               if (nearPlayer && canTurn) {
                  if (jumpTimer > 0) {
                     attackPhase = 1;
                     setState2(5);
                     return;
                  }

                  setState2(6);
                  return;
               }

               bulletVelX = attackTable[entityType] * direction;
               setState2(2);
            }
         }
      }

   }

   private static final void updateDyingAI() {
      // For floaters energy is a lifetime that drains by frame time; at zero the slot drops to
      // state 0.
      energy -= GameBase.frameDelta;
      switch(state) {
      case 1:
         if (energy <= 0) {
            setState2(0);
         } else if (nearPlayer && canAttack && cooldown == 0) {
            setState2(4);
         }
         break;
      case 2:
         if (animDone) {
            setState2(0);
         }
         break;
      case 3:
         if (animDone) {
            setState2(1);
         }
         break;
      case 4:
         if (energy <= 0) {
            setState2(0);
         } else if (nearPlayer && canAttack && cooldown == 0) {
            // Floaters strike only after 300 ticks of age.
            if (ageTicks > 300) {
               dropOffset = -1467984 * facingDir;
               ammo -= 6;
               setState(17);
               dirtyFlags |= 1;
               setState2(2);
               return;
            }
         } else if (energy > 0) {
            setState2(1);
         } else {
            setState2(0);
         }
      }

   }
}
