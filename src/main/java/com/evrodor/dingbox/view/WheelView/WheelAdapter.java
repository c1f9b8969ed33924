package com.evrodor.dingbox.view.WheelView;

/**
 * Wheel adapters provide data for wheel view
 */
public interface WheelAdapter<T> {

	/**
	 * Gets items count
	 *
	 * @return the count of wheel items
	 */
	int getItemsCount();

	/**
	 * Gets a wheel item by index.
	 *
	 * @param index the item index
	 * @return the wheel item text or null
	 */
	T getItem(int index);

    /**
     * 获得指定Item的下标
     * @param item 数据项
     * @return 下标
     */
	int indexOf(T item);
}
