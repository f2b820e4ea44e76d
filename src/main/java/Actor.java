/*
 * Models every object in the game as one class whose `type` picks its behaviour. A scene actor is
 * built from a 12-value room record: init sets position and lane, then configure sets per-kind
 * values, and only then is the actor linked, sorted and counted. Each tick think() makes
 * decisions, update() moves, animates and projects the world x (params[0], 8.8) to a screen x
 * through the lane's parallax and wrap, and paint() draws it. On the night map, step() and
 * drawOnMap() work on posX/posY as 8.8 map pixels, and placeInScene() and reset() carry an animal
 * between map and scene. The static lanes, layers, counters, partnerDog and heldEntity are shared
 * by all actors.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Every game object: animals (2, 17), partner dog (21), layers of the scene (11), effects (23),
 * interactive objects (26), mini-game objects (7, 8, 28), the pool animals of mission 18 (4), flyers (6), scenery (12, 13), UI
 * markers and the HUD (0, 1). Actors live in GameCanvas's list (addToList/removeFromList).
 *
 * Room record (short[] of 12 values, the format loadRoom/loadStageMap read and the level
 * generator writes):
 *   [0] record kind: 1 tile placement, 2 trigger zone, anything else (0 or -1) an actor
 *   [1] unused (-1)              [2] x px  [3] y px (scene: world px in the lane; map: map px)
 *   [4] sprite index (sprites[]) [5] start animation (-1 none)
 *   [6] a: kind 26 room link, kind 2/17 value (trophy score, 0 = random), tiles: map index
 *   [7] b: kind 2/17/26 health (0 = default), tiles: layer
 *   [8] c: kind 2 big flag (1), layers depth shift, tiles: flags (bit 0 mirror)
 *   [9] flags (bit 0 mirror, 4 inert, 0x10 skip, 0x20 skip effect)  [10] type  [11] lane 0..3
 * Tile placement (kind 1): [2],[3] x,y px in the layer, [4],[5] repeat across/down, [6] tile
 * map, [7] layer, [8] flags. Trigger zone (kind 2): [2]..[5] x1,y1,x2,y2.
 *
 * params[] index table (one array; callers also call it data/attributes/stats/stateSlots/path/
 * startTime2/sortKeys):
 *  0 world x 8.8   1 world y 8.8   2 home x 8.8   3 layer depth shift (15 = fixed)
 *  4 x parallax factor of the lane  5 y parallax factor  6 lane (0 far .. 3 near)  7 record a
 *  8 live particles  9 state timer  10 anim loops  11 notice meter (16384 = noticed)
 *  12 move target x 8.8  13 direction (0 right, 1 left)  14 variant  15 attack timer
 *  16 value (trophy score)  17 health  18 max health  19 big/dangerous  20 speed (1/4 px a tick)
 *  21 notice radius squared (px)  22 carried by the partner  23 hit flag (callers clear it)
 *  24,25 map position 8.8  26 last damage  27 flee side  28 map heading 0..7  29 map step timer
 *  30 dying timer  31 attacking  32 vital hit  33 room link  34 tame (never flees)  35 spare
 */
public class Actor {
    // animal states
    static final int IDLE = 0, WALK = 1, CHARGE = 2, ATTACK = 3, DYING = 4, FLEE = 5, ESCAPED = 6,
            HURT = 7, DEAD = 8, ALERT = 9, GONE = 10;
    /**
     * Threshold of the notice meter params[11]: thinkAnimal alerts an animal once the meter
     * reaches it, and a shot or a hurt adds or sets the whole amount at once.
     */
    static final int NOTICED = 16384;

    // lanes / layers
    public static Actor[] layers = new Actor[4];
    /**
     * Half the wrap width of each lane, far to near. The wrap widths 352, 704, 1056 and 1408 grow
     * in step with the parallax factors 1..4, so 352 camera pixels move every lane by exactly one
     * wrap.
     */
    public static int[] laneHalfWidth = {176, 352, 528, 704};
    /**
     * Screen y of the ground line in each lane, far to near; animals, the dog and layers stand on
     * these.
     */
    public static int[] baseLines = {92, 112, 140, 176};
    public static int[] viewSize = {176, 171};
    /**
     * Written by updateLayer for each lane and read by paintLayer and pointHit, so a layer must
     * update before it is drawn or hit-tested.
     */
    public static int[] layerScrollX = new int[4];
    public static int[] layerViewWidth = new int[4];
    public static int[] layerViewHeight = new int[4];
    /**
     * While this is 0, the next placeTiles clears every layer's placements and then counts it up,
     * so the first tile record of a room starts the layers afresh.
     */
    public static int roomPlacementCount;
    /**
     * placeTiles and clearAll(true) set these flags, and paintLayer clears both after drawing.
     */
    public static boolean layersDirty;
    public static boolean needsRedraw;
    /**
     * Lowest pixel reached by any placed tile map, raised by placeTiles and zeroed by
     * clearAll(true).
     */
    public static int mapHeight;

    // counters the mission logic reads
    public static int smallAnimalCount, bigAnimalCount, hostileCount, hostilesArrived;
    public static int specialAnimalCount, gruntSpawns, flankerSpawns;
    public static int capturedCount, spawnedCount, animalKills, hostileKills;
    public static int itemCount, flyerCount, allyCount, effectCount, activeLimit = 5;
    /**
     * partnerDog is set when configure builds a kind 21 actor. heldEntity is the body the dog
     * carries. deliveredActor is the last game brought in, either by the dog or by die() when
     * there is no dog.
     */
    public static Actor partnerDog, deliveredActor, heldEntity;
    public static boolean linkPending, targetFriendly, highlightPass, cutsceneActive;
    /**
     * Horizontal slide of the kind 0 marker. A type 0 update sets it to 24 after resetSlide and
     * lowers it by 4 each tick, so it reaches 0 in six ticks.
     */
    public static int slideOffset;
    public static boolean resetSlide;

    // instance state
    public int type, state, flags, posX, posY, centerX, centerY, id, team;
    public int[] params = new int[36];
    /**
     * Screen box as left, top, right, bottom in 8.8, rebuilt by updateBox each update.
     */
    public int[] box = new int[4];
    /**
     * Up to three hit zones, each x1, y1, x2, y2 in screen px plus a kind. hitTest treats kinds 0
     * and 1 as vital and kind 2 as the body.
     */
    public int[][] zones = new int[3][5];
    public int zoneCount;
    public Sprite sprite;
    /**
     * frameDelay at Integer.MAX_VALUE stops both animate() and the animal's behaviour; setAnim
     * puts it back to 2, which releases the hold.
     */
    public int animIndex = -1, animFrame, animTimer, frameDelay = 2, lifeTime;
    /**
     * inScene false makes update hide kinds 2, 17 and 26 and return at once; reset() clears it.
     */
    public boolean active = true, visible = true, alive, enabled = true, mirrored, inScene = true, arrived;
    public boolean hostile, shootable, selectable, targetable, raised, hit;
    /**
     * count() keeps the class an animal had when it was counted, so the later decrement hits the
     * same small or big counter even if params[19] has changed in between.
     */
    boolean counted;
    int countedClass;
    /**
     * nextNode/prevNode link the GameCanvas actor list. target and partner mean something
     * different for each kind: the dog's quarry, a kind 7's lane object, a mover's goal.
     */
    public Actor nextNode, prevNode, target, partner;
    public int originX, originY;
    /**
     * Ring of the last ten map positions in whole map pixels, written by step() and drawn as
     * tracks by drawOnMap.
     */
    public int[] trailX = new int[10], trailY = new int[10];
    public int trailIndex;
    public byte[][] tileMaps;
    public int[] tileMapWidths, tileMapHeights;
    public byte[] tileAttributes;
    /**
     * scrollX is an 8.8 drift that grows by scrollStep every tick; updateLayer adds its pixel part
     * to the lane's scroll.
     */
    public int scrollX, scrollY, scrollStep;
    /**
     * Each placement is {map, x, y, across, down, flip}. The array holds 16, and placeTiles drops
     * any placement beyond that.
     */
    short[][] placements;
    int placementCount;

