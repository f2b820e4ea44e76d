import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * All game state is static, so the canvas works as one shared instance. The screen is 176 by 208,
 * and the play area covers rows 16 to 186.
 */
public final class GameCanvas extends Canvas implements Runnable {
    public static int screenState;
    public static boolean running;
    public static int frameDelay;
    public static int keyCode;
    public static int fadeFrom;
    public static int fadeTo;
    public static int fadeSpeed;
    public static String statusText;
    public static Random random;
    public static boolean soundEnabled;
    public static boolean vibrationEnabled;
    public static int tickCount;
    public static long lastFrameTime;
    public static String messageText;
    public static int menuIndex;
    public static int menuOffset;
    public static int menuCount;
    public static int menuTop;
    public static int overlayState;
    public static Actor crosshair;
    public static int scoreDisplay;
    public static int zoomValue;
    public static int scrollSpeed;
    public static int cameraX;
    public static int cameraY;
    public static int cameraTargetX;
    public static int cameraTargetY;
    public static int shakeX;
    public static int shakeY;
    public static int shakeTime;
    public static int flashTime;
    public static int flashColor;
    public static int bonusTime;
    public static int comboCount;
    public static int comboTimer;
    public static int bestCombo;
    public static boolean levelLoaded;
    public static boolean levelComplete;
    public static boolean levelFailed;
    public static boolean showIntro;
    public static int hudSlide;
    public static int hudOffset;
    public static String levelName;
    public static int recoilX;
    public static int recoilY;
    public static int[] levelScores;
    public static int[] levelTimes;
    public static int[] levelStars;
    public static Actor cursorSprite;
    public static int[] settings;
    public static long randomSeed;
    public static final int[] clipSize;
    public static SpriteSheet font;
    public static SpriteSheet smallFont;
    public static int shotsFired;
    public static int shotsHit;
    public static int[] objectiveCounts;
    public static int[] objectiveProgress;
    public static int[] bonusCounts;
    public static int[] penaltyCounts;
    public static int panelState;
    /**
     * Panel slide height: 0 when closed, 24 when open.
     */
    public static int panelHeight;
    public static int fireCooldown;
    public static int moveFlags;
    public static boolean quietTransition;
    public static boolean panelOpen;
    public static boolean reloading;
    public static int switchTimer;
    public static int reloadTimer;
    public static int reloadSpeed;
    public static boolean reloadSoundPending;
    public static boolean weaponSwitched;
    public static boolean targetInSight;
    public static boolean shotFired;
    public static boolean shotHit;
    public static int handSide;
    public static int invertControls;
    public static int currentWeapon;
    public static int[] clipAmmo;
    public static int[] reserveAmmo;
    public static boolean[] laneThreats;
    public static boolean enemyVisible;
    public static boolean enemyAttacking;
    public static boolean zoomed;
    /**
     * Runs from 0 to 48, where 48 is at rest.
     */
    public static int zoomAnim;
    public static int gameTicks;
    public static int gameState;
    public static int missionId;
    public static int sceneId;
    public static int savedSceneId;
    /**
     * Negative means no scene change is queued.
     */
    public static int pendingScene;
    public static int pendingDelay;
    public static int targetHealth;
    public static int displayedHealth;
    public static Actor targetedActor;
    public static Actor specialActor;
    public static Actor partner;
    public static Actor escort;
    public static Actor muzzleFlash;
    public static Actor arrowIndicator;
    public static Actor impactMarker;
    public static int objectiveGoal;
    public static int hudBounce;
    public static final int[][] enemyStatRanges;
    public static int letterboxHeight;
    public static int letterboxTarget;
    public static int letterboxSpeed;
    public static boolean idleTimeout;
    public static final int[] reloadTimes;
    public static short[][] spawnPoints;
    public static int spawnPointCount;
    public static int idleTicks;
    public static SpriteSheet[] sheets;
    public static boolean inputEnabled;
    public static boolean idle;
    public static int blinkValue;
    public static int blinkState;
    public static long blinkTimer;
    public static int specialType;
    public static int specialCount;
    public static int pendingEffect;
    public static boolean tutorialMode;
    public static Graphics graphics;
    /**
     * Bit set of pending redraws; -1 marks everything.
     */
    public static int dirtyFlags;
    public static int clipCache;
    public static int difficulty;
    /**
     * One bit per weapon slot, 0 to 4.
     */
    public static int weaponsOwned;
    public static int dialogId;
    public static int trackParam;
    public static int currentTrack;
    public static int keysHeld;
    public static int keysPressed;
    public static int keysReleased;
    public static Actor actorList;
    public static Actor lastCreated;
    public static Actor[] hitActors;
    public static int hitActorCount;
    public static Actor alertActor;
    public static Actor warningActor;

