public final class TBIMidlet extends GameBase {
    /**
     * Indexed by gameMode2. On flagged modes, entities with a positive field 26 are skipped and
     * weapon hits use the small knockback.
     */
    public static final boolean[] invulnerableLevels = {false, false, false, true, false, false, false, true};
    /**
     * Indexed by difficulty, 0 to 2.
     */
    public static final int[] ammoPickupFull = {15, 12, 9};
    public static final int[] ammoPickupHalf = {8, 6, 3};
    /**
     * weaponUses for each weapon index baseY2, 0 to 3.
     */
    private static final int[] attackOffsets = {5, 8, 12, 4};
    public static final int[] attackTypes = {1, 2, 3, 4};
    /**
     * Four ints per entity type, read at type * 4. The first two are left and right offsets from
     * the entity's x.
     */
    public static final int[] hitboxData = {-12, 12, -37, 0, -12, 12, -37, 0, -12, 12, -37, 0, -13, 13, -37, 0, -13, 13, -37, 0, -4, 4, -4, 4, -12, 12, -37, 0, -12, 12, -37, 0};
    public static final int[] animBase = {0, 0, 0, 0, 0, 0, 0, 0};
    public static int currentState = -1;
    public static int blinkTimer;
    public static int counter;
    public static int cursorRow = -1;
    public static int currentIndex = -1;
    public static int counter2;
    public static short[] mapCoords;
    public static int[] objectTypes;
    public static int[] objectValues;
    public static int gameMode2;
    public static int cameraTop;
    public static int cameraX;
    public static int cameraY;
    public static int cameraRight2;
    public static int cameraBottom2;
    public static int panelHeight;
    public static boolean gameOver;
    public static int levelLeft = 0;
    public static int difficulty;
    private static int enemyAnimIndex;
    public static int animPhase;
    public static int airTime;
    public static int stateTicks;
    public static int facingDir;
    public static int playerX;
    public static int playerY;
    public static int prevX;
    public static int playerXFixed;
    public static int posYFixed;
    public static int dropOffset;
    public static int gravity;
    private static boolean fireHeld;
    private static boolean clearPending;
    public static int groundY;
    public static int ceilingY;
    public static int cooldown;
    public static int attackCooldown;
    public static int counter3;
    public static int ammo;
    public static int weaponUses;
    public static int boundLeft;
    public static int boundRight;
    public static int boundTop;
    public static int bottomBound;
    public static int baseY2;
    private static int[] nearestDist = {0, 0};
    private static int[] nearestIndex = {0, 0};
    private static int[] nearestKind = {0, 0, 0};
    public static boolean finished2;
    public static int cachedX;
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
    public static int posXFixed;
    public static int posX;
    public static int baseY;
    public static int bulletSpeedLimit;
    public static int hitLeft;
    public static int hitRight;
    public static int dirtyFlags;
    public static int blockCount;
    public static int[] itemIndex2;
    public static int hitFlash;
    public static int groundLimit;
    public static int columnCount;
    public static int frameLeft;
    public static int frameRight;
    public static int frameBottom;
    public static int[] spriteData;
    public static int bossTimer;
    public static int slotF;
    public static int[] objectData;
    public static int boxLeft;
    public static int boxRight;
    public static int boxTop;
    public static int boxBottom;
    public static int carCount;
    public static int carBase;
    public static int carType;
    public static int carBoxLeft;
    public static int carBoxRight;
    public static int carBoxTop;
    public static int carBoxBottom;
    public static int[] pageIndexes;
    public static int bonusTileCount;
    public static int levelRight;

