import java.io.IOException;

public final class TBIMidlet extends GameBase {

   public static int counter;
   public static boolean musicEnabled;
   private static boolean dirty;
   public static int animFrame3;
   public static short[] mapCoords;
   public static int gameMode2;
   public static int cameraX;
   public static int cameraRight2;
   public static int halfWidth;
   public static int xOffset;
   public static int airTime;
   public static int facingDir;
   public static int playerX;
   public static int playerY;
   public static int dropOffset;
   public static int groundY;
   public static int ceilingY;
   public static int scrollX;
   public static int scrollY;
   public static int cooldown;
   public static int weaponLevel;
   public static int score;
   public static int ammo;
   public static int maxAmmo;
   public static int boundLeft;
   public static int boundRight;
   public static int boundTop;
   public static int bottomBound;
   public static boolean finished2;
   public static int enemyCount;
   public static int[] bulletData;
   public static int activeCount;
   // Slots for type 5 entities are taken from the top, counting down.
   private static int topSlot;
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
   public static int actionFlag;
   public static int hudLabelY;
   public static int accelX;
   public static int barFixed;
   public static int animFrame;
   public static int airborne;
   public static int facing;
   public static int bulletSpeedLimit;
   public static int busy;
   private static int lastX;
   private static boolean canAttack;
   private static boolean heavy;
   private static boolean blocked;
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
   private static int[] actionQueue;
   private static int pendingTarget;
   public static final int[] hitboxData;
   private static int[] frameIndexByType;
   public static final int[] animBase;
   private static final int[] attackTable;
   private static final int[] energyTable;
   private static final int[] hitpointTable;
   private static Sprite playerImage;
   private static AnimatedTile[] animSet2;
   private static Sprite shadowImage;
   private static AnimatedTile[] animSet3;
   public static int[] enemyData;
   public static int dirtyFlags;

