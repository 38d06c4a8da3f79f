/**
 * Game state machine: player states, input handling and state-driven movement.
 */
public final class TBIMidlet extends GameBase {

    public static long frameTime;

    public static int playerX, playerY;
    public static int nextState = -1;
    public static int cursorRow = -1;
    public static int currentIndex = -1;
    public static boolean hasMove;

    /**
     * Indexed by gameMode2, so gameMode2 must stay in 0 to 7.
     */
    public static final boolean[] invulnerableLevels
        = {false, false, false, true, false, false, false, true};
    public static short[] mapCoords;
    public static short[][] mapLayers;
    public static int[] frameTable;

    public static int gameMode2;
    public static int cameraTop, cameraRight, scrollX;
    public static boolean gameOver;

    public static boolean canDrop;
    public static int levelTime;
    public static boolean dropPending;

    private static int animId, enemyAnimIndex;
    public static int animPhase;
    private static int enemyFrame;
    public static int airTime;
    public static int stateTicks;
    private static int introStep;

    public static int facingDir;
    public static int baseX, dropOffset;
    public static int gravity;

    private static boolean fireHeld;
    private static boolean clearPending, rotatePending;
    private static int clearColorFlag;

    public static int cursorIndex;
    public static int groundY, ceilingY;

    public static int comboCount;
    public static int cooldown;
    public static boolean finished;
    public static int attackCooldown;
    public static int disabledMask;
    public static int ammo;
    public static int attackRange2;
    public static int baseY2;
    /**
     * Indexed by baseY2 in updateState, one entry for each value 0 to 3; reloadTable works the
     * same way.
     */
    private static final int[] costTable
        = {1, 2, 3, 1};
    private static int coinsLeft, coinThreshold;
    private static final int[] reloadTable
        = {2, 2, 2, 7};
    public static boolean finished2, inputLocked;
    public static int cachedX, slotIndex, direction;
    public static int posX, baseY, energy;
    public static int bulletSpeedLimit;
    public static int dirtyFlags;
    public static int frameLeft;

    /**
     * Three ints per entry: a kind, an index into mapCoords or mapLayers, and a flags word. Entry
     * i starts at i * 3.
     */
    public static int[] levelTiles;

