package app.ui.touch;

import b.r.b.n;

/**
 * Adds no members of its own; DismissAnimatorListener extends it.
 */
public class RecoverAnimatorListener implements n {}
