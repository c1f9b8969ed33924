/*
 * Empty interface that declares no methods or constants.
 */
package cn.lorvezo.boxble;

public interface DfuOperater {
}
