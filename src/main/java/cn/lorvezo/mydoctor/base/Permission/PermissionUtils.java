/*
 * Holds request code 123, the value the listener passes directly.
 */
package cn.lorvezo.mydoctor.base.Permission;

public class PermissionUtils {

    private final int requestCode = 123;

}