   // Per-tick behaviour of the entity currently loaded into the working fields.
   private static final void updateState2() {
      if(state != 1) {
         switch(state) {
         case 2: {
            // This keeps direction matching the sign of bulletVelX, so a velocity set against the
            // facing also turns the entity.
            if(bulletVelX * direction < 0) {
               direction = -direction;
            }

            boolean stop;
            if(jumpTimer > 0) {
               if(baseline == groundY) {
                  stop = facesTarget || hazardCount == facing;
               } else {
                  stop = inRange;
               }

               // ageTicks must exceed attackRange before an attack starts, so the wait is at least
               // 200 ticks.
               attackRange = 200 + randomRange(0, 250);
            } else if(facesPlayer) {
               if((facing & 1) == 0) {
                  ++facing;
               } else {
                  --facing;
               }

               stop = true;
            } else if(!grounded) {
               stop = !canTurn;
            } else {
               // The walk stops near the player, or once the whole hitbox has passed the camera
               // edge it is heading for.
               stop = closeToPlayer || direction > 0 && hitLeft > cameraRight2 || direction < 0 && hitRight < cameraX;
            }

            if(stop) {
               bulletVelX = 0;
               setState2(1);
            }
            break;
         }
         case 3:
         case 4:
            // A hit lands only while animFrame2 >> 2 is 1 or 2, and the player must be on the
            // facing side. The 37 px reach on that side must also lie within the view bounds.
            // Clearing attackPhase limits each attack to one hit.
            if(attackPhase == 1 && (animFrame2 & 0xfffc) >> 2 >= 1 && (animFrame2 & 0xfffc) >> 2 <= 2 && canAttack && airTime < 17 && (heavy || state != 3) && cooldown == 0 && direction * (playerX - posX) >= 0 && (direction == -1 && posX - 37 < boundRight || direction == 1 && posX + 37 > boundLeft)) {
               facingDir = -direction;
               dropOffset = -1467984 * facingDir;
               ammo -= 2;
               setState(17);
               drawFrame(1, direction, playerX + -8 * facingDir, playerY + (heavy?-35:-25));
               dirtyFlags |= 1;
               attackPhase = 0;
            }

            if(animDone) {
               setState2(1);
            }
            break;
         case 5:
         case 6:
            // attackPhase is cleared from frame 1 on, whether or not the hit lands, so each attack
            // gets one try.
            if(attackPhase == 1 && (animFrame2 & 0xfffc) >> 2 >= 1) {
               if(canAttack && (heavy || state != 5) && (state != 6 || playerY <= baseY - -19) && airTime < 17 && cooldown == 0) {
                  facingDir = -direction;
                  dropOffset = -1467984 * facingDir;
                  ammo -= 5;
                  setState(17);
                  drawFrame(1, direction, playerX + -8 * facingDir, baseY + (state == 5?-30:-19));
                  drawFrame(0, direction, playerX + 8 * facingDir, playerY + (heavy?-35:-25));
                  dirtyFlags |= 1;
               }

               attackPhase = 0;
               animFrame = 1;
               airborne = 1;
            }

            if(animDone) {
               setState2(1);
            }
            break;
         case 7:
            if(animDone && baseY == baseline) {
               if(energy > 0) {
                  setState2(1);
                  bulletVelX = 0;
                  // This must follow setState2, which resets ageTicks to 0. Going to -200 then
                  // makes ageTicks climb past attackRange + 200 before the next attack check
                  // passes.
                  ageTicks -= 200;
               } else {
                  setState2(8);
               }
            }
            break;
         case 8:
            if(animDone) {
               // This is a post-decrement: with retries at 0 the entity goes to state 0 and
               // retries is left at -1.
               if(retries-- > 0) {
                  setState2(1);
                  bulletVelX = 0;
                  // This must follow setState2, which resets ageTicks to 0. The negative start
                  // adds 200 ticks before the next attack.
                  ageTicks -= 200;
               } else {
                  setState2(0);
                  if(grounded) {
                     finished2 = true;
                  }
               }
            } else {
               setDropSpeed();
            }
            break;
         case 9:
            if(animDone) {
               // enemyData holds five ints per record, chosen by facing.
               enemyData[facing * 5 + 0] = 1;
               enemyData[facing * 5 + 3] = 1;
               enemyData[facing * 5 + 4] = 0;
               setState2(1);
            }
            break;
         case 10:
            if(busy == 0) {
               if(grounded) {
                  // The side comes from where the entity stood against xOffset. Left of it forces
                  // bit 0 clear; right of it forces bit 0 set.
                  if(posX < xOffset && (facing & 1) != 0) {
                     --facing;
                  } else if(posX > xOffset && (facing & 1) == 0) {
                     ++facing;
                  }

                  // This is parsed as (facing + 2) & 3. It flips bit 1 (the lane) and keeps bit 0
                  // (the side), so 1 becomes 3 and 3 becomes 1.
                  facing = facing + 2 & 3;
               } else {
                  // The lane is random and slotIndex / 28 adds the side. Offset 0 gives 0 or 2,
                  // and offset 28 gives 1 or 3.
                  facing = (randomRange(0, 1) << 1) + slotIndex / 28;
               }

               // A non-negative hazardCount names a facing to avoid. If the side bits differ,
               // facing takes hazardCount's lane but keeps its own side. If it equals hazardCount,
               // the lane flips. Either way facing ends up different from hazardCount.
               if(hazardCount >= 0) {
                  if((hazardCount + facing & 1) > 0) {
                     facing = (hazardCount & 1) == 0?hazardCount + 1:hazardCount - 1;
                  } else if(hazardCount == facing) {
                     facing = facing + 2 & 3;
                  }
               }

               // facing packs two bits. Bit 0 picks the entry side: clear enters at cameraX - 36,
               // set at cameraRight2 + 36. Bit 1 picks the lane: set gives baseline 224, clear
               // gives 106.
               baseline = facing > 1?224:106;
               // bulletData[6] is the baseline of the entity at slot offset 0.
               if(!grounded && slotIndex > 0 && bulletData[6] != groundY && baseline != groundY) {
                  facing = facing + 2 & 3;
               }

               if(!grounded) {
                  jumpTimer = 1;
                  pendingFlags++;
               }

               busy = 1;
            }

            // An entity with grounded false stays in state 10 until waiting is set and holdTicks
            // reaches 3000. busy stays 1 meanwhile, so the choice above is made only once.
            if(!grounded && (!waiting || holdTicks < 3000)) {
               break;
            }

            baseline = facing > 1?224:106;
            ceilingY2 = facing > 1?129:11;
            // The entity is placed 36 px beyond the camera edge on its side, so it walks into
            // view. The fixed-point copies are 16.16.
            posX = (facing & 1) == 0?cameraX - 36:cameraRight2 + 36;
            posXFixed = posX << 16;
            baseY = baseline;
            fixedY = baseY << 16;
            lastX = posX;
            setState2(1);
            busy = 0;
            return;
         default:
            break;
         }
      }

      // An entity that has just returned to state 1 decides its next move in the same tick.
      if(state == 1) {
         if(jumpTimer > 0) {
            // Direction follows the side bit. An entity that entered on the left (bit 0 clear)
            // walks right.
            direction = (facing & 1) == 0?1:-1;
            if(baseline == groundY) {
               if(!facesTarget && (posX <= cameraX || posX >= cameraRight2 || hazardCount != facing)) {
                  bulletVelX = direction * attackTable[entityType];
                  setState2(2);
                  return;
               }

               if(ageTicks > attackRange) {
                  attackPhase = 1;
                  if(isAggressive) {
                     if(pendingZ == 0) {
                        setState2(6);
                     } else {
                        setState2(5);
                     }
                  } else if(!heavy) {
                     setState2(6);
                  } else {
                     setState2(5);
                  }

                  jumpTimer = 0;
                  return;
               }
            } else {
               if(!inRange) {
                  bulletVelX = direction * attackTable[entityType];
                  setState2(2);
                  return;
               }

               if(ageTicks > attackRange) {
                  if(hasBonus) {
                     setState2(9);
                  }

                  jumpTimer = 0;
                  return;
               }
            }
         } else {
            if(!grounded || groundY != baseline) {
               if(!canTurn) {
                  setState2(10);
                  return;
               }

               // This is the reverse of the jumpTimer branch: bit 0 clear gives -1, so the entity
               // walks toward the side it entered from.
               direction = (facing & 1) == 0?-1:1;
               bulletVelX = direction * attackTable[entityType];
               setState2(2);
               return;
            }

            if((canAttack || !canTurn) && !blocked) {
               direction = -direction;
            }

            if(closeToPlayer) {
               if(ageTicks > attackRange) {
                  attackPhase = 1;
                  if(heavy) {
                     setState2(3);
                     return;
                  }

                  setState2(4);
                  return;
               }
            } else {
               bulletVelX = attackTable[entityType] * direction;
               setState2(2);
            }
         }
      }
   }

