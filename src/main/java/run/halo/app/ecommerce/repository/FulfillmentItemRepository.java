/*
 * Reactive CRUD for fulfillment items, plus a derived query that lists the items of one
 * fulfillment.
 */
package run.halo.app.ecommerce.repository;

import org.springframework.data.r2dbc.repository.R2dbcRepository;

import reactor.core.publisher.Flux;

import run.halo.app.ecommerce.entity.FulfillmentItem;

public interface FulfillmentItemRepository extends R2dbcRepository<FulfillmentItem, Long> {

    Flux<FulfillmentItem> findAllByFulfillmentId(Long fulfillmentId);
}