    // Switches to a new state and selects the animations that belong to it.
    private static void setState(final int red) {
        // Keep the state being left before overwriting it. States 4, 5, 10 and 11 hand back to
        // introStep when their animation ends, and cases 17 and 21 below read it.
        introStep = airTime;
        airTime = red;
        stateTicks = 0;
        // This runs before the switch so that the animation picked below already sees baseY2 as
        // -1. It fires when state 4 or 10 is left after updateState has spent attackRange2 down to
        // zero.
        if ((introStep == 4 || introStep == 10)
            && attackRange2 == 0) {
            spawnCar();
            baseY2 = -1;
            dirtyFlags |= 22;
        }
        // animId and enemyAnimIndex are chosen by baseY2. States 14, 16 and 20 use the same
        // choices as state 0, and state 19 uses the same as state 1.
        switch (red) {
            case 0: {
                switch (baseY2) {
                    case 2:
                        animId = 1;
                        enemyAnimIndex = 14;
                        break;
                    case 3:
                        animId = 2;
                        enemyAnimIndex = 23;
                        break;
                    default:
                        enemyAnimIndex = 5;
                        animId = 0;
                        break;
                }
                animPhase = 1;
                enemyFrame = 1;
                return;
            }
            case 1: {
                switch (baseY2) {
                    case 2:
                        animId = 4;
                        enemyAnimIndex = 13;
                        break;
                    case 3:
                        animId = 5;
                        enemyAnimIndex = 22;
                        break;
                    default:
                        animId = 3;
                        enemyAnimIndex = 4;
                        break;
                }
                animPhase = 1;
                enemyFrame = 1;
                return;
            }
            case 2: {
                switch (baseY2) {
                    case 2:
                        enemyAnimIndex = 17;
                        break;
                    case 3:
                        enemyAnimIndex = 26;
                        break;
                    default:
                        enemyAnimIndex = 8;
                        break;
                }
                animId = 6;
                animPhase = 1;
                enemyFrame = 1;
                return;
            }
            case 3: {
                switch (baseY2) {
                    case 2:
                        enemyAnimIndex = 18;
                        break;
                    case 3:
                        enemyAnimIndex = 27;
                        break;
                    default:
                        enemyAnimIndex = 9;
                        break;
                }
                animId = 7;
                animPhase = 1;
                enemyFrame = 1;
                return;
            }
            case 4: {
                switch (baseY2) {
                    case 0:
                        animId = 11;
                        enemyAnimIndex = 0;
                        break;
                    case 1:
                        animId = 12;
                        enemyAnimIndex = 1;
                        break;
                    case 2:
                        animId = 13;
                        enemyAnimIndex = 11;
                        break;
                    case 3:
                        animId = 14;
                        enemyAnimIndex = 20;
                        break;
                }
                animPhase = 1;
                enemyFrame = 1;
                return;
            }
            case 5: {
                switch (baseY2) {
                    case -1: {
                        animId = 22;
                        break;
                    }
                    case 0:
                    case 1: {
                        animId = 23;
                        enemyAnimIndex = 29;
                        break;
                    }
                    case 2: {
                        animId = 26;
                        enemyAnimIndex = 30;
                        break;
                    }
                    case 3: {
                        animId = 26;
                        enemyAnimIndex = 31;
                        break;
                    }
                }
                enemyFrame = 1;
                animPhase = 1;
                return;
            }
            case 6: {
                animId = 23;
                animPhase = 1;
                return;
            }
            case 7: {
                animId = 27;
                animPhase = 1;
                return;
            }
            case 8: {
                animId = 28;
                animPhase = 1;
                return;
            }
            case 9: {
                switch (baseY2) {
                    case 2:
                        animId = 9;
                        enemyAnimIndex = 16;
                        break;
                    case 3:
                        animId = 10;
                        enemyAnimIndex = 25;
                        break;
                    default:
                        animId = 8;
                        enemyAnimIndex = 7;
                        break;
                }
                animPhase = 1;
                enemyFrame = 1;
                return;
            }
            case 10: {
                switch (baseY2) {
                    case 0:
                        animId = 15;
                        enemyAnimIndex = 2;
                        break;
                    case 1:
                        animId = 16;
                        enemyAnimIndex = 3;
                        break;
                    case 2:
                        animId = 17;
                        enemyAnimIndex = 12;
                        break;
                    case 3:
                        animId = 18;
                        enemyAnimIndex = 21;
                        break;
                }
                animPhase = 1;
                enemyFrame = 1;
                return;
            }
            case 11: {
                animId = 24;
                animPhase = 1;
                return;
            }
            case 12: {
                animId = 25;
                animPhase = 1;
                return;
            }
            case 13: {
                switch (baseY2) {
                    case 2:
                        enemyAnimIndex = 15;
                        break;
                    case 3:
                        enemyAnimIndex = 24;
                        break;
                    default:
                        enemyAnimIndex = 6;
                        break;
                }
                animId = 19;
                animPhase = 1;
                enemyFrame = 1;
                return;
            }
            case 14: {
                switch (baseY2) {
                    case 2:
                        animId = 1;
                        enemyAnimIndex = 14;
                        break;
                    case 3:
                        animId = 2;
                        enemyAnimIndex = 23;
                        break;
                    default:
                        enemyAnimIndex = 5;
                        animId = 0;
                        break;
                }
                animPhase = 1;
                enemyFrame = 1;
                return;
            }
            case 15: {
                animId = 0;
                animPhase = 1;
                return;
            }
            case 16: {
                switch (baseY2) {
                    case 2:
                        animId = 1;
                        enemyAnimIndex = 14;
                        break;
                    case 3:
                        animId = 2;
                        enemyAnimIndex = 23;
                        break;
                    default:
                        animId = 0;
                        enemyAnimIndex = 5;
                        break;
                }
                animPhase = 1;
                enemyFrame = 1;
                return;
            }
            case 17: {
                switch (baseY2) {
                    case 2:
                        enemyAnimIndex = 19;
                        break;
                    case 3:
                        enemyAnimIndex = 28;
                        break;
                    default:
                        enemyAnimIndex = 10;
                        break;
                }
                // Entering 17 from state 7 or 8 releases the hold, as the other exits from those
                // states do.
                if (introStep == 7 || introStep == 8) {
                    resetHold();
                }
                animId = 20;
                animPhase = 1;
                enemyFrame = 1;
                return;
            }
            case 18: {
                animId = 21;
                animPhase = 1;
                return;
            }
            case 19: {
                switch (baseY2) {
                    case 2:
                        animId = 4;
                        enemyAnimIndex = 13;
                        break;
                    case 3:
                        animId = 5;
                        enemyAnimIndex = 22;
                        break;
                    default:
                        animId = 3;
                        enemyAnimIndex = 4;
                        break;
                }
                animPhase = 1;
                enemyFrame = 1;
                return;
            }
            case 20: {
                switch (baseY2) {
                    case 2:
                        animId = 1;
                        enemyAnimIndex = 14;
                        break;
                    case 3:
                        animId = 2;
                        enemyAnimIndex = 23;
                        break;
                    default:
                        animId = 0;
                        enemyAnimIndex = 5;
                        break;
                }
                animPhase = 1;
                enemyFrame = 1;
                return;
            }
            case 21: {
                if (baseY2 == -1) {
                    animId = 25;
                } else {
                    if (baseY2 == 0
                        || baseY2 == 1) {
                        animId = 23;
                        enemyAnimIndex = 29;
                    } else {
                        animId = 26;
                        if (baseY2 == 2) {
                            enemyAnimIndex = 30;
                        } else {
                            enemyAnimIndex = 31;
                        }
                    }
                    // When baseY2 is not -1, state 11 later hands back to state 0 rather than to
                    // the state it was entered from.
                    introStep = 0;
                }
                // States 21 and 22 are entry points only. They pick animations, then store 11 or 5
                // directly as the current state without resetting animPhase or enemyFrame.
                airTime = 11;
                return;
            }
            case 22: {
                if (baseY2 != -1
                    && baseY2 != 0
                    && baseY2 != 1) {
                    animId = 26;
                    if (baseY2 == 2) {
                        enemyAnimIndex = 30;
                    } else {
                        enemyAnimIndex = 31;
                    }
                } else {
                    animId = 23;
                    if (baseY2 == 0
                        || baseY2 == 1) {
                        enemyAnimIndex = 29;
                    }
                }
                airTime = 5;
            }
        }
    }


