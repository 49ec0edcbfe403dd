/*
 * Empty class with no members; DismissAnimatorListener extends it.
 */
package app.ui.touch;

public class RecoverAnimatorListener {}