    // Points an arrow at a threat that is off screen, on the side where it is.
    private static void drawOffscreenArrows() {
        Actor actor;
        // In scene 21 the special actor takes the alert actor's place. An off-screen alert returns
        // early, so its arrow takes priority over the warning arrow.
        if ((actor = sceneId == 21 ? specialActor : alertActor) != null && !actor.visible) {
            int dx;
            // 88 is half the 176-pixel screen width; the arrow is pinned to the left or right
            // edge.
            if ((dx = actor.x - 88) < 0) {
                arrowIndicator.setFrame(4);
                arrowIndicator.setPosition(1, 75);
            } else {
                arrowIndicator.setFrame(5);
                arrowIndicator.setPosition(174, 75);
            }
            arrowIndicator.paint(graphics);
            return;
        }
        Actor warning;
        if ((warning = warningActor) != null && !warning.visible) {
            int dx;
            if ((dx = warning.x - 88) < 0) {
                // Difficulty 1 has its own pair of warning arrow frames.
                arrowIndicator.setFrame(difficulty == 1 ? 7 : 2);
                arrowIndicator.setPosition(1, 75);
            } else {
                arrowIndicator.setFrame(difficulty == 1 ? 8 : 3);
                arrowIndicator.setPosition(174, 75);
            }
            arrowIndicator.paint(graphics);
        }
    }

    private static void handleInput() {
        // held keys are turned into up, down, left and right move flags
        if ((keysHeld & 0x1092) != 0) {
            moveFlags |= 1;
        }
        if ((keysHeld & 0x2248) != 0) {
            moveFlags |= 2;
        }
        if ((keysHeld & 0x40e) != 0) {
            // A nonzero invertControls swaps bits 4 and 8.
            if (invertControls == 0) {
                moveFlags |= 4;
            } else {
                moveFlags |= 8;
            }
        }
        if ((keysHeld & 0xb80) != 0) {
            if (invertControls == 0) {
                moveFlags |= 8;
            } else {
                moveFlags |= 4;
            }
        }
        if ((keysHeld & 0x80000) != 0) {
            if (specialType == 2) {
                // With no specials left, the key shows a message instead. With some left, a throw
                // waits until no grenade is active.
                if (specialCount > 0) {
                    if (Actor.activeGrenades == 0) {
                        if (difficulty != 2) {}
                        playSound(-2);
                        specialCount--;
                        spawnActor(2, -1, -1, randomInt(100) < 50 ? 1 : 0);
                        // The new grenade is placed from world parameters 0 and 1 and counted in
                        // activeGrenades, which isIdleAllowed and canThrowSpecial both test.
                        lastCreated.x = lastCreated.toScreenX(lastCreated.params[0]);
                        lastCreated.y = lastCreated.toScreenY(lastCreated.params[1]);
                        Actor.activeGrenades++;
                    }
                    dirtyFlags |= 0x4000;
                } else {
                    showMessage(text(222), 88, 104, -4, 12, false);
                }
            } else if (specialType == 1 && sceneId != 13 && partner != null) {
                partner.act();
            }
            refreshHud();
        }
        // Scene 13 keeps the panel closed.
        if (sceneId == 13) {
            panelOpen = false;
        } else if ((keysPressed & 1) != 0 && sceneId != 22) {
            // zoomAnim 48 is the resting value; resetting it to 0 replays the zoom animation
            // instead of toggling the panel.
            if (zoomed && zoomAnim == 48) {
                zoomAnim = 0;
            } else if (panelHeight <= 0 || panelHeight >= 20) {
                panelOpen = !panelOpen;
                hudSlide = 0;
            }
        }
        updateWeapon();
        updateAim();
    }

