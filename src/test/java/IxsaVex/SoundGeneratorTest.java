/*
 * Drives the SoundGenerator MIDlet inside a windowless MicroEmulator and checks what its canvas
 * draws after key presses and menu commands. Before each test, start launches the MIDlet and takes
 * the current displayable as the canvas. The paint helper queues an action and then a repaint into
 * a RecordingGraphics on the emulator's event thread with callSerially. It waits up to ten seconds
 * and rethrows any error from that thread. Assertions read the drawn strings grouped by colour
 * constant, the filled rectangles, and private canvas fields reached by reflection; the MIDI test
 * also polls the synthesizer inside the canvas's player.
 */
package IxsaVex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.sound.midi.Synthesizer;
import javax.sound.midi.VoiceStatus;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Задачи SoundGenerator, запущенного в MicroEmulator без окна.
 */
public class SoundGeneratorTest {

    /** Цвета, которыми SoundGeneratorCanvas рисует ноты, значения снизу, помощь и ошибку. */
    static final int NOTE = 0x800000, VALUE = 0x000040, HELP = 0x5A5A00, ERROR = 0xC40000;

    /** Стрелки в MicroEmulator. */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

    private SoundGenerator midlet;
    /**
     * Assigned on the event thread by the first paint in start, so every later action sees the
     * canvas the MIDlet put on screen.
     */
    private SoundGeneratorCanvas canvas;

    /** Graphics, который запоминает тексты по цветам и залитые прямоугольники. */
    static class RecordingGraphics extends Graphics {
        /**
         * Last colour given to setColor; drawString files each text under it, so a text is grouped
         * by the colour active when it was drawn.
         */
        private int color;
        final Map<Integer, List<String>> texts = new HashMap<>();
        /**
         * One entry per filled rectangle, as lowercase hex colour without leading zeros plus
         * top-left corner, e.g. "55aaff@x,y"; width and height are dropped.
         */
        final List<String> fills = new ArrayList<>();

        public void setColor(int rgb) {
            color = rgb;
        }

        public void drawString(String text, int x, int y, int anchor) {
            texts.computeIfAbsent(color, c -> new ArrayList<>()).add(text);
        }

        public void fillRect(int x, int y, int width, int height) {
            fills.add(Integer.toHexString(color) + "@" + x + "," + y);
        }

        /**
         * Outlines are not recorded.
         */
        public void drawRect(int x, int y, int width, int height) {
        }

        /**
         * A colour never drawn yields a fresh empty list, so isEmpty assertions work without null
         * checks.
         */
        List<String> texts(int rgb) {
            return texts.getOrDefault(rgb, new ArrayList<>());
        }
    }

    /** Запуск MIDlet так же, как его запускает MicroEmulator; канва - то, что он показывает. */
    @Before
    public void start() throws Exception {
        Headless.main(new String[] { "--usesystemclassloader", "IxsaVex.SoundGenerator" });
        // The bridge reports the MIDlet that Headless just started, cast to the concrete class so
        // commandAction can be called on it.
        midlet = (SoundGenerator) MIDletBridge.getCurrentMIDlet();
        // The canvas is looked up inside the callback because canvas.paint runs right after the
        // action and needs the field already set.
        paint(() -> canvas = (SoundGeneratorCanvas) Display.getDisplay(midlet).getCurrent());
    }

    /** Выполнить действие и сразу отрисовать канву в потоке событий MicroEmulator. */
    private RecordingGraphics paint(Runnable action) throws Exception {
        RecordingGraphics g = new RecordingGraphics();
        // A one-slot array carries a throwable out of the lambda, which cannot assign a local.
        Throwable[] error = new Throwable[1];
        CountDownLatch done = new CountDownLatch(1);
        Display.getDisplay(midlet).callSerially(() -> {
            try {
                action.run();
                canvas.paint(g);
            } catch (Throwable e) {
                error[0] = e;
            }
            // Counted down after the catch, so the latch is released even when the action fails;
            // otherwise await would only return after the timeout.
            done.countDown();
        });
        assertTrue(done.await(10, TimeUnit.SECONDS));
        if (error[0] != null) {
            // The event-thread failure becomes the cause, keeping its stack trace in the test
            // report.
            throw new AssertionError(error[0]);
        }
        return g;
    }

    private RecordingGraphics paint() throws Exception {
        return paint(() -> { });
    }

    /** Нажать и отпустить клавишу. */
    private Runnable key(int code) {
        // Press and release together; tests that need a held note call keyPressed and keyReleased
        // in separate paints instead.
        return () -> {
            canvas.keyPressed(code);
            canvas.keyReleased(code);
        };
    }