    private static void updateMeleeAttack() {
        // States 11 and 5 strike only while clearPending is set, and states 12 and 6 only while
        // fireHeld is set. One flag is cleared at the end, so each pass uses up one flag.
        if (!((airTime != 11 && airTime != 5) || clearPending)) return;
        if (!((airTime != 12 && airTime != 6) || fireHeld)) return;

        int i;
        // Only frames 1 and 2 land hits. The low two bits are dropped, so animPhase 4 to 11
        // qualifies; 9 gives frame 2.
        if ((i = (animPhase & 65532) >> 2) >= 1 && i <= 2) {
            if (airTime == 12) {
                boundLeft = -22; boundRight = 22;
            } else if (airTime == 5 && (baseY2 == 2 || baseY2 == 3)) {
                boundLeft = -13; boundRight = 13;
            } else {
                boundLeft = -30; boundRight = 30;
            }

            boundLeft += playerX; boundRight += playerX;

            // The sentinel lies 100000 units ahead in the facing direction, so the first candidate
            // in front always replaces it.
            int bestDist = facingDir * 100000;
            int bestIndex = -1;

            // entity records are 28 ints wide
            slotIndex = 0;
            while (slotIndex < activeCount) {

                int kind = bulletData[slotIndex + 1];

                if (kind != 0 && kind != 8) {
                    if (bulletData[slotIndex + 6] == groundY) {

                        int bulletIndex = (bulletData[slotIndex + 3] & 65532) >> 2;

                        // Type 4 entities in kind 1 or 3, kind 5 outside frames 3..8, or kind 6
                        // outside frames 3..18 are skipped.
                        if (!(bulletData[slotIndex + 0] == 4 && (bulletData[slotIndex + 1] == 1 || bulletData[slotIndex + 1] == 3 || (bulletData[slotIndex + 1] == 5 && (bulletIndex < 3 || bulletIndex > 8)) || (bulletData[slotIndex + 1] == 6 && (bulletIndex < 3 || bulletIndex > 18))))
                                && (airTime != 5 || !(baseY2 == -1) || (!(bulletData[slotIndex + 1] == 6) || bulletData[slotIndex + 0] == 4) && !(bulletData[slotIndex + 1] == 9))
                                && (!invulnerableLevels[gameMode2] || bulletData[slotIndex + 26] <= 0)) {

                            loadState();
                            computeHitboxes();

                            if (facingDir == 1 && playerX < posX && hitLeft < boundRight
                                    || facingDir == -1 && playerX > posX && hitRight > boundLeft) {

                                drawFrame(1, facingDir, posX + -8 * direction, baseY + (state == 6 && entityType != 4 || airTime == 11 ? -25 : -35));

                                // Turns the entity to face the player, so -direction below equals
                                // facingDir and the knockback pushes it away from the player.
                                if (facingDir + direction != 0) direction = -direction;

                                // Bare-handed in states 5 and 11, only the nearest target in front
                                // is struck, after the loop. Here candidates are just recorded.
                                if (airTime == 5 || airTime == 11) {
                                    if (baseY2 == -1 && facingDir * posX < facingDir * bestDist) {
                                        bestDist = posX; bestIndex = slotIndex;
                                    }
                                    if (baseY2 == -1) {
                                        slotIndex += 28;
                                        continue;
                                    }
                                }

                                // In mode 7, an entity already moving gets its velocity replaced
                                // at no energy cost. Otherwise a weapon hit costs 1 energy, and on
                                // flagged levels it uses the small knockback.
                                if (gameMode2 != 7 || bulletVelX == 0) {
                                    if (baseY2 != -1) {
                                        if (invulnerableLevels[gameMode2])
                                            bulletVelX = 1467984 * -direction;
                                        else
                                            bulletVelX = 6605984 * -direction;

                                        consumeEnergy(1);
                                    } else {
                                        bulletVelX = 1467984 * -direction;
                                    }
                                } else if (baseY2 != -1) {
                                    bulletVelX = 6605984 * -direction;
                                } else {
                                    bulletVelX = 1467984 * -direction;
                                }

                                if (!clearPending && fireHeld) {
                                    if (airTime == 6) {
                                        if (gameMode2 == 7 && bulletVelX != 0)
                                            bulletVelX = 2935968 * -direction;
                                        else
                                            bulletVelX += 2935968 * -direction;
                                    }
                                    consumeEnergy(2);
                                }

                                if (gameMode2 == 7) bulletSpeedLimit = 3000;

                                // animBase is all zero, so a struck entity always plays animation
                                // 6 from frame 1.
                                state = 7; ageTicks = 0; animFrame2 = 1;
                                animIndex = animBase[entityType] + 7 - 1;
                                saveState();
                            }
                        }
                    }
                }

                slotIndex += 28;
            }

            if (bestIndex != -1) {
                slotIndex = bestIndex; loadState();
                consumeEnergy(1);

                if (gameMode2 == 7 && bulletVelX != 0)
                    bulletVelX = 1467984 * -direction;
                else
                    bulletVelX += 1467984 * -direction;

                if (gameMode2 == 7) bulletSpeedLimit = 3000;

                state = 7; ageTicks = 0; animFrame2 = 1;
                animIndex = animBase[entityType] + 7 - 1;
                saveState();
            }

            // clearPending is consumed before fireHeld, so when both are set it takes a second
            // pass to clear fireHeld.
            if (clearPending)
                clearPending = false;
            else
                fireHeld = false;
        }
    }

