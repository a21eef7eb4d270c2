/*
 * Reactive CRUD and query-by-example access to orders by Long id.
 */
package run.halo.app.ecommerce.repository;

import org.springframework.data.r2dbc.repository.R2dbcRepository;

import run.halo.app.ecommerce.entity.Order;

public interface OrderRepository extends R2dbcRepository<Order, Long> {
}