    /**
     * init must run before configure, because configure reads the type, flags, lane and position
     * that init sets. Counting comes last so it sees the class configure chose.
     */
    public Actor(short[] record) {
        init(record);
        configure(record);
        GameCanvas.addToList(this);
        GameCanvas.sortList(); // addToList puts it before newestActor (last when null); the scene draws the list far to near
        GameCanvas.newestActor = this; // last created actor
        count(1);
    }

    /**
     * A light actor that is neither configured, linked into the list nor counted. Its lane stays 0
     * with parallax 1, and x and y serve both as pixels and as 8.8 world values.
     */
    public Actor(int kind, int spriteIndex, int x, int y) {
        type = kind;
        sprite = spriteIndex >= 0 && spriteIndex < GameCanvas.sprites.length ? GameCanvas.sprites[spriteIndex] : null;
        id = spriteIndex;
        posX = x;
        posY = y;
        params[0] = x << 8;
        params[1] = y << 8;
        params[4] = params[5] = 1;
        alive = true;
        // An effect starts its animation here, so update can switch it off when the last frame
        // ends.
        if (kind == 23) {
            setAnim(0);
        }
    }

    /** Position, type, sprite and flags from a room record. */
    public void init(short[] r) {
        // The record's flags lose bits 0x10 and 0x20, which only steer loading, and keep the rest.
        // posX/posY take the map position in 8.8, which reset() restores later.
        type = r[10];
        id = r[4];
        sprite = r[4] >= 0 && r[4] < GameCanvas.sprites.length ? GameCanvas.sprites[r[4]] : null;
        flags = r[9] & ~0x30;
        posX = r[2] << 8;
        posY = r[3] << 8;
        params[24] = posX;
        params[25] = posY;
        // Home x and move target start at the spawn point, so nothing is pulled elsewhere on the
        // first tick.
        params[0] = params[2] = params[12] = r[2] << 8;
        params[1] = r[3] << 8;
        // A negative lane falls back to 0, and larger values keep their low two bits.
        setLane(r[11] < 0 ? 0 : r[11] & 3);
        active = visible = alive = true;
        state = IDLE;
        lifeTime = 0;
        // A start animation of -1 leaves animIndex negative, so animFrame is then taken as a raw
        // sprite frame.
        setAnim(r[5]);
    }

    /** Per-kind parameters from a room record. */
    public void configure(short[] r) {
        hostile = type == 17;
        selectable = type == 2 || type == 17 || type == 26 || type == 7;
        // Flag 0x8000 marks the kinds that update makes targetable when they are also shootable.
        if (selectable || type == 28 || type == 8 || type == 4) {
            flags |= 0x8000;
        }
        switch (type) {
            case 2:
            case 17:
                // Hostiles are always big; game is big only when record c is 1.
                params[19] = type == 17 || r[8] == 1 ? 1 : 0;
                hostile = params[19] == 1;
                // A record value of 0 draws a trophy score from randomInRange(20, 120).
                params[16] = r[6] > 0 ? r[6] : GameCanvas.randomInRange(20, 120);
                // Health defaults to 100 for big or hostile animals and 75 for small game, unless
                // record b gives a positive value.
                params[17] = params[18] = r[7] > 0 ? r[7] : params[19] == 1 ? 100 : 75;
                // Speeds are in quarter pixels: 6 moves 1.5 px a tick and 4 moves 1 px, since move
                // shifts by 6 into 8.8.
                params[20] = type == 17 ? 6 : 4;
                // Squared radii compared with the crosshair's distance in thinkAnimal: 100 px for
                // hostiles and 60 px for game.
                params[21] = type == 17 ? 10000 : 3600;
                params[13] = GameCanvas.nextRandomPositive(2);
                params[28] = GameCanvas.nextRandomPositive(8);
                params[35] = GameCanvas.shotCount; // shots before it came are no noise to it
                params[34] = GameCanvas.currentMission == 0 ? 1 : 0; // the tutorial's game stays until shot: its script brings no new one
                setZones();
                break;
            case 21:
                // The dog walks 2 px a tick (speed 8), has a 50 px notice radius and is tame.
                partnerDog = this;
                linkPending = true;
                params[20] = 8;
                params[21] = 2500;
                params[34] = 1;
                team = 0;
                break;
            case 26:
                params[33] = r[6];
                params[17] = params[18] = r[7];
                break;
            case 11:
                // A layer registers itself as the layer of its lane; an out-of-range lane leaves
                // layers[] unchanged.
                if (r[11] >= 0 && r[11] < 4) {
                    layers[r[11]] = this;
                }
                // The depth shift from record c slows the layer's scroll in updateLayer; values of
                // 0 or less mean no shift.
                params[3] = r[8] > 0 ? r[8] : 0;
                placements = new short[16][];
                // Layers never become targetable.
                flags &= ~0x8000;
                break;
            case 7:
            case 8:
            case 28:
                // Mirrored objects start facing left.
                params[13] = (flags & 1) != 0 ? 1 : 0;
                // Kind 8 moves 1.5 px a tick, and kinds 7 and 28 move 1 px.
                params[20] = type == 8 ? 6 : 4;
                // One point of health means any damage kills a kind 8; kinds 7 and 28 are handled
                // in hitTest before health is checked.
                params[17] = params[18] = 1;
                if (type == 7) {
                    // mission 22: the lane object it pops out of, freed again when it goes
                    int i = GameCanvas.findNearestActor(projectX(params[0], params[6]), projectY(params[1], params[6]), params[6]);
                    target = i >= 0 ? GameCanvas.laneObjects[i] : null;
                }
                break;
            case 6:
                params[20] = 6;
                break;
            case 4:
                // mission 18: runs across the near lane from a screen edge; one hit kills it
                setFacing(GameCanvas.nextRandomPositive(2));
                // It starts 20 px off the edge it runs from: at screen x -20 when running right
                // (direction 0), or at 196 when running left on the 176 px view.
                params[0] = params[2] = screenToWorldX(params[13] == 0 ? -20 : 196, params[6]);
                params[1] = baseLines[params[6]] << 8;
                params[17] = params[18] = 1;
                // 12 quarter pixels is 3 px a tick.
                params[20] = 12;
                setAnim(1);
                break;
            default:
                break;
        }
    }

    // ---- counters ----
    void count(int d) {
        // Adds only when the actor is not yet counted and subtracts only when it is, so a die
        // followed by an escape cannot lower a counter twice.
        if (d > 0 ? counted : !counted) {
            return;
        }
        counted = d > 0;
        if (d > 0) {
            countedClass = params[19];
        }
        if (type == 2) {
            if (countedClass == 0) smallAnimalCount += d; else bigAnimalCount += d;
        } else if (type == 17) {
            hostileCount += d;
            if (d > 0) hostilesArrived++;
        } else if (type == 26) itemCount += d;
        else if (type == 6) flyerCount += d;
        else if (type == 21) allyCount += d;
        else if (type == 23) effectCount += d;
    }

    /** Clears the static lists and counters (all also rewinds the layers; the map keeps them for the scene). */
    public static void clearAll(boolean all) {
        smallAnimalCount = bigAnimalCount = hostileCount = hostilesArrived = 0;
        specialAnimalCount = gruntSpawns = flankerSpawns = 0;
        itemCount = flyerCount = allyCount = effectCount = 0;
        deliveredActor = heldEntity = null;
        targetFriendly = highlightPass = cutsceneActive = linkPending = false;
        // Every kept actor is marked uncounted here, so reset()'s count(1) adds it again exactly
        // once.
        for (Actor a = GameCanvas.actorListHead; a != null; a = a.nextNode) {
            a.counted = false; // the ones kept are counted again by reset()
        }
        if (all) {
            capturedCount = spawnedCount = 0;
            partnerDog = null;
            for (int i = 0; i < 4; i++) {
                layerScrollX[i] = 0;
            }
            mapHeight = 0;
            layersDirty = needsRedraw = true;
        }
    }

