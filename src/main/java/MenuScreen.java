// Maps pointer input onto the key codes of on-screen buttons and hit regions, and rebuilds
// those buttons and regions whenever the current screen changes.
public final class MenuScreen implements Updatable {

    /**
     * Set to true only for the length of each synthesized host.keyPressed or host.keyReleased
     * call, then back to false. Code reached from those calls can read it to see that the key
     * event came from this class. If the host call throws, the flag stays true.
     */
    public static boolean injectingKey = false;

    /**
     * Holds the last screen number seen by detectStateChange, and the update switch branches on
     * it. Starting at -1 makes the first update count as a screen change whenever
     * SpriteStore.screen is not -1.
     */
    private int prevState       = -1;
    /**
     * Any value other than -1 here or in pendingFocus counts once as a change in
     * detectStateChange, which puts it back to -1. Setting it forces one rebuild of the buttons
     * and regions for the current screen.
     */
    private int pendingSelection = -1;
    private int pendingFocus     = -1;
    /**
     * Holds the result of detectStateChange for the current update. True runs the build step of
     * the screen's case; false lets idleFrames count down instead.
     */
    private boolean changed = true;
    /**
     * One flag per row of buttons, set by queueKeyHold after a key is pressed. At the start of the
     * next update each set flag releases that row's key code and is cleared, so a tap gives
     * keyPressed in one frame and keyReleased in the next.
     */
    private boolean[] keyHeld   = new boolean[14];
    /**
     * While repeating is true, update only counts repeatCountdown down and returns early as long
     * as the decremented value is zero or more. A countdown of 3 skips three updates, and the
     * pending action runs in the fourth.
     */
    private boolean repeating   = false;
    private int repeatCountdown = -1;
    /**
     * Chooses what runs when the countdown ends: 1 runs applyPendingAction, 2 runs
     * restoreSavedKey, and any other value runs neither.
     */
    private int repeatAction    = 0;
    /**
     * resetPointer sets this to -1, and each update without a screen change decrements it, so it
     * stays negative after a reset. The refresh step of a screen case runs only while it is below
     * zero.
     */
    private int idleFrames;
    private boolean firstFrame;

    // per button: x, y, w, h, key code, state, type, repeat delay
    private static int[][] buttons = {
        {-1, -1, -1, -1, 48,  0, 0, 0},   // 0
        {-1, -1, -1, -1, 49,  0, 0, 0},   // 1
        {-1, -1, -1, -1, 50,  0, 0, 0},   // 2
        {-1, -1, -1, -1, 51,  0, 0, 0},   // 3
        {-1, -1, -1, -1, 52,  0, 0, 0},   // 4
        {-1, -1, -1, -1, 53,  0, 0, 0},   // 5
        {-1, -1, -1, -1, 54,  0, 0, 0},   // 6
        {-1, -1, -1, -1, 55,  0, 0, 0},   // 7
        {-1, -1, -1, -1, 56,  0, 0, 0},   // 8
        {-1, -1, -1, -1, 57,  0, 0, 0},   // 9
        {-1, -1, -1, -1, 35,  0, 0, 0},   // 10
        {-1, -1, -1, -1, 42,  0, 0, 0},   // 11
        {-1, -1, -1, -1, -6,  0, 0, 0},   // 12
        {-1, -1, -1, -1, -7,  0, 0, 0}    // 13
    };

    /**
     * Index into buttons of a press deferred by a button delay. applyPendingAction reads it when
     * the countdown ends, so it must hold a valid row by then.
     */
    private int activeButton = -1;
    /**
     * Written into the deferred button's state column when bit 2 of pendingFlags is set. Both
     * places in processPointerHits that set it use 1.
     */
    private int activeValue  = -1;
    /**
     * Bits read by applyPendingAction: 1 resets the pointer, 2 stores activeValue as the button
     * state, and 4 queues the key release for the next update. processPointerHits sets 7, which
     * turns on all three.
     */
    private int pendingFlags = 0;

    /**
     * Number of live entries in regions. hitTestRegions ignores entries at or beyond it, even if
     * the array still holds older values.
     */
    private int regionCount;
    /**
     * Region k occupies regions[k*5] through regions[k*5+4], so region 3 is read from indexes 15
     * to 19.
     */
    private int[] regions = new int[100];   // 20 regions × 5 fields (x, y, w, h, key)
    /**
     * The region under the pointer at the last press or drag. A release sends a key only when it
     * hits this same region, and resetRegions sets it to -1.
     */
    private static int hoveredRegion;
    private int regionCursor = 0;

    /**
     * Key code that restoreSavedKey presses, then queues for release, when a countdown ends with
     * repeatAction 2.
     */
    private int savedKey = 0;
    private int scratch;

    private Entry[] entries = new Entry[20];

    /**
     * Stored by setPanelFlags. updateOverlays enables button 12 when showLeft is set and button 13
     * when showRight is set, and disables each one otherwise.
     */
    private boolean showLeft      = false;
    private boolean showRight     = false;
    /**
     * When true, updateOverlays shows the left panel as a zero-sized button instead of a sprite
     * button. Hiding the left panel while this is set puts it back to false.
     */
    private boolean clearedOverlay = false;

    /**
     * Receives every synthesized key event. It is static and assigned by the constructor, so it
     * holds the SpriteStore passed to the first getInstance call.
     */
    private static SpriteStore host;

    /**
     * Pending pointer event for the next hit test: 2 press, 0 drag, 1 release, -1 none. Both
     * processPointerHits and hitTestRegions return at once when it is -1.
     */
    private int pointerMode = -1;
    /**
     * The single instance, created lazily by getInstance.
     */
    private static MenuScreen instance;
    /**
     * Pointer position after transformPoint; -9999 in both coordinates marks no position.
     */
    private int pointerX;
    private int pointerY;

    /**
     * Only records the event; hit testing happens in the next update. On screen 23 the coordinates
     * are first swapped to x = 239 - y, y = x, which transformPoint then undoes except for one
     * pixel: (10, 50) becomes (10, 51). On other screens (10, 50) becomes (50, 230).
     */
    final void onPointerPressed(int x, int y) {
        if (SpriteStore.screen == 23) {
            int tmp = x;
            x = 240 - (y + 1);
            y = tmp;
        }
        int[] pt = transformPoint(x, y);
        pointerX = pt[0];
        pointerY = pt[1];
        // A later pointer event before the next update overwrites this mode and the position. A
        // press and a release that both arrive between two updates are therefore seen as the
        // release alone.
        pointerMode = 2;
        PointerInput.press(pointerX, pointerY);
    }

    /**
     * Drag takes the press path in every hit test except type 2 buttons, which fire only on mode
     * 2. Dragging off a pressed type 0 button releases its key on the next update.
     */
    final void onPointerDragged(int x, int y) {
        if (SpriteStore.screen == 23) {
            int tmp = x;
            x = 240 - (y + 1);
            y = tmp;
        }
        int[] pt = transformPoint(x, y);
        pointerX = pt[0];
        pointerY = pt[1];
        pointerMode = 0;
        PointerInput.drag(pointerX, pointerY);
    }

    /**
     * Type 0 and type 1 buttons act on this mode, and so do regions hit on the same region that
     * was hovered at press time.
     */
    final void onPointerReleased(int x, int y) {
        if (SpriteStore.screen == 23) {
            int tmp = x;
            x = 240 - (y + 1);
            y = tmp;
        }
        int[] pt = transformPoint(x, y);
        pointerX = pt[0];
        pointerY = pt[1];
        pointerMode = 1;
        PointerInput.release(pointerX, pointerY);
    }

    /**
     * Screen 30 picks its panel on every refresh from SpriteStore.menuMode: 13 shows the left
     * panel and any other value shows the right one. updateOverlays runs before
     * processPointerHits, so the hit test sees the panel buttons that match the current mode.
     */
    private void refreshMenu() {
        // case 30
        if (SpriteStore.menuMode == 13) {
            setPanelFlags(true, false);
            updateOverlays();
        } else {
            setPanelFlags(false, true);
            updateOverlays();
        }
        processPointerHits();
    }

    /**
     * The two regions get indexes 0 and 1 because the change step of update cleared the region
     * list first. Both send key 53 on release, and on screens other than 3 and 4 their index goes
     * to SpriteStore.cursorIndex.
     */
    private void addRowButtons() {
        // case 6
        addSpriteRegion(SpriteStore.sprites[9], 2, SpriteStore.layout[32][4][2], SpriteStore.layout[32][4][3]);
        addSpriteRegion(SpriteStore.sprites[9], 2, SpriteStore.layout[32][5][2], SpriteStore.layout[32][5][3]);
    }

    /**
     * Buttons are tested before regions. When a button consumes a release it clears pointerMode,
     * and hitTestRegions then returns -1 without touching the selection.
     */
    private void updateAndHitTest() {
        processPointerHits();
        hitTestRegions();
    }

    /**
     * Screen 7 uses the same two regions from layout row 32 as screen 6, at indexes 0 and 1.
     */
    private void addPanelButtons() {
        // case 7
        addSpriteRegion(SpriteStore.sprites[9], 2, SpriteStore.layout[32][4][2], SpriteStore.layout[32][4][3]);
        addSpriteRegion(SpriteStore.sprites[9], 2, SpriteStore.layout[32][5][2], SpriteStore.layout[32][5][3]);
    }

    private void refreshHitTest() {
        processPointerHits();
        hitTestRegions();
    }

    /**
     * A 400 by 240 type 0 button at the origin. With the inclusive bounds of processPointerHits it
     * covers x from 0 to 400 and y from 0 to 240, so any on-screen press holds button 5's key
     * until release or leaving.
     */
    private void addFullscreenButton() {
        // case 42
        setButton(5, 0, 0, 400, 240, 0);
    }

    /**
     * Screen 42 has no regions, so only the button table is tested.
     */
    private void updateButtonStates() {
        processPointerHits();
    }

    private void addBackdrop() {
        // case 43
        setButton(5, 0, 0, 400, 240, 0);
    }

    private void refreshButtonStates() {
        processPointerHits();
    }

