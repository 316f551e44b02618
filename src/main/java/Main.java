/*
 * Runs the Z80 canvas as the MIDlet's main screen and drives it from a soft-key menu. startApp
 * builds the canvas, attaches the command set from mainmenu and loads the first ROM. commandAction
 * then sends each command either straight to fields and methods of the Z80 object or to a helper
 * screen: the help form, a timed alert or a numeric text box. Number entry takes two steps:
 * getnumber records a mode code, and the later textfind command reads the box and acts on that
 * code. Every label depends on feng, so toggling it rebuilds the whole command set.
 */
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

public class Main extends MIDlet implements CommandListener
{

	/**
	 * When true, English labels and texts are used, otherwise Russian; commands already on the
	 * canvas keep their old labels until mainmenu(true) rebuilds them.
	 */
	boolean feng = false;
	Z80 z80;
	Thread thread;
	TextBox textbox;
	Alert alert;
	Form form;
	Display display;
    /**
     * Set by getnumber and read when textfind arrives: 1 loads the ROM with that number, 4 sets
     * fps, and any other value does nothing.
     */
    int mode = 0;
    /**
     * Last ROM number entered; it is the initial text of the next number box and forms the
     * resource path "/"+snumber.
     */
    String snumber="1";
    Command comnew;
    Command comload, comsave, comkey, comhelp, comexit,comrot,comsize,comfps,comint,comstep,comopt,comeng,comreset,compause;
    Command textok = new Command("OK", Command.OK, 0);
    /**
     * Kept as a separate object from textok so commandAction can tell a confirmed number entry
     * apart from closing the help form or an alert.
     */
    Command textfind = new Command("O", Command.OK, 0);
    Command textcancel = new Command("Cancel", Command.CANCEL, 1);
String helpmsg =
"ZX Spectrum эмулятор.\n"+
"Для установки новых игр .Z80 переименуйте их в 1,2,3 и т.д. и запакуйте в .Jar файл (это обычный Zip). Если нужно исправьте в .Jad файле новую длину .Jar файла.\n"+
"Кнопка * для переключения дополн.клав. и отмены прогр.кл.\n"+
"Символы: <>^_ экран вл/впр/вв/вниз, =Enter, ~CapsLock, |Shift(на 8).\n"+
"Сайт программы http://zxplay.example\n"+
"mail: author@zxplay.example";
String helpmsgen =
"ZX Spectrum emulator.\n"+
"Rename .Z80 games to 1,2,3,... and Zip it to .Jar file. Correct .Jar file size in .Jad file if needed. "+
"Use * for alternate keyboard and cancel key redefine.\n"+
"<>^_ screen l/r/up/dn, =Enter, ~CapsLock, |Shift(on 8). Last version\n"+
"http://zxplay.example\n"+
"mail: author@zxplay.example";

	/**
	 * mainmenu(false) is used because no commands exist yet to remove; resource "/1" is the first
	 * ROM loaded.
	 */
	public void startApp()
	{
		display = Display.getDisplay(this);
	    z80 = new Z80(this);
		mainmenu(false);
	    z80.setCommandListener(this);
		display.setCurrent(z80);
		z80.loadROM("/1");
	}

	public void help()
    {
  		form = new Form("ZXPlay 0.1 Help");
        form.append(feng ? helpmsgen : helpmsg);
		form.addCommand(textok);
		form.setCommandListener(this);
		display.setCurrent(form);
    }

	public void warn(String s, String text)
    {
		alert = new Alert(s, text, null, AlertType.INFO);
		// The alert closes itself after 1000 ms, and textok lets the user close it sooner; either
		// way commandAction returns to the canvas.
		alert.setTimeout(1000);
		alert.addCommand(textok);
    	alert.setCommandListener(this);
		display.setCurrent(alert);
    }

    public void getnumber(String title,int md)
    {
    	mode = md;
    	// At most two characters are accepted, so values go up to 99.
    	textbox = new TextBox(title,snumber,2,TextField.NUMERIC);
    	textbox.addCommand(textfind);
    	textbox.addCommand(textcancel);
    	textbox.setCommandListener(this);
    	display.setCurrent(textbox);
    }

	public void pauseApp(){}

	/**
	 * The repaint timer is cancelled and state is saved through savep before the buffers are set
	 * to null and the MIDlet is destroyed.
	 */
	public void exit()
    {
		z80.timerrepaint.cancel();
		z80.timerrepaint = null;
		z80.savep();
		z80.screen = null;
		z80.zx = null;
		z80.mem = null;
		destroyApp(true);
    }

	public void destroyApp(boolean unconditional)
    {
        notifyDestroyed();
    }

	/**
	 * Only one pause command may exist, so rem removes the old one first; the label reads Pause
	 * while running and Resume while stopped.
	 */
	void cmpause(boolean rem, boolean running)
	{
		if (rem) z80.removeCommand(compause);
		compause = new Command(feng ? (running ? "Pause" : "Resume") :
					(running ? "Пауза" : "Продолжить"), Command.SCREEN, 15);
		z80.addCommand(compause);
   	}

