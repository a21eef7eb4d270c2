/*
 * Turns the page, size and sort query parameters into a Spring Data page request, and describes
 * the same three parameters on an OpenAPI operation builder so the documented names match the ones
 * resolvePageable reads.
 */
package run.halo.app.ecommerce.util;

import static org.springdoc.core.fn.builders.parameter.Builder.parameterBuilder;

import io.swagger.v3.oas.annotations.enums.ParameterIn;

import java.util.List;

import org.springdoc.core.fn.builders.operation.Builder;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.web.server.ServerWebExchange;

/**
 * Reads and documents the paging query parameters {@code page}, {@code size} and
 * {@code sort}.
 */
public final class PageableUtils {

    /**
     * Used only when the request carries no size parameter.
     */
    private static final int DEFAULT_SIZE = 20;

    private PageableUtils() {
    }

    public static void buildParameters(Builder builder) {
        builder.parameter(parameterBuilder().in(ParameterIn.QUERY)
                .name("page")
                .description("Page number, starting from 0")
                .implementation(Integer.class))
            .parameter(parameterBuilder().in(ParameterIn.QUERY)
                .name("size")
                .description("Page size")
                .implementation(Integer.class))
            .parameter(parameterBuilder().in(ParameterIn.QUERY)
                .name("sort")
                .description("Sort criteria, such as createdAt,desc")
                .implementationArray(String.class));
    }

    /**
     * Resolves the page request, sorted by the default sort when no sort is given.
     */
    public static Pageable resolvePageable(ServerWebExchange exchange, Sort defaultSort) {
        var params = exchange.getRequest().getQueryParams();
        var page = params.getFirst("page");
        var size = params.getFirst("size");
        var sort = Sort.unsorted();
        // Each sort value is one criterion: a field, then an optional direction after a comma.
        // Repeated sort parameters chain in the order given, so ?sort=createdAt,desc&sort=id sorts
        // by createdAt descending, then by id ascending.
        for (var criteria : params.getOrDefault("sort", List.of())) {
            var parts = criteria.split(",");
            // A criterion without a direction part sorts ascending, and Sort.Direction.fromString
            // throws on a direction it does not recognise.
            var direction = parts.length > 1
                ? Sort.Direction.fromString(parts[1]) : Sort.Direction.ASC;
            sort = sort.and(Sort.by(direction, parts[0]));
        }
        // Page defaults to 0 and size to 20. A non-numeric value makes parseInt throw, and
        // PageRequest.of rejects a negative page or a size below one. The default sort is used
        // only when no sort parameter produced a criterion.
        return PageRequest.of(page != null ? Integer.parseInt(page) : 0,
            size != null ? Integer.parseInt(size) : DEFAULT_SIZE,
            sort.isSorted() ? sort : defaultSort);
    }
}
