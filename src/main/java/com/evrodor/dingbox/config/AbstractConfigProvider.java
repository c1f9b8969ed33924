/*
 * Abstract source of an authority string that subclasses must supply.
 */
package com.evrodor.dingbox.config;

public abstract class AbstractConfigProvider {
    public abstract String getAuthority();
}
