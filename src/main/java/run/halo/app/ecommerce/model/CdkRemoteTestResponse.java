/*
 * Reports a remote CDK endpoint test: the url, whether a token was set, the request body sent, the
 * status code, the raw and parsed reply, the total capacity and any validation errors.
 */
package run.halo.app.ecommerce.model;

import java.util.List;

import lombok.Builder;

import run.halo.app.ecommerce.delivery.RemoteCdkBody;
import run.halo.app.ecommerce.delivery.RemoteCdkResponse;

@Builder
public record CdkRemoteTestResponse(
    String url,
    Boolean tokenConfigured,
    RemoteCdkBody requestBody,
    Integer statusCode,
    String rawResponseBody,
    List<RemoteCdkResponse> responseItems,
    Integer totalCapacity,
    Boolean matchesExpectation,
    List<String> validationErrors
) {
}