    private static void drawScene() {
        graphics.setClip(0, 16, 176, 171);
        graphics.setColor(0);
        // Clears a strip 2 pixels taller than the panel at the bottom of the play area, which ends
        // at row 187.
        graphics.fillRect(0, 187 - panelHeight - 2, 176, panelHeight + 2);
        for (Actor actor = actorList; actor != null; actor = actor.next) {
            actor.paint(graphics);
        }
        Actor.highlightPass = false;
        drawEffects(graphics, null);
        impactMarker.render();
        drawWeaponOverlay();
        if (currentScene() == 4) {
            sheets[22].drawFrame(0, 88, 194 + hudBounce, 0);
        }
    }

    private static void render() {
        clipCache = -1;
        clipTo(graphics, 0, 16, 176, 171);
        // Bit 0x200 requests a full scene repaint and bit 0x400 the ammo panel; each bit is
        // cleared once drawn.
        if ((dirtyFlags & 0x200) != 0) {
            clipTo(graphics, 0, 16, 176, 171);
            if (letterboxHeight > 0) {
                // limit the clip to the area between the letterbox bars
                int clipX = graphics.getClipX();
                int clipY = graphics.getClipY();
                int clipWidth = graphics.getClipWidth();
                int clipHeight = graphics.getClipHeight();
                int left = 0;
                int top = letterboxHeight;
                int right = 176;
                // This works out to 208 - letterboxHeight, the top of the lower bar. With bars of
                // 20 and the default clip, the scene is clipped to rows 20 to 186.
                int bottom = letterboxHeight + (208 - 2 * letterboxHeight);
                if (0 < clipX) {
                    left = clipX;
                }
                if (letterboxHeight < clipY) {
                    top = clipY;
                }
                if (176 > clipX + clipWidth) {
                    right = clipX + clipWidth;
                }
                if (bottom > clipY + clipHeight) {
                    bottom = clipY + clipHeight;
                }
                clipTo(graphics, left, top, right - left, bottom - top);
            }
            drawScene();
            // The status bar lies outside the play area, so it is drawn with a full-screen clip
            // before the play-area clip is restored for the crosshair.
            clipTo(graphics, 0, 0, 176, 208);
            drawStatusBar(graphics);
            clipTo(graphics, 0, 16, 176, 171);
            drawCrosshair(graphics);
            drawLetterbox();
            // With an overlay showing, a full redraw also repaints the ammo panel.
            if (overlayState != 0) {
                dirtyFlags |= 0x400;
            }
            dirtyFlags &= ~0x200;
        }
        if ((dirtyFlags & 0x400) != 0) {
            drawAmmoPanel();
            dirtyFlags &= ~0x400;
        }
        flushGraphics();
        // The start prompt is painted after flushGraphics, not before it.
        drawStartPrompt();
    }

    private static void drawStartPrompt() {
        if (sceneId == -1 && overlayState == 0 && !quietTransition) {
            drawBanner(graphics, 0, 104, 13, 13, 80);
            font.setPalette(2);
            font.drawString(text(40), 88, 104, 3);
            font.setPalette(0);
        }
    }

    private static void startLetterbox(int height, int speed, int target) {
        letterboxHeight = height;
        letterboxSpeed = speed;
        letterboxTarget = target;
    }

    private static void updateLetterbox() {
        if (letterboxSpeed != 0) {
            if (letterboxSpeed < 0) {
                // Bars that shrink uncover scene pixels, so the scene is marked for redraw on
                // every step.
                dirtyFlags |= 0x200;
            }
            letterboxHeight += letterboxSpeed;
            if (letterboxHeight > letterboxTarget && letterboxSpeed > 0
                    || letterboxHeight < letterboxTarget && letterboxSpeed < 0) {
                letterboxHeight = letterboxTarget;
                letterboxSpeed = 0;
                // Reaching the target sets every dirty bit, so the whole screen is repainted.
                // Height 0 with speed 6 and target 20 steps 6, 12, 18, then 24 is clamped to 20.
                dirtyFlags = -1;
            }
        }
    }

    private static void drawLetterbox() {
        if (letterboxHeight != 0) {
            // The top byte is alpha, which setColor ignores, so this is opaque black.
            graphics.setColor(-16777216);
            graphics.fillRect(0, 0, 176, letterboxHeight);
            graphics.fillRect(0, 208 - letterboxHeight, 176, letterboxHeight);
        }
    }