    // ---- lanes and projection (x 8.8 world <-> px screen) ----
    void setLane(int lane) {
        // Both parallax factors are lane + 1, from 1 far to 4 near.
        params[6] = lane;
        params[4] = params[5] = laneParallaxX(lane);
    }

    /** Moves to another lane where it stands on screen (the lanes scroll at different rates). */
    void changeLane(int lane) {
        // Keeps the screen x across the change. For example, screen x 100 moved into lane 2
        // becomes world (100 + camX·3) << 8, which projects back to 100.
        int screenX = toScreenX(params[0]);
        setLane(lane);
        params[0] = screenToWorldX(screenX, lane);
    }

    public static int laneParallaxX(int lane) {
        return (lane & 3) + 1;
    }

    public static int laneParallaxY(int lane) {
        return (lane & 3) + 1;
    }

    public static int laneDirection(int lane) {
        return (lane & 1) == 0 ? 1 : -1;
    }

    static int camX() {
        // The camera x is kept in 8.8 and used here in whole pixels.
        return GameCanvas.camFixedX >> 8; // camera x 8.8
    }

    static int camY() {
        return GameCanvas.cameraPixelY; // camera y px
    }

    /** Screen x of a world x (8.8) in a lane; the lane wraps around the hunter. */
    public static int projectX(int worldX, int lane) {
        // Wraps the lane so results fall in [88 - half, 88 + half). For example, in lane 0 (wrap
        // 352) with the camera at 0, world px 400 gives 400 - 88 + 176 = 488, 488 mod 352 = 136,
        // and 136 - 176 + 88 = 48.
        int w = 2 * laneHalfWidth[lane & 3];
        int sx = (worldX >> 8) - camX() * laneParallaxX(lane) - 88 + w / 2;
        return ((sx % w) + w) % w - w / 2 + 88;
    }

    public static int projectY(int worldY, int lane) {
        // No wrap on y: only the camera's pixel y, scaled by the lane factor, is taken off.
        return (worldY >> 8) - camY() * laneParallaxY(lane);
    }

    /** World x (8.8) of a screen x in a lane. */
    public static int screenToWorldX(int screenX, int lane) {
        // The shift binds after the addition, so the whole sum becomes 8.8. For a screen x inside
        // the lane's range, projectX of the result returns the same screen x.
        return screenX + camX() * laneParallaxX(lane) << 8;
    }

    public static int screenToWorldY(int screenY, int lane) {
        return screenY + camY() * laneParallaxY(lane) << 8;
    }

    /** Big-game sprite of each region (a hunt loads sprites 29-35, 36-47 or 48-54); the next one is the hostile kind's. */
    static final int[] ANIMAL_SPRITES = {29, 41, 49};

    /**
     * Builds a 12-value room record to spawn an actor of `kind`. A negative lane picks one at
     * random. A negative x places it just off a random screen edge (-24 or 200). Otherwise x is in
     * 8.8. Value, health and flags are 0, so configure applies its defaults.
     */
    public static short[] template(int kind, int x, int lane) {
        if (lane < 0) {
            lane = GameCanvas.nextRandomPositive(4);
        }
        int wx = x >= 0 ? x >> 8
                : (screenToWorldX(GameCanvas.nextRandomPositive(2) == 0 ? -24 : 200, lane) >> 8);
        int animal = ANIMAL_SPRITES[GameCanvas.currentRegion % 3];
        // Hostiles use the region's big-game sprite + 1, game uses the sprite itself, flyers use
        // 14 and anything else 12.
        int sprite = kind == 17 ? animal + 1 : kind == 2 ? animal : kind == 6 ? 14 : 12;
        return new short[] {-1, -1, (short) wx, (short) baseLines[lane], (short) sprite, -1, 0, 0, 0, 0,
                (short) kind, (short) lane};
    }

    public int toScreenX(int worldX) {
        return projectX(worldX, params[6]);
    }

    public int toScreenY(int worldY) {
        return projectY(worldY, params[6]);
    }

    public int toWorldX(int screenX) {
        return screenToWorldX(screenX, params[6]);
    }

    /** Layer method: a screen x kept inside the lane's ground, margin px from its ends. */
    public int clampX(Actor who, int x, int worldY, int margin) {
        // Only this layer's lane width sets the limits. In lane 3 (half 704) with margin 8, x is
        // kept in [-608, 784].
        int half = laneHalfWidth[params[6] & 3];
        int lo = 88 - half + margin, hi = 88 + half - margin;
        return x < lo ? lo : x > hi ? hi : x;
    }

    public static boolean intersects(int[] a, int[] b) {
        // Boxes are left, top, right, bottom, and the overlap is strict, so boxes that only touch
        // edges do not intersect.
        return a[0] < b[2] && b[0] < a[2] && a[1] < b[3] && b[1] < a[3];
    }

    public static boolean contains(int px, int py, int[] zone) {
        // Half-open: the left and top edges count, the right and bottom do not.
        return px >= zone[0] && px < zone[2] && py >= zone[1] && py < zone[3];
    }

    // ---- animation and simple setters ----
    public void setAnim(int anim) {
        // Also restarts looping (params[10] = 1) and puts frameDelay back to 2, which ends a
        // tutorial hold set through Integer.MAX_VALUE.
        frameDelay = 2;
        animIndex = anim;
        animFrame = 0;
        animTimer = 0;
        params[10] = 1;
    }

    /**
     * When the animation is already running, its frame carries on and only the loop flag changes.
     */
    public void setAnimState(int anim, boolean loop) {
        if (animIndex != anim) {
            setAnim(anim);
        }
        params[10] = loop ? 1 : 0;
    }

    public void setState(int s) {
        // Every state change restarts the state timer params[9], which most behaviours measure
        // their phases by. The HUD kinds and effects also restart their animation and become
        // active.
        state = s;
        params[9] = 0;
        if (type == 23 || type == 0 || type == 1) {
            animFrame = 0;
            animTimer = 0;
            active = true;
        }
    }

    public void setPosition(int x, int y) {
        posX = x;
        posY = y;
    }

    public void setFacing(int dir) {
        params[13] = dir;
        // Bit 0 of flags is the mirror bit that paint, getBounds and frameHit pass to the sprite.
        flags = dir != 0 ? flags | 1 : flags & ~1;
    }

    public void setDirection(int dir, boolean mirror) {
        mirrored = mirror;
        // With mirror set the given direction is inverted: direction 0 becomes facing 1.
        setFacing(mirror ? 1 - (dir & 1) : dir & 1);
    }

    public void turnAround() {
        setFacing(1 - (params[13] & 1));
    }

    public void setSpeed(int speed) {
        params[20] = speed;
    }

    public void resetPhysics() {
        // The move target is set to the current x so nothing walks on.
        params[20] = 0;
        params[12] = params[0];
        arrived = false;
    }

    public void alert() {
        params[11] = NOTICED;
        if (type == 21 && target != null && target.alive) {
            setState(5); // the dog: a shot at its game sends it, as '#' does
        }
    }

    public void activate() {
        active = visible = true;
        // Escaped or gone actors come back idle; other states are kept.
        if (state == ESCAPED || state == GONE) {
            state = IDLE;
        }
    }

    public int getLane() {
        return params[6] & 3;
    }

