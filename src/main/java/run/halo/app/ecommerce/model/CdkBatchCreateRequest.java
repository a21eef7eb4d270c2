package run.halo.app.ecommerce.model;

import java.time.Instant;
import java.util.List;

import lombok.Data;

import org.jspecify.annotations.Nullable;

/**
 * 批量创建 CDK 请求
 */
@Data
public class CdkBatchCreateRequest {
    /**
     * 商品规格 ID
     */
    private Long productVariantId;

    /**
     * CDK 列表
     */
    private List<CdkItem> cdks;

    /**
     * 到期时间
     */
    private @Nullable Instant expireAt;

    /**
     * 备注
     */
    private @Nullable String remark;

    /**
     * One code per entry. Capacity starts at 1 only when never set; an explicit setCapacity(null)
     * leaves it null.
     */
    @Data
    public static class CdkItem {
        /**
         * CDK 代码
         */
        private String code;

        /**
         * CDK 密钥（可为空）
         */
        private @Nullable String secret;

        /**
         * CDK 能力数量，默认为 1
         */
        private Integer capacity = 1;
    }
}
