package cn.lorvezo.dingbox.config;

/**
 * 常量
 */
public class Constant {
}
