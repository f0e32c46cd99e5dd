package wheel;

/**
 * The simplest adapter for wheel. Creates string items from
 * integer values on the fly using minimum and maximum values.
 * Wheel items are formatted with specified format, if it is
 * not null.
 */
public class NumberWheelAdapter implements WheelAdapter {
	private int minValue;
	private int maxValue;
	private String format;

	public NumberWheelAdapter(int minValue, int maxValue) {
		this(minValue, maxValue, null);
	}

	public NumberWheelAdapter(int minValue, int maxValue, String format) {
		this.minValue = minValue;
		this.maxValue = maxValue;
		this.format = format;
	}

	@Override
	public int getItemCount() {
		// Bounds are inclusive, so a range of 1 to 12 gives 12 items.
		return maxValue - minValue + 1;
	}

	@Override
	public int getMaxLength() {
		// The sign is added separately: for -5 to 12 the widest magnitude "12" has length 2, plus
		// 1 for the minus sign, giving 3.
		int max = Math.max(Math.abs(maxValue), Math.abs(minValue));
		int length = Integer.toString(max).length();
		if (minValue < 0) {
			length++;
		}
		return length;
	}

	@Override
	public String getItem(int index) {
		if (index >= 0 && index < getItemCount()) {
			int value = minValue + index;
			return format != null ? String.format(format, value) : Integer
					.toString(value);
		}
		// Any index outside 0 to count - 1 yields null.
		return null;
	}
}
