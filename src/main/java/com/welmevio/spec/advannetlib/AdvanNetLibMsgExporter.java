/*
 * Contract for writing tag data, events or framework messages either to an OutputStream or into a
 * ByteBuffer, each with a compress flag. Tag data and events report encoding failures as
 * AdvanNetEncoderException, while messages report XMapDumpException; the framing itself is defined
 * by the implementations.
 */
package com.welmevio.spec.advannetlib;

import com.welmevio.spec.encoder.AdvanNetEncoderException;
import com.welmevio.spec.event.AdvanNetEvent;
import com.welmevio.spec.model.TagDataX;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;

import net.ihg.framework.message.Message;
import net.ihg.util.xmap.XMapDumpException;

/**
 * Writes tag data, events and messages in the framing the AdvanNetLib clients read.
 */
public interface AdvanNetLibMsgExporter {
	public void export(TagDataX data, OutputStream out, boolean compress) throws IOException, AdvanNetEncoderException;

	public void export(AdvanNetEvent event, OutputStream out, boolean compress) throws IOException, AdvanNetEncoderException;

	public void export(TagDataX data, ByteBuffer out, boolean compress) throws IOException, AdvanNetEncoderException;

	public void export(AdvanNetEvent event, ByteBuffer out, boolean compress) throws IOException, AdvanNetEncoderException;

	public void export(Message message, ByteBuffer out, boolean compress) throws IOException, XMapDumpException;
}
