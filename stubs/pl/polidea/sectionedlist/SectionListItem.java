/*
 * Stands in for pl.polidea.sectionedlist.SectionListItem (Polidea's sectioned list library, not served
 * here): one row of a sectioned list, the item together with the section it is listed under.
 */
package pl.polidea.sectionedlist;

public class SectionListItem<T> {
	private final T item;
	private final String section;

	public SectionListItem(T item, String section) {
		this.item = item;
		this.section = section;
	}

	public T getItem() {
		return item;
	}

	public String getSection() {
		return section;
	}
}