    private static void updateActors() {
        // now and then bring in another type 17 enemy from outside the screen
        if (Actor.aliveEnemies <= Actor.maxEnemies / 2 - 1 && gameTicks % 120 == 0 && randomInt(100) < 25
                && currentScene() != 21) {
            for (Actor actor = actorList; actor != null; actor = actor.next) {
                // Only the first inactive type 17 actor in the list is reused; no new actor is
                // created.
                if (actor.type == 17 && !actor.active) {
                    actor.reset(0);
                    int direction = Actor.laneDirection(actor.params[6]);
                    int offset;
                    do {
                        // The offset is drawn over the lane's width, shifted left by one screen
                        // width and mirrored by the lane direction.
                        offset = (randomBetween(0, 2 * Actor.laneHalfWidth[actor.params[6]]) - 176) * direction;
                        actor.params[0] = actor.toWorldX(offset);
                        actor.x = offset;
                        actor.params[0] = actor.toWorldX(
                                Actor.lanes[actor.params[6]].clampX(actor, offset, actor.params[1], 3));
                        actor.x = actor.toScreenX(actor.params[0]);
                    } while (offset >= 0 && offset < 176);
                    actor.active = true;
                    break;
                }
            }
        }
        // These flags are rebuilt from scratch every frame before the actor pass.
        for (int lane = 0; lane < 4; lane++) {
            laneThreats[lane] = false;
        }
        enemyVisible = false;
        targetInSight = false;
        enemyAttacking = false;
        for (Actor actor = actorList; actor != null; actor = actor.next) {
            boolean visible = actor.visible;
            if ((actor.type == 2 || actor.type == 17) && actor.active && visible) {
                if (actor.type == 2 && actor.isThreatening()) {
                    laneThreats[actor.params[6]] = true;
                }
                if (partner != null && partner.state != 3 && partner.state != 7) {
                    int lane = partner.params[6];
                    // A partner in state 1 that is changing lanes looks one lane ahead, toward its
                    // target's lane.
                    if (partner.state == 1 && partner.target != null && lane != partner.target.params[6]) {
                        lane += lane < partner.target.params[6] ? 1 : -1;
                    }
                    // Once the partner holds a type 2 or 17 target, that target is kept, so the
                    // first visible match in list order wins. Only an empty target or a type 11
                    // target is replaced.
                    if (actor.params[6] == lane && (partner.target == null || partner.target.type == 11)) {
                        partner.target = actor;
                        Actor.targetFriendly = !actor.hostile;
                    }
                }
            }
            if (actor.type == 17 && actor.active) {
                if (visible) {
                    enemyVisible = true;
                }
                if (actor.params[31] == 1 && visible) {
                    enemyAttacking = true;
                    dirtyFlags |= 0x10;
                }
            }
            if (!targetInSight && actor.shootable && actor.hostile && actor.isWithin(2560, 2560)) {
                targetInSight = true;
            }
        }
        assignTargets();
        // All actors think before any of them updates.
        for (Actor actor = actorList; actor != null; actor = actor.next) {
            actor.think();
        }
        for (Actor actor = actorList; actor != null; actor = actor.next) {
            actor.update();
        }
        muzzleFlash.update();
        arrowIndicator.update();
        updateSpawner();
        targetedActor = findTarget(false, -1);
        impactMarker.advance();
        if (gameState == 11) {
            checkObjectives();
        }
    }