    /**
     * Runs action n unless its bit in disabledMask is set; for example, mask 0x4 blocks action 2.
     * The facingDir parameter hides the static field, so the field is written as
     * TBIMidlet.facingDir. pollInput passes -1, 0 or 1.
     */
    private static void handleAction(final int n, final int facingDir) {

        if ((disabledMask & (1 << n)) != 0x0) {
            return;
        }
        // True only in state 7 when the low two bits of animPhase are zero. At that point several
        // actions may leave state 7, each calling resetHold first.
        final boolean b = airTime == 7 && (animPhase & 0x3) == 0x0;
        switch (n) {
            case 0: {
                if (airTime != 9 && !b) {
                    break;
                }
                if (b) {
                    resetHold();
                }
                setState(0);
                return;
            }
            case 1: {
                if (airTime != 0 && airTime != 9 && !b) {
                    if (airTime == 1) {
                        TBIMidlet.facingDir = facingDir;
                        // In 16.16 fixed point, 4404008 is about 67.2 per unit of frameTime;
                        // facingDir supplies the sign.
                        dropOffset = TBIMidlet.facingDir * 4404008;
                        // Fixed-point (16.16) position, rounded to whole pixels
                        moveTo((baseX + (int) (frameTime * dropOffset >> 16) + 32768) >> 16, playerY);
                        if (isArrived()) {
                            setState(0);
                        }
                        return;
                    }
                    break;
                }
                if (TBIMidlet.facingDir == facingDir) {
                    if (b) {
                        resetHold();
                        setState(0);
                        return;
                    }
                    dropOffset = facingDir * 4404008;
                    moveTo((baseX + (int) (frameTime * dropOffset >> 16) + 32768) >> 16, playerY);
                    // State 1 is entered only if isArrived() is false after the move. While
                    // already in state 1, a true result above returns to state 0.
                    if (!isArrived()) {
                        setState(1);
                    }
                    return;
                }
                if (b) {
                    resetHold();
                    setState(0);
                    return;
                }
                TBIMidlet.facingDir = facingDir;
                return;
            }
            case 4: {
                if (airTime != 9 && airTime != 0 && airTime != 1) {
                    break;
                }
                // inputLocked was set by holdDown just before this call in the same pollInput
                // pass.
                if (facingDir == 0 && inputLocked && baseY2 == -1) {
                    break;
                }
                if (facingDir == 0) {
                    TBIMidlet.dropOffset = 0;
                    // From state 9, a jump with no direction does nothing and stays in state 9.
                    // Action 0, tried next in pollInput, then moves to state 0.
                    if (airTime == 9) {
                        return;
                    }
                } else {
                    TBIMidlet.facingDir = facingDir;
                    dropOffset = facingDir * 4404008;
                }
                // Upward start value, about -179.2 in 16.16. updateState moves from state 2 to 3
                // once gravity reaches zero or more.
                gravity = -11744040;
                moveTo((baseX + (int) (frameTime * TBIMidlet.dropOffset >> 16) + 32768) >> 16, playerY);
                if (!isArrived()) {
                    setState(2);
                }
                return;
            }
            case 5: {
                setState(3);
                if (facingDir == 0) {
                    dropOffset = 0;
                    return;
                }
                TBIMidlet.facingDir = facingDir;
                dropOffset = facingDir * 4404008;
                return;
            }
            case 6: {
                if (airTime != 0 && airTime != 1 && !b) {
                    break;
                }
                if (b) {
                    resetHold();
                }
                dropOffset = 0;
                setState(9);
                return;
            }
            case 7: {
                if (attackRange2 > 0 && !inputLocked) {
                    if (airTime == 0) {
                        rotatePending = true;
                        setState(4);
                        return;
                    }
                    if (airTime == 9) {
                        rotatePending = true;
                        setState(10);
                        return;
                    }
                    break;
                }
                break;
            }
            case 8: {
                if (baseY2 != -1 && !inputLocked) {
                    break;
                }
                inputLocked = false;
                if (airTime == 0) {
                    clearPending = true;
                    setState(5);
                    return;
                }
                if (airTime == 9) {
                    clearPending = true;
                    if (baseY2 != -1) {
                        // Setting airTime to 0 first makes setState record 0 as introStep, so
                        // state 5 hands back to 0 instead of 9.
                        airTime = 0;
                        setState(5);
                        return;
                    }
                    setState(11);
                    return;
                }
                break;
            }
            case 9: {
                if (baseY2 == -1 && (airTime == 5 || airTime == 11)) {
                    fireHeld = true;
                    return;
                }
                break;
            }
            case 10: {
                if ((airTime == 0 || airTime == 9) && baseY2 == -1 && inputLocked) {
                    if (canSwap()) {
                        setState(7);
                        return;
                    }
                    break;
                } else {
                    break;
                }
            }
            case 11: {
                if (b) {
                    clearPending = true;
                    setState(8);
                    return;
                }
                break;
            }
            case 12: {
                if (airTime != 0 && airTime != 9 && airTime != 1 && !b) {
                    break;
                }
                if (b && facingDir == TBIMidlet.facingDir) {
                    resetHold();
                    setState(0);
                    return;
                }
                if (b) {
                    resetHold();
                }
                TBIMidlet.facingDir = facingDir;
                // In 16.16, 6605984 is about 100.8, roughly 1.5 times the 67.2 walking rate.
                dropOffset = TBIMidlet.facingDir * 6605984;
                moveTo((baseX + (int) (frameTime * dropOffset >> 16) + 32768) >> 16, playerY);
                if (!isArrived()) {
                    setState(13);
                }
                return;
            }
            case 13: {
                // cursorIndex is assigned only when the state check passes, because of
                // short-circuit evaluation. A negative result from findTankAt blocks the action.
                if ((airTime != 1 && airTime != 0 && !b) || (cursorIndex = findTankAt()) < 0) {
                    break;
                }
                if (b) {
                    resetHold();
                }
                dropOffset = 0;
                int n2 = TBIMidlet.playerX;
                // Kinds other than 0, 1 and 2 leave the target at the current playerX.
                switch (TBIMidlet.levelTiles[0 + cursorIndex * 3]) {
                    case 0: {
                        n2 = TBIMidlet.mapCoords[TBIMidlet.levelTiles[cursorIndex * 3 + 1]];
                        break;
                    }
                    case 1: {
                        n2 = TBIMidlet.mapLayers[TBIMidlet.levelTiles[cursorIndex * 3 + 1]][0];
                        break;
                    }
                    case 2: {
                        n2 = TBIMidlet.mapLayers[TBIMidlet.levelTiles[cursorIndex * 3 + 1]][2];
                        break;
                    }
                }
                placeAt(n2, TBIMidlet.groundY);
                setState(14);
                return;
            }
            case 14: {
                if (airTime != 15) {
                    break;
                }
                // Kind 1 and kind 2 mirror each other. Kind 1 reads row entries 3 and 2 and steps
                // cursorIndex forward; kind 2 reads entries 1 and 0 and steps it back.
                if (TBIMidlet.levelTiles[cursorIndex * 3] == 1) {
                    // A row value below 118 selects groundY 106, otherwise 224. ceilingY then sits
                    // 96 above it, at 10 or 128.
                    if (TBIMidlet.mapLayers[TBIMidlet.levelTiles[cursorIndex * 3 + 1]][3] < 118) {
                        TBIMidlet.groundY = 106;
                    } else {
                        TBIMidlet.groundY = 224;
                    }
                    TBIMidlet.ceilingY = TBIMidlet.groundY - 96;
                    centerCamera();
                    placeAt(TBIMidlet.mapLayers[TBIMidlet.levelTiles[cursorIndex * 3 + 1]][2], TBIMidlet.groundY);
                    ++cursorIndex;
                } else if (TBIMidlet.levelTiles[cursorIndex * 3] == 2) {
                    if (TBIMidlet.mapLayers[TBIMidlet.levelTiles[cursorIndex * 3 + 1]][1] < 118) {
                        TBIMidlet.groundY = 106;
                    } else {
                        TBIMidlet.groundY = 224;
                    }
                    TBIMidlet.ceilingY = TBIMidlet.groundY - 96;
                    centerCamera();
                    placeAt(TBIMidlet.mapLayers[TBIMidlet.levelTiles[cursorIndex * 3 + 1]][0], TBIMidlet.groundY);
                    --cursorIndex;
                }
                steerTank(cursorIndex);
                setState(16);
                return;
            }
            case 15: {
                if (airTime != 0 && airTime != 9) {
                    break;
                }
                if ((clearColorFlag = findNearestTarget()) < 0) {
                    break;
                }
                clearPending = true;
                fireHeld = false;
                if (airTime == 9) {
                    setState(21);
                    return;
                }
                setState(22);
                return;
            }
        }
    }

