/*
 * Delivers CDK order items by a route picked from the config. A disabled config allocates straight
 * from the stored pool. An enabled REMOTE generator fetches CDKs from a remote server and saves
 * them as SOLD. Any other enabled config allocates from the pool with replenishment around it.
 * Configs of any other type fail with IllegalArgumentException.
 */
package run.halo.app.ecommerce.delivery;

import java.time.Clock;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;
import org.springframework.web.server.ServerWebInputException;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

import run.halo.app.ecommerce.entity.Cdk;
import run.halo.app.ecommerce.entity.OrderItem;
import run.halo.app.ecommerce.entity.VirtualDeliveryConfig;
import run.halo.app.ecommerce.model.CdkDeliveryConfig;
import run.halo.app.ecommerce.model.VirtualDeliveryConfigData;
import run.halo.app.ecommerce.service.CdkService;

/**
 * 处理 {@link VirtualDeliveryConfig.DeliveryType#CDK} 交易项的交付。
 */
@Slf4j
@Component
@RequiredArgsConstructor
class CdkDeliveryHandler implements VirtualDeliveryHandler {

    private final CdkService cdkService;
    private final RemoteCdkClient remoteCdkClient;
    private final CdkReplenishmentService cdkReplenishmentService;
    /**
     * Not final, so the generated constructor leaves it at the UTC system clock; it supplies
     * soldAt for remotely fetched CDKs.
     */
    private Clock clock = Clock.systemUTC();

    @Override
    public boolean supports(VirtualDeliveryConfig.DeliveryType deliveryType) {
        return VirtualDeliveryConfig.DeliveryType.CDK.equals(deliveryType);
    }

    @Override
    public Mono<Void> deliver(OrderItem orderItem, VirtualDeliveryConfigData configData) {
        if (configData instanceof CdkDeliveryConfig cdkConfig) {
            // A null flag counts as disabled, and a disabled config skips both remote fetching and
            // replenishment, allocating from whatever the pool already holds.
            if (!Boolean.TRUE.equals(cdkConfig.getIsEnabled())) {
                return allocateFromPool(orderItem);
            }
            var generator = cdkConfig.getGenerator();
            if (CdkDeliveryConfig.CdkGenerator.REMOTE.equals(generator)) {
                return deliverFromRemote(orderItem, cdkConfig);
            }
            // A null or any non-REMOTE generator falls through to the pool route.
            return deliverFromPool(orderItem, cdkConfig);
        }
        return Mono.error(
            new IllegalArgumentException("Invalid config type for CDK delivery: "
                + (configData != null ? configData.getClass().getName() : "null")));
    }

    /**
     * 从预设的 CDK 池中分配。
     */
    private Mono<Void> deliverFromPool(OrderItem orderItem, CdkDeliveryConfig cdkConfig) {
        var productVariantId = orderItem.getProductVariantId();
        // The then step runs only when allocation, or its single retry, completed; any remaining
        // allocation error skips low-stock replenishment and fails the delivery.
        return allocateFromPool(orderItem)
            .onErrorResume(ServerWebInputException.class,
                error -> replenishAndRetryAllocation(orderItem, cdkConfig, error))
            .then(triggerLowStockReplenishment(productVariantId, cdkConfig));
    }

    private Mono<Void> allocateFromPool(OrderItem orderItem) {
        var productVariantId = orderItem.getProductVariantId();
        // Only the count of allocated elements is kept, for the log; the result completes empty
        // once allocation finishes.
        return cdkService.allocateCdks(productVariantId, orderItem.getId(), orderItem.getOrderId(),
                orderItem.getQuantity())
            .collectList()
            .doOnNext(cdkIds -> log.info("Allocated {} CDKs for order item {}", cdkIds.size(),
                orderItem.getId()))
            .then();
    }

    private Mono<Void> replenishAndRetryAllocation(OrderItem orderItem,
        CdkDeliveryConfig cdkConfig, ServerWebInputException allocationError) {
        var productVariantId = orderItem.getProductVariantId();
        // Without a replenishment URL there is nothing to top up from, so the original allocation
        // error is returned unchanged.
        if (!hasReplenishmentConfig(cdkConfig)) {
            return Mono.error(allocationError);
        }
        log.info(
            "CDK allocation failed for variant {}, attempting replenishment before retry",
            productVariantId);
        // The order quantity is passed as the minimum stock, and allocation is retried exactly
        // once after replenishment; a second failure propagates.
        return cdkReplenishmentService.replenishIfNeeded(productVariantId, cdkConfig,
                orderItem.getQuantity())
            .then(allocateFromPool(orderItem));
    }

    private Mono<Void> triggerLowStockReplenishment(Long productVariantId,
        CdkDeliveryConfig cdkConfig) {
        // Deferring means the replenishment service is called only on subscription, which then
        // performs after allocation completes, not while this argument is built.
        return Mono.defer(() ->
            cdkReplenishmentService.replenishIfNeeded(productVariantId, cdkConfig)
                .onErrorResume(e -> {
                    log.warn("CDK replenishment failed for variant {}", productVariantId, e);
                    return Mono.empty();
                }));
    }

    private static boolean hasReplenishmentConfig(CdkDeliveryConfig cdkConfig) {
        var repConfig = cdkConfig.getReplenishmentConfig();
        return repConfig != null && StringUtils.hasText(repConfig.url());
    }

    /**
     * 从远程服务器获取 CDK。
     */
    private Mono<Void> deliverFromRemote(OrderItem orderItem, CdkDeliveryConfig cdkConfig) {
        var remoteServerConfig = cdkConfig.getRemoteServerConfig();
        var body = RemoteCdkBody.builder()
            .orderItem(OrderItemBody.from(orderItem))
            .dryRun(false)
            .build();

        // A missing capacity counts as 1, both when building each CDK and in the sum below, and
        // every CDK is stamped SOLD and tied to this order item.
        return remoteCdkClient.fetchCdks(remoteServerConfig, body)
            .flatMapMany(Flux::fromIterable)
            .map(rcr -> Cdk.builder()
                .code(rcr.code())
                .secret(rcr.secret())
                .capacity(rcr.capacity() != null ? rcr.capacity().intValue() : 1)
                .status(Cdk.CdkStatus.SOLD)
                .orderItemId(orderItem.getId())
                .orderId(orderItem.getOrderId())
                .soldAt(clock.instant())
                .productVariantId(orderItem.getProductVariantId())
                .build())
            .collectList()
            .filter(cdks -> {
                var totalCapacity = cdks.stream()
                    .mapToInt(c -> c.getCapacity() != null ? c.getCapacity().intValue() : 1)
                    .sum();
                // Example: quantity 3 with capacities 2 and null gives 2 + 1 = 3, which passes; an
                // empty reply sums to 0 and fails for any positive quantity.
                return totalCapacity >= orderItem.getQuantity().intValue();
            })
            .switchIfEmpty(Mono.error(() -> new ServerWebInputException(
                "Not enough CDK capacity available for order item ID: " + orderItem.getId())))
            .flatMap(remoteCdks -> cdkService.saveAllCdks(remoteCdks)
                .doOnNext(
                    cdk -> log.info("Remote CDK allocated for order item {}", orderItem.getId()))
                .then());
    }
}
