/*
 * Emulates a ZX Spectrum 48K or 128K on a MIDP canvas. The thread in run executes instructions
 * through step and exec until a 20 ms frame's T-state budget is spent, then raises the maskable
 * interrupt and sleeps. Meanwhile a Timer requests repaints, and paint reads the screen straight
 * from mem. Phone digits reach the kb bits that in returns through keyPressed, keys and zxkey.
 * Snapshots pass through z80 and saveZ80 in record "s", settings through record "p", and savep and
 * z80start first join the thread with z80stop.
 */
import java.io.*;
import java.util.*;
import javax.microedition.lcdui.*;
import javax.microedition.rms.*;

// The Spectrum: Z80 processor, 48K/128K machine, screen, keys, .z80 games, saved position, settings.
public class Z80 extends Canvas implements Runnable
{
	Main m;
	int width, height, screenlength, fps = 10, mhz = 8, tstatesPerInterrupt, zstep = 1, fyesno, deltay, altkey;
	/**
	 * xp is 0, 1 or 2 for no prefix, DD (IX) or FD (IY); xq equals it until ea clears it; ad is
	 * the memory operand address; t counts T-states within the frame.
	 */
	int x0, y0, digit, taps, pc, sp, t, xp, xq, ad, p7ffd;
	int[] screen, kb = new int[8];
	// B C D E H L A F IXH IXL I R IYH IYL IFF1 IFF2, then B' C' D' E' H' L' A' F', IM
	int[] r = new int[26];
	/**
	 * mem holds the two ROM images at 0 and 0x4000 and, from 0x10000, the 64K the CPU addresses;
	 * zx holds eight 16K banks in 128K mode. key holds two sets at 0 and 22, each with ten default
	 * K indexes for digits 0-9, a pair count and up to five (digit, K index) pairs; 44..87 holds
	 * K's characters.
	 */
	byte[] mem, zx, key = new byte[88];
	boolean fz128, znostop, ldir, fzxrotate, frotate, fzxsmall, hlt, fast;
	Timer timerrepaint = new Timer();
	Thread th;
	// key[44..87]; the Spectrum keys by half-rows; the r index of each .z80 header byte
	String K = "1<>^2ABC3DEF4GHI5JKL6MNO7PQRS8TUV|9WXYZ0 _=~", M = "~ZXCVASDFGQWERT1234509876POIUY=LKJH |MNB", H = "ghbafezzzzklzdcrqtsvuwxnmjiopy";

	public Z80(Main mm)
	{
		m = mm;
		screen = new int[screenlength = (width = getWidth()) * (height = getHeight())];
		System.arraycopy(K.getBytes(), 0, key, 44, 44);
		for (int i = 0; i < 10; i++)
		{
			key[i] = (byte)K.indexOf(48 + i);
			key[22 + i] = (byte)K.indexOf("=<Q>O P^A_".charAt(i));
		}
		try
		{
			byte[] p = get("p");
			System.arraycopy(p, 0, key, 0, 44);
			fps = p[44];
			mhz = p[45];
			zstep = p[46];
			altkey = p[47];
			ldir = p[48] > 0;
			fzxrotate = p[49] > 0;
			frotate = p[50] > 0;
			fzxsmall = p[51] > 0;
			m.feng = p[52] > 0;
		}
		catch (Exception e)
		{
		}
		// Derived after the stored settings so a loaded mhz counts, e.g. mhz 8 gives 80000
		// T-states per frame.
		tstatesPerInterrupt = mhz * 10000;
	}

	public void savep()
	{
		z80stop();
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		b.write(key, 0, 44);
		int[] v = {fps, mhz, zstep, altkey, ldir ? 1 : 0, fzxrotate ? 1 : 0, frotate ? 1 : 0, fzxsmall ? 1 : 0, m.feng ? 1 : 0};
		for (int i = 0; i < 9; i++) b.write(v[i]);
		put("p", b);
	}

	byte[] get(String n) throws Exception
	{
		RecordStore s = RecordStore.openRecordStore(n, false);
		byte[] d = s.getRecord(1);
		s.closeRecordStore();
		return d;
	}