   private static void setDropSpeed() {
      int frame;
      // The frame number sits above the two low bits of animFrame2, which is first masked to 16
      // bits. Frames 0 to 2 use 1835008 (28 << 16) and frames 3 to 5 use 917504 (14 << 16). Both
      // always push against direction.
      if((frame = (animFrame2 & 0xfffc) >>> 2) <= 2) {
         bulletVelX = 1835008 * -direction;
      } else if(frame <= 5) {
         bulletVelX = 917504 * -direction;
      } else {
         bulletVelX = 0;
      }

   }

   private static void consumeEnergy(int amount) {
      // hudLabelY takes the bar's value from before the drop. energy is clamped at 0, and
      // spawnEnemies2 skips any slot whose energy is <= 0.
      hudLabelY = barFixed;
      accelX = 0;
      energy -= amount;
      if(energy < 0) {
         energy = 0;
      }

   }

   // Copies the 28 values of the slot at slotIndex into the working fields.
   private static void loadState() {
      // These offsets must match saveState. spawnEnemies2 also reads +1 (state) and +14 (energy)
      // straight from bulletData.
      entityType = bulletData[slotIndex + 0];
      state = bulletData[slotIndex + 1];
      ageTicks = bulletData[slotIndex + 2];
      animFrame2 = bulletData[slotIndex + 3];
      animIndex = bulletData[slotIndex + 4];
      direction = bulletData[slotIndex + 5];
      baseline = bulletData[slotIndex + 6];
      ceilingY2 = bulletData[slotIndex + 7];
      bulletVelX = bulletData[slotIndex + 8];
      accelY = bulletData[slotIndex + 9];
      posXFixed = bulletData[slotIndex + 10];
      fixedY = bulletData[slotIndex + 11];
      posX = bulletData[slotIndex + 12];
      baseY = bulletData[slotIndex + 13];
      energy = bulletData[slotIndex + 14];
      retries = bulletData[slotIndex + 15];
      jumpTimer = bulletData[slotIndex + 16];
      attackPhase = bulletData[slotIndex + 17];
      attackRange = bulletData[slotIndex + 18];
      actionFlag = bulletData[slotIndex + 19];
      hudLabelY = bulletData[slotIndex + 20];
      accelX = bulletData[slotIndex + 21];
      barFixed = bulletData[slotIndex + 22];
      animFrame = bulletData[slotIndex + 23];
      airborne = bulletData[slotIndex + 24];
      facing = bulletData[slotIndex + 25];
      bulletSpeedLimit = bulletData[slotIndex + 26];
      busy = bulletData[slotIndex + 27];
   }

