/*
 * Three-value enum whose declaration order fixes its ordinals, 0 through 2.
 */
package ai.talvonix.fp.model

enum class Mode {
    NORMALIZED,
    BALANCED,
    STRICT
}
