/*
 * Read-only view of a card-key record for the user center. fromEntity copies each field of a Cdk
 * entity into the record through the Lombok builder, and the schema annotations document the
 * fields for the API. Secret, sale time, expiry and remark may be null, while code, status and
 * capacity are copied exactly as the entity holds them.
 */
package run.halo.app.ecommerce.model;

import io.swagger.v3.oas.annotations.media.Schema;

import java.time.Instant;

import lombok.Builder;

import org.jspecify.annotations.Nullable;

import run.halo.app.ecommerce.entity.Cdk;

@Schema(description = "用户中心卡密响应")
@Builder
public record CdkUcResponse(
    @Schema(description = "卡密内容/卡号")
    String code,
    @Schema(description = "卡密密码")
    @Nullable
    String secret,
    @Schema(description = "卡密状态")
    Cdk.CdkStatus status,
    @Schema(description = "售出时间")
    @Nullable
    Instant soldAt,
    @Schema(description = "卡密过期时间")
    @Nullable
    Instant expireAt,
    @Schema(description = "备注")
    @Nullable
    String remark,
    @Schema(description = "授权可承载次数")
    Integer capacity
) {

    public static CdkUcResponse fromEntity(Cdk entity) {
        return CdkUcResponse.builder()
            .code(entity.getCode())
            .secret(entity.getSecret())
            .status(entity.getStatus())
            .soldAt(entity.getSoldAt())
            .expireAt(entity.getExpireAt())
            .remark(entity.getRemark())
            .capacity(entity.getCapacity())
            .build();
    }
}