    /**
     * Screen 35 enables the left panel and four held-key sprite buttons from layout row 10 on
     * buttons 4, 6, 5 and 8. None of these fires on press.
     */
    private void addMenuButtons() {
        // case 35
        setPanelFlags(true, false);
        updateOverlays();
        setSpriteButton(4, SpriteStore.sprites[9], 6, SpriteStore.layout[10][26][2], SpriteStore.layout[10][26][3], 0);
        setSpriteButton(6, SpriteStore.sprites[9], 8, SpriteStore.layout[10][27][2], SpriteStore.layout[10][27][3], 0);
        setSpriteButton(5, SpriteStore.sprites[9], 10, SpriteStore.layout[10][29][2], SpriteStore.layout[10][29][3], 0);
        setSpriteButton(8, SpriteStore.sprites[9], 12, SpriteStore.layout[10][28][2], SpriteStore.layout[10][28][3], 0);
        // Debug buttons fire on release. Button 1 sits at (0, 0), 3 at (150, 0), 7 at (150, 95)
        // and 9 at (150, 190), and with inclusive edges button 3 spans x 150 to 250.
        if (SpriteStore.showDebug) {
            addButton(1, 0, 0, 100, 50);
            addButton(3, 150, 0, 100, 50);
            addButton(7, 150, 95, 100, 50);
            addButton(9, 150, 190, 100, 50);
        }
    }

    private void refreshStates() {
        processPointerHits();
    }

    /**
     * Screen 32 starts with button 5 as a full-screen held key. updateToggleButton runs in the
     * same update and turns it into a fire-on-release button unless button 12 is pressed.
     */
    private void addDialogButtons() {
        // case 32
        setPanelFlags(true, false);
        updateOverlays();
        setButton(5, 0, 0, 400, 240, 0);
    }

    /**
     * isButtonPressed reads the state left by the previous processPointerHits. A press over button
     * 12 puts both the full-screen button 5 and button 12 into state 2, so on the next update
     * button 5 is disabled here and the release reaches button 12. Without this check, button 5
     * comes first in index order and would take the release instead.
     */
    private void updateToggleButton() {
        if (isButtonPressed(12)) {
            clearButtonState(5);
        } else {
            setButton(5, 0, 0, 400, 240, 1);
        }
        processPointerHits();
    }

    private void addTabButtons() {
        // case 38
        addSpriteRegion(SpriteStore.sprites[9], 2, SpriteStore.layout[32][4][2], SpriteStore.layout[32][4][3]);
        addSpriteRegion(SpriteStore.sprites[9], 2, SpriteStore.layout[32][5][2], SpriteStore.layout[32][5][3]);
    }

    private void refreshTouchAndHit() {
        processPointerHits();
        hitTestRegions();
    }

    /**
     * Button 5 is disabled in the build step, but updateOptionToggle runs in the same update and
     * re-enables it as a full-screen type 1 button unless button 12 is pressed.
     */
    private void addConfirmButtons() {
        // case 31
        setPanelFlags(true, false);
        updateOverlays();
        clearButtonState(5);
    }

    /**
     * Same rule as updateToggleButton: button 5 is off only while button 12 shows as pressed.
     */
    private void updateOptionToggle() {
        if (isButtonPressed(12)) {
            clearButtonState(5);
        } else {
            setButton(5, 0, 0, 400, 240, 1);
        }
        processPointerHits();
    }

    /**
     * Screen 39 enables a full-screen fire-on-release button 5 from the start; the refresh toggle
     * turns it off while button 12 is pressed.
     */
    private void addSettingsButton() {
        // case 39
        setPanelFlags(true, false);
        updateOverlays();
        setButton(5, 0, 0, 400, 240, 1);
    }

    private void updateSoundToggle() {
        if (isButtonPressed(12)) {
            clearButtonState(5);
        } else {
            setButton(5, 0, 0, 400, 240, 1);
        }
        processPointerHits();
    }

    private void addScrollButtons() {
        // case 37
        addSpriteRegion(SpriteStore.sprites[9], 2, SpriteStore.layout[32][4][2], SpriteStore.layout[32][4][3]);
        addSpriteRegion(SpriteStore.sprites[9], 2, SpriteStore.layout[32][5][2], SpriteStore.layout[32][5][3]);
    }

    private void refreshScrollHit() {
        processPointerHits();
        hitTestRegions();
    }

    private void addBackButton() {
        // case 36
        setButton(5, 0, 0, 400, 240, 0);
    }

    private void refreshBackState() {
        processPointerHits();
    }

    /**
     * Screen 34 builds like screen 39: left panel plus a full-screen fire-on-release button 5.
     */
    private void addHelpButton() {
        // case 34
        setPanelFlags(true, false);
        updateOverlays();
        setButton(5, 0, 0, 400, 240, 1);
    }

    /**
     * Button 5 is disabled for the frame after a press over button 12, so the release goes to
     * button 12.
     */
    private void updateHelpToggle() {
        if (isButtonPressed(12)) {
            clearButtonState(5);
        } else {
            setButton(5, 0, 0, 400, 240, 1);
        }
        processPointerHits();
    }

    /**
     * Screen 33 starts button 5 as a held key; the toggle below retypes it as fire-on-release on
     * the same update.
     */
    private void addExitButton() {
        // case 33
        setPanelFlags(true, false);
        updateOverlays();
        setButton(5, 0, 0, 400, 240, 0);
    }

    /**
     * Same button 12 and button 5 toggle as screens 31, 32, 34, 39, 40 and 41.
     */
    private void updateExitToggle() {
        if (isButtonPressed(12)) {
            clearButtonState(5);
        } else {
            setButton(5, 0, 0, 400, 240, 1);
        }
        processPointerHits();
    }

    /**
     * Screen 52's build step only turns on the right panel; its regions are added by
     * buildCharacterSelect on refresh frames.
     */
    private void addStartButtons() {
        // case 52
        setPanelFlags(false, true);
        updateOverlays();
    }

    /**
     * Runs on every refresh frame of screen 52. Regions are cleared only while
     * SpriteStore.initialized is false; once it is set, the list built earlier stays in front and
     * later additions land after it until addRegion stops at 20. Slot regions come first (three in
     * wide mode, two otherwise), which is the split hitTestRegions relies on when it treats low
     * indexes as slots and the rest as sub-slots.
     */
    private void buildCharacterSelect() {
        // case 52
        int groups;
        // The group count of the selected slot picks the layout. One group gives a single sprite
        // 27 region shifted right by 76, two groups give regions at layout entries 26 and 27, and
        // any other count gives four regions at entries 26 to 29 without a vertical offset.
        if ((groups = SpriteStore.slotGroups[SpriteStore.selectedSlot].length) == 1) {
            // Shift binds looser than minus, so this is (67 - height) >> 1. A height of 27 gives
            // 20, and a height of 70 gives -2 because the arithmetic shift rounds down.
            int baseY = 67 - SpriteStore.sprites[27].getHeight(0) >> 1;
            if (!SpriteStore.initialized) {
                resetRegions();
                SpriteStore.initialized = true;
            }
            if (SpriteStore.wideMode) {
                for (int k = 0; k < 3; k++) {
                    addSpriteRegion(SpriteStore.sprites[30], 3, SpriteStore.layout[31][k + 3][2], SpriteStore.layout[31][k + 3][3]);
                }
            } else {
                for (int k = 0; k < 2; k++) {
                    addSpriteRegion(SpriteStore.sprites[30], 3, SpriteStore.layout[31][k + 3][2], SpriteStore.layout[31][k + 3][3]);
                }
            }
            addSpriteRegion(SpriteStore.sprites[27], 0, SpriteStore.layout[31][26][2] + 76, SpriteStore.layout[31][26][3] + baseY);
        } else if (groups == 2) {
            int baseY = 67 - SpriteStore.sprites[27].getHeight(0) >> 1;
            if (!SpriteStore.initialized) {
                resetRegions();
                SpriteStore.initialized = true;
            }
            if (SpriteStore.wideMode) {
                for (int k = 0; k < 3; k++) {
                    addSpriteRegion(SpriteStore.sprites[30], 3, SpriteStore.layout[31][k + 3][2], SpriteStore.layout[31][k + 3][3]);
                }
            } else {
                for (int k = 0; k < 2; k++) {
                    addSpriteRegion(SpriteStore.sprites[30], 3, SpriteStore.layout[31][k + 3][2], SpriteStore.layout[31][k + 3][3]);
                }
            }
            addSpriteRegion(SpriteStore.sprites[27], 0, SpriteStore.layout[31][26][2], SpriteStore.layout[31][26][3] + baseY);
            addSpriteRegion(SpriteStore.sprites[27], 0, SpriteStore.layout[31][27][2], SpriteStore.layout[31][27][3] + baseY);
        } else {
            if (!SpriteStore.initialized) {
                resetRegions();
                SpriteStore.initialized = true;
            }
            if (SpriteStore.wideMode) {
                for (int j = 0; j < 3; j++) {
                    addSpriteRegion(SpriteStore.sprites[30], 3, SpriteStore.layout[31][j + 3][2], SpriteStore.layout[31][j + 3][3]);
                }
            } else {
                for (int j = 0; j < 2; j++) {
                    addSpriteRegion(SpriteStore.sprites[30], 3, SpriteStore.layout[31][j + 3][2], SpriteStore.layout[31][j + 3][3]);
                }
            }
            for (int j = 0; j < 4; j++) {
                addSpriteRegion(SpriteStore.sprites[27], 0, SpriteStore.layout[31][j + 26][2], SpriteStore.layout[31][j + 26][3]);
            }
        }
        // Button 11 is enabled only for slot 2 in slot mode 0 on screen 52. Because this branch
        // never disables it, it stays enabled until the next screen change clears the button
        // table.
        if (SpriteStore.slotMode == 0 && SpriteStore.selectedSlot == 2
                && SpriteStore.screen == 52) {
            setSpriteButton(11, SpriteStore.sprites[9], 28,
                            SpriteStore.layout[31][24][2],
                            SpriteStore.layout[31][24][3],
                            1);
        }
        processPointerHits();
        hitTestRegions();
        SpriteStore.flushScreen();
    }

    private void resetOnly() {
        // case 53
        resetRegions();
    }

