/*
 * Each test starts the MIDlet through MicroEmulator's headless launcher, then acts through
 * commandAction, key events, pokes into mem and single steps. c and number stand in for menu
 * choices and numeric text entry, while run and px check the CPU and the renderer without the
 * worker thread. The persistence tests expect record stores to outlive a restart.
 */
import java.util.Vector;
import javax.microedition.lcdui.*;
import org.junit.*;
import static org.junit.Assert.*;

// Main in MicroEmulator's headless host, driven as a user does; test games in src/test/resources
public class MainTest
{
	Main m;
	Z80 z;

	@Before
	public void start() throws Exception
	{
		// Gives Main 500 ms to start before taking the running MIDlet and its canvas.
		org.microemu.app.Headless.main(new String[] {"--appclassloader", "system", "Main"});
		Thread.sleep(500);
		z = (m = (Main)org.microemu.MIDletBridge.getCurrentMIDlet()).z80;
	}

	void c(Command x)
	{
		m.commandAction(x, z);
	}

	void number(Command x, String s)
	{
		c(x);
		m.textbox.setString(s);
		m.commandAction(m.textfind, z);
	}

	/**
	 * Writes hex byte pairs at CPU address a and returns the address after them.
	 */
	int poke(int a, String h)
	{
		for (int i = 0; i < h.length(); i += 2) z.mem[0x10000 + a++] = (byte)Integer.parseInt(h.substring(i, i + 2), 16);
		return a;
	}

	// Runs code at 0x8000 on the stopped machine; returns the steps
	int run(String h)
	{
		// Stopping first keeps the worker thread from stepping too; the code must end by falling
		// through past its last byte.
		z.z80stop();
		int n = 0;
		for (int e = poke(z.pc = 0x8000, h); z.pc != e; n++) z.step();
		return n;
	}

	/**
	 * Paints off screen so that screen holds the frame, then reads one RGB pixel.
	 */
	int px(int x, int y)
	{
		z.paint(Image.createImage(z.width, z.height).getGraphics());
		return z.screen[y * z.width + x];
	}

	@Test
	public void help() throws Exception
	{
		c(m.comhelp);
		assertEquals(m.helpmsg, ((StringItem)m.form.get(0)).getText());
		m.commandAction(m.textok, m.form);
		Thread.sleep(99);
		assertSame(z, m.display.getCurrent());
	}

	@Test
	public void language() throws Exception
	{
		java.lang.reflect.Method g = Displayable.class.getDeclaredMethod("getCommands");
		g.setAccessible(true);
		c(m.comeng);
		assertEquals("New game", m.comnew.getLabel());
		assertEquals(15, ((Vector)g.invoke(z)).size());
	}

	@Test
	public void optimization()
	{
		z.z80stop();
		c(m.comopt);
		assertEquals("Off", m.alert.getString());
		poke(0x9000, "0102");
		int[][] r = new int[2][];
		// LDDR with BC 2 copies 0x9001 and 0x9000 to 0xA001 and 0xA000; registers, R and T-states
		// (held in r[25]) must match whether the LDDR takes one step or two.
		for (int i = 0; i < 2; i++)
		{
			z.ldir = i > 0;
			z.t = z.r[11] = z.mem[0x1A000] = 0;
			assertEquals(4 + i, run("2101901101A0010200EDB8"));
			assertEquals(1, z.mem[0x1A000]);
			(r[i] = z.r.clone())[25] = z.t;
		}
		assertArrayEquals(r[0], r[1]);
	}

	@Test
	public void core() throws Exception
	{
		run("3E15C62727");
		assertEquals(0x4214, z.pr(6));
		// LD H,(IX+5) loads the real H, INC (IX-1) hits 0x8FFF, and LD A,IXH gives 0x90.
		run("DD210090DD360512DD6605DD34FFDD7C");
		assertEquals(0x9012, z.r[6] << 8 | z.r[4]);
		assertEquals(0x9000, z.pr(8));
		assertEquals(1, z.mem[0x18FFF]);
		// CPIR finds 0x12 at 0x9005 after six compares, leaving HL 0x9006 and BC 0x000A.
		run("2100900110003E12EDB1");
		assertEquals(0x9006000A, z.pr(4) << 16 | z.pr(0));
		// The IM 2 vector at 0x90FF leads to code that stores A at 0x5000 and returns with RETI to
		// the JR loop at 0x8008 after the HALT.
		poke(0x90FF, "0092");
		poke(0x9200, "320050ED4D");
		poke(z.pc = 0x8000, "3E90ED47ED5EFB7618FE");
		z.z80start(false);
		Thread.sleep(99);
		z.z80stop();
		assertEquals(0x8008, z.pc);
		assertEquals((byte)0x90, z.mem[0x15000]);
	}

