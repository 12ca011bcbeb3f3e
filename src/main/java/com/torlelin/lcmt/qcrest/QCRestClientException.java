package com.torlelin.lcmt.qcrest;

import org.springframework.http.ResponseEntity;

/**
 * A failed request to the server; a refused answer gives its status code in the message.
 */
public class QCRestClientException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public QCRestClientException(Throwable cause) {
		super(cause);
	}

	public QCRestClientException(String message, ResponseEntity<?> response) {
		super(message + " (" + response.getStatusCode() + ")");
	}
}