	void put(String n, ByteArrayOutputStream b)
	{
		byte[] d = b.toByteArray();
		try
		{
			RecordStore s = RecordStore.openRecordStore(n, true);
			if (s.getNumRecords() > 0) s.setRecord(1, d, 0, d.length);
			else s.addRecord(d, 0, d.length);
			s.closeRecordStore();
		}
		catch (Exception e)
		{
		}
	}

	byte[] read(String n) throws Exception
	{
		InputStream in = getClass().getResourceAsStream(n);
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		for (int k; (k = in.read()) >= 0;) o.write(k);
		return o.toByteArray();
	}

	void nf(String s)
	{
		m.warn(s, m.feng ? "Not found" : "Не найдено");
	}

	/**
	 * 48K mode sets p7ffd to 48, ROM bit 16 plus lock bit 32, so opense.rom is mapped at 0 and out
	 * never pages; 128K starts at 0 with the stub ROM.
	 */
	public void loadrom()
	{
		mem = new byte[0x20000];
		zx = fz128 ? new byte[0x20000] : null;
		try
		{
			for (int i = 0; i < 2; i++) System.arraycopy(read(i > 0 ? "/opense.rom" : "/opense-stub.rom"), 0, mem, i << 14, 16384);
		}
		catch (Exception e)
		{
		}
		r = new int[26];
		pc = t = 0;
		hlt = false;
		p7ffd = fz128 ? 0 : 48;
		bank(false);
	}

	// 128K: s saves the banks at 0x4000-0xFFFF to zx, else maps them and the ROM in
	void bank(boolean s)
	{
		// Slots 0x4000, 0x8000 and 0xC000 hold banks 5, 2 and p7ffd & 7; saving before a port
		// change keeps what was written to the old banks.
		for (int i = 0; fz128 && i < 3; i++)
		{
			int b = (i > 1 ? p7ffd & 7 : 5 - 3 * i) << 14, a = 0x14000 + (i << 14);
			if (s) System.arraycopy(mem, a, zx, b, 16384);
			else System.arraycopy(zx, b, mem, a, 16384);
		}
		if (!s) System.arraycopy(mem, (p7ffd & 16) << 10, mem, 0x10000, 16384);
	}

	public void loadROM(String name)
	{
		try
		{
			// A missing resource makes read throw before z80 runs, so the previous machine is
			// restarted unchanged after the warning.
			z80(read(name));
		}
		catch (Exception e)
		{
			nf(name);
		}
		z80start(false);
	}

	int w(byte[] s, int i)
	{
		return s[i] & 255 | (s[i + 1] & 255) << 8;
	}

	void w(byte[] s, int i, int v)
	{
		s[i] = (byte)v;
		s[i + 1] = (byte)(v >> 8);
	}

	// .z80 version 1, 2 or 3, 48K or 128K
	void z80(byte[] s)
	{
		// v is the header PC, nonzero only in version 1; otherwise s[30] is the extra header
		// length and blocks start at 32 + s[30]. A hardware byte above 2 (length 23) or above 3
		// (longer) means 128K.
		int v = w(s, 6), i = 32 + s[30];
		fz128 = v == 0 && s[34] > (s[30] == 23 ? 2 : 3);
		loadrom();
		// Header byte k goes to r[H[k] - 'a']; the PC, SP and byte 12 map to 'z', the spare slot
		// r[25].
		for (int k = 0; k < 30; k++) r[H.charAt(k) - 97] = s[k] & 255;
		pc = v > 0 ? v : w(s, 32);
		sp = w(s, 8);
		r[11] = r[11] & 127 | (s[12] & 1) << 7;
		r[24] &= 3;
		if (v > 0) unz(s, 30, mem, 0x14000, 49152, (s[12] & 32) > 0);
		else for (; i < s.length; i += 3 + (v == 0xFFFF ? 16384 : v))
		{
			// Each block is a length, a page and data, the loop stepping by the length read here;
			// 0xFFFF means 16384 raw bytes. 128K pages 3-10 fill banks 0-7, 48K pages 8, 4, 5 fill
			// 0x4000, 0x8000, 0xC000, e.g. page 4 gives 0x10000 + (2 << 14) = 0x18000.
			int p = s[i + 2];
			v = w(s, i);
			if (p > 2) unz(s, i + 3, fz128 ? zx : mem, fz128 ? p - 3 << 14 : 0x10000 + ((p == 8 ? 1 : p - 2) << 14), 16384, v != 0xFFFF);
		}
		p7ffd = fz128 ? s[35] & 255 : 48;
		bank(false);
	}