    /** Выбрать в меню канвы команду по её названию. */
    private Runnable command(String label) throws Exception {
        // getCommands is reached by reflection with setAccessible, giving the commands attached to
        // the canvas in the order the list returns them.
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        commands.setAccessible(true);
        for (Object c : (List<?>) commands.invoke(canvas)) {
            Command command = (Command) c;
            if (command.getLabel().equals(label)) {
                // The command is found now, but commandAction only runs later inside paint, on the
                // event thread, as a menu choice would.
                return () -> midlet.commandAction(command, canvas);
            }
        }
        fail("Нет команды " + label);
        // Unreachable, since fail throws.
        return null;
    }

    private void run(Runnable action, int times) throws Exception {
        for (int i = 0; i < times; i++) {
            // Each repetition is its own paint, so the canvas is redrawn after every step.
            paint(action);
        }
    }

    /** Закрытое поле канвы, которое не рисуется. */
    private Object field(Object owner, String name) throws Exception {
        // getDeclaredField on the runtime class finds only fields declared by that exact class,
        // not inherited ones.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    @Test
    public void startShowsKeypadWithDiatonicNotes() throws Exception {
        assertEquals(Arrays.asList("C", "D", "E", "F", "G", "A", "B", "C", "D", "E", "F", "G"), paint().texts(NOTE));
        assertEquals(Arrays.asList("0", "0", ""), paint().texts(VALUE));
    }

    @Test
    public void keyPlaysItsToneAndOtherKeysNone() throws Exception {
        RecordingGraphics g = paint(key(Canvas.KEY_NUM5));
        // With octave and semitone at their start value 0, key 5 gives tone 79.
        assertEquals(79, field(canvas, "tone"));
        assertTrue(g.fills.contains("55aaff@" + (canvas.w(333) + 2) + "," + (canvas.h(200) + 2)));
        assertEquals("Тон", g.texts(VALUE).get(2));
        assertTrue(g.texts(ERROR).isEmpty());

        // -5 is none of the arrows or digits; after it no 55aaff fill is drawn and the third value
        // is empty.
        g = paint(key(-5));
        assertFalse(g.fills.toString().contains("55aaff"));
        assertEquals("", g.texts(VALUE).get(2));
    }

    @Test
    public void arrowsUpAndDownMoveOctaveWithinBounds() throws Exception {
        // Values are octave, semitone and last action label; octave goes 0→1, then five more
        // presses stop at 5 (1+5=6 is capped), down gives 4, and eight more stop at -3 (4-8=-4 is
        // capped).
        assertEquals(Arrays.asList("1", "0", "Октава+"), paint(key(UP)).texts(VALUE));
        run(key(UP), 5);
        assertEquals("5", paint().texts(VALUE).get(0));
        assertEquals(Arrays.asList("4", "0", "Октава-"), paint(key(DOWN)).texts(VALUE));
        run(key(DOWN), 8);
        assertEquals("-3", paint().texts(VALUE).get(0));
    }

    @Test
    public void arrowsRightAndLeftMoveSemitoneWithinBounds() throws Exception {
        // Semitone goes 0→1, twelve more stop at 12, left gives 11, and twenty-four more stop at
        // -12 (11-24=-13 is capped); with semitone 1, E is shown as F.
        RecordingGraphics g = paint(key(RIGHT));
        assertEquals(Arrays.asList("0", "1", "Полутон+"), g.texts(VALUE));
        assertEquals(Arrays.asList("C#", "D#", "F", "F#"), g.texts(NOTE).subList(0, 4));
        run(key(RIGHT), 12);
        assertEquals("12", paint().texts(VALUE).get(1));
        g = paint(key(LEFT));
        assertEquals(Arrays.asList("0", "11", "Полутон-"), g.texts(VALUE));
        run(key(LEFT), 24);
        assertEquals("-12", paint().texts(VALUE).get(1));
    }

    @Test
    public void namesSwitchBetweenItalianAndAmerican() throws Exception {
        assertEquals(Arrays.asList("Do", "Re", "Mi", "Fa", "Sol", "La", "Si", "Do"),
                paint(command("Использ: Do Re Mi (Итал)")).texts(NOTE).subList(0, 8));
        assertEquals(Arrays.asList("C", "D", "E"), paint(command("Использ: C D E (Америк)")).texts(NOTE).subList(0, 3));
    }

    @Test
    public void accidentalsAreSharpsOrFlats() throws Exception {
        paint(command("Шкала: Хроматическая"));
        assertEquals("Db", paint(command("Случайно: b")).texts(NOTE).get(1));
        assertEquals("C#", paint(command("Случайно: #")).texts(NOTE).get(1));
        // The flat choice set earlier persists, but the previous step switched back to sharps, so
        // the Italian name of the second note is Do#.
        paint(command("Использ: Do Re Mi (Итал)"));
        assertEquals("Do#", paint().texts(NOTE).get(1));
        assertEquals("Reb", paint(command("Случайно: b")).texts(NOTE).get(1));
    }

    @Test
    public void scaleIsChromaticOrDiatonic() throws Exception {
        assertEquals(Arrays.asList("C", "C#", "D", "D#", "E", "F", "F#", "G", "G#", "A", "A#", "B"),
                paint(command("Шкала: Хроматическая")).texts(NOTE));
        assertEquals(Arrays.asList("C", "D", "E", "F", "G", "A", "B", "C", "D", "E", "F", "G"),
                paint(command("Шкала: Диатоническая")).texts(NOTE));
    }

    @Test
    public void instrumentsPlayThroughMidiDeviceAndFallBackToTone() throws Exception {
        paint(command("Инструмент: Орган"));
        RecordingGraphics g = paint(() -> canvas.keyPressed(Canvas.KEY_NUM5));
        assertTrue(g.texts(ERROR).isEmpty());
        Synthesizer synthesizer = (Synthesizer) field(field(canvas, "player"), "synthesizer");
        // Choosing organ sets program 19 on channel 0 of the synthesizer.
        assertEquals(19, synthesizer.getChannels()[0].getProgram());
        // The volume of the held note is remembered to compare with a quieter press later.
        int loud = assertSounding(true, synthesizer, 79);
        paint(() -> canvas.keyReleased(Canvas.KEY_NUM5));
        assertSounding(false, synthesizer, 79);
        // громкость задаёт силу нажатия MIDI-ноты
        run(command("Звук <->"), 6);
        paint(() -> canvas.keyPressed(Canvas.KEY_NUM5));
        assertTrue(assertSounding(true, synthesizer, 79) < loud);
        paint(() -> canvas.keyReleased(Canvas.KEY_NUM5));

        paint(command("Инструмент: Фортепиано"));
        assertTrue(paint(key(Canvas.KEY_NUM1)).texts(ERROR).isEmpty());
        assertEquals(0, synthesizer.getChannels()[0].getProgram());
        assertEquals(0, field(canvas, "instrument"));
        paint(command("Инструмент: Тон (телефон)"));
        assertEquals(-1, field(canvas, "instrument"));

        // нота 139 вне MIDI 0..127: ошибка показывается один раз, дальше - тон телефона
        paint(command("Инструмент: Орган"));
        // Four octaves up, the # key needs note 139, which is beyond MIDI's 0..127; the error text
        // is drawn, the instrument falls back to -1 (phone tone), and the next paint shows no
        // error.
        run(key(UP), 4);
        assertEquals(Arrays.asList("data1 out of range: 139"), paint(key(Canvas.KEY_POUND)).texts(ERROR));
        assertEquals(-1, field(canvas, "instrument"));
        assertTrue(paint().texts(ERROR).isEmpty());
    }

    /** Дождаться (не дольше 2 с), пока голос синтезатора с нотой note зазвучит или смолкнет; вернуть его громкость. */
    private int assertSounding(boolean expected, Synthesizer synthesizer, int note) throws Exception {
        // Starting opposite to expected makes the loop check at least once; it checks up to 200
        // times with a 10 ms sleep after each, and returns the volume of the last active voice
        // with that note, or 0.
        boolean sounding = !expected;
        int volume = 0;
        for (int i = 0; i < 200 && sounding != expected; i++, Thread.sleep(10)) {
            sounding = false;
            for (VoiceStatus voice : synthesizer.getVoiceStatus()) {
                if (voice.active && voice.note == note) {
                    sounding = true;
                    volume = voice.volume;
                }
            }
        }
        assertEquals(expected, sounding);
        return volume;
    }

    @Test
    public void volumeMovesByTenWithinBounds() throws Exception {
        // One step from the default 80 gives 90; two more stop at 100 (110 is capped); eight
        // decreases from 90 stop at 20 (10 is capped).
        paint(command("Звук <+>"));
        assertEquals(90, field(canvas, "volume"));
        run(command("Звук <+>"), 2);
        assertEquals(100, field(canvas, "volume"));
        paint(command("Звук <->"));
        assertEquals(90, field(canvas, "volume"));
        run(command("Звук <->"), 8);
        assertEquals(20, field(canvas, "volume"));
    }

    @Test
    public void helpShowsOnce() throws Exception {
        // Help is drawn only on the paint after the command; the next plain paint shows none.
        assertEquals("Октава + : Вверх", paint(command("Помощь")).texts(HELP).get(0));
        assertTrue(paint().texts(HELP).isEmpty());
    }

    @Test
    public void aboutShowsOnce() throws Exception {
        assertEquals(Arrays.asList("SoundGenerator", "Version 1.0", "by Sample Studio", "contact@example.com"),
                paint(command("О программе")).texts(HELP));
        assertTrue(paint().texts(HELP).isEmpty());
    }

    @Test
    public void exitDestroysMidlet() throws Exception {
        assertNotNull(MIDletBridge.getMIDletContext(midlet));
        paint(command("Выход"));
        // A null context after Выход shows the emulator no longer holds the MIDlet as running.
        assertNull(MIDletBridge.getMIDletContext(midlet));
    }
}