    /** Restores the map position after a hunt (or keeps a new one) and counts the actor again after clearAll. */
    public void reset() {
        // Coming back from a scene, the saved map position returns. Otherwise the current position
        // is saved, and a posY of 0 takes the saved y instead.
        if (inScene) {
            posX = params[24];
            posY = params[25];
            inScene = false;
        } else {
            params[24] = posX;
            posY = posY == 0 ? params[25] : posY;
            params[25] = posY;
        }
        hit = false;
        params[23] = params[31] = params[11] = 0;
        // A dead animal stays dead; any other living one goes back to idle.
        if (alive && state != DEAD) {
            state = IDLE;
        }
        if (alive && active) {
            count(1);
        }
    }

    public void revive(int s) {
        alive = true;
        active = visible = true;
        count(1);
        // Health is refilled to its maximum, and the notice, hit, attack and dying values are
        // cleared.
        params[17] = params[18];
        params[11] = params[23] = params[31] = params[30] = 0;
        state = s;
        setAnim(0);
    }

    public boolean isDying() {
        // Zero health counts only for actors with a maximum health, so actors whose params[18] is
        // 0 never count as dying from health.
        return state == DYING || state == DEAD || params[17] <= 0 && params[18] != 0;
    }

    public boolean isThreatening() {
        return hostile && alive && (state == CHARGE || state == ATTACK);
    }

    /** Screen y of the feet inside [lo, hi] (a lane band). */
    public boolean isWithin(int lo, int hi) {
        // Compares the screen y of the feet, in whole pixels.
        return posY >= lo && posY <= hi;
    }

    /** On screen, with margins in 8.8. */
    public boolean isOnScreen(int marginX, int marginY) {
        // Positions are compared in 8.8 against a 176 x 208 view, so the margins are given in 8.8
        // as well.
        return visible && (posX << 8) > -marginX && (posX << 8) < (176 << 8) + marginX
                && (posY << 8) > -marginY && (posY << 8) < (208 << 8) + marginY;
    }

    public boolean isNear(int x, int y, int range) {
        // x, y and range are in pixels and scaled to 8.8 to match the box; the box is grown by
        // range on every side.
        return box[0] - (range << 8) <= x << 8 && x << 8 <= box[2] + (range << 8)
                && box[1] - (range << 8) <= y << 8 && y << 8 <= box[3] + (range << 8);
    }

    /** Where paint draws the current frame now (8.8), the marker's slide included. */
    public int[] getBounds() {
        int[] r = new int[4];
        // Matches paint: a mirrored marker is shifted right by the slide and an unmirrored one
        // left.
        int x = posX + (type != 0 ? 0 : (flags & 1) != 0 ? slideOffset : -slideOffset);
        sprite.getFrameRect(r, animIndex >= 0 ? sprite.getAnimFrame(animIndex, animFrame) : animFrame, x, posY, flags & 1);
        for (int i = 0; i < 4; i++) {
            r[i] <<= 8;
        }
        return r;
    }

    // ---- per-tick behaviour ----
    /** Decisions (scene): noticing the hunter, choosing flight or attack, the dog's targets. */
    public void think() {
        if (!active || cutsceneActive) {
            return;
        }
        if (type == 2 || type == 17) {
            thinkAnimal();
        } else if (type == 21) {
            thinkPartner();
        }
    }

    void thinkAnimal() {
        // Dying, dead, hurt or held animals make no decisions this tick.
        if (!alive || state == DYING || state == DEAD || state == HURT || frameDelay == Integer.MAX_VALUE) {
            return;
        }
        int noise = GameCanvas.shotCount - params[35]; // shots fired so far
        // The stored count is brought up to date, so each shot adds noise only once.
        params[35] = GameCanvas.shotCount;
        int aim = 0;
        Actor c = GameCanvas.crosshair; // crosshair
        if (c != null && visible) {
            int dx = c.posX - centerX, dy = c.posY - centerY;
            // Uses the squared distance from the crosshair to the body's centre, so 10000 is a 100
            // px radius.
            if (dx * dx + dy * dy < params[21]) {
                aim = 1;
            }
        }
        if (params[34] == 0 && visible) {
            // Nearer lanes fill the meter faster: +24 a tick in lane 0, +96 in lane 3, +160 more
            // while aimed at, plus a random term, and any shot fills it at once. Without the
            // random term, lane 3 with aim (256 a tick) is noticed after 64 ticks.
            params[11] += (params[6] + 1) * 24 + aim * 160 + (noise > 0 ? NOTICED : 0)
                    + GameCanvas.nextRandomPositive(32);
        }
        // Only calm animals are startled; charging, fleeing or attacking ones keep their state.
        if (params[11] >= NOTICED && (state == IDLE || state == WALK)) {
            setState(ALERT);
            raised = true;
            setAnim(2);
        }
        // After 12 ticks of alert, hostiles charge and game flees.
        if (state == ALERT && params[9] > 12) {
            raised = false;
            if (hostile) {
                setState(CHARGE);
                setAnim(3);
            } else {
                startFlight();
            }
        }
    }

    void startFlight() {
        setState(FLEE);
        // The flight heads for the nearer screen edge: left of centre (posX < 88) runs left.
        params[27] = posX < 88 ? -1 : 1;
        setFacing(params[27] < 0 ? 1 : 0);
        setAnim(3);
    }

    void thinkPartner() {
        // A target that has left the scene is dropped before any decision.
        if (target != null && !target.inScene) {
            target = null; // left on the night map: not in this scene
        }
        // Fetching, carrying, hurt, or sent after a live target: the dog keeps at it.
        if (state == 3 || state == 4 || state == HURT || state == 5 && target != null && target.alive && target.active) {
            return;
        }
        // Whatever findNearestTarget returns is fetched, unless another holder already carries it
        // (params[22] set) and it is not the dog's partner.
        Actor dead = GameCanvas.findNearestTarget(this);
        if (dead != null && (dead.params[22] == 0 || dead == partner)) { // or the game it flushed out (mission 3)
            target = dead;
            setState(3);
        } else if (target != null && target.type != 11 && target.alive && target.active) {
            // State 1 makes the dog change lanes toward a target in another lane, and state 2
            // follows one in its own lane.
            int follow = target.params[6] != params[6] ? 1 : 2;
            if (state != follow) {
                setState(follow); // params[9] runs on, and paces the lane changes
            }
        } else if (state != 0) {
            target = null;
            setState(0);
        }
    }

    /** The '#'/fire command to the dog: send it after its target or call it back. */
    public void obeyCommand() {
        // A dead target is fetched. A live one is alerted, so it flees or charges, and chased in
        // state 5. Without a target the dog returns to the screen centre.
        if (target != null && target.type != 11) {
            if (!target.alive) {
                setState(3);
            } else {
                target.alert();
                setState(5);
            }
        } else {
            setState(0);
            params[12] = screenToWorldX(88, params[6]);
        }
    }