    private static void launchFromCache() {
        // cachedX must hold the slot chosen by findAndStrikeTarget.
        slotIndex = cachedX;
        loadState();
        bulletVelX = 1467984 * -direction;
        accelY = 0;

        setState2(7);

        if (entityType == 6) bulletSpeedLimit = 1500;
        if (entityType == 7) bulletSpeedLimit = 3000;

        computeHitboxes();

        if (playerX <= posX && hitLeft < boundRight) {
            // Moves the entity so its hitbox edge meets the reach edge. For example, posX 100,
            // hitLeft 88 and boundRight 95 give posX 107 and hitLeft 95. This needs boundLeft and
            // boundRight to still hold the box set before the call.
            posX = boundRight - (hitLeft - posX);
            posXFixed = posX << 16;
        } else if (playerX >= posX && hitRight > boundLeft) {
            posX = boundLeft - (hitRight - posX);
            posXFixed = posX << 16;
        }

        saveState();
    }

    private static boolean findAndStrikeTarget() {
        boundLeft = -30 + playerX;
        boundRight = 30 + playerX;

        int bestDist = facingDir * 100000;
        int bestIndex = -1;

        slotIndex = 0;
        while (slotIndex < activeCount) {
            int kind;
            if ((kind = bulletData[slotIndex + 1]) != 0 && kind != 8 && bulletData[slotIndex + 6] == groundY) {
                int bulletIndex = (bulletData[slotIndex + 3] & 65532) >> 2;

                // Same filter as the bare-handed state 5 and 11 path in updateMeleeAttack.
                if (!(bulletData[slotIndex + 0] == 4 && (bulletData[slotIndex + 1] == 1 || bulletData[slotIndex + 1] == 3 || (bulletData[slotIndex + 1] == 5 && (bulletIndex < 3 || bulletIndex > 8)) || (bulletData[slotIndex + 1] == 6 && (bulletIndex < 3 || bulletIndex > 18)))) && (!(bulletData[slotIndex + 1] == 6) || bulletData[slotIndex + 0] == 4) && !(bulletData[slotIndex + 1] == 9) && (!invulnerableLevels[gameMode2] || bulletData[slotIndex + 26] <= 0)) {
                    loadState();
                    computeHitboxes();

                    if ((facingDir == 1 && playerX < posX && hitLeft < boundRight
                            || facingDir == -1 && playerX > posX && hitRight > boundLeft)
                            && facingDir * posX < facingDir * bestDist) {
                        bestDist = posX; bestIndex = slotIndex;
                    }
                }
            }

            slotIndex += 28;
        }

        if (bestIndex != -1) {
            cachedX = bestIndex; slotIndex = bestIndex;
            loadState();

            if (direction + facingDir != 0) direction = -direction;

            // Shift binds after addition, so this is (playerX + 21 * facingDir) << 16: the entity
            // is held 21 units in front of the player. posX is left as loaded.
            posXFixed = playerX + 21 * facingDir << 16;
            bulletVelX = 0; accelY = 1;

            setState2(11);
            saveState();
            return true;
        } else {
            return false;
        }
    }

