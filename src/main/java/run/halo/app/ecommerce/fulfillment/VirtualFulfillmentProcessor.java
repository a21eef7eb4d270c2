/*
 * Runs automatic delivery for one fulfillment inside a single reactive transaction.
 * processFulfillment saves the fulfillment as PROCESSING, and executeFulfillment then follows each
 * fulfillment item to its order item, that variant's enabled delivery config and the first handler
 * that supports the config's type, and calls deliver. When every item finishes, markCompleted
 * saves COMPLETED. Any error along the way, including a failed completion save, is caught, and
 * markFailed saves FAILED with retry bookkeeping. Each state change also writes a
 * FulfillmentHistory row, and all timestamps come from the shared clock.
 */
package run.halo.app.ecommerce.fulfillment;

import java.time.Clock;
import java.time.Duration;
import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.jspecify.annotations.Nullable;
import org.springframework.stereotype.Service;
import org.springframework.transaction.reactive.TransactionalOperator;

import reactor.core.publisher.Mono;

import run.halo.app.ecommerce.delivery.VirtualDeliveryHandler;
import run.halo.app.ecommerce.entity.Fulfillment;
import run.halo.app.ecommerce.entity.Fulfillment.FulfillmentStatus;
import run.halo.app.ecommerce.entity.FulfillmentHistory;
import run.halo.app.ecommerce.entity.VirtualDeliveryConfig;
import run.halo.app.ecommerce.model.VirtualDeliveryConfigData;
import run.halo.app.ecommerce.repository.FulfillmentHistoryRepository;
import run.halo.app.ecommerce.repository.FulfillmentItemRepository;
import run.halo.app.ecommerce.repository.FulfillmentRepository;
import run.halo.app.ecommerce.repository.OrderItemRepository;
import run.halo.app.ecommerce.repository.VirtualDeliveryConfigRepository;

