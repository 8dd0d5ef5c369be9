/*
 * Eight lowercase constants, so name() and valueOf() use these exact lowercase spellings.
 */
package app.obnolix;

public enum FilterMode {
    none,
    type,
    date,
    name,
    after,
    before,
    term,
    active_term
}
