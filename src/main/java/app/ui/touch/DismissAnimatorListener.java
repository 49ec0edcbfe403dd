/*
 * Empty subclass of RecoverAnimatorListener that adds no members.
 */
package app.ui.touch;

public class DismissAnimatorListener extends RecoverAnimatorListener {}