    public void update() {
        // Map-only animals and places skip the whole tick, including animation and projection.
        if ((type == 2 || type == 17 || type == 26) && !inScene) {
            visible = shootable = targetable = false; // left on the night map: not in this scene
            return;
        }
        lifeTime++;
        params[9]++;
        // The hit flag lasts while params[23] stays set, so it clears on the first tick after
        // callers reset params[23].
        if (hit && params[23] == 0) {
            hit = false;
        }
        switch (type) {
            case 2:
            case 17:
                hostile = type == 17 || params[19] == 1; // spawnActor sets the class after configure
                if (active) {
                    updateAnimal();
                } else if (state == DEAD && type == 17 && ++params[30] > 40 && GameCanvas.attackerUnit == this) {
                    GameCanvas.attackerUnit = null; // a dead hostile that has left the scene (mission 10 waits for it)
                }
                break;
            case 21:
                updatePartner();
                break;
            case 11:
                updateLayer();
                break;
            case 23:
                // An effect ends on the last tick of its last frame.
                if (active && animIndex >= 0 && sprite != null && animFrame >= sprite.getAnimLength(animIndex) - 1
                        && animTimer >= frameDelay - 1) {
                    active = false;
                }
                break;
            case 7:
                // When a kind 7 goes inactive, it frees its lane object and a kind 28 partner
                // before it stops moving.
                if (!active && target != null) {
                    freeSlot(target);
                    if (partner != null && partner.type == 28) {
                        freeSlot(partner);
                    }
                    target = null;
                }
                updateMover();
                break;
            case 8:
            case 6:
            case 28:
                updateMover();
                break;
            case 4:
                if (alive && active) {
                    move(params[20]);
                    // across the screen and out: escaped, it leaves the round's pool
                    if (Math.abs(params[0] - params[2]) > 216 << 8) {
                        state = ESCAPED;
                        active = false;
                        GameCanvas.poolAnimalsRunning--;
                    }
                }
                break;
            case 0:
                // In state 4 the marker blinks, hidden for four ticks out of every eight.
                if (state == 4) {
                    visible = (lifeTime & 4) == 0;
                }
                if (resetSlide) {
                    slideOffset = 24;
                    resetSlide = false;
                }
                if (slideOffset > 0) {
                    slideOffset -= 4;
                }
                break;
            default:
                break;
        }
        // Animation steps first, so the box below uses this tick's frame.
        animate();
        if (type == 2 || type == 17 || type == 21 || type == 26 || type == 6 || type == 7 || type == 8
                || type == 12 || type == 13 || type == 28 || type == 4) {
            // These kinds live in world coordinates and are projected each tick; layers and HUD
            // kinds keep their own posX/posY.
            posX = toScreenX(params[0]);
            posY = toScreenY(params[1]);
        }
        // originX is where world x 0 of the lane falls on screen, and originY is the lane's ground
        // line.
        originX = toScreenX(0);
        originY = baseLines[params[6] & 3];
        updateBox();
        if (type != 0 && type != 1) {
            // Visible means active, not gone, and with the box overlapping the 176 px view. HUD
            // kinds 0 and 1 keep the visibility their owner sets.
            visible = active && state != GONE && box[2] > 0 && box[0] < 176 << 8;
        }
        // Flag 4 (inert) keeps an actor from being shot even when it is shown.
        shootable = alive && active && visible && (flags & 4) == 0;
        targetable = shootable && (flags & 0x8000) != 0;
    }

    void animate() {
        // A frame lasts frameDelay ticks. At the last frame the animation loops when params[10] is
        // set and otherwise holds there.
        if (animIndex < 0 || sprite == null || frameDelay == Integer.MAX_VALUE) {
            return;
        }
        if (++animTimer >= frameDelay) {
            animTimer = 0;
            if (animFrame < sprite.getAnimLength(animIndex) - 1) {
                animFrame++;
            } else if (params[10] != 0) {
                animFrame = 0;
            }
        }
    }

    void updateBox() {
        // Without a sprite a 16 x 16 box is used. The box is centred on posX with the feet on
        // posY.
        int w = 16, h = 16;
        if (sprite != null) {
            int f = animIndex >= 0 ? sprite.getAnimFrame(animIndex, animFrame) : animFrame;
            w = sprite.getFrameWidth(f);
            h = sprite.getFrameHeight(f);
        }
        box[0] = posX - w / 2 << 8;
        box[1] = posY - h << 8;
        box[2] = posX + w / 2 << 8;
        box[3] = posY << 8;
        centerX = posX;
        centerY = posY - h / 2;
        // Animal zones are a head band (top quarter, kind 1), a chest band (from a quarter to half
        // the height, kind 0) and the whole body (kind 2). For a 32 x 40 frame at (100, 150) these
        // are x 92..108 y 110..120, x 92..108 y 120..130, and x 84..116 y 110..150.
        if (type == 2 || type == 17) {
            zoneCount = 3;
            setZone(0, posX - w / 4, posY - h, posX + w / 4, posY - h + h / 4, 1);
            setZone(1, posX - w / 4, posY - h * 3 / 4, posX + w / 4, posY - h / 2, 0);
            setZone(2, posX - w / 2, posY - h, posX + w / 2, posY, 2);
        }
    }

    void setZones() {
        // Only the count is set here; updateBox fills the zones every tick.
        zoneCount = 3;
    }

    void setZone(int i, int x1, int y1, int x2, int y2, int kind) {
        int[] z = zones[i];
        z[0] = x1;
        z[1] = y1;
        z[2] = x2;
        z[3] = y2;
        z[4] = kind;
    }

    void move(int speedQuarters) {
        // A quarter pixel is 64 in 8.8, so speed 4 moves 256 (1 px) a tick; direction 1 moves
        // left.
        int step = speedQuarters << 6;
        params[0] += params[13] == 0 ? step : -step;
    }

    void updateAnimal() {
        int s = state;
        // Recomputed each tick before any early return.
        arrived = alive && s != FLEE && s != ESCAPED; // still standing in the scene (the tutorial waits on it)
        if (s == DEAD || s == GONE || s == ESCAPED) {
            return;
        }
        if (s == DYING) {
            // DYING lasts 17 ticks before the body turns DEAD and holds its last frame.
            if (++params[30] > 16) {
                state = DEAD;
                setAnim(5);
                params[10] = 0;
                active = type == 2; // the dog fetches game; a dead hostile leaves the scene for the next (mission 21)
            }
            return;
        }
        if (frozenByHolder() || frameDelay == Integer.MAX_VALUE) {
            return; // carried, or held in place by the tutorial (frameDelay MAX) until a new animation
        }
        switch (s) {
            case IDLE:
                // Tame animals in anim 6 walk toward the middle at three times speed instead of
                // idling.
                if (animIndex == 6 && params[34] != 0) {
                    setFacing(posX < 88 ? 0 : 1); // the tutorial walks it in (anim 6) to the middle of the view
                    move(params[20] * 3);
                    break;
                }
                // The threshold draws a fresh random term each tick, so the pause before walking
                // is at least 31 ticks and varies.
                if (params[9] > 30 + GameCanvas.nextRandomPositive(60)) {
                    setState(WALK);
                    setFacing(GameCanvas.nextRandomPositive(2));
                    setAnim(1);
                }
                break;
            case WALK:
                // Walks at half speed and pauses after at least 41 ticks.
                move(params[20] / 2);
                if (params[9] > 40 + GameCanvas.nextRandomPositive(80)) {
                    setState(IDLE);
                    setAnim(0);
                }
                int sx = toScreenX(params[0]);
                // Turns within 8 px of either end of its lane's ground.
                if (sx < 88 - laneHalfWidth[params[6]] + 8 || sx > 88 + laneHalfWidth[params[6]] - 8) {
                    turnAround();
                }
                break;
            case ALERT:
                break;
            case FLEE:
                // Flees at double speed toward its chosen side, and escapes after 150 ticks or 40
                // px beyond the lane's end.
                params[13] = params[27] < 0 ? 1 : 0;
                move(params[20] * 2);
                if (params[9] > 150 || Math.abs(toScreenX(params[0]) - 88) > laneHalfWidth[params[6]] + 40) {
                    escape();
                }
                break;
            case CHARGE:
                // A charge heads for the screen centre and moves one lane nearer at state ticks
                // 23, 47 and 71, until it reaches lane 3.
                params[13] = posX < 88 ? 0 : 1;
                setFacing(params[13]);
                move(params[20]);
                if (params[9] % 24 == 23 && params[6] < 3) {
                    changeLane(params[6] + 1);
                    // After the lane change the y is set back onto the new lane's ground line.
                    params[1] = screenToWorldY(baseLines[params[6]], params[6]);
                }
                // It attacks once it is in the near lane within 24 px of the centre.
                if (params[6] == 3 && Math.abs(posX - 88) < 24) {
                    setState(ATTACK);
                    setAnim(4);
                }
                break;
            case ATTACK:
                // params[31] marks the attack for 21 ticks. Afterwards a hostile with more than a
                // third of its health charges again (over 33 of 100), and anything else flees.
                params[31] = 1;
                if (params[9] > 20) {
                    params[31] = 0;
                    if (hostile && params[17] > params[18] / 3) {
                        setState(CHARGE);
                    } else {
                        startFlight();
                    }
                }
                break;
            case HURT:
                // After 6 ticks of hurt the animal is fully alerted and reacts as a noticed one.
                if (params[9] > 6) {
                    params[11] = NOTICED;
                    if (hostile) {
                        setState(CHARGE);
                        setAnim(3);
                    } else {
                        startFlight();
                    }
                }
                break;
            default:
                break;
        }
        // The attack mark is cleared in every other state.
        if (s != ATTACK) {
            params[31] = 0;
        }
    }

