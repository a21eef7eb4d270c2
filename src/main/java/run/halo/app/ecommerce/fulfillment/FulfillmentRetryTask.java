/*
 * Runs on Spring's scheduler. The repository query selects FAILED rows whose nextRetryAt is
 * earlier than now, and the virtual processor handles them one at a time.
 */
package run.halo.app.ecommerce.fulfillment;

import java.time.Instant;

import lombok.RequiredArgsConstructor;

import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

import reactor.core.publisher.Mono;

import run.halo.app.ecommerce.entity.Fulfillment.FulfillmentStatus;
import run.halo.app.ecommerce.repository.FulfillmentRepository;

/**
 * Processes again every failed fulfillment whose next retry time has passed.
 */
@Component
@RequiredArgsConstructor
public class FulfillmentRetryTask {

    private final FulfillmentRepository fulfillmentRepository;

    private final VirtualFulfillmentProcessor virtualFulfillmentProcessor;

    /**
     * First runs a minute after startup, then waits 60 seconds between runs. concatMap keeps
     * processing sequential, so an error from one fulfillment ends the run and the remaining rows
     * wait for the next one.
     */
    @Scheduled(fixedDelay = 60_000, initialDelay = 60_000)
    public Mono<Void> retryDueFulfillments() {
        return fulfillmentRepository
            .findAllByStatusAndNextRetryAtBefore(FulfillmentStatus.FAILED, Instant.now())
            .concatMap(fulfillment ->
                virtualFulfillmentProcessor.processFulfillment(fulfillment.getId()))
            .then();
    }
}
