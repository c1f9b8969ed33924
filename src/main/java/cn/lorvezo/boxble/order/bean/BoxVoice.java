package cn.lorvezo.boxble.order.bean;

/**
 * Box语音
 */
public class BoxVoice {
}
