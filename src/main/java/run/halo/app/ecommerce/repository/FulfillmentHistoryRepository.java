/*
 * Reactive CRUD access to fulfillment history rows by Long id.
 */
package run.halo.app.ecommerce.repository;

import org.springframework.data.r2dbc.repository.R2dbcRepository;

import run.halo.app.ecommerce.entity.FulfillmentHistory;

public interface FulfillmentHistoryRepository extends R2dbcRepository<FulfillmentHistory, Long> {
}
