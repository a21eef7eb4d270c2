package run.halo.app.ecommerce.service;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

import run.halo.app.ecommerce.model.FulfillmentConsoleResponse;
import run.halo.app.ecommerce.model.FulfillmentRequest;

public interface FulfillmentService {

    /**
     * An unknown order gives an empty result, not an error.
     */
    Flux<FulfillmentConsoleResponse> listByOrderId(Long orderId);

    /**
     * Creates a fulfillment of all items of an order; a virtual one is processed at once.
     */
    Mono<FulfillmentConsoleResponse> createFulfillment(Long orderId, FulfillmentRequest request);
}
