package run.halo.app.ecommerce.delivery;

import reactor.core.publisher.Mono;

import run.halo.app.ecommerce.model.CdkDeliveryConfig;

/**
 * Handles automatic CDK replenishment from remote servers.
 */
public interface CdkReplenishmentService {

    /**
     * Check remaining available CDKs for the given variant and replenish if below threshold.
     *
     * @param productVariantId variant to check
     * @param config           CDK delivery config containing replenishment settings
     * @return empty Mono after replenishment completes (or is skipped)
     */
    Mono<Void> replenishIfNeeded(Long productVariantId, CdkDeliveryConfig config);

    /**
     * Replenish so that the pool can satisfy both the given minimum quantity and the low-stock
     * target.
     *
     * @param productVariantId        variant to check
     * @param config                  CDK delivery config containing replenishment settings
     * @param minimumRequiredQuantity quantity that must be available after replenishment
     * @return empty Mono after replenishment completes (or is skipped)
     */
    default Mono<Void> replenishIfNeeded(Long productVariantId, CdkDeliveryConfig config,
        int minimumRequiredQuantity) {
        // This default ignores minimumRequiredQuantity and applies only the low-stock rule; an
        // implementation must override it for the minimum to take effect.
        return replenishIfNeeded(productVariantId, config);
    }
}