   // Writes the working fields back into the slot at slotIndex.
   private static void saveState() {
      bulletData[slotIndex + 0] = entityType;
      bulletData[slotIndex + 1] = state;
      bulletData[slotIndex + 2] = ageTicks;
      bulletData[slotIndex + 3] = animFrame2;
      bulletData[slotIndex + 4] = animIndex;
      bulletData[slotIndex + 5] = direction;
      bulletData[slotIndex + 6] = baseline;
      bulletData[slotIndex + 7] = ceilingY2;
      bulletData[slotIndex + 8] = bulletVelX;
      bulletData[slotIndex + 9] = accelY;
      bulletData[slotIndex + 10] = posXFixed;
      bulletData[slotIndex + 11] = fixedY;
      bulletData[slotIndex + 12] = posX;
      bulletData[slotIndex + 13] = baseY;
      bulletData[slotIndex + 14] = energy;
      bulletData[slotIndex + 15] = retries;
      bulletData[slotIndex + 16] = jumpTimer;
      bulletData[slotIndex + 17] = attackPhase;
      bulletData[slotIndex + 18] = attackRange;
      bulletData[slotIndex + 19] = actionFlag;
      bulletData[slotIndex + 20] = hudLabelY;
      bulletData[slotIndex + 21] = accelX;
      bulletData[slotIndex + 22] = barFixed;
      bulletData[slotIndex + 23] = animFrame;
      bulletData[slotIndex + 24] = airborne;
      bulletData[slotIndex + 25] = facing;
      bulletData[slotIndex + 26] = bulletSpeedLimit;
      bulletData[slotIndex + 27] = busy;
   }

   private static void computeHitboxes() {
      // hitboxData holds four offsets per type: left, right, top and bottom. Type 0 at posX 100
      // and baseY 224 spans x 88 to 112 and y 187 to 224.
      int base = entityType << 2;
      hitLeft = posX + hitboxData[base + 0];
      hitRight = posX + hitboxData[base + 1];
      hitTop = baseY + hitboxData[base + 2];
      bottomEdge = baseY + hitboxData[base + 3];
   }

