/*
 * Lists the payment sessions stored for one order for the console. It reads every session row held
 * against the order id and maps each to a console response, one for one, in the order the
 * repository yields them.
 */
package run.halo.app.ecommerce.service.impl;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;

import reactor.core.publisher.Flux;

import run.halo.app.ecommerce.model.PaymentSessionConsoleResponse;
import run.halo.app.ecommerce.repository.PaymentSessionRepository;
import run.halo.app.ecommerce.service.PaymentSessionService;

@Service
@RequiredArgsConstructor
class PaymentSessionServiceImpl implements PaymentSessionService {

    private final PaymentSessionRepository paymentSessionRepository;

    @Override
    public Flux<PaymentSessionConsoleResponse> listByOrderId(Long orderId) {
        return paymentSessionRepository.findAllByOrderId(orderId)
            .map(PaymentSessionConsoleResponse::from);
    }
}
