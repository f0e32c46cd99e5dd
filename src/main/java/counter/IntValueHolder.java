/*
 * Holds one int set at construction and exposes it read-only through getValue.
 */
package counter;

public class IntValueHolder {
	private int value;

	public IntValueHolder(int value) {
		this.value = value;
	}

	public int getValue() {
		return this.value;
	}
}
