/*
 * Empty interface typed by item; the recycler adapter implements it.
 */
package com.evrodor.dingbox.base.adapterbase;

interface DataIO<T> {
}