	/**
	 * On a rebuild the fields are about to be overwritten, so the old Command objects are removed
	 * first; otherwise they would stay on the canvas and no longer match in commandAction.
	 */
	void mainmenu(boolean rem)
	{
   		if (rem)
	    {
	    	z80.removeCommand(comnew);
	    	z80.removeCommand(comload);
			z80.removeCommand(comsave);
	    	z80.removeCommand(comkey);
	    	z80.removeCommand(comhelp);
	    	z80.removeCommand(comexit);
			z80.removeCommand(comrot);
			z80.removeCommand(comsize);
			z80.removeCommand(comfps);
			z80.removeCommand(comint);
			z80.removeCommand(comstep);
			z80.removeCommand(comopt);
			z80.removeCommand(comeng);
			z80.removeCommand(comreset);
       	}

    	comnew = new Command(feng ? "New game" : "Новая игра", Command.SCREEN, 1);
    	comload = new Command(feng ? "Load" : "Загрузить", Command.SCREEN, 2);
    	comsave = new Command(feng ? "Save" : "Сохранить", Command.SCREEN, 3);
    	comkey = new Command(feng ? "Keyboard" : "Клавиши", Command.SCREEN, 4);
    	comexit = new Command(feng ? "Exit" : "Выход", Command.SCREEN, 5);
    	comhelp = new Command(feng ? "Help" : "Помощь", Command.SCREEN, 6);
    	comrot = new Command(feng ? "Rotate" : "Поворот", Command.SCREEN, 7);
    	comsize = new Command(feng ? "Small" : "Масштаб", Command.SCREEN, 8);
    	comfps = new Command("FPS", Command.SCREEN, 9);
    	comint = new Command(feng ? "Key interrupt" : "Опрос кл", Command.SCREEN, 10);
    	comstep = new Command(feng ? "Screen step" : "Шаг экрана", Command.SCREEN, 11);
    	comopt = new Command(feng ? "Optimization" : "Оптимизация", Command.SCREEN, 12);
    	comeng = new Command(feng ? "Русский" : "ENGLISH", Command.SCREEN, 13);
    	comreset = new Command("Reset", Command.SCREEN, 14);

		z80.addCommand(comnew);
		z80.addCommand(comload);
		z80.addCommand(comsave);
		z80.addCommand(comkey);
		z80.addCommand(comhelp);
		z80.addCommand(comexit);
		z80.addCommand(comrot);
		z80.addCommand(comsize);
		z80.addCommand(comfps);
		z80.addCommand(comint);
		z80.addCommand(comstep);
		z80.addCommand(comopt);
		z80.addCommand(comeng);
		z80.addCommand(comreset);
		// On the first build the emulator is assumed to be running; on a rebuild the label follows
		// z80.znostop.
		cmpause(rem, rem ? z80.znostop : true);
	}

	/**
	 * Zeroes the first screenlength entries of the screen buffer; called before rotation or scale
	 * changes.
	 */
	void cls()
    {
		for (int i = 0; i < z80.screenlength; i++)
        z80.screen[i] = 0;
    }

	// Показ доп клавиатуры на Z80.
	void showzxkey(Graphics g)
	{
		// The left half lists the digit keys and the right half, starting at col, lists the
		// redefined keys.
		int col = z80.width >> 1;
   		g.setColor(0xFFFFFF);
		g.fillRect(0,0,z80.width,z80.height);
		g.setColor(0);
       	g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
		g.drawString(feng ? "for key(*exit)" : "для клав.(*exit)",16,0, Graphics.TOP|Graphics.LEFT);
		// The height is split into 11 rows, a heading plus ten digit lines; the row height is
		// stored in z80.deltay.
		int y=(z80.deltay=z80.height/11);
		// Each digit's glyph is one character taken from key itself, at index key[altkey+i]+44.
		for (int i=0; i<10; i++,y+=z80.deltay)
   			g.drawString(Integer.toString(i)+" = "+
   			new String(z80.key, z80.key[z80.altkey+i]+44, 1),0,y, Graphics.TOP|Graphics.LEFT);

		int y1=z80.deltay;
		// число переназначенных клавиш, за ним пары (клавиша, значение)
		int idx = z80.altkey+10;
		int num = z80.key[idx];
		// At most ten pairs are drawn whatever the count says; each pair advances idx by two.
		for (int i=0; num>0 && i<10; i++,num--,y1+=z80.deltay)
		{
    		g.drawString(Integer.toString(z80.key[++idx])+" = "+
			new String(z80.key, z80.key[++idx]+44, 1), col,y1,Graphics.TOP|Graphics.LEFT);
   		}
	}

