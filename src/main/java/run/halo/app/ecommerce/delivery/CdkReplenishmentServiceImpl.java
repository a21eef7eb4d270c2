/*
 * Tops up a variant's pool of AVAILABLE CDKs from a configured replenishment URL. The available
 * count is compared with a target, the larger of the low-stock threshold and any required minimum.
 * When stock is short, a POST asks for a quantity, the JSON list in the reply is parsed, and each
 * item is saved as a new AVAILABLE CDK. Disabled configs and configs without a URL complete empty
 * without any call.
 */
package run.halo.app.ecommerce.delivery;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.time.Clock;
import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.http.HttpHeaders;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;
import org.springframework.web.reactive.function.client.WebClient;

import reactor.core.publisher.Mono;

import run.halo.app.ecommerce.entity.Cdk;
import run.halo.app.ecommerce.model.CdkDeliveryConfig;
import run.halo.app.ecommerce.repository.CdkRepository;

@Slf4j
@Component
@RequiredArgsConstructor
class CdkReplenishmentServiceImpl implements CdkReplenishmentService {

    private final CdkRepository cdkRepository;
    private final ObjectMapper objectMapper;
    /**
     * Built here rather than injected; the initializer keeps it out of the generated constructor.
     */
    private final WebClient webClient = WebClient.builder().build();
    private Clock clock = Clock.systemUTC();

    @Override
    public Mono<Void> replenishIfNeeded(Long productVariantId, CdkDeliveryConfig config) {
        // A minimum of 0 leaves the threshold alone as the target.
        return replenishIfNeeded(productVariantId, config, 0);
    }

    @Override
    public Mono<Void> replenishIfNeeded(Long productVariantId, CdkDeliveryConfig config,
        int minimumRequiredQuantity) {
        // A null flag counts as disabled.
        if (!Boolean.TRUE.equals(config.getIsEnabled())) {
            return Mono.empty();
        }

        var repConfig = config.getReplenishmentConfig();
        if (repConfig == null || !StringUtils.hasText(repConfig.url())) {
            return Mono.empty();
        }

        var threshold = repConfig.lowStockThreshold() != null
            ? repConfig.lowStockThreshold().intValue() : 0;
        // Example: threshold 5 and a minimum of 8 give a target of 8; a null threshold and no
        // minimum give 0, which any count meets, so nothing is fetched.
        var targetStock = Math.max(threshold, minimumRequiredQuantity);
        return cdkRepository.countByProductVariantIdAndStatus(productVariantId,
                Cdk.CdkStatus.AVAILABLE)
            .flatMap(count -> {
                if (count >= targetStock) {
                    log.debug(
                            "CDK stock ({}) already meets target ({}) for variant {}, skipping",
                            count, targetStock, productVariantId);
                    return Mono.empty();
                }
                // quantityPerFetch falls back to the threshold, and the fetch never asks for less
                // than the shortfall.
                var configuredQuantity = repConfig.quantityPerFetch() != null
                    ? repConfig.quantityPerFetch().intValue() : threshold;
                var missingQuantity = Math.max(0L, targetStock - count);
                // Example: target 8, count 2 and quantityPerFetch 20 give max(20, 6) = 20; with
                // quantityPerFetch null and threshold 5 they give max(5, 6) = 6.
                var quantity = Math.max(configuredQuantity, Math.toIntExact(missingQuantity));
                if (quantity <= 0) {
                    return Mono.empty();
                }
                log.info(
                        "CDK stock ({}) below target ({}) for variant {}, triggering replenishment of {} CDKs",
                        count, targetStock, productVariantId, quantity);
                // Fetch and parse errors propagate to the caller, and nothing is saved unless a
                // non-empty list was parsed.
                return fetchCdks(repConfig, productVariantId, quantity)
                    .flatMap(responses -> saveCdks(productVariantId, responses));
            });
    }

    private Mono<List<RemoteCdkResponse>> fetchCdks(
        CdkDeliveryConfig.ReplenishmentConfig config, Long productVariantId, int quantity) {
        var body = ReplenishmentCdkBody.builder()
            .productVariantId(productVariantId)
            .quantity(quantity)
            .build();

        // The body is read whatever the status code, and an empty body becomes an empty string, so
        // it reaches the parser instead of completing the chain empty.
        var responseMono = webClient.post()
            .uri(config.url())
            .headers(headers -> configureAuth(headers, config.token()))
            .bodyValue(body)
            .exchangeToMono(response -> response.bodyToMono(String.class)
                .defaultIfEmpty(""));

        return responseMono.flatMap(this::parseResponses);
    }

    private static void configureAuth(HttpHeaders headers, String token) {
        // An Authorization bearer header is added only for a token with text.
        if (StringUtils.hasText(token)) {
            headers.setBearerAuth(token);
        }
    }

    private Mono<List<RemoteCdkResponse>> parseResponses(String responseBody) {
        try {
            var responses = objectMapper.readValue(responseBody,
                new TypeReference<List<RemoteCdkResponse>>() {
                });
            // A JSON null or an empty array is treated as a failed replenishment.
            if (responses == null || responses.isEmpty()) {
                return Mono.error(
                    new IllegalStateException("Replenishment response returned empty CDK list"));
            }
            return Mono.just(responses);
        } catch (IOException e) {
            return Mono.error(new IllegalStateException(
                "Failed to parse replenishment response: " + e.getMessage(), e));
        }
    }

    private Mono<Void> saveCdks(Long productVariantId, List<RemoteCdkResponse> responses) {
        // One timestamp is shared by the whole batch; the saved CDKs carry no order link, and a
        // missing capacity becomes 1.
        var now = clock.instant();
        var cdks = responses.stream()
            .map(r -> Cdk.builder()
                .code(r.code())
                .secret(r.secret())
                .expireAt(r.expireAt())
                .capacity(r.capacity() != null ? r.capacity().intValue() : 1)
                .status(Cdk.CdkStatus.AVAILABLE)
                .productVariantId(productVariantId)
                .createdAt(now)
                .build())
            .toList();

        return cdkRepository.saveAll(cdks)
            .doOnComplete(() -> log.info("Replenished {} CDKs for variant {}", cdks.size(),
                productVariantId))
            .then();
    }
}