	/**
	 * With c set, ED ED k b expands to k copies of b, e.g. ED ED 03 41 to three 0x41 bytes;
	 * filling stops at the output count.
	 */
	void unz(byte[] s, int i, byte[] d, int o, int n, boolean c)
	{
		for (n += o; o < n;)
			if (c && s[i] == -19 && s[i + 1] == -19)
			{
				for (int k = s[i + 2] & 255; k-- > 0;) d[o++] = s[i + 3];
				i += 4;
			}
			else d[o++] = s[i++];
	}

	/**
	 * Writes a version 3 snapshot, marked by PC 0 and extra length 54, after bank(true) has copied
	 * the mapped 128K banks back to zx. Each 16K block of data from off is stored raw under length
	 * 0xFFFF, with the page numbers z80 reads back.
	 */
	public void saveZ80(byte[] data, int off)
	{
		bank(true);
		byte[] h = new byte[86];
		for (int i = 0; i < 30; i++) h[i] = (byte)r[H.charAt(i) - 97];
		w(h, 6, 0);
		w(h, 8, sp);
		w(h, 32, pc);
		h[12] = (byte)(r[11] >> 7);
		h[30] = 54;
		h[34] = (byte)(fz128 ? 4 : 0);
		h[35] = (byte)p7ffd;
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		b.write(h, 0, 86);
		for (int i = 0; i < (fz128 ? 8 : 3); i++)
		{
			b.write(255);
			b.write(255);
			b.write(fz128 ? i + 3 : "\b\4\5".charAt(i));
			b.write(data, off + (i << 14), 16384);
		}
		put("s", b);
	}

	public void z80start(boolean load)
	{
		z80stop();
		if (load)
			try
			{
				z80(get("s"));
			}
			catch (Exception e)
			{
				nf(m.comload.getLabel());
			}
		if (mem == null) return;
		znostop = true;
		(th = new Thread(this)).start();
		timerrepaint.cancel();
		timerrepaint = new Timer();
		timerrepaint.schedule(new TimerTask()
		{
			public void run()
			{
				repaint();
			}
		}, 0, 1000 / fps);
	}

	public void z80stop()
	{
		znostop = false;
		try
		{
			th.join();
		}
		catch (Exception e)
		{
		}
	}

	public void run()
	{
		while (znostop)
		{
			long n = System.currentTimeMillis() + 20;
			while (t < tstatesPerInterrupt) step();
			t -= tstatesPerInterrupt;
			if (r[14] > 0)
			{
				// HALT left pc on itself, so it is advanced before the push; mode 2 then jumps
				// through the word at I * 256 + 255, e.g. 0x90FF for I 0x90, other modes to 0x38.
				if (hlt) pc = pc + 1 & 0xFFFF;
				hlt = false;
				r[14] = r[15] = 0;
				push(pc);
				pc = r[24] > 1 ? rd16(r[10] << 8 | 255) : 56;
				t += 6;
			}
			try
			{
				Thread.sleep(Math.max(1, n - System.currentTimeMillis()));
			}
			catch (Exception e)
			{
			}
		}
	}

	protected void paint(Graphics g)
	{
		byte[] b = mem;
		int[] s = screen;
		if (fyesno != 0) m.showzxkey(g);
		else if (b != null && s != null)
		{
			int w = fzxrotate ? 192 : 256, h = 448 - w, i = 0;
			for (int y = 0; y < height; y++)
				for (int x = 0; x < width; x++)
				{
					// View coordinates are scaled from the whole canvas when fzxsmall, else
					// shifted by x0 and y0; the view is 256 x 192, or 192 x 256 rotated, and
					// outside it the pixel stays black.
					int u = fzxsmall ? x * w / width : x + x0, v = fzxsmall ? y * h / height : y + y0, k = u, c = 0;
					if (u < w && v < h)
					{
						if (fzxrotate)
						{
							u = frotate ? v : 255 - v;
							v = frotate ? 191 - k : k;
						}
						// Attribute from 0x5800 and pixel bit from the interleaved bitmap at
						// 0x4000, e.g. (100, 50) is bit 3 of 0x42CC; a set bit takes ink, a clear
						// one paper.
						int a = b[0x15800 + (v >> 3) * 32 + (u >> 3)], p = (b[0x14000 | (v & 0xC0) << 5 | (v & 7) << 8 | (v & 0x38) << 2 | u >> 3] >> 7 - (u & 7) & 1) > 0 ? a : a >> 3;
						// Blue 1, red 2 and green 4 become RGB channels of 205, or 255 when bright
						// (bit 6), so attribute 0x47 with the bit set gives 0xFFFFFF.
						c = ((p & 2) << 15 | (p & 4) << 6 | p & 1) * ((a & 64) > 0 ? 255 : 205);
					}
					s[i++] = c;
				}
			g.drawImage(Image.createRGBImage(s, width, height, false), 0, 0, 0);
		}
	}

