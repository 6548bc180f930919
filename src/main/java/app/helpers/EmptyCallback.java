package app.helpers;

import c.d.b.b.a.q;

/**
 * Implements q without adding any members of its own.
 */
public final class EmptyCallback implements q {
}
