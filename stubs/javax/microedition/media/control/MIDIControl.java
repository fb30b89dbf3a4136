/*
 * Заглушка: MIDIControl из JSR-135 (MMAPI) телефона, которого нет ни в MicroEmulator, ни в реестрах.
 * Только то, что вызывает SoundGeneratorCanvas; реализация - в stubs/javax/microedition/media/Manager.java.
 */
package javax.microedition.media.control;

import javax.microedition.media.Control;

/**
 * Управление MIDI-устройством телефона.
 */
public interface MIDIControl extends Control {

    /** Тип MIDI-сообщения «нота вкл.» (0x90, канал 0). */
    int NOTE_ON = 0x90;

    /** Выбрать инструмент program из банка bank (-1 - банк по умолчанию) на канале channel. */
    void setProgram(int channel, int bank, int program);

    /** Послать короткое MIDI-сообщение type, data1, data2 (например NOTE_ON). */
    void shortMidiEvent(int type, int data1, int data2);
}
