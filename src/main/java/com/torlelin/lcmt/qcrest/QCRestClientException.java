package com.torlelin.lcmt.qcrest;

import org.springframework.http.ResponseEntity;

/**
 * A failed request to the server; a refused answer is kept with it.
 */
public class QCRestClientException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	private final transient ResponseEntity<?> response;

	public QCRestClientException(Throwable cause) {
		super(cause);
		this.response = null;
	}

	public QCRestClientException(String message, ResponseEntity<?> response) {
		super(message + " (" + response.getStatusCode() + ")");
		this.response = response;
	}

	public ResponseEntity<?> getResponse() {
		return response;
	}
}
