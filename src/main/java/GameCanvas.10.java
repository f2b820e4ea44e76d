import java.util.Random;

import javax.microedition.lcdui.Canvas;

public final class GameCanvas
  extends Canvas
  implements Runnable
{
  public static int level;
  public static boolean paused;
  public static int score;
  public static int cameraY;
  public static int coins3;
  public static int frame2;
  public static String statusText2;
  public static Random random;
  public static boolean paused2;
  public static boolean soundOn;
  
  /** Ticks spent in the current state */
  public static int frameCounter;
  public int pendingKey = -1;
  public static long startTime;
  public static String statusText3;
  public static int count;
  public static int lastPage;
  public static int delay;
  public static Actor player;
  public static int activeEnemies;
  public static int activeAllies;
  public static int pendingSpawns;
  public static int coins;
  public static int accelStepX;
  public static int bestScore;
  public static int hits;
  public static int cursorX;
  public static int camVelX;
  public static int camFixedX;
  public static boolean exitOpen;
  public static boolean hasFocus;
  public static boolean isBossWarning;
  public static int coinCount;
  public static String helpHeaderText;
  public static int[] columnHeights;
  public static int[] cellCosts;
  public static int[] halfWidths;
  public static Actor boss;
  public static int[] choiceIndexes;
  public static long startTime2;
  public static final int[] defaultPositions;
  public static Sprite hud;
  public static int[] hitFlags;
  public static int[] colorBuffer;
  public static int[] ammoCounts;
  public static int[] itemTypes;
  public static int cooldown2;
  public static int apCount;
  public static int cameraOffsetY;
  public static int actionFlags;
  public static boolean canSave;
  public static boolean hasResults;
  public static boolean canRecharge;
  public static boolean isFiring;
  public static boolean ammoEmpty;
  public static int activeSlot;
  public static int[] currentCounts;
  public static int bonusTime;
  public static int coins2;
  public static int elapsedTime;
  public static int fadeTimer;
  
  /** Ticks elapsed in the current mission */
  public static int frame;
  public static int lastDir;
  public static int currentScreen;
  public static int stateScreen;
  public static int state;
  public static int mission;
  public static int lastMission;
  
  /** Ticks until the mission ends; -1 when no end is pending */
  public static int endCountdown;
  public static int rewardAmount;
  public static int attemptsLeft;
  public static Actor targetActor;
  public static Actor leaderActor;
  public static Actor heroActor;
  public static Actor partnerActor;
  public static Actor subjectActor;
  public static Actor sideActor;
  public static Actor cursorActor;
  public static int requiredCount;
  public static int bounceVelocity;
  public static int bounceOffset;
  public static String titleText;
  public static String subtitleText;
  public static short[][] mapData;
  public static int bonusTimer2;
  public static Sprite[] sprites;
  public static boolean canContinue;
  public static boolean hasTutorial;
  public static int bossPhase2;
  public static int blinkTimer2;
  public static byte[] tileMap;
  public static boolean isAlarmOn;
  public static int fadeAlpha;
  
  /** Per difficulty; column 3 is the mission time limit */
  public static final int[][] difficultyTable;
  public static int captureCount;
  public static int deaths;
  public static boolean hasWarned;
  public static boolean isCrisis;
  public static boolean isEvacuating;
  public static boolean introDone;
  public static int dirtyFlags;
  public static int difficulty2;
  public static int activeSlot3;
  public static byte kind;
  public static int[] achievementFlags;
  
  /** Id of the message shown by the next screen */
  public static int menuStep;
  public static int delayTicks2;
  public static int msgIndex;
  public static int inputDelay;
  public static int keyMask;
  
  /** Head of the linked actor list */
  public static Actor entityHead;
  
  /** Most recently spawned actor */
  public static Actor enemyUnit;

  /**
   * This switches the game state, resetting per-state counters or actors for the new state.
   * Unlisted states change only the state and the screen.
   */
  private static void setState(int newState) {
    switch (newState) {
      case 0:
        frameCounter = 0;
        break;
      case 1:
      case 2:
      case 3:
      case 5:
      case 6:
      case 7:
        frameCounter = 0;
        break;
      case 4:
        enterMode(3);
        stateScreen = 14;
        break;
      case 9:
        heroActor.active = false;
        break;
      case 10:
        isEvacuating = false;
        subjectActor.setAnim(3);
        bestScore = 0;
        break;
      case 11:
        blinkTimer2 = 2;
        dirtyFlags |= 0x4000;
        // Leaving this state drops the hero, last spawn and subject references, so later code must
        // handle them being null.
        heroActor = null;
        enemyUnit = null;
        subjectActor = null;
        break;
      case 30:
      case 32:
      case 33:
        cooldown2 = 24;
        break;
      case 42:
        sideActor.active = true;
        sideActor.setFacing(0);
        sideActor.setSpeed(0);
        // Positions use 8 fractional bits. 10240 is 40 << 8, placing the actor 40 units left of
        // the leader. Subtraction binds tighter than the shift, so the second line is (spawnPos[0]
        // - 1) << 8.
        sideActor.stateSlots[0] = leaderActor.stateSlots[0] - 10240;
        sideActor.stateSlots[1] = Actor.spawnPos[0] - 1 << 8;
        sideActor.update();
        // update() runs first so that sprite and activeFlags are current before the last frame is
        // chosen.
        sideActor.animFrame = sideActor.sprite.frameCount(sideActor.activeFlags) - 1;
        sideActor.setAnimState(7, false);
        sideActor.resetPhysics();
        apCount = 24;
        break;
      case 50:
        frameCounter = 0;
        break;
      case 51:
        if (subjectActor == null) {
          canContinue = false;
        }
        frameCounter = 0;
        break;
      case 71:
        frameCounter = 0;
        break;
      default:
        break;
    }
    // The state is assigned only after the switch, so a case that calls enterMode() still sees the
    // old state. setScreen then uses stateScreen, which case 4 has already set to 14.
    state = newState;
    setScreen(stateScreen);
  }

  /**
   * This runs once per tick. It handles a pending mission end, then a delayed screen change, then
   * the current mission's logic.
   */
  private static void updateGame() {
    // mission end countdown
    if (endCountdown != -1 && endCountdown-- == 0) {
      if (rewardAmount > 0) {
        showAlert(rewardAmount, 104, 38, canSave ? 519 : 7);
      }
      playSound(canSave ? 2 : 3);
      if (mission != 0) {
        // Mission 19 never records an achievement or commits a best slot. Other missions mark the
        // achievement only when canSave is set.
        if (canSave && activeSlot3 >= 0 && mission != 19) {
          achievementFlags[activeSlot3] = 2;
        }
        if (activeSlot3 >= 0 && mission != 19) {
          commitBestSlot();
        }
        computeUnlocks();
      }
      // Mission 13 is excluded so that case 13 can later return to the mission that was running
      // before it.
      if (mission != 13) {
        lastMission = mission;
      }
      mission = -1;
      canRecharge = false;
      dirtyFlags |= 8;
      if (!canSave) {
        titleText = getText(25);
        subtitleText = getText(24);
      }
    }
    // delayed screen change
    if (delayTicks2 > 0) {
      delayTicks2--;
      if (delayTicks2 == 0) {
        setScreen(msgIndex);
        msgIndex = -1;
      }
      // While a delayed screen change is counting down, the whole mission update is skipped. That
      // includes the time-limit and shared failure checks at the end.
      return;
    }
    switch (mission) {
      case -1:
        if (delay == 0) {
          if (!canSave) {
            titleText = getText(25);
            subtitleText = getText(24);
          }
          if ((keyMask & 0x8000) != 0 || canSave) {
            introDone = canSave;
            resetScreen(false);
            return;
          }
          if ((keyMask & 0x14020) != 0) {
            mission = lastMission;
            resetLevel();
            return;
          }
        }
        // All dirty bits are set, so everything is redrawn every tick while no mission runs.
        dirtyFlags |= 0xffffffff;
        break;
      case 0:
        updateSetupPhase();
        break;
      case 1:
        updateBossCapture();
        break;
      case 2:
        checkVictory();
        break;
      case 3:
        updateGuardPhase();
        break;
      case 4:
        updateSpawns();
        break;
      case 5:
        if (colorBuffer[0] >= 5 && endCountdown < 0) {
          menuStep = 129;
          scheduleScreen(12, 24);
        }
        // Column 3 of difficultyTable is the time limit in ticks, compared with frame.
        if (frame >= difficultyTable[activeSlot3][3] && endCountdown < 0) {
          menuStep = 130;
          setScreen(12);
        }
        break;
      case 7:
        updateFinale();
        // If updateFinale scheduled a screen change, the shared failure check is skipped this
        // tick.
        if (delayTicks2 > 0) {
          return;
        }
        break;
      case 9:
        if (elapsedTime >= 681) {
          menuStep = 149;
          scheduleScreen(12, 24);
          return;
        }
        if (frame >= difficultyTable[activeSlot3][3]) {
          finishMission(false, 150, 16);
          return;
        }
        break;
      case 10:
        updateStageLogic();
        break;
      case 11:
        if (endCountdown < 0) {
          if (frame >= difficultyTable[activeSlot3][3]) {
            menuStep = 184;
            setScreen(12);
            break;
          }
          if (Actor.hostileCount < 1 && frame % 80 == 0) {
            spawnActor(17, -1, 0, 0);
          }
        }
        break;
      case 13:
        if (Actor.mainActor.arrived) {
          // bestScore works as a step marker here. The value 1 means the camera has reached 0.
          // Each of the first five ticks moves the actor 768 (3 << 8) in slot 1, 15 units in all.
          if (bestScore != 1) {
            if (abs(Actor.mainActor.posX - 88) > 10) {
              if (bestScore != 2) {
                commandActor(Actor.mainActor, -1);
              }
            } else if (bestScore != 2) {
              if (abs(cursorX - 0) > 1) {
                moveCamera(camFixedX, 0, 5);
                frameCounter = 0;
              } else {
                bestScore = 1;
                Actor.mainActor.active = true;
              }
            } else if (frameCounter < 5) {
              Actor.mainActor.stateSlots[1] -= 768;
            }
          }
        } else {
          if (bestScore == 1) {
            frameCounter = 0;
            moveCamera(camFixedX, 0, 5);
          }
          if (frameCounter < 5) {
            // The actor moves back by the same five steps of 768, then the previous mission
            // resumes.
            Actor.mainActor.stateSlots[1] += 768;
          } else {
            cameraOffsetY = 0;
            mission = lastMission;
          }
        }
        frameCounter++;
        break;
      case 17:
        if (hitFlags[0] == 3 && endCountdown < 0) {
          menuStep = 90;
          scheduleScreen(12, 16);
        }
        // Here a time limit of 0 or less means the mission has no time limit.
        if (difficultyTable[activeSlot3][3] > 0 && frame >= difficultyTable[activeSlot3][3]) {
          finishMission(false, 91, 16);
          return;
        }
        break;
      case 18:
        updateTrackingPhase();
        break;
      case 19:
        if (frame > 2400 && endCountdown < 0) {
          finishMission(true, 202, 16);
        }
        break;
      case 21:
        updateAttackPhase();
        break;
      case 22:
        updateDefensePhase();
        break;
      case 23:
        if (colorBuffer[0] >= 5 && endCountdown < 0) {
          menuStep = 177;
          setScreen(12);
          break;
        }
        if (frame >= difficultyTable[activeSlot3][3] && endCountdown < 0) {
          finishMission(false, 215, 16);
        }
        break;
      case 24:
        if (hitFlags[2] >= 3 && endCountdown < 0) {
          menuStep = 181;
          setScreen(12);
          break;
        }
        if (frame >= difficultyTable[activeSlot3][3] && endCountdown < 0) {
          menuStep = 183;
          setScreen(12);
          break;
        }
        if (hasFailed() && endCountdown < 0) {
          menuStep = 182;
          setScreen(12);
        }
        break;
      default:
        break;
    }
    // This failure check is shared by all missions. It is skipped while an end is already pending,
    // when getPhase() is 24, and when no mission runs.
    if (hasFailed() && endCountdown < 0 && getPhase() != 24 && mission != -1) {
      finishMission(false, 214, 16);
    }
  }

  private static void updateBossCapture() {
    switch (state) {
      case 30:
      case 32:
      case 33:
        if (Actor.deliveredActor != null && Actor.deliveredActor.type == 2) {
          // Each delivery is counted once because deliveredActor is cleared afterwards. A value
          // below 59 in slot 16 counts as a capture. Otherwise it is a death, and each death moves
          // to a harder state. The third death fails the mission, and deaths after that do
          // nothing.
          if (Actor.deliveredActor.stateSlots[16] < 59) {
            captureCount++;
            if (captureCount == 3) {
              menuStep = 115;
              scheduleScreen(12, 24);
            }
            Actor.deliveredActor = null;
            break;
          }
          deaths++;
          switch (deaths) {
            case 1:
              setState(32);
              break;
            case 2:
              setState(33);
              break;
            case 3:
              menuStep = 113;
              scheduleScreen(12, 24);
              break;
            default:
              break;
          }
          Actor.deliveredActor = null;
        }
        break;
      default:
        break;
    }
    if (frame >= difficultyTable[activeSlot3][3] && endCountdown < 0) {
      finishMission(false, 215, 16);
    }
  }

  private static void checkVictory() {
    // The hit target is tested first, so reaching 10 hits on the last tick still wins.
    if (difficultyTable[activeSlot3][3] - frame <= 0 || hitFlags[1] >= 10) {
      if (hitFlags[1] >= 10) {
        finishMission(true, 202, 16);
        return;
      }
      finishMission(false, 203, 16);
    }
  }

  private static void updateGuardPhase() {
    switch (state) {
      case 20:
        hasWarned = false;
        if (currentScreen == 13) {
          setScreen(12);
        }
        break;
      case 21:
        if (heroActor.state == 5) {
          if (partnerActor == null) {
            spawnActor(2, Actor.xFromOffset(-20, heroActor.stateSlots[6]), heroActor.stateSlots[6], 3);
            partnerActor = enemyUnit;
            partnerActor.setAnim(6);
            heroActor.spawner = partnerActor;
            Actor.linkPending = false;
            partnerActor.spawner = heroActor;
            partnerActor.stateSlots[22] = 1;
            partnerActor.stateSlots[16] = 113;
            partnerActor.stateSlots[20] = 1;
            partnerActor.stateSlots[21] = 2500;
            partnerActor.stateSlots[34] = 1;
            partnerActor.team = 0;
            Actor.capturedCount++;
          }
        } else if (partnerActor == null && currentScreen == 11 && Actor.capturedCount != 0 && --bonusTimer2 <= 0) {
          menuStep = 99;
          setScreen(12);
          bonusTimer2 = 240;
        }
        if (partnerActor == null && isCrisis) {
          menuStep = 100;
          isCrisis = false;
          setScreen(12);
        }
        if (targetActor != null && targetActor.type == 2 && targetActor != partnerActor) {
          if (!hasWarned && isBossWarning && (actionFlags & 0xf) == 0) {
            menuStep = 98;
            setScreen(12);
            hasWarned = true;
            // These early returns skip this tick's time-limit check.
            return;
          }
          if (ammoEmpty && targetActor.state == 8) {
            menuStep = 100;
            setScreen(12);
            return;
          }
        }
        if (partnerActor != null && partnerActor.stateSlots[23] > 0) {
          if (partnerActor.stateSlots[17] > 0) {
            partnerActor.setAnim(7);
          } else {
            canContinue = false;
            menuStep = 106;
            scheduleScreen(12, 8);
          }
        }
        if (partnerActor != null && partnerActor.state == 7) {
          if (partnerActor.stateSlots[23] > 0) {
            partnerActor.stateSlots[23] = 0;
            if (partnerActor.stateSlots[17] > 50) {
              menuStep = 102;
            } else {
              menuStep = 104;
            }
          } else {
            menuStep = 101;
          }
          scheduleScreen(12, 16);
        }
        break;
      case 22:
        if (currentScreen != 13 && partnerActor != null && partnerActor.arrived) {
          // This is a direct assignment rather than setState, so frameCounter keeps running.
          state = 21;
        }
        break;
      case 23:
        canContinue = false;
        if (partnerActor == Actor.deliveredActor) {
          menuStep = 108;
          scheduleScreen(12, 24);
        }
        break;
      default:
        break;
    }
    if (currentScreen == 11 && state == 24) {
      finishMission(true, 202, 16);
      return;
    }
    if (frame >= difficultyTable[activeSlot3][3] && endCountdown < 0) {
      finishMission(false, 215, 16);
    }
  }

  private static void updateSetupPhase() {
    // On screen 14 only state 7 with message 80 proceeds. Every other state waits.
    if (currentScreen == 14 && (state != 7 || menuStep != 80)) {
      return;
    }
    switch (state) {
      case 0:
        {
          Actor marker = findSpriteById(35);
          if (subjectActor == null) {
            spawnActor(2, marker.stateSlots[0], 1, 0);
            enemyUnit.turnAround();
            enemyUnit.setAnim(1);
            enemyUnit.frameDelay = Integer.MAX_VALUE;
            // slots aliases enemyUnit.stateSlots, so both slot 17 and slot 18 are set to 4.
            int[] slots = enemyUnit.stateSlots;
            enemyUnit.stateSlots[18] = 4;
            slots[17] = 4;
            subjectActor = enemyUnit;
          }
          boss = marker;
          if (abs(marker.posX - 88) < 88) {
            commandActor(marker, 4);
            setInputDelay(8);
            scheduleScreen(12, 8);
          }
          break;
        }
      case 1:
        if (subjectActor != null && subjectActor.state == 8) {
          subjectActor = null;
          menuStep = 65;
          scheduleScreen(12, 8);
        } else if (cooldown2 < 0 && (subjectActor == null || !subjectActor.arrived)) {
          cooldown2 = 24;
        } else {
          cooldown2--;
        }
        if (subjectActor != null && subjectActor.state == 6) {
          boss = null;
        }
        break;
      case 2:
        if (colorBuffer[0] != 0) {
          subjectActor = null;
          boss = null;
          scheduleScreen(12, 16);
          break;
        }
        if (frameCounter >= 120 && heroActor.state != 1) {
          setScreen(12);
          menuStep = 66;
        }
        break;
      case 3:
        if (activeSlot == 1) {
          scheduleScreen(12, 8);
        }
        break;
      case 4:
        if (currentScreen == 11 && bossPhase2 == 3) {
          int index = findIndex(0);
          short cell = mapData[index][3];
          hitFlags[1] = 0;
          placeMarker(computeAngle(index), computeOffset(index), Actor.cellToX(cell), Actor.cellToY(cell), 4);
          scheduleScreen(12, 24);
          frameCounter = 0;
        }
        break;
      case 5:
        if (hitFlags[1] > 0) {
          scheduleScreen(12, 16);
        }
        break;
      case 6:
        if (!canContinue) {
          if (frameCounter >= 24) {
            canContinue = true;
            setScreen(12);
          }
          break;
        }
        if (currentScreen == 13) {
          canContinue = false;
          scheduleScreen(12, 24);
        }
        break;
      case 7:
        // This runs only on every 16th tick, when the low four bits of frameCounter are 15.
        if ((frameCounter & 0xf) == 15 && currentScreen == 13) {
          for (Actor actor = entityHead; actor != null; actor = actor.next) {
            if (actor.type == 2) {
              int trailPos = actor.trailIndex;
              if (menuStep == 77) {
                // walk the ten trail points, looking for one close to the cursor
                int step = 0;
                // The trail is a ring of 10 points starting at trailIndex. A negative x marks an
                // unused point. 173056 is 416 squared, which avoids a square root. The break
                // leaves only the while loop, so the remaining actors are still checked.
                while (step < 10) {
                  if (actor.trailX[trailPos] >= 0
                      && scaledDistanceSquared(actor.trailX[trailPos] << 8, actor.trailY[trailPos] << 8, cursorActor.posX, cursorActor.posY) < 173056L) {
                    scheduleScreen(12, 8);
                    break;
                  }
                  step++;
                  trailPos = (trailPos + 1) % 10;
                }
              }
            }
          }
          if ((menuStep == 77 || menuStep == 78) && isAlarmOn) {
            scheduleScreen(12, 8);
            menuStep = 78;
          }
        }
        if (menuStep == 80) {
          if (currentScreen == 14 && bestScore != 1) {
            hits = 352;
            // camFixedX keeps positions shifted left by 8. Here 352 << 8 = 90112.
            camFixedX = hits << 8;
            bestScore = 1;
            subjectActor = null;
            activeSlot = 0;
            currentCounts[0] = defaultPositions[0];
            // keep only the first active actor of type 2
            for (Actor actor = entityHead; actor != null; actor = actor.next) {
              if (actor.type == 2 && actor.active) {
                if (subjectActor == null) {
                  subjectActor = actor;
                } else {
                  actor.active = false;
                  Actor.capturedCount--;
                }
              }
            }
            if (subjectActor != null) {
              subjectActor.stateSlots[0] = subjectActor.offsetX(-44);
              subjectActor.flags &= ~1;
              subjectActor.setAnim(14);
              subjectActor.frameDelay = Integer.MAX_VALUE;
              resetView();
            }
          }
          if (currentScreen == 11) {
            canContinue = false;
            scheduleScreen(12, 24);
          }
        }
        break;
      case 8:
        if (subjectActor != null && subjectActor.arrived) {
          if (heroActor.state == 5) {
            setScreen(12);
            break;
          }
          if (isFiring && targetActor != null && targetActor.type == 2) {
            heroActor.alert();
          }
          break;
        }
        if (subjectActor != null) {
          subjectActor.frameDelay = subjectActor.lifeTime + 16;
          subjectActor.stateSlots[22] = 0;
          Actor.deliveredActor = subjectActor;
          subjectActor = null;
          hitFlags[0]--;
          frameCounter = 0;
          break;
        }
        if (frameCounter >= 24) {
          heroActor.setAnim(0);
          state = 0;
        }
        break;
      case 9:
        if (currentScreen == 11 && hasResults) {
          if (subjectActor != null) {
            subjectActor.setAnim(6);
          }
          setState(13);
          setInputDelay(80);
        }
        break;
      case 10:
        if (subjectActor != null) {
          if (subjectActor.state == 8) {
            subjectActor.frameDelay = 8;
            menuStep = 83;
            scheduleScreen(12, 8);
          }
          if (subjectActor.state != 6 && subjectActor.state != 10) {
            break;
          }
          requiredCount--;
          subjectActor.setAnim(7);
          scheduleScreen(12, 8);
        }
        break;
      case 11:
        if (enemyUnit != null && enemyUnit.type == 2) {
          subjectActor = enemyUnit;
          scheduleScreen(12, 8);
        }
        break;
      case 12:
        if (hitFlags[0] >= requiredCount) {
          subjectActor = null;
          scheduleScreen(12, 8);
        }
        break;
      case 13:
        if (subjectActor != null && abs(subjectActor.posX - 88) < 10) {
          inputDelay = 0;
          subjectActor.setAnim(14);
          subjectActor.frameDelay = Integer.MAX_VALUE;
          isEvacuating = true;
          scheduleScreen(12, 8);
        }
        break;
      default:
        break;
    }
    // A state other than 1 or 7 that lasts more than 48 ticks is forced onward and menuStep is
    // decremented. State 4 is re-entered through setState, which repeats enterMode(3) and screen
    // 14.
    if (frameCounter > 48 && state != 1 && state != 7) {
      if (state == 4) {
        setState(4);
      } else {
        setScreen(12);
      }
      menuStep--;
    }
  }

  /**
   * This is the spawn mission. It checks win or lose against difficulty2, animates the bounce and
   * keeps four actors spawned.
   */
  private static void updateSpawns() {
    // Nothing runs here once an end is pending, so a result is only reported once.
    if (endCountdown != -1) {
      return;
    }
    int messageId = -1;
    boolean won = false;
    if (difficulty2 == 0) {
      if (hitFlags[0] >= 10) {
        messageId = 202;
        won = true;
      } else if (frame >= difficultyTable[activeSlot3][3]) {
        messageId = 216;
      }
    } else if (difficulty2 == 1) {
      if (hitFlags[0] >= 10) {
        messageId = 132;
      } else if (frame >= difficultyTable[activeSlot3][3]) {
        messageId = 133;
      }
    } else if (difficulty2 == 2) {
      if (hitFlags[0] >= 15) {
        messageId = 202;
        won = true;
      } else if (frame >= difficultyTable[activeSlot3][3]) {
        messageId = 216;
      }
    }
    if (messageId != -1) {
      // Once a result is known, the mission ends only after the camera is at rest. Difficulty 1
      // shows a message screen instead of finishing the mission.
      if (camVelX == 0) {
        if (difficulty2 == 1) {
          menuStep = messageId;
          setScreen(12);
          return;
        }
        finishMission(won, messageId, 0);
        return;
      }
      // slide back to rest before the mission ends
      camVelX -= (hasTutorial ? -1 : 1) * 256 / 8;
      if (!hasTutorial && camVelX < 0 || hasTutorial && camVelX > 0) {
        camVelX = 0;
      }
      return;
    }
    // This is a bounce from an impulse of 4 that halves while rising. Offsets go -4, -6, -7. Then
    // the velocity falls by one each tick: -6, -4, -1, +3. The next bounce waits until lastDir
    // passes.
    if (bounceVelocity > 0) {
      bounceOffset -= bounceVelocity;
      bounceVelocity >>= 1;
    } else if (bounceOffset < 0) {
      bounceVelocity--;
      bounceOffset -= bounceVelocity;
    } else if (lastDir - frame < 0) {
      bounceOffset = 0;
      lastDir = frame + 40 + randomRange(0, 5) * 8;
      bounceVelocity = 4;
    }
    // This loop ends only once spawnActor raises typeZeroCount + typeOneCount, keeping four such
    // actors alive. The first argument is 0 for 65% of spawns. In the flags, bit 1 is set 10% of
    // the time and bit 0 50% of the time.
    while (Actor.typeZeroCount + Actor.typeOneCount < 4) {
      spawnActor(2, -1, randomInt(100) < 65 ? 0 : 1, (randomInt(100) < 10 ? 1 : 0) << 1 | (randomInt(100) < 50 ? 1 : 0));
      enemyUnit.setAnim(6);
      if (hasTutorial) {
        enemyUnit.turnAround();
      }
    }
  }

  private static void updateAttackPhase() {
    // This reminder repeats every 240 ticks while attempts remain. Resetting frameCounter restarts
    // the interval.
    if (frameCounter >= 240 && state < 53 && mission != 13 && mission != -1 && endCountdown < 0 && attemptsLeft > 0) {
      menuStep = 159;
      setScreen(12);
      frameCounter = 0;
    }
    if (bossPhase2 == 4 && state < 53 && mission != -1 && endCountdown < 0 && leaderActor != null && currentScreen == 11) {
      menuStep = 160;
      setScreen(12);
      canContinue = false;
    } else if (bossPhase2 == 4 && leaderActor != null && currentScreen == 11 && state >= 0 && mission != -1 && endCountdown < 0 && (frameCounter & 0xf) == 0 && state < 56) {
      Actor actor;
      // look for an active actor of type 17
      for (actor = entityHead; actor != null && (!actor.active || actor.type != 17); actor = actor.next) {}
      if (actor == null) {
        int leftSide = randomInt(100) < 50 ? 1 : 0;
        // The spawn is placed two thirds of the view width to one side of the leader, in 8-bit
        // fixed point. For example, a width of 176 gives 117 << 8. state++ counts spawns, and
        // spawning stops once state reaches 56.
        spawnActor(17, leaderActor.stateSlots[0] + (leftSide != 0 ? -1 : 1) * (Actor.viewSize[0] * 2 / 3 << 8), 0, 0);
        enemyUnit.stateSlots[19] = 1;
        enemyUnit.stateSlots[17] = 120;
        if (leftSide != 0) {
          enemyUnit.turnAround();
        }
        subjectActor = enemyUnit;
        subjectActor.activate();
        state++;
      }
    }
    if (state >= 56 && mission != -1 && subjectActor != null && !subjectActor.arrived) {
      subjectActor = null;
      menuStep = 163;
      scheduleScreen(12, 8);
      return;
    }
    if (frame >= difficultyTable[activeSlot3][3]) {
      finishMission(false, 165, 8);
      return;
    }
    // Both running out of time and the leader's slot 17 dropping to 0 or below end with message
    // 165.
    if (leaderActor != null && leaderActor.stateSlots[17] <= 0) {
      finishMission(false, 165, 8);
    }
  }

  private static void updateFinale() {
    switch (state) {
      case 50:
        if (frameCounter >= 120) {
          menuStep = 135;
          setScreen(12);
        }
        break;
      case 51:
        // The subject is spawned only after 40 ticks in this state.
        if (subjectActor == null && frameCounter >= 40) {
          // Here the return value of spawnActor is used directly as the new subject.
          subjectActor = spawnActor(17, -1, 0, 0);
          subjectActor.team = 1;
          Actor.spawnedCount++;
          canContinue = true;
          break;
        }
        if (subjectActor != null) {
          if (subjectActor.state == 4) {
            menuStep = 139;
            scheduleScreen(12, 24);
            break;
          }
          if (subjectActor.stateSlots[23] > 0 && subjectActor.stateSlots[17] > 0) {
            subjectActor.stateSlots[23] = 0;
            if (subjectActor.stateSlots[6] == 0) {
              subjectActor.setAnim(3);
              subjectActor.stateSlots[11] = 14334;
              setInputDelay(8);
            }
          }
        }
        break;
      default:
        break;
    }
    if (frame >= difficultyTable[activeSlot3][3]) {
      finishMission(false, 203, 16);
    }
  }
}
