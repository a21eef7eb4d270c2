package run.halo.app.ecommerce.delivery;

import lombok.Builder;

/**
 * Represents the standard request body sent to a remote CDK provider.
 *
 * @param orderItem representation of the order item being delivered
 * @param dryRun    whether this request is only testing the remote contract
 */
@Builder
public record RemoteCdkBody(OrderItemBody orderItem, Boolean dryRun) {
}
