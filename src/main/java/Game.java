import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/**
 * The race: the level's track and settings, the karts, the per-frame race step with ranking and
 * finish, the camera and the depth slots that Kart.project reads, the drawing of the road and the
 * karts, and the events that Kart raises.
 */
final class Game implements PlayerListener {

    /** Segments drawn ahead of the camera, one depth slot each */
    static final int SLOTS = 24;
    /** Depth of the near plane */
    private static final int NEAR = 60;

    // Race settings, read from the level.
    static boolean attractMode;
    static boolean finished;
    static int gameMode;
    static int levelId;
    static boolean nightMode;
    static int difficulty;
    static int lapCount;
    static int vehicleType;
    static boolean scoringEnabled = true;
    static boolean trackStats;
    static boolean driftEnabled = true;
    static int driftStartSpeed = Units.speed(120);
    static int driftEndSpeed = Units.speed(90);
    static int handicap;
    static int nitroLocked;
    static boolean speedBonusActive;
    static int catchUp;
    static boolean frozen;
    static int gameState;

    // The track: per segment curve, hill (an angle), flags, verge and road surfaces, whether the
    // road has its own surface, and whether it is a jump gap.
    static int trackLength;
    static int lapSegments;
    static int lapUnits;
    static int[] curves;
    static int[] hills;
    static int[] segmentFlags;
    static int[] segmentSurface;
    static byte[] segmentHasSurface;
    static boolean[] jumpSegments;
    static int laneCount;
    static int laneWidth;
    static int roadHalfWidth;
    static int shoulderWidth;
    static int curveRadius = 1500;
    static int curveAccum;
    static int hillAccum;

    // Objects: objectsPerSegment slots a segment. An object is type << 28 | state << 24 | mirror
    // << 16 | shape; type 3 is a solid or trigger object and type 1 a coin, state 9 is taken.
    static int objectsPerSegment;
    /**
     * The race's working copy of levelObjects; start restores it, so objects taken or removed come
     * back in the next race.
     */
    static int[] segmentObjects;
    private static int[] levelObjects;
    static int[] objectOffsets;
    static short[][] shapes;

    // Forks: left start, left end, right start, right end and exit segment, five ints a fork; each
    // zone is start, the two skip lengths and its fork, four ints.
    private static int[] forks;
    static int[] zones;
    static int currentFork;
    static boolean[] shortcutTaken;
    static int[] spawnSegments;

    // Surfaces: properties 6 to 12 (penalty percent, penalty ms, slowdown percent, grip percent,
    // drag percent, unused, surface class) and two colours per class.
    private static int[][] surfaces;
    static int surfaceOverride = -1;
    static int[][] surfaceColors;

    static Kart[] karts;
    static Kart player;
    static int[] aiProfiles;
    static int aiProfileCount;
    private static Hashtable level;
    private static int[] colorSets;

    // Timing.
    static int frameTime = SpriteStore.FRAME_TIME;
    static int frameCounter;
    static int animTimer;

    // The camera and the depth slots.
    static int focalLength = 375;
    static int horizonY = 80;
    static int cameraHeight = 336;
    static int cameraOffset;
    static int cameraDistance;
    static int cameraAngle;
    static int tilt;
    static int skyOffset;
    static int skyAngle;
    static boolean airCam;
    static int camTimer;
    static int airState;
    static int cameraLag = 120;
    static int cameraDriftLag = 60;
    static int cameraDeadZone = 8;
    /**
     * Slot i holds the i-th segment ahead on the camera's route; depths are in progress units,
     * 1024 to a segment.
     */
    static int[] slotSegments = new int[SLOTS];
    static int[] slotDepthBase = new int[SLOTS];
    static int[] slotDepthDelta = new int[SLOTS];
    static int[] slotXBase = new int[SLOTS];
    static int[] slotXDelta = new int[SLOTS];
    static int[] slotYBase = new int[SLOTS];
    static int[] slotYDelta = new int[SLOTS];
    static int[] slotDepths = new int[SLOTS];
    static int depthOffset;
    private static int cameraBranch;

    // Handling.
    static int steerLowSpeed = Units.speed(40);
    static int steerHighSpeed = Units.speed(220);
    static int steerSensLow = 4096;
    static int steerSensHigh = 2048;
    static int steerSensRange = 2048;
    static int steerLimitLowSpeed = Units.speed(50);
    static int steerLimitHighSpeed = Units.speed(220);
    static int steerLimitLow = 400;
    static int steerLimitHigh = 260;
    static int steerLimitRange = 140;
    static int bankLimit = 200;
    static int bankRate = 64;
    static int leanThreshold0 = 8;
    static int leanThreshold1 = 24;
    static int leanThreshold2 = 60;
    static int leanThreshold3 = 110;
    static int pushLow = 60;
    static int pushHigh = 160;
    static int pushLowSpeed = Units.speed(60);
    static int pushHighSpeed = Units.speed(200);
    static int slipstreamSpeed = Units.speed(100);
    static int[] shakeIntervals = {600, 300, 150};