	/**
	 * In play '*' swaps the sets at 0 and 22. While programming, '#' or '*' ends it, '*' first
	 * erasing the active set's pairs; a digit adds a pair preset to its default key, then later
	 * digits choose that key by taps through m.getkeyval, e.g. 5, 2, 2 binds 5 to the key for two
	 * taps on 2.
	 */
	protected void keyPressed(int k)
	{
		int d = k - 48, t = altkey, n = key[t + 10];
		if (fyesno == 0)
		{
			if (k == 42) altkey = 22 - t;
			keys(k, true);
			return;
		}
		if (k == 35 || k == 42)
		{
			if (k == 42) key[t + 10] = 0;
			fyesno = 0;
			z80start(false);
		}
		else if (d >= 0 && d < 10)
			if (fyesno == 2)
			{
				taps = d == digit ? taps + 1 : 1;
				key[t + 10 + 2 * n] = m.getkeyval(digit = d, taps);
			}
			else if (n < 5)
			{
				key[t + 11 + 2 * n] = (byte)d;
				key[t + 12 + 2 * n] = key[t + d];
				key[t + 10]++;
				fyesno = 2;
				digit = -1;
			}
		repaint();
	}

	protected void keyReleased(int k)
	{
		if (fyesno == 0) keys(k, false);
	}

	// A digit's programmed keys, else its character, pressed (dn) or released
	void keys(int k, boolean dn)
	{
		int d = k - 48, t = altkey, n = key[t + 10], f = 0;
		if (d < 0 || d > 9) return;
		for (int i = t + 11; n-- > 0; i += 2)
			if (key[i] == d)
			{
				zxkey(key[i + 1], dn);
				f = 1;
			}
		if (f == 0) zxkey(key[t + d], dn);
	}

	void zxkey(int o, boolean dn)
	{
		// o is a K index. On press, < > ^ _ scroll the view by zstep * 8 pixels, clamped to the
		// picture; characters found in M set or clear their kb bit, e.g. 'A' at index 5 is bit 0
		// of half-row 1.
		int c = key[44 + o], i = "<>^_".indexOf(c), k = M.indexOf(c), s = (2 * (i & 1) - 1) * zstep * 8, w = fzxrotate ? 192 : 256;
		if (i >= 0 && dn)
			if (i < 2) x0 = Math.max(0, Math.min(x0 + s, w - width));
			else y0 = Math.max(0, Math.min(y0 + s, 448 - w - height));
		if (k >= 0) kb[k / 5] = dn ? kb[k / 5] | 1 << k % 5 : kb[k / 5] & ~(1 << k % 5);
	}

	int rd(int a)
	{
		t += 3;
		return mem[0x10000 + (a & 0xFFFF)] & 255;
	}

	void wr(int a, int v)
	{
		t += 3;
		if ((a &= 0xFFFF) > 0x3FFF) mem[0x10000 + a] = (byte)v;
	}

	int rd16(int a)
	{
		return rd(a) | rd(a + 1) << 8;
	}

	void wr16(int a, int v)
	{
		wr(a, v);
		wr(a + 1, v >> 8);
	}

	int nb()
	{
		int v = rd(pc);
		pc = pc + 1 & 0xFFFF;
		return v;
	}

	int nw()
	{
		return nb() | nb() << 8;
	}

	// opcode fetch
	int op()
	{
		t++;
		r[11] = r[11] & 128 | r[11] + 1 & 127;
		return nb();
	}

