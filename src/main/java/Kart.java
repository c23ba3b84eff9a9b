/**
 * Simulates and draws one kart, either the player (mode 0) or an AI opponent (mode 1). Each frame,
 * update counts down hit and crash timers, pays out knockback and resolves walls and roadside
 * objects through collideWithTrack. It then runs updatePlayer (input, nitro, drifting, gears,
 * target speed) or the AI pacing and avoidance code; both end in move, which changes power toward
 * targetSpeed, turns it into forward and sideways motion, handles jumps and calls advance to walk
 * segments, forks and laps. Many fields are static and shared by every kart: lean frame, nitro and
 * boost, smoke, shine and flame. draw reads screenX, screenY and screenScale, so project must run
 * first.
 */
final class Kart implements Constants {
    public static final int HALF_TURN;
    /**
     * Angle units in a whole circle; move adds it to a negative heading before taking its cosine.
     */
    public static final int FULL_TURN;
    /** Minimum screen scale at which an AI kart is drawn facing sideways */
    private static int facingScaleMin;
    /**
     * Slot depth band, as an angle, inside which drawAi picks the pose from the lateral gap to the
     * player instead of from the sign of the depth.
     */
    private static int facingDepthRange;
    /**
     * Divisor that turns a segment's curve value into the outward push move applies to the player.
     */
    private static int curveDriftDivisor;
    private static int driftAngleLimit;
    /** Slope change that launches a kart into the air */
    private static int jumpSlopeThreshold;
    /**
     * Set by project once screen coordinates have been written.
     */
    boolean projected;
    /**
     * Extra acceleration an AI kart gets on lap 1 while in the first third of the track (see
     * move).
     */
    public int aiBonus;
    /**
     * Goes up by 100 per coin touched and is reset to zero by placeOnGrid.
     */
    public int coins;
    int gridIndex;
    /** 0 = player, 1 = AI */
    int mode;
    /**
     * An inactive AI kart is skipped by update except in game mode 6, where it respawns near the
     * player.
     */
    boolean active;
    /**
     * Set to 100 by resetAt and by a crash. Hits and obstacles take from it only for the player in
     * game modes 0 and 7; applyHit turns the hit into a crash once it reaches zero.
     */
    private int stamina;
    private boolean finished;
    /**
     * Half widths indexed by 5 plus or minus leanFrame, so indexes 2 to 8 for leans -3 to 3, plus
     * the kart length at index 11.
     */
    int[] sizes;
    /**
     * Base deceleration, scaled by dragRate for off-road drag and slope.
     */
    int acceleration;
    int steerPower;
    int brakePower;
    /**
     * Lowest power at which startDrift will start a drift.
     */
    int driftMinPower;
    int baseSteerPower;
    /**
     * Reduced steering power cached while Game.handicap is 2; zero means the handicap is not
     * applied.
     */
    int handicapSteerPower = 0;
    int maxSpeed;
    int boostMaxSpeed;
    /**
     * Gear g covers speeds from gearSpeeds[g - 1] up to gearSpeeds[g]; gear 1 starts at zero, so
     * index 0 is never a gear.
     */
    int[] gearSpeeds;
    int[] gearRatios;
    /**
     * Per-gear divisor in accelerationRate: a larger value gives slower acceleration in that gear.
     */
    int[] gearAccel;
    int gear;
    private boolean stalled;
    /** 1 = braking, 2 = accelerating, 5 = boosting */
    int throttle;
    /**
     * Current speed; most writes go through setPower, which trims very high AI values.
     */
    int power;
    int prevPower;
    /**
     * Speed that move steers power toward each frame; zero makes the kart coast down.
     */
    private int targetSpeed;
    private int speedDelta;
    /**
     * Distance moved along the track in the last move call; launch and drift scoring read it.
     */
    private int forwardStep;
    /**
     * Set by a shape of kind 11 and cleared by kind 12; while set, speed is held near a reduced
     * target.
     */
    private boolean slowZone;
    /**
     * Drift lean chosen by driftSteer, from -3 to 3; its size picks the sideways slide rate in
     * move.
     */
    private int driftLean;
    /**
     * Heading offset whose sine moves the kart sideways and whose cosine moves it forward.
     */
    int steer;
    /**
     * Steering angle compared against Game.cameraAngle to pick leanFrame; curves and drifting
     * adjust it.
     */
    private int steerAmount;
    /**
     * -1, 0 or 1 from the left and right keys in updatePlayer.
     */
    private int steerDirection;
    private static boolean initialized;
    /**
     * -1 or 1 while drifting, 0 otherwise.
     */
    int drift;
    /**
     * True during the first part of a drift while updateSteering swings steerAmount into the bend.
     */
    private boolean driftEntry;
    /**
     * Set while updateSteering pulls steerAmount back toward the next segment's bank; move then
     * stops the sideways slide.
     */
    private boolean driftLocked;
    /**
     * Counts up to TRAIL_DURATION while drifting and down to -TRAIL_DURATION afterwards;
     * drawEffects uses it to grow and then retract the trails.
     */
    int trailTime;
    /**
     * How long steering has been held; a drift starts only after more than 2000 of it.
     */
    private int steerHoldTime;
    /**
     * Index of the current track segment; each segment is 1024 progress units long.
     */
    int track;
    int prevTrack;
    /**
     * Sideways position; 0 is the road centre and the edges come from Game.roadHalfWidth.
     */
    int lateral;
    private int prevLateral;
    /**
     * Position within the segment, kept in 0..1023 by advance.
     */
    int progress;
    private int prevProgress;
    /**
     * Set to plus or minus 200 by side hits and paid out 40 per frame by update.
     */
    private int knockback;
    /**
     * Height above the road; 0 means on the ground, and negative values occur when falling into a
     * jump area.
     */
    int height;
    private int prevHeight;
    int lap;
    int prevLap;
    /**
     * Screen position and scale written by project; draw and the effects read them.
     */
    int screenX;
    int screenY;
    int screenScale;
    /**
     * Depth slot drawAi uses for the facing test; a negative value stops the side-facing draw.
     */
    int depthIndex;
    /**
     * Smoothed sideways drift slide per frame, reset whenever the drift lean changes.
     */
    private int driftSlide;
    private int prevHill;
    /**
     * Rises at launch and falls by 9 per elapsed unit while airborne.
     */
    private int verticalSpeed;
    private boolean airborne;
    /** 0 = on road, 1 = partly off road, 2 = fully off road */
    private int offroad;
    private int prevOffroad;
    /**
     * Which side is off road: 1 left, 2 right.
     */
    private int offroadSide;
    /**
     * Surface seen last frame by surfaceSlowdown; a change restarts its timer.
     */
    private int lastSurface;
    private int surfaceTimer;
    /**
     * Speed taken off each frame while surfaceSlowdown reports a slowdown.
     */
    private int surfaceDrag;
    boolean visible;
    /**
     * Set by hits; updatePlayer then holds speed instead of following the throttle.
     */
    boolean stunned;
    boolean crashed;
    /**
     * Counts down after a hit or crash; crash recovery waits until it reaches zero.
     */
    private int hitTime;
    private int hitType;
    /**
     * Track-stats bookkeeping: recovering is set by hits of types 1, 2, 4 or 8 and counted as a
     * recovery once 320 has passed since the hit ended.
     */
    private boolean recovering;
    private int recoverTime;
    /**
     * Starts at WALL_HIT_TIME on a wall hit; while positive, advance does not turn the kart with
     * the road's curve.
     */
    private int wallTimer;
    /**
     * While positive, steering input is ignored and move adds no sideways motion.
     */
    private int bumpTimer;
    /**
     * Timer for the automatic lean changes in attract mode.
     */
    static int attractTimer;
    /** Sprite lean, -3..3 */
    static int leanFrame;
    private static int prevLeanFrame;
    /**
     * Full nitro tank size in 12-bit fixed point; one nitro shot costs a third of it.
     */
    static final int NITRO_BASE;
    /**
     * Tank limit; when raised above NITRO_BASE, updatePlayer doubles the full-tank boost.
     */
    static int nitroMax;
    private static int boostSpeedFull;
    private static int boostDuration;
    /**
     * Nitro charge, kept within 0..nitroMax by addNitro.
     */
    public static int nitro;
    /**
     * -1 when no boost is running; any value of zero or more makes updatePlayer set throttle 5.
     */
    public static int boostTime;
    private static int boostSpeed;
    public static int nitroLeft;
    private static int shakeOffset;
    private static int shakeTimer;
    /**
     * Set to BRAKE_LIGHT_TIME on braking or steering in a drift; smoke and streaks are drawn while
     * it is high.
     */
    static int brakeLightTime;
    /**
     * Counts down after being set; draw plays the flash animation while it is positive.
     */
    static int flashTime;
    private static int respawnState;
    /**
     * Race place, 0 for the leader.
     */
    int position;
    int rank;
    int tint;
    String name;
    private int speedRating;
    private int accelRating;
    static SpriteData bodySprite;
    static SpriteData overlaySprite;
    static SpriteData wheelSprite;
    static SpriteData lightsSprite;
    int frame;
    /**
     * Three smoke puffs kept as a ring; smokeIndex is the next slot to overwrite.
     */
    private static int[] smokeLife;
    private static int[] smokeMaxLife;
    private static int[] smokeX;
    private static int[] smokeY;
    private static int smokeTimer;
    private static int smokeIndex;
    /** Hit types applied to the other kart and to this one on a side bump */
    private static int[][] bumpEffects;
    /**
     * Time of the last positive nitro gain not made with keepTime.
     */
    public static long lastScoreTime;
    /**
     * Segment of the last obstacle hit, so one obstacle is counted only once.
     */
    public static int lastObstacleSegment;
    public static int lastCheckpointSegment;
    /**
     * Times of the two latest hits, newest at index 0.
     */
    private long[] hitTimes = new long[2];
    /**
     * Hits within 1000 ms of this time do not cost stamina again.
     */
    private long lastHitTime;
    /**
     * What the kart touched last: 0 another kart, 1 an object, 2 a wall; applyHit uses it to pick
     * a sound.
     */
    private int lastCollision = -1;
    /**
     * Last avoidance direction chosen by the AI; a reversal slows the kart and pauses scanning.
     */
    private int avoidDirection = -1;
    private int avoidTimer = 0;
    public int team;
    public int color;
    public int bodyModel;
    public int overlayModel;
    public int wheelModel;
    public int lightsModel;
    public String driverName;
    public int bodyStyle;
    static int overlayFrame;
    /**
     * Buffers reused for the headlight edge tests in draw, so no arrays are made per frame.
     */
    private int[] beamStart = new int[2];
    private int[] beamEnd = new int[2];
    private int[] beamOrigin = new int[2];
    private int[] beamTarget = new int[2];
    private int[] beamHit = new int[2];
    /**
     * Exhaust flame: state 0 off, 1 growing, 2 full, 3 shrinking; angle in degrees and length in
     * pixels.
     */
    private static int flameAngle;
    public static int flameState;
    private static int flameLength;
    /**
     * Anchor points for poses 0 to 6, stored as x,y pairs; anchorX and anchorY read them.
     */
    private static int[][] anchors;
    /**
     * Shine sweep: the image is drawn at shineX, shineY and clipped to the band given by the clip
     * fields.
     */
    private static int shineX;
    private static int shineY;
    private static int shineClipX;
    private static int shineClipY;
    private static int shineClipW;
    private static int shineClipH;
    /**
     * Steps 0 to 2 move the shine band down the body; 3 or more means idle.
     */
    private static int shineStep;
    private static int shineTimer;
    static int[] extraState;
    /**
     * Turned on and off by draw so that its two trail passes each draw one of the two trails.
     */
    private static boolean hideDriftTrail;
    private static boolean hideWheelTrail;
    /**
     * Random offsets picked once per player update and then stepped for each puff in drawEffects.
     */
    private static int smokeJitterLeft;
    private static int smokeJitterRight;
    int colorCount;
    private static int airTime;
    static final int SPEED_LIMIT_1;
    static final int SPEED_LIMIT_2;
    static final int SPEED_LIMIT_3;
    static final int SPEED_LIMIT_4;
    static final int SPEED_LIMIT_5;
    static final int SPEED_LIMIT_6;
    /**
     * Lowest target speeds for AI behaviours 2 (follow), 4 (chase) and 3 (lead).
     */
    static int minFollowSpeed;
    static int minChaseSpeed;
    static int minLeadSpeed;
    /**
     * -1 means off; any other value makes updateAi hold targetSpeed at the current power.
     */
    private int speedLock = -1;
    /**
     * AI pacing mode handled by updateAi: 1 to 5, or -1 for none.
     */
    int aiBehavior = -1;
    static int eventCount;
    /**
     * Segments entered in a row while the player is in first place.
     */
    private static int leadSegments;
    static int[] table;
    private int spin;
    private int brakeTimer;
    /**
     * While positive after a gear change, accelerationRate returns zero.
     */
    private int shiftDelay;
    int shiftUpTime;
    int shiftDownTime;
    private static boolean driftSoundPlayed;
    static int driftTime;
    /**
     * Percentage applied to steering input in updateSteering.
     */
    private static int steerScale;
    public static boolean inputLeft;
    public static boolean inputRight;
    public static boolean inputBrake;
    static int[] frames;
    /**
     * Recent lateral positions of the player, newest first, shifted on each advance.
     */
    private static int[] lateralHistory;
    /**
     * The last ten steering keys seen by advance (-1, 0, 1); their sum picks the branch at a fork.
     */
    private static int[] steerHistory;
    /**
     * Percentage added to the player's forward distance while Game.speedBonusActive is set.
     */
    static int speedBonus;
    private static int boostCombo;
    private static int segmentTime;
    /**
     * Set by resetAt to one and a half times segmentTime per track segment; timeUp reports when it
     * drops to zero or below.
     */
    static int timeLimit;

    static {
        HALF_TURN = 2048;
        FULL_TURN = 4096;
        // A kart is drawn facing sideways only when its scale is above unit scale by this margin.
        facingScaleMin = Engine.fixedOne + 512;
        facingDepthRange = Engine.angleFromDegrees(12);
        curveDriftDivisor = 386;
        driftAngleLimit = Engine.angleFromDegrees(50);
        jumpSlopeThreshold = Engine.angleFromDegrees(4);
        initialized = false;
        // Both values start at 100 in 12-bit fixed point, which is 409600.
        nitroMax = NITRO_BASE = 100 << 12;
        boostSpeedFull = 30 << 12;
        boostDuration = 3 << 12;
        nitro = 0;
        boostTime = -1;
        boostSpeed = 0;
        nitroLeft = 0;
        smokeLife = new int[3];
        smokeMaxLife = new int[3];
        smokeX = new int[3];
        smokeY = new int[3];
        smokeTimer = 0;
        smokeIndex = 0;
        // Rows 0 and 1 are used when this kart was to the right of the other, rows 2 and 3 when to
        // its left; the second row of each pair adds a steer push and starts the bump timer.
        bumpEffects = new int[][]{{4, 2}, {128, 2}, {2, 4}, {64, 4}};
        lastObstacleSegment = -1;
        lastCheckpointSegment = -1;
        overlayFrame = -1;
        extraState = new int[4];
        hideDriftTrail = false;
        hideWheelTrail = false;
        airTime = 0;
        SPEED_LIMIT_1 = Units.speed(160);
        SPEED_LIMIT_2 = Units.speed(190);
        SPEED_LIMIT_3 = Units.speed(190);
        SPEED_LIMIT_4 = Units.speed(220);
        SPEED_LIMIT_5 = Units.speed(220);
        SPEED_LIMIT_6 = Units.speed(250);
        lateralHistory = new int[5];
        steerHistory = new int[10];
        // One unit in 12-bit fixed point; resetAt multiplies it by the segment count and 3/2 to
        // get timeLimit.
        segmentTime = 1 << 12;
    }

    /**
     * Gains from scoring events; addNitro triples them and stamps lastScoreTime.
     */
    private void addScore(int amount) {
        addNitro(amount, false);
    }

    /**
     * Only the moving player gains or loses nitro. Positive amounts are tripled, so 50 adds 150;
     * negative amounts apply as they are, and zero only re-applies the 0..nitroMax clamp.
     */
    private void addNitro(int amount, boolean keepTime) {
        if (!Game.scoringEnabled) {
            return;
        }
        if (mode == 0 && power > 0) {
            if (amount > 0) {
                nitro += amount * 3;
                if (!keepTime) {
                    lastScoreTime = System.currentTimeMillis();
                }
            } else {
                nitro += amount;
            }
            if (nitro > nitroMax) {
                nitro = nitroMax;
                return;
            }
            if (nitro < 0) {
                nitro = 0;
            }
        }
    }

    /**
     * Stamina is used only by the player in game modes 0 and 7 and never goes below zero.
     */
    private void decayStamina(int amount) {
        if ((Game.gameMode == 7 || Game.gameMode == 0) && mode == 0) {
            stamina = Engine.max(0, stamina - amount);
        }
    }

    /**
     * AI powers above 200000 are cut to 90 percent, so 300000 becomes 270000; the player's value
     * is stored unchanged.
     */
    public final void setPower(int power) {
        if (mode == 1 && power > 200000) {
            this.power = power * 9 / 10;
            return;
        }
        this.power = power;
    }

    /**
     * Reports whether two karts overlap sideways, using half widths for the shared leanFrame.
     * Equal positions count, and so does a swap of sides since last frame, so a kart fast enough
     * to pass through the other in one frame still hits. Example: mine 100, theirs 0, myLeft 60,
     * otherRight 50 gives 40 < 50, an overlap.
     */
    private boolean overlapsLaterally(Kart other) {
        int myLeft = sizes[5 + leanFrame];
        int myRight = sizes[5 - leanFrame];
        int otherLeft = other.sizes[5 + leanFrame];
        int otherRight = other.sizes[5 - leanFrame];
        int mine = lateral;
        int theirs = other.lateral;
        boolean overlap = false;
        if (mine == theirs) {
            overlap = true;
        }
        if (mine > theirs && (prevLateral < other.prevLateral || mine - myLeft < theirs + otherRight)) {
            overlap = true;
        }
        if (mine < theirs && (prevLateral > other.prevLateral || mine + myRight > theirs - otherLeft)) {
            overlap = true;
        }
        if (overlap) {
            return overlap;
        }
        return false;
    }

