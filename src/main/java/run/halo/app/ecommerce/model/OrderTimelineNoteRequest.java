/*
 * Admin note body for an order timeline. The message must be non-blank and at most 1000
 * characters, the payload is optional, and these rules apply only when a validator runs.
 */
package run.halo.app.ecommerce.model;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.Size;

import lombok.Builder;

import org.jspecify.annotations.Nullable;

@Schema(description = "管理员订单时间线备注请求")
@Builder
public record OrderTimelineNoteRequest(
    @NotBlank
    @Size(max = 1000)
    @Schema(description = "备注内容", requiredMode = Schema.RequiredMode.REQUIRED)
    String message,

    @Schema(description = "附加 payload，建议传 JSON 字符串")
    @Nullable
    String payload
) {
}
