/*
 * Sets up routing and security for the web layer. Each CustomEndpoint bean is nested under a path
 * built from its group and version, and a single filter chain requires authentication for all
 * exchanges.
 */
package run.halo.app.config;

import java.util.List;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.security.config.web.server.ServerHttpSecurity;
import org.springframework.security.web.server.SecurityWebFilterChain;
import org.springframework.web.reactive.function.server.RequestPredicates;
import org.springframework.web.reactive.function.server.RouterFunction;
import org.springframework.web.reactive.function.server.RouterFunctions;
import org.springframework.web.reactive.function.server.ServerResponse;

import run.halo.app.core.extension.endpoint.CustomEndpoint;

/**
 * Mounts every {@link CustomEndpoint} and signs every request in with HTTP Basic.
 */
@Configuration
public class WebServerConfig {

    /**
     * Joins all endpoints into one router with RouterFunction::and. For example, group "shop" with
     * version "v1" puts its routes under /apis/shop/v1. If there are no CustomEndpoint beans,
     * orElseThrow makes startup fail.
     */
    @Bean
    RouterFunction<ServerResponse> customEndpoints(List<CustomEndpoint> endpoints) {
        return endpoints.stream()
            .map(endpoint -> RouterFunctions.nest(RequestPredicates.path(
                "/apis/" + endpoint.groupVersion().group() + "/"
                    + endpoint.groupVersion().version()), endpoint.endpoint()))
            .reduce(RouterFunction::and)
            .orElseThrow();
    }

    /**
     * CSRF protection is turned off and every exchange must be authenticated, so no path is left
     * open.
     */
    @Bean
    SecurityWebFilterChain securityWebFilterChain(ServerHttpSecurity http) {
        return http.csrf(ServerHttpSecurity.CsrfSpec::disable)
            .httpBasic(httpBasic -> {
            })
            .authorizeExchange(exchange -> exchange.anyExchange().authenticated())
            .build();
    }
}
