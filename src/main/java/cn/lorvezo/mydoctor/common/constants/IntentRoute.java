/*
 * Empty class that declares no fields or methods and holds no state.
 */
package cn.lorvezo.mydoctor.common.constants;

public class IntentRoute {

}
