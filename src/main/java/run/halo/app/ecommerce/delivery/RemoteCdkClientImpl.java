/*
 * Posts a request body to a configured remote server and turns its reply into CDK entries. invoke
 * does not fail on an HTTP error status: it keeps the status and raw body, parses JSON only for
 * 2xx replies, and stores any parse failure as text. fetchCdks calls invoke and turns each
 * unusable outcome into a ServerWebInputException.
 */
package run.halo.app.ecommerce.delivery;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.List;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;
import org.springframework.web.reactive.function.client.WebClient;
import org.springframework.web.server.ServerWebInputException;

import reactor.core.publisher.Mono;

import run.halo.app.ecommerce.model.CdkDeliveryConfig;

@Component
@RequiredArgsConstructor
class RemoteCdkClientImpl implements RemoteCdkClient {

    private final ObjectMapper objectMapper;

    /**
     * Built without a base URL, so each call posts to the absolute URL from the server config.
     */
    private final WebClient webClient = WebClient.builder()
        .build();

    @Override
    public Mono<List<RemoteCdkResponse>> fetchCdks(
        CdkDeliveryConfig.RemoteServerConfig remoteServerConfig,
        RemoteCdkBody requestBody
    ) {
        return invoke(remoteServerConfig, requestBody)
            .flatMap(result -> {
                // A non-2xx result is reported with its status and raw body, and a 2xx result that
                // failed to parse is reported with the parse message.
                if (!result.isSuccessful()) {
                    return Mono.error(new ServerWebInputException(
                        "Remote CDK request failed with status "
                            + result.statusCode() + ": "
                            + result.responseBody()
                    ));
                }
                if (result.parseError() != null) {
                    return Mono.error(new ServerWebInputException(
                        result.parseError()
                    ));
                }
                // A JSON body of null parses to a null list and gets the empty-response error,
                // while [] passes through as an empty list.
                return Mono.justOrEmpty(result.responses())
                    .switchIfEmpty(Mono.error(new ServerWebInputException(
                        "Remote CDK response is empty"
                    )));
            });
    }

    @Override
    public Mono<RemoteCdkInvocationResult> invoke(
        CdkDeliveryConfig.RemoteServerConfig remoteServerConfig,
        RemoteCdkBody requestBody
    ) {
        // exchangeToMono reads the body for every status, and a missing body becomes an empty
        // string, so error statuses reach the caller as data.
        return webClient.post()
            .uri(remoteServerConfig.url())
            .headers(headers -> {
                var token = remoteServerConfig.token();
                // The bearer header is added only when the token has non-whitespace text.
                if (StringUtils.hasText(token)) {
                    headers.setBearerAuth(token);
                }
            })
            .bodyValue(requestBody)
            .exchangeToMono(response -> response.bodyToMono(String.class)
                .defaultIfEmpty("")
                .map(responseBody -> toInvocationResult(
                    response.statusCode().value(),
                    responseBody
                )));
    }

    private RemoteCdkInvocationResult toInvocationResult(
        int statusCode,
        String responseBody
    ) {
        // Replies outside 2xx skip parsing and keep only the status and body.
        if (statusCode < 200 || statusCode >= 300) {
            return new RemoteCdkInvocationResult(
                statusCode,
                responseBody,
                null,
                null
            );
        }
        try {
            var responses = objectMapper.readValue(
                responseBody,
                new TypeReference<List<RemoteCdkResponse>>() {
                }
            );
            return new RemoteCdkInvocationResult(
                statusCode,
                responseBody,
                responses,
                null
            );
        } catch (IOException e) {
            // Every Jackson read failure ends here, including an empty body on a 2xx reply.
            return new RemoteCdkInvocationResult(
                statusCode,
                responseBody,
                null,
                "Failed to parse remote CDK response: " + e.getMessage()
            );
        }
    }
}