	// Решение занчения клавиши с контроллера
	byte getkeyval(int digit,int taps)
	{
		// Stays 0 for any digit outside 0–9.
		byte res = 0;
		switch (digit)
		{
		// Falls through on purpose: key 0 is treated as row 10 of the 7–9 group, e.g. digit=0, taps=1
		// gives 24+3*5+0 = 39.
		case 0: digit = 10;
		case 7:
		// Keys 7, 8, 9 and 0 cycle through five letters each, e.g. digit=8, taps=2 gives 24+5+1 = 30;
		// any other digit leaves 0.
		case 8: case 9: res = (byte)(24+(digit-7)*5+(taps-1)%5); break;
		case 1: case 2: case 3: case 4: case 5: case 6:
			// Keys 1–6 cycle through four letters each, e.g. digit=6, taps=4 gives 20+3 = 23, so this
			// group ends just below 24.
			res = (byte)((digit-1)*4+(taps-1)%4); break;
		}
	return res;
	}

	public void commandAction(Command c, Displayable s)
	{
    if (c == comnew)
    {
    	getnumber(feng ? "ROM number:" : "ROM номер:", 1);
    }
    else if (c == comload)
    {
		// восстанавливаем сохр позицию игры.
		z80.z80stop();
		// Load is the only command that calls z80start with true; a ROM is loaded first if memory
		// is empty.
		if (z80.mem == null) z80.loadrom();
		z80.z80start(true);
    }
    else if (c == comsave)
    {
		// сохр позицию игры.
		if (z80.mem != null)
		{
			z80.z80stop();
			// In 128 mode zx and length 0 are passed, otherwise mem and 81920.
			z80.saveZ80(z80.fz128 ? z80.zx : z80.mem,
			z80.fz128 ? 0 : 81920);
			z80.z80start(false);
		}
    }
    else if (c == comkey)
    {
		// клав упр курс на вторую клавиатуру.
		z80.z80stop();
		// The emulator is stopped, so serviceRepaints forces the key screen to be painted at once.
		z80.fyesno = 1;
		z80.repaint();
		z80.serviceRepaints();
    }
    else if (c == comhelp)
    {
   		help();
    }
    else if (c == comexit)
    {
    	exit();
    }
    else if (c == comrot)
    {
    	cls();
		// Three states in turn: starting with both flags false, the 1st press sets fzxrotate, the
		// 2nd clears it and sets frotate, and the 3rd sets fzxrotate again with frotate still
		// true.
		if (z80.fzxrotate)
		{
			z80.frotate = !z80.frotate;
			z80.fzxrotate = false;
		}
		else z80.fzxrotate = true;
    }
    else if (c == comsize)
    {
    	cls();
		z80.fzxsmall = !z80.fzxsmall;
    }
    else if (c == comfps)
    {
    	getnumber(feng ? "Enter FPS:" : "Введите FPS:", 4);
    }
    else if (c == comint)
    {
    	// Doubling from 1 gives 1, 2, 4, 8, 16, then 32 wraps to 1; at 8, tstatesPerInterrupt
    	// becomes 80000.
    	z80.mhz <<= 1;
    	if (z80.mhz > 16) z80.mhz = 1;
    	warn(feng ? "Key interrupt" : "Опрос клавиатуры", Integer.toString(z80.mhz));
    	z80.tstatesPerInterrupt = z80.mhz * 10000;
    }
    else if (c == comstep)
    {
    	// Cycles 1 to 4: from 4 the increment gives 5, which resets to 1.
    	if ((++z80.zstep) > 4) z80.zstep = 1;
    }
    else if (c == comopt)
    {
		z80.ldir = !z80.ldir;
    	// The message reads "Off" when ldir is true.
    	warn(feng ? "Optimize" : "Оптимизация", z80.ldir ? "Off" : "On");
   	}
   	else if (c == comeng)
	{
		feng = !feng;
		mainmenu(true);
	}
	else if (c == comreset)
	{
		z80.z80stop();
		z80.mem = null;
		// Reset clears memory and forces fz128 before the ROM is reloaded.
		z80.fz128 = true;
		z80.loadrom();
		z80.z80start(false);
    }
    else if (c == compause)
    {
    	// cmpause runs after the toggle so the label matches the new znostop; the alert appears
    	// only when the emulator is now stopped.
    	if (z80.znostop) z80.z80stop();
		else z80.z80start(false);
		cmpause(true, z80.znostop);
    	if (! z80.znostop) warn("", feng ? "Pause" : "Пауза");
    }

    // вводимое число
    else if (c == textok || c == Alert.DISMISS_COMMAND)
    {
   		display.setCurrent(z80);
    }
    else if (c == textcancel)
    {
   		display.setCurrent(z80);
    }
    else if (c == textfind)
    {
   		// The canvas comes back first; empty input changes nothing else.
   		display.setCurrent(z80);
    	if (textbox.getString().length() > 0)
		switch (mode)
		{
		case 1: // ROM
			snumber = textbox.getString();
			z80.z80stop();
    		z80.loadROM("/"+ snumber);
			break;
		case 4: // fps
			try
			{
				// A parse failure keeps the previous fps; any value of 0 or below, such as "-5",
				// becomes 1, then the emulator is stopped and started again.
				z80.fps = Integer.parseInt(textbox.getString());
			}
			catch (Exception e)
			{
			}
			if (z80.fps <= 0) z80.fps = 1;
			z80.z80stop();
			z80.z80start(false);
			break;
		}
    }
    }
}
