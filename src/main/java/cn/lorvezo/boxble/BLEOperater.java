/*
 * Empty interface that BLEManager implements; it declares no methods.
 */
package cn.lorvezo.boxble;

public interface BLEOperater {
}
