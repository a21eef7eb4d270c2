/*
 * Reactive CRUD for delivery configs. findByProductVariantId returns at most one config and errors
 * if a variant has several.
 */
package run.halo.app.ecommerce.repository;

import org.springframework.data.r2dbc.repository.R2dbcRepository;

import reactor.core.publisher.Mono;

import run.halo.app.ecommerce.entity.VirtualDeliveryConfig;

public interface VirtualDeliveryConfigRepository extends R2dbcRepository<VirtualDeliveryConfig, Long> {

    Mono<VirtualDeliveryConfig> findByProductVariantId(Long productVariantId);
}
