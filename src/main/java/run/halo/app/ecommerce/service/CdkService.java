package run.halo.app.ecommerce.service;

import java.util.List;

import reactor.core.publisher.Flux;

import run.halo.app.ecommerce.entity.Cdk;

public interface CdkService {

    /**
     * Sells available CDKs of the variant to an order item, enough for the quantity.
     *
     * @return the IDs of the sold CDKs; a ServerWebInputException when the available
     * capacity is short
     */
    Flux<Long> allocateCdks(Long productVariantId, Long orderItemId, Long orderId,
        Integer quantity);

    /**
     * Saves the list as given; entities that already have an ID are updated.
     */
    Flux<Cdk> saveAllCdks(List<Cdk> cdks);
}