    private static void scanThreats() {
        // In mode 7, nothing is scanned while the first entity record's field 26 is positive.
        if (gameMode2 == 7 && bulletData[26] > 0) return;

        // nearestDist and nearestIndex hold the two nearest targets in order, with slot 0 the
        // nearest. Anything farther than 5/4 of panelHeight is ignored. nearestKind is 0 for a map
        // block, 1 for a sprite and 2 for an entity.
        nearestDist[0] = 5 * panelHeight / 4; nearestDist[1] = 5 * panelHeight / 4;
        nearestIndex[0] = -1; nearestIndex[1] = -1;
        nearestKind[0] = 0; nearestKind[1] = 0; nearestKind[2] = 0;

        // with this weapon every target in reach is hit at once
        int fast = baseY2 == 3 ? 1 : 0;
        int idx;

        // Map blocks are scanned first, while every nearestKind is still 0, so this loop can shift
        // distances and indexes without touching the kinds.
        for (idx = blockCount * 2 - 2; idx >= 0; idx -= 2) {
            int dist;

            if (mapCoords[itemIndex2[idx] + 1] <= groundY + 20 && mapCoords[itemIndex2[idx] + 1] >= groundY - 20 && (dist = facingDir * (mapCoords[itemIndex2[idx]] - playerX)) > 0) {
                int left = mapCoords[itemIndex2[idx]] - 13;
                int right = mapCoords[itemIndex2[idx]] + 13;
                // The target's near edge must be on screen.
                if (facingDir > 0 ? left < cameraRight2 : right > cameraX) {
                    if (fast != 0) {
                        drawFrame(0, facingDir, facingDir > 0 ? left : right, playerY + (airTime == 4 ? -30 : -19));
                    } else if (dist < nearestDist[1]) {
                        if (dist < nearestDist[0]) {
                            nearestDist[1] = nearestDist[0]; nearestIndex[1] = nearestIndex[0];
                            nearestDist[0] = dist; nearestIndex[0] = idx;
                        } else {
                            nearestDist[1] = dist; nearestIndex[1] = idx;
                        }
                    }
                }
            }
        }

        for (idx = spriteData.length - 7; idx >= 0; idx -= 7) {
            int dist;

            // Sprites with field 3 cleared are spent. Field 0 excludes some sprites in states 10
            // and 4.
            if (spriteData[idx + 3] == 0 || spriteData[idx + 2] > groundY + 10
                    || spriteData[idx + 2] < ceilingY
                    || airTime == 10 && spriteData[idx + 0] == 1
                    || (airTime == 4 && spriteData[idx + 0] == 0)
                    || (dist = facingDir * (spriteData[idx + 1] - playerX)) <= 0) continue;

            loadSpriteBounds(idx);

            if (facingDir > 0 ? bossTimer < cameraRight2 : slotF > cameraX) {
                if (fast != 0) {
                    drawFrame(0, facingDir, facingDir > 0 ? bossTimer : slotF, playerY - 19);
                    spriteData[idx + 3] = 0;

                    int range;
                    // The turret spawns at row 106 or 224, depending on the sprite's y.
                    int spawnY = (range = spriteData[idx + 2]) <= 106 ? 106 : 224;
                    spawnTurret(spriteData[idx + 1], spawnY);
                } else if (dist < nearestDist[1]) {
                    if (dist < nearestDist[0]) {
                        nearestDist[1] = nearestDist[0]; nearestIndex[1] = nearestIndex[0];
                        nearestKind[1] = nearestKind[0];
                        nearestDist[0] = dist; nearestIndex[0] = idx;
                        nearestKind[0] = 1;
                    } else {
                        nearestDist[1] = dist; nearestIndex[1] = idx;
                        nearestKind[1] = 1;
                    }
                }
            }
        }

        for (idx = activeCount - 28; idx >= 0; idx -= 28) {
            int kind;
            int dist;

            if ((kind = bulletData[idx + 1]) != 0 && bulletData[idx + 6] == groundY
                    && kind != 8
                    && ((bulletData[idx + 0] == 4
                    || kind != 6 && kind != 9 || airTime != 4)
                    && (gameMode2 != 3 || bulletData[idx + 26] <= 0 && bulletData[idx + 1] != 10))
                    && (dist = facingDir * (bulletData[idx + 12] - playerX)) > 0) {

                int typeOff = bulletData[idx + 0] << 2;
                int hitLeftX = bulletData[idx + 12] + hitboxData[typeOff + 0];
                int hitRightX = bulletData[idx + 12] + hitboxData[typeOff + 1];

                if (facingDir > 0 ? hitLeftX < cameraRight2 : hitRightX > cameraX) {
                    if (fast != 0) {
                        slotIndex = idx;
                        loadState();

                        int flipped;
                        // flipped is 1 when the entity already faces the player (facingDir +
                        // direction == 0). Otherwise the entity is turned to face the player.
                        if ((flipped = (facingDir + direction == 0 ? 1 : 0)) == 0) direction = -direction;

                        int frame = (bulletData[idx + 3] & 65532) >> 2;

                        if (flipped != 0 && entityType == 4
                                && (kind == 1 || kind == 3 || (kind == 5 && (frame < 3 || frame > 8)) || kind == 6 && (frame < 3 || frame > 18))) {
                            drawFrame(0, facingDir, posX + 16 * direction, playerY + (airTime == 4 ? -30 : -19));
                        } else {
                            drawFrame(1, facingDir, posX + -8 * direction, playerY + (airTime == 4 ? -30 : -19));
                            drawFrame(0, facingDir, posX + 8 * direction, playerY + (airTime == 4 ? -30 : -19));

                            consumeEnergy(attackTypes[baseY2]);

                            bulletVelX = 1467984 * -direction;
                            if (gameMode2 == 7)
                                bulletSpeedLimit = 3000;
                            else if (gameMode2 == 3)
                                bulletSpeedLimit = 1500;

                            state = 7; ageTicks = 0; animFrame2 = 1;
                            animIndex = animBase[entityType] + 7 - 1;
                        }

                        saveState();
                    } else if (dist < nearestDist[1]) {
                        if (dist < nearestDist[0]) {
                            nearestDist[1] = nearestDist[0]; nearestIndex[1] = nearestIndex[0];
                            nearestKind[1] = nearestKind[0];
                            nearestDist[0] = dist; nearestIndex[0] = idx;
                            nearestKind[0] = 2;
                        } else {
                            nearestDist[1] = dist; nearestIndex[1] = idx;
                            nearestKind[1] = 2;
                        }
                    }
                }
            }
        }

        if (fast == 0) {
            int special;
            // With weapon 2, the second-nearest target is struck first and then the nearest.
            // Otherwise only the nearest is struck. The loop counts side down and stops after side
            // 0.
            int side = (special = baseY2 == 2 ? 1 : 0) != 0 ? 1 : 0;

            int prevSide;
            do {
                if (nearestIndex[side] != -1) {
                    if (nearestKind[side] == 2) {
                        slotIndex = nearestIndex[side];
                        loadState();

                        int flipped;
                        if ((flipped = (facingDir + direction == 0 ? 1 : 0)) == 0) direction = -direction;

                        // Here kind and frame come from the loaded state, not from the raw record
                        // as in the fast path.
                        int frame = (animFrame2 & 65532) >> 2;

                        // A type 4 entity that already faced the player, in one of these kind and
                        // frame windows, only gets the hit frame drawn at its front. No energy is
                        // spent and its state is kept.
                        if (flipped != 0 && entityType == 4
                                && (state == 1 || state == 3 || (state == 5 && (frame < 3 || frame > 8)) || state == 6 && (frame < 3 || frame > 18))) {
                            drawFrame(0, facingDir, posX + 16 * direction, playerY + (airTime == 4 ? -30 : -19));
                        } else {
                            drawFrame(1, facingDir, posX + -8 * direction, playerY + (airTime == 4 ? -30 : -19));
                            drawFrame(0, facingDir, posX + 8 * direction, playerY + (airTime == 4 ? -30 : -19));

                            // The extra hit for weapon 2 always costs 2 energy.
                            consumeEnergy(special != 0 && side == 1 ? 2 : attackTypes[baseY2]);

                            bulletVelX = 1467984 * -direction;
                            if (gameMode2 == 7)
                                bulletSpeedLimit = 3000;
                            else if (gameMode2 == 3)
                                bulletSpeedLimit = 1500;

                            state = 7; ageTicks = 0; animFrame2 = 1;
                            animIndex = animBase[entityType] + 7 - 1;
                        }

                        saveState();
                    } else if (nearestKind[side] == 0) {
                        drawFrame(0, facingDir, facingDir > 0 ? mapCoords[itemIndex2[nearestIndex[side]]] - 13 : mapCoords[itemIndex2[nearestIndex[side]]] + 13, playerY + (airTime == 4 ? -30 : -19));
                    } else {
                        loadSpriteBounds(nearestIndex[side]);
                        drawFrame(0, facingDir, facingDir > 0 ? bossTimer : slotF, playerY + (airTime == 4 ? -30 : -19));
                        spriteData[nearestIndex[side] + 3] = 0;

                        int range;
                        int spawnY = (range = spriteData[nearestIndex[side] + 2]) <= 106 ? 106 : 224;
                        spawnTurret(spriteData[nearestIndex[side] + 1], spawnY);
                    }
                }
            } while ((prevSide = side) > 0 && (side = (prevSide - 1)) >= 0);
        }
    }

