/*
 * A MIDlet that shows a note-playing canvas and turns menu commands into settings on that canvas.
 * startApp builds the canvas, attaches every command, registers itself as the listener and makes
 * the canvas current. commandAction then maps the chosen command to one call on the canvas.
 * Commands that change note labels or the sound source are followed here by a repaint so the key
 * grid shows the new state at once, while the volume, help and about calls repaint inside the
 * canvas.
 */
package IxsaVex;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;

/**
 * Приложение SoundGenerator.
 * 12 клавиш 1..9 * 0 #, нажатие на которые генерирует соответствующие музыкальные ноты.
 * Возможно изменение октавы и полутона.
 */
public class SoundGenerator extends MIDlet implements CommandListener {
    
    /** Display.*/
    private Display display;
    
    /**
     * Commands are matched by reference in commandAction, so each must stay this single field
     * instance; all share the ITEM type and priority 1, which leaves their menu order to the
     * device.
     */
    private Command exitCommand = 
    	new Command("Выход", Command.EXIT, 1);
    private Command helpCommand = 
    	new Command("Помощь", Command.ITEM, 1);
    private Command italianCommand = 
    	new Command("Использ: Do Re Mi (Итал)", Command.ITEM, 1);
    private Command americanCommand = 
    	new Command("Использ: C D E (Америк)", Command.ITEM, 1);
    private Command sharpCommand = 
    	new Command("Случайно: #", Command.ITEM, 1);
    private Command flatCommand = 
    	new Command("Случайно: b", Command.ITEM, 1);
    private Command diatonicCommand = 
    	new Command("Шкала: Диатоническая", Command.ITEM, 1);
    private Command chromaticCommand = 
    	new Command("Шкала: Хроматическая", Command.ITEM, 1);
    private Command pianoCommand = 
    	new Command("Инструмент: Фортепиано", Command.ITEM, 1);
    private Command organCommand = 
    	new Command("Инструмент: Орган", Command.ITEM, 1);
    private Command toneCommand = 
    	new Command("Инструмент: Тон (телефон)", Command.ITEM, 1);
    private Command volupCommand = 
    	new Command("Звук <+>", Command.ITEM, 1);
    private Command voldownCommand = 
    	new Command("Звук <->", Command.ITEM, 1);
    private Command aboutCommand = 
    	new Command("О программе", Command.ITEM, 1);
    
    /**
     * A new canvas is made in each startApp call, and MIDP may call startApp again after pauseApp,
     * which would replace the canvas and reset its octave, semitone, volume and other settings.
     */
    private SoundGeneratorCanvas canvas;
    
    public void startApp() {
        canvas = new SoundGeneratorCanvas(this);
        canvas.addCommand(exitCommand);
        canvas.addCommand(helpCommand);
        canvas.addCommand(italianCommand);
        canvas.addCommand(americanCommand);
        canvas.addCommand(sharpCommand);
        canvas.addCommand(flatCommand);
        canvas.addCommand(diatonicCommand);
        canvas.addCommand(chromaticCommand);
        canvas.addCommand(toneCommand);
        canvas.addCommand(pianoCommand);
        canvas.addCommand(organCommand);
        canvas.addCommand(volupCommand);
        canvas.addCommand(voldownCommand);
        canvas.addCommand(aboutCommand);
        canvas.setCommandListener(this);
        display = Display.getDisplay(this);
        display.setCurrent(canvas);
        
    }

    public void pauseApp() {
    }


    public void destroyApp(boolean unconditional) {
    }
    
    public void commandAction(Command c, Displayable s) {
        
        if (c == exitCommand) {
            // destroyApp is called by hand because the application manager does not call it once
            // the MIDlet ends itself through notifyDestroyed.
            destroyApp(true);
            notifyDestroyed();
        } else if(c == volupCommand)  {
            // moveVolume clamps each step of 10 to 20..100, so from the default 80 two presses of
            // this command reach 100 and six presses of the down command reach 20.
            canvas.moveVolume(10);
        } else if(c == voldownCommand)  {
            canvas.moveVolume(-10);
        } else if(c == helpCommand)  {
            canvas.showHelp();
        } else if(c == aboutCommand)  {
            canvas.showAbout();
        } else if(c == italianCommand)  {
            // 0 selects the Italian name table and 1 the American one; the current sharp or flat
            // choice is kept.
            canvas.setLanguage(0);
            canvas.repaint();
        } else if(c == americanCommand)  {
            canvas.setLanguage(1);
            canvas.repaint();
        } else if(c == sharpCommand)  {
            canvas.setSharp(true);
            canvas.repaint();
        } else if(c == flatCommand)  {
            canvas.setSharp(false);
            canvas.repaint();
        } else if(c == diatonicCommand)  {
            canvas.setScale(0);
            canvas.repaint();
        } else if(c == chromaticCommand)  {
            canvas.setScale(1);
            canvas.repaint();
        } else if(c == pianoCommand)  {
            // 0 and 19 become MIDI program numbers in the canvas, while -1 makes key presses use
            // Manager.playTone and skip the MIDI player.
            canvas.setInstrument(0);
            canvas.repaint();
        } else if(c == organCommand)  {
            canvas.setInstrument(19);
            canvas.repaint();
        } else if(c == toneCommand)  {
            canvas.setInstrument(-1);
            canvas.repaint();
        } else if(c == List.SELECT_COMMAND) {
            return;
        }
    }  
}