	void push(int v)
	{
		t++;
		wr16(sp = sp - 2 & 0xFFFF, v);
	}

	int pop()
	{
		int v = rd16(sp);
		sp = sp + 2 & 0xFFFF;
		return v;
	}

	// i: 0 BC, 2 DE, 4 HL (IX, IY after a prefix), 6 AF
	int pr(int i)
	{
		if (i == 4) i += 4 * xp;
		return r[i] << 8 | r[i + 1];
	}

	void ps(int i, int v)
	{
		if (i == 4) i += 4 * xp;
		r[i] = v >> 8 & 255;
		r[i + 1] = v & 255;
	}

	// BC DE HL SP
	int rr(int p)
	{
		return p > 2 ? sp : pr(2 * p);
	}

	void rs(int p, int v)
	{
		if (p > 2) sp = v & 0xFFFF;
		else ps(2 * p, v);
	}

	// B C D E H L (HL) A; H, L are IXH, IXL... unless (IX+d) is used
	int ri(int i)
	{
		return i == 7 ? 6 : (i & 6) == 4 ? i + 4 * xq : i;
	}

	int g(int i)
	{
		return i == 6 ? rd(ad) : r[ri(i)];
	}

	void s(int i, int v)
	{
		if (i == 6) wr(ad, v);
		else r[ri(i)] = v & 255;
	}

	/**
	 * The displacement costs 5 T-states, e.g. IX 0x9000 with d 0xFF gives 0x8FFF; clearing xq
	 * makes H and L in the same instruction the real registers.
	 */
	int ea()
	{
		xq = 0;
		if (xp == 0) return pr(4);
		t += 5;
		return pr(4) + (byte)nb() & 0xFFFF;
	}

	void ex(int i, int n)
	{
		for (n += i; i < n; i++)
		{
			int v = r[i];
			r[i] = r[i + 16];
			r[i + 16] = v;
		}
	}

	int szp(int v)
	{
		int p = v ^ v >> 4;
		p ^= p >> 2;
		p ^= p >> 1;
		return v & 128 | (v == 0 ? 64 : 0) | (~p & 1) << 2;
	}

	// a + v + k, or a - v - k when s is 1, on n bits; sets the flags
	int add(int a, int v, int k, int s, int n)
	{
		int res = s > 0 ? a - v - k : a + v + k, z = n - 8;
		// z shifts 16-bit flags down to the high byte; C comes from bit n, which a borrow also
		// sets, and P/V is signed overflow.
		r[7] = res >> z & 128 | ((res & (256 << z) - 1) == 0 ? 64 : 0) | (a ^ v ^ res) >> z & 16 | ((s > 0 ? a ^ v : ~(a ^ v)) & (a ^ res)) >> z + 5 & 4 | res >> n & 1 | s << 1;
		return res;
	}

	void alu(int y, int v)
	{
		int a = r[6];
		if (y > 3 && y < 7) r[7] = szp(r[6] = y == 4 ? a & v : y == 5 ? a ^ v : a | v) | (y == 4 ? 16 : 0);
		else
		{
			v = add(a, v, (y & 5) == 1 ? r[7] & 1 : 0, y > 1 ? 1 : 0, 8);
			if (y < 7) r[6] = v & 255;
		}
	}

	// RLC RRC RL RR SLA SRA SLL SRL
	int rot(int y, int v)
	{
		int c = (y & 1) == 0 ? v >> 7 : v & 1, i = y < 2 ? c : y < 4 ? r[7] & 1 : y == 5 ? v >> 7 : y == 6 ? 1 : 0;
		v = ((y & 1) == 0 ? v << 1 | i : v >> 1 | i << 7) & 255;
		r[7] = szp(v) | c;
		return v;
	}

	// NZ Z NC C PO PE P M
	boolean cc(int k)
	{
		return (r[7] >> "6027".charAt(k >> 1) - 48 & 1) == (k & 1);
	}

	int in(int p)
	{
		t += 4;
		int v = 255;
		// Each half-row whose address bit i + 8 is low clears its pressed keys, e.g. port 0xF7FE
		// reads half-row 3.
		for (int i = 0; i < 8; i++) if ((p & 1) == 0 && (p >> i + 8 & 1) == 0) v &= ~kb[i];
		return v;
	}