    /**
     * Map modes 4 and 9 use a single region from layout row 36, cleared once per
     * SpriteStore.initialized flag. Other modes add the two row-32 regions on every refresh frame
     * without clearing, so only additions up to addRegion's limit of 20 are kept and the first
     * pair is the one hit.
     */
    private void buildMapSelect() {
        // case 53
        if (SpriteStore.mapMode != 4 && SpriteStore.mapMode != 9) {
            addSpriteRegion(SpriteStore.sprites[9], 2, SpriteStore.layout[32][4][2], SpriteStore.layout[32][4][3]);
            addSpriteRegion(SpriteStore.sprites[9], 2, SpriteStore.layout[32][5][2], SpriteStore.layout[32][5][3]);
        } else {
            if (!SpriteStore.initialized) {
                resetRegions();
                SpriteStore.initialized = true;
            }
            addSpriteRegion(SpriteStore.sprites[9], 2, SpriteStore.layout[36][4][2], SpriteStore.layout[36][4][3]);
        }
        processPointerHits();
        hitTestRegions();
    }

    /**
     * Screen 54 builds a key pad from layout row 33. Digit buttons 1 to 5 use entries 25 to 29,
     * digits 7, 8, 9 and 0 use entries 31 to 34, button 6 uses entry 35, and entries 30 and 36 go
     * to buttons 11 and 10, so an entry is not the button's position in sequence. Every button
     * fires on release.
     */
    private void buildLevelGrid() {
        // case 54
        try {
            // A code of exactly five characters shows both panels, and any other length shows only
            // the right one. If reading the length throws, for example on a null code, the flags
            // keep the false/false value set by the screen-change reset.
            if (SpriteStore.code.length() == 5) {
                setPanelFlags(true, true);
            } else {
                setPanelFlags(false, true);
            }
        } catch (Exception e) {}
        updateOverlays();
        setSpriteButton(1,  SpriteStore.sprites[27],  6, SpriteStore.layout[33][25][2], SpriteStore.layout[33][25][3], 1);
        setSpriteButton(2,  SpriteStore.sprites[27],  6, SpriteStore.layout[33][26][2], SpriteStore.layout[33][26][3], 1);
        setSpriteButton(3,  SpriteStore.sprites[27],  6, SpriteStore.layout[33][27][2], SpriteStore.layout[33][27][3], 1);
        setSpriteButton(4,  SpriteStore.sprites[27],  6, SpriteStore.layout[33][28][2], SpriteStore.layout[33][28][3], 1);
        setSpriteButton(5,  SpriteStore.sprites[27],  6, SpriteStore.layout[33][29][2], SpriteStore.layout[33][29][3], 1);
        setSpriteButton(6,  SpriteStore.sprites[27],  6, SpriteStore.layout[33][35][2], SpriteStore.layout[33][35][3], 1);
        setSpriteButton(7,  SpriteStore.sprites[27],  6, SpriteStore.layout[33][31][2], SpriteStore.layout[33][31][3], 1);
        setSpriteButton(8,  SpriteStore.sprites[27],  6, SpriteStore.layout[33][32][2], SpriteStore.layout[33][32][3], 1);
        setSpriteButton(9,  SpriteStore.sprites[27],  6, SpriteStore.layout[33][33][2], SpriteStore.layout[33][33][3], 1);
        setSpriteButton(0,  SpriteStore.sprites[27],  6, SpriteStore.layout[33][34][2], SpriteStore.layout[33][34][3], 1);
        setSpriteButton(11, SpriteStore.sprites[27], 26, SpriteStore.layout[33][30][2], SpriteStore.layout[33][30][3], 1);
        setSpriteButton(10, SpriteStore.sprites[27], 26, SpriteStore.layout[33][36][2], SpriteStore.layout[33][36][3], 1);
    }

    /**
     * Unlike buildLevelGrid, updateOverlays sits inside the try here, so an exception from the
     * length check also skips refreshing buttons 12 and 13 for that frame.
     */
    private void buildLevelStatus() {
        // case 54
        try {
            if (SpriteStore.code.length() == 5) {
                setPanelFlags(true, true);
            } else {
                setPanelFlags(false, true);
            }
            updateOverlays();
        } catch (Exception e) {}
        processPointerHits();
    }

    private void addCursorButton() {
        // case 55
        setButton(5, 0, 0, 400, 240, 0);
    }

    private void refreshCursor() {
        processPointerHits();
    }

    /**
     * With a URL-SUPPORT property that is present and not "0", URL row i uses layout row 11 entry
     * i + 5; otherwise it uses entry i + 6. Three URLs therefore use entries 5 to 7 in the first
     * case and 6 to 8 in the second.
     */
    private void buildUrlList() {
        // case 24
        String support;
        if ((support = SpriteStore.getProperty("URL-SUPPORT")) != null
                && !support.equals("0")) {
            for (int i = 0; i < SpriteStore.urls.length; i++) {
                addSpriteRegion(SpriteStore.sprites[9], 0, SpriteStore.layout[11][i + 5][2], SpriteStore.layout[11][i + 5][3]);
            }
        } else {
            for (int i = 0; i < SpriteStore.urls.length; i++) {
                addSpriteRegion(SpriteStore.sprites[9], 0, SpriteStore.layout[11][i + 6][2], SpriteStore.layout[11][i + 6][3]);
            }
        }
    }

    private void refreshUrlList() {
        processPointerHits();
        hitTestRegions();
    }

    private void addHeaderButtons() {
        // case 40
        setPanelFlags(true, false);
        updateOverlays();
        setButton(5, 0, 0, 400, 240, 0);
    }

    private void updateHeaderToggle() {
        if (isButtonPressed(12)) {
            clearButtonState(5);
        } else {
            setButton(5, 0, 0, 400, 240, 1);
        }
        processPointerHits();
    }

    private void addFooterButtons() {
        // case 41
        setPanelFlags(true, false);
        updateOverlays();
        setButton(5, 0, 0, 400, 240, 0);
    }

    private void updateFooterToggle() {
        if (isButtonPressed(12)) {
            clearButtonState(5);
        } else {
            setButton(5, 0, 0, 400, 240, 1);
        }
        processPointerHits();
    }

    /**
     * Region i matches keys[i], so the index hitTestRegions reports on screen 15 is the key's
     * position. The frame depends on the key: 101 uses 14, 102 uses 16, 100 and 140 use 8, 103
     * uses 12, and any other value uses 0. Keys past the twentieth get no region because addRegion
     * stops at 20.
     */
    private void buildKeyboardLayout() {
        // case 15
        for (int i = 0; i < SpriteStore.keys.length; i++) {
            if (SpriteStore.keys[i] == 101) {
                addSpriteRegion(SpriteStore.sprites[28], 14,
                    SpriteStore.layout[13][i + 4][2],
                    SpriteStore.layout[13][i + 4][3]);
            } else if (SpriteStore.keys[i] == 102) {
                addSpriteRegion(SpriteStore.sprites[28], 16,
                    SpriteStore.layout[13][i + 4][2],
                    SpriteStore.layout[13][i + 4][3]);
            } else if (SpriteStore.keys[i] != 100 && SpriteStore.keys[i] != 140) {
                // This branch sees every key except 101, 102, 100 and 140, so only 103 gets frame
                // 12 here.
                if (SpriteStore.keys[i] == 103) {
                    addSpriteRegion(SpriteStore.sprites[28], 12,
                            SpriteStore.layout[13][i + 4][2],
                            SpriteStore.layout[13][i + 4][3]);
                } else {
                    addSpriteRegion(SpriteStore.sprites[28], 0,
                              SpriteStore.layout[13][i + 4][2],
                              SpriteStore.layout[13][i + 4][3]);
                }
            } else {
                addSpriteRegion(SpriteStore.sprites[28], 8,
                          SpriteStore.layout[13][i + 4][2],
                          SpriteStore.layout[13][i + 4][3]);
            }
        }
        // Both panels are turned off. In debug mode two 100 by 50 fire-on-release buttons are
        // added at the top corners: button 1 at x 0, and button 3 at x 300, which with inclusive
        // bounds reaches x 400.
        setPanelFlags(false, false);
        updateOverlays();
        if (SpriteStore.showDebug) {
            addButton(1, 0, 0, 100, 50);
            addButton(3, 300, 0, 100, 50);
        }
    }

    /**
     * SpriteStore.endKeyboard runs after both hit tests on every refresh frame of screen 15.
     */
    private void refreshKeyboardLayout() {
        processPointerHits();
        hitTestRegions();
        SpriteStore.endKeyboard();
    }

    private void addKeyHint() {
        // case 18
        addSpriteRegion(SpriteStore.sprites[9], 2, SpriteStore.layout[32][4][2], SpriteStore.layout[32][4][3]);
        addSpriteRegion(SpriteStore.sprites[9], 2, SpriteStore.layout[32][5][2], SpriteStore.layout[32][5][3]);
    }

    private void refreshKeyHint() {
        processPointerHits();
        hitTestRegions();
    }

    private void addSpriteSlot() {
        // case 47
        setButton(5, 0, 0, 400, 240, 0);
    }

    private void refreshSpriteSlot() {
        processPointerHits();
    }

    private void addCounter() {
        // case 13
        setButton(5, 0, 0, 400, 240, 0);
    }

    private void refreshCounter() {
        processPointerHits();
    }

    /**
     * Screen 14 has a single fire-on-release sprite button 5, taken from layout row 28 entry 7.
     */
    private void addTimerRow() {
        // case 14
        setSpriteButton(5, SpriteStore.sprites[9], 2,
                        SpriteStore.layout[28][7][2],
                        SpriteStore.layout[28][7][3],
                        1);
    }

    private void refreshTimerRow() {
        processPointerHits();
    }

    /**
     * Two regions at indexes 0 and 1 from layout row 8. On screen 48 a press only raises
     * focusChanged unless it lands on the current list index; the release sets
     * SpriteStore.listIndex.
     */
    private void addListRows() {
        // case 48 (2 items)
        setPanelFlags(false, true);
        updateOverlays();
        for (int i = 0; i < 2; i++) {
            addSpriteRegion(SpriteStore.sprites[28], 0, SpriteStore.layout[8][i + 5][2], SpriteStore.layout[8][i + 5][3]);
        }
    }

    private void refreshListRows() {
        processPointerHits();
        hitTestRegions();
    }

