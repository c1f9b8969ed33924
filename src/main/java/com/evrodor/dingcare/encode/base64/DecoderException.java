package com.evrodor.dingcare.encode.base64;

/**
 * Thrown by a Decoder that fails on its input.
 */
public class DecoderException extends Exception {
}