    private static Actor spawnActor(int kind, int lane, int position, int variant) {
        short[] template = Actor.template(kind, lane, position);
        // The new actor is read back through lastCreated rather than through the constructor
        // result.
        new Actor(template);
        switch (kind) {
            case 2:
                {
                    // A negative variant is picked at random; variants 2 and 3 set parameter 19.
                    if (variant < 0) {
                        variant = randomInt(4);
                    }
                    lastCreated.params[19] = variant >= 2 ? 1 : 0;
                    // Difficulty 2 uses stat row 1. It also forces parameter 19 to 1 after
                    // parameters 17 and 18 are set, so variants 0 and 1 still keep 75 there.
                    int row = 0;
                    if (difficulty == 2) {
                        row = 1;
                    }
                    // Variant 0 draws parameter 16 up to one less than bound 1. Variants 1 and 2
                    // draw from bound 1 up to one less than bound 2. Variant 3 draws from bound 2
                    // to bound 3.
                    switch (variant) {
                        case 0:
                            lastCreated.params[16] = randomBetween(enemyStatRanges[row][0], enemyStatRanges[row][1] - 1);
                            break;
                        case 1:
                            lastCreated.params[16] = randomBetween(enemyStatRanges[row][1], enemyStatRanges[row][2] - 1);
                            break;
                        case 2:
                            lastCreated.params[16] = randomBetween(enemyStatRanges[row][1], enemyStatRanges[row][2] - 1);
                            break;
                        case 3:
                            lastCreated.params[16] = randomBetween(enemyStatRanges[row][2], enemyStatRanges[row][3]);
                            break;
                        default:
                            break;
                    }
                    if (lastCreated.params[19] == 1) {
                        int[] params = lastCreated.params;
                        lastCreated.params[17] = 100;
                        params[18] = 100;
                    } else {
                        int[] params = lastCreated.params;
                        lastCreated.params[17] = 75;
                        params[18] = 75;
                    }
                    if (difficulty == 2) {
                        lastCreated.params[19] = 1;
                    }
                    // Only variant 1 counts as a flanker; every other variant of kind 2 counts as
                    // a grunt.
                    if (variant == 1) {
                        Actor.flankerSpawns++;
                        break;
                    }
                    Actor.gruntSpawns++;
                    break;
                }
            default:
                break;
        }
        // Every kind gets its screen x from world parameter 0, but only kind 2 gets stats.
        lastCreated.x = lastCreated.toScreenX(lastCreated.params[0]);
        return lastCreated;
    }

    private static void setTrack(int track, int param) {
        // A repeat of the current track is ignored, and its param is left unchanged.
        if (currentTrack == track) {
            return;
        }
        currentTrack = track;
        trackParam = param;
    }

    private static boolean canPause() {
        if (inputEnabled && sceneId != 13 && !enemyAttacking && !Actor.cutsceneActive && sceneId != -1
                && gameState == 11) {
            return true;
        }
        return false;
    }

    private static void tick() {
        // State 15 freezes everything, including counters and input.
        if (gameState == 15) {
            return;
        }
        tickCount++;
        if (sceneId != -1) {
            // gameTicks counts only while a scene is active, whereas tickCount counts every tick.
            gameTicks++;
        }
        updateLetterbox();
        pollInput();
        // pollInput runs first; then the four move bits are cleared, so handleInput rebuilds them
        // from this tick's keys only.
        moveFlags &= ~0xf;
        shotFired = false;
        shotHit = false;
        // Only the first hitActorCount slots are cleared here.
        for (int index = 0; index < hitActorCount; index++) {
            hitActors[index] = null;
        }
        if (sceneId != -1) {
            // A negative pendingScene means no transition is queued. Input is ignored while one is
            // queued.
            if (pendingScene <= -1) {
                handleInput();
            }
            // Pausing sets state 14 and ends the tick, skipping actors, effects and messages.
            if (canPause() && (keysPressed & 0x8000) != 0) {
                setGameState(14);
                return;
            }
            if (isIdleAllowed()) {
                idle = true;
                // After 240 allowed ticks the idle timeout fires once, switches to state 12 and
                // restarts the count.
                if (idleTicks >= 240) {
                    idleTimeout = true;
                    setGameState(12);
                    showPopup(223, 104, 38, 7);
                    idleTicks = 0;
                }
                idleTicks++;
            }
            if (randomInt(100) < 1) {
                int sound = -1;
                switch (difficulty) {
                    case 0:
                        sound = -2;
                        break;
                    case 1:
                        sound = -2;
                        break;
                    case 2:
                        sound = -2;
                        break;
                    default:
                        break;
                }
                if (sound != -1) {
                    playSound(-2);
                }
            }
            updateActors();
        }
        updateEffects();
        // Displayed health falls 2 per tick toward targetHealth.
        if (targetHealth < displayedHealth) {
            displayedHealth -= 2;
        }
        updateMessages();
        blinkTimer -= 1L;
        if (blinkTimer < 0L) {
            blinkState = blinkState != 0 ? 0 : blinkValue;
            onBlink();
            // The blink state flips between 0 and blinkValue every 80 to 120 ticks.
            blinkTimer = randomBetween(80, 120);
        }
        // No scene redraw is requested while paused in state 14.
        if (needsFullRedraw() && gameState != 14) {
            dirtyFlags |= 0x200;
        }
    }

