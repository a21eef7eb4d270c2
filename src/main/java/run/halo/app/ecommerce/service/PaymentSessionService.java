/*
 * Lists the payment sessions of one order as console responses.
 */
package run.halo.app.ecommerce.service;

import reactor.core.publisher.Flux;

import run.halo.app.ecommerce.model.PaymentSessionConsoleResponse;

public interface PaymentSessionService {

    Flux<PaymentSessionConsoleResponse> listByOrderId(Long orderId);
}
