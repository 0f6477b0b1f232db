/*
 * Random subclass whose every public draw comes from nextLong, which updates the two state words
 * seed0 and seed1 with shifts and XORs. It returns the new seed1 plus the previous one. setSeed
 * derives both words from one long through mix.
 */
package app.ui;

import java.util.Random;

public final class XorShiftRandom extends Random {

	private static final long serialVersionUID = 3768230419306418328L;

	public long seed0;

	public long seed1;

	public XorShiftRandom(){
		// Seeds from one nextLong of a fresh java.util.Random, then mixed by setSeed.
		setSeed(new Random().nextLong());
	}

	@Override
	final public void nextBytes(final byte[] bytes){
		// Fills the array from its end, up to 8 bytes per nextLong()
		for(int len = bytes.length; len != 0; ){
			// Bytes go low byte first to descending indices. For 10 bytes, the first long fills
			// indices 9 down to 2 and the second fills 1 and 0.
			for(long rnd = nextLong(), n = len < 8 ? len : 8; n-- > 0; rnd >>= 8){
				bytes[--len] = (byte)rnd;
			}
		}
	}

	@Override
	final public double nextDouble(){
		// The top 53 bits scaled by 2^-53 give a double in [0, 1).
		return (nextLong() >>> 11) * 0x1.0p-53;
	}

	@Override
	final public float nextFloat(){
		return (float)((nextLong() >>> 40) * 0x1.0p-24);
	}

	@Override
	final public int nextInt(){
		return (int)nextLong();
	}

	@Override
	public final int nextInt(final int n){
		if(n <= 0) throw new IllegalArgumentException("n must be positive");
		long bits, v;
		do{
			bits = nextLong() >>> 1;
			v = bits % n;
		}while(bits - v + (n - 1) < 0);
		return (int)v;
	}

	@Override
	final public long nextLong(){
		long t = seed0;
		final long s = seed1;
		seed0 = s;
		t ^= t << 23;
		return (seed1 = (t ^ s ^ (t >>> 17) ^ (s >>> 26))) + s;
	}

	@Override
	final synchronized public void setSeed(final long seed){
		// mix(0) is 0, so a zero seed is swapped for Long.MIN_VALUE to keep both state words from
		// starting at zero.
		seed0 = mix(seed == 0 ? Long.MIN_VALUE : seed);
		seed1 = mix(seed0);
	}

	public static long mix(long z){
		z = (z ^ (z >>> 33)) * 0xff51afd7ed558ccdL;
		z = (z ^ (z >>> 33)) * 0xc4ceb9fe1a85ec53L;
		return z ^ (z >>> 33);
	}

	@Override
	public final boolean nextBoolean(){
		return (nextLong() & 1) != 0;
	}

	@Override
	public final int next(final int bits){
		return (int)(nextLong() & ((1L << bits) - 1));
	}
}