    private static boolean needsFullRedraw() {
        // Only overlay 0 or 4 lets the scene be redrawn each tick.
        if (overlayState != 0 && overlayState != 4) {
            return false;
        }
        return true;
    }

    private static void startReload() {
        reloading = true;
        // reloadSpeed scales the per-weapon time, with 256 as the neutral value. A reloadTimes
        // entry of 20 gives 20 ticks per round at speed 256 and 10 at speed 512. reloadSpeed must
        // not be zero.
        reloadTimer = (reloadTimes[currentWeapon] << 8) / reloadSpeed;
        if (zoomed) {
            zoomed = false;
        }
        if (currentWeapon != 4) {
            reloadSoundPending = true;
        }
        showMessage(text(206), 88, crosshair.y + 25, 1, 24, false);
    }

    private static void selectWeapon(int weapon, int previous) {
        currentWeapon = weapon;
        // Reselecting the current weapon does nothing.
        if (previous != currentWeapon) {
            weaponSwitched = true;
            switchTimer = 0;
            if (reserveAmmo[currentWeapon] > 0) {
                // An empty clip with rounds in reserve reloads at once. With nothing in either,
                // only the out-of-ammo message shows.
                reloading = clipAmmo[currentWeapon] == 0;
            } else if (clipAmmo[currentWeapon] == 0) {
                showMessage(text(214), 88, crosshair.y + 25, 1, 24, false);
            }
            recoilX = 0;
            recoilY = 0;
            showMessage(new StringBuffer().append(text(221)).append(" ").append(text(220)).append(": ")
                    .append(text(224 + currentWeapon)).toString(), 88, 104, 1, 24, true);
            boolean wasZoomed = zoomed;
            zoomed = currentWeapon == 2 && !reloading;
            // Weapon 2 zooms on selection unless it must reload first. When it zooms, its zoom
            // value is capped at 35328.
            if (zoomed && zoomValue > 35328) {
                zoomValue = 35328;
            }
            if (wasZoomed != zoomed) {
                // Setting 48 ends any running zoom animation whenever the zoom state changes here.
                zoomAnim = 48;
            }
            if (reloading) {
                startReload();
            }
            refreshHud();
            dirtyFlags |= 1;
        }
    }

    // Switches to the next owned weapon, wrapping around the five slots.
    private static void nextWeapon() {
        int previous = currentWeapon;
        int tries = 0;
        do {
            currentWeapon = (currentWeapon + 1) % 5;
            tries++;
        } while ((weaponsOwned & 1 << currentWeapon) == 0 && tries < 5);
        selectWeapon(currentWeapon, previous);
    }