    boolean frozenByHolder() {
        // Frozen only while it is marked carried and is the dog's held body.
        return params[22] != 0 && heldEntity == this;
    }

    void escape() {
        // An escaping carried body is released from the dog.
        if (heldEntity == this) heldEntity = null;
        state = ESCAPED;
        active = false;
        visible = false;
        count(-1);
        // Escaped game also lowers the count of special animals still to find.
        if (type == 2 && specialAnimalCount > 0) {
            specialAnimalCount--;
        }
    }

    void die() {
        // The dying phase restarts from 0, which updateAnimal counts to 17.
        state = DYING;
        params[30] = 0;
        alive = false;
        params[31] = 0;
        raised = false;
        setAnim(5);
        params[10] = 0;
        count(-1);
        GameCanvas.dirtyFlags |= 0x8000; // the HUD's objective counter
        if (type == 2) {
            if (GameCanvas.partner == null) {
                deliveredActor = this; // no dog to bring it: the game brought down (mission 10 waits for it)
                GameCanvas.weaponPickups[GameCanvas.currentWeapon]++; // game brought in, by weapon
            }
            animalKills++;
            GameCanvas.huntProgress[0]++; // animals killed
            if (specialAnimalCount > 0) {
                specialAnimalCount--;
            }
        } else if (type == 17) {
            hostileKills++;
        } else if (type == 4) {
            GameCanvas.roundKills++; // kills this round
            GameCanvas.poolAnimalsRunning--; // pool animals still running
        }
        if (type == 2 || type == 17) {
            // The hunt's best trophy goes to the temp record 18 (species, score, weapon, level,
            // time), which commitBestSlot keeps and the summary shows; its value also counts as
            // rank points, added to the career on the summary.
            if (params[16] > GameCanvas.readSlotScore(18)) {
                // The species index is 3 × region plus 2 for hostiles, or else the big flag; big
                // game in region 1 gives 4.
                GameCanvas.saveData[234] = (byte) (3 * GameCanvas.currentRegion + (type == 17 ? 2 : params[19]));
                GameCanvas.writeSlotScore(18, params[16]);
                GameCanvas.saveData[237] = (byte) GameCanvas.currentWeapon;
                GameCanvas.saveData[238] = (byte) (GameCanvas.rankLevel + 1);
                GameCanvas.stampSlotTime(18);
            }
            GameCanvas.weaponKills[GameCanvas.currentWeapon]++; // animals killed, by weapon
            GameCanvas.huntRankPoints += params[16];
            GameCanvas.huntPoints += params[16]; // mission 9's points
            // A clean kill is one whose last hit alone did at least the full maximum health.
            if (params[26] >= params[18]) {
                GameCanvas.cleanKills[0]++; // clean kills: one shot took all its health
            }
        }
        // The coins fly to the money panel and add their count to the hunt's money on arrival:
        // an animal pays ten dollars a point of its value.
        GameCanvas.spawnCoins(type == 2 || type == 17 ? params[16] * 10 : 6, this, 12);
    }

    void updatePartner() {
        // States: 0 idle, 1 and 2 follow, 3 fetch, 4 carry, 5 chase, plus HURT.
        int goal;
        switch (state) {
            case 1:
            case 2:
            case 5:
                if (target == null) {
                    setState(0);
                    break;
                }
                // Every 12 ticks the dog steps one lane toward its target's lane.
                if (target.params[6] != params[6] && params[9] % 12 == 11) {
                    changeLane(params[6] + (target.params[6] > params[6] ? 1 : -1));
                }
                goal = screenToWorldX(target.posX, params[6]); // where the target stands, in the dog's lane
                walkTo(goal);
                // The dog stops to point only once it is in the target's lane and standing by it;
                // that flushes the target into flight and drops the dog back to following.
                if (state == 5 && arrived && target.params[6] == params[6] && target.alive
                        && target.frameDelay != Integer.MAX_VALUE) { // a held animal: the dog stands and points
                    target.params[11] = NOTICED;
                    target.startFlight();
                    setState(2);
                }
                break;
            case 3:
                // Fetching goes on only while the target is DEAD; anything else ends it.
                if (target == null || target.state != DEAD) {
                    setState(0);
                    break;
                }
                if (target.params[6] != params[6] && params[9] % 12 == 11) {
                    changeLane(params[6] + (target.params[6] > params[6] ? 1 : -1));
                }
                walkTo(screenToWorldX(target.posX, params[6]));
                if (arrived && target.params[6] == params[6]) {
                    // Marking the body carried also freezes it, through frozenByHolder.
                    target.params[22] = 1;
                    heldEntity = target;
                    setState(4);
                }
                break;
            case 4:
                // Carrying moves the dog one lane nearer every 12 ticks, aiming for the screen
                // centre.
                if (params[6] < 3 && params[9] % 12 == 11) {
                    changeLane(params[6] + 1);
                }
                walkTo(screenToWorldX(88, params[6]));
                if (heldEntity != null) {
                    // The body rides with the dog, taking its x and lane.
                    heldEntity.params[0] = params[0];
                    heldEntity.setLane(params[6]);
                }
                // Delivery needs the near lane and the centre. The body then counts as captured
                // and leaves the scene.
                if (arrived && params[6] == 3) {
                    if (heldEntity != null) {
                        heldEntity.state = GONE;
                        heldEntity.active = false;
                        deliveredActor = heldEntity;
                        capturedCount++;
                        GameCanvas.huntProgress[2]++; // retrieved by the dog
                        GameCanvas.weaponPickups[GameCanvas.currentWeapon]++;
                    }
                    heldEntity = null;
                    target = null;
                    setState(0);
                }
                break;
            case HURT:
                if (params[9] > 40) {
                    setState(0);
                }
                break;
            default:
                // At rest the dog walks to screen x 60 in its lane.
                walkTo(screenToWorldX(60, params[6]));
                break;
        }
        // The dog's y is snapped to its lane's ground line after every state.
        params[1] = screenToWorldY(baseLines[params[6]], params[6]);
    }

    void walkTo(int goalX) {
        int d = goalX - params[0];
        // Within one step of the goal the dog snaps onto it, so it never overshoots; speed 8
        // allows 512, which is 2 px.
        arrived = Math.abs(d) <= params[20] << 6;
        if (arrived) {
            params[0] = goalX;
        } else {
            setFacing(d < 0 ? 1 : 0);
            move(params[20]);
        }
    }

    void updateMover() {
        if (!active || !enabled) {
            return;
        }
        // A kind 8 walks to its partner, and on arrival both go inactive.
        if (type == 8 && partner != null) {
            walkTo(partner.params[0]);
            if (arrived) {
                partner.active = false;
                active = false;
            }
        } else if (type == 7 && partner != null) {
            walkTo(partner.params[0]);
            if (arrived) {
                active = false;
            }
        } else if (type == 7 && lifeTime > 40) {
            active = false; // not shot in time
        } else if (type == 6 || type == 28 && params[20] > 0 && (flags & 4) == 0) {
            move(params[20]);
            int sx = toScreenX(params[0]);
            // Flyers more than 40 px past either edge leave and are uncounted.
            if (type == 6 && (sx < -40 || sx > 216)) {
                active = false;
                count(-1);
            }
        }
    }