    /**
     * Resolves contact with another kart. When probing, only reports a contact.
     */
    private boolean collideWith(Kart other, boolean probe) {
        // A crashed player still takes part, so AI karts keep bumping it.
        if (active && (!crashed || mode == 0)) {
            if (this != other && (other.active && !other.crashed || other.mode == 0)) {
                int myZone = Game.zoneOf(track);
                int otherZone = Game.zoneOf(other.track);
                // Karts on different fork branches cannot touch unless this one is on the main
                // road (zone 0).
                if (myZone != 0 && myZone != otherZone) {
                    return false;
                }
                // More than 100 apart in height, for example one kart airborne, means no contact.
                if (Engine.abs(height - other.height) > 100) {
                    return false;
                }
                int myLeft = sizes[5 + leanFrame];
                int myRight = sizes[5 - leanFrame];
                int myLength = sizes[11];
                int otherLeft = other.sizes[5 + leanFrame];
                int otherRight = other.sizes[5 - leanFrame];
                int otherLength = other.sizes[11];
                int otherLateral = other.lateral;
                // Signed gap along the track, positive when this kart is ahead, with 1024 units
                // per segment.
                int gap = trackDelta(track, progress, other.track, other.progress);
                int prevGap = trackDelta(prevTrack, prevProgress, other.prevTrack, other.prevProgress);
                // A jump of more than half the track between frames means one kart wrapped across
                // the lap line, so the gap is not trusted.
                if (Engine.abs(gap - prevGap) >> 10 > Game.trackLength >> 1) {
                    return false;
                }
                // A probe only considers a kart up to five segments ahead; its gap is then moved
                // into 0..5120 before the tests below.
                if (probe && (gap > 0 || gap < -5120)) {
                    return false;
                }
                if (probe && gap < 0) {
                    gap += 5120;
                }
                int speedDiff = Engine.abs(other.power - power);
                lastCollision = 0;
                // This kart was ahead and both frames still overlap the other's length: they are
                // side by side, so it is pushed sideways out of the overlap.
                if (prevGap >= 0 && prevGap - otherLength < 0 && gap - otherLength < 0) {
                    if (overlapsLaterally(other)) {
                        if (!probe) {
                            // This kart was on the left, so it is placed touching the other's left
                            // edge.
                            if (prevLateral < other.prevLateral) {
                                lateral = otherLateral - otherLeft - myRight;
                                // Only an AI kart hitting the player produces hit effects;
                                // Engine.chance may pick the stronger row, which also blocks the
                                // player's steering for BUMP_TIME.
                                if (other.mode == 0 && mode == 1) {
                                    int effect = 2;
                                    if (Engine.chance(3)) {
                                        effect++;
                                        Game.player.bumpTimer = Constants.BUMP_TIME;
                                    }
                                    other.applyHit(bumpEffects[effect][0], speedDiff, true);
                                    applyHit(bumpEffects[effect][1], speedDiff, true);
                                }
                            } else {
                                lateral = otherLateral + otherRight + myLeft;
                                if (other.mode == 0 && mode == 1) {
                                    int effect = 0;
                                    if (Engine.chance(4)) {
                                        effect++;
                                        Game.player.bumpTimer = Constants.BUMP_TIME;
                                    }
                                    other.applyHit(bumpEffects[effect][0], speedDiff, true);
                                    applyHit(bumpEffects[effect][1], speedDiff, true);
                                }
                            }
                        }
                        return true;
                    }
                } else if (prevGap >= 0 && gap - otherLength < 0 && overlapsLaterally(other)) {
                    if (!probe) {
                        advance(otherLength - gap);
                        setPower(power + (speedDiff >> 1));
                        if (power > maxSpeed) {
                            power = maxSpeed;
                        }
                        other.applyHit(1, speedDiff, true);
                        applyHit(8, speedDiff, true);
                    }
                    return true;
                }
                // Same tests with this kart behind: side-by-side contact if it stays within its
                // own length.
                if (prevGap <= 0 && prevGap > -myLength && gap > -myLength) {
                    if (overlapsLaterally(other)) {
                        if (!probe) {
                            if (prevLateral < other.prevLateral) {
                                lateral = otherLateral - otherLeft - myRight;
                                if (other.mode == 0 && mode == 1) {
                                    int effect = 2;
                                    if (Engine.chance(3)) {
                                        effect++;
                                        Game.player.bumpTimer = Constants.BUMP_TIME;
                                    }
                                    other.applyHit(bumpEffects[effect][0], speedDiff, true);
                                    applyHit(bumpEffects[effect][1], speedDiff, true);
                                }
                            } else {
                                lateral = otherLateral + otherRight + myLeft;
                                if (other.mode == 0 && mode == 1) {
                                    int effect = 0;
                                    if (Engine.chance(4)) {
                                        effect++;
                                        Game.player.bumpTimer = Constants.BUMP_TIME;
                                    }
                                    other.applyHit(bumpEffects[effect][0], speedDiff, true);
                                    applyHit(bumpEffects[effect][1], speedDiff, true);
                                }
                            }
                        }
                        return true;
                    }
                } else if (prevGap <= 0 && gap > -myLength && overlapsLaterally(other)) {
                    if (!probe) {
                        advance(-gap - myLength);
                        other.applyHit(8, speedDiff, true);
                        applyHit(1, speedDiff, true);
                    }
                    return true;
                }
                return false;
            }
            return false;
        }
        return false;
    }

    /**
     * Shape kinds 0 and 19 block movement: 0 counts as a wall hit for the player, 19 stuns without
     * pushing steering.
     */
    private static boolean isSolid(int shape) {
        switch (shape) {
            case 0:
            case 19:
                return true;
            default:
                return false;
        }
    }