   private static void setState2(int newState) {
      state = newState;
      ageTicks = 0;
      // States 1 to 8 use set animBase + state - 1. State 11 reuses the seventh set, and state 12
      // the ninth, which only types 6 and 7 reserve.
      if(state == 10) {
         animIndex = 0;
      } else if(state == 12) {
         animIndex = animBase[entityType] + 9 - 1;
      } else if(state == 11) {
         animIndex = animBase[entityType] + 7 - 1;
      } else {
         animIndex = animBase[entityType] + state - 1;
      }

      // Type 5 has only two sets. State 3 uses set 1 and starts animFrame2 at that set's
      // frameCount. State 4 uses set 0.
      if(entityType == 5 && state == 3) {
         animIndex = animBase[entityType] + 1;
         animFrame2 = animSets[animIndex].frameCount();
      } else if(entityType == 5 && state == 4) {
         animIndex = animBase[entityType] + 0;
         animFrame2 = 1;
      } else {
         animFrame2 = 1;
      }
   }

   private static final void loadSpriteSets() throws IOException {
      int t = 0;
      // enemyCount is a bit mask of the types to load. Bits 2 and 4 both bring in types 0 and 1,
      // which share one sprite. Bits 8 to 256 map to types 2 to 7. The loading pass below must
      // follow the same order.
      if((enemyCount & 2) != 0 || (enemyCount & 4) != 0) {
         frameIndexByType[0] = 0;
         frameIndexByType[1] = 0;
         ++t;
      }

      if((enemyCount & 8) != 0) {
         frameIndexByType[2] = t++;
      }

      if((enemyCount & 16) != 0) {
         frameIndexByType[3] = t++;
      }

      if((enemyCount & 32) != 0) {
         frameIndexByType[4] = t++;
      }

      if((enemyCount & 64) != 0) {
         frameIndexByType[5] = t++;
      }

      if((enemyCount & 128) != 0) {
         frameIndexByType[6] = t++;
      }

      if((enemyCount & 256) != 0) {
         frameIndexByType[7] = t++;
      }

      frames = new Sprite[t];
      t = 0;
      if((enemyCount & 2) != 0 || (enemyCount & 4) != 0) {
         frames[t++] = loadSprite(212, null, null, false, true);
         if((enemyCount & 4) != 0) {
            // Only one shadowImage is kept; a later bit in this method replaces an earlier one.
            shadowImage = loadSprite(211, null, null, false, true);
         }
      }

      if((enemyCount & 8) != 0) {
         frames[t++] = loadSprite(194, null, null, false, true);
      }

      if((enemyCount & 16) != 0) {
         frames[t++] = loadSprite(236, null, null, false, true);
      }

      if((enemyCount & 32) != 0) {
         frames[t++] = loadSprite(237, null, null, false, true);
      }

      if((enemyCount & 64) != 0) {
         frames[t++] = loadSprite(234, null, null, false, false);
      }

      if((enemyCount & 128) != 0) {
         frames[t++] = loadSprite(207, null, null, false, true);
         playerImage = loadSprite(204, null, null, false, true);
         shadowImage = loadSprite(208, null, null, false, true);
      }

      if((enemyCount & 256) != 0) {
         frames[t] = loadSprite(224, null, null, false, true);
         shadowImage = loadSprite(225, null, null, false, true);
      }

   }

