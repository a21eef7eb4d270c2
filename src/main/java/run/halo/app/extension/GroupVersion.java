package run.halo.app.extension;

/**
 * API group and version, such as {@code console.api.ecommerce.halo.run/v1alpha1}.
 *
 * @param group   API group
 * @param version API version
 */
public record GroupVersion(String group, String version) {

    /**
     * Parses an API version in the form {@code group/version}.
     */
    public static GroupVersion parseAPIVersion(String apiVersion) {
        // The last slash splits, so "a/b/v1" gives group "a/b" and version "v1"; "v1" alone is
        // rejected.
        var index = apiVersion.lastIndexOf('/');
        if (index < 0) {
            throw new IllegalArgumentException("Invalid API version: " + apiVersion);
        }
        return new GroupVersion(apiVersion.substring(0, index), apiVersion.substring(index + 1));
    }
}
