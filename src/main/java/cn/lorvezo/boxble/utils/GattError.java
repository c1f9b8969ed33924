/*
 * Declares an empty public class; it has no fields or methods.
 */
package cn.lorvezo.boxble.utils;

public class GattError {
}