	@Test
	public void games() throws Exception
	{
		assertEquals(0x55, z.mem[0x14000]);
		// A missing game 9 warns under its resource name while game 2 keeps running.
		number(m.comnew, "2");
		number(m.comnew, "9");
		Thread.sleep(99);
		assertEquals("/9", ((Alert)m.display.getCurrent()).getTitle());
		assertEquals(0x23, z.mem[0x18000]);
		assertTrue(z.th.isAlive());
	}

	@Test
	public void reset() throws Exception
	{
		c(m.comreset);
		Thread.sleep(1500);
		int n = 0;
		for (int i = 0; i < 2048; i++) n |= z.mem[0x15000 + i];
		assertTrue(n != 0 && z.p7ffd == 16);
	}

	@Test
	public void pause()
	{
		c(m.compause);
		assertFalse(z.th.isAlive());
		assertEquals("Продолжить", m.compause.getLabel());
		c(m.compause);
		assertTrue(z.th.isAlive());
	}

	@Test
	public void fpsAndKeyInterrupt()
	{
		number(m.comfps, "0");
		assertEquals(1, z.fps);
		c(m.comint);
		assertEquals(160000, z.tstatesPerInterrupt);
	}

	@Test
	public void rotateAndSmall()
	{
		// Bit 3 of 0x42CC is pixel (100, 50) with bright white ink; rotation moves it to (50,
		// 155).
		z.mem[0x142CC] = 8;
		z.mem[0x158CC] = 0x47;
		assertEquals(0xFFFFFF, px(100, 50));
		assertEquals(0, px(101, 50));
		c(m.comrot);
		assertEquals(0xFFFFFF, px(50, 155));
		c(m.comrot);
		assertEquals(0xFFFFFF, px(100, 50));
		c(m.comsize);
		assertEquals(0xFFFFFF, px(69, 46));
	}

	@Test
	public void keys()
	{
		c(m.comstep);
		z.keyPressed('1');
		assertEquals(0xFE, z.in(0xF7FE));
		z.keyReleased('1');
		z.keyPressed('*');
		z.keyPressed('3');
		assertEquals(16, z.x0);
		z.keyPressed('2');
		assertEquals(0xFEFF, z.in(0xFBFE) << 8 | z.in(0xF7FE));
	}

	@Test
	public void keyboard()
	{
		c(m.comkey);
		px(0, 0);
		assertEquals(16, z.deltay);
		// Binds digit 5 to A by two taps on 2, ending with '#'.
		z.keyPressed('5');
		z.keyPressed('2');
		z.keyPressed('2');
		z.keyPressed('#');
		assertEquals('A', z.key[44 + z.key[12]]);
		z.keyPressed('5');
		assertEquals(0xFE, z.in(0xFDFE));
		c(m.comkey);
		z.keyPressed('*');
		assertEquals(0, z.key[10]);
		assertTrue(z.th.isAlive());
	}

	@Test
	public void saveLoad() throws Exception
	{
		c(m.comload);
		assertEquals("Загрузить", m.alert.getTitle());
		c(m.comsave);
		z.mem[0x14000] = 0;
		z.r[4] = 0;
		c(m.comload);
		assertEquals(0x55, z.mem[0x14000]);
		assertEquals(0x5800, z.pr(4));
		c(m.comreset);
		Thread.sleep(1500);
		// A 128K bank byte and the paging port must survive a save, a change of game and a load.
		z.zx[7 << 14] = 42;
		c(m.comsave);
		number(m.comnew, "1");
		c(m.comload);
		assertEquals(42, z.zx[7 << 14]);
		assertEquals(16, z.p7ffd);
	}

	@Test
	public void exit() throws Exception
	{
		// fps and language must reappear after initMIDlet restarts Main.
		number(m.comfps, "7");
		c(m.comeng);
		c(m.comexit);
		assertFalse(z.th.isAlive());
		((org.microemu.app.Common)org.microemu.MIDletBridge.getMicroEmulator()).initMIDlet(true);
		m = (Main)org.microemu.MIDletBridge.getCurrentMIDlet();
		assertEquals(7, m.z80.fps);
		assertTrue(m.feng);
	}
}