   private static final void loadAnimFrames() throws IOException {
      int t = 0;
      // Types reserve eight sets each, type 5 two, and types 6 and 7 nine. animBase holds each
      // type's first index. With bits 2, 8 and 64 set, animBase gives 0, 8 and 16 and 18 sets are
      // made.
      if((enemyCount & 2) != 0 || (enemyCount & 4) != 0) {
         animBase[0] = 0;
         animBase[1] = 0;
         t += 8;
      }

      if((enemyCount & 8) != 0) {
         animBase[2] = t;
         t += 8;
      }

      if((enemyCount & 16) != 0) {
         animBase[3] = t;
         t += 8;
      }

      if((enemyCount & 32) != 0) {
         animBase[4] = t;
         t += 8;
      }

      if((enemyCount & 64) != 0) {
         animBase[5] = t;
         t += 2;
      }

      if((enemyCount & 128) != 0) {
         animBase[6] = t;
         t += 9;
      }

      if((enemyCount & 256) != 0) {
         animBase[7] = t;
         t += 9;
      }

      animSets = new AnimatedTile[t];
      t = 0;
      if((enemyCount & 2) != 0 || (enemyCount & 4) != 0) {
         animSets[0] = AnimatedTile.load(127, 1);
         animSets[1] = AnimatedTile.load(128, 1);
         animSets[2] = AnimatedTile.load(126, 0);
         animSets[3] = AnimatedTile.load(125, 0);
         // Sets 4 and 5 are loaded only with bit 4; with bit 2 alone they stay null.
         if((enemyCount & 4) != 0) {
            animSets[4] = AnimatedTile.load(130, 0);
            animSets[5] = AnimatedTile.load(129, 0);
         }

         animSets[6] = AnimatedTile.load(124, 0);
         animSets[7] = AnimatedTile.load(123, 0);
         t += 8;
         animSet3 = new AnimatedTile[7];
         animSet3[0] = AnimatedTile.load(64, 0);
         animSet3[1] = AnimatedTile.load(65, 0);
         animSet3[2] = AnimatedTile.load(63, 0);
         animSet3[3] = AnimatedTile.load(62, 0);
         animSet3[4] = AnimatedTile.load(60, 0);
         animSet3[5] = AnimatedTile.load(59, 0);
         animSet3[6] = AnimatedTile.load(61, 0);
      }

      if((enemyCount & 8) != 0) {
         animSets[t + 0] = AnimatedTile.load(15, 1);
         animSets[t + 1] = AnimatedTile.load(16, 1);
         animSets[t + 2] = AnimatedTile.load(14, 0);
         animSets[t + 6] = AnimatedTile.load(12, 0);
         animSets[t + 7] = AnimatedTile.load(11, 0);
         t += 8;
      }

      if((enemyCount & 16) != 0) {
         animSets[t + 0] = AnimatedTile.load(172, 1);
         animSets[t + 1] = AnimatedTile.load(173, 1);
         animSets[t + 2] = AnimatedTile.load(171, 0);
         animSets[t + 3] = AnimatedTile.load(170, 0);
         animSets[t + 4] = AnimatedTile.load(168, 0);
         animSets[t + 5] = AnimatedTile.load(167, 0);
         animSets[t + 6] = AnimatedTile.load(169, 0);
         animSets[t + 7] = AnimatedTile.load(166, 0);
         t += 8;
      }

      if((enemyCount & 32) != 0) {
         animSets[t + 0] = AnimatedTile.load(179, 0);
         animSets[t + 1] = AnimatedTile.load(180, 1);
         animSets[t + 2] = AnimatedTile.load(174, 0);
         animSets[t + 4] = AnimatedTile.load(178, 0);
         animSets[t + 5] = AnimatedTile.load(177, 0);
         animSets[t + 6] = AnimatedTile.load(176, 0);
         animSets[t + 7] = AnimatedTile.load(175, 0);
         t += 8;
      }

      if((enemyCount & 64) != 0) {
         animSets[t + 0] = AnimatedTile.load(164, 1);
         animSets[t + 1] = AnimatedTile.load(165, 0);
         t += 2;
      }

      if((enemyCount & 128) != 0) {
         animSets[t + 0] = AnimatedTile.load(91, 0);
         animSets[t + 1] = AnimatedTile.load(92, 1);
         animSets[t + 2] = AnimatedTile.load(90, 0);
         animSets[t + 3] = AnimatedTile.load(89, 0);
         animSets[t + 4] = AnimatedTile.load(87, 0);
         animSets[t + 5] = AnimatedTile.load(86, 0);
         animSets[t + 6] = AnimatedTile.load(88, 0);
         animSets[t + 7] = AnimatedTile.load(85, 0);
         animSets[t + 8] = AnimatedTile.load(84, 0);
         t += 9;
         animSet2 = new AnimatedTile[9];
         animSet2[0] = AnimatedTile.load(39, 0);
         animSet2[1] = AnimatedTile.load(40, 1);
         animSet2[2] = AnimatedTile.load(38, 0);
         animSet2[3] = AnimatedTile.load(37, 0);
         animSet2[4] = AnimatedTile.load(35, 0);
         animSet2[5] = AnimatedTile.load(34, 0);
         animSet2[6] = AnimatedTile.load(36, 0);
         animSet2[7] = AnimatedTile.load(33, 0);
         animSet2[8] = AnimatedTile.load(32, 0);
         // This replaces any animSet3 built for types 0 and 1; the last loaded bit wins.
         animSet3 = new AnimatedTile[9];
         animSet3[0] = AnimatedTile.load(57, 0);
         animSet3[1] = AnimatedTile.load(58, 1);
         animSet3[4] = AnimatedTile.load(55, 0);
         animSet3[5] = AnimatedTile.load(54, 0);
         animSet3[6] = AnimatedTile.load(56, 0);
         animSet3[8] = AnimatedTile.load(53, 0);
      }

      if((enemyCount & 256) != 0) {
         animSets[t + 0] = AnimatedTile.load(151, 1);
         animSets[t + 1] = AnimatedTile.load(152, 1);
         animSets[t + 2] = AnimatedTile.load(150, 0);
         animSets[t + 3] = AnimatedTile.load(148, 0);
         animSets[t + 4] = AnimatedTile.load(146, 0);
         animSets[t + 5] = AnimatedTile.load(145, 0);
         animSets[t + 6] = AnimatedTile.load(147, 0);
         animSets[t + 7] = AnimatedTile.load(144, 0);
         animSets[t + 8] = AnimatedTile.load(149, 0);
         animSet3 = new AnimatedTile[9];
         animSet3[0] = AnimatedTile.load(72, 1);
         animSet3[1] = AnimatedTile.load(73, 1);
         animSet3[2] = AnimatedTile.load(71, 0);
         animSet3[3] = AnimatedTile.load(69, 0);
         animSet3[4] = AnimatedTile.load(67, 0);
         animSet3[5] = AnimatedTile.load(66, 0);
         animSet3[6] = AnimatedTile.load(68, 0);
         animSet3[7] = AnimatedTile.load(68, 0);
         animSet3[8] = AnimatedTile.load(70, 0);
      }

   }

