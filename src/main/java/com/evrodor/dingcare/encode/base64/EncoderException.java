package com.evrodor.dingcare.encode.base64;

/**
 * Thrown by a Encoder that fails on its input.
 */
public class EncoderException extends Exception {
}
