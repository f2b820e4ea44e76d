import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable
{
  public static int level;
  public static int bonusTimer;
  public static int coins;
  public static int score;
  public static int lives;
  public static boolean paused2;
  public static boolean soundOn;
  public static int tickCount;
  public int pendingKey = -1;
  public static long startTime;
  public static String statusText3;
  public static long hintStartTick;
  public static String message;
  public static int count;
  public static int cursor;
  public static int drawMessageText;
  public static int initPlayer;
  public static int pageIndex;
  public static int speed;
  public static int delay;
  public static int clampCamera;
  public static int textHeight;
  public static int textFlags;
  public static Actor player;
  public static int cameraFixedX;
  public static int cameraFixedY;
  public static int cameraX;
  public static int budget;
  public static int cameraOffsetY;
  public static int cameraY;
  public static int accelStepX;
  public static int accelStepY;
  public static int coins3;
  public static int level2;
  public static int bestScore;
  public static int hits;
  public static int cursorX;
  public static int camVelX;
  public static int camVelY;
  public static int camMaxY;
  public static int camMinY;
  public static int camFixedX;
  public static int camFixedY;
  public static int queueIndex;
  public static boolean hasBoss;
  public static boolean dialogShown;
  public static boolean exitOpen;
  public static boolean hasFocus;
  public static boolean isBossWarning;
  public static boolean bossAlive;
  public static int swayLevel;
  public static int swayPhase;
  public static int coinCount;
  public static int tweenStartX;
  public static int tweenStartY;
  public static int tweenTargetX;
  public static int tweenTargetY;
  public static int tweenDuration;
  public static int[] levelData;
  public static int[] scoreData;
  public static int[] statData;
  public static long lastTime;
  public static Sprite hud;
  public static Sprite textPanel;
  public static int aimBob;
  public static int aimLift;
  public static int actionFlags;
  public static boolean gameStarted;
  public static boolean hasResults;
  public static boolean bossDead;
  public static int activeSlot;
  public static boolean bonusRound;
  public static int gameMode;
  public static int currentMode;
  public static Actor activeEntity;
  public static Actor focusEntity;
  public static Actor currentDialog;
  public static Actor backButton;
  public static Actor enemyEntity;
  public static int[] bounds;
  public static final int[] modeRanges;
  public static Sprite[] sprites;
  public static long timerStart;
  public static int menuIndex;
  public static boolean bossMode;
  public static int menuScroll;
  public static int rowCursor;
  public static int bonusLevel2;
  public static int animStep;
  public static int pauseTicks;
  public static int spawnRate;
  public static int resumeIndex;
  public static int animIndex;
  public static final boolean[] animFlags;
  public static final int[] animTable;
  public static Graphics screenGraphics;
  public static int dirtyFlags;
  public static int dirtyFlags2;
  public static boolean paintReady;
  public static int frameCounter;
  public static int difficulty2;
  public static int confirmFlag2;
  public static int keyMask;
  public static boolean restartPending;
  public static int lastPlatformAlt;
  public static boolean musicPending;

  public final void showNotify()
  {
    Thread.yield();
    soundOn = true;
    paused2 = false;
    if (pendingKey >= 0)
    {
      queueSound(pendingKey);
    }
    if (gameMode == 6)
    {
      resumeIndex = 151;
      confirmFlag2 = 130;
    }
    if (gameMode == 9)
    {
      confirmFlag2 = 37;
    }
    dirtyFlags = -1;
    dirtyFlags2 = -1;
  }

  public final void run()
  {
    setScreen(1);
    detectPlatform();
    resetGameState();
    loadSaveData();
    tickCount = 0;
    while (gameMode != 0)
    {
      Thread.yield();
      long currentTimeMillis = System.currentTimeMillis();
      if (paused2)
      {
        continue;
      }
      paintReady = false;
      updateState();
      if (soundOn)
      {
        dirtyFlags = -1;
        dirtyFlags2 = -1;
        soundOn = false;
      }
      paintReady = true;
      repaint();
      serviceRepaints();
      if (musicPending && !isPlayerReady() && !restartPending)
      {
        queueSound(lastPlatformAlt);
        musicPending = false;
      }
      if (restartPending)
      {
        playQueuedSound();
      }
      if (keyMask != 0)
      {
        int slotCount = animTable.length / 5;
        int allPressed = 1;
        for (int index = 0; index < 5; index++)
        {
          if (animFlags[index])
          {
            if ((keyMask & animTable[index * slotCount + animIndex]) != 0)
            {
              allPressed = 0;
            }
            else
            {
              animFlags[index] = false;
            }
          }
        }
        if (allPressed != 0)
        {
          animIndex = 0;
          for (int index = 0; index < 5; index++)
          {
            animFlags[index] = true;
          }
        }
        else if (animIndex == slotCount - 1)
        {
          for (int index = 0; index < 5; index++)
          {
            if (animFlags[index])
            {
              handleAction(index);
            }
            animFlags[index] = true;
          }
          animIndex = 0;
        }
        else
        {
          animIndex++;
        }
      }
      if ((frameCounter & 0x3ff) == 0)
      {
        System.gc();
      }
      // hold each frame to at least 125 ms
      do
      {
        Thread.yield();
        startTime = System.currentTimeMillis() - currentTimeMillis;
      }
      while (startTime < 125L && startTime >= 0L);
      startTime = System.currentTimeMillis() - currentTimeMillis;
      if (startTime != 0L)
      {
      }
    }
    sprites = null;
    System.gc();
    if (statusText3 != null)
    {
      try
      {
        GloftHUNT.instance.platformRequest(statusText3);
      }
      catch (Exception ignored)
      {
      }
    }
    GloftHUNT.instance.destroyApp(true);
  }

  private static void openMessage(int type, int centerY, int height, int flags)
  {
    if (currentMode == 22 || currentMode == 18)
    {
      height += 10;
    }
    if (currentMode == 22)
    {
      flags = 7;
      height = 38;
      centerY = 104;
      Sprite.getGraphics().setClip(0, 0, 176, 208);
    }
    textFlags = flags;
    count = centerY;
    speed = 0;
    int sideIndex = -1;
    if ((flags & 0x18) != 0)
    {
      sideIndex = (flags & 8) != 0 ? 1 : 0;
      sprites[5].getFrameRect(bounds, sideIndex, 0, 0, 0);
      speed = sprites[5].getFrameWidth(sideIndex) + bounds[0];
      if ((flags & 1) != 0)
      {
        initPlayer = -(speed << 8);
        pageIndex = (speed << 8) / 4;
      }
      else
      {
        initPlayer = 0;
        pageIndex = 0;
      }
    }
    else if ((flags & 0x20) != 0)
    {
      sideIndex = 2;
      speed = sprites[5].getFrameWidth(2);
      if ((flags & 1) != 0)
      {
        initPlayer = 45056 + (speed << 8);
        pageIndex = -(speed << 8) / 4;
      }
      else
      {
        initPlayer = 45056;
        pageIndex = 0;
      }
    }
    int sideSize = -1;
    if (sideIndex != -1)
    {
      sideSize = sprites[5].getFrameHeight(sideIndex);
    }
    if (type != -1)
    {
      int pad = 0;
      message = getText(type);
      if (currentMode == 22 && type == 197)
      {
        message = new StringBuffer().append(getText(type)).append(": ").append(rowCursor + 1).append("\n\n").append(getText(198))
                .append("\u0001\u0002").append(formatWithUnit(bonusLevel2)).append("\u0001\0").toString();
      }
      if (message.charAt(0) == '~')
      {
        message = message.substring(1);
        textFlags &= ~0x138;
        count = 104;
      }
      int textY = 176 - speed + pageIndex * 4 - 5;
      if ((textFlags & 0x200) != 0)
      {
        hintStartTick = frameCounter;
      }
      else
      {
        if ((textFlags & 4) != 0)
        {
          message = new StringBuffer().append(message).append(" \u00b0").toString();
        }
        hud.wrapText(message, textY);
      }
      int minHeight = Sprite.lineCounts[0] * (hud.lineSpacing + hud.getLineHeight() + 1) + 5;
      if (sideSize != -1 && 2 * sideSize < height)
      {
        height = 2 * sideSize;
      }
      if (height < minHeight + 5)
      {
        height = minHeight + 5;
      }
    }
    if ((textFlags & 0x100) != 0)
    {
      count -= height >> 1;
    }
    textHeight = height;
    if ((flags & 0x40) != 0)
    {
      cursor = 53248;
      drawMessageText = (208 - count - (height >> 1) << 8) / 4;
    }
    else if ((flags & 1) != 0)
    {
      cursor = count << 8;
      drawMessageText = (height >> 1 << 8) / 4;
    }
    else
    {
      cursor = count - (height >> 1) << 8;
      drawMessageText = 0;
    }
    if ((textFlags & 4) != 0)
    {
      enemyEntity = new Actor(0, 5, 0, 0);
      enemyEntity.setAnimation(0);
    }
    delay = 1;
    setInputDelay(10);
  }

  private static void updateTextReveal()
  {
    int plainStyle = (textFlags & 0xb8) == 0 ? 1 : 0;
    if (message == null)
    {
      delay = 0;
      return;
    }
    switch (delay)
    {
      case 1:
        if (clampCamera-- <= 0)
        {
          if ((textFlags & 1) != 0)
          {
            delay = 2;
            break;
          }
          delay = 3;
          dirtyFlags |= 0x400;
        }
        break;
      case 2:
        cursor -= drawMessageText;
        initPlayer += pageIndex;
        dirtyFlags |= 0x400;
        if (count - (cursor >> 8) >= textHeight >> 1)
        {
          cursor = count - (textHeight >> 1) << 8;
          delay = 3;
          clampCamera = 0;
          if ((textFlags & 4) != 0)
          {
            resetInput();
          }
        }
        break;
      case 3:
        if ((textFlags & 4) != 0)
        {
          if ((keyMask & 0x4920) != 0)
          {
            delay = 4;
            resetInput();
          }
        }
        else
        {
          if (clampCamera >= 24)
          {
            delay = 4;
          }
          clampCamera++;
        }
        if ((textFlags & 2) == 0 && delay == 4)
        {
          delay = 0;
        }
        if (plainStyle != 0 && (textFlags & 0x200) != 0)
        {
          dirtyFlags |= 0x400;
        }
        break;
      case 4:
        dirtyFlags |= 0x400;
        if (bossMode)
        {
          dirtyFlags |= 0x3000;
        }
        else
        {
          dirtyFlags |= 0x201;
        }
        if (cursor < count << 8 && cursor + drawMessageText > count << 8)
        {
          cursor = count << 8;
        }
        else
        {
          cursor += drawMessageText;
        }
        initPlayer -= pageIndex;
        if (cursor > count << 8)
        {
          delay = 0;
          enemyEntity = null;
          if (gameMode == 12)
          {
            resetInput();
          }
        }
        break;
      default:
        break;
    }
    if (delay == 0)
    {
      clampCamera = 0;
      message = null;
    }
  }

  private static void drawMessageFill()
  {
    if (message != null && enemyEntity != null && delay == 3)
    {
      bounds = enemyEntity.getBounds();
      screenGraphics.setColor(-13082592);
      screenGraphics.fillRect(bounds[0] >> 8, bounds[1] >> 8, bounds[2] - bounds[0] >> 8, bounds[3] - bounds[1] >> 8);
      enemyEntity.update();
      enemyEntity.paint(screenGraphics);
    }
  }

  private static void drawMessagePanel()
  {
    if (delay == 0 || delay == 1 || message == null)
    {
      return;
    }
    int plainStyle = (textFlags & 0xb8) == 0 ? 1 : 0;
    int panelHeight;
    if ((panelHeight = (textFlags & 0x40) != 0 ? textHeight : count - (cursor >> 8) << 1) <= 0)
    {
      return;
    }
    screenGraphics.setColor(-13082592);
    screenGraphics.fillRect(0, cursor >> 8, 176, panelHeight);
    screenGraphics.setColor(plainStyle != 0 ? -1129114 : -8863664);
    screenGraphics.drawLine(0, (cursor >> 8) - 1, 176, (cursor >> 8) - 1);
    screenGraphics.drawLine(0, (cursor >> 8) + panelHeight, 176, (cursor >> 8) + panelHeight);
    int iconIndex = -1;
    if ((textFlags & 0x10) != 0)
    {
      iconIndex = 0;
    }
    else if ((textFlags & 8) != 0)
    {
      iconIndex = 1;
    }
    else if ((textFlags & 0x20) != 0)
    {
      iconIndex = 2;
    }
    if (iconIndex != -1)
    {
      sprites[5].drawFrame(iconIndex, initPlayer >> 8, count + (textHeight >> 1), 0);
    }
    if (delay == 3 || (textFlags & 0x40) != 0 && (delay == 2 || delay == 4))
    {
      int titleX = (plainStyle != 0 ? 176 : 176 - speed) - 5;
      hud.wrapText(message, titleX);
      if (plainStyle != 0)
      {
        if ((textFlags & 0x200) != 0)
        {
          textPanel.setPalette(3);
          textPanel.wrapText(message, 176);
          if (frameCounter % 6 >= 3 && frameCounter <= hintStartTick + 16L)
          {
            enemyEntity.visible = false;
          }
          else
          {
            textPanel.drawText(message, null, 88, (cursor >> 8) + (textHeight >> 1), 0, -1, 3);
            enemyEntity.visible = true;
            enemyEntity.setPosition(Sprite.textEndX + 2 + 4, Sprite.textEndY - 6);
          }
        }
        else
        {
          hud.drawText(message, null, 88, (cursor >> 8) + (textHeight >> 1), 0, -1, 3);
        }
      }
      else
      {
        int leftX = (textFlags & 0x18) != 0 ? 176 - titleX - 2 : 5;
        hud.drawText(message, null, leftX, (cursor >> 8) + (textHeight >> 1), 0, -1, (textFlags & 0x18) != 0 ? 6 : 6);
      }
      if (plainStyle != 0 && (textFlags & 0x200) != 0)
      {
        return;
      }
      if ((textFlags & 4) != 0 && (textFlags & 0x80) == 0)
      {
        enemyEntity.setPosition(Sprite.textEndX + 2 - 3, Sprite.textEndY - 6);
      }
    }
  }

  private static void createPlayer()
  {
    player = new Actor(0, 19, 88, 134);
    player.flags |= 4;
    // camera coordinates are kept in 8.8 fixed point
    cameraX = player.x << 8;
    budget = player.y << 8;
    cameraY = 0;
    cameraOffsetY = 0;
    coinCount = -1;
  }

  private static void updatePlayerTarget()
  {
    Actor entity;
    if ((entity = activeEntity) != null && entity.active && bossAlive)
    {
      isBossWarning = true;
      if (entity.type == 2)
      {
        coinCount = entity.params[16];
        return;
      }
    }
    else
    {
      isBossWarning = false;
      coinCount = -1;
    }
  }

  private static void updateCamera()
  {
    camMaxY = activeSlot == 2 ? 5 : -5;
    camMinY = 0;
    bossAlive = updateActors(false);
    updatePlayerTarget();
    switch (bestScore)
    {
      case 0:
        updateCameraManual();
        break;
      case 1:
        updateCameraChase();
        break;
      case 2:
        updateCameraTween();
        break;
      default:
        break;
    }
    int steadiness;
    if ((steadiness = swayLevel == 0 ? Integer.MAX_VALUE : 200 / swayLevel) <= 0)
    {
      steadiness = 1;
    }
    int action;
    if ((action = resolveActionAt(player.x, player.y)) != 0 && action != -1 && !hasResults && (actionFlags & 0xf) == 0)
    {
      swayPhase++;
      int amplitude;
      if ((amplitude = 1024 / steadiness) > 0)
      {
        int angle = swayPhase * 15;
        cameraOffsetY = amplitude * swayWaveX(angle) >> 8;
        cameraY = amplitude * swayWaveY(angle) >> 8;
      }
      else
      {
        cameraY = 0;
        cameraOffsetY = 0;
      }
    }
    cameraFixedX = cameraX + cameraOffsetY;
    cameraFixedY = budget + cameraY - (aimLift > 0 ? aimLift : 0);
    player.x = cameraFixedX >> 8;
    player.y = cameraFixedY >> 8;
    cursorX = (camFixedY >> 8) - aimLift;
    player.update();
  }

  private static void updateCameraManual()
  {
    if ((player.flags & 4) != 0)
    {
      return;
    }
    if ((actionFlags & 2) != 0)
    {
      if (accelStepX < 0)
      {
        accelStepX = 0;
      }
      if (coins3 < 0)
      {
        coins3 = 0;
      }
      if (coins3 < 3)
      {
        coins3++;
      }
      if (accelStepX < 3328)
      {
        accelStepX += coins3 << 8;
      }
      else
      {
        accelStepX = 3328;
      }
    }
    else if ((actionFlags & 1) != 0)
    {
      if (accelStepX > 0)
      {
        accelStepX = 0;
      }
      if (coins3 > 0)
      {
        coins3 = 0;
      }
      if (coins3 > -3)
      {
        coins3--;
      }
      if (accelStepX > -3328)
      {
        accelStepX += coins3 << 8;
      }
      else
      {
        accelStepX = -3328;
      }
    }
    else if (accelStepX != 0)
    {
      accelStepX = 0;
    }
    if ((actionFlags & 8) != 0)
    {
      if (accelStepY < 0)
      {
        accelStepY = 0;
      }
      if (level2 < 0)
      {
        level2 = 0;
      }
      if (level2 < 3)
      {
        level2++;
      }
      if (accelStepY < 2048)
      {
        accelStepY += level2 << 8;
      }
      else
      {
        accelStepY = 2048;
      }
    }
    else if ((actionFlags & 4) != 0)
    {
      if (accelStepY > 0)
      {
        accelStepY = 0;
      }
      if (level2 > 0)
      {
        level2 = 0;
      }
      if (level2 > -3)
      {
        level2--;
      }
      if (accelStepY > -2048)
      {
        accelStepY += level2 << 8;
      }
      else
      {
        accelStepY = -2048;
      }
    }
    else if (magnitude(accelStepY) > 0)
    {
      accelStepY = 0;
    }
    updateCameraBounds();
  }

  private static void updateCameraBounds()
  {
    if (currentMode == 4)
    {
      hits += camVelX >> 8;
      camFixedX = hits << 8;
      return;
    }
    int maxX = activeSlot == 2 ? 35328 : 48128;
    cameraFixedX = cameraX + cameraOffsetY;
    cameraFixedY = budget + cameraY - (aimLift > 0 ? 0 : aimBob << 8);
    hasBoss = cameraFixedX > 19309;
    dialogShown = cameraFixedX < 25747;
    if ((hasBoss && accelStepX < 0 || dialogShown && accelStepX > 0) && !hasResults)
    {
      if (cameraFixedX < 25747 && accelStepX > 0 || cameraFixedX > 19309 && accelStepX < 0)
      {
        cameraX += accelStepX;
      }
      camVelX = 0;
    }
    else if ((actionFlags & 1) == 0 && (actionFlags & 2) == 0 && bestScore != 3)
    {
      accelStepX = 0;
      camVelX = 0;
    }
    else
    {
      camVelX = camVelX + (accelStepX >> 1) >> 1;
    }
    camFixedX += camVelX;
    hits = camFixedX >> 8;
    exitOpen = cameraFixedY > 22820 || camFixedY == camMaxY << 8;
    hasFocus = cameraFixedY < camMinY || camFixedY == camMinY << 8;
    if ((exitOpen && accelStepY < 0 || hasFocus && accelStepY > 0) && !hasResults)
    {
      if (budget < maxX && accelStepY > 0 || budget > 9728 && accelStepY < 0)
      {
        budget += accelStepY;
      }
    }
    else
    {
      if ((actionFlags & 4) == 0 && (actionFlags & 8) == 0)
      {
        camVelY = 0;
      }
      else
      {
        camVelY = camVelY + (accelStepY >> 2) >> 1;
      }
      camFixedY += camVelY;
      if (camFixedY < camMaxY << 8)
      {
        camFixedY = camMaxY << 8;
      }
      if (camFixedY > camMinY << 8)
      {
        camFixedY = camMinY << 8;
      }
      cursorX = camFixedY >> 8;
    }
    if (cameraFixedY > maxX && accelStepY > 0)
    {
      budget = maxX;
      cameraY = 0;
    }
    if (cameraFixedY < 9728 && accelStepY < 0)
    {
      budget = 9728;
      cameraY = 0;
    }
  }

  private static void updateCameraChase()
  {
    if ((player.flags & 4) != 0)
    {
      return;
    }
    if ((actionFlags & 2) != 0)
    {
      if (accelStepX < 0)
      {
        accelStepX = 0;
      }
      if (coins3 < 0)
      {
        coins3 = 0;
      }
      if (coins3 < 3)
      {
        coins3++;
      }
      if (accelStepX < 3328)
      {
        accelStepX += coins3 << 8;
      }
      else
      {
        accelStepX = 3328;
      }
    }
    else if ((actionFlags & 1) != 0)
    {
      if (accelStepX > 0)
      {
        accelStepX = 0;
      }
      if (coins3 > 0)
      {
        coins3 = 0;
      }
      if (coins3 > -3)
      {
        coins3--;
      }
      if (accelStepX > -3328)
      {
        accelStepX += coins3 << 8;
      }
      else
      {
        accelStepX = -3328;
      }
    }
    else
    {
      accelStepX /= 2;
    }
    if ((actionFlags & 8) != 0)
    {
      if (accelStepY < 0)
      {
        accelStepY = 0;
      }
      if (level2 < 0)
      {
        level2 = 0;
      }
      if (level2 < 2)
      {
        level2++;
      }
      if (accelStepY < 2048)
      {
        accelStepY += level2 << 8;
      }
      else
      {
        accelStepY = 2048;
      }
    }
    else if ((actionFlags & 4) != 0)
    {
      if (accelStepY > 0)
      {
        accelStepY = 0;
      }
      if (level2 > 0)
      {
        level2 = 0;
      }
      if (level2 > -2)
      {
        level2--;
      }
      if (accelStepY > -2048)
      {
        accelStepY += level2 << 8;
      }
      else
      {
        accelStepY = -2048;
      }
    }
    else
    {
      accelStepY /= 2;
    }
    cameraX += accelStepX;
    if (cameraX + cameraOffsetY < 0)
    {
      cameraX = -cameraOffsetY;
    }
    if (cameraX + cameraOffsetY >= 45056)
    {
      cameraX = 44800 - cameraOffsetY;
    }
    budget += accelStepY;
    if (budget < 10240)
    {
      budget = 10240;
    }
    int maxX = currentMode == 4 ? 43008 : 48128;
    if (budget + cameraY >= maxX)
    {
      budget = maxX - 256 - cameraY;
    }
    if (currentMode == 4)
    {
      updateCameraBounds();
    }
  }

  private static void beginTween(int targetX, int targetY, int duration)
  {
    if (duration == -1)
    {
      queueIndex = 8 * magnitude(targetX - camFixedX) / 45056;
      if (queueIndex == 0)
      {
        queueIndex++;
      }
    }
    else
    {
      queueIndex = duration;
    }
    camFixedX = hits << 8;
    camFixedY = cursorX << 8;
    tweenStartX = camFixedX;
    tweenStartY = camFixedY;
    tweenTargetX = targetX;
    tweenTargetY = targetY;
    tweenDuration = queueIndex;
    if (tweenTargetY > tweenStartY)
    {
      hasFocus = false;
    }
    else
    {
      exitOpen = false;
    }
    bestScore = 2;
  }

  private static void startTweenToSprite(Actor target, int duration)
  {
    int[] box;
    int centerX = (box = target.box)[0] + box[2] >> 1;
    int centerY = box[1] + box[3] >> 1;
    beginTween(camFixedX + (centerX - 22528) / target.params[4], camFixedY + (centerY - 26624) / target.params[5], duration);
  }

  private static void startTweenToPoint(int tileX, int tileY, int scaleX, int scaleY, int duration)
  {
    beginTween(camFixedX + ((tileX << 8) - 22528) / scaleX, camFixedY + ((tileY << 8) - 26624) / scaleY, duration);
  }

  private static void updateCameraTween()
  {
    if (queueIndex-- > 0)
    {
      camFixedX = interpolateEased(tweenStartX, tweenTargetX, 0, tweenDuration - queueIndex, tweenDuration);
      camFixedY = interpolateEased(tweenStartY, tweenTargetY, 0, tweenDuration - queueIndex, tweenDuration);
      if (camFixedY > camMaxY << 8)
      {
        camFixedY = camMaxY << 8;
      }
      if (camFixedY < camMinY << 8)
      {
        camFixedY = camMinY << 8;
      }
      hits = camFixedX >> 8;
      cursorX = camFixedY >> 8;
      return;
    }
    bestScore = 0;
    camVelX = 0;
    camVelY = 0;
  }

  private static int defaultCost()
  {
    switch (activeSlot)
    {
      case 0:
        return 5;
      case 1:
        return 10;
      case 2:
        return 25;
      case 3:
        return 20;
      case 4:
        return 15;
      default:
        return -1;
    }
  }

  private static int resolveActionAt(int px, int py)
  {
    Actor entity = activeEntity;
    sprites[19].setPalette(difficulty2 == 2 ? 2 : 1);
    int cost = defaultCost();
    if (bonusRound)
    {
      return cost;
    }
    if (entity != null && bossAlive && entity.active)
    {
      if (entity.params[17] <= 0 && entity.params[18] != 0)
      {
        if (entity.params[6] < 3)
        {
          cost = 0;
        }
      }
      else
      {
        sprites[19].setPalette(0);
        if (entity.type == 2 || entity.type == 17)
        {
          int idx;
          for (idx = 0; idx < entity.zoneCount
                  && (entity.zones[idx][4] != 0 && entity.zones[idx][4] != 1 || !Actor.contains(px, py, entity.zones[idx])); idx++)
          {
          }
          if (idx < entity.zoneCount)
          {
            cost += 4;
          }
        }
      }
    }
    if (entity != null && entity.type == 26 && entity.hitTest(px, py, modeRanges[activeSlot]))
    {
      cost = -1;
    }
    if (bossDead && cost != 0)
    {
      cost = 26;
    }
    if (backButton != null && backButton.state == 1)
    {
      cost = -2;
    }
    if (cost == 0 && currentDialog == null)
    {
      return defaultCost();
    }
    return cost;
  }

  private static void drawAction(Graphics graphics, int x, int y)
  {
    int cost;
    if ((cost = resolveActionAt(x, y)) <= 0)
    {
      player.setAnimation(-cost);
      player.paint(graphics);
      return;
    }
    sprites[19].drawFrame(cost, x, y, 0);
  }
}
