/*
 * Declares an empty public class holding no fields or methods.
 */
package cn.lorvezo.dingbox.config;

public class KeyContainer {
}
