/*
 * Allocates CDKs for an order item. It reads up to quantity available CDKs of the variant in id
 * order and takes them until their summed capacity covers the quantity. The chosen ids are passed
 * to the repository's batchSold before they are emitted.
 */
package run.halo.app.ecommerce.service.impl;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

import lombok.RequiredArgsConstructor;

import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Service;
import org.springframework.web.server.ServerWebInputException;

import reactor.core.publisher.Flux;

import run.halo.app.ecommerce.entity.Cdk;
import run.halo.app.ecommerce.repository.CdkRepository;
import run.halo.app.ecommerce.service.CdkService;

@Service
@RequiredArgsConstructor
class CdkServiceImpl implements CdkService {

    private final CdkRepository cdkRepository;

    /**
     * A quantity below one makes PageRequest.of throw at call time, before any query runs.
     */
    @Override
    public Flux<Long> allocateCdks(Long productVariantId, Long orderItemId, Long orderId,
        Integer quantity) {
        // Every CDK carries a capacity of at least one, so the quantity bounds the CDKs needed.
        return cdkRepository.findByProductVariantIdAndStatus(productVariantId,
                Cdk.CdkStatus.AVAILABLE, PageRequest.of(0, quantity, Sort.by("id")))
            .collectList()
            .flatMapMany(cdks -> {
                // Example: quantity 3 with capacities 2, 5, 1 picks the first two ids, because
                // capacity reaches 7 after the second. Two rows of capacity 1 reach only 2 and
                // fail.
                var cdkIds = new ArrayList<Long>();
                var capacity = 0;
                for (var cdk : cdks) {
                    if (capacity >= quantity) {
                        break;
                    }
                    cdkIds.add(cdk.getId());
                    capacity += cdk.getCapacity() != null ? cdk.getCapacity() : 1;
                }
                if (capacity < quantity) {
                    return Flux.error(new ServerWebInputException(
                        "Not enough CDK capacity available for product variant ID: "
                            + productVariantId));
                }
                // The ids are emitted only after batchSold completes; if batchSold errors, the
                // error propagates and no ids are emitted.
                return cdkRepository.batchSold(orderItemId, orderId, Instant.now(), cdkIds)
                    .thenMany(Flux.fromIterable(cdkIds));
            });
    }

    @Override
    public Flux<Cdk> saveAllCdks(List<Cdk> cdks) {
        return cdkRepository.saveAll(cdks);
    }
}
