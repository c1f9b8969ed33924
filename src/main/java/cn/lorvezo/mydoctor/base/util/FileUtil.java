/*
 * Declares an empty public class with no fields or methods.
 */
package cn.lorvezo.mydoctor.base.util;

public class FileUtil {
}
