package run.halo.app.ecommerce.util;

import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.ReactiveSecurityContextHolder;
import org.springframework.security.core.context.SecurityContext;

import reactor.core.publisher.Mono;

/**
 * Reads the signed-in user.
 */
public final class SecurityUtils {

    private SecurityUtils() {
    }

    /**
     * The name of the signed-in user; an error when nobody is signed in.
     */
    public static Mono<String> currentUsername() {
        // A missing context and a context without authentication both end in the
        // IllegalStateException; the supplier builds it only when needed.
        return ReactiveSecurityContextHolder.getContext()
            .mapNotNull(SecurityContext::getAuthentication)
            .map(Authentication::getName)
            .switchIfEmpty(Mono.error(() -> new IllegalStateException("No signed-in user")));
    }
}