    /**
     * Buttons 4 and 6 use sprite 36 frames 72 and 70 from layout row 9, the same frame pair used
     * for arrow buttons on screens 17, 26 and 46.
     */
    private void addWideButtons() {
        // case 21
        setPanelFlags(false, true);
        updateOverlays();
        setSpriteButton(4, SpriteStore.sprites[36], 72, SpriteStore.layout[9][7][2], SpriteStore.layout[9][7][3], 1);
        setSpriteButton(6, SpriteStore.sprites[36], 70, SpriteStore.layout[9][8][2], SpriteStore.layout[9][8][3], 1);
    }

    private void refreshWideButtons() {
        processPointerHits();
    }

    /**
     * Both regions are centered on the 400-pixel width: a frame width of 81 gives x = 200 - 40 =
     * 160. The rows come from layout row 16 entries 6 and 7, and on screen 22 hits set
     * SpriteStore.highlightIndex.
     */
    private void addCenteredLabel() {
        // case 22
        setPanelFlags(false, true);
        addSpriteRegion(SpriteStore.sprites[9], 0,
                  200 - SpriteStore.sprites[9].getWidth(0) / 2,
                  SpriteStore.layout[16][6][3]);
        addSpriteRegion(SpriteStore.sprites[9], 0,
                  200 - SpriteStore.sprites[9].getWidth(0) / 2,
                  SpriteStore.layout[16][7][3]);
        updateOverlays();
    }

    private void refreshCenteredLabel() {
        processPointerHits();
        hitTestRegions();
    }

    private void addPairButtons() {
        // case 26
        setPanelFlags(false, true);
        updateOverlays();
        setSpriteButton(4, SpriteStore.sprites[36], 72,
                        SpriteStore.layout[11][22][2],
                        SpriteStore.layout[11][22][3],
                        1);
        setSpriteButton(6, SpriteStore.sprites[36], 70,
                        SpriteStore.layout[11][23][2],
                        SpriteStore.layout[11][23][3],
                        1);
    }

    private void refreshPairButtons() {
        processPointerHits();
    }

    private void addPlainOverlay() {
        // case 25
        setPanelFlags(false, true);
        updateOverlays();
    }

    /**
     * SpriteStore.listMode 0 sizes the list by leftItems and any other value by rightItems; both
     * use layout row 37 from entry 5. This runs on every refresh frame without clearing regions,
     * so hit indexes come from the rows added on the first refresh after the screen change.
     */
    private void buildCountList() {
        // case 25
        if (SpriteStore.listMode == 0) {
            for (int i = 0; i < SpriteStore.leftItems.length; i++) {
                addSpriteRegion(SpriteStore.sprites[9], 0,
                          SpriteStore.layout[37][i + 5][2],
                          SpriteStore.layout[37][i + 5][3]);
            }
        } else {
            for (int i = 0; i < SpriteStore.rightItems.length; i++) {
                addSpriteRegion(SpriteStore.sprites[9], 0,
                          SpriteStore.layout[37][i + 5][2],
                          SpriteStore.layout[37][i + 5][3]);
            }
        }
        processPointerHits();
        hitTestRegions();
    }

    /**
     * Four regions at indexes 0 to 3 from layout row 15 entries 7 to 10. Screen 16 uses them as
     * list rows.
     */
    private void addGridButtons() {
        // case 16 (4 cells)
        setPanelFlags(false, true);
        updateOverlays();
        for (int i = 0; i < 4; i++) {
            addSpriteRegion(SpriteStore.sprites[30], 3,
                      SpriteStore.layout[15][i + 7][2],
                      SpriteStore.layout[15][i + 7][3]);
        }
    }

    private void refreshGridButtons() {
        processPointerHits();
        hitTestRegions();
    }

    /**
     * Regions are cleared after the overlay step. buildFiveRow then adds five rows on refresh
     * frames; hits set SpriteStore.choiceIndex and a miss sets it to -1.
     */
    private void addResetButtons() {
        // case 19
        setPanelFlags(false, true);
        updateOverlays();
        resetRegions();
    }

    private void buildFiveRow() {
        for (int i = 0; i < 5; i++) {
            addSpriteRegion(SpriteStore.sprites[9], 0,
                      SpriteStore.layout[16][i + 5][2],
                      SpriteStore.layout[16][i + 5][3]);
        }
        processPointerHits();
        hitTestRegions();
    }

    private void addTwoButtons() {
        // case 20
        addSpriteRegion(SpriteStore.sprites[9], 2, SpriteStore.layout[32][4][2], SpriteStore.layout[32][4][3]);
        addSpriteRegion(SpriteStore.sprites[9], 2, SpriteStore.layout[32][5][2], SpriteStore.layout[32][5][3]);
    }

    private void refreshTwoButtons() {
        processPointerHits();
        hitTestRegions();
    }

    private void addSimpleButton() {
        // case 27
        setButton(5, 0, 0, 400, 240, 0);
    }

    private void refreshSimpleButton() {
        processPointerHits();
    }

    private void addAltButton() {
        // case 28
        setButton(5, 0, 0, 400, 240, 0);
    }

    private void refreshAltButton() {
        processPointerHits();
    }

    private void addBufferedReset() {
        // case 29
        resetRegions();
    }

    /**
     * In branch mode 1 the screen becomes a single full-screen held button 5, with buttons 2 and 8
     * off and no regions, rebuilt that way on every refresh frame. Otherwise button 5 is off,
     * buttons 2 and 8 become sprite arrows, and three regions are added each frame, all sharing x,
     * width and height from layout row 18 entry 11.
     */
    private void buildBranchScreen() {
        // case 29
        if (SpriteStore.branchMode == 1) {
            setPanelFlags(false, false);
            updateOverlays();
            resetRegions();
            clearButtonState(2);
            clearButtonState(8);
            setButton(5, 0, 0, 400, 240, 0);
        } else {
            setPanelFlags(false, true);
            updateOverlays();
            clearButtonState(5);
            setSpriteButton(2, SpriteStore.sprites[36], 76, SpriteStore.layout[18][24][2], SpriteStore.layout[18][24][3], 1);
            setSpriteButton(8, SpriteStore.sprites[36], 74, SpriteStore.layout[18][25][2], SpriteStore.layout[18][25][3], 1);
            for (int i = 0; i < 3; i++) {
                // If entry 11 has width 150, each region is 120 wide, and a row whose entry sits
                // at y 80 gives a region starting at y 60.
                short sx = SpriteStore.layout[18][11][2];
                int sy = SpriteStore.layout[18][i + 15][3] - 20;
                int sw = SpriteStore.layout[18][11][5] - 30;
                short sh = SpriteStore.layout[18][11][6];
                addRegion(sx, sy, sw, sh, 53);
            }
        }
        processPointerHits();
        hitTestRegions();
    }

    private void addOverlay() {
        // case 17
        setPanelFlags(false, true);
        updateOverlays();
    }

    /**
     * In fullscreen mode a single full-screen held button 5 replaces the panel. Otherwise button 5
     * is a sprite button from sprite 114, button 0 sits at layout row 24 entry 45, and
     * SpriteStore.helpShown chooses between two arrow layouts. This is rebuilt on every refresh,
     * so a change to either flag shows on the next update.
     */
    private void buildOptionsPanel() {
        // case 17
        if (SpriteStore.fullscreen) {
            setButton(5, 0, 0, 400, 240, 0);
        } else {
            setSpriteButton(5, SpriteStore.sprites[114], 0,
                            SpriteStore.layout[24][28][2],
                            SpriteStore.layout[24][28][3],
                            1);
            setSpriteButton(0, SpriteStore.sprites[9], 20,
                            SpriteStore.layout[24][45][2],
                            SpriteStore.layout[24][45][3],
                            1);
            if (!SpriteStore.helpShown) {
                setSpriteButton(2, SpriteStore.sprites[36], 72, SpriteStore.layout[24][52][2], SpriteStore.layout[24][52][3], 1);
                setSpriteButton(8, SpriteStore.sprites[36], 70, SpriteStore.layout[24][53][2], SpriteStore.layout[24][53][3], 1);
                // The side tap zones mirror each other: button 4 spans x 0 to 60 and button 6
                // spans x 340 to 400, both covering y 153 to 183 with inclusive edges.
                setButton(4, 0, 153, 60, 30, 1);
                setButton(6, 340, 153, 60, 30, 1);
            } else {
                clearButtonState(4);
                clearButtonState(6);
                setSpriteButton(2, SpriteStore.sprites[36], 72, SpriteStore.layout[24][54][2], SpriteStore.layout[24][54][3], 1);
                // Button 8 moves right by 10 pixels for each frame beyond two in the selected
                // sprite: frameCount 5 shifts it by 30, and frameCount 1 shifts it left by 10.
                setSpriteButton(8, SpriteStore.sprites[36], 70, SpriteStore.layout[24][56][2] + (SpriteStore.sprites[SpriteStore.selectedIndex()].frameCount - 1 - 1) * 10, SpriteStore.layout[24][56][3], 1);
            }
        }
        processPointerHits();
    }

    /**
     * indexItems.length / 10 is integer division, so 25 items give 2 rows and fewer than 10 give
     * none. Rows come from layout row 22 starting at entry 11.
     */
    private void addIndexedRows() {
        // case 45
        setPanelFlags(false, true);
        updateOverlays();
        for (int i = 0; i < SpriteStore.indexItems.length / 10; i++) {
            addSpriteRegion(SpriteStore.sprites[30], 3, SpriteStore.layout[22][i + 11][2], SpriteStore.layout[22][i + 11][3]);
        }
    }

    private void refreshIndexedRows() {
        processPointerHits();
        hitTestRegions();
    }

    private void addRowSet() {
        // case 46
        setPanelFlags(false, true);
        updateOverlays();
        setSpriteButton(4, SpriteStore.sprites[36], 72,
                        SpriteStore.layout[23][38][2],
                        SpriteStore.layout[23][38][3],
                        1);
        setSpriteButton(6, SpriteStore.sprites[36], 70,
                        SpriteStore.layout[23][39][2],
                        SpriteStore.layout[23][39][3],
                        1);
        setSpriteButton(5, SpriteStore.sprites[42], 0,
                        SpriteStore.layout[23][32][2],
                        SpriteStore.layout[23][32][3],
                        1);
    }

