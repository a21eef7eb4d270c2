package run.halo.app.infra.exception;

import org.springframework.http.HttpStatus;
import org.springframework.web.server.ResponseStatusException;

/**
 * Thrown when a requested resource does not exist: answers 404.
 */
public class NotFoundException extends ResponseStatusException {

    public NotFoundException(String messageDetailCode, Object[] args, String reason) {
        // No cause is kept; the detail code and args resolve the problem detail message.
        super(HttpStatus.NOT_FOUND, reason, null, messageDetailCode, args);
    }
}
