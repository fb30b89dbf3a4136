/*
 * Draws a keypad of twelve note keys and turns key presses into sound, either as MIDI notes
 * through one shared player or as single tones from Manager.playTone. keyPressed moves the octave
 * and semitone shifts for four direction codes and maps a keypad code through getKey and the scale
 * table to a semitone offset. It sets tone to baseTone plus offset, octave and semitone, plays it
 * and repaints. keyReleased rebuilds the tone and ends the MIDI note. paint reads the same fields
 * to label each key, show the shifts and the message, and draw the help, about and error overlays,
 * each for a single paint.
 */
package IxsaVex;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.MIDIControl;
import javax.microedition.midlet.MIDlet;

/**
 * Canvas для обработки нажатий
 */
public class SoundGeneratorCanvas extends Canvas {
	
	/** Разрешение экрана. */
	private int width, height; 
	
	/** Массив нот соответствующий клавишам 1..9 * 0 # */
	private int[]   scale;      
	
	/** Номер нажатой в данный момент клавиши. */
	private int      pressedKey = -1;
	
	/** Базовая нота. */
	private int      baseTone   = 72;
	
	/** Текущая нота, генерируемая при нажатии клавиши. */
	private int      tone       = 72;    					    
	
	/** Текущий код нажатой клавиши. */
	private int      key        = 0;   
	
	/** Текущий сдвиг октавы (в полутонах). */
	private int      octave     = 0;   
	
	/** Текущий полутон. */
	private int      semitone   = 0;     
	
	/** Уровень громкости (20..100). */
	private int      volume     = 80;                                               
	
	/** Язык названий нот: 0 - итальянский, 1 - американский. */
	private int language = 1;
	
	/** Диезы (true) или бемоли (false) для альтерированных нот. */
	private boolean sharp = true;
	
	/** Выводимое сообщение. */
	private String message = "";
	
	/** Названия нот в октаве. */  
	private String[] noteNames;                 
	
	/** Показать помощь при следующей отрисовке. */
	private boolean help = false;          
	
	/**
	 * Set by showAbout and cleared by drawAbout, so the about panel covers the keys for one paint
	 * only.
	 */
	private boolean about = false;                                                     
	
	/** Если произошла ошибка, она выводится здесь. */
	private String   error      = "";  
	
    /** Родительский MIDlet. */
	private MIDlet   parent;
    
    /** MIDI-проигрыватель. */
	private Player       player;
	
	/** Выбранный инструмент (-1 - тон телефона). */
	private int instrument = -1;
    
    /** Запоминаем размеры экрана, задаём язык и шкалу по умолчанию. */
	public SoundGeneratorCanvas(MIDlet midlet) {
	   
		parent  = midlet;
		// The size is read once here, and w and h scale every coordinate from these stored values.
		width   = this.getWidth();
		height  = this.getHeight();
        
		// Only indices 0..12 of noteNames and 0..11 of scale are written, and the two calls below
		// fill them before the first paint reads them.
		noteNames = new String[20];
		scale = new int[200];
		setLanguage(1);
		setScale(0);
	}
	
	/** установить инструмент */
	public void setInstrument(int inst) {
	    instrument = inst;
    }
	
	/** установить # / b для альтерированных нот */
	public void setSharp(boolean sharp) {
		// Keeps the current language and only swaps between sharp and flat spellings.
		setLanguage(language, sharp);
	}
	
	/** установить язык 0-итальянский 1-американский*/
	public void setLanguage(int lang) {
		setLanguage(lang, sharp);
	}
	
	/** установить язык */
	public void setLanguage(int lang, boolean sharp) {
		this.sharp = sharp;
		this.language = lang;
		
		// One of the four blocks runs for lang 0 or 1; any other lang is stored but leaves the
		// previous names in place.
		if(lang == 0 && sharp) {
		    noteNames[0] = "Do";
		    noteNames[1] = "Do#";
		    noteNames[2] = "Re";
		    noteNames[3] = "Re#";
		    noteNames[4] = "Mi";
		    noteNames[5] = "Fa";
		    noteNames[6] = "Fa#";
		    noteNames[7] = "Sol";
		    noteNames[8] = "Sol#";
		    noteNames[9] = "La";
		    noteNames[10] = "La#";
		    noteNames[11] = "Si";
		    noteNames[12] = "Do";
		}
		if(lang == 0 && !sharp) {
		    noteNames[0] = "Do";
		    noteNames[1] = "Reb";
		    noteNames[2] = "Re";
		    noteNames[3] = "Mib";
		    noteNames[4] = "Mi";
		    noteNames[5] = "Fa";
		    noteNames[6] = "Solb";
		    noteNames[7] = "Sol";
		    noteNames[8] = "Lab";
		    noteNames[9] = "La";
		    noteNames[10] = "Sib";
		    noteNames[11] = "Si";
		    noteNames[12] = "Do";
		}
		
		if(lang == 1 && sharp) {
		    noteNames[0] = "C";
		    noteNames[1] = "C#";
		    noteNames[2] = "D";
		    noteNames[3] = "D#";
		    noteNames[4] = "E";
		    noteNames[5] = "F";
		    noteNames[6] = "F#";
		    noteNames[7] = "G";
		    noteNames[8] = "G#";
		    noteNames[9] = "A";
		    noteNames[10] = "A#";
		    noteNames[11] = "B";
		    noteNames[12] = "C";
		}
		if(lang == 1 && !sharp) {
		    noteNames[0] = "C";
		    noteNames[1] = "Db";
		    noteNames[2] = "D";
		    noteNames[3] = "Eb";
		    noteNames[4] = "E";
		    noteNames[5] = "F";
		    noteNames[6] = "Gb";
		    noteNames[7] = "G";
		    noteNames[8] = "Ab";
		    noteNames[9] = "A";
		    noteNames[10] = "Bb";
		    noteNames[11] = "B";
		    noteNames[12] = "C";
		}
	}
	