    // Counters and stats.
    static int[] counters = new int[16];
    static int[] stats = new int[4096];
    static boolean[] achievements = new boolean[16];
    static int points;
    static int hitCount;
    static int crashCount;
    static int wallHits;
    static int recoveries;
    static int jumpCount;
    static int airDistance;
    static int driftDistance;
    static int driftScore;
    static int lastDriftScore;
    static int driftTotal;
    static int driftSession;
    static int driftLifetime;
    static int driftTimeTotal;
    static int nitroTime;
    static int nitroTotal;
    static int nitroLast;
    static int topSpeedTime;
    static int topSpeedStat1;
    static int topSpeedStat2;
    static int offroadTime;
    static int gear3Time;
    static int gear4Time;
    static int gear5Time;
    static int markerCount;
    static boolean timedSection;
    static int sectionDistance;
    static boolean sectionDone;
    static int trafficLevel;
    static boolean zoneFlag;
    static int zoneSetting;
    static int lastTrigger = -1;
    static int lastTriggerSegment = -1;
    static int gatePosition = -1;
    static int activeKarts;
    private static int tutorial = -1;
    static long lastSampleTime;
    /**
     * Indexed by sample number, so a sample must be below 32.
     */
    private static Player[] samples = new Player[32];

    // Shake of the view: time left, amplitudes and the frames between sign changes.
    private static int shakeTime;
    private static int shakeX;
    private static int shakeY;
    private static int shakeStep = 1;

    // Drawing.
    static int palette;
    static Image shineImage;
    static Image[] smokeImages;
    static SpriteData font;

    private Game() {
    }

    /** Reads the level resource and prepares the scaled kart frames. */
    static void load() {
        level = new Hashtable();
        String[][] lines = SpriteStore.readLines("level.txt");
        for (int i = 0; i < lines.length; i++) {
            // A line holds its key and then its numbers; lines with the same key collect in file
            // order.
            int[] row = new int[lines[i].length - 1];
            for (int j = 0; j < row.length; j++) {
                String token = lines[i][j + 1];
                // A token starting with 0x is read as hex; any other token must be a decimal
                // integer, or parseInt throws NumberFormatException.
                row[j] = token.startsWith("0x") ? Integer.parseInt(token.substring(2), 16) : Integer.parseInt(token);
            }
            Vector rows = (Vector) level.get(lines[i][0]);
            if (rows == null) {
                rows = new Vector();
                level.put(lines[i][0], rows);
            }
            rows.addElement(row);
        }
        // value and get throw ArrayIndexOutOfBoundsException when the key is missing, so these
        // keys are required.
        gameMode = value("mode");
        levelId = value("level");
        nightMode = value("night") != 0;
        difficulty = value("difficulty");
        lapCount = value("laps");
        vehicleType = value("vehicleType");
        int[] road = get("road");
        laneCount = road[0];
        laneWidth = road[1];
        roadHalfWidth = road[2];
        shoulderWidth = road[3];
        int[][] segments = rows("seg");
        trackLength = 0;
        for (int i = 0; i < segments.length; i++) {
            // Each seg row is a run: count, curve, hill in degrees, flags, verge surface, road
            // surface, has-surface and jump, repeated count times.
            trackLength += segments[i][0];
        }
        curves = new int[trackLength];
        hills = new int[trackLength];
        segmentFlags = new int[trackLength];
        segmentSurface = new int[trackLength * 2];
        segmentHasSurface = new byte[trackLength];
        // Kart looks up to four segments past the one it is on.
        jumpSegments = new boolean[trackLength + 5];
        int s = 0;
        for (int i = 0; i < segments.length; i++) {
            for (int n = 0; n < segments[i][0]; n++, s++) {
                curves[s] = segments[i][1];
                hills[s] = Engine.angleFromDegrees(segments[i][2]);
                segmentFlags[s] = segments[i][3];
                segmentSurface[s * 2] = segments[i][4];
                segmentSurface[s * 2 + 1] = segments[i][5];
                segmentHasSurface[s] = (byte) segments[i][6];
                jumpSegments[s] = segments[i][7] != 0;
            }
        }
        objectsPerSegment = value("objectsPerSegment");
        levelObjects = new int[trackLength * objectsPerSegment];
        objectOffsets = new int[trackLength * objectsPerSegment];
        int[][] objects = rows("obj");
        for (int i = 0; i < objects.length; i++) {
            // An obj row is segment, slot, type, mirror, shape and offset; with 4 slots a segment,
            // segment 10 slot 2 lands at 42. A slot of objectsPerSegment or more spills into the
            // next segment.
            int index = objects[i][0] * objectsPerSegment + objects[i][1];
            // State bits 24 to 27 start at 0; the shape id sits in the low 16 bits.
            levelObjects[index] = objects[i][2] << 28 | objects[i][3] << 16 | objects[i][4];
            objectOffsets[index] = objects[i][5];
        }
        segmentObjects = new int[levelObjects.length];
        int[][] shapeRows = rows("shape");
        // Indexed by shape id, so ids must lie in 0..row count; an id with no row stays null.
        shapes = new short[shapeRows.length + 1][];
        for (int i = 0; i < shapeRows.length; i++) {
            // After the id come groups of four shorts; drawObject reads the first three of each as
            // left, right and kind.
            shapes[shapeRows[i][0]] = new short[shapeRows[i].length - 1];
            for (int j = 1; j < shapeRows[i].length; j++) {
                shapes[shapeRows[i][0]][j - 1] = (short) shapeRows[i][j];
            }
        }
        int[][] forkRows = rows("fork");
        forks = new int[forkRows.length * 5];
        zones = new int[forkRows.length * 4];
        shortcutTaken = new boolean[forkRows.length];
        for (int i = 0; i < forkRows.length; i++) {
            System.arraycopy(forkRows[i], 0, forks, i * 5, 5);
            zones[i * 4] = forkRows[i][0];
            // Skip A is the right branch length and skip B the left: for a fork 100, 109, 200,
            // 214, 120 they are 15 and 10.
            zones[i * 4 + 1] = forkRows[i][3] - forkRows[i][2] + 1;
            zones[i * 4 + 2] = forkRows[i][1] - forkRows[i][0] + 1;
            zones[i * 4 + 3] = i;
        }
        // -1 means the level has no fork.
        currentFork = forkRows.length > 0 ? 0 : -1;
        spawnSegments = get("spawn");
        int[][] surfaceRows = rows("surface");
        // Indexed by surface id, so ids must be below 8; each row then holds properties 6 to 12 in
        // order.
        surfaces = new int[8][];
        for (int i = 0; i < surfaceRows.length; i++) {
            surfaces[surfaceRows[i][0]] = new int[] {surfaceRows[i][1], surfaceRows[i][2], surfaceRows[i][3],
                surfaceRows[i][4], surfaceRows[i][5], surfaceRows[i][6], surfaceRows[i][7]};
        }
        int[][] colorRows = rows("surfaceColors");
        surfaceColors = new int[8][];
        for (int i = 0; i < colorRows.length; i++) {
            // Three colours are kept per class; the road drawing alternates the first and third by
            // segment. Class 5 colours a road without its own surface.
            surfaceColors[colorRows[i][0]] = new int[] {colorRows[i][1], colorRows[i][2], colorRows[i][3]};
        }
        int[][] ai = rows("ai");
        aiProfileCount = ai.length;
        aiProfiles = new int[ai.length * 7];
        for (int i = 0; i < ai.length; i++) {
            // Seven ints per profile; start reads the behaviour at 0 and the bonus at 3.
            System.arraycopy(ai[i], 0, aiProfiles, i * 7, 7);
        }
        colorSets = get("teams");
        lapSegments = Kart.segmentsToFinish(0);
        // A segment is 1024 progress units, so 200 segments make 204800.
        lapUnits = lapSegments << 10;
        font = SpriteStore.sprites[1];
        smokeImages = new Image[6];
        for (int i = 0; i < smokeImages.length; i++) {
            // Sizes run 4, 6 up to 14 pixels while alpha falls by 0x18 per step, from 0xa0 to
            // 0x28.
            smokeImages[i] = box(4 + i * 2, 4 + i * 2, (0xa0 - i * 0x18) << 24 | 0xd8d8d8);
        }
        shineImage = box(48, 24, 0x60ffffff);
        // The karts are drawn scaled from the prepared frames of their models.
        int[] models = get("models");
        for (int m = 0; m < models.length; m++) {
            // A model of -1 is checked before sprites is indexed, so such a model is skipped.
            for (int f = 0; models[m] != -1 && f < SpriteStore.sprites[models[m]].frameCount; f++) {
                SpriteCache.prepare(models[m], f);
            }
        }
    }

