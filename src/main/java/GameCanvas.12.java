import java.util.Calendar;
import java.util.Date;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    public static int cursorY;
    public static boolean active;
    public static int boardHeight;
    public static int menuState;
    public static int menuIndex;
    public static int level;
    public static int ammoCount;
    public static int actorCount;
    public static int boss;
    public static boolean running;
    public static int bonusPoints;
    public static long hintStartTick;
    public static String statusText;
    public static int alertX;
    public static int hits;
    public static int cursorX;
    public static int deltaX;
    public static int bonusLevel;
    public static int[] useCounts;
    public static int[] itemTypes;
    public static Actor currentDialog;
    public static int menuOptions;
    public static long startTime;
    public static int cameraY;
    public static Sprite hud;
    public static Sprite textPanel;
    public static int bonusSpeed;
    public static int fallbackScreen;
    public static int[] halfWidths;
    public static int[] columnHeights;
    public static int[] slotValues;
    public static int flashTimer;
    public static int flashColor;
    public static int burstCount;
    public static int cursorSlot;
    public static int coins;
    public static int dateY;
    public static int frame;
    public static int gameMode;
    public static int animFrame2;
    public static int cursorX2;
    public static Actor mainActor;
    public static int cursorY2;
    public static int score;
    public static int keyRepeatDelay;
    public static int blinkTimer;
    public static byte[][] compressedLevels;
    public static int bottomOffset;
    public static int barWidth;
    public static final int[][] colorTable;
    public static int frame2;
    public static int altitudeOffset;
    public static int menuState2;
    public static short[][] mapData;
    public static int bossHp;
    public static Sprite[] sprites;
    public static Image backgroundImage;
    public static int mazeImageResId;
    public static int chargeTimer;
    public static int confirmFlag;
    public static int accelStepX;
    public static byte[] dayInfo;
    public static int bonusPoints2;
    public static int firstIndex;
    public static int daysSeen;
    public static Graphics screenGraphics;
    public static int dirtyFlags;
    public static int dirtyFlags2;
    public static boolean paintReady;
    public static int animFrame3;
    public static Actor leftPanel;
    public static Actor rightPanel;
    public static int keyMask;

    private static void drawDayDetail() {
        screenGraphics.setColor(-16777216);
        // The header, body and footer bands (36 + 151 + 21) fill the 176 x 208 screen.
        screenGraphics.fillRect(0, 0, 176, 36);
        screenGraphics.setColor(-16777216);
        screenGraphics.fillRect(0, 187, 176, 21);

        screenGraphics.setColor(2508098);
        screenGraphics.fillRect(0, 36, 176, 151);

        drawSeparator(screenGraphics, 34, -40928, -1129114);
        drawSeparator(screenGraphics, 187, -1129114, -40928);

        textPanel.setStyle(3);
        textPanel.drawTitleString(getText(6).toUpperCase(), 88, 16, 3);

        // firstIndex -1 means no slot is selected, and only the empty frame is drawn.
        if (firstIndex == -1) {
            sprites[55].drawFrame(0, 88, 70, 0);
        } else {
            sprites[55].flags |= 0x4000;
            // dayInfo holds 13 bytes per slot. Byte 0 picks the sprite frame and the text, and
            // byte 3 picks a second text.
            sprites[55].drawFrame(1 + dayInfo[firstIndex * 13 + 0], 88, 70, 0);
            sprites[55].flags |= 0x4000;

            long savedTime = readSlotTime(firstIndex);

            Calendar calendar;
            (calendar = Calendar.getInstance()).setTime(new Date(savedTime));

            // Slots 0..14 show full detail. Slots 15..17 show a name and one line.
            if (firstIndex < 15) {
                hud.drawString(getText(269 + dayInfo[firstIndex * 13 + 0]), 88, 100, 3);
                hud.drawString(new StringBuffer().append(getText(278)).append(readSlotScore(firstIndex)).append(" ").append(getText(241)).toString(), 88, 112, 3);
                hud.drawString(new StringBuffer().append(getText(281)).append(getText(224 + dayInfo[firstIndex * 13 + 3])).toString(), 88, 124, 3);
                hud.drawString(new StringBuffer().append(getText(282)).append(readSlotLevel(firstIndex)).toString(), 88, 136, 3);
                hud.drawString(getText(289 + firstIndex * 2), 88, 148, 3);
                // Every five slots share one text; for example, slot 7 reads text 285.
                hud.drawString(getText(283 + firstIndex / 5 * 2), 88, 160, 3);
            } else if (firstIndex < 18) {
                hud.drawString(getText(191 + firstIndex - 15), 88, 100, 3);

                hud.drawString(getText(335 + dayInfo[firstIndex * 13 + 3]), 88, 136, 3);
            }

            // 12-hour clock value turned into 24-hour time
            int hour;
            if ((hour = calendar.get(10)) < 12 && calendar.get(9) == 1)
                hour += 12;
            // Calendar.MONTH is zero-based, hence the + 1. Hour and minute are padded to two
            // digits, so 9:05 PM shows as 21:05.
            hud.drawString(new StringBuffer().append(calendar.get(5)).append("/").append(calendar.get(2) + 1).append("/").append(calendar.get(1)).append(" ").append((hour < 10) ? new StringBuffer().append("0").append(hour).toString() : new StringBuffer().append("").append(hour).toString()).append(":").append((calendar.get(12) < 10) ? new StringBuffer().append("0").append(calendar.get(12)).toString() : new StringBuffer().append("").append(calendar.get(12)).toString()).toString(), 88, 172, 3);
        }

        drawFooter(screenGraphics);
        if (daysSeen < bonusPoints2) {
            drawSoftkeys(50, 52);
        } else {
            drawSoftkeys(50, 58);
        }

        // The "seen / total" counter is shown only when the total is non-zero. The style is
        // restored to 0 afterwards.
        if (bonusPoints2 != 0) {
            hud.setStyle(1);
            hud.drawString(new StringBuffer().append(daysSeen).append("/").append(bonusPoints2).toString(), 88, 203, 33);

            hud.setStyle(0);
        }
    }

    private static void moveDaySelection() {
        int n = firstIndex;
        if (bonusPoints2 > 0) {
            if ((keyMask & 0x10000) != 0 || (keyMask & 0x2040) != 0) {
                // The forward move happens only if a later slot with a positive score exists below
                // 18. Otherwise firstIndex and daysSeen stay unchanged.
                do {
                    n++;
                } while (readSlotScore(n) <= 0 && n < 18);
                if (readSlotScore(n) > 0 && n < 18) {
                    daysSeen++;
                    firstIndex = n;
                }
            }
        }
        if (bonusPoints2 > 0) {
            if ((keyMask & 0x1010) != 0) {

                // The loop runs until n drops below 0 or reaches an earlier slot whose score is
                // non-zero.
                while (n >= 0 || 1 != 0) {
                    if (n >= 0) n--;
                    if (n < 0 || readSlotScore(n) != 0) {
                        break;
                    }
                }

                // daysSeen drops on every backward press but never below 1.
                if (daysSeen > 1) {
                    daysSeen--;
                }
                if (n >= 0) {
                    firstIndex = n;
                }
            }
        }
        leftPanel.update();
        rightPanel.update();

        if ((keyMask & 0x8000) != 0) {
            // Leaving happens after the panels update, so they get this frame's input.
            popState();
        }
    }

    public final void paint(Graphics graphics) {
        // paintReady blocks re-entry while a frame is being drawn and is restored only after the
        // dirty flags are cleared.
        if (!paintReady) {
            return;
        }
        paintReady = false;
        animFrame3++;

        pollKeys();
        // The draw methods use the static screenGraphics, so it must be set before dispatching.
        screenGraphics = graphics;
        Sprite.setGraphics(screenGraphics);
        switch (gameMode) {
            case 667:
                drawSplash(screenGraphics);
                break;

            case 1:
                drawIntro();
                break;

            case 4:
                drawTitle();
                break;

            case 9:
                paintPage();
                break;

            case 5:
                renderScreen();
                break;

            case 11:
                renderFrame();
                break;

            case 2:
                drawMenuScreen();
                break;

            case 6:
                paintFrame();
                break;

            case 12:
                refreshLayout();
                break;

            case 10:
                renderFrame2();
                break;

            case 13:
                renderFrame3();
                break;

            case 14:
                drawTransition();
                break;

            case 15:
                redrawFrame();
                break;

            case 26:
                drawDayDetail();
                break;

            case 16:
                drawResultsPanel();
                break;

            case 17:
                drawBattleSummary();
                break;

            case 23:
                paintSelection();
                break;

            case 18:
                drawHelpPage();
                break;

            case 24:
                paintScreen();
                break;

            case 25:
                drawStats();
                break;

            case 19:
                drawTextPage();
                break;

            default:
                break;
        }

        dirtyFlags = 0;
        dirtyFlags2 = 0;

        paintReady = true;
    }

    // Pooled particle; positions and velocities are fixed point with 8 fractional bits.
    private static final class Particle {
        public int type;
        public int x;
        public int y;
        public int z;
        public int dx;
        public int dy;
        public int dz;
        public int color;
        public int life;
        public int size;
        public int kind;
        public Actor owner;
        public int offset;
    }

    public static int particleCursor;
    public static Particle[] overlays;

    /**
     * The first call builds 128 free slots. Later calls clear the pool through resetParticles and
     * keep any size it has grown to.
     */
    private static void initParticles() {
        if (overlays == null) {
            overlays = new Particle[128];
            for (int n = 0; n < overlays.length; n++) {
                overlays[n] = new Particle();
                overlays[n].type = 0;
            }
            particleCursor = 0;
        } else {
            resetParticles();
        }
    }

    private static void resetParticles() {
        for (int n = 0; n < overlays.length; n++) {
            // Pending burst particles are credited as if they had arrived. Every slot is freed and
            // the owner's particle count in attributes[8] is decremented.
            if (overlays[n].type == 11) {
                burstCount++;
            } else if (overlays[n].type == 12) {
                burstCount += overlays[n].kind;
            }
            overlays[n].type = 0;
            if (overlays[n].owner != null) {
                overlays[n].owner.attributes[8]--;
            }
        }
        particleCursor = 0;
    }

    /**
     * After this call the next initParticles builds a fresh pool of 128.
     */
    private static void releaseParticles() {
        if (overlays != null) {
            for (int n = 0; n < overlays.length; n++) {
                overlays[n] = null;
            }
            overlays = null;
        }
    }

    // Finds a free slot, doubling the pool when a full pass finds none.
    private static Particle allocParticle() {
        int tries = 0;
        Particle particle1;
        do {
            particle1 = overlays[particleCursor++];
            if (particleCursor >= overlays.length)
                particleCursor = 0;
            tries++;
        } while (particle1.type != 0 && tries < overlays.length);
        if (tries == overlays.length) {
            Particle[] array = new Particle[overlays.length << 1];
            int i;
            for (i = 0; i < overlays.length; i++) array[i] = overlays[i];

            particleCursor = i;
            overlays = array;

            for (; i < overlays.length; i++) {
                overlays[i] = new Particle();
                overlays[i].type = 0;
            }
            return overlays[particleCursor++];
        }
        return particle1;
    }

    private static void spawnTrail() {
        Particle particle = allocParticle();
        particle.life = Integer.MAX_VALUE;
        particle.type = 7;
        particle.x = nextRandomPositive(2 * Actor.extents[1] * 2) << 8;

        particle.y = randomInRange(0, 50) << 8;
        particle.owner = Actor.instances[1];
        particle.owner.attributes[8]++;

        particle.dx = randomSignedOffset(1, 3) << 8;
        particle.dy = randomSignedOffset(1, 3) << 8;
        particle.color = -1;
    }

    public static void spawnDebris(int count, int x, int y, int color, Actor actor, int kind) {
        if (actor != null) {
            x -= actor.originX;
            y -= actor.originY;
        }
        for (int n = 0; n < count; n++) {
            Particle particle = allocParticle();
            particle.life = 13;
            particle.type = 1;
            particle.kind = kind;
            particle.owner = actor;
            if (actor != null) {
                // attributes[8] on an owner counts its live particles. Every spawn with an owner
                // increments it, and every release decrements it.
                actor.attributes[8]++;
            }

            // The + binds tighter than <<, so the shift applies to the sum: (x + r) << 8.
            // Coordinates are relative to the actor origin because drawing adds originX/originY
            // back.
            particle.x = x + nextRandom(6) << 8;
            particle.y = y + nextRandom(3) << 8;
            particle.dx = nextRandom(5) << 8;
            particle.dy = nextRandom(5) << 8;

            particle.color = color;
        }
    }

    public static void spawnSparks(int count, int color, Actor actor) {
        int originX = actor.attributes[0];
        int originY = actor.attributes[1];

        for (int n = 0; n < count; n++) {
            Particle particle = allocParticle();
            particle.life = 30;

            particle.type = 9;
            particle.owner = actor;
            actor.attributes[8]++;
            // attributes[0] and [1] are added unshifted, so they are taken as already holding
            // 8-bit fixed point values.
            particle.x = originX + (nextRandom(2) << 8);
            particle.y = originY + (nextRandom(2) << 8);
            particle.dx = nextRandom(5) << 8;
            particle.dy = nextRandom(5) << 8;
            particle.size = 1;

            particle.color = color;
        }
    }

    public static void spawnBurst(int count, Actor actor, int life) {
        int variant = actor.attributes[14] == 0 ? 0 : 1;
        int spacingPx = variant == 0 ? 8 : 14;
        int spacing = spacingPx << 8;

        // With count 0 or 1, individual icons are centred: one icon at 8 px spacing starts at
        // -2048 / 2 = -4 px. With two or more, a single counter particle is used, offset by -(3 *
        // spacing) / 2, which is -12 px at 8 px spacing.
        int offset = (count < 2) ? (-count * spacing / 2) : (-(3 * spacing) / 2);

        // A count of 2 or more becomes one type 12 particle whose kind holds the count, drawn with
        // an "N x" label. A count of 0 spawns nothing.
        if (count >= 2) {
            Particle particle = allocParticle();
            particle.life = life;

            particle.type = 12;
            particle.owner = actor;
            actor.attributes[8]++;
            particle.size = variant;
            particle.x = offset;
            // -3840 = -15 << 8, so the particle starts 15 px above the owner's offset.
            particle.y = -3840;
            particle.dx = randomSignedOffset(-2560, 2560);
            particle.dy = randomSignedOffset(-2560, 2560);
            particle.kind = count;
        } else {
            for (int n = 0; n < count; n++) {
                Particle particle = allocParticle();
                particle.life = life;

                particle.type = 11;
                particle.owner = actor;
                actor.attributes[8]++;
                particle.size = variant;
                particle.x = offset;
                particle.y = -3840;
                particle.dx = randomSignedOffset(-2560, 2560);
                particle.dy = randomSignedOffset(-2560, 2560);
                offset += spacing;
            }
        }
    }

    private static void spawnBonus(int x, int y, boolean leftward) {
        Particle particle = allocParticle();
        particle.life = Integer.MAX_VALUE;
        particle.type = 6;
        particle.x = x << 8;
        particle.y = y << 8;
        // The sum (4 + r) is shifted before the sign is applied. The vertical speed is likewise (r
        // - 1) << 8.
        particle.dx = (leftward ? -1 : 1) * (4 + nextRandomPositive(2) << 8);

        particle.dy = -1 + nextRandomPositive(2) << 8;
    }

    private static void spawnSnow(int count, Actor actor) {
        for (int n = 0; n < count; n++) {
            Particle particle = allocParticle();
            particle.type = 3;

            particle.x = nextRandomPositive(176) << 8;
            particle.y = nextRandomPositive(208) << 8;
            particle.dx = -512;
            particle.dy = 4096;
            particle.life = randomInRange(16, 32);

            particle.kind = 0;
            particle.color = 2139062143;
            particle.owner = actor;
            if (actor != null) {
                actor.attributes[8]++;
            }
        }
    }

    private static void spawnFlake(int count, Actor actor) {
        for (int n = 0; n < count; n++) {
            Particle particle = allocParticle();
            particle.type = 4;

            particle.x = nextRandomPositive(176) << 8;
            particle.y = nextRandomPositive(208) << 8;
            particle.dx = nextRandom(2) << 8 >> 1;
            particle.dy = 512;
            particle.size = randomInRange(1, 2);
            particle.life = randomInRange(16, 32);

            particle.kind = 0;
            particle.color = -855638017;
            particle.owner = actor;
            if (actor != null) {
                actor.attributes[8]++;
            }
        }
    }

    /**
     * Hidden type 4 particles appear 16..32 updates after this call. Ones already visible have
     * kind 1, so they are freed at that point instead.
     */
    private static void resetType4Timers() {
        for (int n = 0; n < overlays.length; n++) {
            if (overlays[n].type == 4) overlays[n].life = randomInRange(16, 32);
        }
    }

    /**
     * Same rule as resetType4Timers, applied to type 3 particles.
     */
    private static void resetType3Timers() {
        for (int n = 0; n < overlays.length; n++) {
            if (overlays[n].type == 3) overlays[n].life = randomInRange(16, 32);
        }
    }

    private static void updateParticles() {
        for (int n = 0; n < overlays.length; n++) {
            Particle particle;
            if ((particle = overlays[n]).type == 0) {
                continue;
            }
            switch (particle.type) {

                case 1:
                    // Velocity is scaled by 384 / 256 = 1.5 per update. dx loses 384 / 4096 = 3/32
                    // of itself each update, and dy gains 192 (0.75 px) of gravity.
                    particle.x += particle.dx * 384 >> 8;
                    particle.y += particle.dy * 384 >> 8;
                    particle.dx -= particle.dx * 384 >> 12;
                    particle.dy += 192;
                    // Size is re-randomised every update from kind; a kind above 3 keeps the size
                    // it was given.
                    switch (particle.kind) {

                        case 0:
                            particle.size = randomInRange(0, 1);
                            break;
                        case 1:
                            particle.size = randomInRange(1, 3);
                            break;
                        case 2:
                            particle.size = randomInRange(2, 4);
                            break;
                        case 3:
                            particle.size = randomInRange(3, 5);
                            break;
                    }
                    break;

                case 6:
                    particle.x += particle.dx * 384 >> 8;
                    particle.y += particle.dy * 384 >> 8;
                    // The particle is freed once it drops below y = 208 px, the bottom of the 176
                    // x 208 screen. Its life of Integer.MAX_VALUE never runs out first.
                    if (particle.y >> 8 > 208) {
                        particle.type = 0;
                    }
                    particle.dx -= particle.dx * 384 >> 12;
                    particle.dy += 128;
                    break;

                case 2:
                    particle.x += particle.dx;
                    particle.y += particle.dy;
                    particle.z += particle.dz;
                    particle.dy += 19;
                    particle.size = particle.size * 6 / 7;
                    break;

                case 3:
                case 4:
                    particle.x += particle.dx;
                    particle.y += particle.dy;
                    if (particle.type == 4 &&
                            nextRandomPositive(10) == 0) {
                        particle.dx = nextRandom(2) << 7;
                    }
                    if (particle.x >> 8 < 0) {
                        // 45056 = 176 << 8, so x wraps across the 176 px screen width.
                        particle.x += 45056;
                    }
                    if (particle.x >> 8 >= 176) {
                        particle.x -= 45056;
                    }
                    // Below 187 px, the particle is respawned near the top at a random column. Its
                    // height is drawn from a range as deep as one update's fall.
                    if (particle.y >> 8 > 187) {

                        particle.x = nextRandomPositive(176) << 8;

                        particle.y = nextRandom(particle.dy >> 8) << 8;

                        particle.size = randomInRange(1, 2);
                    }
                    break;

                case 7:
                    particle.x += particle.dx;
                    particle.y += particle.dy;
                    particle.dx = nextRandomPositive(768) - 384;
                    particle.dy = nextRandomPositive(768) - 384;

                    // y is kept inside 0..12800, which is 0..50 px and matches the spawn range in
                    // spawnTrail. The velocity is flipped when two more steps would leave that
                    // band.
                    if (particle.y + 2 * particle.dy < 0) {
                        particle.dy = -particle.dy;
                    }
                    if (particle.y + 2 * particle.dy > 12800) {
                        particle.dy = -particle.dy;
                    }
                    break;

                case 12:
                case 11:
                    // While owned, the particle sits relative to its owner. When the owner's state
                    // goes negative or life drops below 10, the owner offset is added so the
                    // coordinates become absolute. Ownership and the owner's count are then
                    // released, and the particle gets 50 more updates to travel.
                    if (particle.owner != null) {
                        if (particle.owner.state < 0 || particle.life < 10) {
                            particle.x += particle.owner.offsetX << 8;
                            particle.y += particle.owner.offsetY << 8;
                            particle.owner.attributes[8]--;
                            particle.owner = null;
                            particle.life = 50;
                        }
                        break;
                    }
                    particle.x += particle.dx;
                    particle.y += particle.dy;
                    // This steers toward (151, 8) px, since 38656 = 151 << 8 and 2048 = 8 << 8. It
                    // aims at the position predicted 4 updates ahead, which damps overshoot; one
                    // tenth of the gap is added per update.
                    particle.dx += (38656 - (particle.x + 4 * particle.dx)) / 10;

                    particle.dy += (2048 - (particle.y + 4 * particle.dy)) / 10;

                    // Arriving within 10 px (2560) on both axes sets life to 0. The expiry check
                    // below then credits burstCount.
                    if (absolute(38656 - particle.x) <= 2560 && absolute(2048 - particle.y) <= 2560) {
                        particle.life = 0;
                    }
                    break;

                case 8:
                    // Once size reaches 0, a new size is picked occasionally, and only for colours
                    // above -65536. It then counts back down by 1 per update.
                    if (particle.size == 0) {
                        if (particle.color > -65536 &&
                                nextRandomPositive(100) < 1) {
                            particle.size = nextRandomPositive(3);
                        }

                        break;
                    }
                    particle.size--;
                    break;

                case 9:
                    particle.x += particle.dx * 256 >> 8;
                    particle.y += particle.dy * 256 >> 8;
                    // dx here is applied at full scale and loses one eighth of itself per update.
                    // Gravity is 64 (0.25 px).
                    particle.dx -= particle.dx * 256 >> 11;
                    particle.dy -= particle.dy * 256 >> 11;
                    particle.dy += 64;
                    break;
            }

            // The post-decrement means a particle survives while life is above zero at the check.
            // Life 13 therefore gets 14 updates. Type 7 never expires here.
            if (particle.life-- <= 0 && particle.type != 7) {
                // A type 11 particle is worth one toward burstCount, and a type 12 particle is
                // worth its kind, which holds the count it stands for.
                if (particle.type == 11) {
                    burstCount++;
                } else if (particle.type == 12) {
                    burstCount += particle.kind;
                } else if ((particle.type == 4 || particle.type == 3) && particle.kind == 0) {
                    particle.kind = 1;
                    particle.life = Integer.MAX_VALUE;
                    continue;
                }
                if (particle.owner != null) {
                    particle.owner.attributes[8]--;
                }
                particle.type = 0;
            }
        }
    }

    public static void drawParticles(Graphics graphics, Actor actor) {
        for (int n = 0; n < overlays.length; n++) {
            Particle particle;
            // Only particles owned by the given actor are drawn. Passing null draws the unowned
            // ones, such as detached burst particles and type 6 particles.
            if ((particle = overlays[n]).type == 0 || actor != particle.owner) {
                continue;
            }
            graphics.setColor(particle.color);
            switch (particle.type) {
                case 9:
                    graphics.fillRect(particle.owner.screenX(particle.x), particle.owner.screenY(particle.y), particle.size, particle.size);
                    break;

                case 4:
                    if (particle.kind == 1) {
                        graphics.fillRect((particle.owner.originX + (particle.x >> 8)) % 176, particle.y >> 8, particle.size, particle.size);
                    }
                    break;

                case 2:
                case 5: {
                    int lineDx = particle.dx * particle.size >> 8;
                    int lineDy = particle.dy * particle.size >> 8;

                    // hits and cursorX are used as a shared origin in 8-bit fixed point for types
                    // 2 and 5.
                    int startX = (hits << 8) + particle.x + (hits - particle.offset) * 1;
                    int startY = (cursorX << 8) + particle.y;
                    graphics.drawLine(startX >> 8, startY >> 8, startX + lineDx >> 8, startY + lineDy >> 8);
                    break;
                }

                case 3:
                    if (particle.kind == 1) {
                        int lineX = (particle.owner.originX + (particle.x >> 8)) % 176;

                        graphics.drawLine(lineX, particle.y >> 8, lineX + (particle.dx >> 8), particle.y + particle.dy >> 8);
                    }
                    break;

                case 1: {
                    int dotX;
                    int dotY;
                    if (particle.owner != null) {
                        dotX = particle.owner.originX + (particle.x >> 8);
                        dotY = particle.owner.originY + (particle.y >> 8);
                    } else {
                        dotX = particle.x >> 8;
                        dotY = particle.y >> 8;
                    }
                    graphics.fillRect(dotX, dotY, particle.size, particle.size);
                    break;
                }

                case 8: {
                    int starX;
                    // The star's x is wrapped into 0..175 after adding the owner origin.
                    if ((starX = particle.owner.originX + particle.x) < 0) {
                        starX += 176;
                    }
                    if (starX >= 176) {
                        starX -= 176;
                    }
                    int starY = particle.owner.originY + particle.y;
                    if (particle.size > 0) {
                        graphics.drawLine(starX - particle.size, starY, starX + particle.size, starY);
                        graphics.drawLine(starX, starY - particle.size, starX, starY + particle.size);
                        break;
                    }
                    graphics.fillRect(starX, starY, 1, 1);
                    break;
                }

                case 6:
                    graphics.setColor(blendColor2(0, -8961024, 100, 100));
                    // life counts down from Integer.MAX_VALUE, so life % 4 cycles 3, 2, 1, 0 and
                    // the four rectangles appear in turn.
                    switch (particle.life % 4) {
                        case 0:
                            graphics.fillRect(particle.x >> 8, (particle.y >> 8) - 4, 2, 4);
                            break;

                        case 1:
                            graphics.fillRect((particle.x >> 8) - 4, particle.y >> 8, 4, 2);
                            break;

                        case 2:
                            graphics.fillRect(particle.x >> 8, (particle.y >> 8) + 2, 2, 4);
                            break;

                        case 3:
                            graphics.fillRect((particle.x >> 8) + 2, particle.y >> 8, 4, 2);
                            break;
                    }

                    graphics.setColor(blendColor2(0, -3364335, 100, 100));
                    graphics.fillRect(particle.x >> 8, particle.y >> 8, 2, 2);
                    break;

                case 11:
                case 12: {
                    int iconX;
                    int iconY;
                    if (actor != null) {
                        iconX = (particle.x >> 8) + actor.offsetX;
                        iconY = (particle.y >> 8) + actor.offsetY;
                    } else {
                        iconX = particle.x >> 8;
                        iconY = particle.y >> 8;
                    }
                    if (particle.type == 12) {
                        hud.drawString(new StringBuffer().append(particle.kind).append(" x  ").toString(), iconX, iconY, 10);
                    }
                    // The animation cell advances every 2 frames, cycling through 3 cells. size
                    // selects the icon variant.
                    sprites[16].drawCell(particle.size, (frame >> 1) % 3, iconX, iconY, 0);
                    break;
                }

                case 7: {
                    int flakeX;
                    // x is wrapped for the next update across ±extents[1]; this update still draws
                    // at the unwrapped position.
                    if ((flakeX = particle.owner.originX + (particle.x >> 8)) < -Actor.extents[1]) {
                        particle.x += (Actor.extents[1] << 1) << 8;
                    }
                    if (flakeX > Actor.extents[1]) {
                        particle.x -= (Actor.extents[1] << 1) << 8;
                    }
                    int flakeY = Actor.baseLines[1] + (particle.y >> 8);

                    if (frame % 2 == 0) {
                        graphics.drawLine(flakeX, flakeY, flakeX - 1, flakeY - 1);
                        graphics.drawLine(flakeX, flakeY, flakeX + 1, flakeY - 1);

                        continue;
                    }
                    graphics.drawLine(flakeX - 1, flakeY, flakeX + 1, flakeY);
                    break;
                }
            }
        }
    }
}