    /**
     * Keeps the kart between the road limits, then checks each roadside box on this segment and,
     * when the kart's front reaches past the segment end, on the next one. Solid boxes push the
     * kart out on the shallower side; other kinds fire triggers, checkpoints, obstacles and coins.
     * Attract mode skips it all.
     */
    private void collideWithTrack() {
        if (Game.attractMode) {
            return;
        }
        int myLeft = sizes[5 + leanFrame];
        int myRight = sizes[5 - leanFrame];
        // Bits 0 and 1 each narrow one edge by laneWidth; bits 2-3 and 4-5 widen the left and
        // right edge by that many shoulderWidth.
        int leftLane = Game.segmentFlags[track] & 1;
        int leftShoulder = (Game.segmentFlags[track] & 0xc) >> 2;
        int rightLane = Game.segmentFlags[track] >> 1 & 1;
        int rightShoulder = (Game.segmentFlags[track] & 0x30) >> 4;
        lastCollision = 2;
        // Example: roadHalfWidth 1000, laneWidth 300, left lane bit set and no shoulder gives a
        // left limit of -700.
        int leftLimit = -Game.roadHalfWidth + leftLane * Game.laneWidth - leftShoulder * Game.shoulderWidth;
        int rightLimit = Game.roadHalfWidth - rightLane * Game.laneWidth + rightShoulder * Game.shoulderWidth;
        if (lateral < leftLimit + myLeft) {
            lateral = leftLimit + myLeft;
            if (mode == 0) {
                // Only a grounded scrape with no shoulder on that side counts as a wall hit; type
                // 64 also turns the player's steering away.
                if (leftShoulder == 0 && height == 0) {
                    applyHit(64, power, false);
                    if (!Game.attractMode && System.currentTimeMillis() - Game.lastSampleTime > 5000L) {
                        Game.playSample(1, 20, false);
                    }
                    if (Game.trackStats) {
                        Game.wallHits++;
                    }
                    wallTimer = Constants.WALL_HIT_TIME;
                }
                // Touching the edge ends any drift, even on a shoulder.
                if (drift != 0) {
                    clearDrift();
                }
            }
        }
        if (lateral > rightLimit - myRight) {
            lateral = rightLimit - myRight;
            if (mode == 0) {
                if (rightShoulder == 0 && height == 0) {
                    applyHit(128, power, false);
                    Game.playSample(1, 20, false);
                    if (Game.trackStats) {
                        Game.wallHits++;
                    }
                    wallTimer = Constants.WALL_HIT_TIME;
                }
                if (drift != 0) {
                    clearDrift();
                }
            }
        }
        lastCollision = 1;
        int length = sizes[11];
        int seg;
        // Checks one segment, or two when progress plus length passes 1024, and never reads past
        // the last segment.
        for (int i = 0; i <= (progress + length > 1024 ? 1 : 0) && (seg = track + i) < Game.trackLength; i++) {
            for (int j = 0; j < Game.objectsPerSegment; j++) {
                int obj = Game.segmentObjects[seg * Game.objectsPerSegment + j];
                boolean coin = Game.isCoin(obj, seg);
                // Objects whose top four bits are 3, and coins, have hit boxes.
                if ((obj >> 28 & 0xf) == 3 || coin) {
                    int offset = Game.objectOffsets[seg * Game.objectsPerSegment + j];
                    // Bits 16-19 mark a mirrored object; the low 16 bits select its shape.
                    boolean mirrored = (obj >> 16 & 0xf) != 0;
                    int shapeId = obj & 0xffff;
                    if (Game.shapes[shapeId] != null) {
                        // Each box is four shorts: left, right, kind and a kind-specific value.
                        int boxes = Game.shapes[shapeId].length / 4;
                        for (int box = 0; box < boxes; box++) {
                            int base = box << 2;
                            int boxLeft;
                            int boxRight;
                            // Mirrored boxes are measured from the left road edge and negated;
                            // others from the right edge.
                            if (mirrored) {
                                int edge = leftEdge();
                                boxLeft = -Game.shapes[shapeId][base + 1] + edge - offset;
                                boxRight = -Game.shapes[shapeId][base] + edge - offset;
                            } else {
                                int edge = rightEdge();
                                boxLeft = Game.shapes[shapeId][base] + edge + offset;
                                boxRight = Game.shapes[shapeId][base + 1] + edge + offset;
                            }
                            short kind = Game.shapes[shapeId][base + 2];
                            // How far the box reaches past each side of the kart; both are
                            // non-negative when they overlap.
                            int overlapLeft = boxRight - (lateral - myLeft);
                            int overlapRight = lateral + myRight - boxLeft;
                            boolean coinHit = false;
                            boolean pushRight = false;
                            boolean pushLeft = false;
                            if (overlapLeft >= 0 && overlapRight >= 0) {
                                // The kart is pushed out on the side that needs the smaller move.
                                pushRight = overlapLeft < overlapRight;
                                if (isSolid(kind)) {
                                    if (pushRight) {
                                        // For solid boxes the push is turned around when it would
                                        // put the kart past the road limit.
                                        if (boxRight + myLeft > rightLimit - myRight) {
                                            pushRight = false;
                                        }
                                    } else {
                                        if (boxLeft - myRight < leftLimit + myLeft) {
                                            pushRight = true;
                                        }
                                    }
                                }
                                pushLeft = !pushRight;
                            }
                            if (pushRight) {
                                if (isSolid(kind)) {
                                    // prevLateral is set too, so kart contact next frame does not
                                    // treat the push as movement.
                                    lateral = boxRight + myLeft;
                                    prevLateral = lateral;
                                    if (mode == 0 && kind == 0) {
                                        // Fast and more than 100 deep crashes the player (type
                                        // 16); otherwise it is a side scrape.
                                        if (power > Constants.WALL_CRASH_SPEED && overlapLeft > 100) {
                                            applyHit(16, power, false);
                                        } else {
                                            applyHit(64, power, false);
                                        }
                                        if (Game.trackStats) {
                                            Game.wallHits++;
                                        }
                                    } else {
                                        long now;
                                        // A kind 19 box stuns the player and takes 10 percent of
                                        // speed, at most once per second.
                                        if (mode == 0 && kind == 19
                                                && (now = System.currentTimeMillis()) - lastHitTime >= 1000L) {
                                            lastHitTime = now;
                                            hitTimes[1] = hitTimes[0];
                                            hitTimes[0] = System.currentTimeMillis();
                                            if (power > Units.speed(10)) {
                                                setPower(power * 9 / 10);
                                            }
                                            stunned = true;
                                            hitTime = Constants.HIT_TIME;
                                        }
                                    }
                                } else if (kind == 1) {
                                    coinHit = true;
                                }
                            } else if (pushLeft) {
                                if (isSolid(kind)) {
                                    lateral = boxLeft - myRight;
                                    prevLateral = lateral;
                                    if (mode == 0 && kind == 0) {
                                        if (power > Constants.WALL_CRASH_SPEED && overlapRight > 100) {
                                            applyHit(16, power, false);
                                        } else {
                                            applyHit(128, power, false);
                                        }
                                        if (Game.trackStats) {
                                            Game.wallHits++;
                                        }
                                    } else {
                                        long now;
                                        if (mode == 0 && kind == 19
                                                && (now = System.currentTimeMillis()) - lastHitTime >= 1000L) {
                                            lastHitTime = now;
                                            hitTimes[1] = hitTimes[0];
                                            hitTimes[0] = System.currentTimeMillis();
                                            if (power > Units.speed(10)) {
                                                setPower(power * 9 / 10);
                                            }
                                            stunned = true;
                                            hitTime = Constants.HIT_TIME;
                                        }
                                    }
                                } else if (kind == 1) {
                                    coinHit = true;
                                }
                            }
                            // Triggers need a strict overlap; these kinds act for any kart.
                            if (overlapLeft > 0 && overlapRight > 0) {
                                switch (kind) {
                                    case 11:
                                        slowZone = true;
                                        break;
                                    case 12:
                                        slowZone = false;
                                        break;
                                    case 13:
                                        // The position gate fires only for the player or an AI
                                        // kart, and only on the frame it enters a new segment.
                                        if (mode != 0 && mode != 1 || track == prevTrack) {
                                            break;
                                        }
                                        Game.onPositionGate(position);
                                        break;
                                    default:
                                        break;
                                }
                            }
                            // These kinds act only for the player.
                            if (overlapLeft > 0 && overlapRight > 0 && mode == 0) {
                                switch (kind) {
                                    case 2:
                                        Game.fireTrigger(Game.resolveTrigger(Game.shapes[shapeId][3], track), seg);
                                        break;
                                    case 4:
                                        // A checkpoint counts once per segment, however many
                                        // frames are spent on it.
                                        if (lastCheckpointSegment != seg) {
                                            lastCheckpointSegment = seg;
                                            Game.counters[13]++;
                                            if (!Game.attractMode) {
                                                Game.playSample(1, 17, false);
                                            }
                                        }
                                        break;
                                    case 7:
                                        Game.applyZoneSetting(Game.shapes[shapeId][3]);
                                        break;
                                    case 8:
                                        Game.surfaceOverride = Game.shapes[shapeId][3];
                                        break;
                                    case 9:
                                        {
                                            short value;
                                            // A negative traffic level is stored as 1.
                                            if ((value = Game.shapes[shapeId][3]) < 0) {
                                                value = 1;
                                            }
                                            Game.trafficLevel = value;
                                            break;
                                        }
                                    case 10:
                                        Game.zoneFlag = Game.shapes[shapeId][3] == 0;
                                        break;
                                    case 14:
                                        // An obstacle is removed and costs 40 stamina; at zero
                                        // stamina the kart crashes, otherwise power drops to two
                                        // thirds, for example 300 to 200.
                                        if (lastObstacleSegment != seg) {
                                            Game.removeObject(seg * Game.objectsPerSegment + j);
                                            lastObstacleSegment = seg;
                                            Game.counters[10]++;
                                            decayStamina(40);
                                            if (stamina <= 0) {
                                                applyHit(16, power, true);
                                            } else {
                                                setPower((power << 1) / 3);
                                                Game.shake(400, 1, 0, 4);
                                            }
                                            if (!Game.attractMode && System.currentTimeMillis() - Game.lastSampleTime > 5000L) {
                                                Game.playSample(1, 11, false);
                                            }
                                        }
                                        break;
                                    case 15:
                                        overlayFrame = Game.shapes[shapeId][3];
                                        break;
                                    case 16:
                                        if (track != prevTrack) {
                                            Game.markerCount++;
                                        }
                                        break;
                                    case 17:
                                        if (!Game.timedSection) {
                                            Game.timedSection = true;
                                            Game.sectionDistance = 0;
                                        }
                                        break;
                                    case 18:
                                        Game.timedSection = false;
                                        Game.sectionDone = true;
                                        break;
                                    default:
                                        break;
                                }
                            }
                            // A coin needs both a kind 1 box hit and a coin object; state 9 stops
                            // it being collected again.
                            if (coinHit && coin) {
                                coins += 100;
                                Game.segmentObjects[seg * Game.objectsPerSegment + j] = Game.withState(obj, 9);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Applies a hit of the given type bits; 0x10 makes the kart crash.
     */
    private void applyHit(int type, int speed, boolean fromKart) {
        // For player hits that are not crashes and come more than one second after the last,
        // stamina drops by 20. Once it is used up the hit becomes type 16 and the loop runs again;
        // that pass stops at the 0x10 check, so the hit becomes a crash.
        while (true) {
            if (this.crashed) {
                return;
            }
            long now = System.currentTimeMillis();
            // AI hits, crashes and hits within one second skip the stamina cost.
            if (mode != 0 || (type & 0x10) != 0 || now - lastHitTime < 1000L) {
                break;
            }
            lastHitTime = now;
            decayStamina(20);
            if (stamina > 0) {
                break;
            }
            type = 16;
        }
        hitTimes[1] = hitTimes[0];
        hitTimes[0] = System.currentTimeMillis();
        this.hitType = type;
        stunned = true;
        // Only the first matching bit in the order 0x20, 1, 2, 4, 8, 0x40, 0x80 takes effect.
        if ((type & 0x20) != 0) {
            if (mode == 0) {
                Game.shake(1000, 1, 0, 4);
                Game.hitCount++;
            }
            // Above Units.speed(10) the kart loses an eighth of its speed, for example 800 to 700.
            if (power > Units.speed(10)) {
                setPower(power - (power >> 3));
            }
            hitTime = Constants.HIT_TIME;
        } else if ((type & 1) != 0) {
            if (mode == 0) {
                Game.hitCount++;
                Game.shake(400, 1, 0, 2);
            }
            if (power > Units.speed(10)) {
                setPower(power - (power >> 3));
            }
            hitTime = Constants.HIT_TIME;
        } else if ((type & 2) != 0) {
            if (mode == 0) {
                Game.shake(400, 1, 0, 2);
                int push = pushStrength();
                steer = push;
                steerAmount = push >> 1;
                Game.hitCount++;
            }
            knockback = 200;
            hitTime = Constants.HIT_TIME;
        } else if ((type & 4) != 0) {
            if (mode == 0) {
                Game.shake(400, 1, 0, 2);
                int push = -pushStrength();
                steer = push;
                steerAmount = push >> 1;
                Game.hitCount++;
            }
            knockback = -200;
            hitTime = Constants.HIT_TIME;
        } else if ((type & 8) != 0) {
            hitTime = Constants.HIT_TIME;
            if (mode == 0) {
                Game.hitCount++;
            }
            setPower(power + Units.speed(10));
            if (power > maxSpeed) {
                setPower(maxSpeed);
            }
        } else if ((type & 0x40) != 0) {
            if (mode == 0) {
                Game.shake(400, 1, 0, 2);
                steer = Game.pushHigh;
                steerAmount = Game.pushHigh;
                Game.hitCount++;
            }
            if (power > Units.speed(50)) {
                power -= power >> 5;
            }
            hitTime = Constants.HIT_TIME;
        } else if ((type & 0x80) != 0) {
            if (mode == 0) {
                Game.shake(400, 1, 0, 2);
                steer = -Game.pushHigh;
                steerAmount = -Game.pushHigh;
                Game.hitCount++;
            }
            if (power > Units.speed(50)) {
                power -= power >> 5;
            }
            hitTime = Constants.HIT_TIME;
        }
        // A crash refills stamina, cancels any boost, switches to braking and starts the longer
        // crash timer.
        if ((type & 0x10) != 0) {
            stamina = 100;
            this.crashed = true;
            hitTime = Constants.CRASH_TIME;
            boostTime = -1;
            throttle = 1;
            if (mode == 0) {
                Game.airCam = true;
                Game.camTimer = 3000;
                Game.shake(1000, 0, 2, 4);
                Game.crashCount++;
                Game.hitCount++;
            }
        }
        // Any player hit ends a drift. Sound 12 is for kart contact and 11 for objects; the 5000
        // ms gap keeps sounds from stacking.
        if (mode == 0) {
            if (drift != 0) {
                clearDrift();
            }
            int sample = -1;
            addNitro(0, false);
            if (lastCollision == 0) {
                sample = 12;
            } else if (lastCollision == 1) {
                sample = 11;
            }
            if (!Game.attractMode && System.currentTimeMillis() - Game.lastSampleTime > 5000L) {
                Game.playSample(1, sample, false);
            }
        }
    }

    /**
     * Projects the kart into screen space for the given depth slot.
     */
    final boolean project(int slot) {
        int depth;
        // Depth is linear in progress for the given slot; a kart at or behind the camera returns
        // false and leaves the screen fields unchanged.
        if ((depth = Engine.fromFixed(Game.slotDepthDelta[slot] * progress) + Game.slotDepthBase[slot]) <= 0) {
            return false;
        }
        // Perspective projection onto a 400-pixel-wide screen centred on x 200: worldX times
        // focalLength divided by depth.
        int x = 200 + (Engine.fromFixed(Game.slotXDelta[slot] * progress) + lateral + Game.slotXBase[slot]) * Game.focalLength / depth;
        int worldY;
        // The player is drawn at the camera's height; AI karts use the slot's road height.
        if (mode == 0) {
            worldY = -Game.cameraHeight - Game.cameraOffset;
        } else {
            worldY = Engine.fromFixed(Game.slotYDelta[slot] * progress) + Game.slotYBase[slot];
        }
        int y;
        if (height == 0) {
            y = Game.horizonY - worldY * Game.focalLength / depth;
        } else {
            int raised = worldY + height;
            y = Game.horizonY - raised * Game.focalLength / depth;
        }
        // Scale is inversely proportional to depth, so doubling the depth halves the sprite.
        int scale = Engine.toFixed(900 - Game.cameraDistance) / depth;
        screenX = x;
        screenY = y;
        screenScale = scale;
        projected = true;
        return true;
    }

    /**
     * For the player in view mode 0, draws from back to front: flash, brake streaks, the
     * drift-point trail, body layers, shine, headlight edge tests, exhaust flame, the wheel trail,
     * smoke and boost exhaust. AI karts go to drawAi.
     */
    final void draw() {
        switch (mode) {
            case 0:
                if (Game.viewMode() == 0) {
                    int x = this.screenX;
                    int y = this.screenY;
                    if (flashTime > 0) {
                        SpriteData flash = SpriteStore.sprites[0];
                        // The flash frame grows with elapsed time: halfway through FLASH_DURATION
                        // with 5 frames gives frame 2, clamped to the last frame.
                        int elapsed = Constants.FLASH_DURATION - flashTime;
                        int count = flash.getAnimFrameCount(0);
                        int flashFrame;
                        if ((flashFrame = elapsed * count / Constants.FLASH_DURATION) > count - 1) {
                            flashFrame = count - 1;
                        }
                        flash.drawFrame(Engine.graphics, 0, flashFrame, x, y, 0);
                    }
                    int drawY = y + shakeOffset;
                    int effects = 0;
                    if (height == 0 && brakeLightTime > 0) {
                        drawEffects(2, 0);
                    }
                    // Wheel frames 1 to 4 follow the lean size, 4 for no lean.
                    int wheelFrame = 4 - Engine.abs(leanFrame);
                    // For vehicle type 35 in a full-lean drift, frame 5 shows steering into the
                    // drift and 6 countersteering.
                    if (Game.vehicleType == 35 && drift != 0 && Engine.abs(leanFrame) == 3) {
                        if (steerDirection < 0 && drift == -1 || steerDirection > 0 && drift == 1) {
                            wheelFrame = 5;
                        } else if (steerDirection < 0 && drift == 1 || steerDirection > 0 && drift == -1) {
                            wheelFrame = 6;
                        }
                    }
                    Engine.setClip(0, 0, 400, 240);
                    boolean trails = false;
                    // Trails show while drifting and keep showing until trailTime reaches
                    // -TRAIL_DURATION.
                    if (drift != 0 || trailTime > -Constants.TRAIL_DURATION) {
                        trails = true;
                    }
                    // First pass: only the drift-point trail, drawn before the body so the body
                    // covers it.
                    if (trails) {
                        hideDriftTrail = false;
                        hideWheelTrail = true;
                        drawEffects(1, 0);
                    }
                    if (!Game.attractMode) {
                        Engine.setClip(0, 0, 400, 240);
                        if (crashed) {
                            drawCrash(x, drawY);
                        } else {
                            // Alternating 0 and 1 each frame animates the wheels; a stopped kart
                            // shows frame 0.
                            int wheelColor = Game.frameCounter & 1;
                            if (power == 0) {
                                wheelColor = 0;
                            }
                            int mirror = leanFrame >= 0 ? 0 : 1;
                            // Scaled drawing through SpriteCache is used when the scale is off
                            // unit by more than 128, or while boosting.
                            boolean scaled = isScaled();
                            if (boostTime > 0) {
                                scaled = true;
                            }
                            int bodyOverlay = -1;
                            int extraOverlay = -1;
                            // Vehicle type 35 driving straight gets extra overlay frames from
                            // sequence 2 of its models.
                            if (frame == 3 && Game.vehicleType == 35 && overlayFrame != -1) {
                                if (SpriteStore.sprites[bodyModel].sequenceCount() > 2) {
                                    bodyOverlay = SpriteStore.sprites[bodyModel].getAnimFrame(2, overlayFrame);
                                }
                                if (overlayModel != -1 && SpriteStore.sprites[overlayModel].sequenceCount() > 2) {
                                    extraOverlay = SpriteStore.sprites[overlayModel].getAnimFrame(2, overlayFrame);
                                }
                            }
                            if (scaled) {
                                int wheel = wheelSprite.getAnimFrame(wheelFrame, wheelColor);
                                SpriteCache.setCurrentIndex(Game.paletteFor(tint, Game.palette));
                                SpriteCache.drawFrameAt(bodyModel, frame, screenScale, x, drawY, 0);
                                if (bodyOverlay != -1) {
                                    SpriteCache.drawFrameAt(bodyModel, bodyOverlay, screenScale, x, drawY, 0);
                                }
                                SpriteCache.setCurrentIndex(Game.palette);
                                if (overlayModel != -1) {
                                    SpriteCache.setCurrentIndex(Game.palette);
                                    SpriteCache.drawFrameAt(overlayModel, frame, screenScale, x, drawY, 0);
                                }
                                if (overlayModel != -1) {
                                    SpriteCache.setCurrentIndex(Game.palette);
                                    SpriteCache.drawFrameAt(overlayModel, frame, screenScale, x, drawY, 0);
                                    if (extraOverlay != -1) {
                                        SpriteCache.drawFrameAt(overlayModel, extraOverlay, screenScale, x, drawY, 0);
                                    }
                                }
                                SpriteCache.drawFrameAt(wheelModel, wheel, screenScale, x, drawY, mirror);
                                SpriteCache.clearCachesState();
                                // Lights are drawn while braking or while the exhaust flame is
                                // active.
                                if (throttle == 1 || flameState != 0) {
                                    SpriteCache.setCurrentIndex(0);
                                    SpriteCache.drawFrameAt(lightsModel, frame, screenScale, x, drawY, 0);
                                }
                                SpriteCache.clearCachesState();
                            } else {
                                bodySprite.setPalette(Game.paletteFor(tint, Game.palette));
                                bodySprite.draw(Engine.graphics, frame, x, drawY, 0);
                                if (bodyStyle == 3) {
                                    bodySprite.draw(Engine.graphics, frame + 7, x, drawY, 0);
                                }
                                if (bodyOverlay != -1) {
                                    bodySprite.draw(Engine.graphics, bodyOverlay, x, drawY, 0);
                                }
                                bodySprite.setPalette(Game.palette);
                                if (overlaySprite != null) {
                                    overlaySprite.setPalette(Game.palette);
                                    overlaySprite.draw(Engine.graphics, frame, x, drawY, 0);
                                    if (extraOverlay != -1) {
                                        overlaySprite.draw(Engine.graphics, extraOverlay, x, drawY, 0);
                                    }
                                }
                                // Draws the shine image clipped to the current band; the clip is
                                // reset to the full screen afterwards.
                                if (shineStep <= 3) {
                                    Engine.setClip(shineClipX, shineClipY, shineClipW, shineClipH);
                                    Engine.graphics.drawRegion(Game.shineImage, 0, 0, Game.shineImage.getWidth(), Game.shineImage.getHeight(), 0, shineX, shineY, 0);
                                    Engine.setClip(0, 0, 400, 240);
                                }
                                wheelSprite.setPalette(Game.palette);
                                wheelSprite.drawFrame(Engine.graphics, wheelFrame, wheelColor, x, drawY, mirror);
                                if (throttle == 1 || flameState != 0) {
                                    lightsSprite.draw(Engine.graphics, frame, x, drawY, 0);
                                }
                            }
                        }
                        int beamFrame = frame;
                        int baseX = screenX;
                        int baseY = screenY;
                        // Headlight beams stop at the first edge they cross
                        if (Game.nightMode && overlayFrame == -1 && !crashed) {
                            // Beam origin is anchor 14; anchors 10 to 13 form a closed outline
                            // whose edges are tested in turn.
                            int originX = baseX + anchorX(beamFrame, 14);
                            int originY = baseY + anchorY(beamFrame, 14);
                            beamOrigin[0] = originX;
                            beamOrigin[1] = originY;
                            for (int corner = 10; corner < 14; corner++) {
                                beamStart[0] = baseX + anchorX(beamFrame, corner);
                                beamStart[1] = baseY + anchorY(beamFrame, corner);
                                int next;
                                if ((next = corner + 1) == 14) {
                                    next = 10;
                                }
                                beamEnd[0] = baseX + anchorX(beamFrame, next);
                                beamEnd[1] = baseY + anchorY(beamFrame, next);
                                int degrees;
                                // Beam direction comes from the accumulated curve, the player's
                                // progress through the current segment and the sky angle, reversed
                                // by 180 and wrapped into 0..359.
                                for (degrees = (Engine.wrapAngle(Game.curveAccum + (Game.curves[Game.player.track] * Game.player.progress >> 10) - (Game.skyOffset << 1))
                                        + Engine.fromFixed(Game.skyAngle) + 180) % 360; degrees < 0; degrees += 360) {}
                                int angle = Engine.angleFromDegrees(degrees);
                                int beamLength = Engine.toFixed(50);
                                int dx = Engine.fromFixed(Engine.mul(beamLength, Engine.cos(angle)));
                                int dy = Engine.fromFixed(Engine.mul(beamLength, Engine.sin(angle)));
                                beamTarget[0] = originX + dx;
                                beamTarget[1] = originY + dy;
                                beamHit[0] = -1;
                                beamHit[1] = -1;
                                if (Game.intersect(beamStart, beamEnd, beamOrigin, beamTarget, beamHit)) {
                                    break;
                                }
                            }
                        }
                        // Flame state machine: a drift starts growth at 64 per frame up to 192
                        // (state 2 after three frames from zero); when the drift ends it shrinks
                        // by 32 per frame to 0. The angle follows the steering in steps of 8.
                        if (!Game.frozen) {
                            int targetAngle = steerAmount / 2 - 90;
                            if (flameState == 0 && drift != 0) {
                                flameState = 1;
                                flameAngle = targetAngle;
                                flameLength = 0;
                            }
                            if (flameState != 0 && drift == 0) {
                                flameState = 3;
                            }
                            flameAngle = Game.approach(flameAngle, 8, targetAngle);
                            if (flameState == 1 && (flameLength = Game.approach(flameLength, 64, 192)) == 192) {
                                flameState = 2;
                            }
                            if (flameState == 3 && (flameLength = Game.approach(flameLength, 32, 0)) == 0) {
                                flameState = 0;
                            }
                        }
                        // The flame is drawn only when no boost is running; boosting draws exhaust
                        // particles instead.
                        if (flameState != 0 && boostTime <= 0) {
                            int lean = 3 + leanFrame;
                            int x1 = x + anchorX(lean, 8);
                            int y1 = drawY + anchorY(lean, 8);
                            int x2 = x + anchorX(lean, 9);
                            int y2 = drawY + anchorY(lean, 9);
                            int angleDegrees = flameAngle;
                            int remaining = flameLength;
                            int jitterX = Engine.random(-2, 2);
                            int jitterY = Engine.random(-2, 2);
                            if (Game.frozen) {
                                jitterX = 0;
                                jitterY = 0;
                            }
                            // Up to 12 pieces of 16 pixels from each exhaust anchor, so a 192
                            // flame uses all 12. Alpha falls by 20 per piece from 143 and stays at
                            // zero from the eighth piece on.
                            for (int i = 0; i < 12; i++) {
                                int step = 16;
                                if (16 > remaining) {
                                    step = remaining;
                                }
                                int angle = Engine.angleFromDegrees(angleDegrees);
                                int nx1 = x1 + Engine.fromFixed(Engine.cos(angle) * step) + jitterX;
                                int ny1 = y1 - Engine.fromFixed(Engine.sin(angle) * step) + jitterY;
                                int alpha;
                                if ((alpha = 143 - i * 20) < 0) {
                                    alpha = 0;
                                }
                                int flameColor = alpha << 24 | 0xdf2f00;
                                drawFlameSegment(flameColor, x1, y1, nx1, ny1, true);
                                x1 = nx1;
                                y1 = ny1;
                                int nx2 = x2 + Engine.fromFixed(Engine.cos(angle) * step) + jitterX;
                                int ny2 = y2 - Engine.fromFixed(Engine.sin(angle) * step) + jitterY;
                                drawFlameSegment(flameColor, x2, y2, nx2, ny2, true);
                                x2 = nx2;
                                y2 = ny2;
                                if ((remaining -= step) <= 0) {
                                    break;
                                }
                            }
                        }
                    }
                    // Second pass: the wheel trail, drawn over the body.
                    if (trails) {
                        hideDriftTrail = true;
                        hideWheelTrail = false;
                        drawEffects(1, 0);
                    }
                    if (height == 0) {
                        effects = 16;
                    }
                    drawEffects(effects, shakeOffset);
                    // The boost exhaust is drawn only while a boost runs and the kart has not
                    // crashed.
                    if (!crashed && boostTime > 0) {
                        drawExhaust(screenX, screenY);
                    }
                }
                return;
            case 1:
                drawAi(this.screenX, this.screenY, screenScale);
                return;
            default:
                return;
        }
    }

    /**
     * Draws an AI kart with pose 3 (rear) or pose 1 (side), then its place label when it is at
     * most two places ahead of the player.
     */
    private void drawAi(int x, int y, int scale) {
        if (Game.attractMode) {
            return;
        }
        if (crashed) {
            drawCrash(x, y);
            return;
        }
        int pose;
        int mirror;
        // Only karts close enough to be drawn large can turn sideways; smaller ones use the rear
        // pose.
        if (scale >= facingScaleMin && Game.viewMode() == 0) {
            int slot;
            if ((slot = this.depthIndex) < 0) {
                return;
            }
            int depth = Game.slotDepths[slot] - Game.depthOffset;
            int side = lateral - Game.player.lateral;
            // Near the player's depth, the side pose needs a lateral gap of at least 50 + 10 per
            // slot, so 70 for slot 2, and is mirrored by the side; farther away the sign of the
            // depth picks the mirror.
            if (Engine.abs(depth) < facingDepthRange) {
                if (Engine.abs(side) >= 50 + slot * 10) {
                    pose = 1;
                    mirror = side < 0 ? 1 : 0;
                } else {
                    pose = 3;
                    mirror = 0;
                }
            } else {
                pose = 1;
                mirror = depth < 0 ? 1 : 0;
            }
        } else {
            pose = 3;
            mirror = 0;
        }
        SpriteCache.setCurrentIndex(Game.paletteFor(tint, color));
        SpriteCache.drawFrameAt(bodyModel, pose, scale, x, y, mirror != 0 ? 1 : 0);
        SpriteCache.setCurrentIndex(color);
        if (overlayModel != -1) {
            SpriteCache.drawFrameAt(overlayModel, pose, scale, x, y, mirror != 0 ? 1 : 0);
        }
        SpriteCache.setCurrentIndex(0);
        if (!Game.attractMode) {
            // Position label only for the karts just ahead of the player
            if (position > Game.player.position || position < Game.player.position - 2) {
                return;
            }
            // The label index follows the place; in game mode 6 it cycles through three frames
            // from 39, changing every two animation ticks.
            int label = 3 + position;
            if (6 == Game.gameMode) {
                label = 39 + Game.animTimer / 2 % 3;
            }
            int labelWidth = Game.font.getWidth(label);
            int labelHeight = Game.font.getHeight(3);
            // The label sits just above the scaled body sprite.
            int labelY = y - SpriteCache.getScaledDimension(bodyModel, pose, 1, scale) - labelHeight;
            int labelX = x - labelWidth / 2;
            Game.drawLabel(Game.font, label, labelX, labelY);
        }
    }

    /**
     * Anchors 8 and 9 are the two exhaust points; each gets its own particle frame built from the
     * body frame.
     */
    private void drawExhaust(int x, int y) {
        int lean = 3 + leanFrame;
        int x1 = x + anchorX(lean, 8);
        int y1 = y + anchorY(lean, 8);
        int x2 = x + anchorX(lean, 9);
        int y2 = y + anchorY(lean, 9);
        Game.drawParticle(219, (frame << 1) + 1, Game.animTimer, x1, y1, 0);
        Game.drawParticle(219, frame << 1, Game.animTimer, x2, y2, 0);
    }

    /**
     * Loads anchor sets for the seven poses from the body sprite. When the overlay sprite has
     * anchors for pose 0, all seven come from it instead. It needs bodySprite set and must run
     * before anchorX or anchorY is used.
     */
    static void buildAnchors() {
        anchors = null;
        anchors = new int[7][];
        for (int i = 0; i < 7; i++) {
            anchors[i] = bodySprite.getAnchors(i);
        }
        int[] first;
        if (overlaySprite != null && (first = overlaySprite.getAnchors(0)) != null) {
            anchors[0] = first;
            for (int i = 1; i < 7; i++) {
                anchors[i] = overlaySprite.getAnchors(i);
            }
        }
    }

    /**
     * Out-of-range poses fall back to the last pose; values are scaled by screenScale when the
     * kart is drawn scaled, so anchors follow the sprite size.
     */
    private int anchorX(int pose, int anchor) {
        boolean scaled = isScaled();
        if (pose < 0 || pose >= anchors.length) {
            pose = anchors.length - 1;
        }
        int value = anchors[pose][anchor << 1];
        if (scaled) {
            value = Engine.fromFixed(value * screenScale);
        }
        return value;
    }

    /**
     * Unlike anchorX, the pose is used without a range check.
     */
    private int anchorY(int pose, int anchor) {
        boolean scaled = isScaled();
        int value = anchors[pose][(anchor << 1) + 1];
        if (scaled) {
            value = Engine.fromFixed(value * screenScale);
        }
        return value;
    }

    /**
     * Draws an 8-pixel-wide band from one point to the other as two triangles.
     */
    private static void drawFlameSegment(int color, int fromX, int fromY, int toX, int toY, boolean filled) {
        int x1 = fromX - 4;
        int x2 = fromX + 4;
        int x3 = toX - 4;
        int x4 = toX + 4;
        Engine.graphics.setColor(color);
        Game.fillTriangle(x1, fromY, x2, fromY, x4, toY);
        Game.fillTriangle(x1, fromY, x4, toY, x3, toY);
    }

    /**
     * Runs the light sweep across the player's body at night. It needs the straight, unscaled body
     * frame and no overlay frame; it starts when the delay has run out, speed is above a quarter
     * of maxSpeed and the kart has just entered a new segment. Steps 0 to 2 move a clip band one
     * third of the image height at a time; for example, a 60-pixel image gives bands at +0, +20
     * and +40, each 20 high.
     */
    final void updateShine() {
        int x = this.screenX;
        int y = this.screenY;
        if (Game.gameState == 193) {
            shineStep = 4;
            return;
        }
        if (Game.shineImage != null) {
            boolean enabled = true;
            if (overlayFrame == -1 && Game.nightMode) {
                if (frame != 3 || isScaled()) {
                    enabled = false;
                }
            } else {
                enabled = false;
                // Outside night mode, or with an overlay frame, the delay is kept full so no sweep
                // starts.
                shineTimer = Constants.SHINE_DELAY;
            }
            if (!enabled) {
                shineStep = 3;
            }
            if (shineStep >= 3) {
                if (shineTimer >= 0) {
                    shineTimer -= Game.frameTime;
                }
                if (enabled && shineTimer < 0 && power > maxSpeed / 4 && track != prevTrack) {
                    shineStep = 0;
                    shineTimer = Constants.SHINE_DELAY;
                }
            }
            if (shineStep < 3) {
                int[] bounds = new int[4];
                bodySprite.getBounds(bounds, 3, x, y, 0);
                shineX = bounds[0];
                shineY = bounds[1];
                shineClipX = bounds[0];
                shineClipY = bounds[1] + Game.shineImage.getHeight() * shineStep / 3;
                shineClipW = Game.shineImage.getWidth() << 1;
                shineClipH = Game.shineImage.getHeight() / 3;
            }
            shineStep++;
        }
    }

    /**
     * The crash look has three phases by hitTime: above CRASH_PHASE1, above CRASH_PHASE2, then a
     * final phase where draw flag 2 is added and the sprite is lifted by two thirds of its height.
     * AI karts are also lifted by 50 times the scale.
     */
    private void drawCrash(int x, int y) {
        int pose = 6;
        int flags = 0;
        int model = this.bodyModel;
        int palette = this.color;
        int mirror = leanFrame < 0 ? 0 : 1;
        if (hitTime > Constants.CRASH_PHASE1) {
            if (mode == 0) {
                pose = 6;
            } else if (mode == 1) {
                model = this.bodyModel;
                pose = 3;
                y -= Engine.fromFixed(50 * screenScale);
            }
        } else if (hitTime > Constants.CRASH_PHASE2) {
            if (mode != 0) {
                y -= Engine.fromFixed(50 * screenScale);
            }
        } else if (mode == 0) {
            pose = 6;
            flags = 2;
            y -= (bodySprite.getHeight(6) << 1) / 3;
        } else if (mode == 1) {
            pose = 1;
            model = this.bodyModel;
            flags = 2;
            y = y - (SpriteCache.getScaledDimension(model, 1, 1, screenScale) << 1) / 3 - Engine.fromFixed(50 * screenScale);
        }
        if (mode == 0) {
            bodySprite.setPalette(Game.paletteFor(tint, Game.palette));
            bodySprite.draw(Engine.graphics, pose, x, y, mirror | flags);
            bodySprite.setPalette(Game.palette);
            if (overlaySprite != null) {
                overlaySprite.draw(Engine.graphics, pose, x, y, mirror | flags);
            }
            int wheelColor = Game.frameCounter & 1;
            if (power == 0) {
                wheelColor = 0;
            }
            wheelSprite.drawFrame(Engine.graphics, 0, wheelColor, x, y, mirror | flags);
            return;
        }
        if (mode == 1) {
            if (mode == 1) {
                SpriteCache.setCurrentIndex(Game.paletteFor(tint, palette));
            } else {
                SpriteCache.setCurrentIndex(palette);
            }
            SpriteCache.drawFrameAt(model, pose, screenScale, x, y, mirror | flags, false);
            SpriteCache.clearCachesState();
        }
    }

    static void clearSmoke() {
        for (int i = 0; i < 3; i++) {
            smokeLife[i] = 0;
        }
        smokeTimer = 0;
        smokeIndex = 0;
    }

    /**
     * Ages every puff by elapsed. When emitting, a new puff goes into the next ring slot every
     * SMOKE_INTERVAL, near screenX; the index wraps 0, 1, 2, 0, so the oldest puff is replaced.
     */
    final void updateSmoke(int elapsed, int life, int count, boolean emit) {
        for (int i = 0; i < 3; i++) {
            if (smokeLife[i] > 0) {
                smokeLife[i] -= elapsed;
            }
        }
        if (emit) {
            if (smokeTimer > 0) {
                smokeTimer -= elapsed;
            }
            if (smokeTimer <= 0) {
                smokeLife[smokeIndex] = life;
                smokeMaxLife[smokeIndex] = life;
                smokeTimer = Constants.SMOKE_INTERVAL;
                smokeX[smokeIndex] = screenX + Engine.random(-1, 2);
                smokeY[smokeIndex] = screenY;
                smokeIndex = (smokeIndex + 1) % 3;
            }
        }
    }

    /**
     * Draws wheel trails (flag 1), brake streaks (flag 2) and exhaust (flag 0x20) for both wheels.
     */
    private void drawEffects(int flags, int offsetY) {
        if (Game.attractMode) {
            return;
        }
        // Two passes, one per wheel: pass 1 uses anchors 4 and 2, pass 2 anchors 5 and 3, because
        // pass is raised before use.
        int pass = 0;
        while (pass < 2) {
            pass++;
            int y = offsetY;
            if ((flags & 0x20) != 0) {
                drawExhaust(screenX, screenY);
            }
            if ((flags & 1) != 0) {
                int lean = 3 + leanFrame;
                y = offsetY + anchorY(lean, pass == 2 ? 5 : 4);
                int wheelX = anchorX(lean, pass == 2 ? 5 : 4);
                int wheelY = y + anchorY(lean, pass == 2 ? 5 : 4);
                int angle = -steer;
                // Slant is the sideways run of the trail over its 200-pixel length, from the
                // heading's tangent plus half the wheel offset.
                int slant = 50 * Game.angleSin(angle) / Engine.cos(angle) + (wheelX >> 1);
                int driftX = wheelX;
                int driftY = wheelY;
                if (drift != 0) {
                    driftX = anchorX(lean, pass == 2 ? 3 : 2);
                    driftY = anchorY(lean, pass == 2 ? 3 : 2);
                }
                int baseX = screenX + wheelX;
                int baseY = screenY + wheelY;
                int altX = baseX;
                int altY = baseY;
                if (drift != 0) {
                    altX = screenX + driftX;
                    altY = screenY + driftY;
                }
                int start = 0;
                int end;
                // While drifting the trail end grows to 200 pixels; afterwards a negative
                // trailTime moves the start from 0 to 200, so the trail retracts. At
                // -TRAIL_DURATION/2 it covers 100 to 200.
                if (trailTime > 0) {
                    end = trailTime * 200 / Constants.TRAIL_DURATION;
                } else {
                    start = -(trailTime * 200) / Constants.TRAIL_DURATION;
                    end = 200;
                }
                int jitterA = smokeJitterLeft;
                int jitterB = smokeJitterRight;
                int step = 0;
                int[] spacing = {0, 1, 2, 1, 3, 3, 0, 2, 4};
                // The spacing table makes steps of 5 to 9 pixels between puffs.
                for (int dist = start; dist < end; dist += 7 + spacing[step] - 2) {
                    step++;
                    step %= spacing.length;
                    // Puffs drop up to 6 extra pixels toward the far end of the trail.
                    int drop = dist * 6 / 200;
                    boolean hidden = false;
                    // At full lean in a drift, the drift-point puff of the wheel on the drift side
                    // is hidden.
                    if ((pass == 2 && drift == -1 || pass != 2 && drift == 1) && Engine.abs(leanFrame) > 2) {
                        hidden = true;
                    }
                    int image;
                    // Images change every 7 pixels along the trail, and the wheel trail is two
                    // images further on, both clamped to the last image.
                    if ((image = dist / 7) >= Game.smokeImages.length) {
                        image = Game.smokeImages.length - 1;
                    }
                    int altImage;
                    if ((altImage = image + 2) >= Game.smokeImages.length) {
                        altImage = Game.smokeImages.length - 1;
                    }
                    if (!hidden && !hideDriftTrail) {
                        int sx = altX + slant * dist / 200 + jitterA % 3 - 1 - Game.smokeImages[image].getWidth() / 2;
                        int sy = altY + dist + drop - Game.smokeImages[image].getHeight() / 2;
                        // Puffs are drawn only when their corner is inside the 400 by 240 screen.
                        if (sx > 0 && sx < 400 && sy > 0 && sy < 240) {
                            Engine.drawImage(Game.smokeImages[image], sx, sy, 20);
                        }
                    }
                    if (!hideWheelTrail) {
                        int sx = baseX + slant * dist / 200 + jitterB % 3 - 1 - Game.smokeImages[altImage].getWidth() / 2;
                        int sy = baseY + dist + drop - Game.smokeImages[altImage].getHeight() / 2;
                        if (sx > 0 && sx < 400 && sy > 0 && sy < 240) {
                            Engine.drawImage(Game.smokeImages[altImage], sx, sy, 20);
                        }
                    }
                    jitterA++;
                    jitterB++;
                }
            }
            // Brake streaks: 16 lines filled in the surface's first colour, then outlined in its
            // second, 180 pixels long, with a second streak from the drift anchor while drifting.
            if ((flags & 2) != 0) {
                int surface = Game.segmentSurface[(track << 1) + 1];
                if (offroad != 0) {
                    surface = Game.surfaceProperty(offroadSide, track, 12);
                }
                int lean = 3 + leanFrame;
                int wheelX = anchorX(lean, pass == 2 ? 5 : 4);
                int wheelY = y + anchorY(lean, pass == 2 ? 5 : 4);
                int angle = -steer;
                int slant = 50 * Game.angleSin(angle) / Engine.cos(angle) + (wheelX >> 1);
                int driftX = wheelX;
                int driftY = wheelY;
                if (drift != 0) {
                    driftX = anchorX(lean, pass == 2 ? 3 : 2);
                    driftY = anchorY(lean, pass == 2 ? 3 : 2);
                }
                Engine.setColor(Game.surfaceColors[surface][0]);
                int baseX = screenX + wheelX;
                int baseY = screenY + wheelY;
                int altX = baseX;
                int altY = baseY;
                for (int i = -8; i < 8; i++) {
                    Engine.drawLine(baseX + i, baseY, baseX + i + slant, baseY + 180);
                }
                if (drift != 0) {
                    altX = screenX + driftX;
                    altY = screenY + driftY;
                }
                if (drift != 0) {
                    for (int i = -8; i < 8; i++) {
                        Engine.drawLine(altX + i, altY, altX + i + slant, altY + 180);
                    }
                }
                Engine.setColor(Game.surfaceColors[surface][1]);
                Engine.drawLine(baseX - 8, baseY, baseX - 8 + slant, baseY + 180);
                Engine.drawLine(baseX + 8, baseY, baseX + 8 + slant, baseY + 180);
                if (drift != 0) {
                    Engine.drawLine(altX - 8, altY, altX - 8 + slant, altY + 180);
                    Engine.drawLine(altX + 8, altY, altX + 8 + slant, altY + 180);
                }
            }
        }
    }

    private static void jitterSmoke() {
        smokeJitterLeft = Engine.random(0, 3) - 1;
        smokeJitterRight = Engine.random(0, 3) - 1;
    }

    /**
     * A scale within 128 of unit scale counts as unscaled, so native sprites can be drawn without
     * resizing.
     */
    private boolean isScaled() {
        if (screenScale <= Engine.fixedOne + 128 && screenScale >= Engine.fixedOne - 128) {
            return false;
        }
        return true;
    }

    /**
     * Off road the side surface comes first, then Game.surfaceOverride, then 5 for segments
     * without a surface, then the segment's own surface.
     */
    private int surfaceUnder() {
        if (offroad != 0) {
            return Game.surfaceProperty(offroadSide, track, 12);
        }
        if (Game.surfaceOverride >= 0) {
            return Game.surfaceOverride;
        }
        if (Game.segmentHasSurface[track] == 0) {
            return 5;
        }
        return Game.segmentSurface[(track << 1) + 1];
    }

    static void resetRespawn() {
        respawnState = -1;
    }

    Kart(int lane) {
        mode = 0;
    }

    /**
     * Mode -1 matches neither the player nor the AI branch in update and draw, so only the shared
     * steps run.
     */
    Kart() {
        mode = -1;
    }

    /**
     * Profiles hold 7 ints each; entries 1 and 2 are the speed and acceleration ratings, used as
     * percentages. The index wraps modulo aiProfileCount - 1: index 7 with 5 profiles uses profile
     * 3.
     */
    public final void initAi(int index) {
        int[] profiles = Game.aiProfiles;
        mode = 1;
        Game.assignTeam(Game.player.team, this);
        active = true;
        int profile = index % (Game.aiProfileCount - 1);
        speedRating = profiles[profile * 7 + 1];
        accelRating = profiles[profile * 7 + 2];
    }

    /**
     * Lines the karts up on the last segment, half a segment apart and alternating 15 percent of
     * roadHalfWidth left and right of the lane centre. With four karts the offsets are 0, -512,
     * -1024 and -1536 for the last entry, which becomes -3072 in game mode 6. Coins are cleared,
     * and in mode 6 every entry but the last starts inactive.
     */
    static void placeOnGrid() {
        Kart[] karts = Game.karts;
        Kart last = Game.karts[karts.length - 1];
        int lastSegment = Game.trackLength - 1;
        int offset = 0;
        int half = Game.laneCount >> 1;
        // The centre is the midpoint of the two lane-narrowed edges of segment 0, so it is 0 when
        // neither edge is narrowed.
        int center = Engine.fromFixed((Engine.toFixed(-(half - (Game.segmentFlags[0] & 1)) + (half - (Game.segmentFlags[0] >> 1 & 1))) >> 1) * Game.roadHalfWidth);
        int spread = Game.roadHalfWidth * 15 / 100;
        if (karts.length == 1) {
            spread = 0;
        }
        int leftSlot = center + spread;
        int rightSlot = center - spread;
        for (int i = 0; i < karts.length - 1; i++) {
            karts[i].placeAt(0, lastSegment, 512, i % 2 == 0 ? leftSlot : rightSlot, offset);
            karts[i].position = i;
            offset -= 512;
        }
        if (6 == Game.gameMode) {
            offset <<= 1;
        }
        last.position = karts.length - 1;
        last.placeAt(0, lastSegment, 512, last.position % 2 == 0 ? leftSlot : rightSlot, offset);
        last.gridIndex = karts.length - 1;
        last.throttle = 0;
        last.setPower(0);
        for (int i = 0; i < Game.karts.length; i++) {
            if (Game.karts[i] != null) {
                Game.karts[i].coins = 0;
            }
        }
        if (6 == Game.gameMode) {
            for (int i = 0; i < Game.karts.length - 1; i++) {
                if (Game.karts[i] != null) {
                    Game.karts[i].active = false;
                }
            }
        }
    }

    final void placeAt(int lap, int track, int progress, int lateral, int advanceBy) {
        resetAt(lap, track, progress, lateral, advanceBy, 0);
    }

    /**
     * Resets position, motion, gear, drift, hit and crash state. lap, track and progress are set
     * before advance so a negative advanceBy can step back across segments and laps. The prev
     * fields are copied afterwards so the first move sees no jump. leanFrame and the shine fields
     * are static, so every kart placed resets them.
     */
    final void resetAt(int lap, int track, int progress, int lateral, int advanceBy, int unused) {
        leanFrame = 0;
        driftLean = 0;
        steer = 0;
        steerAmount = 0;
        shineStep = 4;
        shineTimer = Constants.SHINE_DELAY;
        stalled = false;
        this.lateral = lateral;
        prevLateral = this.lateral;
        knockback = 0;
        this.lap = lap;
        this.track = track;
        this.progress = progress;
        advance(advanceBy);
        steer = 0;
        steerAmount = 0;
        prevLap = this.lap;
        prevProgress = this.progress;
        prevTrack = this.track;
        height = 0;
        prevHeight = 0;
        verticalSpeed = 0;
        prevHill = 0;
        setPower(0);
        prevPower = 0;
        speedDelta = 0;
        forwardStep = 0;
        throttle = 2;
        targetSpeed = maxSpeed;
        slowZone = false;
        gear = 1;
        shiftDelay = 0;
        shiftUpTime = 0;
        shiftDownTime = 0;
        stunned = false;
        crashed = false;
        hitTime = 0;
        drift = 0;
        driftEntry = false;
        driftLocked = false;
        if (mode == 0) {
            shakeOffset = 0;
            shakeTimer = Constants.SHAKE_INITIAL;
            brakeLightTime = 0;
        }
        offroad = 0;
        active = true;
        finished = false;
        stamina = 100;
        Engine.random(0, 2);
        airborne = false;
        timeLimit = segmentTime * Game.trackLength * 3 >> 1;
    }

    /**
     * Road edges without shoulders; bit 0 and bit 1 of the segment flags each narrow one side by
     * laneWidth.
     */
    private int leftEdge() {
        int lane = Game.segmentFlags[track] & 1;
        return -Game.roadHalfWidth + lane * Game.laneWidth;
    }

    private int rightEdge() {
        int lane = Game.segmentFlags[track] >> 1 & 1;
        return Game.roadHalfWidth - lane * Game.laneWidth;
    }

    /**
     * Sets offroad to 1 when the kart's edge is past a road edge and 2 when the whole kart is. If
     * both sides are past, the right side wins because it is checked second.
     */
    private void updateOffroad() {
        prevOffroad = offroad;
        offroad = 0;
        int left = lateral - sizes[5 + leanFrame];
        int right = lateral + sizes[5 - leanFrame];
        int leftLimit = leftEdge();
        if (left < leftLimit) {
            offroadSide = 1;
            if (right < leftLimit) {
                offroad = 2;
            } else {
                offroad = 1;
            }
        }
        int rightLimit = rightEdge();
        if (right > rightLimit) {
            offroadSide = 2;
            if (left > rightLimit) {
                offroad = 2;
            } else {
                offroad = 1;
            }
        }
        // Near the ends of a fork the inner edge is not treated as off road
        boolean nearFork = false;
        int zone;
        // A negative zone pairs with the right edge and a positive zone with the left edge; within
        // 8 segments of either end of the branch that edge does not count as off road.
        if ((zone = Game.zoneOf(track)) < 0 && right > rightEdge()) {
            int start = Game.branchLeftStart(Game.currentFork);
            int end = Game.branchLeftEnd(Game.currentFork);
            if (track <= start + 8 || track >= end - 8) {
                nearFork = true;
            }
        } else if (zone > 0 && left < leftEdge()) {
            int start = Game.branchRightStart(Game.currentFork);
            int end = Game.branchRightEnd(Game.currentFork);
            if (track <= start + 8 || track >= end - 8) {
                nearFork = true;
            }
        }
        if (nearFork) {
            offroad = 0;
        }
    }

    /**
     * Power gained per elapsed unit: the gear's speed span times 100, divided by grip times the
     * gear's accel value, and at least 1. Example: span 2000, grip 100, accel 10 gives 200. It is
     * zero during a gear change.
     */
    private int accelerationRate() {
        if (shiftDelay > 0) {
            return 0;
        }
        int grip = 100;
        if (offroad != 0) {
            grip = Game.surfaceProperty(offroadSide, track, 9);
        }
        int accel = gearAccel[gear];
        int low = gear <= 1 ? 0 : gearSpeeds[gear - 1];
        int high = gearSpeeds[gear];
        // Behaviour 1 AI karts scale acceleration from 1.2 down to 0.75 and the gear ceiling from
        // 0.8 to 1.1 by a place weight; with six karts, place equals position.
        if (mode == 1 && aiBehavior == 1) {
            int place = 6 - Game.karts.length + position;
            int weight = Engine.fixedOne * (Game.karts.length - place) / Game.karts.length;
            accel = Game.lerp(accel * 12 / 10, accel * 3 / 4, weight);
            high = Game.lerp((high << 3) / 10, high * 11 / 10, weight);
        }
        int rate;
        if ((rate = (high - low) * 100 / (grip * accel)) == 0) {
            rate = 1;
        }
        return rate;
    }

    /**
     * Deceleration rate: acceleration less the off-road drag percent, then raised 4 percent per
     * unit of slope. Example: 100 with drag 20 and slope 5 gives 80, then 96.
     */
    private int dragRate() {
        int drag = 0;
        if (offroad != 0) {
            drag = Game.surfaceProperty(offroadSide, track, 10);
        }
        int slope = Engine.wrapAngle(Game.hills[track]);
        return acceleration * (100 - drag) / 100 * (100 + (slope << 2)) / 100;
    }

    /**
     * The gear's top speed capped at maxSpeed, cut by the off-road slowdown percent, and zero when
     * throttle is 0.
     */
    private int topSpeed() {
        int slowdown = 0;
        if (offroad != 0) {
            slowdown = Game.surfaceProperty(offroadSide, track, 8);
        }
        int top;
        if ((top = gearSpeeds[gear]) > maxSpeed) {
            top = maxSpeed;
        }
        int base = throttle > 0 ? top : 0;
        return Engine.min(base * (100 - slowdown) / 100, top);
    }

    /**
     * Starts at a random colour and steps forward, wrapping, until the team's colour set allows
     * it.
     */
    final void pickColor() {
        int colorSet = Game.colorSetOf(team);
        color = Engine.random(0, colorCount);
        while (!Game.isColorAllowed(colorSet, color)) {
            color = (color + 1) % colorCount;
        }
    }

    final void update(int elapsed) {
        if (crashed) {
            // hitTime counts down to zero and does not go negative.
            if (hitTime > elapsed) {
                hitTime -= elapsed;
            } else {
                hitTime = 0;
            }
            if (mode == 0) {
                // Power and spin decay toward zero by min(elapsed * 3/2, fixedOne) parts in 4096
                // each frame. The player recovers once slow, not spinning, grounded and out of
                // crash time, and is put back on the centre line.
                setPower(power + (Engine.min(Engine.max(elapsed * 3 >> 1, 0), Engine.fixedOne) * (0 - power) >> 12));
                spin += Engine.min(Engine.max(elapsed * 3 >> 1, 0), Engine.fixedOne) * (0 - spin) >> 12;
                if (power < Units.speed(10) && Engine.abs(spin) < 50 && height == 0 && hitTime == 0 && !Game.attractMode) {
                    stunned = false;
                    crashed = false;
                    hitTime = 0;
                    lateral = 0;
                    respawnState = -1;
                }
            } else if (!Game.attractMode) {
                int limit;
                // A crashed AI kart is held below 28/32 of the player's speed minus
                // Units.speed(5), so the player can pass it; once its timer ends it is re-placed
                // at the centre.
                if ((limit = (Game.player.power * 28 >> 5) - Units.speed(5)) < power) {
                    setPower(limit);
                }
                if (power <= 0) {
                    setPower(0);
                    spin = 0;
                }
                if (hitTime == 0) {
                    stunned = false;
                    crashed = false;
                    if (mode == 1) {
                        placeAt(lap, track, progress, 0, 0);
                    }
                }
            }
        } else if (hitTime > 0) {
            hitTime -= elapsed;
            if (hitTime <= 0) {
                stunned = false;
            }
            // Hits of types 1, 2, 4 and 8 start a recovery that is counted once 320 has passed
            // after the hit timer ends.
            if (Game.trackStats && mode == 0) {
                if (hitType == 2 || hitType == 4 || hitType == 8 || hitType == 1) {
                    recovering = true;
                }
                recoverTime = 0;
            }
        } else if (Game.trackStats && mode == 0 && recovering) {
            if (recoverTime > 320) {
                Game.recoveries++;
                recovering = false;
            } else {
                recoverTime += elapsed;
            }
        }
        // Knockback moves 40 per frame, so 200 takes five frames.
        if (knockback != 0) {
            lateral += knockback > 0 ? 40 : -40;
            knockback += knockback > 0 ? -40 : 40;
        }
        // Walls and objects are resolved before steering and movement, so this frame starts from a
        // legal position.
        collideWithTrack();
        if (mode == 0) {
            updatePlayer(elapsed);
            return;
        }
        if (mode == 1) {
            // In game mode 6 an inactive AI kart reappears at spawn segment 5 on the player's lap,
            // one lap on if that puts it behind, with a new colour different from the old one when
            // the colour set is not locked.
            if (6 == Game.gameMode && !active) {
                track = Game.spawnSegments[5];
                lap = Game.player.lap;
                if (distanceTo(Game.player) < 0) {
                    lap++;
                }
                placeAt(lap, track, 0, Engine.random(-512, 512), 0);
                if (Game.catchUp > 0) {
                    setPower(maxSpeed / 4);
                }
                Game.onKartRespawn();
                int colorSet;
                if (!Game.isColorLocked(colorSet = Game.colorSetOf(team))) {
                    int oldColor = color;
                    do {
                        color = Engine.random(0, colorCount);
                    } while (color == oldColor || !Game.isColorAllowed(colorSet, color));
                }
                return;
            }
            if (active) {
                if (Game.attractMode) {
                    power = targetSpeed = Game.player.power;
                    spin = 0;
                    move(elapsed, false);
                } else if (crashed) {
                    move(elapsed, false);
                    int pull;
                    if ((pull = Game.lerp(0, Game.player.lateral - lateral, 10)) > 5) {
                        pull = 5;
                    }
                    lateral += Game.lerp(0, pull, 10);
                } else {
                    // The gear is recomputed from power, upward then downward.
                    while (gear < gearSpeeds.length - 1 && power >= gearSpeeds[gear]) {
                        gear++;
                    }
                    while (gear > 1 && power < gearSpeeds[gear - 1]) {
                        gear--;
                    }
                    int top = topSpeed();
                    // The AI aims at speedRating percent of its top speed; updateAi may override
                    // this below.
                    targetSpeed = speedRating * top / 100;
                    if (Game.frameCounter >= 300) {
                        boolean skip = Engine.abs(Engine.nextRandom() % 100) > 100;
                        if (!skip) {
                            // Steer away from the nearest kart ahead that would be hit
                            int direction = -1;
                            int nearest = 1024;
                            // While the avoid timer is idle, lateral returns to last frame's value
                            // and every other kart is probed. side is 1 when the other kart moved
                            // left, or is level and this kart is to its right; the nearest such
                            // kart decides.
                            if (avoidTimer <= 0) {
                                lateral = prevLateral;
                                for (int i = 0; i < Game.karts.length; i++) {
                                    if (Game.karts[i] != this) {
                                        Kart other = Game.karts[i];
                                        int side = -1;
                                        if (collideWith(other, true)) {
                                            if (other.prevLateral >= other.lateral) {
                                                if (other.prevLateral > other.lateral) {
                                                    side = 1;
                                                } else if (lateral > other.lateral) {
                                                    side = 1;
                                                } else {
                                                    side = 0;
                                                }
                                            } else {
                                                side = 0;
                                            }
                                        }
                                        if (side != -1) {
                                            int gap;
                                            // A gap longer than a lap is folded back by lapUnits.
                                            if (Engine.abs(gap = distance(0, track, progress, 0, other.track, other.progress)) > Game.lapUnits) {
                                                gap = Game.lapUnits - gap;
                                            }
                                            int absGap;
                                            if ((absGap = Engine.abs(gap)) < nearest && absGap > 0) {
                                                direction = side;
                                                nearest = absGap;
                                            }
                                        }
                                    }
                                }
                            } else {
                                avoidTimer -= Game.frameTime;
                            }
                            // A reversal of direction means the kart is boxed in, so it slows to
                            // three quarters of its speed and stops scanning for 2 << 12.
                            if (avoidDirection == 1 && direction == 0 || avoidDirection == 0 && direction == 1) {
                                direction = 3;
                                avoidTimer = 2 << 12;
                            }
                            // A kart closer than 100 ahead makes this one stop, with target 0.
                            if (nearest < 100) {
                                direction = 2;
                            }
                            avoidDirection = direction;
                            int halfWidth = sizes[5];
                            if (direction == 3) {
                                targetSpeed = power * 3 / 4;
                            } else if (direction == 2) {
                                targetSpeed = 0;
                            } else if (direction == 0) {
                                // Sidesteps move 20 per frame and stay inside the road edges.
                                lateral -= 20;
                                if (lateral < leftEdge() + halfWidth) {
                                    lateral = leftEdge() + halfWidth;
                                } else if (lateral > rightEdge() - halfWidth) {
                                    lateral = rightEdge() - halfWidth;
                                }
                            } else if (direction == 1) {
                                lateral += 20;
                                if (lateral < leftEdge() + halfWidth) {
                                    lateral = leftEdge() + halfWidth;
                                } else if (lateral > rightEdge() - halfWidth) {
                                    lateral = rightEdge() - halfWidth;
                                }
                            }
                        }
                    }
                    updateAi();
                    // The position is clamped inside the road edges after updateAi.
                    int halfWidth = sizes[5 + leanFrame];
                    int minLateral = leftEdge() + halfWidth;
                    int maxLateral = rightEdge() - halfWidth;
                    if (lateral < minLateral) {
                        lateral = minLateral;
                    }
                    if (lateral > maxLateral) {
                        lateral = maxLateral;
                    }
                    int divider;
                    // Bit 6 marks a centre divider laneWidth wide on each side. Example with
                    // laneWidth 200 and half width 60: 100 is moved to 260, and -50 or 0 to -260.
                    if ((divider = (Game.segmentFlags[track] >> 6 & 1) == 0 ? 0 : Game.laneWidth) > 0) {
                        if (lateral > 0) {
                            if (lateral < divider + halfWidth) {
                                lateral = divider + halfWidth;
                            }
                        } else if (lateral > -divider - halfWidth) {
                            lateral = -divider - halfWidth;
                        }
                    }
                    if (slowZone) {
                        // In a slow zone AI karts aim at 80 percent of the player's target, but
                        // not below half their own maxSpeed.
                        targetSpeed = Game.player.targetSpeed * 80 / 100;
                        if (targetSpeed < maxSpeed / 2) {
                            targetSpeed = maxSpeed / 2;
                        }
                    }
                    move(elapsed, true);
                }
            }
            if (!crashed) {
                // After moving, the AI kart resolves contact with the player.
                collideWith(Game.player, false);
            }
        }
    }

    /**
     * Reports whether a surface slowdown is active. Changing surface, or leaving the road onto a
     * type 2 surface, starts a timer from property 7 and a per-frame drag that removes property 6
     * percent of power over that time. Example: 20 percent of 500 over 400 with frameTime 40 gives
     * 10 per frame. It returns true until the timer runs out.
     */
    private boolean surfaceSlowdown() {
        if (Game.toKmh(power) < 10) {
            return false;
        }
        if (hitTime > 0) {
            return false;
        }
        int surface = 2;
        if (offroad != 0) {
            surface = Game.surfaceProperty(offroadSide, track, 12);
        }
        boolean entered = offroad != prevOffroad && prevOffroad == 0 && surface == 2;
        if (surface == lastSurface && !entered) {
            surfaceTimer -= Game.frameTime;
            if (surfaceTimer > 0) {
                return true;
            }
            surfaceTimer = 0;
            return false;
        }
        lastSurface = surface;
        if (surface == 2 && !entered) {
            return false;
        }
        surfaceTimer = Game.surfaceProperty(offroadSide, track, 7);
        int penalty = Game.surfaceProperty(offroadSide, track, 6);
        surfaceDrag = penalty * power / 100 * Game.frameTime / surfaceTimer;
        if (penalty > 0 && (Game.levelId == 8 || Game.levelId == 18)) {
            Game.hitCount++;
        }
        return true;
    }

    /**
     * Moves the kart one frame. The previous values are saved first because collision, overlap and
     * jump checks compare against them. Power then moves toward targetSpeed by boost, coasting,
     * slow-zone, surface or normal rules, and the speed becomes forward and sideways motion
     * through advance. Afterwards the air state and off-road state are updated.
     */
    private void move(int elapsed, boolean steerable) {
        prevLateral = lateral;
        prevProgress = progress;
        prevTrack = track;
        prevLap = lap;
        prevPower = power;
        // A zero or negative frame time is treated as 1, so the speed and launch maths still work.
        if (elapsed <= 0) {
            elapsed = 1;
        }
        if (power > boostMaxSpeed) {
            setPower(boostMaxSpeed);
        }
        int drag = dragRate();
        int accel = accelerationRate();
        boolean slowed = surfaceSlowdown();
        // Boost adds two or three times the normal acceleration, still capped at boostMaxSpeed.
        if (throttle == 5) {
            if (boostSpeed == boostSpeedFull) {
                setPower(power + (elapsed * accel << 1));
            } else {
                setPower(power + elapsed * accel * 3);
            }
            if (power > boostMaxSpeed) {
                setPower(boostMaxSpeed);
            }
        }
        if (mode == 1) {
            Kart player = Game.player;
            int playerPower = player.power;
            int myPower = power;
            // Late in a crash an AI kart is stopped outright.
            if (crashed && hitTime < Constants.CRASH_PHASE3) {
                targetSpeed = 0;
                setPower(0);
                steer = 0;
                steerAmount = 0;
            }
            drag = drag * accelRating / 100;
            int gap;
            // Slipstream behind the player
            if (playerPower >= Game.slipstreamSpeed && myPower >= Game.slipstreamSpeed && (gap = distanceTo(player)) >= 0 && gap <= 3072 && Engine.abs(lateral - player.lateral) < 256) {
                setPower(power - (power / 100 >> 2));
            }
        }
        // On curves, whenever the player steers or for any AI kart, the target drops by an
        // eight-hundredth of power, but not below two thirds of maxSpeed.
        if (Game.curves[track] != 0 && (mode == 0 && (Game.curves[track] > 0 && steerDirection != 0 || Game.curves[track] < 0 && steerDirection != 0) || mode == 1)) {
            int floor = (maxSpeed << 1) / 3;
            if (power >= floor) {
                targetSpeed = power - (power / 100 >> 3);
                if (targetSpeed < floor) {
                    targetSpeed = floor;
                }
            }
        }
        // With target zero the kart coasts down at 80 percent of the drag and never below 0.
        if (targetSpeed == 0) {
            speedDelta = -Engine.fromFixed(drag * elapsed);
            speedDelta = (speedDelta << 3) / 10;
            setPower(power + speedDelta);
            if (power > maxSpeed) {
                setPower(maxSpeed);
            }
            if (power < 0) {
                setPower(0);
            }
        } else if (slowZone) {
            speedDelta = -Engine.fromFixed(drag * elapsed);
            if (speedDelta > 0) {
                speedDelta = -speedDelta;
            }
            setPower(power + speedDelta);
            if (power > maxSpeed) {
                setPower(maxSpeed);
            }
            if (power < targetSpeed) {
                setPower(targetSpeed);
            }
        } else if (slowed) {
            setPower(power - surfaceDrag);
        } else if (targetSpeed < power) {
            speedDelta = elapsed * accel;
            if (Game.curves[track] != 0 && (drift == 0 || offroad == 2)) {
                if (mode == 0 && (Game.curves[track] > 0 && steerDirection != 0 || Game.curves[track] < 0 && steerDirection != 0)) {
                    setPower(power - (speedDelta + (speedDelta >> 1) + (speedDelta >> 2)));
                } else {
                    setPower(power - speedDelta);
                }
            } else {
                setPower(power - (speedDelta + (speedDelta >> 1) + (speedDelta >> 2)));
            }
            if (power < targetSpeed) {
                setPower(targetSpeed);
            }
        } else {
            // An AI aiBonus applies only on lap 1 in the first third of the track.
            if (mode == 1 && lap == 1 && track < Game.trackLength / 3) {
                accel += aiBonus;
            }
            setPower(power + elapsed * accel);
            if (power > targetSpeed) {
                setPower(targetSpeed);
            }
        }
        // Power above Units.speed(250) counts only a third toward movement.
        int effective = power > Units.speed(250) ? Units.speed(250) + (power - Units.speed(250)) / 3 : power;
        if (mode == 0 && steerable) {
            // Curves push the kart outwards
            int curve = Engine.toFixed(Game.curves[track]) / curveDriftDivisor;
            // The outward push is capped at 40 per frame for the player and at 30 while off road.
            int push = Engine.fromFixed(Engine.mul(Engine.mul(3300, Engine.toFixed(effective) / Constants.SPEED_DIVISOR), curve) * elapsed * 90 / 100);
            if (this == Game.player) {
                if (push > 40) {
                    push = 40;
                }
                if (offroad != 0 && push > 30) {
                    push = 30;
                }
            }
            lateral += push;
        }
        int hill;
        if (mode == 0) {
            int heading = steer;
            // Forward step is the effective speed times elapsed over 40; sin(steer) turns part of
            // it into sideways motion.
            forwardStep = Engine.mul(effective, elapsed) / 40;
            int side = Engine.mul(Engine.sin(heading), forwardStep);
            // While drifting, sideways motion comes from a fixed slide rate chosen by the lean
            // size instead of the heading, and the whole step goes forward.
            if (drift != 0) {
                int slide = 0;
                if (!driftLocked) {
                    if (Engine.abs(driftLean) == 1) {
                        slide = Engine.mul(Units.speed(52), elapsed) / 40;
                    } else if (Engine.abs(driftLean) == 2) {
                        slide = Engine.mul(Units.speed(10), elapsed) / 40;
                    } else if (Engine.abs(driftLean) == 3) {
                        slide = Engine.mul(Units.speed(55), elapsed) / 40;
                    }
                }
                driftSlide = Game.lerp(driftSlide, slide, Engine.fixedOne);
                side = driftLean > 0 ? driftSlide : -driftSlide;
            }
            // A bumped player, or a crashed one, does not move sideways.
            if (bumpTimer <= 0 && (this != Game.player || !crashed)) {
                lateral += side;
            }
            int forward = Engine.fromFixed(Engine.cos(heading < 0 ? heading + FULL_TURN : heading) * forwardStep);
            if (drift != 0) {
                forward = forwardStep;
            }
            forwardStep = forward;
            // The hill value is read before and after advance so a crest can be detected.
            hill = Game.hills[track];
            advance(forwardStep);
            prevHill = Game.hills[track];
            if (drift != 0) {
                // Drift score is 5 per segment of drift distance; each new point adds 120 game
                // points, and 10000 lifetime points unlock achievement 9.
                Game.driftScore = (Game.driftDistance += forwardStep) * 5 / 1024;
                Game.driftTotal += forwardStep;
                Game.driftSession += forwardStep;
                if ((Game.driftLifetime += forwardStep) * 5 / 1024 >= 10000) {
                    Game.unlockAchievement(9);
                }
                if (Game.driftScore > Game.lastDriftScore) {
                    Game.addPoints(120 * (Game.driftScore - Game.lastDriftScore));
                }
                Game.lastDriftScore = Game.driftScore;
                onDrifting();
            }
            if (height > 0 && !crashed) {
                Game.airDistance += forwardStep;
            }
        } else {
            int heading = steer;
            forwardStep = Engine.mul(effective, elapsed) / 40;
            int side = Engine.mul(Engine.sin(heading), forwardStep);
            int forward = Engine.fromFixed(Engine.cos(heading < 0 ? heading + FULL_TURN : heading) * forwardStep);
            lateral += side;
            hill = Game.hills[track];
            advance(forward);
            prevHill = Game.hills[track];
        }
        if (!airborne) {
            // A hill that falls away by more than jumpSlopeThreshold at a step above 85 launches
            // the kart, with the step tripled for the launch speed. A fast player with a jump
            // segment within 5 ahead gets the air camera.
            if (hill - prevHill > jumpSlopeThreshold && forwardStep > 85) {
                forwardStep *= 3;
                launch(20 * Game.angleSin(hill), elapsed * 3, false);
                forwardStep /= 3;
                if (mode == 0 && power > Units.speed(200) && mode == 0) {
                    boolean jumpAhead = false;
                    for (int i = 0; i < 5; i++) {
                        if (Game.jumpSegments[track + i]) {
                            jumpAhead = true;
                            break;
                        }
                    }
                    if (jumpAhead) {
                        Game.airCam = true;
                        Game.camTimer = 3000;
                        Game.airState = 1;
                    }
                }
            } else if (Game.jumpSegments[track]) {
                launch(Game.angleSin(jumpSlopeThreshold), elapsed, true);
            }
        } else {
            if (mode == 0) {
                airTime += elapsed;
            }
            // Gravity removes 9 per elapsed unit; height changes more slowly with the air camera
            // on.
            verticalSpeed -= elapsed * 9;
            if (Game.airCam && mode == 0) {
                height += verticalSpeed / Game.frameTime / 5;
            } else {
                height += verticalSpeed / (Game.frameTime * 3);
            }
            if (mode == 0) {
                // Once the falling player is drawn below y 185, the air camera ends.
                if (screenY > 185 && verticalSpeed < 0 && Game.airCam) {
                    Game.airCam = false;
                }
                if (screenY > 185 && verticalSpeed < 0 && Game.airState == 2) {
                    Game.airState = 3;
                }
            }
            // Leaving a jump area while below the road puts the kart back on the centre line at
            // progress 200.
            if (!Game.jumpSegments[track] && Game.jumpSegments[prevTrack] && height < 0) {
                placeAt(lap, track, 200, 0, 0);
                Game.airCam = false;
                addScore(airTime * 10);
            }
            // Landing on normal road scores airTime times 10, which addNitro triples.
            if (height < 0) {
                if (!Game.jumpSegments[track]) {
                    addScore(airTime * 10);
                    airborne = false;
                    verticalSpeed = 0;
                    height = 0;
                } else if (height < -512) {
                    addScore(0);
                    int landing = 0;
                    for (int i = track; i < Game.trackLength; i++) {
                        if (!Game.jumpSegments[i]) {
                            landing = i;
                            break;
                        }
                    }
                    placeAt(lap, landing, 200, 0, 0);
                }
            }
        }
        // Off-road state is refreshed after moving, so the next frame's speed rules see the new
        // position.
        updateOffroad();
    }

    /**
     * Vertical speed is rise times step over duration, scaled down by step/500 below a step of
     * 500. Example: rise 100, step 250, duration 120 gives 208, then 104. down flips the sign. An
     * upward player launch counts a jump and turns on the air camera.
     */
    private void launch(int rise, int duration, boolean down) {
        int sign = 1;
        if (down) {
            sign = -1;
        }
        int velocity = rise * forwardStep / duration;
        if (forwardStep >= 500) {
            verticalSpeed = sign * velocity;
        } else {
            verticalSpeed = sign * velocity * forwardStep / 500;
        }
        airborne = true;
        if (mode == 0) {
            airTime = 0;
            if (verticalSpeed >= 0) {
                Game.jumpCount++;
                Game.airCam = true;
                Game.camTimer = 99999;
            }
        }
    }

    /**
     * Finds the kart in the given place by a linear search; out-of-range places or no match give
     * null.
     */
    static Kart atPosition(int place) {
        if (place >= 0 && place <= Game.karts.length - 1) {
            for (int i = 0; i < Game.karts.length; i++) {
                if (Game.karts[i].position == place) {
                    return Game.karts[i];
                }
            }
            return null;
        }
        return null;
    }

    /**
     * Place of the kart ahead, or -1 for the leader.
     */
    final int positionAhead() {
        if (position <= 0) {
            return -1;
        }
        return position - 1;
    }

    /**
     * Place of the kart behind, or -1 for the last.
     */
    final int positionBehind() {
        if (position >= Game.karts.length - 1) {
            return -1;
        }
        return position + 1;
    }

    final void setAiBehavior(int aiBehavior) {
        this.aiBehavior = aiBehavior;
    }

    /**
     * Sets the AI target speed from the player's speed, capped at the player's maxSpeed. pace
     * blends from two thirds to all of it by place weight: the leader gets all of it, and with 6
     * karts position 3 gets five sixths. skill runs -2 to 8 with difficulty, and a player on
     * throttle 4 costs 10 points. Each behaviour then picks its percentage band.
     */
    private void updateAi() {
        if (active && !crashed) {
            if (speedLock != -1) {
                targetSpeed = power;
                return;
            }
            Kart player = Game.player;
            Kart[] karts = Game.karts;
            int limit = player.maxSpeed;
            int playerPower;
            if ((playerPower = player.power) > limit) {
                playerPower = limit;
            }
            int gap = distanceTo(player);
            int weight = Engine.fixedOne * (karts.length - position) / karts.length;
            int pace = Game.lerp((playerPower << 1) / 3, playerPower, weight);
            int skill = Game.lerp(-2, 8, Engine.fixedOne * Game.difficulty / 100);
            int penalty = 0;
            if (Game.player.throttle == 4) {
                penalty = 10;
            }
            int myZone = Game.zoneOf(track);
            int playerZone = Game.zoneOf(player.track);
            // Behaviours 2 and 3 switch to 4 when the kart is on a different fork branch from the
            // player.
            if (aiBehavior != 1 && aiBehavior != 4 && aiBehavior < 5 && myZone != 0 && myZone != playerZone) {
                aiBehavior = 4;
            }
            switch (aiBehavior) {
                case 1:
                    // Behaviour 1 runs at 90 to 100 percent of pace, and at least 30 percent of
                    // maxSpeed.
                    targetSpeed = pace * Game.lerp(90, 100, weight) / 100;
                    if (targetSpeed <= maxSpeed * 30 / 100) {
                        targetSpeed = maxSpeed * 30 / 100;
                    }
                    throttle = 2;
                    return;
                case 2:
                    targetSpeed = pace * (Game.lerp(80, 85, weight) + skill - penalty) / 100;
                    if (targetSpeed < minFollowSpeed) {
                        targetSpeed = minFollowSpeed;
                    }
                    throttle = 2;
                    return;
                // Behaviour 3 leads: 100 to 105 percent of pace when more than one segment ahead,
                // 103 to 109 when closer, and full speed if the player has crashed. power is set
                // to the target straight away.
                case 3:
                    if (!player.crashed) {
                        if (gap > 1024) {
                            targetSpeed = pace * (Game.lerp(100, 105, weight) + skill - penalty) / 100;
                        } else {
                            targetSpeed = pace * (Game.lerp(103, 109, weight) + skill - penalty) / 100;
                        }
                    } else {
                        targetSpeed = maxSpeed;
                    }
                    if (targetSpeed < minLeadSpeed) {
                        targetSpeed = minLeadSpeed;
                    }
                    power = targetSpeed;
                    throttle = 2;
                    return;
                // Behaviour 4 chases at 85 to 99 percent of pace, kept between minChaseSpeed and
                // maxSpeed.
                case 4:
                    throttle = 2;
                    targetSpeed = pace * (Game.lerp(85, 99, weight) + skill - penalty) / 100;
                    if (targetSpeed < minChaseSpeed) {
                        targetSpeed = minChaseSpeed;
                    }
                    if (targetSpeed > maxSpeed) {
                        targetSpeed = maxSpeed;
                    }
                    return;
                // Behaviour 5: half a segment or more behind the player removes the kart. Behind
                // or level, it slows at once. More than 10 segments ahead, it blends from pace/2
                // at 20 segments to pace at 10, so 15 segments gives three quarters of pace.
                // Closer, it drifts sideways toward the player. The result is clamped to a quarter
                // to all of maxSpeed.
                case 5:
                    throttle = 2;
                    if (gap <= -512) {
                        active = false;
                        Game.removeKart();
                        return;
                    }
                    if (gap <= 0) {
                        targetSpeed = Engine.max(pace * 3 / 4, maxSpeed / 4);
                        targetSpeed = Engine.min(power, targetSpeed);
                        setPower(targetSpeed);
                        return;
                    }
                    if (gap >= 10240) {
                        targetSpeed = Game.lerp(pace / 2, pace, Engine.fixedOne * (20480 - gap) / 10240);
                    } else {
                        if (Game.catchUp > 0) {
                            targetSpeed = maxSpeed;
                        }
                        lateral = Game.lerp(lateral, Game.player.lateral, 128 * power / maxSpeed);
                    }
                    targetSpeed = Game.clamp(targetSpeed, maxSpeed / 4, maxSpeed);
                    // Beyond 20 segments ahead the kart jumps straight to its target speed.
                    if (gap > 20480) {
                        setPower(targetSpeed);
                    }
                    break;
                default:
                    break;
            }
            return;
        }
    }

    private boolean onGround() {
        if (height == 0) {
            return true;
        }
        return false;
    }

    /**
     * Ends a drift and zeroes both steering values, so the kart comes out pointing straight.
     */
    public final void clearDrift() {
        drift = 0;
        driftEntry = false;
        driftLocked = false;
        steerAmount = 0;
        steer = steerAmount;
        steerHoldTime = 0;
        driftSoundPlayed = false;
    }

    /**
     * Starts a drift only when none is running and power is at least driftMinPower; the lean,
     * heading and slide start from zero.
     */
    private void startDrift(int direction) {
        if (drift == 0 && power >= driftMinPower) {
            drift = direction;
            driftEntry = true;
            driftLocked = false;
            driftLean = 0;
            steer = 0;
            driftSlide = 0;
            if (!Game.attractMode && System.currentTimeMillis() - Game.lastSampleTime > 5000L) {
                Game.playSample(1, 15, false);
            }
            return;
        }
    }

    /**
     * For vehicle type 35 only: the loop runs once and returns early during tutorial step 15;
     * otherwise the drift sound plays when 5000 ms have passed since the last sample.
     */
    private void onDrifting() {
        if (Game.vehicleType == 35 && drift != 0) {
            if (drift != 0) {
                for (int i = 1; i < 2; i++) {
                    int step = Game.tutorialStep();
                    try {
                        if (step != 15 || !Game.isTutorial()) {
                            continue;
                        }
                        return;
                    } catch (Exception ignored) {}
                }
                if (!Game.attractMode && System.currentTimeMillis() - Game.lastSampleTime > 5000L) {
                    Game.playSample(1, 15, false);
                }
            }
            return;
        }
    }

    /**
     * Per-frame player logic. Attract mode drives itself at half speed with automatic leaning.
     * Otherwise it reads the keys, handles nitro, drift start and end, steering, throttle and
     * brake, trails, gears and the target speed rules, then calls move. After the move it clamps
     * to the road, updates tilt, lean frame, landing effects, smoke, camera and shake, and sets
     * the body frame.
     */
    private void updatePlayer(int elapsed) {
        updateSmokeState(elapsed);
        if (Game.attractMode) {
            spin = 0;
            brakeTimer = 0;
            Game.player.setPower(Game.player.maxSpeed / 2);
            targetSpeed = power;
            move(elapsed, false);
            attractTimer += elapsed;
            // lateral is zeroed just before the lean check, so the first automatic lean is 2;
            // after that the lean grows one step every 200 up to 3.
            lateral = 0;
            if (!crashed) {
                throttle = 1;
                if (power > Units.speed(60)) {
                    if (leanFrame == 0) {
                        if (attractTimer > Units.time(300)) {
                            if (lateral > 0) {
                                leanFrame = -2;
                            } else {
                                leanFrame = 2;
                            }
                            attractTimer = 0;
                        }
                    } else if (attractTimer > Units.time(200)) {
                        attractTimer = 0;
                        if (leanFrame < 0) {
                            if (leanFrame > -3) {
                                leanFrame--;
                            }
                        } else if (leanFrame > 0 && leanFrame < 3) {
                            leanFrame++;
                        }
                    }
                }
                boolean emit = false;
                if (leanFrame != 0 || brakeLightTime > Constants.BRAKE_LIGHT_TIME - Constants.BRAKE_LIGHT_FADE) {
                    emit = true;
                }
                updateSmoke(elapsed, Constants.SMOKE_LIFE, 1, emit);
            }
            if (power == 0) {
                gear = 1;
                return;
            }
            if (gear <= 0) {
                gear = 1;
            }
            while (gear < gearSpeeds.length - 1 && power >= gearSpeeds[gear]) {
                gear++;
            }
            while (gear > 1 && power < gearSpeeds[gear - 1]) {
                gear--;
            }
            return;
        }
        if (power >= maxSpeed) {
            Game.topSpeedTime += elapsed;
        }
        if (Game.trackStats) {
            if (power >= maxSpeed) {
                Game.topSpeedStat1 += elapsed;
                Game.topSpeedStat2 += elapsed;
            }
            if (offroad == 2) {
                Game.offroadTime += elapsed;
            }
        }
        if (flashTime > 0) {
            flashTime -= elapsed;
        }
        if (shiftDelay > 0) {
            shiftDelay -= elapsed;
        }
        if (shiftUpTime > 0) {
            shiftUpTime -= elapsed;
        }
        if (shiftDownTime > 0) {
            shiftDownTime -= elapsed;
        }
        // Grounded is taken before move, so speed rules use the state at the start of the frame.
        boolean grounded = height == 0;
        byte brake = Engine.keys[2];
        byte left = Engine.keys[3];
        byte right = Engine.keys[4];
        boolean nitroKey = Engine.isKeyPressed(11) || Engine.isKeyPressed(5);
        steerScale = 100;
        inputLeft = false;
        inputRight = false;
        inputBrake = false;
        // In the air or crashed, no input is read.
        if (!onGround() || crashed) {
            brake = 0;
            left = 0;
            right = 0;
            nitroKey = false;
            inputLeft = false;
            inputRight = false;
            inputBrake = false;
        }
        // Body styles 2 and 4 ignore steering and brake; key 15 switches style 3 to 4 and 1 to 2.
        if (bodyStyle == 4 || bodyStyle == 2) {
            brake = 0;
            left = 0;
            right = 0;
        }
        // Nitro needs at least a third of NITRO_BASE, 409600 / 3 = 136533. A full tank is emptied
        // for three boost durations, six if nitroMax was raised; otherwise a third is spent for
        // one duration. A negative boostTime is first set to 0 so the durations add.
        if (nitroKey && Game.nitroLocked == 0 && nitro >= NITRO_BASE / 3) {
            if (boostTime > 0 && ++boostCombo >= 3) {
                boostCombo = 2;
            }
            if (nitro == nitroMax) {
                nitro = 0;
                if (boostTime < 0) {
                    boostTime = 0;
                }
                boostTime += boostDuration * 3;
                if (nitroMax > NITRO_BASE) {
                    boostTime <<= 1;
                }
                boostSpeed = boostSpeedFull;
                nitroLeft = 0;
                Game.nitroTime = 0;
            } else {
                nitro -= NITRO_BASE / 3;
                if (boostTime < 0) {
                    boostTime = 0;
                }
                boostTime += boostDuration;
                boostSpeed = boostSpeedFull;
                nitroLeft = nitro - boostSpeedFull;
                Game.nitroTime = 0;
            }
            if (!Game.attractMode && System.currentTimeMillis() - Game.lastSampleTime > 5000L) {
                Game.playSample(1, 19, false);
            }
        }
        // Boost time runs only while nitro remains. Every 3000 of boost sets a stat, and more than
        // 100 of boost since the last award adds 60 percent of it as points.
        if (boostTime > 0 && nitro > 0) {
            boostTime -= elapsed;
            int seconds;
            if ((seconds = (Game.nitroTime += elapsed) / 3000) > 0) {
                Game.setStat(2095, seconds);
            }
            if (((Game.nitroTotal += elapsed) - Game.nitroLast) / 100 > 1) {
                Game.addPoints((Game.nitroTotal - Game.nitroLast) * 60 / 100);
                Game.nitroLast = Game.nitroTotal;
            }
            int shortTime = Units.time(100);
            int longTime = Units.time(200);
            if (boostTime > boostDuration - (longTime + shortTime) && boostTime < boostDuration - shortTime) {
                Game.shake(400, 0, 2, 4);
            }
        }
        if (Engine.isKeyPressed(15)) {
            if (bodyStyle == 3) {
                bodyStyle = 4;
            } else if (bodyStyle == 1) {
                bodyStyle = 2;
            }
        }
        // Pressing a steering key during the wall timer ends it, so the curve auto-turn comes
        // back.
        if (wallTimer <= Constants.WALL_HIT_TIME && wallTimer > 0 && (left > 0 || right > 0)) {
            wallTimer = 0;
        }
        wallTimer = countDown(wallTimer, elapsed);
        bumpTimer = countDown(bumpTimer, elapsed);
        // A bump, or attract mode, blocks steering for the frame.
        if (bumpTimer > 0 || Game.attractMode) {
            right = 0;
            left = 0;
            if (Game.attractMode) {
                brake = 0;
            }
        }
        if (crashed) {
            // Late in a crash the brake is forced on.
            if (hitTime < Constants.CRASH_PHASE3) {
                brake = 1;
            }
            left = 0;
            right = 0;
        }
        // A new press restarts the hold time; holding then adds elapsed each frame, and the drift
        // check below needs more than 2000.
        if (Engine.isKeyPressed(3) || Engine.isKeyPressed(4)) {
            steerHoldTime = 0;
        }
        if (left > 0 || right > 0) {
            steerHoldTime += elapsed;
        }
        // Drifting feeds nitro with the frame time, which addNitro triples.
        if (drift != 0) {
            addScore(elapsed);
            driftTime += elapsed;
        }
        if (drift == 0 && driftTime != 0) {
            Game.driftTimeTotal += driftTime;
            driftTime = 0;
        }
        // Outside hit time, nitro also refills by a tenth of the frame time without stamping
        // lastScoreTime.
        if (hitTime <= 0) {
            addNitro(elapsed / 10, true);
        }
        if (drift == 0) {
            // A drift starts at drift speed on the ground after holding a steering key for over
            // 2000 on a curve: left on a positive curve gives drift -1, right on a negative curve
            // drift 1.
            if (Game.driftEnabled && power >= Game.driftStartSpeed && height == 0 && steerHoldTime > 2000 && Game.curves[track] != 0) {
                if (left > 0 && Game.curves[track] > 0) {
                    startDrift(-1);
                } else if (right > 0 && Game.curves[track] < 0) {
                    startDrift(1);
                }
            }
        } else {
            // The drift ends when speed falls below driftEndSpeed, on a crash, when the segment
            // two ahead is straight, or when the curve turns the other way.
            int curveAhead = Game.curves[(track + 2) % Game.curves.length];
            if (power < Game.driftEndSpeed || crashed || drift != 0 && curveAhead == 0 || drift == -1 && Game.curves[track] < 0 || drift == 1 && Game.curves[track] > 0) {
                clearDrift();
            }
        }
        if (left > 0) {
            steerDirection = -1;
        } else if (right > 0) {
            steerDirection = 1;
        } else {
            steerDirection = 0;
        }
        updateSteering(elapsed);
        // Handicap 2 cuts steering power to 85 percent once; handicap 0 restores it.
        if (Game.handicap == 2 && handicapSteerPower == 0) {
            handicapSteerPower = baseSteerPower * 85 / 100;
            steerPower = handicapSteerPower;
        }
        if (Game.handicap == 0 && handicapSteerPower != 0) {
            steerPower = baseSteerPower;
            handicapSteerPower = 0;
        }
        if (brakeTimer > 0) {
            brakeTimer -= elapsed;
        }
        int prevThrottle = throttle;
        // Throttle is 5 while any boost time remains, 2 otherwise; braking below sets 1 and
        // cancels the boost.
        if (!crashed) {
            if (boostTime >= 0) {
                throttle = 5;
            } else {
                throttle = 2;
            }
        }
        if (brake > 0) {
            if (throttle > 2) {
                brakeTimer = 0;
            }
            if (throttle != 1) {
                brakeLightTime = Constants.BRAKE_LIGHT_TIME;
                throttle = 1;
                boostTime = -1;
                if (brake == 1 && !Game.attractMode && System.currentTimeMillis() - Game.lastSampleTime > 5000L) {
                    Game.playSample(1, 15, false);
                }
            }
        }
        // trailTime counts up while drifting and down after, crossing zero when the state changes.
        if (drift != 0) {
            if (trailTime < 0) {
                trailTime = 0;
            }
            if (trailTime < Constants.TRAIL_DURATION) {
                trailTime += elapsed;
            }
        } else {
            if (trailTime > 0) {
                trailTime = 0;
            }
            if (trailTime > -Constants.TRAIL_DURATION) {
                trailTime -= elapsed;
            }
        }
        int prevGear = gear;
        // A stopped kart returns to gear 1; this is also where tutorial step 24 advances.
        if (power == 0) {
            gear = 1;
            for (int i = 1; i < 2; i++) {
                if (Game.isTutorial() && 24 == Game.tutorialStep()) {
                    Game.advanceTutorial();
                    break;
                }
            }
        } else {
            if (gear <= 0) {
                gear = 1;
            }
            while (gear < gearSpeeds.length - 1 && power >= gearSpeeds[gear]) {
                gear++;
            }
            while (gear > 1 && power < gearSpeeds[gear - 1]) {
                gear--;
            }
            // Any gear change blocks acceleration for 2000 and starts the up or down shift
            // indicator.
            if (gear != prevGear) {
                shiftDelay = 2000;
                if (gear > prevGear) {
                    shiftUpTime = 2000;
                }
                if (gear < prevGear) {
                    shiftDownTime = 2000;
                }
            }
        }
        if (gear == 3) {
            Game.gear3Time += elapsed;
        } else if (gear == 4) {
            Game.gear4Time += elapsed;
        } else if (gear == 5) {
            Game.gear5Time += elapsed;
        }
        // In the air, or stunned under throttle, the kart keeps its speed, but at least
        // Units.speed(45).
        if (!grounded && !crashed || stunned && throttle >= 2) {
            targetSpeed = power;
            targetSpeed = Engine.max(targetSpeed, Units.speed(45));
        } else if (throttle >= 2) {
            targetSpeed = topSpeed();
            if (throttle == 4) {
                targetSpeed = boostMaxSpeed;
            } else if (throttle == 5) {
                targetSpeed = boostMaxSpeed;
            }
        } else {
            targetSpeed = 0;
        }
        // Off road or in a slow zone the target drops to 90 percent when partly off road and 80
        // percent otherwise; a slow zone keeps at least half of maxSpeed.
        if (offroad != 0 && throttle != 1 && grounded) {
            if (offroad == 1) {
                targetSpeed = targetSpeed * 90 / 100;
            } else {
                targetSpeed = targetSpeed * 80 / 100;
            }
            updateShake(elapsed);
        } else if (slowZone) {
            if (offroad == 1) {
                targetSpeed = targetSpeed * 90 / 100;
            } else {
                targetSpeed = targetSpeed * 80 / 100;
            }
            if (targetSpeed < maxSpeed / 2) {
                targetSpeed = maxSpeed / 2;
            }
            updateShake(elapsed);
        }
        if (throttle != 1) {
            // Slow down ahead of sharp bends
            int curveSum = 0;
            // Sums the curves of the next 6 segments. Above 180 the target is scaled by (390 -
            // sum) / 210, so a sum of 240 gives 150/210, about 71 percent, but not below
            // Units.speed(150).
            for (int i = 0; i < 6; i++) {
                if (track + i < Game.curves.length && Game.curves[track + i] != 0) {
                    curveSum += Game.curves[track + i];
                }
            }
            if (offroad == 0 && Engine.abs(curveSum) > 180) {
                int factor = 180 + (210 - Engine.abs(curveSum));
                targetSpeed = targetSpeed * factor / 210;
                if (targetSpeed < Units.speed(150)) {
                    targetSpeed = Units.speed(150);
                }
            }
        }
        // Brake lights fade except while drifting, and go off at once when braking below
        // Units.speed(50).
        if (brakeLightTime > 0) {
            if (drift == 0) {
                brakeLightTime -= elapsed;
            }
            if (throttle < 2 && power < Units.speed(50)) {
                brakeLightTime = 0;
            }
        }
        // Switching into throttle 4 adds an eighth of the current power, capped at boostMaxSpeed.
        if (prevThrottle != throttle && throttle == 4) {
            setPower(power + (power >> 3));
            if (power >= boostMaxSpeed) {
                setPower(boostMaxSpeed);
            }
        }
        move(elapsed, true);
        boolean onRoad = height == 0;
        // The player is clamped to the road plus one shoulder width on each side.
        if (lateral >= Game.roadHalfWidth + Game.shoulderWidth) {
            lateral = Game.roadHalfWidth + Game.shoulderWidth;
        } else if (lateral <= -(Game.roadHalfWidth + Game.shoulderWidth)) {
            lateral = -(Game.roadHalfWidth + Game.shoulderWidth);
        }
        // Screen tilt eases an eighth of the way toward twice the negative of the current curve
        // each frame.
        int targetTilt = -Game.curves[Game.player.track] << 1;
        Game.tilt = Game.lerp(Game.tilt, targetTilt, Engine.fixedOne >> 3);
        Game.skyOffset = Game.cameraAngle + Game.tilt;
        int relative = steerAmount - Game.cameraAngle;
        prevLeanFrame = leanFrame;
        leanFrame = 0;
        // The lean target comes from steering relative to the camera; it then moves at most one
        // step per frame (0 to a target of 3 gives 1) and is limited to 2, or 3 while drifting.
        if (relative <= -Game.leanThreshold3) {
            leanFrame = -3;
        } else if (relative <= -Game.leanThreshold2) {
            leanFrame = -2;
        } else if (relative <= -Game.leanThreshold1) {
            leanFrame = -1;
        } else if (relative <= -Game.leanThreshold0) {
            leanFrame = 0;
        } else if (relative >= Game.leanThreshold3) {
            leanFrame = 3;
        } else if (relative >= Game.leanThreshold2) {
            leanFrame = 2;
        } else if (relative >= Game.leanThreshold1) {
            leanFrame = 1;
        } else if (relative >= Game.leanThreshold0) {
            leanFrame = 0;
        }
        if (leanFrame < prevLeanFrame) {
            leanFrame = prevLeanFrame - 1;
        } else if (leanFrame > prevLeanFrame) {
            leanFrame = prevLeanFrame + 1;
        }
        int maxLean = 2;
        if (drift == -1 || drift == 1) {
            maxLean = 3;
        }
        if (leanFrame > maxLean) {
            leanFrame = maxLean;
        }
        if (leanFrame < -maxLean) {
            leanFrame = -maxLean;
        }
        // Touching down after being airborne shakes the screen and plays the landing sound.
        if (prevHeight != height && height == 0) {
            Game.shake(400, 0, 2, 4);
            if (!Game.attractMode && System.currentTimeMillis() - Game.lastSampleTime > 5000L) {
                Game.playSample(1, 16, false);
            }
        }
        if (onRoad && !crashed) {
            int surface = surfaceUnder();
            if (offroad != 0 && prevOffroad == 0 && !Game.attractMode) {
                Game.playSample(1, 20, false);
            }
            if (surface == 2) {
                // On normal road, smoke comes only from recent braking or from slowing hard while
                // going straight; on other surfaces any motion makes smoke.
                updateSmoke(elapsed, Constants.SMOKE_LIFE, 1, power > 0 && (brakeLightTime > Constants.BRAKE_LIGHT_TIME - Constants.BRAKE_LIGHT_FADE || leanFrame == 0 && targetSpeed < power >> 1));
            } else {
                updateSmoke(elapsed, Constants.SMOKE_LIFE, 1, power > 0);
            }
        } else {
            clearSmoke();
        }
        if (!crashed) {
            updateCamera();
        }
        if (power > 0 && height != 0) {
            updateShake(elapsed);
        }
        if (Game.player.position == 0) {
            if (track != prevTrack) {
                leadSegments++;
            }
        } else {
            leadSegments = 0;
        }
        prevHeight = height;
        // Body frame 3 is straight; leans give frames 0 to 6, matching the anchor poses.
        frame = 3 + leanFrame;
        jitterSmoke();
    }

    /**
     * Counts a positive timer down by elapsed and stops it at 0; zero or negative values are
     * returned unchanged.
     */
    private static int countDown(int value, int elapsed) {
        if (value > 0 && (value -= elapsed) <= 0) {
            value = 0;
        }
        return value;
    }

    /**
     * Sets the drift lean and heading from the keys: ±1 with heading ±2 by default, ±3 when the
     * drift-side key is held, and the opposite lean ±2 with heading ±1 when countersteering. A
     * change of lean restarts the slide.
     */
    private void driftSteer(int direction) {
        if (direction == 1) {
            int oldLean = this.driftLean;
            this.driftLean = 1;
            steer = 2;
            if (Engine.keys[4] > 0) {
                this.driftLean = 3;
            } else if (Engine.keys[3] > 0) {
                this.driftLean = -2;
                steer = -1;
            }
            if (oldLean != this.driftLean) {
                driftSlide = 0;
            }
            return;
        }
        if (direction == -1) {
            int oldLean = this.driftLean;
            this.driftLean = -1;
            steer = -2;
            if (Engine.keys[3] > 0) {
                this.driftLean = -3;
            } else if (Engine.keys[4] > 0) {
                this.driftLean = 2;
                steer = 1;
            }
            if (oldLean != this.driftLean) {
                driftSlide = 0;
            }
        }
    }

    private void updateSteering(int elapsed) {
        // Turn rate is steerPower times elapsed, doubled while drifting, then scaled by direction
        // and steerScale.
        int rate = Engine.mul(steerPower * 100 / 100 << 1, elapsed) >> 1;
        if (drift != 0) {
            rate <<= 1;
        }
        int input = steerDirection * rate * steerScale / 100;
        // Outside a drift with no input or no speed, steerAmount and the camera each move half the
        // remaining gap toward steer, and the hold time resets.
        if (drift == 0 && (input == 0 || power == 0)) {
            int diff = steer - steerAmount;
            steerAmount += diff >> 1;
            Game.cameraAngle += diff >> 1;
            steerHoldTime = 0;
            return;
        }
        if (drift != 0 && input != 0) {
            brakeLightTime = Constants.BRAKE_LIGHT_TIME;
        }
        if (drift != 0) {
            // In a drift the bank of the segment drives steering. During entry steerAmount swings
            // by bankRate/8 per frame until it passes min(bank, bankLimit). After that, drift keys
            // act only while steerAmount is on the inner side of the next segment's bank;
            // otherwise it is pulled back by bankRate/2 and the slide is locked.
            int bank;
            if ((bank = Game.bankOf(track)) < 0) {
                if (driftEntry) {
                    int limit = -bank < Game.bankLimit ? -bank : Game.bankLimit;
                    if (steerAmount > limit) {
                        steerAmount = limit;
                        driftEntry = false;
                        return;
                    }
                    steerAmount += Game.bankRate >> 3;
                    return;
                }
                int nextBank = -Game.bankOf((track + 1) % Game.trackLength);
                if (steerAmount <= nextBank) {
                    driftSteer(drift);
                    return;
                }
                driftLocked = true;
                steerAmount -= Game.bankRate >> 1;
                if (steerAmount < nextBank) {
                    steerAmount = nextBank;
                    return;
                }
            } else if (bank > 0) {
                if (driftEntry) {
                    int limit = bank < Game.bankLimit ? bank : Game.bankLimit;
                    if (steerAmount < -limit) {
                        steerAmount = -limit;
                        driftEntry = false;
                        return;
                    }
                    steerAmount -= Game.bankRate >> 3;
                    return;
                }
                int nextBank = -Game.bankOf((track + 1) % Game.trackLength);
                if (steerAmount < nextBank) {
                    driftLocked = true;
                    steerAmount += Game.bankRate >> 1;
                    if (steerAmount > nextBank) {
                        steerAmount = nextBank;
                        return;
                    }
                } else {
                    driftSteer(drift);
                }
            }
            return;
        }
        int lowSpeed = Game.steerLowSpeed;
        int highSpeed = Game.steerHighSpeed;
        // Sensitivity falls linearly from steerSensLow to the high value between the two speeds:
        // halfway, with low 100 and range 40, gives 80.
        int sensitivity;
        if (power < lowSpeed) {
            sensitivity = Game.steerSensLow;
        } else if (power > highSpeed) {
            sensitivity = Game.steerSensHigh;
        } else {
            sensitivity = Game.steerSensLow - Game.steerSensRange * Game.toKmh(power - lowSpeed) / Game.toKmh(highSpeed - lowSpeed);
        }
        int delta = Engine.fromFixed(input * sensitivity);
        steerAmount += delta;
        steer += delta;
        int limitLowSpeed = Game.steerLimitLowSpeed;
        int limitHighSpeed = Game.steerLimitHighSpeed;
        int limit;
        if (power < limitLowSpeed) {
            limit = Game.steerLimitLow;
        } else if (power > limitHighSpeed) {
            limit = Game.steerLimitHigh;
        } else {
            // The steering limit narrows linearly with speed in the same way; steer and
            // steerAmount are both clamped to it.
            limit = Game.steerLimitLow - Game.steerLimitRange * (power - limitLowSpeed) / (limitHighSpeed - limitLowSpeed);
        }
        if (steer < -limit) {
            steer = -limit;
        }
        if (steerAmount < -limit) {
            steerAmount = -limit;
        }
        if (steer > limit) {
            steer = limit;
        }
        if (steerAmount > limit) {
            steerAmount = limit;
        }
    }

    /**
     * Moves Game.cameraAngle after steerAmount. During drift entry the camera trails by at most
     * cameraDriftLag, closing half the excess each frame; later in the drift it eases toward the
     * lag and may not cross zero. With no steering, steerAmount returns 5 per frame to the camera
     * angle; while steering, the camera stays within cameraLag and closes a sixteenth of the gap
     * outside the dead zone.
     */
    private void updateCamera() {
        int diff = steerAmount - Game.cameraAngle;
        if (drift != 0) {
            if (driftEntry) {
                if (diff > Game.cameraDriftLag) {
                    Game.cameraAngle = Game.lerp(Game.cameraAngle, steerAmount - Game.cameraDriftLag, Engine.fixedOne >> 1);
                    return;
                }
                if (diff < -Game.cameraDriftLag) {
                    Game.cameraAngle = Game.lerp(Game.cameraAngle, steerAmount + Game.cameraDriftLag, Engine.fixedOne >> 1);
                    return;
                }
            } else if (drift == -1) {
                if ((Game.cameraAngle = Game.lerp(Game.cameraAngle, steerAmount + Game.cameraDriftLag, Engine.fixedOne >> 1)) > 0) {
                    Game.cameraAngle = 0;
                    return;
                }
            } else if ((Game.cameraAngle = Game.lerp(Game.cameraAngle, steerAmount - Game.cameraDriftLag, Engine.fixedOne >> 1)) < 0) {
                Game.cameraAngle = 0;
                return;
            }
        } else if (steerDirection == 0) {
            if (diff > 0) {
                steerAmount -= 5;
                if (steerAmount < Game.cameraAngle) {
                    steerAmount = Game.cameraAngle;
                    return;
                }
            } else if (diff < 0) {
                steerAmount += 5;
                if (steerAmount > Game.cameraAngle) {
                    steerAmount = Game.cameraAngle;
                    return;
                }
            }
        } else {
            if (diff > Game.cameraLag) {
                Game.cameraAngle = steerAmount - Game.cameraLag;
                return;
            }
            if (diff < -Game.cameraLag) {
                Game.cameraAngle = steerAmount + Game.cameraLag;
                return;
            }
            if (Engine.abs(diff) > Game.cameraDeadZone) {
                Game.cameraAngle += diff / 16;
            }
        }
    }

    /**
     * When the shake timer expires, off road rumbles every Units.time(80). On road the interval
     * comes from speed: up to 40 percent of maxSpeed uses level 0, up to 70 level 1, above that
     * level 2, and 10 percent or less stops the shake.
     */
    private void updateShake(int elapsed) {
        if ((shakeTimer -= elapsed) <= 0) {
            int percent = power * 100 / maxSpeed;
            if (offroad != 0 && throttle != 1 && height == 0 && power > 0) {
                shakeTimer += Units.time(80);
                shakeOffset = Engine.random(0, 2);
                Engine.random(0, 2);
                return;
            }
            if (percent > 10) {
                int level;
                if (percent <= 40) {
                    level = 0;
                } else if (percent <= 70) {
                    level = 1;
                } else {
                    level = 2;
                }
                shakeTimer += Game.shakeIntervals[level];
                shakeOffset = Engine.random(-1, 2);
                return;
            }
            shakeOffset = 0;
        }
    }

    /**
     * Smoke runs only on the ground, uncrashed and out of a drift; otherwise the puffs are
     * cleared.
     */
    private void updateSmokeState(int elapsed) {
        if (onGround() && !crashed && drift == 0) {
            if (surfaceUnder() != 2) {
                updateSmoke(elapsed, Constants.SMOKE_LIFE, 1, power > 0 || drift != 0);
                return;
            }
            updateSmoke(elapsed, Constants.SMOKE_LIFE, 1, power > 0 && (brakeLightTime > Constants.BRAKE_LIGHT_TIME - Constants.BRAKE_LIGHT_FADE || leanFrame == 0 && targetSpeed < power >> 1) || offroad != 0 || drift != 0);
        } else {
            clearSmoke();
        }
    }

    public static int scaleDistance(int value, int factor) {
        // Scales value by factor, divides by ten and shifts left by ten bits before converting out
        // of fixed point.
        return Engine.fromFixed(Engine.mul(value, factor) / 10 << 10);
    }

    /**
     * Side-hit steering push grows linearly from pushLow to pushHigh between the two speeds; for
     * example low 100, high 300 and speeds 200 to 600 give 200 at power 400.
     */
    private int pushStrength() {
        int high = Game.pushHigh;
        int low = Game.pushLow;
        int highSpeed = Game.pushHighSpeed;
        int lowSpeed = Game.pushLowSpeed;
        int strength;
        if (power < lowSpeed) {
            strength = low;
        } else if (power > highSpeed) {
            strength = high;
        } else {
            strength = low + (power - lowSpeed) * (high - low) / (highSpeed - lowSpeed);
        }
        return strength;
    }

    /**
     * Moves the kart forward along the track, following forks and wrapping laps.
     */
    private void advance(int distance) {
        // Example: a 20 percent speed bonus turns a step of 100 into 120.
        if (Game.speedBonusActive && speedBonus > 0 && mode == 0 && throttle > 1) {
            distance += distance * speedBonus / 100;
        }
        if (Game.curves[track] != 0) {
            // Distance along a curve depends on the lateral position
            int curve = Engine.abs(Game.curves[track]);
            int reduced;
            if ((reduced = Engine.fromFixed(Engine.toFixed((1024 - distance) * curve) / 1024)) != curve) {
                curve -= reduced;
            }
            int arc;
            int radius = (arc = Engine.fromFixed(Engine.toFixed(Game.curveRadius * distance) / curve)) + (Game.curves[track] > 0 ? lateral : -lateral);
            int adjusted = distance;
            if (radius != 0) {
                adjusted = Engine.fromFixed(arc * (Engine.toFixed(Game.curveRadius * distance) / radius) / Game.curveRadius);
            }
            distance = Engine.abs(adjusted);
        }
        // Unless fully off road, just hit a wall, drifting or in attract mode, the road's curve
        // turns the player's heading and the camera by 90 percent of the curve per segment
        // travelled. The turn is split at segment boundaries: at progress 800 a step of 400 uses
        // 224 on this curve and 176 on the next.
        if (mode == 0 && offroad != 2 && wallTimer <= 0) {
            int factor = (90 << 12) / 100;
            int turn = Engine.fromFixed(Game.curves[track] * distance / 1024 * factor);
            if (Game.attractMode || drift != 0) {
                turn = 0;
            }
            if (progress + distance < 1024) {
                if (drift == 0) {
                    steer += turn;
                    steerAmount += turn;
                    Game.cameraAngle += turn;
                }
            } else {
                int first = 1024 - progress;
                int firstTurn = Engine.fromFixed(Game.curves[track] * first / 1024 * factor);
                if (drift == 0) {
                    steer += firstTurn;
                    steerAmount += firstTurn;
                    Game.cameraAngle += firstTurn;
                }
                int rest = distance - first;
                int segment = track;
                for (; rest > 1024; rest -= 1024) {
                    segment++;
                    if (segment == Game.trackLength) {
                        segment = 0;
                    }
                    int segmentTurn = Engine.fromFixed(Game.curves[segment] * factor);
                    if (drift == 0) {
                        steer += segmentTurn;
                        steerAmount += segmentTurn;
                        Game.cameraAngle += segmentTurn;
                    }
                }
                if (rest > 0) {
                    segment++;
                    if (segment == Game.trackLength) {
                        segment = 0;
                    }
                    int segmentTurn = Engine.fromFixed(Game.curves[segment] * rest / 1024 * factor);
                    if (drift == 0) {
                        steer += segmentTurn;
                        steerAmount += segmentTurn;
                        Game.cameraAngle += segmentTurn;
                    }
                }
            }
        }
        progress += distance;
        if (mode == 0 && Game.timedSection) {
            Game.sectionDistance += distance;
        }
        if (mode == 0) {
            for (int i = lateralHistory.length - 1; i > 0; i--) {
                lateralHistory[i] = lateralHistory[i - 1];
            }
            lateralHistory[0] = lateral;
        }
        // One entry per advance call: -1 for left, 1 for right, right winning when both keys are
        // held.
        if (mode == 0) {
            for (int i = steerHistory.length - 1; i > 0; i--) {
                steerHistory[i] = steerHistory[i - 1];
            }
            steerHistory[0] = 0;
            if (Engine.keys[3] > 0) {
                steerHistory[0] = -1;
            }
            if (Engine.keys[4] > 0) {
                steerHistory[0] = 1;
            }
        }
        // Crossing a segment end wraps progress and moves to the next segment. The player adds
        // each segment's curve and hill to the accumulators that turn the sky.
        while (progress >= 1024) {
            if (mode == 0) {
                Game.curveAccum += Game.curves[track];
                Game.hillAccum += Game.hills[track];
            }
            int fork;
            if ((fork = Game.forkAt(track)) != -1) {
                int leftLength = Game.branchLeftEnd(fork) - Game.branchLeftStart(fork);
                int rightLength = Game.branchRightEnd(fork) - Game.branchRightStart(fork);
                if (mode == 0) {
                    // The branch follows the recent steering input
                    int sum = 0;
                    for (int i = 0; i < steerHistory.length; i++) {
                        sum += steerHistory[i];
                    }
                    boolean goLeft = false;
                    boolean goRight = false;
                    // At a fork the player goes right when the last ten steering samples sum above
                    // 3 and left below -3; otherwise the side of the road decides, with the centre
                    // counting as left. Taking the shorter branch sets the shortcut flag.
                    if (sum > 3) {
                        goRight = true;
                    } else if (sum < -3) {
                        goLeft = true;
                    }
                    if (!goLeft && !goRight && lateral <= 0) {
                        goLeft = true;
                    }
                    if (goLeft) {
                        if (leftLength < rightLength) {
                            Game.shortcutTaken[fork] = true;
                        }
                        // Track is set one before the branch start because track++ below moves
                        // onto it; merges use the same trick with the fork exit.
                        track = Game.branchLeftStart(fork) - 1;
                    } else {
                        if (rightLength < leftLength) {
                            Game.shortcutTaken[fork] = true;
                        }
                        track = Game.branchRightStart(fork) - 1;
                    }
                } else if (Engine.random(0, 2) == 0) {
                    track = Game.branchLeftStart(fork) - 1;
                } else {
                    track = Game.branchRightStart(fork) - 1;
                }
            } else {
                int merge;
                if ((merge = Game.mergeAt(track)) != -1) {
                    track = Game.forkExit(merge);
                    track--;
                }
            }
            progress -= 1024;
            track++;
            if (track >= Game.trackLength) {
                // Passing the last segment starts a new lap, capped at 99.
                lap = Engine.min(lap + 1, 99);
                track = 0;
            }
        }
        // A negative distance walks backwards, undoing the accumulators and decrementing the lap
        // at segment 0.
        while (progress < 0) {
            if (mode == 0) {
                Game.curveAccum -= Game.curves[track];
                Game.hillAccum -= Game.hills[track];
            }
            progress += 1024;
            track--;
            if (track < 0) {
                track = Game.trackLength - 1;
                lap--;
            }
        }
        if (mode == 0 && prevLap != lap) {
            if (lap == Game.lapCount && mode == 1) {
                active = false;
            }
            // The lap sound plays for laps 2 up to lapCount.
            if (lap > 1 && lap <= Game.lapCount && !Game.attractMode) {
                Game.playSample(1, 17, false);
            }
        }
    }

    final int distanceTo(Kart other) {
        return distance(lap, track, progress, other.lap, other.track, other.progress);
    }

    /**
     * Race distance of A ahead of B in progress units: lap difference times lapSegments, plus the
     * difference in segments left to finish, times 1024, plus the progress difference. Positive
     * means A is ahead.
     */
    static int distance(int lapA, int trackA, int progressA, int lapB, int trackB, int progressB) {
        return ((lapA - lapB) * Game.lapSegments + (segmentsToFinish(trackB) - segmentsToFinish(trackA)) << 10) + progressA - progressB;
    }

    /**
     * Segments left before the finish line. On a fork branch it counts the rest of the branch plus
     * one and then continues from the fork exit; zones that start at or after the segment take off
     * their shorter skip length. With trackLength 100, segment 40 and no fork or zones, it gives
     * 60.
     */
    static int segmentsToFinish(int segment) {
        int zone = Game.zoneOf(segment);
        int fork = Game.currentFork;
        int extra = 0;
        if (fork >= 0 && zone != 0) {
            if (zone < 0) {
                extra = Game.branchLeftEnd(fork) - segment + 1;
            } else if (zone > 0) {
                extra = Game.branchRightEnd(fork) - segment + 1;
            }
            segment = Game.forkExit(fork);
        }
        int remaining = extra + (Game.trackLength - segment);
        for (int i = 0; i < Game.zones.length; i += 4) {
            if (segment <= Game.zoneStart(i)) {
                remaining -= Engine.min(Game.zoneSkipA(i), Game.zoneSkipB(i));
            }
        }
        return remaining;
    }

    /**
     * Signed gap between two track positions along the shorter way round the loop. Example with
     * trackLength 100: segments 2 and 98 give -96, folded to +4, so 4096 plus the progress
     * difference.
     */
    private static int trackDelta(int trackA, int progressA, int trackB, int progressB) {
        int segments;
        if (Engine.abs(segments = trackA - trackB) > Game.trackLength >> 1) {
            if (segments > 0) {
                segments -= Game.trackLength;
            } else {
                segments += Game.trackLength;
            }
        }
        return (segments << 10) + progressA - progressB;
    }

    final int zone() {
        return Game.zoneOf(track);
    }

    /**
     * True once the countdown set by resetAt has reached zero or gone below.
     */
    static boolean timeUp() {
        if (timeLimit <= 0) {
            return true;
        }
        return false;
    }
}
