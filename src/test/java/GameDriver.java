import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;

import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

// Plays the real MIDlet in-process as a user would: keys in, the canvas's own state out.
final class GameDriver {
    /**
     * The digit codes are the MIDP numeric keys: 2 is 50, 8 is 56, 4 is 52, 6 is 54 and 5 is 53,
     * so UP, DOWN, LEFT, RIGHT and FIRE are the keypad 2, 8, 4, 6 and 5.
     */
    static final int UP = 50, DOWN = 56, LEFT = 52, RIGHT = 54, FIRE = 53, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    final MIDletAccess midlet;
    GameMidletCanvas canvas;
    final DisplayAccess display;

    GameDriver() throws Exception {
        MidpEnv.init();
        midlet = MidpEnv.start(AbsoluteSummerSports.class);
        display = MIDletBridge.getMIDletAccess(midlet.midlet).getDisplayAccess();
        final Display d = Display.getDisplay(midlet.midlet);
        // startApp can return before anything is current, so the canvas is read only once Display
        // has a displayable.
        waitFor("the canvas", 5000, new Condition() {
            public boolean holds() {
                return d.getCurrent() != null;
            }
        });
        // This cast fails if the first displayable made current is not the game canvas.
        canvas = (GameMidletCanvas) d.getCurrent();
    }

    interface Condition {
        boolean holds() throws Exception;
    }