    /**
     * Resets the bounds to the player's body box, which the reach scans overwrite.
     */
    private static void refreshBounds() {
        setBoundsAround(playerX, playerY);
    }

    private static void setBoundsAround(int x, int y) {
        // States 9 to 13 use a box 18 wide and 24 tall. Others use 24 wide and 40 tall. The box
        // always ends at y.
        if (airTime < 9 || airTime > 13) {
            boundLeft = x - 12;
            boundRight = x + 12;
            boundTop = y - 40;
            bottomBound = y + 0;
        } else {
            boundLeft = x - 9;
            boundRight = x + 9;
            boundTop = y - 24;
            bottomBound = y + 0;
        }
    }

    private static void setPlayerPosition(int x, int y) {
        playerX = x;
        playerY = y;
        playerXFixed = playerX << 16;
        posYFixed = playerY << 16;
    }

    private static boolean isInAttackPhase() {
        int i;
        if ((i = (animPhase & 65532) >> 2) >= 1 && i <= 2) return true;
        return false;
    }

    private static boolean alignToPlatform() {
        for (int idx = 0; idx < blockCount; idx++) {
            loadItem(idx);

            // Only on-screen blocks within 20 units of groundY block movement.
            if (groundLimit >= cameraX && hitFlash <= cameraRight2
                    && columnCount <= groundY + 20 && columnCount >= groundY - 20) {
                // lo and hi are the player's edges at prevX, using the same half-widths as
                // setBoundsAround. So only a block the player was fully beside last frame stops
                // it.
                int lo = prevX, hi = prevX;

                if (airTime < 9 || airTime > 13) {
                    lo -= 12; hi += 12;
                } else {
                    lo -= 9; hi += 9;
                }

                // hitFlash works as the block's left edge and groundLimit as its right. The player
                // is put 12 units outside the crossed edge, and the method returns at the first
                // block.
                if (hi <= hitFlash && boundRight > hitFlash) {
                    playerX = hitFlash - 12;
                    playerXFixed = playerX << 16;
                    return true;
                }
                if (lo >= groundLimit && boundLeft < groundLimit) {
                    playerX = groundLimit + 12;
                    playerXFixed = playerX << 16;
                    return true;
                }
            }
        }
        return false;
    }

