package cn.lorvezo.dingbox.common.baseWidget;

/**
 * Marker interface with no members. BaseRecyclerAdapter implements it with its item type.
 */
interface DataIO<T> {
}