    /** Mission 22: lowers a lane object and frees it for the next pick. */
    static void freeSlot(Actor a) {
        // Every slot holding the actor is released, and the actor becomes inert (flag 4).
        for (int i = 0; i < GameCanvas.laneObjectCount; i++) {
            if (GameCanvas.laneObjects[i] == a) {
                GameCanvas.releaseActor(i);
                a.flags |= 4;
            }
        }
    }

    void updateLayer() {
        scrollX += scrollStep;
        int shift = params[3] & 15;
        int l = params[6] & 3;
        // The lane's scroll is the camera times the lane factor, shifted right by the depth shift,
        // plus the drift. With shift 1 in lane 2 and camera 100, the scroll is 300 >> 1 = 150 plus
        // the drift.
        layerScrollX[l] = ((camX() * laneParallaxX(l)) >> shift) + (scrollX >> 8);
        originX = -layerScrollX[l];
    }

    /** Map → scene: places the animal in the hunt from the hunter's heading (phase 0..511). */
    public void placeInScene(int phase) {
        // Saves the map position first, so reset() can put the animal back there.
        Actor hero = GameCanvas.mapHunter; // the hunter on the night map
        params[24] = posX;
        params[25] = posY;
        int dx = hero == null ? 0 : (posX - hero.posX) >> 8;
        int dy = hero == null ? 0 : (posY - hero.posY) >> 8;
        int dist = (int) Math.sqrt((double) (dx * dx + dy * dy));
        // Distance in map pixels picks the lane: under 104 is near (3), under 208 is lane 2, under
        // 312 is lane 1, and farther is lane 0.
        int lane = dist < 104 ? 3 : dist < 208 ? 2 : dist < 312 ? 1 : 0;
        setLane(lane);
        // Bearing relative to the hunter's heading, on a 512-step circle.
        int rel = (GameCanvas.angleOf(dx, dy) - phase) & 0x1ff;
        int full = 2 * laneHalfWidth[lane];
        // Camera x for this heading: a full turn of 512 is 352 camera pixels (1056 / 3), which
        // moves every lane by one wrap.
        int cam = laneHalfWidth[2] * 2 / laneParallaxX(2) * (phase & 0x1ff) / 0x200;
        // The bearing is spread across the lane's wrap. With phase 0 and bearing 0, world px 88
        // projects to the screen centre; a quarter turn in lane 3 lands 352 px to the side, out of
        // view.
        params[0] = (cam * laneParallaxX(lane) + 88 + rel * full / 512) << 8;
        // The camera offset is added so projectY puts it on the lane's ground line.
        params[1] = baseLines[lane] + camY() * laneParallaxY(lane) << 8;
        params[2] = params[12] = params[0];
        if (alive) {
            state = IDLE;
            active = true;
        }
    }

    /** One tick on the night map: animals wander, leaving tracks (posX/posY in 8.8 map px). */
    public void step() {
        lifeTime++;
        if (type == 1) {
            stepHunter();
            return;
        }
        if ((type != 2 && type != 17) || !alive || !active) {
            return;
        }
        // A new random heading 0..7 every 20 to 59 ticks.
        if (--params[29] <= 0) {
            params[28] = GameCanvas.nextRandomPositive(8);
            params[29] = 20 + GameCanvas.nextRandomPositive(40);
        }
        // Headings are eighths of the 512-step circle used by angleOf.
        int a = params[28] * 64;
        posX += GameCanvas.cosine(a) >> 2;
        posY += GameCanvas.sine(a) >> 2;
        // Leaving the map area clamps the position and reverses the heading (+4 of 8).
        if (posX < 0x500 || posX > 0xab00 || posY < 0x1a00 || posY > 0xb000) {
            posX = posX < 0x500 ? 0x500 : posX > 0xab00 ? 0xab00 : posX;
            posY = posY < 0x1a00 ? 0x1a00 : posY > 0xb000 ? 0xb000 : posY;
            params[28] = (params[28] + 4) & 7;
        }
        params[24] = posX;
        params[25] = posY;
        // A track point is recorded every 16 ticks, keeping the last ten.
        if ((lifeTime & 15) == 0) {
            trailIndex = (trailIndex + 1) % 10;
            trailX[trailIndex] = posX >> 8;
            trailY[trailIndex] = posY >> 8;
        }
    }

    /** The hunter on the night map (GameCanvas.mapHunter): held arrows or 1-9 walk it, the heading follows. */
    void stepHunter() {
        int k = GameCanvas.keysDown;
        // Opposite keys cancel out, so dx and dy are each -1, 0 or 1.
        int dx = ((k & 0x2248) != 0 ? 1 : 0) - ((k & 0x1092) != 0 ? 1 : 0);
        int dy = ((k & 0xb80) != 0 ? 1 : 0) - ((k & 0x40e) != 0 ? 1 : 0);
        if (dx == 0 && dy == 0) {
            return;
        }
        // Rounds the angle to the nearest of eight headings: +32 is half of the 64 steps in one
        // eighth.
        params[28] = (GameCanvas.angleOf(dx, dy) + 32 >> 6) & 7;
        // Moves 2 px a tick on each axis held (512 in 8.8).
        posX += dx << 9;
        posY += dy << 9;
        // Same map limits as the wandering animals.
        posX = posX < 0x500 ? 0x500 : posX > 0xab00 ? 0xab00 : posX;
        posY = posY < 0x1a00 ? 0x1a00 : posY > 0xb000 ? 0xb000 : posY;
    }

    // ---- hits ----
    /** A shot at (px, py) with the weapon range: damages the actor, returns the budget left. */
    public int hitTest(int px, int py, int budget, int range) {
        if (type == 11) {
            // collectHits took this layer for a tile that blocks: the cover takes the shot, dust
            // flies where it struck.
            GameCanvas.spawnDebris(4, px, py, 0x806040, this, 1);
            GameCanvas.showImpact(px, py);
            return budget - 1;
        }
        // Misses leave the budget unchanged, so the shot can go on to the next actor.
        if (!alive || !active || (flags & 4) != 0 || !isNear(px, py, range)) {
            return budget;
        }
        GameCanvas.showImpact(px, py);
        // Damage grows with the budget left: budget 3 deals 80 to the body, or 175 on a head or
        // chest zone. Each actor hit takes 1 from the budget, so later actors take less.
        int damage = 35 + 15 * budget;
        params[32] = 0;
        for (int i = 0; i < zoneCount; i++) {
            if (zones[i][4] <= 1 && contains(px, py, zones[i])) {
                damage = 100 + 25 * budget;
                params[32] = 1;
                break;
            }
        }
        hit = true;
        params[23] = 1;
        params[26] = damage;
        GameCanvas.huntProgress[1]++; // hits that connect
        GameCanvas.spawnBlood(4, 0xaa0000, this);
        // Mini-game objects fall to any hit: kind 7 vanishes, and kind 28 stays visible but turns
        // inert.
        if (type == 7 || type == 28) {
            active = type != 7;
            flags |= 4;
            GameCanvas.advanceWave();
            return budget - 1;
        }
        // Only actors with a maximum health lose health.
        if (params[18] != 0) {
            params[17] -= damage;
        }
        if (params[17] <= 0 && params[18] != 0) {
            params[17] = 0;
            die();
        } else if (type == 2 || type == 17) {
            setState(HURT);
            setAnim(6);
        }
        return budget - 1;
    }

