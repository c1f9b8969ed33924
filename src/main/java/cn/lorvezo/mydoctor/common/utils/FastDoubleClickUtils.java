package cn.lorvezo.mydoctor.common.utils;

/**
 * Declares no members, so nothing can be referenced through this class.
 */
public class FastDoubleClickUtils {

}