    private static void handleObjectCollisions() {
        if (airTime == 18) return;
        for (int slot = 0; slot < 20; slot++) {
            int base;
            // 20 slots of 4 ints. Bit n of attackCooldown marks slot n as already hit.
            if (objectData[base = slot * 4] != 0 && ((attackCooldown & (1 << slot)) == 0)) {
                loadObjectBox(base);
                int type;

                // type is field 3 with its low two bits dropped; only types 1 to 3 hurt.
                if (boxRight >= cameraX && boxLeft <= cameraRight2 && boxLeft <= boundRight && boxRight >= boundLeft
                        && boxTop <= bottomBound && boxBottom >= boundTop
                        && (type = (objectData[base + 3] & 65532) >>> 2) >= 1 && type <= 3) {

                    // This method never clears the bit, so an object hurts at most once while its
                    // bit stays set.
                    attackCooldown |= (1 << slot);

                    ammo -= 8;
                    dirtyFlags |= 1;

                    // The damage is already applied. During cooldown or an ongoing state 17 there
                    // is no knockback, and the remaining slots are not checked this call.
                    if (cooldown > 0 || airTime == 17) return;

                    setState(17);
                    int objX = objectData[base + 1];

                    if (facingDir == 1 && playerX > objX
                            || facingDir == -1 && playerX < objX) {
                        facingDir = -facingDir;
                    }

                    // Knockback scales with horizontal distance over 28 units in 16.16 fixed
                    // point. A distance of 14 gives accel 32768 (0.5), damping 32768, dropOffset
                    // 56 << 16 and gravity -112 << 16, which the clamp turns into -168 << 16.
                    int diffX;
                    int shifted = (diffX = playerX - objX) << 16;
                    int accel = 0;
                    // damping starts at 1, so a zero distance gives a raw gravity of -224, which
                    // the clamp replaces.
                    int damping = 1;

                    if ((playerX - objX) > 0) {
                        accel = shifted / 28;
                        damping = 65536 - accel;
                    } else if ((playerX - objX) < 0) {
                        accel = shifted / 28;
                        damping = 65536 + accel;
                    }

                    dropOffset = (int) (65536L * 112 * accel >> 16);
                    gravity = (int) (65536L * -224 * damping >> 16);

                    // Guarantees at least 168 << 16 of upward launch. This also covers distances
                    // over 28, where damping goes negative.
                    if (gravity > -65536 * 168) gravity = -65536 * 168;
                }
            }
        }
    }