	/** показать помощь */
	public void showHelp() {
	    // drawHelp clears the flag after drawing, so the next repaint, for example after a key
	    // press, removes the panel.
	    help = true;
	    this.repaint();
	}
	
	/** показать about */
	public void showAbout() {
	    about = true;
	    this.repaint();
	}
	
	/** Изменить громкость. */
    public void moveVolume(int dif) {
        // Clamped to 20..100: from 80, +10 gives 90, another +10 gives 100, and a third stays at
        // 100.
        volume += dif;
        if(volume > 100) {
            volume = 100;
        }
        if(volume < 20) {
            volume = 20;
        }
        this.repaint();
    }
    
    /** переводим размер в тысячных долях ширины экрана в пиксели */
    public int w(int sz) {
        // Per-mille of width with integer division: on a 240-pixel screen w(333) is 240*333/1000 =
        // 79 pixels.
        return (width*sz)/1000;
    }
    
    /** переводим размер в тысячных долях высоты экрана в пиксели */
    public int h(int sz) {
        return (height*sz)/1000;
    }
    
	/** Paint our canvas. */
	public void paint(Graphics g) {        
                 
        //фон
        g.setColor(75, 150, 225);
		g.fillRect(0, 0, w(1000), h(1000));
        
        //нижняя панель
        g.setColor(64, 128, 196);
		g.fillRect(0, h(800), w(1000), h(1000));
       
		// Border
		g.setColor(0, 0, 128);
		g.drawRect(1, 1, w(1000)-2, h(1000)-2);
		// Vert. border
		g.drawRect(w(333), 1, w(333), h(1000)-2);
		// Horiz. borders
		g.drawRect(1, h(200), w(1000)-2, h(200));
		g.drawRect(1, h(600), w(1000)-2, h(200));
        
		//border2 
		g.drawRect(0, 0, w(1000), h(800));
	    
		// Keys
		for (int x=0; x<4; x++) {
			// Row x runs 0..3 and column y 0..2, so x*3+y is the same 0..11 index that getKey
			// returns, with row 3 holding *, 0 and #.
			for (int y=0; y<3; y++) {
				// Check if it's pressed 
				if (pressedKey == ((x*3)+y)) {
					g.setColor(85, 170, 255);
					g.fillRect(w(y*333)+2, h(x*200)+2,
                                w(333)-3, h(200)-3);
				}	
				// Number
				g.setColor(255, 255, 255);
				// Only the first three rows get a digit label; *, 0 and # are drawn after the
				// loop.
				if (x < 3)
				g.drawString(
					String.valueOf((x*3)+y + 1),
					w(333) + (w(333) * y), 
					h(200) + (h(200) * x),
					Graphics.BOTTOM | Graphics.RIGHT);
				
				// Note
				g.setColor(128, 0, 0);
				// Adding 120, a multiple of 12, keeps the sum non-negative so % 12 lands in 0..11.
				// With baseTone 72, diatonic key 5 offset 7 and no shifts, (72+7+0+0+120) % 12 =
				// 199 % 12 = 7, which is G or Sol.
				g.drawString(
					noteNames[(baseTone + scale[(x*3)+y] + octave + semitone + 120) % 12],
					w(166) + (w(333) * y), 
					(h(20) + (h(200) * x)),
					Graphics.TOP | Graphics.HCENTER);
			}
		}
		
	
		g.setColor(255, 255, 255);
        
		// Bottom row
		g.drawString("*",
					w(333) + (w(333) * 0), 
					h(200) + (h(200) * 3),
					Graphics.BOTTOM | Graphics.RIGHT);					
		g.drawString("0",
					w(333) + (w(333) * 1), 
					h(200) + (h(200) * 3),
					Graphics.BOTTOM | Graphics.RIGHT);					
		g.drawString("#",
					w(333) + (w(333) * 2), 
					h(200) + (h(200) * 3),
					Graphics.BOTTOM | Graphics.RIGHT);	
					            
		// Bottom
		g.setColor(255, 255, 0);
		g.drawString("Октава",
		        (w(166)), 
		        h(800),
				(Graphics.TOP | Graphics.HCENTER));	
		g.drawString("Полутон",
		        (w(834)), 
		        h(800),
				(Graphics.TOP | Graphics.HCENTER));
		g.drawString("Действие",
        			 (w(500)), 
        			 h(800),
        			 (Graphics.TOP | Graphics.HCENTER));
			 				
		g.setColor(0, 0, 64);
		// octave counts semitones in steps of 12, so octave 24 is shown as 2.
		g.drawString(String.valueOf(octave / 12),
				w(166), 
				h(890), 
				(Graphics.TOP | Graphics.HCENTER));
		g.drawString(
				String.valueOf(semitone),
				w(834), 
				h(890), 
				(Graphics.TOP | Graphics.HCENTER));
		
		g.drawString(message,
				w(500), 
				h(890), 
				(Graphics.TOP | Graphics.HCENTER));	
		
		if (help) {
		    drawHelp(g);
		}
		
		if (about) {
		    drawAbout(g);
		}
		
		// была ошибка
		if (error != null && error.length() > 0) {
			g.setColor(196, 0, 0);
			g.drawString(
				error, 
				w(500), 
				h(100), 
				(Graphics.TOP | Graphics.HCENTER));			
    		// The error is drawn on one paint and then emptied, so it is gone after the next
    		// repaint.
    		error = "";					
		}
	}
	
