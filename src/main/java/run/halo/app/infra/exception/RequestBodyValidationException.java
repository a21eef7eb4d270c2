package run.halo.app.infra.exception;

import java.util.stream.Collectors;

import org.springframework.validation.Errors;
import org.springframework.web.server.ServerWebInputException;

/**
 * Thrown when a request body fails validation: answers 400 naming the rejected fields.
 */
public class RequestBodyValidationException extends ServerWebInputException {

    public RequestBodyValidationException(Errors errors) {
        // Only field errors are listed, as "field message" joined by ", ", e.g. "name must not be
        // blank"; global errors are left out.
        super("Invalid request body: " + errors.getFieldErrors().stream()
            .map(error -> error.getField() + " " + error.getDefaultMessage())
            .collect(Collectors.joining(", ")));
    }
}