    private void refreshRowSet() {
        processPointerHits();
    }

    private void addClearButtons() {
        // case 50
        setPanelFlags(false, true);
        updateOverlays();
        resetRegions();
    }

    /**
     * The regions are built once, guarded by SpriteStore.screenLoaded; this method sets that flag
     * and the screen-change step does not reset it. finishDraw and the two resetPage calls still
     * run on every refresh frame.
     */
    private void buildFirstLoad() {
        // case 50
        if (!SpriteStore.screenLoaded) {
            resetRegions();
            for (int i = 0; i < 5; i++) {
                addSpriteRegion(SpriteStore.sprites[30], 3,
                    SpriteStore.layout[20][i + 11][2],
                    SpriteStore.layout[20][i + 11][3]);
            }
            SpriteStore.screenLoaded = true;
        }
        processPointerHits();
        hitTestRegions();
        SpriteStore.finishDraw();
        SpriteStore.resetPage(10);
        SpriteStore.resetPage(12);
    }

    private void addResetOverlay() {
        // case 49
        setPanelFlags(false, true);
        updateOverlays();
        resetRegions();
    }

    /**
     * Uses the same one-time guard as buildFirstLoad: buttons 2, 8 and 5 are disabled and nine
     * regions from layout row 21 entries 21 to 29 are added. A release on region k sets
     * SpriteStore.pageIndex to k and pageStart to k * 6, so region 4 starts at 24.
     */
    private void buildPatternGrid() {
        // case 49 (9 cells)
        if (!SpriteStore.screenLoaded) {
            clearButtonState(2);
            clearButtonState(8);
            clearButtonState(5);
            clearButtonState(5);
            resetRegions();
            for (int i = 0; i < 9; i++) {
                addSpriteRegion(SpriteStore.sprites[36], 65,
                    SpriteStore.layout[21][i + 21][2],
                    SpriteStore.layout[21][i + 21][3]);
            }
            SpriteStore.screenLoaded = true;
        }
        processPointerHits();
        hitTestRegions();
    }

    private void addSplashButtons() {
        // case 51
        addSpriteRegion(SpriteStore.sprites[9], 2, SpriteStore.layout[32][4][2], SpriteStore.layout[32][4][3]);
        addSpriteRegion(SpriteStore.sprites[9], 2, SpriteStore.layout[32][5][2], SpriteStore.layout[32][5][3]);
    }

    private void refreshSplash() {
        processPointerHits();
        hitTestRegions();
    }

    private void addInfoButtons() {
        // case 8
        addSpriteRegion(SpriteStore.sprites[9], 2, SpriteStore.layout[32][4][2], SpriteStore.layout[32][4][3]);
        addSpriteRegion(SpriteStore.sprites[9], 2, SpriteStore.layout[32][5][2], SpriteStore.layout[32][5][3]);
    }

    private void refreshInfo() {
        processPointerHits();
        hitTestRegions();
    }

    private void addLinkButtons() {
        // case 5
        addSpriteRegion(SpriteStore.sprites[9], 2, SpriteStore.layout[32][4][2], SpriteStore.layout[32][4][3]);
        addSpriteRegion(SpriteStore.sprites[9], 2, SpriteStore.layout[32][5][2], SpriteStore.layout[32][5][3]);
    }

    private void refreshLinks() {
        processPointerHits();
        hitTestRegions();
    }

    private void addCreditButtons() {
        // case 3
        addSpriteRegion(SpriteStore.sprites[9], 2, SpriteStore.layout[32][4][2], SpriteStore.layout[32][4][3]);
        addSpriteRegion(SpriteStore.sprites[9], 2, SpriteStore.layout[32][5][2], SpriteStore.layout[32][5][3]);
    }

    private void refreshCredits() {
        processPointerHits();
        hitTestRegions();
    }

    private void addStartPrompt() {
        // case 12
        setButton(5, 0, 0, 400, 240, 0);
    }

    private void refreshStartPrompt() {
        processPointerHits();
    }

    private void addQuitPrompt() {
        // case 44
        setButton(5, 0, 0, 400, 240, 0);
    }

    private void refreshQuitPrompt() {
        processPointerHits();
    }

    /**
     * Screen 9 adds no regions. Button 5 becomes a full-screen held key on any refresh frame where
     * SpriteStore.isActive() returns true, and stays enabled until the next screen change.
     */
    private void refreshWithCheck() {
        // case 9
        if (SpriteStore.isActive()) {
            setButton(5, 0, 0, 400, 240, 0);
        }
        processPointerHits();
    }

    private void addNotesButtons() {
        // case 4
        addSpriteRegion(SpriteStore.sprites[9], 2, SpriteStore.layout[32][4][2], SpriteStore.layout[32][4][3]);
        addSpriteRegion(SpriteStore.sprites[9], 2, SpriteStore.layout[32][5][2], SpriteStore.layout[32][5][3]);
    }

    private void refreshNotes() {
        processPointerHits();
        hitTestRegions();
    }

    // rotates a point by 90 degrees on the 240-pixel-high screen
    private static int[] transformPoint(int x, int y) {
        // (0, 0) maps to (0, 240) and (240, 0) maps to (0, 0). A new two-element array is returned
        // on every call.
        int[] buf = new int[2];
        buf[0] = y;
        buf[1] = 240 - x;
        return buf;
    }

    /**
     * Requires host to have been set by constructing the instance. The flag brackets only this
     * single call.
     */
    private static void pressKey(int key) {
        injectingKey = true;
        host.keyPressed(key);
        injectingKey = false;
    }

    private static void flushInput() {
        Engine.flush();
    }

    private static void releaseKey(int key) {
        injectingKey = true;
        host.keyReleased(key);
        injectingKey = false;
    }

    /**
     * Moves the pointer to the -9999 sentinel. Setting idleFrames to -1 lets the refresh step run
     * in the same update, and pointerMode -1 stops both hit tests until a new pointer event
     * arrives.
     */
    private void resetPointer() {
        pointerY = -9999;
        pointerX = -9999;
        idleFrames = -1;
        pointerMode = -1;
    }

    /**
     * All three sources are checked even when the first already reports a change, so one call
     * consumes every pending value.
     */
    private boolean detectStateChange() {
        int screen;
        boolean result = false;
        if ((screen = SpriteStore.screen) != prevState) {
            prevState = screen;
            result = true;
        }
        if (-1 != pendingSelection) {
            pendingSelection = -1;
            result = true;
        }
        if (-1 != pendingFocus) {
            pendingFocus = -1;
            result = true;
        }
        return result;
    }

