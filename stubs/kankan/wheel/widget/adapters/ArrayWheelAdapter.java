/*
 * Stands in for kankan.wheel.widget.adapters.ArrayWheelAdapter (android-wheel library, not served here):
 * the items of a WheelView, each shown as its toString().
 */
package kankan.wheel.widget.adapters;

import android.content.Context;

public class ArrayWheelAdapter<T> {
	private final T[] items;

	/** The context is taken for the library's signature; the wheel itself draws the items. */
	public ArrayWheelAdapter(Context context, T[] items) {
		this.items = items;
	}

	public int getItemsCount() {
		return items.length;
	}

	public CharSequence getItemText(int index) {
		return String.valueOf(items[index]);
	}
}