    /** рисуем помощь */
	private void drawHelp(Graphics g) {
	    //обводка
	    g.setColor(120, 120, 0);
		g.drawRect(2, 2, w(1000)-4, h(800)-4);
		
		//заливка
		g.setColor(220, 220, 0);
		g.fillRect(2, 2, w(1000)-4, h(800)-4);
		
		g.setColor(90, 90, 0);
	    
        g.drawString("Октава + : Вверх",
    				(w(500)), 
    				h(50),
    			    (Graphics.TOP | Graphics.HCENTER));
        g.drawString("Октава - : Вниз",
    				(w(500)), 
    				h(150),
    			    (Graphics.TOP | Graphics.HCENTER));
        g.drawString("Полутон + : Вправо",
			   (w(500)), 
			   h(250),
		       (Graphics.TOP | Graphics.HCENTER));
        g.drawString("Полутон - : Влево",
			   (w(500)), 
			   h(350),
		       (Graphics.TOP | Graphics.HCENTER));
		
		help = false;
	}
	
	/** About */
	private void drawAbout(Graphics g) {
	    //обводка
	    g.setColor(120, 120, 0);
		g.drawRect(2, 2, w(1000)-4, h(800)-4);
		
		//заливка
		g.setColor(220, 220, 0);
		g.fillRect(2, 2, w(1000)-4, h(800)-4);
		
		g.setColor(90, 90, 0);
	    
        g.drawString("SoundGenerator",
    				w(500), 
    				h(50),
    			    Graphics.TOP | Graphics.HCENTER);
        g.drawString("Version 1.0",
    				w(500), 
    				h(150),
    			    Graphics.TOP | Graphics.HCENTER);
        g.drawString("by Sample Studio",
			   w(500), 
			   h(250),
		       Graphics.TOP | Graphics.HCENTER);
        g.drawString("contact@example.com",
			   w(500), 
			   h(350),
		       Graphics.TOP | Graphics.HCENTER);
			    
		about = false;
	}
	
    /** При отпускании клавиши выключаем MIDI-ноту. */
    public void keyReleased(int keyCode) {
        // In tone mode playTone plays for a fixed 240 ms, so there is no note to stop.
        if (instrument == -1) {
        	return;
        }
        
        //нота
        int offset = getNote(keyCode);
        getKey(keyCode);
        tone = baseTone + offset + octave + semitone;
        
        try {
        	MIDIControl mc = getMIDIControl();
	        if (offset >= 0) {
	        	// A note-on with velocity 0 ends a note in MIDI, which stops the sound started in
	        	// keyPressed; a non-note key gives offset -1 and sends nothing.
	        	mc.shortMidiEvent(MIDIControl.NOTE_ON, tone, 0);
	        }
        } catch(Exception ex) {
        	// The message is only stored for the next paint; unlike keyPressed, this does not
        	// switch the instrument back to tone mode.
        	error = ex.getMessage();
        }
    }

