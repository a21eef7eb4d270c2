/*
 * Outcome of one remote CDK call. isSuccessful uses the same 2xx range under which the client
 * parses the body.
 */
package run.halo.app.ecommerce.delivery;

import java.util.List;

import org.jspecify.annotations.Nullable;

public record RemoteCdkInvocationResult(
    int statusCode,
    String responseBody,
    @Nullable List<RemoteCdkResponse> responses,
    @Nullable String parseError
) {
    public boolean isSuccessful() {
        return statusCode >= 200 && statusCode < 300;
    }
}