    /**
     * Polls every 20 ms and checks once more before timing out. Exceptions from the condition
     * propagate unchanged. With ms 0 the condition is still checked once.
     */
    static void waitFor(String what, long ms, Condition c) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (!c.holds()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out waiting for " + what);
            Thread.sleep(20);
        }
    }

    void press(int key) throws Exception {
        display.keyPressed(key);
        // The 60 ms gaps let the game's loop see the key go down and then come up as separate
        // events.
        Thread.sleep(60);
        display.keyReleased(key);
        Thread.sleep(60);
    }

    void hold(int key, long ms) throws Exception {
        display.keyPressed(key);
        Thread.sleep(ms);
        display.keyReleased(key);
        Thread.sleep(60);
    }

    /**
     * getDeclaredField does not search superclasses, so type must be the class that declares the
     * field.
     */
    Object field(Object o, Class<?> type, String name) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    int state() throws Exception {
        return ((Integer) field(canvas, GameMidletCanvas.class, "state")).intValue();
    }

    BaseScreen screen() throws Exception {
        return (BaseScreen) field(canvas, GameMidletCanvas.class, "screen");
    }

    // the option list that is open on the current screen, or null
    char[] menu() throws Exception {
        BaseScreen s = screen();
        // Callers compare the returned array by identity with entries of Game.texts to tell which
        // list is open.
        return s != null && s.selecting > 0 ? s.input : null;
    }

    // presses a key again until the game has taken it (a key held while the game starts to wait is ignored)
    void pressUntil(int key, String what, Condition c) throws Exception {
        // Allows up to 8 presses, each followed by up to 75 × 20 ms = 1.5 s of waiting. That is
        // about 13 s in all before it fails. If the condition already holds, nothing is pressed.
        for (int tries = 0; !c.holds(); tries++) {
            if (tries == 8)
                throw new AssertionError("timed out waiting for " + what);
            press(key);
            for (int t = 0; t < 75 && !c.holds(); t++)
                Thread.sleep(20);
        }
    }

    // moves the open option list's cursor to a line and confirms it
    void choose(final char[] list, final int line) throws Exception {
        choose(list, line, new Condition() {
            public boolean holds() throws Exception {
                // By default the choice is done once this exact array is no longer the open list.
                return menu() != list;
            }
        });
    }

    void choose(final char[] list, final int line, Condition done) throws Exception {
        waitFor("the list", 10000, new Condition() {
            public boolean holds() throws Exception {
                return menu() == list;
            }
        });
        // Moves one line at a time and waits for each move before the next. The direction is
        // chosen again on every step, so an overshoot is walked back.
        while (screen().cursor != line) {
            final int from = screen().cursor;
            pressUntil(from < line ? DOWN : UP, "the cursor", new Condition() {
                public boolean holds() throws Exception {
                    return screen().cursor != from;
                }
            });
        }
        pressUntil(FIRE, "the choice", done);
    }

    // from a fresh start to the open main menu, English, no sound
    void startToMenu() throws Exception {
        // Either state may come first. FIRE is pressed only until state 15, so nothing is pressed
        // if 16 never shows.
        waitFor("the language picker or the story", 20000, new Condition() {
            public boolean holds() throws Exception {
                return state() == 16 || state() == 15;
            }
        });
        pressUntil(FIRE, "the story", new Condition() {
            public boolean holds() throws Exception {
                return state() == 15;
            }
        });
        pressUntil(FIRE, "the sound question", new Condition() {
            public boolean holds() throws Exception {
                return state() == 14;
            }
        });
        // SOFT_LEFT answers the sound question, which leaves the sound off.
        pressUntil(SOFT_LEFT, "the title", new Condition() {
            public boolean holds() throws Exception {
                return state() == 4 && screen() instanceof StageResult;
            }
        });
        pressUntil(FIRE, "the main menu", new Condition() {
            public boolean holds() throws Exception {
                return menu() == Game.texts[15];
            }
        });
    }

    // waits for an event to start, and passes its intro
    BaseScreen startEvent(final Class<?> type) throws Exception {
        waitFor("the event", 20000, new Condition() {
            public boolean holds() throws Exception {
                // The event must also have its canvas before FIRE is pressed, or the press can
                // land before it takes keys.
                return type.isInstance(screen()) && screen().phase == 0 && screen().canvas != null;
            }
        });
        final BaseScreen event = screen();
        pressUntil(FIRE, "the play", new Condition() {
            public boolean holds() throws Exception {
                return event.phase == 1;
            }
        });
        return event;
    }

    // ends the running event the way its own code does, with this result, and passes the result screen
    void endEvent(final BaseScreen event, int score, boolean qualified) throws Exception {
        // Nothing here sets phase; the wait below relies on setActive leading the event to phase
        // 2.
        event.score = score;
        event.setActive(qualified);
        waitFor("the result screen", 10000, new Condition() {
            public boolean holds() throws Exception {
                return event.phase == 2;
            }
        });
        pressUntil(FIRE, "the end of the event", new Condition() {
            public boolean holds() throws Exception {
                // Done as soon as the canvas holds any other screen object.
                return screen() != event;
            }
        });
    }

    // the carousel that is running, once it can take keys
    ItemCarousel carousel() throws Exception {
        waitFor("a carousel", 20000, new Condition() {
            public boolean holds() throws Exception {
                return screen() instanceof ItemCarousel && screen().state == 1;
            }
        });
        return (ItemCarousel) screen();
    }

    // the first result of an event is its record: the ceremony plays, 5 skips it; true if it was seen
    boolean ceremony() throws Exception {
        waitFor("the medal ceremony or what follows", 10000, new Condition() {
            public boolean holds() throws Exception {
                return state() == 17 || state() == 10 || screen() instanceof ItemCarousel;
            }
        });
        // Only state 17 counts as seen; in the other two outcomes the pressUntil below returns
        // without pressing.
        boolean seen = state() == 17;
        pressUntil(FIRE, "the end of the ceremony", new Condition() {
            public boolean holds() throws Exception {
                return state() != 17;
            }
        });
        return seen;
    }

    // the single event of this level and difficulty, from a fresh start, past its intro
    BaseScreen singleEvent(int level, int difficulty, Class<?> type) throws Exception {
        startToMenu();
        choose(Game.texts[15], 3);
        choose(Game.texts[18], level);
        choose(Game.texts[17], difficulty);
        return startEvent(type);
    }

    // the six rows of the result table are filled
    void assertResultRows() {
        for (int i = 0; i < 6; i++)
            org.junit.Assert.assertNotNull(Game.resultRows[i].rows);
    }

    // leaves the screen with this key until the main menu is open again
    void backToMenu(int key) throws Exception {
        pressUntil(key, "the main menu", new Condition() {
            public boolean holds() throws Exception {
                return menu() == Game.texts[15];
            }
        });
    }

    // opens the pause menu with this key, until this option list is open
    void pauseMenu(int key, final char[] list) throws Exception {
        pressUntil(key, "the pause menu", new Condition() {
            public boolean holds() throws Exception {
                return menu() == list;
            }
        });
    }

    // from the main menu: exit the game, yes, until it has let its packs go
    void exit() throws Exception {
        choose(Game.texts[15], 8);
        choose(Game.texts[21], 0);
        waitFor("the end", 10000, new Condition() {
            public boolean holds() throws Exception {
                // The game counts as ended once the resource reader's data array is null.
                return field(Game.resources, ResourceReader.class, "data") == null;
            }
        });
    }

    // a new championship of this level from a fresh start, with the athlete that many steps right
    void newChampionship(int level, int athleteSteps) throws Exception {
        startToMenu();
        choose(Game.texts[15], 0);
        choose(Game.texts[24], level);
        final ItemCarousel athletes = carousel();
        // Each RIGHT is a single 120 ms press; the carousel's position is not checked between
        // presses.
        for (int i = 0; i < athleteSteps; i++)
            press(RIGHT);
        pressUntil(FIRE, "the athlete", new Condition() {
            public boolean holds() throws Exception {
                // The athlete counts as taken once the carousel shows the difficulty.
                return athletes.showDifficulty;
            }
        });
    }

    // picks the first open event on the event carousel
    void chooseEvent() throws Exception {
        final ItemCarousel events = carousel();
        pressUntil(FIRE, "the event", new Condition() {
            public boolean holds() throws Exception {
                return screen() != events;
            }
        });
    }
}
