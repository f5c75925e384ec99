package com.welmevio.spec.encoder;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;

import com.welmevio.spec.event.AdvanNetEvent;
import com.welmevio.spec.model.TagDataX;

/** Writes reads and events in one wire format; returns the number of bytes written. */
public interface AdvanNetEncoderFactory {

	int encode(TagDataX data, OutputStream os) throws IOException, AdvanNetEncoderException;

	int encode(TagDataX data, ByteBuffer buffer) throws IOException, AdvanNetEncoderException;

	int encode(AdvanNetEvent event, OutputStream os) throws IOException, AdvanNetEncoderException;

	int encode(AdvanNetEvent event, ByteBuffer buffer) throws IOException, AdvanNetEncoderException;
}
