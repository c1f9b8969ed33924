/*
 * Abstract setting that subclasses must answer: whether the user icon is visible.
 */
package com.evrodor.dingbox.config;

public abstract class BoxConfigProvider {
    public abstract boolean IsVisibleUserIcon();

}