    private static boolean clampToBounds() {
        if (boundLeft < levelLeft) {
            playerX = levelLeft + 12;
            playerXFixed = playerX << 16;
            return true;
        }
        if (boundRight > levelRight) {
            playerX = levelRight - 12;
            playerXFixed = playerX << 16;
            return true;
        }
        return false;
    }

    private static boolean alignWithEnemies() {
        boolean moved = false;

        for (int slot = 0; slot < activeCount; slot += 28) {
            // Kinds 0, 8, 10 and 11 do not block, and neither do entities whose field 6 differs
            // from groundY.
            if (bulletData[slot + 1] != 0 && bulletData[slot + 1] != 8 && bulletData[slot + 1] != 10 && bulletData[slot + 1] != 11 && bulletData[slot + 6] == groundY) {
                slotIndex = slot;
                loadState();
                computeHitboxes();

                // Both pushes can apply to one entity; the second sees the already moved playerX.
                if (playerX <= posX && hitLeft < boundRight) {
                    playerX = hitLeft - 12;
                    playerXFixed = playerX << 16;
                    moved = true;
                }

                if (playerX >= posX && hitRight > boundLeft) {
                    playerX = hitRight + 12;
                    playerXFixed = playerX << 16;
                    moved = true;
                }

                saveState();
            }
        }
        return moved;
    }

    private static boolean findTargetNearby() {
        return findTargetInRange(false);
    }

