/*
 * Checks a remote CDK server without a real order. The config is validated, a fixed dry-run
 * request for one item is sent through RemoteCdkClient.invoke, and the reply is turned into a
 * report listing every problem found. Failures of the call itself also become a report, so the
 * returned Mono only carries results, while an invalid config throws before any request.
 */
package run.halo.app.ecommerce.delivery;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;
import org.springframework.web.server.ServerWebInputException;

import reactor.core.publisher.Mono;

import run.halo.app.ecommerce.entity.OrderItem;
import run.halo.app.ecommerce.model.CdkDeliveryConfig;
import run.halo.app.ecommerce.model.CdkRemoteTestResponse;

@Component
@RequiredArgsConstructor
class CdkRemoteTestServiceImpl implements CdkRemoteTestService {

    /**
     * Quantity of the mock item and the least total capacity the reply must cover.
     */
    private static final int MOCK_QUANTITY = 1;

    private final RemoteCdkClient remoteCdkClient;

    @Override
    public Mono<CdkRemoteTestResponse> test(CdkDeliveryConfig config) {
        // Validation throws from test itself, not as a Mono error, so onErrorResume below never
        // turns a bad config into a report.
        validateConfig(config);
        var requestBody = buildMockRequestBody();
        var remoteServerConfig = config.getRemoteServerConfig();
            return remoteCdkClient.invoke(remoteServerConfig, requestBody)
                    .map(result -> buildResponse(remoteServerConfig, requestBody, result))
                    .onErrorResume(ex -> Mono.just(buildFailureResponse(remoteServerConfig, requestBody, ex)));
    }

    /**
     * Checks run in this order, and the first failure decides the message.
     */
    private void validateConfig(CdkDeliveryConfig config) {
        if (config == null) {
            throw new ServerWebInputException("CDK delivery config is required");
        }
        if (config.getGenerator() == null) {
            throw new ServerWebInputException("CDK generator is required");
        }
        if (!CdkDeliveryConfig.CdkGenerator.REMOTE.equals(config.getGenerator())) {
            throw new ServerWebInputException("CDK generator must be REMOTE for remote testing");
        }
        if (config.getRemoteServerConfig() == null) {
            throw new ServerWebInputException("Remote server config is required");
        }
        if (!StringUtils.hasText(config.getRemoteServerConfig().url())) {
            throw new ServerWebInputException("Remote server URL is required");
        }
    }

    private RemoteCdkBody buildMockRequestBody() {
        var snapshot = OrderItem.ProductVariantSnapshot.builder()
                .productVariantId(1L)
            .shippingRequired(false)
                .build();
        // Every id is fixed at 1, and dryRun true below marks the request as a test.
        var orderItem = OrderItemBody.builder()
                .id(1L)
                .orderId(1L)
                .productId(1L)
                .quantity(MOCK_QUANTITY)
                .itemTitle("Mock CDK Remote Delivery")
                .itemImageUrl("https://example.com/mock-cdk.png")
                .productVariantSnapshot(snapshot)
                .build();
        return RemoteCdkBody.builder()
                .orderItem(orderItem)
                .dryRun(true)
                .build();
    }

    private CdkRemoteTestResponse buildResponse(
            CdkDeliveryConfig.RemoteServerConfig remoteServerConfig,
            RemoteCdkBody requestBody,
            RemoteCdkInvocationResult result) {
        // All problems are collected rather than stopping at the first, and matchesExpectation is
        // true only when this list stays empty.
        var validationErrors = new ArrayList<String>();
        var responseItems = result.responses();
        var totalCapacity = 0;

        if (!result.isSuccessful()) {
            validationErrors.add("Remote endpoint returned non-2xx status: " + result.statusCode());
        }
        if (result.parseError() != null) {
            validationErrors.add(result.parseError());
        }

        // Item checks run only when items were parsed; an empty list records two errors, since its
        // capacity of 0 also falls below MOCK_QUANTITY.
        if (responseItems != null) {
            if (responseItems.isEmpty()) {
                validationErrors.add("Remote response must contain at least one CDK item");
            }
            var codes = new HashSet<String>();
            for (var item : responseItems) {
                // Blank codes and repeated codes are reported but still count toward capacity.
                if (!StringUtils.hasText(item.code())) {
                    validationErrors.add("Remote response contains an empty code");
                } else if (!codes.add(item.code())) {
                    validationErrors.add("Remote response contains duplicated code: " + item.code());
                }
                // Example: item A with no capacity and item A with capacity 2 give a
                // duplicate-code error and a total of 3, so no capacity error.
                totalCapacity += item.capacity() != null ? item.capacity().intValue() : 1;
            }
            if (totalCapacity < MOCK_QUANTITY) {
                validationErrors.add(
                        "Remote response capacity is insufficient for requested quantity: " + MOCK_QUANTITY);
            }
        }

        // List.copyOf below stores an unmodifiable copy of the collected errors.
        return CdkRemoteTestResponse.builder()
                .url(remoteServerConfig.url())
                .tokenConfigured(StringUtils.hasText(remoteServerConfig.token()))
                .requestBody(requestBody)
                .statusCode(result.statusCode())
                .rawResponseBody(result.responseBody())
                .responseItems(responseItems)
                .totalCapacity(totalCapacity)
                .matchesExpectation(validationErrors.isEmpty())
                .validationErrors(List.copyOf(validationErrors))
                .build();
    }

    /**
     * Used when invoke errored, so there is no status, body or items; capacity is 0 and the single
     * error carries the exception message.
     */
    private CdkRemoteTestResponse buildFailureResponse(
            CdkDeliveryConfig.RemoteServerConfig remoteServerConfig,
            RemoteCdkBody requestBody,
            Throwable throwable) {
        return CdkRemoteTestResponse.builder()
                .url(remoteServerConfig.url())
                .tokenConfigured(StringUtils.hasText(remoteServerConfig.token()))
                .requestBody(requestBody)
            .statusCode(null)
            .rawResponseBody(null)
            .responseItems(null)
                .totalCapacity(0)
                .matchesExpectation(false)
                .validationErrors(List.of(
                        "Remote request failed before receiving a response: " + throwable.getMessage()))
                .build();
    }
}