    private static void updateWeapon() {
        if ((keysReleased & 0x40000) != 0) {
            nextWeapon();
        }
        if (weaponSwitched && switchTimer >= 5) {
            weaponSwitched = false;
            dirtyFlags |= 8;
        }
        if (zoomAnim < 48) {
            int level;
            // During the 48-tick zoom animation the HUD slide dips to zero and comes back.
            // zoomAnim 0 gives (24 - 6) * 100 / 24 = 75, anything from 18 to 30 gives 0, and 47
            // gives 70.
            hudSlide = ((level = abs(24 - zoomAnim) - 6) < 0 ? 0 : level) * 100 / 24;
            zoomAnim++;
        } else if (hudSlide < 100) {
            // A single step of 1280 always lifts hudSlide from below 100 to past it, so outside
            // the animation the HUD snaps back in one tick.
            hudSlide += 1280;
        }
        if ((keysHeld & 0x4020) != 0 && !reloading) {
            if ((keysPressed & 0x4020) != 0) {
                // Pressing the key starts a hold timer of 2048 / reloadSpeed ticks, which is 8 at
                // speed 256. Holding until it runs out reloads a partly empty clip; releasing
                // earlier fires below.
                reloadTimer = 2048 / reloadSpeed;
            }
            reloadTimer--;
            if (reloadTimer <= 0) {
                if (clipAmmo[currentWeapon] < clipSize[currentWeapon] && reserveAmmo[currentWeapon] > 0) {
                    startReload();
                }
                refreshHud();
            }
        }
        if ((keysReleased & 0x4020) != 0) {
            int kind = targetKind(crosshair.x, crosshair.y);
            // A kind 0 target still works while reloading; every other kind is ignored until the
            // reload ends.
            if (!panelOpen && (!reloading || kind == 0)) {
                switch (kind) {
                    case -1:
                        // Kind -1 dereferences targetedActor, so it must be non-null whenever
                        // targetKind reports -1.
                        switch (targetedActor.type) {
                            case 26:
                                if (currentScene() == 7) {
                                    if ((targetedActor.flags & 0x400) != 0) {
                                        dialogId = 137;
                                    } else {
                                        dialogId = 136;
                                    }
                                    targetedActor.flags |= 0x200;
                                    setGameState(12);
                                }
                                break;
                            default:
                                break;
                        }
                        break;
                    case 0:
                        if (partner != null) {
                            partner.act();
                        }
                        break;
                    default:
                        if (clipAmmo[currentWeapon] > 0) {
                            zoomAnim = 48;
                            fire();
                        }
                        // This check comes after fire(), so the shot that empties the clip starts
                        // a reload, or a switch to the next weapon, on the same release.
                        if (clipAmmo[currentWeapon] == 0) {
                            if (sceneId == 22 && reserveAmmo[currentWeapon] == 0) {
                                // Scene 22 never runs dry: an empty reserve is refilled to 99
                                // before reloading.
                                reserveAmmo[currentWeapon] = 99;
                                startReload();
                                showMessage(text(171), 88, 104, 1, 24, true);
                                break;
                            }
                            if (reserveAmmo[currentWeapon] > 0) {
                                startReload();
                                break;
                            }
                            showMessage(text(214), 88, crosshair.y + 25, 1, 24, false);
                            nextWeapon();
                        }
                        break;
                }
            } else if (panelOpen && (panelHeight <= 0 || panelHeight >= 20)) {
                panelOpen = false;
            }
        }
        if (reloading) {
            if (clipAmmo[currentWeapon] < clipSize[currentWeapon] && reserveAmmo[currentWeapon] > 0) {
                // Each expiry of the timer moves one round from reserve to clip and restarts the
                // timer. A reload therefore runs until the clip is full or the reserve is empty.
                reloadTimer--;
                if (reloadTimer <= 0) {
                    reserveAmmo[currentWeapon]--;
                    clipAmmo[currentWeapon]++;
                    // The reload sound plays once per reload, on the first round loaded. It never
                    // plays for weapon 4, which startReload leaves unflagged.
                    if (reloadSoundPending) {
                        playReloadSound(-2);
                        reloadSoundPending = false;
                    }
                    reloadTimer = (reloadTimes[currentWeapon] << 8) / reloadSpeed;
                }
            } else {
                reloading = false;
                zoomed = currentWeapon == 2;
                dirtyFlags |= 0xc;
            }
        }
        // The method returns while the cooldown runs, so the panel does not slide during it.
        if (fireCooldown > 0) {
            fireCooldown--;
            return;
        }
        // The panel moves 8 a tick, so opening goes 0, 8, 16, 24 and closing goes 24, 16, 8, 0.
        // Heights of 0 or below and 20 or above are the settled states that the toggles wait for.
        if (panelOpen && panelHeight < 20) {
            panelHeight += 8;
            return;
        }
        if (!panelOpen && panelHeight > 0) {
            panelHeight -= 8;
        }
    }