	void out(int p, int v)
	{
		t += 4;
		if (fz128 && (p & 0x8002) == 0 && (p7ffd & 32) == 0)
		{
			bank(true);
			p7ffd = v;
			bank(false);
		}
	}

	// One instruction; with ldir false LDIR and LDDR run to their end
	void step()
	{
		do
		{
			fast = false;
			exec();
		}
		while (fast);
	}

	void exec()
	{
		int o = op(), v, w;
		// 0xDD | 32 equals 0xFD, so both prefixes match; xp becomes 1 or 2, and with repeated
		// prefixes the last one wins.
		for (xp = 0; (o | 32) == 0xFD; o = op()) xp = (o >> 5 & 1) + 1;
		boolean e = o == 0xED;
		if (e)
		{
			xp = 0;
			o = op();
		}
		xq = xp;
		int x = o >> 6, y = o >> 3 & 7, z = o & 7, p = y >> 1, q = y & 1;
		if (e)
		{
			// Other ED opcodes run only for x 1, renumbered as x 4 so the switch uses cases 32 to
			// 39.
			if (x == 2 && y > 3 && z < 4) block(y, z);
			if (x != 1) return;
			x = 4;
		}
		else if (o == 0xCB)
		{
			// DD CB d op puts the displacement before the opcode, which is then read without
			// bumping R, and the operand is forced to memory.
			ad = ea();
			o = xp > 0 ? nb() : op();
			y = o >> 3 & 7;
			z = xp > 0 ? 6 : o & 7;
			v = g(z);
			if ((x = o >> 6) == 1) r[7] = r[7] & 1 | 16 | szp(v & 1 << y);
			else s(z, x == 0 ? rot(y, v) : x == 2 ? v & ~(1 << y) : v | 1 << y);
			return;
		}
		else if (x == 1 && (y == 6 ^ z == 6) || x == 2 && z == 6 || x == 0 && y == 6 && z > 3 && z < 7) ad = ea();
		if (x == 2) alu(y, g(z));
		else if (x != 1) switch (x << 3 | z)
		{
		case 0:
			if (y == 1) ex(6, 2);
			else if (y > 1)
			{
				v = (byte)nb();
				if (y == 2 ? (r[0] = r[0] - 1 & 255) != 0 : y == 3 || cc(y - 4))
				{
					pc = pc + v & 0xFFFF;
					t += 5;
				}
			}
			break;
		case 1:
			if (q == 0) rs(p, nw());
			else
			{
				v = r[7];
				ps(4, add(pr(4), rr(p), 0, 0, 16));
				r[7] = r[7] & 17 | v & 196;
				t += 7;
			}
			break;
		case 2:
			v = p < 2 ? pr(2 * p) : nw();
			if (p == 2 && q == 0) wr16(v, pr(4));
			else if (p == 2) ps(4, rd16(v));
			else if (q == 0) wr(v, r[6]);
			else r[6] = rd(v);
			break;
		case 3:
			rs(p, rr(p) + 1 - 2 * q);
			t += 2;
			break;
		case 4:
		case 5:
			v = r[7];
			s(y, add(g(y), 1, 0, z - 4, 8));
			r[7] = r[7] & 254 | v & 1;
			break;
		case 6:
			s(y, nb());
			break;
		case 7:
			w = r[7];
			if (y < 4)
			{
				r[6] = rot(y, r[6]);
				r[7] = r[7] & 1 | w & 196;
			}
			else if (y == 4)
			{
				v = r[6];
				// E.g. 0x15 + 0x27 = 0x3C: low digit 12 > 9 gives d 6, so A becomes 0x42 and F
				// 0x14 (H and P).
				int c = w & 1 | (v > 153 ? 1 : 0), d = ((w & 16) > 0 || (v & 15) > 9 ? 6 : 0) | c * 96;
				d = (w & 2) > 0 ? v - d : v + d;
				r[7] = szp(r[6] = d & 255) | (v ^ d) & 16 | w & 2 | c;
			}
			else if (y == 5)
			{
				r[6] ^= 255;
				r[7] |= 18;
			}
			else r[7] = y == 6 ? w & 196 | 1 : (w & 197 | (w & 1) << 4) ^ 1;
			break;
		case 24:
			t++;
			if (cc(y)) pc = pop();
			break;
		case 25:
			if (q == 0) ps(2 * p, pop());
			else if (p == 0) pc = pop();
			else if (p == 1) ex(0, 6);
			else if (p == 2) pc = pr(4);
			else sp = pr(4);
			break;
		case 26:
			v = nw();
			if (cc(y)) pc = v;
			break;
		// An EI takes effect at the next frame boundary, where run checks IFF1.
		case 27:
			if (y == 0) pc = nw();
			else if (y == 2) out(nb() | r[6] << 8, r[6]);
			else if (y == 3) r[6] = in(nb() | r[6] << 8);
			else if (y == 4)
			{
				v = pop();
				push(pr(4));
				ps(4, v);
				t += 2;
			}
			else if (y == 5)
			{
				v = pr(2);
				ps(2, pr(4));
				ps(4, v);
			}
			else r[14] = r[15] = y & 1;
			break;
		case 28:
		case 29:
			if (z == 5 && q == 0) push(pr(2 * p));
			else
			{
				v = nw();
				if (z == 5 || cc(y))
				{
					push(pc);
					pc = v;
				}
			}
			break;
		case 30:
			alu(y, nb());
			break;
		case 31:
			push(pc);
			pc = y * 8;
			break;
		case 32:
			v = in(pr(0));
			if (y != 6) s(y, v);
			r[7] = r[7] & 1 | szp(v);
			break;
		case 33:
			out(pr(0), y == 6 ? 0 : g(y));
			break;
		case 34:
			ps(4, add(pr(4), rr(p), r[7] & 1, 1 - q, 16));
			break;
		case 35:
			v = nw();
			if (q == 0) wr16(v, rr(p));
			else rs(p, rd16(v));
			break;
		case 36:
			r[6] = add(0, r[6], 0, 1, 8) & 255;
			break;
		case 37:
			r[14] = r[15];
			pc = pop();
			break;
		case 38:
			r[24] = (y & 3) * 2 / 3;
			break;
		default:
			if (y < 2) r[10 + y] = r[6];
			else if (y < 4) r[7] = r[7] & 1 | szp(r[6] = r[8 + y]) & 192 | (r[15] > 0 ? 4 : 0);
			else if (y < 6)
			{
				v = rd(w = pr(4));
				int a = r[6];
				wr(w, y == 4 ? a << 4 | v >> 4 : v << 4 | a & 15);
				r[7] = r[7] & 1 | szp(r[6] = a & 240 | (y == 4 ? v : v >> 4) & 15);
			}
		}
		else if (o != 0x76) s(y, g(z));
		else
		{
			// HALT repeats, 4 T-states each, until run takes an interrupt.
			hlt = true;
			pc = pc - 1 & 0xFFFF;
		}
	}