    private static int[][] rows(String key) {
        Vector rows = (Vector) level.get(key);
        // A missing key gives an empty array, never null.
        int[][] result = new int[rows == null ? 0 : rows.size()][];
        if (rows != null) {
            rows.copyInto(result);
        }
        return result;
    }

    private static int value(String key) {
        return rows(key)[0][0];
    }

    // A placeholder image: a flat box of one colour.
    private static Image box(int w, int h, int argb) {
        int[] pixels = new int[w * h];
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = argb;
        }
        return Image.createRGBImage(pixels, w, h, true);
    }

    // The numbers of the level's first line with this key.
    private static int[] get(String key) {
        // The level's own row, not a copy; writing into it changes what every later call returns.
        return rows(key)[0];
    }

    /** Sets a kart up with the level's vehicle. */
    private static void equip(Kart kart) {
        // Every kart gets the same sizes array, the one held by the level.
        kart.sizes = get("sizes");
        kart.acceleration = get("acceleration")[0];
        // Speeds go through Units.speed; acceleration and steer power are kept as read.
        kart.driftMinPower = Units.speed(get("driftMinPower")[0]);
        kart.baseSteerPower = get("steerPower")[0];
        kart.steerPower = kart.baseSteerPower;
        kart.maxSpeed = Units.speed(get("maxSpeed")[0]);
        kart.boostMaxSpeed = Units.speed(get("boostMaxSpeed")[0]);
        int[] gears = get("gearSpeeds");
        kart.gearSpeeds = new int[gears.length];
        for (int i = 0; i < gears.length; i++) {
            kart.gearSpeeds[i] = Units.speed(gears[i]);
        }
        kart.gearAccel = get("gearAccel");
        int[] models = get("models");
        kart.bodyModel = models[0];
        kart.overlayModel = models[1];
        kart.wheelModel = models[2];
        kart.lightsModel = models[3];
        kart.tint = get("paint")[0];
        kart.colorCount = get("paint")[1];
    }

    /** Puts the karts on the grid for a race, or for the attract mode behind the start prompt. */
    static void start(boolean attract) {
        attractMode = attract;
        finished = false;
        trackStats = !attract;
        // Brings back the objects the previous race took or removed.
        System.arraycopy(levelObjects, 0, segmentObjects, 0, levelObjects.length);
        frameCounter = 0;
        animTimer = 0;
        cameraAngle = 0;
        tilt = 0;
        skyOffset = 0;
        curveAccum = 0;
        hillAccum = 0;
        airCam = false;
        camTimer = 0;
        airState = 0;
        cameraOffset = 0;
        shakeTime = 0;
        surfaceOverride = -1;
        counters = new int[16];
        hitCount = 0;
        crashCount = 0;
        wallHits = 0;
        points = 0;
        for (int i = 0; i < shortcutTaken.length; i++) {
            shortcutTaken[i] = false;
        }
        player = new Kart(0);
        equip(player);
        player.team = 0;
        palette = 0;
        // These are static and come from the player's vehicle; equip gives every kart the same
        // models.
        Kart.bodySprite = SpriteStore.sprites[player.bodyModel];
        Kart.overlaySprite = player.overlayModel == -1 ? null : SpriteStore.sprites[player.overlayModel];
        Kart.wheelSprite = SpriteStore.sprites[player.wheelModel];
        Kart.lightsSprite = SpriteStore.sprites[player.lightsModel];
        Kart.buildAnchors();
        int[] speeds = get("aiSpeeds");
        Kart.minFollowSpeed = Units.speed(speeds[0]);
        Kart.minChaseSpeed = Units.speed(speeds[1]);
        Kart.minLeadSpeed = Units.speed(speeds[2]);
        int count = get("aiKarts")[0];
        karts = new Kart[count + 1];
        for (int i = 0; i < count; i++) {
            Kart kart = new Kart();
            equip(kart);
            kart.initAi(i);
            // Cycles through every profile but the last: with 3 profiles, karts 0 to 4 get 0, 1,
            // 0, 1, 0. Fewer than two ai rows divides by zero.
            int profile = i % (aiProfileCount - 1);
            kart.setAiBehavior(aiProfiles[profile * 7]);
            kart.aiBonus = aiProfiles[profile * 7 + 3];
            kart.pickColor();
            karts[i] = kart;
        }
        // The player is last, so the player loses every tie in rank.
        karts[count] = player;
        activeKarts = karts.length;
        Kart.nitro = 0;
        Kart.boostTime = -1;
        Kart.brakeLightTime = 0;
        Kart.flashTime = attract ? 0 : Constants.FLASH_DURATION;
        Kart.lastCheckpointSegment = -1;
        Kart.lastObstacleSegment = -1;
        Kart.resetRespawn();
        Kart.clearSmoke();
        // Karts must be on the grid before rank and setupView read their places.
        Kart.placeOnGrid();
        rank();
        setupView();
    }

    /** One frame of the race. */
    static void update() {
        frameCounter++;
        animTimer++;
        if (shakeTime > 0) {
            // May go below zero; draw only shakes while it is above zero.
            shakeTime -= frameTime;
        }
        // airCam ends only when a running timer reaches zero; a timer of zero leaves airCam as it
        // is.
        if (camTimer > 0 && (camTimer -= frameTime) <= 0) {
            airCam = false;
        }
        // Runs from the last kart, the player, down to the first.
        for (int i = karts.length - 1; i >= 0; i--) {
            karts[i].update(frameTime);
        }
        rank();
        if (!attractMode) {
            Kart.timeLimit -= frameTime;
            // The attract mode never finishes.
            if (player.lap > lapCount || Kart.timeUp()) {
                finished = true;
            }
        }
        player.updateShine();
        setupView();
    }

    // Orders the karts by how far along the race they are: position 0 leads.
    private static void rank() {
        for (int i = 0; i < karts.length; i++) {
            int ahead = 0;
            for (int j = 0; j < karts.length; j++) {
                int gap = karts[j].distanceTo(karts[i]);
                // Position counts the karts ahead; in a tie the lower index counts as ahead, so
                // the kart with the higher index takes the later position.
                if (j != i && (gap > 0 || gap == 0 && j < i)) {
                    ahead++;
                }
            }
            karts[i].position = ahead;
        }
    }

    // The segment after s on the route the camera follows.
    private static int next(int s, int branch) {
        int fork = forkAt(s);
        if (fork != -1) {
            // Right start when branch is above zero, otherwise left start.
            return branch > 0 ? forks[fork * 5 + 2] : forks[fork * 5];
        }
        int merge = mergeAt(s);
        if (merge != -1) {
            // The last segment of either branch leads to the exit.
            return forkExit(merge);
        }
        return s + 1 == trackLength ? 0 : s + 1;
    }

    // The segment before s: a branch start goes back to its fork, the exit to the branch taken.
    private static int previous(int s, int branch) {
        for (int f = 0; f < forks.length; f += 5) {
            if (s == forks[f] || s == forks[f + 2]) {
                // Both branch starts go back to the segment before the left start, which is where
                // forkAt finds the fork.
                return forks[f] - 1;
            }
            if (s == forks[f + 4]) {
                return branch > 0 ? forks[f + 3] : forks[f + 1];
            }
        }
        return s == 0 ? trackLength - 1 : s - 1;
    }

    /** Places the camera behind the player and works out the depth slots of the segments ahead. */
    private static void setupView() {
        // Ahead of a fork the camera shows the branch on the player's side of the road.
        int zone = zoneOf(player.track);
        // Inside a branch the camera keeps to it; on the main road a lateral of zero or less
        // counts as the left side.
        cameraBranch = zone != 0 ? zone : player.lateral > 0 ? 1 : -1;
        // The air camera rises with the kart in the air, keeping it low in the view. When it lets
        // go in a long jump, the camera follows more slowly so that the kart sinks into view, and
        // settles back after the landing without losing the kart below the view.
        int follow = Engine.max(0, player.height - 100);
        if (airCam) {
            cameraOffset = follow;
        } else if (airState == 2) {
            cameraOffset = approach(cameraOffset, 120, follow);
        } else {
            // The offset may never exceed the kart's height plus 40, so with the kart on the
            // ground it is at most 40.
            cameraOffset = Engine.min(approach(cameraOffset, 80, 0), Engine.max(0, player.height + 40));
        }
        if (airState == 1 && player.height > 0) {
            // 1 moves on to 2 when the kart leaves the ground; 3 ends once the offset is back at
            // zero.
            airState = 2;
        } else if (airState == 3 && cameraOffset == 0) {
            airState = 0;
        }
        int behind = 900 - cameraDistance;
        int track = player.track;
        // The camera sits behind segments back along its route: progress 300 with behind 900 gives
        // -600, which becomes 424 one segment back.
        int progress = player.progress - behind;
        while (progress < 0) {
            progress += 1024;
            track = previous(track, cameraBranch);
        }
        // The camera looks along cameraAngle from behind the player and follows three quarters of
        // its sideways moves.
        int heading = -cameraAngle;
        // A lateral of 400 moves the camera 300 the other way.
        int x = -(player.lateral * 3 >> 2) - Engine.mul(behind + progress, Engine.sin(heading));
        int height = 0;
        int cameraY = cameraHeight + cameraOffset;
        for (int i = 0; i < SLOTS; i++) {
            slotSegments[i] = track;
            int x1 = x + Engine.mul(1024, Engine.sin(heading));
            int height1 = height + Engine.mul(1024, Engine.sin(hills[track]));
            // Slot 0 holds the camera's own segment and starts at -progress, so parts of it lie
            // behind the camera.
            slotDepthBase[i] = (i << 10) - progress;
            slotDepthDelta[i] = 4096;
            slotXBase[i] = x;
            // Shifted by 2 so that fromFixed(delta * along) gives the whole difference when along
            // is 1024: (dx << 2) * 1024 >> 12 equals dx.
            slotXDelta[i] = x1 - x << 2;
            slotYBase[i] = height - cameraY;
            slotYDelta[i] = height1 - height << 2;
            // The middle of the segment.
            slotDepths[i] = slotDepthBase[i] + 512;
            x = x1;
            height = height1;
            // Each segment turns the heading by nine tenths of its curve, so a curve of 20 turns
            // it by 18.
            heading -= curves[track] * 9 / 10;
            track = next(track, cameraBranch);
        }
        depthOffset = behind;
        skyAngle = Engine.toFixed(Engine.wrapAngle(skyOffset));
    }

    /** Draws the sky, the road from the depth slots, the objects and the karts back to front. */
    static void draw() {
        Graphics g = Engine.graphics;
        int dx = 0;
        int dy = 0;
        if (shakeTime > 0) {
            // The sign flips every shakeStep frames; with step 2, frames 0 and 1 go one way and 2
            // and 3 the other. A step of 0 divides by zero.
            int sign = (frameCounter / shakeStep & 1) == 0 ? 1 : -1;
            dx = shakeX * sign;
            dy = shakeY * sign;
        }
        // Undone before returning, so callers draw without the shake.
        g.translate(dx, dy);
        g.setClip(0, 0, 400, 240);
        g.setColor(nightMode ? 0x101838 : 0x70b0f0);
        // The fills start 10 pixels outside the screen so that a shake of up to 10 pixels leaves
        // no gap at the edges.
        g.fillRect(-10, -10, 420, horizonY + 10);
        g.setColor(nightMode ? 0x182818 : 0x4a8a3a);
        g.fillRect(-10, horizonY, 420, 250 - horizonY);
        // Hills on the horizon move with the sky angle.
        g.setColor(0x5a7ab0);
        // Four pixels per degree, repeating every 200 pixels; % keeps the sign, so hillX lies in
        // -199..199 and five hills cover the 400 pixels.
        int hillX = -Engine.fromFixed(skyAngle) * 4 % 200;
        for (int i = -1; i < 4; i++) {
            g.fillTriangle(hillX + i * 200, horizonY, hillX + i * 200 + 100, horizonY - 24, hillX + i * 200 + 200, horizonY);
        }
        // Far slots first, so nearer road paints over farther road.
        for (int i = SLOTS - 1; i >= 0; i--) {
            drawSegment(g, i);
        }
        Kart[] order = new Kart[karts.length];
        int visible = 0;
        for (int k = 0; k < karts.length; k++) {
            Kart kart = karts[k];
            kart.projected = false;
            kart.depthIndex = -1;
            for (int i = 0; i < SLOTS; i++) {
                // Only the first slot on the kart's segment is tried. Inactive karts other than
                // the player are not drawn.
                if (slotSegments[i] == kart.track && (kart.active || kart == player) && kart.project(i)) {
                    kart.depthIndex = i;
                    order[visible++] = kart;
                    break;
                }
            }
        }
        // The deepest kart goes first, so nearer karts are drawn over it.
        for (int i = 0; i < visible; i++) {
            for (int j = i + 1; j < visible; j++) {
                if (depth(order[j]) > depth(order[i])) {
                    Kart swap = order[i];
                    order[i] = order[j];
                    order[j] = swap;
                }
            }
        }
        for (int i = 0; i < visible; i++) {
            order[i].draw();
        }
        g.translate(-dx, -dy);
        g.setClip(0, 0, 400, 240);
    }

    private static int depth(Kart kart) {
        return kart.progress + slotDepthBase[kart.depthIndex];
    }

    // The screen x, y and half width of the road at a point of a slot; depth must be positive.
    private static void road(int slot, int along, int[] out) {
        // out is x, y, half width and depth; z must be above zero, which drawSegment keeps by
        // clipping at NEAR. At z equal to focalLength, 375, the scale is 1.
        int z = slotDepthBase[slot] + along;
        out[0] = 200 + (slotXBase[slot] + Engine.fromFixed(slotXDelta[slot] * along)) * focalLength / z;
        out[1] = horizonY - (slotYBase[slot] + Engine.fromFixed(slotYDelta[slot] * along)) * focalLength / z;
        out[2] = roadHalfWidth * focalLength / z;
        out[3] = z;
    }

    private static void drawSegment(Graphics g, int slot) {
        int end = slotDepthBase[slot] + 1024;
        // The whole segment lies in front of the near plane.
        if (end <= NEAR) {
            return;
        }
        // The near end is cut at the near plane: a base of -300 starts the segment at 360.
        int start = Engine.max(0, NEAR - slotDepthBase[slot]);
        int[] a = new int[4];
        int[] b = new int[4];
        road(slot, start, a);
        road(slot, 1024, b);
        // A far end that is not above the near end on screen is hidden or seen edge-on.
        if (a[1] <= b[1]) {
            return;
        }
        int segment = slotSegments[slot];
        // The verge colour comes from the surface class, property 12.
        int[] verge = surfaceColors[surfaces[segmentSurface[segment * 2]][6]];
        g.setColor((segment & 1) == 0 ? verge[0] : verge[2]);
        g.fillRect(0, b[1], 400, a[1] - b[1]);
        // A jump gap is a dark band 40 percent wider than the road, with no kerb, marking or
        // objects.
        if (jumpSegments[segment]) {
            g.setColor(0x202020);
            quad(g, a, b, a[2] + 40 * a[2] / 100, b[2] + 40 * b[2] / 100);
            return;
        }
        g.setColor((segment & 1) == 0 ? 0xd0d0d0 : 0xc02020);
        // Kerb width grows with shoulderWidth: a half width of 90 pixels with shoulder 300 and
        // road half width 900 adds 10 pixels.
        quad(g, a, b, a[2] + a[2] * shoulderWidth / roadHalfWidth / 3, b[2] + b[2] * shoulderWidth / roadHalfWidth / 3);
        int[] surface = surfaceColors[segmentHasSurface[segment] == 0 ? 5 : surfaces[segmentSurface[segment * 2 + 1]][6]];
        g.setColor((segment & 1) == 0 ? surface[0] : surface[2]);
        quad(g, a, b, a[2], b[2]);
        if ((segment & 1) == 0) {
            g.setColor(0xffffff);
            // The centre line appears only on even segments, giving dashes.
            quad(g, a, b, a[2] / 40 + 1, b[2] / 40 + 1);
        }
        for (int j = 0; j < objectsPerSegment; j++) {
            drawObject(g, slot, segment, j);
        }
    }

    private static void quad(Graphics g, int[] near, int[] far, int nearHalf, int farHalf) {
        g.fillTriangle(near[0] - nearHalf, near[1], near[0] + nearHalf, near[1], far[0] + farHalf, far[1]);
        g.fillTriangle(near[0] - nearHalf, near[1], far[0] + farHalf, far[1], far[0] - farHalf, far[1]);
    }

    // Draws the boxes of an object standing in the middle of its segment.
    private static void drawObject(Graphics g, int slot, int segment, int j) {
        int obj = segmentObjects[segment * objectsPerSegment + j];
        // Empty slots, taken objects in state 9 and objects whose middle is in front of the near
        // plane are skipped.
        if (obj == 0 || (obj >> 24 & 0xf) == 9 || slotDepthBase[slot] + 512 <= NEAR) {
            return;
        }
        int offset = objectOffsets[segment * objectsPerSegment + j];
        boolean mirrored = (obj >> 16 & 0xf) != 0;
        short[] shape = shapes[obj & 0xffff];
        int lane = segmentFlags[segment];
        // Flag bit 0 moves the left edge in by one lane and bit 1 the right edge: half width 900,
        // lane 300 and flags 3 give -600 and 600.
        int left = -roadHalfWidth + (lane & 1) * laneWidth;
        int right = roadHalfWidth - (lane >> 1 & 1) * laneWidth;
        int[] mid = new int[4];
        road(slot, 512, mid);
        for (int base = 0; base < shape.length; base += 4) {
            // Boxes stand out from the right edge by offset; a mirrored object is flipped to the
            // left edge.
            int boxLeft = mirrored ? -shape[base + 1] + left - offset : shape[base] + right + offset;
            int boxRight = mirrored ? -shape[base] + left - offset : shape[base + 1] + right + offset;
            int kind = shape[base + 2];
            int high = kind == 0 || kind == 19 ? 160 : kind == 14 ? 120 : kind == 1 ? 80 : 12;
            int color = kind == 0 || kind == 19 ? 0x808890 : kind == 14 ? 0x8a5a2a : kind == 1 ? 0xffd800
                    : kind == 4 ? 0xffffff : kind == 11 || kind == 12 ? 0xff8000 : 0x404040;
            // Scaled by mid[2] / roadHalfWidth, which is focalLength / z.
            int x0 = mid[0] + boxLeft * mid[2] / roadHalfWidth;
            int x1 = mid[0] + boxRight * mid[2] / roadHalfWidth;
            int h = high * focalLength / mid[3] + 1;
            // A box of kind 1 floats half its height above the road.
            int top = kind == 1 ? mid[1] - h - h / 2 : mid[1] - h;
            g.setColor(color);
            g.fillRect(x0, top, Engine.max(1, x1 - x0), h);
        }
    }

    static int viewMode() {
        return 0;
    }

    /**
     * -1 on a left branch, 1 on a right one, 0 elsewhere; the first matching fork wins.
     */
    static int zoneOf(int segment) {
        for (int f = 0; f < forks.length; f += 5) {
            if (segment >= forks[f] && segment <= forks[f + 1]) {
                return -1;
            }
            if (segment >= forks[f + 2] && segment <= forks[f + 3]) {
                return 1;
            }
        }
        return 0;
    }

    // The fork that a kart leaving this segment takes, or -1.
    static int forkAt(int segment) {
        for (int f = 0; f < forks.length; f += 5) {
            if (segment == forks[f] - 1) {
                return f / 5;
            }
        }
        return -1;
    }

    // The fork whose branch ends with this segment, or -1.
    static int mergeAt(int segment) {
        for (int f = 0; f < forks.length; f += 5) {
            if (segment == forks[f + 1] || segment == forks[f + 3]) {
                return f / 5;
            }
        }
        return -1;
    }

    static int branchLeftStart(int fork) {
        return forks[fork * 5];
    }

    static int branchLeftEnd(int fork) {
        return forks[fork * 5 + 1];
    }

    static int branchRightStart(int fork) {
        return forks[fork * 5 + 2];
    }

    static int branchRightEnd(int fork) {
        return forks[fork * 5 + 3];
    }

    static int forkExit(int fork) {
        return forks[fork * 5 + 4];
    }

    /**
     * index is the offset into zones, four ints a zone, not the fork number.
     */
    static int zoneStart(int index) {
        return zones[index];
    }

    static int zoneSkipA(int index) {
        return zones[index + 1];
    }

    static int zoneSkipB(int index) {
        return zones[index + 2];
    }

    // Segments bank against their curve; drift steering follows the bank.
    static int bankOf(int segment) {
        return curves[segment] * 4;
    }

    /** A property (6 to 12) of the segment's verge surface; both sides of the road share it. */
    static int surfaceProperty(int side, int segment, int property) {
        // side is unused; property 9, for example, reads index 3.
        return surfaces[segmentSurface[segment * 2]][property - 6];
    }

    static boolean isCoin(int obj, int segment) {
        return (obj >> 28 & 0xf) == 1 && (obj >> 24 & 0xf) != 9;
    }

    static int withState(int obj, int state) {
        // state must fit in four bits; a state of 9 marks the object as taken.
        return obj & ~(0xf << 24) | state << 24;
    }

    static void removeObject(int index) {
        // Only the race copy is cleared; start restores it.
        segmentObjects[index] = 0;
    }

    static void removeKart() {
        activeKarts--;
    }

    static void onKartRespawn() {
        activeKarts++;
    }

    static void onPositionGate(int position) {
        gatePosition = position;
    }

    static int resolveTrigger(int parameter, int segment) {
        return parameter;
    }

    static void fireTrigger(int trigger, int segment) {
        lastTrigger = trigger;
        lastTriggerSegment = segment;
    }

    static void applyZoneSetting(int setting) {
        zoneSetting = setting;
    }

    static void assignTeam(int playerTeam, Kart kart) {
        kart.team = playerTeam == 0 ? 1 : 0;
    }

    static int colorSetOf(int team) {
        return team;
    }

    static boolean isColorAllowed(int set, int color) {
        // One bit per colour: a mask of 0101 allows colours 0 and 2.
        return (colorSets[set] >> color & 1) != 0;
    }

    // A set that allows a single colour cannot change colour.
    static boolean isColorLocked(int set) {
        // A mask of zero counts as locked too.
        return (colorSets[set] & colorSets[set] - 1) == 0;
    }

    static int paletteFor(int tint, int palette) {
        return palette + tint;
    }

    static int tutorialStep() {
        return tutorial;
    }

    static boolean isTutorial() {
        return tutorial >= 0;
    }

    static void advanceTutorial() {
        tutorial++;
    }

    static void addPoints(int amount) {
        points += amount;
    }

    static void setStat(int stat, int value) {
        stats[stat] = value;
    }

    static void unlockAchievement(int achievement) {
        achievements[achievement] = true;
    }

    /** Shakes the view for time ms by x and y pixels, changing side every step frames. */
    static void shake(int time, int x, int y, int step) {
        shakeTime = time;
        shakeX = x;
        shakeY = y;
        shakeStep = step;
    }

    /**
     * Plays a sample from its resource; a sample that cannot play is left silent. A sample that is
     * still playing is left to finish, and one that has finished plays again from its start.
     */
    static void playSample(int channel, int sample, boolean loop) {
        // Set even when sample is negative and nothing plays.
        lastSampleTime = System.currentTimeMillis();
        if (sample < 0) {
            return;
        }
        try {
            if (samples[sample] == null) {
                InputStream in = Game.class.getResourceAsStream("/s" + sample + ".wav");
                samples[sample] = Manager.createPlayer(in, "audio/x-wav");
                // Each Player gets its own listener; playerUpdate only looks at the Player it is
                // given.
                samples[sample].addPlayerListener(new Game());
                samples[sample].realize();
            }
            if (samples[sample].getState() != Player.STARTED) {
                if (loop) {
                    // A non-looping call leaves an earlier loop count in place.
                    samples[sample].setLoopCount(-1);
                }
                samples[sample].start();
            }
        } catch (Exception e) {
            // A Player that failed is dropped, so the next call builds it again.
            samples[sample] = null;
        }
    }

    /**
     * A Player that closed itself at the end of its sample (MicroEmulator's does) is forgotten, so
     * that the next call builds a new one. Any other Player stays: MIDP plays a Player that has
     * reached its end again from its start.
     */
    public void playerUpdate(Player player, String event, Object data) {
        if (event.equals(PlayerListener.END_OF_MEDIA) && player.getState() == Player.CLOSED) {
            for (int i = 0; i < samples.length; i++) {
                if (samples[i] == player) {
                    samples[i] = null;
                }
            }
        }
    }

    static void drawLabel(SpriteData sprite, int frame, int x, int y) {
        sprite.draw(Engine.graphics, frame, x, y, 0);
    }

    // Draws the frame of an animation that the time (in frames) has reached.
    static void drawParticle(int sprite, int anim, long time, int x, int y, int flags) {
        SpriteData data = SpriteStore.sprites[sprite];
        // An animation with no frames divides by zero.
        data.drawFrame(Engine.graphics, anim, (int) (time % data.getAnimFrameCount(anim)), x, y, flags);
    }

    /** Fills a triangle in the current colour, whose top byte is its alpha. */
    static void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3) {
        int color = Engine.graphics.getColor();
        int left = Engine.max(0, Engine.min(x1, Engine.min(x2, x3)));
        int right = Engine.min(399, Engine.max(x1, Engine.max(x2, x3)));
        int top = Engine.max(0, Engine.min(y1, Engine.min(y2, y3)));
        int bottom = Engine.min(239, Engine.max(y1, Engine.max(y2, y3)));
        int w = right - left + 1;
        int h = bottom - top + 1;
        // A colour with an alpha of zero draws nothing.
        if (w <= 0 || h <= 0 || (color >>> 24) == 0) {
            return;
        }
        // The shared SpriteStore.rgbTemp buffer is overwritten.
        int[] pixels = SpriteStore.rgbTemp;
        int area = (x2 - x1) * (y3 - y1) - (y2 - y1) * (x3 - x1);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int px = left + x;
                int py = top + y;
                int e1 = (x2 - x1) * (py - y1) - (y2 - y1) * (px - x1);
                int e2 = (x3 - x2) * (py - y2) - (y3 - y2) * (px - x2);
                int e3 = (x1 - x3) * (py - y3) - (y1 - y3) * (px - x3);
                // The sign of area accepts either winding; pixels on an edge count as inside.
                boolean inside = area >= 0 ? e1 >= 0 && e2 >= 0 && e3 >= 0 : e1 <= 0 && e2 <= 0 && e3 <= 0;
                pixels[y * w + x] = inside ? color : 0;
            }
        }
        Engine.drawRGB(Engine.graphics, pixels, 0, w, left, top, w, h, true);
    }

    /** True when segments a1-a2 and b1-b2 cross; the crossing point goes to hit. */
    static boolean intersect(int[] a1, int[] a2, int[] b1, int[] b2, int[] hit) {
        long rx = a2[0] - a1[0];
        long ry = a2[1] - a1[1];
        long sx = b2[0] - b1[0];
        long sy = b2[1] - b1[1];
        // Products are done in long to stay clear of int overflow. Parallel or collinear segments
        // give zero and count as not crossing.
        long denominator = rx * sy - ry * sx;
        if (denominator == 0) {
            return false;
        }
        long qx = b1[0] - a1[0];
        long qy = b1[1] - a1[1];
        long t = qx * sy - qy * sx;
        long u = qx * ry - qy * rx;
        if (denominator < 0) {
            denominator = -denominator;
            t = -t;
            u = -u;
        }
        // The bounds are inclusive, so touching endpoints count as crossing.
        if (t < 0 || t > denominator || u < 0 || u > denominator) {
            return false;
        }
        hit[0] = (int) (a1[0] + rx * t / denominator);
        hit[1] = (int) (a1[1] + ry * t / denominator);
        return true;
    }

    /** Moves from a to b by the weight t, where 4096 reaches b. */
    static int lerp(int a, int b, int t) {
        // lerp(100, 200, 2048) is 150.
        return a + (int) ((long) (b - a) * t >> 12);
    }

    static int clamp(int value, int lo, int hi) {
        return value < lo ? lo : value > hi ? hi : value;
    }

    /** Moves value toward target by at most step. */
    static int approach(int value, int step, int target) {
        if (value < target) {
            return Engine.min(value + step, target);
        }
        // The step never passes the target: approach(50, 80, 0) gives 0, not -30.
        return Engine.max(value - step, target);
    }

    static int angleSin(int angle) {
        return Engine.sin(angle);
    }

    static int toKmh(int power) {
        // A power of 409600 gives 300.
        return power * 3 / 4096;
    }
}
