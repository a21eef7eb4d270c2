/*
 * Defines the check of a remote CDK configuration that returns a report of how the endpoint
 * answered.
 */
package run.halo.app.ecommerce.delivery;

import reactor.core.publisher.Mono;

import run.halo.app.ecommerce.model.CdkDeliveryConfig;
import run.halo.app.ecommerce.model.CdkRemoteTestResponse;

public interface CdkRemoteTestService {

    Mono<CdkRemoteTestResponse> test(CdkDeliveryConfig config);
}
