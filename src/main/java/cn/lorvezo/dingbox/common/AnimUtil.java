/*
 * Declares an empty public class with no fields, methods or state.
 */
package cn.lorvezo.dingbox.common;

public class AnimUtil
{
}
