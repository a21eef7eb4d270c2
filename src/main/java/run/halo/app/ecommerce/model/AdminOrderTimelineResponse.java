package run.halo.app.ecommerce.model;

import io.swagger.v3.oas.annotations.media.Schema;

import java.time.Instant;

import lombok.Builder;

import org.jspecify.annotations.Nullable;

import run.halo.app.ecommerce.entity.OrderTimeline;

/**
 * 后台订单时间线响应 DTO。
 *
 * @param id          时间线 ID
 * @param orderId     订单 ID
 * @param action      动作
 * @param category    分类
 * @param statusBefore 变更前状态
 * @param statusAfter  变更后状态
 * @param message     描述
 * @param payload     排障 payload
 * @param operator    操作者
 * @param createdAt   创建时间
 */
@Builder
@Schema(description = "管理员订单时间线响应")
public record AdminOrderTimelineResponse(
    @Schema(description = "时间线 ID") Long id,
    @Schema(description = "订单 ID") Long orderId,
    @Schema(description = "动作") String action,
    @Schema(description = "分类") String category,
    @Schema(description = "变更前状态") @Nullable String statusBefore,
    @Schema(description = "变更后状态") @Nullable String statusAfter,
    @Schema(description = "描述") String message,
    @Schema(description = "排障 payload") @Nullable String payload,
    @Schema(description = "操作者") String operator,
    @Schema(description = "创建时间") Instant createdAt
) {
    /**
     * Copies every timeline field one to one, with no defaults or formatting. A null timeline
     * throws NullPointerException. statusBefore, statusAfter and payload pass through as null when
     * the entity leaves them unset, so callers must not assume they hold text.
     */
    public static AdminOrderTimelineResponse from(OrderTimeline timeline) {
        return AdminOrderTimelineResponse.builder()
            .id(timeline.getId())
            .orderId(timeline.getOrderId())
            .action(timeline.getAction())
            .category(timeline.getCategory())
            .statusBefore(timeline.getStatusBefore())
            .statusAfter(timeline.getStatusAfter())
            .message(timeline.getMessage())
            .payload(timeline.getPayload())
            .operator(timeline.getOperator())
            .createdAt(timeline.getCreatedAt())
            .build();
    }
}
