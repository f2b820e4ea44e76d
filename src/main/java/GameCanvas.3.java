import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable {
    public static int state;
    public static int subState;
    public static String titleText;
    public static int lastKey;
    public static String statusText;
    public static boolean running;
    public static int hudFlags;
    public static long lastTime;
    public static String bufferedText;
    public static Entity cursor;
    public static int scrollX;
    public static int scrollY;
    public static int viewX;
    public static int viewY;
    public static int viewOffsetX;
    public static int viewOffsetY;
    public static int lives;
    public static boolean paused;
    public static boolean showTargetHealth;
    public static boolean soundEnabled;
    public static int cursorCount;
    public static String message;
    public static int messageId;
    public static int messageTimer;
    public static String[] floatTexts;
    public static int[] floatX;
    public static int[] floatY;
    public static int[] floatSpeed;
    public static int[] floatDuration;
    public static int[] floatTimer;
    public static int floatHead;
    public static int floatTail;
    public static Entity targetMarker;
    public static int[] pickupQueue;
    public static int pickupIcon;
    public static int pickupFlashIcon;
    public static int pickupCount;
    public static long pickupTimer;
    public static int lastMoney;
    public static int lastLives;
    public static final int[] maxClips;
    public static Sprite font;
    public static int floatIndex;
    public static int[] progress;
    public static int[] escortProgress;
    public static int[] levelData;
    public static int[] levelFlags;
    public static boolean showCrosshair;
    public static boolean weaponFlashing;
    public static int tickCount;
    public static boolean weaponBlink;
    public static int weaponIndex;
    public static int[] clips;
    public static int[] ammo;
    public static int money;
    public static int bonusCount;
    public static boolean darkMode;
    public static int lightLevel;
    public static int frameCount;
    public static int gameState;
    public static int missionStep;
    public static int eventMode;
    public static int gaugePercent;
    public static Entity target;
    public static Entity partner;
    public static Entity overlayEntity;
    public static int killTotal;
    public static int rescueTotal;
    public static int collectTotal;
    public static int[] clipRect;
    public static Sprite[] sprites;
    public static int[] fadeMask;
    public static boolean radarBlink;
    public static int itemMode;
    public static int itemCount;
    public static boolean stageBlink;
    public static int stageTime;
    public static int selectedStage;
    public static final int[][] missionTable;
    public static int killCount;
    public static int lapCurrent;
    public static int lapTotal;
    public static int rankCurrent;
    public static int rankTotal;
    public static Graphics screenGraphics;
    public static int dirtyFlags;
    public static int markerFrame;
    public static int characterType;
    public static int missionIndex;
    public static boolean timedMission;
    public static ByteArrayInputStream[] resourceStreams;

    private static void drawWorldOverlay(Graphics graphics) {
        if (gameState == 12) {
            return;
        }
        if (darkMode) {
            graphics.setColor(-16777216);
            int centerX = viewX + viewOffsetX >> 8;
            int centerY = viewY + viewOffsetY >> 8;
            // black out everything outside the lit square around the view centre
            graphics.fillRect(0, 0, centerX - 47, 208);
            graphics.fillRect(centerX + 47, 0, 176 - centerX + 47, 208);
            graphics.fillRect(centerX - 47, 0, 94, centerY - 47);
            graphics.fillRect(centerX - 47, centerY + 47, 94, 208 - centerY - 47);
            if (fadeMask == null) {
                fadeMask = createFadeMask(47, 64, 255);
            }
            // one quadrant of the fade mask, flipped for the four corners
            DirectGraphics directGraphics;
            (directGraphics = DirectUtils.getDirectGraphics(graphics))
                    .drawPixels(fadeMask, true, 0, 47, centerX - 47, centerY - 47, 47, 47, 0, 8888);
            directGraphics.drawPixels(fadeMask, true, 0, 47, centerX, centerY - 47, 47, 47, 8192, 8888);
            directGraphics.drawPixels(fadeMask, true, 0, 47, centerX - 47, centerY, 47, 47, 16384, 8888);
            directGraphics.drawPixels(fadeMask, true, 0, 47, centerX, centerY, 47, 47, 180, 8888);
            if (lightLevel < 48) {
                graphics.setColor(-16776961);
                graphics.fillRect(28, 3, 120, 12);
                graphics.setColor(-1);
                graphics.fillRect(28, 3, (24 - smoothStep(24 - lightLevel)) * 120 / 24, 12);
            } else if (gameState != 15) {
                font.drawString(getText(229), 88, 10, 3);
            }
        }
        if (showCrosshair) {
            drawCrosshair(graphics);
        } else {
            drawCursor(graphics, cursor.screenX, cursor.screenY);
        }
        if (cursorCount >= 0) {
            int savedPalette = font.palette;
            if (characterType == 1 && eventMode == 1) {
                if (cursorCount < 59) {
                    font.setPalette(1);
                } else {
                    font.setPalette(2);
                }
            }
            font.drawString(cursorCount + " " + getText(241), cursor.screenX + 10, cursor.screenY, 6);
            font.setPalette(savedPalette);
        }
        if (target != null && showTargetHealth && target.visible && target.stats[17] > 0 && target.kind != 7) {
            drawHealthBar(graphics, target, 5);
        }
    }

    // Row of pips under an entity, coloured from red through yellow to green by remaining health.
    private static void drawHealthBar(Graphics graphics, Entity entity, int offsetY) {
        if (entity.stats[17] <= 0) {
            return;
        }
        int maxPips = entity.stats[18] / 25;
        int pips = entity.stats[17] / 25;
        if (maxPips <= 1) {
            return;
        }
        if (pips < 1) {
            pips = 1;
        }
        int x = entity.screenX - (pips * 5 - 3) / 2;
        int y = entity.screenY + offsetY;
        int color;
        if (2 * pips <= maxPips) {
            color = blendColor(-65536, -256, 2 * pips, maxPips);
        } else {
            color = blendColor(-256, -16711936, 2 * pips - maxPips, maxPips);
        }
        graphics.setColor(color);
        for (int i = 0; i < pips; i++) {
            graphics.fillRect(x, y, 3, 3);
            x += 5;
        }
    }

    private static void drawCrosshair(Graphics graphics) {
        int x = cursor.screenX;
        int y = cursor.screenY;
        graphics.setColor(-16777216);
        graphics.drawLine(x - 1, y, x + 1, y);
        graphics.drawLine(x, y - 1, x, y + 1);
        graphics.setColor(-65536);
        graphics.drawLine(x, y, x, y);
    }

    private static void clearFloatTexts() {
        messageId = 0;
        messageTimer = 0;
        floatTail = 0;
        floatHead = 0;
    }

    private static void updateHud() {
        if (frameCount % 8 == 0 || eventMode == 4) {
            dirtyFlags |= 0x20;
        }
        if (lastLives != lives) {
            dirtyFlags |= 0x40;
            lastLives = lives;
        }
        int shownValue = getMissionType() == 9 ? bonusCount : money;
        if (lastMoney != shownValue) {
            dirtyFlags |= 0x80;
            lastMoney = shownValue;
        }
        if (pickupTimer > 0L || eventMode == 18) {
            dirtyFlags |= 0x8000;
        }
        if (weaponFlashing || weaponBlink) {
            dirtyFlags |= 0xc;
        }
        if (clips[weaponIndex] <= 1 && maxClips[weaponIndex] != 1) {
            dirtyFlags |= 4;
        }
        if (radarBlink) {
            dirtyFlags |= 0x10;
        }
        dirtyFlags |= 0x10;
        if (isSpecialReady() || eventMode == -1) {
            dirtyFlags |= 0x4000;
        }
        // take the next queued pickup and show its icon for a while
        if (pickupCount > 0 && pickupTimer <= 0L) {
            pickupTimer = 16L;
            int itemId = pickupQueue[0] & 0xff;
            int category = (pickupQueue[0] & 0xffff) >> 8;
            int flashBase;
            int icon;
            if (category == 2) {
                flashBase = 2;
                icon = 0;
            } else {
                flashBase = characterType == 2 ? 8 : 13;
                icon = characterType == 2 ? 6 : 12;
            }
            pickupIcon = icon;
            pickupFlashIcon = flashBase + itemId;
            for (int i = 1; i < pickupCount; i++) {
                pickupQueue[i - 1] = pickupQueue[i];
            }
            pickupCount--;
        }
        if (pickupTimer > 0L) {
            pickupTimer -= 1L;
        }
        if (messageId != 0) {
            message = getString(0, messageId);
        }
        if (messageTimer > 0) {
            messageTimer--;
        } else {
            messageId = 0;
            message = null;
        }
        tickCount++;
        // advance the ring buffer of floating texts
        floatIndex = floatHead;
        while (floatIndex != floatTail) {
            if (floatTimer[floatIndex] > 0) {
                floatTimer[floatIndex]--;
                if (floatTimer[floatIndex] <= floatDuration[floatIndex]) {
                    floatY[floatIndex] += floatSpeed[floatIndex];
                    if (floatTimer[floatIndex] <= 0) {
                        floatTexts[floatIndex] = null;
                        floatHead = (floatHead + 1) % 20;
                    }
                }
            } else {
                floatHead = (floatHead + 1) % 20;
            }
            floatIndex = (floatIndex + 1) % 20;
        }
    }

    public static void addFloatText(String text, int x, int y, int speed, int duration, boolean merge) {
        if (floatTail != floatHead - 1 && (floatHead != 19 || floatTail != 0)) {
            int savedPalette = font.palette;
            int prev;
            if ((prev = floatTail - 1) < 0) {
                prev += 20;
            }
            if (floatTimer[prev] > 4 && merge && floatSpeed[floatTail] * floatSpeed[prev] > 0) {
                floatTimer[prev] = 4;
            }
            floatX[floatTail] = x;
            floatY[floatTail] = y;
            floatTimer[floatTail] = duration;
            floatDuration[floatTail] = duration;
            floatSpeed[floatTail] = speed;
            floatTexts[floatTail] = text;
            // delay the new text while it would overlap the previous one
            if (floatTimer[prev] > 0
                    && (floatY[prev] + 15 > floatY[floatTail] && floatSpeed[floatTail] < 0
                            || floatY[prev] - 15 < floatY[floatTail] && floatSpeed[floatTail] > 0)
                    && floatTail != floatHead && !merge) {
                if (floatTimer[prev] > floatDuration[prev]) {
                    floatTimer[floatTail] += floatTimer[prev] - floatDuration[prev];
                }
                floatTimer[floatTail] += 4;
            }
            floatTail = (floatTail + 1) % 20;
            font.setPalette(savedPalette);
            return;
        }
    }

    // Linear blend between two RGB colours, step out of steps.
    private static int blendColor(int from, int to, int step, int steps) {
        if (step < 0) {
            step = 0;
        }
        if (step > steps) {
            step = steps;
        }
        int fromRed = from >> 16 & 0xff;
        int fromGreen = from >> 8 & 0xff;
        int fromBlue = from & 0xff;
        int toRed = to >> 16 & 0xff;
        int toGreen = to >> 8 & 0xff;
        int toBlue = to & 0xff;
        int red = fromRed + (toRed - fromRed) * step / steps;
        int blue = fromBlue + (toBlue - fromBlue) * step / steps;
        return -16777216 + (red << 16) + (fromGreen + (toGreen - fromGreen) * step / steps << 8) + blue;
    }

    private static void drawFloatText(int index) {
        font.layoutText(floatTexts[index], 176);
        font.drawWrappedText(floatTexts[index], null, floatX[index], floatY[index], 0, 20, 33);
    }

    private static void paintHud(Graphics graphics) {
        setClip(graphics, 0, 0, 176, 208);
        int missionType = getMissionType();
        setClip(graphics, 0, 0, 176, 16);
        if ((dirtyFlags & 2) != 0) {
            graphics.setColor(-16777216);
            graphics.fillRect(0, 0, 176, 16);
            dirtyFlags &= ~2;
            dirtyFlags |= 0x81e0;
        }
        if (missionType == 18) {
            dirtyFlags &= ~0x120;
        }
        if ((dirtyFlags & 0x20) != 0) {
            dirtyFlags &= ~0x20;
            drawTimer(graphics);
        }
        if ((dirtyFlags & 0x80) != 0) {
            dirtyFlags &= ~0x80;
            drawMoney();
        }
        setClip(graphics, 0, 187, 176, 21);
        if ((dirtyFlags & 1) != 0) {
            graphics.setColor(0);
            graphics.fillRect(0, 187, 176, 21);
            if (hasBottomPanel()) {
                sprites[1].drawFrame(0, 2, 206, 0);
            }
            dirtyFlags &= ~1;
            dirtyFlags |= 0x401c;
        }
        if ((dirtyFlags & 0x10) != 0) {
            dirtyFlags &= ~0x10;
            if (hasRadar()) {
                if (radarBlink && (hudFlags & 4) != 0) {
                    sprites[16].computeFrameBounds(clipRect, 11, 150, 206, 0);
                    screenGraphics.setColor(-16777216);
                    screenGraphics.fillRect(clipRect[0], clipRect[1], clipRect[2] - clipRect[0], clipRect[3] - clipRect[1]);
                } else {
                    sprites[16].drawFrame(11, 150, 206, 0);
                    String label = getString(0, 231).toLowerCase();
                    setClip(screenGraphics, 0, 0, 176, 208);
                    // label written vertically, one character per line
                    for (int i = 0; i < label.length(); i++) {
                        font.drawString(label.substring(i, i + 1), 167, 180 + i * 7, 20);
                    }
                }
            }
        }
        if ((dirtyFlags & 8) != 0 && eventMode != 22) {
            if (weaponFlashing && frameCount % 10 < 5) {
                sprites[17].setPalette(1);
            } else {
                sprites[17].setPalette(0);
            }
            if (weaponBlink && !weaponFlashing && frameCount % 4 >= 2) {
                sprites[17].computeFrameBounds(clipRect, 22 + weaponIndex, 78, 206, 0);
                screenGraphics.setColor(-16777216);
                screenGraphics.fillRect(clipRect[0], clipRect[1], clipRect[2] - clipRect[0], clipRect[3] - clipRect[1]);
            } else {
                sprites[17].drawFrame(22 + weaponIndex, 78, 206, 0);
            }
            sprites[17].setPalette(0);
            sprites[17].drawFrame(37, 140, 200, 0);
            font.drawString("" + ammo[weaponIndex], 140, 200, 33);
            dirtyFlags &= ~8;
        }
        if ((dirtyFlags & 4) != 0 && eventMode != 22) {
            if (clips[weaponIndex] <= 1 && maxClips[weaponIndex] != 1 && frameCount % 10 < 5) {
                sprites[17].setPalette(1);
            } else {
                sprites[17].setPalette(0);
            }
            int x = 79;
            for (int i = 0; i < maxClips[weaponIndex]; i++) {
                if (i < clips[weaponIndex]) {
                    sprites[17].drawFrame(32 + weaponIndex, x, 203, 0);
                } else {
                    sprites[17].drawFrame(27 + weaponIndex, x, 203, 0);
                }
                x += 5;
            }
            sprites[17].setPalette(0);
            dirtyFlags &= ~4;
        }
        if ((dirtyFlags & 0x4000) != 0) {
            if (itemMode == 2) {
                if (isSpecialReady() && (hudFlags & 2) == 0 && eventMode != -1 && gameState != 15) {
                    sprites[5].computeFrameBounds(clipRect, 6, 27, 208, 0);
                    screenGraphics.setColor(-16777216);
                    screenGraphics.fillRect(clipRect[0], clipRect[1], clipRect[2] - clipRect[0], clipRect[3] - clipRect[1]);
                } else {
                    sprites[5].drawFrame(6, 27, 208, 0);
                    font.drawString(getText(230), 27, 187, 40);
                }
                font.drawString("" + itemCount, 27, 208, 40);
            } else if (itemMode == 1) {
                if (partner != null && partner.state == 0 && weaponIndex != 2) {
                    sprites[5].drawFrame(2, 27, 208, 0);
                } else {
                    sprites[5].computeFrameBounds(clipRect, 2, 27, 208, 0);
                    screenGraphics.setColor(-16777216);
                    screenGraphics.fillRect(clipRect[0], clipRect[1], clipRect[2] - clipRect[0], clipRect[3] - clipRect[1]);
                }
            }
            dirtyFlags &= ~0x4000;
        }
        setClip(screenGraphics, 0, 16, 176, 171);
        if (eventMode != 22 && overlayEntity != null) {
            overlayEntity.paint(screenGraphics);
        }
        if (eventMode == 13) {
            // vertical gauge: empty frame, then the filled frame clipped to the percentage
            sprites[24].drawFrame(0, 3, 81, 0);
            setClip(screenGraphics, 4, 129 - gaugePercent * 96 / 100, 8, gaugePercent * 96 / 100);
            sprites[24].drawFrame(1, 3, 81, 0);
            setClip(screenGraphics, 0, 16, 176, 171);
        }
        Sprite textFont = font;
        if ((dirtyFlags & 0x8000) != 0) {
            setClip(screenGraphics, 0, 0, 176, 16);
            screenGraphics.setColor(-16777216);
            screenGraphics.fillRect(57, 0, 62, 16);
            if (pickupTimer > 0L) {
                sprites[17].drawFlags |= 0x4000;
                if ((pickupTimer & 4L) != 0L) {
                    sprites[17].drawFrame(pickupFlashIcon, 74, 8, 0);
                } else {
                    sprites[17].drawFrame(pickupIcon, 74, 8, 0);
                }
                sprites[17].drawFlags &= ~0x4000;
            } else {
                sprites[17].setPalette(0);
                switch (missionType) {
                    case 1:
                        sprites[17].drawFrame(0, 74, 8, 0);
                        font.drawString(killCount + "/" + killTotal, 103, 4, 17);
                        break;
                    case 2:
                        sprites[17].drawFrame(20, 74, 8, 0);
                        font.drawString((progress[1] > rescueTotal ? rescueTotal : progress[1]) + "/" + rescueTotal,
                                103, 4, 17);
                        break;
                    case 4:
                    case 17:
                        sprites[17].drawFrame(0, 74, 8, 0);
                        font.drawString(progress[0] + "/" + killTotal, 103, 4, 17);
                        break;
                    case 5:
                    case 10:
                    case 23:
                        if (missionType == 10 && missionStep >= 42) {
                            break;
                        }
                        sprites[17].drawFrame(0, 74, 8, 0);
                        font.drawString((escortProgress[0] > killTotal ? killTotal : escortProgress[0]) + "/" + killTotal,
                                103, 4, 17);
                        break;
                    case 18:
                        textFont.setPalette(0);
                        textFont.drawString(getString(0, 188), 5, 7, 20);
                        textFont.drawString("\u0001\u0002" + lapCurrent + "/" + lapTotal + "\u0001\0", 88, 7, 24);
                        textFont.drawString(getString(0, 189), 5, -1, 20);
                        textFont.drawString(rankCurrent + "/" + rankTotal, 88, -1, 24);
                        break;
                    case 24:
                        {
                            sprites[17].drawFrame(6, 74, 8, 0);
                            int shift = (sprites[17].getFrameWidth(0) - sprites[17].getFrameWidth(6)) / 2;
                            font.drawString((progress[2] > collectTotal ? collectTotal : progress[2]) + "/" + collectTotal,
                                    103 + shift, 4, 17);
                            break;
                        }
                    default:
                        break;
                }
            }
        }
        if (eventMode == 22) {
            setClip(graphics, 0, 0, 176, 208);
            font.setPalette(2);
            int x = 5;
            for (int i = 0; i < 7; i++) {
                if (i == selectedStage && !stageBlink) {
                    font.setPalette(0);
                }
                font.drawString((i + 1) + "", x, 203, 36);
                x += 8;
            }
            font.setPalette(0);
        }
        setClip(graphics, 0, 16, 176, 171);
        drawMessages();
        if (getMissionType() != 4) {
            drawIndicators();
        }
    }

    private static void drawMessages() {
        if (message != null && (frameCount & 3) != 0) {
            font.layoutText(message, 176);
            font.drawWrappedText(message, null, 88, 150, 0, 20, 33);
        }
        floatIndex = floatHead;
        while (floatIndex != floatTail) {
            if (floatTimer[floatIndex] > 0 && floatTimer[floatIndex] <= floatDuration[floatIndex]
                    && floatY[floatIndex] < 187 && floatY[floatIndex] > 0) {
                drawFloatText(floatIndex);
            }
            floatIndex = (floatIndex + 1) % 20;
        }
    }

    // Time limit shown as minutes:seconds, or as a fuel gauge in mission type 4.
    private static void drawTimer(Graphics graphics) {
        int missionType = getMissionType();
        int limit;
        if (eventMode == 22) {
            limit = stageTime;
        } else if (timedMission && missionType != 0) {
            limit = missionTable[missionIndex][3];
        } else if (missionType == 19) {
            limit = 2400;
        } else {
            limit = -1;
        }
        int remaining = -1;
        if (limit > 0) {
            remaining = limit - frameCount;
        }
        if (missionType != 4) {
            drawPanel(24, 8, 45, 12);
            if (remaining < 0) {
                font.drawString("-", 20, 8, 10);
                font.drawString(" : -", 20, 8, 6);
                return;
            }
            int totalSeconds;
            int minutes = (totalSeconds = remaining / 8) / 60;
            int seconds = totalSeconds % 60;
            font.drawString("" + minutes, 20, 8, 10);
            font.drawString(":" + (seconds < 10 ? "0" + seconds : "" + seconds), 20, 8, 6);
            return;
        }
        setClip(graphics, 0, 0, 176, 208);
        if (remaining < 0) {
            remaining = 0;
        }
        graphics.setColor(-1);
        graphics.drawRect(9, 4, 41, 6);
        graphics.setColor(-16777216);
        graphics.fillRect(10, 5, 40, 5);
        graphics.setColor(16295936);
        graphics.fillRect(10, 5, 40 * (remaining - 1) / limit, 5);
        font.setPalette(0);
        font.drawString("E", 8, 7, 10);
        font.drawString("F", 52, 7, 6);
    }

    // Formats a number with a comma between each group of three digits.
    private static String formatThousands(int value) {
        int digits = 0;
        String result = "";
        do {
            digits++;
            result = value % 10 + result;
            value /= 10;
            if (digits % 3 == 0 && value != 0) {
                result = "," + result;
            }
        } while (value != 0);
        return result;
    }

    public static String formatMoney(int value) {
        String digits = formatThousands(value);
        return digits + getText(240);
    }

    private static void drawPanel(int centerX, int centerY, int width, int height) {
        screenGraphics.setColor(-8863664);
        screenGraphics.drawRect(centerX - width / 2 - 1, centerY - height / 2 - 1, width + 1, height + 1);
        screenGraphics.setColor(-13082592);
        screenGraphics.fillRect(centerX - width / 2, centerY - height / 2, width, height);
    }

    private static void drawMoney() {
        int missionType = getMissionType();
        int savedPalette = font.palette;
        int savedSpacing = font.getSpacing();
        String text = null;
        if (missionType != 10) {
            font.setSpacing(-1);
            if (getMissionType() == 9) {
                text = bonusCount + " " + getText(241);
            } else {
                if (money < 0) {
                    font.setPalette(1);
                }
                text = formatMoney(money);
            }
        }
        if (text != null) {
            int centerX = 151;
            font.measure(text.getBytes());
            int panelWidth = 45;
            int overflow;
            // widen the panel leftwards when the text does not fit
            if ((overflow = Sprite.lastWidth - 43) > 0) {
                centerX = 151 - overflow / 2;
                panelWidth = 45 + overflow;
            }
            drawPanel(centerX, 8, panelWidth, 12);
            font.drawString(text, centerX, 8, 3);
        }
        font.setPalette(savedPalette);
        font.setSpacing(savedSpacing);
    }

    private static void drawTargetMarker() {
        if (targetMarker != null) {
            sprites[6].drawAnimFrame(0, markerFrame % 8, targetMarker.drawX, targetMarker.drawY, 0);
        }
    }
}