	/** When a key is pressed, determine what note should be triggered. */
	public void keyPressed(int keyCode) {		
		int offset = 0;
		
		message = "";
		
		key = keyCode;
		
		//октава: вверх / вниз
		if ((key == -1) && (octave <= 48)) {
    		octave += 12;
			message = "Октава+";
		}       
		if ((key == -2) && (octave >= -24)) {
    		octave -= 12;
			message = "Октава-";
		}
		//полутон: вправо / влево
		if ((key == -4) && (semitone < 12)) {
    		semitone += 1;
			message = "Полутон+";
		}
		if ((key == -3) && (semitone > -12)) {
    		semitone -= 1;
			message = "Полутон-";
		}
		
		//клавиша
		pressedKey = getKey(key);
		// KEY_NUM5 maps to index 4 and the diatonic table gives 7, so with no shifts tone = 72 + 7
		// = 79.
		offset = getNote(key);
		if(offset>=0) 
			message = "Тон";
		
		//нота
		tone = baseTone + offset + octave + semitone;

		// Midi-ить?
		if (instrument > -1) {
		    try {
    			MIDIControl mc = getMIDIControl();
    			// Bank -1 asks for the default bank. The program is set on channel 0 before every
    			// press, so a new instrument command takes effect on the next key.
    			mc.setProgram(0, -1, instrument);

    			// The velocity maps volume 20..100 onto MIDI 0..127, so volume 80 gives 80*127/100
    			// = 101.
    			if (offset >= 0) {
    			    //midi on
    			    mc.shortMidiEvent(MIDIControl.NOTE_ON, tone, volume * 127 / 100);
    			    Thread.sleep(10);
    			}
		    } catch(Exception ex) {
		        error = ex.getMessage();
		        // Any failure, including a device with no MIDIControl, switches to tone mode until
		        // another instrument command is chosen, and the check below then plays this same
		        // press with playTone.
		        instrument = -1;
		    }
		}
		
		//или телефоном
		if (instrument == -1) {
		   try {
			   // playTone takes a MIDI note number, a duration in milliseconds and a volume of
			   // 0..100, so volume passes through without scaling.
			   Manager.playTone(tone, 240, volume);   
		   } catch(MediaException e) {
		       error = e.getMessage();
		   }
		}
			
	    this.repaint();
	}
	
	/** Вычисляет частоту ноты pos (умножением на корень 12-й степени из 2); результат не используется. */
	public void note(int pos) {
		int i = 10594631, n = 1000;
		for (int x=1; x<=pos; x++) {
			n = ((n * i) / 10000000);
		}
		
	}
	
	/** Установить шкалу тонов. */
	public void setScale(int scaleType) {
		
		if (scaleType == 0) {    
        	// диатоническая шкала
			scale[0] =  0;
			scale[1] =  2;
			scale[2] =  4;
			scale[3] =  5;
			scale[4] =  7;
			scale[5] =  9;
			scale[6] =  11;
			scale[7] =  12;
			scale[8] =  14;
			scale[9] =  16;
			scale[10] =  17;
			scale[11] =  19;
				
		} 
		
		if (scaleType == 1) {
        	// хроматическая шкала: все по порядку
			for (int i=0; i<12; i++) {
				// Each key sounds one semitone above the one before, from 0 on key 1 to 11 on #.
				scale[i] = i;
			}
		} 
	} 
	
	/** Берем звук по порядковому номеру нажатой клавиши. */
	public int getNote(int key) {
		// Callers test the result against 0 before sounding a MIDI note, since -1 marks a key that
		// is not one of the twelve.
		int pos = getKey(key);
		if (pos >= 0) {
			return scale[pos];
		} else {
			return -1;		
		}
	}    
	
	/** Смотрим какую клавишу нажали: для 1..9 * 0 # возвращаем ее порядковый номер, иначе -1. */
    public int getKey(int key) {
        // KEY_NUM1..KEY_NUM9 are consecutive codes, so subtraction gives 0..8, and *, 0 and #
        // follow as 9, 10 and 11, like the keypad's last row.
        if (key >= Canvas.KEY_NUM1 && key <= Canvas.KEY_NUM9) {
            return key - Canvas.KEY_NUM1;
        } else if (key == Canvas.KEY_STAR) {
			return 9;
        } else if (key == Canvas.KEY_NUM0) {
			return 10;
        } else if (key == Canvas.KEY_POUND) {                
			return 11;
        }        
        return -1;    
    }
    
    /** get MIDI интерфейс. */
    MIDIControl getMIDIControl() throws Exception {
		// The player is created and prefetched on first use and then shared by every press and
		// release; MIDIControl events need a prefetched player.
		if (player == null) {
			player = Manager.createPlayer("device://midi");
			player.prefetch();
		}
		// getControl returns null when the device has no MIDIControl, and the caller's next call
		// on it then throws, which both key handlers catch.
		return (MIDIControl) player.getControl("javax.microedition.media.control.MIDIControl");
	}
	
}
