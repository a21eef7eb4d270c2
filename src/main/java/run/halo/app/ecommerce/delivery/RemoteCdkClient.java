/*
 * Calls a remote CDK server: fetchCdks yields the parsed items for a real delivery, while invoke
 * yields the whole call result that the test service inspects.
 */
package run.halo.app.ecommerce.delivery;

import java.util.List;

import reactor.core.publisher.Mono;

import run.halo.app.ecommerce.model.CdkDeliveryConfig;

public interface RemoteCdkClient {

    Mono<List<RemoteCdkResponse>> fetchCdks(CdkDeliveryConfig.RemoteServerConfig config,
        RemoteCdkBody body);

    Mono<RemoteCdkInvocationResult> invoke(CdkDeliveryConfig.RemoteServerConfig config,
        RemoteCdkBody body);
}