    private static void updateState() {
        // The low two bits of animPhase being zero is the signal used below to leave a state.
        // setState stores 1 in animPhase, so those bits start nonzero on entry.
        final int n = animPhase & 0x3;
        switch (airTime) {
            case 2: {
                if (gravity >= 0) {
                    setState(3);
                    return;
                }
                break;
            }
            case 4:
            case 10: {
                // This block runs once per entry because it clears rotatePending.
                if (rotatePending && (animPhase & 0xFFFC) >> 2 >= 0) {
                    prepareShot();
                    // costTable and reloadTable are indexed by baseY2, so baseY2 must be 0 to 3
                    // here. For example, baseY2 = 3 costs 1 and gives a coinThreshold of 7.
                    int n2 = TBIMidlet.costTable[baseY2];
                    coinsLeft = n2;
                    coinThreshold = reloadTable[baseY2];
                    rotatePending = false;
                    // When this brings attackRange2 to 0, the next setState out of this state runs
                    // spawnCar and sets baseY2 to -1.
                    attackRange2 -= n2;
                    TBIMidlet.dirtyFlags |= 4;
                }
                if (n == 0) {
                    setState(introStep);
                    return;
                }
                break;
            }
            case 5: {
                // Fires once per entry; clearColorFlag goes back to -1 so later updates skip this.
                if (clearColorFlag >= 0 && canCommit()) {
                    fireSprite(clearColorFlag, TBIMidlet.facingDir, animId == 25);
                    clearColorFlag = -1;
                }
                if (n == 0) {
                    if (baseY2 == -1 && fireHeld) {
                        if (canRetreat()) {
                            setState(6);
                        } else {
                            fireHeld = false;
                            setState(introStep);
                        }
                    } else {
                        setState(introStep);
                    }
                }
                advanceTimers();
                return;
            }
            case 6: {
                if (n == 0) {
                    setState(0);
                }
                advanceTimers();
                return;
            }
            case 7: {
                // State 7 releases the hold and returns to state 0 after more than 2000 ticks.
                if (stateTicks > 2000) {
                    resetHold();
                    setState(0);
                    return;
                }
                break;
            }
            case 8: {
                // This runs once, from animation frame 1 onward (the bits above the low two),
                // because clearPending is cleared at the end. slotIndex must be set before
                // loadState, and the energy change is made between loadState and saveState.
                if (clearPending && (animPhase & 0xFFFC) >> 2 >= 1) {
                    slotIndex = cachedX;
                    loadState();
                    spawnEffect(1, TBIMidlet.facingDir, TBIMidlet.posX + -8 * TBIMidlet.direction, TBIMidlet.baseY - 35);
                    // gameMode2 7 spends 1 energy and gameMode2 3 spends 3, each with its own
                    // bulletSpeedLimit. Any other mode spends all remaining energy and leaves
                    // bulletSpeedLimit unchanged.
                    if (TBIMidlet.gameMode2 == 7) {
                        consumeEnergy(1);
                        TBIMidlet.bulletSpeedLimit = 3000;
                    } else if (TBIMidlet.gameMode2 == 3) {
                        consumeEnergy(3);
                        TBIMidlet.bulletSpeedLimit = 1500;
                    } else {
                        consumeEnergy(TBIMidlet.energy);
                    }
                    saveState();
                    resetHold();
                    clearPending = false;
                }
                if (n == 0) {
                    setState(0);
                    return;
                }
                break;
            }
            case 11: {
                if (clearColorFlag >= 0 && canCommit()) {
                    fireSprite(clearColorFlag, TBIMidlet.facingDir, animId == 25);
                    clearColorFlag = -1;
                }
                if (n == 0) {
                    if (fireHeld) {
                        if (canRetreat()) {
                            fireHeld = true;
                            setState(12);
                        } else {
                            fireHeld = false;
                            setState(introStep);
                        }
                    } else {
                        setState(introStep);
                    }
                }
                advanceTimers();
                return;
            }
            case 12: {
                if (n == 0) {
                    setState(9);
                }
                advanceTimers();
                return;
            }
            case 13: {
                if (n == 0) {
                    dropOffset = 0;
                    setState(9);
                    return;
                }
                break;
            }
            case 14: {
                if ((TBIMidlet.levelTiles[cursorIndex * 3 + 2] & 0x3) == 0x0) {
                    setState(15);
                    return;
                }
                break;
            }
            case 15: {
                // Kind 0 entries wait for the key in pollInput. Other kinds continue by themselves
                // after more than 1000 ticks, the same way that key would.
                if (TBIMidlet.levelTiles[cursorIndex * 3 + 0] != 0 && stateTicks > 1000) {
                    handleAction(14, 0);
                    return;
                }
                break;
            }
            case 16: {
                // Once the bits above the low two of the entry's flags word exceed 2, state 16
                // ends and cursorIndex returns to -1.
                if ((TBIMidlet.levelTiles[cursorIndex * 3 + 2] & 0xFFFC) >>> 2 > 2) {
                    setState(0);
                    cursorIndex = -1;
                    return;
                }
                break;
            }
            case 17: {
                if (n == 0) {
                    // State 17 leads to 18 when ammo is used up, otherwise back to 3 with a
                    // cooldown of 1500.
                    if (TBIMidlet.ammo <= 0) {
                        setState(18);
                        return;
                    }
                    cooldown = 1500;
                    setState(3);
                    return;
                } else {
                    break;
                }
            }
            case 18: {
                if (n == 0) {
                    TBIMidlet.dropOffset = 0;
                    TBIMidlet.finished = true;
                    break;
                }
                final int n2 = (animPhase & 0xFFFC) >>> 2;
                // Push back against the facing direction only while on the ground. 1835008 is 28.0
                // in 16.16 for frames 0 to 2, and 917504 is 14.0 for frames 3 and 4; after that
                // the value is zero.
                if (n2 <= 2 && TBIMidlet.playerY == TBIMidlet.groundY) {
                    TBIMidlet.dropOffset = 1835008 * -TBIMidlet.facingDir;
                    break;
                }
                if (n2 <= 4 && TBIMidlet.playerY == TBIMidlet.groundY) {
                    TBIMidlet.dropOffset = 917504 * -TBIMidlet.facingDir;
                    break;
                }
                TBIMidlet.dropOffset = 0;
                break;
            }
            case 19: {
                // On levels flagged in invulnerableLevels, the state ends once playerX reaches
                // comboCount, provided finished2 is false. On other levels, playerX must also be
                // no further right than mapCoords[cameraTop]. Otherwise the player keeps walking
                // right.
                if (TBIMidlet.playerX >= TBIMidlet.comboCount
                    && (TBIMidlet.invulnerableLevels[TBIMidlet.gameMode2]
                        || TBIMidlet.playerX <= TBIMidlet.mapCoords[TBIMidlet.cameraTop])
                    && (!TBIMidlet.invulnerableLevels[TBIMidlet.gameMode2]
                        || !TBIMidlet.finished2)) {
                    if (TBIMidlet.invulnerableLevels[TBIMidlet.gameMode2]
                        && (!TBIMidlet.invulnerableLevels[TBIMidlet.gameMode2]
                        || TBIMidlet.finished2)) {
                        break;
                    }
                    TBIMidlet.dropOffset = 0;
                    setState(20);
                    break;
                }
                TBIMidlet.facingDir = 1;
                TBIMidlet.dropOffset = TBIMidlet.facingDir * 4404008;
                if (!TBIMidlet.invulnerableLevels[TBIMidlet.gameMode2]
                    && TBIMidlet.playerX > TBIMidlet.mapCoords[TBIMidlet.cameraTop] + 5
                    && TBIMidlet.canDrop && !TBIMidlet.dropPending) {
                    // dropPending makes queueMove run at most once while it stays true.
                    TBIMidlet.dropPending = true;
                    queueMove(cursorRow, 1);
                    break;
                }
                break;
            }
            case 20: {
                // After more than 2000 ticks in state 20, clearing disabledMask re-enables every
                // action.
                if (stateTicks > 2000) {
                    setState(0);
                    TBIMidlet.disabledMask = 0;
                    break;
                }
                break;
            }
        }
    }

