package pl.meldetro.contrib.k9.view;

/**
 * What a {@link ScrollTimer} scrolls on behalf of; the timer only keeps it.
 */
interface ScrollOwner {
}