	// LDI CPI INI OUTI (y 4), LDD... (5), LDIR... (6), LDDR... (7)
	void block(int y, int z)
	{
		int d = (y & 1) > 0 ? -1 : 1, h = pr(4), v = rd(h), c = pr(0) - 1 & 0xFFFF, f = r[7];
		if (z == 0)
		{
			wr(pr(2), v);
			ps(2, pr(2) + d);
			t += 2;
		}
		if (z == 1)
		{
			add(r[6], v, 0, 1, 8);
			t += 5;
		}
		if (z < 2)
		{
			ps(0, c);
			r[7] = (z > 0 ? r[7] & 0xD2 : f & 0xC0) | f & 1 | (c != 0 ? 4 : 0);
		}
		else
		{
			if (z == 2) wr(h, in(pr(0)));
			c = r[0] = r[0] - 1 & 255;
			if (z == 3) out(pr(0), v);
			r[7] = f & 1 | (c == 0 ? 64 : 0) | 2;
		}
		ps(4, h + d);
		// Repeats by moving pc back over the two-byte opcode while the count is nonzero, CPIR also
		// stopping on a match; e.g. LDDR with BC 2 is one step when ldir is false and two when
		// true.
		if (y > 5 && c != 0 && (z != 1 || (r[7] & 64) == 0))
		{
			t += 5;
			pc = pc - 2 & 0xFFFF;
			fast = !ldir && z == 0;
		}
	}
}