    private static void fire() {
        if (muzzleFlash.active) {
            muzzleFlash.setState(1);
        }
        if (currentWeapon != 2 && currentWeapon != 4) {
            // Weapons 2 and 4 eject no casing; the others eject at x 40 or 108, depending on
            // handSide.
            spawnCasing(handSide == 0 ? 40 : 108, 159, handSide != 0);
        }
        int sound;
        switch (currentWeapon) {
            case 1:
                sound = 5;
                break;
            case 4:
                sound = -2;
                break;
            default:
                sound = 4;
                break;
        }
        playSound(sound);
        // Weapon 4 does not count as a fired shot for this tick.
        shotFired = currentWeapon != 4;
        clipAmmo[currentWeapon]--;
        dirtyFlags |= 4;
        shotHit = registerHit(true);
        if (!tutorialMode && !shotHit && (targetInSight || missionId == 73 || sceneId == 22)) {
            if (sceneId == 22) {
                onTutorialShot();
            }
            if (!shotFired && targetedActor != null && targetedActor.type == 2 && targetedActor.hostile
                    && !targetedActor.isDying()) {
                targetedActor.setState(2);
            }
            shotsHit++;
            showMessage(text(207), crosshair.x, crosshair.y - 20, -4, 12, false);
        }
        // Cooldown in ticks, counted down at the end of updateWeapon.
        switch (currentWeapon) {
            case 0:
                fireCooldown = 2;
                break;
            case 1:
                fireCooldown = 5;
                break;
            case 2:
                fireCooldown = 10;
                break;
            case 3:
                fireCooldown = 6;
                break;
            case 4:
                fireCooldown = 1;
                break;
            default:
                break;
        }
        shotsFired++;
    }

    public static void scheduleTransition(boolean quiet, int delay, int scene) {
        // A pending transition is kept, and later requests are dropped until pendingScene goes
        // negative again.
        if (pendingScene < 0) {
            pendingScene = scene;
            pendingDelay = delay;
            quietTransition = quiet;
        }
    }

    public static int currentScene() {
        // Scenes 13, 14 and -1 report savedSceneId instead of their own id.
        if (sceneId != 13 && sceneId != -1 && sceneId != 14) {
            return sceneId;
        }
        return savedSceneId;
    }

    private static int findSpawnPoint(int id) {
        int index;
        // Returns the first spawn point whose column 2 equals id, or -1 if there is none.
        for (index = 0; index < spawnPointCount && spawnPoints[index][2] != id; index++) {}
        if (index < spawnPointCount) {
            return index;
        }
        return -1;
    }

    // Screen x of a spawn point, wrapped into the width of its lane.
    private static int spawnPointX(int index) {
        short lane = spawnPoints[index][3];
        int projected;
        // The double modulo keeps the result between 0 and twice the lane half-width even when the
        // projection is negative. With a half-width of 100, a projected -30 gives (-30 + 200) %
        // 200 = 170.
        return ((projected = Actor.projectX(spawnPoints[index][0] << 8, lane)) % (Actor.laneHalfWidth[lane] * 2)
                + Actor.laneHalfWidth[lane] * 2) % (Actor.laneHalfWidth[lane] * 2);
    }

    private static int spawnPointY(int index) {
        // Spawn coordinates are shifted by 8 bits before they are projected into their lane.
        return Actor.projectY(spawnPoints[index][1] << 8, spawnPoints[index][3]);
    }

    private static boolean isIdleAllowed() {
        if (sceneId != -1 && sceneId != 13
                && (currentScene() != 7 || escort != null
                        || specialActor != null && (specialActor.flags & 0x200) != 0 && (specialActor.flags & 0x400) == 0)
                && inputEnabled && Actor.activeGrenades <= 0 && Actor.aliveEnemies <= 0
                && (specialType != 2 || specialCount <= 0)) {
            return true;
        }
        return false;
    }

    private static boolean canThrowSpecial() {
        // In scene 10, throws stop once objective 0 reaches its goal.
        if (sceneId != -1 && sceneId != 13 && (currentScene() != 10 || objectiveProgress[0] < objectiveGoal)
                && Actor.activeGrenades <= 0 && specialType == 2 && specialCount > 0) {
            return true;
        }
        return false;
    }

    public static void showImpact(int x, int y) {
        impactMarker.animTimer = -1;
        impactMarker.setFrame(0);
        impactMarker.setPosition(x, y);
        impactMarker.active = true;
    }

    /**
     * Also true when no weapon is owned.
     */
    private static boolean isOutOfAmmo() {
        for (int weapon = 0; weapon < 5; weapon++) {
            if ((weaponsOwned & 1 << weapon) != 0 && (reserveAmmo[weapon] > 0 || clipAmmo[weapon] > 0)) {
                return false;
            }
        }
        return true;
    }
}
