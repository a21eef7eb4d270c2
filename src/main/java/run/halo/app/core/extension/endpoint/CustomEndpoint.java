/*
 * Pairs a route set with the group and version that WebServerConfig uses to build its /apis
 * prefix.
 */
package run.halo.app.core.extension.endpoint;

import org.springframework.web.reactive.function.server.RouterFunction;
import org.springframework.web.reactive.function.server.ServerResponse;

import run.halo.app.extension.GroupVersion;

/**
 * An API endpoint mounted under {@code /apis/{group}/{version}}.
 */
public interface CustomEndpoint {

    RouterFunction<ServerResponse> endpoint();

    GroupVersion groupVersion();
}
