package listeners;

/**
 * Told how the measurement transition ended.
 */
public interface TransitionListener {

    /**
     * The arrow reached the result's place.
     * @param statusColor the colour of the scale at that place
     */
    void onTransitionEnd(int statusColor);

    /**
     * The transition was stopped before the arrow arrived.
     */
    void onTransitionCancelled();
}
