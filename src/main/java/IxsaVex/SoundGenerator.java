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
    
    private Command exitCommand = 
    	new Command("Выход", Command.EXIT, 1);
    private Command hCommand = 
    	new Command("Помощь", Command.ITEM, 1);
    private Command lg1Command = 
    	new Command("Использ: Do Re Mi (Итал)", Command.ITEM, 1);
    private Command lg2Command = 
    	new Command("Использ: C D E (Америк)", Command.ITEM, 1);
    private Command ac1Command = 
    	new Command("Случайно: #", Command.ITEM, 1);
    private Command ac2Command = 
    	new Command("Случайно: b", Command.ITEM, 1);
    private Command nt1Command = 
    	new Command("Шкала: Диатоническая", Command.ITEM, 1);
    private Command nt2Command = 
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
    private Command aCommand = 
    	new Command("О программе", Command.ITEM, 1);
    
    private SoundGeneratorCanvas canvas;
    
    public void startApp() {
        canvas = new SoundGeneratorCanvas(this);
        canvas.addCommand(exitCommand);
        canvas.addCommand(hCommand);
        canvas.addCommand(lg1Command);
        canvas.addCommand(lg2Command);
        canvas.addCommand(ac1Command);
        canvas.addCommand(ac2Command);
        canvas.addCommand(nt1Command);
        canvas.addCommand(nt2Command);
        canvas.addCommand(toneCommand);
        canvas.addCommand(pianoCommand);
        canvas.addCommand(organCommand);
        canvas.addCommand(volupCommand);
        canvas.addCommand(voldownCommand);
        canvas.addCommand(aCommand);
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
            destroyApp(true);
            notifyDestroyed();
        } else if(c == volupCommand)  {
            canvas.moveVolume(10);
        } else if(c == voldownCommand)  {
            canvas.moveVolume(-10);
        } else if(c == hCommand)  {
            canvas.showHelp();
        } else if(c == aCommand)  {
            canvas.showAbout();
        } else if(c == lg1Command)  {
            canvas.setLanguage(0);
            canvas.repaint();
        } else if(c == lg2Command)  {
            canvas.setLanguage(1);
            canvas.repaint();
        } else if(c == ac1Command)  {
            canvas.setLanguage(true);
            canvas.repaint();
        } else if(c == ac2Command)  {
            canvas.setLanguage(false);
            canvas.repaint();
        } else if(c == nt1Command)  {
            canvas.setScale(0);
            canvas.repaint();
        } else if(c == nt2Command)  {
            canvas.setScale(1);
            canvas.repaint();
        } else if(c == pianoCommand)  {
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
