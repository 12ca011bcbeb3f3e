/*
 * Collects XML-RPC output in a memory buffer and replays it as a text/xml Restlet entity. getSize
 * reports the bytes buffered so far, so it is only final once writing has finished.
 */
package com.torlelin.image.agent;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;

import lombok.SneakyThrows;

import org.restlet.data.MediaType;
import org.restlet.representation.OutputRepresentation;

class XmlRpcOutputRepresentation extends OutputRepresentation {
	private ByteArrayOutputStream buffer = new ByteArrayOutputStream();
	public XmlRpcOutputRepresentation() {
		super(MediaType.TEXT_XML);
	}

	@Override
	@SneakyThrows
	public void write(OutputStream outputStream) {
		outputStream.write(buffer.toByteArray());
	}

	public OutputStream getOut() {
		return buffer;
	}

	@Override
	public long getSize() {
		return buffer.size();
	}
}