    @Override
    public final void update() {
        // Nothing else in update runs during the countdown, including releasing held keys and
        // detecting screen changes.
        if (repeating) {
            repeatCountdown--;
            if (repeatCountdown >= 0) {
                return;
            }
            repeating = false;
            if (repeatAction == 1) {
                applyPendingAction();
            } else if (repeatAction == 2) {
                restoreSavedKey();
            }
        }
        // Releases keys queued on the previous frame. When any key was held, pointerMode is
        // cleared too, so a pointer event recorded since then is dropped rather than hit-tested.
        for (int j = 0; j < 14; j++) {
            if (keyHeld[j]) {
                releaseKey(buttons[j][4]);
                pointerMode = -1;
                keyHeld[j] = false;
            }
        }
        changed = detectStateChange();
        if (changed) {
            // On a screen change this clears the pointer, the regions and the button table
            // (keeping key codes), flushes input, hides both panels and zeroes every state; the
            // case below then adds the new screen's items. An exception stops the remaining steps
            // but is swallowed, and the switch still runs.
            try {
                resetPointer();
                resetRegions();
                clearButtonTable();
                resetScratch();
                flushInput();
                setPanelFlags(false, false);
                resetAllButtons();
            } catch (Exception e) {}
        } else {
            // Because resetPointer left this at -1, decrementing keeps it negative and the refresh
            // steps keep running on later frames.
            idleFrames--;
        }
        // Screens without a case, such as 23, get no buttons or regions after the reset above. For
        // screen 3, the change frame runs addCreditButtons to add regions 0 and 1, and
        // updateOverlays disables buttons 12 and 13. idleFrames is -1, so refreshCredits runs in
        // the same update but returns at once because pointerMode is -1.
        switch (prevState) {
            case 3:
                if (changed) {
                    firstFrame = false;
                    addCreditButtons();
                    updateOverlays();
                }
                if (idleFrames < 0) {
                    refreshCredits();
                    return;
                }
                break;
            case 4:
                if (changed) {
                    firstFrame = false;
                    addNotesButtons();
                    updateOverlays();
                }
                if (idleFrames < 0) {
                    refreshNotes();
                }
                break;
            case 5:
                if (changed) {
                    firstFrame = false;
                    addLinkButtons();
                    updateOverlays();
                }
                if (idleFrames < 0) {
                    refreshLinks();
                    return;
                }
                break;
            case 6:
                if (changed) {
                    firstFrame = false;
                    addRowButtons();
                    updateOverlays();
                }
                if (idleFrames < 0) {
                    updateAndHitTest();
                    return;
                }
                break;
            case 7:
                if (changed) {
                    firstFrame = false;
                    addPanelButtons();
                    updateOverlays();
                }
                if (idleFrames < 0) {
                    refreshHitTest();
                    return;
                }
                break;
            case 8:
                if (changed) {
                    firstFrame = false;
                    addInfoButtons();
                    updateOverlays();
                }
                if (idleFrames < 0) {
                    refreshInfo();
                    return;
                }
                break;
            case 9:
                // Screen 9's build step sets only the overlay buttons; its button 5 comes from
                // refreshWithCheck.
                if (changed) {
                    firstFrame = false;
                    updateOverlays();
                }
                if (idleFrames < 0) {
                    refreshWithCheck();
                    return;
                }
                break;
            case 12:
                if (changed) {
                    firstFrame = false;
                    addStartPrompt();
                    updateOverlays();
                }
                if (idleFrames < 0) {
                    refreshStartPrompt();
                    return;
                }
                break;
            case 13:
                if (changed) {
                    firstFrame = false;
                    addCounter();
                    updateOverlays();
                }
                if (idleFrames < 0) {
                    refreshCounter();
                    return;
                }
                break;
            case 14:
                if (changed) {
                    firstFrame = false;
                    addTimerRow();
                    updateOverlays();
                }
                if (idleFrames < 0) {
                    refreshTimerRow();
                    return;
                }
                break;
            case 15:
                if (changed) {
                    firstFrame = false;
                    buildKeyboardLayout();
                    updateOverlays();
                }
                if (idleFrames < 0) {
                    refreshKeyboardLayout();
                    return;
                }
                break;
            case 16:
                if (changed) {
                    firstFrame = false;
                    addGridButtons();
                    updateOverlays();
                }
                if (idleFrames < 0) {
                    refreshGridButtons();
                    return;
                }
                break;
            case 17:
                if (changed) {
                    firstFrame = false;
                    addOverlay();
                    updateOverlays();
                }
                // buildOptionsPanel runs on every refresh frame rather than once at the change, so
                // its buttons track SpriteStore.fullscreen and helpShown as they change.
                if (idleFrames < 0) {
                    buildOptionsPanel();
                    return;
                }
                break;
            case 18:
                if (changed) {
                    firstFrame = false;
                    addKeyHint();
                    updateOverlays();
                }
                if (idleFrames < 0) {
                    refreshKeyHint();
                    return;
                }
                break;
            case 19:
                if (changed) {
                    firstFrame = false;
                    addResetButtons();
                    updateOverlays();
                }
                if (idleFrames < 0) {
                    buildFiveRow();
                    return;
                }
                break;
            case 20:
                if (changed) {
                    firstFrame = false;
                    addTwoButtons();
                    updateOverlays();
                }
                if (idleFrames < 0) {
                    refreshTwoButtons();
                    return;
                }
                break;
            case 21:
                if (changed) {
                    firstFrame = false;
                    addWideButtons();
                    updateOverlays();
                }
                if (idleFrames < 0) {
                    refreshWideButtons();
                    return;
                }
                break;
            case 22:
                if (changed) {
                    firstFrame = false;
                    addCenteredLabel();
                    updateOverlays();
                }
                if (idleFrames < 0) {
                    refreshCenteredLabel();
                    return;
                }
                break;
            case 24:
                if (changed) {
                    firstFrame = false;
                    buildUrlList();
                    updateOverlays();
                }
                if (idleFrames < 0) {
                    refreshUrlList();
                    return;
                }
                break;
            case 25:
                if (changed) {
                    firstFrame = false;
                    addPlainOverlay();
                    updateOverlays();
                }
                if (idleFrames < 0) {
                    buildCountList();
                    return;
                }
                break;
            case 26:
                if (changed) {
                    firstFrame = false;
                    addPairButtons();
                    updateOverlays();
                }
                if (idleFrames < 0) {
                    refreshPairButtons();
                    return;
                }
                break;
            case 27:
                if (changed) {
                    firstFrame = false;
                    addSimpleButton();
                    updateOverlays();
                }
                if (idleFrames < 0) {
                    refreshSimpleButton();
                    return;
                }
                break;
            case 28:
                if (changed) {
                    firstFrame = false;
                    addAltButton();
                    updateOverlays();
                }
                if (idleFrames < 0) {
                    refreshAltButton();
                    return;
                }
                break;
            case 29:
                if (changed) {
                    firstFrame = false;
                    addBufferedReset();
                    updateOverlays();
                }
                if (idleFrames < 0) {
                    // buildBranchScreen runs on every refresh frame, so a change of
                    // SpriteStore.branchMode switches the button set without a screen change.
                    buildBranchScreen();
                    return;
                }
                break;
            case 30:
                if (changed) {
                    firstFrame = false;
                    updateOverlays();
                }
                if (idleFrames < 0) {
                    refreshMenu();
                    return;
                }
                break;
            case 31:
                if (changed) {
                    firstFrame = false;
                    addConfirmButtons();
                    updateOverlays();
                }
                if (idleFrames < 0) {
                    updateOptionToggle();
                    return;
                }
                break;
            case 32:
                if (changed) {
                    firstFrame = false;
                    addDialogButtons();
                    updateOverlays();
                }
                if (idleFrames < 0) {
                    updateToggleButton();
                    return;
                }
                break;
            case 33:
                if (changed) {
                    firstFrame = false;
                    addExitButton();
                    updateOverlays();
                }
                if (idleFrames < 0) {
                    updateExitToggle();
                    return;
                }
                break;
            case 34:
                if (changed) {
                    firstFrame = false;
                    addHelpButton();
                    updateOverlays();
                }
                if (idleFrames < 0) {
                    updateHelpToggle();
                    return;
                }
                break;
            case 35:
                if (changed) {
                    firstFrame = false;
                    addMenuButtons();
                    updateOverlays();
                }
                if (idleFrames < 0) {
                    refreshStates();
                    return;
                }
                break;
            case 36:
                if (changed) {
                    firstFrame = false;
                    addBackButton();
                    updateOverlays();
                }
                if (idleFrames < 0) {
                    refreshBackState();
                    return;
                }
                break;
            case 37:
                if (changed) {
                    firstFrame = false;
                    addScrollButtons();
                    updateOverlays();
                }
                if (idleFrames < 0) {
                    refreshScrollHit();
                    return;
                }
                break;
            case 38:
                if (changed) {
                    firstFrame = false;
                    addTabButtons();
                    updateOverlays();
                }
                if (idleFrames < 0) {
                    refreshTouchAndHit();
                    return;
                }
                break;
            case 39:
                if (changed) {
                    firstFrame = false;
                    addSettingsButton();
                    updateOverlays();
                }
                if (idleFrames < 0) {
                    updateSoundToggle();
                    return;
                }
                break;
            case 40:
                if (changed) {
                    firstFrame = false;
                    addHeaderButtons();
                    updateOverlays();
                }
                if (idleFrames < 0) {
                    updateHeaderToggle();
                    return;
                }
                break;
            case 41:
                if (changed) {
                    firstFrame = false;
                    addFooterButtons();
                    updateOverlays();
                }
                if (idleFrames < 0) {
                    updateFooterToggle();
                    return;
                }
                break;
            case 42:
                if (changed) {
                    firstFrame = false;
                    addFullscreenButton();
                    updateOverlays();
                }
                if (idleFrames < 0) {
                    updateButtonStates();
                    return;
                }
                break;
            case 43:
                if (changed) {
                    firstFrame = false;
                    addBackdrop();
                    updateOverlays();
                }
                if (idleFrames < 0) {
                    refreshButtonStates();
                    return;
                }
                break;
            case 44:
                if (changed) {
                    firstFrame = false;
                    addQuitPrompt();
                    updateOverlays();
                }
                if (idleFrames < 0) {
                    refreshQuitPrompt();
                    return;
                }
                break;
            case 45:
                if (changed) {
                    firstFrame = false;
                    addIndexedRows();
                    updateOverlays();
                }
                if (idleFrames < 0) {
                    refreshIndexedRows();
                    return;
                }
                break;
            case 46:
                if (changed) {
                    firstFrame = false;
                    addRowSet();
                    updateOverlays();
                }
                if (idleFrames < 0) {
                    refreshRowSet();
                    return;
                }
                break;
            case 47:
                if (changed) {
                    firstFrame = false;
                    addSpriteSlot();
                    updateOverlays();
                }
                if (idleFrames < 0) {
                    refreshSpriteSlot();
                    return;
                }
                break;
            case 48:
                if (changed) {
                    firstFrame = false;
                    addListRows();
                    updateOverlays();
                }
                if (idleFrames < 0) {
                    refreshListRows();
                    return;
                }
                break;
            case 49:
                if (changed) {
                    firstFrame = false;
                    addResetOverlay();
                    updateOverlays();
                }
                if (idleFrames < 0) {
                    buildPatternGrid();
                    return;
                }
                break;
            case 50:
                if (changed) {
                    firstFrame = false;
                    addClearButtons();
                    updateOverlays();
                }
                if (idleFrames < 0) {
                    buildFirstLoad();
                    return;
                }
                break;
            case 51:
                if (changed) {
                    firstFrame = false;
                    addSplashButtons();
                    updateOverlays();
                }
                if (idleFrames < 0) {
                    refreshSplash();
                    return;
                }
                break;
            case 52:
                if (changed) {
                    firstFrame = false;
                    addStartButtons();
                    updateOverlays();
                }
                if (idleFrames < 0) {
                    buildCharacterSelect();
                    return;
                }
                break;
            case 53:
                if (changed) {
                    firstFrame = false;
                    resetOnly();
                    updateOverlays();
                }
                if (idleFrames < 0) {
                    buildMapSelect();
                    return;
                }
                break;
            case 54:
                if (changed) {
                    firstFrame = false;
                    buildLevelGrid();
                    updateOverlays();
                }
                if (idleFrames < 0) {
                    buildLevelStatus();
                    return;
                }
                break;
            case 55:
                if (changed) {
                    firstFrame = false;
                    addCursorButton();
                    updateOverlays();
                }
                if (idleFrames < 0) {
                    refreshCursor();
                    return;
                }
                break;
        }
    }

    /**
     * Finds the first row whose key code matches; region key 53 maps to button 5. A key with no
     * matching row queues nothing, so no keyReleased follows its keyPressed.
     */
    private void queueKeyHold(int key) {
        for (int i = 0; i < 14; i++) {
            if (buttons[i][4] == key) {
                keyHeld[i] = true;
                return;
            }
        }
    }

    /**
     * Requires activeButton to be set. With pendingFlags 7 it presses, clears the pointer, sets
     * the state to activeValue and queues the release: the same steps the undelayed path takes at
     * once.
     */
    private void applyPendingAction() {
        int button = activeButton;
        pressKey(buttons[button][4]);
        if ((pendingFlags & 1) != 0) {
            resetPointer();
        }
        if ((pendingFlags & 2) != 0) {
            buttons[button][5] = activeValue;
        }
        if ((pendingFlags & 4) != 0) {
            queueKeyHold(buttons[button][4]);
        }
    }

    /**
     * State 0 makes processPointerHits skip the button; bounds and type are left in place.
     */
    private static void clearButtonState(int index) {
        buttons[index][5] = 0;
    }

