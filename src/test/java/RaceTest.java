/*
 * Runs the race on the shipped level by calling Game.update and Kart directly, skipping the phone
 * loop except where the finish flow is checked. Each test resets the game through race() or at(),
 * places karts, sets power or Engine.keys, steps frames, and checks laps, ranking, bumps, walls,
 * coins, checkpoints, drifts, nitro, the fork, distance and AI speeds. Game, Kart and Engine.keys
 * are static and shared, so tearDown clears every key and calls Game.start(true) to keep each test
 * independent of the one before.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

// The race on the shipped level: Game and Kart as the loop runs them.
public class RaceTest {

    /**
     * Game.start(false) begins a fresh race; keys are cleared afterwards so none held by an
     * earlier test or frame leaks into it.
     */
    private static Kart race() throws Exception {
        Phone.start();
        Game.start(false);
        for (int i = 0; i < Engine.keys.length; i++) {
            Engine.keys[i] = 0;
        }
        return Game.player;
    }

    /**
     * Steps only Game.update, one call per frame, without the store's step, so counts of frames
     * match game updates exactly.
     */
    private static void run(int frames) {
        for (int i = 0; i < frames; i++) {
            Game.update();
        }
    }

    /**
     * Restores the state the phone flow expects, as FlowTest checks attract mode after leaving a
     * race.
     */
    @After
    public void tearDown() {
        for (int i = 0; i < Engine.keys.length; i++) {
            Engine.keys[i] = 0;
        }
        Game.start(true);
    }

    @Test
    public void theKartAcceleratesSteersAndBrakes() throws Exception {
        Kart player = race();
        run(100);
        assertTrue(player.power > 0);
        assertEquals(1, player.lap);
        int lateral = player.lateral;
        // Index 3, which '4' drives in FlowTest, moves the kart to smaller lateral; index 2, which
        // '8' drives, lowers power.
        Engine.keys[3] = 2;
        run(10);
        assertTrue(player.lateral < lateral);
        Engine.keys[3] = 0;
        int power = player.power;
        Engine.keys[2] = 2;
        run(25);
        assertTrue(player.power < power);
    }

    @Test
    public void aiKartsDriveAheadAndTheRaceRanksThem() throws Exception {
        Kart player = race();
        // Holding index 2 for 200 frames leaves the player last, at position karts.length - 1,
        // with every AI kart in mode 1 and over 2048 ahead.
        Engine.keys[2] = 2;
        run(200);
        assertEquals(Game.karts.length - 1, player.position);
        boolean[] taken = new boolean[Game.karts.length];
        for (int i = 0; i < Game.karts.length; i++) {
            Kart kart = Game.karts[i];
            taken[kart.position] = true;
            if (kart != player) {
                assertEquals(1, kart.mode);
                assertTrue(kart.distanceTo(player) > 2048);
            }
        }
        // Each kart marks its own position, so with n karts every slot 0 to n - 1 being taken
        // means the positions have no gap or duplicate.
        for (int i = 0; i < taken.length; i++) {
            assertTrue(taken[i]);
        }
    }

    @Test
    public void finishingTheLapsReturnsToTheStartPrompt() throws Exception {
        Phone.start();
        Phone.key('5');
        assertEquals(35, SpriteStore.screen);
        assertEquals(5, Game.karts.length);
        assertEquals(4, Game.player.position);
        // On the final lap's last segment at 100 km/h, Units.speed(100) = 136533, the player
        // crosses the line within four frames and the flow returns to screen 12.
        Game.player.placeAt(Game.lapCount, Game.trackLength - 1, 1000, 0, 0);
        Game.player.setPower(Units.speed(100));
        assertFalse(Game.finished);
        Phone.frames(4);
        assertEquals(12, SpriteStore.screen);
        assertTrue(Game.attractMode);
    }

    // Puts an AI kart beside the player, lateral apart, and lets it drive into the player.
    private static Kart bump(int lateral) throws Exception {
        Kart player = race();
        player.placeAt(1, 3, 500, 0, 0);
        Kart ai = Game.karts[0];
        ai.placeAt(1, 3, 500, lateral, 0);
        ai.update(Game.frameTime);
        return ai;
    }

    @Test
    public void aSideBumpPutsTheKartsApartAndPushesThePlayerAway() throws Exception {
        Kart ai = bump(80);
        Kart player = Game.player;
        // Contact puts the AI exactly sizes[5] of both karts to the side; from lateral 80 the
        // player's steer turns negative, and from -80 positive.
        assertEquals(player.sizes[5] + ai.sizes[5], ai.lateral);
        assertTrue(player.stunned);
        assertTrue(ai.stunned);
        assertTrue(player.steer < 0);
        ai = bump(-80);
        assertEquals(-Game.player.sizes[5] - ai.sizes[5], ai.lateral);
        assertTrue(Game.player.steer > 0);
    }

    /**
     * Places the player on lap 1 at offset 0 of a segment, with power from km/h: for example, 200
     * km/h gives 200 * 4096 / 3 = 273066.
     */
    private static Kart at(int track, int lateral, int kmh) throws Exception {
        Kart player = race();
        player.placeAt(1, track, 0, lateral, 0);
        player.setPower(Units.speed(kmh));
        return player;
    }

    @Test
    public void aWallCrashesTheKartOnlyAboveTheCrashSpeed() throws Exception {
        // The wall on segment 74 covers lateral 350..900; the kart reaches 107 into it.
        Kart player = at(74, 400, 200);
        // One frame at 200 km/h crashes; at 100 km/h the kart is only stunned and pushed out until
        // its lateral plus sizes[5] is at most 350.
        run(1);
        assertTrue(player.crashed);
        player = at(74, 400, 100);
        run(1);
        assertFalse(player.crashed);
        assertTrue(player.stunned);
        assertTrue(player.lateral <= 350 - player.sizes[5]);
    }

    @Test
    public void aCoinPaysOnce() throws Exception {
        Kart player = at(25, -300, 50);
        // The coin on segment 25 at lateral -300 pays 100 on the first frame, and five more frames
        // over it add nothing.
        run(1);
        assertEquals(100, player.coins);
        run(5);
        assertEquals(100, player.coins);
    }

    @Test
    public void aCheckpointCountsOncePerSegment() throws Exception {
        at(78, 0, 50);
        run(6);
        assertEquals(1, Game.counters[13]);
    }

    @Test
    public void aDriftStartsWhenSteeringIntoALongBendAndEndsBeforeItsEnd() throws Exception {
        Kart player = at(27, 300, 200);
        // Key 3 steers toward smaller lateral, so the drift that starts after 45 to 60 frames has
        // direction -1 and leaves a trail.
        Engine.keys[3] = 2;
        run(45);
        assertEquals(0, player.drift);
        run(15);
        assertEquals(-1, player.drift);
        run(5);
        assertTrue(player.trailTime > 0);
        // Two segments before the bend ends, the drift ends.
        Engine.keys[3] = 0;
        // The loop is capped at 200 frames so a drift that never ends fails the check instead of
        // hanging.
        for (int i = 0; i < 200 && player.drift != 0; i++) {
            run(1);
        }
        assertEquals(35, player.track);
        assertTrue(player.power >= Game.driftEndSpeed);
    }

    @Test
    public void nitroEmptiesAFullTankForThreeBoostsOrTakesAThird() throws Exception {
        Kart player = at(0, 0, 250);
        // A full tank and one frame of key 5 set throttle 5 and leave under a third of NITRO_BASE,
        // and the boost then lifts power above maxSpeed.
        Kart.nitro = Kart.nitroMax;
        Engine.keys[5] = 1;
        run(1);
        Engine.keys[5] = 0;
        assertEquals(5, player.throttle);
        assertTrue(Kart.nitro < Kart.NITRO_BASE / 3);
        run(75);
        assertTrue(player.power > player.maxSpeed);
        player = at(0, 0, 250);
        // From half a tank one boost takes about a third; the bound allows one percent of
        // NITRO_BASE.
        Kart.nitro = Kart.NITRO_BASE / 2;
        Engine.keys[5] = 1;
        run(1);
        assertEquals(5, player.throttle);
        assertTrue(Kart.nitro < Kart.NITRO_BASE / 2 - Kart.NITRO_BASE / 3 + Kart.NITRO_BASE / 100);
    }

    @Test
    public void theForkFollowsTheSteeringHistoryAndElseTheSide() throws Exception {
        // The fork is after segment 46: left branch 47..52 (shorter), right 53..62.
        Kart player = at(45, -300, 150);
        // Key 4 from lateral -300 takes branch zone 1 without the shortcut, key 3 from 200 takes
        // zone -1 and marks shortcutTaken[0], and with no key the side, -100 on segment 46, picks
        // zone -1.
        Engine.keys[4] = 2;
        for (int i = 0; i < 100 && player.track < 47; i++) {
            run(1);
        }
        assertEquals(1, Game.zoneOf(player.track));
        assertFalse(Game.shortcutTaken[0]);
        player = at(45, 200, 150);
        Engine.keys[3] = 2;
        for (int i = 0; i < 100 && player.track < 47; i++) {
            run(1);
        }
        assertEquals(-1, Game.zoneOf(player.track));
        assertTrue(Game.shortcutTaken[0]);
        player = at(46, -100, 150);
        for (int i = 0; i < 100 && player.track < 47; i++) {
            run(1);
        }
        assertEquals(-1, Game.zoneOf(player.track));
    }

    @Test
    public void lapsWrapForwardsAtTheLineAndBackBehindIt() throws Exception {
        Kart player = race();
        player.placeAt(1, Game.trackLength - 1, 1000, 0, 0);
        player.setPower(Units.speed(100));
        run(1);
        assertEquals(2, player.lap);
        assertEquals(0, player.track);
        // Facing backwards, the kart drives back over the line.
        player.steer = 2048;
        run(1);
        assertEquals(1, player.lap);
        assertEquals(Game.trackLength - 1, player.track);
    }

    @Test
    public void distanceMeasuresForkBranchesOnOneScale() throws Exception {
        race();
        // Before the fork the route counts the longer branch: 40 to 46, ten, then 63 to 69.
        assertEquals(24 << 10, Kart.distance(1, 70, 0, 1, 40, 0));
        // The first left segment has six to go, the first right one ten.
        assertEquals(4 << 10, Kart.distance(1, 47, 0, 1, 53, 0));
        // The last segments of both branches stand at the same distance, and the same segment one
        // lap apart differs by lapSegments << 10.
        assertEquals(0, Kart.distance(1, 52, 0, 1, 62, 0));
        assertEquals(Game.lapSegments << 10, Kart.distance(2, 10, 0, 1, 10, 0));
    }

    @Test
    public void aiBehavioursHoldTheirTargetSpeedsWhileThePlayerWaits() throws Exception {
        // With index 2 held the player stays at power 0, so each AI kart settles on its
        // behaviour's own minimum speed.
        Kart player = race();
        Engine.keys[2] = 2;
        run(150);
        assertEquals(0, player.power);
        for (int i = 0; i < Game.karts.length - 1; i++) {
            Kart kart = Game.karts[i];
            if (kart.aiBehavior == 2) {
                assertEquals(Kart.minFollowSpeed, kart.power);
            } else if (kart.aiBehavior == 4) {
                assertEquals(Kart.minChaseSpeed, kart.power);
            } else {
                assertEquals(3, kart.aiBehavior);
                // The lead speed is set directly; AI karts above 200000 then keep 90 percent.
                assertTrue(kart.power >= Kart.minLeadSpeed * 9 / 10);
                assertNotEquals(Kart.minChaseSpeed, kart.power);
            }
        }
    }

    @Test
    public void aiBehavioursOneAndFivePaceThemselvesOnTheMovingPlayer() throws Exception {
        Kart player = at(0, 0, 100);
        Kart ai = Game.karts[0];
        // Behaviour 1 at the front aims at the pace, the player's speed, and no higher.
        ai.setAiBehavior(1);
        ai.position = 0;
        ai.placeAt(1, 20, 0, 0, 0);
        ai.setPower(player.power);
        ai.update(Game.frameTime);
        assertEquals(player.power, ai.power);
        // Behaviour 5, 11 segments ahead, aims at 95 percent of the pace, not at half of it.
        player.setPower(Units.speed(150));
        // At 150 km/h the pace is 150 * 4096 / 3 = 204800; half of it is 102400, below 115000, so
        // a rise in power rules out aiming at half.
        ai.setAiBehavior(5);
        ai.placeAt(1, 11, 0, 0, 0);
        ai.setPower(115000);
        ai.update(Game.frameTime);
        assertTrue(ai.power > 115000);
    }
}
