package garriRel.Utils;

import java.util.Comparator;
import java.util.List;

public class ArraysMod {

	/**
	 * Sorts the list in place by insertion, which, unlike Collections.sort, never throws for a
	 * comparator that is not a consistent order.
	 */
	public static <T> void sort(List<T> list, Comparator<? super T> comparator) {
		for (int i = 1; i < list.size(); i++) {
			T item = list.get(i);
			int j = i - 1;
			for (; j >= 0 && comparator.compare(list.get(j), item) > 0; j--)
				list.set(j + 1, list.get(j));
			list.set(j + 1, item);
		}
	}
}