    /**
     * This always sets the enabled state to 1. The type is 0 for a held key, 1 to fire on release
     * and 2 to fire on press.
     */
    private static void setButton(int index, int x, int y, int w, int h, int type) {
        buttons[index][0] = x;
        buttons[index][1] = y;
        buttons[index][2] = w;
        buttons[index][3] = h;
        buttons[index][5] = 1;
        buttons[index][6] = type;
    }

    /**
     * Shorthand for a fire-on-release (type 1) button.
     */
    private void addButton(int index, int x, int y, int w, int h) {
        setButton(index, x, y, w, h, 1);
    }

    /**
     * If the frame has parts, the first part's offset rectangle is added to (x, y). Otherwise
     * getBounds is read as left, top, right and bottom and turned into width and height, so bounds
     * (10, 20, 60, 45) give a 50 by 25 button at (10, 20).
     */
    private void setSpriteButton(int keyIndex, SpriteData sprite, int frame, int x, int y, int type) {
        int[] buf = new int[4];
        sprite.getBounds(buf, frame, x, y, 0);
        if (sprite.getPartCount(frame) > 0) {
            int[] sub = new int[4];
            sprite.getOffset(frame, 0, sub, 0);
            buf[0] = x + sub[0];
            buf[1] = y + sub[1];
            buf[2] = sub[2];
            buf[3] = sub[3];
        } else {
            int[] sub = new int[4];
            sprite.getBounds(sub, frame, x, y, 0);
            buf[0] = sub[0];
            buf[1] = sub[1];
            buf[2] = sub[2] - sub[0];
            buf[3] = sub[3] - sub[1];
        }
        setButton(keyIndex, buf[0], buf[1], buf[2], buf[3], type);
    }

    /**
     * Zeroes only the state column; bounds, type and key code stay.
     */
    private void resetAllButtons() {
        for (int i = 0; i < buttons.length; i++) {
            clearButtonState(i);
        }
    }

    /**
     * All 14 rows are tested against one saved position, so overlapping enabled buttons can all
     * change state from one event. When a button fires without a delay it clears pointerMode, and
     * later rows then see -1 and do not fire.
     */
    private void processPointerHits() {
        int px = pointerX;
        int py = pointerY;
        if (pointerMode == -1) {
            return;
        }
        for (int i = 0; i < buttons.length; i++) {
            // States: 0 disabled, 1 enabled and idle, 2 pressed under the pointer.
            boolean active = buttons[i][5] > 0;
            if (active) {
                switch (buttons[i][6]) {
                    case 0:
                        // A type 0 button is a held key: it is pressed on contact, released when
                        // the pointer leaves it, and released at once on a release over it. The
                        // bounds test includes the right and bottom edges (x <= x + w), unlike
                        // hitTestRegions, which excludes them.
                        if (px >= buttons[i][0] && px <= buttons[i][0] + buttons[i][2] && py >= buttons[i][1] && py <= buttons[i][1] + buttons[i][3]) {
                            // A release over a type 0 button sends keyReleased even if no press
                            // was seen there, for example when a press and a release arrive
                            // between two updates.
                            if (pointerMode == 1) {
                                releaseKey(buttons[i][4]);
                                pointerMode = -1;
                                buttons[i][5] = 1;
                                resetPointer();
                            } else if (pointerMode == 2 || pointerMode == 0) {
                                // Pressing is skipped when the state is already 2 so that repeated
                                // press or drag events over the same button send one
                                // keyPressed, not one per event.
                                if (buttons[i][5] != 2) {
                                    pressKey(buttons[i][4]);
                                }
                                buttons[i][5] = 2;
                            }
                        } else {
                            // Leaving the button while it is pressed releases its key; a button
                            // that was not pressed just returns to state 1.
                            if (buttons[i][5] == 2) {
                                releaseKey(buttons[i][4]);
                            }
                            buttons[i][5] = 1;
                        }
                        break;
                    // A type 1 button fires on the release (pointerMode 1) and only shows as
                    // pressed (state 2) on press or drag events.
                    case 1:
                        if (px >= buttons[i][0] && px <= buttons[i][0] + buttons[i][2] && py >= buttons[i][1] && py <= buttons[i][1] + buttons[i][3]) {
                            if (pointerMode == 1) {
                                // A positive delay in column 7 defers the press through the
                                // countdown in update, so a delay of 3 fires on the fourth update.
                                // pendingFlags 7 makes applyPendingAction repeat the steps of the
                                // undelayed branch.
                                if (buttons[i][7] > 0) {
                                    repeating = true;
                                    repeatAction = 1;
                                    repeatCountdown = buttons[i][7];
                                    activeButton = i;
                                    activeValue = 1;
                                    pendingFlags = 7;
                                } else {
                                    // The key is pressed now and queued, so keyReleased comes at
                                    // the start of the next update.
                                    pressKey(buttons[i][4]);
                                    resetPointer();
                                    buttons[i][5] = 1;
                                    queueKeyHold(buttons[i][4]);
                                }
                            } else if (pointerMode == 2 || pointerMode == 0) {
                                buttons[i][5] = 2;
                            }
                        } else {
                            buttons[i][5] = 1;
                        }
                        break;
                    // A type 2 button fires on the press event itself rather than on the release.
                    case 2:
                        if (px >= buttons[i][0] && px <= buttons[i][0] + buttons[i][2] && py >= buttons[i][1] && py <= buttons[i][1] + buttons[i][3]) {
                            // Without a delay, pressKey runs and resetPointer sets pointerMode to
                            // -1, so the check below leaves the state at 1. With a delay
                            // pointerMode stays 2, and the button shows as pressed until the
                            // countdown ends.
                            if (pointerMode == 2) {
                                if (buttons[i][7] > 0) {
                                    repeating = true;
                                    repeatAction = 1;
                                    repeatCountdown = buttons[i][7];
                                    activeButton = i;
                                    activeValue = 1;
                                    pendingFlags = 7;
                                } else {
                                    pressKey(buttons[i][4]);
                                    resetPointer();
                                    queueKeyHold(buttons[i][4]);
                                    buttons[i][5] = 1;
                                }
                            }
                            if (pointerMode == 2 || pointerMode == 0) {
                                buttons[i][5] = 2;
                            }
                        } else {
                            buttons[i][5] = 1;
                        }
                        break;
                }
            }
        }
    }

    /**
     * True only for state 2, which processPointerHits sets while a press or drag is over an
     * enabled button of any type.
     */
    public static boolean isButtonPressed(int index) {
        if (buttons[index][5] == 2) {
            return true;
        }
        return false;
    }

    /**
     * Column 4 is kept so each row's key code survives a screen change. Bounds, type, state and
     * delay all become 0.
     */
    private static void clearButtonTable() {
        for (int i = 0; i < buttons.length; i++) {
            for (int j = 0; j < buttons[i].length; j++) {
                if (j != 4) {
                    buttons[i][j] = 0;
                }
            }
        }
    }

    /**
     * The array is not cleared; a count of 0 is enough because hitTestRegions reads only the first
     * regionCount entries.
     */
    private void resetRegions() {
        regionCount = 0;
        regionCursor = 0;
        hoveredRegion = -1;
    }

    private void addRegion(int x, int y, int w, int h, int key) {
        // At most 20 regions fit in the 100-int table. Further additions are silently dropped. The
        // stored key is always 53, whatever key is passed in.
        if (regionCount < 20) {
            // The third region (count 2) is written at base 10, indexes 10 to 14.
            int base = regionCount * 5;
            regions[base]     = x;
            regions[base + 1] = y;
            regions[base + 2] = w;
            regions[base + 3] = h;
            regions[base + 4] = 53;
            regionCount++;
        }
    }

    /**
     * Uses the same rectangle rules as setSpriteButton, but stores the result as a region.
     */
    private void addSpriteRegion(SpriteData sprite, int frame, int x, int y) {
        int[] buf = new int[4];
        sprite.getBounds(buf, frame, x, y, 0);
        if (sprite.getPartCount(frame) > 0) {
            int[] sub = new int[4];
            sprite.getOffset(frame, 0, sub, 0);
            buf[0] = x + sub[0];
            buf[1] = y + sub[1];
            buf[2] = sub[2];
            buf[3] = sub[3];
        } else {
            int[] sub = new int[4];
            sprite.getBounds(sub, frame, x, y, 0);
            buf[0] = sub[0];
            buf[1] = sub[1];
            buf[2] = sub[2] - sub[0];
            buf[3] = sub[3] - sub[1];
        }
        addRegion(buf[0], buf[1], buf[2], buf[3], 53);
    }

