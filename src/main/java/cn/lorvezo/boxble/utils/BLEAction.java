/*
 * Declares an empty public class that has no fields or methods.
 */
package cn.lorvezo.boxble.utils;

public class BLEAction {
}
