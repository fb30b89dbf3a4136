/*
 * Заглушка: Manager телефона вместо Manager из MicroEmulator 2.0.4, у которого createPlayer(String)
 * всегда возвращает null, а playTone молчит. MIDI-устройство "device://midi" передаёт всё синтезатору
 * JDK (javax.sound.midi), тон телефона - синус в линию javax.sound.sampled.
 */
package javax.microedition.media;

import javax.microedition.media.control.MIDIControl;
import javax.sound.midi.InvalidMidiDataException;
import javax.sound.midi.MidiChannel;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.MidiUnavailableException;
import javax.sound.midi.Receiver;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Synthesizer;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.SourceDataLine;

import org.microemu.midp.media.BasicPlayer;

/**
 * Проигрыватели и тон телефона.
 */
public final class Manager {

    /** Частота выборок тона, Гц. */
    private static final int RATE = 8000;

    /** Проигрыватель MIDI-устройства для "device://midi", иначе MediaException. */
    public static Player createPlayer(String locator) throws MediaException {
        if (!"device://midi".equals(locator)) {
            throw new MediaException("Нет проигрывателя: " + locator);
        }
        return new MidiPlayer();
    }

    /** Тон MIDI-ноты note длиной duration мс и громкостью volume (0..100), в своём потоке. */
    public static void playTone(int note, int duration, int volume) throws MediaException {
        // Note and duration are not range-checked here, unlike MMAPI, whose playTone throws
        // IllegalArgumentException for a note outside 0..127 or a duration that is not positive.
        AudioFormat format = new AudioFormat(RATE, 8, 1, true, false);
        final SourceDataLine line;
        try {
            line = AudioSystem.getSourceDataLine(format);
            line.open(format);
        } catch (Exception e) {
            throw new MediaException(e.getMessage());
        }
        double step = 2 * Math.PI * 440 * Math.pow(2, (note - 69) / 12.0) / RATE;
        final byte[] samples = new byte[RATE * duration / 1000];
        for (int i = 0; i < samples.length; i++) {
            samples[i] = (byte) Math.round(127 * volume / 100.0 * Math.sin(step * i));
        }
        new Thread() {
            public void run() {
                line.start();
                line.write(samples, 0, samples.length);
                line.drain();
                line.close();
            }
        }.start();
    }

    /** MIDI-проигрыватель: его MIDIControl передаёт события синтезатору JDK. */
    static class MidiPlayer extends BasicPlayer implements MIDIControl {

        /** Синтезатор JDK и его вход, открываются в prefetch. */
        private Synthesizer synthesizer;
        private Receiver receiver;

        public void prefetch() throws MediaException {
            try {
                synthesizer = MidiSystem.getSynthesizer();
                synthesizer.open();
                receiver = synthesizer.getReceiver();
            } catch (MidiUnavailableException e) {
                throw new MediaException(e.getMessage());
            }
        }

        public Control getControl(String type) {
            return "javax.microedition.media.control.MIDIControl".equals(type) ? this : null;
        }

        public Control[] getControls() {
            return new Control[] { this };
        }

        public String getContentType() {
            return "audio/midi";
        }

        public void close() {
            synthesizer.close();
            setState(CLOSED);
        }

        public void setProgram(int channel, int bank, int program) {
            MidiChannel midiChannel = synthesizer.getChannels()[channel];
            if (bank < 0) {
                midiChannel.programChange(program);
            } else {
                midiChannel.programChange(bank, program);
            }
        }

        public void shortMidiEvent(int type, int data1, int data2) {
            try {
                receiver.send(new ShortMessage(type, data1, data2), -1);
            } catch (InvalidMidiDataException e) {
                throw new IllegalArgumentException(e.getMessage());
            }
        }
    }
}
