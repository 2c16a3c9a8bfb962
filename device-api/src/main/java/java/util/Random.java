/*
 * Random number API that holds no seed state. Every generator returns a constant: 0 for the
 * integer kinds, and NaN for float and double, whatever seed is set.
 */
package java.util;

public class Random {

    public Random(){
	this(0L);
    }

    public Random(long seed) {
	
    }

    synchronized public void setSeed(long seed) {
	
    }

    synchronized protected int next(int bits) {
	return 0;
    }

    public int nextInt() {
	return 0;
    }

    public long nextLong() {
	
	return 0L;
    }

    public int nextInt(int n) {
	return 0;
    }

    public float nextFloat() {
	
	return Float.NaN;
    }

    public double nextDouble() {
	
	return Double.NaN;
    }

}