    // Finds the region under the pointer and updates the screen's selection; returns its index or -1.
    private int hitTestRegions() {
        // Reads the position left by the pointer handlers. processPointerHits runs first in every
        // refresh, and if it cleared pointerMode nothing happens here.
        int px = pointerX;
        int py = pointerY;
        if (pointerMode == -1) {
            return -1;
        }
        int hit = -1;
        int offset = 0;
        for (int k = 0; k < regionCount; k++) {
            int rx = regions[offset];
            int ry = regions[offset + 1];
            int rw = regions[offset + 2];
            int rh = regions[offset + 3];
            offset += 5;
            // Bounds are half-open and the first match in insertion order wins. A region at (100,
            // 50) of size 40 by 20 covers x 100 to 139 and y 50 to 69, and where regions overlap
            // the earlier one is hit.
            if (px >= rx && py >= ry && px < rx + rw && py < ry + rh) {
                hit = k;
                break;
            }
        }
        if (hit >= 0) {
            // Press and drag (modes 2 and 0) only record a hover and a tentative selection. The
            // key is sent only on the release (mode 1) that lands on the same region that was
            // hovered.
            switch (pointerMode) {
                case 0:
                case 2: {
                    // hoveredRegion is what a later release is compared against. pressedIndex is
                    // cleared after an accepted release or a miss.
                    hoveredRegion = hit;
                    int index = hit;
                    SpriteStore.pressedIndex = hit;
                    int screen = SpriteStore.screen;
                    if (screen == 3 || screen == 4) {
                        if (index == 0) {
                            SpriteStore.firstOption = true;
                        } else if (index == 1) {
                            SpriteStore.firstOption = false;
                        }
                    } else if (screen == 22 || screen == 15) {
                        SpriteStore.highlightIndex = index;
                    } else if (screen == 19) {
                        SpriteStore.choiceIndex = index;
                    } else if (screen == 45) {
                        // On screens 45, 50, 48, 16 and 29 a press only raises focusChanged when
                        // it lands on a row other than the current one; the stored index changes
                        // on the release. With rowIndex 2, a press on row 4 raises focusChanged
                        // and leaves rowIndex at 2 until the release sets it to 4.
                        if (SpriteStore.rowIndex != index) {
                            SpriteStore.focusChanged = true;
                        } else {
                            SpriteStore.focusChanged = false;
                            SpriteStore.rowIndex = index;
                        }
                    } else if (screen == 50) {
                        if (SpriteStore.entryIndex != index) {
                            SpriteStore.focusChanged = true;
                        } else {
                            SpriteStore.focusChanged = false;
                            SpriteStore.entryIndex = index;
                        }
                    } else if (screen == 48 || screen == 16 || screen == 29) {
                        if (SpriteStore.listIndex != index) {
                            SpriteStore.focusChanged = true;
                        } else {
                            SpriteStore.focusChanged = false;
                            SpriteStore.listIndex = index;
                        }
                    } else if (screen == 49) {
                        if (SpriteStore.pageIndex != index) {
                            SpriteStore.focusChanged = true;
                        } else {
                            SpriteStore.focusChanged = false;
                            SpriteStore.pageIndex = index;
                            SpriteStore.pageStart = index * 6;
                        }
                    } else if (screen == 52) {
                        // In wide mode regions 0 to 2 are slots and region 3 onward are sub-slots:
                        // region 4 means subSlot 1 and slotMode 5, and focusChanged is raised
                        // unless slotMode already equals index + 1. Otherwise regions 0 and 1 are
                        // slots, and region 3 means subSlot 1 and slotMode 5, compared against
                        // index + 2. In wide mode region 2 is ignored while isSlotBlocked returns
                        // true.
                        if (SpriteStore.wideMode) {
                            if (index != 2 || !SpriteStore.isSlotBlocked()) {
                                if (index < 3) {
                                    SpriteStore.selectedSlot = index;
                                    SpriteStore.slotMode = 0;
                                } else if (SpriteStore.slotMode != index + 1) {
                                    SpriteStore.focusChanged = true;
                                } else {
                                    SpriteStore.focusChanged = false;
                                    SpriteStore.subSlot = index - 3;
                                    SpriteStore.slotMode = 4 + SpriteStore.subSlot;
                                }
                            }
                        } else if (index < 2) {
                            SpriteStore.selectedSlot = index;
                            SpriteStore.slotMode = 0;
                        } else if (SpriteStore.slotMode != index + 2) {
                            SpriteStore.focusChanged = true;
                        } else {
                            SpriteStore.focusChanged = false;
                            SpriteStore.subSlot = index - 2;
                            SpriteStore.slotMode = 4 + SpriteStore.subSlot;
                        }
                    } else {
                        SpriteStore.cursorIndex = index;
                    }
                    break;
                }
                case 1:
                    // The release is only accepted when it lands on the region that was hovered at
                    // press time. Any other release target clears the pointer without sending a
                    // key.
                    if (hoveredRegion == hit) {
                        // This second check uses strict bounds on all four sides. A release
                        // exactly on a region's left or top edge passes the first test but sends
                        // no key here.
                        int rx = regions[hit * 5];
                        int ry = regions[hit * 5 + 1];
                        int rw = regions[hit * 5 + 2];
                        int rh = regions[hit * 5 + 3];
                        if (pointerX > rx && pointerY > ry && pointerX < rx + rw && pointerY < ry + rh) {
                            int index = hit;
                            apply: {
                                int screen = SpriteStore.screen;
                                if (screen == 3 || screen == 4) {
                                    if (index == 0) {
                                        SpriteStore.firstOption = true;
                                    } else if (index == 1) {
                                        SpriteStore.firstOption = false;
                                    }
                                } else if (screen == 22 || screen == 15) {
                                    SpriteStore.highlightIndex = index;
                                } else if (screen == 19) {
                                    SpriteStore.choiceIndex = index;
                                } else if (screen == 45) {
                                    SpriteStore.rowIndex = index;
                                } else if (screen == 50) {
                                    if (SpriteStore.entryIndex != index) {
                                        // onSelectionChange is called only when the release picks
                                        // a different entry, and before the new index is stored.
                                        SpriteStore.onSelectionChange();
                                    }
                                    SpriteStore.entryIndex = index;
                                } else if (screen == 48 || screen == 16) {
                                    SpriteStore.listIndex = index;
                                } else if (screen == 29) {
                                    // Screen 29 adds the list offset: an offset of 6 and region 2
                                    // give listIndex 8.
                                    SpriteStore.listIndex = SpriteStore.listOffset + index;
                                } else if (screen == 49) {
                                    if (SpriteStore.pageIndex != index) {
                                        SpriteStore.onSelectionChange();
                                    }
                                    SpriteStore.pageIndex = index;
                                    SpriteStore.pageStart = index * 6;
                                } else if (screen == 52) {
                                    if (SpriteStore.wideMode) {
                                        // The labeled break skips the selection update and the
                                        // pressedIndex reset. The key below is still pressed
                                        // because it sits after the labeled block.
                                        if (index == 2 && SpriteStore.isSlotBlocked()) {
                                            // the selection stays as it is and keeps its pressed index
                                            break apply;
                                        }
                                        if (index < 3) {
                                            SpriteStore.selectedSlot = index;
                                            SpriteStore.slotMode = 0;
                                        } else {
                                            SpriteStore.subSlot = index - 3;
                                            SpriteStore.slotMode = 4 + SpriteStore.subSlot;
                                        }
                                    } else if (index < 2) {
                                        SpriteStore.selectedSlot = index;
                                        SpriteStore.slotMode = 0;
                                    } else {
                                        SpriteStore.subSlot = index - 2;
                                        SpriteStore.slotMode = 4 + SpriteStore.subSlot;
                                    }
                                } else {
                                    SpriteStore.cursorIndex = index;
                                }
                                SpriteStore.pressedIndex = -1;
                            }
                            // Regions store key 53, which queueKeyHold finds in button row 5. The
                            // key is released at the start of the next update, which also clears
                            // pointerMode.
                            pressKey(regions[hit * 5 + 4]);
                            queueKeyHold(regions[hit * 5 + 4]);
                        }
                        break;
                    }
                    // A release on a region other than the hovered one clears the pointer and
                    // sends no key; hoveredRegion keeps its value.
                    resetPointer();
                    break;
                default:
                    break;
            }
        } else {
            // A miss clears the selection of the current screen: highlightIndex on 22 and 15,
            // choiceIndex on 19, listIndex on 48, and cursorIndex elsewhere except screen 24,
            // which keeps its cursor. pointerMode is left as it was.
            if (SpriteStore.screen != 22 && SpriteStore.screen != 15) {
                if (SpriteStore.screen == 19) {
                    SpriteStore.choiceIndex = -1;
                } else if (SpriteStore.screen == 48) {
                    SpriteStore.listIndex = -1;
                } else if (SpriteStore.screen != 24) {
                    SpriteStore.cursorIndex = -1;
                }
            } else {
                SpriteStore.highlightIndex = -1;
            }
            SpriteStore.pressedIndex = -1;
        }
        return hit;
    }

    private void resetScratch() {
        scratch = 0;
    }

    /**
     * Runs when a countdown ends with repeatAction 2. The release follows at the next update only
     * if savedKey matches a row's key code.
     */
    private void restoreSavedKey() {
        pressKey(savedKey);
        queueKeyHold(savedKey);
    }

    /**
     * Rebuilds buttons 12 and 13 from the panel flags. Each call re-enables a shown panel button
     * with state 1, dropping any pressed state. On screens 35, 31, 39, 34, 41, 40, 33 and 32 the
     * left button uses frame 14 at layout row 10 entry 25; elsewhere it uses frame 4 at row 0
     * entry 5.
     */
    private void updateOverlays() {
        if (!clearedOverlay) {
            if (showLeft) {
                if (SpriteStore.screen == 35 || SpriteStore.screen == 31
                        || SpriteStore.screen == 39 || SpriteStore.screen == 34
                        || SpriteStore.screen == 41 || SpriteStore.screen == 40
                        || SpriteStore.screen == 33 || SpriteStore.screen == 32) {
                    setSpriteButton(12, SpriteStore.sprites[9], 14,
                                    SpriteStore.layout[10][25][2],
                                    SpriteStore.layout[10][25][3], 1);
                } else {
                    setSpriteButton(12, SpriteStore.sprites[9], 4,
                                    SpriteStore.layout[0][5][2],
                                    SpriteStore.layout[0][5][3], 1);
                }
            } else {
                clearButtonState(12);
            }
        } else if (showLeft) {
            // With clearedOverlay set, the left button becomes a zero-sized type 1 button at the
            // origin. Its inclusive bounds still match the single point (0, 0).
            addButton(12, 0, 0, 0, 0);
        } else {
            clearButtonState(12);
            // This is the only place clearedOverlay goes back to false: when the left panel is
            // hidden while it is set.
            clearedOverlay = false;
        }
        if (showRight) {
            setSpriteButton(13, SpriteStore.sprites[9], 4,
                            SpriteStore.layout[9][9][2],
                            SpriteStore.layout[9][9][3], 1);
        } else {
            clearButtonState(13);
        }
    }

    /**
     * Only stores the flags. Buttons 12 and 13 change at the next updateOverlays, so each build
     * calls that after setting them.
     */
    private void setPanelFlags(boolean left, boolean right) {
        showLeft  = left;
        showRight = right;
    }

    /**
     * Private, so instances come only from getInstance. host is static and assigned here, and the
     * pointer starts at the -9999 sentinel.
     */
    private MenuScreen(SpriteStore spriteStore) {
        host = spriteStore;
        pointerX = -9999;
        pointerY = -9999;
    }

    /**
     * Creates the instance on the first call. Later calls return it and ignore the argument, so
     * host stays the first SpriteStore passed.
     */
    public static MenuScreen getInstance(SpriteStore h) {
        if (instance == null) {
            instance = new MenuScreen(h);
        }
        return instance;
    }
}