/**
 * Auto-fulfillment processor for virtual products.
 * Determines the correct {@link VirtualDeliveryHandler} by delivery type and
 * delegates the actual delivery to it.
 *
 * <p>Failure handling: a failed attempt is persisted as FAILED with an
 * incremented retry count and, while retries remain, a next retry time.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class VirtualFulfillmentProcessor {

    /**
     * Stored retry counts of 1 and 2 get a next retry time, while the failure that raises the
     * count to 3 clears it.
     */
    private static final int MAX_RETRY_COUNT = 3;

    // retry delays, indexed by the previous retry count
    private static final Duration[] RETRY_DELAYS = {
        Duration.ofMinutes(5),
        Duration.ofMinutes(15),
        Duration.ofMinutes(60)
    };

    private final FulfillmentRepository fulfillmentRepository;

    private final FulfillmentItemRepository fulfillmentItemRepository;

    private final OrderItemRepository orderItemRepository;

    private final VirtualDeliveryConfigRepository virtualDeliveryConfigRepository;

    private final FulfillmentHistoryRepository fulfillmentHistoryRepository;

    private final List<VirtualDeliveryHandler> deliveryHandlers;

    private final TransactionalOperator tx;

    /**
     * Not final, so the time source can be swapped; every timestamp this class writes, history
     * rows included, is read from it.
     */
    private Clock clock = Clock.systemUTC();

    /**
     * Process a single fulfillment by ID.
     * Returns a Mono that completes after marking the fulfillment as
     * COMPLETED or FAILED with retry scheduling.
     */
    public Mono<Void> processFulfillment(Long fulfillmentId) {
        // Each fulfillment is processed in its own transaction.
        // Failures are persisted for retry.
        return fulfillmentRepository.findById(fulfillmentId)
            .filter(VirtualFulfillmentProcessor::isProcessable)
            .flatMap(fulfillment -> {
                // Captured before the status is overwritten, so the history entry records the real
                // prior state, PENDING or FAILED.
                var oldStatus = fulfillment.getStatus();
                fulfillment.setStatus(FulfillmentStatus.PROCESSING);
                fulfillment.setProcessedAt(clock.instant());
                fulfillment.setUpdatedAt(clock.instant());
                fulfillment.setFailureMessage(null);
                // delayUntil waits for the history row to be saved before the fulfillment moves on
                // to delivery.
                return fulfillmentRepository.save(fulfillment)
                    .delayUntil(saved -> logHistory(saved, "AUTO_ATTEMPT",
                        oldStatus.name(),
                        FulfillmentStatus.PROCESSING.name(),
                        "Starting auto-fulfillment", "SYSTEM"));
            })
            .flatMap(this::executeFulfillment)
            .as(tx::transactional)
            .then();
    }

    /**
     * Execute the actual virtual delivery via the appropriate handler.
     * Success marks COMPLETED; any exception marks FAILED with retry scheduling.
     */
    private Mono<Fulfillment> executeFulfillment(Fulfillment fulfillment) {
        // flatMap subscribes to the items' deliveries concurrently, so items are not delivered in
        // a fixed order. An item whose order item is not found emits nothing and does not fail the
        // run, and a fulfillment with no items goes straight to COMPLETED.
        return fulfillmentItemRepository
            .findAllByFulfillmentId(fulfillment.getId())
            .flatMap(item -> orderItemRepository.findById(item.getOrderItemId())
                .flatMap(orderItem ->
                    virtualDeliveryConfigRepository
                        .findByProductVariantId(orderItem.getProductVariantId())
                        .filter(config -> Boolean.TRUE.equals(config.getIsEnabled()))
                        .switchIfEmpty(Mono.error(() ->
                            new IllegalStateException(
                                "No enabled delivery config found for product variant "
                                    + orderItem.getProductVariantId()
                            )))
                        .flatMap(config -> {
                            // Configs with isEnabled false or null were filtered out above and
                            // raise the no-config error; a config that is present but has no data
                            // fails here instead.
                            var configData = parseConfigData(config);
                            if (configData == null) {
                                return Mono.error(
                                    new IllegalStateException(
                                        "Failed to parse delivery config for variant "
                                            + orderItem.getProductVariantId()));
                            }
                            // Chosen by each config's own delivery type, so items in one
                            // fulfillment can use different handlers.
                            var handler =
                                findHandler(config.getDeliveryType());
                            if (handler == null) {
                                return Mono.error(
                                    new IllegalStateException(
                                        "No handler found for delivery type: "
                                            + config.getDeliveryType()));
                            }
                            // then() discards the handler's value, so only completion or error
                            // counts, and one item's error marks the whole fulfillment FAILED.
                            return handler.deliver(orderItem, configData);
                        }).then()
                )
            )
            .then(Mono.defer(() -> markCompleted(fulfillment)))
            .onErrorResume(e -> markFailed(fulfillment, e));
    }

    /**
     * Mark fulfillment as COMPLETED and record a fulfillment history entry.
     */
    private Mono<Fulfillment> markCompleted(Fulfillment fulfillment) {
        // Runs only after all deliveries finish, because the caller wraps it in Mono.defer;
        // calling it eagerly would set COMPLETED and completedAt before any delivery ran.
        fulfillment.setStatus(FulfillmentStatus.COMPLETED);
        fulfillment.setCompletedAt(clock.instant());
        fulfillment.setFailureMessage(null);
        fulfillment.setNextRetryAt(null);

        log.info("Fulfillment {} completed successfully", fulfillment.getId());

        return fulfillmentRepository.save(fulfillment)
            .flatMap(saved -> logHistory(saved, "DELIVERED",
                FulfillmentStatus.PROCESSING.name(),
                FulfillmentStatus.COMPLETED.name(),
                "Auto-fulfillment success", "SYSTEM")
                .thenReturn(saved));
    }

    /**
     * Mark fulfillment as FAILED with backoff retry scheduling.
     * Increments retry count; a next retry is scheduled only while the retry
     * count stays below the maximum.
     */
    private Mono<Fulfillment> markFailed(Fulfillment fulfillment, Throwable t) {
        // The stack trace is logged only when debug logging is enabled; the warn and error lines
        // below carry only the message.
        if (log.isDebugEnabled()) {
            log.error("Fulfillment {} failed during processing",
                fulfillment.getId(), t);
        }
        // May be null for an exception without a message, and is stored as both the failure
        // message and the history message.
        var errorMessage = t.getMessage();

        fulfillment.setStatus(FulfillmentStatus.FAILED);
        fulfillment.setFailureMessage(errorMessage);

        // Write back the current attempt, then schedule the next retry.
        var retryCount = fulfillment.getRetryCount() == null ? 0 :
            fulfillment.getRetryCount();
        // A null count is treated as 0, so the first failure stores 1.
        fulfillment.setRetryCount(retryCount + 1);

        // Compares the incremented count: on the third failure the stored count is 3, 3 < 3 is
        // false, and nextRetryAt is cleared.
        if (fulfillment.getRetryCount() < MAX_RETRY_COUNT) {
            // retryCount 0→delay[0]=5m, retryCount 1→delay[1]=15m
            int delayIndex = Math.min(retryCount, RETRY_DELAYS.length - 1);
            fulfillment.setNextRetryAt(clock.instant().plus(RETRY_DELAYS[delayIndex]));
            log.warn("Fulfillment {} failed (retry {}/{}), next retry at {}: {}",
                fulfillment.getId(), fulfillment.getRetryCount(), MAX_RETRY_COUNT,
                fulfillment.getNextRetryAt(), errorMessage);
        } else {
            fulfillment.setNextRetryAt(null);
            log.error("Fulfillment {} failed permanently after {} retries: {}",
                fulfillment.getId(), MAX_RETRY_COUNT, errorMessage);
        }

        // Because this save runs inside onErrorResume, the outer transaction completes normally
        // and commits the FAILED state along with the earlier PROCESSING save and history rows.
        return fulfillmentRepository.save(fulfillment)
            .flatMap(saved -> logHistory(saved, "FAILED",
                FulfillmentStatus.PROCESSING.name(),
                FulfillmentStatus.FAILED.name(), errorMessage, "SYSTEM")
                .thenReturn(saved));
    }

    /**
     * Saves one history row and completes empty, so callers use thenReturn or delayUntil to pass
     * the fulfillment on.
     */
    private Mono<Void> logHistory(Fulfillment fulfillment, String action,
        String statusBefore, String statusAfter, String message, String operator) {
        return fulfillmentHistoryRepository.save(FulfillmentHistory.builder()
            .fulfillmentId(fulfillment.getId())
            .action(action)
            .statusBefore(statusBefore)
            .statusAfter(statusAfter)
            .message(message)
            .operator(operator)
            .createdAt(clock.instant())
            .build())
            .then();
    }

    /**
     * Find delivery handler by type.
     */
    private @Nullable VirtualDeliveryHandler findHandler(
        VirtualDeliveryConfig.DeliveryType deliveryType
    ) {
        // The first handler in list order whose supports accepts the type wins; if none does, the
        // null return becomes an error in executeFulfillment.
        return deliveryHandlers.stream()
            .filter(handler -> handler.supports(deliveryType))
            .findFirst()
            .orElse(null);
    }

    /**
     * Extract the typed delivery config data from the config entity.
     */
    private @Nullable VirtualDeliveryConfigData parseConfigData(
        VirtualDeliveryConfig config
    ) {
        // A null result is reported by executeFulfillment as a parse failure for the variant.
        return config.getConfig().getData();
    }

    /**
     * Only PENDING and FAILED pass; any other status, or a missing id, ends processFulfillment
     * without writes. Neither retry count nor next retry time is checked, so a FAILED fulfillment
     * is reprocessed whenever this runs for it.
     */
    private static boolean isProcessable(Fulfillment fulfillment) {
        var status = fulfillment.getStatus();
        return FulfillmentStatus.PENDING.equals(status)
            || FulfillmentStatus.FAILED.equals(status);
    }
}