   // Sets up a new entity of the given 1-based type and returns its slot, or -1 for an invalid type.
   private static int spawnEntity(int type, int dir) {
      if(type > 0 && type <= 8) {
         // Types 1 to 8 map to entityType 0 to 7.
         entityType = type - 1;
         state = 0;
         energy = energyTable[entityType];
         retries = entityType == 6?0:0;
         posX = 0;
         baseY = 0;
         if(entityType == 5) {
            bulletVelX = 0;
            accelY = 0;
            jumpTimer = 0;
            // This is a pre-decrement: the slot returned is topSlot - 28.
            slotIndex = topSlot -= 28;
         } else {
            direction = dir;
            bulletVelX = 0;
            accelY = 0;
            jumpTimer = hitpointTable[entityType];
            attackRange = 0;
            // The bar is 16.16 fixed point, so energy 2 gives 131072.
            hudLabelY = energy << 16;
            accelX = 1150;
            barFixed = hudLabelY;
            animFrame = 0;
            // slotIndex is an offset into bulletData at 28 ints per entity, so the third regular
            // entity lands at 56.
            slotIndex = activeCount;
            activeCount += 28;
         }

         // Fields not set above keep whatever the working set last held, and they are saved with
         // it.
         saveState();
         return slotIndex;
      } else {
         return -1;
      }
   }

