/*
 * Reactive R2DBC access to card keys. It reads a variant's keys by status under a write lock,
 * marks a batch as sold with one conditional update, counts stock by status, and loads keys by
 * order item.
 */
package run.halo.app.ecommerce.repository;

import java.time.Instant;
import java.util.Collection;

import org.springframework.data.domain.Pageable;
import org.springframework.data.r2dbc.repository.Modifying;
import org.springframework.data.r2dbc.repository.Query;
import org.springframework.data.r2dbc.repository.R2dbcRepository;
import org.springframework.data.relational.core.sql.LockMode;
import org.springframework.data.relational.repository.Lock;
import org.springframework.stereotype.Repository;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

import run.halo.app.ecommerce.entity.Cdk;

@Repository
public interface CdkRepository extends R2dbcRepository<Cdk, Long> {

    /**
     * The Pageable limits how many rows are read and locked, and the lock lasts only as long as
     * the enclosing transaction.
     */
    @Lock(LockMode.PESSIMISTIC_WRITE)
    Flux<Cdk> findByProductVariantIdAndStatus(Long productVariantId,
        Cdk.CdkStatus status, Pageable pageable);

    /**
     * Only rows still AVAILABLE change, so the returned count can be lower than the number of ids
     * given: three ids with one already SOLD return 2.
     */
    @Modifying
    @Query("""
        UPDATE cdks
        SET status = 'SOLD', order_item_id = :orderItemId, order_id = :orderId, sold_at = :soldAt
        WHERE id IN (:cdkIds) AND status = 'AVAILABLE'""")
    Mono<Long> batchSold(Long orderItemId, Long orderId, Instant soldAt,
        Iterable<Long> cdkIds);

    Mono<Long> countByProductVariantIdAndStatus(Long productVariantId, Cdk.CdkStatus status);

    Flux<Cdk> findByOrderItemId(Long orderItemId);

    Flux<Cdk> findByOrderItemIdIn(Collection<Long> orderItemIds);
}