    private static boolean findTargetInRange(boolean restrict) {
        if (gameMode2 == 7 && finished2) return false;

        if (airTime == 12) {
            boundLeft = -22; boundRight = 22;
        } else if (baseY2 == 2 || baseY2 == 3) {
            boundLeft = -13; boundRight = 13;
        } else {
            boundLeft = -30; boundRight = 30;
        }

        boundLeft += playerX; boundRight += playerX;

        // Returns at the first overlapping entity in slot order, not the nearest. boundLeft and
        // boundRight are left as the reach box.
        for (int slot = 0; slot < activeCount; slot += 28) {
            // With restrict, kind 6 counts only for type 4, and kind 9 never counts.
            if (bulletData[slot + 1] != 0 && bulletData[slot + 1] != 8 && bulletData[slot + 1] != 10 && bulletData[slot + 6] == groundY && (!restrict || (!(bulletData[slot + 1] == 6) || bulletData[slot + 0] == 4) && !(bulletData[slot + 1] == 9))) {
                slotIndex = slot; loadState();
                computeHitboxes();

                if (facingDir == 1 && playerX < posX && hitLeft < boundRight) {
                    saveState();
                    return true;
                }

                if (facingDir == -1 && playerX > posX && hitRight > boundLeft) {
                    saveState();
                    return true;
                }

                saveState();
            }
        }

        return false;
    }

    private static void collectPickups() {
        for (int idx = 0; idx < bonusTileCount; idx++) {
            int pageIdx;
            if ((pageIdx = pageIndexes[idx]) >= 0) {
                short sx = mapCoords[pageIdx * 2],
                        sy = mapCoords[pageIdx * 2 + 1];

                // A pickup counts once the player's x has reached it, it is on screen, and it lies
                // between ceilingY - 20 and groundY + 20.
                if (sx >= cameraX && sx <= cameraRight2 && sy <= cameraBottom2 && sy >= cameraY && sx <= playerX && sy <= groundY + 20 && sy >= ceilingY - 20) {
                    int pickupType = objectTypes[pageIdx] - 112;
                    // -1 marks the pickup as taken; at most one pickup is collected per call.
                    pageIndexes[idx] = -1;
                    playSound(pickupType);
                    return;
                }
            }
        }
    }

    private static void handleCarBoxes() {
        if (airTime != 9 && airTime != 13) return;

        int idx;
        for (idx = 0; idx < carCount; idx++) {
            carBase = idx * 3;
            loadCarState();

            // -1 marks an emptied car slot; storeCarState writes the change back.
            if (carType != -1) {
                computeCarBox(carType);

                if (carBoxRight > cameraX && carBoxLeft < cameraRight2
                        && carBoxBottom > cameraY && carBoxTop < cameraBottom2
                        && boundLeft <= carBoxRight && boundRight > carBoxLeft
                        && boundTop <= carBoxBottom && bottomBound > carBoxTop) {

                    // carType 0 and 1 give ammo by difficulty. Higher values select weapon carType
                    // - 2, which must stay within the four attackOffsets entries.
                    if (carType < 2) {
                        ammo += carType == 0 ? ammoPickupFull[difficulty] : ammoPickupHalf[difficulty];
                        carType = -1;
                        dirtyFlags |= 1;
                    } else {
                        // A weapon already held is passed to spawnCar before the new one replaces
                        // it.
                        if (baseY2 != -1) spawnCar();

                        baseY2 = carType - 2;
                        weaponUses = attackOffsets[baseY2];

                        if (gameMode2 == 7) weaponUses = 10000;

                        carType = -1;

                        if (airTime == 9)
                            setState(9);
                        else if (airTime == 13) {
                            switch (baseY2) {
                                case 2: enemyAnimIndex = 15; break;
                                case 3: enemyAnimIndex = 24; break;
                                default: enemyAnimIndex = 6; break;
                            }
                        }

                        dirtyFlags |= 0x16;
                    }

                    storeCarState();
                }
            }
        }
    }

    private static boolean applyEdgeCorrection() {
        // Short-circuit order is enemies (not in state 18), then platforms, then level edges. Only
        // the first that moves the player runs, and any correction zeroes both velocity
        // components.
        if (airTime != 18 && alignWithEnemies() || alignToPlatform() || clampToBounds()) {
            gravity = 0; dropOffset = 0;
            return true;
        }
        return false;
    }
}