    /** Frame-rectangle test against a point in 8.8, grown by margin (8.8). */
    public boolean frameHit(int frame, int x, int y, int margin) {
        int[] r = new int[4];
        if (sprite != null) {
            // The sprite rectangle is in pixels and the test point in 8.8, so the edges are
            // shifted before comparing.
            sprite.getFrameRect(r, frame, posX, posY, flags & 1);
        } else {
            r[0] = box[0] >> 8;
            r[1] = box[1] >> 8;
            r[2] = box[2] >> 8;
            r[3] = box[3] >> 8;
        }
        // hit: the point is on this actor (read by the crosshair and shot tests right after).
        hit = x >= (r[0] << 8) - margin && x <= (r[2] << 8) + margin
                && y >= (r[1] << 8) - margin && y <= (r[3] << 8) + margin;
        return hit;
    }

    /** Layer: the attribute of the tile under a screen point (non-zero blocks a shot). */
    public int pointHit(int x, int y) {
        if (!active || tileMaps == null || tileAttributes == null) {
            return 0;
        }
        int tw = tileSize(0), th = tileSize(1);
        for (int p = 0; p < placementCount; p++) {
            short[] pl = placements[p];
            int m = pl[0];
            if (m < 0 || m >= tileMaps.length) continue;
            // Turns the screen point into a pixel inside the placement: the layer scroll is added,
            // the placement's x is taken off, the result is wrapped to the lane, and y is made
            // relative to the placement's screen top.
            int lx = wrapX(x + layerScrollX[params[6] & 3] - pl[1]);
            int ly = y - (pl[2] - camY() * laneParallaxY(params[6]));
            int cols = tileMapWidths[m], rows = tileMapHeights[m];
            // Folds x into the repeated run of the tile map (its width times `across`); a map with
            // no width gives modulus 1.
            lx %= cols * tw > 0 ? cols * tw * Math.max(1, pl[3]) : 1;
            if (lx < 0 || ly < 0 || lx >= cols * tw * Math.max(1, pl[3]) || ly >= rows * th * Math.max(1, pl[4])) continue;
            // Tile 0 is empty; other tiles block a shot when their attribute is non-zero.
            int t = tileMaps[m][(ly / th % rows) * cols + lx / tw % cols] & 0xff;
            if (t != 0 && t < tileAttributes.length && tileAttributes[t] != 0) {
                return tileAttributes[t];
            }
        }
        return 0;
    }

    int wrapX(int x) {
        int w = 2 * laneHalfWidth[params[6] & 3];
        return ((x % w) + w) % w;
    }

    int tileSize(int axis) {
        if (sprite == null) return 16;
        // The layer's tile size comes from frame 1 of its sprite, with 16 when that gives no size.
        int s = axis == 0 ? sprite.getFrameWidth(1) : sprite.getFrameHeight(1);
        return s > 0 ? s : 16;
    }

    /** Layer: stamps tile map `map` at (x, y), repeated across and down; the first of a room (roomPlacementCount 0) clears every layer's. */
    public void placeTiles(int map, int x, int y, int across, int down, int flip) {
        if (placements == null) {
            placements = new short[16][];
        }
        if (roomPlacementCount++ == 0) {
            for (int i = 0; i < 4; i++) {
                if (layers[i] != null) layers[i].placementCount = 0;
            }
        }
        // Placements beyond the 16 slots are ignored, but the layers are still marked dirty.
        if (placementCount < placements.length) {
            placements[placementCount++] = new short[] {(short) map, (short) x, (short) y, (short) across, (short) down, (short) flip};
            if (tileMapHeights != null && map >= 0 && map < tileMapHeights.length) {
                // The map height grows to the bottom of the repeated tile block.
                int bottom = y + tileMapHeights[map] * tileSize(1) * Math.max(1, down);
                if (bottom > mapHeight) mapHeight = bottom;
            }
        }
        layersDirty = true;
    }

    // ---- drawing ----
    public void paint(Graphics g) {
        if (!active || !visible) {
            return;
        }
        if (type == 11) {
            paintLayer(g);
            GameCanvas.drawParticles(g, this);
            return;
        }
        if (sprite == null) {
            return;
        }
        int x = posX, y = posY;
        // The marker slides in from the side it faces.
        if (type == 0) {
            x += (flags & 1) != 0 ? slideOffset : -slideOffset;
        }
        if (animIndex >= 0) {
            sprite.drawAnimFrame(animIndex, animFrame, x, y, flags & 1);
        } else {
            sprite.drawFrame(animFrame, x, y, flags & 1);
        }
        // Particles are drawn only while the actor owns live ones (params[8]).
        if (params.length > 8 && params[8] > 0) {
            GameCanvas.drawParticles(g, this);
        }
    }

    void paintLayer(Graphics g) {
        if (tileMaps == null || sprite == null) {
            return;
        }
        int l = params[6] & 3, w = 2 * laneHalfWidth[l];
        int tw = tileSize(0), th = tileSize(1);
        if (l == 0) {
            // The far layer is drawn first: it clears the scene behind it, so nothing that moved
            // leaves a trail where no layer has tiles.
            g.setColor(0);
            g.fillRect(g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight());
        }
        for (int p = 0; p < placementCount; p++) {
            short[] pl = placements[p];
            int m = pl[0];
            if (m < 0 || m >= tileMaps.length) continue;
            int cols = tileMapWidths[m], rows = tileMapHeights[m];
            int y0 = pl[2] - camY() * laneParallaxY(l);
            for (int ry = 0; ry < Math.max(1, pl[4]); ry++) {
                for (int rx = 0; rx < Math.max(1, pl[3]); rx++) {
                    // The block's x is wrapped into [0, w) and pulled left when past the view, so
                    // a block that starts left of the screen still shows. With w = 352, bx 300
                    // becomes -52.
                    int bx = pl[1] + rx * cols * tw - layerScrollX[l];
                    bx = ((bx % w) + w) % w;
                    if (bx > 176) bx -= w;
                    for (int r = 0; r < rows; r++) {
                        for (int c = 0; c < cols; c++) {
                            int t = tileMaps[m][r * cols + c] & 0xff;
                            int tx = bx + c * tw, ty = y0 + (ry * rows + r) * th;
                            // Empty tiles and columns outside the 176 px view are skipped.
                            if (t != 0 && tx > -tw && tx < 176) {
                                sprite.drawFrame(t, tx, ty, pl[5] & 1);
                            }
                        }
                    }
                }
            }
        }
        needsRedraw = false;
        layersDirty = false;
    }

    /** Map marker at the map position (8.8). */
    public void drawOnMap() {
        Actor hero = GameCanvas.mapHunter;
        // 173056 is 416 squared, and the test uses scaledDistanceSquared.
        if (type == 26 && alive && hero != null && GameCanvas.scaledDistanceSquared(posX, posY, hero.posX, hero.posY) < 173056L) {
            GameCanvas.placeInRange = true; // a place in range, hidden or not: "search", and fire zooms in to its room
        }
        if (!active || type == 11 || type == 23) {
            return;
        }
        if (type == 2 || type == 17) {
            if (!alive) return;
            if (hero != null && GameCanvas.scaledDistanceSquared(posX, posY, hero.posX, hero.posY) < 173056L) {
                GameCanvas.animalInRange = true; // an animal in the hunter's range: the hint, and fire zooms in
            }
            Sprite marks = GameCanvas.sprites[26]; // map legend: frame 16 animal, 13 tracks
            if (marks == null) return;
            // Trail slots still at 0 are skipped, so unfilled entries draw nothing.
            for (int i = 0; i < 10; i++) {
                if (trailX[i] > 0) marks.drawFrame(13, trailX[i], trailY[i], 0);
            }
            marks.drawFrame(16, posX >> 8, posY >> 8, flags & 1);
            return;
        }
        if (sprite == null) {
            return;
        }
        // Other markers draw their own sprite at the map position in whole pixels, mirrored by
        // flag bit 0.
        if (animIndex >= 0) {
            sprite.drawAnimFrame(animIndex, animFrame, posX >> 8, posY >> 8, flags & 1);
        } else {
            sprite.drawFrame(animFrame, posX >> 8, posY >> 8, flags & 1);
        }
    }
}