   // Activates the queued entities whose map position has come into view.
   private static void spawnEnemies2() {
      updateViewBounds();
      // Modes 1 and 2 rescan the whole queue on each call. Other modes resume after the
      // pendingTarget entries already reached.
      int idx = gameMode2 != 1 && gameMode2 != 2?pendingTarget * 3:0;

      // Each queue entry is three ints: an index into mapCoords (x there, y next) and two slot
      // offsets, negative for none.
      for(int entry = idx; entry < actionQueue.length; entry += 3) {
         // An entry is visible when its x is within the view bounds and its y is above ceilingY
         // and at most groundY + 10.
         if(boundLeft <= mapCoords[actionQueue[entry]] && boundRight >= mapCoords[actionQueue[entry]] && mapCoords[actionQueue[entry] + 1] <= groundY + 10 && mapCoords[actionQueue[entry] + 1] > ceilingY) {
            int slot = 2;

            do {
               slotIndex = actionQueue[entry + slot];
               if(slotIndex >= 0) {
                  // Slot 2 is tried before slot 1. An occupied or defeated slot ends the entry,
                  // and the remaining slot is not tried.
                  if(bulletData[slotIndex + 1] != 0 || bulletData[slotIndex + 14] <= 0) {
                     break;
                  }

                  loadState();
                  if(entityType == 5) {
                     updateViewBounds();
                     posXFixed = randomRange(boundLeft, boundRight) << 16;
                     fixedY = randomRange(boundTop, bottomBound) << 16;
                     setState2(3);
                  } else {
                     // A marker y above 106 picks baseline 224 with ceiling 129; otherwise
                     // baseline 106 with ceiling 11.
                     baseline = mapCoords[actionQueue[entry] + 1] > 106?224:106;
                     ceilingY2 = baseline == 106?11:129;
                     // The entity starts halfWidth + 36 px beyond the marker on the side it walks
                     // from, which is right of it when moving left.
                     posXFixed = (direction < 0?mapCoords[actionQueue[entry]] + halfWidth + 36:mapCoords[actionQueue[entry]] - halfWidth - 36) << 16;
                     fixedY = baseline << 16;
                     posX = posXFixed >> 16;
                     lastX = posX;
                     setState2(1);
                  }

                  saveState();
               }
            } while(--slot > 0);

            // Every visible entry is counted, even when no slot was activated.
            ++pendingTarget;
         }
      }

   }

   static {
      animBase = new int[]{0, 0, 0, 0, 0, 0, 0, 0};
      // This is the walking speed per entityType, signed by direction into bulletVelX; type 5 has
      // none.
      attackTable = new int[]{4697616, 4257176, 4257176, 4257176, 2935968, 0, 4257176, 6605984};
      energyTable = new int[]{2, 2, 1, 4, 2, 7000, 8, 12};
      hitpointTable = new int[]{0, 3, 0, 5, 2, 0, 1, 100};
      // There are four ints per type, as offsets from posX and baseY. Type 5 gets a centred 8 by 8
      // box.
      hitboxData = new int[]{-12, 12, -37, 0, -12, 12, -37, 0, -12, 12, -37, 0, -13, 13, -37, 0, -13, 13, -37, 0, -4, 4, -4, 4, -12, 12, -37, 0, -12, 12, -37, 0};
      // This is the index into frames per type; loadSpriteSets overwrites the entries for the
      // types it loads.
      frameIndexByType = new int[]{0, 0, 1, 2, 3, 4, 5, 0};
   }
}
