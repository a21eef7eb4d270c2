/*
 * One CDK entry parsed from a remote server's JSON array response.
 */
package run.halo.app.ecommerce.delivery;

import java.time.Instant;

import org.jspecify.annotations.Nullable;

public record RemoteCdkResponse(
    String code,
    @Nullable String secret,
    Instant expireAt,
    Integer capacity
) {
}