    // Maps held and newly pressed keys to actions.
    private static void pollInput() {
        final int heldKeys = GameHost.heldKeys;
        final int stateTime = GameHost.stateTime;
        if ((stateTime & 0x1800) != 0x0) {
            nextState = 7;
        }
        // In state 15, these bits skip the wait that updateState ends after 1000 ticks.
        if (airTime == 15 && (stateTime & 0x3E7FC) != 0x0) {
            handleAction(14, 0);
        }
        // In state 9, turning reacts only to stateTime bits; in other states it follows heldKeys
        // on every call.
        if (airTime == 9) {
            if ((stateTime & 0x2020) != 0x0) {
                handleAction(1, -1);
            } else if ((stateTime & 0x4080) != 0x0) {
                handleAction(1, 1);
            }
        } else if ((heldKeys & 0x2020) != 0x0) {
            handleAction(1, -1);
        } else if ((heldKeys & 0x4080) != 0x0) {
            handleAction(1, 1);
        }
        // 0x60A0 is 0x2020 | 0x4080, covering both direction groups. Releasing all of them ends
        // state 1 and stops its drift.
        if (airTime == 1 && (heldKeys & 0x60A0) == 0x0) {
            setState(0);
            dropOffset = 0;
        }
        if ((stateTime & 0x10200) != 0x0) {
            handleAction(6, 0);
        }
        // Order matters here. Each action checks airTime, so once one of them changes state, the
        // later ones fail their checks. Action 0 comes after action 4 to cover a no-direction jump
        // from state 9, which does nothing.
        if ((stateTime & 0x8008) != 0x0) {
            inputLocked = holdDown(true);
            handleAction(13, 0);
            handleAction(10, 0);
            handleAction(4, 0);
            handleAction(0, 0);
        } else if ((stateTime & 0x4) != 0x0) {
            handleAction(4, -1);
        } else if ((stateTime & 0x10) != 0x0) {
            handleAction(4, 1);
        }
        if ((stateTime & 0x100) != 0x0) {
            handleAction(12, -1);
        } else if ((stateTime & 0x400) != 0x0) {
            handleAction(12, 1);
        }
        // The same ordering rule applies. Action 8 goes ahead when baseY2 is -1 or when
        // canRetreat() has just set inputLocked, and it clears inputLocked.
        if ((stateTime & 0x20040) != 0x0) {
            inputLocked = canRetreat();
            handleAction(15, 0);
            handleAction(11, 0);
            handleAction(9, 0);
            handleAction(8, 0);
            handleAction(7, 0);
        }
    }

}
